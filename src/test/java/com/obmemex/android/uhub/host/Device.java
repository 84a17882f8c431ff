/*
 * Simulates the parts of the device that the app's transfers rely on: external storage and Wi-Fi,
 * a media provider, camera and gallery apps, started services and the redelivery of intents. Two
 * static maps carry state between calls. scanned links each content URI the MediaScanner hands out
 * to a file path, and both capture() and the provider's query read it back. running holds one live
 * Service per class for the current Application. Queued service starts and stops reach their
 * Service objects only when services(), runs() or waitFor() is called.
 */
package com.obmemex.android.uhub.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import com.obmemex.android.uhub.util.DataBaseUtils;

/**
 * Host: the device's part of transfers. Mounted external storage with free space and real files,
 * Wi-Fi as the active network, the media provider, the camera and gallery apps, started services
 * run as the system runs them (one instance per class, onStartCommand for each start, onDestroy on
 * stop), and the delivery of an intent to an activity already running (CLEAR_TOP / SINGLE_TOP).
 */
public final class Device {

	/**
	 * Service instances keyed by class; the map is cleared, without calling onDestroy, when
	 * services() sees a different Application.
	 */
	private static final Map<Class<?>, Service> running = new HashMap<>();
	/**
	 * Never cleared here, so content URI numbers keep counting across tests in the same JVM.
	 */
	private static final Map<Uri, String> scanned = new HashMap<>();
	private static Application owner;
	/**
	 * Grows by one for every start delivered and is never reset, so each onStartCommand gets a
	 * distinct id.
	 */
	private static int startId;

	private Device() {
	}

