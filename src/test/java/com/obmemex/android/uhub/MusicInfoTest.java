/*
 * Robolectric tests for the track info screen, run against a local cloud server that start() seeds
 * with two tracks of one album. Each test signs in, walks the jukebox to a track list and opens
 * the info screen from a row's menu. Fields are changed through edit(), which finds the dialog's
 * EditText with the recursive search in editText(). Results are checked on screen and in the files
 * the server holds.
 */
package com.obmemex.android.uhub;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obmemex.android.uhub.host.Cloud;
import com.obmemex.android.uhub.host.Host;
import com.obmemex.android.uhub.host.Player;

import localcloud.LocalCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MusicInfoTest {
	/**
	 * Kept so tests can seed more files and shares, and can check what the server stores after an
	 * edit.
	 */
	private LocalCloudServer cloud;

	@Before
	public void start() throws Exception {
		Player.device();
		cloud = Cloud.start();
		cloud.putFile("alice@mail.example", "/SPACE/CLOUD/Music/a1.mp3", Player.mp3("Morning", "Ann", "First Light", 13));
		cloud.putFile("alice@mail.example", "/SPACE/CLOUD/Music/a2.mp3", Player.mp3("Noon", "Ann", "First Light", 13));
	}

	@After
	public void stop() {
		Cloud.stop();
	}

	/**
	 * Reads a label's current text by id; the cast throws ClassCastException if the id belongs to
	 * another kind of view.
	 */
	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps an editable field, types value into its dialog and confirms. */
	private static void edit(android.app.Activity a, int id, String value) {
		a.findViewById(id).performClick();
		// The field click must have shown an AlertDialog, or the cast fails.
		AlertDialog d = (AlertDialog) Host.dialog();
		// The input is found by walking the dialog's decor view, so no id for the field is needed.
		editText(d.getWindow().getDecorView()).setText(value);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.frame();
	}

	/**
	 * Depth-first search that returns the first EditText in v's tree, v itself included, and null
	 * when there is none. The instanceof check sits in the loop condition, so a view that is not a
	 * group skips the loop.
	 */
	private static EditText editText(View v) {
		if (v instanceof EditText) {
			return (EditText) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			EditText e = editText(((ViewGroup) v).getChildAt(i));
			if (e != null) {
				return e;
			}
		}
		return null;
	}

	@Test
	public void viewAndEditTrackInfo() throws Exception {
		MusicTabsActivity music = Host.section(Host.signedIn("alice", "alice123"), R.string.jukebox);
		JukeboxActivity albums = Host.page(music, JukeboxActivity.class);
		// The album rows come from this response, so the tap must wait for it.
		Host.waitFor(() -> albums.resp != null);
		Player.tap((ListView) albums.listView, "First Light");
		JukeboxActivity tracks = Host.page(music, JukeboxActivity.class);
		// Two rows are expected because both seeded tracks share the album.
		Host.waitFor(() -> tracks.resp != null && tracks.resp.items.size() == 2);
		Player.menu(tracks, "Noon", music.getString(R.string.spacefiles_info));
		MusicInfoActivity info = Host.next();
		// The four labels are joined with spaces; genre is expected to read Pop although the test
		// sets no genre.
		assertEquals("Noon First Light Ann Pop", text(info, R.id.file_info_name) + " " + text(info, R.id.file_music_info_album)
				+ " " + text(info, R.id.file_music_info_artist) + " " + text(info, R.id.file_music_info_genre));
		edit(info, R.id.file_music_info_album, "Second Light");
		// Back is sent only after isModifiedFlag is set, so the edit has been applied before the
		// screen is left.
		Host.waitFor(() -> info.isModifiedFlag);
		info.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.result(info, music);
		// tabis index 1 is the owned tab; the refresh that follows reloads its album list.
		music.tabis.get(1).performClick();
		Host.frame();
		MusicBrowseTest.more(music, R.id.menu_refresh);
		JukeboxActivity owned = Host.page(music, JukeboxActivity.class);
		Host.waitFor(() -> owned.resp != null && !owned.isLoading);
		// Only Noon moved, so the list holds the header and two albums: First Light still has
		// Morning, and Second Light has Noon.
		assertEquals("Album|First Light|Second Light", Player.rows((ListView) owned.listView));
	}

	@Test
	public void aBadNameIsRefusedAndATrackSharedReadOnlyCannotBeEdited() throws Exception {
		// A read-only share from another account; its track is reached through the shared tab,
		// tabis index 2.
		cloud.putFile("bob@mail.example", "/SPACE/CLOUD/Mix/c1.mp3", Player.mp3("Rain", "Cid", "Weather", 8));
		cloud.share("bob@mail.example", "/SPACE/CLOUD/Mix", "alice@mail.example", "R");
		MusicTabsActivity music = Host.section(Host.signedIn("alice", "alice123"), R.string.jukebox);
		music = MusicBrowseTest.view(music, R.string.txt_sortby_Song_Name);
		JukeboxActivity tracks = Host.page(music, JukeboxActivity.class);
		Host.waitFor(() -> tracks.resp != null && tracks.resp.items.size() == 2);
		Player.menu(tracks, "Noon", music.getString(R.string.spacefiles_info));
		MusicInfoActivity info = Host.next();
		// A name containing ? must be refused with a toast, and the server file must keep its old
		// path.
		edit(info, R.id.file_info_name, "Noon?");
		assertEquals(info.getString(R.string.txt_update_name_invalid_charcter), Host.toast());
		assertEquals(true, cloud.exists("alice@mail.example", "/SPACE/CLOUD/Music/a2.mp3"));
		info.finish();
		music.tabis.get(2).performClick();
		JukeboxShareActivity shared = Host.page(music, JukeboxShareActivity.class);
		Host.waitFor(() -> shared.resp != null && shared.resp.items.size() == 1);
		Player.menu(shared, "c1.mp3", music.getString(R.string.spacefiles_info));
		MusicInfoActivity readOnly = Host.next();
		// On a read-only share's info screen, every editable field must be unclickable.
		for (int id : new int[] {R.id.file_info_name, R.id.file_music_info_album, R.id.file_music_info_artist, R.id.file_music_info_genre}) {
			assertEquals(false, readOnly.findViewById(id).isClickable());
		}
	}

	@Test
	public void renameATrackSharedWithMeForWriting() throws Exception {
		cloud.putFile("bob@mail.example", "/SPACE/CLOUD/Mix/c1.mp3", Player.mp3("Rain", "Cid", "Weather", 8));
		// An RW share, unlike the R share in the test above, allows the name to be changed.
		cloud.share("bob@mail.example", "/SPACE/CLOUD/Mix", "alice@mail.example", "RW");
		MusicTabsActivity music = Host.section(Host.signedIn("alice", "alice123"), R.string.jukebox);
		music.tabis.get(2).performClick();
		JukeboxShareActivity shared = Host.page(music, JukeboxShareActivity.class);
		Host.waitFor(() -> shared.resp != null && shared.resp.items.size() == 1);
		Player.menu(shared, "c1.mp3", music.getString(R.string.spacefiles_info));
		MusicInfoActivity info = Host.next();
		edit(info, R.id.file_info_name, "Drizzle");
		Host.waitFor(() -> info.isModifiedFlag);
		info.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Host.result(info, music);
		// The shared list shows the new name without a refresh, and the file in the sharer's
		// folder is renamed to exactly Drizzle, with no extension added.
		assertEquals("Drizzle 03:00", Player.rows((ListView) shared.listView));
		assertEquals(true, cloud.exists("bob@mail.example", "/SPACE/CLOUD/Mix/Drizzle"));
	}
}
