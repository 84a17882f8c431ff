/*
 * Robolectric tests that drive the All files section end to end against a LocalCloudServer started
 * fresh for each test. start seeds the signed-in account with a folder docs, which holds a.txt and
 * a subfolder deep, plus b.txt at the root with a fixed modification time. stop shuts the server
 * down so no test sees another's files. Each test signs in through allFiles, which also keeps the
 * home activity so a test can close the section and reopen it. The Host and Files helpers do the
 * tapping and reading, and Host.waitFor covers work the app finishes asynchronously.
 */
package com.obmemex.android.uhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.obmemex.android.uhub.host.Cloud;
import com.obmemex.android.uhub.host.Files;
import com.obmemex.android.uhub.host.Host;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;

import localcloud.LocalCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The All files jobs, run from the launcher through the dashboard ring. */
@RunWith(RobolectricTestRunner.class)
public class AllFilesTest {
	/**
	 * Account ids the server keys files and shares by; the first is the account the tests sign in
	 * as.
	 */
	private static final String ALICE = "alice@mail.example", BOB = "bob@mail.example";
	private LocalCloudServer cloud;
	private DashBoardTabsActivity home;

	@Before
	public void start() throws Exception {
		cloud = Cloud.start();
		cloud.putFile(ALICE, "/SPACE/CLOUD/docs/a.txt", new byte[2048]);
		cloud.putFile(ALICE, "/SPACE/CLOUD/docs/deep/c.txt", new byte[1024]);
		// The last argument is the modification time. GregorianCalendar months count from zero, so
		// the info screen shows a month one higher than the argument.
		cloud.putFile(ALICE, "/SPACE/CLOUD/b.txt", new byte[3072], new GregorianCalendar(2024, 4, 6, 14, 30).getTimeInMillis());
	}

	@After
	public void stop() {
		Cloud.stop();
	}

	private SpaceFilesTabActivity allFiles() {
		home = Host.signedIn("alice", "alice123");
		return Host.section(home, R.string.all_files);
	}

	private String s(int id) {
		return Host.app().getString(id);
	}

	@Test
	public void browseFolders() throws Exception {
		SpaceFilesTabActivity tab = allFiles();
		SpaceFilesActivity page = Files.top(tab);
		// The root lists the shared entry first, then folders, then files.
		assertEquals(Arrays.asList(s(R.string.text_uhub_share), "docs", "b.txt"), Files.rows(page));
		Files.tap(page, "docs");
		page = Files.top(tab);
		assertEquals(Arrays.asList("deep", "a.txt"), Files.rows(page));
		// The folder bar shows the path below /SPACE/CLOUD.
		assertEquals("/docs", Files.text(page, R.id.folder_bar));
		Files.tap(page, "deep");
		// Tapping the first header entry while in deep pushes a page for docs rather than popping
		// one, so Back below returns to deep and its c.txt.
		Files.tapHeader(Files.top(tab), 0);
		assertEquals("/SPACE/CLOUD/docs", Files.top(tab).path);
		Files.back(tab);
		page = Files.top(tab);
		assertEquals(Arrays.asList("c.txt"), Files.rows(page));
		// A file added on the server after the folder loaded appears only after Refresh.
		cloud.putFile(ALICE, "/SPACE/CLOUD/docs/deep/new.txt", new byte[1]);
		Files.more(tab, R.id.menu_refresh);
		assertEquals(Arrays.asList("c.txt", "new.txt"), Files.rows(Files.top(tab)));
		// After Home and closing the tab, reopening the section lands in the last folder, deep,
		// with the refreshed listing.
		Files.more(tab, R.string.nav_home);
		Files.close(tab);
		page = Files.top(Host.section(home, R.string.all_files));
		assertEquals("/docs/deep", Files.text(page, R.id.folder_bar));
		assertEquals(Arrays.asList("c.txt", "new.txt"), Files.rows(page));
	}

