import javax.microedition.lcdui.Graphics;

/**
 * Top-level window of one or more ScrollPanel pages. The title bar (24 px) shows the page titles
 * as tabs, the bottom bar (24 px) the current page's soft-key labels. LEFT/RIGHT switch pages.
 */
public final class PagedDialog extends BaseScreen {
    public ScrollPanel[] pages;
    /** Current page. */
    public int selectedIndex;
    /** Set by the Dialogs.show* boxes: drawn above the windows and closed by Dialogs.clear. */
    public boolean message;

    public PagedDialog() {
        this("", Dialogs.screenWidth, Dialogs.screenHeight);
    }

    public PagedDialog(String title) {
        this(title, Dialogs.screenWidth, Dialogs.screenHeight);
    }

    public PagedDialog(String title, int w, int h) {
        this(new String[] { title }, w, h);
    }

    public PagedDialog(String[] titles, int w, int h) {
        super(Dialogs.parentScreen);
        width = (short) w;
        height = (short) h;
        pages = new ScrollPanel[titles.length];
        for (int i = 0; i < titles.length; i++) {
            pages[i] = new ScrollPanel(this, titles[i], (short) w, (short) h);
        }
    }

    public final ScrollPanel getPage(int i) {
        return pages[i];
    }

    public final ScrollPanel getItem(int i) {
        return pages[i];
    }

    /** null hides the label and suppresses the event; "" hides only the label. */
    public final void setSoftKeys(int page, String left, String right) {
        pages[page].confirmText = left;
        pages[page].cancelText = right;
    }

    public final void setItemKeys(int page, String left, String right) {
        setSoftKeys(page, left, right);
    }

    /** Adds a widget to a page; a widget built as a top-level window leaves the window stack. */
    public final void addItem(int page, BaseScreen w) {
        w.setParent(pages[page]);
        Dialogs.removeWindow(w);
        pages[page].addItem(w);
    }

    public final void replaceChild(int page, BaseScreen w) {
        addItem(page, w);
    }

    public final void insert(int page, BaseScreen w) {
        addItem(page, w);
    }

    public final void addChild(BaseScreen w) {
        addItem(0, w);
    }

    public final void add(BaseScreen w) {
        addItem(0, w);
    }

    /** One line as wide as its text, so a following input can share the row. */
    public final void addLabel(String text) {
        addItem(0, new TextItem(this, 0, text));
    }

    /** Text wrapped to the page width. */
    public final void addText(String text) {
        addItem(0, new TextItem(this, width - 16, text));
    }

    public final void addLine(String text) {
        addText(text);
    }

    public final void addHighlightedText(String text) {
        TextItem t = new TextItem(this, width - 16, text);
        t.color = 0xE4CE57;
        addItem(0, t);
    }

    /** Hint line of a page (above the soft-key bar). */
    public final void setItemText(int page, String text) {
        pages[page].setHint(text);
    }

    public final void setTip(String text) {
        pages[0].setHint(text);
    }

    /** commandId of the focused widget of the current page, or -1. */
    public final int getFocusedItemId() {
        BaseScreen s = pages[selectedIndex].selected;
        return s == null ? -1 : s.commandId;
    }

    public final void selectNext() {
        if (selectedIndex < pages.length - 1) {
            selectedIndex++;
        }
    }

    public final void selectPrevious() {
        if (selectedIndex > 0) {
            selectedIndex--;
        }
    }

    public final void resize(short h) {
        height = h;
        for (int i = 0; i < pages.length; i++) {
            pages[i].height = h;
        }
    }

    public final void setHeight(short h) {
        resize(h);
    }

    public final void dispose() {
        close();
    }

    public final void dismiss() {
        close();
    }

    public final UiEvent navigate() {
        ScrollPanel page = pages[selectedIndex];
        boolean menuShown = page.selected != null && page.selected.menuOpen;
        UiEvent e = page.navigate();
        if (e == null && pages.length > 1 && !menuShown) {
            if (BaseScreen.isKeyPressed(10)) {
                selectedIndex = selectedIndex == 0 ? pages.length - 1 : selectedIndex - 1;
                return new UiEvent(commandId, 30);
            }
            if (BaseScreen.isKeyPressed(12)) {
                selectedIndex = selectedIndex == pages.length - 1 ? 0 : selectedIndex + 1;
                return new UiEvent(commandId, 31);
            }
        }
        return e;
    }

    public final void drawAt(Graphics g, int absX, int absY) {
        int px = x + absX;
        int py = y + absY;
        g.setClip(0, 0, Dialogs.screenWidth, Dialogs.screenHeight);
        MainCanvas.drawPanel(g, px, py, width, height);
        g.setFont(Dialogs.font);
        // Title tabs: the current page bright, the others dim.
        if (pages.length == 1) {
            g.setColor(0xF8F8A0);
            g.drawString(pages[0].title, px + (width >> 1), py + 4, Graphics.HCENTER | Graphics.TOP);
        } else {
            int tx = px + 4;
            for (int i = 0; i < pages.length; i++) {
                int tw = Dialogs.font.stringWidth(pages[i].title) + 8;
                if (i == selectedIndex) {
                    g.setColor(0x250B03);
                    g.fillRect(tx, py + 2, tw, 20);
                    g.setColor(0xA79169);
                    g.drawRect(tx, py + 2, tw, 20);
                    g.setColor(0xF8F8A0);
                } else {
                    g.setColor(0xA79169);
                }
                g.drawString(pages[i].title, tx + 4, py + 4, Graphics.LEFT | Graphics.TOP);
                tx += tw + 2;
            }
        }
        g.setColor(0xA79169);
        g.drawLine(px, py + 22, px + width, py + 22);
        g.drawLine(px, py + height - 22, px + width, py + height - 22);

        ScrollPanel page = pages[selectedIndex];
        page.drawAt(g, px, py);
        g.setClip(0, 0, Dialogs.screenWidth, Dialogs.screenHeight);
        page.drawHint(g);

        g.setColor(0xF8F8A0);
        if (page.confirmText != null) {
            g.drawString(page.confirmText, px + 4, py + height - 20, Graphics.LEFT | Graphics.TOP);
        }
        if (page.cancelText != null) {
            g.drawString(page.cancelText, px + width - 4, py + height - 20, Graphics.RIGHT | Graphics.TOP);
        }
        // An open popup goes over the hint and the soft-key labels too.
        if (page.selected != null && page.selected.menu != null && page.selected.menuOpen) {
            page.selected.menu.draw(g);
        }
    }

    public final void draw(Graphics g) {
        drawAt(g, 0, 0);
    }
}
