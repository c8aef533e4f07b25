/*
 * Runs a native tunnel program as a child process, turns the lines it prints into app state, and
 * brings up the VPN service once a remote check succeeds. run() waits for a network, then
 * startProcess() resolves the server to IPv4, writes a state file and a config file, starts the
 * binary and blocks until it exits. A line listener reacts to markers in the output: it can start
 * network polling, start a MonitorThread, call fetchConfig() on a new thread or stop everything.
 * fetchConfig() goes through a SOCKS proxy and reads a JSON reply, then either stops the service
 * or calls startVpn(). The flags stopRequested, connecting and reconnecting are shared by the
 * tunnel thread, the pump threads, the monitor and interrupt()'s worker, and they keep
 * waitForNetwork() from running twice at once.
 */
package app.tunnel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;

import app.broadcast.LocalBroadcasts;
import app.config.AppConfig;
import app.control.ServerList;
import app.control.TunnelConfig;
import app.control.VpnController;
import app.control.VpnSession;
import app.format.LongFormatter;
import app.main.Analytics;
import app.monitor.ConnectionMonitor;
import app.service.ServiceUtils;
import app.settings.ConfigStore;
import app.util.StreamPumper;
import app.util.StringSplitter;

import dev.dalvidor.nexttunnel.R;
import dev.dalvidor.nexttunnel.core.ProxyDefaults;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import vpn.jx.main.tunnel.vpn.TunnelVpnService;

/**
 * Runs the native tunnel process, starts the VPN service and reconnects when the network returns.
 */
public class SshTunnel extends Thread {

    private Handler uiHandler;

    /**
     * These timeouts are static, so every instance shares them; fetchConfig uses the connect
     * timeout for both the probe socket and the HTTP request.
     */
    public static int connectTimeoutMs = 10000;
    public static int readTimeoutMs = 15000;

    /**
     * Holds the connection from the latest fetchConfig call; each call replaces it.
     */
    HttpURLConnection connection;


    private Context appContext;
    /**
     * Set by startProcess to the dotted IPv4 text of the server; startVpn resolves it again, and
     * that takes the literal path with no DNS lookup.
     */
    private String serverAddress;
    private String serverHost;
    private String sessionId;
    private String credentials;
    private String upload;
    private String download;
    private String tunnelMode;
    private String rw;
    private String protocolName;
    private String appList;
    private String logLevel;
    private String userName;
    private String hostName;
    private String serverEndpoint;
    private String workDirPath;

    /**
     * Set by startProcess and cleared to null by stopProcesses, so these refer only to the current
     * run of the native program.
     */
    private File binaryFile;
    private File stateFile;
    private File configFile;
    private Process process;
    private StreamPumper outputPumper;
    private StreamPumper errorPumper;
    private MonitorThread monitor;

    /**
     * Only interrupt()'s worker sets this, and nothing resets it, so an instance that has been
     * stopped cannot reconnect; run, waitForNetwork and MonitorThread all loop on it.
     */
    private volatile boolean stopRequested = false;

    /**
     * Replaced by fetchConfig with the reply body or an error text, and put in front of every
     * process output line that is logged.
     */
    private String lastStatus = LongFormatter.format(8423963933381919699L);

    /**
     * startVpn reads these options to build the TunnelConfig; this class sets only the defaults
     * shown.
     */
    boolean proxyEnabled = true;
    boolean customDnsEnabled = true;
    String dnsServer = LongFormatter.format(8423963929086952403L);
    boolean bypassLan = false;
    boolean allowIpv6 = false;
    boolean autoReconnect = false;

    String serverIp;

    /**
     * Read once in the constructor; the state and config files are created under this directory.
     */
    private String filesDirPath;

    /**
     * The constructor only stores references; nothing runs until start() calls run() on the new
     * thread.
     */
    public SshTunnel(Handler uiHandler, Context context) {

        appContext = context;
        this.uiHandler = uiHandler;
        filesDirPath = context.getFilesDir().getPath();
    }


