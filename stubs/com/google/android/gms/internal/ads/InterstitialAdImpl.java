// Stand-in for the interstitial ad of the Google Mobile Ads SDK (com.google.android.gms.internal.ads),
// which no registry used here serves. A load needs no network and succeeds; show() shows
// nothing.
package com.google.android.gms.internal.ads;

import android.app.Activity;
import android.content.Context;

import app.ads.InterstitialAdLoader;
import app.ads.LoadCallback;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.ResponseInfo;

public class InterstitialAdImpl extends InterstitialAdLoader {

    public InterstitialAdImpl(Context context, String adUnitId) {
    }

    /** Loads the ad for the request and hands it to the callback. */
    public void loadAd(AdRequest request, LoadCallback callback) {
        callback.onAdLoaded(this);
    }

    @Override
    public void show(Activity activity) {
    }

    @Override
    public void setAdListener(FullScreenContentCallback listener) {
    }

    /** No ad network answered, so there is no response to tell of. */
    @Override
    public ResponseInfo getResponseInfo() {
        return null;
    }

    @Override
    public void setImmersiveMode(boolean immersive) {
    }
}
