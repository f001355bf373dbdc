// Stand-in for the flag set of the Google Mobile Ads SDK (shrunk to internal.ads.ry in this
// project), which no registry used here serves. M8 says whether interstitials load on a
// background thread; it is off.
package com.google.android.gms.internal.ads;

import android.content.Context;

public final class ry {

    public static final AdsFlag M8 = new AdsFlag(Boolean.FALSE);

    private ry() {
    }

    /** Readies the flags for use; the stand-in's flags have fixed values, so there is nothing to read. */
    public static void c(Context context) {
    }
}
