// Stand-in for the game server (the real game server cannot be had here): module 0x09D, NPC
// positions.
package server;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 0x09D00000 (empty) -> 0x09D00080 the NPCs of the player's map, as NpcPositionMenu.handlePacket
 * reads them: short n, n x str "name(gx,gy)".
 */
final class NpcPositionModule implements Module {

    @Override
    public boolean handle(Session s, int cmd, DataInputStream in) throws IOException {
        if (cmd != 0x09D00000) {
            return false;
        }
        GameMap m = GameMap.get(s.character == null ? GameMap.HOME : s.character.mapId);
        Out o = new Out();
        int n = 0;
        for (GameMap.Spawn e : m.spawns) {
            if (e.category == 3) {
                n++;
            }
        }
        o.sh(n);
        for (GameMap.Spawn e : m.spawns) {
            if (e.category == 3) {
                o.str(e.name + "(" + e.gx + "," + e.gy + ")");
            }
        }
        s.send(0x09D00080, o);
        return true;
    }
}
