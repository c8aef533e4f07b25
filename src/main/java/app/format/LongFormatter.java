package app.format;

public class LongFormatter {
    private static final String[] units;

    static {
        units = new String[2];
        units[0] = "";
        units[1] = "";
    }

    // Formats the value using the unit labels above.
    public static String format(long value){
        return NumberFormatter.format(value, units);
    }
}
