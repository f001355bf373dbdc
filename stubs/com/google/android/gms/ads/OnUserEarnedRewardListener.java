// Stand-in for the Google Mobile Ads SDK's reward listener (com.google.android.gms.ads), which no
// registry used here serves.
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardResult;

public interface OnUserEarnedRewardListener {
    /**
     * The SDK passes a RewardItem instead.
     */
    void onUserEarnedReward(RewardResult reward);
}
