// Stand-in for Firebase Analytics (not served here): keeps logged events in memory and in logcat.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** Analytics entry point; nothing leaves the device. */
public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static final Map<Context, FirebaseAnalytics> INSTANCES = new WeakHashMap<>();

    private final List<Pair<String, Bundle>> events = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    /** One instance per application context. */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return INSTANCES.computeIfAbsent(app, c -> new FirebaseAnalytics());
    }

    /** Records the event (with a copy of its params) and writes it to logcat. */
    public void logEvent(String name, Bundle params) {
        // Names and parameters are not checked here, while Firebase drops events with invalid or
        // over-long names.
        synchronized (events) {
            events.add(new Pair<>(name, params == null ? null : new Bundle(params)));
        }
        Log.d(TAG, "logEvent " + name + (params == null ? "" : " " + params));
    }
}
