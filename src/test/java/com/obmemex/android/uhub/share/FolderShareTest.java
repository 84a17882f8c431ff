package com.obmemex.android.uhub.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obmemex.android.uhub.AddNewContactActivity;
import com.obmemex.android.uhub.ContactListActivity;
import com.obmemex.android.uhub.ContactTabActivity;
import com.obmemex.android.uhub.FolderShareManageActivity;
import com.obmemex.android.uhub.FolderShareSelectContactActivity;
import com.obmemex.android.uhub.R;
import com.obmemex.android.uhub.SpaceFilesActivity;
import com.obmemex.android.uhub.host.Cloud;
import com.obmemex.android.uhub.host.Contacts;
import com.obmemex.android.uhub.host.Host;
import com.obmemex.android.uhub.host.Sharing;
import com.obmemex.android.uhub.view.QuickSearchBar;
import com.obmemex.android.uhub.view.SearchView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import localcloud.LocalCloudServer;
import localcloud.LocalCloudServer.Share;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** A folder shared with friends and contacts, from the list's long-press group share. */
@RunWith(RobolectricTestRunner.class)
public class FolderShareTest {
	private static final String A = "alice@mail.example", B = "bob@mail.example", C = "carol@mail.example";
	private LocalCloudServer cloud;
	private SpaceFilesActivity list;

	private Contacts contacts;
	private ContactTabActivity tabs;

	@Before
	public void start() throws Exception {
		contacts = Contacts.install();
		contacts.add("Dan", "Miller", "dan@example.org");
		cloud = Cloud.start();
		cloud.putFile(A, "/SPACE/CLOUD/trip/map.jpg", new byte[] {1});
	}

	@After
	public void stop() {
		Sharing.close(tabs);
		Cloud.stop();
	}

	/** Alice long-presses trip → group share; waits for n rows. */
	private FolderShareManageActivity manage(int n) {
		list = Sharing.files(Host.signedIn("alice", "alice123"));
		Sharing.menu(list, "trip", R.string.txt_folder_info_group_share);
		FolderShareManageActivity manage = Host.next();
		Host.waitFor(() -> rows(manage).getCount() == n);
		return manage;
	}

	private static ListView rows(Activity a) {
		return (ListView) a.findViewById(android.R.id.list);
	}

