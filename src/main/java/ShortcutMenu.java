/**
 * Singleton holding the player's skill book and, in mode 1, a three-page dialog for binding the
 * eight digit keys to class skills or extra entries. Server message 117440896 fills the skill book
 * nodes, levels, points and extra-slot flags, then either shows the skill book (mode 0) or builds
 * the dialog. handleEvent turns the dialog's events into binding, page moves and saving. Bindings
 * are eight bytes stored under the player id plus SC: -1 means unbound, values below 15 index
 * class skills, and values from 15 index Config.keyOptions. reset drops the singleton, so the next
 * getInstance starts fresh.
 */
public final class ShortcutMenu {
    /**
     * The three flags come from bits 4, 2 and 1 of the skill-list message and decide whether
     * entries 15, 16 and 17 can be bound.
     */
    public static boolean extraSlot1Enabled = true;
    public static boolean extraSlot2Enabled = true;
    public static boolean extraSlot3Enabled = true;
    private static ShortcutMenu instance = null;
    /**
     * The constructor reads it once, to hide the skill book in mode 1; buildMenu, handleEvent and
     * handleMessage check it on every call.
     */
    public static byte mode = 0;
    public SkillScreen skillBook = null;
    public PagedDialog menu = null;
    public ChoiceList digitMenu = null;
    public ChoiceList skillMenu = null;
    public TextItem descText = null;

    public static ShortcutMenu getInstance() {
        if (instance == null) {
            instance = new ShortcutMenu();
        }
        return instance;
    }

    private ShortcutMenu() {
        // The skill book is sized for the player's current level and starts selected.
        skillBook = new SkillScreen(Dialogs.parentScreen, PlayerData.getPlayer().level);
        skillBook.mode = 0;
        skillBook.selected = true;
        if (mode == 1) {
            skillBook.visible = false;
        }
    }

    /**
     * Builds the dialog once and only in mode 1; its page command ids 11001 to 11003 are the
     * sourceIds that handleEvent switches on.
     */
    private void buildMenu() {
        if (menu != null) {
            return;
        }
        if (mode == 0) {
            return;
        }

        String[] labels = new String[]{"当前快捷键", "技能", "描述"};
        menu = new PagedDialog(labels, MainCanvas.screenWidth, MainCanvas.screenHeight);
        menu.commandId = 11000;
        menu.setItemKeys(0, "", "返回");
        menu.setItemKeys(1, "设置成快捷键", "返回");
        menu.setItemKeys(2, "", "返回");
        menu.getItem(0).commandId = 11001;
        menu.getItem(1).commandId = 11002;
        menu.getItem(2).commandId = 11003;

        loadBindings();
        String[] digitLabels = new String[8];
        int i = 0;
        int length = digitLabels.length;
        while (i < length) {
            digitLabels[i] = new StringBuffer().append("数字键").append(i + 1).append(" ").toString();
            // Negative bindings keep the bare key label. Values below 15 index the player's class
            // skill table, and others index Config.keyOptions from 15; e.g. binding 16 shows
            // keyOptions[1][0].
            if (PlayerData.keyBindings[i] >= 0) {
                String[] skillMap = null;
                String label;
                if (PlayerData.keyBindings[i] < 15) {
                    switch (PlayerData.getPlayer().classId) {
                        case 1:
                            skillMap = Config.classSkills1;
                            break;
                        case 2:
                            skillMap = Config.classSkills2;
                            break;
                        case 3:
                            skillMap = Config.classSkills3;
                            break;
                        case 4:
                            skillMap = Config.classSkills4;
                            break;
                    }
                    // A class id outside 1 to 4 gives an empty name.
                    if (skillMap == null) {
                        label = "";
                    } else {
                        label = skillMap[PlayerData.keyBindings[i]];
                    }
                } else {
                    label = Config.keyOptions[PlayerData.keyBindings[i] - 15][0];
                }

                digitLabels[i] = new StringBuffer().append(digitLabels[i]).append(label).toString();
            }
            i++;
        }

        digitMenu = new ChoiceList(Dialogs.parentScreen, (short) (Dialogs.screenWidth - 26), digitLabels);

        // Slots 0 to 14 hold class skills and slots from 15 hold keyOptions names, so a list
        // position equals the binding value stored for it; the last keyOptions row is not listed.
        String[] skillItems = new String[18];

        String[] classSkills;
        switch (PlayerData.getPlayer().classId) {
            case 1:
                classSkills = Config.classSkills1;
                break;
            case 2:
                classSkills = Config.classSkills2;
                break;
            case 3:
                classSkills = Config.classSkills3;
                break;
            case 4:
                classSkills = Config.classSkills4;
                break;
            default:
                // An unknown class stops here, before the skill list exists and before the pages
                // are replaced.
                return;
        }

        i = 0;
        int count = classSkills.length;
        while (i < count) {
            skillItems[i] = classSkills[i];
            i++;
        }

        int e = 0;
        int length2 = Config.keyOptions.length - 1;
        while (e < length2) {
            skillItems[15 + e] = Config.keyOptions[e][0];
            e++;
        }

        skillMenu = new ChoiceList(Dialogs.parentScreen, (short) (Dialogs.screenWidth - 26), skillItems);
        skillMenu.commandId = 11004;
        // Starts with the same description that handleEvent shows for entry 0.
        descText = new TextItem(150, Config.keyOptions[3][1]);

        menu.getItem(2).title = skillMenu.getSelectedText();
        menu.replaceChild(0, digitMenu);
        menu.replaceChild(1, skillMenu);
        menu.replaceChild(2, descText);
    }

