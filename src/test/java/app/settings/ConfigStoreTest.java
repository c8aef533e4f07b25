/*
 * Checks the shared ConfigStore singleton with preferences bound to the Robolectric application.
 * Before each test, setUp stores fixed addresses and ports. The tests then read back the OpenVPN
 * config built for each connection method and the log texts the tunnel stores.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConfigStoreTest {
    private final ConfigStore store = ConfigStore.instance;

    @Before
    public void setUp() {
        store.initPreferences(RuntimeEnvironment.getApplication());
        store.setRemoteServer("127.0.0.2");
        store.setSquidProxy("127.0.0.3:8080");
        store.setMainServer("127.0.0.4");
        store.setOvpnTcp("1194");
    }

    @Test
    public void buildsConfigForEachMethod() {
        store.setUseDirectMethod(true);
        store.setDirectHost("host.example");
        String direct = store.buildDefaultConfig();
        assertTrue(direct.startsWith("remote 127.0.0.2 1194 \nproto tcp\n"));
        assertTrue(direct.contains("http-proxy 127.0.0.2 8080\n"));
        assertTrue(direct.contains("http-proxy-option CUSTOM-HEADER Host host.example\n"));

        store.setUseDirectMethod(false);
        store.setUseHttpTcp(true);
        // The local proxy port follows TunnelThread.localPort. It is 1695 by default and 1965 once
        // the payload contains split. When JxXovpn3 is off, it is the stored local port, 1697
        // here.
        assertTrue(store.buildDefaultConfig().contains("http-proxy 127.0.0.1 1695\n"));
        store.setPayload("CONNECT [split] x");
        assertTrue(store.buildDefaultConfig().contains("http-proxy 127.0.0.1 1965\n"));
        store.setJxXovpn3(false);
        assertTrue(store.buildDefaultConfig().contains("http-proxy 127.0.0.1 1697\n"));

        store.setJxUni(true);
        String uni = store.buildDefaultConfig();
        assertTrue(uni.startsWith("remote 127.0.0.2 1194 \nhttp-proxy 127.0.0.1 1696\n"));
        assertTrue(uni.contains("route 127.0.0.4 255.255.255.255 net_gateway\n"));
    }

    @Test
    public void readsBackTheLogsTheTunnelWrites() {
        store.setPayloadLogs("first line\n");
        // Appending through the getter shows the setter replaces the whole text rather than adding
        // to it.
        store.setPayloadLogs(store.getPayloadLogs() + "second line\n");
        assertEquals("first line\nsecond line\n", store.getPayloadLogs());
        store.setSniLogs("proxy ready");
        assertEquals("proxy ready", store.getSniLogs());
    }
}
