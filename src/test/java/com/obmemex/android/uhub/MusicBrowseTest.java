/*
 * Covers browsing the music section through the cloud's tag data. Alice owns two albums by Ann and
 * Ben, and Bob shares a Mix folder of two Cid tracks with her. The tests switch views through
 * More, then View, then the sort-by dialog, and each choice restarts the music screen. They walk
 * album, genre, artist, song and folder lists across the owned, all and shared tabs. Player.rows
 * gives a page's rows joined by "|", with the header row first. The list helper waits until a page
 * has a response and is no longer loading before its rows are read.
 */
package com.obmemex.android.uhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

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
public class MusicBrowseTest {
	private LocalCloudServer cloud;

	@Before
	public void start() throws Exception {
		// Player.device is set up before the cloud starts and the tracks are seeded.
		Player.device();
		cloud = Cloud.start();
		cloud.putFile("alice@mail.example", "/SPACE/CLOUD/Music/a1.mp3", Player.mp3("Morning", "Ann", "First Light", 13));
		cloud.putFile("alice@mail.example", "/SPACE/CLOUD/Music/a2.mp3", Player.mp3("Noon", "Ann", "First Light", 13));
		cloud.putFile("alice@mail.example", "/SPACE/CLOUD/Music/b1.mp3", Player.mp3("Blue Night", "Ben", "Late", 8));
		cloud.putFile("bob@mail.example", "/SPACE/CLOUD/Mix/c1.mp3", Player.mp3("Rain", "Cid", "Weather", 8));
		cloud.putFile("bob@mail.example", "/SPACE/CLOUD/Mix/c2.mp3", Player.mp3("Storm", "Cid", "Weather", 8));
		// Only the share makes Bob's Mix tracks visible to Alice, in the all and shared tabs and
		// under the share entry in the folder view.
		cloud.share("bob@mail.example", "/SPACE/CLOUD/Mix", "alice@mail.example", "R");
	}

	@After
	public void stop() {
		Cloud.stop();
	}

	private static ListView list(BaseListActivity page) {
		// Rows are read only after loading ends, so a half-loaded list is never compared.
		Host.waitFor(() -> page.resp != null && !page.isLoading);
		return (ListView) page.listView;
	}

	@Test
	public void browseByAlbumInTheOwnedAllAndSharedTabs() {
		MusicTabsActivity music = Host.section(Host.signedIn("alice", "alice123"), R.string.jukebox);
		ListView albums = list(Host.page(music, JukeboxActivity.class));
		// The default view lists albums, and the owned tab shows only Alice's two albums.
		assertEquals("Album|First Light|Late", Player.rows(albums));
		Player.tap(albums, "First Light");
		assertEquals("Song name|Morning 03:00|Noon 03:00", Player.rows(list(Host.page(music, JukeboxActivity.class))));
		// Back returns from an album's tracks to the album list.
		music.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		Host.frame();
		assertEquals("Album|First Light|Late", Player.rows(list(Host.page(music, JukeboxActivity.class))));
		music.tabis.get(0).performClick();
		// Tab 0 adds Weather from Bob's shared folder.
		assertEquals("Album|First Light|Late|Weather", Player.rows(list(Host.page(music, JukeboxAllFilesActivity.class))));
		music.tabis.get(2).performClick();
		// The shared tab lists the shared files by file name, not by album.
		assertEquals("c1.mp3 03:00|c2.mp3 03:00", Player.rows(list(Host.page(music, JukeboxShareActivity.class))));
	}

