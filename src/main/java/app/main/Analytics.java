package app.main;

import android.util.Log;

/**
 * Stand-in for the analytics service the tunnel reports its events to: no such service is part
 * of this app, so each event only goes to the log.
 */
public final class Analytics {
    public static void record(String event) {
        Log.i("Analytics", event);
    }
}
