package dev.dalvidor.nexttunnel.core;

public final class ProxyDefaults {
    // Where SshTunnel.fetchConfig asks for the account config (through the helper's local SOCKS
    // proxy). The maker's account server is not part of this app: this points at this machine.
    public static String CONFIG_URL = "http://localhost/config";
}
