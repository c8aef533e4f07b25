/*
 * Keeps the app in the foreground with an ongoing, minimum-importance notification that reopens
 * the launcher activity when tapped, and exposes a static flag other code reads to see whether the
 * service is active. onCreate creates the channel on API 26 and later, builds the notification and
 * enters the foreground before any start command arrives. onStartCommand only raises the flag, and
 * onDestroy removes the notification and lowers it. The notification title depends on a
 * ConfigStore setting.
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

import app.settings.ConfigStore;
import dev.dalvidor.nexttunnel.R;
import dev.dalvidor.nexttunnel.activity.MainActivity;

@SuppressLint({"ShowToast", "HandlerLeak"})
public class JxTunnelService extends Service {


    // Static so callers can check it without binding; true from the first start command until
    // onDestroy.
    public static boolean isRunning;
    private Notification.Builder notificationBuilder;

    // Nulling the builder makes repeated calls do nothing, so stopForeground runs once per builder
    // created in onCreate.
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
        // The channel id also gives the foreground notification id through its hashCode, so both
        // are derived from the package name.
        String id = getPackageName()+"_jxnotify.notifications";

        // Channels exist only from API 26; creating one again with the same id on each onCreate
        // does not add a second channel.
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
        // The title and server name are read once here, so later configuration changes show only
        // after the service is created again.
        if( ConfigStore.instance.isJxSocks5() )
            notificationBuilder.setContentTitle("Socks UDP Running");
        else
            notificationBuilder.setContentTitle("Selected Server");
        notificationBuilder.setContentText("[ "+ ConfigStore.instance.getMainServerName()+" ]");
        notificationBuilder.setOngoing(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId(id);
        }
        startForeground(id.hashCode(), notificationBuilder.build());
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        isRunning = true;   // update state
        // START_STICKY lets the system recreate the service after killing it; such a restart may
        // pass a null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopNotification();
        isRunning = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered, so bindService clients never get a connection.
        return null;
    }
}
