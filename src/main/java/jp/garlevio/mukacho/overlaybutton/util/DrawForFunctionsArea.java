/*
 * Draws a circle split into one to four numbered pie sectors and turns touches on it into requests
 * to pick a key for a sector. The circle is centered, in screen coordinates, on the screen's right
 * edge, or on its left edge when IS_OBJECT_LEFT_SIDE is set. onTouchEvent sets the per-sector
 * pressed flags that onDraw reads to highlight sectors. When a touch ends over a sector, it looks
 * up that sector's stored key and calls the listener's showKeyDialog. With long touch enabled, a
 * Handler task fires after a hold, opens the dialog for the sector's second key instead, and makes
 * the following ACTION_UP do nothing.
 */
package jp.garlevio.mukacho.overlaybutton.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import app.intent.AppUtils;
import app.intent.OverlayConstants;

import java.util.EventListener;

import jp.garlevio.mukacho.overlaybutton.R;

/**
 * {@link #setAreaNum(int) }で有効なエリア数を変える。
 */
public class DrawForFunctionsArea extends View {
    /**
     * Callbacks to the host: showKeyDialog gets the preference key to edit, a dialog title, the
     * labels from R.array.key_list and the index of the currently stored value; onReset is called
     * from resetSelection.
     */
    public interface SelectionListener extends EventListener {
        void showKeyDialog(String key, String title, String[] list, int selectedIndex);
        void onReset();
    }
    /**
     * Set through setListener; the tap and long-touch paths call it without a null check, so it
     * must be set before a touch can end over a sector.
     */
    private SelectionListener listener;

    /**
     * Theme colorBackground, used for the labels and the sector outlines so they show as
     * separating lines.
     */
    private final int backgroundColor;
    /**
     * Theme colorPrimaryDark, the fill of every sector whose pressed flag is clear.
     */
    private final int accentColor;
    /**
     * Fill of a sector whose pressed flag is set.
     */
    private final int selectedColor;

    /**
     * Left edge of bounds in screen pixels: width/2 puts the circle's center on the right screen
     * edge, and -width/2 puts it on the left edge at x = 0.
     */
    private final int centerX;
    /**
     * Top edge of bounds; the circle's center lies width/2 below it.
     */
    private final int centerY;
    private final Paint paint;
    /**
     * Display size in pixels, read once in the constructor; its x sets the circle's diameter, and
     * both values feed the measured size and the touch math.
     */
    private final Point screenSize;
    /**
     * Square of side screenSize.x that holds the circle; onDraw draws every arc in it, and its
     * center is the circle's center.
     */
    public RectF bounds;
    /**
     * Distance from the center to each sector label: 0.3 of the diameter, that is 60% of the
     * radius.
     */
    private final float textRadius;
    /**
     * Added to a label's center y to get its baseline, so the glyphs are centered vertically on
     * that point.
     */
    private final float textBaselineOffset;

    /**
     * Pressed flags, one per sector. onTouchEvent writes them; onDraw reads them for the
     * highlight, and the release and long-touch paths read them to pick the key. On a sector
     * border two can be true at once.
     */
    private boolean area2Pressed = false;
    private boolean area1Pressed = false;
    private boolean area3Pressed = false;
    private boolean area4Pressed = false;
    /**
     * Sector tag such as #2 or #2-2, put in front of the dialog title and the resetSelection
     * toast; it survives instance state saves.
     */
    private String titlePrefix;
    /**
     * Display labels and stored values of the selectable keys, matched by index, so the two arrays
     * must line up entry for entry.
     */
    private final String[] keyLabels;
    private final String[] keyValues;

    /**
     * Number of sectors to draw and hit-test; for values outside 1-4 onDraw draws nothing and no
     * sector matches.
     */
    private int areaNumber;

