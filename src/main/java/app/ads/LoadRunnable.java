package app.ads;

import android.content.Context;

import com.google.android.gms.internal.ads.r70;
import com.google.android.gms.internal.ads.ze0;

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
      new r70(context, adUnitId).f(request.a(), callback);
    } catch (IllegalStateException e) {
      ze0.c(context).b(e, "InterstitialAd.load");
    }
  }
}
