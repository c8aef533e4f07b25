package app.control;

import openvpn.VpnEngine;

// A running VPN session: hands commands to the engine, and leaves the controller when stopped.
public class VpnSession {
    private final VpnController controller;
    private final VpnEngine engine;

    VpnSession(VpnController controller, VpnEngine engine) {
        this.controller = controller;
        this.engine = engine;
    }

    public void sendCommand(String command) {
        engine.command(command);
    }

    public void stop() {
        engine.stop();
        controller.ended(this);
    }

    boolean isRunning() {
        return engine.isRunning();
    }
}
