/*
 * Runs a foreground service with its own ongoing notification and, unless the configuration
 * selects the direct method or JxUni, launches one shared TunnelThread. The thread is kept in a
 * static field, so onStartCommand creates it only when none exists and onDestroy stops, interrupts
 * and clears it, letting a later start build a fresh one. A static flag reports whether the
 * service has handled a start command.
 */
package dev.dalvidor.nexttunnel.core;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import tunnel.TunnelThread;
import app.settings.ConfigStore;
import dev.dalvidor.nexttunnel.R;
import dev.dalvidor.nexttunnel.activity.MainActivity;

@SuppressLint({"ShowToast", "HandlerLeak"})
public class JxTunnelSpeedService extends Service {

    // Null when no tunnel has been launched or after onDestroy cleared it; shared by every start
    // command in the process.
    public static TunnelThread tunnelThread;

    public static boolean isRunning;
    private Notification.Builder notificationBuilder;

    private void stopNotification() {
        if ( notificationBuilder != null ) {
            notificationBuilder = null;
            stopForeground(true);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationBuilder = new Notification.Builder(this);
        // Uses a different suffix from JxTunnelService, so each service gets its own channel and
        // notification id.
        String id = getPackageName()+"_injxtor.notifications";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE);
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_MIN;
            NotificationChannel mChannel = new NotificationChannel(id, name, importance);
            mChannel.setDescription(description);
            notificationManager.createNotificationChannel(mChannel);
        }
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationBuilder.setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE));

        notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        notificationBuilder.setContentTitle("InJxTor Service");
        notificationBuilder.setContentText("[ "+getString(R.string.app_name)+" ] is Running");
        notificationBuilder.setOngoing(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(id);
        }
        startForeground(id.hashCode(), notificationBuilder.build());
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // In direct mode no tunnel thread is made; the service only holds the notification and
        // sets the flag.
        if( !ConfigStore.instance.isUseDirectMethod() ) {
            try {
                if (!ConfigStore.instance.isJxUni()) {
                    if (tunnelThread == null) {
                        // The field is set before this method returns, so a second start command
                        // sees it and onDestroy stops the thread even before it has started.
                        final TunnelThread thread = new TunnelThread();
                        tunnelThread = thread;
                        thread.keepRunning = true;
                        // start() is called from a separate plain thread, so whatever it does
                        // stays off the main thread that delivers onStartCommand.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                thread.start();
                            }
                        }).start();
                    }
                }
            } catch (Exception e) {}
        }
        // Set even when thread creation threw, since the catch above ignores the exception.
        isRunning = true;
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopNotification();

        // stopTunnel is called before interrupt, then the field is cleared so the next start
        // command creates a new thread instead of reusing this one.
        if( tunnelThread != null ) {
            try {
                tunnelThread.stopTunnel();
                tunnelThread.interrupt();
                tunnelThread = null;
            } catch (Exception ignored) {
            }
        }
        isRunning = false;
        // stopNotification above has usually already left the foreground; this call still runs
        // when the builder was already null.
        stopForeground(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
