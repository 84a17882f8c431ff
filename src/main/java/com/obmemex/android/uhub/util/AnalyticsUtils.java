/*
 * Records page views with the Google Analytics tracker for one context. The page name comes from
 * the constructor or from startTrack(String). startTrack() gets the shared tracker, starts it,
 * tracks the view and dispatches it at once.
 */
package com.obmemex.android.uhub.util;

import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class AnalyticsUtils {

	private GoogleAnalyticsTracker tracker;

	private static final String UA = "UA-00000000-0";

	private Context context;

	private String pageViewName;

	public AnalyticsUtils(Context contest, String pageViewName) {
		this(contest);
		this.pageViewName = pageViewName;
	}

	public AnalyticsUtils(Context context) {
		this.context = context;
	}

	public void startTrack(String pageViewName) {
		this.pageViewName = pageViewName;
		startTrack();
	}

	public void startTrack() {
		tracker = GoogleAnalyticsTracker.getInstance();
		tracker.start(UA, context);
		tracker.trackPageView(pageViewName);
		tracker.dispatch();
	}

	/**
	 * tracker stays null until startTrack runs, so stopping before any start does nothing.
	 */
	public void stopTrack() {
		if (tracker != null) {
			tracker.stop();
		}
	}
	
	/**
	 * Auto track , will start and stop tracker.
	 */
	public void autoTrack(){
		startTrack();
		stopTrack();
	}

}
