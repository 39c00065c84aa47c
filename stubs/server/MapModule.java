// Stand-in for the game server (the real game server cannot be had here): module 0x20, maps.
package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

/**
 * Module 0x20 (MessageHandler.buildRequest / handleMessage).
 *
 * 0x20000300 int 1, short mapSeed -> 0x20000280 int n, n bytes zlib (Deflater) of the map data
 *   (TileMap.readMapData: str name, byte 0, int w, int h, int 0, int 0, w*h shorts gx-major).
 * 0x20000200 short mapId (the map is loaded) -> 0x02000280 for every NPC, monster, resource
 *   node and other player on the map (WorldModule.enterMap).
 * 0x20000100 byte flag (map change): flag names the target map when one has that id, otherwise
 *   the next map in turn. -> 0x02000480 for each unit of the map left, 0x01000580 short x,
 *   short y, byte 0 (the new map's spawn point), then 0x20000180 map entry (byte 1, short id,
 *   byte type, byte attack, 8 x (byte gx, byte gy, byte target map) exits, (-1,-1,0) unused,
 *   16 x byte 0, str name).
 * 0x20000400 -> 0x20000480 world map: int home (1-based), short n, n x (str label, short x,
 *   short y, byte 0, byte type (Config.typeNames index: 0 town, 1 field), short up, short down,
 *   short left, short right (neighbour index, -1 none)), short r, r x (short x, short y,
 *   short w, short h).
 */
final class MapModule implements Module {

    @Override
    public boolean handle(Session s, int cmd, DataInputStream in) throws IOException {
        GameChar c = s.character;
        switch (cmd) {
            case 0x20000300: {
                in.readInt();
                GameMap m = GameMap.get(in.readShort());
                if (m == null && c != null) {
                    m = GameMap.get(c.mapId);
                }
                if (m != null) {
                    s.send(0x20000280, mapData(m));
                }
                return true;
            }
            case 0x20000200:
                WorldModule.enterMap(s);
                return true;
            case 0x20000100: {
                if (c == null) {
                    return true;
                }
                int flag = in.available() > 0 ? in.readByte() : 0;
                GameMap target = GameMap.get(flag);
                if (target == null || flag == c.mapId) {
                    List<GameMap> all = GameMap.all();
                    target = all.get((all.indexOf(GameMap.get(c.mapId)) + 1) % all.size());
                }
                // What stands on the map left leaves the player's view.
                for (GameMap.Spawn e : GameMap.get(c.mapId).spawns) {
                    s.send(0x02000480, new Out().i(e.id));
                }
                for (Session o : World.onMap(c.mapId)) {
                    if (o != s) {
                        s.send(0x02000480, new Out().i(o.character.id));
                    }
                }
                WorldModule.leaveMap(s);
                c.mapId = target.id;
                c.x = target.spawnX();
                c.y = target.spawnY();
                s.send(0x01000580, new Out().sh(c.x).sh(c.y).b(0));
                s.send(0x20000180, target.entryResult());
                return true;
            }
            case 0x20000400:
                s.send(0x20000480, worldMap(c == null ? GameMap.HOME : c.mapId));
                return true;
            default:
                return false;
        }
    }

    static byte[] mapData(GameMap m) {
        byte[] data = m.compressed();
        return new Out().i(data.length).raw(data).toBytes();
    }

    private static byte[] worldMap(int mapId) {
        Out o = new Out().i(mapId == 2 ? 2 : 1).sh(4);
        point(o, "\u65b0\u624b\u6751", 80, 90, 0, 2, 3, -1, 1); // "novice village"
        point(o, "\u9752\u77f3\u91ce\u5916", 150, 90, 1, 2, 3, 0, -1); // "bluestone fields"
        point(o, "\u5317\u90e8\u5c71\u8109", 115, 40, 1, -1, 0, 0, 1); // "northern mountains"
        point(o, "\u5357\u90e8\u5e73\u539f", 115, 140, 1, 0, -1, 0, 1); // "southern plains"
        return o.sh(2).sh(50).sh(60).sh(60).sh(60).sh(120).sh(60).sh(60).sh(60).toBytes();
    }

    private static void point(Out o, String label, int x, int y, int type, int up, int down, int left, int right) {
        o.str(label).sh(x).sh(y).b(0).b(type).sh(up).sh(down).sh(left).sh(right);
    }
}
