/*
 * Carries the four load arguments from InterstitialAdLoader.load onto a background executor and
 * performs the same InterstitialAdImpl load there.
 */
package app.ads;

import android.content.Context;

import com.google.android.gms.internal.ads.AdsErrorReporter;
import com.google.android.gms.internal.ads.InterstitialAdImpl;

import com.google.android.gms.ads.AdRequest;

public final class LoadRunnable implements Runnable {
  public final Context context;
  public final String adUnitId;
  public final AdRequest request;
  public final LoadCallback callback;

  public LoadRunnable(Context context, String adUnitId, AdRequest request, LoadCallback callback) {
    this.context = context;
    this.adUnitId = adUnitId;
    this.request = request;
    this.callback = callback;
  }

  @Override
  public final void run() {
    Context context = this.context;
    String adUnitId = this.adUnitId;
    AdRequest request = this.request;
    LoadCallback callback = this.callback;
    try {
      new InterstitialAdImpl(context, adUnitId).loadAd(request.asLoadRequest(), callback);
    } catch (IllegalStateException e) {
      AdsErrorReporter.getInstance(context).report(e, "InterstitialAd.load");
    }
  }
}
