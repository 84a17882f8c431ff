/*
 * Robolectric tests of the rules behind the gallery's photo jobs: grouping by shooting day and
 * month, what an RW share allows in the grid and the viewer, the free-space limit on an upload
 * selection, the folder viewer, retrying a failed load, and falling back from a folder that is
 * gone. Each test starts a local cloud server and seeds it with files and shares. It then either
 * queries the photo API directly or drives the app's activities through the Host and Photos
 * helpers, and checks the result on the widgets or on the server.
 */
package com.obmemex.android.uhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.obmemex.android.uhub.host.Cloud;
import com.obmemex.android.uhub.host.Host;
import com.obmemex.android.uhub.host.MediaStoreRows;
import com.obmemex.android.uhub.host.Photos;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import localcloud.LocalCloudServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the photo jobs rest on: grouping by date, access levels, upload selection limits. */
@RunWith(RobolectricTestRunner.class)
public class GalleryRulesTest {

	/**
	 * Runs after every test, even a failing one, so the server each test starts with Cloud.start
	 * is always stopped again.
	 */
	@After
	public void stop() {
		Cloud.stop();
	}

	/**
	 * Collects the text of every element named tag, in document order, joined by commas; for
	 * example "<n>a</n><n>b</n>" with tag n gives "a,b", and no match gives "".
	 */
	private static String all(String xml, String tag) {
		StringBuilder b = new StringBuilder();
		// The capture stops at the first '<', so an element whose text holds child elements does
		// not match.
		Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(xml);
		while (m.find()) {
			// A comma goes before every value except the first, so the result never starts or ends
			// with one.
			b.append(b.length() == 0 ? "" : ",").append(m.group(1));
		}
		return b.toString();
	}

	@Test
	public void photosAreGroupedByShootingDayAndMonth() throws Exception {
		LocalCloudServer cloud = Cloud.start();
		// t is noon on one day in the local zone, so adding an hour keeps a file on that day, and
		// the day offsets below land on whole days.
		long day = 24L * 3600 * 1000, t = LocalDate.of(2024, 3, 5).atTime(12, 0)
				.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		// a.jpg and b.jpg share t's day, c.jpg is two days later, and d.png is forty days later,
		// which puts it in the next month; e.txt is not an image and must appear in no group.
		cloud.putFile("alice@mail.example", "/SPACE/CLOUD/a.jpg", Photos.jpeg(8, 8, 0), t);
		cloud.putFile("alice@mail.example", "/SPACE/CLOUD/x/b.jpg", Photos.jpeg(8, 8, 0), t + 3600 * 1000);
		cloud.putFile("alice@mail.example", "/SPACE/CLOUD/c.jpg", Photos.jpeg(8, 8, 0), t + 2 * day);
		cloud.putFile("alice@mail.example", "/SPACE/CLOUD/d.png", Photos.jpeg(8, 8, 0), t + 40 * day);
		cloud.putFile("alice@mail.example", "/SPACE/CLOUD/e.txt", new byte[] {1}, t);
		// The array ends with the key "groupby", so the first value concat appends is its value,
		// and any further pairs follow it.
		String[] q = {"act", "imagelist", "parentpath", "/SPACE/CLOUD", "start", "0", "count", "0", "orderdir", "D", "groupby"};
		String days = Photos.api("alice@mail.example", "alice123", concat(q, "shooting"));
		// Groups come newest first because orderdir is D: the day 40 days on, then the day 2 days
		// on, then t's day.
		assertEquals("20240414,20240307,20240305", all(days, "shootingdate"));
		// the page's count, then each day's
		assertEquals("3,1,1,2", all(days, "count"));
		String months = Photos.api("alice@mail.example", "alice123", concat(q, "shootingmonth"));
		assertEquals("20240414,20240307", all(months, "shootingdate"));
		// Two month groups: the later month holds only d.png (1), the earlier one holds a, b and c
		// (3).
		assertEquals("2,1,3", all(months, "count"));
		String oneDay = Photos.api("alice@mail.example", "alice123", concat(q, "shooting", "date", "20240305"));
		// b.jpg sits in subfolder x, so one day's list also reaches into subfolders; it comes
		// first because it is an hour newer than a.jpg.
		assertEquals("b.jpg,a.jpg", all(oneDay, "name"));
		// The day between t and t plus two days has no photos, so its total is 0.
		assertEquals("0", all(Photos.api("alice@mail.example", "alice123", concat(q, "shooting", "date", "20240306")), "total"));
	}

