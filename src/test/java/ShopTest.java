import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;

import server.BagModule;
import server.GameChar;
import server.ShopModule;

/**
 * The shop (module 0x50), its SMS charge and the spending query, as a user runs them: HUD main
 * menu > 功能 > 商城. An account starts with no coins (ShopModule); a test that buys sets its
 * balance (ShopModule.setBalance). Categories 药品 (小红药 10, 小蓝药 10, 大红药 30, 大蓝药 30),
 * 道具 (回城卷轴 20, 经验丹 50, 千里传音 300), 装备 (铁剑 80, 布衣 60). The premium SMS stand-in
 * refuses every send unless the test itself accepts.
 */
@RunWith(InEmulator.class)
public class ShopTest {

    @Test
    public void opensFromTheMainMenuWithTheBalance() {
        Play.enterGame("shop1", "Sue1");
        openShop();
        assertTrue(Play.shown(), Play.shown().startsWith("NPC\u83dc\u5355\n\u77ed\u4fe1\u5145\u503c")); // NPC菜单: 短信充值…
        assertEquals(0, PlayerData.coins);
        Play.key(Play.DOWN);
        Play.waitShown("\u60a8\u53ef\u4ee5\u5728\u8fd9\u4e70\u5230"); // 您可以在这买到不错的装备和道具
        Play.key(Play.SOFT_RIGHT);
        assertTrue(Play.shown(), Play.shown().indexOf("NPC") < 0);
    }

    @Test
    public void browsesCategoriesAndItemsWithPricesAndColours() throws Exception {
        Play.enterGame("shop2", "Sue2");
        openShop();
        toCategories();
        assertEquals("\u589e\u503c\u9053\u5177\u5206\u7c7b\n\u836f\u54c1\u7c7b\n\u9053\u5177\u7c7b\n\u88c5\u5907\u7c7b\n",
                Play.shown()); // 增值道具分类: 药品类 道具类 装备类
        items(2); // 装备类
        assertEquals("\u8d2d\u4e70\u7279\u6b8a\u9053\u5177\n\u73a9\u5bb6\u731b\u72b8\u5e01\uff1a0\n\u88c5\u5907\u7c7b\n"
                + "\u94c1\u5251\n\u5e03\u8863\n", Play.shown()); // 购买特殊道具, 装备类, 铁剑, 布衣
        assertEquals("\u4ef7\u683c\uff1a80", hint()); // 价格：80
        assertEquals(ItemGrid.qualityColors[1], colour(0)); // 铁剑 green
        assertEquals(ItemGrid.qualityColors[0], colour(1)); // 布衣 white
        Play.key(Play.DOWN);
        assertEquals("\u4ef7\u683c\uff1a60", hint());
        Play.keys(new int[] {Play.UP, Play.FIRE}); // 铁剑: 操作
        assertPopupOnTop();
        Play.key(Play.FIRE); // 查看
        Play.waitShown("\u63d0\u793a\n\u94c1\u5251\n"); // its description
        Play.key(Play.FIRE);
        Play.key(Play.SOFT_RIGHT);
        Play.waitShown("\u589e\u503c\u9053\u5177\u5206\u7c7b"); // back to the categories
    }

    @Test
    public void buysAStackAndASingleItemIntoTheBag() throws Exception {
        Play.enterGame("shop3", "Sue3");
        synchronized (server.World.LOCK) {
            ShopModule.setBalance((server.Account) server.World.accounts.get("shop3"), 200);
        }
        openShop();
        toCategories();
        items(0); // 药品类
        buy();
        Play.waitShown("\u8bf7\u8f93\u5165\u8d2d\u4e70\u6570\u91cf"); // 请输入购买数量：
        Play.digits("3");
        Play.key(Play.FIRE);
        Play.waitShown("\u8d2d\u4e70\u6210\u529f\uff0c\u8bf7"); // 购买成功，请到背包中查看
        Play.key(Play.FIRE);
        assertTrue(Play.shown(), Play.shown().indexOf("\u73a9\u5bb6\u731b\u72b8\u5e01\uff1a170") >= 0);
        assertEquals(170, PlayerData.coins);
        Play.key(Play.SOFT_RIGHT);
        items(2); // 装备类: 铁剑 is bought one at a time, without the count dialog
        buy();
        Play.waitShown("\u8d2d\u4e70\u6210\u529f");
        synchronized (server.World.LOCK) {
            GameChar sue = (GameChar) server.World.characters.get("Sue3");
            assertEquals(90, ShopModule.balance(sue.account));
            assertEquals(8, BagModule.bag(sue)[3].count); // 小红药 5 + 3
            assertEquals("\u94c1\u5251", BagModule.bag(sue)[6].name);
        }
        long end = System.currentTimeMillis() + 20000;
        while (!"\u94c1\u5251".equals(GameContext.getInstance().getInventory().nameAt(6)) && System.currentTimeMillis() < end) {
            Play.pause(50);
        }
        assertEquals(8, GameContext.getInstance().getInventory().countAt(3));
        assertEquals("\u94c1\u5251", GameContext.getInstance().getInventory().nameAt(6));
    }

