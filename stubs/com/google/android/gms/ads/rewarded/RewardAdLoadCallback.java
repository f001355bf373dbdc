// Stand-in for the Google Mobile Ads SDK's rewarded-ad load callback
// (com.google.android.gms.ads.rewarded), which no registry used here serves.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public interface RewardAdLoadCallback {
    void onLoadFailed(LoadAdError error);

    void onLoaded(RewardAd ad);
}
