import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Characters and entering the game: socket login, list, create, delete, enter, back. */
@RunWith(InEmulator.class)
public class CharacterTest {
    @Test
    public void createsACharacterShownInTheListAndItsDetailsPage() {
        Play.toCharacters("chcreate");
        synchronized (server.World.LOCK) { // the login carried the device's platform
            assertEquals(System.getProperty("microedition.platform"),
                    server.World.sessionOf(Play.account("chcreate"), null).data.get("platform"));
        }
        Play.create(1, "Mage1", 1);
        Play.waitShown("Mage1");
        // Slot 1 is read because create was given 1 as its first argument.
        server.GameChar c = Play.account("chcreate").slots[1];
        assertEquals("Mage1", c.name);
        // The expected profession comes from Config.characterStats[1][1]; the check below shows it
        // by name through professions[value - 1], so profession values start at 1.
        assertEquals(Config.characterStats[1][1], c.profession);
        Play.key(Play.DOWN); // the list to slot 1 (the list comes back on slot 0)
        Play.key(Play.RIGHT); // 人物详情
        Play.waitShown("姓名：Mage1");
        String shown = Play.shown();
        assertTrue(shown, shown.indexOf("职业：" + Config.professions[Config.characterStats[1][1] - 1]) >= 0);
        assertTrue(shown, shown.indexOf("场景:新手村") >= 0);
    }

    @Test
    public void refusesATakenNickname() {
        Play.toCharacters("chtaken");
        Play.create(0, "Dup1", 0);
        Play.waitShown("Dup1");
        // Slot 1 gets the nickname already used in slot 0, so the refusal is for the name and not
        // for the slot.
        Play.create(1, "Dup1", 0);
        Play.waitShown("该用户已经存在，创建失败");
        assertNull(Play.account("chtaken").slots[1]);
    }

    @Test
    public void deletesACharacterOnlyAfterTypingDel() {
        Play.toCharacters("chdelete");
        Play.create(0, "Del1", 0);
        Play.waitShown("Del1");
        Play.key(Play.RIGHT); // 人物详情
        Play.keys(new int[] {Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN}); // 删除人物
        Play.key(Play.FIRE);
        Play.waitShown("请输入字母del确认");
        Play.type("dle");
        Play.key(Play.SOFT_LEFT);
        Play.waitShown("删除码错误");
        Play.key(Play.FIRE);
        assertEquals("Del1", Play.account("chdelete").slots[0].name);
        // The input box is still open after the error was dismissed, so the right code goes into
        // the same box.
        Play.fill(new String[] {"del"});
        Play.key(Play.SOFT_LEFT);
        Play.waitShown("姓名：无");
        assertNull(Play.account("chdelete").slots[0]);
        assertFalse(MenuController.getInstance().characterExists[0]);
    }

    @Test
    public void entersTheGameThroughLoadingAndTheNoticeToPlay() {
        Play.toCharacters("chenter");
        Play.create(0, "Enter1", 0);
        Play.waitShown("Enter1");
        Play.key(Play.SOFT_LEFT); // 进入游戏
        Play.waitState(8); // the notice after the first loading
        assertTrue(MainCanvas.statusText[0].startsWith("欢迎"));
        Play.key(Play.FIRE);
        // State 3 is play, the state systemMenu expects.
        Play.waitState(3);
        assertEquals("Enter1", PlayerData.getInstance().name);
        assertEquals("新手村", TileMap.mapName);
    }

    @Test
    public void systemMenuGoesBackToTheCharacterListAndToTheTitle() {
        Play.enterGame("chsystem", "Sys1");
        systemMenu(0); // 返回人物选择
        Play.waitShown("人物列表");
        assertEquals(7, MainCanvas.instance.state);
        Play.key(Play.SOFT_LEFT); // 进入游戏 again
        // On a second entry the notice may or may not show, so FIRE is pressed only if state 8
        // came.
        Play.waitLeaving(10);
        if (MainCanvas.instance.state == 8) {
            Play.key(Play.FIRE);
        }
        Play.waitState(3);
        systemMenu(1); // 返回标题
        Play.waitState(2);
        Play.waitOffline("chsystem");
    }

    @Test
    public void refusesTheSocketLoginWhileOnlineElsewhereOrForAnotherVersion() throws Exception {
        // A raw connection keeps the account online, so the client's login meets that session.
        RawClient other = RawClient.enter("chonline", "Online1");
        try {
            Play.login("chonline", "pw");
            Play.key(Play.SOFT_LEFT); // 选择
            Play.waitShown("用户已经在线"); // "...，请30秒后重试", wrapped
        } finally {
            other.close();
        }
        // The account must be offline before the next login, or it would meet the same refusal.
        Play.waitOffline("chonline");
        // Back to the login form and in again: the server list stays (the old socket is dropped
        // quietly), and now the list comes.
        Play.key(Play.FIRE);
        Play.key(Play.SOFT_RIGHT);
        Play.waitShown("空中网游登录");
        Play.key(Play.SOFT_LEFT);
        Play.waitShown("请选择服务器");
        Play.waitSocketClosed();
        assertTrue(Play.shown().indexOf("请选择服务器") >= 0);
        Play.key(Play.SOFT_LEFT);
        Play.waitShown("Online1");
        Play.waitKeyTable();

        int version = Config.version;
        Config.version = version + 1;
        try {
            Play.login("chonline", "pw");
            Play.key(Play.SOFT_LEFT);
            Play.waitShown("版本错误");
            assertEquals("http://127.0.0.1:" + server.StandInServer.httpPort + "/TJ_ALL1.jar", MenuController.updateUrl);
        } finally {
            Config.version = version;
        }
    }

    /** In play: the main menu (right soft key), 系统 (the last item, UP wraps to it), then item. */
    private static void systemMenu(int item) {
        Play.key(Play.SOFT_RIGHT);
        Play.key(Play.UP);
        // UP from the first main-menu item wraps to the last, which must be 系统 for the item counts
        // below to hold.
        assertEquals("系统", Config.mainMenuItems[HudRenderer.getInstance().menu.selectedIndex]);
        Play.key(Play.FIRE);
        // Item 0 needs no DOWN press; item 1 needs one.
        for (int i = 0; i < item; i++) {
            Play.key(Play.DOWN);
        }
        Play.key(Play.FIRE);
    }
}