    public final void handleEvent(UiEvent event) {
        // All events outside mode 1 are ignored.
        if (mode == 1) {
            String label;
            switch (event.key) {
                case 2:
                    // Confirm on the skill page binds the selected entry to the selected digit key
                    // only if canBind allows it, rewrites that key's label and returns to the
                    // first page; confirm on the first page opens the skill page.
                    if (event.sourceId == 11002) {
                        int skillIdx = skillMenu.selectedIndex;
                        int digitIdx = digitMenu.selectedIndex;
                        if (canBind(skillIdx)) {
                            PlayerData.setKeyBinding(digitIdx, skillIdx);
                            label = new StringBuffer().append("数字键").append(digitIdx + 1).append(" ").append(skillMenu.getSelectedText()).toString();
                            digitMenu.setItem(digitIdx, label);
                            menu.selectPrevious();
                        }
                    } else if (event.sourceId == 11001) {
                        menu.selectNext();
                    }
                    break;
                case 3:
                    switch (event.sourceId) {
                        case 11002:
                        case 11003:
                            menu.selectPrevious();
                            break;
                        // Cancel on the first page saves the eight bindings under the player id
                        // followed by SC, the record loadBindings reads, and then tears the menu
                        // down.
                        case 11001:
                            label = new StringBuffer().append(PlayerData.getPlayer().id).append("SC").toString();
                            AppUtils.saveRecord(PlayerData.keyBindings, label);
                            reset();
                            break;
                    }
                    break;
                // Event 4128 refreshes the description page and the skill page's confirm label for
                // the newly selected entry. Entry 0 reuses keyOptions[3][1], class skills join two
                // text lines, and entries from 15 take the keyOptions description.
                case 4128:
                    String desc;
                    int skillIdx = skillMenu.selectedIndex;
                    if (skillIdx == 0) {
                        desc = Config.keyOptions[3][1];
                    } else if (skillIdx < 15) {
                        desc = new StringBuffer().append(SkillScreen.getSkillText(PlayerData.getPlayer().classId - 1, skillIdx, 0)).append("\n").append(SkillScreen.getSkillText(PlayerData.getPlayer().classId - 1, skillIdx, 1)).toString();
                    } else {
                        desc = Config.keyOptions[skillIdx - 15][1];
                    }

                    descText.setText(desc);
                    menu.getItem(2).title = skillMenu.getSelectedText();
                    // The confirm label is left blank when the entry cannot be bound.
                    if (canBind(skillIdx)) {
                        menu.setItemKeys(1, "设置成快捷键", "返回");
                    } else {
                        menu.setItemKeys(1, "", "返回");
                    }
                    break;
            }
        }
    }

    /**
     * Entry 0 is always bindable. Entries 1 to 14 need skill data, an active node in the skill
     * book and a first data value other than 1 or 2. Entries 15 to 17 follow the extra-slot flags,
     * and anything higher is refused.
     */
    private boolean canBind(int skillIdx) {
        if (skillIdx == 0) {
            return true;
        }
        if (skillIdx < 15) {
            if (skillIdx == 0) {
                return true;
            }
            short[] skillData = PlayerData.getSkillData(PlayerData.getPlayer().classId, skillIdx);
            if (skillData == null) {
                return false;
            }
            if (skillBook.isNodeActive(skillIdx) && skillData[0] != 2 && skillData[0] != 1) {
                return true;
            }
            return false;
        }
        switch (skillIdx - 15) {
            case 0:
                return extraSlot1Enabled;
            case 1:
                return extraSlot2Enabled;
            case 2:
                return extraSlot3Enabled;
        }
        return false;
    }

