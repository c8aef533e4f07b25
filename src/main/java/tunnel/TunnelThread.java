package tunnel;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import app.settings.ConfigStore;
import codec.Codec;

/**
 * The local HTTP proxy that the OpenVPN config points at for the SSL and HTTP-TCP methods. For
 * each client it reads the client's request head, sends the stored payload to the remote proxy
 * instead (over TLS with the SNI host when SSL is chosen) and then relays bytes both ways.
 */
public class TunnelThread extends Thread {
    public volatile boolean keepRunning;
    private volatile ServerSocket server;

    @Override
    public void run() {
        try {
            server = new ServerSocket(localPort(), 50, InetAddress.getLoopbackAddress());
            while (keepRunning) {
                final Socket client = server.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(client);
                    }
                }).start();
            }
        } catch (IOException e) {
            if (keepRunning) Log.w("TunnelThread", "local proxy stopped: " + e);
        } finally {
            stopTunnel();
        }
    }

    public void stopTunnel() {
        keepRunning = false;
        close(server);
    }

    // The port that ConfigStore's OpenVPN config names for the local proxy.
    static int localPort() {
        ConfigStore store = ConfigStore.instance;
        if (!store.isJxXovpn3()) return store.getLocalPort();
        return Codec.decode(store.getPayload()).contains("split") ? 1965 : 1695;
    }

    private static Socket connectRemote() throws IOException {
        ConfigStore store = ConfigStore.instance;
        Socket socket = new Socket(store.getRemoteServer(), store.getSquidPort());
        if (!store.isUseSslTls()) return socket;
        SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                .createSocket(socket, store.getSniHostName(), store.getSquidPort(), true);
        ssl.startHandshake();
        return ssl;
    }

    private void serve(final Socket client) {
        Socket remote = null;
        try {
            InputStream in = client.getInputStream();
            // The client's own request ends at the first empty line; the payload stands in for it.
            int last = 0;
            for (int b; last != 0x0d0a0d0a && (b = in.read()) >= 0; ) last = (last << 8) | b;
            remote = connectRemote();
            OutputStream out = remote.getOutputStream();
            out.write(Codec.decode(ConfigStore.instance.getPayload()).getBytes());
            out.flush();
            final Socket target = remote;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    relay(client, target);
                }
            }).start();
            relay(remote, client);
        } catch (IOException e) {
            Log.w("TunnelThread", "connection ended: " + e);
        } finally {
            close(client);
            close(remote);
        }
    }

    // Copies from one socket to the other until either side closes, then closes both.
    private static void relay(Socket from, Socket to) {
        byte[] buffer = new byte[ConfigStore.instance.getBufferSize32768()];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
            // one side closed
        } finally {
            close(from);
            close(to);
        }
    }

    private static void close(java.io.Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (IOException ignored) {
        }
    }
}
