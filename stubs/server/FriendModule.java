// Stand-in for the game server (the real game server cannot be had here): module 0x0C, friends and
// blacklist.
package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Module 0x0C (FriendManager.buildRequest / handleResponse). Each character keeps its own friend
 * list and blacklist (ids, in the order added; a character is in at most one of the two); the
 * answers are computed from them and from who is online now.
 *
 * 0x0C000100 add a friend: byte 0, int id (blacklist -> friends) | byte 1, byte 0, int id |
 *   byte 1, byte 1, str name -> 0x0C000180 byte 1 added / 0 refused (unknown, oneself, already a
 *   friend, list full: MAX_FRIENDS).
 * 0x0C000200 int id (friend -> blacklist) -> 0x0C000280 byte 1 / 0 (not a friend).
 * 0x0C000300 byte listMode -> 0x0C000380 byte listMode, byte n, n x (int id, str name,
 *   byte online, str where (the friend's map name when online, else ""), str clan (""),
 *   byte profession (0-based), byte level).
 * 0x0C000400 -> 0x0C000480 byte n, n x (int id, str name, byte online, byte profession, byte level).
 * 0x0C000500 byte fromBlacklist, int id (delete) -> 0x0C000580 byte 1 / 0 (not in that list).
 * 0x0C000600 (find players) -> 0x0C000680 int n, n x (int id, str name, byte profession): every
 *   other character online.
 */
public final class FriendModule implements Module {
    /** The most friends a character may have. */
    public static int MAX_FRIENDS = 20;

    @Override
    public boolean handle(Session s, int cmd, DataInputStream in) throws IOException {
        if (cmd >>> 24 != 0x0C) {
            return false;
        }
        GameChar c = s.character;
        if (c == null) {
            return true;
        }
        List<Integer> friends = friends(c);
        List<Integer> black = blacklist(c);
        switch (cmd) {
            case 0x0C000100: {
                GameChar f;
                boolean fromBlacklist = in.readByte() == 0;
                if (fromBlacklist || in.readByte() == 0) {
                    f = World.characterById(in.readInt());
                } else {
                    f = World.characters.get(in.readUTF().trim());
                }
                boolean ok = f != null && f != c && !friends.contains(f.id) && friends.size() < MAX_FRIENDS
                        && (!fromBlacklist || black.contains(f.id));
                if (ok) {
                    black.remove((Integer) f.id);
                    friends.add(f.id);
                }
                s.send(0x0C000180, new Out().bool(ok));
                return true;
            }
            case 0x0C000200: {
                Integer id = in.readInt();
                boolean ok = friends.remove(id);
                if (ok) {
                    black.add(id);
                }
                s.send(0x0C000280, new Out().bool(ok));
                return true;
            }
            case 0x0C000300: {
                Out o = new Out().b(in.readByte()).b(friends.size());
                for (Integer id : friends) {
                    GameChar f = World.characterById(id);
                    Session fs = World.sessionOf(f);
                    o.i(f.id).str(f.name).bool(fs != null).str(fs != null ? GameMap.get(f.mapId).name : "").str("")
                            .b(f.profession - 1).b(f.level);
                }
                s.send(0x0C000380, o);
                return true;
            }
            case 0x0C000400: {
                Out o = new Out().b(black.size());
                for (Integer id : black) {
                    GameChar f = World.characterById(id);
                    o.i(f.id).str(f.name).bool(World.sessionOf(f) != null).b(f.profession - 1).b(f.level);
                }
                s.send(0x0C000480, o);
                return true;
            }
            case 0x0C000500: {
                boolean fromBlacklist = in.readByte() != 0;
                boolean ok = (fromBlacklist ? black : friends).remove((Integer) in.readInt());
                s.send(0x0C000580, new Out().bool(ok));
                return true;
            }
            case 0x0C000600: {
                List<GameChar> found = new ArrayList<>();
                for (Session o : World.sessions) {
                    if (o.character != null && o.character != c) {
                        found.add(o.character);
                    }
                }
                Out o = new Out().i(found.size());
                for (GameChar f : found) {
                    o.i(f.id).str(f.name).b(f.profession - 1);
                }
                s.send(0x0C000680, o);
                return true;
            }
            default:
                return true;
        }
    }

    /** The character's friends (ids), kept in its data; deleted characters are dropped. */
    public static List<Integer> friends(GameChar c) {
        return list(c, "friends");
    }

    /** The character's blacklist (ids), kept in its data; deleted characters are dropped. */
    public static List<Integer> blacklist(GameChar c) {
        return list(c, "blacklist");
    }

    private static List<Integer> list(GameChar c, String key) {
        List<Integer> ids = c.state(key, ArrayList::new);
        for (int i = ids.size() - 1; i >= 0; i--) {
            if (World.characterById(ids.get(i)) == null) {
                ids.remove(i);
            }
        }
        return ids;
    }
}
