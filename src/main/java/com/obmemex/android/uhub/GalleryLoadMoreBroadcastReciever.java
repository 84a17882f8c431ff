/*
 * Forwards every broadcast it receives to the given activity's loadData, so each matching intent
 * requests another page of items.
 */
package com.obmemex.android.uhub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GalleryLoadMoreBroadcastReciever extends BroadcastReceiver {
	private BaseListActivity activity;

	public GalleryLoadMoreBroadcastReciever(BaseListActivity activity) {

		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.loadData();
	}

}
