/*
 * Drives the app under Robolectric as a device and a user would. launch turns recorded intents
 * into running activities and keeps their controllers, so a later CLEAR_TOP or SINGLE_TOP intent
 * reaches the existing instance. frame, settle and waitFor advance the paused main looper in real
 * time, so background threads can post their results. Private fields are read by reflection to
 * reach action-bar menus, dashboard ring icons and pages embedded in tab containers. signedIn and
 * section chain these steps: seed preferences, launch, wait for the started intent, then launch
 * that.
 */
package com.obmemex.android.uhub.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.Application;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.obmemex.android.uhub.DashBoardTabsActivity;
import com.obmemex.android.uhub.DashboardActivity;
import com.obmemex.android.uhub.R;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.obmemex.android.uhub.DashBoardTabsActivity;
import com.obmemex.android.uhub.DashboardActivity;
import com.obmemex.android.uhub.R;

/**
 * Host: what a device does for the app that Robolectric leaves to the test. startActivity only
 * records an intent, so the host creates the next activity; background threads post to the main
 * looper, so the host lets them run and idles it.
 */
public final class Host {

	/**
	 * Static, so it outlives a single test; launch prunes entries from an earlier test's
	 * Application before using the list.
	 */
	private static final List<ActivityController<?>> RUNNING = new ArrayList<>();

	private Host() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** One frame of the main looper's time: its due messages, animations and layout. */
	public static void frame() {
		// With the choreographer paused in launch, this 16 ms clock advance is the only thing that
		// delivers frames and due messages.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
	}

