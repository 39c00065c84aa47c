import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The window stack (PagedDialogs, popup ChoiceMenus, SkillScreen: every widget built with
 * parentScreen as parent) and the message boxes opened by the show* methods, which are drawn
 * above the windows and take the keys first. Events go to their owner by the thousands of the
 * source id.
 */
public final class Dialogs {
    public static Font font;
    public static short screenWidth;
    public static short screenHeight;
    /** screenWidth under the name some callers use; copied from it on every update. */
    public static short width;
    public static byte fontHeight;
    public static byte charWidth;
    /** Root of the window tree, at (0,0). */
    public static BaseScreen parentScreen = new BaseScreen();
    /** Holder for a box a caller keeps. */
    public static PagedDialog current;
    /** Field of the last showInput box. */
    public static TextInput input;
    /** The same field as input. */
    public static TextInput inputField;
    /** A visible window or message is open: the game then drops its keys. */
    public static boolean modalOpen;
    /** A visible window covers the whole screen: the world is then not drawn. */
    public static boolean coversScreen;
    /** A message box is open. */
    public static boolean busy;
    /** Set by showConfirm(String,String); cleared by its owner. */
    public static boolean confirmPending;

    private static Vector windows = new Vector();

    public static void addWindow(BaseScreen w) {
        windows.addElement(w);
        update();
    }

    public static void removeWindow(BaseScreen w) {
        windows.removeElement(w);
        update();
    }

    private static BaseScreen[] snapshot() {
        synchronized (windows) {
            BaseScreen[] list = new BaseScreen[windows.size()];
            windows.copyInto(list);
            return list;
        }
    }

    private static boolean isMessage(BaseScreen w) {
        return w instanceof PagedDialog && ((PagedDialog) w).message;
    }

    private static void update() {
        BaseScreen[] list = snapshot();
        boolean open = false;
        boolean covers = false;
        boolean msg = false;
        for (int i = 0; i < list.length; i++) {
            BaseScreen w = list[i];
            if (w.visible) {
                open = true;
                if (isMessage(w)) {
                    msg = true;
                } else if (w.x <= 0 && w.y <= 0 && w.width >= screenWidth && w.height >= screenHeight) {
                    covers = true;
                }
            }
        }
        width = screenWidth;
        modalOpen = open;
        coversScreen = covers;
        busy = msg;
    }

    /** The top visible message, else the top visible window, else null. */
    static BaseScreen top() {
        BaseScreen[] list = snapshot();
        BaseScreen found = null;
        for (int i = list.length - 1; i >= 0; i--) {
            if (list[i].visible) {
                if (isMessage(list[i])) {
                    return list[i];
                }
                if (found == null) {
                    found = list[i];
                }
            }
        }
        return found;
    }

