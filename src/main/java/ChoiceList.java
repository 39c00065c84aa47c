import javax.microedition.lcdui.Graphics;

/**
 * List of text rows under an optional label. UP/DOWN move the highlighted row and send 4128; at
 * either end the key is left to the page. With a menu, FIRE or the left soft key opens it; while
 * open the menu takes the keys and its 80x events are sent with this list's id.
 */
public final class ChoiceList extends BaseScreen {
    private static final int ROW = 20;

    public String label;
    public int selectedIndex;
    String[] items;
    private int[] colors;

    public ChoiceList(BaseScreen parent, short w, String[] rows) {
        super(parent);
        width = w;
        setItems(rows);
    }

    /** count empty rows. */
    public ChoiceList(BaseScreen parent, short w, int count) {
        this(parent, w, new String[count]);
        for (int i = 0; i < count; i++) {
            items[i] = "";
        }
    }

    private void measure() {
        height = (short) ((label == null ? 0 : ROW) + (items.length == 0 ? 1 : items.length) * ROW);
    }

    /** Replaces every row; the selection is kept inside the new rows. */
    public final void setItems(String[] rows) {
        items = rows;
        colors = new int[rows.length];
        for (int i = 0; i < rows.length; i++) {
            colors[i] = 0xF8F8A0;
        }
        if (selectedIndex > rows.length - 1) {
            selectedIndex = rows.length - 1;
        }
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        measure();
    }

    public final void setItem(int index, String text) {
        if (index < items.length) {
            items[index] = text;
        }
    }

    public final void addItem(String text) {
        String[] rows = new String[items.length + 1];
        System.arraycopy(items, 0, rows, 0, items.length);
        rows[items.length] = text;
        int[] c = new int[rows.length];
        System.arraycopy(colors, 0, c, 0, colors.length);
        c[items.length] = 0xF8F8A0;
        items = rows;
        colors = c;
        measure();
    }

    public final void setItemColor(int color, int index) {
        colors[index] = color;
    }

    public final String getSelectedText() {
        if (items.length == 0) {
            return null;
        }
        return items[selectedIndex];
    }

    /** The menu was built as a top-level window; it now belongs to this list. */
    public final void setMenu(ChoiceMenu m) {
        menu = m;
        menuOpen = false;
        if (m != null) {
            Dialogs.removeWindow(m);
        }
    }

    /** The label is usually set after construction; the size is taken again when placed. */
    public final void setParent(BaseScreen p) {
        parent = p;
        measure();
    }

    /** y of the highlighted row, so the page scrolls to it. */
    public final short getY() {
        return (short) (y + (label == null ? 0 : ROW) + selectedIndex * ROW);
    }

    public final UiEvent navigate() {
        if (commandId == -1 && parent != null) {
            commandId = parent.commandId;
        }
        if (menu != null) {
            if (menuOpen) {
                UiEvent e = menu.navigate();
                if (e == null) {
                    return null;
                }
                if (e.key == 801 || e.key == 804) {
                    menuOpen = false;
                }
                return new UiEvent(commandId, e.key);
            }
            if (BaseScreen.isKeyPressed(17) || BaseScreen.isKeyPressed(14)) {
                menuOpen = true;
                return null;
            }
        }
        if (BaseScreen.isKeyPressed(11) && selectedIndex > 0) {
            selectedIndex--;
            return new UiEvent(commandId, 4128);
        }
        if (BaseScreen.isKeyPressed(13) && selectedIndex < items.length - 1) {
            selectedIndex++;
            return new UiEvent(commandId, 4128);
        }
        return null;
    }

    public final void drawAt(Graphics g, int absX, int absY) {
        int px = x + absX;
        int py = y + absY;
        g.setFont(Dialogs.font);
        if (label != null) {
            g.setColor(0xEFD99F);
            g.drawString(label, px, py, Graphics.LEFT | Graphics.TOP);
            py += ROW;
        }
        for (int i = 0; i < items.length; i++) {
            if (i == selectedIndex) {
                g.setColor(0x250B03);
                g.fillRect(px, py + i * ROW, width, ROW);
                g.setColor(selected ? 0xE4CE57 : 0xA79169);
                g.drawRect(px, py + i * ROW, width, ROW);
            }
            g.setColor(colors[i]);
            g.drawString(items[i] == null ? "" : items[i], px + 4, py + i * ROW + 2, Graphics.LEFT | Graphics.TOP);
        }
    }
}
