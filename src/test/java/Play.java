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

    /**
     * Presses and releases a key (a key code as the emulator sends it), then lets a frame pass.
     * The press is handled under the canvas monitor, between two packet dispatches of the game
     * loop, as a person's key never lands in the middle of one.
     */
    public static void key(int code) {
        synchronized (MainCanvas.instance) {
            MainCanvas.instance.keyPressed(code);
            MainCanvas.instance.keyReleased(code);
        }
        pause(200);
    }

    public static void keys(int[] codes) {
        for (int i = 0; i < codes.length; i++) {
            key(codes[i]);
        }
    }

    /** Appends text to the focused text input by setting its text (no key presses). */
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

    /** From wherever the game is back to the title, the game's own way (as 系统 > 返回主菜单 does). */
    public static void backToTitle() {
        MainCanvas mc = MainCanvas.instance;
        if (mc == null || mc.state == 1 || mc.state == 11 || mc.state == 16) {
            toTitle();
            return;
        }
        if (mc.state == 10) {
            waitLeaving(10);
        }
        if (mc.state != 2) {
            if (mc.midlet.display.getCurrent() != mc) {
                mc.midlet.display.setCurrent(mc);
            }
            MainCanvas.resetScreens();
            // The socket's loops end on the closed connection and may go back to the title once
            // more; a person's next key comes after that.
            waitSocketClosed();
            if (Dialogs.top() != null) {
                key(SOFT_RIGHT); // a window that a frame left from the connection opened
            }
        }
        waitState(2);
    }

    /**
     * Waits until the game has handled every frame left from the closed connection (a handler may
     * send, which starts a new connection) and its socket threads (SocketClient's loops and its
     * connecting thread) have ended.
     */
    public static void waitSocketClosed() {
        long end = System.currentTimeMillis() + WAIT;
        while (socketBusy()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game's socket is still busy");
            }
            pause(50);
        }
    }

    private static boolean socketBusy() {
        // Frames are handled under the canvas monitor (MainCanvas.run).
        synchronized (MainCanvas.instance) {
            try {
                java.lang.reflect.Field f = SocketClient.class.getDeclaredField("buffer");
                f.setAccessible(true);
                ByteBuffer received = (ByteBuffer) f.get(MainCanvas.gameManager);
                if (received != null && received.available() >= 4) {
                    return true;
                }
            } catch (Exception e) {
                throw new AssertionError("the game's receive buffer: " + e);
            }
            for (java.util.Iterator it = Thread.getAllStackTraces().values().iterator(); it.hasNext();) {
                StackTraceElement[] frames = (StackTraceElement[]) it.next();
                for (int i = 0; i < frames.length; i++) {
                    if (frames[i].getClassName().startsWith("SocketClient")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Waits until the popup menu with the command id is the top window. */
    public static void waitMenu(int commandId) {
        long end = System.currentTimeMillis() + WAIT;
        BaseScreen top;
        while (!((top = Dialogs.top()) instanceof ChoiceMenu) || top.commandId != commandId) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("menu " + commandId + " not shown; top: " + top);
            }
            pause(50);
        }
    }

    /** Presses the digit keys of a number. */
    public static void digits(String number) {
        for (int i = 0; i < number.length(); i++) {
            key(48 + number.charAt(i) - '0');
        }
    }

    /** In play: closes the menus, then FIRE until the unit is the target. */
    public static void select(int id) {
        closeMenus();
        for (int i = 0; i <= EntityManager.entities.size() && (EntityManager.selected == null || EntityManager.selected.id != id); i++) {
            key(FIRE);
        }
        if (EntityManager.selected == null || EntityManager.selected.id != id) {
            throw new AssertionError("unit " + id + " not selected");
        }
    }

    /** In play: closes the HUD menu (and what the right soft key closes above it). */
    public static void closeMenus() {
        for (int i = 0; i < 5 && (HudRenderer.getInstance().menu != null || Dialogs.top() != null); i++) {
            key(SOFT_RIGHT);
        }
    }

    /** On the title: moves the cursor to item i (0 登陆, 1 注册, ...) and opens it. */
    public static void titleItem(int i) {
        waitState(2);
        try {
            java.lang.reflect.Field f = MainCanvas.class.getDeclaredField("menuIndex");
            f.setAccessible(true);
            for (int n = f.getByte(MainCanvas.instance); n > i; n--) {
                key(LEFT);
            }
            for (int n = f.getByte(MainCanvas.instance); n < i; n++) {
                key(RIGHT);
            }
        } catch (Exception e) {
            throw new AssertionError("title cursor: " + e);
        }
        key(FIRE);
    }

    /**
     * Fills the first inputs of the form shown: UP to the first, then each is emptied with '*'
     * (as the form says) and typed into, and DOWN moves to the next.
     */
    public static void fill(String[] values) {
        for (int i = 0; i < values.length; i++) {
            key(UP);
        }
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                key(DOWN);
            }
            TextInput input = focusedInput();
            for (int n = input == null ? 0 : input.text.length(); n > 0; n--) {
                key(42);
            }
            type(values[i]);
        }
    }

    /** Registers user / pwd from the title (item 注册) and comes back to the title. */
    public static void register(String user, String pwd) {
        backToTitle();
        titleItem(1);
        waitShown("\u7a7a\u4e2d\u7f51\u6e38\u6ce8\u518c"); // register form
        fill(new String[] {user, pwd, pwd});
        key(SOFT_LEFT);
        waitShown("\u6ce8\u518c\u6210\u529f"); // registered
        key(FIRE);
        key(SOFT_RIGHT);
        waitState(2);
    }

    /**
     * From anywhere to the server list of user (registered first with pwd when the stand-in does
     * not know it): back to the title, 登陆, name and password, 确定.
     */
    public static void login(String user, String pwd) {
        if (!known(user)) {
            register(user, pwd);
        }
        backToTitle();
        titleItem(0);
        waitShown("\u7a7a\u4e2d\u7f51\u6e38\u767b\u5f55"); // login form
        fill(new String[] {user, pwd});
        key(SOFT_LEFT);
        waitShown("\u8bf7\u9009\u62e9\u670d\u52a1\u5668"); // server list
    }

    /** From anywhere to the character list of user (password "pw" + user): log in, choose the server. */
    public static void toCharacters(String user) {
        login(user, "pw" + user);
        waitOffline(user); // the stand-in has seen the game's earlier connection close
        key(SOFT_LEFT);
        waitShown("\u4eba\u7269\u5217\u8868"); // character list
        waitKeyTable();
    }

    /**
     * After a socket login: waits for the key table (0x01000880) that follows the character list,
     * so that it is not taken in after a quick way back to the title (which forgets the table).
     */
    public static void waitKeyTable() {
        long end = System.currentTimeMillis() + WAIT;
        while (MainCanvas.saveData == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no key table after the login");
            }
            pause(50);
        }
    }

    /**
     * From anywhere into play (state 3) with the character nick of user (password "pw" + user):
     * logs in (registering the account if new), chooses the server, creates nick in the first
     * free slot if the account lacks it, enters the game and passes the notice.
     */
    public static void enterGame(String user, String nick) {
        toCharacters(user);
        int slot = slotOf(nick);
        if (slot < 0) {
            slot = slotOf(null);
            if (slot < 0) {
                throw new AssertionError(user + " has no free slot for " + nick);
            }
            create(slot, nick, 0);
            if (slotOf(nick) != slot) {
                throw new AssertionError(nick + " not created (nicknames are unique across accounts): " + shown());
            }
        }
        selectSlot(slot);
        key(SOFT_LEFT); // 进入游戏
        waitLeaving(10);
        if (MainCanvas.instance.state == 8) {
            key(FIRE); // the notice
        }
        waitState(3);
    }

    /** The slot of the character list holding nick (null: the first empty slot), or -1. */
    public static int slotOf(String nick) {
        MenuController mc = MenuController.getInstance();
        for (int i = 0; i < 3; i++) {
            if (nick == null ? !mc.characterExists[i] : mc.characterExists[i] && nick.equals(mc.characterInfo[i][0])) {
                return i;
            }
        }
        return -1;
    }

    /** On the character list: moves the list's selection to slot (UP / DOWN). */
    public static void selectSlot(int slot) {
        ChoiceList list = (ChoiceList) ((PagedDialog) Dialogs.top()).pages[0].selected;
        while (list.selectedIndex > slot) {
            key(UP);
        }
        while (list.selectedIndex < slot) {
            key(DOWN);
        }
    }

    /**
     * On the character list: creates nick of character type `type` (Config.characterTypes) in
     * the empty slot: 创建人物, 输入昵称 (the nickname form, 确定), the type, 创建. Returns when the
     * server's answer has been shown (the list again, or a refusal).
     */
    public static void create(int slot, String nick, int type) {
        selectSlot(slot);
        key(SOFT_LEFT); // 创建人物
        waitShown("\u9009\u62e9\u4eba\u7269"); // the create form
        key(FIRE); // 输入昵称
        MenuController mc = MenuController.getInstance();
        long end = System.currentTimeMillis() + WAIT;
        while (mc.nickForm == null || MainCanvas.instance.midlet.display.getCurrent() != mc.nickForm) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the nickname form did not open");
            }
            pause(50);
        }
        mc.nickField.setString(nick);
        mc.commandAction(mc.okCommand, mc.nickForm);
        key(DOWN); // to the type list
        for (int i = 0; i < type; i++) {
            key(DOWN);
        }
        BaseScreen form = Dialogs.top();
        key(SOFT_LEFT); // 创建
        end = System.currentTimeMillis() + WAIT;
        while (Dialogs.top() == form) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no answer to the create request; shown: " + shown());
            }
            pause(50);
        }
    }

    /** Waits until the game leaves the state (e.g. loading, 10). */
    public static void waitLeaving(int state) {
        long end = System.currentTimeMillis() + WAIT;
        while (MainCanvas.instance.state == state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("still in state " + state + ", shown: " + shown());
            }
            pause(50);
        }
    }

    /** The stand-in's character, or null. */
    public static server.GameChar character(String nick) {
        synchronized (server.World.LOCK) {
            return (server.GameChar) server.World.characters.get(nick);
        }
    }

    /** Whether the stand-in knows the account. */
    public static boolean known(String user) {
        return account(user) != null;
    }

    /** The stand-in's account, or null. */
    public static server.Account account(String user) {
        synchronized (server.World.LOCK) {
            return (server.Account) server.World.accounts.get(user);
        }
    }

    /** Waits until the stand-in has closed every game connection of the account. */
    public static void waitOffline(String user) {
        long end = System.currentTimeMillis() + WAIT;
        while (true) {
            synchronized (server.World.LOCK) {
                server.Account a = (server.Account) server.World.accounts.get(user);
                if (a == null || server.World.sessionOf(a, null) == null) {
                    return;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(user + " is still online at the stand-in");
            }
            pause(50);
        }
    }
}
