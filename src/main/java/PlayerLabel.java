import javax.microedition.lcdui.Graphics;

public final class PlayerLabel extends Entity {
  public PlayerLabel() {
    type = 3;
  }

  public final void load() {
    deathTimer = 0;
    id = PacketStream.readInt();
    x = PacketStream.readInt();
    y = PacketStream.readInt();
    // The value is read only to advance the stream past this byte, then overwritten. The reads
    // must keep this order.
    state = PacketStream.readByte();
    state = 0;
    loadImage();
    frames = kind = PacketStream.readByte();
    name = PacketStream.readString();
    hp = 100;
    maxHp = 100;
    mp = 100;
    maxMp = 100;
    // screenToTile takes y before x.
    tileX = TileMap.screenToTileX(y, x);
    tileY = TileMap.screenToTileY(y, x);
    setTile(tileX, tileY);
    TileMap.markTile(tileX, tileY);
    setState((byte)0);
    setAnimation((byte)2);
  }
  
  public final void draw(Graphics g, int offsetX, int offsetY) {
    // Anchored TOP|LEFT, so subtracting half the width and the full height puts the image's
    // bottom centre at (x, y).
    g.drawImage(image, x - TileMap.scrollX - (image.getWidth() >> 1) + offsetX, y - TileMap.scrollY - image.getHeight() + offsetY, Graphics.TOP | Graphics.LEFT);

    int textOffset;
    int frame;
    int color;
    // Without labels enabled, only the selected entity shows its name
    if (!Config.showLabels && (!Config.showLabels && this != EntityManager.selected)) {
      frame = frames - 1;
      if (frames != 0) {
        MainCanvas.layers[2].draw(g, x - TileMap.scrollX - 3 + offsetX, y - TileMap.scrollY - 46 + offsetY, frame, false);
      }
    } else {
      // With an icon frame, the name starts 9 px right of the icon and is left-anchored.
      // Without one, it is centred on x (17).
      textOffset = frames != 0 ? 9 : 0;
      color = 65535;
      frame = frames - 1;
      if (textOffset != 0) {
        MainCanvas.layers[2].draw(g, x - TileMap.scrollX - (MainCanvas.defaultFont.stringWidth(name) >> 1) + offsetX, y - TileMap.scrollY - 46 + 5 + offsetY, frame, false);
      }
      if (textOffset != 0) {
        // A black copy drawn one pixel down and right forms a shadow under the coloured text.
        g.setColor(0);
        g.drawString(name, x - TileMap.scrollX - (MainCanvas.defaultFont.stringWidth(name) >> 1) + textOffset + 1 + offsetX, y - TileMap.scrollY - 44 + 1 + offsetY, Graphics.TOP | Graphics.LEFT);
        g.setColor(color);
        g.drawString(name, x - TileMap.scrollX - (MainCanvas.defaultFont.stringWidth(name) >> 1) + textOffset + offsetX, y - TileMap.scrollY - 44 + offsetY, Graphics.TOP | Graphics.LEFT);
      } else {
        g.setColor(0);
        g.drawString(name, x - TileMap.scrollX + 1 + offsetX, y - TileMap.scrollY - 44 + 1 + offsetY, Graphics.TOP | Graphics.HCENTER);
        g.setColor(color);
        g.drawString(name, x - TileMap.scrollX + offsetX, y - TileMap.scrollY - 44 + offsetY, Graphics.TOP | Graphics.HCENTER);
      } 
    } 
  }
  
  public final void update() {}
  
  private void loadImage() {
    image = MainCanvas.npcImage;
  }
}
