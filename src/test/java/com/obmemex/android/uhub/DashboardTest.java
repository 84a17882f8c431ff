/*
 * Robolectric tests of the dashboard shown after sign-in: the greeting, the pending request count,
 * the media counts and the badges the ring draws, plus Back, log out, help and the ring's links to
 * each section. Every test starts its own LocalCloudServer, and the shared @After stops it. badge
 * reads a ring icon's count by drawing that icon on a Canvas that records text instead of painting
 * it. It reaches the ring's icons and their labels by reflection.
 */
package com.obmemex.android.uhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import com.obmemex.android.uhub.host.Cloud;
import com.obmemex.android.uhub.host.Files;
import com.obmemex.android.uhub.host.Host;
import com.obmemex.android.uhub.model.UserMetaData;
import com.obmemex.android.uhub.service.BackgroundDownloadService;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.view.ViewFlow;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import localcloud.LocalCloudServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

	@After
	public void stop() {
		Cloud.stop();
	}

	@Test
	public void autoLoginShowsTheGreetingCountsAndShareRequests() throws Exception {
		LocalCloudServer cloud = Cloud.start();
		// Two images (one in a subfolder), one audio, one video and one text file. The counts
		// below are therefore 2, 1 and 1, and All files shows all 5 files.
		cloud.putFile("alice@mail.example", "/SPACE/CLOUD/a.jpg", new byte[] {1});
		cloud.putFile("alice@mail.example", "/SPACE/CLOUD/b/c.jpg", new byte[] {1});
		cloud.putFile("alice@mail.example", "/SPACE/CLOUD/d.mp3", new byte[] {1});
		cloud.putFile("alice@mail.example", "/SPACE/CLOUD/e.mp4", new byte[] {1});
		cloud.putFile("alice@mail.example", "/SPACE/CLOUD/f.txt", new byte[] {1});
		cloud.putFile("bob@mail.example", "/SPACE/CLOUD/trip", null);
		// An invitation not yet answered, which is the 1 shown in the message badge.
		cloud.invite("bob@mail.example", "/SPACE/CLOUD/trip", "alice@mail.example", "R");
		DashBoardTabsActivity home = Host.signedIn("alice", "alice123");
		Activity dashboard = Host.page(home, DashboardActivity.class);
		TextView hello = (TextView) dashboard.findViewById(R.id.dashboard_username);
		TextView requests = (TextView) dashboard.findViewById(R.id.dashboard_message);
		// The greeting is filled in only once the account data arrives.
		Host.waitFor(() -> hello.getText().length() > 0);
		assertEquals(home.getString(R.string.hello_db) + "Alice", hello.getText().toString());
		assertEquals("1", requests.getText().toString());
		assertEquals(View.VISIBLE, requests.getVisibility());
		// SpaceService keeps the counts in its singleton.
		UserMetaData counts = SpaceService.getInstance().userMetaData;
		assertEquals(2, counts.noofimage);
		assertEquals(1, counts.noofaudio);
		assertEquals(1, counts.noofvideo);
		View ring = dashboard.findViewById(R.id.db);
		assertEquals("[2]", badge(ring, home.getString(R.string.gallery)));
		// Folder b does not add to the count, so the badge shows the 5 files.
		assertEquals("[5]", badge(ring, home.getString(R.string.all_files)));
	}

	/** The count the ring draws on the icon labelled label. */
	private static String badge(View ring, String label) throws Exception {
		List<String> drawn = new ArrayList<>();
		// createBitmap needs the ring laid out with a nonzero size. drawText is overridden to
		// collect strings, so the list's toString gives text such as [2].
		Canvas canvas = new Canvas(Bitmap.createBitmap(ring.getWidth(), ring.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn.add(text);
			}
		};
		// icons and text are read by reflection. draw is called only on the icon whose label
		// matches, and setAccessible lets the call reach an icon class that is not public.
		for (Object icon : (Object[]) Host.field(ring, "icons")) {
			if (label.equals(Host.field(icon, "text"))) {
				Method draw = icon.getClass().getMethod("draw", Canvas.class);
				draw.setAccessible(true);
				draw.invoke(icon, canvas);
			}
		}
		return drawn.toString();
	}

	@Test
	public void backAsksThenExits() {
		Cloud.start();
		DashBoardTabsActivity home = Host.signedIn("alice", "alice123");
		// Back asks first: decline keeps the activity running, and accept finishes it.
		Host.back(home);
		Host.dialog().findViewById(R.id.decline).performClick();
		assertFalse(home.isFinishing());
		Host.back(home);
		Host.dialog().findViewById(R.id.accept).performClick();
		assertTrue(home.isFinishing());
		List<String> stopped = new ArrayList<>();
		// Drains every stop request, so both background services can be checked whatever their
		// order.
		for (Intent i; (i = shadowOf(Host.app()).getNextStoppedService()) != null;) {
			stopped.add(i.getComponent().getClassName());
		}
		assertTrue(stopped.contains(BackgroundDownloadService.class.getName()));
		assertTrue(stopped.contains(BackgroundUploadInfoService.class.getName()));
	}

	@Test
	public void logOutReturnsToLoginWithThePasswordCleared() {
		Cloud.start();
		DashBoardTabsActivity home = Host.signedIn("alice", "alice123");
		Host.menu(home, 3);
		Host.dialog().findViewById(R.id.accept).performClick();
		// Logging out first returns to the home activity, then starts the login screen.
		assertSame(home, Host.next());
		assertTrue(Host.next() instanceof LoginActivity);
		SharedPreferences sp = Host.app().getSharedPreferences("com.obmemex.android.uhub", 0);
		// The password is cleared to an empty string, while the user name stays for the next
		// sign-in.
		assertEquals("", sp.getString("password", null));
		assertEquals("alice", sp.getString("username", null));
	}

	@Test
	public void logOutFromAnInfoScreen() throws Exception {
		Cloud.start().putFile("alice@mail.example", "/SPACE/CLOUD/b.txt", new byte[] {1});
		DashBoardTabsActivity home = Host.signedIn("alice", "alice123");
		SpaceFilesTabActivity tab = Host.section(home, R.string.all_files);
		Files.longPress(Files.top(tab), "b.txt", tab.getString(R.string.spacefiles_info));
		FileInfoActivity info = Host.next();
		// From an info screen the same path unwinds to home before the login screen.
		Host.menu(info, 3);
		Host.dialog().findViewById(R.id.accept).performClick();
		assertSame(home, Host.next());
		assertTrue(Host.next() instanceof LoginActivity);
		assertEquals("", Host.app().getSharedPreferences("com.obmemex.android.uhub", 0).getString("password", null));
	}

	@Test
	public void helpShowsTheTipsAgain() {
		Cloud.start();
		DashBoardTabsActivity home = Host.signedIn("alice", "alice123");
		Host.menu(home, R.string.help);
		OverflowActivity help = Host.next();
		assertTrue(help.isHelp());
		ViewFlow flow = (ViewFlow) help.findViewById(R.id.viewflow);
		// Jumps to the last tip page, whose login button closes help.
		flow.setSelection(flow.getViewsCount() - 1);
		Host.frame();
		flow.getSelectedView().findViewById(R.id.overflow_login_btn).performClick();
		assertTrue(help.isFinishing());
	}

	@Test
	public void theRingOpensEachSection() throws Exception {
		Cloud.start();
		DashBoardTabsActivity home = Host.signedIn("alice", "alice123");
		assertEquals(VideoTabsActivity.class, Host.section(home, R.string.movie).getClass());
		assertEquals(MusicTabsActivity.class, Host.section(home, R.string.jukebox).getClass());
		assertEquals(GalleryTabActivity.class, Host.section(home, R.string.gallery).getClass());
		assertEquals(SpaceFilesTabActivity.class, Host.section(home, R.string.all_files).getClass());
	}
}
