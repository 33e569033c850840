// Stand-in for Google Analytics' Tracker (Google Play services is not served here): sends nothing.
package com.google.android.gms.analytics;

public class Tracker {
	Tracker() {
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
	}
}
