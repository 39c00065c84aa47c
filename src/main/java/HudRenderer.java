/*
 * Draws the in-game HUD and runs the pop-up choice menus and loading screens from one lazily
 * created singleton. setMode opens a ChoiceMenu, onEvent routes its key events, and the two menu
 * handlers turn a selection into a request through MainCanvas.gameManager.send or a call into
 * another manager. Each frame drawHud paints the top bar, target info, party tags, message log,
 * skill bar, experience bar, a quality notice and the minimap, in that order, so later parts cover
 * earlier ones. paintLoading and loadStage each run one step per frame, keyed on
 * MainCanvas.stateCounter; step 32 of paintLoading fills the minimap scale fields that isoX and
 * isoY read. The message log lives in two static parallel vectors that tickMessages trims.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HudRenderer {

    /**
     * Selects which menu applyMode opens and which branch of onEvent runs: 0 opens the main menu,
     * 1 the target menu, and any other value opens no menu, so onEvent then ignores events.
     */
    private byte mode;
    /**
     * Set by openMenu and set back to null by closeMenu; both menu handlers read its selectedIndex
     * and submenu, so they rely on a menu being open.
     */
    public ChoiceMenu menu;

    /**
     * Built on the first getInstance call; after release the next call builds a fresh renderer
     * with mode 0, no menu and the default minimap origin.
     */
    private static HudRenderer instance = null;

    /**
     * Maps buff slot i of an entity to a frame of MainCanvas.layers[3]; it has 22 entries, so
     * drawBuffIcons reads at most that many buff flags.
     */
    private static final byte[] iconIndex = {0, 7, 9, 10, 11, 2, 5, 19, 12, 13, 15, 16, 1, 3, 8, 6, 4, 17, 14, 18, 20, 16};

    /**
     * Countdown consumed by tickMessages. It starts at 20, so the first trim waits longer than the
     * later 10-tick cycles; resetCountdown also sets it to 10.
     */
    public static int tickCounter = 20;

    /**
     * Parallel to messageTypes: entry i of each belongs to the same line, and both must always be
     * added to and removed from together. Types are Byte objects used as indexes into
     * Config.colorTable.
     */
    public static Vector messages = new Vector();
    public static Vector messageTypes = new Vector();

    /**
     * Anchor for the minimap centre, 29 px in from the right edge and 100 px up from the bottom;
     * computeMapScale subtracts half the map size from these to get originX and originY.
     */
    private final static short screenCenterX = (short) (MainCanvas.screenWidth - 29);
    private final static short screenCenterY = (short) (MainCanvas.screenHeight - 100);

    /**
     * Minimap top-left corner; it stays at the anchor until computeMapScale runs.
     */
    public short originX = screenCenterX;
    public short originY = screenCenterY;

    /**
     * Per-tile steps in thousandths of a pixel; isoX and isoY divide by 2000, which removes the
     * 1000 scale and halves the step for the diamond layout.
     */
    public int tileStepX = 0;
    public int tileStepY = 0;
    /**
     * Pixel size of the minimap box that computeMapScale derives; one axis is fixed at 50 or 25
     * and the other follows the map's shape.
     */
    public int mapWidthPx = 0;
    public int mapHeightPx = 0;

    /**
     * Copies of TileMap.mapWidth and mapHeight taken in computeMapScale; drawMinimap projects the
     * map corners from them.
     */
    public short mapCols = 0;
    public short mapRows = 0;

    private HudRenderer() {}

    /**
     * Creates the renderer on the first call and returns the same object afterwards, until release
     * is called.
     */
    public static HudRenderer getInstance() {
        if (instance == null) {
            instance = new HudRenderer();
        }
        return instance;
    }

    public static void release() {
        instance = null;
    }

    /**
     * Closing first means the old menu is shut before applyMode builds the new one, so two
     * ChoiceMenu objects are never open here at the same time.
     */
    public final void setMode(byte newMode) {
        closeMenu();
        mode = newMode;
        applyMode();
    }

    private void applyMode() {
        switch (mode) {
            case 0:
                openMenu(Config.mainMenuItems);
                return;
            case 1:
                openMenu(Config.targetMenuItems);
                return;
            default:
                return;
        }
    }

    /**
     * Handles only events whose sourceId is 4001, the commandId openMenu gives the menu. Key 0x321
     * dispatches the current selection; key 0x324 backs out one level.
     */
    public final void onEvent(UiEvent event) {
        switch (mode) {
            case 0x00:
                switch (event.sourceId) {
                    case 4001:
                        if (event.key == 0x321) handleMenuEvent(event);
                        else if (event.key == 0x324) {
                            // Back-out priority in mode 0: a pending ActorList action takes the
                            // event first, then an open submenu is dismissed through
                            // openSubmenu(null), and only then does the whole menu close and every
                            // manager reset.
                            if (ActorList.getInstance().pending != null) {
                                ActorList.getInstance().handleEvent(event);
                            } else {
                                if (menu.submenu != null) {
                                    menu.openSubmenu(null);
                                } else {
                                    closeMenu();
                                    MainCanvas.resetAllManagers();
                                }
                            }
                        }
                        return;
                }
                break;
            case 0x01:
                switch (event.sourceId) {
                    case 4001:
                        // The target menu has no submenus, so key 0x324 closes it and resets the
                        // managers straight away.
                        if (event.key == 0x321) handleMenuAction();
                        else if (event.key == 0x324) {
                            closeMenu();
                            MainCanvas.resetAllManagers();
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Does nothing when no menu is open, so it can be called repeatedly and before any menu
     * exists.
     */
    public final void closeMenu() {
        if (menu != null) {
            menu.close();
            menu = null;
        }
    }

    // Manager reset (MainCanvas.resetAllManagers): only the menu goes; the minimap scale stays.
    public final void reset() {
        closeMenu();
    }

    /**
     * Builds the menu for the given item list, ties it to command 4001 and centres it on the
     * dialog area.
     */
    private void openMenu(String[] items) {
        menu = new ChoiceMenu(items);
        // The array is compared by reference, so only Config.targetMenuItems itself disables item
        // 5 (the duel entry handled in handleMenuAction) while the selected entity's state is 3.
        if (items == Config.targetMenuItems && EntityManager.selected.state == 3) {
            menu.disableItem((byte) 5);
        }
        menu.commandId = 4001;
        menu.visible = true;
        // Subtraction binds tighter than >>, so this is (Dialogs.screenWidth - menu.width) / 2, a
        // horizontal centre.
        menu.x = (short) (Dialogs.screenWidth - menu.width >> 1);
        // Receives the vertically centred offset, computed the same way as x.
        menu.setY((short) (Dialogs.screenHeight - menu.height >> 1));
    }

    /**
     * Acts on the top-level selection. Entries 4, 6, 8, 9 and 10 open a submenu on the first
     * confirm and act on submenu.selectedIndex on the next; the other entries act at once.
     */
    private void handleMenuEvent(UiEvent event) {
        switch (menu.selectedIndex) {
            case 0:
                MainCanvas.gameManager.send(134217984);
                break;
            case 1:
                MainCanvas.gameManager.send(67109376);
                break;
            case 2:
                // Entry 2 here and settings entry 0 send the same request, 117440768;
                // ShortcutMenu.mode (0 here, 1 there) is the only thing that differs.
                ShortcutMenu.mode = 0;
                MainCanvas.gameManager.send(117440768);
                break;
            case 3:
                SessionHolder.getInstance().release();
                break;
            case 4:
                if (menu.submenu == null) menu.openSubmenu(Config.friendMenuItems);
                else switch (menu.submenu.selectedIndex) {
                        case 0:
                            // Friend entries 0, 2 and 3 store the submenu index in
                            // FriendManager.state before sending, so the reply can be matched to
                            // the chosen list; entry 1 opens a form and sends nothing.
                            FriendManager.getInstance().state = menu.submenu.selectedIndex;
                            MainCanvas.gameManager.send(201328128);
                            break;
                        case 1:
                            FriendManager.getInstance().showAddFriendForm();
                            break;
                        case 2:
                            FriendManager.getInstance().state = menu.submenu.selectedIndex;
                            FriendManager.listMode = 0;
                            MainCanvas.gameManager.send(201327360);
                            break;
                        case 3:
                            FriendManager.getInstance().state = menu.submenu.selectedIndex;
                            MainCanvas.gameManager.send(201327616);
                            break;
                        case 4:
                            RecordManager.getInstance().value = 1;
                            MainCanvas.gameManager.send(251660032);
                            break;
                    }
                break;
            case 5:
                TaskManager.getInstance();
                TaskManager.requestTaskList();
                break;
            case 6:
                if (menu.submenu == null) menu.openSubmenu(Config.serviceMenuItems);
                else switch (menu.submenu.selectedIndex) {
                        case 0:
                            // Both service entries send their request and then show a waiting
                            // dialog.
                            MainCanvas.gameManager.send(536871936);
                            Dialogs.showMessage("等待", "请稍候…");
                            break;
                        case 1:
                            MainCanvas.gameManager.send(164626432);
                            Dialogs.showMessage("等待", "请稍候…");
                            break;
                    }
                break;
            case 7:
                ActorList.getInstance().handleEvent(event);
                break;
            case 8:
                if (menu.submenu == null) menu.openSubmenu(Config.settingsMenuItems);
                else switch (menu.submenu.selectedIndex) {
                        case 0:
                            ShortcutMenu.mode = 1;
                            MainCanvas.gameManager.send(117440768);
                            break;
                        case 1:
                            // Each settings entry picks a SettingsMenu mode first, because
                            // buildMenu builds the screen for whatever mode is set.
                            SettingsMenu.setMode((byte) 1);
                            SettingsMenu.getInstance().buildMenu();
                            break;
                        case 2:
                            SettingsMenu.setMode((byte) 0);
                            SettingsMenu.getInstance().buildMenu();
                            break;
                        case 3:
                            SettingsMenu.setMode((byte) 2);
                            SettingsMenu.getInstance().buildMenu();
                            break;
                    }
                break;
            case 9:
                if (menu.submenu == null) menu.openSubmenu(Config.npcMenuItems);
                else switch (menu.submenu.selectedIndex) {
                        case 0:
                            MainCanvas.gameManager.send(1342178304);
                            break;
                        case 1:
                            NpcMenu.getInstance().mode = 0;
                            NpcMenu.getInstance().buildMenu();
                            break;
                    }
                break;
            case 10:
                if (menu.submenu == null) menu.openSubmenu(Config.systemMenuItems);
                else switch (menu.submenu.selectedIndex) {
                        case 0:
                            // Re-enters the scene through the server path of enterScene; entry 1
                            // resets the screens instead.
                            enterScene((byte) 0);
                            break;
                        case 1:
                            MainCanvas.resetScreens();
                            break;
                    }
                break;
        }
    }

    /**
     * Clears actors, entities and tile units, stops attack mode and sets MainCanvas.stateCounter
     * to 0, so the next stepped loading sequence starts from its first step. Target 0 then asks
     * the server for the scene; target 1 resets locally, switches the canvas to state 2 and sets
     * MenuController.useProxy. Any other target only clears.
     */
    public static void enterScene(byte target) {
        MainCanvas.paused = false;
        ActorList.clear();
        EntityManager.getInstance();
        EntityManager.clearAll();
        TileMap.getInstance().resetUnits();
        MainCanvas.stateCounter = 0;
        MessageHandler.isAttackMode = false;
        switch (target) {
            case 0:
                MainCanvas.gameManager.send(16778496);
                break;
            case 1:
                EntityManager.getInstance();
                EntityManager.reset();
                MainCanvas.resetAllManagers();
                MainCanvas.instance.setState((byte) 2);
                MenuController.useProxy = true;
                break;
        }
    }

    /**
     * Acts on a target-menu selection; most entries send a request about EntityManager.selected or
     * close the menu after acting.
     */
    private void handleMenuAction() {
        switch (menu.selectedIndex) {
            case 0:
                MainCanvas.gameManager.send(167772416);
                return;
            case 1:
                FriendManager.getInstance();
                FriendManager.sendRequest();
                closeMenu();
                return;
            case 2:
                ActorList.getInstance();
                ActorList.inviteSelected();
                closeMenu();
                return;
            case 3:
                {
                    // With no selected entity nothing is logged and the menu stays open.
                    Entity selected = EntityManager.selected;
                    if (selected == null) return;
                    MessageLog.getInstance().add(selected.id, selected.name);
                    return;
                }
            case 4:
                // Same effect as closeMenu, done inline before sending.
                menu.close();
                menu = null;
                MainCanvas.gameManager.send(218104064);
                return;
            case 5:
                // Records the duel target so a later reply can be matched, logs a type-7 line,
                // restarts the message countdown and closes the menu before sending the request.
                DuelController.pendingDuelId = EntityManager.selected.id;
                MessageLog.messageType = (byte) 7;
                MessageLog.messageText = "已发送切磋邀请!";
                MessageLog.add(MessageLog.messageType, MessageLog.messageText);
                resetCountdown();
                closeMenu();
                MainCanvas.gameManager.send(268435712);
                break;
        }
    }

    /**
     * Restarts the tickMessages countdown at 10, so the next trim comes 11 calls later.
     */
    public static void resetCountdown() {
        tickCounter = 10;
    }

    /**
     * Player buffs start at (2, 30), just under the 21 px top bar.
     */
    private static void drawPlayerIcons(Graphics graphics) {
        drawBuffIcons(graphics, PlayerData.getInstance(), 2, 30);
    }

    /**
     * Draws the selected entity's name with a level suffix at the top right in a colour chosen by
     * type, then that entity's buff icons from x = screenWidth - 50, y = 22.
     */
    private static void drawTargetInfo(Graphics graphics) {
        // With no target, or the player selected, this shows the map name and player tile instead.
        // Anchored TOP|RIGHT, so the text ends at the given x.
        if (EntityManager.selected == null || EntityManager.selected == PlayerData.getInstance()) {
            graphics.setColor(0xFFFFD5);
            graphics.drawString(
                    new StringBuffer()
                            .append(TileMap.mapName)
                            .append(" (")
                            .append(PlayerData.getInstance().tileX)
                            .append(", ")
                            .append(PlayerData.getInstance().tileY)
                            .append(")")
                            .toString(),
                    MainCanvas.screenWidth, 1, Graphics.TOP | Graphics.RIGHT);
            return;
        }
        String name = EntityManager.selected.name;
        // Type 2 and type 1 entities of another group get a hidden level when 8 or more above the
        // player or negative. For a level-10 player, a level-18 target reads " ??级" and a level-17
        // target reads " 17级". Type 3 gets no suffix; any other type always shows its level.
        if (
            EntityManager.selected.type == 2 ||
            (EntityManager.selected.type == 1 && EntityManager.selected.groupId != PlayerData.getInstance().groupId)
        ) {
            if (EntityManager.selected.level - PlayerData.getInstance().level >= 8 || EntityManager.selected.level < 0) {
                name = new StringBuffer().append(name).append(" ??级").toString();
            } else {
                name = new StringBuffer()
                        .append(name)
                        .append(" ")
                        .append((int) EntityManager.selected.level)
                        .append("级")
                        .toString();
            }
        } else if (EntityManager.selected.type != 3) {
            name = new StringBuffer()
                    .append(name)
                    .append(" ")
                    .append((int) EntityManager.selected.level)
                    .append("级")
                    .toString();
        }
        // Default white. Type 1 is red when in another group or the player's duel partner and
        // otherwise uses type 5's colour; type 2 is yellow for team 0 and red for any other team.
        int color = 0xFFFFFF;
        if (EntityManager.selected.type == 3) {
            color = 0xA2FF;
        } else if (EntityManager.selected.type == 5) {
            color = 0xCFF00;
        } else if (EntityManager.selected.type == 2) {
            if (EntityManager.selected.team == 0) {
                color = 0xFFFF00;
            } else {
                color = 0xFF0000;
            }
        } else if (EntityManager.selected.type == 1) {
            if (EntityManager.selected.groupId != PlayerData.getInstance().groupId || EntityManager.selected == PlayerData.getInstance().duelPartner) {
                color = 0xFF0000;
            } else {
                color = 0xCFF00;
            }
        }
        graphics.setColor(color);
        // Ends 2 px in from the right edge, while the map-name line ends at the edge itself.
        graphics.drawString(name, MainCanvas.screenWidth - 2, 1, Graphics.TOP | Graphics.RIGHT);
        drawBuffIcons(graphics, EntityManager.selected, MainCanvas.screenWidth - 50, 22);
    }

    /**
     * Draws a party member's tag: a short name plus hp and mp bars 20 px below it. Names longer
     * than three characters are cut to two plus "...", so "Alexander" becomes "Al...". The name is
     * drawn twice, light then black 1 px right and down, so the black copy sits on top.
     */
    private static void drawNameTag(Graphics graphics, Entity entity, int x, int y) {
        String name = entity.name;
        if (entity.name.length() > 3) name = new StringBuffer().append(entity.name.substring(0, 2)).append("...").toString();
        graphics.setColor(16777173);
        graphics.drawString(name, x + 2, y, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0);
        graphics.drawString(name, x + 3, y + 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(16777215);
        graphics.fillRect(x - 1 + 3, y - 1 + 20, 32, 6);
        graphics.setColor(16646144);
        // Bars are 30 px wide, scaled by current over max (none while max is 0). The white
        // rectangle behind them is 2 px larger on each axis.
        if (entity.maxHp > 0) graphics.fillRect(x + 3, y + 20, 30 * entity.hp / entity.maxHp, 2);
        graphics.setColor(18943);
        if (entity.maxMp > 0) graphics.fillRect(x + 3, y + 2 + 20, 30 * entity.mp / entity.maxMp, 2);
    }

    /**
     * Lays buff icons out four per row: column step is the layer 3 frame width w, row step is w +
     * 1. Buff 5 lands at column 1, row 1, so x = startX + w and y = startY + w + 1. Only buffs
     * whose flag is true are drawn, but each keeps its slot position.
     */
    private static void drawBuffIcons(Graphics graphics, Entity entity, int startX, int startY) {
        for (int i = 0; i < entity.buffs.length; i++) {
            if (entity.buffs[i]) {
                MainCanvas.layers[3].draw(
                        graphics, startX + MainCanvas.layers[3].frameWidth * (i % 4), startY + (MainCanvas.layers[3].frameWidth + 1) * (i / 4), (int) iconIndex[i], false
                );
            }
        }
    }

    /**
     * Draws the experience bar, a 4 px strip 25 px above the bottom. The fill is exp * (width - 4)
     * / maxExp: with width 176, exp 50 and maxExp 200 it is 50 * 172 / 200 = 43 px. A zero maxExp
     * gives an empty bar instead of dividing by zero.
     */
    private static void drawProgressBar(Graphics graphics) {
        if (!Config.showProgressBar) return;
        int midY = MainCanvas.screenHeight - 25;
        short width = MainCanvas.screenWidth;
        graphics.setColor(0);
        graphics.fillRect(0, midY, width, 4);
        graphics.setColor(8415039);
        graphics.drawRect(0, midY, width - 1, 4);
        graphics.setColor(16777215);
        int fillWidth = 0;
        int exp = PlayerData.getInstance().exp;
        int maxExp = PlayerData.getInstance().maxExp;
        if (maxExp == 0) fillWidth = 0;
        else fillWidth = exp * (width - 4) / maxExp;
        graphics.fillRect(2, midY + 2, fillWidth, 1);
    }

    /**
     * Draws eight skill slots at x = 5 + screenWidth / 8 * i inside a 21 px strip ending at
     * barHeight. Binding 0 shows frame 18, -1 shows nothing, values above 14 map to 19 + (binding
     * - 15), so 16 gives frame 20, and 1..14 look up the skill icon for classId - 1 at binding -
     * 1. When the bar is hidden only a black strip at the screen bottom is filled.
     */
    private static void drawBottomBar(Graphics graphics, int barHeight, boolean drawSlot) {
        if (Config.showBottomBar) {
            graphics.setColor(0);
            graphics.fillRect(0, barHeight - 21, MainCanvas.screenWidth, 21);
            graphics.setColor(0xFF1331);
            for (int i = 0; i < 8; i++) {
                int startX = 5 + MainCanvas.screenWidth / 8 * i;
                int startY = barHeight - 21 + 2;
                byte slotIndex = PlayerData.keyBindings[i];
                int classIdx = PlayerData.getInstance().classId - 1;
                int iconIdx;
                if (slotIndex == 0x00) iconIdx = 18;
                else if (slotIndex == -1) iconIdx = -1;
                else if (slotIndex > 14) iconIdx = 19 + (slotIndex - 15);
                else iconIdx = (int) SkillScreen.iconIndices[classIdx][slotIndex - 1];
                if (iconIdx != -1) MainCanvas.layers[5].draw(graphics, startX, startY, iconIdx, false);
                // The cell overlay is drawn over each slot that is not locked, and only when the
                // caller asks for it.
                if (drawSlot && !PlayerData.slotLocked[i]) graphics.drawImage(SkillScreen.cellImage, startX, startY + 1, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, MainCanvas.screenHeight - 21, MainCanvas.screenWidth, 21);
        }
    }

    /**
     * Stacks one tag per actor, 28 px apart from y = 53, in list order.
     */
    private static void drawPlayerList(Graphics graphics) {
        if (!Config.showPlayerList) return;
        int count;
        if (ActorList.actors != null && (count = ActorList.actors.size()) > 0) {
            for (int i = 0; i < count; i++) {
                Entity entity = (Entity) ActorList.actors.elementAt(i);
                drawNameTag(graphics, entity, 0, 28 * i + 53);
            }
        }
    }

    /**
     * Static entry point for the canvas; it builds the singleton if needed.
     */
    public static void paintHud(Graphics graphics) {
        getInstance().drawHud(graphics);
    }

    /**
     * Paint order matters: the top bar goes first so the icons and text after it stay visible, and
     * the minimap goes last so it sits above everything.
     */
    private void drawHud(Graphics g) {
        int midY;

        g.setColor(0);
        g.fillRect(0, 0, MainCanvas.screenWidth, 21);
        g.setColor(8415039);
        g.drawRect(0, 0, MainCanvas.screenWidth - 1, 20);
        drawPlayerIcons(g);
        drawTargetInfo(g);
        drawPlayerList(g);
        drawMessageLog(g);
        midY = MainCanvas.screenHeight;
        drawBottomBar(g, midY, true);
        drawProgressBar(g);
        PlayerData.getInstance().drawStatus(g);
        PlayerData.getInstance().drawVitals(g);

        // Shows the picture-quality notice while displayModeTicks is not negative. Starting from 0
        // it draws on 31 frames (counts 0 to 30), then the count passes 30 and is set to -1. A
        // display mode outside 0..2 draws empty strings. Each line gets a black copy 1 px right
        // and down under the white one.
        if (Config.displayModeTicks >= 0) {
            String noticeLabel = "";
            String noticeDescription = "";
            switch (Config.displayMode) {
                case 0:
                    noticeLabel = "< 高画质 >";
                    noticeDescription = "画面信息多速度较慢";
                    break;
                case 1:
                    noticeLabel = "< 中画质 >";
                    noticeDescription = "画面信息和速度适中";
                    break;
                case 2:
                    noticeLabel = "< 低画质 >";
                    noticeDescription = "画面信息少但速度快";
                    break;
            }
            g.setColor(0);
            g.drawString(noticeLabel, (MainCanvas.screenWidth >> 1) + 1, 21, Graphics.TOP | Graphics.HCENTER);
            g.drawString(noticeDescription, (MainCanvas.screenWidth >> 1) + 1, 37, Graphics.TOP | Graphics.HCENTER);
            g.setColor(16777215);
            g.drawString(noticeLabel, MainCanvas.screenWidth >> 1, 20, Graphics.TOP | Graphics.HCENTER);
            g.drawString(noticeDescription, MainCanvas.screenWidth >> 1, 36, Graphics.TOP | Graphics.HCENTER);
            Config.displayModeTicks++;
            if (Config.displayModeTicks > 30) {
                Config.displayModeTicks = -1;
            }
        }
        drawMinimap(g);
    }

    /**
     * colorIndex is an index into Config.colorTable, as stored in messageTypes.
     */
    private static void drawColoredText(Graphics graphics, String text, byte colorIndex, int x, int y) {
        graphics.setColor(Config.colorTable[colorIndex]);
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Called once per tick. After the counter falls below zero it restarts at 10 and drops the
     * oldest line, but only while more than two are queued, so the queue drains one line every 11
     * ticks down to the two that drawMessageLog shows.
     */
    public static void tickMessages() {
        tickCounter--;
        if (tickCounter < 0) {
            tickCounter = 10;
            if (messages.size() > 2) {
                messages.removeElementAt(0);
                messageTypes.removeElementAt(0);
            }
        }
    }

    private void drawMessageLog(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 20 + TileMap.viewHeight, MainCanvas.screenWidth, 65);
        graphics.setColor(8415039);
        graphics.drawRect(0, 20 + TileMap.viewHeight, MainCanvas.screenWidth - 1, 40);
        graphics.setColor(3681047);
        graphics.drawLine(0, 20 + TileMap.viewHeight + 20, MainCanvas.screenWidth, 20 + TileMap.viewHeight + 20);
        if (messages.size() > 0) {
            drawColoredText(graphics, (String) messages.elementAt(0), ((Byte) messageTypes.elementAt(0)).byteValue(), 2, 20 + TileMap.viewHeight + 1);
            if (messages.size() > 1) drawColoredText(graphics, (String) messages.elementAt(1), ((Byte) messageTypes.elementAt(1)).byteValue(), 2, 20 + TileMap.viewHeight + 20 + 1);
        }
    }

    /**
     * Clears both vectors together so their entries stay paired.
     */
    public static void clearMessages() {
        messages.removeAllElements();
        messageTypes.removeAllElements();
    }

    /**
     * Runs the map-entering sequence one step per frame. Step 0 clears dialogs, managers and the
     * tile grid; step 12 sends the first request; step 29 loads the map once the data has arrived;
     * step 32 sizes the minimap and sends the second request; step 33 ends loading. The bar reads
     * stateCounter * 3 + 1 percent, so step 33 shows 100%.
     */
    public final void paintLoading(Graphics graphics) {
        drawLoadingBar(graphics);
        switch (MainCanvas.stateCounter) {
            case 0:
                Dialogs.clear();
                MainCanvas.resetAllManagers();
                MainCanvas.waitingForServer = false;
                TileMap.tileGrid = null;
                MainCanvas.subScreen = null;
                System.gc();
                break;
            case 12:
                MainCanvas.gameManager.send(536871680);
                break;
            case 29:
                if (MessageHandler.dataReady) {
                    TileMap.getInstance().loadMap(MessageHandler.mapSeed);
                    MessageHandler.dataReady = false;
                } else {
                    // Steps the counter back so that, after the advance below, step 29 runs again
                    // on the next frame and keeps waiting for dataReady instead of skipping the
                    // map load.
                    MainCanvas.stateCounter--;
                }
                break;
            case 32:
                computeMapScale();
                MainCanvas.gameManager.send(536871424);
                break;
            case 33:
                MainCanvas.waitingForServer = false;
                MessageHandler.mapEntered = false;
                MainCanvas.paused = false;
                PlayerData.enter();
                System.gc();
                // Loading ends: the notice screen on the first entry (statusText holds the
                // notice), otherwise straight into play.
                MainCanvas.instance.setState(MainCanvas.statusText != null ? (byte) 8 : (byte) 3);
                break;
        }
        // Steps 0..3 advance on every frame. From step 4 on, the counter advances only while
        // mapEntered is set. Step 33 clears that flag and leaves state 10.
        if (MainCanvas.stateCounter <= 3) {
            MainCanvas.stateCounter++;
            return;
        }
        if (MessageHandler.mapEntered) MainCanvas.stateCounter++;
    }

    /**
     * Shows stateCounter * 3 + 1 percent as text and as the fill of a 68 px track centred in a 72
     * px frame. At counter 10 that is 31%, and the fill is 68 * 31 / 100 = 21 px.
     */
    private static void drawLoadingBar(Graphics graphics) {
        graphics.setColor(11898450);
        graphics.drawString(
                new StringBuffer().append("载入中... ").append(MainCanvas.stateCounter * 3 + 1).append("%").toString(),
                MainCanvas.screenWidth >> 1, MainCanvas.screenHeight - 50, Graphics.TOP | Graphics.HCENTER
        );
        graphics.setColor(8415039);
        graphics.drawRect(MainCanvas.screenWidth - 72 >> 1, MainCanvas.screenHeight - 27, 71, 5);
        graphics.setColor(2037253);
        graphics.fillRect((MainCanvas.screenWidth - 72 >> 1) + 2, MainCanvas.screenHeight - 25, 68, 2);
        graphics.setColor(15718814);
        graphics.fillRect(
                (MainCanvas.screenWidth - 72 >> 1) + 2, MainCanvas.screenHeight - 25, 68 * (MainCanvas.stateCounter * 3 + 1) / 100, 2
        );
    }

    /**
     * Loads the startup resources one step per frame, advancing the counter on every call; steps
     * with no case just let the bar move and a frame render. Step 32 ends by leaving for state 2,
     * or state 16 with screenId 2 when the key settings fail to load.
     */
    public final void loadStage(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        switch (MainCanvas.stateCounter) {
            case 1:
                EffectManager.spriteSheet = AppUtils.loadImageBytes(AppUtils.loadPackageEntry("/sp.pkg", "sp.png"));
                EffectManager.spriteFrames = AppUtils.loadShortTableOffset("/sp.fdat", 0);
                EffectManager.spritePatches = AppUtils.loadShortArray("/sp.pdat");
                EffectManager.animSequences = AppUtils.loadShortTable("/sp.mdat");
                break;
            case 3:
                MainCanvas.loadNpcImage();
                break;
            case 5:
                MainCanvas.layers[4] = new ArrowSprite("ui4.png", "/uiuse.pkg", 5, 7);
                break;
            case 6:
                MainCanvas.layers[5] = new ArrowSprite("ui5.png", "/uiuse.pkg", 16, 16);
                break;
            case 7:
                MainCanvas.layers[6] = new ArrowSprite("ui6.png", "/uiuse.pkg", 10, 10);
                break;
            case 8:
                MainCanvas.layers[3] = new ArrowSprite("ui3.png", "/uiuse.pkg", 12, 12);
                MainCanvas.layers[2] = new ArrowSprite("ui2.png", "/uiuse.pkg", 7, 12);
                MainCanvas.layers[1] = new ArrowSprite("ui1.png", "/uiuse.pkg", 27, 10);
                break;
            case 10:
                MainCanvas.layers[0] = new ArrowSprite("ui0.png", "/uiuse.pkg", 20, 18);
                MainCanvas.currentLayer = new ArrowSprite("num.png", "/uiuse.pkg", 7, 10);
                break;
            case 12:
                MainCanvas.notices = new ArrowSprite("uic.png", "/uimenu.pkg", 84, 9);
                MainCanvas.cursorLayer = new ArrowSprite("marry.png", "/uiuse.pkg", 14, 13);
                break;
            case 13:
                MainCanvas.loadManData();
                break;
            case 15:
                MainCanvas.loadManImages();
                break;
            case 16:
                MainCanvas.loadMonsterData();
                break;
            case 17:
                MainCanvas.loadMonsterImages();
                break;
            case 18:
                // Step 25 sizes tileImages from tileProps, so this step has to run first; props
                // already loaded are kept.
                if (TileMap.tileProps == null) TileMap.loadTileProps("/r0.dat");
                break;
            case 25:
                // Tiles load in three batches (files 1 to 49, 50 to 99, then 100 upward) to spread
                // the work over frames; file f-i goes into slot i - 1.
                TileMap.tileImages = new Image[TileMap.tileProps.length];
                for (int i = 1; i < 50; i++) {
                    TileMap.tileImages[i - 1] = AppUtils.loadImage(new StringBuffer().append("/qqmap/f-").append(i).append(".png").toString());
                }
                break;
            case 28:
                for (int i = 50; i < 100; i++) {
                    TileMap.tileImages[i - 1] = AppUtils.loadImage(new StringBuffer().append("/qqmap/f-").append(i).append(".png").toString());
                }
                break;
            case 30:
                int tileCount = TileMap.tileImages.length;
                for (int i = 100; i < tileCount; i++) {
                    TileMap.tileImages[i - 1] = AppUtils.loadImage(new StringBuffer().append("/qqmap/f-").append(i).append(".png").toString());
                }
                break;
            case 32:
                MainCanvas.subScreen = new KeySettingsScreen();
                if (MainCanvas.subScreen.loadSettings()) {
                    MainCanvas.instance.setState((byte) 2);
                } else {
                    MainCanvas.instance.setState((byte) 16);
                    MainCanvas.subScreen.screenId = 2;
                }
                break;
        }
        MainCanvas.stateCounter++;
        drawLoadingBar(graphics);
    }

    /**
     * Clamps hp to maxHp on the entity itself, then draws a 20 px bar 11 px left of and 33 px
     * above the entity's on-screen position. Type 4 ignores the offsets and is drawn at (5, 23).
     * Type 2 gets an hp bar only; other types get hp and mp, drawn only when both maxima are above
     * zero. With hp 30 of 60 the fill is 10 px.
     */
    public static void drawHpBar(Graphics graphics, Entity entity, int offsetX, int offsetY) {
        if (entity.hp > entity.maxHp) {
            entity.hp = entity.maxHp;
        }
        int barX = 0;
        int barY = 0;
        if (entity.type != 4) {
            barX = entity.x - TileMap.scrollX - 11;
            barY = entity.y - TileMap.scrollY - 33;
        } else {
            barX = 5;
            barY = 23;
            offsetX = 0;
            offsetY = 0;
        }
        if (entity.type == 2) {
            graphics.setColor(16777215);
            graphics.fillRect(barX - 1 + offsetX, barY + 3 + offsetY, 22, 4);
            if (entity.maxHp > 0) {
                graphics.setColor(16646144);
                graphics.fillRect(barX + offsetX, barY + 4 + offsetY, 20 * entity.hp / entity.maxHp, 2);
            }
        } else {
            graphics.setColor(16777215);
            graphics.fillRect(barX - 1 + offsetX, barY - 1 + offsetY, 22, 6);
            if (entity.maxHp > 0 && entity.maxMp > 0) {
                graphics.setColor(16646144);
                graphics.fillRect(barX + offsetX, barY + offsetY, 20 * entity.hp / entity.maxHp, 2);
                graphics.setColor(18943);
                graphics.fillRect(barX + offsetX, barY + 2 + offsetY, 20 * entity.mp / entity.maxMp, 2);
            }
        }
    }

    /**
     * Only types 1 and 2 get a bar for the current target.
     */
    public static void drawTargetBar(Graphics graphics, int offsetX, int offsetY) {
        if (EntityManager.selected != null && (EntityManager.selected.type == 2 || EntityManager.selected.type == 1)) {
            drawHpBar(graphics, EntityManager.selected, offsetX, offsetY);
        }
    }

    /**
     * Sizes the minimap from the map's tile counts: the longer axis is fixed at 50 px wide or 25
     * px high and the other follows. For 100 columns by 40 rows, tileStepX = 50000 / 100 = 500,
     * tileStepY = 250, height = 250 * 40 / 1000 = 10. For 40 by 100, tileStepY = 250, tileStepX =
     * 500, width = 500 * 40 / 1000 = 20. Equal sides take the second branch. A zero dimension
     * returns before any step or origin changes.
     */
    private void computeMapScale() {
        mapCols = TileMap.mapWidth;
        mapRows = TileMap.mapHeight;
        if (mapCols == 0) return;
        if (mapRows == 0) return;
        if (mapCols > mapRows) {
            mapWidthPx = 50;
            tileStepX = mapWidthPx * 1000;
            tileStepX /= mapCols;
            tileStepY = tileStepX >> 1;
            mapHeightPx = tileStepY * mapRows;
            mapHeightPx /= 1000;
        } else {
            mapHeightPx = 25;
            tileStepY = mapHeightPx * 1000;
            tileStepY /= mapRows;
            tileStepX = tileStepY * 2;
            mapWidthPx = tileStepX * mapCols;
            mapWidthPx /= 1000;
        }
        // Centres the box on the anchor by moving half its size up and left.
        originX = (short) (screenCenterX - (mapWidthPx >> 1));
        originY = (short) (screenCenterY - (mapHeightPx >> 1));
    }

    /**
     * Projects tile (x, y) to a screen x on the diamond. For a 100 by 40 map, corner (100, 0)
     * gives 100 * 500 / 2000 + 25 = originX + 50 and corner (0, 40) gives -10 + 25 = originX + 15.
     */
    private int isoX(int x, int y) {
        return (x - y) * tileStepX / 2000 + (mapWidthPx >> 1) + originX;
    }

    /**
     * Projects tile (x, y) to a screen y; for a 100 by 40 map, corner (100, 40) gives 140 * 250 /
     * 2000 = 17 after integer division, plus originY.
     */
    private int isoY(int x, int y) {
        return (x + y) * tileStepY / 2000 + originY;
    }

    /**
     * Projects the four map corners and joins them, each end nudged 1 px inward, then draws spawn
     * and slot marks, the player as a 3 px square and each actor as a 2 px square. Null actors and
     * actors with a negative tile coordinate are skipped.
     */
    private void drawMinimap(Graphics graphics) {
        if (!Config.showMinimap) return;
        int[][] refPoints = { { 0, 0 }, { mapCols, 0 }, { mapCols, mapRows }, { 0, mapRows } };
        int[] mapX = new int[4];
        int[] mapY = new int[4];
        for (int i = 0; i < 4; i++) {
            mapX[i] = isoX(refPoints[i][0], refPoints[i][1]);
            mapY[i] = isoY(refPoints[i][0], refPoints[i][1]);
        }
        graphics.setColor(16777173);
        graphics.drawLine(mapX[0], mapY[0] + 1, mapX[1] - 1, mapY[1]);
        graphics.drawLine(mapX[1] - 1, mapY[1], mapX[2], mapY[2] - 1);
        graphics.drawLine(mapX[2], mapY[2] - 1, mapX[3] + 1, mapY[3]);
        graphics.drawLine(mapX[0], mapY[0] + 1, mapX[3] + 1, mapY[3]);
        drawPathMarks(graphics);
        graphics.setColor(0x1FF07);
        int playerX = PlayerData.getInstance().tileX;
        int playerY = PlayerData.getInstance().tileY;
        graphics.fillRect(isoX(playerX, playerY), isoY(playerX, playerY), 3, 3);
        graphics.setColor(0x155FF);
        if (ActorList.actors != null) {
            int actorCount = ActorList.actors.size();
            for (int i = 0; i < actorCount; i++) {
                Entity actor = (Entity) ActorList.actors.elementAt(i);
                if (actor == null) continue;
                int ax = actor.tileX;
                int ay = actor.tileY;
                if (ax < 0 || ay < 0) continue;
                graphics.fillRect(isoX(ax, ay), isoY(ax, ay), 2, 2);
            }
        }
    }

    /**
     * Marks every spawnTable entry except those whose x and y are both -1, each as a 3 px square
     * centred on the projected point, then adds the slot marks.
     */
    private void drawPathMarks(Graphics graphics) {
        graphics.setColor(0xFC2400);
        int count = TileMap.spawnTable.length;
        for (int i = 0; i < count; i++) {
            int tx = TileMap.spawnTable[i][0];
            int ty = TileMap.spawnTable[i][1];
            if (tx == -1 && ty == -1) continue;
            graphics.fillRect(isoX(tx, ty) - 1, isoY(tx, ty) - 1, 3, 3);
        }
        drawFixedMarks(graphics);
    }

    /**
     * Marks the first four TileMap.slots the same way, skipping those whose x and y are both -1.
     */
    private void drawFixedMarks(Graphics graphics) {
        graphics.setColor(0xFF00FF);
        for (int i = 0; i < 4; i++) {
            int tx = TileMap.slots[i][0];
            int ty = TileMap.slots[i][1];
            if (tx == -1 && ty == -1) continue;
            graphics.fillRect(isoX(tx, ty) - 1, isoY(tx, ty) - 1, 3, 3);
        }
    }
}
