/*
 * Application class that, below API 16, loads AsyncTask's class from onCreate on the main thread,
 * and hands out Google Analytics trackers created lazily, one per TrackerName.
 */
package com.dornenia.all;

import android.app.Application;
import android.os.Build;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class MyProverbs extends Application {
	public enum TrackerName {
		APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER,
	}
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

	@Override
	public void onCreate() {

		int androidOS = Build.VERSION.SDK_INT;
		if (androidOS < 16) {
			try {
				Class.forName("android.os.AsyncTask");
			} catch (Throwable ignore) {
			}
		}
	}
	/**
	 * Synchronized, so concurrent first calls for one key build a single tracker; every key uses
	 * the same app_tracker config.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t = analytics.newTracker(R.xml.app_tracker);
			t.enableAdvertisingIdCollection(true);

			mTrackers.put(trackerId, t);

		}
		return mTrackers.get(trackerId);
	}
}
