/*
 * Tests the rules beneath transfers: a resumed download keeps its bytes, large uploads are sent in
 * parts, free space is checked, the quota is enforced, and exiting stops the transfer services.
 * Screen actions come from the helpers in TransfersTest. Device provides the storage and local
 * files and polls background work with waitFor. Each test starts the local cloud itself, signs in
 * or stores credentials through Host, and checks the server through LocalCloudServer. The @After
 * hook always stops the server.
 */
package com.obmemex.android.uhub;

import static com.obmemex.android.uhub.TransfersTest.bytes;
import static com.obmemex.android.uhub.TransfersTest.chooser;
import static com.obmemex.android.uhub.TransfersTest.click;
import static com.obmemex.android.uhub.TransfersTest.download;
import static com.obmemex.android.uhub.TransfersTest.menu;
import static com.obmemex.android.uhub.TransfersTest.tap;
import static com.obmemex.android.uhub.TransfersTest.transfer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.TextView;

import com.obmemex.android.uhub.host.Cloud;
import com.obmemex.android.uhub.host.Device;
import com.obmemex.android.uhub.host.Host;
import com.obmemex.android.uhub.service.BackgroundDownloadService;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import localcloud.LocalCloudServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules transfers rest on: resume offsets, part placement, space, quota and exit. */
@RunWith(RobolectricTestRunner.class)
public class TransferRulesTest {
	/**
	 * Owner id the server files are stored under. It matches the account that signs in below by
	 * its short name.
	 */
	private static final String ALICE = "alice@mail.example";

	@After
	public void stop() {
		Cloud.stop();
	}

	@Test
	public void continuingAnAbortedDownloadKeepsItsBytesAndFetchesTheRest() throws Exception {
		LocalCloudServer cloud = Cloud.start();
		byte[] data = bytes(300000);
		cloud.putFile(ALICE, "/SPACE/CLOUD/big.bin", data);
		File sd = Device.storage(100000);
		new File(sd, "Download").mkdirs();
		Activity files = Host.page(Host.section(Host.signedIn("alice", "alice123"), R.string.all_files), SpaceFilesActivity.class);
		// Holding the server's downloads keeps the transfer unfinished, so it can be aborted part
		// way through once the part file holds at least 65536 bytes.
		cloud.holdDownloads();
		download(files, "big.bin", sd, "Download");
		Activity downloads = Host.page(Host.next(), LoadingFilesActivity.class);
		File part = new File(sd, "Download/big.bin.tmp"), got = new File(sd, "Download/big.bin");
		Device.waitFor(() -> part.length() >= 65536);
		transfer(downloads, "big.bin", R.string.load_abort);
		cloud.releaseDownloads();
		Device.waitFor(() -> TransfersTest.offers(downloads, "big.bin", R.string.load_retry));
		// what the device holds before the stored offset stays; a refetch would overwrite it
		RandomAccessFile raf = new RandomAccessFile(part, "rw");
		// Overwrites bytes the wait above proved were already downloaded.
		raf.write(new byte[65536]);
		raf.close();
		// Asking to download again and accepting the dialog continues the existing part file.
		menu(files, "big.bin", R.string.spacefiles_down);
		click(Host.dialog().findViewById(R.id.accept));
		Device.waitFor(() -> got.length() == data.length);
		byte[] b = Files.readAllBytes(got.toPath());
		// Worked numbers: the result is 65536 zero bytes followed by data bytes 65536 to 300000,
		// that is 234464 fetched bytes. A refetch from offset 0 would replace the zeros and fail
		// the first assertion.
		assertArrayEquals(new byte[65536], Arrays.copyOf(b, 65536));
		assertArrayEquals(Arrays.copyOfRange(data, 65536, data.length), Arrays.copyOfRange(b, 65536, b.length));
	}

	@Test
	public void openFromTheInfoScreenShowsTheFileItDownloaded() throws Exception {
		LocalCloudServer cloud = Cloud.start();
		byte[] data = bytes(50000);
		cloud.putFile(ALICE, "/SPACE/CLOUD/report.pdf", data);
		Device.storage(100000);
		Activity files = Host.page(Host.section(Host.signedIn("alice", "alice123"), R.string.all_files), SpaceFilesActivity.class);
		menu(files, "report.pdf", R.string.spacefiles_info);
		Activity info = Host.next();
		// Opening from the info screen first starts an activity, which Host.next() consumes. The
		// VIEW intent after it points at a local path whose bytes must equal the server file.
		shadowOf(info).clickMenuItem(R.string.spacefiles_open);
		Host.next();
		Intent view = Host.nextIntent();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertArrayEquals(data, Files.readAllBytes(new File(view.getData().getPath()).toPath()));
	}

	@Test
	public void aDownloadNeedsMoreFreeSpaceThanTheFile() throws Exception {
		LocalCloudServer cloud = Cloud.start();
		cloud.putFile(ALICE, "/SPACE/CLOUD/big.bin", bytes(300000));
		Device.storage(70);
		Activity files = Host.page(Host.section(Host.signedIn("alice", "alice123"), R.string.all_files), SpaceFilesActivity.class);
		menu(files, "big.bin", R.string.spacefiles_down);
		// The space check refuses the download with a toast before any transfer screen is started.
		assertEquals(files.getString(R.string.sdcard_not_enough), Host.toast());
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
	}

