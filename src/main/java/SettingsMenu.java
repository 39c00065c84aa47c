/**
 * Help text (mode 8, from the title screen) and the three in-game settings pages, opened from
 * settings submenu items 1, 2 and 3: mode 1 display (record "<id>DS"), mode 0 game (record
 * "<id>GS"), mode 2 other (record "KEYSETUP"). A settings page is a column of pickers, one per
 * stored byte: a picker's option index is the byte saved. Confirm stores the choices in Config
 * and in the record store that MainCanvas reads them back from; back leaves both unchanged.
 * Events carry id 10000 (the window and its page) or 10001 (the pickers).
 */
public final class SettingsMenu {
    private static SettingsMenu instance = null;
    private static byte mode = 0;
    private PagedDialog window = null;
    private OptionPicker[] pickers = null;
    /** Mode 0: record "<id>GS". A byte of 0 means on, so "on" is option 0. */
    private static final String[] GAME_OPTIONS = {"开", "关"};
    private static final String[] GS_LABELS = {"游戏选项一", "游戏选项二"};
    /** Modes 1 and 2: a byte of 1 means set. */
    private static final String[] FLAG_OPTIONS = {"关", "开"};
    private static final String[] LEVEL_OPTIONS = {"0", "1", "2"};
    /** Mode 1: record "<id>DS", five flag bytes, then the level byte and the toggle byte. */
    private static final String[] DS_LABELS = {"显示项一", "显示项二", "显示项三", "显示项四", "显示项五", "显示等级", "显示开关"};
    /** Mode 2: record "KEYSETUP", two bytes. */
    private static final String[] KEY_LABELS = {"按键选项一", "按键选项二"};
    /** One item per line, so UP/DOWN scroll the help page line by line. */
    private static final String[] HELP_LINES = {
        "方向键或2、4、6、8键：行走、移动光标",
        "中间键：确认",
        "左软键：对选中的目标操作（与NPC对话、组队、切磋等）",
        "右软键：打开主菜单，在窗口中为返回",
        "4、6键：在窗口中调整选项和数值",
        "*键：聊天和消息记录",
        "#键：死亡后回到复活点",
        "0键：切换画质"
    };

    private SettingsMenu() {
    }

    public static void setMode(byte m) {
        mode = m;
    }

    public static SettingsMenu getInstance() {
        if (instance == null) {
            instance = new SettingsMenu();
        }
        return instance;
    }

    /**
     * Does nothing while a window is open, so a repeated select does not stack a second one.
     */
    public final void buildMenu() {
        if (window != null) {
            return;
        }
        short w = (short) (Dialogs.screenWidth - 16);
        if (mode == 8) {
            window = new PagedDialog("帮助");
            window.commandId = 10000;
            for (int i = 0; i < HELP_LINES.length; ++i) {
                TextItem line = new TextItem(w, HELP_LINES[i]);
                // Focusable, so that UP/DOWN move through the lines and the page scrolls.
                line.selectable = true;
                window.replaceChild(0, line);
            }
            window.setItemKeys(0, null, "返回");
            return;
        }

        byte[] values;
        String[] labels;
        String[] options;
        String title;
        if (mode == 0) {
            title = Config.settingsMenuItems[2];
            labels = GS_LABELS;
            options = GAME_OPTIONS;
            values = new byte[2];
            values[0] = (byte) (Config.firstSettingOn ? 0 : 1);
            values[1] = (byte) (Config.secondSettingOn ? 0 : 1);
        } else if (mode == 1) {
            title = Config.settingsMenuItems[1];
            labels = DS_LABELS;
            options = FLAG_OPTIONS;
            values = new byte[7];
            for (int i = 0; i < 5; ++i) {
                values[i] = (byte) ((Config.savedFlags >> (i + 1)) & 1);
            }
            values[5] = Config.savedLevel;
            values[6] = (byte) (Config.savedToggle ? 1 : 0);
        } else {
            title = Config.settingsMenuItems[3];
            labels = KEY_LABELS;
            options = FLAG_OPTIONS;
            values = new byte[2];
            values[0] = (byte) (Config.firstKeyOption ? 1 : 0);
            values[1] = (byte) (Config.secondKeyOption ? 1 : 0);
        }

        window = new PagedDialog(title);
        window.commandId = 10000;
        window.setItemKeys(0, "确定", "返回");
        pickers = new OptionPicker[labels.length];
        for (int i = 0; i < labels.length; ++i) {
            // The level row of mode 1 picks one of three levels; every other row is off/on. A
            // stored byte outside the options leaves option 0 selected.
            String[] rowOptions = (mode == 1 && i == 5) ? LEVEL_OPTIONS : options;
            pickers[i] = new OptionPicker(window, w, labels[i], rowOptions);
            if (values[i] >= 0 && values[i] < rowOptions.length) {
                pickers[i].selectedOption = values[i];
            }
            pickers[i].commandId = 10001;
            window.replaceChild(0, pickers[i]);
        }
        window.setTip("4，6键切换选项");
    }

    public final void handleEvent(UiEvent event) {
        if (event.sourceId != 10000) {
            return;
        }
        if (event.key == 3) {
            clearMenu();
            instance = null;
        } else if (event.key == 2 && mode != 8) {
            save();
            clearMenu();
            instance = null;
        }
    }

    /**
     * Sets the Config fields that MainCanvas reads, and writes them in the layout it reads back.
     */
    private void save() {
        byte[] values = new byte[pickers.length];
        for (int i = 0; i < values.length; ++i) {
            values[i] = (byte) pickers[i].selectedOption;
        }
        if (mode == 0) {
            Config.firstSettingOn = (values[0] == 0);
            Config.secondSettingOn = (values[1] == 0);
            // MainCanvas uses the record only when its length equals gameSettings.length.
            byte[] record = new byte[Config.gameSettings.length];
            System.arraycopy(values, 0, record, 0, values.length);
            AppUtils.saveRecord(record, PlayerData.getInstance().id + "GS");
        } else if (mode == 1) {
            int flags = Config.savedFlags & ~0x3E;
            for (int i = 0; i < 5; ++i) {
                flags |= values[i] << (i + 1);
            }
            Config.savedFlags = flags;
            Config.savedLevel = values[5];
            Config.savedToggle = (values[6] == 1);
            AppUtils.saveRecord(values, PlayerData.getInstance().id + "DS");
        } else {
            Config.firstKeyOption = (values[0] != 0);
            Config.secondKeyOption = (values[1] != 0);
            AppUtils.saveRecord(values, "KEYSETUP");
        }
    }

    public final void clearMenu() {
        if (window != null) {
            window.close();
        }
        window = null;
        pickers = null;
    }

    public static void resetInstance() {
        instance = null;
    }
}
