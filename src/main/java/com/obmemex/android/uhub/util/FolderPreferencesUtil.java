/*
 * Saves and reads string preferences under keys prefixed with the current SpaceService username,
 * so each account keeps its own values; save writes synchronously through commit.
 */
package com.obmemex.android.uhub.util;

import android.content.SharedPreferences;

import com.obmemex.android.uhub.service.SpaceService;

public class FolderPreferencesUtil {

	public static void save(SharedPreferences settings, String name, String value) {
		settings.edit().putString(SpaceService.getInstance().username+name,
				value).commit();
	}

	public static String get(SharedPreferences settings, String name, String defaultName) {
		return settings.getString(SpaceService.getInstance().username+name,
				defaultName);
	}
}
