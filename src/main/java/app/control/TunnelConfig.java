/*
 * Bundles the settings for one VPN setup into a single value whose fields are set once by the
 * constructor, in parameter order. Being Serializable lets it travel inside an Intent. The arrays
 * are stored exactly as passed, without being copied.
 */
package app.control;

import java.io.Serializable;

// What TunnelVpnService needs to set up the VPN interface; travels as an Intent extra.
public class TunnelConfig implements Serializable {
    public final String title;
    public final boolean proxyEnabled;
    /**
     * TunnelVpnService reads these only when useDnsServers is true.
     */
    public final String[] dnsServers;
    public final boolean useDnsServers;
    public final String customDns;
    public final String[] servers;
    public final boolean bypassLan;
    public final boolean allowIpv6;
    /**
     * TunnelVpnService iterates this on every setup, so it is expected to be non-null; an empty
     * array adds no apps.
     */
    public final String[] allowedApps;
    public final boolean autoReconnect;

    public TunnelConfig(String title, boolean proxyEnabled, String[] dnsServers, boolean useDnsServers,
                        String customDns, String[] servers, boolean bypassLan, boolean allowIpv6,
                        String[] allowedApps, boolean autoReconnect) {
        this.title = title;
        this.proxyEnabled = proxyEnabled;
        this.dnsServers = dnsServers;
        this.useDnsServers = useDnsServers;
        this.customDns = customDns;
        this.servers = servers;
        this.bypassLan = bypassLan;
        this.allowIpv6 = allowIpv6;
        this.allowedApps = allowedApps;
        this.autoReconnect = autoReconnect;
    }
}
