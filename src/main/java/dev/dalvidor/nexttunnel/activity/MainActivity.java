/*
 * Drives the app's visible side. onCreate loads preferences and app info, starts the two tunnel
 * services and the SshTunnel thread, and begins a once-a-second refresh. That refresh rebuilds the
 * screen text from ConnectionMonitor and ConfigStore on the main thread. onDestroy removes the
 * refresh and interrupts the tunnel.
 */
package dev.dalvidor.nexttunnel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import app.monitor.ConnectionMonitor;
import app.settings.AppInfo;
import app.settings.ConfigStore;
import app.tunnel.SshTunnel;
import dev.dalvidor.nexttunnel.R;
import dev.dalvidor.nexttunnel.core.JxTunnelService;
import dev.dalvidor.nexttunnel.core.JxTunnelSpeedService;

// Starts the services and the tunnel, and shows the tunnel's state and logs.
public class MainActivity extends Activity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView screen;
    private SshTunnel tunnel;

    /**
     * Reposts itself every 1000 ms on the main looper, so it keeps running until onDestroy removes
     * it.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            screen.setText(getScreenText());
            handler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before anything that reads ConfigStore or AppInfo, including the first refresh
        // below.
        ConfigStore.instance.initPreferences(this);
        AppInfo.init(this);
        screen = new TextView(this);
        setContentView(screen);

        startService(new Intent(this, JxTunnelService.class));
        startService(new Intent(this, JxTunnelSpeedService.class));
        tunnel = new SshTunnel(handler, this);
        tunnel.start();
        // Runs the first refresh at once; that call also schedules the next one.
        refresh.run();
    }

    public String getScreenText() {
        ConfigStore store = ConfigStore.instance;
        StringBuilder text = new StringBuilder(getString(R.string.app_name)).append(' ')
                .append(AppInfo.getVersionString()).append('\n')
                .append(ConnectionMonitor.getStateText()).append('\n')
                .append(store.getSocksStat()).append('\n')
                .append(store.getSocksValidity()).append('\n')
                .append(store.getSniLogs()).append('\n')
                .append(store.getPayloadLogs());
        for (String line : ConnectionMonitor.getLines()) text.append('\n').append(line);
        return text.toString();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(refresh);
        // interrupt only asks the SshTunnel thread to stop; onDestroy does not wait for it to
        // finish.
        tunnel.interrupt();
        super.onDestroy();
    }
}
