// Stand-in for the game's account ("judge") server and game server, which cannot be had here.
// One Java SE program on loopback only, state in memory only.
package server;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

/**
 * Starts the account HTTP server (127.0.0.1:8080, path /judge) and the game socket server
 * (127.0.0.1:9000).
 *
 * Usage: java -cp <classes> server.StandInServer [httpPort [gamePort]]. In-process:
 * StandInServer.start(httpPort, gamePort), stop().
 *
 * Each game connection runs on its own thread: it reads a frame, and under World.LOCK offers it
 * to the modules in MODULES order until one handles it.
 */
public final class StandInServer {
    /** The modules of the game server, asked in this order. Add yours here. */
    public static final List<Module> MODULES = new ArrayList<>();

    static {
        MODULES.add(new TeamModule()); MODULES.add(new DuelModule()); MODULES.add(new FriendModule()); MODULES.add(new MarriageModule()); // first: they also watch 0x20000100/0200, 0x02000C00
        MODULES.add(new LoginModule());
        MODULES.add(new WorldModule());
        MODULES.add(new MapModule());
        MODULES.add(new NpcPositionModule());
        MODULES.add(new BagModule()); MODULES.add(new SkillModule()); MODULES.add(new AttributeModule());
        MODULES.add(new MailModule());
        MODULES.add(new TaskModule());
        MODULES.add(new AuctionModule()); MODULES.add(new ShopModule());
    }

    /** The host the account server's server list names, with gamePort. */
    public static String gameHost = "127.0.0.1";
    /** The ports the servers listen on (set by start). */
    public static int gamePort = 9000;
    public static int httpPort = 8080;

    private StandInServer() {
    }

    private static HttpServer http;
    private static ServerSocket game;

    public static void main(String[] args) throws IOException, InterruptedException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? Integer.parseInt(args[1]) : 9000);
        System.out.println("stand-in server: account http://127.0.0.1:" + httpPort + "/judge, game 127.0.0.1:" + gamePort);
        new CountDownLatch(1).await();
    }

    /**
     * Starts both servers on 127.0.0.1 and returns once both listen (port 0: any free port; the
     * ports taken are then in httpPort / gamePort, and the server list names that game port).
     * Does nothing when already started. Threads are daemons.
     */
    public static synchronized void start(int httpPortWanted, int gamePortWanted) throws IOException {
        if (game != null) {
            return;
        }
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        ServerSocket socket = new ServerSocket(gamePortWanted, 50, loopback);
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(loopback, httpPortWanted), 0);
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        server.createContext("/judge", new AccountHttp());
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-http");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        http = server;
        game = socket;
        httpPort = server.getAddress().getPort();
        gamePort = socket.getLocalPort();
        Thread acceptor = new Thread(() -> accept(socket), "stand-in-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Stops both servers and closes every connection; the remembered state stays (World). */
    public static synchronized void stop() {
        if (game == null) {
            return;
        }
        http.stop(0);
        try {
            game.close();
        } catch (IOException e) {
            // closed anyway
        }
        http = null;
        game = null;
        List<Session> open;
        synchronized (World.LOCK) {
            open = new ArrayList<>(World.sessions);
        }
        for (Session s : open) {
            s.close();
        }
    }

    private static void accept(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                client.setTcpNoDelay(true);
                Thread t = new Thread(() -> serve(client), "stand-in-game-" + client.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop(), or one failed accept
            }
        }
    }

    private static void serve(Socket socket) {
        Session s;
        try {
            s = new Session(socket);
        } catch (IOException e) {
            return;
        }
        synchronized (World.LOCK) {
            World.sessions.add(s);
        }
        log(s, "connected");
        try {
            byte[] frame;
            while ((frame = s.read()) != null) {
                if (frame.length < 9) {
                    continue;
                }
                dispatch(s, Session.cmdOf(frame), frame);
            }
        } catch (IOException e) {
            // connection ended
        } finally {
            synchronized (World.LOCK) {
                for (Module m : MODULES) {
                    try {
                        if (s.character != null) {
                            m.characterLeaves(s.character, true);
                        }
                        m.sessionClosed(s);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
                World.sessions.remove(s);
            }
            s.close();
            log(s, "closed");
        }
    }

    private static void dispatch(Session s, int cmd, byte[] frame) {
        log(s, "-> " + Session.hex(cmd) + " (" + (frame.length - 9) + ")");
        if (cmd == 0x01000F00 || cmd == Session.KEY_ACK) {
            return; // keep-alive; the key ack was handled by Session.read
        }
        synchronized (World.LOCK) {
            if ((cmd == 0x01000200 || cmd == 0x01000500) && s.character != null) {
                for (Module m : MODULES) {
                    m.characterLeaves(s.character, false);
                }
            }
            for (Module m : MODULES) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame, 9, frame.length - 9));
                try {
                    if (m.handle(s, cmd, in)) {
                        return;
                    }
                } catch (IOException | RuntimeException e) {
                    System.out.println("stand-in: " + Session.hex(cmd) + " failed: " + e);
                    return;
                }
            }
        }
        log(s, "   no module for " + Session.hex(cmd));
    }

    static void log(Session s, String text) {
        System.out.println("[" + s.socket.getPort() + " " + s.who() + "] " + text);
    }
}
