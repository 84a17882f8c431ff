/*
 * Tests the video player against a local cloud holding b.mp4, d.mp4 and trip/a.mp4, with
 * VideoDevice installed as the device's playback support. play taps a list row and builds the
 * player from the intent that tap started, keeping its controller in player. close, which stop
 * also runs after each test, pauses, stops and destroys that player, then settles so the shutdown
 * finishes before the next play. The tests check the stream format in the playing URL, the order
 * of next and previous, and the resumed position.
 */
package com.obmemex.android.uhub;

import static com.obmemex.android.uhub.VideoTest.ALICE;
import static com.obmemex.android.uhub.VideoTest.movies;
import static com.obmemex.android.uhub.VideoTest.page;
import static com.obmemex.android.uhub.VideoTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.obmemex.android.uhub.host.Cloud;
import com.obmemex.android.uhub.host.Host;
import com.obmemex.android.uhub.host.VideoDevice;

import localcloud.LocalCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The rules video playing rests on: which stream plays, next and previous, the remembered position. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

	private LocalCloudServer cloud;
	/**
	 * Set only while a player is open; close clears it, so a second close, as in stop, does
	 * nothing.
	 */
	private ActivityController<VideoPlayerActivity> player;

	@Before
	public void videos() throws Exception {
		cloud = Cloud.start();
		// The first mp4 argument matches the duration the player shows; 30 gives 00:30 for d.mp4
		// below.
		cloud.putFile(ALICE, "/SPACE/CLOUD/b.mp4", VideoDevice.mp4(65, 640, 360), 2000000000000L);
		cloud.putFile(ALICE, "/SPACE/CLOUD/d.mp4", VideoDevice.mp4(30, 640, 360), 1000000000000L);
		cloud.putFile(ALICE, "/SPACE/CLOUD/trip/a.mp4", VideoDevice.mp4(5, 640, 360), 1500000000000L);
		VideoDevice.install();
	}

	@After
	public void stop() {
		close();
		Cloud.stop();
	}

	/** Taps a video in the list; returns the player once it plays. */
	private VideoPlayerActivity play(BaseListActivity list, String name) {
		tap(list, name);
		// The tap only records the start, so the player is built by Robolectric from the intent it
		// started.
		player = Robolectric.buildActivity(VideoPlayerActivity.class, Host.nextIntent()).setup();
		VideoPlayerActivity p = player.get();
		Host.waitFor(() -> p.mMediaPlayer != null && p.mMediaPlayer.isPlaying());
		return p;
	}

	private void close() {
		if (player != null) {
			player.pause().stop().destroy();
			player = null;
			Host.settle(300);
		}
	}

	/**
	 * The video quality goes into the default preferences file and the mobile-data switch into the
	 * app's own file; both writes use commit, so they are done before the next play.
	 */
	private static void quality(String q, boolean cellular) {
		Host.app().getSharedPreferences("com.obmemex.android.uhub_preferences", 0).edit().putString("setting_video_quality", q).commit();
		Host.app().getSharedPreferences("com.obmemex.android.uhub", 0).edit().putBoolean("Enable_Cellular_Data", cellular).commit();
	}

	private static String format(VideoPlayerActivity p) {
		String url = VideoDevice.stream(p.mMediaPlayer);
		// Takes the text between format= and the next &, so ?format=AOS_P_WIFI&a=1 gives
		// AOS_P_WIFI; the URL must carry another parameter after format.
		return url.substring(url.indexOf("format=") + 7, url.indexOf('&', url.indexOf("format=")));
	}

	@Test
	public void theStreamFollowsTheQualitySettingAndTheNetwork() {
		BaseListActivity list = page(movies(null));
		VideoDevice.network(true);
		assertEquals("AOS_P_WIFI", format(play(list, "b")));
		close();
		quality("2", false);
		assertEquals("AOS_P", format(play(list, "b")));
		close();
		VideoDevice.network(false);
		quality("0", true);
		assertEquals("AOS_P", format(play(list, "b")));
		close();
		quality("1", true);
		assertEquals("AOS_P_WIFI", format(play(list, "b")));
		close();
		// mobile data not allowed: a warning, and no player
		quality("0", false);
		tap(list, "b");
		assertEquals(list.getString(R.string.message_cellular_warning_title),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
	}

	@Test
	public void aVideoGoneFromTheServerShowsTheErrorAndOkClosesThePlayer() throws Exception {
		VideoDevice.network(true);
		BaseListActivity list = page(movies(null));
		// b.mp4 is deleted on the server after the list has loaded, so the list still shows it
		// when tapped.
		VideoTest.call("alice", "alice123", "act", "deleteitem", "path", "/SPACE/CLOUD/b.mp4");
		tap(list, "b");
		player = Robolectric.buildActivity(VideoPlayerActivity.class, Host.nextIntent()).setup();
		AlertDialog error = (AlertDialog) Host.dialog();
		assertEquals(list.getString(R.string.video_error_title), shadowOf(error).getTitle().toString());
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.frame();
		assertTrue(player.get().isFinishing());
	}

	@Test
	public void nextAndPreviousSkipFoldersAndWrapAround() {
		VideoDevice.network(true);
		BaseListActivity root = page(movies("folder"));
		VideoPlayerActivity p = play(root, "b");
		// In folder view, next skips the trip folder and goes from b to d, then wraps back to b.
		p.findViewById(R.id.next).performClick();
		Host.waitFor(() -> p.mMediaPlayer != null && p.mMediaPlayer.isPlaying() && VideoDevice.stream(p.mMediaPlayer).contains("d.mp4"));
		p.findViewById(R.id.next).performClick();
		Host.waitFor(() -> p.mMediaPlayer != null && p.mMediaPlayer.isPlaying() && VideoDevice.stream(p.mMediaPlayer).contains("b.mp4"));
		// one tap on previous restarts the video, a second within a second goes back (wrapping to d)
		p.findViewById(R.id.ff).performClick();
		Host.frame();
		p.findViewById(R.id.pre).performClick();
		Host.frame();
		assertTrue(p.mMediaPlayer.getCurrentPosition() < 1000);
		p.findViewById(R.id.pre).performClick();
		Host.waitFor(() -> p.mMediaPlayer != null && p.mMediaPlayer.isPlaying() && VideoDevice.stream(p.mMediaPlayer).contains("d.mp4"));
		assertEquals("00:30", ((TextView) p.findViewById(R.id.duration)).getText().toString());
	}

	@Test
	public void thePositionIsRememberedForTheNextPlay() {
		VideoDevice.network(true);
		BaseListActivity list = page(movies(null));
		VideoPlayerActivity p = play(list, "b");
		// Four fast-forward taps must move at least 20000 ms into b.mp4.
		for (int i = 0; i < 4; i++) {
			p.findViewById(R.id.ff).performClick();
			Host.frame();
		}
		int at = p.mMediaPlayer.getCurrentPosition();
		assertTrue(at >= 20000);
		close();
		VideoPlayerActivity again = play(list, "b");
		// Replaying the same video resumes at the saved position or later.
		assertTrue(again.mMediaPlayer.getCurrentPosition() >= at);
		close();
		// another video starts from its beginning
		assertTrue(play(list, "d").mMediaPlayer.getCurrentPosition() < 1000);
	}
}
