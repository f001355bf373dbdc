// Stand-in for the error reporter of the Google Mobile Ads SDK (shrunk to internal.ads.ze0 in this
// project), which no registry used here serves. It writes what it is given to logcat.
package com.google.android.gms.internal.ads;

import android.content.Context;
import android.util.Log;

public final class ze0 {

    private static final String TAG = "Ads";
    private static final ze0 INSTANCE = new ze0();

    private ze0() {
    }

    public static ze0 c(Context context) {
        return INSTANCE;
    }

    public void b(Throwable error, String where) {
        Log.w(TAG, where, error);
    }
}
