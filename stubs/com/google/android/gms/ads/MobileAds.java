// Stand-in for the Google Mobile Ads SDK's MobileAds (com.google.android.gms.ads), which no
// registry used here serves. Initialising needs no network: it completes at once and tells the
// listener.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context) {
        initialize(context, null);
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (listener != null) {
            // Runs synchronously here; the SDK calls the listener later, after initialising in the
            // background.
            listener.onInitializationComplete(new InitializationStatus());
        }
    }

    /** Volume of ads relative to the app, 0 (muted) to 1. The stand-in plays no sound. */
    public static void setAppVolume(float volume) {
    }
}
