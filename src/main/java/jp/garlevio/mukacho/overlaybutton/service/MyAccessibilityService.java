/*
 * Draws a small ring window at one screen edge and turns a touch that starts on it into a
 * function. showOverlay adds the ring and registers the control receiver and clipboard listener.
 * onObjectTouch tracks which sector the finger is over and shows SectorView meanwhile; on release,
 * runSlot reads the function stored for that sector and runFunction performs it. swipeArea and
 * isLongTouch are shared by the touch handler, the long-touch timer and the changeSwipeArea
 * broadcast, all on the main thread. removeOverlay undoes showOverlay and does nothing when called
 * a second time.
 */
package jp.garlevio.mukacho.overlaybutton.service;

import android.accessibilityservice.AccessibilityService;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.intent.AppUtils;
import app.intent.ControlReceiver;
import app.intent.CustomIntentUtils;
import app.intent.OverlayConstants;
import app.intent.SectorView;

import jp.garlevio.mukacho.overlaybutton.ShowClipBoardActivity;
import jp.garlevio.mukacho.overlaybutton.util.DrawForFunctionsArea;

/**
 * Shows the object on the screen edge. A swipe from it into a sector runs the function stored for
 * that sector. NonAccessibilityService runs the same overlay as a plain foreground service.
 */
public class MyAccessibilityService extends AccessibilityService implements ControlReceiver.ControlListener {
    /**
     * Main-thread handler for the long-touch and re-show timers; removeOverlay cancels both, so
     * neither fires after the windows are gone.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WindowManager windowManager;
    private int windowType;
    private View objectView;
    private WindowManager.LayoutParams objectParams;
    private SectorView sectorView;
    private ControlReceiver controlReceiver;
    private ClipboardManager clipboardManager;
    /**
     * The sector the finger is over, 1 to AREA_NUMBER, or 0 when it is outside every sector or no
     * touch is in progress.
     */
    private int swipeArea = 0;
    /**
     * Set by longTouchTask once the finger has stayed in one sector for LONG_TOUCH_SEC; runSlot
     * then picks the _2 slot.
     */
    private boolean isLongTouch = false;
    /**
     * Toggled only by TOGGLE_KEEP_SCREEN_ON; drawObject copies it to the view and may invert the
     * ring colour.
     */
    private boolean keepScreenOn = false;

    /**
     * Fires after the finger has rested in one nonzero sector; onChangeSwipeArea posts it and
     * cancels it whenever the sector changes.
     */
    private final Runnable longTouchTask = new Runnable() {
        @Override
        public void run() {
            isLongTouch = true;
            if (sectorView != null) {
                sectorView.setIsLongTouch(true);
            }
        }
    };

    /**
     * Posted by HIDE_TEMPORARILY to show the ring again after the chosen number of seconds.
     */
    private final Runnable showObjectTask = new Runnable() {
        @Override
        public void run() {
            onHideKey(false);
        }
    };

