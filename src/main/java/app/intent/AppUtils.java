/*
 * Static helpers for reading and writing default shared preferences, keeping a capped history
 * list, checking overlay permission, and converting units and colours. They also manage a Firebase
 * installation id, which is cached under INSTANCE_ID and passed to Crashlytics. ensureInstanceId
 * fetches and caches the id only when none is stored, initInstanceId deletes the installation and
 * clears the cache so the next ensureInstanceId fetches a fresh one, and getInstanceId reads the
 * cache. Preference writes use apply, so they are seen in memory at once and saved to disk later.
 */
package app.intent;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.installations.FirebaseInstallations;

import java.util.Objects;

import jp.garlevio.mukacho.overlaybutton.util.CrashlyticsException;

import org.json.JSONArray;
import org.json.JSONException;

public class AppUtils {

    /**
     * Keeps at most maxHistorySize distinct values as a JSON array in preferences. A duplicate is
     * ignored and keeps its old place.
     */
    public static void addToHistory(Context context, String key, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        boolean contains = false;

        try {
            // A missing key starts an empty array. A stored string that is not a JSON array throws
            // and leaves preferences unchanged.
            JSONArray values = new JSONArray(pref.getString(key, "[]"));

            for (int i = 0; i < values.length(); i++) {
                if (value.equals(values.getString(i))) {
                    contains = true;
                    break;
                }
            }
            if (contains) {
                return;
            }
            values.put(value);

            // Each call grows the array by at most one, so dropping index 0 removes the oldest
            // entry: with a limit of 10, the 11th distinct value pushes out the first.
            if (values.length() > OverlayConstants.maxHistorySize) {
                values.remove(0);
            }

            pref.edit().putString(key, values.toString()).apply();
        } catch (JSONException e) {
            // do nothing
        }
    }

    /**
     * Settings.canDrawOverlays needs API 23, so callers must only reach this on that level or
     * later.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean canDrawOverlaysCompat(Context context) {
        if (Settings.canDrawOverlays(context)) {
            return true;
        }
        // for Android 8.0 workaround
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            // On API 26 alone, a failed check is retried by adding and at once removing a
            // transparent 0×0 overlay window. If addView does not throw, the overlay counts as
            // allowed; any exception counts as not allowed.
            try {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                if (wm == null) {
                    return false;
                } else {
                    View view = new View(context);
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                            0, 0,
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            PixelFormat.TRANSPARENT
                    );
                    view.setLayoutParams(params);
                    wm.addView(view, params);
                    wm.removeView(view);
                }
            } catch (Exception e) {
                return false;
            }
            return true;
        }

        return false;
    }

    /**
     * Float division by density, so 90 px at density 3.0 gives 30.0 dp.
     */
    public static float pxToDp(int px, Context context) {
        return (px / context.getResources().getDisplayMetrics().density);
    }

    public static void initInstanceId(Context context) {
        // Deletes the Firebase installation; the cached id is cleared on success
        FirebaseInstallations.getInstance().delete().addOnCompleteListener(task -> onInstanceIdDeleted(context, task));
    }

    public static String getInstanceId(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // The fallback is returned but not stored, so each call while the cache is empty records
        // another Crashlytics exception.
        String id = pref.getString("INSTANCE_ID", null);
        if (id == null) {
            id = "UnknownUser";
            CrashlyticsLogger.recordException(new CrashlyticsException("InstanceId is null.."));
        }
        return id;
    }

    public static int getIntPref(Context context, String key, int defValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getInt(key, defValue);
    }

    public static String getStringPref(Context context, String key, String defValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString(key, defValue);
    }

    public static boolean getBooleanPref(Context context, String key, boolean defValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(key, defValue);
    }

