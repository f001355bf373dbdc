// Stand-in for the helper of the welcome screens library (com.stephentuso:welcome), which no
// registry used here serves: starts a WelcomeActivity for a result, once (remembered in
// preferences under the activity's welcomeKey()) or always.
package onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.stephentuso.welcome.WelcomeActivity;

public class TutorialHelper {
    static final String PREFS_NAME = "welcome_screens";
    private static final String STATE_STARTED = "welcome_screen_started";

    private final Activity activity;
    private final Class<? extends WelcomeActivity> welcomeActivityClass;
    private boolean started;

    public TutorialHelper(Activity activity, Class<? extends WelcomeActivity> welcomeActivityClass) {
        this.activity = activity;
        this.welcomeActivityClass = welcomeActivityClass;
    }

    /** Starts the welcome screens unless they were started before (saved state or preferences). */
    public void showIfNeeded(Bundle savedInstanceState, int requestCode) {
        if (savedInstanceState != null && savedInstanceState.getBoolean(STATE_STARTED)) {
            started = true;
            return;
        }
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String key = welcomeKey();
        if (prefs.getBoolean(key, false)) {
            return;
        }
        // The key is stored as soon as the screens start, so a run left with back still counts as
        // seen, unlike the library's helper, which records it only when the screens are completed.
        prefs.edit().putBoolean(key, true).apply();
        forceShow(requestCode);
    }

    public void forceShow(int requestCode) {
        started = true;
        activity.startActivityForResult(new Intent(activity, welcomeActivityClass), requestCode);
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_STARTED, started);
    }

    // welcomeKey() is a static method of the welcome activity; without one the class name serves.
    private String welcomeKey() {
        try {
            return (String) welcomeActivityClass.getMethod("welcomeKey").invoke(null);
        } catch (ReflectiveOperationException e) {
            return welcomeActivityClass.getName();
        }
    }
}