	/** Runs the main looper until cond holds, letting background threads work (fails after 20 s). */
	public static void waitFor(BooleanSupplier cond) {
		// The deadline uses wall-clock time, not looper time, because background threads progress
		// in real time.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// A frame runs before each check, so work just posted by a background thread is
			// delivered first. If the condition already holds, the method returns after one frame.
			frame();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			// Each wait between frames gives background threads time to post more work.
			sleep(10);
		}
	}

	/** Lets background work and the main looper run for about ms milliseconds. */
	public static void settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		// do-while guarantees at least one frame, even when ms is 0.
		do {
			frame();
			sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	/** The next intent the app started, or null (waits for background threads up to 20 s). */
	public static Intent nextIntent() {
		// The one-element array lets the lambda keep the intent it polled. getNextStartedActivity
		// removes it from the queue, so each intent is returned once.
		final Intent[] found = new Intent[1];
		// If nothing arrives in time, waitFor throws, so this method only ever returns a non-null
		// intent.
		waitFor(() -> (found[0] = shadowOf(app()).getNextStartedActivity()) != null);
		return found[0];
	}

	/**
	 * Creates, starts and resumes the activity that an intent names, as the system would; an
	 * intent with CLEAR_TOP or SINGLE_TOP for a running activity of that class is handed to it as a
	 * new intent instead.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T launch(Intent intent) {
		// Without an explicit component, the first resolving activity is used, e.g. for the
		// launcher intent in signedIn. An intent that resolves to nothing makes get(0) throw.
		String name = intent.getComponent() != null ? intent.getComponent().getClassName()
				: app().getPackageManager().queryIntentActivities(intent, 0).get(0).activityInfo.name;
		RUNNING.removeIf(c -> c.get().getApplication() != app());
		// Either flag is enough. The first non-destroyed instance of the same class, in launch
		// order, gets the intent, and no new activity is created.
		if ((intent.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)) != 0) {
			for (ActivityController<?> running : RUNNING) {
				Activity a = running.get();
				if (a.getClass().getName().equals(name) && !a.isDestroyed()) {
					running.newIntent(intent);
					frame();
					return (T) a;
				}
			}
		}
		try {
			Class<T> cls = (Class<T>) Class.forName(name);
			// Frames come as the host's time advances; the app's endless animations would
			// otherwise keep an idle main looper busy forever.
			ShadowChoreographer.setPaused(true);
			// setup() takes the activity through create, start, post-create and resume, and makes
			// it visible.
			ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
			RUNNING.add(controller);
			// One frame lets work posted during resume run before the activity is handed back.
			frame();
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Selects an item of an action-bar activity's menu (its More submenu included). */
	public static void menu(Activity a, int id) {
		// The Menu is read from a field named "menu" on the activity or a superclass. The item is
		// then passed straight to onOptionsItemSelected, with no menu UI involved.
		Menu m = (Menu) field(a, "menu");
		((SherlockActivity) a).onOptionsItemSelected(m.findItem(id));
		frame();
	}

	/** The page of a WebView reaches url: the host calls its WebViewClient as a browser does. */
	public static void browse(WebView view, String url) {
		WebViewClient client = shadowOf(view).getWebViewClient();
		// No page is loaded; only the client's start and finish callbacks run, in that order and
		// with no favicon.
		client.onPageStarted(view, url, null);
		client.onPageFinished(view, url);
		frame();
	}

	/** Presses and releases Back on an activity. */
	public static void back(Activity a) {
		// Only a key-down event is dispatched here; the activity's own key handling decides what
		// Back does.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		frame();
	}

	/** Creates the next activity the app started and returns it. */
	public static <T extends Activity> T next() {
		return launch(nextIntent());
	}

	/**
	 * A user who has seen the tips and reminders and saved an id and password: the launcher signs
	 * in on its own (auto-login) and the dashboard comes up.
	 */
	public static DashBoardTabsActivity signedIn(String username, String password) {
		// Both preference files are written with commit, so the values are stored before the
		// launcher reads them.
		app().getSharedPreferences("com.obmemex.android.uhub_preferences", 0).edit()
				.putBoolean("hasShowOverflow", true).commit();
		// reminderShown is set both plainly and with the username suffix, so both the global check
		// and the per-user check pass.
		app().getSharedPreferences("com.obmemex.android.uhub", 0).edit().putBoolean("reminderShown", true)
				.putBoolean("reminderShown" + username, true).putString("username", username)
				.putString("password", password).commit();
		launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName()));
		// next waits up to 20 s for the intent the launcher starts after its background sign-in,
		// then launches it.
		return next();
	}

	/**
	 * Opens a dashboard section as a user does: taps the ring's icon labelled label until it is at
	 * the front and opens, then creates the section's screen.
	 */
	public static <T extends Activity> T section(DashBoardTabsActivity home, int label) {
		View ring = page(home, DashboardActivity.class).findViewById(R.id.db);
		String text = home.getString(label);
		// Each round taps the matching icon and waits. If a tap only brings the icon to the front,
		// the next round's tap opens it; 20 rounds means roughly 8 s of settling.
		for (int i = 0; i < 20; i++) {
			for (Object icon : (Object[]) field(ring, "icons")) {
				if (text.equals(field(icon, "text"))) {
					float x = (Float) field(icon, "cx");
					// The tap point is the icon's cx, and cy plus half of bh; e.g. cy 300 and bh
					// 80 give y 340.
					float y = (Float) field(icon, "cy") + (Float) field(icon, "bh") / 2;
					long t = SystemClock.uptimeMillis();
					ring.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
					ring.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
				}
			}
			settle(400);
			// peek does not consume the intent, so next() still finds it.
			if (shadowOf(app()).peekNextStartedActivity() != null) {
				return next();
			}
		}
		throw new AssertionError("the ring opened no section");
	}

	/** A field of o by name, declared in its class or a superclass. */
	public static Object field(Object o, String name) {
		// The class is searched first, then each superclass, so a subclass field hides a
		// superclass field of the same name.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				return read(c.getDeclaredField(name), o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new AssertionError("no field " + name);
	}

	/** The dialog showing now, other than a progress dialog (waits for it up to 20 s). */
	@SuppressWarnings("unchecked")
	public static <T extends Dialog> T dialog() {
		// The latest dialog must be showing and must not be a ProgressDialog, so spinners shown by
		// running tasks are skipped until a real dialog replaces them.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return (T) ShadowDialog.getLatestDialog();
	}

	/** Presses a button (AlertDialog.BUTTON_POSITIVE, …) of the alert showing now. */
	public static void press(int which) {
		// Throws ClassCastException if the latest dialog is not an AlertDialog.
		AlertDialog d = dialog();
		d.getButton(which).performClick();
		frame();
	}

	/** The text of the last toast (waits for one up to 20 s). */
	public static String toast() {
		// Any earlier toast in the test also satisfies this at once, since only the latest one is
		// checked.
		waitFor(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	/** Hands the result that activity finished with back to the activity that started it. */
	public static void result(Activity from, Activity to) {
		ShadowActivity s = shadowOf(from);
		// from's own intent is passed as the request intent, so receiveResult can match it to the
		// startActivityForResult that to made. Code and data are whatever from passed to
		// setResult.
		shadowOf(to).receiveResult(from.getIntent(), s.getResultCode(), s.getResultIntent());
		frame();
	}

	/** The last page of class cls that root runs, at any depth of its tab and page containers. */
	public static <T extends Activity> T page(Activity root, Class<T> cls) {
		T found = null;
		// Depth-first search: a match found inside a child beats the child itself, and later
		// children override earlier ones. E.g. children [Dashboard, X], with X holding a
		// Dashboard, give X's Dashboard. root itself is never returned; null means no match.
		for (Activity child : children(root)) {
			T deeper = page(child, cls);
			if (deeper != null) {
				found = deeper;
			} else if (cls.isInstance(child)) {
				found = cls.cast(child);
			}
		}
		return found;
	}

	/** The pages that an activity's LocalActivityManager runs, in the order they were started. */
	private static List<Activity> children(Activity a) {
		List<Activity> list = new ArrayList<>();
		LocalActivityManager manager = null;
		if (a instanceof ActivityGroup) {
			manager = ((ActivityGroup) a).getLocalActivityManager();
		}
		// Without ActivityGroup, each class up to but excluding Activity is searched for a
		// LocalActivityManager field. The search stops at the first class that has one; within
		// that class, its last such field is used.
		for (Class<?> c = a.getClass(); manager == null && c != Activity.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getType() == LocalActivityManager.class) {
					manager = (LocalActivityManager) read(f, a);
				}
			}
		}
		if (manager != null) {
			try {
				// mActivityArray is a private field of the platform class, holding one record per
				// started page in start order. Records whose activity is null are skipped.
				Field records = LocalActivityManager.class.getDeclaredField("mActivityArray");
				for (Object record : (List<?>) read(records, manager)) {
					Activity child = (Activity) read(record.getClass().getDeclaredField("activity"), record);
					if (child != null) {
						list.add(child);
					}
				}
			} catch (NoSuchFieldException e) {
				throw new AssertionError(e);
			}
		}
		return list;
	}

	private static Object read(Field f, Object o) {
		try {
			// setAccessible lets private fields be read. Access failures become AssertionError, so
			// callers declare no checked exceptions.
			f.setAccessible(true);
			return f.get(o);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The interrupt flag is restored, but waitFor and settle keep looping regardless.
			Thread.currentThread().interrupt();
		}
	}
}