	@Test
	public void aLargeUploadIsSentInPartsPlacedAtTheirOffsets() throws Exception {
		LocalCloudServer cloud = Cloud.start();
		File sd = Device.storage(100000);
		// 11 MiB plus 12345 bytes, 11546681 in all. The whole file is compared byte for byte, so
		// any part stored at a wrong offset fails the assertion.
		byte[] big = bytes(11 * 1024 * 1024 + 12345);
		Uri f = Uri.fromFile(Device.file(sd, "Movies/big.mov", big));
		// Credentials are stored directly instead of signing in, so the share intent is handled
		// for that account.
		Host.app().getSharedPreferences("com.obmemex.android.uhub", 0).edit().putString("username", "alice")
				.putString("password", "alice123").commit();
		Host.launch(new Intent(Intent.ACTION_SEND).setType("video/*").putExtra(Intent.EXTRA_STREAM, f));
		click(Host.next().findViewById(R.id.upload_info_upload_now));
		Device.waitFor(() -> cloud.exists(ALICE, "/SPACE/CLOUD/big.mov"));
		assertArrayEquals(big, cloud.readFile(ALICE, "/SPACE/CLOUD/big.mov"));
	}

	@Test
	public void filesBeyondTheQuotaCannotBeTicked() throws Exception {
		LocalCloudServer cloud = Cloud.start();
		File sd = Device.storage(100000);
		Device.file(sd, "big.bin", bytes(2 * 1024 * 1024));
		Activity tab = Host.section(Host.signedIn("carol", "carol123"), R.string.all_files);
		// The share row's appearance shows the file list has loaded before the upload chooser is
		// opened.
		Host.waitFor(() -> TransfersTest.row(Host.page(tab, SpaceFilesActivity.class), tab.getString(R.string.text_uhub_share)) != null);
		chooser(tab, R.string.upload_multiple_files);
		Activity pick = Host.next();
		tap(Host.page(pick, SDCardFilesActivity.class), sd.getName());
		tap(Host.page(pick, SDCardFilesActivity.class), "big.bin");
		Dialog warning = Host.dialog();
		// Ticking the large file shows the quota warning, formatted with "5GB". After accepting it
		// nothing is ticked, so Next only shows a toast and starts no activity.
		assertEquals(pick.getString(R.string.text_file_totalsize_too_big, "5GB"),
				((TextView) warning.findViewById(R.id.txtMessage)).getText().toString());
		click(warning.findViewById(R.id.accept));
		click(pick.findViewById(R.id.netvigationNext));
		assertEquals(pick.getString(R.string.allfilesactivity_toast1), Host.toast());
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
		// Adding 1100000 bytes to the account makes even the upload menu refuse. Resetting the
		// recorded toasts first means the toast read next can only come from this click.
		cloud.putFile("carol@mail.example", "/SPACE/CLOUD/full.bin", bytes(1100000));
		ShadowToast.reset();
		shadowOf(tab).clickMenuItem(R.id.menu_upload);
		assertEquals(pick.getString(R.string.upload_error), Host.toast());
	}

	@Test
	public void anUploadBeyondTheQuotaIsRefusedAndTheScreenStaysUsable() throws Exception {
		LocalCloudServer cloud = Cloud.start();
		File sd = Device.storage(100000);
		Uri f = Uri.fromFile(Device.file(sd, "big.bin", bytes(2 * 1024 * 1024)));
		Host.app().getSharedPreferences("com.obmemex.android.uhub", 0).edit().putString("username", "carol")
				.putString("password", "carol123").commit();
		Host.launch(new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, f));
		Activity info = Host.next();
		click(info.findViewById(R.id.upload_info_upload_now));
		// The warning appears after the upload check runs, so the test polls for it.
		Host.waitFor(() -> Host.dialog().findViewById(R.id.txtMessage) != null);
		Dialog warning = Host.dialog();
		assertEquals(info.getString(R.string.text_file_totalsize_too_big, "5GB"),
				((TextView) warning.findViewById(R.id.txtMessage)).getText().toString());
		click(warning.findViewById(R.id.accept));
		// After accepting the warning, every dialog shown so far must be closed, so the screen
		// stays usable, and the file never reaches the server.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(d.isShowing());
		}
		assertFalse(cloud.exists("carol@mail.example", "/SPACE/CLOUD/big.bin"));
	}

	@Test
	public void leavingTheAppStopsBothTransferServices() throws Exception {
		LocalCloudServer cloud = Cloud.start();
		File sd = Device.storage(100000);
		DashBoardTabsActivity home = Host.signedIn("alice", "alice123");
		Uri f = Uri.fromFile(Device.file(sd, "a.txt", bytes(3000)));
		Host.launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, f));
		click(Host.next().findViewById(R.id.upload_info_upload_now));
		Device.waitFor(() -> cloud.exists(ALICE, "/SPACE/CLOUD/a.txt"));
		// The upload service is still running after the upload completes. Back is sent as a down
		// and up pair on the dashboard, and accepting the exit dialog must stop both services.
		assertTrue(Device.runs(BackgroundUploadInfoService.class));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		click(Host.dialog().findViewById(R.id.accept));
		assertFalse(Device.runs(BackgroundUploadInfoService.class));
		assertFalse(Device.runs(BackgroundDownloadService.class));
	}
}
