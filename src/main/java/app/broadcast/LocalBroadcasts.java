package app.broadcast;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * Registers receivers for the app's own state broadcasts; receivers are not exported, so only
 * broadcasts that this app sends reach them.
 */
public final class LocalBroadcasts {
    @SuppressLint("StaticFieldLeak")
    private static LocalBroadcasts instance;
    private final Context appContext;

    private LocalBroadcasts(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized LocalBroadcasts getInstance(Context context) {
        if (instance == null || instance.appContext != context.getApplicationContext())
            instance = new LocalBroadcasts(context);
        return instance;
    }

    public void register(BroadcastReceiver receiver, IntentFilter filter) {
        appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public void unregister(BroadcastReceiver receiver) {
        try {
            appContext.unregisterReceiver(receiver);
        } catch (IllegalArgumentException notRegistered) {
            // stopVpn may run for a receiver that startVpn never registered
        }
    }
}
