import javax.microedition.lcdui.Graphics;

// 玩家数据 — the local player (category 4) and the account data; client side of the world
// module 0x02.
public final class PlayerData extends PlayerUnit {
    // Number-key bindings 1..8: -1 empty, 0 basic attack, 1..14 class skills, 15+ keyOptions.
    public static byte[] keyBindings = {-1, -1, -1, -1, -1, -1, -1, -1};
    public static boolean[] slotLocked = new boolean[8];
    public static byte[] skillLevels = new byte[14];
    public static int gold;
    public static int coins;

    private static PlayerData player = null;

    // Last walk direction: 1 up, 2 down, 3 left, 4 right.
    public byte moveDir;
    // Set when the server pushed the player back.
    public boolean placed;
    public int exp;
    public int maxExp;
    public short hitRate;

    private PlayerData() {
        this.type = 4;
    }

    public static PlayerData getInstance() {
        if (player == null) {
            player = new PlayerData();
        }
        return player;
    }

    public static PlayerData getPlayer() {
        return getInstance();
    }

    // Drops the player; the next getInstance starts empty.
    public static void reset() {
        player = null;
    }

    public static void setPositionX(short px) {
        getInstance().x = px;
        getInstance().place();
    }

    public static void setPositionY(short py) {
        getInstance().y = py;
        getInstance().place();
    }

    public static void setKeyBinding(int digit, int skill) {
        keyBindings[digit] = (byte) skill;
    }

    // Per-skill data of a class (1-based): [0] is the kind, 1 = passive (cannot be bound), 0 active.
    public static short[] getSkillData(byte cls, int skill) {
        if (cls < 1 || cls > 4 || skill < 1 || skill > 14) {
            return null;
        }
        String text = SkillScreen.getSkillText(cls - 1, skill, 0);
        return new short[] {(short) (text.startsWith("被动技能") ? 1 : 0)};
    }

    // Recomputes the cell from the pixel position and stops any walk.
    private void place() {
        setTile(TileMap.screenToTileX(y, x), TileMap.screenToTileY(y, x));
    }

    public final void setAction(byte action) {
        setState(action);
    }

    public final void update() {
        walk();
        updateSprite();
        if (state == 1) {
            updateAttack();
        }
        TileMap.markTile(tileX, tileY);
    }

    // Arrows or 2/4/6/8 move one step while held; solid cells and the map edge stop it.
    private void walk() {
        if (Dialogs.modalOpen || HudRenderer.getInstance().menu != null) {
            return;
        }
        byte dir = 0;
        if (MainCanvas.consumeKey((byte) 11) || MainCanvas.consumeKey((byte) 2)) {
            dir = 1;
        } else if (MainCanvas.consumeKey((byte) 13) || MainCanvas.consumeKey((byte) 8)) {
            dir = 2;
        } else if (MainCanvas.consumeKey((byte) 10) || MainCanvas.consumeKey((byte) 4)) {
            dir = 3;
        } else if (MainCanvas.consumeKey((byte) 12) || MainCanvas.consumeKey((byte) 6)) {
            dir = 4;
        }
        if (dir == 0) {
            return;
        }
        moveDir = dir;
        int nx = x;
        int ny = y;
        switch (dir) {
            case 1:
                ny -= STEP;
                break;
            case 2:
                ny += STEP;
                break;
            case 3:
                nx -= STEP;
                mirrored = true;
                break;
            case 4:
                nx += STEP;
                mirrored = false;
                break;
        }
        int tx = TileMap.screenToTileX(ny, nx);
        int ty = TileMap.screenToTileY(ny, nx);
        if (tx < 0 || ty < 0 || tx >= TileMap.mapWidth || ty >= TileMap.mapHeight || TileMap.isSolid(tx, ty)) {
            return;
        }
        boolean arrived = tx != tileX || ty != tileY;
        x = nx;
        y = ny;
        setTile(tx, ty);
        placed = false;
        MainCanvas.gameManager.send(0x02000100);
        // Arriving on an exit cell (TileMap.spawnTable: gx, gy, target map) asks to enter that
        // map; the answer 0x20000180 then loads it.
        for (int i = 0; arrived && i < TileMap.spawnTable.length; i++) {
            if (TileMap.spawnTable[i][0] == tx && TileMap.spawnTable[i][1] == ty) {
                TileMap.stateFlag = (byte) TileMap.spawnTable[i][2];
                MainCanvas.paused = true;
                MainCanvas.gameManager.send(536871168);
            }
        }
    }

