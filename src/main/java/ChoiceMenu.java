/*
 * A bottom-left popup list of text items that can be disabled one by one, with an optional nested
 * menu drawn on top. The constructors call measure, which sizes the box from the item texts and
 * marks every item enabled; the menu starts hidden. navigate turns key presses into UiEvents
 * tagged with commandId. It moves selectedIndex past disabled items and forwards up and down to
 * the submenu while one is open. Before painting, drawAt moves a selection that points at a
 * disabled item, in the direction of the last move.
 */
import javax.microedition.lcdui.Graphics;

public final class ChoiceMenu extends BaseScreen {
    private String[] items;
    public int selectedIndex;
    private int itemCount;
    public ChoiceMenu submenu;
    /**
     * Parallel to items and filled with true by measure, so it stays null when the menu was built
     * with null entries.
     */
    private boolean[] itemEnabled;
    /**
     * Set by the last up or down key and read by drawAt to choose which way to skip a disabled
     * selection.
     */
    public boolean movingUp = false;

    public ChoiceMenu(String[] entries) {
        super(Dialogs.parentScreen);
        items = entries;
        measure();
        visible = false;
    }

    public ChoiceMenu(PagedDialog parent, String[] entries) {
        super(parent);
        items = entries;
        measure();
        visible = false;
    }

    public final void drawAt(Graphics g, int absX, int absY) {
        int i;
        g.setClip(0, 0, Dialogs.screenWidth, Dialogs.screenHeight);
        g.setColor(0x250B03);
        g.fillRect(x + absX, y + absY, width, height);
        g.setColor(0xA79169);
        g.drawRect(x + absX, y + absY, width, height);

        if (items == null) {
            return;
        }

        // Takes at most itemCount steps, so when every item is disabled the selection goes round
        // once and ends back where it started instead of looping forever.
        for (i = 0; i < itemCount; i++) {
            if (!itemEnabled[selectedIndex]) {
                if (movingUp) {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = (byte) (itemCount - 1);
                    }
                } else {
                    selectedIndex++;
                    if (selectedIndex > itemCount - 1) {
                        selectedIndex = 0;
                    }
                }
            }
        }

        for (i = 0; i < itemCount; i++) {
            if (itemEnabled[i]) {
                if (selectedIndex == i) {
                    g.setColor(0xF8F8A0);
                } else {
                    g.setColor(0xA79169);
                }
            } else {
                g.setColor(0x6C868F);
            }
            // Rows are one font height apart below a 5-pixel top margin; e.g. with fontHeight 16
            // the third item (i = 2) is drawn at y + absY + 37.
            g.drawString(items[i], x + absX + 4, y + absY + 5 + Dialogs.fontHeight * i, Graphics.LEFT | Graphics.TOP);
        }

