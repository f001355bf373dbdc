// Stand-in for the Google Mobile Ads SDK's AdRequest (com.google.android.gms.ads), which no
// registry used here serves. A request carries nothing: the stand-in's loads need no network.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    /** The request as the loaders take it. */
    public AdRequest asLoadRequest() {
        return this;
    }

    /**
     * The SDK's Builder also offers addKeyword.
     */
    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
