/*
 * Runs the launch screen: it lays out the logo and the animated bottom image for the screen shape,
 * then checks the server's client version on a background thread while driving a progress bar in
 * four 25-point stages through baseMessageHandler. When progress reaches MAX it either logs in
 * with stored credentials or opens LoginActivity, and a network failure shows a retry dialog
 * instead. Auto-login runs in an AsyncServerTask that also gathers marketing messages, and
 * handleSuccess then picks a web page, a chained pair of pages or the dashboard. Message ids
 * already shown are kept per user in a serialized list file, so each message appears once.
 */
package com.obmemex.android.uhub;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obmemex.android.uhub.model.MarketMessage;
import com.obmemex.android.uhub.model.Version;
import com.obmemex.android.uhub.service.AccountNotActivatedException;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.NetworkException;
import com.obmemex.android.uhub.service.PullService;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.service.UsernamePasswordNotCorrectException;
import com.obmemex.android.uhub.service.exception.NotRegisteredException;
import com.obmemex.android.uhub.util.AnalyticsUtils;
import com.obmemex.android.uhub.util.AsyncServerTask;
import com.obmemex.android.uhub.util.DeviceChecker;
import com.obmemex.android.uhub.util.FileUtils;
import com.obmemex.android.uhub.util.LogCat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class SpaceInitActivity extends BaseActivity {

	/**
	 * Activation pages opened when login reports an unactivated account; the username is appended
	 * after "userid=". The EN variants are chosen when languageType is 0, and the UAT variants
	 * when Constants.IS_HTTPS is false.
	 */
	private static final String ACTIVATE_URL_CN = "http://profile.service.example/PortalReg/jsp/mobileActivation.jsp?locale=zh_TW&userid=";
	private static final String ACTIVATE_URL_EN = "http://profile.service.example/PortalReg/jsp/mobileActivation.jsp?locale=en&userid=";
	private static final String ACTIVATE_URL_CN_UAT = "http://profile-test.service.example/PortalReg/jsp/mobileActivation.jsp?locale=zh_TW&userid=";
	private static final String ACTIVATE_URL_EN_UAT = "http://profile-test.service.example/PortalReg/jsp/mobileActivation.jsp?locale=en&userid=";
	/**
	 * Passed to WebBrowserActivity as "close_url" with the activation page.
	 */
	private static final String CLOSE_URL = "http://www.service.example/closemobilereg.html";

	/**
	 * Sentinel stage sent by sendMsg as a single message; the handler answers it with the retry
	 * dialog instead of a progress update.
	 */
	public static final int ERROR = -1;
	/**
	 * Progress value that ends the splash; only stage FOUR reaches it, because that stage counts
	 * up to 4 * 25.
	 */
	public static final int MAX = 100;
	public static final int FIRST = 1;
	public static final int SECOND = 2;
	public static final int THIRD = 3;
	public static final int FOUR = 4;
	/**
	 * Milliseconds slept between progress messages, so each stage of 26 steps takes roughly 260
	 * ms.
	 */
	public static final int SPAN = 10;

	private ProgressBar baseProgressBar;
	private AnimationDrawable animationLoading;
	private Thread thread;
	private ImageView bg;
	private ImageView logo;
	private ImageView bottomIv;
	private RelativeLayout bottomRl;
	private SharedPreferences sp;
	private boolean isReminderShown = false;
	private boolean isRegesterUser = false;
	private Dialog dl;
	private AlertDialog alertDialog;
	private boolean isLandscape = false;
	private boolean hasShowOverflow = false;
	/**
	 * Page URLs and display interval for the "nonfrequentuser" message. They are written on the
	 * login worker in doSeverRequest and read later in handleSuccess.
	 */
	private String urlFrequentEng = "";
	private String urlFrequentChi = "";
	private int msgInterval = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once here. If OverflowActivity is launched on this run, the flag stays false for
		// the rest of this instance, and the no-credentials branch in the handler does not open
		// LoginActivity.
		hasShowOverflow = getSharedPreferences("com.obmemex.android.uhub_preferences",
				MODE_PRIVATE).getBoolean("hasShowOverflow", false);
		if (!hasShowOverflow) {
			Intent intent = new Intent(this, OverflowActivity.class);
			// Request code 50001 is matched in onActivityResult, where a cancelled result finishes
			// this screen.
			startActivityForResult(intent, 50001);
		}
		setContentLayout(false);
		titleBarView.setVisibility(View.GONE);
		sp = getSharedPreferences("com.obmemex.android.uhub",
				Context.MODE_PRIVATE);
		isReminderShown = sp.getBoolean("reminderShown", false);
		bottomProgressAnimation();
		if (FileUtils.getInstance().checkSDCardExist()) {
			FileUtils.getInstance().cleanCache();
		}

		// isLandscape was just set by setContentLayout, so a landscape start skips the first-run
		// reminder and goes straight to the version check.
		if (isReminderShown || isLandscape) {
			progress();
		} else {
			reminder();
		}

		FileUtils.delTempFolder();

	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogCat.e("request;result", requestCode + ";" + resultCode);
		if (requestCode == 50001) {
			switch (resultCode) {
			case Activity.RESULT_CANCELED:
				finish();
				break;
			default:
				break;
			}
		}
	}

	private boolean isLargeSize() {
		DisplayMetrics dm = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Example: 1080x1920 px at 440 dpi gives about 2.45 by 4.36 inches, a diagonal near 5.0,
		// so the result is false and the bottom text keeps its size.
		float x = dm.widthPixels;
		float y = dm.heightPixels;

		// Display width in inches
		float xDpi = x / dm.xdpi;
		// Display height in inches.
		float yDpi = y / dm.ydpi;
		// calculate the diagonal of the display in inches
		double screenSize = Math.sqrt(xDpi * xDpi + yDpi * yDpi);

		return screenSize > 5.1;

	}

	/**
	 * given the usable screen size.
	 * @param isOnConfigChange 
	 */
	private void setContentLayout(boolean isOnConfigChange) {

		// Pixel sizes of the display, despite the names; every layout rectangle below is a
		// fraction of them.
		int screenYDpi = getWindowManager().getDefaultDisplay().getHeight();
		int screenXDpi = getWindowManager().getDefaultDisplay().getWidth();

		int orientation = getRequestedOrientation();
		// A landscape-locked request also turns on the default for cellular data, a global in
		// Constants.
		if (orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			Constants.ENABLE_CELLULAE_DATA_DEFAULT_VALUE = true;
		}
		isLandscape = Configuration.ORIENTATION_LANDSCAPE == getResources()
				.getConfiguration().orientation ? true : false;
		boolean isEye = DeviceChecker.isEye(((SpaceApplication) getApplicationContext()).model);
		// Landscape or devices matched by DeviceChecker.isEye get the compact layout, which hides
		// the progress bar and never assigns baseProgressBar.
		if (isLandscape || isEye) {
			setLayoutEyeSize(screenYDpi, screenXDpi);
		} else {
			setLayoutSize(screenYDpi, screenXDpi);
		}

		if (isLargeSize()) {
			setBottomTextBigSp(15, 5);
		}
	}

	private void setBottomTextBigSp(int size, int padding) {
		TextView bottomTextView = (TextView) findViewById(R.id.spaceinit_bottom_text);
		bottomTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		bottomTextView.setPadding(0, 0, 0, padding);
	}

	private void setLayoutEyeSize(int screenYDpi, int screenXDpi) {
		findViewById(R.id.landin_bg)
				.setBackgroundResource(R.drawable.landin_eye);

		// The logo takes half the height, starting one fifth down; for a 1000 px tall screen the
		// logo spans 200 to 700 and the bottom area starts at 700.
		RelativeLayout.LayoutParams reParams = new RelativeLayout.LayoutParams(
				screenXDpi, screenYDpi * 2 / 4);
		reParams.setMargins(0, screenYDpi / 5, 0, 0);
		logo = (ImageView) findViewById(R.id.space_logo);
		logo.setLayoutParams(reParams);
		logo.setImageResource(R.drawable.uhub_logo_login);
		bottomRl = (RelativeLayout) findViewById(R.id.space_bottom_rela);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				screenXDpi, LayoutParams.FILL_PARENT);
		params.setMargins(0, screenYDpi * 2 / 4 + screenYDpi / 5, 0, 0);
		bottomRl.setLayoutParams(params);

		bottomIv = (ImageView) findViewById(R.id.space_bottom);
		bottomIv.setBackgroundResource(R.drawable.login_cloud_eye);
		findViewById(R.id.space_load_progressBar).setVisibility(View.GONE);
	}

	private void setLayoutSize(int screenYDpi, int screenXDpi) {
		findViewById(R.id.landin_bg)
				.setBackgroundResource(R.drawable.bg);
		// Here the logo fills the whole screen and the bottom strip takes the last quarter. For an
		// 800 px height the strip starts at 600 and is 200 tall, and the progress bar sits at 500
		// (5/8).
		RelativeLayout.LayoutParams reParams = new RelativeLayout.LayoutParams(
				screenXDpi, screenYDpi);
		logo = (ImageView) findViewById(R.id.space_logo);
		logo.setLayoutParams(reParams);
		logo.setImageResource(R.drawable.landin_logo);
		bottomRl = (RelativeLayout) findViewById(R.id.space_bottom_rela);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				screenXDpi, screenYDpi / 4);
		// Divides before multiplying, so the integer result is rounded down first: an 801 px
		// height still gives 600.
		params.setMargins(0, screenYDpi / 4 * 3, 0, 0);
		bottomRl.setLayoutParams(params);

		baseProgressBar = (ProgressBar) findViewById(R.id.space_load_progressBar);
		RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		progressParams.setMargins(0, screenYDpi / 8 * 5, 0, 0);
		progressParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		baseProgressBar.setLayoutParams(progressParams);
		baseProgressBar.setVisibility(View.VISIBLE);

		bottomIv = (ImageView) findViewById(R.id.space_bottom);
		bottomIv.setBackgroundResource(R.drawable.login_cloud);
	}

	private void bottomProgressAnimation() {
		// Two 2-pixel vertical moves, the second delayed by a second, repeated in reverse mode so
		// the bottom image bobs for as long as the screen is up.
		Animation upBottom = new TranslateAnimation(0, 0, 0, -2);
		Animation downBottom = new TranslateAnimation(0, 0, -2, 0);
		// set offset
		downBottom.setStartOffset(1000);
		// Effect animation put together
		AnimationSet set = new AnimationSet(true);
		upBottom.setRepeatCount(-1); // repeat forever
		downBottom.setRepeatCount(-1); // repeat forever
		set.addAnimation(upBottom);
		set.addAnimation(downBottom);
		set.setDuration(1000);
		set.setRepeatMode(AnimationSet.REVERSE);
		set.setFillAfter(false); // do not keep the transform when done
		bottomIv = (ImageView) findViewById(R.id.space_bottom);
		bottomIv.setAnimation(set);
		bottomIv.startAnimation(set);
	}

	/**
	 * First-run notice. OK stores the global "reminderShown" flag and starts the version check,
	 * cancel closes the screen, and the dialog can't be dismissed any other way.
	 */
	private void reminder() {
		AlertDialog reminderDialog = new AlertDialog.Builder(this).setTitle(
				R.string.title_reminder).setMessage(R.string.msg_reminder)
				.create();
		reminderDialog.setButton(getString(R.string.btn_reminder_ok),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						sp.edit().putBoolean("reminderShown", true).commit();
						progress();
					}

				});
		reminderDialog.setButton2(getString(R.string.btn_reminder_cancel),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						closeApp();
					}
				});
		reminderDialog.setCancelable(false);
		reminderDialog.show();
	}

	private void progress() {
		// The version check runs off the UI thread because sendMsg sleeps between steps and
		// sendRequest blocks on the network. Every UI update goes through baseMessageHandler.
		thread = new Thread(new Runnable() {

			@Override
			public void run() {
				PackageInfo info = null;
				String localVersion = null;
				try {
					info = getPackageManager().getPackageInfo(getPackageName(), 0);
					localVersion = info.versionName;
				} catch (PackageManager.NameNotFoundException e1) {
					e1.printStackTrace();
				}
				sendMsg(SpaceInitActivity.FIRST);
				// Always forces the production HTTPS host for the version check; autoLogin may
				// switch hosts again later based on the username.
				Constants.IS_HTTPS = true;

				SpaceService.API_PURE_HOST = Constants.IS_HTTPS ? "api.service.example"
						: "dev.service.example";
				SpaceService.API_HOST = (Constants.IS_HTTPS ? "https://" : "http://")
						+ SpaceService.API_PURE_HOST;
				SpaceService.BASE_URL = SpaceService.API_HOST
						+ "/cloud/xml";

				String url = SpaceService.BASE_URL + "?act=clientversion&channel=android";//添加android手机渠道

				SpaceService spaceServices = SpaceService.getInstance();

				byte[] data;
				try {
					data = spaceServices.sendRequest(url);
				} catch (NetworkException e) {
					e.printStackTrace();
					// Ends the thread after a single ERROR message; the retry button in showError
					// starts a fresh thread through progress().
					sendMsg(SpaceInitActivity.ERROR);
					return;
				}
				sendMsg(SpaceInitActivity.SECOND);
				Version serverVersion = null;
				try {
					serverVersion = PullService.readVersionXml(data);
				} catch (Exception e) {
					e.printStackTrace();
				}
				sendMsg(SpaceInitActivity.THIRD);

				// A reply that can't be parsed closes the app rather than continuing.
				if (serverVersion == null) {
					closeApp();
				} else {
					String serVersion = serverVersion.version;
					int isGreater = compareVersion(serVersion, localVersion);
					// Example: server "1.10" against local "1.9" compares 10 with 9, so the result
					// is positive and the upgrade page opens when effective is "Y".
					if (isGreater > 0 && serverVersion.effective.equals("Y")) {
						Intent i = new Intent("android.intent.action.VIEW");
						// idx is inherited and is not set here; when it is 0 the eurl field is
						// opened, otherwise url. The same value is copied to languageType below.
						if (idx == 0) {
							i.setData(Uri.parse(serverVersion.eurl));
						} else {
							i.setData(Uri.parse(serverVersion.url));
						}

						startActivity(i);
						// A forced upgrade stops here without ever reaching MAX; otherwise the
						// local version is recorded and the last stage runs to 100.
						if ("Y".equals(serverVersion.forceupgrade)) {
							finish();
						} else {
							((SpaceApplication) getApplicationContext()).version = localVersion;
							sendMsg(SpaceInitActivity.FOUR);
						}
					} else {
						((SpaceApplication) getApplicationContext()).version = localVersion;
						sendMsg(SpaceInitActivity.FOUR);
					}
				}
			}
		});
		thread.start();

		SpaceApplication spaceApplication = (SpaceApplication) getApplicationContext();
		// Runs right after the thread starts, so languageType is set before any login handler
		// reads it.
		spaceApplication.languageType = idx;
	}
	Handler baseMessageHandler = new Handler() {
		public void handleMessage(Message mess) {
			// Messages carry either ERROR, MAX, or an intermediate progress value from 0 to 99.
			if (mess.what == SpaceInitActivity.ERROR) {
				showError();
			} else if (mess.what == SpaceInitActivity.MAX) {
				// Both saved fields must be non-blank for auto-login; otherwise the user goes to
				// LoginActivity, but only when the overflow screen was already seen.
				if (StringUtils
						.isNotBlank(sp.getString("username", ""))
						&& StringUtils.isNotBlank(sp.getString(
								"password", ""))) {
					autoLogin();
				} else {
					if(hasShowOverflow){
						Intent inLogin = new Intent();
						inLogin.setClass(SpaceInitActivity.this, LoginActivity.class);
						startActivity(inLogin);
						finish();
					}
				}
				// Stops the version-check thread, which may still be sleeping inside sendMsg.
				thread.interrupt();
			} else {
				if (!Thread.interrupted() && !isLandscape && baseProgressBar != null) {
					baseProgressBar.setProgress(mess.what);
				}
			}
		}
	};

	/**
	 * Stage n sends every value from (n-1)*25 through n*25 inclusive. For example, stage 2 sends
	 * 25 to 50, and each stage boundary value is sent twice. An interrupt during the sleep stops
	 * the stage early.
	 */
	public void sendMsg(int... i) {
		// update progressBar
		if (i[0] != ERROR) {
			int start = (i[0] - 1) * 25;
			for (int t = start; t <= i[0] * 25; t++) {
				try {
					Message mess = new Message();
					mess.what = t;
					baseMessageHandler.sendMessage(mess);
					Thread.sleep(SPAN);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			}
		} else {
			Message mess = new Message();
			mess.what = i[0];
			baseMessageHandler.sendMessage(mess);
		}
	}

	private void showError() {

		alertDialog = new AlertDialog.Builder(SpaceInitActivity.this)
				.setTitle(R.string.async_service_task_network_title)
				.setMessage(R.string.async_service_task_network_content)
				.setPositiveButton(getString(R.string.txt_network_retry),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Stops any running check before starting a new one, so two
								// threads never feed progress at once.
								thread.interrupt();
								progress();
							}
						})
				.setNegativeButton(getString(R.string.settingactivity_dialog_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								closeApp();
							}
						}).create();
		// Showing a dialog on a finishing activity would fail, so the dialog is only created for
		// display while the activity is live.
		if (!isFinishing()) {
			alertDialog.show();
		}
	}

	private void closeApp() {
		finish();
	}

	/**
	 * Compares dot-separated versions part by part, treating missing parts as "0". Numeric parts
	 * compare as integers and anything else compares as strings. The first difference decides the
	 * sign; for example "1.2" and "1.2.0" are equal.
	 */
	private static int compareVersion(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int k = 0; k < Math.max(pa.length, pb.length); k++) {
			String sa = k < pa.length ? pa[k].trim() : "0";
			String sb = k < pb.length ? pb[k].trim() : "0";
			int c;
			try {
				c = Integer.valueOf(sa).compareTo(Integer.valueOf(sb));
			} catch (NumberFormatException e) {
				c = sa.compareTo(sb);
			}
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Dismisses the network error dialog, if one was shown, before the default back
			// handling.
			if (alertDialog != null) {
				alertDialog.cancel();
			}
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected int getMainLayoutID() {
		return R.layout.space;
	}

	@Override
	protected CharSequence getTitleText() {
		return "uHub";
	}

	@Override
	protected CharSequence getTitleButtonText() {
		return null;
	}

	@Override
	protected boolean isTitleBtnVisable() {
		return false;
	}

	@Override
	protected void onTitleButtonClick() {
	}

	private void autoLogin() {
		AnalyticsUtils auto = new AnalyticsUtils(this, "Login");
		auto.autoTrack();
		String US_NAME = sp.getString("username", "");
		String PS_WORD = sp.getString("password", "");
		// Writes back the same values just read, so the stored credentials keep the "@uat" suffix.
		sp.edit().putString("username", US_NAME).commit();
		sp.edit().putString("password", PS_WORD).commit();

		if(US_NAME.contains("@uat")){
			Constants.IS_HTTPS = false;
			US_NAME = US_NAME.replace("@uat", "");
		}else {
			Constants.IS_HTTPS = true;
		}
		
		SpaceService.API_PURE_HOST = Constants.IS_HTTPS ? "api.service.example"
				: "dev.service.example";
		SpaceService.API_HOST = (Constants.IS_HTTPS ? "https://" : "http://")
				+ SpaceService.API_PURE_HOST;
		SpaceService.BASE_URL = SpaceService.API_HOST
				+ "/cloud/xml";
		new AsyncServerTask(this) {

			@Override
			protected Object doSeverRequest(Object... params)
					throws BusinessException {
				SpaceService.getInstance().login((String) params[0],
						(String) params[1]);
				SpaceService.getInstance().fetchUserSummary();
				try {
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
					String currentDate = simpleDateFormat.format(new Date());
					MarketMessage msgFrequnetUser = SpaceService.getInstance().checkMarketingMessage("nonfrequentuser");
					if(msgFrequnetUser.startdate == null || msgFrequnetUser.startdate.equals("")) {
						msgFrequnetUser.startdate = "0";
					}
					// Timestamps compare as yyyyMMddHHmmss strings; a missing start date becomes
					// "0", which sorts before any such timestamp, so the message counts as
					// started.
					if(currentDate.compareTo(msgFrequnetUser.startdate) >= 0){
						urlFrequentChi = msgFrequnetUser.url;
						urlFrequentEng = msgFrequnetUser.eurl;	
						try{
							// closeurl of this message carries the interval passed to the browser
							// as "interval"; if it doesn't parse, msgInterval keeps its previous
							// value.
							msgInterval = Integer.parseInt(msgFrequnetUser.closeurl);
						}catch (Exception e) {
							Log.w("SpaceApp", "Parsing error from string to int");
						}
					}
				}catch(Exception e) {
				}
				MarketMessage msgEmergency = null;
				try {
					msgEmergency = SpaceService.getInstance()
							.checkMarketingMessage("emergency");
				}catch(Exception e) {
				}
				// The emergency message, or null when the lookup failed, is handed to doSuccess
				// and from there to handleSuccess.
				return msgEmergency;
			}
			
			protected void doUsernamePasswordNotCorrectException(
					UsernamePasswordNotCorrectException e) {
				if(SpaceInitActivity.this != null || SpaceInitActivity.this.findViewById(R.id.space_load_progressBar) != null) {
					SpaceInitActivity.this.findViewById(R.id.space_load_progressBar)
					.setVisibility(View.INVISIBLE);
				}
					dl = new AlertDialog.Builder(SpaceInitActivity.this)
					.setTitle(R.string.login_message_content)
					.setMessage(R.string.login_error)
					.setCancelable(false)
					.setPositiveButton(R.string.theater_yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Intent inLogin = new Intent();
									inLogin.setClass(SpaceInitActivity.this, LoginActivity.class);
									SpaceInitActivity.this.startActivity(inLogin);
									SpaceInitActivity.this.finish();
									Thread.currentThread().interrupt();
								}

							}).create();
					dl.show();
			};

			protected void doAccountNotActivatedException(
					AccountNotActivatedException e) {
				// Picks one of the four activation pages from the host mode and languageType, then
				// appends the username the service last used.
				String activateUrl = "";
				SpaceApplication spaceApplication = (SpaceApplication)SpaceInitActivity.this.getApplicationContext();
				if (Constants.IS_HTTPS) {
					if (spaceApplication.languageType == 0) {
						activateUrl = ACTIVATE_URL_EN;
					} else {
						activateUrl = ACTIVATE_URL_CN;
					}
				} else {
					if (spaceApplication.languageType == 0) {
						activateUrl = ACTIVATE_URL_EN_UAT;
					} else {
						activateUrl = ACTIVATE_URL_CN_UAT;
					}
				}
				activateUrl += SpaceService.getInstance().username;
				Intent i = new Intent(getCtx(), WebBrowserActivity.class);
				i.putExtra("url", activateUrl);
				i.putExtra("close_url", CLOSE_URL);
				i.putExtra("browse_type", 2);
				SpaceInitActivity.this.startActivity(i);
				return;
			};
			
			@Override
			protected void doNotRegisteredException(NotRegisteredException e) {
				dl = new AlertDialog.Builder(SpaceInitActivity.this)
				.setTitle(R.string.message_cellular_warning_title)
				.setMessage(R.string.login_error_not_registered)
				.setPositiveButton(R.string.theater_yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Intent inLogin = new Intent();
								inLogin.setClass(SpaceInitActivity.this, LoginActivity.class);
								SpaceInitActivity.this.startActivity(inLogin);
								SpaceInitActivity.this.finish();
								Thread.currentThread().interrupt();		
							}

						}).create();
				dl.show();
			}

			// Runs on the UI thread with the emergency message returned by doSeverRequest.
			protected void doSuccess(Object o) {
				reminder(o);

			};
		}.execute(US_NAME, PS_WORD);
	}

	private void reminder(final Object o) {
		// Keyed per username, so each account sees this reminder once on this device.
		final boolean isMessageShown = sp.getBoolean("reminderShown" + sp.getString("username", ""),  false);

		if (!isMessageShown && !isLandscape) {
			AlertDialog reminderDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.title_reminder)
					.setMessage(R.string.msg_reminder).create();
			reminderDialog.setButton(getString(R.string.btn_reminder_ok),
					new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							handleSuccess(o);
						}

					});
			reminderDialog.setCancelable(false);
			reminderDialog.show();
			// Committed as soon as the dialog shows, not when OK is tapped.
			sp.edit().putBoolean("reminderShown" + sp.getString("username", ""), true)
					.commit();
		} else {
			handleSuccess(o);
		}

	}
	
	/**
	 * Decides the next screen. A valid emergency message inside its date window and not yet seen
	 * for this user supplies urlMessage, and notCheckedYet becomes false. Non-frequent users then
	 * see their page, with the emergency page chained after it. Otherwise the emergency page opens
	 * if present, or else the dashboard.
	 */
	private void handleSuccess(Object o) {
		boolean notCheckedYet = true;
		String urlMessage = "";
		boolean hasMarketingMsg = true;
		
		if(o == null){
			hasMarketingMsg = false;
		}
		
		MarketMessage msg = (MarketMessage)o;
		if(msg == null || msg.id == null){
			hasMarketingMsg = false;
		}

		if(hasMarketingMsg) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			String currentDate = simpleDateFormat.format(new Date());

			if(msg.startdate == null || msg.startdate.equals("")) {
				msg.startdate = "0";
			}
			// A missing end date becomes "3", which, compared as strings, stays at or above any
			// timestamp whose first digit is below 3.
			if(msg.enddate == null || msg.enddate.equals("")) {
				msg.enddate = "3";
			}
			if(currentDate.compareTo(msg.startdate) >= 0 && currentDate.compareTo(msg.enddate) <= 0) {
				// The id is stored together with the username before the page opens, so the same
				// message won't show again even if the user leaves the page early.
				if(!isMessageIdExists(SpaceService.getInstance().username + msg.id)){
					notCheckedYet = false;
					saveMessageId(SpaceService.getInstance().username + msg.id);	
					Locale currentLocale = getResources().getConfiguration().locale;
					
					// Only the simplified and traditional Chinese locales use url; every other
					// locale gets eurl.
					if ((currentLocale.equals(Locale.SIMPLIFIED_CHINESE) || currentLocale.equals(Locale.TRADITIONAL_CHINESE))) {
						urlMessage = msg.url;
					} else {
						urlMessage = msg.eurl;
					}
					
				}
			}
			
		}
		

		SpaceService ss = SpaceService.getInstance();
		ss.loadUserInfo();

		// The user info loaded just above decides the branch; urlFrequentChi and urlFrequentEng
		// stay empty if the "nonfrequentuser" message hadn't started yet.
		if(ss.user.frequent.equals("NO")){
			Locale currentLocale = getResources().getConfiguration().locale;
			String displayUrl = "";
			if ((currentLocale.equals(Locale.SIMPLIFIED_CHINESE) || currentLocale.equals(Locale.TRADITIONAL_CHINESE))) {
				displayUrl = urlFrequentChi;
			} else {
				displayUrl = urlFrequentEng;
			}
			Intent i = new Intent(this,
					WebBrowserActivity.class);
			i.putExtra("url", displayUrl);
			i.putExtra("browse_type", 4);
			i.putExtra("has_next_message", notCheckedYet == false);
			i.putExtra("interval", msgInterval);
			if(notCheckedYet == false) {
				i.putExtra("next_url", urlMessage);
				i.putExtra("next_browse_type", 3);
				// msg is non-null here, because notCheckedYet only turns false inside the
				// hasMarketingMsg branch.
				i.putExtra("next_close_url", msg.closeurl);
			}
			startActivity(i);
			finish();
		} else {
			if(!urlMessage.equals("")){
				Intent i = new Intent(this,
						WebBrowserActivity.class);
				i.putExtra("url", urlMessage);
				i.putExtra("browse_type", 3);
				i.putExtra("close_url", msg.closeurl);
				startActivity(i);
				finish();
			} else { 		
				Intent loginIntent = new Intent();
				Class<DashBoardTabsActivity> intentClass;
				intentClass = DashBoardTabsActivity.class;
				loginIntent.setClass(this, intentClass);
				startActivity(loginIntent);
				finish();
			}
		}
	}
	
	/**
	 * Reads the whole serialized list, appends the id and rewrites the file. A file that is
	 * missing or can't be read starts a new list, so earlier ids in an unreadable file are lost.
	 */
	private void saveMessageId(String messageId) {
		if(!isMessageIdExists(messageId)){
			List<String> listMessages = null; 
			File file = FileUtils.getInstance().getFileFromData("MessageId.txt");
			if(!file.exists()){
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else{
				ObjectInputStream objectInputStream = null;
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(file);
					objectInputStream = new ObjectInputStream(fis);
					listMessages = (ArrayList<String>)objectInputStream.readObject();
				} catch (Exception e) {
					e.printStackTrace();
				}finally{
					if(objectInputStream != null){
						try {
							objectInputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if(fis != null){
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
			if(listMessages == null){
				listMessages = new ArrayList<String>();
			}
			listMessages.add(messageId);
			
			ObjectOutputStream objectOutputStream = null;
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
				objectOutputStream = new ObjectOutputStream(fos);
				objectOutputStream.writeObject(listMessages);
				objectOutputStream.flush();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				if(objectOutputStream != null){
					try {
						objectOutputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(fos != null){
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Any read failure, or a missing file, reports the id as unseen.
	 */
	private boolean isMessageIdExists(String messageId) {
		File file = FileUtils.getInstance().getFileFromData("MessageId.txt");
		if(file.exists()){
			ObjectInputStream objectInputStream = null;
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				objectInputStream = new ObjectInputStream(fis);
				List<String> listMessages = (ArrayList<String>)objectInputStream.readObject();
				if(listMessages == null){
					listMessages = new ArrayList<String>();
				}
				if(listMessages.contains(messageId)){
					return true;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}finally{
				if(objectInputStream != null){
					try {
						objectInputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(fis != null){
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return false;
	}

	/**
	 * Asks the launcher through a broadcast to add a home-screen shortcut that relaunches this
	 * screen, with duplicates refused, and records "hasAddShortcut" in the given preferences.
	 */
	private void addShortcut(SharedPreferences syssp) {
		Intent intent = new Intent(this, SpaceInitActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction("android.intent.action.MAIN");
		intent.addCategory("android.intent.category.LAUNCHER");

		Intent addIntent = new Intent();
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources()
				.getString(R.string.app_name));
		addIntent.putExtra(
				Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(this,
						R.drawable.icon));
		addIntent.putExtra("duplicate", false);
		addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		sendBroadcast(addIntent);
		syssp.edit().putBoolean("hasAddShortcut", true).commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds the layout for the new orientation, which also refreshes isLandscape.
		setContentLayout(true);
	}
	
}
