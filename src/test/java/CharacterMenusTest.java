import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import server.AttributeModule;
import server.BagModule;
import server.SkillModule;

/**
 * The HUD main menu's character windows as a user runs them: 属性 (item 0), 背包 (item 1), 技能
 * (item 2) and 设置 > 快捷键 (item 8, 0), against the stand-in's modules 0x08, 0x04 and 0x07.
 * A new character (剑客) has 5 in each stat and 5 free attribute points, 3 free skill points, and
 * the starting bag of BagModule.
 */
@RunWith(InEmulator.class)
public class CharacterMenusTest {
    private static final int KEY_0 = 48;
    private static final int KEY_4 = 52;
    private static final int KEY_6 = 54;

    @Test
    public void spendsAttributePointsAndTheWindowShowsThemAgain() {
        Play.enterGame("attr1", "Attr1");
        openAttributes();
        Play.key(Play.RIGHT); // 属性点数
        Play.keys(new int[] {KEY_6, KEY_6, Play.DOWN, KEY_6}); // 体力 +2, 力量 +1
        Play.waitShown("\u5269\u4f59\u70b9\u6570\uff1a2"); // 剩余点数：2
        Play.key(Play.SOFT_LEFT); // 加点
        Play.key(Play.LEFT);
        Play.waitShown("HP:120/120"); // the answer updates the lines
        assertTrue(Play.shown(), Play.shown().indexOf("\u653b\u51fb\uff1a12-17") >= 0); // 攻击：12-17
        synchronized (server.World.LOCK) {
            int[] st = AttributeModule.stats(Play.character("Attr1"));
            assertEquals("7 6 5 5 5 2", st[0] + " " + st[1] + " " + st[2] + " " + st[3] + " " + st[4] + " " + st[5]);
        }
        Play.key(Play.SOFT_RIGHT); // 返回
        openAttributes();
        assertTrue(Play.shown(), Play.shown().indexOf("HP\uff1a120/120") >= 0);
        for (int i = 0; i < 19; i++) {
            Play.key(Play.DOWN); // the 20 lines scroll by
        }
        assertEquals("\u4f34\u4fa3\uff1a", ((TextItem) ((PagedDialog) Dialogs.top()).pages[0].selected).getText()); // 伴侣：
        Play.key(Play.RIGHT);
        Play.waitShown("\u5269\u4f59\u70b9\u6570\uff1a2");
    }

    @Test
    public void refusesAnEmptySpendMoreThanTheFreePointsAndTakingBackSpentOnes() {
        Play.enterGame("attr2", "Attr2");
        openAttributes();
        Play.key(Play.RIGHT);
        Play.key(Play.SOFT_LEFT); // nothing moved yet
        Play.waitShown("\u60a8\u8fd8\u6ca1\u6709\u8fdb\u884c\u52a0\u70b9\u64cd\u4f5c"); // 您还没有进行加点操作
        Play.key(Play.FIRE);
        Play.keys(new int[] {KEY_6, KEY_6, KEY_6, KEY_6, KEY_6, KEY_6, KEY_4}); // 6 asked, 5 free, 1 back
        Play.waitShown("\u5269\u4f59\u70b9\u6570\uff1a1");
        Play.key(Play.SOFT_LEFT);
        Play.key(Play.LEFT);
        Play.waitShown("HP:140/140");
        Play.key(Play.RIGHT);
        Play.keys(new int[] {KEY_4, KEY_4}); // spent points stay spent
        Play.waitShown("\u5269\u4f59\u70b9\u6570\uff1a1");
        Play.key(Play.SOFT_LEFT); // and the same spend is not sent again
        Play.waitShown("\u60a8\u8fd8\u6ca1\u6709\u8fdb\u884c\u52a0\u70b9\u64cd\u4f5c");
        synchronized (server.World.LOCK) {
            int[] st = AttributeModule.stats(Play.character("Attr2"));
            assertEquals(9, st[0]);
            assertEquals(1, st[5]);
        }
    }

    @Test
    public void learnsSkillsWherePrerequisitesAllowAndKeepsThem() {
        Play.enterGame("skill1", "Skill1");
        openSkills();
        SkillScreen book = ShortcutMenu.getInstance().skillBook;
        Play.key(Play.FIRE); // the root 战意 (node 13) is selected first
        Play.keys(new int[] {Play.RIGHT, Play.RIGHT, Play.FIRE}); // 破甲击: 疾风斩 has no point yet
        assertEquals("0 0 0 1 2", levels(book) + " " + book.points);
        Play.keys(new int[] {Play.LEFT, Play.FIRE, Play.RIGHT, Play.FIRE}); // 疾风斩, then 破甲击
        Play.key(Play.FIRE); // no free point left
        assertEquals("1 1 0 1 0", levels(book) + " " + book.points);
        Play.key(KEY_0); // 破甲击 back
        assertEquals("1 0 0 1 1", levels(book) + " " + book.points);
        Play.keys(new int[] {Play.SOFT_LEFT, Play.DOWN, Play.FIRE}); // 操作 > 查看详情
        Play.waitShown("\u7834\u7532\u51fb"); // 破甲击
        assertTrue(boxText(), boxText().indexOf("\u9700\u75be\u98ce\u65a9 1\u7ea7") >= 0); // 需疾风斩 1级
        Play.key(Play.SOFT_RIGHT); // closes the details only
        Play.keys(new int[] {Play.SOFT_LEFT, Play.UP, Play.FIRE}); // 操作 > 确认升级
        Play.waitShown("\u5347\u7ea7\u6280\u80fd\u6210\u529f\uff01"); // 升级技能成功！
        Play.key(Play.FIRE);
        Play.keys(new int[] {Play.LEFT, KEY_0}); // a committed point is not taken back
        assertEquals("1 0 0 1 1", levels(book) + " " + book.points);
        Play.key(Play.SOFT_RIGHT); // leaves for the main menu at 技能
        Play.waitState(3);
        openSkills();
        book = ShortcutMenu.getInstance().skillBook;
        assertEquals("1 0 0 1 1", levels(book) + " " + book.points);
    }

