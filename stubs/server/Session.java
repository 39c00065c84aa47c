// Stand-in for the game server (the real game server cannot be had here): one client connection.
package server;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * One game connection: frame reading (with the header scramble undone), frame writing, and who
 * is logged in on it.
 *
 * Frame, both ways: short len (the whole frame, counting itself), byte 0x08, byte seq (0..123),
 * int cmd, byte checksum, payload. The checksum is ~(sum), sum = (byte) ((sum + b) % 128) over
 * the signed payload bytes, as SocketClient.buildPacket computes it. Frames to the client are
 * plain; frames from the client have bytes 3..8 scrambled once a key table is in use.
 */
public final class Session {
    /** Key-table ack the client sends after receiving 0x01000880. */
    public static final int KEY_ACK = 0x01000800;
    public static final int KEY_TABLE = 0x01000880;

    public final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private int seq = -1;

    /** Logged in with 0x01000100 (null before). */
    public Account account;
    /** The character entered with 0x01000200 (null on the character list). */
    public GameChar character;
    /** True once the client has loaded the map and asked for its entities (0x20000200). */
    public boolean inMap;
    /** Free per-connection data for other modules. */
    public final java.util.Map<String, Object> data = new java.util.HashMap<>();

    // Key tables: table is the one the client scrambles with, pending the one sent but not yet
    // acknowledged; slot mirrors MainCanvas.saveSlot.
    private byte[] table;
    private byte[] pending;
    private int slot;
    private int tableFlag;

    public Session(Socket socket) throws IOException {
        this.socket = socket;
        this.in = socket.getInputStream();
        this.out = socket.getOutputStream();
    }

    public String who() {
        return (account == null ? "-" : account.name) + "/" + (character == null ? "-" : character.name);
    }

    /** Sends one frame. Safe from any thread. A failed write closes the connection. */
    public void send(int cmd, byte[] payload) {
        if (payload == null) {
            payload = new byte[0];
        }
        synchronized (this) {
            if (++seq > 123) {
                seq = 0;
            }
            byte[] frame = frame(seq, cmd, payload);
            try {
                out.write(frame);
                out.flush();
            } catch (IOException e) {
                close();
                return;
            }
        }
        StandInServer.log(this, "<- " + hex(cmd) + " (" + payload.length + ")");
    }

    /** One frame in the client's layout, with the checksum as SocketClient computes it. */
    public static byte[] frame(int seq, int cmd, byte[] payload) {
        byte sum = 0;
        for (byte b : payload) {
            sum = (byte) ((sum + b) % 128);
        }
        int len = payload.length + 9;
        byte[] frame = new byte[len];
        frame[0] = (byte) (len >> 8);
        frame[1] = (byte) len;
        frame[2] = 8;
        frame[3] = (byte) seq;
        frame[4] = (byte) (cmd >> 24);
        frame[5] = (byte) (cmd >> 16);
        frame[6] = (byte) (cmd >> 8);
        frame[7] = (byte) cmd;
        frame[8] = (byte) ~sum;
        System.arraycopy(payload, 0, frame, 9, payload.length);
        return frame;
    }

    public void send(int cmd, Out o) {
        send(cmd, o.toBytes());
    }

    /**
     * Sends a new key table (0x01000880: byte recordFlag, byte n, n bytes). The client acks it
     * with 0x01000800 and scrambles every later header with it (see read()).
     */
    public void sendKeyTable(byte[] newTable) {
        tableFlag = tableFlag % 100 + 1;
        synchronized (this) {
            pending = newTable.clone();
        }
        send(KEY_TABLE, new Out().b(tableFlag).b(newTable.length).raw(newTable));
    }

    /**
     * Reads the next frame and returns it with bytes 3..8 unscrambled. Returns null at the end
     * of the stream. Bytes before a valid header (len > 2 and marker 8) are skipped, as the client
     * does.
     */
    public byte[] read() throws IOException {
        byte[] head = new byte[3];
        readFully(head, 0, 3);
        int len;
        while ((len = (head[0] & 0xFF) << 8 | (head[1] & 0xFF)) <= 2 || head[2] != 8) {
            head[0] = head[1];
            head[1] = head[2];
            readFully(head, 2, 1);
        }
        byte[] frame = new byte[len];
        System.arraycopy(head, 0, frame, 0, 3);
        readFully(frame, 3, len - 3);
        if (len < 9) {
            return frame;
        }
        synchronized (this) {
            if (table != null) {
                unscramble(frame, table[slot], table[slot + 1]);
            }
            int cmd = cmdOf(frame);
            if (cmd == KEY_ACK && pending != null) {
                // The ack is scrambled with the old table at the current slot, without advancing
                // it (plain for the first table); from now on the new table from slot 0.
                table = pending;
                pending = null;
                slot = 0;
            } else if (table != null) {
                slot += 2;
                if (slot >= table.length) {
                    slot = 0;
                }
            }
        }
        return frame;
    }

    /** Inverse of SocketClient.scramble. */
    static void unscramble(byte[] p, byte operand, byte operation) {
        short v = (short) (((p[0] & 255) << 8) + (p[1] & 255));
        switch (operation) {
            case 33: v = (short) (v - operand); break;
            case 40: v = (short) (v + operand); break;
            case 42: v = (short) (v % operand); break;
            case 51: v = (short) (v << operand); break;
            case 58: v = (short) (v >> operand); break;
            default: break;
        }
        byte k = (byte) (v & 255);
        p[4] ^= p[7];
        p[6] ^= p[5];
        p[5] ^= p[3];
        p[7] ^= p[3];
        p[3] ^= k;
        p[8] ^= p[3];
    }

    public static int cmdOf(byte[] frame) {
        return (frame[4] & 0xFF) << 24 | (frame[5] & 0xFF) << 16 | (frame[6] & 0xFF) << 8 | (frame[7] & 0xFF);
    }

    private void readFully(byte[] b, int off, int n) throws IOException {
        while (n > 0) {
            int r = in.read(b, off, n);
            if (r < 0) {
                throw new EOFException();
            }
            off += r;
            n -= r;
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public static String hex(int cmd) {
        return String.format("0x%08X", cmd);
    }
}
