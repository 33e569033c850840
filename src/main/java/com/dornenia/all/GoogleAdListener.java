/*
 * Keeps a banner ad hidden from construction until an ad has loaded, then makes it visible, so a
 * pending or failed request takes no screen space.
 */
package com.dornenia.all;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

public class GoogleAdListener extends AdListener {
    private Context _context;
    private AdView _adView;

    public GoogleAdListener(Context context, AdView adview) {
        _context = context;
        _adView = adview;
        adview.setVisibility(View.GONE);
    }
 
    @Override
    public void onAdLoaded() {
        _adView.setVisibility(View.VISIBLE);
    }
}
