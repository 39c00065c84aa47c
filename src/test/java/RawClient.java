import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

/**
 * A second player for tests: the smallest raw socket client of the in-process stand-in game server.
 * It logs in an account and character that it creates directly in the stand-in's state when they
 * are missing (test setup of the stand-in), enters the character's map, sends commands with a
 * payload and waits for commands. Frames are plain: it never acknowledges the key table, so the
 * server never expects scrambled headers from it.
 *
 *   RawClient b = RawClient.enter("user", "Nick");       // logged in, on the map, seen by others
 *   b.send(0x10000100, new server.Out().i(id).toBytes());
 *   DataInputStream in = b.waitFor(0x10000180);          // the payload of the next such frame
 *   b.close();
 */
public final class RawClient {
    private static final long WAIT = 20000;

    public final server.GameChar character;
    /** The character's id (the entity id the game sees). */
    public final int id;
    private final Socket socket;
    private final OutputStream out;
    /** Frames received and not yet taken by waitFor: int[] {cmd} paired with payloads. */
    private final Vector cmds = new Vector();
    private final Vector payloads = new Vector();
    private int seq = -1;

    /**
     * Creates the account (password "pw") and the character (slot 0) in the stand-in when missing,
     * logs in over the game port and enters the character's map (0x01000200, then 0x20000200, so
     * the others on the map get it as 0x02000280).
     */
    public static RawClient enter(String user, String nick) throws IOException {
        server.GameChar c;
        synchronized (server.World.LOCK) {
            server.Account a = (server.Account) server.World.accounts.get(user);
            if (a == null) {
                a = new server.Account(user, "pw");
                server.World.accounts.put(user, a);
            }
            c = a.slots[0];
            if (c == null) {
                c = server.World.createCharacter(a, 0, nick, 1, 1);
            }
        }
        RawClient r = new RawClient(c);
        r.send(0x01000100, new server.Out().b(1).sh(Config.version).i(1).str("").str(user).str("pw").i(8)
                .str("").str("").str("").toBytes());
        if (r.waitFor(0x01000180).readByte() != 1) {
            r.close();
            throw new IOException("login refused for " + user);
        }
        r.send(0x01000200, new server.Out().b(c.slot).toBytes());
        r.waitFor(0x20000180);
        r.send(0x20000200, new server.Out().sh(c.mapId).toBytes());
        // The server marks the session in the map while answering 0x20000200; wait for that.
        long end = System.currentTimeMillis() + WAIT;
        while (!r.inMap()) {
            if (System.currentTimeMillis() > end) {
                throw new IOException(nick + " did not enter the map");
            }
            Play.pause(20);
        }
        return r;
    }

    private RawClient(server.GameChar c) throws IOException {
        character = c;
        id = c.id;
        socket = new Socket("127.0.0.1", server.StandInServer.gamePort);
        socket.setTcpNoDelay(true);
        out = socket.getOutputStream();
        final InputStream in = socket.getInputStream();
        Thread reader = new Thread("raw-client-" + c.name) {
            public void run() {
                read(in);
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    private boolean inMap() {
        synchronized (server.World.LOCK) {
            server.Session s = server.World.sessionOf(character);
            return s != null && s.inMap;
        }
    }

    /** Sends one frame in the client's layout (short len, 8, seq, int cmd, checksum, payload). */
    public synchronized void send(int cmd, byte[] payload) throws IOException {
        if (payload == null) {
            payload = new byte[0];
        }
        if (++seq > 123) {
            seq = 0;
        }
        out.write(server.Session.frame(seq, cmd, payload));
        out.flush();
    }

    /**
     * Waits (up to 20 s) for a frame with this command received since the last waitFor that took
     * one, takes it and returns a reader of its payload. Other frames stay for later calls.
     */
    public DataInputStream waitFor(int cmd) throws IOException {
        long end = System.currentTimeMillis() + WAIT;
        while (true) {
            synchronized (cmds) {
                for (int i = 0; i < cmds.size(); i++) {
                    if (((Integer) cmds.elementAt(i)).intValue() == cmd) {
                        byte[] p = (byte[]) payloads.elementAt(i);
                        cmds.removeElementAt(i);
                        payloads.removeElementAt(i);
                        return new DataInputStream(new ByteArrayInputStream(p));
                    }
                }
                if (socket.isClosed()) {
                    throw new IOException("closed while waiting for 0x" + Integer.toHexString(cmd));
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("0x" + Integer.toHexString(cmd) + " not received");
            }
            Play.pause(20);
        }
    }

    /** Whether a frame with this command has arrived and was not yet taken. */
    public boolean received(int cmd) {
        synchronized (cmds) {
            return cmds.contains(new Integer(cmd));
        }
    }

    /** Leaves: closes the connection (the server then drops the character from the map). */
    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // closed anyway
        }
        long end = System.currentTimeMillis() + WAIT;
        while (System.currentTimeMillis() < end) {
            synchronized (server.World.LOCK) {
                if (server.World.sessionOf(character) == null) {
                    return;
                }
            }
            Play.pause(20);
        }
    }

    private void read(InputStream in) {
        DataInputStream data = new DataInputStream(in);
        try {
            while (true) {
                int len = data.readUnsignedShort();
                byte[] rest = new byte[len - 2];
                data.readFully(rest);
                int cmd = (rest[2] & 0xFF) << 24 | (rest[3] & 0xFF) << 16 | (rest[4] & 0xFF) << 8 | (rest[5] & 0xFF);
                byte[] payload = new byte[rest.length - 7];
                System.arraycopy(rest, 7, payload, 0, payload.length);
                synchronized (cmds) {
                    cmds.addElement(new Integer(cmd));
                    payloads.addElement(payload);
                }
            }
        } catch (IOException e) {
            closeSocket();
        }
    }

    private void closeSocket() {
        try {
            socket.close();
        } catch (IOException e) {
            // closed anyway
        }
    }
}
