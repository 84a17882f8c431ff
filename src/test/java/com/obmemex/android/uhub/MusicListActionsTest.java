/*
 * Robolectric tests for the row menus of jukebox lists: delete, download, share, group share and
 * leaving a shared folder. start() seeds two owned tracks and a folder that another account shares
 * read-only, so the folder view also shows a share entry. Each action is picked from a row's menu
 * by its label. Deletes are checked on the server and in the list; the other actions are checked
 * by the Intent they start and the Item it carries.
 */
package com.obmemex.android.uhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.obmemex.android.uhub.host.Cloud;
import com.obmemex.android.uhub.host.Host;
import com.obmemex.android.uhub.host.Player;
import com.obmemex.android.uhub.model.Item;

import localcloud.LocalCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MusicListActionsTest {
	private static final String ALICE = "alice@mail.example";
	private LocalCloudServer cloud;

	@Before
	public void start() throws Exception {
		Player.device();
		cloud = Cloud.start();
		cloud.putFile(ALICE, "/SPACE/CLOUD/Music/a1.mp3", Player.mp3("Morning", "Ann", "First Light", 13));
		cloud.putFile(ALICE, "/SPACE/CLOUD/Music/a2.mp3", Player.mp3("Noon", "Ann", "First Light", 13));
		cloud.putFile("bob@mail.example", "/SPACE/CLOUD/Mix/c1.mp3", Player.mp3("Rain", "Cid", "Weather", 8));
		cloud.share("bob@mail.example", "/SPACE/CLOUD/Mix", ALICE, "R");
	}

	@After
	public void stop() {
		Cloud.stop();
	}

	/**
	 * Returns the current track page only once its response has arrived and loading has ended;
	 * callers need both before the menu rows exist.
	 */
	private static JukeboxActivity tracks(MusicTabsActivity music) {
		JukeboxActivity tracks = Host.page(music, JukeboxActivity.class);
		Host.waitFor(() -> tracks.resp != null && !tracks.isLoading);
		return tracks;
	}

	@Test
	public void deleteDownloadAndShareATrack() throws Exception {
		MusicTabsActivity music = MusicBrowseTest.view(Host.section(Host.signedIn("alice", "alice123"), R.string.jukebox),
				R.string.txt_sortby_Song_Name);
		JukeboxActivity tracks = tracks(music);
		Player.menu(tracks, "Noon", music.getString(R.string.spacefiles_delete));
		AlertDialog confirm = (AlertDialog) Host.dialog();
		// Cancel comes first. After a short settle the file must still exist, which shows that
		// only the positive button deletes.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Host.settle(300);
		assertTrue(cloud.exists(ALICE, "/SPACE/CLOUD/Music/a2.mp3"));
		Player.menu(tracks, "Noon", music.getString(R.string.spacefiles_delete));
		((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> !cloud.exists(ALICE, "/SPACE/CLOUD/Music/a2.mp3"));
		// The list reloads without the deleted row; rows() starts with the Song name header row.
		Host.waitFor(() -> Player.rows((ListView) tracks.listView).equals("Song name|Morning 03:00"));

		Player.menu(tracks, "Morning", music.getString(R.string.spacefiles_down));
		Intent down = Host.nextIntent();
		assertEquals(SelectDowloadDestinationActivity.class.getName(), down.getComponent().getClassName());
		// Download and share open their screens with the whole Item in the data extra, identified
		// here by its logical path.
		assertEquals("/SPACE/CLOUD/Music/a1.mp3", ((Item) down.getSerializableExtra("data")).logicalpath);

		Player.menu(tracks, "Morning", music.getString(R.string.txt_folder_info_share_url));
		Intent share = Host.nextIntent();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals("/SPACE/CLOUD/Music/a1.mp3", ((Item) share.getSerializableExtra("data")).logicalpath);
	}

	@Test
	public void groupShareDeleteAndLeaveFolders() throws Exception {
		// The folder view lists the top-level folders plus a share entry.
		MusicTabsActivity music = MusicBrowseTest.view(Host.section(Host.signedIn("alice", "alice123"), R.string.jukebox),
				R.string.txt_sortby_Folder);
		JukeboxAllFilesActivity root = Host.page(music, JukeboxAllFilesActivity.class);
		Host.waitFor(() -> root.resp != null && !root.isLoading);
		Player.menu(root, "Music", music.getString(R.string.txt_folder_info_group_share));
		Intent group = Host.nextIntent();
		assertEquals(FolderShareManageActivity.class.getName(), group.getComponent().getClassName());
		// Group share passes the folder under the extra key foderitem, not data.
		assertEquals("/SPACE/CLOUD/Music", ((Item) group.getSerializableExtra("foderitem")).logicalpath);
		Player.menu(root, "Music", music.getString(R.string.spacefiles_delete));
		((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> !cloud.exists(ALICE, "/SPACE/CLOUD/Music"));
		// After Music is deleted, only the share entry remains in the root list.
		Host.waitFor(() -> Player.rows((ListView) root.listView).equals(music.getString(R.string.text_uhub_share)));
		Player.tap((ListView) root.listView, music.getString(R.string.text_uhub_share));
		JukeboxAllFilesActivity sharers = Host.page(music, JukeboxAllFilesActivity.class);
		// sharers != root guards against page() still returning the previous page, whose response
		// is already loaded; the next wait does the same for bob.
		Host.waitFor(() -> sharers != root && sharers.resp != null && !sharers.isLoading);
		Player.tap((ListView) sharers.listView, "Bob");
		JukeboxAllFilesActivity bob = Host.page(music, JukeboxAllFilesActivity.class);
		Host.waitFor(() -> bob != sharers && bob.resp != null && !bob.isLoading);
		Player.menu(bob, "Mix", music.getString(R.string.group_share_rightchoose_action_leavefolder));
		// press must report true, so a dialog without a button carrying the confirm label fails
		// the test here.
		assertTrue(Player.press(Host.dialog().getWindow().getDecorView(), music.getString(R.string.confirm)));
		// Leaving removes the only share on the server; the page is then expected to list the
		// sharer row and the share entry.
		Host.waitFor(() -> cloud.shares().isEmpty());
		Host.waitFor(() -> Player.rows((ListView) bob.listView).equals("Bob|" + music.getString(R.string.text_uhub_share)));
	}
}
