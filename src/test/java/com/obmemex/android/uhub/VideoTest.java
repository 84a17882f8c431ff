package com.obmemex.android.uhub;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obmemex.android.uhub.host.Cloud;
import com.obmemex.android.uhub.host.Host;
import com.obmemex.android.uhub.host.VideoDevice;

import java.util.ArrayList;
import java.util.List;

import localcloud.LocalCloudServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

	@After
	public void stop() {
		Cloud.stop();
	}

	static List<String> rows(Activity page) {
		ListView list = (ListView) page.findViewById(android.R.id.list);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View name = list.getChildAt(i).findViewById(R.id.name);
			View folder = list.getChildAt(i).findViewById(R.id.folder_name);
			out.add((name != null && name.isShown() ? ((TextView) name).getText() : folder != null ? ((TextView) folder).getText() : "?") + "");
		}
		return out;
	}

	@Test
	public void browse() throws Exception {
		LocalCloudServer cloud = Cloud.start();
		cloud.putFile("alice@mail.example", "/SPACE/CLOUD/b.mp4", VideoDevice.mp4(65, 640, 360), 2000000000000L);
		cloud.putFile("alice@mail.example", "/SPACE/CLOUD/trip/a.mp4", VideoDevice.mp4(5, 640, 360), 1000000000000L);
		DashBoardTabsActivity home = Host.signedIn("alice", "alice123");
		VideoTabsActivity tabs = Host.section(home, R.string.movie);
		Host.settle(3000);
		VideoDevice.install();
		VideoDevice.network(true);
		ListView list = (ListView) tabs.getCurrentActivityInstanceByTab(1).findViewById(android.R.id.list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		VideoPlayerActivity player = Host.next();
		Host.settle(3000);
		System.out.println("PLAYER " + player.mMediaPlayer.isPlaying() + " " + player.mMediaPlayer.getCurrentPosition() + " " + org.robolectric.Shadows.shadowOf(player.mMediaPlayer).getDataSource().hashCode()+ " " + ((TextView) player.findViewById(R.id.duration)).getText()+ " " + org.robolectric.shadows.ShadowDialog.getLatestDialog());
		for (int t = 0; t < 3; t++) {
			Activity page = tabs.getCurrentActivityInstanceByTab(t);
			System.out.println("TAB " + t + " " + page + " " + rows(page));
		}
	}
}