    // 長押しイベント処理用
    boolean longTouchEnabled = false;
    /**
     * Hold time in milliseconds before longTouchTask runs; replaced from LONG_TOUCH_SEC when long
     * touch is enabled.
     */
    long longTouchDelay = 500;
    /**
     * Set by longTouchTask and cleared on ACTION_DOWN, so the next ACTION_UP knows the dialog
     * already opened for this press.
     */
    boolean longTouchFired = false;
    /**
     * Sector under the finger for the long-touch countdown, as returned by areaAtAngle; 0 while
     * the touch is outside the circle.
     */
    int touchedArea = 0;
    /**
     * Built without a Looper argument, so it posts to the looper of the thread that constructs the
     * view.
     */
    private final Handler handler = new Handler();
    /**
     * Runs once the finger has stayed in one sector for longTouchDelay. It opens the dialog for
     * that sector's second key (suffix _2), using the same lookup as the ACTION_UP path.
     */
    private final Runnable longTouchTask = new Runnable() {
        @Override
        public void run() {
            longTouchFired = true;
            String prefKey = "KEY_TYPE_1_2";
            if(area1Pressed) {
                titlePrefix = "#1-2";
                prefKey = "KEY_TYPE_1_2";
            } else if(area2Pressed) {
                titlePrefix = "#2-2";
                prefKey = "KEY_TYPE_2_2";
            } else if(area3Pressed) {
                titlePrefix = "#3-2";
                prefKey = "KEY_TYPE_3_2";
            } else if(area4Pressed) {
                titlePrefix = "#4-2";
                prefKey = "KEY_TYPE_4_2";
            }
            // The stored value is mapped back to its position in keyValues so the dialog can
            // preselect it; if no entry equals the stored string or the NOT_SET fallback, index 0
            // is preselected.
            String strData = AppUtils.getStringPref(getContext(), prefKey, "NOT_SET");
            int selectedItem = 0;
            for(int i=0; i < keyValues.length; i++) {
                if(keyValues[i].equals(strData)) {
                    selectedItem = i;
                    break;
                }
            }
            listener.showKeyDialog(prefKey, titlePrefix + ": " + getContext().getString(R.string.lbl_key_type), keyLabels, selectedItem);
        }
    };

    /**
     * Reads the placement preferences once and fixes the geometry (display size, circle bounds,
     * paint, colors and key arrays), then the long-touch settings. The fields are final, so later
     * changes to OBJECT_POSITION or OBJECT_SIZE take effect only in a new view.
     */
    public DrawForFunctionsArea(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The density cast to int drops the fraction, e.g. 2.75 becomes 2, so the object size
        // below is scaled by a whole number.
        final int scale = (int) getContext().getResources().getDisplayMetrics().density;
        areaNumber = AppUtils.getIntPref(getContext(), "AREA_NUMBER", 1);
        screenSize = new Point();
        // The application context's window manager supplies the default display size; a null
        // service stops construction with AssertionError.
        WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) {
            throw new AssertionError();
        }
        wm.getDefaultDisplay().getSize(screenSize);
        if(AppUtils.getBooleanPref(getContext(), "IS_OBJECT_LEFT_SIDE", false)) {
            centerX = screenSize.x * -1 / 2;
        } else {
            centerX = screenSize.x / 2;
        }
        // Top of bounds: the vertical position as a percentage of screen height, minus half the
        // diameter so the circle's center lands there, minus half the scaled object size. With
        // height 2000, width 1000, position 50, size 25 and scale 3 this is 1000 - 500 - 37 = 463,
        // so the center is at y = 963.
        centerY = (int)(screenSize.y * 1.0 * AppUtils.getIntPref(getContext(), "OBJECT_POSITION", 50) / 100) - screenSize.x / 2 - (AppUtils.getIntPref(getContext(), "OBJECT_SIZE", 25) * scale / 2);

