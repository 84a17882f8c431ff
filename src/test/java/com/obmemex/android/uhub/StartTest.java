/*
 * Robolectric tests of the start path. Each test launches the launcher and reads the activity,
 * intent or dialog that follows from Host. Two preference flags decide what is shown first:
 * hasShowOverflow in the default preference file skips the tips, and reminderShown in the
 * package-named file skips the reminder. seenBefore() sets both flags, loginForm() builds on it to
 * reach the form, and logIn() fills the form and submits it. Tests that need the server start it
 * themselves, and the @After hook stops it after every test.
 */
package com.obmemex.android.uhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.obmemex.android.uhub.host.Cloud;
import com.obmemex.android.uhub.host.Host;
import com.obmemex.android.uhub.view.ViewFlow;

import localcloud.LocalCloudServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start path: tips, reminder, version check, login and the pages around it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Runs after every test, including those that never start the server or that fail part way.
	 */
	@After
	public void stop() {
		Cloud.stop();
	}

	/**
	 * Mode 0 is private mode. This file also holds reminderShown, username and password.
	 */
	private static SharedPreferences sp() {
		return Host.app().getSharedPreferences("com.obmemex.android.uhub", 0);
	}

	/**
	 * Launches the app the way a home screen would. The package is set so only this app's launcher
	 * activity resolves.
	 */
	private static SpaceInitActivity launcher() {
		return Host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(Host.app().getPackageName()));
	}

	/** The launcher for a user who has seen the tips and the reminder. */
	private static SpaceInitActivity seenBefore() {
		// The two flags live in different files. commit() writes synchronously, so both are stored
		// before the launch reads them.
		Host.app().getSharedPreferences("com.obmemex.android.uhub_preferences", 0).edit()
				.putBoolean("hasShowOverflow", true).commit();
		sp().edit().putBoolean("reminderShown", true).commit();
		return launcher();
	}

	private static LoginActivity loginForm() {
		seenBefore();
		// With both flags set, the first activity after the splash is expected to be
		// LoginActivity.
		LoginActivity login = Host.next();
		login.findViewById(R.id.login_btn).performClick();
		return login;
	}

	private static void logIn(LoginActivity login, String id, String password) {
		((EditText) login.findViewById(R.id.username)).setText(id);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login).performClick();
	}

	/**
	 * Reads the standard message view of an AlertDialog, which is where the tests find error
	 * texts.
	 */
	private static String message(Dialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void theLastTipGoesOnToTheSplashAndTheLogin() {
		Cloud.start();
		SpaceInitActivity first = launcher();
		OverflowActivity tips = Host.next();
		ViewFlow flow = (ViewFlow) tips.findViewById(R.id.viewflow);
		// Jumps straight to the last page, because that is where the login button is looked up.
		flow.setSelection(flow.getViewsCount() - 1);
		Host.frame();
		flow.getSelectedView().findViewById(R.id.overflow_login_btn).performClick();
		assertTrue(tips.isFinishing());
		Host.result(tips, first);
		// The restarted splash shows the reminder, and accepting it leads to login.
		assertTrue(Host.next() instanceof SpaceInitActivity);
		Host.press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(Host.next() instanceof LoginActivity);
	}

	@Test
	public void backBeforeTheLastTipAsksToExit() {
		// No server is started: the tips appear before any server contact.
		SpaceInitActivity splash = launcher();
		OverflowActivity tips = Host.next();
		Host.back(tips);
		// Declining keeps the tips open. The second back press followed by accept finishes both
		// the tips and the splash.
		Host.dialog().findViewById(R.id.decline).performClick();
		assertFalse(tips.isFinishing());
		Host.back(tips);
		Host.dialog().findViewById(R.id.accept).performClick();
		assertTrue(tips.isFinishing());
		Host.result(tips, splash);
		assertTrue(splash.isFinishing());
		// The lookup defaults to true, so this passes only if the flag was actually stored as
		// false.
		assertFalse(Host.app().getSharedPreferences("com.obmemex.android.uhub_preferences", 0)
				.getBoolean("hasShowOverflow", true));
	}

	@Test
	public void theReminderIsRememberedOrClosesTheApp() {
		Cloud.start();
		// Only the tips flag is set, so the reminder is shown.
		Host.app().getSharedPreferences("com.obmemex.android.uhub_preferences", 0).edit()
				.putBoolean("hasShowOverflow", true).commit();
		SpaceInitActivity splash = launcher();
		// The negative button closes the splash without recording the reminder, so the second
		// launch shows it again. The positive button then stores it.
		Host.press(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(splash.isFinishing());

		launcher();
		Host.press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(sp().getBoolean("reminderShown", false));
		assertTrue(Host.next() instanceof LoginActivity);
	}

	@Test
	public void aNewerVersionOffersTheUpgradeAndAForcedOneStops() {
		LocalCloudServer cloud = Cloud.start();
		// The second argument turns the upgrade offer on and the third makes it forced. Each offer
		// fires a VIEW intent.
		cloud.setClientVersion("9.0.0", "Y", "N");
		seenBefore();
		Intent upgrade = Host.nextIntent();
		assertEquals(Intent.ACTION_VIEW, upgrade.getAction());
		assertTrue(Host.next() instanceof LoginActivity);

		// "10.0.0" sorts before "9.0.0" as plain text, so offering this upgrade too shows the
		// versions are compared by number.
		cloud.setClientVersion("10.0.0", "Y", "N");
		seenBefore();
		assertEquals(Intent.ACTION_VIEW, Host.nextIntent().getAction());
		assertTrue(Host.next() instanceof LoginActivity);

		cloud.setClientVersion("9.0.0", "Y", "Y");
		SpaceInitActivity splash = seenBefore();
		assertEquals(Intent.ACTION_VIEW, Host.nextIntent().getAction());
		// With the forced flag the splash finishes instead of continuing to login; the call polls
		// until it does.
		Host.waitFor(splash::isFinishing);
	}

	@Test
	public void aFailedVersionCheckOffersRetry() {
		// No server is running yet, so the version check fails with the network error. Starting
		// the server and pressing retry then reaches login.
		seenBefore();
		assertEquals(Host.app().getString(R.string.async_service_task_network_content), message(Host.dialog()));
		Cloud.start();
		Host.press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(Host.next() instanceof LoginActivity);
	}

	@Test
	public void logInOpensTheDashboard() {
		Cloud.start();
		LoginActivity login = loginForm();
		logIn(login, "alice", "alice123");
		Host.press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(Host.next() instanceof DashBoardTabsActivity);
		// A successful login stores the password in the package-named preference file.
		assertEquals("alice123", sp().getString("password", ""));
	}

	@Test
	public void loginErrorsAreEachExplained() {
		Cloud.start();
		LoginActivity login = loginForm();
		// Each failure has its own text: an empty password, a wrong one, and an unknown account. A
		// known account that is not yet active opens an activation page of browse_type 2, whose
		// url ends in that account's mail address.
		logIn(login, "alice", "");
		assertEquals(login.getString(R.string.login_tips), message(Host.dialog()));
		// Each dialog is dismissed so the next Host.dialog() returns the new one.
		Host.dialog().dismiss();
		logIn(login, "alice", "wrong");
		assertEquals(login.getString(R.string.login_error), message(Host.dialog()));
		Host.dialog().dismiss();
		logIn(login, "nobody", "secret");
		assertEquals(login.getString(R.string.login_error_not_registered), message(Host.dialog()));
		Host.dialog().dismiss();
		logIn(login, "dave", "dave123");
		WebBrowserActivity activation = Host.next();
		assertEquals(2, activation.getIntent().getIntExtra("browse_type", 0));
		assertTrue(activation.getIntent().getStringExtra("url").endsWith("dave@mail.example"));
	}

	@Test
	public void aRegistrationPageAtTheCloseUrlReturnsToLogin() {
		Cloud.start();
		LoginActivity login = loginForm();
		login.findViewById(R.id.free_sign_up_btn).performClick();
		WebBrowserActivity register = Host.next();
		assertEquals(1, register.getIntent().getIntExtra("browse_type", 0));
		WebView page = (WebView) register.findViewById(R.id.webview);
		// Loading the registration url keeps the page open. Only loading its close_url finishes
		// the page and returns to login.
		Host.browse(page, register.getIntent().getStringExtra("url"));
		assertFalse(register.isFinishing());
		Host.browse(page, register.getIntent().getStringExtra("close_url"));
		assertTrue(register.isFinishing());
		assertTrue(Host.next() instanceof LoginActivity);
	}

	@Test
	public void loginMessagesCountDownThenCloseToTheDashboard() {
		LocalCloudServer cloud = Cloud.start();
		// Two messages are queued. The first opens as a countdown page, browse_type 4, with its
		// English url. Loading that url moves on to the emergency page, and loading the emergency
		// page's close url reaches the dashboard.
		cloud.addMarketingMessage("nonfrequentuser", "N1", "", "", "https://msg.example/zh", "https://msg.example/en", "1");
		cloud.addMarketingMessage("emergency", "E1", "", "", "https://msg.example/e-zh", "https://msg.example/e-en",
				"https://msg.example/close");
		LoginActivity login = loginForm();
		logIn(login, "erin", "erin123");
		Host.press(AlertDialog.BUTTON_POSITIVE);
		WebBrowserActivity countdown = Host.next();
		assertEquals(4, countdown.getIntent().getIntExtra("browse_type", 0));
		assertEquals("https://msg.example/en", countdown.getIntent().getStringExtra("url"));
		Host.browse((WebView) countdown.findViewById(R.id.webview), "https://msg.example/en");
		WebBrowserActivity emergency = Host.next();
		assertEquals("https://msg.example/e-en", emergency.getIntent().getStringExtra("url"));
		Host.browse((WebView) emergency.findViewById(R.id.webview), "https://msg.example/close");
		assertTrue(Host.next() instanceof DashBoardTabsActivity);
		assertTrue(countdown.isFinishing());
	}
}
