/*
 * Robolectric tests that start app activities and services directly by intent and drive them
 * against a LocalCloudServer. Before runs a fresh server for each test and After stops it. Each
 * test seeds files or shares on the server, signs in through Host and launches a component. It
 * then taps views or dialogs and asserts on what appears, on the next started intent, or on what
 * the server now holds. The small static helpers read list rows and dialog text and tap rows by
 * name.
 */
package com.obmemex.android.uhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obmemex.android.uhub.host.Cloud;
import com.obmemex.android.uhub.host.Components;
import com.obmemex.android.uhub.host.Host;
import com.obmemex.android.uhub.host.Photos;
import com.obmemex.android.uhub.host.Player;
import com.obmemex.android.uhub.host.VideoDevice;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.service.OpenFileService;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.service.SynchronizationService;
import com.obmemex.android.uhub.util.FolderPreferencesUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localcloud.LocalCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** Components nothing in the app starts, each started by intent as the host would. */
@RunWith(RobolectricTestRunner.class)
public class IntentComponentsTest {
	/**
	 * Server-side file and share calls are keyed by these addresses, while Host.signedIn is given
	 * the short user name.
	 */
	private static final String ALICE = "alice@mail.example";
	private static final String CAROL = "carol@mail.example";

	private LocalCloudServer cloud;

	@Before
	public void start() {
		cloud = Cloud.start();
	}

	@After
	public void stop() {
		Cloud.stop();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Returns null when the dialog has no standard message view, for example when it shows a
	 * custom layout.
	 */
	private static String message(Dialog d) {
		TextView m = d.findViewById(android.R.id.message);
		return m == null ? null : m.getText().toString();
	}

	/**
	 * Follows the click with Host.frame, as tap does, so callers assert only after that step.
	 */
	private static void click(Dialog d, int which) {
		((AlertDialog) d).getButton(which).performClick();
		Host.frame();
	}

	/** The names of the rows a list page shows. */
	private static List<String> rows(BaseListActivity page) {
		ListAdapter a = (ListAdapter) ((AdapterView<?>) page.findViewById(android.R.id.list)).getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; a != null && i < a.getCount(); i++) {
			if (a.getItem(i) != null) {
				names.add(((Item) a.getItem(i)).name);
			}
		}
		return names;
	}

