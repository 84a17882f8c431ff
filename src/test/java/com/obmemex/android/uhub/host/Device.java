package com.obmemex.android.uhub.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;

import androidx.test.platform.app.InstrumentationRegistry;

/**
 * Host: a device's camera and gallery apps, and the system's delivery of an intent to an activity
 * already running (CLEAR_TOP / SINGLE_TOP).
 */
public final class Device {

	private Device() {
	}

	/** A camera app that answers image capture and a gallery app that answers image picks. */
	public static void installCameraAndGallery() {
		app("com.example.camera", "Camera", new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
		app("com.example.gallery", "Gallery", new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
	}

	private static void app(String pkg, String cls, Intent answers) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg;
		info.activityInfo.name = pkg + "." + cls;
		info.activityInfo.applicationInfo = Host.app().getApplicationInfo();
		shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(answers, info);
	}

	/** The app that requester started for a result finishes with resultCode and data. */
	public static void answer(Activity requester, int resultCode, Intent data) {
		Intent started = shadowOf(requester).getNextStartedActivityForResult().intent;
		shadowOf(requester).receiveResult(started, resultCode, data);
		Host.frame();
	}

	/** Brings a running activity to the front with a new intent, as the system does for SINGLE_TOP. */
	public static void newIntent(Activity running, Intent intent) {
		Instrumentation in = InstrumentationRegistry.getInstrumentation();
		in.callActivityOnPause(running);
		in.callActivityOnNewIntent(running, intent);
		in.callActivityOnResume(running);
		Host.frame();
	}
}
