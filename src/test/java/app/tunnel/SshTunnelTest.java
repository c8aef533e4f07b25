/*
 * Exercises SshTunnel under Robolectric. It covers starting the helper process and collecting its
 * output, starting and stopping the VPN service with a TunnelConfig, a config fetch from a port
 * that refuses connections, and IPv4 address handling without DNS. setUp binds ConfigStore to the
 * test application before each test. installHelper is shared with Launcher.
 */
package app.tunnel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import app.control.TunnelConfig;
import app.format.LongFormatter;
import app.settings.ConfigStore;
import vpn.jx.main.tunnel.vpn.TunnelVpnService;

@RunWith(RobolectricTestRunner.class)
public class SshTunnelTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ConfigStore.instance.initPreferences(app);
    }

    /** Puts the stubs/ helper where SshTunnel looks for it: nativeLibraryDir, under its name. */
    public static void installHelper(Context context) throws IOException {
        File dir = Files.createTempDirectory("native").toFile();
        File helper = new File(dir, LongFormatter.format(8423952946855576531L));
        Files.copy(Paths.get("stubs/native/helper.sh"), helper.toPath(), StandardCopyOption.REPLACE_EXISTING);
        helper.setExecutable(true);
        // Changing nativeLibraryDir on the application's shared ApplicationInfo redirects where
        // SshTunnel looks for the helper for the rest of the run.
        context.getApplicationInfo().nativeLibraryDir = dir.getPath();
    }

    @Test
    public void runStartsTheHelperAndLogsItsLines() throws Exception {
        installHelper(app);
        // LongFormatter's stand-in hides the service name isNetworkConnected asks for: serve the
        // connectivity service under any name.
        Context context = new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                // Falls back to the connectivity service only when the lookup by the given name
                // returns null.
                Object service = super.getSystemService(name);
                return service != null ? service : super.getSystemService(CONNECTIVITY_SERVICE);
            }
        };
        SshTunnel tunnel = new SshTunnel(new Handler(Looper.getMainLooper()), context);
        tunnel.start();
        // join waits up to 30 seconds for the tunnel thread. The loop then polls the stored logs
        // up to 50 times, 100 ms apart, about five seconds, because the last helper line may be
        // logged after join returns.
        tunnel.join(30000);
        for (int i = 0; i < 50 && !ConfigStore.instance.getPayloadLogs().contains("helper: read"); i++)
            Thread.sleep(100);
        String logs = ConfigStore.instance.getPayloadLogs();
        assertTrue(logs, logs.contains("helper: started with 3 arguments"));
        assertTrue(logs, logs.contains("helper: read 1 lines from " + app.getFilesDir().getPath()));
    }

    @Test
    public void startVpnStartsTheServiceAndStopVpnEndsTheSession() throws Exception {
        SshTunnel tunnel = new SshTunnel(new Handler(Looper.getMainLooper()), app);
        tunnel.startVpn();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TunnelVpnService.class.getName(), started.getComponent().getClassName());
        Bundle extras = started.getExtras();
        // The extra's key is not named here, so the test takes the Bundle's first key and checks
        // only that its value is a TunnelConfig.
        assertTrue(extras.get(extras.keySet().iterator().next()) instanceof TunnelConfig);
        assertTrue(SshTunnel.isVpnActive());

        tunnel.stopVpn();
        assertFalse(SshTunnel.isVpnActive());
    }

    @Test
    public void fetchConfigFromARefusedSourceStartsNoVpn() {
        // The field is static, so this 1000 ms value is not reset after the test.
        SshTunnel.connectTimeoutMs = 1000;
        SshTunnel tunnel = new SshTunnel(new Handler(Looper.getMainLooper()), app);
        // Nothing listens on port 1 of localhost, so the connection is refused; fetchConfig must
        // then return null and start no service.
        assertNull(tunnel.fetchConfig("http://localhost:1/config", "user", "pass", "GET"));
        assertFalse(SshTunnel.isVpnActive());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void findsIpv4AddressesWithoutLookups() throws Exception {
        InetAddress literal = SshTunnel.resolveHost("192.168.1.200");
        assertArrayEquals(new byte[]{(byte) 192, (byte) 168, 1, (byte) 200}, literal.getAddress());
        // The literal comes back with its own text as the host name, showing no reverse lookup
        // took place.
        assertEquals("192.168.1.200", literal.getHostName());

        InetAddress v6 = InetAddress.getByName("::1");
        assertEquals(literal, SshTunnel.firstIpv4(new InetAddress[]{v6, literal}));
        // firstIpv4 skips IPv6 entries and returns null when the array holds no IPv4 address.
        assertNull(SshTunnel.firstIpv4(new InetAddress[]{v6}));
    }
}
