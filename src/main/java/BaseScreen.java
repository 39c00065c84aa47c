import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base of every widget and window. Positions are relative to the parent. A widget built with the
 * root screen (Dialogs.parentScreen) as parent is a top-level window and joins the Dialogs stack.
 */
public class BaseScreen {
    public short x;
    public short y;
    public short width;
    public short height;
    public BaseScreen parent;
    public Vector children = new Vector();
    /** Source id of the events this widget sends; -1 means none. */
    public int commandId = -1;
    public boolean selectable = true;
    /** Focus. */
    public boolean selected;
    public boolean visible = true;
    /** Popup menu of this widget, drawn over its page while menuOpen. */
    public ChoiceMenu menu;
    public boolean menuOpen;

    /** Key bits of the press being handled (MainCanvas.keyState layout). */
    public static int keys;
    /** Cleared by a widget that leaves the key to the screen below. */
    public static boolean keyHandled = true;

    public BaseScreen() {
    }

    public BaseScreen(BaseScreen parent) {
        this.parent = parent;
        if (parent != null && parent == Dialogs.parentScreen) {
            Dialogs.addWindow(this);
        }
    }

    /** Tests one key bit (0-9 digits, 10 LEFT, 11 UP, 12 RIGHT, 13 DOWN, 14 FIRE, 15 '*', 16 '#', 17/18 soft keys). */
    public static boolean isKeyPressed(int bit) {
        return MainCanvas.consumeKey((byte) bit);
    }

    public static void setKeyHandling(boolean handled) {
        keyHandled = handled;
    }

    /** false closes every window and message. */
    public static void setVisible(boolean v) {
        if (!v) {
            Dialogs.reset();
        }
    }

    public UiEvent navigate() {
        onKeyPressed(keys);
        return null;
    }

    public void onKeyPressed(int keyBits) {
    }

    public void drawAt(Graphics g, int absX, int absY) {
    }

    public void draw(Graphics g) {
        if (parent == null) {
            drawAt(g, 0, 0);
        } else {
            drawAt(g, parent.x, parent.y);
        }
    }

    public short getY() {
        return y;
    }

    public void setY(short v) {
        y = v;
    }

    public void setParent(BaseScreen p) {
        parent = p;
    }

    /** Gives this widget a popup menu of the given items. */
    public void setMenuItems(String[] items) {
        menu = new ChoiceMenu(null, items);
    }

    public void close() {
        Dialogs.removeWindow(this);
    }
}
