// Stand-in for the game server (the real game server cannot be had here): the maps it serves.
package server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;

/**
 * A small isometric map: a 40x40 grid with a border of solid tiles and a few solid tiles inside,
 * plus the NPCs, monsters and resource nodes standing on it.
 *
 * Grid: cell (gx, gy), gx the first index (TileMap.tileGrid[gx][gy], < width). Its pixel position
 * (Entity x, y) is x = 10 * (gx - gy) + 20 * (height >> 1), y = 5 * (gx + gy) + 5, which
 * TileMap.screenToTileX(y, x) / screenToTileY(y, x) turn back into gx / gy.
 */
public final class GameMap {
    /**
     * Tile ids of the client's r0.dat. TileMap.isSolid is true for a non-empty tile whose column 4
     * is 1 (the flat tiles paintTiles draws; r0.dat rows 1 and 2), and PlayerData's walk stops on
     * it. An object tile (column 4 = 0, row 3) would be drawn over the units standing on its cell.
     * So open ground is the empty cell 0 and the blocking tiles are 2.
     */
    public static final int GROUND = 0;
    public static final int WALL = 2;

    /** The map new characters start on and revive on. */
    public static final int HOME = 1;

    private static final Map<Integer, GameMap> MAPS = new LinkedHashMap<>();

    public final int id;
    public final String name;
    public final int width = 40;
    public final int height = 40;
    /** mapType and the attack byte of 0x20000180 (3 = attack mode). */
    public final int mapType;
    public final int attack;
    public final int spawnGx;
    public final int spawnGy;
    /** tileGrid[gx][gy], tile id only (variant 0, no unit marker). */
    public final short[][] tiles = new short[width][height];
    /** Minimap marks of 0x20000180 (up to 8): gx, gy, target map id. Here the exits. */
    public final List<int[]> marks = new ArrayList<>();
    /** What stands on the map, sent after 0x20000200. */
    public final List<Spawn> spawns = new ArrayList<>();
    private byte[] compressed;

    /** An NPC, monster or resource node of a map, as the client's readers take it. */
    public static final class Spawn {
        /** Entity category: 2 monster (Character.load), 3 NPC (PlayerLabel), 5 node (ResourceNode). */
        public final int category;
        public final int id;
        public final int gx;
        public final int gy;
        public final String name;
        /** Monster: sprite code (Config.spriteMap); NPC: icon (0 none); node: kind 0..4. */
        public final int kind;
        public final int level;

        Spawn(int category, int id, int gx, int gy, String name, int kind, int level) {
            this.category = category;
            this.id = id;
            this.gx = gx;
            this.gy = gy;
            this.name = name;
            this.kind = kind;
            this.level = level;
        }

        /** The payload of 0x02000280 for this entity. */
        public byte[] appear(GameMap m) {
            Out o = new Out().b(category);
            int x = m.pixelX(gx, gy);
            int y = m.pixelY(gx, gy);
            switch (category) {
                case 2: // Character.load
                    o.i(id).i(x).i(y).b(kind).b(level).str(name).i(99).i(100).b(0).b(level > 3 ? 1 : 0);
                    break;
                case 3: // PlayerLabel.reset
                    o.i(id).i(x).i(y).b(0).b(kind).str(name);
                    break;
                default: // 5, ResourceNode.load
                    o.i(id).b(kind).b(level).i(x).i(y);
                    break;
            }
            return o.toBytes();
        }
    }

