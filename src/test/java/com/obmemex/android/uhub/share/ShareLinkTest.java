/*
 * Robolectric tests that drive the public-link share screen against a LocalCloudServer started
 * before each test and stopped after it, with Alice's one-byte a.txt in her cloud. Most tests
 * reach the screen through open, which signs in, picks the share-URL item from a.txt's long-press
 * menu and hands over to linked. linked takes the started ShareActivity, passes the share
 * disclaimer when the server has no link for the path yet, and waits for the link text. Assertions
 * read the server's records through cloud.link, so each step checks both the screen and what
 * reached the server.
 */
package com.obmemex.android.uhub.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.text.ClipboardManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obmemex.android.uhub.FolderInfoActivity;
import com.obmemex.android.uhub.R;
import com.obmemex.android.uhub.SendMethodDialog;
import com.obmemex.android.uhub.ShareActivity;
import com.obmemex.android.uhub.SpaceFilesActivity;
import com.obmemex.android.uhub.host.Cloud;
import com.obmemex.android.uhub.host.Host;
import com.obmemex.android.uhub.host.Sharing;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.view.EditTextView;

import localcloud.LocalCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** A file's public link from the list's long-press menu. */
@RunWith(RobolectricTestRunner.class)
public class ShareLinkTest {
	private static final String A = "alice@mail.example";
	private LocalCloudServer cloud;
	private SpaceFilesActivity list;

	@Before
	public void start() throws Exception {
		cloud = Cloud.start();
		cloud.putFile(A, "/SPACE/CLOUD/a.txt", new byte[] {1});
	}

	@After
	public void stop() {
		Cloud.stop();
	}

	/** Long-press a.txt → share URL. */
	private ShareActivity open() {
		list = Sharing.files(Host.signedIn("alice", "alice123"));
		Sharing.menu(list, "a.txt", R.string.txt_folder_info_share_url);
		return linked("/SPACE/CLOUD/a.txt");
	}

	/** The share screen starting now, with its link; the first time the disclaimer is agreed to. */
	private ShareActivity linked(String path) {
		ShareActivity share = Host.next();
		// A fresh server has no link yet, so a disclaimer screen follows the share screen; its
		// result must be delivered back to the share screen before the link can be made.
		if (cloud.link(A, path) == null) {
			Activity disclaimer = Host.next();
			disclaimer.findViewById(R.id.accept).performClick();
			Host.result(disclaimer, share);
		}
		TextView link = (TextView) share.findViewById(R.id.shareLink);
		// The link text appears asynchronously, so the test waits for it instead of reading it at
		// once.
		Host.waitFor(() -> link.getText().length() > 0);
		return share;
	}

	@Test
	public void openingShareUrlMakesAPublicLink() {
		ShareActivity share = open();
		assertEquals(cloud.link(A, "/SPACE/CLOUD/a.txt").url, text(share, R.id.shareLink));
		assertEquals(true, ((CheckBox) share.findViewById(R.id.enable_checkbox)).isChecked());
		share.finish();
		// The share screen's result is delivered to the list's grandparent activity, and the row's
		// sharestate is checked only after that.
		Host.result(share, list.getParent().getParent());
		assertEquals(true, Sharing.item(list, "a.txt").sharestate);
	}

	@Test
	public void aFolderFromItsInfoScreen() throws Exception {
		// Null content, and trip is then opened through the info screen as a folder.
		cloud.putFile(A, "/SPACE/CLOUD/trip", null);
		list = Sharing.files(Host.signedIn("alice", "alice123"));
		Sharing.menu(list, "trip", R.string.spacefiles_info);
		FolderInfoActivity info = Host.next();
		info.onOptionsItemSelected(Sharing.menuItem(R.string.txt_folder_info_share_url));
		ShareActivity share = linked("/SPACE/CLOUD/trip");
		assertEquals(cloud.link(A, "/SPACE/CLOUD/trip").url, text(share, R.id.shareLink));
		share.finish();
		Host.result(share, info);
		// The info screen keeps its item in the private mItem field, read by reflection to see the
		// shared state after the result.
		assertEquals(true, ReflectionHelpers.<Item>getField(info, "mItem").sharestate);
	}