	/** Taps the row named name on a list page. */
	private static void tap(BaseListActivity page, String name) {
		AdapterView<?> list = (AdapterView<?>) page.findViewById(android.R.id.list);
		ListAdapter a = (ListAdapter) list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			if (a.getItem(i) != null && name.equals(((Item) a.getItem(i)).name)) {
				list.performItemClick(a.getView(i, null, list), i, i);
				Host.frame();
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	@Test
	public void spaceUserBrowsesIntoAFolder() throws Exception {
		cloud.putFile(ALICE, "/SPACE/CLOUD/docs/a.txt", "a".getBytes());
		cloud.putFile(ALICE, "/SPACE/CLOUD/docs/c.txt", "c".getBytes());
		cloud.putFile(ALICE, "/SPACE/CLOUD/b.txt", "b".getBytes());
		Components.mimeTypes();
		com.obmemex.android.uhub.host.Files.sdCard();
		Host.signedIn("alice", "alice123");
		Activity group = Host.launch(Components.inPageContainer(new Intent(Host.app(), SpaceUserActivity.class)));
		SpaceUserActivity root = Host.page(group, SpaceUserActivity.class);
		Host.waitFor(() -> rows(root).contains("b.txt"));
		// The root lists Constants.UHUB_SHARE first, then the folder, then the loose file.
		assertEquals(Arrays.asList(Constants.UHUB_SHARE, "docs", "b.txt"), rows(root));
		tap(root, "docs");
		SpaceUserActivity docs = Host.page(group, SpaceUserActivity.class);
		Host.waitFor(() -> rows(docs).size() == 2);
		assertEquals(Arrays.asList("a.txt", "c.txt"), rows(docs));
		// The folder bar shows the path with the /SPACE/CLOUD prefix removed.
		assertEquals("/docs", text(docs, R.id.folder_bar));
		tap(docs, "c.txt");
		// Tapping a file starts an activity whose "data" extra carries the tapped Item.
		assertEquals("c.txt", ((Item) Host.nextIntent().getSerializableExtra("data")).name);
		// The file menu for a row of the docs page must not be empty.
		assertFalse(com.obmemex.android.uhub.host.Files.menu(docs, "a.txt").isEmpty());
	}

	/**
	 * Three page levels: the users sharing with alice, then the folders each one shares, then the
	 * contents of a folder.
	 */
	@Test
	public void spaceFilesShareListsSharersThenTheirFolders() throws Exception {
		cloud.putFile("bob@mail.example", "/SPACE/CLOUD/team/plan.txt", "p".getBytes());
		cloud.share("bob@mail.example", "/SPACE/CLOUD/team", ALICE, "R");
		Components.mimeTypes();
		com.obmemex.android.uhub.host.Files.sdCard();
		Host.signedIn("alice", "alice123");
		Activity group = Host.launch(Components.inPageContainer(new Intent(Host.app(), SpaceFilesShareActivity.class)
				.putExtra("share_keyword", Constants.BASE_SHARE_PATH).putExtra("is_share", true)));
		SpaceFilesShareActivity sharers = Host.page(group, SpaceFilesShareActivity.class);
		Host.waitFor(() -> rows(sharers).size() == 1);
		// The sharer row's label is not asserted; whichever single row appears is tapped.
		tap(sharers, rows(sharers).get(0));
		SpaceFilesShareActivity shared = Host.page(group, SpaceFilesShareActivity.class);
		Host.waitFor(() -> rows(shared).size() == 1);
		assertEquals("team", rows(shared).get(0));
		tap(shared, "team");
		SpaceFilesShareActivity team = Host.page(group, SpaceFilesShareActivity.class);
		Host.waitFor(() -> rows(team).size() == 1);
		assertEquals("plan.txt", rows(team).get(0));
		tap(team, "plan.txt");
		assertEquals("plan.txt", ((Item) Host.nextIntent().getSerializableExtra("data")).name);
	}

	@Test
	public void spaceHandleGreetsAndOpensSettingsAndItsGridScreens() throws Exception {
		cloud.putFile(ALICE, "/SPACE/CLOUD/clip.mp4", VideoDevice.mp4(5, 640, 360));
		cloud.putFile(ALICE, "/SPACE/CLOUD/song.mp3", Player.mp3("Song", "Ann", "Light", 13));
		cloud.putFile(ALICE, "/SPACE/CLOUD/pic.jpg", Photos.jpeg(40, 30, 0x3366cc));
		Host.signedIn("alice", "alice123");
		SpaceHandleActivity handle = Host.launch(new Intent(Host.app(), SpaceHandleActivity.class));
		// The greeting has no space after the comma and uses the nickname, which starts as "Alice"
		// (see aNicknameWithOtherCharactersIsRefusedInTheDialog).
		assertEquals("Hello,Alice", text(handle, R.id.title_handle));
		handle.findViewById(R.id.title_btn).performClick();
		assertEquals(SettingActivity.class, Host.next().getClass());
		GridView grid = (GridView) handle.findViewById(R.id.picture_group);
		// The four grid cells map in order to the theater, the view selection that leads to the
		// jukebox, the gallery and the all-files screen.
		assertEquals(4, grid.getAdapter().getCount());
		Photos.tap(grid, 0);
		TheaterActivity theater = Host.next();
		Host.waitFor(() -> rows(theater).contains("clip.mp4"));
		Photos.tap(grid, 1);
		ViewSelectionActivity selection = Host.next();
		selection.findViewById(R.id.viewselection_ll_01).performClick();
		JukeboxActivity jukebox = Host.next();
		Host.waitFor(() -> rows(jukebox).contains("song.mp3"));
		Photos.tap(grid, 2);
		GalleryActivity gallery = Host.next();
		Host.waitFor(() -> rows(gallery).contains("pic.jpg"));
		Photos.tap(grid, 3);
		assertEquals(AllFilesActivity.class, Host.next().getClass());
	}

	@Test
	public void settingsSetCellularDataLogOutAndChangeTheNicknameOnTheServer() throws Exception {
		// 384L << 20 is 402653184 bytes, shown as "384MB" together with the percentage of the
		// quota.
		cloud.putFile(ALICE, "/SPACE/CLOUD/big.bin", 384L << 20);
		Host.signedIn("alice", "alice123");
		SettingActivity settings = Host.launch(new Intent(Host.app(), SettingActivity.class));
		assertEquals("alice", text(settings, R.id.setting_username));
		assertEquals("384MB (37%)", text(settings, R.id.usage_textview));
		settings.findViewById(R.id.setting_checkbox_yes).performClick();
		// The yes and no checkboxes are exclusive: checking yes unchecks no and stores
		// Enable_Cellular_Data as true.
		assertFalse(((CompoundButton) settings.findViewById(R.id.setting_checkbox_no)).isChecked());
		assertTrue(Host.app().getSharedPreferences("com.obmemex.android.uhub", 0).getBoolean("Enable_Cellular_Data", false));
		settings.findViewById(R.id.logout).performClick();
		Intent logout = Host.nextIntent();
		assertEquals(DashBoardTabsActivity.class.getName(), logout.getComponent().getClassName());
		assertEquals("com.obmemex.android.uhub.action.logout", logout.getAction());
		// Logging out stores an empty password rather than removing the key, so the default null
		// is not returned.
		assertEquals("", Host.app().getSharedPreferences("com.obmemex.android.uhub", 0).getString("password", null));
		settings.findViewById(R.id.setting_nikcname).performClick();
		Dialog d = Host.dialog();
		((EditText) d.findViewById(R.id.create_folder_edit)).setText("Ally_1");
		click(d, DialogInterface.BUTTON_POSITIVE);
		// The settings screen finishes only after the change has been made, so the server is
		// asserted afterwards.
		Host.waitFor(settings::isFinishing);
		assertEquals("Ally_1", SpaceService.getInstance().fetchUserSummary().user.nickname);
	}

	@Test
	public void aNicknameWithOtherCharactersIsRefusedInTheDialog() throws Exception {
		Host.signedIn("alice", "alice123");
		SettingActivity settings = Host.launch(new Intent(Host.app(), SettingActivity.class));
		settings.findViewById(R.id.setting_nikcname).performClick();
		Dialog d = Host.dialog();
		((EditText) d.findViewById(R.id.create_folder_edit)).setText("Al ly");
		click(d, DialogInterface.BUTTON_POSITIVE);
		assertTrue(d.isShowing());
		assertEquals(settings.getString(R.string.settingactivity_update_nickname_wrong_text),
				((TextView) d.findViewById(R.id.create_folder_wrong)).getText().toString());
		assertFalse(settings.isFinishing());
		assertEquals("Alice", SpaceService.getInstance().fetchUserSummary().user.nickname);
	}

	@Test
	public void removePcDeletesTheSpace() throws Exception {
		Host.signedIn("alice", "alice123");
		// The id of the first space on the server is passed in, and after the removal the server's
		// space list is empty.
		String id = SpaceService.getInstance().fetchSpaceList().items.get(0).id;
		SettingRemovePCActivity remove = Host.launch(new Intent(Host.app(), SettingRemovePCActivity.class)
				.putExtra("pcname", "Alice-PC").putExtra("id", id));
		assertEquals("Alice-PC", text(remove, R.id.setting_remove_pc_name));
		remove.findViewById(R.id.setting_remove_btn).performClick();
		click(Host.dialog(), DialogInterface.BUTTON_POSITIVE);
		Host.waitFor(remove::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(remove).getResultCode());
		assertTrue(SpaceService.getInstance().fetchSpaceList().items.isEmpty());
	}

	@Test
	public void disclaimerHandsTheItemToTheShareScreen() throws Exception {
		cloud.putFile(ALICE, "/SPACE/CLOUD/a.txt", "a".getBytes());
		Host.signedIn("alice", "alice123");
		Item item = new Item();
		item.logicalpath = "/SPACE/CLOUD/a.txt";
		item.name = "a.txt";
		item.mediatype = "FILE";
		item.structuraltype = "FILE";
		// The disclaimer forwards the same Item straight to ShareActivity and then finishes.
		DisclaimerActivity disclaimer = Host.launch(new Intent(Host.app(), DisclaimerActivity.class).putExtra("data", item));
		Intent share = Host.nextIntent();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals("a.txt", ((Item) share.getSerializableExtra("data")).name);
		Host.waitFor(disclaimer::isFinishing);
	}

	/**
	 * Writes into the app's files directory, replacing any earlier file of that name.
	 */
	private static File deviceFile(String name, String content) throws Exception {
		File f = new File(Host.app().getFilesDir(), name);
		Files.write(f.toPath(), content.getBytes());
		return f;
	}

	@Test
	public void allFilesPicksAFileAndFileUploadSendsItToTheChosenFolder() throws Exception {
		// "/SPACE/CLOUD/docs" becomes the upload destination chosen later in the test.
		cloud.putFile(ALICE, "/SPACE/CLOUD/docs", null);
		File f = deviceFile("note.txt", "hello");
		Host.signedIn("alice", "alice123");
		AllFilesActivity all = Host.launch(new Intent(Host.app(), AllFilesActivity.class));
		all.findViewById(R.id.allfiles_android).performClick();
		Intent chooser = Host.nextIntent();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// Feeds back a file URI as the chooser result. The app then starts the upload screen with
		// that file's path in "filepath".
		shadowOf(all).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		Intent next = Host.nextIntent();
		assertEquals(f.getPath(), next.getStringExtra("filepath"));
		ActivityController<FileUploadActivity> c = Robolectric.buildActivity(FileUploadActivity.class, next).setup();
		FileUploadActivity upload = c.get();
		assertEquals("note.txt", text(upload, R.id.fileupload_filename));
		// A new intent with "path" sets the destination. The label shows "/docs", with the
		// /SPACE/CLOUD prefix removed.
		c.newIntent(new Intent(Host.app(), FileUploadActivity.class).putExtra("path", "/SPACE/CLOUD/docs"));
		assertEquals("/docs", text(upload, R.id.fileupload_select_path));
		upload.findViewById(R.id.fileupload_upload_now).performClick();
		Host.waitFor(() -> cloud.exists(ALICE, "/SPACE/CLOUD/docs/note.txt"));
		assertEquals("hello", new String(cloud.readFile(ALICE, "/SPACE/CLOUD/docs/note.txt")));
		Host.waitFor(upload::isFinishing);
	}

	@Test
	public void aPickThatIsNoFileIsRefused() {
		Host.signedIn("alice", "alice123");
		AllFilesActivity all = Host.launch(new Intent(Host.app(), AllFilesActivity.class));
		all.findViewById(R.id.allfiles_android).performClick();
		Intent chooser = Host.nextIntent();
		shadowOf(all).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		assertEquals(all.getString(R.string.allfilesactivity_toast1), Host.toast());
		shadowOf(all).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("http://www.service.example/a.txt")));
		assertEquals(all.getString(R.string.allfilesactivity_toast2), Host.toast());
		shadowOf(all).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://org.example.none/a.txt")));
		assertEquals(all.getString(R.string.allfilesactivity_toast5), Host.toast());
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
	}

