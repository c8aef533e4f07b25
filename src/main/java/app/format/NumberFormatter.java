package app.format;

/**
 * Stand-in for the formatter behind LongFormatter, which hides the app's own strings as numbers.
 * It decodes nothing: a number becomes its own digits.
 */
public final class NumberFormatter {
    public static String format(long value, String[] units) {
        return Long.toString(value);
    }
}
