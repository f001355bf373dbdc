// Stand-in for the Google Mobile Ads SDK's banner view (com.google.android.gms.ads.AdView), which
// no registry used here serves. It is a plain View usable in a layout; once an ad is loaded (no
// network needed) it draws a grey placeholder box in the size it was given.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    /** Height in dp of a banner whose size asks for an automatic height. */
    private static final int AUTO_HEIGHT_DP = 50;

    private final Paint fill = new Paint();
    private final Paint border = new Paint();
    private AdSize adSize;
    private boolean loaded;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fill.setColor(Color.LTGRAY);
        border.setColor(Color.GRAY);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(2f);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        requestLayout();
    }

    /** The stand-in shows the same box for every ad unit. */
    public void setAdUnitId(String adUnitId) {
    }

    /**
     * Ignores the request and checks nothing; the SDK's loadAd fetches asynchronously and throws
     * IllegalStateException if the ad size or unit ID is unset.
     */
    public void loadAd(AdRequest request) {
        loaded = true;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        // AUTO_HEIGHT is fixed at 50 dp here, whereas the SDK chooses the height itself.
        int heightDp = adSize.getHeight() == AdSize.AUTO_HEIGHT ? AUTO_HEIGHT_DP : adSize.getHeight();
        setMeasuredDimension(
                resolveSize(Math.round(adSize.getWidth() * density), widthMeasureSpec),
                resolveSize(Math.round(heightDp * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (loaded) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), fill);
            canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, border);
        }
    }
}
