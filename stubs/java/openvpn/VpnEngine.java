package openvpn;

import android.util.Log;

/**
 * Stand-in for the OpenVPN engine that a VPN session drives; the engine itself is outside code
 * and is not part of this app. It keeps its running state and logs the commands handed to it.
 */
public class VpnEngine {
    private volatile boolean running;

    public void start() {
        running = true;
    }

    public void command(String command) {
        Log.i("VpnEngine", command);
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
