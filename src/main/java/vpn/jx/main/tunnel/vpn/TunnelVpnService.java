/*
 * Takes a TunnelConfig from the start Intent and builds the VPN interface from it with
 * VpnService.Builder, keeping the resulting descriptor until the service is destroyed. When the
 * system revokes the VPN, it stops the controller's current session and then the service. Starts
 * are not sticky, so the system does not recreate the service with a null Intent after killing it.
 */
package vpn.jx.main.tunnel.vpn;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

import app.control.TunnelConfig;
import app.control.VpnController;
import app.control.VpnSession;
import app.format.LongFormatter;

// The app's VpnService: sets up the VPN interface from the TunnelConfig that SshTunnel sends.
public class TunnelVpnService extends android.net.VpnService {
    // The extra's name as SshTunnel.startVpn writes it.
    static final String EXTRA_CONFIG = LongFormatter.format(8423949038435337171L);

    private ParcelFileDescriptor vpnInterface;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null Intent, or one without the extra, yields null, and then nothing is set up.
        TunnelConfig config = intent == null ? null : (TunnelConfig) intent.getSerializableExtra(EXTRA_CONFIG);
        if (config != null) establish(config);
        return START_NOT_STICKY;
    }

    private void establish(TunnelConfig config) {
        Builder builder = new Builder().setSession(config.title).addAddress("10.8.0.2", 32).addRoute("0.0.0.0", 0);
        if (config.allowIpv6) builder.addAddress("fd00::2", 128).addRoute("::", 0);
        if (config.useDnsServers)
            for (String dns : config.dnsServers) add(builder, dns, true);
        if (config.customDns != null) add(builder, config.customDns, true);
        for (String app : config.allowedApps) add(builder, app, false);
        // allowBypass lets apps choose networks other than the VPN.
        if (config.bypassLan) builder.allowBypass();
        try {
            // Builder.establish returns null if the app is not prepared for VPN use, so
            // vpnInterface can stay null here.
            vpnInterface = builder.establish();
        } catch (RuntimeException e) {
            Log.w("TunnelVpnService", "VPN interface not established: " + e);
        }
    }

    // A DNS server or app that the system does not take is left out.
    private static void add(Builder builder, String value, boolean dns) {
        try {
            if (dns) builder.addDnsServer(value);
            else builder.addAllowedApplication(value);
        } catch (IllegalArgumentException | PackageManager.NameNotFoundException e) {
            Log.w("TunnelVpnService", "left out: " + value);
        }
    }

    @Override
    public void onRevoke() {
        VpnSession session = VpnController.getInstance().getSession();
        if (session != null) session.stop();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (vpnInterface != null) {
            try {
                vpnInterface.close();
            } catch (IOException ignored) {
            }
            vpnInterface = null;
        }
    }
}
