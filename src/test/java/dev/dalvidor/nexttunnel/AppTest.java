/*
 * Drives the app's services, activity and spinner helper under Robolectric against the shared
 * ConfigStore, whose preferences setUp binds to the test application. The speed-service test runs
 * a real loopback round trip. A local ServerSocket plays the remote proxy, and the client reaches
 * the local proxy on the stored local port. The test checks that the stored payload replaces the
 * client's request and that the reply flows back.
 */
package dev.dalvidor.nexttunnel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import app.settings.ConfigStore;
import app.settings.SpinnerHelper;
import dev.dalvidor.nexttunnel.activity.MainActivity;
import dev.dalvidor.nexttunnel.core.JxTunnelService;
import dev.dalvidor.nexttunnel.core.JxTunnelSpeedService;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private Application app;
    private final ConfigStore store = ConfigStore.instance;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        store.initPreferences(app);
    }

    @Test
    public void tunnelServiceShowsItsNotification() {
        store.setMainServerName("Main One");
        JxTunnelService service = Robolectric.buildService(JxTunnelService.class).create().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Selected Server", notification.extras.getString(Notification.EXTRA_TITLE));
        // The notification text wraps the stored main server name in square brackets.
        assertEquals("[ Main One ]", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void speedServiceRunsTheLocalProxyUnlessDirect() throws Exception {
        try (ServerSocket remote = new ServerSocket(0)) {
            store.setRemoteServer("127.0.0.1");
            // Port 0 lets the system pick a free port. The squid setting carries that port after
            // the colon and the remote server is loopback, so the proxy's outgoing connection
            // lands on this socket.
            store.setSquidProxy("127.0.0.1:" + remote.getLocalPort());
            store.setPayload("GET / HTTP/1.1\r\n\r\n");
            // With JxXovpn3 off, the local proxy listens on the stored local port rather than 1695
            // or 1965, and the client below connects there.
            store.setJxXovpn3(false);
            ServiceController<JxTunnelSpeedService> controller =
                    Robolectric.buildService(JxTunnelSpeedService.class).create().startCommand(0, 1);

            Socket client = null;
            // The proxy starts on its own thread, so connecting is retried up to 50 times, 100 ms
            // apart.
            for (int i = 0; i < 50 && client == null; i++) {
                try {
                    client = new Socket("127.0.0.1", store.getLocalPort());
                } catch (java.io.IOException notYet) {
                    Thread.sleep(100);
                }
            }
            assertNotNull(client);
            client.getOutputStream().write("CONNECT server:443 HTTP/1.1\r\n\r\n".getBytes());
            Socket proxied = remote.accept();
            // 18 bytes is exactly the payload's length. The client sent a CONNECT line instead,
            // and the proxy discards the client's head up to the blank line and writes the payload
            // in its place.
            assertEquals("GET / HTTP/1.1\r\n\r\n", read(proxied.getInputStream(), 18));
            proxied.getOutputStream().write("HTTP/1.1 200 OK\r\n\r\n".getBytes());
            // 19 bytes is the length of the reply written by the fake remote, relayed back
            // unchanged.
            assertEquals("HTTP/1.1 200 OK\r\n\r\n", read(client.getInputStream(), 19));
            client.close();
            controller.destroy();
            // Destroying the service is expected to clear the static tunnelThread field.
            assertNull(JxTunnelSpeedService.tunnelThread);
        }

        store.setUseDirectMethod(true);
        ServiceController<JxTunnelSpeedService> direct =
                Robolectric.buildService(JxTunnelSpeedService.class).create().startCommand(0, 1);
        // In direct mode no local proxy is expected; the 300 ms pause gives any thread time to be
        // set before the null check.
        Thread.sleep(300);
        assertNull(JxTunnelSpeedService.tunnelThread);
        direct.destroy();
    }

    private static String read(InputStream in, int length) throws java.io.IOException {
        byte[] data = new byte[length];
        // read may return fewer bytes than asked, so this loops until length bytes have arrived.
        for (int n = 0; n < length; ) n += in.read(data, n, length - n);
        return new String(data);
    }

    @Test
    public void mainActivityStartsTheServicesAndShowsTheVersion() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(JxTunnelService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(JxTunnelSpeedService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The first screen line is the app name, a space, and the version string from AppInfo.
        assertTrue(controller.get().getScreenText().startsWith("NextTunnel 1.0 Build 1\n"));
        controller.destroy();
    }

    @Test
    public void spinnerHelperFillsSelectsAndReads() {
        Spinner spinner = new Spinner(app);
        // Called before any items exist; the test only needs this call not to throw.
        SpinnerHelper.selectItem(spinner, "SSL");
        String[] items = {"TCP", "UDP", "SSL"};
        SpinnerHelper.setItems(app, spinner, items);
        SpinnerHelper.selectItem(spinner, "SSL");
        assertEquals("SSL", SpinnerHelper.getSelectedString(spinner));
        assertArrayEquals(items, SpinnerHelper.getItems(spinner));
        assertEquals("UDP", SpinnerHelper.getItemAt(spinner, 1));
    }
}
