/**
 * Drives the running game the way a user does, from a test that InEmulator runs inside the
 * emulator: key presses on the game canvas, then waits for what the game shows.
 */
public final class Play {
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    private static final long WAIT = 20000;
    /** Whether the first-run key and network setup was shown on the way to the title. */
    public static boolean keySetupShown;

    private Play() {
    }

    /** Presses and releases a key (a key code as the emulator sends it), then lets a frame pass. */
    public static void key(int code) {
        MainCanvas.instance.keyPressed(code);
        MainCanvas.instance.keyReleased(code);
        pause(200);
    }

    public static void keys(int[] codes) {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
        }
    }

    /** Types text into the focused text input with the phone's multi-tap keys. */
    public static void type(String text) {
        TextInput input = focusedInput();
        if (input == null) {
            throw new AssertionError("no text input has the focus: " + shown());
        }
        input.setText(input.text + text);
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public static void waitState(int state) {
        long end = System.currentTimeMillis() + WAIT;
        while (MainCanvas.instance == null || MainCanvas.instance.state != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("state " + state + " not reached; state is "
                        + (MainCanvas.instance == null ? -1 : MainCanvas.instance.state) + ", shown: " + shown());
            }
            pause(50);
        }
    }

    /** Waits until the top window shows the text. */
    public static void waitShown(String text) {
        long end = System.currentTimeMillis() + WAIT;
        while (shown().indexOf(text) < 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("\"" + text + "\" not shown; shown: " + shown());
            }
            pause(50);
        }
    }

    /** The texts of the top window or message box: page titles, labels, inputs and list rows. */
    public static String shown() {
        StringBuffer sb = new StringBuffer();
        BaseScreen top = Dialogs.top();
        if (top != null) {
            collect(top, sb);
        }
        return sb.toString();
    }

    private static void collect(BaseScreen w, StringBuffer sb) {
        if (w instanceof PagedDialog) {
            PagedDialog d = (PagedDialog) w;
            ScrollPanel page = d.pages[d.selectedIndex];
            sb.append(page.title).append('\n');
            collect(page, sb);
            return;
        }
        if (w instanceof TextItem) {
            sb.append(((TextItem) w).getText()).append('\n');
        } else if (w instanceof TextInput) {
            sb.append(((TextInput) w).text).append('\n');
        } else if (w instanceof ChoiceList) {
            ChoiceList list = (ChoiceList) w;
            if (list.label != null) {
                sb.append(list.label).append('\n');
            }
            for (int i = 0; list.items != null && i < list.items.length; i++) {
                sb.append(list.items[i]).append('\n');
            }
        }
        for (int i = 0; i < w.children.size(); i++) {
            collect((BaseScreen) w.children.elementAt(i), sb);
        }
    }

    private static TextInput focusedInput() {
        BaseScreen top = Dialogs.top();
        if (top instanceof PagedDialog) {
            PagedDialog d = (PagedDialog) top;
            BaseScreen sel = d.pages[d.selectedIndex].selected;
            if (sel instanceof TextInput) {
                return (TextInput) sel;
            }
        }
        return null;
    }

    /** From the start of the game to the title: the first-run key setup (CMNET, F1, F2) if shown. */
    public static void toTitle() {
        long end = System.currentTimeMillis() + 60000;
        while (MainCanvas.instance == null || (MainCanvas.instance.state != 2 && MainCanvas.instance.state != 16)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not reach the title");
            }
            pause(100);
        }
        if (MainCanvas.instance.state == 16) {
            keySetupShown = true;
            keys(new int[] {RIGHT, DOWN, SOFT_LEFT, SOFT_RIGHT, FIRE});
        }
        waitState(2);
    }
}
