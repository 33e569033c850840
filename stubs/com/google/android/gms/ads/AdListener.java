// Stand-in for Google Mobile Ads' AdListener (Google Play services is not served here).
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}
}