    public static void paint(Graphics g) {
        update();
        BaseScreen[] list = snapshot();
        // Windows first, then the message boxes above them.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < list.length; i++) {
                if (list[i].visible && isMessage(list[i]) == (pass == 1)) {
                    g.setClip(0, 0, screenWidth, screenHeight);
                    list[i].draw(g);
                }
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * The top window handles the key bits; its event goes to the owner of the source id. While a
     * window holds the keys they are cleared, so the screen below does not act on them too.
     */
    public static void handleKey(int keyBits) {
        BaseScreen w = top();
        if (w == null) {
            return;
        }
        BaseScreen.keys = keyBits;
        BaseScreen.setKeyHandling(true);
        UiEvent e = w.navigate();
        if (BaseScreen.keyHandled) {
            MainCanvas.clearKeys();
        }
        if (e != null) {
            dispatch(w, e);
        }
        update();
    }

    private static void dispatch(BaseScreen w, UiEvent e) {
        int id = e.sourceId;
        if (id == -1) {
            // A plain message box closes itself on confirm or back.
            if (isMessage(w) && (e.key == 2 || e.key == 3)) {
                w.close();
            }
            return;
        }
        switch (id / 1000) {
            case 1:
                MenuController.getInstance().handleEvent(e);
                break;
            case 2:
                MailManager.getInstance().handleEvent(e);
                break;
            case 4:
                HudRenderer.getInstance().onEvent(e);
                break;
            case 8:
                AttributePanel.getInstance().onEvent(e);
                break;
            case 9:
                FriendManager.getInstance().handleEvent(e);
                break;
            case 10:
                SettingsMenu.getInstance().handleEvent(e);
                break;
            case 11:
                ShortcutMenu.getInstance().handleEvent(e);
                break;
            case 12:
                TaskManager.getInstance().onMessage(e);
                break;
            case 14:
                AuctionController.getInstance().onEvent(e);
                break;
            case 17:
                DuelController.getInstance().onDialogResult(e);
                break;
            case 19:
                ShopController.getInstance().handleEvent(e);
                break;
            case 20:
                NpcPositionMenu.getInstance().onEvent(e);
                break;
            case 21:
                NpcMenu.getInstance().onEvent(e);
                break;
            case 22:
                GameContext.getInstance().onEvent(e);
                break;
            default:
                break;
        }
    }

    /**
     * A message box: title, text wrapped to the box, soft-key labels (null: no label, no event),
     * centred on the screen and sized to its text.
     */
    private static PagedDialog box(int id, String title, String text, String left, String right) {
        int w = screenWidth - 16;
        String[] lines = TextItem.wrapText(text, w - 16, font);
        int h = 24 + 4 + lines.length * 20 + 4 + 24;
        if (h > screenHeight) {
            h = screenHeight;
        }
        PagedDialog d = new PagedDialog(title, w, h);
        d.message = true;
        d.commandId = id;
        d.x = 8;
        d.y = (short) ((screenHeight - h) >> 1);
        d.addText(text);
        d.setSoftKeys(0, left, right);
        update();
        return d;
    }

    public static PagedDialog showMessage(String text) {
        return box(-1, "提示", text, "确定", "");
    }

    /** A wait box: no soft keys; closed by dismiss. */
    public static PagedDialog showMessage(String title, String text) {
        return box(-1, title, text, null, null);
    }

    public static PagedDialog showWaiting(String title, String text) {
        return showMessage(title, text);
    }

    public static PagedDialog showQuery(int id, String title, String text) {
        return box(id, title, text, "确定", "返回");
    }

    public static PagedDialog showConfirm(int id, String title, String text) {
        return showQuery(id, title, text);
    }

    /** The caller sets the id. */
    public static PagedDialog showConfirm(String title, String text) {
        confirmPending = true;
        return box(-1, title, text, "确定", "返回");
    }

    public static PagedDialog showPrompt(int id, String title, String text, String left, String right) {
        return box(id, title, text, left, right);
    }

    public static PagedDialog showPrompt(String title, String text, String left, String right) {
        return box(-1, title, text, left, right);
    }

    public static PagedDialog showDialog(int id, String title, String text, String left, String right) {
        return showPrompt(id, title, text, left, right);
    }

    public static PagedDialog show(String title, String text, String left, String right) {
        return showPrompt(title, text, left, right);
    }

    /** A prompt and a TextInput of the given mode (0 text, 1 password, 2 number), kept in input. */
    public static PagedDialog showInput(String title, String prompt, int id, byte mode) {
        int w = screenWidth - 16;
        int h = 24 + 4 + 20 + 4 + 20 + 4 + 24;
        PagedDialog d = new PagedDialog(title, w, h);
        d.message = true;
        d.commandId = id;
        d.x = 8;
        d.y = (short) ((screenHeight - h) >> 1);
        d.addLabel(prompt);
        input = new TextInput(d, w - 24, mode);
        inputField = input;
        d.addItem(0, input);
        d.setSoftKeys(0, "确定", "返回");
        update();
        return d;
    }

    public static PagedDialog showInputDialog(String title, String prompt, int id, byte mode) {
        return showInput(title, prompt, id, mode);
    }

    /** Closes the top message box (the wait box). */
    public static void dismiss() {
        BaseScreen[] list = snapshot();
        for (int i = list.length - 1; i >= 0; i--) {
            if (isMessage(list[i])) {
                list[i].close();
                return;
            }
        }
    }

    public static void close() {
        dismiss();
    }

    public static void closeInput() {
        dismiss();
    }

    public static void hideLoading() {
        dismiss();
    }

    /** Closes every message box; the windows stay. */
    public static void clear() {
        BaseScreen[] list = snapshot();
        for (int i = 0; i < list.length; i++) {
            if (isMessage(list[i])) {
                list[i].close();
            }
        }
    }

    public static void clearDialogs() {
        clear();
    }

    public static void clearQueue() {
        clear();
    }

    public static void closeAll() {
        clear();
    }

    /** Closes every window and message box. */
    public static void reset() {
        windows.removeAllElements();
        current = null;
        input = null;
        inputField = null;
        update();
    }

    public static void hide() {
        reset();
    }
}
