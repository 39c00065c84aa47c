// Stand-in for the game server (the real game server cannot be had here): module 0x02, the world
// (local player, other players' positions, entities appearing and leaving, revive).
package server;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Module 0x02 (PlayerData.buildPacket / handlePacket).
 *
 * 0x02000100 int x, int y: the player's position; stored and sent to the others on the map as
 *   0x02000380 int id, int x, int y.
 * 0x02000C00 revive: hp back to max, position to the home map's spawn point;
 *   -> 0x02000C80 int x, int y; 0x02000180 local player; 0x20000180 map entry; 0x20000280 map.
 * Sent from here: 0x02000180 local player (int id, str name, byte level, byte classId,
 *   int groupId, int hp, int maxHp, int mp, int maxMp, int exp, int maxExp, int x, int y,
 *   int gold, int coins (ShopModule's balance)); 0x02000280 entity appears (byte category, then
 *   its reader's fields; players: 1, int id, int x, int y, byte classId, byte level, str name,
 *   int groupId, int hp, int maxHp); 0x02000480 int id, entity leaves.
 */
final class WorldModule implements Module {

    @Override
    public boolean handle(Session s, int cmd, DataInputStream in) throws IOException {
        GameChar c = s.character;
        switch (cmd) {
            case 0x02000100:
                if (c != null) {
                    c.x = in.readInt();
                    c.y = in.readInt();
                    if (s.inMap) {
                        World.sendToMap(c.mapId, s, 0x02000380, new Out().i(c.id).i(c.x).i(c.y).toBytes());
                    }
                }
                return true;
            case 0x02000C00:
                if (c != null) {
                    leaveMap(s);
                    GameMap home = GameMap.get(GameMap.HOME);
                    c.mapId = home.id;
                    c.x = home.spawnX();
                    c.y = home.spawnY();
                    c.hp = c.maxHp;
                    c.mp = c.maxMp;
                    s.send(0x02000C80, new Out().i(c.x).i(c.y));
                    s.send(0x02000180, localPlayer(c));
                    s.send(0x20000180, home.entryResult());
                    s.send(0x20000280, MapModule.mapData(home));
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public void sessionClosed(Session s) {
        leaveMap(s);
    }

    static byte[] localPlayer(GameChar c) {
        return new Out().i(c.id).str(c.name).b(c.level).b(c.classId()).i(c.groupId()).i(c.hp).i(c.maxHp)
                .i(c.mp).i(c.maxMp).i(c.exp).i(c.maxExp).i(c.x).i(c.y).i(c.gold).i(ShopModule.balance(c.account)).toBytes();
    }

    /** 0x02000280 payload of another player (category 1, PlayerUnit.load). */
    static byte[] playerAppears(GameChar c) {
        return new Out().b(1).i(c.id).i(c.x).i(c.y).b(c.classId()).b(c.level).str(c.name).i(c.groupId())
                .i(c.hp).i(c.maxHp).toBytes();
    }

    /**
     * The client has loaded the session's map (0x20000200): sends it what stands there and every
     * other player who has loaded the same map, and shows it to them.
     */
    static void enterMap(Session s) {
        GameChar c = s.character;
        if (c == null) {
            return;
        }
        if (s.inMap) {
            leaveMap(s);
        }
        GameMap m = GameMap.get(c.mapId);
        for (GameMap.Spawn e : m.spawns) {
            s.send(0x02000280, e.appear(m));
        }
        for (Session o : World.onMap(c.mapId)) {
            if (o != s) {
                s.send(0x02000280, playerAppears(o.character));
            }
        }
        s.inMap = true;
        World.sendToMap(c.mapId, s, 0x02000280, playerAppears(c));
    }

    /** The session's character is no longer shown on its map: the others get 0x02000480. */
    static void leaveMap(Session s) {
        if (s.inMap && s.character != null) {
            s.inMap = false;
            World.sendToMap(s.character.mapId, s, 0x02000480, new Out().i(s.character.id).toBytes());
        }
        s.inMap = false;
    }
}