	/**
	 * Returns a new array of a's elements followed by b's; neither input is changed.
	 */
	private static String[] concat(String[] a, String... b) {
		String[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	@Test
	public void readWriteShareDeletesFromTheGridButNotTheViewer() throws Exception {
		LocalCloudServer cloud = Cloud.start();
		cloud.putFile("bob@mail.example", "/SPACE/CLOUD/trip/b.jpg", Photos.jpeg(40, 30, 0xcc6633));
		// An RW share of the folder gives the receiving user write access to b.jpg.
		cloud.share("bob@mail.example", "/SPACE/CLOUD/trip", "alice@mail.example", "RW");
		GalleryTabActivity gallery = Host.section(Host.signedIn("alice", "alice123"), R.string.gallery);
		Photos.tab(gallery, R.string.txt_gallery_all);
		GridView grid = (GridView) gallery.getCurrentActivityInstance().findViewById(android.R.id.list);
		// The grid loads asynchronously, so the test waits for exactly the shared photo before
		// long-pressing it.
		Host.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
		Photos.longPress(grid, 0);
		assertTrue(Photos.rows().contains(gallery.getString(R.string.spacefiles_delete)));
		// a link share is offered for own photos only
		assertFalse(Photos.rows().contains(gallery.getString(R.string.txt_folder_info_share_url)));
		// The context menu must be closed before the tap, or the tap would not reach the grid.
		Host.dialog().dismiss();
		Photos.tap(grid, 0);
		ImageViewerActivity viewer = Host.next();
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.container);
		Host.waitFor(() -> pager.getAdapter() != null);
		Photos.layout(pager);
		// A touch on the pager shows the control panel; the delete button is looked for only once
		// the panel is shown.
		Photos.touch(pager, 300, 600, 0);
		Host.waitFor(() -> viewer.findViewById(R.id.panel).isShown());
		assertFalse(viewer.findViewById(R.id.imageviewdelete).isShown());
	}

	@Test
	public void aSelectionBeyondTheFreeSpaceIsRefused() throws Exception {
		Cloud.start();
		MediaStoreRows.install();
		// Two 600 KB files: each fits under the 1 MB limit the test comment names, but 1200 KB
		// together does not.
		byte[] big = new byte[600 * 1024];
		big[0] = 1;
		MediaStoreRows.put("DCIM/a.jpg", big, 1600000000000L);
		MediaStoreRows.put("DCIM/b.jpg", big, 1600000001000L);
		GalleryTabActivity gallery = Host.section(Host.signedIn("carol", "carol123"), R.string.gallery);
		Host.menu(gallery, R.id.menu_upload);
		Host.waitFor(() -> Host.dialog().findViewById(R.id.sortbylist) != null);
		// The upload menu opens a dialog list; the row found by the upload_media label starts the
		// local picker.
		Photos.cell((AbsListView) Host.dialog().findViewById(R.id.sortbylist), gallery.getString(R.string.upload_media)).performClick();
		LocalImageTabActivity pick = Host.next();
		AbsListView cells = (AbsListView) pick.getCurrentActivityInstance().findViewById(R.id.gridView);
		Host.waitFor(() -> cells.getAdapter() != null && cells.getAdapter().getCount() == 2);
		Photos.layout(cells);
		// one photo fits in carol's 1 MB, both do not
		cells.getChildAt(0).findViewById(R.id.image_selected).performClick();
		TextView count = (TextView) pick.findViewById(R.id.selected_items);
		assertEquals(String.format(pick.getString(R.string.selected_items), 1), count.getText().toString());
		cells.getChildAt(1).findViewById(R.id.image_selected).performClick();
		// Only the first 10 characters of the too-big message are compared, so the text formatted
		// into the rest of the message does not matter.
		assertTrue(((TextView) Host.dialog().findViewById(R.id.txtMessage)).getText().toString()
				.startsWith(pick.getString(R.string.text_file_totalsize_too_big).substring(0, 10)));
		// The refused second pick leaves the counter at one.
		assertEquals(String.format(pick.getString(R.string.selected_items), 1), count.getText().toString());
	}

	@Test
	public void theFolderViewerPagesThroughPhotosOnly() throws Exception {
		LocalCloudServer cloud = Cloud.start();
		// Null content creates a folder rather than a file.
		cloud.putFile("alice@mail.example", "/SPACE/CLOUD/sub", null);
		cloud.putFile("alice@mail.example", "/SPACE/CLOUD/a.jpg", Photos.jpeg(40, 30, 0x3366cc));
		cloud.putFile("alice@mail.example", "/SPACE/CLOUD/b.jpg", Photos.jpeg(40, 30, 0x3366cc));
		GalleryTabActivity gallery = GalleryTest.view(Host.section(Host.signedIn("alice", "alice123"), R.string.gallery),
				R.string.txt_sortby_Folder);
		ListView rows = (ListView) gallery.getCurrentActivityInstance().findViewById(android.R.id.list);
		// Four rows: the share row, sub and the two photos.
		Host.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 4);
		Photos.tap(rows, Photos.position(rows, "b.jpg"));
		ImageViewerActivity viewer = Host.next();
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.container);
		Host.waitFor(() -> pager.getAdapter() != null);
		// b.jpg among the two photos; no pages for the share root or the sub folder
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		// deleted there, it leaves the folder's list too
		Photos.layout(pager);
		Photos.touch(pager, 300, 600, 0);
		viewer.findViewById(R.id.imageviewdelete).performClick();
		((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> !cloud.exists("alice@mail.example", "/SPACE/CLOUD/b.jpg"));
		viewer.findViewById(R.id.imageviewbackbar).performClick();
		// Hands the viewer's result back to the gallery, which is what makes the folder list drop
		// b.jpg.
		Host.result(viewer, gallery);
		assertEquals(3, rows.getAdapter().getCount());
		assertTrue(cloud.exists("alice@mail.example", "/SPACE/CLOUD/sub"));
	}

