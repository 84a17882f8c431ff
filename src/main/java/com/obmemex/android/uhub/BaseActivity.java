/*
 * Common base for the app's screens. Before the superclass onCreate it forces landscape on one
 * device model and applies the saved language. It then inflates the layout the subclass names and
 * fills in the title text and title button. Subclasses supply the layout, the title text, the
 * button text and visibility, and the button's action through abstract hooks; clicks on the title
 * button and on the search popup's icon both come back to onClick. It also shows a popup search
 * bar on the search key, forwards chooser results to ChooserService with destPath, tracks wake-ups
 * after a return from background, and shows cellular and no-connection dialogs, parented to the
 * enclosing activity for BaseListActivity children.
 */
package com.obmemex.android.uhub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.github.droidfu.activities.BetterDefaultActivity;
import com.obmemex.android.uhub.service.ChooserService;
import com.obmemex.android.uhub.util.AnalyticsUtils;
import com.obmemex.android.uhub.util.DeviceChecker;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;

public abstract class BaseActivity extends BetterDefaultActivity implements
		View.OnClickListener {
	public static final int CELLULAR_REQUEST = 5;
	private ChooserService chooserService;
	/**
	 * Holds the language choice set by initLanguage: 0 for English, 1 for Traditional Chinese.
	 */
	public Integer idx;
	PopupWindow pop;
	protected View titleBarView;
	protected EditText searchInputEdit;
	protected TextView titleTextView;
	protected Button titleBtn;
	protected String destPath;
	protected Handler handler = new Handler();
	/**
	 * Set in onPause from isApplicationBroughtToBackground and read in onResume to decide whether
	 * a WakeUp event is tracked.
	 */
	protected boolean isFromBackground = false;

	/**
	 * Checked before requestWindowFeature, which Android accepts only before setContentView.
	 */
	private boolean isResumed = false;

	/**
	 * A subclass sets this to true before onCreate reaches the check, for example in a field
	 * initializer, to skip the title button and title bar lookups.
	 */
	protected boolean isShareRequestActivity = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		boolean isEye = DeviceChecker.isEye(((SpaceApplication) this
				.getApplicationContext()).model);
		if (isEye) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		// must 在 super.onCreate(savedInstanceState);前调用
		initLanguage();

		super.onCreate(savedInstanceState);
		if (!isResumed)
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Only the login layout gets the fade transition.
		if (this.getMainLayoutID() == R.layout.login)
			super.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

		setContentView(this.getMainLayoutID());

		// Every layout must contain R.id.title; findViewById would return null otherwise and
		// setText would throw. The same holds for title_btn unless isShareRequestActivity is set.
		titleTextView = (TextView) this.findViewById(R.id.title);

		titleTextView.setText(this.getTitleText());
		
		if(!isShareRequestActivity){
			
			titleBtn = (Button) this.findViewById(R.id.title_btn);
			titleBtn.setText(this.getTitleButtonText());

			titleBarView = this.findViewById(R.id.title_bar);

			if (!this.isTitleBtnVisable())
				titleBtn.setVisibility(View.GONE);
			else
				titleBtn.setOnClickListener(this);
			
		}

		isResumed = false;
		
		// Created last; handlerChooser and onActivityResult depend on it.
		chooserService = new ChooserService(this);
	}

	@Override
	protected void onResume() {
		final String className = this.getClass().getSimpleName();

		// Screens are excluded by simple class name, so renaming LoginActivity or
		// SpaceInitActivity would bring them into WakeUp tracking.
		if (!"LoginActivity".equals(className)
				&& !"SpaceInitActivity".equals(className)) {
			if (isResuming() && isFromBackground) {
				// 统计WakeUp
				new AnalyticsUtils(this, "WakeUp").autoTrack();
			}

		}

		// Applied again on every resume, so a language changed in settings takes effect when the
		// user returns to this screen.
		initLanguage();

		super.onResume();
	}

	abstract protected int getMainLayoutID();

	abstract protected CharSequence getTitleText();

	abstract protected CharSequence getTitleButtonText();

	abstract protected boolean isTitleBtnVisable();

	abstract protected void onTitleButtonClick();

	@Override
	public void onClick(View v) {
		// Any view other than the title button or the search icon is ignored. searchInputEdit is
		// only set by displaySearchBar, which also registers this listener on the icon.
		if (v == titleBtn) {
			onTitleButtonClick();
		} else if (v.getId() == R.id.search_icon) {
			String search = String.valueOf(searchInputEdit.getText());
			// Blank or whitespace-only input shows the toast; otherwise the keyword is trimmed and
			// passed to the search screen.
			if (StringUtils.isNotBlank(search)) {
				if (pop != null)
					pop.dismiss();
				Intent i = new Intent(this, SpaceFilesSearchTabActivity.class);
				i.putExtra("search_keyword", search.trim());
				this.startActivity(i);
			} else
				displayErrorMsg();
		}
	}

	/**
	 * 打开搜索栏
	 */
	public void displaySearchBar() {

		View view = this.getLayoutInflater().inflate(R.layout.searchbar, null);
		searchInputEdit = (EditText) view.findViewById(R.id.searchbar_edit);
		// A new popup is built on every call and replaces pop.
		pop = new PopupWindow(view, 
				LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT);
		pop.setBackgroundDrawable(new BitmapDrawable());
		pop.setFocusable(true);
		pop.setOutsideTouchable(true);
		View v = view.findViewById(R.id.search_icon);// 搜索按钮
		v.setOnClickListener(this);
		pop.showAtLocation(this.getWindow().getDecorView(), Gravity.TOP | Gravity.LEFT, 0, 25);

		// After 100 ms, on the Timer's thread, the soft keyboard is toggled so it appears with the
		// popup.
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) searchInputEdit
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(0,
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}, 100);

	}

	private void displayErrorMsg() {
		Toast.makeText(this, R.string.search_toast, Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			displaySearchBar();
		}
		return super.onKeyUp(keyCode, event);
	}

	protected void handlerChooser() {
		chooserService.handlerChooser();
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// destPath is supplied by the subclass and tells the chooser where results go.
		chooserService.handlerActivityResult(requestCode, resultCode, data,
				chooserService, destPath);
	}

	/**
	 * 初始化语言标识
	 */
	private void initLanguage() {
		// 读取一个设置
		SharedPreferences syssp = getSharedPreferences(
				"com.obmemex.android.uhub_preferences", MODE_PRIVATE);
		// 取得设置语言里面的选择项，默认选择设备的系统语言
		String defaultValue = syssp.getString("setting_language", "-1");// 系统语言："-1";
		// 0->en 1->tw
		Log.d("PCCW_uHub", "defaultValue = " + defaultValue);

		Resources resources = this.getResources();
		Configuration config = resources.getConfiguration();

		// A value ending in "-1" means follow the system. Example: a stored "0" gives English.
		// With "-1" and an English system, idx becomes 0 and "0" is saved; any other system
		// language saves "1". After that first run the stored value no longer ends in -1, so the
		// system language is consulted only once.
		if (!defaultValue.endsWith("-1")) {
			// A non-numeric stored value makes parseInt throw. Numbers other than 0 or 1 leave the
			// locale unchanged but still call updateConfiguration.
			idx = Integer.parseInt(defaultValue);

			if (idx == 0) {
				config.locale = Locale.ENGLISH;
			} else if (idx == 1) {
				config.locale = Locale.TRADITIONAL_CHINESE;
			}

			resources.updateConfiguration(config, null);

		} else {
			// 首次使用，按系统语言选择，默认中文繁体
			idx = 1;// 英文：0，中文繁体：1

			if (config.locale.getLanguage().equals(
					Locale.ENGLISH.getLanguage()))
				idx = 0;
			else if (config.locale.getLanguage().equals(
					Locale.TRADITIONAL_CHINESE.getLanguage()))
				idx = 1;

			// This branch calls no updateConfiguration, so the current system locale stays in
			// effect.
			syssp.edit().putString("setting_language", idx.toString())
					.commit();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		isFromBackground = isApplicationBroughtToBackground();// 判断是否为后台
	}

	protected void showCellularWarning() {
		final String className = this.getClass().getSimpleName();
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_NEGATIVE: {
					dialog.cancel();
					if (className.equals("MusicPlayerActivity"))//接收到警告时，确定是什么Activity， 如果是Music Player，就关掉它
						finish();
					break;
				}
				// Opens settings for a result under CELLULAR_REQUEST; onActivityResult passes that
				// result on to chooserService as well.
				case DialogInterface.BUTTON_NEUTRAL: {
					Intent intent = new Intent();
					intent.setClass(BaseActivity.this, SettingTabActivity.class);
					startActivityForResult(intent, CELLULAR_REQUEST);
				}
				}
			}
		};

		Activity ctx = this;
		// A BaseListActivity sits inside a parent activity, so the dialog is built on getParent's
		// window.
		if (this instanceof BaseListActivity) {
			ctx = (Activity) this.getParent();
		}

		new AlertDialog.Builder(ctx)
				.setMessage(
						getResources().getString(
								R.string.message_cellular_warning))
				.setTitle(
						getResources().getString(
								R.string.message_cellular_warning_title))
				.setNegativeButton(R.string.settingactivity_dialog_cancel,
						clickListener)
				.setNeutralButton(R.string.btn_name_to_options, clickListener)
				.create().show();
	}
	
	
	protected void warningForUnconnection(){
		Activity ctx = this;
		if (this instanceof BaseListActivity) {
			ctx = (Activity) this.getParent();
		}

		// The dialog has no buttons, so it closes only by being cancelled.
		new AlertDialog.Builder(ctx)
			.setMessage(
					getResources().getString(
							R.string.async_service_task_network_content))
			.setTitle(
					getResources().getString(
							R.string.async_service_task_network_title))
			.create().show();
	}
}