    @Test
    public void refusesAPurchaseOverTheBalanceAndACountOfNone() throws Exception {
        Play.enterGame("shop4", "Sue4");
        server.Account account = (server.Account) server.World.accounts.get("shop4");
        openShop();
        toCategories();
        items(1); // 道具类
        Play.keys(new int[] {Play.DOWN, Play.DOWN}); // 千里传音, 300
        buy();
        Play.waitShown("\u63d0\u793a\n\u4f59\u989d\u4e0d\u8db3\n"); // 余额不足, the game's own: a new user holds no coins
        Play.key(Play.FIRE);
        synchronized (server.World.LOCK) {
            ShopModule.setBalance(account, 25);
        }
        openShop();
        toCategories();
        items(0); // 药品类
        synchronized (server.World.LOCK) {
            ShopModule.setBalance(account, 100); // the shop still shows 25
        }
        buy();
        Play.keys(new int[] {42, 48, Play.FIRE}); // count 0
        Play.waitShown("\u8d2d\u4e70\u7279\u6b8a\u9053\u5177"); // the input has gone
        buy();
        Play.digits("3"); // 30, over the 25 shown
        Play.key(Play.FIRE);
        Play.waitShown("\u63d0\u793a\n\u4f59\u989d\u4e0d\u8db3\n"); // the game's own 余额不足
        Play.keys(new int[] {Play.FIRE, 42, 48, Play.FIRE}); // count 0
        Play.waitShown("\u8d2d\u4e70\u7279\u6b8a\u9053\u5177");
        synchronized (server.World.LOCK) {
            assertEquals(100, ShopModule.balance(account)); // nothing was sent
            assertEquals(5, BagModule.bag(account.slots[0])[3].count);
            ShopModule.setBalance(account, 5); // spent elsewhere: the shop's 25 is stale
        }
        buy();
        Play.digits("1");
        Play.key(Play.FIRE);
        Play.waitShown("\u8d2d\u4e70\u5931\u8d25\uff0c\u4f59\u989d\u4e0d\u8db3"); // 购买失败，余额不足 (the server)
        Play.key(Play.FIRE);
        assertTrue(Play.shown(), Play.shown().indexOf("\u73a9\u5bb6\u731b\u72b8\u5e01\uff1a5\n") >= 0);
        assertEquals(5, BagModule.bag(account.slots[0])[3].count);
    }

    @Test
    public void refusesAnSmsChargeAsUnpaid() throws Exception {
        Play.enterGame("shop5", "Sue5");
        openShop();
        int sent = sms().size();
        Play.key(Play.FIRE); // 充值
        Play.waitShown("\u8bf7\u8f93\u5165\u53d1\u9001\u77ed\u4fe1\u7684\u6761\u6570"); // 请输入发送短信的条数：
        Play.key(Play.SOFT_LEFT); // 发送 with no count
        Play.waitShown("\u8bf7\u8f93\u5165\u8981\u53d1\u9001\u7684\u77ed\u4fe1\u6761\u6570"); // 请输入要发送的短信条数
        Play.key(Play.FIRE);
        Play.digits("15");
        assertTrue(Play.shown(), Play.shown().indexOf("\n10\n") >= 0); // ten at most
        Play.keys(new int[] {42, 42});
        Play.digits("2");
        Play.key(Play.SOFT_LEFT);
        Play.waitShown("\u60a8\u786e\u5b9e\u8981\u6d88\u8d39" + "2\u5143"); // 您确实要消费2元…
        Play.key(Play.FIRE); // 确定
        Play.waitShown("\u5145\u503c\u5931\u8d25"); // 充值失败
        assertNotNull("the SMS stand-in was reached", ShopController.smsConnection);
        assertEquals(sent, sms().size());
        assertEquals(0, PlayerData.coins);
        synchronized (server.World.LOCK) {
            assertEquals(0, ShopModule.balance((server.Account) server.World.accounts.get("shop5")));
        }
    }

    @Test
    public void countsTheMessagesOfAChargeTheOperatorAccepts() throws Exception {
        Play.enterGame("shop6", "Sue6");
        openShop();
        Play.key(Play.FIRE); // 充值
        Play.digits("1");
        Play.key(Play.SOFT_LEFT);
        Play.waitShown("\u60a8\u786e\u5b9e\u8981\u6d88\u8d39");
        accept(true);
        try {
            Play.key(Play.FIRE);
            Play.waitShown("\u60a8\u5df2\u6210\u529f\u53d1\u9001" + "1\u6761\u77ed\u4fe1"); // 您已成功发送1条短信
        } finally {
            accept(false);
        }
        Play.key(Play.FIRE);
        assertEquals("Ashop6@acmegames", sms().lastElement());
        assertEquals(0, PlayerData.coins); // the operator pays the coins, later
    }

