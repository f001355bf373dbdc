// Stand-in for the Google Mobile Ads SDK's initialisation listener
// (com.google.android.gms.ads.initialization), which no registry used here serves.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus status);
}
