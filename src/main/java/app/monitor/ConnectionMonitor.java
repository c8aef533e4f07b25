/*
 * Holds the tunnel's displayed state text and an ever-growing list of log lines in static fields,
 * with every access synchronized on the class. Each line also goes to the Android log.
 */
package app.monitor;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

// The tunnel's current state and its log lines, as the screen shows them.
public final class ConnectionMonitor {
    private static final List<String> lines = new ArrayList<String>();
    private static String stateText = "";
    private static int stateResource;

    public static synchronized void log(String line) {
        Log.i("ConnectionMonitor", line);
        lines.add(line);
    }

    public static synchronized void setState(String newState, String text) {
        stateText = text;
    }

    public static synchronized void setStateResource(int resId) {
        stateResource = resId;
    }


    public static synchronized String getStateText() {
        return stateText;
    }

    public static synchronized List<String> getLines() {
        // Returns a copy, so callers can iterate it while other threads keep logging.
        return new ArrayList<String>(lines);
    }
}
