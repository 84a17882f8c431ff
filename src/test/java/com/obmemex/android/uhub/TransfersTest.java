/*
 * Drives the app's transfer screens end to end under Robolectric, against a local cloud server
 * that each test starts and stop() shuts down. The tests cover downloads from the file list into
 * device folders, uploads picked in the storage browser, camera uploads, uploads into a folder
 * made in the destination picker, uploads shared in by another app, and control of running
 * transfers from the transfer list. Each test seeds the server and device storage, signs in
 * through Host, and then steers the UI only through the static helpers at the bottom. row and find
 * locate views by their shown text; tap, menu, chooser and click act on a view and then call
 * Host.frame so the next lookup sees the result; transfer and offers read a row's action label.
 * File contents are checked byte for byte against arrays made by bytes.
 */
package com.obmemex.android.uhub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obmemex.android.uhub.host.Cloud;
import com.obmemex.android.uhub.host.Device;
import com.obmemex.android.uhub.host.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import localcloud.LocalCloudServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class TransfersTest {
	/**
	 * The server keys files by this account, while the UI signs in as alice with the matching
	 * password.
	 */
	private static final String ALICE = "alice@mail.example";

	/**
	 * Runs after every test, so a failing test still stops the server that Cloud.start began.
	 */
	@After
	public void stop() {
		Cloud.stop();
	}

	@Test
	public void downloadsACloudFileToADeviceFolder() throws Exception {
		LocalCloudServer cloud = Cloud.start();
		byte[] data = bytes(300000);
		cloud.putFile(ALICE, "/SPACE/CLOUD/report.pdf", data);
		byte[] notes = bytes(1000);
		cloud.putFile(ALICE, "/SPACE/CLOUD/notes.txt", notes);
		File sd = Device.storage(100000);
		new File(sd, "Download").mkdirs();
		new File(sd, "Documents").mkdirs();
		// Signs in, opens the All files section and takes its SpaceFilesActivity page, which is
		// the list the row helpers search.
		Activity files = Host.page(Host.section(Host.signedIn("alice", "alice123"), R.string.all_files), SpaceFilesActivity.class);
		download(files, "report.pdf", sd, "Download");
		// Starting a download opens LoadFilesTabActivity; reading that intent here checks it and
		// clears it before the second download.
		assertEquals(LoadFilesTabActivity.class.getName(), Host.nextIntent().getComponent().getClassName());
		menu(files, "notes.txt", R.string.spacefiles_down);
		Activity roots = Host.next();
		// Confirming before any storage root is chosen starts no download; a warning appears
		// instead, and the roots page stays open for into.
		click(roots.findViewById(R.id.upload));
		Dialog warning = Host.dialog();
		assertEquals(roots.getString(R.string.download_no_right_2_save_file),
				((TextView) warning.findViewById(R.id.txtMessage)).getText().toString());
		click(warning.findViewById(R.id.accept));
		into(roots, sd, "Documents");
		File got = new File(sd, "Download/report.pdf"), got2 = new File(sd, "Documents/notes.txt");
		// Both transfers run in the background, so the test polls file lengths first; only then
		// does the byte comparison catch wrong content of the right size.
		Device.waitFor(() -> got.length() == data.length && got2.length() == notes.length);
		assertArrayEquals(data, Files.readAllBytes(got.toPath()));
		assertArrayEquals(notes, Files.readAllBytes(got2.toPath()));
	}

	@Test
	public void uploadsDeviceFilesPickedInTheStorageBrowser() throws Exception {
		LocalCloudServer cloud = Cloud.start();
		// Docs is put with no content and opened as a folder below, so the uploads go into
		// /SPACE/CLOUD/Docs.
		cloud.putFile(ALICE, "/SPACE/CLOUD/Docs", null);
		File sd = Device.storage(100000);
		byte[] a = bytes(7000);
		Device.file(sd, "DCIM/a.txt", a);
		Device.file(sd, "DCIM/b.jpg", a);
		Device.file(sd, "DCIM/c.txt", a);
		Activity tab = Host.section(Host.signedIn("alice", "alice123"), R.string.all_files);
		Activity files = Host.page(tab, SpaceFilesActivity.class);
		Host.waitFor(() -> row(files, "Docs") != null);
		tap(files, "Docs");
		// Tapping a folder swaps in a new SpaceFilesActivity page; waiting for that swap makes the
		// upload start from inside Docs.
		Host.waitFor(() -> Host.page(tab, SpaceFilesActivity.class) != files);
		chooser(tab, R.string.upload_multiple_files);
		Activity pick = Host.next();
		tap(Host.page(pick, SDCardFilesActivity.class), sd.getName());
		tap(Host.page(pick, SDCardFilesActivity.class), "DCIM");
		Activity dcim = Host.page(pick, SDCardFilesActivity.class);
		tap(dcim, "a.txt");
		tap(dcim, "b.jpg");
		tap(dcim, "c.txt");
		// A second tap on c.txt unselects it, which is why the counter below reads 2, for a.txt
		// and b.jpg.
		tap(dcim, "c.txt");
		Host.frame();
		assertEquals(pick.getString(R.string.selected_items, 2), ((TextView) pick.findViewById(R.id.selected_items)).getText().toString());
		click(find(pick.findViewById(R.id.tab_layout), pick.getString(R.string.upload_selected)));
		Activity selected = Host.page(pick, LocalSelectedItemsActivity.class);
		Host.waitFor(() -> row(selected, "a.txt") != null && row(selected, "b.jpg") != null);
		// Tapping b.jpg's image on the selected-items page drops it as well, leaving only a.txt;
		// the assert after the upload checks that b.jpg and c.txt never reached the server.
		click(row(selected, "b.jpg").findViewById(R.id.ll_image));
		click(pick.findViewById(R.id.netvigationNext));
		Activity info = Host.next();
		click(info.findViewById(R.id.upload_info_upload_now));
		Device.waitFor(() -> cloud.exists(ALICE, "/SPACE/CLOUD/Docs/a.txt"));
		assertArrayEquals(a, cloud.readFile(ALICE, "/SPACE/CLOUD/Docs/a.txt"));
		// The page opened after the upload is a tab host; its current tab, reached by reflection,
		// is the list of uploads.
		Activity uploads = ReflectionHelpers.callInstanceMethod(Host.next(), "getCurrentActivityInstance");
		// A finished upload offers Open, and tapping it views the local source file, as the intent
		// checked below shows.
		transfer(uploads, "a.txt", R.string.load_open);
		assertNull(row(uploads, "c.txt"));
		assertFalse(cloud.exists(ALICE, "/SPACE/CLOUD/Docs/b.jpg") || cloud.exists(ALICE, "/SPACE/CLOUD/Docs/c.txt"));
		Intent open = Host.nextIntent();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(new File(sd, "DCIM/a.txt").getPath(), open.getData().getPath());
	}

	@Test
	public void uploadsANewCameraPhotoToTheFolderShown() throws Exception {
		LocalCloudServer cloud = Cloud.start();
		Device.storage(100000);
		Activity tab = Host.section(Host.signedIn("alice", "alice123"), R.string.all_files);
		// The share row appears only once the root listing has loaded, so the upload targets the
		// root folder shown.
		Host.waitFor(() -> row(Host.page(tab, SpaceFilesActivity.class), tab.getString(R.string.text_uhub_share)) != null);
		chooser(tab, R.string.upload_camera_files);
		byte[] photo = bytes(40000), clip = bytes(90000);
		// Device.capture answers the camera intent with photo's bytes and returns the file it
		// wrote; that file's name is the one expected on the server.
		String name = Device.capture(tab, MediaStore.ACTION_IMAGE_CAPTURE, photo).getName();
		click(Host.next().findViewById(R.id.upload_info_upload_now));
		Device.waitFor(() -> cloud.exists(ALICE, "/SPACE/CLOUD/" + name));
		// Takes the intent started with the first upload out of the way before the video flow
		// begins.
		Host.nextIntent();
		chooser(tab, R.string.upload_video_files);
		String name2 = Device.capture(tab, MediaStore.ACTION_VIDEO_CAPTURE, clip).getName();
		click(Host.next().findViewById(R.id.upload_info_upload_now));
		Device.waitFor(() -> cloud.exists(ALICE, "/SPACE/CLOUD/" + name2));
		assertArrayEquals(photo, cloud.readFile(ALICE, "/SPACE/CLOUD/" + name));
		assertArrayEquals(clip, cloud.readFile(ALICE, "/SPACE/CLOUD/" + name2));
	}

	@Test
	public void uploadsToAFolderMadeInTheDestinationPicker() throws Exception {
		LocalCloudServer cloud = Cloud.start();
		File sd = Device.storage(100000);
		byte[] a = bytes(5000);
		Device.file(sd, "a.txt", a);
		Activity tab = Host.section(Host.signedIn("alice", "alice123"), R.string.all_files);
		Host.waitFor(() -> row(Host.page(tab, SpaceFilesActivity.class), tab.getString(R.string.text_uhub_share)) != null);
		chooser(tab, R.string.upload_multiple_files);
		Activity pick = Host.next();
		tap(Host.page(pick, SDCardFilesActivity.class), sd.getName());
		tap(Host.page(pick, SDCardFilesActivity.class), "a.txt");
		click(pick.findViewById(R.id.netvigationNext));
		Activity info = Host.next();
		click(info.findViewById(R.id.upload_info_select_destination));
		Activity picker = Host.next();
		HomePCActivity root = Host.page(picker, HomePCActivity.class);
		// The create-folder item is found by its menu item id; the dialog it opens rejects a name
		// containing a slash and stays open showing an error.
		actionItem(picker, R.string.homepcactivity_create_folder);
		Dialog d = Host.dialog();
		((TextView) d.findViewById(R.id.create_folder_edit)).setText("a/b");
		click(d.findViewById(R.id.accept));
		assertEquals(View.VISIBLE, d.findViewById(R.id.create_folder_wrong).getVisibility());
		((TextView) d.findViewById(R.id.create_folder_edit)).setText("Trips");
		click(d.findViewById(R.id.accept));
		// Creating the folder opens it as a new HomePCActivity page, so confirming there picks
		// /Trips.
		Host.waitFor(() -> Host.page(picker, HomePCActivity.class) != root);
		click(Host.page(picker, HomePCActivity.class).findViewById(R.id.confirm_selection));
		Intent back = Host.nextIntent();
		// The picker answers with an intent; passing it to info's onNewIntent by reflection is
		// what updates the destination text checked next.
		ReflectionHelpers.callInstanceMethod(Activity.class, info, "onNewIntent", ClassParameter.from(Intent.class, back));
		assertEquals("/Trips", ((TextView) info.findViewById(R.id.upload_info_destination)).getText().toString());
		click(info.findViewById(R.id.upload_info_upload_now));
		Device.waitFor(() -> cloud.exists(ALICE, "/SPACE/CLOUD/Trips/a.txt"));
		assertArrayEquals(a, cloud.readFile(ALICE, "/SPACE/CLOUD/Trips/a.txt"));
	}

	@Test
	public void uploadsFilesAnotherAppSharesIn() throws Exception {
		LocalCloudServer cloud = Cloud.start();
		File sd = Device.storage(100000);
		byte[] a = bytes(9000), b = bytes(20000);
		Uri doc = Uri.fromFile(Device.file(sd, "Download/x.pdf", a));
		Uri photo = Device.media(Device.file(sd, "DCIM/y.jpg", b));
		// Writing the saved credentials directly lets the share launches below start signed in,
		// without going through the dashboard.
		Host.app().getSharedPreferences("com.obmemex.android.uhub", 0).edit().putString("username", "alice")
				.putString("password", "alice123").commit();
		// A plain-text share is refused with a toast, and no upload page is expected from it.
		Host.launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello"));
		assertEquals(Host.app().getString(R.string.text_can_not_share_type_file), Host.toast());
		// One share carries two kinds of stream, a file Uri and a media-store Uri, and both must
		// land in the cloud root.
		Host.launch(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(doc, photo))));
		click(Host.next().findViewById(R.id.upload_info_upload_now));
		Device.waitFor(() -> cloud.exists(ALICE, "/SPACE/CLOUD/x.pdf") && cloud.exists(ALICE, "/SPACE/CLOUD/y.jpg"));
		assertArrayEquals(a, cloud.readFile(ALICE, "/SPACE/CLOUD/x.pdf"));
		assertArrayEquals(b, cloud.readFile(ALICE, "/SPACE/CLOUD/y.jpg"));
	}

	@Test
	public void managesTransfersInTheTransferList() throws Exception {
		LocalCloudServer cloud = Cloud.start();
		byte[] data = bytes(300000);
		byte[] data2 = bytes(200000);
		cloud.putFile(ALICE, "/SPACE/CLOUD/big.bin", data);
		cloud.putFile(ALICE, "/SPACE/CLOUD/second.bin", data2);
		File sd = Device.storage(100000);
		new File(sd, "Download").mkdirs();
		Activity files = Host.page(Host.section(Host.signedIn("alice", "alice123"), R.string.all_files), SpaceFilesActivity.class);
		// Holding downloads on the server lets the transfer start but not finish, so the test can
		// act on it while it runs.
		cloud.holdDownloads();
		download(files, "big.bin", sd, "Download");
		Host.nextIntent();
		File part = new File(sd, "Download/big.bin.tmp"), got = new File(sd, "Download/big.bin");
		// At least 65536 bytes in the .tmp part file shows the transfer is under way before it is
		// aborted.
		Device.waitFor(() -> part.length() >= 65536);
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The transfer list is opened the way a user would open it, through the content intent of
		// notification 301; the launched activity hosts the downloads page.
		Activity list = Host.launch(shadowOf(shadowOf(nm).getNotification(301).contentIntent).getSavedIntent());
		Activity downloads = Host.page(list, LoadingFilesActivity.class);
		// Abort, release, then retry: the retried run can finish only because releaseDownloads
		// lets the server send again.
		transfer(downloads, "big.bin", R.string.load_abort);
		cloud.releaseDownloads();
		transfer(downloads, "big.bin", R.string.load_retry);
		Device.waitFor(() -> got.length() == data.length);
		assertArrayEquals(data, Files.readAllBytes(got.toPath()));
		transfer(downloads, "big.bin", R.string.load_open);
		Intent open = Host.nextIntent();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(got.getPath(), open.getData().getPath());
		// Deleting the finished row removes it from the list.
		click(row(downloads, "big.bin").findViewById(R.id.del));
		assertNull(row(downloads, "big.bin"));
		cloud.holdDownloads();
		download(files, "second.bin", sd, "Download");
		File part2 = new File(sd, "Download/second.bin.tmp"), got2 = new File(sd, "Download/second.bin");
		Device.waitFor(() -> part2.length() >= 65536);
		// Abort all and retry all are options menu items of the list activity, clicked by their
		// ids.
		shadowOf(list).clickMenuItem(R.string.load_abort_all);
		Host.frame();
		cloud.releaseDownloads();
		// Waiting for the Retry label confirms that the abort reached this row before retry all is
		// used.
		Device.waitFor(() -> offers(downloads, "second.bin", R.string.load_retry));
		// the aborted run ends a moment after its row says so; a retry before that starts it twice
		Host.settle(500);
		shadowOf(list).clickMenuItem(R.string.load_retry_all);
		Device.waitFor(() -> got2.length() == data2.length);
		assertArrayEquals(data2, Files.readAllBytes(got2.toPath()));
	}

	/** Downloads the cloud file shown as name into folder of the device storage sd, from the row menu. */
	static void download(Activity files, String name, File sd, String folder) {
		menu(files, name, R.string.spacefiles_down);
		into(Host.next(), sd, folder);
	}

	/** In the download destination picker's storage roots, opens sd, selects folder and taps Download. */
	static void into(Activity roots, File sd, String folder) {
		Host.waitFor(() -> row(roots, sd.getName()) != null);
		// Choosing a storage root opens its folder browser as a new activity.
		click(row(roots, sd.getName()).findViewById(R.id.radio_button));
		Activity storage = Host.next();
		ListView list = (ListView) storage.findViewById(android.R.id.list);
		Host.waitFor(() -> row(storage, folder) != null);
		View r = row(storage, folder);
		// performItemClick goes through the list's item-click handling, which is how the folder
		// becomes the chosen one.
		list.performItemClick(r, list.getPositionForView(r), 0);
		// In this browser the confirm button has the id upload, even for downloads.
		click(storage.findViewById(R.id.upload));
	}

	/** Waits until the transfer row of name offers the action labelled label, then taps it. */
	static void transfer(Activity page, String name, int label) {
		Device.waitFor(() -> offers(page, name, label));
		// Every transfer row's action button has the id pause, whatever its label reads.
		click(row(page, name).findViewById(R.id.pause));
	}

	/** Whether the transfer row of name offers the action labelled label. */
	static boolean offers(Activity page, String name, int label) {
		View r = row(page, name);
		// A missing row counts as false, so the wait in transfer keeps polling until the row
		// exists and shows the label.
		return r != null && page.getString(label).equals(((TextView) r.findViewById(R.id.pause)).getText().toString());
	}

	/** Taps the action bar (or action mode) item with this id. */
	static void actionItem(Activity a, int id) {
		// The search starts at the decor view, so views outside the content layout are included.
		View v = item(a.getWindow().getDecorView(), id);
		if (v == null) {
			throw new AssertionError("no action item " + a.getString(id));
		}
		click(v);
	}

	/**
	 * Depth-first search for the view whose getItemData() returns a menu item with this id. Views
	 * without getItemData throw, and that exception is swallowed so their children are still
	 * searched.
	 */
	private static View item(View v, int id) {
		try {
			Object data = v.getClass().getMethod("getItemData").invoke(v);
			// invoke boxes getItemId's int result, so the cast and unboxing compare plain values.
			if (data != null && (Integer) data.getClass().getMethod("getItemId").invoke(data) == id) {
				return v;
			}
		} catch (ReflectiveOperationException e) {
			// not a menu item view
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = item(((ViewGroup) v).getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the action bar's upload button and the chooser's entry labelled label. */
	static void chooser(Activity host, int label) {
		// The upload icon opens a chooser dialog, whose entries are matched by the label's text
		// inside sortbylist.
		shadowOf(host).clickMenuItem(R.id.menu_upload);
		// Waits in case the dialog's entries are not yet laid out when it first shows.
		Host.waitFor(() -> find(Host.dialog().findViewById(R.id.sortbylist), host.getString(label)) != null);
		click(find(Host.dialog().findViewById(R.id.sortbylist), host.getString(label)));
	}

	/** Taps the list row showing text, once it is there. */
	static void tap(Activity page, String text) {
		Host.waitFor(() -> row(page, text) != null);
		ListView list = (ListView) page.findViewById(android.R.id.list);
		View r = row(page, text);
		list.performItemClick(r, list.getPositionForView(r), 0);
		// The frame after the click puts any page the click started in place for the next lookup.
		Host.frame();
	}

	/** Long-presses the row showing name and taps the menu entry labelled label. */
	static void menu(Activity page, String name, int label) {
		Host.waitFor(() -> row(page, name) != null);
		row(page, name).performLongClick();
		Dialog d = Host.dialog();
		ListView entries = (ListView) d.findViewById(R.id.listview);
		// A frame runs before the lookup so the dialog's entries exist as child views.
		Host.frame();
		View entry = find(entries, page.getString(label));
		// find returns the list's row here, not the TextView, because performItemClick needs the
		// row and its position.
		entries.performItemClick(entry, entries.getPositionForView(entry), 0);
		Host.frame();
	}

	/** The list row (direct child of the page's list) that shows text, or null. */
	static View row(Activity page, String text) {
		ListView list = (ListView) page.findViewById(android.R.id.list);
		// Only laid-out children are searched, so a row scrolled out of view reads as null; the
		// frame brings the children up to date first.
		Host.frame();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (find(list.getChildAt(i), text) != null) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Depth-first search for a TextView whose text equals text exactly. A match found under a
	 * ListView returns that ListView's direct child instead, so searching a list yields the
	 * tappable row, while searching a row yields the TextView.
	 */
	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null) {
					return v instanceof ListView ? ((ViewGroup) v).getChildAt(i) : found;
				}
			}
		}
		return null;
	}

	static void click(View v) {
		v.performClick();
		// Every click is followed by a frame, so its effects are visible to the next step.
		Host.frame();
	}

	/**
	 * Fixed content whose pattern does not simply repeat every 256 bytes, because the i / 251 term
	 * steps up every 251 positions. For example, i = 1 gives 31, and i = 251 gives 7782, stored as
	 * 102 after the byte cast.
	 */
	static byte[] bytes(int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = (byte) (i * 31 + i / 251);
		}
		return b;
	}
}
