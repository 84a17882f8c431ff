/*
 * Builds the settings screen for the signed-in account and the app's preferences. onCreate applies
 * the stored language, inflates the preference entries and fills their summaries from two
 * SharedPreferences files and the SpaceService user, then starts a background task that refreshes
 * the nickname and storage figures. Nickname edits go to the server through a blocking task and
 * come back to the summary through a Handler message. A language change applies the new locale,
 * restarts the dashboard and stores the chosen index. Profile photo steps return through
 * onActivityResult to UploadProfileUtil, and every other result goes to ChooserService.
 */
package com.obmemex.android.uhub;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.obmemex.android.uhub.model.FolderItem;
import com.obmemex.android.uhub.model.ItemResponse;
import com.obmemex.android.uhub.model.User;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.CacheManager;
import com.obmemex.android.uhub.service.ChooserService;
import com.obmemex.android.uhub.service.ItemService;
import com.obmemex.android.uhub.service.ResponseContext;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.util.AnalyticsUtils;
import com.obmemex.android.uhub.util.AsyncServerTask;
import com.obmemex.android.uhub.util.BitmapManager;
import com.obmemex.android.uhub.util.BlockingServerTask;
import com.obmemex.android.uhub.util.ConverterUtil;
import com.obmemex.android.uhub.util.DeviceChecker;
import com.obmemex.android.uhub.util.FileUtils;
import com.obmemex.android.uhub.util.UploadProfileUtil;
import com.obmemex.android.uhub.view.IconPreferenceScreen;
import com.obmemex.android.uhub.view.LanguagePreference;
import com.obmemex.android.uhub.view.LoadSimultaneousPreference;
import com.obmemex.android.uhub.view.VideoQualityPreference;

import java.math.BigDecimal;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;

/**
 * Also acts as the click listener for the search popup's icon, which displaySearchBar registers
 * with this.
 */
public class SettingNewActivity extends PreferenceActivity implements View.OnClickListener {
	/**
	 * Message code that the handler reads as "the nickname changed, refresh its summary";
	 * updateNickNameUI sends it after a successful server update.
	 */
	private static final int OVER = 0x01;
	private IconPreferenceScreen nicknameView;


	private Preference totalView;
	private Preference trashView;
	private Preference usageView;
	private Preference usernameView;
	private Preference versionView;
	private Preference cellularView;
	private SharedPreferences sp;
	private SharedPreferences syssp;
	private LoadSimultaneousPreference loadLP;
	private LanguagePreference languageLP;
	private VideoQualityPreference videoQualityLP;
	private ChooserService chooserService;
	private String username;


	private PopupWindow pop;
	private EditText editText;
	protected EditText searchInputEdit;
	private String nickname;
	private User user;
	int size65;

