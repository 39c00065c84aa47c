/*
 * A titled panel that lays out child screens in left-to-right rows, keeps one selectable child as
 * the selection and draws the children scrolled so the selection stays in view. Adding a child
 * reruns the layout and moves the selection to the first selectable child. navigate lets the
 * selected child handle a key first. Only when that child returns null does the panel move the
 * selection up or down, or report confirm and cancel events with its commandId. A hint, when set,
 * takes 20 pixels from the visible area but is painted only by drawHint.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollPanel extends BaseScreen {
    /**
     * Used by layoutItems as the top of the current row and by drawAt as the selected child's y,
     * so its value between calls carries no meaning.
     */
    private short scrollOffset = 0;
    /**
     * Bottom of the laid-out content, including a 4-pixel gap under the tallest child of the last
     * row.
     */
    private short contentHeight = 0;
    public BaseScreen selected = null;
    public String confirmText = "";
    public String cancelText = "";
    private short cursorX = 0;
    public String title;
    private TextItem hint;

    public ScrollPanel(BaseScreen parent, String t, short pw, short ph) {
        super(parent);
        title = t;
        width = pw;
        height = ph;
        selectFirstSelectable();
    }

    /**
     * Does not clear the selected flag of an earlier selection, and leaves the selection unchanged
     * when no child is selectable.
     */
    private void selectFirstSelectable() {
        layoutItems();
        int count = children.size();
        int i = 0;
        while (i < count) {
            if (((BaseScreen) children.elementAt(i)).selectable) {
                selected = (BaseScreen) children.elementAt(i);
                selected.selected = true;
                return;
            }
            i++;
        }
    }

    private void layoutItems() {
        cursorX = 8;
        scrollOffset = 24;
        contentHeight = scrollOffset;
        int i = 0;
        int count = children.size();
        while (i < count) {
            BaseScreen child = (BaseScreen) children.elementAt(i);
            // Starts a new row when the child would pass a point 8 pixels before the right edge;
            // e.g. with width 176 and 70-pixel children, the first two sit at x 8 and 82 and the
            // third starts a new row at contentHeight.
            if (cursorX + child.width > width - 8) {
                cursorX = 8;
                scrollOffset = contentHeight;
            }
            child.x = cursorX;
            child.y = scrollOffset;
            short bottom = (short) (scrollOffset + child.height + 4);
            if (contentHeight < bottom) {
                contentHeight = bottom;
            }
            cursorX += (short) (child.width + 4);
            i++;
        }
    }

    public final void drawAt(Graphics g, int absX, int absY) {
        if (selected != null) {
            scrollOffset = selected.getY();
        } else {
            scrollOffset = 0;
        }

        int viewHeight = height - 48;
        // viewHeight is the area between the 24-pixel top and bottom bands; near the end of the
        // content the offset is held back so the last rows do not scroll past half the view.
        if (contentHeight - scrollOffset <= (viewHeight >> 1)) {
            scrollOffset = (short) (contentHeight - (viewHeight >> 1));
        }

        if (hint == null) {
            g.setClip(0 + absX, 24 + absY, width, height - 48);
        } else {
            viewHeight -= 20;
            g.setClip(0 + absX, 24 + absY, width, height - 48 - 20);
        }

        // Subtracting half the panel height centres the selected child, and the result is clamped
        // at 0 so the first rows never scroll below the top.
        int scrollBase = scrollOffset - (height >> 1);
        if (hint != null) {
            scrollBase += 20;
        }
        if (scrollBase < 0) {
            scrollBase = 0;
        }

        int i = 0;
        int count = children.size();
        BaseScreen child;
        while (i < count) {
            child = (BaseScreen) children.elementAt(i);
            child.drawAt(g, absX + 0, absY + 0 - scrollBase);
            i++;
        }

        if (selected != null) {
            if (selected.menu != null && selected.menuOpen) {
                selected.menu.draw(g);
            }
        }

        g.setClip(0, 0, Dialogs.screenWidth, Dialogs.screenHeight);

        // scroll bar
        if (contentHeight > Dialogs.screenHeight) {
            g.setColor(0xDB9C5E);
            // The bar appears only when the content is taller than the screen; e.g. viewHeight 252
            // and contentHeight 524 give a track of 500, a thumb of 252 * 252 / 500 = 127 pixels
            // and, with scrollBase 100, a thumb top at 50 + 24 + absY.
            int trackHeight = contentHeight - 20 - 4;
            if (hint != null) {
                trackHeight -= 20;
            }
            int thumbHeight = viewHeight * viewHeight / trackHeight;
            int thumbY = scrollBase * viewHeight / trackHeight + 20 + 4 + absY;
            g.fillRect(width - 5, thumbY, 3, thumbHeight);
        }
    }

    public final void draw(Graphics g) {
        // Uses the parent's position as the drawing origin.
        drawAt(g, parent.x, parent.y);
    }

    public final UiEvent navigate() {
        // A panel without its own commandId takes the parent's on first navigation.
        if (commandId == -1) {
            commandId = parent.commandId;
        }

        UiEvent result = null;
        if (selected != null) {
            result = selected.navigate();
        }
        if (result == null) {
            // Moves to the nearest selectable child before the selection; event 1 is returned even
            // when none is found and the selection stays.
            if (BaseScreen.isKeyPressed(11)) {
                int idx = children.indexOf(selected);
                int i = idx - 1;
                while (i >= 0) {
                    BaseScreen candidate = (BaseScreen) children.elementAt(i);
                    if (candidate.selectable) {
                        selected.selected = false;
                        selected = candidate;
                        selected.selected = true;
                        break;
                    }
                    i--;
                }
                return new UiEvent(commandId, 1);
            }

            // Same search towards the end of the list, returning event 0.
            if (BaseScreen.isKeyPressed(13)) {
                int idx = children.indexOf(selected);
                int count = children.size();
                int i = idx + 1;
                while (i < count) {
                    BaseScreen candidate = (BaseScreen) children.elementAt(i);
                    if (candidate.selectable) {
                        selected.selected = false;
                        selected = candidate;
                        selected.selected = true;
                        break;
                    }
                    i++;
                }
                return new UiEvent(commandId, 0);
            }

            // Confirm returns event 2 only while confirmText is not null; otherwise the key falls
            // through to the base class handling.
            if (BaseScreen.isKeyPressed(17) || BaseScreen.isKeyPressed(14)) {
                if (confirmText != null) {
                    return new UiEvent(commandId, 2);
                }
            } else if (BaseScreen.isKeyPressed(18)) {
                // With cancelText null, key handling is turned off before the base class handles
                // the key.
                if (cancelText != null) {
                    return new UiEvent(commandId, 3);
                }
                BaseScreen.setKeyHandling(false);
            }
            return super.navigate();
        }
        return result;
    }

    /**
     * Places the hint 44 pixels above the bottom edge at x 5.
     */
    public final void setHint(String h) {
        hint = new TextItem(h);
        hint.setY((short) (Dialogs.screenHeight - 40 - 4));
        hint.x = 5;
    }

    public final void drawHint(Graphics g) {
        if (hint != null) {
            hint.draw(g);
        }
    }

    public final void addItem(BaseScreen child) {
        children.addElement(child);
        selectFirstSelectable();
    }
}
