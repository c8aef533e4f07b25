package app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import codec.CertCodec;
import codec.Codec;
import tokens.TokenUtil;

public class ConfigStore {
    private Context appContext;
    private SharedPreferences prefs;

    public static int STATUS_IDLE = 0;
    public static int STATUS_ACTIVE = 0;

    public static int INTERVAL_70_MIN = 4200;
    public static int INTERVAL_2_HOURS = 7200;
    public static int INTERVAL_3_HOURS = 10800;
    public static int INTERVAL_6_HOURS = 21600;
    public static int INTERVAL_12_HOURS = 43200;
    public static int INTERVAL_1_DAY = 86400;

    // Builds the OpenVPN options for the connection method selected in the preferences.
    private final StringBuffer buildConfigBody(String mainServer , int port) {
        StringBuffer result = new StringBuffer();

        if (isUseUdpMethod()) {
            result.append("proto udp\n");
            result.append("client\n");
            result.append("dev tun\n");
            result.append("cipher none\n");
            result.append("auth none\n");
            result.append("auth-user-pass\n");
            result.append("ping-timer-rem\n");
            result.append("redirect-gateway def1\n");
            result.append("setenv CLIENT_CERT 0\n");
            result.append("verb 3\n");
        } else if (isUseDirectMethod()) {
            result.append("proto tcp\n");
            result.append("client\n");
            result.append("dev tun\n");
            result.append("cipher none\n");
            result.append("auth none\n");
            result.append("auth-user-pass\n");
            result.append("ping-timer-rem\n");
            result.append("redirect-gateway def1\n");
            result.append("setenv CLIENT_CERT 0\n");
            result.append("verb 4\n");
            result.append(getOvpnAdd() + "\n");
            result.append("http-proxy " + getRemoteServer() + " " + getSquidPort() + "\n");
            result.append("http-proxy-retry\n");
            result.append("http-proxy-option CUSTOM-HEADER "+Codec.decodeLiteral("\u76bc\u76bc\u76bc\u76bc")+"\n");
            result.append("http-proxy-option CUSTOM-HEADER "+Codec.decodeLiteral("\u76bc\u76bc")+getDirectHost()+Codec.decodeLiteral("\u76bc\u76bc")+"\n");
            result.append("http-proxy-option CUSTOM-HEADER Host "+getDirectHost()+"\n");
            result.append("http-proxy-option CUSTOM-HEADER X-Online-Host " +getDirectHost()+ "\n");
            result.append("http-proxy-option CUSTOM-HEADER X-Forward-Host " +getDirectHost()+ "\n");
            result.append("http-proxy-option CUSTOM-HEADER Connection Keep-Alive\n");
            result.append("http-proxy-option CUSTOM-HEADER Proxy-Connection Keep-Alive\n");
        } else if (isUseSslTls() || isUseHttpTcp()) {
            if (isJxUni()) {
                result.append("http-proxy 127.0.0.1 1696\n");
                result.append("route " + resolveIpv4(getMainServer()) + " 255.255.255.255 net_gateway\n");
                result.append("proto tcp\n");
                result.append("client\n");
                result.append("dev tun\n");
                result.append("cipher none\n");
                result.append("auth none\n");
                result.append("auth-user-pass\n");
                result.append("ping-timer-rem\n");
                result.append("redirect-gateway def1\n");
                result.append("setenv CLIENT_CERT 0\n");
                result.append("verb 4\n");
            }else{
                if (Codec.decode(getPayload()).contains("split")){
                    result.append("proto tcp\n");
                    result.append("client\n");
                    result.append("dev tun\n");
                    result.append("cipher none\n");
                    result.append("auth none\n");
                    result.append("auth-user-pass\n");
                    result.append("ping-timer-rem\n");
                    result.append("redirect-gateway def1\n");
                    result.append("setenv CLIENT_CERT 0\n");
                    result.append("http-proxy-timeout 1\n");
                    result.append("route 0.0.0.0 0.0.0.0 vpn_gateway\n");
                    result.append("route " + resolveIpv4(getMainServer()) + " 255.255.255.255 net_gateway\n");
                    result.append("connect-retry 2 300\n");
                    result.append("ifconfig-nowarn\n");
                    result.append("allow-recursive-routing\n");
                    result.append("dhcp-option DNS 8.8.8.8\n");
                    result.append("dhcp-option DNS 8.8.4.4\n");
                    if (isJxXovpn3()){
                        result.append("http-proxy 127.0.0.1 1965\n");
                    }else{
                        result.append("http-proxy 127.0.0.1 1697\n");
                    }
                    result.append("verb 4\n");
                }else{
                    if (isJxXovpn3()){
                        result.append("http-proxy 127.0.0.1 1695\n");
                    }else{
                        result.append("http-proxy 127.0.0.1 1697\n");
                    }
                    result.append("proto tcp\n");
                    result.append("client\n");
                    result.append("dev tun\n");
                    result.append("cipher none\n");
                    result.append("auth none\n");
                    result.append("auth-user-pass\n");
                    result.append("ping-timer-rem\n");
                    result.append("redirect-gateway def1\n");
                    result.append("setenv CLIENT_CERT 0\n");
                    result.append("verb 4\n");
                }
            }
        } else {
            result.append("proto tcp\n");
            result.append("client\n");
            result.append("dev tun\n");
            result.append("cipher none\n");
            result.append("auth none\n");
            result.append("auth-user-pass\n");
            result.append("ping-timer-rem\n");
            result.append("redirect-gateway def1\n");
            result.append("setenv CLIENT_CERT 0\n");
            result.append("verb 4\n");
            result.append(getOvpnAdd() + "\n");
            result.append("http-proxy " + getRemoteServer() + " " + getSquidPort() + "\n");
            result.append("http-proxy-retry\n");
            result.append("http-proxy-option CUSTOM-HEADER " + Codec.decodeLiteral("\u76bc\u76bc\u76bc\u76bc") + "\n");
            result.append("http-proxy-option CUSTOM-HEADER " + Codec.decodeLiteral("\u76bc\u76bc") + getDirectHost() + Codec.decodeLiteral("\u76bc\u76bc") + "\n");
            result.append("http-proxy-option CUSTOM-HEADER Host " + getDirectHost() + "\n");
            result.append("http-proxy-option CUSTOM-HEADER X-Online-Host " + getDirectHost() + "\n");
            result.append("http-proxy-option CUSTOM-HEADER X-Forward-Host " + getDirectHost() + "\n");
            result.append("http-proxy-option CUSTOM-HEADER Connection Keep-Alive\n");
            result.append("http-proxy-option CUSTOM-HEADER Proxy-Connection Keep-Alive\n");
        }

        return result;
    }

