// Stand-in for the Google Mobile Ads SDK's rewarded ad (com.google.android.gms.ads.rewarded), which
// no registry used here serves. A load needs no network and succeeds; showing the ad shows nothing
// and hands its reward to the listener.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardAd {

    private RewardAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest request, RewardAdLoadCallback callback) {
        callback.onLoaded(new RewardAd());
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        listener.onUserEarnedReward(new RewardResult());
    }
}