	/** The texts of each row, joined by "|". */
	static String texts(ListView lv) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < lv.getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			b.append(i > 0 ? "\n" : "").append(Sharing.texts(v));
		}
		return b.toString();
	}

	@Test
	public void seeWhoTheFolderIsSharedWith() {
		Share bob = cloud.invite(A, "/SPACE/CLOUD/trip", B, "R");
		cloud.invite(A, "/SPACE/CLOUD/trip", C, "RW");
		bob.state = "A";
		bob.accessed = "20261201093000";
		FolderShareManageActivity manage = manage(3);
		assertEquals("2 people share trip\n"
				+ "Bob|bob@mail.example|Last access: 01-12-2026 09:30\n"
				+ "Carol|carol@mail.example|Waiting for reply", texts(rows(manage)));
	}

	/** Add people: the three tabs, with the friends loaded. */
	private ContactTabActivity invite(FolderShareManageActivity manage) {
		manage.findViewById(R.id.manage_add_people).performClick();
		tabs = Host.next();
		Host.waitFor(() -> rows(Host.page(tabs, FolderShareSelectContactActivity.class)).getCount() > 0);
		return tabs;
	}

	/** Next → permissions (a tap on each name in rw toggles it to read-write) → message → send. */
	private static void send(ContactTabActivity tabs, FolderShareManageActivity manage, String message, String... rw) {
		tabs.findViewById(R.id.netvigatorNextBtn).performClick();
		Activity rights = Host.next();
		for (String name : rw) {
			Sharing.tap(rows(rights), name);
		}
		rights.findViewById(R.id.selectOK).performClick();
		Activity msg = Host.next();
		((EditText) msg.findViewById(R.id.msgEditor)).setText(message);
		msg.findViewById(R.id.sendMsg).performClick();
		Intent back = Host.nextIntent();
		assertEquals(FolderShareManageActivity.class.getName(), back.getComponent().getClassName());
		// CLEAR_TOP: the screens above the manage screen close, and it gets the intent
		Sharing.close(tabs);
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(manage, back);
	}

	@Test
	public void inviteAFriendAndAContact() {
		cloud.befriend(A, B);
		cloud.befriend(A, C);
		FolderShareManageActivity manage = manage(0);
		ContactTabActivity tabs = invite(manage);
		Sharing.tap(rows(Host.page(tabs, FolderShareSelectContactActivity.class)), "Bob");
		Sharing.tap(rows(Host.page(tabs, ContactListActivity.class)), "Dan Miller");
		send(tabs, manage, "Photos from the trip", "Dan Miller");
		Host.waitFor(() -> rows(manage).getCount() == 3);
		assertEquals(2, cloud.shares().size());
		for (Share s : cloud.shares()) {
			assertEquals(s.invitee.equals(B) ? "R" : "RW", s.permission);
			assertEquals("Photos from the trip", s.message);
			assertTrue(s.invitee.equals(B) || s.invitee.equals("dan@example.org"));
		}
		manage.finish();
		Host.result(manage, list.getParent().getParent());
		assertEquals(true, Sharing.item(list, "trip").groupsharestate);
	}

	@Test
	public void addANewContactWhileInviting() {
		FolderShareManageActivity manage = manage(0);
		manage.findViewById(R.id.manage_add_people).performClick();
		tabs = Host.next();
		ViewPager pager = ReflectionHelpers.getField(tabs, "mViewPager");
		pager.setCurrentItem(2);
		Activity add = Host.page(tabs, AddNewContactActivity.class);
		((EditText) add.findViewById(R.id.lastName)).setText("Stone");
		((EditText) add.findViewById(R.id.firstName)).setText("Eve");
		((EditText) add.findViewById(R.id.email)).setText("eve(at)example.org");
		add.findViewById(R.id.addContactBtn).performClick();
		assertEquals(add.getString(R.string.add_contact_mustbeanemail_txt), Host.toast());
		((EditText) add.findViewById(R.id.email)).setText("eve@example.org");
		add.findViewById(R.id.addContactBtn).performClick();
		assertEquals(add.getString(R.string.add_contact_successful_txt), Host.toast());
		Host.frame();
		assertEquals(1, pager.getCurrentItem());
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.netvigationNext).getVisibility());
		send(tabs, manage, "hi");
		Host.waitFor(() -> rows(manage).getCount() == 2);
		assertEquals("eve@example.org", cloud.shares().get(0).invitee);
		Cursor c = Host.app().getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] {"display_name"},
				"data1 = ?", new String[] {"eve@example.org"}, null);
		assertTrue(c.moveToNext());
		assertEquals("Eve Stone", c.getString(0));
		c.close();
	}

	/** Long-presses the friend row at pos in tab 0 and taps Delete. */
	private static void deleteFriend(FolderShareSelectContactActivity friends, int pos) {
		ListView lv = rows(friends);
		View row = lv.getAdapter().getView(pos, null, lv);
		friends.onCreateContextMenu(null, row, new AdapterView.AdapterContextMenuInfo(row, pos, pos));
		Sharing.tap(Host.dialog(), friends.getString(R.string.group_share_contact_friend_delete));
	}

	@Test
	public void removeACloudFriend() {
		cloud.befriend(A, B);
		cloud.befriend(A, C);
		ContactTabActivity tabs = invite(manage(0));
		FolderShareSelectContactActivity friends = Host.page(tabs, FolderShareSelectContactActivity.class);
		assertEquals("Bob|bob@mail.example\nCarol|carol@mail.example", texts(rows(friends)));
		deleteFriend(friends, 0);
		Host.waitFor(() -> rows(friends).getCount() == 1);
		assertEquals("Carol|carol@mail.example", texts(rows(friends)));
		assertEquals(Arrays.asList(C), cloud.friends(A));
	}

	@Test
	public void searchAndTheLetterBar() {
		cloud.befriend(A, B);
		cloud.befriend(A, C);
		contacts.add("Carl", "Jones", "carl@example.org");
		ContactTabActivity tabs = invite(manage(0));
		FolderShareSelectContactActivity friends = Host.page(tabs, FolderShareSelectContactActivity.class);
		ContactListActivity book = Host.page(tabs, ContactListActivity.class);
		SearchView search = ReflectionHelpers.getField(tabs, "v");
		search.getEditText().setText("Ca");
		Host.frame();
		assertEquals("Carol|carol@mail.example", texts(rows(friends)));
		assertEquals("Carl Jones|carl@example.org", texts(rows(book)));
		// after a search, a long-press deletes the friend the row shows
		deleteFriend(friends, 0);
		Host.waitFor(() -> !cloud.friends(A).contains(C));
		assertEquals(Arrays.asList(B), cloud.friends(A));
		search.getEditText().setText("");
		Host.frame();
		assertEquals(2, rows(book).getCount());
		QuickSearchBar bar = (QuickSearchBar) book.findViewById(R.id.quickSearchBar);
		bar.layout(0, 0, 20, 260);
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 35, 0));
		assertEquals("D", Host.toast());
		assertEquals(1, rows(book).getSelectedItemPosition());
	}

	/** Taps the action-mode delete item of the remove-people screen. */
	private static void delete(Activity remove) {
		ActionMode mode = ReflectionHelpers.getField(remove.getWindow().getDecorView(), "mPrimaryActionMode");
		mode.getMenu().performIdentifierAction(R.drawable.ico_delete, 0);
	}

	@Test
	public void removePeopleFromTheFolder() {
		cloud.invite(A, "/SPACE/CLOUD/trip", B, "R").state = "A";
		cloud.invite(A, "/SPACE/CLOUD/trip", C, "R");
		FolderShareManageActivity manage = manage(3);
		manage.findViewById(R.id.manage_remove_people).performClick();
		Activity remove = Host.next();
		Host.waitFor(() -> rows(remove) != null && rows(remove).getCount() == 3);
		delete(remove);
		assertEquals(remove.getString(R.string.group_share_delete_friend_tips), Host.toast());
		Sharing.tap(rows(remove), "Bob");
		delete(remove);
		Host.dialog().findViewById(R.id.accept).performClick();
		Host.waitFor(() -> rows(remove).getCount() == 2);
		assertEquals(C, cloud.shares().get(0).invitee);
		assertEquals("1 people share trip\nCarol|carol@mail.example|Waiting for reply", texts(rows(remove)));
		remove.finish();
		Host.result(remove, manage);
		Host.waitFor(() -> rows(manage).getCount() == 2);
	}

	@Test
	public void inviteRules() {
		cloud.befriend(A, C);
		cloud.invite(A, "/SPACE/CLOUD/trip", B, "R").state = "A";
		contacts.add("Ann", "Lee", "ann@example.org", "ann.lee@example.org");
		FolderShareManageActivity manage = manage(2);
		ContactTabActivity tabs = invite(manage);
		// someone the folder is already shared with can't be picked
		Sharing.tap(rows(Host.page(tabs, FolderShareSelectContactActivity.class)), "Bob");
		assertEquals(tabs.getString(R.string.add_contact_buddyhasexist_txt), Host.toast());
		assertEquals(View.GONE, tabs.findViewById(R.id.netvigationNext).getVisibility());
		// one contact with two addresses: both rows carry the same name
		ListView book = rows(Host.page(tabs, ContactListActivity.class));
		for (int i = 0; i < 2; i++) {
			book.performItemClick(book.getAdapter().getView(i, null, book), i, i);
		}
		tabs.findViewById(R.id.netvigatorNextBtn).performClick();
		Activity rights = Host.next();
		ListView lv = rows(rights);
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		// a row switched to read-write still shows it when drawn again
		assertTrue(Sharing.texts(lv.getAdapter().getView(0, null, lv)).endsWith(rights.getString(R.string.readWrite)));
		assertTrue(Sharing.texts(lv.getAdapter().getView(1, null, lv)).endsWith(rights.getString(R.string.readOnly)));
		rights.findViewById(R.id.selectOK).performClick();
		Host.<Activity>next().findViewById(R.id.sendMsg).performClick();
		Host.nextIntent();
		List<String> invited = new ArrayList<>();
		for (Share s : cloud.shares()) {
			invited.add(s.invitee + " " + s.permission);
		}
		assertEquals(3, invited.size());
		assertTrue(invited.toString(), invited.contains("ann@example.org RW") && invited.contains("ann.lee@example.org R")
				|| invited.contains("ann@example.org R") && invited.contains("ann.lee@example.org RW"));
	}

	@Test
	public void removeCountsEachFolderOnItsOwn() throws Exception {
		cloud.putFile(A, "/SPACE/CLOUD/trip/sub", null);
		cloud.invite(A, "/SPACE/CLOUD/trip", B, "R").state = "A";
		cloud.invite(A, "/SPACE/CLOUD/trip/sub", C, "R");
		cloud.invite(A, "/SPACE/CLOUD/trip/sub", "erin@mail.example", "RW");
		SpaceFilesActivity sub = Sharing.open(Sharing.files(Host.signedIn("alice", "alice123")), "trip");
		Sharing.menu(sub, "sub", R.string.txt_folder_info_group_share);
		FolderShareManageActivity manage = Host.next();
		Host.waitFor(() -> rows(manage).getCount() == 5);
		manage.findViewById(R.id.manage_remove_people).performClick();
		Activity remove = Host.next();
		Host.waitFor(() -> rows(remove) != null && rows(remove).getCount() == 5);
		// the parent folder's people can't be picked here
		Sharing.tap(rows(remove), "Bob");
		Sharing.tap(rows(remove), "Carol");
		delete(remove);
		Host.dialog().findViewById(R.id.accept).performClick();
		Host.waitFor(() -> rows(remove).getCount() == 4);
		assertEquals("1 people share sub\nErin|erin@mail.example|Waiting for reply\n"
				+ "1 people share the parent folder\nBob|bob@mail.example|Accepted", texts(rows(remove)));
		assertEquals(2, cloud.shares().size());
	}
}
