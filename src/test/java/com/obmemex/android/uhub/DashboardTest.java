package com.obmemex.android.uhub;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.obmemex.android.uhub.host.Cloud;
import com.obmemex.android.uhub.host.Host;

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
	public void autoLoginShowsTheGreetingAndCounts() throws Exception {
		LocalCloudServer cloud = Cloud.start();
		cloud.putFile("alice@mail.example", "/SPACE/CLOUD/a.jpg", new byte[] {1});
		DashBoardTabsActivity home = Host.signedIn("alice", "alice123");
		Activity dashboard = Host.page(home, DashboardActivity.class);
		TextView hello = (TextView) dashboard.findViewById(R.id.dashboard_username);
		Host.waitFor(() -> hello.getText().length() > 0);
		assertEquals(home.getString(R.string.hello_db) + "Alice", hello.getText().toString());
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
