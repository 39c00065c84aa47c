/*
 * Runs a J2ME game's main canvas, which is at once the screen, the key handler and the frame loop.
 * run() dispatches received network messages, advances per-state logic and repaints about every
 * 120 ms. paint() and keyPressed() branch on the byte state, and setState() resets shared managers
 * when entering the game or title states. Key presses are folded into two static bit sets,
 * keyState (held) and keysSnapshot (pressed, not yet consumed), which consumeKey() reads by bit
 * number. Static helpers load character and monster sprite data and tear down every manager
 * singleton.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {

    public GameMidlet midlet = null;
    public static short screenWidth = 0;
    public static short screenHeight = 0;
    public static Font defaultFont;

    /**
     * Current screen; paint, keyPressed and update switch on it. Here 1 draws the logo, 2 the
     * title menu, 3 and 17 the game world, 6 the credits, 8 the notice, 15 the death screen and 16
     * the key settings screen, while other values are painted by other classes.
     */
    public byte state;
    /**
     * Milliseconds the last frame's dispatch, update and paint took; run subtracts it from 120 to
     * size the wait.
     */
    public long frameTime;
    /**
     * Volatile because run reads it without holding the lock that start and stop take; setting it
     * to null ends the loop once the current frame finishes.
     */
    private volatile Thread gameThread;

    // Bit set of keys currently held down
    public static int keyState = 0;

    /**
     * Key codes matched in the default branches of keyPressed and keyReleased to set or clear bits
     * 17 and 18.
     */
    public static int softKeyLeft = -6;
    public static int softKeyRight = -7;

    // Keys pressed since the last consume; bits are cleared once consumed
    public static int keysSnapshot = 0;

    private long lastMarkTime = 0;

    private Image logoImage = null;

    private byte logoIndex = 0;

    private byte menuIndex = 0;

    public static MainCanvas instance;

    public static SocketClient gameManager;

    /**
     * Incremented once per update and wrapped to 0 on reaching 600, so it stays in 0..599; at 120
     * ms per frame one full cycle lasts about 72 seconds.
     */
    public static int tickCounter;

    public static boolean paused = false;

    public static int stateCounter;

    public static boolean[] screenFlags = new boolean[3];

    public static ArrowSprite[] layers = new ArrowSprite[7];

    public static ArrowSprite currentLayer;

    public static Image titleImage;

    public static ArrowSprite notices;

    public static ArrowSprite cursorLayer;

    /**
     * Counts paints while networkTimedOut is set and is reset to 0 on any paint where the flag is
     * clear.
     */
    public static int timeoutCounter = 0;

    /**
     * Id picked with the left soft key in game; every title-screen paint resets it to -1.
     */
    public static int selectedTargetId = -1;

    public static boolean[] heldFlags = new boolean[5];

    public static boolean networkTimedOut;

    public static KeySettingsScreen subScreen;

    public static byte[] saveData = null;

    public static byte[] saveBuffer = null;

    public static byte saveSlot = -1;

    public static byte recordIndex = -1;

    public static byte recordCount = 0;

    public static byte recordFlag = 0;

    public static String statusTextValue;

    /**
     * Set when the death screen sends its request so that repeated presses send it only once;
     * nothing in this class clears it again.
     */
    public static boolean waitingForServer;

    /**
     * Scroll step of the credits, advanced on each credits paint and reset to 0 when leaving the
     * credits.
     */
    public static short scrollOffset = 0;

    public static Image[] manImages = null;

    public static short[][][] manFrames = null;

    public static short[][][] manData = null;

    public static short[][] manPalettes = null;

    public static Image[] monsterImages = null;

    public static short[][][] monsterFrames = null;

    public static short[][][] monsterData = null;

    public static short[][] monsterPalettes = null;

    public static Image npcImage;

    private long await;

    public static String[] statusText;

    public static int idlePasses;

    public MainCanvas(GameMidlet midlet) {
        // Full-screen mode is set before the size is read so that the stored dimensions cover the
        // whole display.
        setFullScreenMode(true);
        screenWidth = (short) getWidth();
        screenHeight = (short) getHeight();
        instance = this;
        gameManager = SocketClient.getInstance();
        EntityManager.getInstance();
        this.midlet = midlet;
        try {
            // The property is read from the application descriptor or manifest; when it is absent,
            // useLocalServer keeps its previous value rather than being set false.
            Config.localServer = null;
            Config.localServer = midlet.getAppProperty("LocalServer");
            if (Config.localServer != null) {
                Config.useLocalServer = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        MainCanvas.defaultFont = Font.getDefaultFont();
        // State 1 starts the logo sequence, which drawLogo later moves on to state 11.
        this.setState((byte) 1);
        byte[] settings;
        // The stored key options are applied only when the record holds exactly two bytes; each
        // non-zero byte turns its option on.
        if ((settings = AppUtils.loadRecord("KEYSETUP")) != null && settings.length == 2) {
            Config.firstKeyOption = (settings[0] != 0);
            Config.secondKeyOption = (settings[1] != 0);
        }
        Dialogs.font = MainCanvas.defaultFont;
        Dialogs.screenWidth = MainCanvas.screenWidth;
        Dialogs.screenHeight = MainCanvas.screenHeight;
        // Text metrics are copied into Dialogs as bytes, and the character width is measured from
        // a single character so that later layouts can centre one glyph.
        Dialogs.fontHeight = (byte) MainCanvas.defaultFont.getHeight();
        Dialogs.charWidth = (byte) MainCanvas.defaultFont.stringWidth("\u6b63");
        Config.displayMode = 1;
        Config.applyDisplayMode();
        SkillScreen.cellImage = AppUtils.loadImage("/skillpanle.png");
    }

    /**
     * Creates a fresh thread each time and stores it before starting it, so run sees itself as the
     * current loop thread.
     */
    public final synchronized void start() {
        (this.gameThread = new Thread(this)).start();
    }

    private synchronized void stop() {
        this.gameThread = null;
    }

    /**
     * Loop body: dispatch received messages, run update, paint synchronously through
     * serviceRepaints, then sleep out the rest of the 120 ms frame. The loop exits only when stop
     * clears gameThread.
     */
    public final void run() {
        Thread thread = Thread.currentThread();
        while (thread == this.gameThread) {
            try {
                long startMillis = System.currentTimeMillis();
                // Dispatch holds the canvas monitor, the same one that start, stop and the frame
                // wait use, so these never overlap.
                synchronized (this) {
                    gameManager.dispatchReceived();
                }
                this.await += 120L;
                this.update();
                this.repaint();
                this.serviceRepaints();
                this.frameTime = System.currentTimeMillis() - startMillis;
                // Keep a frame period of 120 ms
                if (this.frameTime < 120L) {
                    // The strict check keeps the wait argument at 1 ms or more, because wait(0)
                    // would block until notified. Example: a 45 ms frame waits 75 ms, while a 130
                    // ms frame only yields.
                    synchronized (this) {
                        this.wait(120L - this.frameTime);
                    }
                } else {
                    Thread.yield();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Per-frame logic; only state 3 does work, recentring the map and ticking HUD messages, while
     * the other states change only on key input or in paint.
     */
    private void update() {
        ++MainCanvas.tickCounter;
        if (MainCanvas.tickCounter >= 600) {
            MainCanvas.tickCounter = 0;
        }
        switch (this.state) {
            case 3: {
                loadNext();
                HudRenderer.tickMessages();
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Clears the screen to black, draws the current state's screen, then always draws the
     * network-timeout overlay and dialogs on top.
     */
    public final void paint(final Graphics graphics) {
        try {
            graphics.setColor(0);
            graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            switch (this.state) {
                case 6: {
                    drawScrollingCredits(graphics);
                    break;
                }
                case 1: {
                    this.drawLogo(graphics);
                    break;
                }
                case 2: {
                    drawTitle(graphics);
                    break;
                }
                case 3: {
                    drawGame(graphics);
                    break;
                }
                case 15: {
                    drawDeadScreen(graphics);
                    break;
                }
                case 16: {
                    subScreen.paint(graphics);
                    break;
                }
                case 14: {
                    TileMap.paintScreen(graphics);
                    break;
                }
                case 11: {
                    HudRenderer.getInstance().loadStage(graphics);
                    break;
                }
                case 10: {
                    HudRenderer.getInstance().paintLoading(graphics);
                    break;
                }
                case 17: {
                    drawGame(graphics);
                    ShopController.updateChargeState();
                    break;
                }
                case 9: {
                    drawField(graphics);
                    break;
                }
                case 8: {
                    drawNotice(graphics);
                    break;
                }
                default: {
                    break;
                }
            }
            // The timeout overlay can itself switch state to the title, so it runs after the
            // state's own drawing.
            drawNetworkTimeout(graphics);
            Dialogs.paint(graphics);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void keyPressed(final int keyCode) {
        // The key settings screen receives raw key codes and no bits are set while it is shown.
        if (this.state == 16) {
            subScreen.handleKey(keyCode);
            return;
        }
        // Digits 0–9 (codes 48–57) set bits 0–9, '#' sets bit 16, '*' bit 15, code -8 bit 20, and
        // the left and right soft keys bits 17 and 18.
        switch (keyCode) {
            case 48: {
                MainCanvas.keyState |= 0x1;
                break;
            }
            case 49: {
                MainCanvas.keyState |= 0x2;
                break;
            }
            case 50: {
                MainCanvas.keyState |= 0x4;
                break;
            }
            case 51: {
                MainCanvas.keyState |= 0x8;
                break;
            }
            case 52: {
                MainCanvas.keyState |= 0x10;
                break;
            }
            case 53: {
                MainCanvas.keyState |= 0x20;
                break;
            }
            case 54: {
                MainCanvas.keyState |= 0x40;
                break;
            }
            case 55: {
                MainCanvas.keyState |= 0x80;
                break;
            }
            case 56: {
                MainCanvas.keyState |= 0x100;
                break;
            }
            case 57: {
                MainCanvas.keyState |= 0x200;
                break;
            }
            case 35: {
                MainCanvas.keyState |= 0x10000;
                break;
            }
            case 42: {
                MainCanvas.keyState |= 0x8000;
                break;
            }
            case -8: {
                MainCanvas.keyState |= 0x100000;
                break;
            }
            default: {
                if (keyCode == MainCanvas.softKeyLeft) {
                    MainCanvas.keyState |= 0x20000;
                    break;
                }
                if (keyCode == MainCanvas.softKeyRight) {
                    MainCanvas.keyState |= 0x40000;
                    break;
                }
                break;
            }
        }
        // Number keys 2, 4, 5, 6, 8 already map to their own bits and are not also read as game actions
        if (keyCode != MainCanvas.softKeyLeft && keyCode != MainCanvas.softKeyRight && keyCode != 50 && keyCode != 52 && keyCode != 54 && keyCode != 56 && keyCode != 53) {
            // UP maps to bit 11, LEFT to 10, RIGHT to 12, DOWN to 13 and FIRE to 14; these are the
            // bit numbers that consumeKey receives elsewhere in this class.
            switch (this.getGameAction(keyCode)) {
                case 1: {
                    MainCanvas.keyState |= 0x800;
                    break;
                }
                case 2: {
                    MainCanvas.keyState |= 0x400;
                    break;
                }
                case 5: {
                    MainCanvas.keyState |= 0x1000;
                    break;
                }
                case 6: {
                    MainCanvas.keyState |= 0x2000;
                    break;
                }
                case 8: {
                    MainCanvas.keyState |= 0x4000;
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // The snapshot takes every bit held now, so a key pressed and released before a handler
        // consumes it still counts once.
        MainCanvas.keysSnapshot = MainCanvas.keyState;
        Dialogs.handleKey(MainCanvas.keyState);
        // While a modal dialog is open in game, the key goes only to Dialogs and both bit sets are
        // wiped, so nothing leaks into game input.
        if (Dialogs.modalOpen && this.state == 3) {
            final int cleared = 0;
            MainCanvas.keyState = cleared;
            MainCanvas.keysSnapshot = cleared;
            return;
        }
        switch (this.state) {
            // Title input clears all bits afterwards so a key that is still held does not fire
            // again on the next press.
            case 2: {
                this.handleMenuInput();
                clearKeys();
                break;
            }
            case 3: {
                // Game input does not clear keys, so held bits stay set and consumeKey keeps
                // reporting them on later presses.
                handleGameInput();
                break;
            }
            case 8: {
                this.loadSaveData();
                clearKeys();
                break;
            }
            case 6: {
                this.confirmBack();
                break;
            }
            case 14: {
                TileMap.getInstance();
                TileMap.updateState();
                clearKeys();
                break;
            }
            case 15: {
                // Bit 16 is '#'; stateCounter is reset and the player's action set to 0 while the
                // request is outstanding.
                if (consumeKey((byte) 16)) {
                    if (waitingForServer) {
                        return;
                    }
                    waitingForServer = true;
                    gameManager.send(33557504);
                    Dialogs.showMessage("\u7b49\u5f85", "\u8bf7\u7a0d\u5019\u2026");
                    stateCounter = 0;
                    PlayerData.getInstance().setAction((byte) 0);
                    break;
                }
                break;
            }
            default: {}
        }
    }

    /**
     * Bit 18 is the right soft key; leaving the credits resets the scroll so the next visit starts
     * from the bottom.
     */
    private void confirmBack() {
        if (consumeKey((byte) 18)) {
            MainCanvas.scrollOffset = 0;
            this.setState((byte) 2);
        }
    }

    /**
     * Clears the bits that keyPressed sets. Unlike keyPressed, it maps game actions for every key
     * and also runs in state 16, so releasing any key whose game action is UP clears bit 11 even
     * when another key set it.
     */
    public final void keyReleased(final int keyCode) {
        switch (keyCode) {
            case 48: {
                MainCanvas.keyState &= -2;
                break;
            }
            case 49: {
                MainCanvas.keyState &= -3;
                break;
            }
            case 50: {
                MainCanvas.keyState &= -5;
                break;
            }
            case 51: {
                MainCanvas.keyState &= -9;
                break;
            }
            case 52: {
                MainCanvas.keyState &= -17;
                break;
            }
            case 53: {
                MainCanvas.keyState &= -33;
                break;
            }
            case 54: {
                MainCanvas.keyState &= -65;
                break;
            }
            case 55: {
                MainCanvas.keyState &= -129;
                break;
            }
            case 56: {
                MainCanvas.keyState &= -257;
                break;
            }
            case 57: {
                MainCanvas.keyState &= -513;
                break;
            }
            case 35: {
                MainCanvas.keyState &= -65537;
                break;
            }
            case 42: {
                MainCanvas.keyState &= -32769;
                break;
            }
            case -8: {
                MainCanvas.keyState &= -1048577;
                break;
            }
            default: {
                if (keyCode == MainCanvas.softKeyLeft) {
                    MainCanvas.keyState &= -131073;
                    break;
                }
                if (keyCode == MainCanvas.softKeyRight) {
                    MainCanvas.keyState &= -262145;
                    break;
                }
                break;
            }
        }
        switch (this.getGameAction(keyCode)) {
            case 1: {
                MainCanvas.keyState &= -2049;
                break;
            }
            case 2: {
                MainCanvas.keyState &= -1025;
                break;
            }
            case 5: {
                MainCanvas.keyState &= -4097;
                break;
            }
            case 6: {
                MainCanvas.keyState &= -8193;
                break;
            }
            case 8: {
                MainCanvas.keyState &= -16385;
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Drops every held and pending key, so consumeKey returns false for all bits until the next
     * press.
     */
    public static void clearKeys() {
        final int cleared = 0;
        MainCanvas.keyState = cleared;
        MainCanvas.keysSnapshot = cleared;
    }

    // True if the key bit was pressed since the last call or is still held
    public static boolean consumeKey(final byte bit) {
        // Example: '*' pressed and released sets and then clears bit 15 in keyState but leaves it
        // in keysSnapshot, so the first consumeKey(15) returns true and clears it, and a second
        // call returns false.
        if ((MainCanvas.keysSnapshot >>> bit & 0x1) == 0x1) {
            MainCanvas.keysSnapshot &= ~(1 << bit);
            return true;
        }
        if ((MainCanvas.keyState >>> bit & 0x1) == 0x1) {
            return true;
        }
        return false;
    }

    public final void hideNotify() {
    }

    /**
     * Entering 3 or 2 tears down all manager singletons; entering 2 also forgets the save slot and
     * record bookkeeping, and entering 7 restarts the menu controller at its state 0.
     */
    public final void setState(final byte state) {
        this.state = state;
        if (this.state == 7) {
            MenuController.getInstance().setState((byte) 0);
            return;
        }
        if (this.state == 3) {
            resetAllManagers();
            return;
        }
        if (this.state == 2) {
            resetAllManagers();
            MainCanvas.saveData = null;
            MainCanvas.saveBuffer = null;
            MainCanvas.saveSlot = -1;
            MainCanvas.recordIndex = -1;
            MainCanvas.recordCount = 0;
            MainCanvas.recordFlag = 0;
        }
    }

    /**
     * Re-reads the canvas size on every logo paint and passes it to Dialogs, so a size change
     * before the game starts is picked up.
     */
    private void drawLogo(Graphics graphics) {
        MainCanvas.screenWidth = (short) this.getWidth();
        MainCanvas.screenHeight = (short) this.getHeight();
        Dialogs.screenWidth = MainCanvas.screenWidth;
        Dialogs.screenHeight = MainCanvas.screenHeight;
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        if (this.logoImage != null) {
            graphics.drawImage(this.logoImage, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
        }
        // lastMarkTime starts at 0, so the first check passes at once and loads logo_0. That image
        // stays up for 3000 ms because logoIndex is then 1, logo_1 stays for 1000 ms, and then
        // state 11 follows.
        int delay = 1000;
        if (this.logoIndex == 1) {
            delay = 3000;
        }
        if (this.hasElapsed(delay)) {
            if (this.logoIndex < 2) {
                this.markTime();
                this.logoImage = AppUtils.loadImage("/logo_" + this.logoIndex + ".png");
                ++this.logoIndex;
                return;
            }
            this.logoImage = null;
            this.logoIndex = 0;
            this.setState((byte) 11);
            System.gc();
        }
    }

    private final void drawTitle(final Graphics graphics) {
        selectedTargetId = -1;
        graphics.setColor(0);
        graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // Layout is scaled from a 176x208 reference. Example at 240 px wide: 25*240/176 = 34,
        // bumped to 35, with a left margin of 9, so boxes start at 9, 46, 83 and so on; at exactly
        // 176 px boxes are 25 wide.
        final int baseWidth = 25 * MainCanvas.screenWidth / 176;
        int boxWidth;
        if ((boxWidth = baseWidth) > 25) {
            ++boxWidth;
        }
        final int boxHeight = 60 * MainCanvas.screenHeight / 208;
        final int boxTop = 110 * MainCanvas.screenHeight / 208;
        final int leftMargin = 7 * MainCanvas.screenWidth / 176;
        if (MainCanvas.titleImage == null) {
            MainCanvas.titleImage = AppUtils.loadImage("/uititle.png");
        }
        // Subtraction binds before the shift, so the image's top sits at (boxTop - height)/2,
        // centring it in the space above the boxes.
        graphics.drawImage(MainCanvas.titleImage, MainCanvas.screenWidth >> 1, boxTop - MainCanvas.titleImage.getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
        final int charOffsetX = boxWidth - Dialogs.charWidth >> 1;
        // Splits the spare height into quarters: one above the first character, two between the
        // characters and one below. Example: box height 60 and font 16 give an offset of 7, with
        // characters at 7 and 37.
        final int charOffsetY = boxHeight - (Dialogs.fontHeight << 1) >> 2;
        for (int i = 0; i < AppUtils.menuItems.length; ++i) {
            final int boxX = leftMargin + (boxWidth + 2) * i;
            final int boxY = boxTop;
            graphics.setColor(2427651);
            graphics.fillRect(boxX, boxY, boxWidth, boxHeight);
            if (i == this.menuIndex) {
                graphics.setColor(14995031);
            }
            else {
                graphics.setColor(10578742);
            }
            graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
            graphics.setColor(16316576);
            // Each menu label is two characters drawn vertically
            graphics.drawChar(AppUtils.menuItems[i].charAt(0), boxX + charOffsetX, boxY + charOffsetY, Graphics.TOP | Graphics.LEFT);
            graphics.drawChar(AppUtils.menuItems[i].charAt(1), boxX + charOffsetX, boxY + charOffsetY * 3 + Dialogs.fontHeight, Graphics.TOP | Graphics.LEFT);
        }
        MainCanvas.notices.draw(graphics, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight - MainCanvas.notices.height - 5, Graphics.TOP | Graphics.HCENTER, 0);
        graphics.setColor(16771460);
        StringBuffer buffer;
        (buffer = new StringBuffer(4)).append("\u7248\u672c  ");
        buffer.append(String.valueOf(Config.version >>> 24)).append(".");
        buffer.append(String.valueOf((Config.version & 0xFF0000) >>> 16)).append(".");
        buffer.append(String.valueOf((Config.version & 0xFF00) >>> 8)).append(".");
        buffer.append(String.valueOf(Config.version & 0xFF));
        graphics.drawString(buffer.toString(), MainCanvas.screenWidth >> 1, 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * FIRE (bit 14) or the left soft key (bit 17) activates the item; LEFT (10) and RIGHT (12)
     * move the highlight and wrap at either end.
     */
    private void handleMenuInput() {
        if (consumeKey((byte) 14) || consumeKey((byte) 17)) {
            this.activateMenuItem();
            return;
        }
        if (consumeKey((byte) 10)) {
            --this.menuIndex;
            if (this.menuIndex < 0) {
                this.menuIndex = (byte) (AppUtils.menuItems.length - 1);
            }
        } else if (consumeKey((byte) 12)) {
            ++this.menuIndex;
            if (this.menuIndex == AppUtils.menuItems.length) {
                this.menuIndex = 0;
            }
        }
    }

    /**
     * Maps the highlighted box to an action; the canvas state changes for every item except item
     * 3.
     */
    private void activateMenuItem() {
        switch (this.menuIndex) {
            case 0: {
                this.setState((byte) 7);
                break;
            }
            case 1: {
                MenuController.getInstance().setState((byte) 1);
                MenuController.loginFlag = 0;
                // Assigned directly because setState(7) would reset MenuController to its state 0
                // and undo the state 1 set just above.
                this.state = 7;
                break;
            }
            case 2: {
                // The settings screen is built once and kept; later visits reuse it as it was and
                // only set screenId to 2.
                if (MainCanvas.subScreen == null) {
                    MainCanvas.subScreen = new KeySettingsScreen();
                    // Loading drops the screen: a new one shows the saved network choice.
                    MainCanvas.subScreen.loadSettings();
                }
                MainCanvas.subScreen.screenId = 2;
                this.setState((byte) 16);
                break;
            }
            case 3: {
                // Opens a settings menu while the canvas stays in state 2.
                SettingsMenu.setMode((byte) 8);
                SettingsMenu.getInstance().buildMenu();
                break;
            }
            case 4: {
                this.setState((byte) 6);
                break;
            }
            case 5: {
                // Clears gameThread so the loop ends before the midlet exits.
                this.stop();
                this.midlet.exit();
                break;
            }
        }
    }

    /**
     * Each paint moves the text up 5 px, starting from the bottom of the screen; lines are 23 px
     * apart.
     */
    private static void drawScrollingCredits(final Graphics graphics) {
        final String title = "\u5929\u52abOnline";
        graphics.setColor(16764533);
        graphics.drawString(title, MainCanvas.screenWidth >> 1, 3, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("\u8fd4\u56de", MainCanvas.screenWidth - Dialogs.charWidth * 2, MainCanvas.screenHeight - Dialogs.fontHeight - 2, Graphics.TOP | Graphics.LEFT);
        final int clipTop = 25;
        final int lineHeight = 23;
        // Clipping keeps the scrolling lines out of the title band above y=25 and the bottom band
        // holding the back label.
        graphics.setClip(0, clipTop, MainCanvas.screenWidth, MainCanvas.screenHeight - clipTop - lineHeight);
        ++MainCanvas.scrollOffset;
        // Example on a 208 px screen at offset 10: the first line is at 158; after offset 261 the
        // offset returns to 0, so one pass lasts about 31 seconds at 120 ms per frame.
        final int startY = MainCanvas.screenHeight - MainCanvas.scrollOffset * 5;
        if (MainCanvas.scrollOffset > 260) {
            MainCanvas.scrollOffset = 0;
        }
        for (int baseY = startY, i = 0, length = Config.creditLines.length; i < length; ++i) {
            final int lineY = baseY + i * lineHeight;
            // Lines above y=10 are skipped, and because later lines lie lower, the first line
            // below the screen ends the loop.
            if (lineY >= 10) {
                if (lineY > MainCanvas.screenHeight - 5) {
                    break;
                }
                // Section headings are drawn in a different colour
                final int color = (i != 9 && i != 14 && i != 18 && Config.creditLines[i].length() != 2) ? 16774294 : 16764533;
                graphics.setColor(color);
                graphics.drawString(Config.creditLines[i], MainCanvas.screenWidth >> 1, lineY, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    private final void drawGame(final Graphics graphics) {
        drawWorld(graphics);
    }

    private static void drawWorld(Graphics graphics) {
        // The world is not drawn while a dialog covers the whole screen.
        if (!Dialogs.coversScreen) {
            TileMap.getInstance().paint(graphics);
            EffectManager.getInstance().drawEffects(graphics);
            HudRenderer.paintHud(graphics);
            HudRenderer.drawHpBar(graphics, PlayerData.getInstance(), 0, 0);
        }
    }

    /**
     * Only the first matching key in this chain acts on each press; because consumeKey also
     * reports held keys, a key still held earlier in the chain wins over a newly pressed one.
     */
    private static void handleGameInput() {
        if (consumeKey((byte) 17)) {
            if (EntityManager.selected == null) {
                return;
            }
            // Type 3 targets go to Bag and a request is sent; type 1 targets are taken only when
            // they share the player's group, and any other type is ignored.
            if (EntityManager.selected.type == 3) {
                Bag.targetId = EntityManager.selected.id;
                gameManager.send(150994944);
                return;
            }
            if (EntityManager.selected.type != 1) {
                return;
            }
            if (PlayerData.getInstance().groupId != EntityManager.selected.groupId) {
                return;
            }
            MainCanvas.selectedTargetId = EntityManager.selected.id;
            HudRenderer.getInstance().setMode((byte) 1);
        } else if (consumeKey((byte) 18)) {
            HudRenderer.getInstance().setMode((byte) 0);
        } else if (consumeKey((byte) 15)) {
            MessageLog.getInstance().open();
        } else if (consumeKey((byte) 14)) {
            // FIRE picks the next target in range (the player itself counts as "no target").
            EntityManager.getInstance().selectNext();
        } else if (consumeKey((byte) 0)) {
            // Cycle through display modes 0..2
            final int next = Config.displayMode + 1;
            Config.displayMode = next;
            if (next > 2) {
                Config.displayMode = 0;
            }
            Config.applyDisplayMode();
            Config.displayModeTicks = 0;
        }
    }

    public static void resetScreens() {
        gameManager.disconnect();
        HudRenderer.getInstance();
        HudRenderer.enterScene((byte) 1);
    }

    /**
     * True once millis have passed since markTime. It then sets the mark to 0, so later calls
     * return true at once until markTime is called again.
     */
    private final boolean hasElapsed(final int millis) {
        if (this.lastMarkTime + millis > System.currentTimeMillis()) {
            return false;
        }
        this.lastMarkTime = 0L;
        return true;
    }

    private final void markTime() {
        this.lastMarkTime = System.currentTimeMillis();
    }

    private static void drawField(final Graphics graphics) {
        TileMap.getInstance().paint(graphics);
        EffectManager.getInstance().drawEffects(graphics);
        HudRenderer.paintHud(graphics);
    }

    private void drawDeadScreen(final Graphics graphics) {
        drawWorld(graphics);
        // The 150 px panel is centred horizontally; on a 176 px screen it starts at x=13.
        drawPanel(graphics, MainCanvas.screenWidth - 150 >> 1, 50, 150, 50);
        graphics.setColor(16768323);
        graphics.drawString("\u4f60\u5df2\u7ecf\u6b7b\u4ea1", MainCanvas.screenWidth >> 1, 58, Graphics.TOP | Graphics.HCENTER);
        graphics.drawString("\u6309#\u952e\u8fd4\u56de\u590d\u6d3b\u70b9", MainCanvas.screenWidth >> 1, 77, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Fills a frame 2 px larger than the area on each side and outlines both the outer frame and
     * the inner area. Example: (10, 10, 150, 50) fills from 8,8 at 154x54.
     */
    public static void drawPanel(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.setColor(920326);
        graphics.fillRect(x - 2, y - 2, width + 4, height + 4);
        graphics.setColor(6311729);
        graphics.drawRect(x - 2, y - 2, width + 4, height + 4);
        graphics.drawRect(x, y, width, height);
    }

    private static void drawNotice(final Graphics graphics) {
        System.gc();
        graphics.setColor(16776960);
        graphics.drawString("\u516c\u3000\u3000\u544a", MainCanvas.screenWidth >> 1, 10, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(15718815);
        // Lines are spaced by font height plus 5; with a 16 px font they sit at y=34, 55, 76.
        for (byte line = 0, count = (byte) MainCanvas.statusText.length; line < count; ++line) {
            graphics.drawString(MainCanvas.statusText[line], 5, 34 + line * (Dialogs.fontHeight + 5), Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(16776960);
        graphics.drawString("\u6309\u4e2d\u95f4\u952e\u8fdb\u5165\u6e38\u620f", MainCanvas.screenWidth >> 1, MainCanvas.screenHeight - 22, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * On FIRE, reads the player's two records keyed by id and enters the game; each record is
     * ignored unless its length matches.
     */
    private void loadSaveData() {
        if (consumeKey((byte) 14)) {
            System.gc();
            MainCanvas.statusText = null;
            final byte[] flagsRecord;
            if ((flagsRecord = AppUtils.loadRecord(PlayerData.getInstance().id + "DS")) != null && flagsRecord.length == 7) {
                for (int i = 0; i < 5; ++i) {
                    // Byte i is shifted into bit i+1 and ORed in, so bits are only ever added.
                    // Example: bytes 1,0,1,0,0 set bits 1 and 3, giving 0x0A.
                    Config.savedFlags |= (flagsRecord[i] << i + 1);
                }
                Config.savedLevel = flagsRecord[flagsRecord.length - 2];
                Config.savedToggle = (flagsRecord[flagsRecord.length - 1] == 1);
            }
            final byte[] settingsRecord;
            if ((settingsRecord = AppUtils.loadRecord(PlayerData.getInstance().id + "GS")) != null && settingsRecord.length == Config.gameSettings.length) {
                // A zero byte means the setting is on.
                Config.firstSettingOn = (settingsRecord[0] == 0);
                Config.secondSettingOn = (settingsRecord[1] == 0);
            }
            ShortcutMenu.loadBindings();
            // Entering state 3 also runs resetAllManagers through setState.
            this.setState((byte) 3);
        }
    }

    private static void loadNext() {
        TileMap.getInstance();
        // Keeps the map centred on the player each game frame before the entities update.
        TileMap.centerOn(PlayerData.getInstance().x, PlayerData.getInstance().y);
        EntityManager.getInstance().update();
    }

    /**
     * Drops the old arrays and collects garbage before allocating, so the old and new data are not
     * both held at once. Sets 0–3 share the w palette and sets 4–7 share the b palette.
     */
    public static void loadManData() {
        MainCanvas.manFrames = null;
        MainCanvas.manData = null;
        MainCanvas.manPalettes = null;
        System.gc();
        MainCanvas.manFrames = new short[8][][];
        MainCanvas.manData = new short[8][][];
        MainCanvas.manPalettes = new short[8][];
        MainCanvas.manPalettes[0] = AppUtils.loadShortArray("/w.pdat");
        for (int i = 0; i < 4; ++i) {
            MainCanvas.manPalettes[i] = MainCanvas.manPalettes[0];
            MainCanvas.manData[i] = AppUtils.loadShortTable("/w" + i + ".mdat");
            MainCanvas.manFrames[i] = AppUtils.loadShortTableOffset("/w" + i + ".fdat", 0);
        }
        MainCanvas.manPalettes[4] = AppUtils.loadShortArray("/b.pdat");
        for (int j = 4; j < 8; ++j) {
            MainCanvas.manPalettes[j] = MainCanvas.manPalettes[4];
            // File numbers for this group continue from 4 (b4 to b7) rather than restarting at 0.
            MainCanvas.manData[j] = AppUtils.loadShortTable("/b" + j + ".mdat");
            MainCanvas.manFrames[j] = AppUtils.loadShortTableOffset("/b" + j + ".fdat", 0);
        }
    }

    public static void loadManImages() {
        MainCanvas.manImages = null;
        System.gc();
        // Both images come from one package file; slot 0 pairs with the w data sets and slot 1
        // with the b sets.
        MainCanvas.manImages = new Image[2];
        MainCanvas.manImages[0] = AppUtils.loadImageBytes(AppUtils.loadPackageEntry("/man.pkg", "w.png"));
        MainCanvas.manImages[1] = AppUtils.loadImageBytes(AppUtils.loadPackageEntry("/man.pkg", "b.png"));
    }

    public static void loadMonsterData() {
        MainCanvas.monsterFrames = null;
        MainCanvas.monsterData = null;
        MainCanvas.monsterPalettes = null;
        System.gc();
        MainCanvas.monsterFrames = new short[6][][];
        MainCanvas.monsterData = new short[6][][];
        MainCanvas.monsterPalettes = new short[6][];
        // Unlike the character sets, each of the six monster sets loads its own palette.
        for (int i = 0; i < 6; ++i) {
            MainCanvas.monsterPalettes[i] = AppUtils.loadShortArray("/mo" + i + ".pdat");
            MainCanvas.monsterData[i] = AppUtils.loadShortTable("/mo" + i + ".mdat");
            MainCanvas.monsterFrames[i] = AppUtils.loadShortTableOffset("/mo" + i + ".fdat", 0);
        }
    }

    public static void loadMonsterImages() {
        MainCanvas.monsterImages = null;
        System.gc();
        MainCanvas.monsterImages = new Image[6];
        for (int i = 0; i < 6; ++i) {
            MainCanvas.monsterImages[i] = AppUtils.loadImageBytes(AppUtils.loadPackageEntry("/mo.pkg", "mo" + i + ".png"));
        }
    }

    public static void loadNpcImage() {
        // Loaded once and kept for the rest of the run.
        if (MainCanvas.npcImage == null) {
            MainCanvas.npcImage = AppUtils.loadImage("/npc.png");
        }
    }

    /**
     * For most managers, the live instance is cleaned up first and then its static instance is
     * released, so a later getInstance starts fresh; the collection at the end reclaims what was
     * dropped.
     */
    public static void resetAllManagers() {
        Dialogs.clearQueue();
        Dialogs.reset();
        AttributePanel.getInstance().close();
        AttributePanel.reset();
        AuctionController.getInstance().reset();
        AuctionController.release();
        PopupScreen.getInstance().reset();
        PopupScreen.release();
        OverlayScreen.getInstance().reset();
        OverlayScreen.release();
        FriendManager.getInstance().reset();
        FriendManager.clearInstance();
        MenuController.getInstance().resetScreen();
        MenuController.destroyInstance();
        MailManager.getInstance().closeAll();
        MailManager.release();
        Bag.getInstance().reset();
        Bag.release();
        PlayerData2.getInstance().reset();
        PlayerData2.release();
        SessionHolder.getInstance().reset();
        SessionHolder.release();
        DuelController.getInstance().closeDialog();
        DuelController.resetInstance();
        SettingsMenu.getInstance().clearMenu();
        SettingsMenu.resetInstance();
        ShortcutMenu.releaseInstance();
        MessageLog.getInstance().reset();
        TaskManager.getInstance().closeTaskList();
        TaskManager.resetInstance();
        ActorList.clear();
        HudRenderer.getInstance().reset();
        Dialogs.hide();
        NpcPositionMenu.getInstance().dispose();
        NpcPositionMenu.reset();
        ShopController.getInstance().closeScreen();
        ShopController.reset();
        BaseScreen.setVisible(false);
        System.gc();
    }

    /**
     * Runs on every paint. While the flag is set, the screen is covered with a message panel;
     * after 1500 paints, about 180 seconds at 120 ms per frame, the session is torn down and the
     * title is shown.
     */
    private void drawNetworkTimeout(final Graphics graphics) {
        if (MainCanvas.networkTimedOut) {
            ++MainCanvas.timeoutCounter;
            // After the timeout the session is dropped and the title screen is shown again
            if (MainCanvas.timeoutCounter >= 1500) {
                EntityManager.getInstance();
                EntityManager.clearAll();
                Dialogs.hide();
                // setState(2) already resets the managers and save fields before the explicit
                // reset and disconnect that follow.
                this.setState((byte) 2);
                MainCanvas.paused = false;
                resetAllManagers();
                resetScreens();
                MainCanvas.timeoutCounter = 0;
                MainCanvas.stateCounter = 0;
                return;
            }
            if (MainCanvas.timeoutCounter < 1500) {
                drawPanel(graphics, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                graphics.setColor(16777215);
                graphics.drawString("\u7f51\u7edc\u8fde\u63a5\u8d85\u65f6", MainCanvas.screenWidth >> 1, (MainCanvas.screenHeight >> 1) - 20, Graphics.TOP | Graphics.HCENTER);
                graphics.drawString("\u8bf7\u91cd\u65b0\u767b\u9646", MainCanvas.screenWidth >> 1, MainCanvas.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            }
        }
        else {
            MainCanvas.timeoutCounter = 0;
        }
    }
}
