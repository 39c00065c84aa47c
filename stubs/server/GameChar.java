// Stand-in for the game server (the real game server cannot be had here): one character.
package server;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/** A character of an account, with what the world module sends about it. */
public final class GameChar {
    public final int id;
    public final Account account;
    public final int slot;
    public final String name;
    /** Race and profession as the client sends them in 0x01000300: 1-based. */
    public final int race;
    public final int profession;
    public int level = 1;
    public int mapId = GameMap.HOME;
    /** World pixel position (Entity x, y). */
    public int x;
    public int y;
    public int hp = 100;
    public int maxHp = 100;
    public int mp = 50;
    public int maxMp = 50;
    public int exp = 0;
    public int maxExp = 100;
    public int gold = 1000;
    /** Free per-character data for other modules (friends, mail, bag ...), keyed by their name. */
    public final Map<String, Object> data = new HashMap<>();

    public GameChar(int id, Account account, int slot, String name, int race, int profession) {
        this.id = id;
        this.account = account;
        this.slot = slot;
        this.name = name;
        this.race = race;
        this.profession = profession;
        GameMap home = GameMap.get(GameMap.HOME);
        this.x = home.spawnX();
        this.y = home.spawnY();
    }

    /** The module state kept in data under key; made by first and kept there on first use. */
    @SuppressWarnings("unchecked")
    public <T> T state(String key, Supplier<T> first) {
        return (T) data.computeIfAbsent(key, k -> first.get());
    }

    /** Faction (Entity groupId, Config.groupNames): race 1 is group 0, the other races group 1. */
    public int groupId() {
        return race <= 1 ? 0 : 1;
    }

    /** The class id the client indexes 1-based tables with: the profession. */
    public int classId() {
        return profession;
    }
}
