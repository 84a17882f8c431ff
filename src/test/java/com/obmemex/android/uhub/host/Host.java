package com.obmemex.android.uhub.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Host: what a device does for the app that Robolectric leaves to the test. startActivity only
 * records an intent, so the host creates the next activity; background threads post to the main
 * looper, so the host lets them run and idles it.
 */
public final class Host {

	private Host() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** One frame of the main looper's time: its due messages, animations and layout. */
	public static void frame() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
	}

	/** Runs the main looper until cond holds, letting background threads work (fails after 20 s). */
	public static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			frame();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			sleep(10);
		}
	}

	/** Lets background work and the main looper run for about ms milliseconds. */
	public static void settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			frame();
			sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	/** The next intent the app started, or null (waits for background threads up to 20 s). */
	public static Intent nextIntent() {
		final Intent[] found = new Intent[1];
		waitFor(() -> (found[0] = shadowOf(app()).getNextStartedActivity()) != null);
		return found[0];
	}

	/** Creates, starts and resumes the activity that an intent names, as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Intent intent) {
		String name = intent.getComponent() != null ? intent.getComponent().getClassName()
				: app().getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name;
		try {
			Class<T> cls = (Class<T>) Class.forName(name);
			// Frames come as the host's time advances; the app's endless animations would
			// otherwise keep an idle main looper busy forever.
			ShadowChoreographer.setPaused(true);
			ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
			frame();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Creates the next activity the app started and returns it. */
	public static <T extends Activity> T next() {
		return launch(nextIntent());
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
