// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which no registry
// used here serves. It writes what it is given to logcat while collection is enabled and nothing
// while it is off. Collection is off until the app turns it on.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private volatile boolean collectionEnabled;

    private FirebaseCrashlytics() {
    }

    /**
     * Always hands back the same object in this stub, while Firebase Crashlytics takes its
     * instance from the default FirebaseApp and throws IllegalStateException when that app is not
     * initialized.
     */
    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void log(String message) {
        if (collectionEnabled) {
            Log.i(TAG, "log: " + message);
        }
    }

    public void recordException(Throwable throwable) {
        if (collectionEnabled) {
            Log.w(TAG, "recordException", throwable);
        }
    }

    public void setCustomKey(String key, int value) {
        if (collectionEnabled) {
            Log.i(TAG, "key: " + key + "=" + value);
        }
    }

    public void setCustomKey(String key, String value) {
        if (collectionEnabled) {
            Log.i(TAG, "key: " + key + "=" + value);
        }
    }

    public void setUserId(String id) {
        if (collectionEnabled) {
            Log.i(TAG, "userId: " + id);
        }
    }
}
