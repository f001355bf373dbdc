/*
 * Callback pair for InterstitialAdLoader.load: success hands back the loader itself, failure gets
 * the Mobile Ads LoadAdError.
 */
package app.ads;

import com.google.android.gms.ads.LoadAdError;

/**
 * Result of InterstitialAdLoader.load: the loaded ad, or the error when none could be loaded.
 */
public interface LoadCallback {

  void onAdLoaded(InterstitialAdLoader interstitialAd);

  void onAdFailedToLoad(LoadAdError loadAdError);
}
