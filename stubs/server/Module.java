// Stand-in for the game server (the real game server cannot be had here): the interface of one
// server module. Each module answers the client commands of its part of the protocol.
package server;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One part of the stand-in game server. StandInServer offers every received frame to the
 * registered modules in order, under World.LOCK, until one returns true.
 */
public interface Module {

    /**
     * Handles one client command. in reads the frame's payload (big-endian, strings readUTF).
     * Returns false when cmd is not this module's, so the next module gets it.
     */
    boolean handle(Session s, int cmd, DataInputStream in) throws IOException;

    /**
     * Called under World.LOCK when a session's character leaves the game: before 0x01000200 (a
     * character entered) or 0x01000500 (back to the character list) is handled, and when the
     * connection ends (offline), before sessionClosed.
     */
    default void characterLeaves(GameChar c, boolean offline) {
    }

    /** Called under World.LOCK when a connection ends, before the session is dropped. */
    default void sessionClosed(Session s) {
    }
}