	@Test
	public void browseWhatOthersShareWithMe() throws Exception {
		cloud.putFile(BOB, "/SPACE/CLOUD/proj/plan.txt", new byte[1]);
		cloud.putFile(BOB, "/SPACE/CLOUD/proj/sub/x.txt", new byte[1]);
		// private.txt is never shared, so its owner appears only through proj.
		cloud.putFile(BOB, "/SPACE/CLOUD/private.txt", new byte[1]);
		cloud.putFile("carol@mail.example", "/SPACE/CLOUD/pics/p.jpg", new byte[1]);
		cloud.share(BOB, "/SPACE/CLOUD/proj", ALICE, "RW");
		cloud.share("carol@mail.example", "/SPACE/CLOUD/pics", ALICE, "R");
		SpaceFilesTabActivity tab = allFiles();
		Files.tap(Files.top(tab), s(R.string.text_uhub_share));
		SpaceFilesActivity page = Files.top(tab);
		// Only owners who shared something with the signed-in account appear, one row each.
		assertEquals(Arrays.asList("Bob", "Carol"), Files.rows(page));
		// Upload is hidden in the shared area.
		assertFalse(Files.shows(tab, R.id.menu_upload));
		Files.tap(page, "Bob");
		page = Files.top(tab);
		assertEquals(Arrays.asList("proj"), Files.rows(page));
		assertEquals("/" + s(R.string.text_uhub_share) + "/Bob", Files.text(page, R.id.folder_bar));
		Files.tap(page, "proj");
		page = Files.top(tab);
		assertEquals(Arrays.asList("sub", "plan.txt"), Files.rows(page));
		assertEquals("/" + s(R.string.text_uhub_share) + "/Bob/proj", Files.text(page, R.id.folder_bar));
	}

	@Test
	public void searchByName() throws Exception {
		cloud.putFile(ALICE, "/SPACE/CLOUD/docs/Report 2024.txt", new byte[1]);
		// null content creates a folder.
		cloud.putFile(ALICE, "/SPACE/CLOUD/reports", null);
		SpaceFilesTabActivity tab = allFiles();
		Files.search(tab, "report");
		SpaceFilesSearchTabActivity results = Host.next();
		SpaceFilesActivity page = Files.top(results);
		// Matching ignores case and finds the keyword inside names, so report finds the folder
		// reports and Report 2024.txt, folder first. The result bar gives the count 2 and the
		// keyword.
		assertEquals(Arrays.asList("reports", "Report 2024.txt"), Files.rows(page));
		assertEquals(String.format(s(R.string.msg_search_result), 2, "report"), Files.text(page, R.id.folder_bar));
		// the search popup of the device's Search key; an empty keyword is refused
		SpaceFilesActivity list = Files.top(tab);
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		PopupWindow popup = shadowOf(Host.app()).getLatestPopupWindow();
		// With the keyword field empty, tapping the icon only shows a toast.
		popup.getContentView().findViewById(R.id.search_icon).performClick();
		assertEquals(s(R.string.search_toast), Host.toast());
		((EditText) popup.getContentView().findViewById(R.id.searchbar_edit)).setText(" b.t ");
		// The keyword with surrounding spaces still finds b.txt alone, so the spaces are ignored.
		popup.getContentView().findViewById(R.id.search_icon).performClick();
		page = Files.top(Host.next());
		assertEquals(Arrays.asList("b.txt"), Files.rows(page));
	}

