// Stand-in for a flag group of the Google Mobile Ads SDK (com.google.android.gms.internal.ads),
// which no registry used here serves. BACKGROUND_LOADING switches background loading of
// interstitials; it is off.
package com.google.android.gms.internal.ads;

public final class InterstitialFlags {

    public static final AdsFlag BACKGROUND_LOADING = new AdsFlag(Boolean.FALSE);

    private InterstitialFlags() {
    }
}