    @Test
    public void queriesTheSpendingWithoutReportingACharge() throws Exception {
        Play.enterGame("shop7", "Sue7");
        openShop();
        int sent = sms().size();
        Play.keys(new int[] {Play.DOWN, Play.DOWN, Play.FIRE}); // 查询明细
        Play.waitShown("\u67e5\u8be2\u5931\u8d25"); // 查询失败
        assertEquals(sent, sms().size());
        Play.key(Play.FIRE);
        accept(true);
        try {
            Play.key(Play.FIRE);
            Play.waitShown("\u67e5\u8be2\u77ed\u4fe1\u5df2\u53d1\u9001"); // 查询短信已发送…
        } finally {
            accept(false);
        }
        assertEquals("Bshop7@acmegames", sms().lastElement());
        assertEquals(0, PlayerData.coins);
    }

    // ---- the user's steps ----

    /** Closes whatever is open, then HUD main menu > 功能 > 商城; waits for the shop menu. */
    private static void openShop() {
        for (int i = 0; i < 10 && Dialogs.top() != null; i++) {
            Play.key(Play.SOFT_RIGHT);
        }
        PlayerData.coins = -1;
        Play.key(Play.SOFT_RIGHT);
        for (int i = 0; i < 9; i++) {
            Play.key(Play.DOWN);
        }
        Play.keys(new int[] {Play.FIRE, Play.FIRE}); // 功能 > 商城
        Play.waitShown("NPC\u83dc\u5355"); // NPC菜单
    }

    /** Shop menu > 购买道具; waits for the categories. */
    private static void toCategories() {
        Play.keys(new int[] {Play.DOWN, Play.FIRE});
        Play.waitShown("\u589e\u503c\u9053\u5177\u5206\u7c7b"); // 增值道具分类
    }

    /** On the categories: the row, 选择; waits for its items. */
    private static void items(int row) {
        for (int i = 0; i < row; i++) {
            Play.key(Play.DOWN);
        }
        Play.key(Play.SOFT_LEFT);
        Play.waitShown("\u8d2d\u4e70\u7279\u6b8a\u9053\u5177"); // 购买特殊道具
    }

    /** On the items: 操作 > 购买 for the highlighted row (the menu keeps its last choice). */
    private static void buy() {
        Play.key(Play.FIRE);
        ChoiceMenu menu = ((PagedDialog) Dialogs.top()).pages[0].selected.menu;
        while (menu.selectedIndex != 1) {
            Play.key(Play.DOWN);
        }
        Play.key(Play.FIRE);
    }

    /** The open popup looks the same drawn with its window as drawn alone: nothing covers it. */
    private static void assertPopupOnTop() {
        PagedDialog top = (PagedDialog) Dialogs.top();
        assertTrue(top.pages[0].selected.menuOpen);
        ChoiceMenu menu = top.pages[0].selected.menu;
        assertTrue("the popup is drawn over the hint and the soft-key labels",
                java.util.Arrays.equals(pixels(top, menu), pixels(menu, menu)));
    }

    private static int[] pixels(BaseScreen w, ChoiceMenu menu) {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(Dialogs.screenWidth, Dialogs.screenHeight);
        w.draw(image.getGraphics());
        int[] rgb = new int[(menu.width + 1) * (menu.height + 1)];
        image.getRGB(rgb, 0, menu.width + 1, menu.x, menu.y, menu.width + 1, menu.height + 1);
        return rgb;
    }

    /** The price hint under the item list. */
    private static String hint() throws Exception {
        PagedDialog top = (PagedDialog) Dialogs.top();
        java.lang.reflect.Field f = ScrollPanel.class.getDeclaredField("hint");
        f.setAccessible(true);
        return ((TextItem) f.get(top.pages[0])).getText();
    }

    /** The colour of a row of the item list. */
    private static int colour(int row) throws Exception {
        PagedDialog top = (PagedDialog) Dialogs.top();
        ChoiceList list = (ChoiceList) top.pages[0].selected;
        java.lang.reflect.Field f = ChoiceList.class.getDeclaredField("colors");
        f.setAccessible(true);
        return ((int[]) f.get(list))[row];
    }

    // ---- the SMS stand-in, as MicroEmulator's Connector loaded it ----

    private static Class smsStandIn() throws Exception {
        return Class.forName("org.microemu.cldc.sms.Connection", true,
                javax.microedition.io.Connector.class.getClassLoader());
    }

    /** The test's own call: the operator accepts (true) or refuses (false) premium SMS. */
    private static void accept(boolean paid) throws Exception {
        smsStandIn().getMethod("setAccept", new Class[] {Boolean.TYPE}).invoke(null, new Object[] {Boolean.valueOf(paid)});
    }

    /** Texts of the SMS the stand-in accepted. */
    private static Vector sms() throws Exception {
        return (Vector) smsStandIn().getField("sent").get(null);
    }
}
