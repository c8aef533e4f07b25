/*
 * Keeps at most one VpnSession at a time behind a synchronized singleton. start() creates and
 * starts an engine only when no session is held. A session clears itself through ended() when it
 * is stopped.
 */
package app.control;

import openvpn.VpnEngine;

// Holds the one VPN session of the app; start() opens it on the VPN engine.
public final class VpnController {
    private static final VpnController instance = new VpnController();
    private VpnSession session;

    public static VpnController getInstance() {
        return instance;
    }

    public synchronized void start() {
        if (session != null) return;
        VpnEngine engine = new VpnEngine();
        engine.start();
        session = new VpnSession(this, engine);
    }

    public synchronized boolean isActive() {
        return session != null && session.isRunning();
    }

    public synchronized VpnSession getSession() {
        return session;
    }

    synchronized void ended(VpnSession ended) {
        // The identity check stops an older session from clearing a newer one.
        if (session == ended) session = null;
    }
}
