// Stand-in for the game server (the real game server cannot be had here): payload builder.
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Builds a payload the way the client's PacketStream reads it: big-endian, strings as writeUTF,
 * booleans as one byte. Every method returns this, so calls chain:
 * {@code new Out().b(1).str("name").i(100).toBytes()}.
 */
public final class Out {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    /** One byte. */
    public Out b(int v) {
        try { out.writeByte(v); } catch (IOException e) { throw new UncheckedIOException(e); }
        return this;
    }

    /** One byte, 1 or 0. */
    public Out bool(boolean v) {
        return b(v ? 1 : 0);
    }

    /** Two bytes. */
    public Out sh(int v) {
        try { out.writeShort(v); } catch (IOException e) { throw new UncheckedIOException(e); }
        return this;
    }

    /** Four bytes. */
    public Out i(int v) {
        try { out.writeInt(v); } catch (IOException e) { throw new UncheckedIOException(e); }
        return this;
    }

    /** Eight bytes. */
    public Out lg(long v) {
        try { out.writeLong(v); } catch (IOException e) { throw new UncheckedIOException(e); }
        return this;
    }

    /** writeUTF; null is written as "". */
    public Out str(String v) {
        try { out.writeUTF(v == null ? "" : v); } catch (IOException e) { throw new UncheckedIOException(e); }
        return this;
    }

    /** The bytes as they are. */
    public Out raw(byte[] v) {
        try { out.write(v); } catch (IOException e) { throw new UncheckedIOException(e); }
        return this;
    }

    public byte[] toBytes() {
        return bytes.toByteArray();
    }
}
