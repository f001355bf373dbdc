// Stand-in for the Google Mobile Ads SDK's response info (com.google.android.gms.ads.ResponseInfo),
// which no registry used here serves. The project only names the type.
package com.google.android.gms.ads;

/**
 * Lacks the SDK's getResponseId accessor.
 */
public class ResponseInfo {

    private ResponseInfo() {
    }
}
