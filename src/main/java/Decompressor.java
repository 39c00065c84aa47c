/*
 * Inflates a zlib byte array into an exact-size result, doubling a work buffer as output grows,
 * and returns null when the stream is truncated, needs a preset dictionary or is invalid.
 */
import java.util.zip.Inflater;

/** Inflates zlib-format data (the map data of 0x20000280). */
public final class Decompressor {
    private Decompressor() {
    }

    /** The inflated bytes, or null when the data is not valid zlib. */
    public static byte[] inflate(byte[] data) {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(data);
            // The first buffer is four times the input and at least 256 bytes: 100 input bytes
            // give a 400-byte buffer.
            byte[] out = new byte[Math.max(256, data.length * 4)];
            int size = 0;
            while (!inflater.finished()) {
                if (size == out.length) {
                    byte[] grown = new byte[out.length * 2];
                    System.arraycopy(out, 0, grown, 0, size);
                    out = grown;
                }
                int n = inflater.inflate(out, size, out.length - size);
                // No output while more input or a dictionary is needed would loop forever, so the
                // data is rejected.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    return null;
                }
                size += n;
            }
            byte[] result = new byte[size];
            System.arraycopy(out, 0, result, 0, size);
            return result;
        } catch (Exception e) {
            return null;
        } finally {
            // Frees the inflater's native memory on every exit.
            inflater.end();
        }
    }
}
