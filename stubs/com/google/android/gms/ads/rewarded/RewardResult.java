// Stand-in for the Google Mobile Ads SDK's reward item (com.google.android.gms.ads.rewarded), which
// no registry used here serves. The callers only receive it.
package com.google.android.gms.ads.rewarded;

public class RewardResult {
}