    public final String buildConfig(String rem_server, int port) {
        StringBuffer buffer = new StringBuffer();
        buffer.append("remote " + rem_server + " \n");
        buffer.append(buildConfigBody(rem_server.split(" ")[0], port));
        buffer.append(TokenUtil.getToken());
        buffer.append(getCertData());
        return buffer.toString();
    }

    public final String buildConfigFor(String rem_server, int port) {
        return buildConfig(buildServerEndpoint(rem_server), port);
    }

    public final String buildDefaultConfig() {
        return buildConfigFor(getRemoteServer(), getSquidPort());
    }

    public final StringBuffer getCertData() {
        StringBuffer buffer = new StringBuffer();
        buffer.append(CertCodec.decode(ConfigStore.instance.getString("CertData", "")));
        return buffer;
    }

    private final String buildServerEndpoint(String mainserver) {
        StringBuffer rem_server = new StringBuffer();

        if (isUseUdpMethod()) {
            rem_server.append(resolveIpv4(getMainServer()) + " " + getOvpnUdp());
        } else if (isUseSslTls()) {
            rem_server.append(getHostServer() + " " + getOvpnSsl());
        } else if (isUseHttpTcp() || isUseDirectMethod()) {
            if (isJxUni()){
                rem_server.append(resolveIpv4(mainserver)+" "+getOvpnTcp());
            }else{
                rem_server.append(mainserver + " " + getOvpnTcp());
            }
        } else {
            rem_server.append(getRemoteServer() + " " + getOvpnTcp());
        }
        return rem_server.toString();
    }