    /**
     * Keeps the text before the first separator, then splits it into year, month and day; an input
     * with fewer than three parts or a non-numeric part throws, and the caller in fetchConfig
     * catches that.
     */
    private long daysUntil(String expirationEnd) {
        String parsedDate = expirationEnd.split(LongFormatter.format(8423951254638461907L))[0];
        String[] split = parsedDate.split(LongFormatter.format(8423951246048527315L));
        Calendar cal1 = Calendar.getInstance();
        // Calendar months start at zero, hence the minus one. Only the date fields are set, so
        // cal1 keeps the current time of day, and the difference counts days between the two
        // dates.
        cal1.set(Integer.valueOf(split[0]), Integer.valueOf(split[1]) - 1, Integer.valueOf(split[2]));
        Calendar cal2 = Calendar.getInstance();
        // Integer division by the milliseconds in a day truncates toward zero, so past dates give
        // zero or negative values.
        return (cal1.getTimeInMillis() - cal2.getTimeInMillis()) / (24 * 60 * 60 * 1000);
    }

    private String capitalize(String s) {
        // A null or empty input returns a fixed text and does not throw.
        if (s == null || s.length() == 0) {
            return LongFormatter.format(8423951284703232979L);
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            // Only the first character changes: "galaxy s" becomes "Galaxy s".
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Reads line by line and adds a fixed separator after each line, so the original line endings
     * are replaced. On an IOException the stack trace is printed and the text read so far is
     * returned.
     */
    private String readStream(InputStream is) {
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = in.readLine()) != null) {
                sb.append(line + LongFormatter.format(8423949639730758611L));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The given stream is closed in every case, so the caller must not reuse it.
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    // An IPv4 literal is used as is; anything else is resolved through DNS.
    public static InetAddress resolveHost(String host) throws UnknownHostException {
        InetAddress literal = parseIpv4(host);
        if (literal != null) return literal;
        // Anything that is not a bare IPv4 literal goes to a blocking lookup, which throws
        // UnknownHostException on failure; startVpn turns that into an IOException.
        return InetAddress.getByName(host);
    }

    /**
     * Returns the first IPv4 entry in array order, or null for an empty array or one holding only
     * IPv6 addresses.
     */
    public static Inet4Address firstIpv4(InetAddress[] addresses) {
        for (InetAddress addr : addresses) {
            if (addr instanceof Inet4Address) return (Inet4Address) addr;
        }
        return null;
    }

    /** Strict dotted-quad parsing — returns null for anything that is not a bare IPv4 literal. */
    private static InetAddress parseIpv4(String host) throws UnknownHostException {
        if (host == null) return null;
        String[] parts = StringSplitter.split(host, '.');
        // Requires exactly four dot-separated parts, so "1.2.3" and "1.2.3.4.5" return null and
        // are then resolved by DNS instead.
        if (parts == null || parts.length != 4) return null;
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Each part must have one to three digits; leading zeros are read as decimal, so "010"
            // gives 10.
            if (parts[i].length() == 0 || parts[i].length() > 3) return null;
            int value = 0;
            for (int j = 0; j < parts[i].length(); j++) {
                char c = parts[i].charAt(j);
                if (c < '0' || c > '9') return null;
                value = value * 10 + (c - '0');
            }
            // Three digits allow up to 999, so this check rejects parts such as "256".
            if (value > 255) return null;
            // The cast keeps the low eight bits, so 200 is stored as -56, which is the same bit
            // pattern the address needs.
            bytes[i] = (byte) value;
        }
        // getByAddress does no lookup; it keeps the given text as the host name.
        return InetAddress.getByAddress(host, bytes);
    }


    /**
     * A null active network means there is none. A network that is still connecting counts as
     * connected, so callers may go on before traffic can flow.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(LongFormatter.format(8423963555424797651L));
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public static boolean isVpnActive() {
        VpnController controller = VpnController.getInstance();
        // Counts the VPN as active when the controller reports it or when a session object still
        // exists.
        return controller.isActive() || controller.getSession() != null;
    }

    /**
     * Hashes the bytes of the input in the platform default charset and returns lowercase hex, or
     * null if the algorithm is unavailable.
     */
    public static final String digestHex(String input) {
        String output;
        try {
            MessageDigest md = MessageDigest.getInstance(LongFormatter.format(8423951280408265683L));
            md.update(input.getBytes());
            byte[] raw = md.digest();
            StringBuilder builder = new StringBuilder();
            for (byte b : raw) {
                // The mask turns a negative byte such as -1 into 255, so the result is "ff" and
                // not "ffffffff"; values below 16 give one digit and are padded below to two.
                String hex = Integer.toHexString(b & 0xff);
                while (hex.length() < 2) hex = LongFormatter.format(8423951263228396499L) + hex;
                builder.append(hex);
            }
            output = builder.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        return output;
    }

    /**
     * println adds a line separator after the content and replaces any existing file; the method
     * returns false only when an exception is thrown, for example when the file cannot be opened.
     */
    private boolean writeFile(File file, String content) {
        try {
            PrintWriter writer = new PrintWriter(file);
            writer.println(content);
            writer.flush();
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns the raw reply body, or null when the request fails before a body is read. If the
     * body is read but is not valid JSON, it is still returned, and the JSON steps below are
     * skipped.
     */
    public String fetchConfig(String fetchUrl, String user, String pass, String method) {


        String response = null;

        JSONObject json;
        String msg, expdate;
        Socket socket = null;

        try {

            URL url = new URL(fetchUrl);
            // The same SOCKS proxy is used for the probe socket and for the HTTP request.
            Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(LongFormatter.format(8423951237458592723L), 1698));

            try {

                // The probe opens a plain TCP connection to the proxy within the connect timeout,
                // sends one byte and closes. If the connection fails, an IOException ends the call
                // in the catch below before any HTTP request is made.
                socket = new Socket();
                socket.connect(proxy.address(), connectTimeoutMs);
                OutputStream out = socket.getOutputStream();
                out.write(10);
                out.flush();

            } finally {
                if (socket != null) socket.close();
            }

            // Passing the proxy to openConnection sends the request through the SOCKS proxy and
            // not directly.
            connection = (HttpURLConnection) url.openConnection(proxy);

            connection.setReadTimeout(readTimeoutMs);
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestMethod(method);

            // A form body is sent only when the method contains this token. The LinkedHashMap
            // keeps the two parameters in insertion order.
            if (method.contains(LongFormatter.format(8423951194508919763L))) {
                connection.setDoInput(true);
                connection.setDoOutput(true);

                LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

                params.put(LongFormatter.format(8423951173034083283L), user);
                params.put(LongFormatter.format(8423951151559246803L), pass);

                // Prepare the query string
                StringBuilder queryBuilder = new StringBuilder();

                // Iterate over the parameters
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (queryBuilder.length() != 0) {
                        queryBuilder.append('&');
                    }

                    queryBuilder.append(URLEncoder.encode(entry.getKey(), LongFormatter.format(8423951130084410323L)));
                    queryBuilder.append('=');
                    // Each key and value is URL-encoded, so "a b" becomes "a+b"; String.valueOf
                    // makes a null value the text "null".
                    queryBuilder.append(URLEncoder.encode(String.valueOf(entry.getValue()), LongFormatter.format(8423951104314606547L)));
                }

                // Convert the query string to a byte array
                byte[] queryBytes = queryBuilder.toString().getBytes(LongFormatter.format(8423951078544802771L));

                // Set the connection properties
                connection.setRequestProperty(LongFormatter.format(8423951052774998995L), LongFormatter.format(8423951018415260627L));
                connection.setRequestProperty(LongFormatter.format(8423950992645456851L), Integer.toString(queryBuilder.length()));
                connection.setUseCaches(false);

                // Send the request
                connection.connect();

                // The body is written after connect(); closing the stream finishes the request
                // body before the status is read.
                OutputStream out = connection.getOutputStream();
                out.write(queryBytes);
                out.flush();
                out.close();
            }

            // getResponseCode sends the request if it has not been sent yet, as with a bodyless
            // method, and blocks until the status arrives or the read timeout expires.
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream in = new BufferedInputStream(connection.getInputStream());
                response = readStream(in);
                lastStatus = response;

                // A JSONException is caught by the generic handler below; response is already set
                // at that point, so the body is returned but not acted on.
                json = new JSONObject(response);
            } else {
                // A non-200 status becomes an IOException so that the IOException handler records
                // it; response is still null here.
                throw new IOException(LongFormatter.format(8423950928220947411L) + responseCode);
            }

        } catch (MalformedURLException e) {
            // MalformedURLException and ProtocolException are subclasses of IOException, so their
            // handlers must come before the IOException one to be reached.
            lastStatus = LongFormatter.format(8423949940378469331L) + e.getMessage();
            return response;
        } catch (ProtocolException e) {
            lastStatus = LongFormatter.format(8423949837299254227L) + e.getMessage();
            return response;
        } catch (IOException e) {
            lastStatus = LongFormatter.format(8423949751399908307L) + e.getMessage();
            return response;
        } catch (Exception e) {
            lastStatus = LongFormatter.format(8423949691270366163L) + e.getMessage();
            return response;
        }


        try {

            // getString throws if a key is missing, and the empty catch below then returns the
            // body without changing any state.
            msg = json.getString(LongFormatter.format(8423950850911536083L));
            expdate = json.getString(LongFormatter.format(8423950795076961235L));

            // There are three outcomes: msg contains the token, which stops the tunnel; expdate
            // lacks its token, which records the days left and starts the VPN; otherwise the
            // tunnel stops.
            if (msg.contains(LongFormatter.format(8423950765012190163L))) {

                ConfigStore.instance.setSocksValidity(LongFormatter.format(8423950739242386387L));
                // interrupt() starts the teardown, and stopService is called here as well as
                // inside interrupt()'s worker.
                interrupt();
                ServiceUtils.stopService(appContext);
            } else {
                if (!expdate.contains(LongFormatter.format(8423950670522909651L))) {
                    ConfigStore.instance.setSniLogs(LongFormatter.format(8423950649048073171L));
                    // If daysUntil throws, the outer catch swallows the exception after the first
                    // log update has already been stored.
                    ConfigStore.instance.setSocksValidity(LongFormatter.format(8423950606098400211L) + daysUntil(expdate) + LongFormatter.format(8423950524494021587L));
                    ConnectionMonitor.log(LongFormatter.format(8423950477249381331L));
                    ConnectionMonitor.setState(LongFormatter.format(8423950163716768723L), appContext.getString(R.string.state_connected));
                    ConfigStore.instance.setSocksStat(LongFormatter.format(8423950120767095763L));
                    ConfigStore.instance.setSniLogs(LongFormatter.format(8423950077817422803L));

                    try {
                        // The connected state is set before this call, and an IOException from
                        // startVpn is swallowed, so that state is not rolled back.
                        startVpn();

                    } catch (IOException e) {
                    }
                } else {
                    ConfigStore.instance.setSocksValidity(LongFormatter.format(8423950009097946067L));
                    interrupt();
                    ServiceUtils.stopService(appContext);
                }
            }
        } catch (Exception e) {
        }

        return response;
    }


    /**
     * Updates the state and the logs at once, then does the slow teardown on a new thread, so a
     * caller such as a pump thread or the broadcast receiver returns without waiting; each call
     * starts a new worker.
     */
    @Override
    public void interrupt() {

        ConnectionMonitor.setState(LongFormatter.format(8423952586078323667L), appContext.getString(R.string.stopping_service_ssh));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Set first so that any loop checking it exits and waitForNetwork refuses to start
                // a new wait.
                stopRequested = true;
                ConnectionMonitor.log(LongFormatter.format(8423964349993747411L));

                stopVpn();
                stopProcesses();
                ServiceUtils.stopService(appContext);
                // Clearing these does not allow new waits, because stopRequested stays true.
                reconnecting = false;
                connecting = false;
            }
        }).start();

        ConfigStore.instance.setSniLogs(LongFormatter.format(8423952551718585299L));

        // Sets the interrupt flag on this thread, which ends a sleep in run() or waitForNetwork()
        // or a process.waitFor() running on it with an InterruptedException.
        super.interrupt();
    }


    public String deviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // If the model already starts with the manufacturer, ignoring case, only the model is
        // used: "acme" with "Acme X1" gives "Acme X1". Otherwise the capitalized manufacturer and
        // a fixed separator come before the model.
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + LongFormatter.format(8423951293293167571L) + model;
        }
    }

    public String[] getAllowedApps() {
        // An empty mode gives an empty array; otherwise the text is split by a separator, which
        // String.split reads as a regular expression.
        String mode = LongFormatter.format(8423949631140824019L);
        if (mode.isEmpty()) {
            return new String[0];
        } else {
            return mode.split(LongFormatter.format(8423949626845856723L));
        }
    }

    public interface Listener {
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Starts at most one process here: after it exits, the thread ends through the break.
     * Reconnects after that are handled by waitForNetwork on the thread that calls it.
     */
    @Override
    public void run() {

        int tries = 0;

        // waitForNetwork may start a process itself and returns only after that process exits,
        // after the wait gives up, or when it is already running elsewhere; the loop then checks
        // the network again.
        if (!isNetworkConnected(appContext)) waitForNetwork();

        while (!stopRequested) {
            try {

                if (isNetworkConnected(appContext)) {

                    // tries is above zero only after an exception or after a pass through the
                    // no-network branch, so the first attempt logs nothing here.
                    if (tries > 0) ConnectionMonitor.log(LongFormatter.format(8423963692863751123L) + appContext.getString(R.string.state_reconnecting) + LongFormatter.format(8423963654209045459L));

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException ignore) {
                        // An interrupt during the short pause ends the thread without starting a
                        // process.
                        return;
                    }

                    startProcess();
                    break;

                } else {

                    ConnectionMonitor.setState(LongFormatter.format(8423963864662442963L), appContext.getString(R.string.state_nonetwork));
                    ConnectionMonitor.setStateResource(R.string.state_nonetwork);
                    ConfigStore.instance.setSniLogs(LongFormatter.format(8423963817417802707L));
                    waitForNetwork();
                }

            } catch (Exception e) {

                // Any failure to start, including the IOException from startProcess, is recorded
                // and retried after 500 ms unless a stop was requested.
                ConfigStore.instance.setSocksStat(LongFormatter.format(8423963611259372499L));

                try {
                    Thread.sleep(500);
                } catch (InterruptedException ignore) {
                    break;
                }
            }

            tries++;
        }
    }

    /**
     * Both flags are volatile because several threads set and read them: the tunnel thread, the
     * pumps, the monitor and interrupt()'s worker.
     */
    private volatile boolean reconnecting = false;
    public volatile boolean connecting = false;

    /**
     * Tears down the VPN and the process, then polls until a network is back and starts the
     * process again. It runs on whichever thread calls it and blocks that thread for the life of
     * the new process.
     */
    public void waitForNetwork() {

        // Returns at once if a wait or reconnect is already in progress or a stop was requested.
        // The check and the set are one step, so two concurrent calls cannot both pass.
        synchronized (this) {
            if (reconnecting || stopRequested || connecting) return;
            connecting = true;
        }

        // The old VPN and process go first, so there is no old instance left when a new one
        // starts.
        stopVpn();
        stopProcesses();

        ConfigStore.instance.setSocksStat(LongFormatter.format(8423952457229304787L));
        ConnectionMonitor.setState(LongFormatter.format(8423952418574599123L), LongFormatter.format(8423952362740024275L));

        try {
            Thread.sleep(1000);
        } catch (InterruptedException ignore) {
            // Clearing connecting on interrupt keeps later calls from being locked out for good.
            connecting = false;
            return;
        }

        while (!stopRequested) {
            // The next poll waits 5 seconds when there is no network, or 3 seconds after a start
            // that failed.
            int delaySec = 5;

            if (isNetworkConnected(appContext)) {
                delaySec = 3;
                reconnecting = true;

                ConnectionMonitor.setState(LongFormatter.format(8423951864523817939L), LongFormatter.format(8423951808689243091L));

                ConfigStore.instance.setSocksStat(LongFormatter.format(8423951744264733651L));
                ConfigStore.instance.setSniLogs(LongFormatter.format(8423951688430158803L));
                ConnectionMonitor.log(LongFormatter.format(8423951606825780179L));

                try {
                    // Both flags are cleared before startProcess because it blocks until the
                    // process exits; if connecting stayed true, a network loss reported by the new
                    // process or monitor would return at once and go unhandled.
                    reconnecting = false;
                    connecting = false;
                    startProcess();
                    return;
                } catch (Exception e) {
                    ConfigStore.instance.setSocksStat(LongFormatter.format(8423951477976761299L));
                    ConnectionMonitor.log(LongFormatter.format(8423951422142186451L));
                    // After a failed start the loop goes on and retries after the shorter delay.
                    reconnecting = false;
                }
            } else {

                ConnectionMonitor.setState(LongFormatter.format(8423952298315514835L), LongFormatter.format(8423952251070874579L));
                ConnectionMonitor.log(LongFormatter.format(8423952156581594067L));
                ConfigStore.instance.setSocksStat(LongFormatter.format(8423952062092313555L));
                ConfigStore.instance.setSniLogs(LongFormatter.format(8423951976192967635L));
            }

            try {
                Thread.sleep(delaySec * 1000);
            } catch (InterruptedException ignore) {
                connecting = false;
                return;
            }
        }

        // Reached only when a stop was requested; releasing the flag lets the state stay
        // consistent.
        connecting = false;
    }

    /**
     * Builds the config from fixed values, with ConfigStore values where a fixed one is empty,
     * writes the files, starts the binary and blocks until it exits.
     */
    protected void startProcess() throws IOException, InterruptedException {

        stateFile = new File(filesDirPath, LongFormatter.format(8423963499590222803L));

        serverHost = LongFormatter.format(8423963400805974995L);

        // When the fixed value is empty, the main server from ConfigStore is used; upload,
        // download, rw, appList and logLevel follow the same pattern.
        if (serverHost.isEmpty()) {
            serverHost = ConfigStore.instance.getMainServer();
        }

        // Only an IPv4 address of the server is used
        InetAddress[] resolved = new InetAddress[0];
        try {
            // A lookup failure leaves the array empty. firstIpv4 then returns null, and the
            // NullPointerException below is caught.
            resolved = InetAddress.getAllByName(serverHost);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        try {
            serverAddress = firstIpv4(resolved).getHostAddress();
        } catch (Exception e) {
            e.printStackTrace();
            // Only exceptions whose text contains this token stop the tunnel; any failure ends
            // this start, so the process never runs with a missing or stale server address.
            if (String.valueOf(e).contains(LongFormatter.format(8423963396511007699L))) {

                ConnectionMonitor.log(LongFormatter.format(8423963280546890707L));
                interrupt();
            }
            // Callers always see an IOException: run() retries after 500 ms and waitForNetwork
            // after 3 seconds, unless interrupt() has set stopRequested.
            throw new IOException(e);
        }

        serverEndpoint = serverAddress + LongFormatter.format(8423963018553885651L);

        sessionId = LongFormatter.format(8423962962719310803L);

        credentials = ConfigStore.instance.getSocksUser() + LongFormatter.format(8423962941244474323L) + ConfigStore.instance.getSocksPass();
        // The session id is used only when the joined user, separator and password text is empty.
        if (credentials.isEmpty()) credentials = sessionId;

        upload = LongFormatter.format(8423962932654539731L);

        if (upload.isEmpty()) {
            upload = ConfigStore.instance.getUploadx();
        }

        download = LongFormatter.format(8423962928359572435L);
        if (download.isEmpty()) download = ConfigStore.instance.getDownl();
        tunnelMode = LongFormatter.format(8423962924064605139L);
        rw = LongFormatter.format(8423962915474670547L);

        if (rw.isEmpty()) {
            rw = ConfigStore.instance.getRw();
        }

        protocolName = LongFormatter.format(8423962911179703251L);
        appList = LongFormatter.format(8423962855345128403L);

        if (appList.isEmpty()) {
            appList = LongFormatter.format(8423962851050161107L);
        }

        String rawLogLevel = LongFormatter.format(8423962833870291923L);
        logLevel = rawLogLevel;

        if (logLevel.isEmpty()) {
            logLevel = LongFormatter.format(8423962829575324627L);
        }

        userName = LongFormatter.format(8423962816690422739L);

        hostName = LongFormatter.format(8423962752265913299L);

        workDirPath = filesDirPath + LongFormatter.format(8423962687841403859L);

        String configFormat = LongFormatter.format(8423962636301796307L);
        // The arguments are positional and must match configFormat's placeholders in this order.
        // rawLogLevel is passed as read, and logLevel is passed with the default
        // applied.
        String config = String.format(configFormat, serverEndpoint, sessionId, credentials, upload, download, tunnelMode, userName, hostName, rawLogLevel, rw, protocolName, appList, logLevel);

        configFile = new File(filesDirPath, LongFormatter.format(8423960136630830035L));
        // The && skips writing the config when the state file fails, and a failure of either one
        // stops the tunnel without throwing, so run() ends through its break.
        boolean state = writeFile(stateFile, LongFormatter.format(8423960097976124371L));
        boolean written = state && writeFile(configFile, config);

        if (!written) {

            interrupt();
            return;
        }

        // The platform unpacks the app's packaged native libraries into nativeLibraryDir, which is
        // why the binary is looked up there.
        binaryFile = new File(appContext.getApplicationInfo().nativeLibraryDir, LongFormatter.format(8423952946855576531L));

        // Called once for each output line, on the pump thread that read it.
        StreamPumper.LineListener pump = new StreamPumper.LineListener() {
            @Override
            public void onLine(String line) {

                Analytics.record(line);

                ConfigStore.instance.setPayloadLogs(ConfigStore.instance.getPayloadLogs() + LongFormatter.format(8423965196102304723L) +
                        lastStatus + LongFormatter.format(8423965187512370131L)
                        + line + LongFormatter.format(8423965140267729875L));


                // On this marker, waitForNetwork runs on the pump thread itself, which stays
                // inside it until it gives up or the process it starts exits.
                if (line.contains(LongFormatter.format(8423965127382827987L))) waitForNetwork();


                if (line.contains(LongFormatter.format(8423965088728122323L))) {

                    // Each matching line starts another monitor, and the field keeps the latest
                    // one, which is the one stopProcesses interrupts.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            monitor = new MonitorThread(LongFormatter.format(8423965513929884627L));
                            monitor.begin();
                        }
                    }).start();
                }


                if (line.contains(LongFormatter.format(8423965024303612883L))) {

                    // fetchConfig runs on its own thread so that network I/O does not hold up
                    // reading the process output. The account, device id and device name go in the
                    // URL, so the user and password arguments are null.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            fetchConfig(AppConfig.wrap(ProxyDefaults.CONFIG_URL) + LongFormatter.format(8423965423735571411L) + ConfigStore.instance.getSocksUser() + LongFormatter.format(8423965376490931155L) + ConfigStore.instance.getSocksPass() + LongFormatter.format(8423965329246290899L) + SshTunnel.getDeviceId() + LongFormatter.format(8423965277706683347L) + deviceName(), null, null, LongFormatter.format(8423965213282173907L));
                        }
                    }).start();
                }

                // On this marker the validity is recorded and the whole tunnel and service are
                // stopped.
                if (line.contains(LongFormatter.format(8423964989943874515L))) {

                    Analytics.record(LongFormatter.format(8423964942699234259L));
                    ConfigStore.instance.setSocksValidity(LongFormatter.format(8423964418713224147L));

                    interrupt();
                    ServiceUtils.stopService(appContext);
                }
            }
        };

        // redirectErrorStream merges the program's error output into its standard output.
        process = new ProcessBuilder()
                .command(
                        binaryFile.getAbsolutePath(),
                        LongFormatter.format(8423952869546165203L),
                        LongFormatter.format(8423952839481394131L),
                        configFile.getAbsolutePath())
                .redirectErrorStream(true)
                .start();

        outputPumper = new StreamPumper(process.getInputStream(), pump);
        // With the streams merged, the error stream yields nothing, so every line arrives through
        // outputPumper.
        errorPumper = new StreamPumper(process.getErrorStream(), pump);
        outputPumper.start();
        errorPumper.start();
        // Blocks the calling thread until the native program exits, or throws InterruptedException
        // if this thread is interrupted.
        process.waitFor();
    }


    /**
     * Registers the state receiver, resolves the server and either sends a command to an existing
     * VPN session or starts TunnelVpnService with a new TunnelConfig.
     */
    protected void startVpn() throws IOException {

        ConnectionMonitor.log(LongFormatter.format(8423949618255922131L));

        final IntentFilter filter = new IntentFilter(LongFormatter.format(8423949515176707027L));
        filter.addAction(LongFormatter.format(8423949390622655443L));
        // Registered on every call; stopVpn is where it is unregistered.
        LocalBroadcasts.getInstance(appContext).register(stateReceiver, filter);

        final String title = String.format(LongFormatter.format(8423949287543440339L), LongFormatter.format(8423949231708865491L));

        // dns is null when custom DNS is off, and that also affects a TunnelConfig flag below.
        final String dns = customDnsEnabled ? dnsServer : null;
        final String[] allowed = getAllowedApps();
        final String ip;

        try {
            final InetAddress ipAddr = resolveHost(serverAddress);
            ip = ipAddr.getHostAddress();
            serverIp = ip;
        } catch (UnknownHostException e) {
            throw new IOException(appContext.getString(R.string.error_server_ip_invalid));
        }

        final String[] server = {ip};

        // With the proxy on, two fixed resolvers are used; otherwise the first entry from
        // ServerList is used.
        final String[] dnses = proxyEnabled ?
                new String[]{LongFormatter.format(8423949210234029011L), LongFormatter.format(8423949175874290643L)} :
                new String[]{ServerList.getServers(appContext).get(0)};

        // When a session already exists, only a command is sent and no second service is started.
        if (isVpnActive()) {

            ConfigStore.instance.setSniLogs(LongFormatter.format(8423949141514552275L));

            VpnSession session = VpnController.getInstance().getSession();
            if (session != null) session.sendCommand(title);
            return;
        }

        final Intent intent = new Intent(appContext, TunnelVpnService.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The fourth argument is true when exactly one of proxyEnabled and a set dns holds: proxy
        // on and custom DNS off gives true, and both on gives false.
        final TunnelConfig config = new TunnelConfig(title, proxyEnabled, dnses,
                (proxyEnabled && dns == null) || (!proxyEnabled && dns != null),
                dns, server, bypassLan, allowIpv6, allowed, autoReconnect);

        intent.putExtra(LongFormatter.format(8423949038435337171L), config);

        // startService returns null when the service cannot be found, and the failure is then
        // reported as an IOException.
        if (appContext.startService(intent) == null) {
            ConnectionMonitor.log(LongFormatter.format(8423948986895729619L));
            throw new IOException(LongFormatter.format(8423948836571874259L));
        }

        VpnController.getInstance().start();

    }


    /**
     * Stops the monitor, both pumps and the process, then deletes the config file; the state file
     * is kept. Each field is set to null, so a repeated call only updates the status again.
     */
    public void stopProcesses() {

        ConfigStore.instance.setSniLogs(LongFormatter.format(8423952800826688467L));

        if (monitor != null) {
            monitor.interrupt();
            monitor = null;
        }

        if (outputPumper != null) {
            outputPumper.interrupt();
            outputPumper = null;
        }

        if (errorPumper != null) {
            errorPumper.interrupt();
            errorPumper = null;
        }

        if (process != null) {
            // destroy() ends the native program, which makes a blocked process.waitFor() return on
            // the thread that started it.
            process.destroy();
            process = null;
        }

        if (configFile != null && configFile.exists()) configFile.delete();

        ConfigStore.instance.setSocksStat(LongFormatter.format(8423952697747473363L));
        ConnectionMonitor.setState(LongFormatter.format(8423952641912898515L), appContext.getString(R.string.state_disconnected));
    }


    /**
     * Unregisters the receiver first, so it goes even when the VPN has already ended on its own.
     */
    protected synchronized void stopVpn() {

        LocalBroadcasts.getInstance(appContext).unregister(stateReceiver);
        // The session is stopped only when the controller still reports a VPN.
        if (!isVpnActive()) return;

        VpnSession session = VpnController.getInstance().getSession();
        if (session != null) session.stop();
    }


    /**
     * Both actions it handles can lead to interrupt(); onReceive is synchronized on the receiver
     * object, so two broadcasts are handled one after the other.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (LongFormatter.format(8423964276979303379L).equals(action)) {

                // A missing extra counts as running, so only an explicit false stops the tunnel.
                final boolean running = intent.getBooleanExtra(LongFormatter.format(8423964173900088275L), true);

                if (!running) {

                    interrupt();
                } else {

                    isNetworkConnected(context);
                }

            } else if (LongFormatter.format(8423964057935971283L).equals(action)) {

                interrupt();
            }
        }
    };


    /**
     * Watches the network while the tunnel is up and hands over to waitForNetwork when it is lost.
     */
    class MonitorThread extends Thread {
        MonitorThread(String name) {
            super(name);
        }

        void begin() {
            // setDaemon must be called before start(), otherwise it throws
            // IllegalThreadStateException; as a daemon the monitor does not keep the process
            // alive.
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            // Checks every 5 seconds; an interrupt from stopProcesses ends the sleep and the
            // thread.
            while (!stopRequested && !isInterrupted()) {
                try {
                    Thread.sleep(5 * 1000);
                } catch (InterruptedException ignore) {
                    return;
                }
                if (!isNetworkConnected(appContext)) {
                    // On a lost network this thread hands over to waitForNetwork and then ends
                    // instead of polling on.
                    waitForNetwork();
                    return;
                }
            }
        }
    }

    public static String getDeviceId() {
        // Joins SERIAL, six length-mod-5 digits and HARDWARE as text, so a BOARD name of length 7
        // adds "2"; the result is then hashed.
        String deviceFields = Build.SERIAL +
                Build.BOARD.length() % 5 + Build.BRAND.length() % 5 + Build.DEVICE.length() % 5 +
                Build.MANUFACTURER.length() % 5 + Build.MODEL.length() % 5 + Build.PRODUCT.length() % 5 +
                Build.HARDWARE;
        // The hex digest is upper-cased with the default locale.
        return digestHex(deviceFields).toUpperCase(Locale.getDefault());
    }


}
