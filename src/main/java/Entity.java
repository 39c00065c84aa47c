import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 实体 — base of every unit on the map. Categories (type): 1 other player, 2 monster, 3 NPC,
// 4 local player, 5 resource node.
public abstract class Entity {
    public int id;
    // World pixel position; drawn at x - scrollX, y - scrollY + 20.
    public int x;
    public int y;
    // Grid indices: tileX is the first index of TileMap.tileGrid (< mapWidth).
    public int tileX;
    public int tileY;
    public byte type;
    // Subtype: monster sprite 0..5, resource kind 0..4, NPC icon.
    public byte kind;
    public byte level;
    public String name = "";
    public int groupId;
    // Monster colour: 0 yellow, otherwise red.
    public byte team;
    public int timer;
    public int maxTimer;
    public int deathTimer;
    public int hp;
    public int maxHp;
    public int mp;
    public int maxMp;
    // 0 idle, 1 attacking, 3 gone/dead.
    public byte state;
    // Buff icons, one per HudRenderer.iconIndex entry.
    public boolean[] buffs = new boolean[22];
    // Spouse mark.
    public boolean marked;
    // Duel partner.
    public Entity duelPartner;
    public int targetId = -1;
    public int pathStep = -1;
    // Pixel destination that updatePosition walks toward.
    public int destX;
    public int destY;
    public Image image;
    public short[][] frameOffsets;
    public short[] palette;
    public short[][] frameMap;
    public int frameRow;
    public int frameCol;
    public boolean mirrored;
    // NPC icon: 0 none, n draws frame n-1 of layers[2].
    public int frames;

    // Pixels moved per frame toward the destination.
    public static final int STEP = 6;

    public abstract void load();

    public abstract void update();

    public abstract void draw(Graphics g, int offsetX, int offsetY);

    public void setState(byte s) {
        state = s;
    }

    public void setAnimation(byte row) {
        frameRow = row;
        frameCol = 0;
    }

    // Places the unit on its cell and stops any walk.
    public void setTile(int tx, int ty) {
        tileX = tx;
        tileY = ty;
        destX = x;
        destY = y;
        pathStep = -1;
    }

    // Sets a new pixel destination; updatePosition walks there.
    public void moveTo(int px, int py) {
        destX = px;
        destY = py;
        pathStep = 0;
    }

    // One step of at most STEP pixels per axis toward the destination.
    public void updatePosition() {
        if (x == destX && y == destY) {
            pathStep = -1;
            return;
        }
        int dx = destX - x;
        int dy = destY - y;
        if (dx > STEP) dx = STEP;
        if (dx < -STEP) dx = -STEP;
        if (dy > STEP) dy = STEP;
        if (dy < -STEP) dy = -STEP;
        if (dx != 0) {
            mirrored = dx < 0;
        }
        x += dx;
        y += dy;
        tileX = TileMap.screenToTileX(y, x);
        tileY = TileMap.screenToTileY(y, x);
        pathStep++;
    }

    public void updateSprite() {
        if (frameMap == null || frameRow >= frameMap.length || frameMap[frameRow].length == 0) {
            return;
        }
        frameCol++;
        if (frameCol >= frameMap[frameRow].length) {
            frameCol = 0;
        }
    }

    // An attack lasts one pass of the current animation row, then the unit is idle again.
    public void updateAttack() {
        if (state == 1 && frameCol == 0) {
            setState((byte) 0);
        }
    }

    public void updateTimers() {
        if (timer > 0) timer--;
        deathTimer++;
    }

    // Selection ring under the selected unit and the spouse mark above a marked one.
    public void drawOverlay(Graphics g, int offsetX, int offsetY) {
        int sx = x - TileMap.scrollX + offsetX;
        int sy = y - TileMap.scrollY + offsetY;
        if (this == EntityManager.selected && this != PlayerData.getPlayer()) {
            g.setColor(0xFFFF00);
            g.drawArc(sx - 10, sy - 5, 20, 10, 0, 360);
        }
        if (marked && MainCanvas.cursorLayer != null) {
            MainCanvas.cursorLayer.draw(g, sx - (MainCanvas.cursorLayer.width >> 1), sy - 62, 0, false);
        }
    }

    // Detached copy kept in ActorList when a team member leaves view.
    public Entity toRecord() {
        PlayerUnit record = new PlayerUnit();
        record.id = id;
        record.name = name;
        record.level = level;
        record.groupId = groupId;
        record.hp = hp;
        record.maxHp = maxHp;
        record.mp = mp;
        record.maxMp = maxMp;
        record.tileX = tileX;
        record.tileY = tileY;
        return record;
    }
}
