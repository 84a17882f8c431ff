// Stand-in for the v1 GoogleAnalyticsTracker (no analytics service here): it only logs the page
// views.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	public void start(String accountId, Context context) {
	}

	public void trackPageView(String pageUrl) {
		Log.d("GoogleAnalyticsTracker", "page view: " + pageUrl);
	}

	public boolean dispatch() {
		// Always false; the library's dispatch sends queued hits.
		return false;
	}

	public void stop() {
	}
}
