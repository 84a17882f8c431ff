/*
 * Sets up process-wide services when the process starts: it records the device model, gives
 * SpaceService this context and initializes the image loader with default settings.
 */
package com.obmemex.android.uhub;

import android.app.Application;
import android.os.Build;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.obmemex.android.uhub.service.SpaceService;

/**
 * Process-wide state: device model, UI language (0 English, otherwise traditional Chinese), local
 * app version, title of the playing track and the server's maximum upload size.
 */
public class SpaceApplication extends Application {
	public String model;
	public int languageType;
	public String version;
	/**
	 * Starts as an empty string rather than null, so it can be compared or shown without a null
	 * check.
	 */
	public String playingSong = "";
	public long uploaditemfilesizemax;

	@Override
	public void onCreate() {
		super.onCreate();
		model = Build.MODEL;
		SpaceService.getInstance().ctx = this;
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
