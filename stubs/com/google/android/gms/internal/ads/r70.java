// Stand-in for the interstitial ad of the Google Mobile Ads SDK (shrunk to internal.ads.r70 in this
// project), which no registry used here serves. A load needs no network and succeeds; show() shows
// nothing.
package com.google.android.gms.internal.ads;

import android.app.Activity;
import android.content.Context;

import app.ads.InterstitialAdLoader;
import app.ads.LoadCallback;

import com.google.android.gms.ads.AdRequest;

import o1.k_2;
import o1.t_2;

public class r70 extends InterstitialAdLoader {

    public r70(Context context, String adUnitId) {
    }

    /** Loads the ad for the request and hands it to the callback. */
    public void f(AdRequest request, LoadCallback callback) {
        callback.onAdLoaded(this);
    }

    @Override
    public void show(Activity activity) {
    }

    @Override
    public void setAdListener(k_2 listener) {
    }

    /** No ad network answered, so there is no response to tell of. */
    @Override
    public t_2 getResponseInfo() {
        return null;
    }

    @Override
    public void setImmersiveMode(boolean immersive) {
    }
}
