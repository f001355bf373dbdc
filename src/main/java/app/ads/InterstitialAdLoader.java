/*
 * Validates the arguments of an interstitial ad load on the main thread and initializes the ads
 * flags. It then either hands the load to a background executor wrapped in a LoadRunnable, or
 * loads inline through InterstitialAdImpl. The abstract members describe the loaded ad that
 * callers show and configure.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.internal.ads.AdsClient;
import com.google.android.gms.internal.ads.AdsExecutors;
import com.google.android.gms.internal.ads.InterstitialFlags;
import com.google.android.gms.internal.ads.InterstitialAdImpl;
import com.google.android.gms.internal.ads.AdsFlags;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.ResponseInfo;

import com.google.android.gms.common.internal.Preconditions;

public abstract class InterstitialAdLoader {

  public abstract void show(Activity activity);

  public abstract void setAdListener(FullScreenContentCallback listener);

  public abstract ResponseInfo getResponseInfo();

  public abstract void setImmersiveMode(boolean immersive);

  public static void load(final Context context, final String adUnitId, final AdRequest request, final LoadCallback callback) {
    Preconditions.checkNotNull(context, "Context cannot be null.");
    Preconditions.checkNotNull(adUnitId, "AdUnitId cannot be null.");
    Preconditions.checkNotNull(request, "AdRequest cannot be null.");
    Preconditions.checkNotNull(callback, "LoadCallback cannot be null.");
    // The null checks and the main-thread check all run before flag initialization, so a bad
    // argument or an off-thread call fails before any ads state is touched.
    Preconditions.checkMainThread("#008 Must be called on the main UI thread.");
    AdsFlags.initialize(context);
    // Background loading needs both the local flag and the client-read flag to be true. If either
    // is false, the load stays on the calling main thread.
    if (((Boolean) InterstitialFlags.BACKGROUND_LOADING.get()).booleanValue() && (Boolean) AdsClient.getInstance().readFlag(AdsFlags.INTERSTITIAL_BACKGROUND_LOADING))  {
      AdsExecutors.BACKGROUND.execute(new LoadRunnable(context, adUnitId, request, callback));
    }
    else {
      new InterstitialAdImpl(context, adUnitId).loadAd(request.asLoadRequest(), callback);
    }
  }

}
