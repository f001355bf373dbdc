// Stand-in for the Google Mobile Ads SDK's full-screen content callback
// (com.google.android.gms.ads.FullScreenContentCallback), which no registry used here serves. The
// project only passes it along.
package com.google.android.gms.ads;

/**
 * Lacks the SDK's overridable show and dismiss callbacks.
 */
public abstract class FullScreenContentCallback {
}
