/*
 * A full-screen overlay view that draws a translucent circle slice at the left or right screen
 * edge to show which swipe area is selected. The constructor reads the area count, side, object
 * position and size from default preferences, then builds a square one screen width wide whose
 * circle is centred on that edge. setSwipeArea and setIsLongTouch update the state and redraw, and
 * a grey slice turns cyan on long touch. Lifting a finger asks the owning accessibility service to
 * remove the view.
 */
package app.intent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import jp.garlevio.mukacho.overlaybutton.service.MyAccessibilityService;

public class SectorView extends View {
    private int areaNumber;
    boolean leftSide;
    private Point screenSize;
    private Paint paint;
    private RectF bounds;
    private int activeColor;
    private int inactiveColor;
    private boolean longTouch = false;
    private int swipeArea = 0;


    public SectorView(Context context) {
        super(context);

        Context app = context.getApplicationContext();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
        // Density is truncated to an int, so 2.75 becomes 2 when scaling the object size below.
        int dp = (int) context.getResources().getDisplayMetrics().density;

        this.areaNumber = pref.getInt("AREA_NUMBER", 1);
        this.leftSide = pref.getBoolean("IS_OBJECT_LEFT_SIDE", false);

        this.screenSize = new Point();
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            throw new AssertionError();
        }
        windowManager.getDefaultDisplay().getSize(screenSize);

        // The square is one screen width wide, so offsetting by half a width puts the circle's
        // centre at x = 0 on the left side and at x = screen width on the right. Only the inner
        // half is on screen.
        int cx = this.leftSide ? (screenSize.x * -1 / 2) : (screenSize.x / 2);
        // Centres the sector circle vertically on the object's position along the edge
        int cy = (int) (screenSize.y * 1.0 * pref.getInt("OBJECT_POSITION", 50) / 100.0) - screenSize.x / 2
                - pref.getInt("OBJECT_SIZE", 25) * dp / 2;

        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.FILL);
        this.activeColor = Color.CYAN;
        this.inactiveColor = Color.LTGRAY;

        // With a 1080×2160 screen, position 50, size 25 and density 3, cy is 1080 − 540 − 37 =
        // 503. The 1080-pixel square then spans 503 to 1583, and its centre sits at y 1043.
        float size = screenSize.x;
        this.bounds = new RectF();
        this.bounds.set(0, 0, size, size);
        this.bounds.offset(cx, cy);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // setColor replaces the alpha as well, so the 50% alpha has to be set after it.
        paint.setColor(this.longTouch ? this.activeColor : this.inactiveColor);
        paint.setAlpha(128);

        // drawArc measures degrees clockwise from 3 o'clock. Area 1 is always the lowest slice,
        // and higher numbers go up: on the left side slices run upward from 90° toward -90°, and
        // on the right from 90° through 180° to 270°. Nothing is drawn for an area count outside 1
        // to 4. Nothing is drawn either when there are several areas and swipeArea is 0 or out of
        // range.
        switch (this.areaNumber) {
            case 1:
                // A single area fills the whole visible half, whatever swipeArea holds.
                if (this.leftSide) {
                    canvas.drawArc(this.bounds, -90, 180, true, paint);
                } else {
                    canvas.drawArc(this.bounds, 90, 180, true, paint);
                }
                break;
            case 2:
                if (this.leftSide) {
                    switch (this.swipeArea) {
                        case 2:
                            canvas.drawArc(this.bounds, -90, 90, true, paint);
                            break;
                        case 1:
                            canvas.drawArc(this.bounds, 0, 90, true, paint);
                            break;
                    }
                } else {
                    switch (this.swipeArea) {
                        case 2:
                            canvas.drawArc(this.bounds, 180, 90, true, paint);
                            break;
                        case 1:
                            canvas.drawArc(this.bounds, 90, 90, true, paint);
                            break;
                    }
                }
                break;
            case 3:
                if (this.leftSide) {
                    switch (this.swipeArea) {
                        case 3:
                            canvas.drawArc(this.bounds, -90, 60, true, paint);
                            break;
                        case 2:
                            canvas.drawArc(this.bounds, -30, 60, true, paint);
                            break;
                        case 1:
                            canvas.drawArc(this.bounds, 30, 60, true, paint);
                            break;
                    }
                } else {
                    switch (this.swipeArea) {
                        case 3:
                            canvas.drawArc(this.bounds, 210, 60, true, paint);
                            break;
                        case 2:
                            canvas.drawArc(this.bounds, 150, 60, true, paint);
                            break;
                        case 1:
                            canvas.drawArc(this.bounds, 90, 60, true, paint);
                            break;
                    }
                }
                break;
            case 4:
                if (this.leftSide) {
                    switch (this.swipeArea) {
                        case 4:
                            canvas.drawArc(this.bounds, -90, 45, true, paint);
                            break;
                        case 3:
                            canvas.drawArc(this.bounds, -45, 45, true, paint);
                            break;
                        case 2:
                            canvas.drawArc(this.bounds, 0, 45, true, paint);
                            break;
                        case 1:
                            canvas.drawArc(this.bounds, 45, 45, true, paint);
                            break;
                    }
                } else {
                    switch (this.swipeArea) {
                        case 4:
                            canvas.drawArc(this.bounds, 225, 45, true, paint);
                            break;
                        case 3:
                            canvas.drawArc(this.bounds, 180, 45, true, paint);
                            break;
                        case 2:
                            canvas.drawArc(this.bounds, 135, 45, true, paint);
                            break;
                        case 1:
                            canvas.drawArc(this.bounds, 90, 45, true, paint);
                            break;
                    }
                }
                break;
        }
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // UNSPECIFIED is the zero mode, so each spec equals the plain screen size. The view is
        // therefore measured to the whole screen regardless of the parent's specs.
        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(this.screenSize.x, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(this.screenSize.y, MeasureSpec.UNSPECIFIED));
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A non-Bundle state is passed straight to the parent.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            Parcelable superState = bundle.getParcelable("superState");
            super.onRestoreInstanceState(superState);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Only the parent's state is wrapped under superState, so swipeArea and the long-touch
        // flag are not restored.
        Bundle bundle = new Bundle();
        Parcelable superState = super.onSaveInstanceState();
        bundle.putParcelable("superState", superState);
        return bundle;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_UP:
                // The cast needs the view to have been built with MyAccessibilityService as its
                // context. Any other context throws ClassCastException on release.
                MyAccessibilityService service = (MyAccessibilityService) getContext();
                service.removeSwipeAreaView();
                break;
        }
        // Returning true for every action keeps the view receiving the rest of the gesture,
        // including the final ACTION_UP.
        return true;
    }

    public void setIsLongTouch(boolean isLongTouch) {
        // There is no change check here, so each call redraws.
        this.longTouch = isLongTouch;
        invalidate();
    }

    /**
     * Setting the same value again does nothing. A new value clears the long touch, sends
     * changeSwipeAreaAction through LocalBroadcastManager and redraws.
     */
    public void setSwipeArea(int value) {
        // The comparison is made before overwriting, so isChanged reflects the previous area.
        boolean isChanged = this.swipeArea != value;
        this.swipeArea = value;
        if (isChanged) {
            this.longTouch = false;
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(OverlayConstants.changeSwipeAreaAction));
            invalidate();
        }
    }
}
