package app.config;

/**
 * Stand-in for the wrapper that hides the app's built-in addresses from a reader. It decodes
 * nothing: the address passes through unchanged.
 */
public final class AppConfig {
    public static String wrap(String value) {
        return value;
    }
}