        // The submenu gets the same offset because its own x and y were already set by
        // positionSubmenu.
        if (submenu != null) {
            submenu.drawAt(g, absX, absY);
        }
    }

    public final void draw(Graphics g) {
        drawAt(g, 0, 0);
    }

    public final UiEvent navigate() {
        if (BaseScreen.isKeyPressed(11)) { // UP
            movingUp = true;
            if (submenu != null) {
                return submenu.navigate();
            }

            // remaining is 0 when the selection is already at the top, which sends the loop
            // straight to the wrap branch below; e.g. with items enabled as [yes, no, no] and
            // selectedIndex 0, it wraps to 2, skips 2 and 1, and stops at 0.
            int remaining = 1;
            if (selectedIndex > 0) {
                selectedIndex--;
                remaining = 1;
            } else {
                remaining = 0;
            }

            int wraps = 0;
            while (true) {
                if (remaining != 0) {
                    if (!itemEnabled[selectedIndex]) {
                        selectedIndex--;
                        if (selectedIndex >= 0) {
                            continue;
                        }
                        remaining = 0;
                        continue;
                    }
                    // Event 802 is returned for any up press, whether or not the selection moved.
                    return new UiEvent(commandId, 802);
                }
                // Wraps from the top to the last item and keeps skipping disabled items. A second
                // wrap means every item is disabled, so the search stops there.
                selectedIndex = (byte) (itemCount - 1);
                if (++wraps > 1) {
                    return new UiEvent(commandId, 802);
                }
                remaining = 1;
            }
        }

        if (BaseScreen.isKeyPressed(13)) { // DOWN
            movingUp = false;
            if (submenu != null) {
                return submenu.navigate();
            }

            // Mirrors the up branch: remaining 0 at the last item goes straight to wrapping to
            // index 0, and 803 is returned once an enabled item is reached or after the second
            // wrap.
            int remaining = 1;
            if (selectedIndex < itemCount - 1) {
                selectedIndex++;
                remaining = 1;
            } else {
                remaining = 0;
            }

            int wraps = 0;
            while (true) {
                if (remaining != 0) {
                    if (!itemEnabled[selectedIndex]) {
                        selectedIndex++;
                        if (selectedIndex <= itemCount - 1) {
                            continue;
                        }
                        remaining = 0;
                        continue;
                    }
                    return new UiEvent(commandId, 803);
                }
                // Wraps from the bottom to the first item and keeps skipping disabled items. A
                // second wrap means every item is disabled, so the search stops there.
                selectedIndex = 0;
                if (++wraps > 1) {
                    return new UiEvent(commandId, 803);
                }
                remaining = 1;
            }
        }

        // The remaining keys only report an event; they never change selectedIndex and are not
        // forwarded to an open submenu.
        if (BaseScreen.isKeyPressed(17) || BaseScreen.isKeyPressed(14)) {
            return new UiEvent(commandId, 801);
        }
        if (BaseScreen.isKeyPressed(18)) {
            return new UiEvent(commandId, 804);
        }
        if (BaseScreen.isKeyPressed(15)) {
            return new UiEvent(commandId, 805);
        }
        return null;
    }

    /**
     * Sizes and places the menu: height is one font height per item plus 10, width is the widest
     * item plus 8, and the box sits 3 pixels from the left and bottom edges; e.g. 4 items with
     * fontHeight 16 on a 320-pixel screen give height 74 and y 243.
     */
    private void measure() {
        int i;
        if (items == null) {
            return;
        }

        itemCount = items.length;
        height = (short) (itemCount * Dialogs.fontHeight + 10);

        if (items != null) {
            for (i = 0; i < itemCount; i++) {
                short w = (short) Dialogs.font.stringWidth(items[i]);
                // width is not reset first, so the result is never narrower than a width already
                // set.
                if (width < w) {
                    width = w;
                }
            }
            width = (short) (width + 8);
        } else {
            height = 0;
        }

        x = 3;
        y = (short) (Dialogs.screenHeight - height - 3);

        itemEnabled = new boolean[itemCount];
        for (i = itemCount - 1; i >= 0; i--) {
            itemEnabled[i] = true;
        }
    }

    /**
     * Indexes at or beyond the item count are ignored. After disabling, the selection moves to the
     * lowest-numbered enabled item even if the current one is still enabled; if none is enabled it
     * is left unchanged.
     */
    public final void disableItem(byte idx) {
        if (idx >= itemEnabled.length) {
            return;
        }
        itemEnabled[idx] = false;

        int i = 0;
        int count = itemEnabled.length;
        while (i < count) {
            if (itemEnabled[i]) {
                selectedIndex = (byte) i;
                return;
            }
            i++;
        }
    }

    public final void enableItem(int idx) {
        itemEnabled[idx] = true;
    }

    /**
     * The submenu is built with a null parent and then placed next to the current selection.
     */
    public final void openSubmenu(String[] list) {
        if (list == null) {
            submenu = null;
        } else {
            submenu = new ChoiceMenu(null, list);
            positionSubmenu();
        }
    }

    /**
     * Places the submenu 30 pixels right of this menu and one row below the selected item. It is
     * clamped to stay 5 pixels from the right edge and to leave a font height plus 7 pixels at the
     * bottom; e.g. x 3 gives px 33 unless the screen is too narrow for the submenu.
     */
    private void positionSubmenu() {
        int maxX = Dialogs.screenWidth - submenu.width - 5;
        int maxY = Dialogs.screenHeight - Dialogs.fontHeight - 7 - submenu.height;
        int px = x + 30;
        int py = y + 6 + Dialogs.fontHeight + selectedIndex * Dialogs.fontHeight;

        submenu.x = (short) (px > maxX ? maxX : px);
        submenu.setY((short) (py < maxY ? py : maxY));
    }

    public final void setSubmenu(ChoiceMenu menu) {
        if (menu == null) {
            submenu = null;
        } else {
            submenu = menu;
            positionSubmenu();
        }
    }

    public final String getSelectedText() {
        return items[selectedIndex];
    }

    /**
     * Out-of-range indexes and a null item array are ignored; measure is not rerun, so width and
     * height keep their earlier values.
     */
    public final void setItem(int idx, String text) {
        if (idx >= itemCount || items == null) {
            return;
        }
        items[idx] = text;
    }

    /** Moves the selection to the next enabled item, wrapping at the end. */
    public final void switchItem() {
        // Takes at most itemCount steps, so if no item is enabled the selection comes back to
        // where it started.
        for (int i = 0; i < itemCount; i++) {
            selectedIndex++;
            if (selectedIndex > itemCount - 1) {
                selectedIndex = 0;
            }
            if (itemEnabled[selectedIndex]) {
                return;
            }
        }
    }

    /**
     * Only widens the box, never narrows it.
     */
    public final void ensureWidth(short w) {
        if (w > width) {
            width = w;
        }
    }
}