	@Test
	public void changeTheViewToGenreThenArtistThenTracks() throws Exception {
		MusicTabsActivity album = Host.section(Host.signedIn("alice", "alice123"), R.string.jukebox);
		more(album, R.id.menu_view);
		com.obmemex.android.uhub.dialog.SortByDialog cancelled = Host.next();
		// Finishing the dialog with no choice and returning its result must start nothing.
		cancelled.finish();
		Host.result(cancelled, album);
		assertEquals(null, shadowOf(Host.app()).getNextStartedActivity());
		MusicTabsActivity music = view(album, R.string.txt_sortby_Genre);
		ListView genres = list(Host.page(music, JukeboxActivity.class));
		assertEquals("Genre|Jazz|Pop", Player.rows(genres));
		Player.tap(genres, "Pop");
		ListView artists = list(Host.page(music, JukeboxActivity.class));
		// Artist rows show the track count in brackets; Ann has two tracks.
		assertEquals("Artist|Ann  [2]", Player.rows(artists));
		Player.tap(artists, "Ann");
		// Tapping Ann opens her album's tracks directly, and the wait ends when that page carries
		// albumName.
		Host.waitFor(() -> Host.page(music, JukeboxActivity.class).getIntent().getStringExtra("albumName") != null);
		assertEquals("Song name|Morning 03:00|Noon 03:00", Player.rows(list(Host.page(music, JukeboxActivity.class))));
		// The chosen view is stored in the screen's preferences as "genre".
		assertEquals("genre", music.sp.getString("com.obmemex.android.musiclist.selection", null));
	}

	/** Taps More (the overflow) and then its entry id. */
	static void more(MusicTabsActivity music, int id) throws Exception {
		// Reads the private mMenu by reflection, so the options menu must already be built, and a
		// rename of the field fails here with NoSuchFieldException.
		java.lang.reflect.Field f = MusicTabsActivity.class.getDeclaredField("mMenu");
		f.setAccessible(true);
		com.actionbarsherlock.view.Menu menu = (com.actionbarsherlock.view.Menu) f.get(music);
		// The overflow item 20001 is selected first, then the entry id from its sub-menu.
		music.onOptionsItemSelected(menu.findItem(20001));
		music.onOptionsItemSelected(menu.findItem(20001).getSubMenu().findItem(id));
		Host.frame();
	}

	/** More → View → the label in the sort-by dialog; the music screen restarts in that view. */
	static MusicTabsActivity view(MusicTabsActivity music, int label) throws Exception {
		more(music, R.id.menu_view);
		com.obmemex.android.uhub.dialog.SortByDialog dialog = Host.next();
		// The dialog's row is tapped by its label, and its result is handed back to the music
		// screen, which then starts a new instance.
		Player.tap((ListView) dialog.findViewById(R.id.sortbylist), music.getString(label));
		Host.result(dialog, music);
		return Host.next();
	}

	@Test
	public void browseByFolderAndSharers() throws Exception {
		MusicTabsActivity music = view(Host.section(Host.signedIn("alice", "alice123"), R.string.jukebox), R.string.txt_sortby_Folder);
		ListView root = list(Host.page(music, JukeboxAllFilesActivity.class));
		String share = music.getString(R.string.text_uhub_share);
		// The folder root lists the share entry first, then Alice's own Music folder.
		assertEquals(share + "|Music", Player.rows(root));
		Player.tap(root, share);
		ListView sharers = list(Host.page(music, JukeboxAllFilesActivity.class));
		assertEquals(music.getString(R.string.txt_Home) + "|Bob bob@mail.example", Player.rows(sharers));
		Player.tap(sharers, "Bob");
		Player.tap(list(Host.page(music, JukeboxAllFilesActivity.class)), "Mix");
		JukeboxAllFilesActivity mix = Host.page(music, JukeboxAllFilesActivity.class);
		// Inside Mix, two Bob rows come before the tracks, and the folder bar shows the share path
		// /share/Bob/Mix.
		assertEquals("Bob|Bob|c1.mp3 03:00|c2.mp3 03:00", Player.rows(list(mix)));
		assertEquals("/" + share + "/Bob/Mix", ((android.widget.TextView) mix.findViewById(R.id.folder_bar)).getText().toString());
		// Row 1, the second Bob row, leads up to a new page rather than into a track.
		Player.tap(list(mix), 1);
		Host.waitFor(() -> Host.page(music, JukeboxAllFilesActivity.class) != mix);
		JukeboxAllFilesActivity up = Host.page(music, JukeboxAllFilesActivity.class);
		// The new page has loaded once its first row is Bob's sharer row.
		Host.waitFor(() -> Player.rows(list(up)).startsWith("Bob "));
		assertEquals("Bob bob@mail.example|Shared with me|Mix", Player.rows(list(up)));
		Player.tap(list(up), "bob@mail.example");
		// Tapping the sharer's email on that page stays on the same page.
		assertEquals(up, Host.page(music, JukeboxAllFilesActivity.class));
	}

