import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// 图块精灵 — an image of equal frames in a grid, read from a package through AppUtils.
public final class ArrowSprite {
    public Image image;
    // Frame size.
    public int width;
    public int height;
    public int frameWidth;
    public int frameHeight;
    private int columns;
    private int count;

    public ArrowSprite(String png, String pkg, int frameW, int frameH) {
        image = AppUtils.loadImageBytes(AppUtils.loadPackageEntry(pkg, png));
        width = frameWidth = frameW;
        height = frameHeight = frameH;
        if (image != null) {
            columns = image.getWidth() / frameW;
            count = columns * (image.getHeight() / frameH);
        }
    }

    // Draws a frame with its top-left corner at (x, y), mirrored if asked.
    public final void draw(Graphics g, int x, int y, int frame, boolean mirror) {
        drawAnchored(g, x, y, Graphics.TOP | Graphics.LEFT, frame, mirror);
    }

    // Draws a frame placed by a Graphics anchor.
    public final void draw(Graphics g, int x, int y, int anchor, int frame) {
        drawAnchored(g, x, y, anchor, frame, false);
    }

    public final void drawFrame(Graphics g, int x, int y, int frame, boolean mirror) {
        drawAnchored(g, x, y, Graphics.TOP | Graphics.LEFT, frame, mirror);
    }

    public final void paint(Graphics g, int x, int y, int frame, boolean mirror) {
        drawAnchored(g, x, y, Graphics.TOP | Graphics.LEFT, frame, mirror);
    }

    // A frame outside the image draws nothing.
    private void drawAnchored(Graphics g, int x, int y, int anchor, int frame, boolean mirror) {
        if (frame < 0 || frame >= count) {
            return;
        }
        g.drawRegion(image, frame % columns * frameWidth, frame / columns * frameHeight, frameWidth, frameHeight,
                mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, x, y, anchor);
    }
}
