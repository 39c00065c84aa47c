// Stand-in for the game server (the real game server cannot be had here): module 0x01, socket
// login and the character list.
package server;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Module 0x01 (MenuController.buildPacket / onPacket).
 *
 * 0x01000100 login: byte serverId, short version, int 1, str key, str user, str password, int 8,
 *   str platform, str imei, str jarSrc.
 *   -> 0x01000180 byte result: 1 = bool[3] slot used, per used slot (byte level, str map name,
 *      byte race, byte profession, str nickname), str notice; then 0x01000880 key table.
 *      2 = the account is online on another connection; 3 = wrong version, then str base URL;
 *      5 = key and password both wrong.
 * 0x01000300 create: byte slot, byte extra, byte race, byte profession, str nickname
 *   -> 0x01000380 byte 1 + str map name, or byte 0 (nickname taken, slot used, bad values).
 * 0x01000400 delete: byte slot -> 0x01000480 byte result (1 / 0), short 0.
 * 0x01000200 enter: byte slot -> 0x02000180 local player, 0x20000180 map entry (result 1).
 *   The map data follows the client's 0x20000300, the entities its 0x20000200 (MapModule).
 * 0x01000500 back to the character list: the character leaves the world;
 *   -> 0x01000580 short x, short y, byte 0; then 0x01000180 (result 1, the list again).
 */
final class LoginModule implements Module {
    /**
     * The client version served: Config.version, of which the client writes the low 16 bits
     * (writeShort). A different value gets result 3.
     */
    static final int VERSION = 0x01000001;
    static final String NOTICE = "\u6b22\u8fce\u6765\u5230\u6d4b\u8bd5\u670d\u52a1\u5668\u3002\u672c\u670d\u52a1\u5668\u4ec5\u4f9b\u5f00\u53d1\u6d4b\u8bd5\u4f7f\u7528\uff0c\u6570\u636e\u4e0d\u4f1a\u4fdd\u5b58\u3002"; // "welcome to the test server; for development tests only, nothing is saved"
    /** The key table sent after each login (operand, operation pairs; no 42 with operand 0). */
    static final byte[] KEY_TABLE = {7, 40, 3, 33, 2, 51, 1, 58, 13, 42, 5, 0};

    @Override
    public boolean handle(Session s, int cmd, DataInputStream in) throws IOException {
        switch (cmd) {
            case 0x01000100:
                login(s, in);
                return true;
            case 0x01000300:
                create(s, in);
                return true;
            case 0x01000400:
                delete(s, in);
                return true;
            case 0x01000200:
                enter(s, in);
                return true;
            case 0x01000500:
                if (s.character != null) {
                    GameChar c = s.character;
                    WorldModule.leaveMap(s);
                    s.character = null;
                    s.send(0x01000580, new Out().sh(c.x).sh(c.y).b(0));
                }
                if (s.account != null) {
                    s.send(0x01000180, characterList(s.account));
                }
                return true;
            default:
                return false;
        }
    }

    private void login(Session s, DataInputStream in) throws IOException {
        in.readByte();
        short version = in.readShort();
        in.readInt();
        String key = in.readUTF();
        String user = in.readUTF().trim();
        String password = in.readUTF();
        in.readInt();
        String platform = in.readUTF();
        if (version != (short) VERSION) {
            s.send(0x01000180, new Out().b(3).str("http://127.0.0.1:" + StandInServer.httpPort + "/"));
            return;
        }
        Account a = World.accounts.get(user);
        if (a == null || !(a.key.length() > 0 && a.key.equals(key) || a.password.equals(password))) {
            s.send(0x01000180, new Out().b(5));
            return;
        }
        if (World.sessionOf(a, s) != null) {
            s.send(0x01000180, new Out().b(2));
            return;
        }
        if (s.character != null) {
            WorldModule.leaveMap(s);
            s.character = null;
        }
        s.account = a;
        s.data.put("platform", platform);
        s.send(0x01000180, characterList(a));
        s.sendKeyTable(KEY_TABLE);
    }

    static byte[] characterList(Account a) {
        Out o = new Out().b(1);
        for (GameChar c : a.slots) {
            o.bool(c != null);
        }
        for (GameChar c : a.slots) {
            if (c != null) {
                o.b(c.level).str(GameMap.get(c.mapId).name).b(c.race).b(c.profession).str(c.name);
            }
        }
        return o.str(NOTICE).toBytes();
    }

    private void create(Session s, DataInputStream in) throws IOException {
        int slot = in.readByte();
        in.readByte(); // the first stats byte: no answer carries it
        int race = in.readByte();
        int profession = in.readByte();
        String name = in.readUTF().trim();
        Account a = s.account;
        if (a == null || slot < 0 || slot > 2 || a.slots[slot] != null || race < 1 || profession < 1
                || name.isEmpty() || World.characters.containsKey(name)) {
            s.send(0x01000380, new Out().b(0));
            return;
        }
        GameChar c = World.createCharacter(a, slot, name, race, profession);
        s.send(0x01000380, new Out().b(1).str(GameMap.get(c.mapId).name));
    }

    private void delete(Session s, DataInputStream in) throws IOException {
        int slot = in.readByte();
        Account a = s.account;
        if (a == null || slot < 0 || slot > 2 || a.slots[slot] == null || a.slots[slot] == s.character) {
            s.send(0x01000480, new Out().b(0).sh(0));
            return;
        }
        World.deleteCharacter(a.slots[slot]);
        s.send(0x01000480, new Out().b(1).sh(0));
    }

    private void enter(Session s, DataInputStream in) throws IOException {
        int slot = in.readByte();
        Account a = s.account;
        if (a == null || slot < 0 || slot > 2 || a.slots[slot] == null) {
            return;
        }
        if (s.character != null) {
            WorldModule.leaveMap(s);
        }
        s.character = a.slots[slot];
        s.inMap = false;
        s.send(0x02000180, WorldModule.localPlayer(s.character));
        s.send(0x20000180, GameMap.get(s.character.mapId).entryResult());
    }
}