	@Test
	public void anArtistWithOneAlbumOpensItsTracksInTheAllTab() throws Exception {
		MusicTabsActivity music = view(Host.section(Host.signedIn("alice", "alice123"), R.string.jukebox), R.string.txt_sortby_Artist);
		music.tabis.get(0).performClick();
		ListView artists = list(Host.page(music, JukeboxAllFilesActivity.class));
		// With Bob's tracks in the All tab, the artists are Ann with 2, Ben with 1 and Cid with 2.
		assertEquals("Artist|Ann  [2]|Ben  [1]|Cid  [2]", Player.rows(artists));
		// Cid has one album, so tapping him opens his tracks directly, marked by the artistName
		// extra.
		Player.tap(artists, "Cid");
		Host.waitFor(() -> Host.page(music, JukeboxAllFilesActivity.class).getIntent().getStringExtra("artistName") != null);
		assertEquals("Song name|c1.mp3 03:00|c2.mp3 03:00", Player.rows(list(Host.page(music, JukeboxAllFilesActivity.class))));
	}

	@Test
	public void anEmptyLibraryShowsTheEmptyTextAndAllTracksComeInPagesOfTwenty() throws Exception {
		// Carol has no tracks at first, so her jukebox shows its empty view.
		MusicTabsActivity empty = Host.section(Host.signedIn("carol", "carol123"), R.string.jukebox);
		JukeboxActivity none = Host.page(empty, JukeboxActivity.class);
		list(none);
		assertEquals(View.VISIBLE, none.emptyView.getVisibility());
		// Tracks t10 to t34 make 25, all with two-digit numbers, so name order matches number
		// order.
		for (int i = 10; i < 35; i++) {
			cloud.putFile("carol@mail.example", "/SPACE/CLOUD/t" + i + ".mp3", Player.mp3("Track " + i, "Dee", "Many", 13));
		}
		MusicTabsActivity music = view(empty, R.string.txt_sortby_Song_Name);
		JukeboxActivity tracks = Host.page(music, JukeboxActivity.class);
		ListView list = list(tracks);
		// The first page is 1 header + 20 tracks + 1 load-more row = 22.
		assertEquals(1 + 20 + 1, list.getAdapter().getCount());
		// The load-more row fetches the remaining 5, giving 25 items, which end with Track 33 and
		// Track 34.
		tracks.onClick(tracks.loadMoreDataItem);
		Host.waitFor(() -> tracks.resp.items.size() == 25);
		assertTrue(Player.rows(list).endsWith("|Track 33 03:00|Track 34 03:00"));
	}

	@Test
	public void aRememberedFolderThatIsGoneFallsBackToTheRoot() throws Exception {
		MusicTabsActivity music = view(Host.section(Host.signedIn("alice", "alice123"), R.string.jukebox), R.string.txt_sortby_Folder);
		Player.tap(list(Host.page(music, JukeboxAllFilesActivity.class)), "Music");
		JukeboxAllFilesActivity folder = Host.page(music, JukeboxAllFilesActivity.class);
		Host.waitFor(() -> "/SPACE/CLOUD/Music".equals(folder.path) && folder.resp != null);
		// The folder the page remembers is deleted on the server before the refresh.
		cloud.delete("alice@mail.example", "/SPACE/CLOUD/Music");
		more(music, R.id.menu_refresh);
		// After the refresh the page's path falls back to /SPACE/CLOUD, and the wait holds until
		// its new listing has rows.
		Host.waitFor(() -> "/SPACE/CLOUD".equals(folder.path) && folder.resp != null && folder.resp.items.size() > 0);
		// The short settle lets the list view catch up with the new response before its rows are
		// read.
		Host.settle(200);
		// Music is gone, so only the share entry is left, and the folder bar shows the root as
		// "/".
		assertEquals(music.getString(R.string.text_uhub_share), Player.rows(list(folder)));
		assertEquals("/", ((android.widget.TextView) folder.findViewById(R.id.folder_bar)).getText().toString());
	}
}
