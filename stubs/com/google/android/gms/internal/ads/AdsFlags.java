// Stand-in for the flag set of the Google Mobile Ads SDK (com.google.android.gms.internal.ads),
// which no registry used here serves. INTERSTITIAL_BACKGROUND_LOADING says whether interstitials
// load on a background thread; it is off.
package com.google.android.gms.internal.ads;

import android.content.Context;

public final class AdsFlags {

    public static final AdsFlag INTERSTITIAL_BACKGROUND_LOADING = new AdsFlag(Boolean.FALSE);

    private AdsFlags() {
    }

    /** Readies the flags for use; the stand-in's flags have fixed values, so there is nothing to read. */
    public static void initialize(Context context) {
    }
}
