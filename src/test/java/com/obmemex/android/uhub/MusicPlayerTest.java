/*
 * Robolectric tests for the music player screen, run against a local cloud server that holds a
 * three-track album. play() signs in, walks the owned tab to the album's track list, taps a track
 * and waits on MusicPlayerActivity.mMediaPlayer. That player is static and outlives each activity,
 * and every check reads it through mp(). Tests press buttons with click(), call the seek bar's
 * listener with drag() and advance the main looper clock with run(), then check the shown title
 * line and the player state. stop() finishes any open player before the server stops.
 */
package com.obmemex.android.uhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.SeekBar;

import com.obmemex.android.uhub.service.SpaceService;

import java.time.Duration;
import android.widget.ImageView;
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
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {
	private LocalCloudServer cloud;
	/**
	 * Kept in fields so stop() can finish the player, and so tests can reach the tab host after
	 * play().
	 */
	private MusicTabsActivity music;
	private MusicPlayerActivity player;

	@Before
	public void start() throws Exception {
		Player.device();
		cloud = Cloud.start();
		cloud.putFile("alice@mail.example", "/SPACE/CLOUD/Music/a1.mp3", Player.mp3("Morning", "Ann", "First Light", 13));
		cloud.putFile("alice@mail.example", "/SPACE/CLOUD/Music/a2.mp3", Player.mp3("Noon", "Ann", "First Light", 13));
		cloud.putFile("alice@mail.example", "/SPACE/CLOUD/Music/a3.mp3", Player.mp3("Dusk", "Ann", "First Light", 13));
	}

	@After
	public void stop() {
		if (player != null) {
			player.finish();
		}
		// the player's cover download ends on the main looper
		Host.settle(500);
		Cloud.stop();
	}

	/** Owned tab → album → the track list, then a tap on the track; the player screen comes up. */
	private MusicPlayerActivity play(String track) {
		// Waits for all three tracks, because the index shown on the player is the track's place
		// among them.
		music = Host.section(Host.signedIn("alice", "alice123"), R.string.jukebox);
		JukeboxActivity albums = Host.page(music, JukeboxActivity.class);
		Host.waitFor(() -> albums.resp != null);
		Player.tap((ListView) albums.listView, "First Light");
		JukeboxActivity tracks = Host.page(music, JukeboxActivity.class);
		Host.waitFor(() -> tracks.resp != null && tracks.resp.items.size() == 3);
		Player.tap((ListView) tracks.listView, track);
		player = Host.next();
		// Returns only once the static player exists and is playing, so every test starts from
		// playback.
		Host.waitFor(() -> MusicPlayerActivity.mMediaPlayer != null && MusicPlayerActivity.mMediaPlayer.isPlaying());
		return player;
	}

	private static String text(MusicPlayerActivity p, int id) {
		return ((TextView) p.findViewById(id)).getText().toString();
	}

	/**
	 * Title, index as position/count, artist and album, joined with spaces; Noon shows as Noon 2/3
	 * followed by the artist and First Light.
	 */
	private static String shown(MusicPlayerActivity p) {
		return text(p, R.id.music_name) + " " + text(p, R.id.music_index) + " " + text(p, R.id.music_artist) + " " + text(p, R.id.music_album);
	}

	private static MediaPlayer mp() {
		return MusicPlayerActivity.mMediaPlayer;
	}

	private static void click(MusicPlayerActivity p, int id) {
		p.findViewById(id).performClick();
		Host.frame();
	}

	/** Lets the clock run for ms while the track plays. */
	private static void run(long ms) {
		// Advances the main looper's clock, so delayed playback work, such as reaching a track's
		// end, runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void drag(MusicPlayerActivity p, int ms) {
		SeekBar bar = (SeekBar) p.findViewById(R.id.progress);
		// Calls the listener directly with fromUser set to true, as a finger drag would, without
		// moving the bar itself.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, ms, true);
		Host.frame();
	}

	@Test
	public void playATrackFromTheList() throws Exception {
		MusicPlayerActivity p = play("Noon");
		assertEquals("Noon 2/3 Ann First Light", shown(p));
		ImageView cover = (ImageView) p.findViewById(R.id.album_cover);
		// The cover starts as the album_cover placeholder, and the wait ends when a downloaded
		// image replaces it.
		Host.waitFor(() -> shadowOf(cover.getDrawable()).getCreatedFromResId() != R.drawable.album_cover);
		// The stream URL carries the path percent-encoded, the session's sid and channel=android.
		assertTrue(Player.source(mp()).endsWith("/cloud/stream?uid=U1&path=%2FSPACE%2FCLOUD%2FMusic%2Fa2.mp3&sid="
				+ SpaceService.getInstance().sid + "&channel=android"));
		JukeboxActivity tracks = Host.page(music, JukeboxActivity.class);
		ListView list = (ListView) tracks.listView;
		// Only the playing track's row shows the now-playing button.
		assertEquals(View.VISIBLE, list.getAdapter().getView(2, null, list).findViewById(R.id.nowplaying_button).getVisibility());
		assertEquals(View.GONE, list.getAdapter().getView(1, null, list).findViewById(R.id.nowplaying_button).getVisibility());
		MediaPlayer playing = mp();
		p.finish();
		Host.frame();
		// After the screen is finished, the now-playing button reopens it with the same
		// MediaPlayer instance still playing, so the track is not restarted.
		list.getAdapter().getView(2, null, list).findViewById(R.id.nowplaying_button).performClick();
		player = Host.next();
		assertEquals("Noon 2/3 Ann First Light", shown(player));
		assertTrue(playing == mp() && mp().isPlaying());
	}

	@Test
	public void onMobileDataWithoutCellularPermissionTheTrackDoesNotPlay() {
		MusicTabsActivity music = Host.section(Host.signedIn("alice", "alice123"), R.string.jukebox);
		ConnectivityManager cm = (ConnectivityManager) music.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Makes the active network a connected mobile one. Cellular data is not enabled, so the
		// tap must stop at the warning dialog.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		JukeboxActivity albums = Host.page(music, JukeboxActivity.class);
		Host.waitFor(() -> albums.resp != null);
		Player.tap((ListView) albums.listView, "First Light");
		JukeboxActivity tracks = Host.page(music, JukeboxActivity.class);
		Host.waitFor(() -> tracks.resp != null && tracks.resp.items.size() == 3);
		Player.tap((ListView) tracks.listView, "Noon");
		assertTrue(Player.texts(Host.dialog().getWindow().getDecorView()).contains(music.getString(R.string.message_cellular_warning)));
		// No started activity is recorded, so the player never opened.
		assertEquals(null, shadowOf(Host.app()).getNextStartedActivity());
	}

	@Test
	public void controlPlaybackAndReopenFromTheNotification() {
		MusicPlayerActivity p = play("Noon");
		click(p, R.id.play_btn);
		assertFalse(mp().isPlaying());
		click(p, R.id.play_btn);
		assertTrue(mp().isPlaying());
		// From Noon, next goes to Dusk 3/3 and next again wraps to Morning 1/3; previous from
		// Morning wraps back to Dusk.
		click(p, R.id.next);
		Host.waitFor(() -> mp() != null && mp().isPlaying());
		assertEquals("Dusk 3/3 Ann First Light", shown(p));
		click(p, R.id.next);
		Host.waitFor(() -> mp() != null && mp().isPlaying());
		assertEquals("Morning 1/3 Ann First Light", shown(p));
		click(p, R.id.pre);
		Host.waitFor(() -> mp() != null && mp().isPlaying());
		assertEquals("Dusk 3/3 Ann First Light", shown(p));
		// After a drag to 60000 ms, one fast-forward leaves the position at 65000 or more, a step
		// of at least 5000 ms; rewind brings it back under 65000.
		drag(p, 60000);
		assertTrue(mp().getCurrentPosition() >= 60000);
		click(p, R.id.ff);
		assertTrue(mp().getCurrentPosition() >= 65000);
		click(p, R.id.rew);
		assertTrue(mp().getCurrentPosition() < 65000);
		// The repeat mode is read from MusicMockService.rememberShuffleMap; one press from the
		// starting state gives 2.
		click(p, R.id.repeat);
		assertEquals(2, MusicMockService.rememberShuffleMap.get("repeatMode"));
		NotificationManager nm = (NotificationManager) p.getSystemService(Context.NOTIFICATION_SERVICE);
		// The player's notification is looked up by MUSIC_PLAYER_NOTIFY_ID; its content intent is
		// replayed after finish() to reopen the screen.
		Notification n = shadowOf(nm).getNotification(MusicPlayerActivity.MUSIC_PLAYER_NOTIFY_ID);
		p.finish();
		Host.frame();
		// Finishing the screen leaves playback running.
		assertTrue(mp().isPlaying());
		player = Host.launch(shadowOf(n.contentIntent).getSavedIntent());
		assertEquals("Dusk 3/3 Ann First Light", shown(player));
		assertTrue(mp().isPlaying());
	}

	@Test
	public void repeatAllWrapsAtTheEndAndRepeatOffStops() {
		MusicPlayerActivity p = play("Dusk");
		// When Dusk, the last track, plays to its end in the starting repeat mode, playback wraps
		// to Morning.
		run(Player.DURATION);
		Host.waitFor(() -> mp() != null && mp().isPlaying());
		assertEquals("Morning 1/3 Ann First Light", shown(p));
		click(p, R.id.repeat);
		// Two presses give mode 0. In that mode the end of Morning stops playback and drops the
		// player, so mp() is null and the duration label reads 00:00.
		click(p, R.id.repeat);
		assertEquals(0, MusicMockService.rememberShuffleMap.get("repeatMode"));
		run(Player.DURATION);
		Host.frame();
		assertEquals(null, mp());
		assertEquals("00:00", text(p, R.id.duration));
		// Dragging and the step buttons must not fail while there is no player. A third press
		// gives mode 1, and play starts the shown track again.
		drag(p, 0);
		click(p, R.id.ff);
		click(p, R.id.rew);
		click(p, R.id.repeat);
		assertEquals(1, MusicMockService.rememberShuffleMap.get("repeatMode"));
		click(p, R.id.play_btn);
		Host.waitFor(() -> mp() != null && mp().isPlaying());
		assertEquals("Morning 1/3 Ann First Light", shown(p));
	}

	@Test
	public void seekStepsStopAtTheEndsAndSmallDragsAreIgnored() {
		MusicPlayerActivity p = play("Morning");
		// Rewind at the start stays under 1000 ms, and a drag to 4000 ms is ignored as too small.
		click(p, R.id.rew);
		assertTrue(mp().getCurrentPosition() < 1000);
		drag(p, 4000);
		assertTrue(mp().getCurrentPosition() < 1000);
		// Near the end, fast-forward moves less than 1000 ms and does not skip to the next track.
		drag(p, Player.DURATION - 3000);
		int at = mp().getCurrentPosition();
		click(p, R.id.ff);
		assertTrue(mp().getCurrentPosition() < at + 1000);
		assertEquals("Morning 1/3 Ann First Light", shown(p));
	}

	@Test
	public void shufflePlaysRandomTracksOfTheAlbumThenRestoresItsOrder() {
		MusicPlayerActivity p = play("Noon");
		click(p, R.id.shuffle);
		// Shuffle state is kept in the same map under isShuffle. While shuffle is on, the index
		// reads 1/1 and next may pick any of the three tracks.
		assertEquals(true, MusicMockService.rememberShuffleMap.get("isShuffle"));
		for (int i = 0; i < 3; i++) {
			click(p, R.id.next);
			Host.waitFor(() -> mp() != null && mp().isPlaying());
			assertTrue(shown(p), shown(p).matches("(Morning|Noon|Dusk) 1/1 Ann First Light"));
		}
		String title = text(p, R.id.music_name);
		click(p, R.id.shuffle);
		// Turning shuffle off keeps the current track, and next then follows album order. For
		// example, if Dusk was showing, k is 2, (k + 1) % 3 is 0, and Morning 1/3 is expected.
		assertEquals(title, text(p, R.id.music_name));
		click(p, R.id.next);
		Host.waitFor(() -> mp() != null && mp().isPlaying());
		String[] order = {"Morning", "Noon", "Dusk"};
		int k = java.util.Arrays.asList(order).indexOf(title);
		assertEquals(order[(k + 1) % 3] + " " + ((k + 1) % 3 + 1) + "/3 Ann First Light", shown(p));
	}

	@Test
	public void shuffleInTheOwnedTabStaysInOwnedMusicAfterTheAllTab() throws Exception {
		// A third account owns Solo and can read one shared track, so its all tab lists two items
		// and its owned tab one.
		cloud.putFile("carol@mail.example", "/SPACE/CLOUD/z.mp3", Player.mp3("Solo", "Eve", "One", 13));
		cloud.putFile("bob@mail.example", "/SPACE/CLOUD/Mix/0.mp3", Player.mp3("Rain", "Cid", "Weather", 8));
		cloud.share("bob@mail.example", "/SPACE/CLOUD/Mix", "carol@mail.example", "R");
		music = MusicBrowseTest.view(Host.section(Host.signedIn("carol", "carol123"), R.string.jukebox), R.string.txt_sortby_Song_Name);
		music.tabis.get(0).performClick();
		JukeboxAllFilesActivity all = Host.page(music, JukeboxAllFilesActivity.class);
		Host.waitFor(() -> all.resp != null && all.resp.items.size() == 2);
		// Playing from the all tab first leaves a queue that holds the shared track.
		Player.tap((ListView) all.listView, "0.mp3");
		MusicPlayerActivity first = Host.next();
		Host.waitFor(() -> mp() != null && mp().isPlaying());
		first.finish();
		music.tabis.get(1).performClick();
		JukeboxActivity owned = Host.page(music, JukeboxActivity.class);
		Host.waitFor(() -> owned.resp != null && owned.resp.items.size() == 1);
		Player.tap((ListView) owned.listView, "Solo");
		player = Host.next();
		Host.waitFor(() -> "Solo".equals(text(player, R.id.music_name)));
		click(player, R.id.shuffle);
		// With shuffle on in the owned tab, next stays on Solo 1/1, so the queue is the owned list
		// and not the earlier all-tab one.
		click(player, R.id.next);
		Host.waitFor(() -> mp() != null && mp().isPlaying());
		assertEquals("Solo 1/1 Eve One", shown(player));
	}

	@Test
	public void aCallPausesPlaybackAndItResumesAfterwards() {
		MusicPlayerActivity p = play("Noon");
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) p.getSystemService(Context.TELEPHONY_SERVICE));
		// A ringing call pauses playback, and the idle state resumes it.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "555");
		Host.frame();
		assertFalse(mp().isPlaying());
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		Host.frame();
		assertTrue(mp().isPlaying());
		// If the user pauses before a call, playback stays paused after the call ends.
		click(p, R.id.play_btn);
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "555");
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
		Host.frame();
		assertFalse(mp().isPlaying());
	}

	@Test
	public void nextAfterATrackThatFailedToLoadPlaysTheTrackAfterIt() throws Exception {
		byte[] broken = Player.mp3("Noon", "Ann", "First Light", 13);
		// Overwriting the first byte makes Noon's stored file unplayable.
		broken[0] = 'x';
		cloud.putFile("alice@mail.example", "/SPACE/CLOUD/Music/a2.mp3", broken);
		MusicPlayerActivity p = play("Morning");
		// When Morning ends, the title moves to Noon, which does not play; next then plays Dusk
		// 3/3, the track after the failed one.
		run(Player.DURATION);
		Host.waitFor(() -> "Noon".equals(text(p, R.id.music_name)));
		Host.settle(200);
		assertFalse(mp().isPlaying());
		click(p, R.id.next);
		Host.waitFor(() -> mp() != null && mp().isPlaying());
		Host.settle(200);
		assertEquals("Dusk 3/3 Ann First Light", shown(p));
	}
}