    static {
        GameMap m = new GameMap(1, "\u65b0\u624b\u6751", 0, 0, 20, 20); // "novice village"
        m.wall(10, 20); m.wall(11, 20); m.wall(12, 20);
        m.wall(28, 28); m.wall(28, 29); m.wall(20, 30); m.wall(21, 30);
        m.marks.add(new int[] {37, 20, 2});
        m.spawns.add(new Spawn(3, 101, 18, 17, "\u6751\u957f", 1, 1)); // "village chief"
        m.spawns.add(new Spawn(3, 102, 22, 17, "\u5546\u4eba", 0, 1)); // "merchant"
        m.spawns.add(new Spawn(2, 201, 26, 24, "\u91ce\u5154", 0, 1)); // "hare"
        m.spawns.add(new Spawn(2, 202, 14, 26, "\u7070\u72fc", 1, 2)); // "grey wolf"
        m.spawns.add(new Spawn(5, 301, 30, 12, null, 0, 1));
        m.spawns.add(new Spawn(5, 302, 10, 12, null, 1, 1));
        m.spawns.add(new Spawn(5, 303, 12, 30, null, 2, 1));
        add(m);

        m = new GameMap(2, "\u9752\u77f3\u91ce\u5916", 1, 0, 4, 20); // "bluestone fields"
        m.wall(15, 15); m.wall(16, 15); m.wall(25, 25); m.wall(25, 26); m.wall(30, 10);
        m.marks.add(new int[] {2, 20, 1});
        m.spawns.add(new Spawn(3, 111, 6, 18, "\u5b88\u536b", 1, 1)); // "guard"
        m.spawns.add(new Spawn(2, 211, 20, 20, "\u91ce\u732a", 2, 3)); // "boar"
        m.spawns.add(new Spawn(2, 212, 24, 14, "\u5c71\u8d3c", 3, 5)); // "bandit"
        m.spawns.add(new Spawn(2, 213, 30, 30, "\u9ed1\u718a", 4, 6)); // "black bear"
        m.spawns.add(new Spawn(5, 311, 12, 28, null, 3, 2));
        m.spawns.add(new Spawn(5, 312, 34, 20, null, 4, 1));
        add(m);
    }

    private GameMap(int id, String name, int mapType, int attack, int spawnGx, int spawnGy) {
        this.id = id;
        this.name = name;
        this.mapType = mapType;
        this.attack = attack;
        this.spawnGx = spawnGx;
        this.spawnGy = spawnGy;
        for (int gx = 0; gx < width; gx++) {
            for (int gy = 0; gy < height; gy++) {
                boolean border = gx == 0 || gy == 0 || gx == width - 1 || gy == height - 1;
                tiles[gx][gy] = (short) (border ? WALL : GROUND);
            }
        }
    }

    private void wall(int gx, int gy) {
        tiles[gx][gy] = (short) WALL;
    }

    private static void add(GameMap m) {
        MAPS.put(m.id, m);
    }

    public static GameMap get(int id) {
        return MAPS.get(id);
    }

    public static List<GameMap> all() {
        return new ArrayList<>(MAPS.values());
    }

    public int pixelX(int gx, int gy) {
        return 10 * (gx - gy) + 20 * (height >> 1);
    }

    public int pixelY(int gx, int gy) {
        return 5 * (gx + gy) + 5;
    }

    public int spawnX() {
        return pixelX(spawnGx, spawnGy);
    }

    public int spawnY() {
        return pixelY(spawnGx, spawnGy);
    }

    /** The map data of 0x20000280 (TileMap.readMapData's layout), zlib-compressed. */
    public synchronized byte[] compressed() {
        if (compressed == null) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeUTF(name);
                out.writeByte(0);
                out.writeInt(width);
                out.writeInt(height);
                out.writeInt(0);
                out.writeInt(0);
                for (int gx = 0; gx < width; gx++) {
                    for (int gy = 0; gy < height; gy++) {
                        out.writeShort(tiles[gx][gy]);
                    }
                }
                byte[] plain = bytes.toByteArray();
                Deflater deflater = new Deflater();
                deflater.setInput(plain);
                deflater.finish();
                ByteArrayOutputStream packed = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                while (!deflater.finished()) {
                    packed.write(buf, 0, deflater.deflate(buf));
                }
                deflater.end();
                compressed = packed.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return compressed;
    }

    /** The payload of 0x20000180 with result 1 for this map. */
    public byte[] entryResult() {
        Out o = new Out().b(1).sh(id).b(mapType).b(attack);
        for (int i = 0; i < 8; i++) {
            if (i < marks.size()) {
                int[] mk = marks.get(i);
                o.b(mk[0]).b(mk[1]).b(mk[2]);
            } else {
                o.b(-1).b(-1).b(0);
            }
        }
        for (int i = 0; i < 16; i++) {
            o.b(0);
        }
        return o.str(name).toBytes();
    }
}