    private void reset() {
        // Clearing the singleton first makes the next getInstance build a new menu and skill book.
        instance = null;
        if (menu != null) {
            menu.close();
        }
        if (skillBook != null) {
            skillBook.close();
        }
        skillBook = null;
        menu = null;
        digitMenu = null;
        skillMenu = null;
        descText = null;
    }

    /**
     * A missing record, or one whose length is not 8, is replaced in memory by eight -1 entries,
     * meaning no key is bound; nothing is saved here.
     */
    public static void loadBindings() {
        PlayerData.keyBindings = AppUtils.loadRecord(PlayerData.getPlayer().id + "SC");
        if (PlayerData.keyBindings == null || PlayerData.keyBindings.length != 8) {
            PlayerData.keyBindings = new byte[8];
            int j = 0;
            while (j < PlayerData.keyBindings.length) {
                PlayerData.keyBindings[j] = -1;
                j++;
            }
        }
    }

    public static void releaseInstance() {
        if (instance != null) {
            instance.reset();
        }
    }

    public static void handleMessage(int type, byte[] data) {
        PacketStream.load(data);
        switch (type) {
            case 117440896: {
                byte classId = PlayerData.getPlayer().classId;
                byte classIndex = (byte) (classId - 1);
                SkillScreen book = getInstance().skillBook;

                int i = 0;
                // Each of the 14 nodes takes five bytes, read in argument order: four before the
                // grid index and one after it.
                while (i < 14) {
                    book.addNode(
                            i,
                            SkillScreen.iconIndices[classIndex][i],
                            PacketStream.readByte(),
                            PacketStream.readByte(),
                            PacketStream.readByte(),
                            PacketStream.readByte(),
                            SkillScreen.gridIndices[classIndex][i],
                            PacketStream.readByte()
                    );
                    i++;
                }

                byte[] levels = book.getLevels();
                // Levels are copied to PlayerData only when exactly 14 come back.
                if (levels.length == 14) {
                    PlayerData.skillLevels = levels;
                }

                // The points arrive as a long that is cut to int, then are backed up in the skill
                // book.
                book.setPoints((int) PacketStream.readLong());
                book.backupPoints();

                byte flags = PacketStream.readByte();
                extraSlot1Enabled = (flags & 4) != 0;
                extraSlot2Enabled = (flags & 2) != 0;
                extraSlot3Enabled = (flags & 1) != 0;

                // Mode 0 closes the HUD menu and shows the skill book in canvas state 12; mode 1
                // builds the shortcut dialog instead.
                if (mode == 0) {
                    book.layoutNodes();
                    HudRenderer.getInstance().closeMenu();
                    MainCanvas.instance.setState((byte) 12);
                } else {
                    getInstance().buildMenu();
                }
                break;
            }
            case 117441152: {
                String text;
                byte status = PacketStream.readByte();
                // Status 1 keeps the pending skill changes, any other value rolls them back, and a
                // message is shown either way.
                if (status == 1) {
                    text = "升级技能成功！";
                    getInstance().skillBook.commitChanges();
                } else {
                    text = "升级技能失败！";
                    getInstance().skillBook.cancelChanges();
                }

                Dialogs.showMessage(text);
                break;
            }
        }
    }

    /**
     * Writes every level byte from the skill book, followed by its points as one byte.
     */
    public static byte[] buildMessage(int type) {
        PacketStream.reset();
        switch (type) {
            case 117441024:
                byte[] levels = getInstance().skillBook.getLevels();
                int i = 0;
                int length = levels.length;
                while (i < length) {
                    PacketStream.writeByte(levels[i]);
                    i++;
                }
                PacketStream.writeByte(getInstance().skillBook.points);
                break;
        }

        return PacketStream.toBytes();
    }

    /**
     * Closes the skill book before reset, which then finds it null, and returns the canvas to
     * state 3.
     */
    public final void close() {
        if (skillBook != null) {
            skillBook.close();
            skillBook = null;
        }
        reset();
        MainCanvas.instance.setState((byte) 3);
    }
}
