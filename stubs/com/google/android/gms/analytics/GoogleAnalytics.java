// Stand-in for Google Analytics (Google Play services is not served here): sends nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/** The config resource (xml/app_tracker) is only named; no tracking is done. */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
