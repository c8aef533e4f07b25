package app.util;

import java.util.ArrayList;
import java.util.List;

public final class StringSplitter {
    // Splits at every separator, keeping empty parts, also at either end ("1..2." gives 4 parts).
    public static String[] split(String text, char separator) {
        List<String> parts = new ArrayList<String>();
        int start = 0;
        for (int i = text.indexOf(separator); i >= 0; i = text.indexOf(separator, start)) {
            parts.add(text.substring(start, i));
            start = i + 1;
        }
        parts.add(text.substring(start));
        return parts.toArray(new String[0]);
    }
}
