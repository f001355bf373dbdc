// Stand-in for the "shown once" store of the material showcase library
// (uk.co.deanwild:materialshowcaseview), which no registry used here serves: the ids of the
// showcases already shown, kept in preferences.
package uk.co.deanwild.materialshowcaseview;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsManager {
    private static final String PREFS_NAME = "material_showcaseview_prefs";

    private PrefsManager() {
    }

    /** Forgets every id, so each showcase shows again. */
    public static void resetAll(Context context) {
        prefs(context).edit().clear().apply();
    }

    static boolean hasShown(Context context, String id) {
        return prefs(context).getBoolean(id, false);
    }

    static void setShown(Context context, String id) {
        prefs(context).edit().putBoolean(id, true).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
