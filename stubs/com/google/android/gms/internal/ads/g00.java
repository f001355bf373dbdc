// Stand-in for a flag group of the Google Mobile Ads SDK (shrunk to internal.ads.g00 in this
// project), which no registry used here serves. i switches background loading of interstitials;
// it is off.
package com.google.android.gms.internal.ads;

public final class g00 {

    public static final AdsFlag i = new AdsFlag(Boolean.FALSE);

    private g00() {
    }
}