	@Test
	public void createFolder() throws Exception {
		SpaceFilesTabActivity tab = allFiles();
		Files.tap(Files.top(tab), "docs");
		Files.top(tab);
		Files.more(tab, R.string.nav_newfolder);
		Dialog dialog = Host.dialog();
		EditText name = (EditText) dialog.findViewById(R.id.create_folder_edit);
		// A name with ? fails the client check: the dialog stays open and shows its error line.
		name.setText("a?b");
		dialog.findViewById(R.id.accept).performClick();
		assertTrue(dialog.isShowing());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.create_folder_wrong).getVisibility());
		// deep already exists in docs, so the server's refusal comes back as a toast, and a fresh
		// dialog is opened for the next name.
		name.setText("deep");
		dialog.findViewById(R.id.accept).performClick();
		assertEquals(s(R.string.message_folder_exist), Host.toast());
		Files.more(tab, R.string.nav_newfolder);
		dialog = Host.dialog();
		((EditText) dialog.findViewById(R.id.create_folder_edit)).setText("minutes");
		dialog.findViewById(R.id.accept).performClick();
		// Creating is asynchronous and ends with the new, empty folder opened as the top page.
		Host.waitFor(() -> "/SPACE/CLOUD/docs/minutes".equals(Files.top(tab).path));
		assertTrue(cloud.exists(ALICE, "/SPACE/CLOUD/docs/minutes"));
		assertEquals(Collections.emptyList(), Files.rows(Files.top(tab)));
	}

	@Test
	public void delete() throws Exception {
		SpaceFilesTabActivity tab = allFiles();
		SpaceFilesActivity page = Files.top(tab);
		// longPress opens the row menu and picks the named entry.
		Files.longPress(page, "docs", s(R.string.spacefiles_delete));
		AlertDialog confirm = (AlertDialog) Host.dialog();
		assertEquals(String.format(s(R.string.spacefiles_common_delete_confirm), "docs"), shadowOf(confirm).getMessage().toString());
		// Cancel leaves the folder on the server.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(cloud.exists(ALICE, "/SPACE/CLOUD/docs"));
		Files.longPress(page, "docs", s(R.string.spacefiles_delete));
		((AlertDialog) Host.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SpaceFilesActivity list = page;
		// The delete runs asynchronously, so the test waits for the row to go.
		Host.waitFor(() -> !Files.rows(list).contains("docs"));
		assertEquals(Arrays.asList(s(R.string.text_uhub_share), "b.txt"), Files.rows(page));
		assertFalse(cloud.exists(ALICE, "/SPACE/CLOUD/docs"));
		// Delete moves the folder into /SPACE/TRASH, keeping its contents under the same relative
		// path.
		assertTrue(cloud.exists(ALICE, "/SPACE/TRASH/docs/a.txt"));
	}

	@Test
	public void leaveAFolderSharedWithMe() throws Exception {
		cloud.putFile(BOB, "/SPACE/CLOUD/proj/plan.txt", new byte[1]);
		cloud.putFile(BOB, "/SPACE/CLOUD/pub/r.txt", new byte[1]);
		cloud.share(BOB, "/SPACE/CLOUD/proj", ALICE, "RW");
		cloud.share(BOB, "/SPACE/CLOUD/pub", ALICE, "R");
		SpaceFilesTabActivity tab = allFiles();
		Files.tap(Files.top(tab), s(R.string.text_uhub_share));
		Files.tap(Files.top(tab), "Bob");
		SpaceFilesActivity page = Files.top(tab);
		String leave = s(R.string.group_share_rightchoose_action_leavefolder);
		// longPress also returns the menu's entries; a folder shared with the account offers only
		// leave and info.
		assertEquals(Arrays.asList(leave, s(R.string.spacefiles_info)), Files.longPress(page, "proj", leave));
		// Decline keeps both shares.
		Host.dialog().findViewById(R.id.decline).performClick();
		assertEquals(2, cloud.shares().size());
		Files.longPress(page, "proj", leave);
		Host.dialog().findViewById(R.id.accept).performClick();
		Host.waitFor(() -> Files.rows(page).equals(Arrays.asList("pub")));
		assertEquals(1, cloud.shares().size());
		assertEquals("/SPACE/CLOUD/pub", cloud.shares().get(0).path);
		// Leaving drops the share only; the owner's folder and files stay.
		assertTrue(cloud.exists(BOB, "/SPACE/CLOUD/proj/plan.txt"));
	}

	@Test
	public void fileAndFolderInfo() throws Exception {
		SpaceFilesTabActivity tab = allFiles();
		SpaceFilesActivity page = Files.top(tab);
		Files.longPress(page, "b.txt", s(R.string.spacefiles_info));
		FileInfoActivity file = Host.next();
		assertEquals("b.txt", Files.text(file, R.id.file_info_name));
		// 3072 bytes show as 3KB.
		assertEquals("3KB", Files.text(file, R.id.file_info_Size));
		assertEquals("2024/05/06 14:30pm", Files.text(file, R.id.file_info_UpdateDate));
		assertEquals("/b.txt", Files.text(file, R.id.file_info_filepath));
		Files.longPress(page, "docs", s(R.string.spacefiles_info));
		FolderInfoActivity folder = Host.next();
		assertEquals("docs", Files.text(folder, R.id.file_info_name));
		assertEquals("/docs", Files.text(folder, R.id.file_info_filepath));
		// The folder size is summed after the screen opens: a.txt's 2048 bytes plus deep/c.txt's
		// 1024 give 3072 bytes, shown as 3KB, so subfolders count.
		Host.waitFor(() -> Files.text(folder, R.id.file_info_Size).equals("3KB"));
	}

	@Test
	public void renameFromTheInfoScreen() throws Exception {
		SpaceFilesTabActivity tab = allFiles();
		Files.longPress(Files.top(tab), "b.txt", s(R.string.spacefiles_info));
		FileInfoActivity info = Host.next();
		// A sibling's name is refused with a toast, and the name shown stays unchanged.
		rename(info, "docs");
		assertEquals(s(R.string.txt_update_name_duplicate), Host.toast());
		assertEquals("b.txt", Files.text(info, R.id.file_info_name));
		rename(info, "budget.txt");
		// The title changes once the rename is done on the server.
		Host.waitFor(() -> "budget.txt".equals(info.getSupportActionBar().getTitle()));
		assertEquals("budget.txt", Files.text(info, R.id.file_info_name));
		assertTrue(cloud.exists(ALICE, "/SPACE/CLOUD/budget.txt"));
		assertFalse(cloud.exists(ALICE, "/SPACE/CLOUD/b.txt"));
		Files.back(info);
		// Passing the info screen's result back to the tab is what lets its list show the new
		// name.
		Host.result(info, tab);
		assertEquals(Arrays.asList(s(R.string.text_uhub_share), "docs", "budget.txt"), Files.rows(Files.top(tab)));
	}

	private static void rename(AbstractFileInfoClass info, String name) {
		info.findViewById(R.id.file_info_name).performClick();
		AlertDialog dialog = (AlertDialog) Host.dialog();
		FrameLayout custom = (FrameLayout) dialog.findViewById(android.R.id.custom);
		// The field is the second child of the first child of the dialog's custom frame, so a
		// change to that layout breaks this lookup.
		EditText edit = (EditText) ((android.view.ViewGroup) custom.getChildAt(0)).getChildAt(1);
		edit.setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.frame();
	}

	@Test
	public void openADocument() throws Exception {
		Files.sdCard();
		cloud.putFile(ALICE, "/SPACE/CLOUD/notes.pdf", "minutes of the meeting".getBytes("UTF-8"));
		// A size of 150 << 20 bytes, that is 150 MB, with no content given.
		cloud.putFile(ALICE, "/SPACE/CLOUD/huge.pdf", 150L << 20);
		SpaceFilesTabActivity tab = allFiles();
		SpaceFilesActivity page = Files.top(tab);
		Files.tap(page, "notes.pdf");
		Intent view = Host.nextIntent();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		// The view intent points at a local copy, which is read back here to check that it holds
		// the server's bytes.
		assertEquals("minutes of the meeting", new String(java.nio.file.Files.readAllBytes(Paths.get(view.getData().getPath())), "UTF-8"));
		// from the Info screen: More, Open
		Files.longPress(page, "notes.pdf", s(R.string.spacefiles_info));
		FileInfoActivity info = Host.next();
		Files.more(info, R.string.spacefiles_open);
		// Open passes through one more started activity, which is consumed here before the view
		// intent is read.
		Host.next();
		view = Host.nextIntent();
		assertEquals("minutes of the meeting", new String(java.nio.file.Files.readAllBytes(Paths.get(view.getData().getPath())), "UTF-8"));
		// a big file off Wi-Fi only warns
		Files.longPress(page, "huge.pdf", s(R.string.spacefiles_info));
		info = Host.next();
		Files.more(info, R.string.spacefiles_open);
		Host.next();
		// The dialog's title is the over-size warning, and after settling no activity has been
		// started.
		assertEquals(s(R.string.download_greater_than_20m_title), shadowOf((AlertDialog) Host.dialog()).getTitle().toString());
		Host.settle(300);
		assertEquals(null, shadowOf(Host.app()).getNextStartedActivity());
	}
}
