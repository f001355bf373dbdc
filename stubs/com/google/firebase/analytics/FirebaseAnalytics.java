// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which no registry used
// here serves. It writes the events it is given to logcat while collection is enabled and nothing
// while it is off. Collection is off until the app turns it on.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static final String TAG = "Analytics";
    private static FirebaseAnalytics instance;

    private volatile boolean collectionEnabled;

    private FirebaseAnalytics() {
    }

    /**
     * The context is ignored in this stub, while Firebase Analytics uses it to set up measurement
     * for the app.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void logEvent(String name, Bundle params) {
        if (collectionEnabled) {
            Log.i(TAG, "event: " + name + " " + params);
        }
    }

    public static class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String CONTENT_TYPE = "content_type";
    }

    public static class Event {
        public static final String SELECT_CONTENT = "select_content";
    }
}
