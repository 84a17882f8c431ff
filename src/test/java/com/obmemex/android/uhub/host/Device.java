package com.obmemex.android.uhub.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;

/**
 * Host: a device's camera and gallery apps, and the system's delivery of an intent to an activity
 * already running (CLEAR_TOP / SINGLE_TOP).
 */
public final class Device {

	private Device() {
	}

	/**
	 * A camera app that answers image capture and a gallery app that answers image picks, and the
	 * media provider's file scan that a capture's file output goes through.
	 */
	public static void installCameraAndGallery() {
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		app("com.example.camera", "Camera", new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
		app("com.example.gallery", "Gallery", new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
	}

	/** The media provider's scan_file call: the scanned file's uri. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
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
		if (started.filterEquals(shadowOf(Host.app()).peekNextStartedActivity())) {
			shadowOf(Host.app()).getNextStartedActivity();
		}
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
