package tokens;

/**
 * The block that ConfigStore.buildConfig puts between the OpenVPN options and the certificate.
 * Its caller gives it nothing to build from, so it could only hold a hidden built-in secret (a
 * static key): this stand-in holds none and yields an empty block.
 */
public final class TokenUtil {
    public static String getToken() {
        return "";
    }
}
