// Stand-in for the Google Mobile Ads SDK's InitializationStatus
// (com.google.android.gms.ads.initialization), which no registry used here serves. The callers
// only receive it.
package com.google.android.gms.ads.initialization;

/**
 * In the SDK this is an interface exposing getAdapterStatusMap.
 */
public class InitializationStatus {
}