	@Test
	public void copyAndSendTheLink() {
		// A fake mail app that answers ACTION_SEND for text/plain, so the send dialog has a Mail
		// row to tap.
		ResolveInfo mail = new ResolveInfo();
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "org.example.mail";
		mail.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
		mail.activityInfo.applicationInfo.packageName = "org.example.mail";
		mail.activityInfo.name = "org.example.mail.Compose";
		mail.nonLocalizedLabel = "Mail";
		shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);
		ShareActivity share = open();
		String url = cloud.link(A, "/SPACE/CLOUD/a.txt").url;
		share.findViewById(R.id.copy).performClick();
		// Copying asks for confirmation first; the clipboard holds the URL only after the confirm
		// button.
		Host.dialog().findViewById(R.id.mConFirmButton).performClick();
		assertEquals(url, ((ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		share.findViewById(R.id.emailLink).performClick();
		Sharing.tap(Host.dialog(), "Mail");
		Intent sent = Host.nextIntent();
		assertEquals("org.example.mail.Compose", sent.getComponent().getClassName());
		assertEquals(share.getString(R.string.sendingMessage, url), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Touches the password field, types pwd and taps OK; returns the dialog. */
	/** The send-method screen's choice comes back to the share screen (its request 2). */
	private static void sendBy(ShareActivity share, int row) {
		// The send-method screen is launched on its own and its result is handed to the share
		// screen by hand, as if it had been started for result.
		SendMethodDialog methods = Host.launch(new Intent(share, SendMethodDialog.class));
		ListView rows = (ListView) methods.findViewById(R.id.lv);
		// A ListView creates its row views only during layout, so it is measured and laid out
		// before getChildAt can return the wanted row.
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 800);
		rows.performItemClick(rows.getChildAt(row), row, row);
		// Calls the protected onActivityResult through reflection with request code
		// REMOVE_PUBLIC_LINK and the dialog's result code and data.
		ReflectionHelpers.callInstanceMethod(Activity.class, share, "onActivityResult",
				ReflectionHelpers.ClassParameter.from(int.class, ShareActivity.REMOVE_PUBLIC_LINK),
				ReflectionHelpers.ClassParameter.from(int.class, shadowOf(methods).getResultCode()),
				ReflectionHelpers.ClassParameter.from(Intent.class, shadowOf(methods).getResultIntent()));
		Host.frame();
	}

	@Test
	public void theSocialChoiceGoesToTheWallFeed() {
		ShareActivity share = open();
		// The wall feed builds the social SDK's client and reads the session; it posts nothing.
		sendBy(share, 2);
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
		assertFalse(share.isFinishing());
		assertNotNull(ReflectionHelpers.getField(share, "facebookService"));
	}

	private static Dialog password(ShareActivity share, String pwd) {
		// The EditTextView wraps an EditText in its edit field; a touch down on it, not a click,
		// brings up the password dialog.
		EditText field = ((EditTextView) share.findViewById(R.id.editSharePwd)).edit;
		long t = SystemClock.uptimeMillis();
		field.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		Dialog d = Host.dialog();
		((EditText) d.findViewById(R.id.msgEditor)).setText(pwd);
		d.findViewById(R.id.accept).performClick();
		// Settled after OK so the caller can read the warning, the field text or the server's
		// record.
		Host.settle(300);
		return d;
	}

	@Test
	public void setChangeAndClearThePassword() {
		ShareActivity share = open();
		Dialog d = password(share, "abc");
		// Three characters get the length notice and the dialog stays open, so it is declined
		// before the next try.
		assertEquals(share.getString(R.string.promptPwdLengthNotice), text(d, R.id.warningNote));
		d.findViewById(R.id.decline).performClick();
		password(share, "ab12");
		Host.waitFor(() -> "ab12".equals(((EditTextView) share.findViewById(R.id.editSharePwd)).getText()));
		password(share, "Xy3456");
		Host.waitFor(() -> "Xy3456".equals(cloud.link(A, "/SPACE/CLOUD/a.txt").password));
		// Whitespace only clears the password: the field becomes empty and the server's link has
		// no password.
		password(share, "  ");
		Host.waitFor(() -> ((EditTextView) share.findViewById(R.id.editSharePwd)).getText().isEmpty());
		assertNull(cloud.link(A, "/SPACE/CLOUD/a.txt").password);
	}

	@Test
	public void passwordRules() {
		ShareActivity share = open();
		Dialog d = password(share, "ab_cd");
		assertEquals(share.getString(R.string.promptPwdCannotContainInvalidCharacter), text(d, R.id.warningNote));
		// The dialog stays open after each refusal, so the same one is reused; nine characters and
		// ab&cd both get the length notice.
		for (String bad : new String[] {"123456789", "ab&cd"}) {
			((EditText) d.findViewById(R.id.msgEditor)).setText(bad);
			d.findViewById(R.id.accept).performClick();
			assertEquals(share.getString(R.string.promptPwdLengthNotice), text(d, R.id.warningNote));
		}
		assertNull(cloud.link(A, "/SPACE/CLOUD/a.txt").password);
		d.findViewById(R.id.decline).performClick();
		// four letters that read "null" are a password like any other, not a request to clear it
		password(share, "null");
		Host.waitFor(() -> "null".equals(cloud.link(A, "/SPACE/CLOUD/a.txt").password));
	}

	@Test
	public void turnTheLinkOff() {
		ShareActivity share = open();
		CheckBox box = (CheckBox) share.findViewById(R.id.enable_checkbox);
		// Unchecking asks for confirmation; declining leaves the box checked.
		box.performClick();
		Host.dialog().findViewById(R.id.decline).performClick();
		assertEquals(true, box.isChecked());
		box.performClick();
		Host.dialog().findViewById(R.id.accept).performClick();
		// Accepting removes the server's link and finishes the screen; the list then shows a.txt
		// as not shared.
		Host.waitFor(share::isFinishing);
		assertNull(cloud.link(A, "/SPACE/CLOUD/a.txt"));
		Host.result(share, list.getParent().getParent());
		assertEquals(false, Sharing.item(list, "a.txt").sharestate);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}
}