    // Name and level at the top left of the HUD.
    public final void drawStatus(Graphics g) {
        g.setColor(0xFFFFFF);
        g.drawString(new StringBuffer().append(name).append(" ").append(level).append("级").toString(), 2, 1, Graphics.TOP | Graphics.LEFT);
    }

    // HP and MP figures beside the own bar at (5,23).
    public final void drawVitals(Graphics g) {
        g.setColor(0xFFFFFF);
        g.drawString(new StringBuffer().append(hp).append("/").append(maxHp).append(" ").append(mp).append("/").append(maxMp).toString(),
                30, 20, Graphics.TOP | Graphics.LEFT);
    }

    // Places the player on the loaded map and puts it into EntityManager (and the tile map)
    // unless it is there already, with no target (a unit of the map left may still be the
    // selection). Run when a map has finished loading.
    public static void enter() {
        getInstance().place();
        EntityManager.getInstance();
        EntityManager.selected = null;
        if (!EntityManager.entities.contains(getInstance())) {
            EntityManager.add(getInstance());
        }
    }

    // World module 0x02, server to client.
    public static void handlePacket(int cmd, byte[] data) {
        PacketStream.load(data);
        PlayerData p = getInstance();
        switch (cmd) {
            case 0x02000180:
                p.id = PacketStream.readInt();
                p.name = PacketStream.readString();
                p.level = PacketStream.readByte();
                p.classId = PacketStream.readByte();
                p.groupId = PacketStream.readInt();
                p.hp = PacketStream.readInt();
                p.maxHp = PacketStream.readInt();
                p.mp = PacketStream.readInt();
                p.maxMp = PacketStream.readInt();
                p.exp = PacketStream.readInt();
                p.maxExp = PacketStream.readInt();
                p.x = PacketStream.readInt();
                p.y = PacketStream.readInt();
                gold = PacketStream.readInt();
                coins = PacketStream.readInt();
                p.loadSprites();
                p.setState((byte) 0);
                p.setAnimation((byte) 2);
                enter();
                break;
            case 0x02000280: {
                Entity e = null;
                switch (PacketStream.readByte()) {
                    case 1:
                        e = new PlayerUnit();
                        break;
                    case 2:
                        e = new Character();
                        break;
                    case 3:
                        e = new PlayerLabel();
                        break;
                    case 5:
                        e = new ResourceNode();
                        break;
                }
                if (e == null) {
                    return;
                }
                e.load();
                // A unit sent again replaces the old one.
                EntityManager.removeById(e.id);
                EntityManager.add(e);
                break;
            }
            case 0x02000380: {
                Entity e = EntityManager.findById(PacketStream.readInt());
                int nx = PacketStream.readInt();
                int ny = PacketStream.readInt();
                if (e != null && e != p) {
                    e.moveTo(nx, ny);
                }
                break;
            }
            case 0x02000480:
                EntityManager.removeById(PacketStream.readInt());
                break;
            case 0x02000580:
                p.hp = PacketStream.readInt();
                if (p.hp <= 0) {
                    p.hp = 0;
                    p.setState((byte) 3);
                    MainCanvas.instance.setState((byte) 15);
                }
                break;
            case 0x02000C80:
                // Revive: the old map's units go, and the following 0x20000180 reloads the map.
                p.x = PacketStream.readInt();
                p.y = PacketStream.readInt();
                p.setState((byte) 0);
                EntityManager.clearAll();
                TileMap.getInstance().resetUnits();
                enter();
                MainCanvas.paused = true;
                break;
        }
    }

    // World module 0x02, client to server; null means an empty body.
    public static byte[] buildPacket(int cmd) {
        switch (cmd) {
            case 0x02000100:
                PacketStream.reset();
                PacketStream.writeInt(getInstance().x);
                PacketStream.writeInt(getInstance().y);
                return PacketStream.toBytes();
        }
        return null;
    }
}
