/*
 * Hosts ShareRequestActivity as the single "notifications" screen of a navigation activity and
 * forwards new intents to it so its list reloads.
 */
package com.obmemex.android.uhub;

import android.content.Intent;

import com.actionbarsherlock.view.Menu;

public class ShareRequestTabsActivity extends NavigationActivity {

	

	@Override
	void addActivities() {
		setTitle(getString(R.string.share_request_notifications));
	    Intent i = new Intent(this, ShareRequestActivity.class);
	    i.putExtra("accept_share_request", true);
	    addActivityGroup(this, ShareRequestActivity.class, i, "notifications", null);
	}

	@Override
	protected void onNewIntent(Intent intent) {
	    ((ShareRequestActivity) getCurrentActivityInstance()).notifyNewIntent(intent);
		super.onNewIntent(intent);
	}

	@Override
	protected void onCreateMenu(Menu menu) {
		
	}

}
