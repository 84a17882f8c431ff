/*
 * Shows a swipeable set of pages in a ViewFlow with a circle indicator, and decides what Back does
 * on them. On creation it stores hasShowOverflow=true in the app's shared preferences, and
 * confirming the exit dialog resets it to false. Any intent extras turn on help mode, where Back
 * only finishes the activity. Otherwise Back on the last page finishes and opens
 * SpaceInitActivity, and Back on any other page asks whether to exit. Orientation and language
 * flags are kept in fields that public getters expose.
 */
package com.obmemex.android.uhub;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obmemex.android.uhub.view.CircleFlowIndicator;
import com.obmemex.android.uhub.view.ViewFlow;

import java.util.Locale;

public class OverflowActivity extends FolderBaseActivity {
	private ViewFlow viewFlow;
	private Dialog loginoutDialog;
	private boolean help = false;
	private Object lastContext;
	/**
	 * Defaults to true but is always overwritten in onCreate from the current locale.
	 */
	private boolean isEnglish = true;
	private boolean isEye = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate, so the landscape flag is already set while the base class
		// initialises; onConfigurationChanged refreshes it later.
		setEye(Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.circle_layout);
		SharedPreferences syssp = getSharedPreferences("com.obmemex.android.uhub_preferences", MODE_PRIVATE);
		// commit() writes synchronously, so the flag is stored before the pages are built.
		syssp.edit().putBoolean("hasShowOverflow", true).commit();
		Bundle helpFlag = getIntent().getExtras();
		// Any extras at all, not one particular key, switch on help mode; lastContext stays null
		// if the "context" extra is absent.
		if (helpFlag != null) {
			setHelp(true);
			Object lastContext = getIntent().getExtras().get("context");
			setLastContext(lastContext);
		}
		Configuration config = getResources().getConfiguration();
		// True only when the locale's language code equals "en"; a null locale gives false.
		setEnglish(config.locale != null && Locale.ENGLISH.getLanguage().equals(config.locale.getLanguage()));
		viewFlow = (ViewFlow) findViewById(R.id.viewflow);
		// The context is handed over before the adapter is set.
		viewFlow.setContext(OverflowActivity.this);
		viewFlow.setAdapter(new ViewFlowImageAdapter(this), 0);

		CircleFlowIndicator indic = (CircleFlowIndicator) findViewById(R.id.viewflowindic);
		viewFlow.setFlowIndicator(indic);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		setEye(Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation);
		viewFlow.onConfigurationChanged(newConfig);

	}

	public boolean isHelp() {
		return help;
	}

	public void setHelp(boolean helpFlag) {
		this.help = helpFlag;
	}

	public Object getLastContext() {
		return lastContext;
	}

	public void setLastContext(Object lastContext) {
		this.lastContext = lastContext;
	}

	public boolean isEye() {
		return isEye;
	}

	public void setEye(boolean eye) {
		this.isEye = eye;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int currentIndex = viewFlow.getSelectedItemPosition();
		int count = viewFlow.getViewsCount();
		// Only the first ACTION_DOWN of Back is handled; repeats and ACTION_UP pass straight
		// through. In every branch the event still reaches super.dispatchKeyEvent.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			if (isHelp()) {
				dismissOverflow();
				return super.dispatchKeyEvent(event);
			}
			// Example: with 4 pages, index 3 is the last, so Back finishes and starts
			// SpaceInitActivity; on index 0 to 2 it shows the exit dialog.
			if (!isHelp() && currentIndex != count - 1) {
				exitApp();
			} else {
				dismissOverflow();
				startSpaceInit();
			}

		}
		return super.dispatchKeyEvent(event);
	}

	public void startSpaceInit() {
		Intent intent = new Intent(this, SpaceInitActivity.class);
		startActivity(intent);
	}

	/**
	 * Builds a new dialog on each call. Confirm clears hasShowOverflow, returns RESULT_CANCELED
	 * and finishes; Cancel only dismisses the dialog.
	 */
	private void exitApp() {
		loginoutDialog = new Dialog(this, R.style.CustomDialog);
		loginoutDialog.setContentView(R.layout.accept_share_dialog);
		final TextView title = (TextView) loginoutDialog.findViewById(R.id.dialogTitle);
		final TextView content = (TextView) loginoutDialog.findViewById(R.id.txtMessage);
		Button comfirmButton = (Button) loginoutDialog.findViewById(R.id.accept);
		Button cancelButton = (Button) loginoutDialog.findViewById(R.id.decline);
		title.setText(getString(R.string.txt_exit_app));
		content.setText(getString(R.string.txt_exit_app_content));
		comfirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginoutDialog.dismiss();
				SharedPreferences syssp = getSharedPreferences("com.obmemex.android.uhub_preferences", MODE_PRIVATE);
				syssp.edit().putBoolean("hasShowOverflow", false).commit();
				setResult(RESULT_CANCELED);
				OverflowActivity.this.finish();
			}
		});
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loginoutDialog.dismiss();
			}
		});
		comfirmButton.setText(getString(R.string.allUploadsActivity_dialog_yes));
		cancelButton.setText(getString(R.string.settingactivity_dialog_cancel));
		content.setVisibility(View.VISIBLE);
		comfirmButton.setVisibility(View.VISIBLE);
		cancelButton.setVisibility(View.VISIBLE);
		loginoutDialog.show();
	}

	public boolean isEnglish() {
		return isEnglish;
	}

	public void setEnglish(boolean isEnglish) {
		this.isEnglish = isEnglish;
	}

	public void dismissOverflow() {
		finish();
	}
}