	/**
	 * Created in a field initializer, so the handler is bound to the thread that builds the
	 * activity, and its summary update runs on that thread.
	 */
	private Handler handlder = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case OVER:
				if (nicknameView != null) {
					nicknameView.setSummary(nickname);
				}
				break;
			}
		}
	};
	/**
	 * Language index shared by initLanguage and the language listener: 0 for English, 1 for
	 * traditional Chinese, stored as a string under "setting_language".
	 */
	private Integer idx;
	private String[] languageArray;
	private Locale locale = null;
	Bitmap bm;
	UploadProfileUtil uploadUtil;
	private String[] loadArray;
	private boolean isFromBackground = false;
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initLanguage();
		boolean isEye = DeviceChecker.isEye(((SpaceApplication) getApplicationContext()).model);
		if (isEye) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		// sp holds account values such as the username, nickname, password and the cellular flag;
		// syssp is the app-named preferences file that the preference widgets' keys are read from.
		sp = getSharedPreferences("com.obmemex.android.uhub", 0);
		syssp = getSharedPreferences("com.obmemex.android.uhub_preferences", 0);
		addPreferencesFromResource(R.layout.settingpreference);
		setContentView(R.layout.settingnew);
		Resources resource = getResources();
		nicknameView = (IconPreferenceScreen) findPreference("setting_nikcname");
		totalView = findPreference("setting_total");
		usageView = findPreference("setting_usage");
		trashView = findPreference("setting_trash");
		usernameView = findPreference("setting_username");
		versionView = findPreference("setting_version");
		loadLP = (LoadSimultaneousPreference) findPreference("setting_load_count");
		languageLP = (LanguagePreference) findPreference("setting_language");
		videoQualityLP = (VideoQualityPreference) findPreference("setting_video_quality");
		cellularView = (Preference) findPreference("setting_cellular_category");
		// The cellular category is removed on this model, so the checkbox inside it is wired up
		// only on other devices.
		if (DeviceChecker.isEye(((SpaceApplication) getApplicationContext()).model)) {
			PreferenceScreen preferenceScreen = this.getPreferenceScreen();
			preferenceScreen.removePreference(cellularView);
		} else {
			initCellularSetting();
		}

		username = sp.getString("username", "");
		// Keeps the text before the last '@' and adds a fixed suffix; for "abc@host" the summary
		// becomes "abc" plus that suffix, and a name without '@' is used whole.
		usernameView.setSummary(username.substring(0, (username.contains("@")) ? username.lastIndexOf('@') : username.length()) + "@mail.example");
		versionView.setSummary(((SpaceApplication) getApplicationContext()).version);
		user = SpaceService.getInstance().user;
		nickname = user.nickname;
		nicknameView.setDialogTitle(getString(R.string.settingactivity_nickname));
		if (StringUtils.isBlank(nickname)) {
			nicknameView.setTitle(R.string.settingactivity_nickname);
		} else {
			// The nickname is written back only when it differs from the stored copy, which avoids
			// a commit on every launch.
			if (!(nickname.equals(sp.getString("setting_nikcname", null)))) {
				sp.edit().putString("setting_nikcname", nickname).commit();
			}
			nicknameView.setSummary(nickname);
		}
		nicknameView.setDialogListener(new IconPreferenceScreen.EditorPreferenceOnClickListener() {

			public void onClick(Preference preference, String newValue) {
				boolean userInfoIsModifyed = false;
				if (!newValue.equals(nickname)) {
					userInfoIsModifyed = true;
				}
				// Names longer than 40 characters are refused with a toast. When the value equals
				// the current nickname, updateNickname only closes the dialog and makes no server
				// call.
				if (newValue != null && newValue.length() <= 40) {
					updateNickname(newValue.toString(), userInfoIsModifyed);
				} else {
					Toast.makeText(SettingNewActivity.this, getString(R.string.settingactivity_update_nickname_too_long_text),
							Toast.LENGTH_LONG).show();
				}

			}

		});
		// One pixel size, derived from 65 by getDensitySize, is shared by the avatar load and the
		// upload helper so both use the same dimensions.
		size65 = ConverterUtil.getDensitySize(SettingNewActivity.this, 65);
		// The image loader is registered only when a photo URL exists; without one the icon is
		// left as it is.
		if (user.photourl != null && !"".equals(user.photourl)) {
			nicknameView.setLoadImageListener(new IconPreferenceScreen.LoadImageListener() {

				public void loadAction() {
					BitmapManager bm = BitmapManager.INSTANCE;
					bm.loadBitmap(user.photourl, nicknameView.getIconView(), size65, size65,
							BitmapFactory.decodeResource(getResources(), R.drawable.profile_pic_default));
				}
			});
		}
		uploadUtil = new UploadProfileUtil(this, size65);

		nicknameView.setIconOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// The flag tells the chooser whether the user already has a profile photo.
				uploadUtil.showProfileChoose((user.photourl != null && !"".equals(user.photourl)) ? true : false);
			}
		});
		// The load count defaults to 3 when nothing is stored.
		int loadValue = syssp.getInt(loadLP.getKey(), 3);
		loadLP.setSummary(String.valueOf(loadValue));
		languageArray = resource.getStringArray(R.array.language_options);
		String languageLPValue = syssp.getString((languageLP.getKey()), "0");
		// A stored index past the end of the options is clamped to the last entry. With 3 options,
		// a stored "5" becomes "2".
		if (Integer.parseInt(languageLPValue) >= languageArray.length) {
			languageLPValue = String.valueOf(languageArray.length - 1);
		}
		languageLP.setSummary(languageArray[Integer.parseInt(languageLPValue)]);

		languageLP.setAfterLanauageChangedListener(new com.obmemex.android.uhub.view.LanguagePreference.AfterLanguageChangeListener() {

			// Sets the default locale and the base context's configuration, then restarts the
			// dashboard with the language action and finishes this screen. Any language other than
			// English maps to 1, so French is stored as 1 and English as 0.
			public void afterLanguageChangeAction(Locale locale) {
				Configuration config = getBaseContext().getResources().getConfiguration();
				Locale.setDefault(locale);
				config.locale = locale;
				getBaseContext().getResources().updateConfiguration(config, null);
				Intent i = new Intent(SettingNewActivity.this, DashBoardTabsActivity.class);
				i.setAction("com.obmemex.android.uhub.action.language");
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
				finish();
				idx = 1;
				if (config.locale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
					idx = 0;
				} else if (config.locale.getLanguage().equals(Locale.TRADITIONAL_CHINESE.getLanguage())) {
					idx = 1;
				}
				syssp.edit().putString("setting_language", idx.toString()).commit();
			}

		});

		initEntitleUsage();

		chooserService = new ChooserService(this);

		// The stored video quality index is used directly as the position in the options array.
		String videoQualityLPValue = syssp.getString(videoQualityLP.getKey(), "0");
		String[] VideoArray = resource.getStringArray(R.array.video_quality_options);
		videoQualityLP.setSummary(VideoArray[Integer.parseInt(videoQualityLPValue)]);
		updateNotificationLang();
	}

	/**
	 * doSeverRequest refreshes the user summary, then reads the trash folder's size. doSuccess
	 * repeats onCreate's nickname handling with the refreshed user and shows the quota, the trash
	 * size and the usage excluding trash.
	 */
	public void initEntitleUsage() {

		new AsyncServerTask(this) {

			@Override
			protected void doSuccess(Object result) {
				user = SpaceService.getInstance().user;
				nickname = user.nickname;
				if (StringUtils.isBlank(nickname)) {
					nicknameView.setTitle(R.string.settingactivity_nickname);
				} else {
					if (!(nickname.equals(sp.getString("setting_nikcname", null)))) {
						sp.edit().putString("setting_nikcname", nickname).commit();
					}
					nicknameView.setSummary(nickname);
				}
				double total = SpaceService.getInstance().userclass.storagequota;
				totalView.setSummary(FileUtils.showExactFileSize((long) total));

				// Usage shown is storage use minus trash. For storageusage "5000" and trash 1200
				// the summary shows 3800 bytes formatted, and an empty storageusage counts as 0.
				long trashUsage = Long.parseLong(result.toString());
				long usage = ("".equals(user.storageusage) ? 0 : Long
						.parseLong(user.storageusage));

				trashView.setSummary(FileUtils.showExactFileSize(trashUsage));
				usageView.setSummary(FileUtils.showExactFileSize(usage - trashUsage));
			}

			@Override
			protected Object doSeverRequest(Object... params) throws BusinessException {
				SpaceService.getInstance().fetchUserSummary();
				ResponseContext<ItemResponse> response = (ResponseContext<ItemResponse>) ItemService
						.getInstance().getFolderInfo("/SPACE/TRASH", "FOLDER");
				// A non-zero result code yields 0, so the trash summary reads zero instead of a
				// folder size.
				if (response.resp.actionresult.resultcode != 0) {
					return 0;
				}
				FolderItem folderItem = (FolderItem) response.resp.item;
				return folderItem.totalsizeoffile;
			}

		}.execute();
	}

	// 全部没调用
	private void initUsage(final String path, final Preference v) {

		new AsyncServerTask(this) {

			@Override
			protected void doSuccess(Object result) {
				v.setSummary(FileUtils.showExactFileSize(Long.parseLong(result.toString())));
			}

			@Override
			protected Object doSeverRequest(Object... params) throws BusinessException,
					SocketException {
				ResponseContext<ItemResponse> response = (ResponseContext<ItemResponse>) ItemService
						.getInstance().getFolderInfo(path, "FOLDER");
				if (response.resp.actionresult.resultcode != 0) {
					return 0;
				}
				FolderItem folderItem = (FolderItem) response.resp.item;
				return folderItem.totalsizeoffile;
			}

		}.execute();
	}

	/**
	 * Each branch still falls through to the superclass, and its return value is passed on.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_dashboard:
			Intent i = new Intent(this, DashBoardTabsActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			break;
		case R.id.menu_search:
			new AnalyticsUtils(this, "Search").autoTrack();
			displaySearchBar();
			break;
		case R.id.menu_upload:
			new AnalyticsUtils(this, "Upload").autoTrack();
			chooserService.handlerChooser();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.setting_menu, menu);
		return true;
	}

	/**
	 * Opens a focusable search popup pinned to the top-left of the window, 25 pixels down. The
	 * empty BitmapDrawable background is what lets a touch outside the popup dismiss it.
	 */
	public void displaySearchBar() {
		View view = (View) getLayoutInflater().inflate(R.layout.searchbar, null);
		searchInputEdit = (EditText) view.findViewById(R.id.searchbar_edit);
		pop = new PopupWindow(view, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		ImageView searchIconView = (ImageView) view.findViewById(R.id.search_icon);
		searchIconView.setOnClickListener(this);
		pop.showAtLocation(getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, 0, 25);
		// The keyboard toggle is delayed 100 ms on a Timer so it happens after the popup has been
		// shown and can take focus.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) searchInputEdit.getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 100);

	}

	/**
	 * Formats use, in bytes, as MB or GB with two decimals; the percentage of total is only
	 * logged. For 1610612736 bytes temp is 1536 MB, which is at least 1024, giving "1.50 GB";
	 * 524288000 bytes gives "500.00 MB".
	 */
	private String getUsage(double total, double use) {
		BigDecimal value = (new BigDecimal((use / total) * 100)).setScale(2,
				BigDecimal.ROUND_HALF_UP);
		String result;
		double temp = (use / (1024 * 1024));

		if (temp >= 1024) {
			DecimalFormat df = new DecimalFormat("######0.00");
			result = df.format(temp / 1024) + " GB";
		} else {
			DecimalFormat df = new DecimalFormat("######0.00");
			result = df.format(temp) + " MB";
		}
		Log.d("PCCW_uHub", "Total = " + total + " use = " + use + " temp = " + temp
				+ " result = " + result + " value = " + value);
		return result;
	}

	/**
	 * The local checkbox hides the field of the same name, which holds the surrounding category.
	 * Each toggle writes "Enable_Cellular_Data" into sp and returns true so the change is
	 * accepted.
	 */
	public void initCellularSetting() {
		Boolean mCellular = sp.getBoolean("Enable_Cellular_Data", Constants.ENABLE_CELLULAE_DATA_DEFAULT_VALUE);
		final CheckBoxPreference cellularView = (CheckBoxPreference) findPreference("setting_cellular");
		cellularView.setChecked(mCellular);
		cellularView.setSummary(R.string.settingactivity_msg);

		cellularView.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean enabled = new Boolean(newValue.toString());
				sp.edit().putBoolean("Enable_Cellular_Data", enabled).commit();

				cellularView.setChecked(enabled);
				cellularView.setSummary(R.string.settingactivity_msg);
				return true;
			}

		});
	}
	/**
	 * Works like the cellular toggle, storing "Enable_Auto_Save" in sp with a default of false.
	 */
	public void initAutoSaveSetting() {
		Boolean mAutoSave = sp.getBoolean("Enable_Auto_Save", false);
		final CheckBoxPreference autoUploadView = (CheckBoxPreference) findPreference("setting_auto_save");
		autoUploadView.setChecked(mAutoSave);
		autoUploadView.setSummary(R.string.save_media);
		
		autoUploadView.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
		
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				boolean enabled = new Boolean(newValue.toString());
				sp.edit().putBoolean("Enable_Auto_Save", enabled).commit();
		
				autoUploadView.setChecked(enabled);
				autoUploadView.setSummary(R.string.save_media);
				return true;
			}
		});
	}
	/**
	 * Clears the cache on a separate thread and blanks the stored password, then sends the
	 * dashboard the logout action and finishes this screen.
	 */
	private void logoutHandlerIntent() {
		new AnalyticsUtils(this, "Logout").autoTrack();
		new Thread(new Runnable() {

			
			public void run() {
				CacheManager.getCacheMap().clear();
			}
		}).start();
		sp.edit().putString("password", "").commit();
		Intent i = new Intent(SettingNewActivity.this, DashBoardTabsActivity.class);
		i.setAction("com.obmemex.android.uhub.action.logout");
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
		finish();
		// When music is playing, its notification is cancelled and the player stopped and
		// released, and both track indexes are reset to -1.
		if (MusicPlayerActivity.mMediaPlayer != null && MusicPlayerActivity.mMediaPlayer.isPlaying()) {
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
					.cancel(66677899);
			MusicPlayerActivity.mMediaPlayer.stop();
			MusicPlayerActivity.mMediaPlayer.release();
			MusicPlayerActivity.mMediaPlayer = null;
			JukeboxActivity.index = -1;
			MusicPlayerActivity.index = -1;
		}
	}

	/**
	 * The server is called only when the name changed. A result of 0 updates both the SpaceService
	 * user and the local copy, closes the dialog and refreshes the summary; a null or non-zero
	 * result leaves the dialog open.
	 */
	private void updateNickname(final String newNickName, final boolean userInfoIsModifyed) {
		new BlockingServerTask(this) {

			@Override
			protected void doSuccess(Object result) {

				if (userInfoIsModifyed) {
					if (result != null && (Integer) result == 0) {
						SpaceService.getInstance().user.nickname = user.nickname = newNickName;
						nickname = newNickName;
						nicknameView.cancelDialog();
						updateNickNameUI();
					}
				} else {
					nicknameView.cancelDialog();
				}
			}

			@Override
			protected Object doSeverRequest(Object... params) throws BusinessException {
				return userInfoIsModifyed ? SpaceService.getInstance().updateUserInfo(
						user.firstname, user.lastname, newNickName, "020-12345678") : null;
			}

		}.execute();
	}

	/**
	 * Posts to the handler, which sends the OVER message that updates the nickname summary from
	 * the field.
	 */
	private void updateNickNameUI() {
		handlder.post(new Runnable() {
			public void run() {
				Message m = handlder.obtainMessage(OVER);
				handlder.sendMessage(m);
			}
		});
	}

	
	/**
	 * Non-blank text closes the popup and opens the file list with the trimmed keyword as
	 * "search_keyword"; blank text shows a toast instead.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.search_icon) {
			String search = String.valueOf(searchInputEdit.getText());
			if (StringUtils.isNotBlank(search)) {
				if (pop != null) {
					pop.dismiss();
				}
				Intent i = new Intent(this, SpaceFilesActivity.class);
				i.putExtra("search_keyword", search.trim());
				startActivity(i);
			} else {
				displayErrorMsg();
			}
		}

	}
	private void displayErrorMsg() {
		Toast.makeText(this, R.string.search_toast, Toast.LENGTH_LONG).show();
	}

	/**
	 * Only successful results for the three profile photo codes are handled here. 20002 and 20003
	 * crop from a URI or from a returned bitmap, and 20001 uploads the cropped bitmap. Every other
	 * result, including a cancelled one for these codes, goes to chooserService.
	 */
	protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK
				&& (requestCode == 20002
						|| requestCode == 20003 || requestCode == 20001)) {
			switch (requestCode) {
			case 20002:
				try {
					Uri originalUri = data.getData();
					if (originalUri != null) {
						uploadUtil.doCropPhotoByUri(originalUri);
					} else {
						Bundle extras = data.getExtras();
						if (extras != null && extras.get("data") != null) {
							bm = (Bitmap) extras.get("data");
							System.out.println("bm: " + bm);
							uploadUtil.doCropPhotoByBm(bm);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 20003:
				try {
					Uri originalUri = data.getData();
					if (originalUri != null) {
						System.out.println("originalUri: " + originalUri);
						uploadUtil.doCropPhotoByUri(originalUri);
					} else {
						Bundle extras = data.getExtras();
						if (extras != null && extras.get("data") != null) {
							bm = (Bitmap) extras.get("data");
							System.out.println("bm: " + bm);
							uploadUtil.doCropPhotoByBm(bm);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 20001:
				try {
					Bundle extras = data.getExtras();
					if (extras != null) {
						bm = (Bitmap) extras.get("data");
						uploadUtil.uploadProfile(bm);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			// The superclass is called only for the profile photo branch; the chooser path does
			// not reach it.
			super.onActivityResult(requestCode, resultCode, data);

		} else {
			chooserService.handlerActivityResult(requestCode, resultCode, data, chooserService, null);
		}
	}

	/**
	 * Rebuilds the now-playing notification under the same id that logout cancels, so it replaces
	 * the shown one with a title in the current locale. Nothing is posted when playingSong is
	 * empty.
	 */
	private void updateNotificationLang() {
		SpaceApplication spaceApplication = (SpaceApplication) getApplicationContext();
		if (!spaceApplication.playingSong.equals("")) {
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager notificationManager = (NotificationManager) getSystemService(ns);

			// Set the icon and timestamp
			CharSequence tickerText = spaceApplication.playingSong;
			Notification notification = new Notification(R.drawable.icon, null,
					System.currentTimeMillis());

			// The PendingIntent to launch our activity if the user selects this
			// notification
			Intent notificationIntent = new Intent(this, MusicPlayerActivity.class);
			notificationIntent.putExtra("restart_music_player", false);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			// Set the info for the views that show in the notification panel.
			CharSequence contentTitle = getString(R.string.app_name) + " "
					+ getString(R.string.title_playing);
			notification.setLatestEventInfo(this, contentTitle, tickerText, contentIntent);

			notificationManager.notify(66677899, notification);
		}
	}

	/**
	 * A stored index is applied to the resources' configuration. Values other than 0 or 1 leave
	 * the locale unchanged but still update the configuration.
	 */
	private void initLanguage() {
		SharedPreferences syssp = getSharedPreferences("com.obmemex.android.uhub_preferences", 0);
		String defaultValue = syssp.getString("setting_language", "-1");
		Resources resources = getResources();
		Configuration config = resources.getConfiguration();
		if (!defaultValue.endsWith("-1")) {
			idx = Integer.parseInt(defaultValue);
			if (idx == 0) {
				config.locale = Locale.ENGLISH;
			} else if (idx == 1) {
				config.locale = Locale.TRADITIONAL_CHINESE;
			}
			resources.updateConfiguration(config, null);

		} else {
			// Without a stored value ("-1"), the index is derived from the current locale with the
			// same mapping as a language change and then stored, so later launches take the first
			// branch.
			idx = 1;
			if (config.locale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
				idx = 0;
			} else if (config.locale.getLanguage().equals(Locale.TRADITIONAL_CHINESE.getLanguage())) {
				idx = 1;
			}

			syssp.edit().putString("setting_language", idx.toString()).commit();
		}
	}
}