	/** Mounts external storage with freeBlocks free 4 KiB blocks, makes Wi-Fi active; returns the storage root. */
	public static File storage(int freeBlocks) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File root = Environment.getExternalStorageDirectory();
		root.mkdirs();
		// Total blocks are twice the free count: freeBlocks 1000 gives 2000 total blocks, with
		// 1000 free and 1000 available.
		ShadowStatFs.registerStats(root, freeBlocks * 2, freeBlocks, freeBlocks);
		ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		// the transfer table is a process-wide singleton: a fresh process opens it anew
		ReflectionHelpers.setStaticField(DataBaseUtils.class, "dataBaseUtils", null);
		return root;
	}

	/** Writes a file on the device. */
	public static File file(File dir, String name, byte[] data) {
		try {
			File f = new File(dir, name);
			// Missing parent directories are created, and an existing file is overwritten.
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), data);
			return f;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The camera: takes the capture the app asked host for, stores a picture or clip of these
	 * bytes where the app said (EXTRA_OUTPUT), and hands RESULT_OK back to host.
	 */
	public static File capture(Activity host, String action, byte[] data) {
		ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
		// Waits until the app has asked for an activity result; the one-element array carries the
		// request out of the lambda.
		Host.waitFor(() -> (asked[0] = shadowOf(host).getNextStartedActivityForResult()) != null);
		Intent i = asked[0].intent;
		if (!action.equals(i.getAction())) {
			throw new AssertionError("no " + action + ": " + i);
		}
		Uri out = i.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A content URI that the MediaScanner handed out maps back to its scanned path; any other
		// URI, such as a file URI, is used by its path.
		File f = new File(scanned.containsKey(out) ? scanned.get(out) : out.getPath());
		file(f.getParentFile(), f.getName(), data);
		// onActivityResult is protected, so it is called by reflection with the original request
		// code, RESULT_OK and an empty data intent.
		ReflectionHelpers.callInstanceMethod(Activity.class, host, "onActivityResult",
				ReflectionHelpers.ClassParameter.from(int.class, asked[0].requestCode),
				ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
				ReflectionHelpers.ClassParameter.from(Intent.class, new Intent()));
		Host.frame();
		return f;
	}

	/** Runs the services the app started or stopped since the last call. */
	public static void services() {
		// When Host.app() differs from the last call's, the services tracked for the old
		// Application are dropped.
		if (owner != Host.app()) {
			running.clear();
			owner = Host.app();
		}
		Intent i;
		// Stops are drained before starts in each call, and a stop for a class with no live
		// instance is ignored.
		while ((i = shadowOf(Host.app()).getNextStoppedService()) != null) {
			Service s = running.remove(cls(i));
			if (s != null) {
				s.onDestroy();
			}
		}
		while ((i = shadowOf(Host.app()).getNextStartedService()) != null) {
			Class<? extends Service> c = cls(i);
			Service s = running.get(c);
			// The first start of a class creates the service and later starts reuse it, so two
			// starts give one onCreate and two onStartCommand calls with consecutive ids.
			if (s == null) {
				s = Robolectric.buildService(c, i).create().get();
				running.put(c, s);
			}
			s.onStartCommand(i, 0, ++startId);
		}
	}

	/** Whether a service of this class runs. */
	public static boolean runs(Class<? extends Service> c) {
		// Delivers pending starts and stops first, so a service the app has just started already
		// counts.
		services();
		return running.containsKey(c);
	}

	/** Runs the main looper, background threads and started services until cond holds. */
	public static void waitFor(BooleanSupplier cond) {
		Host.waitFor(() -> {
			// Services are pumped on every poll, so a condition that waits on a service's work can
			// come true.
			services();
			return cond.getAsBoolean();
		});
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> cls(Intent i) {
		try {
			// The intent must name an explicit component, whose class is loaded by name.
			return (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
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

	private static void app(String pkg, String cls, Intent answers) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = pkg;
		info.activityInfo.name = pkg + "." + cls;
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = pkg;
		info.activityInfo.applicationInfo.nonLocalizedLabel = cls;
		// Registers info as the answer the package manager gives for this intent, so the app finds
		// an activity for it, labelled through nonLocalizedLabel.
		shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(answers, info);
	}

	/** The app that requester started for a result finishes with resultCode and data. */
	public static void answer(Activity requester, int resultCode, Intent data) {
		Intent started = shadowOf(requester).getNextStartedActivityForResult().intent;
		// When the same request is also next on the application's started-activity queue, it is
		// taken from there too, so later checks of that queue do not see it again.
		if (started.filterEquals(shadowOf(Host.app()).peekNextStartedActivity())) {
			shadowOf(Host.app()).getNextStartedActivity();
		}
		shadowOf(requester).receiveResult(started, resultCode, data);
		Host.frame();
	}

	/** Brings a running activity to the front with a new intent, as the system does for SINGLE_TOP. */
	public static void newIntent(Activity running, Intent intent) {
		Instrumentation in = InstrumentationRegistry.getInstrumentation();
		// Pause, then the new intent, then resume is the order the system uses when it redelivers
		// an intent to a running activity.
		in.callActivityOnPause(running);
		in.callActivityOnNewIntent(running, intent);
		in.callActivityOnResume(running);
		Host.frame();
	}

	/** The media store's address of a device file, as a gallery app shares it. */
	public static Uri media(File f) {
		return Host.app().getContentResolver().call(MediaStore.AUTHORITY, "scan_file", f.getAbsolutePath(), null)
				.getParcelable(Intent.EXTRA_STREAM);
	}

	/** The media provider: a content address for each file scanned, and the file path (_data) at that address. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			if ("scan_file".equals(method)) {
				Uri uri = Uri.parse("content://media/external/file/" + (scanned.size() + 1));
				scanned.put(uri, arg);
				b.putParcelable(Intent.EXTRA_STREAM, uri);
			}
			return b;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor has one _data column; a URI that was never scanned gives an empty cursor
			// rather than null.
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
			if (scanned.containsKey(uri)) {
				c.addRow(new Object[] {scanned.get(uri)});
			}
			return c;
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
}
