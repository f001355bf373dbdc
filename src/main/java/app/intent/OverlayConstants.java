package app.intent;

public class OverlayConstants {
    /**
     * Senders and receivers compare these action strings exactly, so both sides must change
     * together.
     */
    public static String updateAction = "com.example.overlaybutton.ACTION_UPDATE";
    public static String permitAction = "com.example.overlaybutton.ACTION_PERMIT";
    public static String hideKeyAction = "com.example.overlaybutton.ACTION_HIDE_KEY";
    public static String commandAction = "com.example.overlaybutton.ACTION_COMMAND";
    public static String changeSwipeAreaAction = "com.example.overlaybutton.ACTION_CHANGE_SWIPE_AREA";
    public static String stopAction = "com.example.overlaybutton.ACTION_STOP";
    public static String screenCapturePathKey = "SCREEN_CAPTURE_PATH";
    public static int shortDelayMs = 1000;
    public static int longDelayMs = 2000;
    /**
     * The most entries addToHistory keeps.
     */
    public static int maxHistorySize = 10;
    public static String defaultOpacity = "0.6";
    public static String defaultSize = "30";
    /**
     * Seconds the object stays hidden when HIDE_TEMPORARILY_SECOND was never written; one of
     * hide_temporarily_sec_values.
     */
    public static String DEFAULT_HIDE_TEMPORARILY_SECOND = "5";
    /**
     * LONG_TOUCH_SEC default in seconds, one of long_touch_sec; matches DrawForFunctionsArea's
     * 500 ms.
     */
    public static String defaultLongTouchSec = "0.5";
    public static String supportEmail = "support@mail.example";
    public static String manualUrl = "https://docs.example/manual/index.html";
}
