// Stand-in for the Google Mobile Ads SDK's LoadAdError (com.google.android.gms.ads), which no
// registry used here serves. The stand-in's loads do not fail, so it is only a type here.
package com.google.android.gms.ads;

/**
 * Lacks the SDK's getCode and getMessage.
 */
public class LoadAdError {

    private LoadAdError() {
    }
}
