import javax.microedition.lcdui.Graphics;

// 其他玩家 — another player on the map (category 1), drawn with the man sprites.
public class PlayerUnit extends Entity {
    // 1-based class (1..4).
    public byte classId;

    public PlayerUnit() {
        this.type = 1;
    }

    // 0x02000280 category 1: int id, int x, int y, byte classId, byte level, str name,
    // int groupId, int hp, int maxHp.
    public void load() {
        this.id = PacketStream.readInt();
        this.x = PacketStream.readInt();
        this.y = PacketStream.readInt();
        this.classId = PacketStream.readByte();
        this.level = PacketStream.readByte();
        this.name = PacketStream.readString();
        this.groupId = PacketStream.readInt();
        this.hp = PacketStream.readInt();
        this.maxHp = PacketStream.readInt();
        // MP is not sent.
        this.mp = 100;
        this.maxMp = 100;
        // Players carry no countdown; a positive timer keeps EntityManager from expiring them.
        this.timer = 1;
        this.maxTimer = 1;
        this.loadSprites();
        this.tileX = TileMap.screenToTileX(this.y, this.x);
        this.tileY = TileMap.screenToTileY(this.y, this.x);
        this.setTile(this.tileX, this.tileY);
        TileMap.markTile(this.tileX, this.tileY);
        this.setState((byte) 0);
        this.setAnimation((byte) 2);
    }

    // Sprite sets 0..3 (w.png) are group 0, 4..7 (b.png) the other group; one per class.
    public final void loadSprites() {
        int set = (this.groupId != 0 ? 4 : 0) + ((this.classId - 1) & 3);
        this.image = MainCanvas.manImages[set >> 2];
        this.frameOffsets = MainCanvas.manFrames[set];
        this.palette = MainCanvas.manPalettes[set];
        this.frameMap = MainCanvas.manData[set];
    }

    public void update() {
        this.updatePosition();
        this.updateSprite();
        if (this.state == 1) {
            this.updateAttack();
        }
        TileMap.markTile(this.tileX, this.tileY);
    }

    public void draw(Graphics graphics, int offsetX, int offsetY) {
        AppUtils.drawFrames(this.image, graphics, this.frameOffsets[this.frameMap[this.frameRow][this.frameCol]], this.palette,
                this.x - TileMap.scrollX + offsetX, this.y - TileMap.scrollY + offsetY, this.mirrored);
        if (Config.showLabels || this == EntityManager.selected) {
            // Same colours as the HUD: red for another group or the duel partner, else green.
            int color = 0xCFF00;
            if (this.groupId != PlayerData.getPlayer().groupId || this.duelPartner != null) {
                color = 0xFF0000;
            }
            if (this.type == 4) {
                color = 0xFFFFFF;
            }
            graphics.setColor(0);
            graphics.drawString(this.name, this.x - TileMap.scrollX + 1 + offsetX, this.y - TileMap.scrollY - 49 + 1 + offsetY, 17);
            graphics.setColor(color);
            graphics.drawString(this.name, this.x - TileMap.scrollX + offsetX, this.y - TileMap.scrollY - 49 + offsetY, 17);
        }
        this.drawOverlay(graphics, offsetX, offsetY);
    }
}
