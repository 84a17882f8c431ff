/*
 * Robolectric tests of the gallery screens end to end: paging the owned photos, photos others
 * share, the image viewer's offline retry, swipe and slideshow, delete by access level, switching
 * between the photo, date and folder views, the shooting-date calendar, folder tasks, and photo
 * info and download. Each test starts a local cloud server, seeds it with files and shares, signs
 * a user in through Host and opens the gallery section. It then drives widgets with the Photos
 * helpers and checks both the widgets and the server's state. The grid helper and view() are the
 * shared steps: grid waits for a page to load a given number of items, and view() switches the
 * gallery's view through its More menu; GalleryRulesTest calls view() too.
 */
package com.obmemex.android.uhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.obmemex.android.uhub.host.Cloud;
import com.obmemex.android.uhub.host.Host;
import com.obmemex.android.uhub.host.MediaStoreRows;
import com.obmemex.android.uhub.host.Photos;
import com.obmemex.android.uhub.model.Item;

import java.io.File;
import java.util.Calendar;

import localcloud.LocalCloudServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

	/**
	 * Runs after every test, even a failing one, so the server that test started is always
	 * stopped.
	 */
	@After
	public void stop() {
		Cloud.stop();
	}

	/**
	 * Finds the page's list grid and blocks until its adapter exists and holds exactly n items, so
	 * callers can index into it right away.
	 */
	private static GridView grid(Activity page, int n) {
		GridView grid = (GridView) page.findViewById(android.R.id.list);
		Host.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == n);
		return grid;
	}

	@Test
	public void ownedPhotosPageByFifty() throws Exception {
		LocalCloudServer cloud = Cloud.start();
		// Each photo is a minute newer than the last, so p52.jpg is the newest, and it comes first
		// because the grid is ordered newest first.
		for (int i = 0; i < 53; i++) {
			cloud.putFile("alice@mail.example", "/SPACE/CLOUD/p" + i + ".jpg", Photos.jpeg(40, 30, 0x3366cc), 1600000000000L + i * 60000L);
		}
		// A text file that must not be counted as a photo; the grid's first page still holds
		// exactly fifty images.
		cloud.putFile("alice@mail.example", "/SPACE/CLOUD/notes.txt", "not a photo".getBytes());
		GalleryTabActivity gallery = Host.section(Host.signedIn("alice", "alice123"), R.string.gallery);
		GalleryAllPhotos owned = Host.page(gallery, GalleryAllPhotos.class);
		GridView grid = grid(owned, 50);
		assertEquals("p52.jpg", ((Item) grid.getAdapter().getItem(0)).name);
		View more = owned.findViewById(R.id.status_bar);
		TextView status = (TextView) more.findViewById(R.id.text_status);
		// Fifty of the 53 photos show first; the status bar offers the remaining 53 - 50 = 3
		// through the txt_more_item format.
		Host.waitFor(() -> more.isShown() && status.getText().toString().equals(String.format(owned.getString(R.string.txt_more_item), 3)));
		// Clicking the status bar loads the rest; once all 53 are shown, the bar hides.
		more.performClick();
		grid(owned, 53);
		Host.waitFor(() -> !more.isShown());
	}

	@Test
	public void photosOthersShare() throws Exception {
		LocalCloudServer cloud = Cloud.start();
		cloud.putFile("alice@mail.example", "/SPACE/CLOUD/mine.jpg", Photos.jpeg(40, 30, 0x3366cc));
		cloud.putFile("bob@mail.example", "/SPACE/CLOUD/trip/beach.jpg", Photos.jpeg(40, 30, 0x3366cc));
		cloud.putFile("bob@mail.example", "/SPACE/CLOUD/trip/sea.png", Photos.jpeg(40, 30, 0x3366cc));
		// An R share: the receiving user may view the photos in trip but not change them.
		cloud.share("bob@mail.example", "/SPACE/CLOUD/trip", "alice@mail.example", "R");
		GalleryTabActivity gallery = Host.section(Host.signedIn("alice", "alice123"), R.string.gallery);
		// All: mine and bob's, bob's marked as received
		Photos.tab(gallery, R.string.txt_gallery_all);
		// Three photos: the user's own mine.jpg plus the sharer's jpg and png.
		GridView all = grid(gallery.getCurrentActivityInstance(), 3);
		// Children exist only after layout, so the grid must be laid out before getChildAt.
		Photos.layout(all);
		int received = 0;
		for (int i = 0; i < 3; i++) {
			received += all.getChildAt(i).findViewById(R.id.receiveIco).isShown() ? 1 : 0;
		}
		// Only the two shared photos show the received icon; the own photo does not.
		assertEquals(2, received);
		Photos.tab(gallery, R.string.txt_gallery_shared);
		GallerySharedActivity shared = Host.page(gallery, GallerySharedActivity.class);
		AbsListView sharers = (AbsListView) shared.findViewById(android.R.id.list);
		Host.waitFor(() -> sharers.getAdapter() != null && sharers.getAdapter().getCount() == 1);
		// a sharer has no context menu
		Photos.longPress(sharers, 0);
		// A long press on a sharer opens no dialog at all.
		assertTrue(ShadowDialog.getLatestDialog() == null);
		Photos.tap(sharers, 0);
		// Tapping a sharer switches the tab's page; settle gives that switch time before the
		// parent is searched.
		Host.settle(300);
		// The sharer's photos appear in a GalleryAllPhotos page of the shared tab's parent, and it
		// holds only that sharer's two photos.
		GalleryAllPhotos photos = Host.page(shared.getParent(), GalleryAllPhotos.class);
		grid(photos, 2);
	}

	@Test
	public void viewerSwipesShowsTheBarAndPlays() throws Exception {
		LocalCloudServer cloud = Cloud.start();
		for (int i = 0; i < 3; i++) {
			// Timestamps fall by a minute per photo, so v0 is newest and sits at grid position 0,
			// which is the photo tapped.
			cloud.putFile("alice@mail.example", "/SPACE/CLOUD/v" + i + ".jpg", Photos.jpeg(40, 30, 0x3366cc), 1600000000000L - i * 60000L);
		}
		GalleryTabActivity gallery = Host.section(Host.signedIn("alice", "alice123"), R.string.gallery);
		// offline, the viewer offers a retry and tells of the network
		ShadowConnectivityManager net = Shadows.shadowOf((ConnectivityManager) gallery.getSystemService(Context.CONNECTIVITY_SERVICE));
		// The active network is kept so it can be restored after the offline part.
		NetworkInfo online = ((ConnectivityManager) gallery.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// With no active network, opening the viewer fails to load, showing the retry bar and a
		// network dialog.
		net.setActiveNetworkInfo(null);
		Photos.tap(grid(Host.page(gallery, GalleryAllPhotos.class), 3), 0);
		ImageViewerActivity viewer = Host.next();
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.container);
		View retry = viewer.findViewById(R.id.image_load_status_bar);
		assertTrue(retry.isShown());
		assertEquals(viewer.getString(R.string.async_service_task_network_title),
				Shadows.shadowOf((AlertDialog) Host.dialog()).getTitle().toString());
		Host.dialog().dismiss();
		// The network comes back before retry is clicked, so the retry can load all three pages.
		net.setActiveNetworkInfo(online);
		retry.performClick();
		Host.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3);
		Photos.layout(pager);
		// A negative swipe moves forward, from page 0 to page 1.
		Photos.swipe(pager, -400);
		Host.waitFor(() -> pager.getCurrentItem() == 1);
		View panel = viewer.findViewById(R.id.panel);
		// A touch on the pager shows the control panel.
		Photos.touch(pager, 300, 600, 0);
		Host.waitFor(() -> panel.isShown());
		// Play hides the panel and starts the slideshow.
		viewer.findViewById(R.id.imageviewplay).performClick();
		assertFalse(panel.isShown());
		// The slideshow steps from page 1 to 2 and then wraps to page 0, so both waits must pass
		// in this order.
		Host.waitFor(() -> pager.getCurrentItem() == 2);
		Host.waitFor(() -> pager.getCurrentItem() == 0);
	}

	@Test
	public void deleteOfferedByAccessLevel() throws Exception {
		LocalCloudServer cloud = Cloud.start();
		// The timestamps fall from a1 to a2 to b, so the grid shows them at positions 0, 1 and 2.
		cloud.putFile("alice@mail.example", "/SPACE/CLOUD/a1.jpg", Photos.jpeg(40, 30, 0x3366cc), 1600000300000L);
		cloud.putFile("alice@mail.example", "/SPACE/CLOUD/a2.jpg", Photos.jpeg(40, 30, 0x3366cc), 1600000200000L);
		cloud.putFile("bob@mail.example", "/SPACE/CLOUD/trip/b.jpg", Photos.jpeg(40, 30, 0xcc6633), 1600000100000L);
		cloud.share("bob@mail.example", "/SPACE/CLOUD/trip", "alice@mail.example", "R");
		GalleryTabActivity gallery = Host.section(Host.signedIn("alice", "alice123"), R.string.gallery);
		Photos.tab(gallery, R.string.txt_gallery_all);
		GalleryAllPhotos all = (GalleryAllPhotos) gallery.getCurrentActivityInstance();
		GridView grid = grid(all, 3);
		// bob's photo (read only): no delete row
		Photos.longPress(grid, 2);
		assertTrue(Photos.rows().contains(gallery.getString(R.string.spacefiles_info)));
		assertFalse(Photos.rows().contains(gallery.getString(R.string.spacefiles_delete)));
		Host.dialog().dismiss();
		// "No" keeps the photo, "Yes" deletes it
		Photos.longPress(grid, 1);
		Photos.row(R.string.spacefiles_delete);
		((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Photos.longPress(grid, 1);
		Photos.row(R.string.spacefiles_delete);
		((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(gallery.getString(R.string.msg_delete_success), Host.toast());
		// The grid drops a2 at once: three photos become two.
		assertEquals(2, grid.getAdapter().getCount());
		assertFalse(cloud.exists("alice@mail.example", "/SPACE/CLOUD/a2.jpg"));
		// in the viewer: the delete button shows for own photos only
		Photos.tap(grid, 0);
		ImageViewerActivity viewer = Host.next();
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.container);
		Host.waitFor(() -> pager.getAdapter() != null);
		Photos.layout(pager);
		Photos.touch(pager, 300, 600, 0);
		View delete = viewer.findViewById(R.id.imageviewdelete);
		Host.waitFor(() -> delete.isShown());
		delete.performClick();
		((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> !cloud.exists("alice@mail.example", "/SPACE/CLOUD/a1.jpg"));
		// Only the shared photo is left in the pager.
		Host.waitFor(() -> pager.getAdapter().getCount() == 1);
		Photos.touch(pager, 300, 600, 0);
		// For the read-only photo the panel shows again but without the delete button.
		assertFalse(delete.isShown());
	}

	@Test
	public void viewSwitchesBetweenPhotosDatesAndFolders() throws Exception {
		Cloud.start().putFile("alice@mail.example", "/SPACE/CLOUD/a.jpg", Photos.jpeg(40, 30, 0x3366cc));
		GalleryTabActivity gallery = Host.section(Host.signedIn("alice", "alice123"), R.string.gallery);
		// The shooting-date view puts a calendar page in the gallery and has three tabs.
		gallery = view(gallery, R.string.txt_sortby_Shooting_Date);
		assertTrue(Host.page(gallery, CalendarActivity.class) != null);
		assertEquals(3, gallery.getTabCount());
		gallery = view(gallery, R.string.txt_sortby_Folder);
		// The folder view has a single tab.
		assertEquals(1, gallery.getTabCount());
		assertTrue(gallery.getCurrentActivityInstance() instanceof GalleryFilesActivity);
		// picking the view already shown changes nothing
		Host.menu(gallery, R.id.abs__action_bar);
		Activity dialog = Host.next();
		// Tapping position 2 directly relies on it being the entry for the folder view already
		// shown.
		Photos.tap((ListView) dialog.findViewById(R.id.sortbylist), 2);
		Host.result(dialog, gallery);
		// Unlike in view(), the gallery does not finish, since the view did not change.
		assertFalse(gallery.isFinishing());
		gallery = view(gallery, R.string.txt_sortby_All_Photos);
		assertTrue(gallery.getCurrentActivityInstance() instanceof GalleryAllPhotos);
	}

	/** More > View > label: the gallery starts again in that view. */
	static GalleryTabActivity view(GalleryTabActivity gallery, int label) {
		// The action bar's menu item opens the view dialog as a new activity.
		Host.menu(gallery, R.id.abs__action_bar);
		Activity dialog = Host.next();
		ListView list = (ListView) dialog.findViewById(R.id.sortbylist);
		// The row is found by its label text, not its position, so the menu's order may change.
		Photos.tap(list, Photos.position(list, gallery.getString(label)));
		// Delivering the dialog's result makes the gallery finish; the next started activity is
		// the gallery restarted in the chosen view.
		Host.result(dialog, gallery);
		assertTrue(gallery.isFinishing());
		return Host.next();
	}

	@Test
	public void shootingDateCalendar() throws Exception {
		LocalCloudServer cloud = Cloud.start();
		Calendar today = Calendar.getInstance();
		// Noon keeps t2, one second earlier, on the same day as t1.
		today.set(Calendar.HOUR_OF_DAY, 12);
		Calendar before = Calendar.getInstance();
		before.add(Calendar.MONTH, -1);
		// Day 10 of the month before gives the calendar a second month with one photo day.
		before.set(Calendar.DAY_OF_MONTH, 10);
		cloud.putFile("alice@mail.example", "/SPACE/CLOUD/t1.jpg", Photos.jpeg(40, 30, 0x3366cc), today.getTimeInMillis());
		cloud.putFile("alice@mail.example", "/SPACE/CLOUD/t2.jpg", Photos.jpeg(40, 30, 0x3366cc), today.getTimeInMillis() - 1000);
		cloud.putFile("alice@mail.example", "/SPACE/CLOUD/old.jpg", Photos.jpeg(40, 30, 0x3366cc), before.getTimeInMillis());
		GalleryTabActivity gallery = view(Host.section(Host.signedIn("alice", "alice123"), R.string.gallery),
				R.string.txt_sortby_Shooting_Date);
		CalendarActivity calendar = (CalendarActivity) gallery.getCurrentActivityInstance();
		// a day without photos does nothing; today's opens its photos
		GridView days = (GridView) calendar.findViewById(R.id.eachDay);
		// A day cell gets a tag once its photos are known, so the test waits for today's tag
		// before tapping.
		Host.waitFor(() -> Photos.day(days, today.get(Calendar.DAY_OF_MONTH)) != null
				&& Photos.day(days, today.get(Calendar.DAY_OF_MONTH)).getTag() != null);
		TextView title = (TextView) gallery.findViewById(R.id.customviewTitle);
		String month = title.getText().toString();
		// Taps day 1, or day 2 when today is day 1, a day with no photos; for example, on day 15
		// it taps day 1 and the calendar stays.
		Photos.tap(days, days.getPositionForView(Photos.day(days, today.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1)));
		assertTrue(gallery.getCurrentActivityInstance() == calendar);
		Photos.tap(days, days.getPositionForView(Photos.day(days, today.get(Calendar.DAY_OF_MONTH))));
		GalleryActivity day = (GalleryActivity) gallery.getCurrentActivityInstance();
		// Today's cell opens a page with its two photos, t1 and t2, and the title shows today's
		// day number instead of the month.
		grid(day, 2);
		assertTrue(title.getText().toString().contains(String.valueOf(today.get(Calendar.DAY_OF_MONTH))));
		assertFalse(title.getText().toString().equals(month));
		// tapping the tab goes back to the calendar at today's month
		Photos.tab(gallery, R.string.txt_gallery_owned);
		Host.waitFor(() -> gallery.getCurrentActivityInstance() == calendar);
		assertEquals(month, title.getText().toString());
		// a swipe down shows the month before, with its photo day
		GridView now = (GridView) calendar.findViewById(R.id.eachDay);
		Photos.layout(now);
		// Dragging the grid down 400 pixels replaces it with a new grid for the month before.
		Photos.drag(now, 360, 300, 0, 400);
		GridView prev = (GridView) calendar.findViewById(R.id.eachDay);
		assertTrue(prev != now);
		Photos.layout(prev);
		// Day 10 of the month before is tagged, as old.jpg was shot then.
		assertTrue(Photos.day(prev, 10).getTag() != null);
		// the title lists the months with photos; picking one jumps there
		title.performClick();
		Dialog months = Host.dialog();
		ListView list = (ListView) Photos.views(months.getWindow().getDecorView()).stream()
				.filter(v -> v instanceof ListView).findFirst().get();
		// Two months hold photos, so the month list has two rows.
		assertEquals(2, list.getAdapter().getCount());
		// Row 0 is the current month, as today's day is tagged in the grid the jump shows.
		Photos.tap(list, 0);
		GridView jumped = (GridView) calendar.findViewById(R.id.eachDay);
		Photos.layout(jumped);
		assertTrue(Photos.day(jumped, today.get(Calendar.DAY_OF_MONTH)).getTag() != null);
	}

	@Test
	public void photoFoldersBrowseCreateAndTasks() throws Exception {
		LocalCloudServer cloud = Cloud.start();
		cloud.putFile("alice@mail.example", "/SPACE/CLOUD/Album/a.jpg", Photos.jpeg(40, 30, 0x3366cc));
		cloud.putFile("alice@mail.example", "/SPACE/CLOUD/Old", null);
		cloud.putFile("bob@mail.example", "/SPACE/CLOUD/trip/b.jpg", Photos.jpeg(40, 30, 0x3366cc));
		cloud.share("bob@mail.example", "/SPACE/CLOUD/trip", "alice@mail.example", "RW");
		GalleryTabActivity gallery = view(Host.section(Host.signedIn("alice", "alice123"), R.string.gallery),
				R.string.txt_sortby_Folder);
		GalleryFilesActivity root = (GalleryFilesActivity) gallery.getCurrentActivityInstance();
		ListView rows = (ListView) root.findViewById(android.R.id.list);
		// Three rows: the share row, Album and the empty Old folder.
		Host.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
		// folder tasks: link share, group share, delete
		Photos.longPress(rows, Photos.position(rows, "Old"));
		assertTrue(Photos.rows().contains(gallery.getString(R.string.txt_folder_info_group_share)));
		// The link-share row starts ShareActivity; the group-share row starts
		// FolderShareManageActivity.
		Photos.row(R.string.txt_folder_info_share_url);
		assertEquals(ShareActivity.class.getName(), Host.nextIntent().getComponent().getClassName());
		Photos.longPress(rows, Photos.position(rows, "Old"));
		Photos.row(R.string.txt_folder_info_group_share);
		assertEquals(FolderShareManageActivity.class.getName(), Host.nextIntent().getComponent().getClassName());
		Photos.longPress(rows, Photos.position(rows, "Old"));
		// Delete with confirm removes Old on the server, and the list drops to two rows.
		Photos.row(R.string.spacefiles_delete);
		((AlertDialog) Host.dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.waitFor(() -> !cloud.exists("alice@mail.example", "/SPACE/CLOUD/Old"));
		Host.waitFor(() -> rows.getAdapter().getCount() == 2);
		// into a folder, then a new folder there (a name with a slash is refused)
		Photos.tap(rows, Photos.position(rows, "Album"));
		GalleryFilesActivity album = (GalleryFilesActivity) gallery.getCurrentActivityInstance();
		ListView photos = (ListView) album.findViewById(android.R.id.list);
		// the up row and the photo
		Host.waitFor(() -> photos.getAdapter() != null && photos.getAdapter().getCount() == 2);
		Host.menu(gallery, R.string.nav_newfolder);
		Dialog create = Host.dialog();
		((EditText) create.findViewById(R.id.create_folder_edit)).setText("a/b");
		create.findViewById(R.id.accept).performClick();
		// A name with a slash keeps the dialog open and shows the error view; no folder is made.
		assertTrue(create.findViewById(R.id.create_folder_wrong).isShown());
		((EditText) create.findViewById(R.id.create_folder_edit)).setText("Trips");
		create.findViewById(R.id.accept).performClick();
		Host.waitFor(() -> cloud.exists("alice@mail.example", "/SPACE/CLOUD/Album/Trips"));
		// After creating Trips the gallery opens a new page for it, so the test waits for the page
		// to change.
		Host.waitFor(() -> gallery.getCurrentActivityInstance() != album);
		assertEquals("/SPACE/CLOUD/Album/Trips", ((GalleryFilesActivity) gallery.getCurrentActivityInstance()).getPath());
		// leave a folder bob shares
		Photos.tab(gallery, R.string.txt_gallery_all);
		// Tapping the tab returns to the root page instance.
		Host.waitFor(() -> gallery.getCurrentActivityInstance() == root);
		// Row 0 is the share row, which lists the users sharing with this one.
		Photos.tap(rows, 0);
		GalleryFilesActivity sharers = (GalleryFilesActivity) gallery.getCurrentActivityInstance();
		ListView shared = (ListView) sharers.findViewById(android.R.id.list);
		Host.waitFor(() -> shared.getAdapter() != null && shared.getAdapter().getCount() > 0);
		Photos.tap(shared, Photos.position(shared, "Bob"));
		GalleryFilesActivity bob = (GalleryFilesActivity) gallery.getCurrentActivityInstance();
		ListView bobs = (ListView) bob.findViewById(android.R.id.list);
		// the sharer, the up row and the folder
		Host.waitFor(() -> bobs.getAdapter() != null && bobs.getAdapter().getCount() == 3);
		Photos.longPress(bobs, Photos.position(bobs, "trip"));
		Photos.row(R.string.group_share_rightchoose_action_leavefolder);
		Host.dialog().findViewById(R.id.accept).performClick();
		// Leaving the folder either removes the share or moves the first share out of state "A".
		Host.waitFor(() -> cloud.shares().isEmpty() || !"A".equals(cloud.shares().get(0).state));
	}

	@Test
	public void photoInfoAndDownload() throws Exception {
		LocalCloudServer cloud = Cloud.start();
		byte[] jpg = Photos.jpeg(64, 48, 0x3366cc);
		cloud.putFile("alice@mail.example", "/SPACE/CLOUD/pics/sea.jpg", jpg);
		GalleryTabActivity gallery = Host.section(Host.signedIn("alice", "alice123"), R.string.gallery);
		GridView grid = grid(Host.page(gallery, GalleryAllPhotos.class), 1);
		// without mounted storage the download is refused
		Photos.longPress(grid, 0);
		Photos.row(R.string.spacefiles_down);
		assertEquals(gallery.getString(R.string.sdcard_exist), Host.toast());
		// Mounts storage and returns its directory, which becomes the download target checked at
		// the end.
		File storage = MediaStoreRows.install();
		Photos.longPress(grid, 0);
		Photos.row(R.string.spacefiles_info);
		Activity info = Host.next();
		Host.waitFor(() -> ((TextView) info.findViewById(R.id.file_info_name)).getText().toString().equals("sea.jpg"));
		// The info page shows the photo's name and a path through its pics folder.
		assertTrue(((TextView) info.findViewById(R.id.file_info_filepath)).getText().toString().contains("pics"));
		Photos.longPress(grid, 0);
		Photos.row(R.string.spacefiles_down);
		Activity destination = Host.next();
		ListView places = (ListView) destination.findViewById(android.R.id.list);
		// The destination picker lists one place, the mounted storage.
		Host.waitFor(() -> places.getAdapter() != null && places.getAdapter().getCount() == 1);
		Photos.tap(places, 0);
		destination.findViewById(R.id.upload).performClick();
		// the transfer is handed to the download service (which the transfers host runs)
		Intent transfer;
		// Other services may have started first, so started services are read until the download
		// service turns up.
		do {
			transfer = Shadows.shadowOf(Host.app()).getNextStartedService();
		} while (!transfer.getComponent().getClassName().endsWith("BackgroundDownloadService"));
		// The service gets the photo's Item as "data" and the storage path as "path".
		assertEquals("/SPACE/CLOUD/pics/sea.jpg", ((Item) transfer.getSerializableExtra("data")).logicalpath);
		assertEquals(storage.getAbsolutePath(), transfer.getStringExtra("path"));
	}
}
