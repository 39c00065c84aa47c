/*
 * Represents a type-2 entity built from a packet. load reads its fields from PacketStream in a
 * fixed order, maps the sprite code through Config.spriteMap, binds the shared sprite tables from
 * MainCanvas and places the entity on the tile grid. update runs every frame and keeps the tile
 * marked. draw renders the current animation frame, plus an optional name label, and then hands
 * over to drawOverlay.
 */
import javax.microedition.lcdui.Graphics;

// 实体 — 角色
public final class Character extends Entity {
    public Character() {
        this.type = 2;
    }

    public final void load() {
        this.deathTimer = 0;
        // Fields must be read in exactly the order the sender wrote them; moving any read shifts
        // every value after it.
        this.id = PacketStream.readInt();
        this.x = PacketStream.readInt();
        this.y = PacketStream.readInt();
        // The raw code is mapped before loadSprites runs, because all four sprite tables are
        // indexed by kind.
        this.kind = findMapped(PacketStream.readByte());
        this.loadSprites();
        this.level = PacketStream.readByte();
        this.name = PacketStream.readString();
        this.groupId = PacketStream.readInt();
        // The starting timer also becomes maxTimer, and hp is set to a full 100 of 100 whatever
        // the packet holds.
        this.timer = PacketStream.readInt();
        this.maxTimer = this.timer;
        // This byte is read only to keep the stream aligned; its value is dropped.
        PacketStream.readByte();
        this.hp = 100;
        this.maxHp = 100;
        this.team = PacketStream.readByte();
        this.tileX = TileMap.screenToTileX(this.y, this.x);
        this.tileY = TileMap.screenToTileY(this.y, this.x);
        this.setTile(this.tileX, this.tileY);
        TileMap.markTile(this.tileX, this.tileY);
        this.setState((byte) 0);
        this.setAnimation((byte) 2);
    }

    public final void update() {
        this.updatePosition();
        this.updateSprite();

        // State 1 has no break, so it runs updateAttack and then falls into the default timer
        // update and tile marking, which every state gets.
        switch (this.state) {
            case 1:
                this.updateAttack();
            default:
                this.updateTimers();
                TileMap.markTile(this.tileX, this.tileY);
        }
    }

    private void loadSprites() {
        this.image = MainCanvas.monsterImages[this.kind];
        this.frameOffsets = MainCanvas.monsterFrames[this.kind];
        this.palette = MainCanvas.monsterPalettes[this.kind];
        this.frameMap = MainCanvas.monsterData[this.kind];
    }

    public final void draw(Graphics graphics, int offsetX, int offsetY) {
        // frameMap turns the current row and column into a frame index, and that index selects the
        // offsets used to cut the frame from the image.
        AppUtils.drawFrames(this.image, graphics, this.frameOffsets[this.frameMap[this.frameRow][this.frameCol]], this.palette,
                this.x - TileMap.scrollX + offsetX, this.y - TileMap.scrollY + offsetY, this.mirrored);
        if (Config.showLabels || this == EntityManager.selected) {
            int color;
            // Team 0 gets one label color and any other team value gets the other.
            if (this.team == 0) {
                color = 16776960;
            } else {
                color = 16711680;
            }

            // 先画黑色阴影，再画彩色名字
            graphics.setColor(0);
            // The shadow is offset 1 px right and down, 49 px above y.
            graphics.drawString(this.name, this.x - TileMap.scrollX + 1 + offsetX, this.y - TileMap.scrollY - 49 + 1 + offsetY, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(color);
            graphics.drawString(this.name, this.x - TileMap.scrollX + offsetX, this.y - TileMap.scrollY - 49 + offsetY, Graphics.TOP | Graphics.HCENTER);
        }

        this.drawOverlay(graphics, offsetX, offsetY);
    }

    /**
     * Linear search of spriteMap rows as code-to-kind pairs: the first row whose column 0 equals
     * code gives column 1, so with a row {7, 3} code 7 yields 3; a code found in no row falls back
     * to 1.
     */
    private static byte findMapped(byte code) {
        for (int i = 0; i < Config.spriteMap.length; ++i) {
            if (code == Config.spriteMap[i][0]) {
                return Config.spriteMap[i][1];
            }
        }

        return 1;
    }
}
