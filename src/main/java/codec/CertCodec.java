package codec;

/**
 * Stand-in for the codec that hides the stored certificate block. It decodes nothing: the stored
 * text passes through unchanged.
 */
public final class CertCodec {
    public static String decode(String data) {
        return data;
    }
}
