import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The in-game settings: main menu 设置 > 显示设置, 游戏设置, 其他设置 (SettingsMenu modes 1, 0, 2). */
@RunWith(InEmulator.class)
public class SettingsTest {
    private static final int KEY6 = 54;

    /**
     * Each page saves its choices in its record and in Config; after leaving the game (and the
     * options back at their start values, as after a restart) entering again reads them back.
     */
    @Test
    public void settingsAreSavedAndReadBackOnEnteringAgain() {
        Play.enterGame("w2set", "w2set");
        int id = PlayerData.getInstance().id;
        openPage(1); // 显示设置: first flag on, level 2, toggle on
        Play.keys(new int[] {KEY6, Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, KEY6, KEY6, Play.DOWN, KEY6});
        save();
        openPage(2); // 游戏设置: second setting off
        Play.keys(new int[] {Play.DOWN, KEY6});
        save();
        openPage(3); // 其他设置: first option on
        Play.key(KEY6);
        save();
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 2, 1}, AppUtils.loadRecord(id + "DS"));
        assertArrayEquals(new byte[] {0, 1}, AppUtils.loadRecord(id + "GS"));
        // KEYSETUP is read by the MainCanvas constructor: two bytes, non-zero = set.
        assertArrayEquals(new byte[] {1, 0}, AppUtils.loadRecord("KEYSETUP"));
        assertTrue(Config.firstKeyOption);
        assertFalse(Config.secondKeyOption);

        Config.savedFlags = 0;
        Config.savedLevel = 0;
        Config.savedToggle = false;
        Config.firstSettingOn = true;
        Config.secondSettingOn = true;
        Play.enterGame("w2set", "w2set");
        assertEquals(2, Config.savedFlags);
        assertEquals(2, Config.savedLevel);
        assertTrue(Config.savedToggle);
        assertTrue(Config.firstSettingOn);
        assertFalse(Config.secondSettingOn);
        openPage(1); // the page shows what was saved
        PagedDialog page = (PagedDialog) Dialogs.top();
        assertEquals(1, ((OptionPicker) page.pages[0].children.elementAt(0)).selectedOption);
        assertEquals(2, ((OptionPicker) page.pages[0].children.elementAt(5)).selectedOption);
        Play.keys(new int[] {Play.SOFT_RIGHT, Play.SOFT_RIGHT, Play.SOFT_RIGHT});
    }

    /** The right soft key leaves a page without saving: Config and the record stay as they were. */
    @Test
    public void backLeavesTheSettingsUnchanged() {
        Play.enterGame("w2back", "w2back");
        int id = PlayerData.getInstance().id;
        byte[] record = AppUtils.loadRecord(id + "GS");
        boolean first = Config.firstSettingOn;
        openPage(2);
        Play.keys(new int[] {KEY6, Play.SOFT_RIGHT});
        assertTrue(Play.shown().indexOf("游戏设置") < 0);
        assertEquals(first, Config.firstSettingOn);
        assertArrayEquals(record, AppUtils.loadRecord(id + "GS"));
        Play.keys(new int[] {Play.SOFT_RIGHT, Play.SOFT_RIGHT});
    }

    /** In play with nothing open: main menu (right soft key) > 设置 > item. */
    private static void openPage(int item) {
        Play.key(Play.SOFT_RIGHT);
        for (int i = 0; i < 8; i++) {
            Play.key(Play.DOWN);
        }
        Play.key(Play.FIRE);
        for (int i = 0; i < item; i++) {
            Play.key(Play.DOWN);
        }
        Play.key(Play.FIRE);
        Play.waitShown(Config.settingsMenuItems[item]);
    }

    /** Confirms the page, then closes the submenu and the menu. */
    private static void save() {
        Play.key(Play.SOFT_LEFT);
        Play.keys(new int[] {Play.SOFT_RIGHT, Play.SOFT_RIGHT});
        assertNull(Dialogs.top());
    }
}
