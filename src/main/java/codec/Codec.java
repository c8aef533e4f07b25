package codec;

/**
 * Stand-in for the codec that hides the app's own stored texts and literals from a reader. It
 * decodes nothing: every text passes through unchanged, so callers run on what is stored.
 */
public final class Codec {
    public static String decode(String text) {
        return text;
    }

    public static String decodeLiteral(String literal) {
        return literal;
    }
}