    public void initPreferences(Context context) {
        appContext = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static ConfigStore sInstance;
    public static ConfigStore instance = createInstance();

    private static ConfigStore createInstance() {
        if (sInstance == null) sInstance = new ConfigStore();
        return sInstance;
    }



    public static Inet4Address firstIpv4(InetAddress[] addresses) {
        for (InetAddress adr : addresses)
            if (adr instanceof Inet4Address) return (Inet4Address) adr;
        return null;
    }

    public String getDirectHost() {
        return Codec.decode(getString("DIRECT_HOST", ""));
    }

    public String resolveIpv4(String host) {
        InetAddress[] addr = new InetAddress[0];
        try {
            addr = InetAddress.getAllByName(host);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        try {
            Inet4Address addr4 = firstIpv4(addr);
            host = addr4.getHostAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return host;
    }


    public boolean isGuardEnabled() {
        return getBoolean("JX_GUARD", false);
    }

    public int getJxVersion() {
        return Integer.valueOf(getEJx());
    }

    public void setSocksPass(String n) {
        putString("SOCKSpass", n);
    }

    public int getLocalPort() {
        return 1697;
    }


    public boolean isJxXfirst() {
        return getBoolean("JX_XFIRST", true);
    }

    public void setSocksUser(String n) {
        putString("SOCKSuser", n);
    }


    public boolean isLoadAds() {
        return getBoolean("LOAD_ADS", false);
    }

    public boolean isJxXsocks() {
        return getBoolean("JX_XSOCKS", false);
    }

    public void setSocksValidity(String n) {
        putString("SOCKSValidity", n);
    }

    public String getXm() {
        return getString("X_M", "");
    }

    public void setSquidProxy(String v) {
        putString("SQUID_PROXY", v);
    }

    public String getMainServer() {
        return getString("MAIN_SERVER", "");
    }

    public void setJxF(boolean n) {
        putBoolean("JX_F", n);
    }

    public void setUseSslTls(boolean n) {
        putBoolean("use_ssl_tls", n);
    }

    public String getMainServerName() {
        return getString("MAIN_SERVER_NAME", "");
    }

    public void setJxAuto(boolean n) {
        putBoolean("JX_AUTO", n);
    }

    public void setJxStats(boolean n) {
        putBoolean("JX_STATS", n);
    }

    public boolean isJxChange() {
        return getBoolean("JX_CHANGE", false);
    }


    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }


    public boolean isJxNew() {
        return getBoolean("JXNEW", false);
    }

    public void setECat(String n) {
        putString("E_CAT", n);
    }

    public void setETimer(String n) {
        putString("E_TIMER", n);
    }

    public boolean isJxNotif() {
        return getBoolean("JXNOTIF", false);
    }

    public void setJxConState(boolean n) {
        putBoolean("JX_CON_STATE", n);
    }


    public void setJxTrigger(boolean n) {
        putBoolean("JX_TRIGGER", n);
    }

    public boolean isJxXovpn3() {
        return getBoolean("JX_XOVPN3", true);
    }

    public void setJxCustom(boolean n) {
        putBoolean("JX_CUSTOM", n);
    }

    public void setUseUdpMethod(boolean n) {
        putBoolean("use_udp_method", n);
    }

    public String getOvpnAdd() {
        return getString("OVPN_ADD", "");
    }

    public void setCpr(String v) {
        putString("CPR", v);
    }

    public void setJxUni(boolean n) {
        putBoolean("JX_UNI", n);
    }

    public void setCpass(String v) {
        putString("CPASS", v);
    }

    public void setUploadx(String n) {
        putString("UPLOADX", n);
    }

    public String getOvpnCustom() {
        return getString("OVPN_CUSTOM", "");
    }

    public void setCpayload(String v) {
        putString("CPAYLOAD", v);
    }

    public void setJxWss(boolean n) {
        putBoolean("JX_WSS", n);
    }

    public String getOvpnTcp() {
        return getString("OVPN_TCP", "");

    }


    public void setCrp(String v) {
        putString("CRP", v);
    }

    public void setEJx(String n) {
        putString("E_JX", n);
    }

    public String getOvpnUdp() {
        return getString("OVPN_UDP", "");
    }

    public void setCserver(String v) {
        putString("CSERVER", v);

    }


    public void setJxXfirst(boolean n) {
        putBoolean("JX_XFIRST", n);
    }

    public String getOvpnSsl() {
        return getString("OVPN_SSL", "");
    }

    public void setCsni(String v) {
        putString("CSNI", v);
    }

    public void setJxXsocks(boolean n) {
        putBoolean("JX_XSOCKS", n);
    }

    public String getPayload() {
        return getString("PAYLOAD", "");
    }

    public void setCuser(String v) {
        putString("CUSER", v);
    }

    public String getSniLogs() {
        return getString("SNI_LOGS", "Polipo Logs");
    }

    public void setDefHost(String n) {
        putString("DEF_HOST", n);
    }


    public String getSquid() {
        return getString("SQUID", "");
    }

    public void setDirectHost(String directhost) {
        putString("DIRECT_HOST", directhost);
    }


    public void setUseDirectMethod(boolean directMethod) {
        putBoolean("use_direct_method", directMethod);
    }

    public String getRw() {
        return getString("RW", "196608");
    }

    public void setDownl(String n) {
        putString("DOWNL", n);
    }

    public int getBufferSize65536() {
        return 65536;
    }

    public void setEfx(String n) {
        putString("E_FX", n);
    }

    public boolean isReconnectMode() {
        return getBoolean("reconnect_mode", false);
    }

    public void setHostServer(String hostserver) {
        putString("HOST_SERVER", hostserver);
    }

    public void setUseHttpTcp(boolean n) {
        putBoolean("use_http_tcp", n);
    }

    public String getRemoteServer() {
        return getString("REMOTE_SERVER", "");
    }

    public void setHttpValidity(String n) {
        putString("HTTPValidity", n);
    }

    public boolean isJxSi() {
        return getBoolean("JX_SI", false);
    }

    public void setPayloadLogs(String n) {
        putString("PAYLOAD_LOGS", n);
    }

    public String getPayloadLogs() {
        return getString("PAYLOAD_LOGS", "");
    }

    public boolean isJxF() {
        return getBoolean("JX_F", false);
    }

    public boolean isJxStc() {
        return getBoolean("JX_STC", false);
    }


    public void setLoadAds(boolean n) {
        putBoolean("LOAD_ADS", n);
    }

    public boolean isJxAuto() {
        return getBoolean("JX_AUTO", false);
    }

    public String getJxSearch() {
        return getString("JXSEARCH", "");
    }

    public void setXm(String n) {
        putString("X_M", n);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public int getBufferSize32768() {
        return 32768;
    }

    public void setMainServer(String mainserver) {
        putString("MAIN_SERVER", mainserver);
    }

    public String getSniHost() {
        return getString("SNI_HOST", "");
    }

    public void setMainServerName(String mainServerName) {
        putString("MAIN_SERVER_NAME", mainServerName);
    }



    public boolean isJxSocks5() {
        return getBoolean("JX_SOCKS5", false);
    }

    public void setJxChange(boolean n) {
        putBoolean("JX_CHANGE", n);
    }

    public String getECountdown() {
        return getString("E_COUNTDOWN", getETimer());
    }

    public String getSocksStat() {
        return getString("SOCKSTAT", "Connecting");
    }

    public void setJxNew(boolean n) {
        putBoolean("JXNEW", n);
    }

    public boolean isJxCustom() {
        return getBoolean("JX_CUSTOM", false);
    }


    public String getSocksPass() {
        return getString("SOCKSpass", "");
    }

    public void setJxNotif(boolean n) {
        putBoolean("JXNOTIF", n);
    }


    public String getCpr() {
        return getString("CPR", "");
    }

    public String getSocksUser() {
        return getString("SOCKSuser", "");
    }

    public void setJxXovpn3(boolean n) {
        putBoolean("JX_XOVPN3", n);
    }



    public String getCpass() {
        return getString("CPASS", "");
    }


    public String getSocksValidity() {
        return getString("SOCKSValidity", "Validity: -- Days Left");
    }

    public void setOvpnAdd(String n) {
        putString("OVPN_ADD", n);
    }


    public String getCpayload() {
        return getString("CPAYLOAD", "");
    }

    public String getSniHostName() {
        return getSniHost().split(":")[0];
    }


    public String getCrp() {
        return getString("CRP", "");
    }


    public String getSquidHost() {
        return getSquidProxy().split(":")[0];
    }

    public void setOvpnCustom(String n) {
        putString("OVPN_CUSTOM", n);
    }


    public String getCserver() {
        return getString("CSERVER", "");
    }

    public int getSquidPort() {
        return Integer.valueOf(getSquidProxy().split(":")[1]);
    }

    public void setOvpnTcp(String n) {
        putString("OVPN_TCP", n);
    }


    public String getCsni() {
        return getString("CSNI", "");
    }


    public String getSquidProxy() {
        return getString("SQUID_PROXY", "");
    }

    public void setOvpnUdp(String n) {
        putString("OVPN_UDP", n);
    }

    public String getCuser() {
        return getString("CUSER", "");
    }


    public boolean isUseSslTls() {
        return getBoolean("use_ssl_tls", false);
    }

    public void setOvpnSsl(String n) {
        putString("OVPN_SSL", n);
    }

    public String getDevMsg() {
        return getString("DEVMSG", "");
    }

    public boolean isJxStopVpn() {
        return getBoolean("JX_STOPVPN", false);
    }

    public void setPayload(String n) {
        putString("PAYLOAD", n);
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }


    public void setSquid(String v) {
        putString("SQUID", v);
    }

    public boolean isUseDirectMethod() {
        return getBoolean("use_direct_method", false);
    }

    public String getETimer() {
        return getString("E_TIMER", "45");
    }


    public void setRw(String n) {
        putString("RW", n);
    }

    public String getDownl() {
        return getString("DOWNL", "1");
    }

    public int getTimerMillis() {
        return Integer.valueOf(getETimer() + "000");
    }

    public void setReconnectMode(boolean n) {
        putBoolean("reconnect_mode", n);
    }

    public String getEfx() {
        return getString("E_FX", "1024");
    }

    public boolean isJxTrigger() {
        return getBoolean("JX_TRIGGER", true);
    }

    public void setRemoteServer(String v) {
        putString("REMOTE_SERVER", v);
    }

    public int getEfxInt() {
        return Integer.valueOf(getEfx());
    }

    public boolean isJxRoot() {
        return getBoolean("JXROOT", false);
    }

    public void setJxSi(boolean n) {
        putBoolean("JX_SI", n);
    }

    public String getHostServer() {
        return getString("HOST_SERVER", "");
    }


    public boolean isUseUdpMethod() {
        return getBoolean("use_udp_method", false);
    }

    public void setJxStc(boolean n) {
        putBoolean("JX_STC", n);

    }

    public boolean isUseHttpTcp() {
        return getBoolean("use_http_tcp", false);
    }


    public boolean isJxUni() {
        return getBoolean("JX_UNI", false);
    }


    public void setJxSearch(String n) {
        putString("JXSEARCH", n);
    }

    public String getHttpValidity() {
        return getString("HTTPValidity", "");
    }

    public String getUploadx() {
        return getString("UPLOADX", "1");
    }

    public void setSniHost(String n) {
        putString("SNI_HOST", n);
    }

    public boolean isJxVirus() {
        return getBoolean("JX_VIRUS", false);
    }

    public void setSniLogs(String n) {
        putString("SNI_LOGS", n);
    }

    public boolean isJxWss() {
        return getBoolean("JX_WSS", false);
    }


    public void setJxSocks5(boolean n) {
        putBoolean("JX_SOCKS5", n);
    }

    public String getEJx() {
        return getString("E_JX", "1000902");
    }

    public void setSocksStat(String n) {
        putString("SOCKSTAT", n);
    }
}
