package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the analytics service's agent, which cannot be had here (README, "Stand-ins"): it
 * keeps the session state and writes the events to the log instead of sending them.
 */
public final class a {
    private static final String TAG = "Analytics";
    private static boolean sessionActive;

    private a() {
    }

    /** The app's version name, sent with the events. */
    public static void a(String versionName) {
        Log.i(TAG, "version " + versionName);
    }

    /** Starts the session with the builder's settings and tells the listener. */
    public static void a(b listener, boolean logEnabled, int logLevel, long continueSessionMillis,
            boolean captureUncaughtExceptions, boolean pulseEnabled, boolean performanceMetrics,
            boolean includeBackgroundSessions, Context context, String apiKey) {
        sessionActive = true;
        if (listener != null) {
            listener.a();
        }
    }

    /** Whether a session is running. */
    public static boolean a() {
        return sessionActive;
    }

    public static void a(String eventId, Map<String, String> parameters) {
        Log.i(TAG, eventId + " " + parameters);
    }

    /** A property of the whole session. */
    public static void a(String name, String value) {
        Log.i(TAG, name + "=" + value);
    }

    /** Ends the session. */
    public static void b() {
        sessionActive = false;
    }

    /** The agent's settings, read when the session starts. */
    public static final class a_2 {
        public static b a;
        public boolean b = true;
        public int c = Log.WARN;
        public long d = 10000;
        public boolean e = true;
        public boolean f = false;
        public boolean g = false;
        public boolean h = false;
    }
}
