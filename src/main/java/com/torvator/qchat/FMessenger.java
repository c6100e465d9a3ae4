/*
 * Application object holding the ads switch and a lazily filled cache of Google Analytics
 * trackers, one per TrackerName.
 */
package com.torvator.qchat;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class FMessenger extends Application {

	/**
	 * This is the free edition, with ads and a buy-pro button.
	 */
	public static boolean isAllowToShowAds = true;

	public enum TrackerName {
		APP_TRACKER
	}

	private HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	/**
	 * Synchronized so concurrent callers cannot create two trackers for one name.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(trackerId.name()));
		}
		return mTrackers.get(trackerId);
	}
}