        paint = new Paint();
        paint.setAntiAlias(true);
        // The outline width scales with the screen, e.g. 1.62 px on a 1080 px wide display.
        paint.setStrokeWidth(screenSize.x * 0.0015f);
        paint.setStrokeCap(Paint.Cap.ROUND);

        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, typedValue, true);
        // getColor on the resolved resourceId needs the theme attribute to reference a color
        // resource; a literal color leaves resourceId at 0, which Resources rejects with
        // NotFoundException.
        backgroundColor = getResources().getColor(typedValue.resourceId);
        getContext().getTheme().resolveAttribute(android.R.attr.colorPrimaryDark, typedValue, true);
        accentColor = getResources().getColor(typedValue.resourceId);

        selectedColor = Color.LTGRAY;
        // The label size is a tenth of the screen width, e.g. 108 px on a 1080 px display;
        // centered alignment lets drawText take the label's middle as x.
        paint.setTextSize(screenSize.x * 0.1f);
        paint.setTextAlign(Paint.Align.CENTER);

        float size = screenSize.x;
        bounds = new RectF();
        bounds.set(0, 0, size, size);
        // Shifts the square so that its left and top edges become centerX and centerY.
        bounds.offset(centerX, centerY);

        textRadius = bounds.width() * 0.3f;
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // ascent is negative, so ascent -80 and descent 20 give 100/2 - 20 = 30: a baseline 30 px
        // below the point puts the glyph box from 50 px above it to 50 px below it.
        textBaselineOffset = (fontMetrics.descent - fontMetrics.ascent) / 2 - fontMetrics.descent;

        keyLabels = getResources().getStringArray(R.array.key_list);
        keyValues = getResources().getStringArray(R.array.key_list_values);

        // Long-touch settings are read only here, so a later preference change needs a new view.
        loadLongTouchSettings();
    }
    /**
     * Unwraps the Bundle built by onSaveInstanceState to get titlePrefix back; any other
     * Parcelable goes straight to View.
     */
    protected void onRestoreInstanceState(Parcelable state) {
        Parcelable superState;
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            this.titlePrefix = bundle.getString("titlePrefix");
            superState = bundle.getParcelable("superState");
        } else {
            superState = state;
        }
        super.onRestoreInstanceState(superState);
    }
    /**
     * Wraps View's own state together with titlePrefix, so a resetSelection toast after recreation
     * still names the sector; the pressed flags are not saved.
     */
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("superState", super.onSaveInstanceState());
        bundle.putString("titlePrefix", this.titlePrefix);
        return bundle;
    }
    /**
     * Each layout fills every sector in its color, writes the labels in backgroundColor at
     * textRadius along each sector's middle angle, then strokes every outline in backgroundColor.
     * Canvas angles run clockwise from 3 o'clock, so the default side draws 90 to 270 (the left
     * half) and the left side draws -90 to 90 (the right half).
     */
    protected void onDraw(Canvas canvas) {
        // Read on every draw, while centerX was fixed in the constructor.
        boolean isLeft = AppUtils.getBooleanPref(getContext(), "IS_OBJECT_LEFT_SIDE", false);
        switch (areaNumber) {
            case 1:
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(area1Pressed ? selectedColor : accentColor);
                if(isLeft) {
                    canvas.drawArc(bounds, -90, 180, true, paint);
                    paint.setColor(backgroundColor);
                    // With one sector the label sits on the horizontal through the center,
                    // textRadius inward from the screen edge.
                    canvas.drawText("#1",
                            bounds.centerX() + (textRadius),
                            bounds.centerY() + textBaselineOffset,
                            paint);

                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(backgroundColor);
                    canvas.drawArc(bounds, -90, 180, true, paint);
                } else {
                    canvas.drawArc(bounds, 90, 180, true, paint);
                    paint.setColor(backgroundColor);

                    canvas.drawText("#1"
                            , bounds.centerX() - textRadius
                            , bounds.centerY() + textBaselineOffset
                            , paint);

                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(backgroundColor);
                    canvas.drawArc(bounds, 90, 180, true, paint);
                }
                break;
            case 2:
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(area1Pressed ? selectedColor : accentColor);
                if(isLeft) {
                    // Two quarters: #1 is the lower one (0 to 90 on this side) and #2 the upper
                    // one.
                    canvas.drawArc(bounds, 0, 90, true, paint);
                    paint.setColor(area2Pressed ? selectedColor : accentColor);
                    canvas.drawArc(bounds, -90, 90, true, paint);

                    paint.setColor(backgroundColor);
                    // The middle angle is 45°, so each axis offset is textRadius/√2, e.g. about
                    // 212 px for a textRadius of 300.
                    canvas.drawText("#1",
                            bounds.centerX() + (textRadius / (float) Math.sqrt(2)),
                            bounds.centerY() + (textRadius / (float) Math.sqrt(2)) + textBaselineOffset,
                            paint);

                    canvas.drawText("#2",
                            bounds.centerX() + (textRadius / (float) Math.sqrt(2)),
                            bounds.centerY() - (textRadius / (float) Math.sqrt(2)) + textBaselineOffset,
                            paint);

                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(backgroundColor);
                    canvas.drawArc(bounds, -90, 90, true, paint);
                    canvas.drawArc(bounds, 0, 90, true, paint);
                } else {
                    canvas.drawArc(bounds, 90, 90, true, paint);
                    paint.setColor(area2Pressed ? selectedColor : accentColor);
                    canvas.drawArc(bounds, 180, 90, true, paint);

                    paint.setColor(backgroundColor);
                    canvas.drawText("#1",
                            bounds.centerX() - (textRadius / (float) Math.sqrt(2)),
                            bounds.centerY() + (textRadius / (float) Math.sqrt(2)) + textBaselineOffset,
                            paint);

                    canvas.drawText("#2",
                            bounds.centerX() - (textRadius / (float) Math.sqrt(2)),
                            bounds.centerY() - (textRadius / (float) Math.sqrt(2)) + textBaselineOffset,
                            paint);

                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(backgroundColor);
                    canvas.drawArc(bounds, 90, 90, true, paint);
                    canvas.drawArc(bounds, 180, 90, true, paint);
                }
                break;
            case 3:
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(area1Pressed ? selectedColor : accentColor);
                if(isLeft) {
                    // Three 60° sectors running from the bottom (#1) to the top (#3).
                    canvas.drawArc(bounds, 30, 60, true, paint);
                    paint.setColor(area2Pressed ? selectedColor : accentColor);
                    canvas.drawArc(bounds, -30, 60, true, paint);
                    paint.setColor(area3Pressed ? selectedColor : accentColor);
                    canvas.drawArc(bounds, -90, 60, true, paint);

                    paint.setColor(backgroundColor);
                    // The outer labels sit at 60° from the horizontal, giving offsets r/2 and
                    // r·√3/2; #2, at 0°, sits straight out at textRadius.
                    canvas.drawText("#1",
                            bounds.centerX() + (textRadius / 2.0f),
                            bounds.centerY() + (textRadius * (float) Math.sqrt(3) / 2.0f) + textBaselineOffset,
                            paint);

                    canvas.drawText("#2",
                            bounds.centerX() + textRadius,
                            bounds.centerY() + textBaselineOffset,
                            paint);

                    canvas.drawText("#3",
                            bounds.centerX() + (textRadius / 2.0f),
                            bounds.centerY() - (textRadius * (float) Math.sqrt(3) / 2.0f) + textBaselineOffset,
                            paint);

                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(backgroundColor);
                    canvas.drawArc(bounds, -90, 60, true, paint);
                    canvas.drawArc(bounds, -30, 60, true, paint);
                    canvas.drawArc(bounds, 30, 60, true, paint);
                } else {
                    canvas.drawArc(bounds, 90, 60, true, paint);
                    paint.setColor(area2Pressed ? selectedColor : accentColor);
                    canvas.drawArc(bounds, 150, 60, true, paint);
                    paint.setColor(area3Pressed ? selectedColor : accentColor);
                    canvas.drawArc(bounds, 210, 60, true, paint);

                    paint.setColor(backgroundColor);
                    canvas.drawText("#1",
                            bounds.centerX() - (textRadius / 2.0f),
                            bounds.centerY() + (textRadius * (float) Math.sqrt(3) / 2.0f) + textBaselineOffset,
                            paint);

                    canvas.drawText("#2",
                            bounds.centerX() - textRadius,
                            bounds.centerY() + textBaselineOffset,
                            paint);

                    canvas.drawText("#3",
                            bounds.centerX() - (textRadius / 2.0f),
                            bounds.centerY() - (textRadius * (float) Math.sqrt(3) / 2.0f) + textBaselineOffset,
                            paint);

                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(backgroundColor);
                    canvas.drawArc(bounds, 90, 60, true, paint);
                    canvas.drawArc(bounds, 150, 60, true, paint);
                    canvas.drawArc(bounds, 210, 60, true, paint);
                }
                break;
            case 4:
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(area1Pressed ? selectedColor : accentColor);
                if(isLeft) {
                    // Four 45° sectors, with #1 nearest the bottom.
                    canvas.drawArc(bounds, 45, 45, true, paint);
                    paint.setColor(area2Pressed ? selectedColor : accentColor);
                    canvas.drawArc(bounds, 0, 45, true, paint);
                    paint.setColor(area3Pressed ? selectedColor : accentColor);
                    canvas.drawArc(bounds, -45, 45, true, paint);
                    paint.setColor(area4Pressed ? selectedColor : accentColor);
                    canvas.drawArc(bounds, -90, 45, true, paint);
                    paint.setColor(backgroundColor);
                    // Middle angles are 22.5° off the vertical (#1, #4) or off the horizontal (#2,
                    // #3), so sin and cos of 22.5° give the offsets: about 115 px and 277 px for a
                    // textRadius of 300.
                    canvas.drawText("#1",
                            bounds.centerX() + (textRadius * (float) Math.sin(Math.toRadians(22.5))),
                            bounds.centerY() + (textRadius * (float) Math.cos(Math.toRadians(22.5))) + textBaselineOffset,
                            paint);

                    canvas.drawText("#2",
                            bounds.centerX() + (textRadius * (float) Math.cos(Math.toRadians(22.5))),
                            bounds.centerY() + (textRadius * (float) Math.sin(Math.toRadians(22.5))) + textBaselineOffset,
                            paint);

                    canvas.drawText("#3",
                            bounds.centerX() + (textRadius * (float) Math.cos(Math.toRadians(22.5))),
                            bounds.centerY() - (textRadius * (float) Math.sin(Math.toRadians(22.5))) + textBaselineOffset,
                            paint);

                    canvas.drawText("#4",
                            bounds.centerX() + (textRadius * (float) Math.sin(Math.toRadians(22.5))),
                            bounds.centerY() - (textRadius * (float) Math.cos(Math.toRadians(22.5))) + textBaselineOffset,
                            paint);

                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(backgroundColor);
                    canvas.drawArc(bounds, -90, 45, true, paint);
                    canvas.drawArc(bounds, -45, 45, true, paint);
                    canvas.drawArc(bounds, 0, 45, true, paint);
                    canvas.drawArc(bounds, 45, 45, true, paint);
                } else {
                    canvas.drawArc(bounds, 90, 45, true, paint);
                    paint.setColor(area2Pressed ? selectedColor : accentColor);
                    canvas.drawArc(bounds, 135, 45, true, paint);
                    paint.setColor(area3Pressed ? selectedColor : accentColor);
                    canvas.drawArc(bounds, 180, 45, true, paint);
                    paint.setColor(area4Pressed ? selectedColor : accentColor);
                    canvas.drawArc(bounds, 225, 45, true, paint);
                    paint.setColor(backgroundColor);
                    canvas.drawText("#1",
                            bounds.centerX() - (textRadius * (float) Math.sin(Math.toRadians(22.5))),
                            bounds.centerY() + (textRadius * (float) Math.cos(Math.toRadians(22.5))) + textBaselineOffset,
                            paint);

                    canvas.drawText("#2",
                            bounds.centerX() - (textRadius * (float) Math.cos(Math.toRadians(22.5))),
                            bounds.centerY() + (textRadius * (float) Math.sin(Math.toRadians(22.5))) + textBaselineOffset,
                            paint);

                    canvas.drawText("#3",
                            bounds.centerX() - (textRadius * (float) Math.cos(Math.toRadians(22.5))),
                            bounds.centerY() - (textRadius * (float) Math.sin(Math.toRadians(22.5))) + textBaselineOffset,
                            paint);

                    canvas.drawText("#4",
                            bounds.centerX() - (textRadius * (float) Math.sin(Math.toRadians(22.5))),
                            bounds.centerY() - (textRadius * (float) Math.cos(Math.toRadians(22.5))) + textBaselineOffset,
                            paint);

                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(backgroundColor);
                    canvas.drawArc(bounds, 90, 45, true, paint);
                    canvas.drawArc(bounds, 135, 45, true, paint);
                    canvas.drawArc(bounds, 180, 45, true, paint);
                    canvas.drawArc(bounds, 225, 45, true, paint);
                }
                break;
            default:
                break;
        }
    }
    /**
     * UNSPECIFIED has zero mode bits, so each spec equals the plain pixel size; the view always
     * measures to the full display size from the constructor, whatever the parent allows.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(
                MeasureSpec.makeMeasureSpec(screenSize.x, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(screenSize.y, MeasureSpec.UNSPECIFIED)
        );
    }
    /**
     * DOWN and MOVE update the pressed flags from the finger's angle and redraw. UP opens the
     * dialog for the pressed sector's first key unless a long touch already fired. Every event is
     * consumed.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN) {
            // These are offsets from the circle's center with y pointing up: x = rawX - (centerX +
            // width/2) and y = (centerY + width/2) - rawY. Raw coordinates line up with bounds
            // when the view's origin is the screen's origin.
            float x = event.getRawX() - centerX - (screenSize.x / 2.0f);
            float y = screenSize.x / 2.0f + centerY - event.getRawY();

            // long touch event
            if(longTouchEnabled) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A new press starts the countdown before the circle check below, which
                    // cancels it again if the press is outside.
                    touchedArea = areaAtAngle(x, y);
                    longTouchFired = false;
                    handler.postDelayed(longTouchTask, longTouchDelay);
                } else {
                    // Moving into a different area than the one last touched restarts the
                    // countdown for the new area.
                    if(touchedArea != areaAtAngle(x, y)) {
                        touchedArea = areaAtAngle(x, y);
                        handler.removeCallbacks(longTouchTask);
                        handler.postDelayed(longTouchTask, longTouchDelay);
                    }
                }
            }

            // Outside the circle every flag is cleared, and with long touch enabled the countdown
            // is cancelled until the touch comes back into a sector.
            if ((float) Math.sqrt(x * x + y * y) > screenSize.x / 2.0f) { // out of circle
                if(longTouchEnabled) {
                    handler.removeCallbacks(longTouchTask);
                    touchedArea = 0;
                }
                area2Pressed = false;
                area1Pressed = false;
                area3Pressed = false;
                area4Pressed = false;
            } else { // under the circle
                // With its arguments in this order, atan2(x, y) measures clockwise from straight
                // up: up 0, right 90, down 180, left -90. This math must stay in step with the
                // static areaAtAngle, which drives the long-touch countdown.
                int degrees = (int) Math.toDegrees(Math.atan2(x, y));
                // Moves the range to (0, 360]: left becomes 270 and up becomes 360, so on the
                // default side the visible half runs from 180 (down) to 360 (up).
                if(degrees <= 0) {
                    degrees += 360;
                }
                // Mirrors the angle for the left-side circle, so right (90) becomes 270 and the
                // same sector ranges apply.
                if(AppUtils.getBooleanPref(getContext(), "IS_OBJECT_LEFT_SIDE", false)) {
                    degrees = 360 - degrees;
                }

                // Ranges are inclusive at both ends, so an angle exactly on a border, e.g. 270
                // with two sectors, sets both neighbours; flags of sectors beyond areaNumber are
                // left unchanged.
                switch(areaNumber) {
                    case 1:
                        area1Pressed = (degrees >= 180 && degrees <= 360);
                        break;
                    case 2:
                        area1Pressed = (degrees >= 180 && degrees <= 270);
                        area2Pressed = (degrees >= 270 && degrees <= 360);
                        break;
                    case 3:
                        area1Pressed = (degrees >= 180 && degrees <= 240);
                        area2Pressed = (degrees >= 240 && degrees <= 300);
                        area3Pressed = (degrees >= 300 && degrees <= 360);
                        break;
                    case 4:
                        area1Pressed = (degrees >= 180 && degrees <= 225);
                        area2Pressed = (degrees >= 225 && degrees <= 270);
                        area3Pressed = (degrees >= 270 && degrees <= 315);
                        area4Pressed = (degrees >= 315 && degrees <= 360);
                        break;
                    default:
                        break;
                }
            }
            // Redraws on every DOWN and MOVE, whether inside or outside the circle.
            invalidate();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // The long-touch dialog already opened for this press, so the release does nothing
            // more.
            if(longTouchFired) {
                return true;
            }
            // Cancels a pending countdown, so a tap never opens both dialogs.
            handler.removeCallbacks(longTouchTask);
            String prefKey = "KEY_TYPE";
            // Checked from #1 up, so on a border the lower-numbered sector wins. The flags are not
            // cleared here, so the highlight stays until resetSelection.
            if(area1Pressed) {
                titlePrefix = "#1";
                prefKey = "KEY_TYPE";
            } else if(area2Pressed) {
                titlePrefix = "#2";
                prefKey = "KEY_TYPE_2";
            } else if(area3Pressed) {
                titlePrefix = "#3";
                prefKey = "KEY_TYPE_3";
            } else if(area4Pressed) {
                titlePrefix = "#4";
                prefKey = "KEY_TYPE_4";
            } else {
                // A release outside every sector opens nothing.
                return true;
            }
            String strData = AppUtils.getStringPref(getContext(), prefKey, "NOT_SET");
            int selectedItem = 0;
            for(int i=0; i < keyValues.length; i++) {
                if(keyValues[i].equals(strData)) {
                    selectedItem = i;
                    break;
                }
            }
            // The title is the sector tag plus the key-type label, e.g. "#2: " followed by
            // R.string.lbl_key_type.
            listener.showKeyDialog(prefKey, titlePrefix + ": " + getContext().getString(R.string.lbl_key_type), keyLabels, selectedItem);
        }
        return true;
    }
    /**
     * Changes the sector count, clears every pressed flag because the old flags need not fit the
     * new layout, then redraws.
     */
    @SuppressWarnings("SameParameterValue")
    public void setAreaNum(int num) {
        areaNumber = num;
        area2Pressed = false;
        area1Pressed = false;
        area3Pressed = false;
        area4Pressed = false;
        invalidate();
    }
    /**
     * Called by the host after a key choice: optionally toasts titlePrefix with the update
     * message, notifies onReset, clears the highlight and redraws.
     */
    public void resetSelection(boolean message) {
        if(message) {
            Toast.makeText(getContext(), titlePrefix + " " + getResources().getString(R.string.msg_update), Toast.LENGTH_SHORT).show();
        }
        if(listener != null) {
            listener.onReset();
        }
        area2Pressed = false;
        area1Pressed = false;
        area3Pressed = false;
        area4Pressed = false;
        invalidate();
    }
    @SuppressWarnings("SameParameterValue")
    public void setListener(SelectionListener selectionListener) {
        listener = selectionListener;
    }
    /**
     * Reads ENABLE_LONG_TOUCH and, when it is set, LONG_TOUCH_SEC in seconds: "0.8" becomes 800 ms
     * and "1.25" becomes 1250 ms. A non-numeric string throws NumberFormatException out of the
     * constructor; when long touch is disabled the delay stays at 500 ms.
     */
    private void loadLongTouchSettings() {
        longTouchFired = false;
        longTouchEnabled = AppUtils.getBooleanPref(getContext(), "ENABLE_LONG_TOUCH", false);
        if(longTouchEnabled) {
            longTouchDelay = (int)(Float.parseFloat(AppUtils.getStringPref(getContext(), "LONG_TOUCH_SEC", OverlayConstants.defaultLongTouchSec)) * 1000);
        }
    }
    /**
     * Instance shortcut that passes this view's context and current areaNumber.
     */
    private int areaAtAngle(float x, float y) {
        return areaAtAngle(getContext(), areaNumber, x, y);
    }
    /**
     * Returns 1-4 for the sector at the given offset from the circle's center (y positive upward),
     * or 0 when the angle is in no sector or areaNumber is outside 1-4. The angle math matches
     * onTouchEvent; the overlay finds its sectors the same way.
     */
    public static int areaAtAngle(Context context, int areaNumber, float x, float y) {
        // Worked example, default side, areaNumber 4: x = -100, y = 0 gives -90, then 270, which
        // first matches 225-270 and returns 2; x = -100, y = -100 gives -135, then 225, and
        // returns 1.
        int degrees = (int) Math.toDegrees(Math.atan2(x, y));
        if(degrees <= 0) {
            degrees += 360;
        }
        // On the left side, x = 100, y = 0 gives 90, mirrored to 270, the same sector as the
        // matching point on the default side.
        if(AppUtils.getBooleanPref(context, "IS_OBJECT_LEFT_SIDE", false)) {
            degrees = 360 - degrees;
        }

        switch(areaNumber) {
            // Tests run from sector 1 upward and return on the first hit, so a border angle
            // belongs to the lower number, matching the ACTION_UP order.
            case 4:
                if(degrees >= 180 && degrees <= 225) { return 1; }
                if(degrees >= 225 && degrees <= 270) { return 2; }
                if(degrees >= 270 && degrees <= 315) { return 3; }
                if(degrees >= 315 && degrees <= 360) { return 4; }
                break;
            case 3:
                if(degrees >= 180 && degrees <= 240) { return 1; }
                if(degrees >= 240 && degrees <= 300) { return 2; }
                if(degrees >= 300 && degrees <= 360) { return 3; }
                break;
            case 2:
                if(degrees >= 180 && degrees <= 270) { return 1; }
                if(degrees >= 270 && degrees <= 360) { return 2; }
                break;
            case 1:
                if(degrees >= 180 && degrees <= 360) { return 1; }
                break;
            default:
                break;
        }
        // Angles below 180, which on either side point away from the screen, and unknown
        // areaNumber values end here.
        return 0;
    }
}
