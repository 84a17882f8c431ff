/*
 * Covers the local upload pickers reached from Gallery, then Upload. Device files are seeded into
 * a media store with fixed timestamps, and newer files are listed first. The picker helper signs
 * in, opens the chooser dialog and returns the picker page. The cells helper finds the grid or
 * list the current tab shows and waits for its row count. Each test ticks items across tabs and
 * checks that the count label follows. It then checks that Next starts FileUploadInfoActivity with
 * target /SPACE/CLOUD and the ticked paths.
 */
package com.obmemex.android.uhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.obmemex.android.uhub.host.Cloud;
import com.obmemex.android.uhub.host.Host;
import com.obmemex.android.uhub.host.MediaStoreRows;
import com.obmemex.android.uhub.host.Photos;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalPickTest {

	/**
	 * Each test starts the cloud itself, so only stopping it is shared.
	 */
	@After
	public void stop() {
		Cloud.stop();
	}

	/** Gallery > Upload > the picker row labelled label. */
	private static <T extends Activity> T picker(int label) {
		GalleryTabActivity gallery = Host.section(Host.signedIn("alice", "alice123"), R.string.gallery);
		Host.menu(gallery, R.id.menu_upload);
		Host.waitFor(() -> Host.dialog().findViewById(R.id.sortbylist) != null);
		// The dialog's list is laid out so its rows exist as views and can be clicked by label.
		ListView rows = (ListView) Host.dialog().findViewById(R.id.sortbylist);
		Photos.layout(rows);
		Photos.cell(rows, gallery.getString(label)).performClick();
		return Host.next();
	}

	/**
	 * Searches the page's whole view tree for the first shown AbsListView; the get() throws if
	 * none is shown. It waits until the adapter has exactly n rows, then lays the list out so
	 * getChildAt can reach them.
	 */
	private static AbsListView cells(Activity page, int n) {
		AbsListView grid = (AbsListView) Photos.views(page.getWindow().getDecorView()).stream()
				.filter(v -> v instanceof AbsListView && v.isShown()).findFirst().get();
		Host.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == n);
		Photos.layout(grid);
		return grid;
	}

	@Test
	public void pickPhotosAndVideosToUpload() throws Exception {
		Cloud.start();
		MediaStoreRows.install();
		// Timestamps fall from a to song, so the image picker's All tab lists a.jpg, b.jpg,
		// clip.mp4 in that order, and the mp3 is left out.
		File a = MediaStoreRows.put("DCIM/Camera/a.jpg", Photos.jpeg(40, 30, 0x3366cc), 1600000300000L);
		File b = MediaStoreRows.put("DCIM/Camera/b.jpg", Photos.jpeg(40, 30, 0x66cc33), 1600000200000L);
		File clip = MediaStoreRows.put("Movies/clip.mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'}, 1600000100000L);
		MediaStoreRows.put("Music/song.mp3", new byte[] {1, 2, 3}, 1600000000000L);
		LocalImageTabActivity pick = picker(R.string.upload_media);
		TextView count = (TextView) pick.findViewById(R.id.selected_items);
		// Next with nothing ticked only warns
		pick.findViewById(R.id.netvigationNext).performClick();
		assertEquals(pick.getString(R.string.allfilesactivity_toast1), Host.toast());
		// All: newest first; tick a.jpg and the clip
		AbsListView all = cells(pick.getCurrentActivityInstance(), 3);
		// Child 0 is a.jpg and child 2 is clip.mp4, giving a count of 2.
		all.getChildAt(0).findViewById(R.id.image_selected).performClick();
		all.getChildAt(2).findViewById(R.id.image_selected).performClick();
		assertEquals(String.format(pick.getString(R.string.selected_items), 2), count.getText().toString());
		// Albums: Camera holds two, one of them ticked; tick b.jpg there
		Photos.tab(pick, R.string.upload_album);
		// Two albums are expected, and Camera holds a.jpg and b.jpg.
		AbsListView albums = cells(pick.getCurrentActivityInstance(), 2);
		Photos.cell(albums, "Camera").findViewById(R.id.linearlayout).performClick();
		Host.frame();
		AbsListView inCamera = cells(pick.getCurrentActivityInstance(), 2);
		// Inside Camera, newest first, child 1 is b.jpg; a.jpg stays ticked from the All tab, so
		// the count becomes 3.
		inCamera.getChildAt(1).findViewById(R.id.image_selected).performClick();
		assertEquals(String.format(pick.getString(R.string.selected_items), 3), count.getText().toString());
		pick.findViewById(R.id.netvigationNext).performClick();
		Intent upload = Host.nextIntent();
		assertEquals(FileUploadInfoActivity.class.getName(), upload.getComponent().getClassName());
		assertEquals("/SPACE/CLOUD", upload.getStringExtra("path"));
		ArrayList<String> files = upload.getStringArrayListExtra("com.obmemex.android.selectedfiles");
		// Order is not checked, only that all three ticked paths are there and nothing else.
		assertTrue(files.containsAll(Arrays.asList(a.getPath(), b.getPath(), clip.getPath())));
		assertEquals(3, files.size());
	}

	@Test
	public void reviewAndClearTheSelection() throws Exception {
		Cloud.start();
		MediaStoreRows.install();
		for (int i = 0; i < 3; i++) {
			// Three photos, one second apart, all in Camera.
			MediaStoreRows.put("DCIM/Camera/p" + i + ".jpg", Photos.jpeg(40, 30, 0x3366cc), 1600000000000L + i * 1000);
		}
		LocalImageTabActivity pick = picker(R.string.upload_media);
		TextView count = (TextView) pick.findViewById(R.id.selected_items);
		cells(pick.getCurrentActivityInstance(), 3);
		pick.findViewById(R.id.cb_selected_all).performClick();
		assertEquals(String.format(pick.getString(R.string.selected_items), 3), count.getText().toString());
		Photos.tab(pick, R.string.upload_selected);
		Activity selected = pick.getCurrentActivityInstance();
		AbsListView rows = cells(selected, 3);
		// untick one row
		rows.getChildAt(1).findViewById(R.id.ll_image).performClick();
		cells(selected, 2);
		assertEquals(String.format(pick.getString(R.string.selected_items), 2), count.getText().toString());
		// clear all: cancel keeps the selection, confirm empties it
		selected.findViewById(R.id.btn_del).performClick();
		Host.dialog().findViewById(R.id.decline).performClick();
		// Declining the clear dialog leaves both remaining items in pick.selectedItems.
		assertEquals(2, pick.selectedItems.size());
		selected.findViewById(R.id.btn_del).performClick();
		Host.dialog().findViewById(R.id.accept).performClick();
		// After confirming, the Selected tab shows no rows and the count reads 0.
		cells(selected, 0);
		assertEquals(String.format(pick.getString(R.string.selected_items), 0), count.getText().toString());
	}

	@Test
	public void pickMusicToUpload() throws Exception {
		Cloud.start();
		MediaStoreRows.install();
		// Three tracks in two places, one at the storage root and two in Music/Pop; the jpg is
		// left out of the music picker.
		File one = MediaStoreRows.put("Music/Pop/one.mp3", new byte[] {1, 2, 3}, 1600000000000L);
		MediaStoreRows.put("Music/Pop/two.mp3", new byte[] {1, 2, 3}, 1600000000000L);
		File tone = MediaStoreRows.put("tone.mp3", new byte[] {1, 2, 3}, 1600000000000L);
		MediaStoreRows.put("DCIM/a.jpg", Photos.jpeg(40, 30, 0x3366cc), 1600000000000L);
		LocalAudioTabActivity pick = picker(R.string.upload_music);
		TextView count = (TextView) pick.findViewById(R.id.selected_items);
		pick.findViewById(R.id.netvigationNext).performClick();
		assertEquals(pick.getString(R.string.allfilesactivity_toast1), Host.toast());
		// All: every track; tick one
		ListView all = (ListView) cells(pick.getCurrentActivityInstance(), 3);
		Photos.tap(all, Photos.position(all, "tone.mp3"));
		Host.waitFor(() -> String.format(pick.getString(R.string.selected_items), 1).equals(count.getText().toString()));
		// Folders: the folders holding tracks (not the storage root itself); tick one more inside
		Photos.tab(pick, R.string.upload_folder);
		// Only Pop is listed: Music holds no tracks directly, and the root is not listed.
		ListView folders = (ListView) cells(pick.getCurrentActivityInstance(), 1);
		Photos.tap(folders, Photos.position(folders, "Pop"));
		ListView pop = (ListView) cells(pick.getCurrentActivityInstance(), 2);
		Photos.tap(pop, Photos.position(pop, "one.mp3"));
		Host.waitFor(() -> String.format(pick.getString(R.string.selected_items), 2).equals(count.getText().toString()));
		pick.findViewById(R.id.netvigationNext).performClick();
		Intent upload = Host.nextIntent();
		assertEquals(FileUploadInfoActivity.class.getName(), upload.getComponent().getClassName());
		// The list is checked in full, with no extra entries, and in the order the tracks were
		// ticked: tone first, then one.
		assertEquals(Arrays.asList(tone.getPath(), one.getPath()), upload.getStringArrayListExtra("com.obmemex.android.selectedfiles"));
	}
}