    @Test
    public void rollsBackAnUpgradeTheServerRefuses() {
        Play.enterGame("skill2", "Skill2");
        openSkills();
        SkillScreen book = ShortcutMenu.getInstance().skillBook;
        Play.key(Play.FIRE);
        synchronized (server.World.LOCK) {
            SkillModule.levels(Play.character("Skill2"))[14] = 0; // the points went elsewhere meanwhile
        }
        Play.keys(new int[] {Play.SOFT_LEFT, Play.FIRE});
        Play.waitShown("\u5347\u7ea7\u6280\u80fd\u5931\u8d25\uff01"); // 升级技能失败！
        assertEquals("0 0 0 0 3", levels(book) + " " + book.points);
        synchronized (server.World.LOCK) {
            assertEquals(0, SkillModule.levels(Play.character("Skill2"))[12]);
        }
    }

    @Test
    public void bindsANumberKeyKeptInTheRecordAndTheQuickSlots() {
        Play.enterGame("keys1", "Keys1");
        openShortcuts();
        Play.keys(new int[] {Play.FIRE, Play.DOWN, Play.SOFT_LEFT}); // digit 1: 疾风斩, not learnt
        assertEquals(1, ((PagedDialog) Dialogs.top()).selectedIndex); // still on the 技能 page
        assertEquals(-1, PlayerData.keyBindings[0]);
        Play.keys(new int[] {Play.UP, Play.SOFT_LEFT}); // 普通攻击
        Play.waitShown("\u6570\u5b57\u952e1 \u666e\u901a\u653b\u51fb"); // 数字键1 普通攻击
        Play.key(Play.SOFT_RIGHT); // saved on leaving
        int id = PlayerData.getInstance().id;
        assertEquals(0, AppUtils.loadRecord(id + "SC")[0]);
        PlayerData.keyBindings = new byte[] {-1, -1, -1, -1, -1, -1, -1, -1};
        Play.enterGame("keys1", "Keys1"); // entering loads them for the quick-slot bar
        assertEquals(0, PlayerData.keyBindings[0]);
        assertEquals(-1, PlayerData.keyBindings[1]);
        openShortcuts();
        Play.waitShown("\u6570\u5b57\u952e1 \u666e\u901a\u653b\u51fb");
    }

    @Test
    public void showsTheBagAndAnItemsDescription() {
        Play.enterGame("bag1", "Bag1");
        mainMenu(1); // 背包
        Play.waitShown("\u5c0f\u7ea2\u836f5"); // 小红药5
        assertTrue(Play.shown(), Play.shown().indexOf("\n\u94c1\u5251\n") >= 0); // 铁剑
        assertEquals(BagModule.SLOTS, ((ChoiceList) ((PagedDialog) Dialogs.top()).pages[0].selected).items.length);
        Play.key(Play.SOFT_LEFT); // 查看
        Play.waitShown("\u63d0\u793a"); // 提示
        assertEquals("\u94c1\u5251\u6b66\u5668\uff0c\u653b\u51fb+10\u3002", boxText()); // 铁剑, 武器，攻击+10。
    }

    /** Item i of the HUD main menu (right soft key first unless the menu shows, as after a window). */
    private static void mainMenu(int i) {
        if (HudRenderer.getInstance().menu == null) {
            Play.key(Play.SOFT_RIGHT);
        }
        ChoiceMenu menu = HudRenderer.getInstance().menu;
        while (menu.selectedIndex < i) {
            Play.key(Play.DOWN);
        }
        while (menu.selectedIndex > i) {
            Play.key(Play.UP);
        }
        Play.key(Play.FIRE);
    }

    private static void openAttributes() {
        mainMenu(0); // 属性
        Play.waitShown("\u6635\u79f0\uff1a"); // 昵称：
    }

    private static void openSkills() {
        mainMenu(2); // 技能
        Play.waitState(12);
    }

    private static void openShortcuts() {
        mainMenu(8); // 设置
        Play.key(Play.FIRE); // 快捷键
        Play.waitShown("\u5f53\u524d\u5feb\u6377\u952e"); // 当前快捷键
    }

    /** Every line of the message box on top. */
    private static String boxText() {
        StringBuffer sb = new StringBuffer();
        java.util.Vector items = ((PagedDialog) Dialogs.top()).pages[0].children;
        for (int i = 0; i < items.size(); i++) {
            String[] lines = ((TextItem) items.elementAt(i)).lines;
            for (int j = 0; j < lines.length; j++) {
                sb.append(lines[j]);
            }
        }
        return sb.toString();
    }

    /** Levels of nodes 1, 2, 3 and 13 (疾风斩, 破甲击, 回旋斩, 战意). */
    private static String levels(SkillScreen book) {
        byte[] l = book.getLevels();
        return l[0] + " " + l[1] + " " + l[2] + " " + l[12];
    }
}
