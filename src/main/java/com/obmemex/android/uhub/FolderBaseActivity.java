/*
 * Base activity that forces landscape on devices DeviceChecker.isEye recognises and applies the
 * app's saved language choice. It applies the language before the activity is created and again on
 * every configuration change.
 */
package com.obmemex.android.uhub;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.obmemex.android.uhub.util.DeviceChecker;

import java.util.Locale;

public class FolderBaseActivity extends Activity {

	private Integer idx;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		boolean isEye = DeviceChecker.isEye((((SpaceApplication) getApplicationContext()).model));
		if (isEye) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		// Runs before super.onCreate so the chosen locale is in place before any resources load.
		initLanguage();
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		initLanguage();
	}

	protected void initLanguage() {
		SharedPreferences syssp = this.getSharedPreferences("com.obmemex.android.uhub_preferences",
				MODE_PRIVATE);
		// "-1" means no choice has been stored yet.
		String defaultValue = syssp.getString("setting_language", "-1");
		Log.d("PCCW_uHub", "defaultValue = " + defaultValue);
		Resources resources = getResources();
		Configuration config = resources.getConfiguration();
		// "0" selects English and "1" Traditional Chinese; any other number leaves the locale as
		// it is.
		if (!defaultValue.endsWith("-1")) {
			idx = Integer.parseInt(defaultValue);
			if (idx == 0) {
				config.locale = Locale.ENGLISH;
			} else if (idx == 1) {
				config.locale = Locale.TRADITIONAL_CHINESE;
			}
			resources.updateConfiguration(config, null);
		} else {
			// With no stored choice, the system language decides: English gives 0, and anything
			// else, including any Chinese, gives 1. The result is saved so later calls take the
			// first branch.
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
