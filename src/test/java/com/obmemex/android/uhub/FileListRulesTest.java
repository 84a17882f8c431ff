/*
 * Robolectric tests of the list rules under the All files jobs: paging, retry after a failed load,
 * Up, a remembered folder that is gone, name checks and which row menus appear. start seeds only
 * docs/a.txt, and each test adds what it needs. allFiles signs in and keeps home so a test can
 * reopen the section. Cloud.down and Cloud.up make the server fail and recover within a single
 * test.
 */
package com.obmemex.android.uhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obmemex.android.uhub.host.Cloud;
import com.obmemex.android.uhub.host.Files;
import com.obmemex.android.uhub.host.Host;

import java.nio.file.Paths;
import java.util.Arrays;

import localcloud.LocalCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The list rules the All files jobs rest on: paging, retry, Up, remembered folders, names, row menus. */
@RunWith(RobolectricTestRunner.class)
public class FileListRulesTest {
	private static final String ALICE = "alice@mail.example", BOB = "bob@mail.example";
	private LocalCloudServer cloud;
	private DashBoardTabsActivity home;

	@Before
	public void start() throws Exception {
		cloud = Cloud.start();
		cloud.putFile(ALICE, "/SPACE/CLOUD/docs/a.txt", new byte[1]);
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
	public void aFolderOfMoreThanTwentyItemsLoadsTheRestWhenScrolledToItsEnd() throws Exception {
		// 25 files plus a.txt make 26 items. A page holds 20, so one footer announces the other 6.
		for (int i = 0; i < 25; i++) {
			cloud.putFile(ALICE, String.format("/SPACE/CLOUD/docs/f%02d.txt", i), new byte[1]);
		}
		SpaceFilesTabActivity tab = allFiles();
		Files.tap(Files.top(tab), "docs");
		SpaceFilesActivity page = Files.top(tab);
		assertEquals(20, Files.rows(page).size());
		ListView list = Files.list(page);
		assertEquals(1, list.getFooterViewsCount());
		assertEquals(String.format(s(R.string.txt_more_item), 6), ((TextView) page.findViewById(R.id.text)).getText().toString());
		// Scrolling to the last position reaches the footer and loads the rest. Once all 26 are
		// shown, the footer is removed.
		list.setSelection(list.getCount() - 1);
		Host.waitFor(() -> Files.rows(page).size() == 26);
		assertEquals("f24.txt", Files.rows(page).get(25));
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void aFailedLoadOffersATapToRetry() throws Exception {
		SpaceFilesTabActivity tab = allFiles();
		SpaceFilesActivity root = Files.top(tab);
		// The root is already loaded, so only the load of docs fails, leaving the retry text and a
		// network error dialog.
		Cloud.down();
		Files.tap(root, "docs");
		SpaceFilesActivity page = Files.top(tab);
		TextView retry = (TextView) page.findViewById(android.R.id.progress);
		assertEquals(s(R.string.txt_tap_retry), retry.getText().toString());
		Dialog error = Host.dialog();
		assertEquals(s(R.string.async_service_task_network_title), shadowOf((AlertDialog) error).getTitle().toString());
		error.cancel();
		Cloud.up();
		// With the server back, tapping the retry text reloads the same page and hides the text.
		retry.performClick();
		Host.waitFor(() -> retry.getVisibility() == View.GONE);
		assertEquals(Arrays.asList("a.txt"), Files.rows(page));
	}

	@Test
	public void upShowsTheParentFolderAndClosesAllFilesAtTheBasePath() throws Exception {
		cloud.putFile(BOB, "/SPACE/CLOUD/proj/plan.txt", new byte[1]);
		cloud.share(BOB, "/SPACE/CLOUD/proj", ALICE, "RW");
		SpaceFilesTabActivity tab = allFiles();
		Files.tap(Files.top(tab), s(R.string.text_uhub_share));
		Files.tap(Files.top(tab), "Bob");
		// Up from a sharer's folder goes to Constants.BASE_SHARE_PATH, then to /SPACE/CLOUD, and
		// Up from there finishes the tab.
		Files.up(tab);
		assertEquals(Constants.BASE_SHARE_PATH, Files.top(tab).path);
		Files.up(tab);
		assertEquals("/SPACE/CLOUD", Files.top(tab).path);
		assertFalse(tab.isFinishing());
		Files.up(tab);
		assertTrue(tab.isFinishing());
	}

	@Test
	public void aRememberedFolderThatIsGoneFallsBackToTheRoot() throws Exception {
		SpaceFilesTabActivity tab = allFiles();
		Files.tap(Files.top(tab), "docs");
		Files.top(tab);
		Files.more(tab, R.string.nav_home);
		Files.close(tab);
		// docs is remembered as the last folder and then removed. Reopening loads the root
		// instead, with / in the folder bar.
		cloud.putFile(ALICE, "/SPACE/CLOUD/other", null);
		cloud.delete(ALICE, "/SPACE/CLOUD/docs");
		SpaceFilesActivity page = Files.top(Host.section(home, R.string.all_files));
		Host.waitFor(() -> Files.rows(page).contains("other"));
		assertEquals("/SPACE/CLOUD", page.path);
		assertEquals("/", Files.text(page, R.id.folder_bar));
		assertEquals(Arrays.asList(s(R.string.text_uhub_share), "other"), Files.rows(page));
	}

	@Test
	public void namesAreCheckedByTheClientOnCreateAndByTheServerOnRename() throws Exception {
		SpaceFilesTabActivity tab = allFiles();
		Files.top(tab);
		Files.more(tab, R.string.nav_newfolder);
		Dialog dialog = Host.dialog();
		// Blank, a slash, a star and quotes are all refused in the dialog before any request is
		// made; the dialog stays open with the wrong-name text.
		for (String bad : new String[] {"  ", "a/b", "x*", "\"q\""}) {
			((EditText) dialog.findViewById(R.id.create_folder_edit)).setText(bad);
			dialog.findViewById(R.id.accept).performClick();
			assertTrue(dialog.isShowing());
			assertEquals(s(R.string.homepcactivity_dialog_wrong), ((TextView) dialog.findViewById(R.id.create_folder_wrong)).getText().toString());
		}
		dialog.findViewById(R.id.decline).performClick();
		Files.longPress(Files.top(tab), "docs", s(R.string.spacefiles_info));
		FolderInfoActivity info = Host.next();
		info.findViewById(R.id.file_info_name).performClick();
		AlertDialog rename = (AlertDialog) Host.dialog();
		EditText edit = (EditText) ((android.view.ViewGroup) ((android.view.ViewGroup) rename.findViewById(android.R.id.custom)).getChildAt(0)).getChildAt(1);
		// On rename the same slash reaches the server, whose refusal shows as a toast; the folder
		// keeps its name and its contents.
		edit.setText("a/b");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(s(R.string.txt_update_name_invalid_charcter), Host.toast());
		assertEquals("docs", Files.text(info, R.id.file_info_name));
		assertTrue(cloud.exists(ALICE, "/SPACE/CLOUD/docs/a.txt"));
	}

	@Test
	public void rowMenusFollowTheItemAndItsAccess() throws Exception {
		cloud.putFile(ALICE, "/SPACE/CLOUD/b.txt", new byte[1]);
		cloud.putFile(BOB, "/SPACE/CLOUD/pub/r.txt", new byte[1]);
		cloud.share(BOB, "/SPACE/CLOUD/pub", ALICE, "R");
		SpaceFilesTabActivity tab = allFiles();
		SpaceFilesActivity page = Files.top(tab);
		String info = s(R.string.spacefiles_info), url = s(R.string.txt_folder_info_share_url);
		String delete = s(R.string.spacefiles_delete), down = s(R.string.spacefiles_down);
		// An own folder offers share link, group share, delete and info; an own file offers share
		// link, download, delete and info.
		assertEquals(Arrays.asList(url, s(R.string.txt_folder_info_group_share), delete, info), Files.longPress(page, "docs", info));
		assertEquals(Arrays.asList(url, down, delete, info), Files.longPress(page, "b.txt", info));
		Files.tap(page, s(R.string.text_uhub_share));
		SpaceFilesActivity sharers = Files.top(tab);
		// Sharer rows have no menu.
		assertEquals(Arrays.asList(), Files.menu(sharers, "Bob"));
		Files.tap(sharers, "Bob");
		// A read-only share offers only leave and info, and its files offer only download and
		// info, with upload hidden.
		assertEquals(Arrays.asList(s(R.string.group_share_rightchoose_action_leavefolder), info), Files.longPress(Files.top(tab), "pub", info));
		Files.tap(Files.top(tab), "pub");
		assertEquals(Arrays.asList(down, info), Files.longPress(Files.top(tab), "r.txt", info));
		assertFalse(Files.shows(tab, R.id.menu_upload));
	}

	@Test
	public void searchResultsKeepTheirRowMenuAfterTheSharedRootWasTheLastFolder() throws Exception {
		cloud.putFile(ALICE, "/SPACE/CLOUD/report.txt", new byte[1]);
		SpaceFilesTabActivity tab = allFiles();
		// The shared root is left as the remembered folder before searching, yet the results must
		// still give an own file its full menu.
		Files.tap(Files.top(tab), s(R.string.text_uhub_share));
		Files.top(tab);
		Files.more(tab, R.string.nav_home);
		Files.close(tab);
		tab = Host.section(home, R.string.all_files);
		Files.top(tab);
		Files.search(tab, "report");
		SpaceFilesActivity results = Files.top(Host.next());
		assertEquals(Arrays.asList("report.txt"), Files.rows(results));
		assertEquals(Arrays.asList(s(R.string.txt_folder_info_share_url), s(R.string.spacefiles_down), s(R.string.spacefiles_delete),
				s(R.string.spacefiles_info)), Files.menu(results, "report.txt"));
	}

	@Test
	public void aDocumentOpenedBeforeOpensFromItsTemporaryCopyOffline() throws Exception {
		Files.sdCard();
		cloud.putFile(ALICE, "/SPACE/CLOUD/notes.pdf", "first draft".getBytes("UTF-8"));
		SpaceFilesTabActivity tab = allFiles();
		SpaceFilesActivity page = Files.top(tab);
		Files.tap(page, "notes.pdf");
		Intent first = Host.nextIntent();
		// With the server down, a second tap opens the same URI, served from the copy made by the
		// first open.
		Cloud.down();
		Files.tap(page, "notes.pdf");
		Intent again = Host.nextIntent();
		assertEquals(first.getData(), again.getData());
		assertEquals("first draft", new String(java.nio.file.Files.readAllBytes(Paths.get(again.getData().getPath())), "UTF-8"));
	}
}