    private final ClipboardManager.OnPrimaryClipChangedListener clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
        @Override
        public void onPrimaryClipChanged() {
            ClipData clip = clipboardManager.getPrimaryClip();
            // Records each new clipboard text in the CLIPBOARD_LIST history; an empty clip or a
            // first item without text is skipped.
            if (clip != null && clip.getItemCount() > 0 && clip.getItemAt(0).getText() != null) {
                AppUtils.addToHistory(MyAccessibilityService.this, "CLIPBOARD_LIST", clip.getItemAt(0).getText().toString());
            }
        }
    };

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // TYPE_ACCESSIBILITY_OVERLAY exists from API 22 and needs no draw-over-apps permission;
        // older releases fall back to TYPE_PHONE.
        showOverlay(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                ? WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE);
    }

    /**
     * Adds the object in windows of the given type and starts listening to the broadcasts and the
     * clipboard.
     */
    @SuppressLint("ClickableViewAccessibility")
    void showOverlay(int type) {
        windowType = type;
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        // One receiver is registered both with LocalBroadcastManager and with the system, so
        // in-app senders and ordinary broadcasts reach the same ControlListener methods;
        // removeOverlay unregisters both.
        controlReceiver = new ControlReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(OverlayConstants.updateAction);
        filter.addAction(OverlayConstants.hideKeyAction);
        filter.addAction(OverlayConstants.commandAction);
        filter.addAction(OverlayConstants.changeSwipeAreaAction);
        filter.addAction(OverlayConstants.stopAction);
        LocalBroadcastManager.getInstance(this).registerReceiver(controlReceiver, filter);
        // The plug-in's FireReceiver sends its command as an ordinary broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33, a runtime receiver must declare whether it is exported; NOT_EXPORTED
            // limits it to broadcasts from this app.
            registerReceiver(controlReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(controlReceiver, filter);
        }

        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.addPrimaryClipChangedListener(clipListener);

        objectView = new View(this);
        objectView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                onObjectTouch(event);
                // Returning true keeps the MOVE and UP events of the gesture coming to this
                // listener.
                return true;
            }
        });
        // Width and height start at 0 and are set by drawObject before addView. FLAG_NOT_FOCUSABLE
        // leaves key input to the app below.
        objectParams = new WindowManager.LayoutParams(0, 0, windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        objectParams.alpha = Float.parseFloat(OverlayConstants.defaultOpacity);
        drawObject();
        windowManager.addView(objectView, objectParams);
    }

    /**
     * Sizes, places and paints the object as the preferences say. The sector circle of SectorView
     * is centred on it.
     */
    private void drawObject() {
        // The density is truncated to an int, so 2.625 becomes 2; every size below scales by this
        // factor.
        int dp = (int) getResources().getDisplayMetrics().density;
        // For example, the default size of 25 at density 3 gives 75 px for both width and height.
        int size = AppUtils.getIntPref(this, "OBJECT_SIZE", 25) * dp;
        String color = AppUtils.getStringPref(this, "OBJECT_STROKE_COLOR", "#97E91E63");
        if (keepScreenOn && AppUtils.getBooleanPref(this, "IS_REVERSE_COLOR_WHEN_KEEP_SCREEN_ON", false)) {
            color = AppUtils.invertColor(color);
        }
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setStroke(AppUtils.getIntPref(this, "OBJECT_STROKE_WIDTH", 3) * dp, Color.parseColor(color));
        objectView.setBackground(drawable);
        objectView.setKeepScreenOn(keepScreenOn);

        objectParams.width = size;
        objectParams.height = size;
        // x stays 0, so the ring touches the chosen edge; with TOP gravity, y is the ring's top
        // edge.
        objectParams.gravity = Gravity.TOP
                | (AppUtils.getBooleanPref(this, "IS_OBJECT_LEFT_SIDE", false) ? Gravity.LEFT : Gravity.RIGHT);
        // On a 2000 px high screen with OBJECT_POSITION 50 and size 75, y = 1000 − 75 = 925, so
        // the ring's bottom sits on the position line.
        objectParams.y = (int) (screenSize().y * 1.0 * AppUtils.getIntPref(this, "OBJECT_POSITION", 50) / 100.0) - size;
    }

    /**
     * The size of the default display as getSize reports it; drawObject and areaAt both use it, so
     * the ring and the sectors agree.
     */
    private Point screenSize() {
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        return size;
    }

    private void onObjectTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture starts with no sector and no long touch, whatever the last gesture
                // left.
                swipeArea = 0;
                isLongTouch = false;
                if (AppUtils.getBooleanPref(this, "IS_SHOW_SWIPE_AREA", true)) {
                    // Drops any SectorView left from an earlier gesture before adding a fresh
                    // full-screen one.
                    removeSwipeAreaView();
                    sectorView = new SectorView(this);
                    // The rest of this gesture's events still go to the ring's listener, which
                    // received the DOWN.
                    windowManager.addView(sectorView, new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, windowType,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                            PixelFormat.TRANSLUCENT));
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Raw coordinates are relative to the screen, as areaAt needs; getX would be
                // relative to the small ring.
                int area = areaAt(event.getRawX(), event.getRawY());
                if (area != swipeArea) {
                    swipeArea = area;
                    // Restarted here as well as by SectorView's changeSwipeArea broadcast, which
                    // may come after the release.
                    onChangeSwipeArea();
                    if (sectorView != null) {
                        sectorView.setSwipeArea(area);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Cancelling the timer only stops a later change. isLongTouch keeps the value it
                // already has, and that value is passed to runSlot below.
                handler.removeCallbacks(longTouchTask);
                // Saved before the reset so the function still knows the sector.
                int releasedArea = swipeArea;
                swipeArea = 0;
                removeSwipeAreaView();
                // CANCEL, and a release outside every sector, run nothing.
                if (releasedArea != 0 && event.getAction() == MotionEvent.ACTION_UP) {
                    runSlot(releasedArea, isLongTouch);
                }
                break;
        }
    }

    /**
     * Returns the sector (1 to AREA_NUMBER, numbered from the bottom) under the screen point, or 0
     * outside the half circle, by the angles of DrawForFunctionsArea: a point on a border belongs
     * to the lower sector.
     */
    private int areaAt(float rawX, float rawY) {
        Point screen = screenSize();
        boolean left = AppUtils.getBooleanPref(this, "IS_OBJECT_LEFT_SIDE", false);
        int dp = (int) getResources().getDisplayMetrics().density;
        // x is measured from the chosen edge; when the ring is on the right it is negative toward
        // the centre.
        float x = rawX - (left ? 0 : screen.x);
        // y is positive above the ring's centre. With a 2000 px high screen, position 50 and size
        // 75, the centre is at 1000 − 75/2 = 963 (integer division), so a touch at rawY 700 gives
        // y = 263.
        float y = (int) (screen.y * 1.0 * AppUtils.getIntPref(this, "OBJECT_POSITION", 50) / 100)
                - AppUtils.getIntPref(this, "OBJECT_SIZE", 25) * dp / 2 - rawY;
        // The radius is half the screen width. On a 1080 px wide screen, a right-side touch at
        // rawX 780 gives x = −300; with y = 263 the distance is about 399, less than 540, so the
        // touch is inside.
        if (Math.sqrt(x * x + y * y) > screen.x / 2.0f) {
            return 0;
        }
        // Points beyond the radius already returned 0; for the rest, the angle alone picks the
        // sector.
        return DrawForFunctionsArea.areaAtAngle(this, AppUtils.getIntPref(this, "AREA_NUMBER", 1), x, y);
    }

    /**
     * Runs the function of a sector: KEY_TYPE, KEY_TYPE_2 .. KEY_TYPE_4, or after a long touch
     * KEY_TYPE_1_2 .. KEY_TYPE_4_2, with the value stored for that slot.
     */
    private void runSlot(int area, boolean longTouch) {
        // Worked keys: area 1 short gives slot "1" and key KEY_TYPE; area 1 long gives
        // KEY_TYPE_1_2; area 3 long gives slot "3_2" and KEY_TYPE_3_2.
        String slot = area + (longTouch ? "_2" : "");
        String suffix = slot.equals("1") ? "" : "_" + slot;
        // An unset slot yields NOT_SET, which runFunction's default branch ignores.
        String type = AppUtils.getStringPref(this, "KEY_TYPE" + suffix, "NOT_SET");
        String value;
        if (type.equals("OPEN_APP")) {
            value = AppUtils.getStringPref(this, "OPEN_APP_PACKAGE" + suffix, "");
        } else if (type.equals("CUSTOM_INTENT")) {
            // Custom intents always carry the slot, even for area 1: CUSTOM_INTENT_1,
            // CUSTOM_INTENT_3_2.
            value = AppUtils.getStringPref(this, "CUSTOM_INTENT_" + slot, "");
        } else {
            // Every other type is given the hide time; only HIDE_TEMPORARILY reads it, and the
            // rest ignore their value.
            value = AppUtils.getStringPref(this, "HIDE_TEMPORARILY_SECOND", OverlayConstants.DEFAULT_HIDE_TEMPORARILY_SECOND);
        }
        runFunction(type, value);
    }

    /**
     * @param value the package for OPEN_APP, the intent name for CUSTOM_INTENT, the seconds for
     *              HIDE_TEMPORARILY
     */
    private void runFunction(String type, String value) {
        switch (type) {
            case "BACK":
                runGlobalAction(GLOBAL_ACTION_BACK);
                break;
            case "HOME":
                runGlobalAction(GLOBAL_ACTION_HOME);
                break;
            case "RECENTS":
                runGlobalAction(GLOBAL_ACTION_RECENTS);
                break;
            case "OPEN_APP":
                // A package that is missing or has no launcher activity gives null, and then
                // nothing happens.
                Intent launch = getPackageManager().getLaunchIntentForPackage(value);
                if (launch != null) {
                    // NEW_TASK is required when a service starts an activity.
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launch);
                }
                break;
            case "CUSTOM_INTENT":
                String error = CustomIntentUtils.startCustomIntent(this, value);
                if (error != null) {
                    Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
                }
                break;
            case "HIDE_TEMPORARILY":
                onHideKey(true);
                // Seconds become milliseconds, so "5" waits 5000 ms. Text that is not an integer
                // throws NumberFormatException here, after the ring has already been hidden.
                handler.postDelayed(showObjectTask, Integer.parseInt(value) * 1000L);
                break;
            case "TOGGLE_KEEP_SCREEN_ON":
                keepScreenOn = !keepScreenOn;
                // The background and the keep-screen-on flag change on the view itself; the layout
                // params are not reapplied here.
                drawObject();
                break;
            case "SCREEN_CAPTURE":
                // GetScreenCaptureService shows the object again by the hide-key broadcast.
                onHideKey(true);
                startService(new Intent(this, GetScreenCaptureService.class));
                break;
            case "CLIPBOARD_HISTORY":
                startActivity(new Intent(this, ShowClipBoardActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                break;
            default:
                break;
        }
    }

    /**
     * Back, home and recents need the accessibility connection.
     */
    void runGlobalAction(int action) {
        // Package-private so NonAccessibilityService can replace it with a method that does
        // nothing.
        performGlobalAction(action);
    }

    /**
     * Removes the SectorView window if there is one; a second call does nothing.
     */
    public void removeSwipeAreaView() {
        if (sectorView != null) {
            windowManager.removeView(sectorView);
            sectorView = null;
        }
    }

    private void removeOverlay() {
        // The timers are cancelled first, so neither touches a view that is about to go. The null
        // checks make a second call, such as onStop followed by onDestroy, do nothing.
        handler.removeCallbacks(longTouchTask);
        handler.removeCallbacks(showObjectTask);
        removeSwipeAreaView();
        if (objectView != null) {
            windowManager.removeView(objectView);
            objectView = null;
        }
        if (controlReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(controlReceiver);
            // Both registrations from showOverlay are undone together, keyed on controlReceiver.
            unregisterReceiver(controlReceiver);
            controlReceiver = null;
            clipboardManager.removePrimaryClipChangedListener(clipListener);
        }
    }

    /**
     * Events are not used; this service is used for its overlay window type and its global
     * actions.
     */
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        removeOverlay();
        super.onDestroy();
    }

    /*
     * ControlListener
     */

    @Override
    public void onHideKey(boolean hideKey) {
        // objectView is null after removeOverlay, so late broadcasts and the hide timer do
        // nothing.
        if (objectView != null) {
            objectView.setVisibility(hideKey ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public void onChangeSwipeArea() {
        // Any change of sector restarts the long-touch wait, so the time counts from entering the
        // current sector.
        handler.removeCallbacks(longTouchTask);
        isLongTouch = false;
        // Leaving every sector, or having long touch disabled, keeps the timer stopped and
        // isLongTouch false. A LONG_TOUCH_SEC of "0.5" gives 500 ms.
        if (swipeArea != 0 && AppUtils.getBooleanPref(this, "ENABLE_LONG_TOUCH", false)) {
            handler.postDelayed(longTouchTask, (long) (Float.parseFloat(AppUtils.getStringPref(this,
                    "LONG_TOUCH_SEC", OverlayConstants.defaultLongTouchSec)) * 1000));
        }
    }

    @Override
    public void onUpdate() {
        if (objectView != null) {
            drawObject();
            // updateViewLayout applies the new size, side and position that drawObject put into
            // objectParams.
            windowManager.updateViewLayout(objectView, objectParams);
        }
    }

    @Override
    public void onCommand(String commandType, String command) {
        // A command without a type is ignored. For OPEN_APP, the greedy pattern strips everything
        // up to the last comma and space, so "Label, com.example.app" becomes "com.example.app".
        if (commandType == null) {
            return;
        }
        // The plug-in's OPEN_APP value is "label, package".
        runFunction(commandType, commandType.equals("OPEN_APP") && command != null ? command.replaceFirst(".*, ", "") : command);
    }

    @Override
    public void onStop() {
        // Removes the windows before stopSelf; if onDestroy follows, its removeOverlay finds
        // nothing left to do.
        removeOverlay();
        stopSelf();
    }
}
