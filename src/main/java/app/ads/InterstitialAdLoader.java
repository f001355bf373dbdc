package app.ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.internal.ads.dl0;
import com.google.android.gms.internal.ads.g00;
import com.google.android.gms.internal.ads.r70;
import com.google.android.gms.internal.ads.ry;

import com.google.android.gms.ads.AdRequest;
import o1.k_2;

import p2.o_2;

import w1.t_2;

public abstract class InterstitialAdLoader {

  public abstract void show(Activity activity);

  public abstract void setAdListener(k_2 listener);

  public abstract o1.t_2 getResponseInfo();

  public abstract void setImmersiveMode(boolean immersive);

  public static void load(final Context context, final String adUnitId, final AdRequest request, final LoadCallback callback) {
    o_2.j(context, "Context cannot be null.");
    o_2.j(adUnitId, "AdUnitId cannot be null.");
    o_2.j(request, "AdRequest cannot be null.");
    o_2.j(callback, "LoadCallback cannot be null.");
    o_2.d("#008 Must be called on the main UI thread.");
    ry.c(context);
    if (((Boolean) g00.i.e()).booleanValue() && (Boolean) t_2.c().b(ry.M8))  {
      dl0.b.execute(new LoadRunnable(context, adUnitId, request, callback));
    }
    else {
      new r70(context, adUnitId).f(request.a(), callback);
    }
  }

}
