/*
 * Represents a type-5 entity that is read from a packet, pinned to one tile and drawn as a static
 * frame. load reads its fields, places it on the grid and sets a name per kind, and kind 4 also
 * registers a TileMap slot. update does nothing, and draw picks a frame from layers[0] by kind
 * unless state is 3.
 */
import javax.microedition.lcdui.Graphics;

// 采集资源节点 — 矿石, 木材, 草药, 皮革, 旗帜
public final class ResourceNode extends Entity {

    // ── 方法 ──
    public ResourceNode() {
        this.type = 5;
    }

    public final void load() {
        // The read order here differs from Character.load: id, kind and level come first, then the
        // coordinates.
        this.id = PacketStream.readInt();
        this.kind = PacketStream.readByte();
        this.level = PacketStream.readByte();
        this.x = PacketStream.readInt();
        this.y = PacketStream.readInt();
        // The screen-to-tile helpers take (y, x); tileX is the first grid index, as markTile and
        // TileMap's drawing take it.
        this.tileX = TileMap.screenToTileX(this.y, this.x);
        this.tileY = TileMap.screenToTileY(this.y, this.x);
        this.setTile(this.tileX, this.tileY);
        TileMap.markTile(this.tileX, this.tileY);
        this.setState((byte) 0);
        // Kinds outside 0 to 4 leave name unchanged, and only kind 4 touches TileMap slots.
        switch (this.kind) {
            case 0:
                this.name = "\u77ff\u7c7b";
                break;
            case 1:
                this.name = "\u6728\u7c7b";
                break;
            case 2:
                this.name = "\u8349\u7c7b";
                break;
            case 3:
                this.name = "\u76ae\u7c7b";
                break;
            case 4:
                TileMap.addSlot(this.tileX, this.tileY);
                this.name = "\u65d7\u5e1c";
        }

    }

    public final void update() {
    }

    public final void draw(Graphics graphics, int offsetX, int offsetY) {
        if (this.state != 3) {
            // Half the layer width is subtracted to center the frame on x, and the frame is raised
            // by its height less 6 so it rests just below y: with width 32 and height 40, drawX =
            // x - scrollX - 16 and drawY = y - scrollY - 34.
            int drawX = this.x - TileMap.scrollX - (MainCanvas.layers[0].width >> 1) + offsetX;
            int drawY = this.y - TileMap.scrollY - MainCanvas.layers[0].height + 6 + offsetY;
            MainCanvas.layers[0].drawFrame(graphics, drawX, drawY, this.kind, false);
        }

    }
}
