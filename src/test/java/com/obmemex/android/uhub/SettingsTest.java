/*
 * Robolectric tests for the Settings screen: account and storage summaries, nickname, profile
 * photo, transfer count, video quality, cellular data, language, and upload from its action bar.
 * Each test starts the local cloud server, signs in and reaches Settings through open(). The
 * static helpers tap a preference row by key, choose a row in the list dialog and read summaries.
 * List choices are checked in com.obmemex.android.uhub_preferences, and Enable_Cellular_Data in
 * com.obmemex.android.uhub. stop() shuts the server down after each test.
 */
package com.obmemex.android.uhub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obmemex.android.uhub.host.Cloud;
import com.obmemex.android.uhub.host.Device;
import com.obmemex.android.uhub.host.Host;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.util.BitmapManager;
import com.obmemex.android.uhub.view.IconPreferenceScreen;

import java.io.File;

import localcloud.LocalCloudServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@After
	public void stop() {
		Cloud.stop();
	}

	/** More → Settings, as the action bar handles the menu item. */
	static SettingNewActivity open(ActionbarActivity from) {
		// The settings page is taken from the next started SettingTabActivity; the wait on
		// setting_usage ensures its summary can be read by callers.
		from.onOptionsItemSelected(from.menu.findItem(20001).getSubMenu().findItem(R.id.menu_setting));
		SettingNewActivity s = Host.page(Host.<SettingTabActivity>next(), SettingNewActivity.class);
		Host.waitFor(() -> s.findPreference("setting_usage").getSummary() != null);
		return s;
	}

	/** Taps the settings row of a preference. */
	static void tap(SettingNewActivity s, String key) {
		// Finds the row whose adapter item is the very Preference for key, compared by identity,
		// and clicks it; an unknown key fails with an AssertionError.
		ListView list = (ListView) s.findViewById(android.R.id.list);
		ListAdapter rows = list.getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) == s.findPreference(key)) {
				list.performItemClick(null, i, i);
				Host.frame();
				return;
			}
		}
		throw new AssertionError("no row " + key);
	}

	/** Taps row i of the list dialog that is showing. */
	static void choose(int i) {
		// Uses the list's child views, so i counts the rows shown in the sortbylist dialog.
		ListView list = (ListView) Host.dialog().findViewById(R.id.sortbylist);
		list.getChildAt(i).performClick();
		Host.frame();
	}

	static String summary(SettingNewActivity s, String key) {
		return String.valueOf(s.findPreference(key).getSummary());
	}

	/**
	 * Types into the nickname dialog's msgEditor and accepts. The dialog is returned so a test can
	 * check whether it closed.
	 */
	static Dialog nickname(String text) {
		Dialog d = Host.dialog();
		((EditText) d.findViewById(R.id.msgEditor)).setText(text);
		d.findViewById(R.id.accept).performClick();
		Host.settle(300);
		return d;
	}

	@Test
	public void showsAccountAndStorage() throws Exception {
		LocalCloudServer cloud = Cloud.start();
		// Usage is 5 KB in CLOUD at sign-in plus 3 KB stored afterwards, which gives 8KB read when
		// Settings opens; the 2 KB in TRASH shows only as trash.
		cloud.putFile("alice@mail.example", "/SPACE/CLOUD/a.jpg", new byte[5 * 1024]);
		cloud.putFile("alice@mail.example", "/SPACE/TRASH/b.jpg", new byte[2 * 1024]);
		DashBoardTabsActivity home = Host.signedIn("alice", "alice123");
		// stored from another device while the dashboard shows
		cloud.putFile("alice@mail.example", "/SPACE/CLOUD/c.jpg", new byte[3 * 1024]);
		SettingNewActivity s = open(home);
		assertEquals("alice@mail.example", summary(s, "setting_username"));
		assertEquals("2.0.0", summary(s, "setting_version"));
		assertEquals("1GB", summary(s, "setting_total"));
		assertEquals("8KB", summary(s, "setting_usage"));
		assertEquals("2KB", summary(s, "setting_trash"));
	}

	@Test
	public void changesTheNickname() throws Exception {
		LocalCloudServer cloud = Cloud.start();
		SettingNewActivity s = open(Host.signedIn("alice", "alice123"));
		tap(s, "setting_nikcname");
		Dialog d = nickname("Ally");
		Host.waitFor(() -> "Ally".equals(summary(s, "setting_nikcname")));
		assertEquals("Ally", cloud.nickname("alice@mail.example"));
		// A valid nickname closes the dialog and reaches the server.
		assertTrue(!d.isShowing());
	}

	@Test
	public void changesAndDeletesTheProfilePhoto() throws Exception {
		LocalCloudServer cloud = Cloud.start();
		Device.installCameraAndGallery();
		SettingNewActivity s = open(Host.signedIn("alice", "alice123"));
		Activity tab = s.getParent();
		s.findViewById(R.id.icon).performClick();
		// With no photo yet, the delete option is hidden.
		assertEquals(android.view.View.GONE, Host.dialog().findViewById(R.id.profile_delete).getVisibility());
		Host.dialog().findViewById(R.id.profile_upload).performClick();
		AlertDialog apps = (AlertDialog) Host.dialog();
		assertEquals("Camera", ((TextView) apps.getListView().getChildAt(0).findViewById(R.id.chooser_text)).getText().toString());
		assertEquals("Gallery", ((TextView) apps.getListView().getChildAt(1).findViewById(R.id.chooser_text)).getText().toString());
		// Row 0 is Camera. The capture result is followed by a second answer, the 65×65 cropped
		// image, before the photo is uploaded and the tab finishes.
		apps.getListView().performItemClick(null, 0, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(tab).peekNextStartedActivityForResult().intent.getAction());
		Bitmap shot = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		Device.answer(tab, Activity.RESULT_OK, new Intent().putExtra("data", shot));
		Bitmap cropped = Bitmap.createBitmap(65, 65, Bitmap.Config.ARGB_8888);
		Device.answer(tab, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		Host.waitFor(() -> tab.isFinishing());
		assertNotNull(cloud.photo("alice@mail.example"));

		// Settings comes back in a new tab after the upload, and its page is taken from that tab.
		SettingNewActivity again = Host.page(Host.<SettingTabActivity>next(), SettingNewActivity.class);
		ImageView icon = ((IconPreferenceScreen) again.findPreference("setting_nikcname")).getIconView();
		// The photo comes from the server into the cache, then onto the row's icon.
		Host.waitFor(() -> icon.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) icon.getDrawable())
				.getBitmap() == BitmapManager.INSTANCE.getBitmapFromCache(SpaceService.getInstance().user.photourl));
		again.findViewById(R.id.icon).performClick();
		// Delete also finishes that tab, and it removes the photo from the server.
		Host.dialog().findViewById(R.id.profile_delete).performClick();
		Host.waitFor(() -> again.getParent().isFinishing());
		assertNull(cloud.photo("alice@mail.example"));
	}

	@Test
	public void setsSimultaneousTransfers() throws Exception {
		Cloud.start();
		SettingNewActivity s = open(Host.signedIn("alice", "alice123"));
		// The default transfer count is 3. choose(0) stores 1, so row i stores i + 1.
		assertEquals("3", summary(s, "setting_load_count"));
		tap(s, "setting_load_count");
		choose(0);
		assertEquals(1, Host.app().getSharedPreferences("com.obmemex.android.uhub_preferences", 0).getInt("setting_load_count", 0));
		assertEquals("1", summary(s, "setting_load_count"));
	}

	@Test
	public void setsVideoQuality() throws Exception {
		Cloud.start();
		SettingNewActivity s = open(Host.signedIn("alice", "alice123"));
		tap(s, "setting_video_quality");
		choose(2);
		// Video quality stores the row index as a string and shows that entry of
		// video_quality_options.
		assertEquals("2", Host.app().getSharedPreferences("com.obmemex.android.uhub_preferences", 0).getString("setting_video_quality", null));
		assertEquals(s.getResources().getStringArray(R.array.video_quality_options)[2], summary(s, "setting_video_quality"));
	}

	@Test
	public void allowsCellularData() throws Exception {
		Cloud.start();
		SettingNewActivity s = open(Host.signedIn("alice", "alice123"));
		tap(s, "setting_cellular");
		// Each tap toggles Enable_Cellular_Data, which is kept in a different file from the list
		// choices.
		assertTrue(Host.app().getSharedPreferences("com.obmemex.android.uhub", 0).getBoolean("Enable_Cellular_Data", false));
		tap(s, "setting_cellular");
		assertTrue(!Host.app().getSharedPreferences("com.obmemex.android.uhub", 0).getBoolean("Enable_Cellular_Data", true));
	}

	@Test
	public void switchesTheLanguage() throws Exception {
		Cloud.start();
		DashBoardTabsActivity home = Host.signedIn("alice", "alice123");
		SettingNewActivity s = open(home);
		tap(s, "setting_language");
		choose(1);
		// Language row 1 stores "1". The intent the change starts is delivered to the dashboard,
		// which brings up a new settings tab in the chosen language.
		assertEquals("1", Host.app().getSharedPreferences("com.obmemex.android.uhub_preferences", 0).getString("setting_language", null));
		Device.newIntent(home, Host.nextIntent());
		SettingNewActivity zh = Host.page(Host.<SettingTabActivity>next(), SettingNewActivity.class);
		assertEquals("暱稱", String.valueOf(zh.findPreference("setting_nikcname").getTitle()));
		assertEquals("繁體中文", summary(zh, "setting_language"));
		// Screens beyond Settings read Chinese too: a file list's row and an info label.
		assertEquals("載入更多", zh.getString(R.string.txt_load_more));
		assertEquals("大小", zh.getString(R.string.layout_label_size));

		tap(zh, "setting_language");
		choose(0);
		Device.newIntent(home, Host.nextIntent());
		SettingNewActivity en = Host.page(Host.<SettingTabActivity>next(), SettingNewActivity.class);
		assertEquals("Nickname", String.valueOf(en.findPreference("setting_nikcname").getTitle()));
	}

	@Test
	public void nicknameTakesAtMostFortyCharactersAndMayBeCleared() throws Exception {
		LocalCloudServer cloud = Cloud.start();
		DashBoardTabsActivity home = Host.signedIn("alice", "alice123");
		SettingNewActivity s = open(home);
		// forty is exactly 40 characters. With one more character the nickname is refused with a
		// toast, the dialog stays open and the server keeps the old nickname.
		String forty = "abcdefghij0123456789abcdefghij0123456789";
		tap(s, "setting_nikcname");
		Dialog d = nickname(forty + "x");
		assertEquals(s.getString(R.string.settingactivity_update_nickname_too_long_text), Host.toast());
		assertTrue(d.isShowing());
		assertEquals("Alice", cloud.nickname("alice@mail.example"));
		nickname(forty);
		Host.waitFor(() -> !d.isShowing());
		assertEquals(forty, cloud.nickname("alice@mail.example"));

		tap(s, "setting_nikcname");
		// An empty nickname is accepted and stored empty, and reopening Settings shows an empty
		// editor.
		nickname("");
		Host.waitFor(() -> "".equals(cloud.nickname("alice@mail.example")));
		SettingNewActivity blank = open(home);
		tap(blank, "setting_nikcname");
		assertEquals("", ((EditText) Host.dialog().findViewById(R.id.msgEditor)).getText().toString());
	}

	@Test
	public void cellularWarningOptionsOpenSettings() throws Exception {
		LocalCloudServer cloud = Cloud.start();
		cloud.putFile("alice@mail.example", "/SPACE/CLOUD/clip.mp4", new byte[2048]);
		VideoTabsActivity videos = Host.section(Host.signedIn("alice", "alice123"), R.string.movie);
		TheaterActivity theater = Host.page(videos, TheaterActivity.class);
		ListView list = (ListView) theater.findViewById(android.R.id.list);
		// Waits for at least one row after the headers; the first data row sits at index
		// getHeaderViewsCount().
		Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > list.getHeaderViewsCount());
		Host.frame();
		int row = list.getHeaderViewsCount();
		list.performItemClick(list.getChildAt(row), row, row);
		AlertDialog warning = (AlertDialog) Host.dialog();
		assertEquals(theater.getString(R.string.message_cellular_warning_title), String.valueOf(shadowOf(warning).getTitle()));
		// The neutral button of the cellular warning opens Settings. Once cellular data is enabled
		// there, the same row tap starts VideoPlayerActivity.
		warning.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		SettingNewActivity s = Host.page(Host.<SettingTabActivity>next(), SettingNewActivity.class);
		tap(s, "setting_cellular");
		assertTrue(Host.app().getSharedPreferences("com.obmemex.android.uhub", 0).getBoolean("Enable_Cellular_Data", false));
		list.performItemClick(list.getChildAt(row), row, row);
		assertEquals(VideoPlayerActivity.class.getName(), Host.nextIntent().getComponent().getClassName());
	}

	@Test
	public void cameraUploadFromTheSettingsActionBar() throws Exception {
		Cloud.start();
		Device.installCameraAndGallery();
		SettingTabActivity tab = (SettingTabActivity) open(Host.signedIn("alice", "alice123")).getParent();
		tab.onOptionsItemSelected(tab.menu.findItem(R.id.menu_upload));
		Host.waitFor(() -> Host.dialog().findViewById(R.id.sortbylist) != null);
		// Row 3 of the upload menu leads to camera capture, and the captured file's path must come
		// first in the selectedfiles extra of the upload intent.
		choose(3);
		File photo = Device.capture(tab, MediaStore.ACTION_IMAGE_CAPTURE, new byte[] {1, 2, 3});
		Intent upload = Host.nextIntent();
		assertEquals(FileUploadInfoActivity.class.getName(), upload.getComponent().getClassName());
		assertEquals(photo.getPath(), upload.getStringArrayListExtra("com.obmemex.android.selectedfiles").get(0));
	}

	@Test
	public void galleryPickIsCroppedAndACancelledCropUploadsNothing() throws Exception {
		LocalCloudServer cloud = Cloud.start();
		Device.installCameraAndGallery();
		SettingNewActivity s = open(Host.signedIn("alice", "alice123"));
		Activity tab = s.getParent();
		s.findViewById(R.id.icon).performClick();
		Host.dialog().findViewById(R.id.profile_upload).performClick();
		((AlertDialog) Host.dialog()).getListView().performItemClick(null, 1, 1);
		// Row 1 is Gallery; the picked Uri must be handed on as the data of a crop intent.
		Uri picked = Uri.parse("content://media/external/images/media/7");
		Device.answer(tab, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = shadowOf(tab).peekNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(picked, crop.getData());
		// Cancelling the crop uploads nothing and leaves the tab open.
		Device.answer(tab, Activity.RESULT_CANCELED, null);
		Host.settle(300);
		assertNull(cloud.photo("alice@mail.example"));
		assertTrue(!tab.isFinishing());
	}

	@Test
	public void storedChoicesComeBackWhenSettingsReopen() throws Exception {
		Cloud.start();
		DashBoardTabsActivity home = Host.signedIn("alice", "alice123");
		SettingNewActivity s = open(home);
		// Rows 1 and 1 plus a toggle: reopened Settings shows 2, entry 1 and a checked box. The
		// load-count dialog marks row 1's radio button, and choose(2) then sets 3.
		tap(s, "setting_load_count");
		choose(1);
		tap(s, "setting_video_quality");
		choose(1);
		tap(s, "setting_cellular");
		SettingNewActivity again = open(home);
		assertEquals("2", summary(again, "setting_load_count"));
		assertEquals(again.getResources().getStringArray(R.array.video_quality_options)[1], summary(again, "setting_video_quality"));
		assertTrue(((android.preference.CheckBoxPreference) again.findPreference("setting_cellular")).isChecked());
		tap(again, "setting_load_count");
		ListView rows = (ListView) Host.dialog().findViewById(R.id.sortbylist);
		assertTrue(((android.widget.RadioButton) rows.getChildAt(1).findViewById(R.id.checked_rb)).isChecked());
		choose(2);
		assertEquals("3", summary(again, "setting_load_count"));
	}
}
