/*
 * Plain stand-in for the Firebase analytics service, which is not served: it has only the members
 * the screens call, and logEvent writes the event and its bundle to android.util.Log.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    public static class Param {
        public static final String CONTENT_TYPE = "content_type";
    }

    /**
     * Each call here builds a new object, unlike the library, which returns one shared instance.
     */
    public static FirebaseAnalytics getInstance(Context context) {
        return new FirebaseAnalytics();
    }

    public void logEvent(String name, Bundle params) {
        Log.i(TAG, name + " " + params);
    }
}
