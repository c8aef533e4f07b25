package app.control;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public final class ServerList {
    // The DNS servers of the active network, in the order the system gives them.
    public static List<String> getServers(Context context) {
        List<String> servers = new ArrayList<String>();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties lp = cm.getLinkProperties(cm.getActiveNetwork());
        if (lp != null)
            for (InetAddress dns : lp.getDnsServers()) servers.add(dns.getHostAddress());
        return servers;
    }
}
