// Stand-in for the game server and the account ("judge") server (the real ones cannot be had
// here): the shared in-memory state.
package server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Everything the stand-in remembers, in memory only. Modules run under LOCK (StandInServer
 * takes it around each frame and each HTTP request), so they may read and change it freely.
 */
public final class World {
    public static final Object LOCK = new Object();

    /** Accounts by name (case-sensitive, as typed). */
    public static final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Every character of every account, by nickname. */
    public static final Map<String, GameChar> characters = new LinkedHashMap<>();
    /** Open game connections. */
    public static final List<Session> sessions = new ArrayList<>();

    private static int nextCharId = 10001;

    private World() {
    }

    public static GameChar createCharacter(Account a, int slot, String name, int race, int profession) {
        GameChar c = new GameChar(nextCharId++, a, slot, name, race, profession);
        a.slots[slot] = c;
        characters.put(name, c);
        return c;
    }

    public static void deleteCharacter(GameChar c) {
        c.account.slots[c.slot] = null;
        characters.remove(c.name);
    }

    public static GameChar characterById(int id) {
        for (GameChar c : characters.values()) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    /** The session playing this character, or null when it is offline. */
    public static Session sessionOf(GameChar c) {
        for (Session s : sessions) {
            if (s.character == c) {
                return s;
            }
        }
        return null;
    }

    /** The session logged in with this account, other than except, or null. */
    public static Session sessionOf(Account a, Session except) {
        for (Session s : sessions) {
            if (s != except && s.account == a) {
                return s;
            }
        }
        return null;
    }

    /** Sends cmd with payload to the character's client if it is online. */
    public static void sendTo(GameChar c, int cmd, byte[] payload) {
        Session s = sessionOf(c);
        if (s != null) {
            s.send(cmd, payload);
        }
    }

    /** Sessions whose character stands on the map and has loaded it (sent 0x20000200). */
    public static List<Session> onMap(int mapId) {
        List<Session> list = new ArrayList<>();
        for (Session s : sessions) {
            if (s.inMap && s.character != null && s.character.mapId == mapId) {
                list.add(s);
            }
        }
        return list;
    }

    /** Sends cmd with payload to every other session on the map (see onMap). */
    public static void sendToMap(int mapId, Session except, int cmd, byte[] payload) {
        for (Session s : onMap(mapId)) {
            if (s != except) {
                s.send(cmd, payload);
            }
        }
    }
}
