// Stand-in for the error reporter of the Google Mobile Ads SDK (com.google.android.gms.internal.ads),
// which no registry used here serves. It writes what it is given to logcat.
package com.google.android.gms.internal.ads;

import android.content.Context;
import android.util.Log;

public final class AdsErrorReporter {

    private static final String TAG = "Ads";
    private static final AdsErrorReporter INSTANCE = new AdsErrorReporter();

    private AdsErrorReporter() {
    }

    public static AdsErrorReporter getInstance(Context context) {
        return INSTANCE;
    }

    public void report(Throwable error, String where) {
        Log.w(TAG, where, error);
    }
}