	@Test
	public void aFailedLoadIsRetriedFromTheStatusBar() throws Exception {
		// Sign-in happens while the server is up; it is then stopped so that only the gallery's
		// first load fails.
		Cloud.start();
		DashBoardTabsActivity home = Host.signedIn("alice", "alice123");
		Cloud.stop();
		GalleryTabActivity gallery = Host.section(home, R.string.gallery);
		GalleryAllPhotos owned = (GalleryAllPhotos) gallery.getCurrentActivityInstance();
		TextView status = (TextView) owned.findViewById(R.id.text_status);
		// The failed load turns the status bar into a retry prompt.
		Host.waitFor(() -> status.isShown() && status.getText().toString().equals(owned.getString(R.string.photo_load_retry)));
		LocalCloudServer cloud = Cloud.start();
		cloud.putFile("alice@mail.example", "/SPACE/CLOUD/a.jpg", Photos.jpeg(40, 30, 0x3366cc));
		// Clicking the status bar loads again, now from the restarted server holding one photo.
		owned.findViewById(R.id.status_bar).performClick();
		GridView grid = (GridView) owned.findViewById(android.R.id.list);
		Host.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1);
	}

	@Test
	public void aRememberedFolderThatIsGoneFallsBackToTheRoot() throws Exception {
		LocalCloudServer cloud = Cloud.start();
		cloud.putFile("alice@mail.example", "/SPACE/CLOUD/Album/a.jpg", Photos.jpeg(40, 30, 0x3366cc));
		DashBoardTabsActivity home = Host.signedIn("alice", "alice123");
		GalleryTabActivity gallery = GalleryTest.view(Host.section(home, R.string.gallery), R.string.txt_sortby_Folder);
		ListView rows = (ListView) gallery.getCurrentActivityInstance().findViewById(android.R.id.list);
		Host.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
		Photos.tap(rows, Photos.position(rows, "Album"));
		// the gallery closes in the folder, which is then deleted elsewhere
		gallery.finish();
		gallery.onDestroy();
		// Album is deleted straight through the API, so the app is not told.
		Photos.api("alice@mail.example", "alice123", "act", "deleteitem", "path", "/SPACE/CLOUD/Album");
		GalleryTabActivity again = Host.section(home, R.string.gallery);
		GalleryFilesActivity root = (GalleryFilesActivity) again.getCurrentActivityInstance();
		ListView left = (ListView) root.findViewById(android.R.id.list);
		// Reopened, the gallery shows the root path with a single row instead of the missing
		// Album.
		Host.waitFor(() -> "/SPACE/CLOUD".equals(root.getPath()) && left.getAdapter() != null && left.getAdapter().getCount() == 1);
	}
}
