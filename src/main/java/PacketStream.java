/**
 * Static big-endian packet stream. The reader walks a byte array given to load(); the writer
 * fills its own growing buffer from reset() until toBytes(). Reading and writing use separate
 * buffers, so a handler may read while a request is being built.
 */
public final class PacketStream {
    private static byte[] input = new byte[0];
    private static int readPos = 0;
    private static byte[] output = new byte[256];
    private static int writePos = 0;

    private PacketStream() {
    }

    // ---- reader ----

    /** Starts reading the given bytes from their first byte. */
    public static void load(byte[] data) {
        input = data;
        readPos = 0;
    }

    public static byte readByte() {
        return input[readPos++];
    }

    /** One byte; any value but 0 is true. */
    public static boolean readBoolean() {
        return input[readPos++] != 0;
    }

    public static short readShort() {
        int hi = input[readPos++] & 0xFF;
        int lo = input[readPos++] & 0xFF;
        return (short) (hi << 8 | lo);
    }

    public static int readInt() {
        int v = 0;
        for (int i = 0; i < 4; ++i) {
            v = v << 8 | (input[readPos++] & 0xFF);
        }
        return v;
    }

    public static long readLong() {
        long hi = readInt() & 0xFFFFFFFFL;
        long lo = readInt() & 0xFFFFFFFFL;
        return hi << 32 | lo;
    }

    /** Reads n bytes into a new array. */
    public static byte[] readBytes(int n) {
        byte[] b = new byte[n];
        System.arraycopy(input, readPos, b, 0, n);
        readPos += n;
        return b;
    }

    /** A string as DataOutput.writeUTF writes it: unsigned short length, then modified UTF-8. */
    public static String readString() {
        int len = readShort() & 0xFFFF;
        int end = readPos + len;
        StringBuffer sb = new StringBuffer(len);
        while (readPos < end) {
            int c = input[readPos++] & 0xFF;
            if (c < 0x80) {
                sb.append((char) c);
            } else if ((c & 0xE0) == 0xC0) {
                int c2 = input[readPos++] & 0x3F;
                sb.append((char) ((c & 0x1F) << 6 | c2));
            } else {
                int c2 = input[readPos++] & 0x3F;
                int c3 = input[readPos++] & 0x3F;
                sb.append((char) ((c & 0x0F) << 12 | c2 << 6 | c3));
            }
        }
        return sb.toString();
    }

    // ---- writer ----

    /** Starts a new write; earlier written bytes are dropped. */
    public static void reset() {
        writePos = 0;
    }

    private static void ensure(int n) {
        if (writePos + n > output.length) {
            byte[] grown = new byte[Math.max(output.length * 2, writePos + n)];
            System.arraycopy(output, 0, grown, 0, writePos);
            output = grown;
        }
    }

    /** Writes the low byte of v. */
    public static void write(int v) {
        ensure(1);
        output[writePos++] = (byte) v;
    }

    public static void writeByte(int v) {
        write(v);
    }

    public static void writeShort(int v) {
        ensure(2);
        output[writePos++] = (byte) (v >> 8);
        output[writePos++] = (byte) v;
    }

    public static void writeInt(int v) {
        ensure(4);
        output[writePos++] = (byte) (v >> 24);
        output[writePos++] = (byte) (v >> 16);
        output[writePos++] = (byte) (v >> 8);
        output[writePos++] = (byte) v;
    }

    public static void writeLong(long v) {
        writeInt((int) (v >> 32));
        writeInt((int) v);
    }

    public static void writeBytes(byte[] b) {
        ensure(b.length);
        System.arraycopy(b, 0, output, writePos, b.length);
        writePos += b.length;
    }

    /** writeUTF form; null is written as the empty string. */
    public static void writeString(String s) {
        if (s == null) {
            s = "";
        }
        int n = s.length();
        int utfLen = 0;
        for (int i = 0; i < n; ++i) {
            char c = s.charAt(i);
            utfLen += (c >= 1 && c < 0x80) ? 1 : (c < 0x800 ? 2 : 3);
        }
        writeShort(utfLen);
        ensure(utfLen);
        for (int i = 0; i < n; ++i) {
            char c = s.charAt(i);
            if (c >= 1 && c < 0x80) {
                output[writePos++] = (byte) c;
            } else if (c < 0x800) {
                output[writePos++] = (byte) (0xC0 | c >> 6);
                output[writePos++] = (byte) (0x80 | c & 0x3F);
            } else {
                output[writePos++] = (byte) (0xE0 | c >> 12);
                output[writePos++] = (byte) (0x80 | c >> 6 & 0x3F);
                output[writePos++] = (byte) (0x80 | c & 0x3F);
            }
        }
    }

    /** Ends a write; the written bytes are dropped. */
    public static void endWrite() {
        writePos = 0;
    }

    /** A new array holding the bytes written since reset(). */
    public static byte[] toBytes() {
        byte[] b = new byte[writePos];
        System.arraycopy(output, 0, b, 0, writePos);
        return b;
    }
}