    public static boolean isVersionChanged(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int previousVersion = pref.getInt("PREVIOUS_VERSION", -1);
        int currentVersion;
        boolean isChanged;

        try {
            currentVersion = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).versionCode;
            // With no recorded version, the result is true only when KEY_TYPE holds something
            // other than No. A missing KEY_TYPE defaults to No and gives false.
            if (previousVersion < 0) {
                isChanged = !Objects.equals(pref.getString("KEY_TYPE", "No"), "No");
            } else {
                // Only an upgrade counts: previous 5 and current 6 gives true, while an equal or
                // lower current code gives false.
                isChanged = previousVersion < currentVersion;
            }
            // The current code is stored on every successful call, so only the first call after an
            // upgrade returns true; the next call compares 6 with 6.
            putIntPref(context, "PREVIOUS_VERSION", currentVersion);
            return isChanged;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, nothing is stored and the result is false.
            return false;
        }
    }

    private static void onInstanceIdDeleted(Context context, Task<Void> task) {
        if (task.isSuccessful()) {
            // Storing null removes the key, which makes ensureInstanceId fetch a new id next time.
            // On failure the old id stays cached.
            putStringPref(context, "INSTANCE_ID", null);
        } else {
            CrashlyticsLogger.log("deleteInstanceId failed..");
            CrashlyticsLogger.recordException(task.getException());
        }
    }

    private static void onInstanceIdFetched(Context context, Task<String> task) {
        String instanceId;
        if (task.isSuccessful()) {
            instanceId = task.getResult();
            // Installations ID
            Log.d("Installations", "Installation ID: " + task.getResult());
        } else {
            // The fallback is cached like a real id, so ensureInstanceId will not fetch again
            // until the cache is cleared.
            instanceId = "UnknownUser";
            CrashlyticsLogger.log("getInstanceId failed..");
            CrashlyticsLogger.recordException(task.getException());
        }

        putStringPref(context, "INSTANCE_ID", instanceId);
        CrashlyticsLogger.setUserId(instanceId);
    }

    /**
     * Expects #AARRGGBB: the alpha pair is kept as written, and each colour byte becomes 255 minus
     * itself, so #80FF0000 gives #8000FFFF. Shorter input throws StringIndexOutOfBoundsException,
     * and non-hex digits throw NumberFormatException.
     */
    public static String invertColor(String colorCode) {
        String prefix = colorCode.substring(1, 3);
        int r = Integer.parseInt(colorCode.substring(3, 5), 16);
        int g = Integer.parseInt(colorCode.substring(5, 7), 16);
        int b = Integer.parseInt(colorCode.substring(7, 9), 16);

        return '#'
                + prefix
                + String.format("%02X", 255 - r)
                + String.format("%02X", 255 - g)
                + String.format("%02X", 255 - b);
    }

    public static void ensureInstanceId(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String instanceId = pref.getString("INSTANCE_ID", null);

        if (instanceId == null) {
            // The fetch is asynchronous, so the Crashlytics user id is set only when
            // onInstanceIdFetched runs, after this method has returned.
            FirebaseInstallations.getInstance().getId().addOnCompleteListener(task -> onInstanceIdFetched(context, task));
        } else {
            CrashlyticsLogger.setUserId(instanceId);
        }
    }

    public static void putIntPref(Context context, String key, int value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = pref.edit();
        ed.putInt(key, value);
        ed.apply();
    }

    public static void putStringPref(Context context, String key, String value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = pref.edit();
        ed.putString(key, value);
        ed.apply();
    }

    public static void putBooleanPref(Context context, String key, boolean value) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = pref.edit();
        ed.putBoolean(key, value);
        ed.apply();
    }

    /**
     * Thin wrappers over the FirebaseCrashlytics singleton. setUserId is package-private, and in
     * this class it receives the cached or fetched instance id.
     */
    public static class CrashlyticsLogger {

        static void setUserId(String instanceId) {
            setUserIdInternal(instanceId);
        }

        public static void log(String str) {
            FirebaseCrashlytics.getInstance().log(str);
        }

        public static void recordException(Throwable e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        public static void setCustomIntKey(String key, int value) {
            FirebaseCrashlytics.getInstance().setCustomKey(key, value);
        }

        public static void setCustomStringKey(String key, String value) {
            FirebaseCrashlytics.getInstance().setCustomKey(key, value);
        }

        private static void setUserIdInternal(String instanceId) {
            FirebaseCrashlytics.getInstance().setUserId(instanceId);
        }
    }
}
