package com.obmemex.android.uhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.obmemex.android.uhub.host.Cloud;
import com.obmemex.android.uhub.host.Host;
import com.obmemex.android.uhub.host.Photos;

import localcloud.LocalCloudServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	private static final byte[] JPG = {(byte) 0xff, (byte) 0xd8, 1, 2};

	@After
	public void stop() {
		Cloud.stop();
	}

	private static GridView grid(android.app.Activity page, int n) {
		GridView grid = (GridView) page.findViewById(android.R.id.list);
		Host.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == n);
		return grid;
	}

	@Test
	public void ownedPhotosPageByFifty() throws Exception {
		LocalCloudServer cloud = Cloud.start();
		for (int i = 0; i < 53; i++) {
			cloud.putFile("alice@mail.example", "/SPACE/CLOUD/p" + i + ".jpg", JPG, 1600000000000L + i * 60000L);
		}
		cloud.putFile("alice@mail.example", "/SPACE/CLOUD/notes.txt", JPG);
		GalleryTabActivity gallery = Host.section(Host.signedIn("alice", "alice123"), R.string.gallery);
		GalleryAllPhotos owned = Host.page(gallery, GalleryAllPhotos.class);
		GridView grid = grid(owned, 50);
		assertEquals("p52.jpg", ((com.obmemex.android.uhub.model.Item) grid.getAdapter().getItem(0)).name);
		View more = owned.findViewById(R.id.status_bar);
		Host.waitFor(() -> more.isShown());
		assertEquals(String.format(owned.getString(R.string.txt_more_item), 3),
				((TextView) more.findViewById(R.id.text_status)).getText().toString());
		more.performClick();
		grid(owned, 53);
		Host.waitFor(() -> !more.isShown());
	}

	@Test
	public void photosOthersShare() throws Exception {
		LocalCloudServer cloud = Cloud.start();
		cloud.putFile("alice@mail.example", "/SPACE/CLOUD/mine.jpg", JPG);
		cloud.putFile("bob@mail.example", "/SPACE/CLOUD/trip/beach.jpg", JPG);
		cloud.putFile("bob@mail.example", "/SPACE/CLOUD/trip/sea.png", JPG);
		Photos.share("bob", "/SPACE/CLOUD/trip", "alice", "R");
		GalleryTabActivity gallery = Host.section(Host.signedIn("alice", "alice123"), R.string.gallery);
		Photos.tab(gallery, R.string.txt_gallery_shared);
		GallerySharedActivity shared = Host.page(gallery, GallerySharedActivity.class);
		android.widget.AbsListView sharers = (android.widget.AbsListView) shared.findViewById(android.R.id.list);
		Host.waitFor(() -> sharers.getAdapter() != null && sharers.getAdapter().getCount() == 1);
		Photos.tap(sharers, 0);
		Host.settle(300);
		GalleryAllPhotos photos = Host.page(shared.getParent(), GalleryAllPhotos.class);
		grid(photos, 2);
	}
}
