// Stand-in for the Google Mobile Ads SDK's client singleton, which no registry used here serves.
// getInstance() gives the reader of the ads flags.
package com.google.android.gms.internal.ads;

public final class AdsClient {

    private static final AdsClient INSTANCE = new AdsClient();

    private AdsClient() {
    }

    public static AdsClient getInstance() {
        return INSTANCE;
    }

    public Object readFlag(AdsFlag flag) {
        return flag.get();
    }
}