	@Test
	public void anExistingNameAsksBeforeUploadingAndCancelKeepsTheServerFile() throws Exception {
		cloud.putFile(ALICE, "/SPACE/CLOUD/note.txt", "old".getBytes());
		File f = deviceFile("note.txt", "new");
		Host.signedIn("alice", "alice123");
		FileUploadActivity upload = Host.launch(new Intent(Host.app(), FileUploadActivity.class)
				.putExtra("filepath", f.getPath()).putExtra("path", "/SPACE/CLOUD"));
		upload.findViewById(R.id.fileupload_upload_now).performClick();
		// A progress dialog can be the latest dialog while the name check runs, so the wait holds
		// out for a showing dialog of another kind.
		Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				&& ShadowDialog.getLatestDialog().isShowing());
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(upload.getString(R.string.uploadfileinfo_file_exists, "note.txt"), message(ask));
		click(ask, DialogInterface.BUTTON_NEGATIVE);
		// Gives any upload that cancel failed to stop time to reach the server before the old
		// content is checked.
		Host.settle(500);
		assertEquals("old", new String(cloud.readFile(ALICE, "/SPACE/CLOUD/note.txt")));
	}

	@Test
	public void allUploadsQueuesTheFileAndListsIt() throws Exception {
		// nothing answers plain http, so the upload has to go over TLS
		System.setProperty("localcloud.http.port", "0");
		try {
			cloud = Cloud.start();
		} finally {
			System.clearProperty("localcloud.http.port");
		}
		File f = deviceFile("song.mp3", "la la");
		Host.signedIn("alice", "alice123");
		ActivityController<AllUploadsActivity> c = Robolectric.buildActivity(AllUploadsActivity.class,
				new Intent(Host.app(), AllUploadsActivity.class).putExtra("where", FileUploadActivity.class.getName())
						.putExtra("filepath", "/SPACE/CLOUD").putExtra("logicpath", f.getPath())).setup();
		Host.waitFor(() -> cloud.exists(ALICE, "/SPACE/CLOUD/song.mp3"));
		assertEquals("la la", new String(cloud.readFile(ALICE, "/SPACE/CLOUD/song.mp3")));
		ListView list = (ListView) c.get().findViewById(R.id.upload_list);
		// AllUploadsList is static, so it can be read without the activity; each entry is keyed by
		// "all_upload_file_name".
		assertEquals("song.mp3", AllUploadsActivity.AllUploadsList.get(0).get("all_upload_file_name"));
		assertEquals(1, list.getAdapter().getCount());
		// coming back lists what the queue's table holds
		c.pause().stop().restart().start().resume();
		Host.frame();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("song.mp3", AllUploadsActivity.AllUploadsList.get(0).get("all_upload_file_name"));
		c.pause().stop().destroy();
		// After destroy, no receiver is left registered for the upload progress action.
		assertTrue(shadowOf(Host.app()).getReceiversForIntent(new Intent("com.obmemex.android.uhub.AllUploadsActivity.action")).isEmpty());
	}

	@Test
	public void allUploadsShowsAnUploadThatStartsLaterAndPicksFromTheChosenApp() throws Exception {
		File f = deviceFile("note.txt", "hello");
		ResolveInfo files = new ResolveInfo();
		files.activityInfo = new ActivityInfo();
		files.activityInfo.packageName = "org.example.files";
		files.activityInfo.applicationInfo = new ApplicationInfo();
		files.activityInfo.applicationInfo.packageName = "org.example.files";
		files.activityInfo.name = "org.example.files.Pick";
		shadowOf(Host.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"), files);
		Host.signedIn("alice", "alice123");
		AllUploadsActivity uploads = Host.launch(new Intent(Host.app(), AllUploadsActivity.class));
		ListView list = (ListView) uploads.findViewById(R.id.upload_list);
		// The list stays hidden until a progress broadcast with id, name, size and percent
		// arrives, and then shows one row.
		assertEquals(View.GONE, list.getVisibility());
		Host.app().sendBroadcast(new Intent("com.obmemex.android.uhub.AllUploadsActivity.action").putExtra("upload_id", "7")
				.putExtra("upload_filename", "song.mp3").putExtra("upload_filesize", "1").putExtra("upload_percent", "40%"));
		Host.frame();
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(1, list.getAdapter().getCount());
		uploads.findViewById(R.id.upload).performClick();
		AlertDialog choose = Host.dialog();
		assertEquals(uploads.getString(R.string.please_choose), shadowOf(choose).getTitle());
		choose.getListView().performItemClick(null, 0, 0);
		Intent pick = Host.nextIntent();
		assertEquals("org.example.files.Pick", pick.getComponent().getClassName());
		shadowOf(uploads).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		assertEquals(f.getPath(), Host.nextIntent().getStringExtra("filepath"));
	}

	@Test
	public void aFileTheQuotaCannotHoldIsRefused() throws Exception {
		// 1100000 bytes is more than carol's account accepts, so the upload is refused with
		// exceed_storage before anything reaches the server.
		File f = deviceFile("big.bin", "x".repeat(1100000));
		Host.signedIn("carol", "carol123");
		FileUploadActivity upload = Host.launch(new Intent(Host.app(), FileUploadActivity.class)
				.putExtra("filepath", f.getPath()).putExtra("path", "/SPACE/CLOUD"));
		upload.findViewById(R.id.fileupload_upload_now).performClick();
		assertEquals(upload.getString(R.string.exceed_storage), message(Host.dialog()));
		assertFalse(cloud.exists(CAROL, "/SPACE/CLOUD/big.bin"));
	}

	@Test
	public void multiFileUploadSendsEveryFile() throws Exception {
		ArrayList<String> files = new ArrayList<>(Arrays.asList(deviceFile("a.txt", "A").getPath(), deviceFile("b.txt", "BB").getPath()));
		Host.signedIn("alice", "alice123");
		MultiFileUploadActivity multi = Host.launch(new Intent(Host.app(), MultiFileUploadActivity.class)
				.putStringArrayListExtra("com.obmemex.android.selectedfiles", files).putExtra("path", "/SPACE/CLOUD"));
		multi.findViewById(R.id.fileupload_upload_now).performClick();
		Host.waitFor(() -> cloud.exists(ALICE, "/SPACE/CLOUD/a.txt") && cloud.exists(ALICE, "/SPACE/CLOUD/b.txt"));
		assertEquals("BB", new String(cloud.readFile(ALICE, "/SPACE/CLOUD/b.txt")));
		Host.waitFor(multi::isFinishing);
	}

	@Test
	public void multiFileUploadStopsAtTheFirstFileTheQuotaCannotHold() throws Exception {
		// The middle file is too large for carol, so a.txt is uploaded and c.txt, which comes
		// after the refused file, never is.
		ArrayList<String> files = new ArrayList<>(Arrays.asList(deviceFile("a.txt", "A").getPath(),
				deviceFile("big.bin", "x".repeat(1100000)).getPath(), deviceFile("c.txt", "C").getPath()));
		Host.signedIn("carol", "carol123");
		MultiFileUploadActivity multi = Host.launch(new Intent(Host.app(), MultiFileUploadActivity.class)
				.putStringArrayListExtra("com.obmemex.android.selectedfiles", files).putExtra("path", "/SPACE/CLOUD"));
		multi.findViewById(R.id.fileupload_upload_now).performClick();
		Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& multi.getString(R.string.exceed_storage).equals(message(ShadowDialog.getLatestDialog())));
		assertTrue(cloud.exists(CAROL, "/SPACE/CLOUD/a.txt"));
		assertFalse(cloud.exists(CAROL, "/SPACE/CLOUD/c.txt"));
		// OK comes back at once; the closing countdown runs off the main thread
		long pressed = System.currentTimeMillis();
		click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(System.currentTimeMillis() - pressed < 2000);
	}

	@Test
	public void loadCancelBroadcastsTheChoice() {
		Robolectric.buildService(BackgroundUploadInfoService.class).create();
		ActivityController<LoadCancelActivity> c = Robolectric.buildActivity(LoadCancelActivity.class,
				new Intent(Host.app(), LoadCancelActivity.class).putExtra("loadState", 1)).setup();
		ShadowDialog.getLatestDialog().findViewById(R.id.accept).performClick();
		assertTrue(c.get().isFinishing());
		c.pause().stop().destroy();
		Host.frame();
		List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
		Intent last = sent.get(sent.size() - 1);
		assertEquals("com.obmemex.android.uhub.LOAD_ACTION", last.getAction());
		assertEquals(Activity.RESULT_OK, last.getIntExtra("loadState", 0));
	}

	@Test
	public void openFileServiceOpensADownloadedFileInAViewer() throws Exception {
		Components.mimeTypes();
		File f = deviceFile("report.pdf", "%PDF");
		Item item = new Item();
		item.mediatype = "FILE";
		item.logicalpath = "/SPACE/CLOUD/report.pdf";
		ServiceController<OpenFileService> c = Robolectric.buildService(OpenFileService.class,
				new Intent(Host.app(), OpenFileService.class).putExtra("loadState", 2).putExtra("download item", item)
						.putExtra("fileDownloadPath", f.getPath()));
		// loadState 2 with an existing downloaded path opens a viewer: ACTION_VIEW on the file URI
		// with type application/pdf for the .pdf name.
		c.create().startCommand(0, 1);
		Intent view = Host.nextIntent();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(f), view.getData());
		assertEquals("application/pdf", view.getType());
	}

	@Test
	public void openFileServiceReportsAMissingFileAndReopensTheBrowserAfterAnUpload() {
		Item item = new Item();
		item.mediatype = "FILE";
		Robolectric.buildService(OpenFileService.class, new Intent(Host.app(), OpenFileService.class).putExtra("loadState", 2)
				.putExtra("download item", item).putExtra("fileDownloadPath", "/nowhere/gone.pdf")).create().startCommand(0, 1);
		assertEquals(Host.app().getString(R.string.file_not_found), Host.toast());
		assertNull(shadowOf(Host.app()).getNextStartedActivity());
		// loadState 1 opens SpaceFilesTabActivity and stores the given folder under
		// FILE_VIEW_SELECTION_SUBFOLDER.
		Robolectric.buildService(OpenFileService.class, new Intent(Host.app(), OpenFileService.class).putExtra("loadState", 1)
				.putExtra("fileDownloadPath", "/SPACE/CLOUD/docs")).create().startCommand(0, 2);
		assertEquals(SpaceFilesTabActivity.class.getName(), Host.nextIntent().getComponent().getClassName());
		assertEquals("/SPACE/CLOUD/docs", FolderPreferencesUtil.get(Host.app().getSharedPreferences("com.obmemex.android.uhub", 0),
				"FILE_VIEW_SELECTION_SUBFOLDER", null));
	}

	@Test
	public void friendListShowsTheCloudFriends() throws Exception {
		cloud.putFile(ALICE, "/SPACE/CLOUD/team", null);
		cloud.share(ALICE, "/SPACE/CLOUD/team", "bob@mail.example", "R");
		Host.signedIn("alice", "alice123");
		FriendListActivity friends = Host.launch(new Intent(Host.app(), FriendListActivity.class));
		ListView list = (ListView) friends.findViewById(R.id.cloudfriend__lv);
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		// A ListView creates its child views only during layout, so measure and layout run before
		// getChildAt.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		assertEquals("bob@mail.example", ((TextView) list.getChildAt(0).findViewById(R.id.friend_email_tv)).getText().toString());
	}

	@Test
	public void sendMethodDialogReturnsTheChosenMethod() {
		SendMethodDialog dialog = Host.launch(new Intent(Host.app(), SendMethodDialog.class));
		ListView list = (ListView) dialog.findViewById(R.id.lv);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		// Tapping the second row (position 1) finishes with result code 2 and the bySms text as
		// "method".
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertTrue(dialog.isFinishing());
		assertEquals(2, shadowOf(dialog).getResultCode());
		assertEquals(dialog.getString(R.string.bySms), shadowOf(dialog).getResultIntent().getCharSequenceExtra("method").toString());
	}

	@Test
	public void promotionMessageIsPolledAndShown() {
		Components.deviceId("358240051111110");
		cloud.addPromotion("Spring offer");
		ServiceController<NotificationMessageService> c = Robolectric.buildService(NotificationMessageService.class).create();
		// The service first marks the device registered in isRegesterUser. Only then is the MyTask
		// timer fired to fetch the promotion, which is posted as notification 0.
		Host.waitFor(() -> Host.app().getSharedPreferences("com.obmemex.android.uhub", 0).getBoolean("isRegesterUser", false));
		Components.timerFires(c.get(), "MyTask");
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Intent show = shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent();
		ShowNotificationMessageActivity message = Host.launch(show);
		assertEquals("Spring offer", text(message, R.id.textView_show_notification_msg));
		message.findViewById(R.id.btn_show_notification_close).performClick();
		assertTrue(message.isFinishing());
		// Closing the message screen also cancels notification 0.
		assertNull(shadowOf(nm).getNotification(0));
	}

	@Test
	public void aDeviceTheMessageServerRefusesStopsTheService() {
		// With an empty device id, the service stops itself and isRegesterUser stays false.
		Components.deviceId("");
		ServiceController<NotificationMessageService> c = Robolectric.buildService(NotificationMessageService.class).create();
		Host.waitFor(() -> shadowOf(c.get()).isStoppedBySelf());
		assertFalse(Host.app().getSharedPreferences("com.obmemex.android.uhub", 0).getBoolean("isRegesterUser", false));
	}

	@Test
	public void aShareRequestMessageOpensTheRequests() {
		ShowNotificationMessageActivity message = Host.launch(new Intent(Host.app(), ShowNotificationMessageActivity.class)
				.putExtra("notification_message", "2 folders waitpendingShareRequests3"));
		assertEquals("2 folders wait", text(message, R.id.textView_show_notification_msg));
		message.findViewById(R.id.btn_show_notification_close).performClick();
		assertEquals(ShareRequestTabsActivity.class.getName(), Host.nextIntent().getComponent().getClassName());
	}

	@Test
	public void synchronizationStopsAtOnceAsTheCodeHasIt() {
		Host.signedIn("alice", "alice123");
		ServiceController<SynchronizationService> c = Robolectric.buildService(SynchronizationService.class);
		c.create().startCommand(0, 1);
		Host.settle(300);
		// The service stops itself soon after its start command, and no /SPACE/CLOUD/SYNC appears
		// on the server.
		assertTrue(shadowOf(c.get()).isStoppedBySelf());
		assertFalse(cloud.exists(ALICE, "/SPACE/CLOUD/SYNC"));
	}
}
