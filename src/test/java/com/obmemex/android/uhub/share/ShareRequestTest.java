/*
 * Robolectric tests of Alice's folder-share invitations: each test starts a LocalCloudServer, has
 * Bob or Carol invite Alice to folders, then opens the request list by tapping the pending count
 * on the dashboard. requests waits for the count and then for a list of n rows; row rebuilds a row
 * through the adapter so its buttons reflect current data without layout; confirm answers the
 * confirmation each button raises. The Share objects from cloud.invite are the server's own
 * records, so their state shows what the app sent.
 */
package com.obmemex.android.uhub.share;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obmemex.android.uhub.DashBoardTabsActivity;
import com.obmemex.android.uhub.DashboardActivity;
import com.obmemex.android.uhub.R;
import com.obmemex.android.uhub.ShareRequestActivity;
import com.obmemex.android.uhub.SpaceFilesActivity;
import com.obmemex.android.uhub.host.Cloud;
import com.obmemex.android.uhub.host.Host;
import com.obmemex.android.uhub.host.Sharing;

import localcloud.LocalCloudServer;
import localcloud.LocalCloudServer.Share;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Folder-share invitations from the dashboard count. */
@RunWith(RobolectricTestRunner.class)
public class ShareRequestTest {
	private static final String A = "alice@mail.example", B = "bob@mail.example", C = "carol@mail.example";

	@After
	public void stop() {
		Cloud.stop();
	}

	/** Alice taps the dashboard's request count and waits for the list of n rows. */
	private static ShareRequestActivity requests(int n) {
		DashBoardTabsActivity home = Host.signedIn("alice", "alice123");
		TextView count = (TextView) Host.page(home, DashboardActivity.class).findViewById(R.id.dashboard_message);
		// The count appears asynchronously, so the test waits until it reads n before tapping it.
		Host.waitFor(() -> String.valueOf(n).equals(count.getText().toString()));
		count.performClick();
		Activity tabs = Host.next();
		// The tab page and its rows both appear later, so the wait checks for the page before
		// counting rows.
		Host.waitFor(() -> Host.page(tabs, ShareRequestActivity.class) != null && list(Host.page(tabs, ShareRequestActivity.class)).getCount() == n);
		return Host.page(tabs, ShareRequestActivity.class);
	}

	private static ListView list(Activity requests) {
		return (ListView) requests.findViewById(R.id.share_message_list);
	}

	/** The row (a fresh view) showing the folder called name. */
	private static View row(Activity requests, String name) {
		ListView lv = list(requests);
		// Must equal the row text exactly, including the space before the closing quote.
		String label = requests.getString(R.string.share_text) + ": \"" + name + " \"";
		for (int i = 0; i < lv.getCount(); i++) {
			// A null convertView makes the adapter build a fresh row from the current data, so
			// repeated calls see state changes.
			View v = lv.getAdapter().getView(i, null, lv);
			if (label.equals(((TextView) v.findViewById(R.id.share_message_description)).getText().toString())) {
				return v;
			}
		}
		return null;
	}

	/** Taps a button and answers its confirmation dialog. */
	private static void confirm(View button, boolean yes) {
		button.performClick();
		Host.dialog().findViewById(yes ? R.id.accept : R.id.decline).performClick();
		Host.settle(300);
	}

	private static String title(Activity requests) {
		return ((TextView) requests.findViewById(R.id.title)).getText().toString();
	}

	@Test
	public void acceptOneRejectOneAndOpenIt() throws Exception {
		LocalCloudServer cloud = Cloud.start();
		cloud.putFile(B, "/SPACE/CLOUD/trip/map.jpg", new byte[] {1});
		cloud.putFile(C, "/SPACE/CLOUD/work", null);
		Share trip = cloud.invite(B, "/SPACE/CLOUD/trip", A, "R");
		Share work = cloud.invite(C, "/SPACE/CLOUD/work", A, "RW");
		ShareRequestActivity requests = requests(2);
		// Two pending invitations: the title leads with their count.
		assertEquals("2 " + requests.getString(R.string.share_request_friend_share), title(requests));
		confirm(row(requests, "trip").findViewById(R.id.accept_Linear), true);
		// Accepting keeps the row and shows its Open button; rejecting removes the row.
		Host.waitFor(() -> row(requests, "trip").findViewById(R.id.open_Linear).getVisibility() == View.VISIBLE);
		confirm(row(requests, "work").findViewById(R.id.reject_Linear), true);
		Host.waitFor(() -> row(requests, "work") == null);
		assertEquals("A", trip.state);
		assertEquals("R", work.state);
		// With nothing left pending the title changes to the no-share text.
		assertEquals(requests.getString(R.string.share_request_no_share), title(requests));
		row(requests, "trip").findViewById(R.id.open_imagebtn).performClick();
		// Open shows the shared folder's files in a page of the same tab host, listing Bob's
		// map.jpg.
		Host.waitFor(() -> Host.page(requests.getParent(), SpaceFilesActivity.class) != null);
		SpaceFilesActivity files = Host.page(requests.getParent(), SpaceFilesActivity.class);
		Host.waitFor(() -> Sharing.has(files, "map.jpg"));
	}

	@Test
	public void bulkButtonsAndACancelledDialog() throws Exception {
		LocalCloudServer cloud = Cloud.start();
		Share[] s = new Share[3];
		for (int i = 0; i < 3; i++) {
			cloud.putFile(B, "/SPACE/CLOUD/f" + i, null);
			s[i] = cloud.invite(B, "/SPACE/CLOUD/f" + i, A, "R");
		}
		ShareRequestActivity requests = requests(3);
		confirm(row(requests, "f0").findViewById(R.id.accept_Linear), true);
		// Pending invitations have state NA on the server, accepted ones A and rejected ones R.
		Host.waitFor(() -> "A".equals(s[0].state));
		// cancelling "reject all" changes nothing: the accepted row keeps its Open button
		confirm(requests.findViewById(R.id.share_message_reject_all), false);
		confirm(row(requests, "f1").findViewById(R.id.reject_Linear), false);
		assertEquals(View.VISIBLE, row(requests, "f0").findViewById(R.id.open_Linear).getVisibility());
		assertEquals("NA", s[1].state);
		// Accept-all changes the two still pending; f0 was already accepted.
		confirm(requests.findViewById(R.id.share_message_accept_all), true);
		Host.waitFor(() -> "A".equals(s[1].state) && "A".equals(s[2].state));
		for (String name : new String[] {"f0", "f1", "f2"}) {
			assertEquals(View.VISIBLE, row(requests, name).findViewById(R.id.open_Linear).getVisibility());
		}
		// After accept-all nothing is pending, so the bulk accept button is disabled.
		assertEquals(false, requests.findViewById(R.id.share_message_accept_all).isEnabled());
		assertEquals(requests.getString(R.string.share_request_no_share), title(requests));
	}
}
