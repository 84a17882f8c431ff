/*
 * Drives the Movies section under Robolectric against a local cloud seeded by videos(), where
 * Bob's films folder is shared with Alice through two raw API calls made by call. movies signs in
 * and opens the section, optionally saving a view first, and page waits until the current tab's
 * list has loaded. rows reads each row's shown text, and tap, menu and view act on rows, row menus
 * and the view chooser by that text. VideoPlayerTest reuses ALICE, movies, page and tap. The tests
 * cover browsing by date and by folder, changing the view, playing, renaming, sharing, downloading
 * and deleting.
 */
package com.obmemex.android.uhub;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obmemex.android.uhub.host.Cloud;
import com.obmemex.android.uhub.host.Host;
import com.obmemex.android.uhub.host.VideoDevice;
import com.obmemex.android.uhub.model.Item;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import localcloud.LocalCloudServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The video lists, from the dashboard's Movies icon. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

	/**
	 * Package-visible so that VideoPlayerTest can import it.
	 */
	static final String ALICE = "alice@mail.example";

	@After
	public void stop() {
		Cloud.stop();
	}

	/** Alice's b.mp4 (newest) and trip/a.mp4 (oldest); Bob shares films/c.mp4 with her. */
	static LocalCloudServer videos() throws Exception {
		LocalCloudServer cloud = Cloud.start();
		// The last argument orders the videos by date: b.mp4 has the largest value, c.mp4 the
		// middle one and a.mp4 the smallest, which gives the b, c, a order in the All tab.
		cloud.putFile(ALICE, "/SPACE/CLOUD/b.mp4", VideoDevice.mp4(65, 640, 360), 2000000000000L);
		cloud.putFile(ALICE, "/SPACE/CLOUD/trip/a.mp4", VideoDevice.mp4(5, 360, 640), 1000000000000L);
		cloud.putFile("bob@mail.example", "/SPACE/CLOUD/films/c.mp4", VideoDevice.mp4(7, 640, 360), 1500000000000L);
		// Bob invites Alice to films with permission R and Alice accepts, so the share exists
		// before the app signs in.
		call("bob", "bob123", "act", "invitefoldershare", "mode", "batch", "path", "/SPACE/CLOUD/films", "email", ALICE,
				"permission", "R");
		call("alice", "alice123", "act", "acceptbulkfoldershare", "status", "a");
		return cloud;
	}

	/** Signs in as Alice and opens Movies, in the view saved in the settings (null: the default). */
	static VideoTabsActivity movies(String view) {
		DashBoardTabsActivity home = Host.signedIn("alice", "alice123");
		// A null view leaves the preference untouched, so the section opens in whatever view is
		// already saved, or its default.
		if (view != null) {
			Host.app().getSharedPreferences("com.obmemex.android.uhub", 0).edit()
					.putString("com.obmemex.android.videolist.selection", view).commit();
		}
		return Host.section(home, R.string.movie);
	}

	/** The page the current tab shows, once it has loaded. */
	static BaseListActivity page(NavigationActivity tabs) {
		Host.waitFor(() -> {
			BaseListActivity p = (BaseListActivity) tabs.getCurrentActivityInstance();
			// Loaded means a response is present, loading has stopped and at least one row is laid
			// out; an empty list would never pass this wait.
			return p.resp != null && !p.isLoading && ((ListView) p.findViewById(android.R.id.list)).getChildCount() > 0;
		});
		// Read again after the wait, because the tab may have swapped its page in the meantime.
		return (BaseListActivity) tabs.getCurrentActivityInstance();
	}

	static ListView list(Activity page) {
		return (ListView) page.findViewById(android.R.id.list);
	}

	/** The texts of the list's rows as shown, header rows included. */
	static List<String> rows(Activity page) {
		ListView list = list(page);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i), file = row.findViewById(R.id.file);
			// File rows keep R.id.file visible and show their name in R.id.name; any other row,
			// folders and headers included, shows its text in folder_name.
			boolean isFile = file != null && file.getVisibility() == View.VISIBLE;
			out.add(((TextView) row.findViewById(isFile ? R.id.name : R.id.folder_name)).getText().toString());
		}
		return out;
	}

	/** Taps the list row that shows text. */
	static void tap(Activity page, String text) {
		int i = rows(page).indexOf(text);
		assertTrue(text + " in " + rows(page), i >= 0);
		View row = list(page).getChildAt(i);
		// Rows with their own click listener handle the tap themselves; otherwise performClick
		// returns false, and the list's item click is used instead.
		if (!row.performClick()) {
			list(page).performItemClick(row, i, i);
		}
		Host.frame();
	}

	/** Taps a row's info button and then the row menu's entry label. */
	static void menu(Activity page, String row, int label) {
		View r = list(page).getChildAt(rows(page).indexOf(row));
		// Files and other rows keep their menu button under different ids, chosen by the same
		// visibility test that rows uses.
		View button = r.findViewById(R.id.file).getVisibility() == View.VISIBLE ? r.findViewById(R.id.image_button)
				: r.findViewById(R.id.file_image_button2);
		button.performClick();
		ListView items = (ListView) Host.dialog().findViewById(R.id.listview);
		Host.frame();
		List<String> found = new ArrayList<>();
		for (int i = 0; i < items.getChildCount(); i++) {
			// Each menu entry carries its label as its tag; the labels seen are kept for the
			// failure message.
			found.add((String) items.getChildAt(i).getTag());
			if (page.getString(label).equals(found.get(i))) {
				items.performItemClick(items.getChildAt(i), i, i);
				Host.frame();
				return;
			}
		}
		throw new AssertionError("no " + page.getString(label) + " in " + found);
	}

	/** Taps More → View and picks the view labelled label; returns the restarted tabs. */
	static VideoTabsActivity view(VideoTabsActivity tabs, int label) {
		shadowOf(tabs).clickMenuItem(R.id.menu_view);
		Activity sort = Host.next();
		ListView choices = (ListView) sort.findViewById(R.id.sortbylist);
		// Every entry whose text matches is clicked, and the chooser must finish after the pick,
		// as the assert checks.
		for (int i = 0; i < choices.getCount(); i++) {
			if (((TextView) choices.getChildAt(i).findViewById(android.R.id.text1)).getText().toString().equals(tabs.getString(label))) {
				choices.performItemClick(choices.getChildAt(i), i, i);
			}
		}
		assertTrue(sort.isFinishing());
		// The chooser's result is handed back to tabs, and Host.next then returns the restarted
		// tabs.
		Host.result(sort, tabs);
		return Host.next();
	}

	static void button(Dialog d, int which) {
		((AlertDialog) d).getButton(which).performClick();
		Host.frame();
	}

	/** Sends one API call as a user, as that user's other device would. */
	static String call(String user, String pwd, String... params) throws Exception {
		// The authen reply is XML; the content of its first id element is the session id, appended
		// as sid to the caller's pairs.
		String sid = find(post("act", "authen", "email", user + "@mail.example", "password", pwd), "<id>([^<]*)</id>");
		List<String> p = new ArrayList<>(asList(params));
		p.addAll(asList("sid", sid));
		return post(p.toArray(new String[0]));
	}

	/**
	 * Sends alternating names and values, which must come in even number, as a form body and
	 * returns the reply text. Values are URL-encoded, so act deleteitem with path
	 * /SPACE/CLOUD/b.mp4 becomes act=deleteitem&path=%2FSPACE%2FCLOUD%2Fb.mp4.
	 */
	private static String post(String... kv) throws Exception {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			b.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1/cloud/xml").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(b.toString().getBytes(StandardCharsets.UTF_8));
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String find(String s, String re) {
		Matcher m = Pattern.compile(re).matcher(s);
		// Returns group 1 of the first match, or null when nothing matches.
		return m.find() ? m.group(1) : null;
	}

	@Test
	public void browseByDateInTheAllOwnedAndSharedTabs() throws Exception {
		videos();
		VideoTabsActivity tabs = movies(null);
		// Without a saved view the section opens on tab 1, which lists only Alice's own videos,
		// newest first.
		assertEquals(1, tabs.getCurrentPage());
		assertEquals(asList("b", "a"), rows(page(tabs)));
		tabs.tabis.get(0).performClick();
		assertEquals(asList("b", "c", "a"), rows(page(tabs)));
		tabs.tabis.get(2).performClick();
		tap(page(tabs), "Bob");
		BaseListActivity bob = page(tabs);
		assertEquals(asList("Bob", "c"), rows(bob));
		// the sharer's header row is no video: a tap on it opens nothing
		tap(bob, "Bob");
		assertEquals(bob, page(tabs));
	}

	@Test
	public void browseByFolder() throws Exception {
		videos();
		VideoTabsActivity tabs = movies("folder");
		assertEquals(1, tabs.getTabCount());
		BaseListActivity root = page(tabs);
		// The folder view has a single tab; its root lists Shared with me, the trip folder and b,
		// in that order.
		assertEquals(asList("Shared with me", "trip", "b"), rows(root));
		tap(root, "trip");
		assertEquals(asList("Home", "a"), rows(page(tabs)));
		tap(page(tabs), "Home");
		tap(page(tabs), "Shared with me");
		tap(page(tabs), "Bob");
		assertEquals(asList("Bob", "Shared with me", "films"), rows(page(tabs)));
		// the sharer's header row is no folder: a tap on it opens nothing
		BaseListActivity bob = page(tabs);
		tap(bob, "Bob");
		assertEquals(bob, page(tabs));
		tap(page(tabs), "films");
		assertEquals(asList("Bob", "Bob", "c"), rows(page(tabs)));
	}

	@Test
	public void aFolderGoneMeanwhileOpensTheTop() throws Exception {
		videos();
		BaseListActivity root = page(movies("folder"));
		// trip is deleted from another session while the list still shows it; tapping it then
		// falls back to /SPACE/CLOUD.
		call("alice", "alice123", "act", "deleteitem", "path", "/SPACE/CLOUD/trip");
		tap(root, "trip");
		// Each page sits two levels inside the tabs activity, so two getParent calls reach it.
		VideoTabsActivity tabs = (VideoTabsActivity) root.getParent().getParent();
		Host.waitFor(() -> page(tabs) != root && ((BaseListActivity) page(tabs)).path.equals("/SPACE/CLOUD"));
		assertEquals(asList("Shared with me", "b"), rows(page(tabs)));
	}

	@Test
	public void changeTheView() throws Exception {
		videos();
		VideoTabsActivity first = movies(null);
		// leaving the choice with Back keeps the view
		shadowOf(first).clickMenuItem(R.id.menu_view);
		Activity sort = Host.next();
		sort.onBackPressed();
		Host.result(sort, first);
		assertFalse(first.isFinishing());
		// Nothing was started, unlike after a real pick, which restarts the tabs.
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
		VideoTabsActivity tabs = view(first, R.string.txt_sortby_Folder);
		assertEquals("folder", Host.app().getSharedPreferences("com.obmemex.android.uhub", 0)
				.getString("com.obmemex.android.videolist.selection", null));
		assertEquals(1, tabs.getTabCount());
		assertEquals(asList("Shared with me", "trip", "b"), rows(page(tabs)));
		tabs = view(tabs, R.string.txt_sortby_Creation_Date);
		assertEquals(3, tabs.getTabCount());
		tabs.tabis.get(0).performClick();
		assertEquals(asList("b", "c", "a"), rows(page(tabs)));
		// The row text drops the extension, while the item behind it keeps the full name b.mp4.
		assertEquals("b.mp4", page(tabs).resp.items.get(0).name);
		tabs = view(tabs, R.string.txt_sortby_Filename);
		tabs.tabis.get(0).performClick();
		// By file name, the All tab lists a, b, c whatever their dates.
		assertEquals(asList("a", "b", "c"), rows(page(tabs)));
	}

	@Test
	public void playAVideoAndControlIt() throws Exception {
		videos();
		VideoDevice.install();
		VideoDevice.network(true);
		BaseListActivity owned = page(movies(null));
		tap(owned, "b");
		VideoPlayerActivity player = Host.next();
		Host.waitFor(() -> player.mMediaPlayer != null && player.mMediaPlayer.isPlaying());
		assertTrue(VideoDevice.stream(player.mMediaPlayer).contains("format=AOS_P_WIFI"));
		assertEquals("01:05", ((TextView) player.findViewById(R.id.duration)).getText().toString());
		// play_btn toggles: one tap pauses and the next resumes.
		player.findViewById(R.id.play_btn).performClick();
		assertFalse(player.mMediaPlayer.isPlaying());
		player.findViewById(R.id.play_btn).performClick();
		assertTrue(player.mMediaPlayer.isPlaying());
		player.findViewById(R.id.next).performClick();
		Host.waitFor(() -> player.mMediaPlayer != null && player.mMediaPlayer.isPlaying());
		// In the owned list ordered by date, next goes from b to a, and the duration label changes
		// to a's.
		assertTrue(VideoDevice.stream(player.mMediaPlayer).contains("a.mp4"));
		assertEquals("00:05", ((TextView) player.findViewById(R.id.duration)).getText().toString());
	}

	@Test
	public void viewAndRenameVideoInfo() throws Exception {
		LocalCloudServer cloud = videos();
		VideoTabsActivity tabs = movies(null);
		menu(page(tabs), "b", R.string.spacefiles_info);
		VideoInfoActivity info = Host.next();
		// The info page shows hours as well: 00:01:05 for the same video the player labels 01:05.
		assertEquals("00:01:05", ((TextView) info.findViewById(R.id.file_video_info_duration)).getText().toString());
		android.widget.ImageView picture = (android.widget.ImageView) info.findViewById(R.id.file_info_image_ic);
		// Waits until a loaded picture replaces the my_theatre_100 placeholder.
		Host.waitFor(() -> shadowOf(picture.getDrawable()).getCreatedFromResId() != R.drawable.my_theatre_100);
		TextView name = (TextView) info.findViewById(R.id.file_info_name);
		assertEquals("b.mp4", name.getText().toString());
		rename(name, "trip");
		// A name already taken in the folder, here by the trip folder, is refused with a toast.
		assertEquals(info.getString(R.string.txt_update_name_duplicate), Host.toast());
		rename(name, "holiday.mp4");
		Host.waitFor(() -> cloud.exists(ALICE, "/SPACE/CLOUD/holiday.mp4"));
		assertFalse(cloud.exists(ALICE, "/SPACE/CLOUD/b.mp4"));
		assertEquals("holiday.mp4", name.getText().toString());
		// Back goes through onKeyDown, and the result handed to tabs makes the list show the new
		// name.
		info.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.result(info, tabs);
		assertEquals("holiday.mp4", ((Item) page(tabs).resp.items.get(0)).name);
	}

	private static void rename(TextView name, String to) {
		name.performClick();
		Dialog d = Host.dialog();
		editText(d.getWindow().getDecorView()).setText(to);
		button(d, DialogInterface.BUTTON_POSITIVE);
		// Gives the rename request and its reply time to complete before the caller checks the
		// server.
		Host.settle(500);
	}

	/**
	 * Depth-first search for the first EditText in the dialog's view tree, or null when there is
	 * none.
	 */
	private static EditText editText(View v) {
		if (v instanceof EditText) {
			return (EditText) v;
		}
		for (int i = 0; v instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) v).getChildCount(); i++) {
			EditText e = editText(((android.view.ViewGroup) v).getChildAt(i));
			if (e != null) {
				return e;
			}
		}
		return null;
	}

	@Test
	public void deleteDownloadAndShareFromTheLists() throws Exception {
		LocalCloudServer cloud = videos();
		VideoTabsActivity tabs = movies("folder");
		BaseListActivity root = page(tabs);
		menu(root, "b", R.string.txt_folder_info_share_url);
		android.content.Intent share = Host.nextIntent();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals("/SPACE/CLOUD/b.mp4", ((Item) share.getSerializableExtra("data")).logicalpath);
		VideoDevice.card();
		menu(root, "b", R.string.spacefiles_down);
		android.content.Intent download = Host.nextIntent();
		assertEquals(SelectDowloadDestinationActivity.class.getName(), download.getComponent().getClassName());
		assertEquals("/SPACE/CLOUD/b.mp4", ((Item) download.getSerializableExtra("data")).logicalpath);
		// No keeps the video; Yes deletes it
		menu(root, "b", R.string.spacefiles_delete);
		button(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
		menu(root, "b", R.string.spacefiles_delete);
		button(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		// The list reloads after the delete, so the test polls until b's row is gone.
		Host.waitFor(() -> rows(root).equals(asList("Shared with me", "trip")));
		assertFalse(cloud.exists(ALICE, "/SPACE/CLOUD/b.mp4"));
		menu(root, "trip", R.string.spacefiles_delete);
		button(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		Host.waitFor(() -> rows(root).equals(asList("Shared with me")));
		assertFalse(cloud.exists(ALICE, "/SPACE/CLOUD/trip"));
		// Deleting a folder moves it, contents included, under /SPACE/TRASH.
		assertTrue(cloud.exists(ALICE, "/SPACE/TRASH/trip/a.mp4"));
	}
}
