/*
 * Reports whether the device's active network is Wi-Fi or mobile, and connected, through one
 * shared instance. Both checks look only at ConnectivityManager's active network, so for a given
 * active network at most one of them returns true.
 */
package com.obmemex.android.common.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStatusHelper {
	private static NetworkStatusHelper instance = new NetworkStatusHelper();

	public static NetworkStatusHelper getInstance() {
		if (instance == null) {
			instance = new NetworkStatusHelper();
		}
		return instance;
	}

	public boolean isWifiConnected(Context ctx) {
		ConnectivityManager connManager = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager
				.getActiveNetworkInfo();
		// No active network gives null, which counts as not connected.
		if (mWifi != null
				&& mWifi.getType() == ConnectivityManager.TYPE_WIFI) {
			return mWifi.isConnected();
		}
		return false;
	}

	public boolean isMobileConnected(Context ctx) {
		ConnectivityManager connManager = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = connManager.getActiveNetworkInfo();
		if (mobile == null) {
			return false;
		}
		if (mobile != null
				&& mobile.getType() == ConnectivityManager.TYPE_MOBILE) {
			return mobile.isConnected();
		}
		return false;
	}

}
