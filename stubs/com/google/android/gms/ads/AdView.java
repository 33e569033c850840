// Stand-in for Google Mobile Ads' AdView (Google Play services is not served here).
// A plain View that can sit in a layout; it never loads an ad, so its listener hears nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** No ad ever loads, so the listener is never called. */
	public void setAdListener(AdListener listener) {
	}

	/** No ad service here: the request is dropped and no ad ever loads. */
	public void loadAd(AdRequest request) {
	}
}
