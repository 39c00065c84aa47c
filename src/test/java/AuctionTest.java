/*
 * Runs the auction house through key presses in the emulator as one character, while RawClient
 * plays a second trader that sends module messages directly. Server state is read and changed only
 * while holding server.World.LOCK. Client state (PlayerData.gold and the inventory) is polled with
 * a time limit because it updates when replies arrive. Most tests empty the shared
 * AuctionModule.LOTS first, so the rows and indexes they check hold only their own lots. The
 * helpers navigate (openAuction, browse, page), wait (waitGold) or build raw messages with
 * server.Out (sell, bid).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;

import server.AuctionModule;
import server.BagModule;
import server.GameChar;

/**
 * The auction house (module 0x0E) as a user runs it: HUD 功能 > NPC > 拍卖行, with a second
 * character (RawClient) as the other trader. Starting bag (BagModule): 0 铁剑, 1 布衣,
 * 2 新手戒指 (bound), 3 小红药 x5, 4 小蓝药 x5, 5 回城卷轴 x2; gold 1000. Deposit = hours + 10.
 */
@RunWith(InEmulator.class)
public class AuctionTest {

    @Test
    public void putsABagItemUp() throws Exception {
        // No clearLots is needed here because lotsOf is queried with Ann's character.
        Play.enterGame("auc1", "Ann1");
        openAuction();
        Play.keys(new int[] {Play.DOWN, Play.FIRE}); // 我要卖
        // Default duration 2 hours gives a deposit of 2 + 10 = 12.
        Play.waitShown("\u4fdd\u8bc1\u91d1\uff1a12"); // 保证金：12 (2 hours)
        Play.keys(new int[] {Play.DOWN, Play.DOWN, 54}); // 设置时间: 5小时
        // Five hours gives 5 + 10 = 15.
        Play.waitShown("\u4fdd\u8bc1\u91d1\uff1a15");
        Play.key(Play.RIGHT); // 背包
        // Three DOWN moves from slot 0 to slot 3, the stack of five 小红药.
        Play.keys(new int[] {Play.DOWN, Play.DOWN, Play.DOWN, Play.FIRE, Play.DOWN, Play.FIRE}); // 小红药5: 查看属性
        Play.waitShown("\u63d0\u793a\n\u5c0f\u7ea2\u836f\n"); // 提示: 小红药, then its description
        Play.keys(new int[] {Play.FIRE, Play.FIRE, Play.FIRE}); // 操作 > 放置物品
        Play.waitShown("\u8bf7\u8f93\u5165\u6570\u91cf"); // 请输入数量
        // Puts up 3 of the 5.
        Play.digits("3");
        Play.key(Play.FIRE);
        Play.waitShown("\u7269\u54c1\uff1a\u5c0f\u7ea2\u836f3"); // 物品：小红药3
        // The start price goes into the selected field, and DOWN moves to the buy-out field for
        // 200.
        Play.digits("20");
        Play.key(Play.DOWN);
        Play.digits("200");
        assertTrue(Play.shown(), Play.shown().indexOf("\u4fdd\u8bc1\u91d1\uff1a15") >= 0); // the hours are kept
        Play.keys(new int[] {Play.SOFT_LEFT, Play.FIRE}); // 操作 > 发布拍卖
        Play.waitShown("\u624b\u7eed\u8d39\n\u786e\u5b9a\u62cd\u5356"); // 手续费: 确定拍卖这个物品吗？需要保证金15
        Play.key(Play.FIRE);
        Play.waitShown("\u62cd\u5356\u6210\u529f!"); // 拍卖成功!
        // Server threads change the world, so the checks hold its lock.
        synchronized (server.World.LOCK) {
            GameChar ann = Play.character("Ann1");
            AuctionModule.Lot lot = (AuctionModule.Lot) AuctionModule.lotsOf(ann, 17).get(0);
            assertEquals("\u5c0f\u7ea2\u836f", lot.item.name);
            assertEquals(3, lot.item.count);
            assertEquals(20, lot.price);
            assertEquals(200, lot.buyout);
            assertEquals(16, lot.category); // 消耗品
            // A 5-hour lot ends more than 4 hours from now, which leaves margin for the test's own
            // running time.
            assertTrue(lot.end - System.currentTimeMillis() > 4 * 3600000L);
            // 1000 gold minus the deposit of 15 gives 985.
            assertEquals(985, ann.gold);
            // 5 - 3 = 2 are left in slot 3.
            assertEquals(2, BagModule.bag(ann)[3].count);
        }
        // The client learns its gold from a reply, so the test polls before it checks the client's
        // inventory.
        waitGold(985);
        assertEquals(2, GameContext.getInstance().getInventory().countAt(3));
    }

    @Test
    public void listsTheOwnLotsWithTheirBidsAndRefusesBidsOnThem() throws Exception {
        RawClient bob = RawClient.enter("auc2b", "Bob2");
        Play.enterGame("auc2", "Ann2");
        clearLots();
        long id;
        synchronized (server.World.LOCK) {
            GameChar ann = Play.character("Ann2");
            // The lot is placed directly on the server, taking one piece from slot 0 (铁剑), without
            // the client's sell screen.
            id = AuctionModule.put(ann, BagModule.take(ann, 0, 1), 50, 300, 34, 24).id;
        }
        // Status 1 means Bob's bid was accepted, which raises the current price from 50 to 60.
        assertEquals(1, bid(bob, id, 60));
        openAuction();
        Play.keys(new int[] {Play.DOWN, Play.DOWN, Play.FIRE}); // 我拍卖的物品
        Play.waitShown("\u67e5\u770b\u62cd\u5356\u54c1\n\u94c1\u5251\n"); // 查看拍卖品: 铁剑
        Play.keys(new int[] {Play.FIRE, Play.FIRE}); // 操作 > 查看信息
        Play.waitShown("\u5f53\u524d\u4ef7\u683c\uff1a60"); // 当前价格：60
        assertTrue(Play.shown(), Play.shown().indexOf("\u4e00\u53e3\u4ef7  \uff1a300") >= 0); // 一口价
        assertTrue(Play.shown(), Play.shown().indexOf("\u975e\u5e38\u957f") >= 0); // 非常长
        // Ann tries to bid on her lot from her own list, and the client refuses.
        Play.key(Play.SOFT_RIGHT);
        Play.keys(new int[] {Play.FIRE, Play.DOWN, Play.FIRE}); // 操作 > 出价
        Play.waitShown("\u81ea\u5df1\u7684\u7269\u54c1\u4e0d\u80fd\u51fa\u4ef7"); // 自己的物品不能出价
        Play.keys(new int[] {Play.FIRE, Play.SOFT_RIGHT, Play.UP, Play.UP});
        // The same lot reached through the category listing goes to the server, which also refuses
        // it.
        browse(1, 1); // 武器类 > 剑
        Play.keys(new int[] {Play.FIRE, Play.DOWN, Play.FIRE}); // 操作 > 出价
        Play.waitShown("\u7ade\u6807\u7269\u54c1"); // 竞标物品
        Play.digits("70");
        Play.key(Play.FIRE);
        Play.waitShown("\u8be5\u7269\u54c1\u662f\u4f60\u62cd\u5356\u7684!"); // 该物品是你拍卖的!
        synchronized (server.World.LOCK) {
            // The refused bid of 70 leaves the price at Bob's 60.
            assertEquals(60, lot(id).price);
        }
        bob.close();
    }

    @Test
    public void findsALotByCategoryAndViewsIt() throws Exception {
        RawClient bob = RawClient.enter("auc3b", "Bob3");
        Play.enterGame("auc3", "Ann3");
        clearLots();
        // Arguments: bag slot, count, start price, buy-out, hours; status 1 means accepted.
        assertEquals(1, sell(bob, 3, 2, 20, 100, 2)); // 小红药 x2
        assertEquals(1, sell(bob, 0, 1, 50, 300, 24)); // 铁剑
        openAuction();
        browse(4, -1); // 消耗品
        // The list always has seven rows, and empty rows appear as blank lines; only the potion is
        // a consumable.
        assertEquals("\u67e5\u770b\u62cd\u5356\u54c1\n\u5c0f\u7ea2\u836f\n\n\n\n\n\n\n", Play.shown());
        Play.key(Play.SOFT_RIGHT);
        Play.keys(new int[] {Play.UP, Play.UP, Play.UP}); // 武器类
        browse(-1, 0); // 刀
        // No lot is of kind 刀, so all seven rows are empty.
        assertEquals("\u67e5\u770b\u62cd\u5356\u54c1\n\n\n\n\n\n\n\n", Play.shown());
        Play.key(Play.SOFT_RIGHT);
        browse(-1, 1); // 剑
        assertEquals("\u67e5\u770b\u62cd\u5356\u54c1\n\u94c1\u5251\n\n\n\n\n\n\n", Play.shown());
        Play.keys(new int[] {Play.FIRE, Play.FIRE}); // 操作 > 查看信息
        Play.waitShown("\u7269\u54c1\u540d\u5b57\uff1a\u94c1\u5251"); // 物品名字：铁剑
        String shown = Play.shown();
        assertTrue(shown, shown.indexOf("\u7269\u54c1\u4e2a\u6570\uff1a1") >= 0); // 物品个数：1
        assertTrue(shown, shown.indexOf("\u5f53\u524d\u4ef7\u683c\uff1a50") >= 0);
        // The gold shown is the viewer's (Ann's 1000), not the seller's.
        assertTrue(shown, shown.indexOf("\u73a9\u5bb6\u91d1\u94b1\uff1a1000") >= 0); // 玩家金钱
        Play.keys(new int[] {Play.FIRE, Play.FIRE}); // 操作 > 查看物品信息
        Play.waitShown("\u63d0\u793a\n\u94c1\u5251\n"); // 提示: 铁剑, then its description
        bob.close();
    }

    @Test
    public void pagesSevenLotsAtATime() throws Exception {
        Play.enterGame("auc4", "Ann4");
        clearLots();
        synchronized (server.World.LOCK) {
            // Eight lots, one more than a page holds, are made from item 221 and renamed L1 to L8,
            // so each row shows its position.
            for (int i = 1; i <= 8; i++) {
                BagModule.Item item = BagModule.Item.of(221, 1);
                item.name = "L" + i;
                AuctionModule.put(Play.character("Ann4"), item, 10, 20, 12, 2);
            }
        }
        openAuction();
        browse(0, -1); // 所有物品
        String first = "\u67e5\u770b\u62cd\u5356\u54c1\nL1\nL2\nL3\nL4\nL5\nL6\nL7\n";
        assertEquals(first, Play.shown());
        // The second page holds only L8 and six blank rows.
        page(3); // 下一页
        Play.waitShown("L8");
        assertEquals("\u67e5\u770b\u62cd\u5356\u54c1\nL8\n\n\n\n\n\n\n", Play.shown());
        page(2); // 上一页
        Play.waitShown("L1");
        assertEquals(first, Play.shown());
    }

    @Test
    public void bidsAtOrAboveTheCurrentPrice() throws Exception {
        RawClient bob = RawClient.enter("auc5b", "Bob5");
        RawClient carl = RawClient.enter("auc5c", "Carl5");
        Play.enterGame("auc5", "Ann5");
        clearLots();
        assertEquals(1, sell(bob, 0, 1, 50, 300, 24)); // 铁剑
        // The list was emptied, so Bob's lot is the only one, at index 0.
        long id = ((AuctionModule.Lot) AuctionModule.LOTS.get(0)).id;
        openAuction();
        browse(1, 1); // 武器类 > 剑
        Play.keys(new int[] {Play.FIRE, Play.DOWN, Play.FIRE}); // 操作 > 出价
        Play.waitShown("\u5f53\u524d\u4ef7\u683c\uff1a50"); // 当前价格：50
        Play.digits("40");
        Play.key(Play.FIRE);
        Play.waitShown("\u51fa\u4ef7\u4f4e\u4e8e\u5f53\u524d\u4ef7"); // 出价低于当前价
        // FIRE dismisses the refusal, and two presses of key 42 erase the two typed digits.
        Play.keys(new int[] {Play.FIRE, 42, 42});
        Play.digits("60");
        Play.key(Play.FIRE);
        Play.waitShown("\u51fa\u4ef7\u88ab\u63a5\u53d7\uff01"); // 出价被接受！
        // The accepted bid is held from Ann's gold: 1000 - 60 = 940.
        waitGold(940);
        synchronized (server.World.LOCK) {
            assertEquals(60, lot(id).price);
            assertEquals(940, Play.character("Ann5").gold);
        }
        // A new bid of 70 while Ann already leads is refused.
        Play.keys(new int[] {Play.FIRE, Play.FIRE, Play.DOWN, Play.FIRE}); // 操作 > 出价
        Play.digits("70");
        Play.key(Play.FIRE);
        Play.waitShown("\u4f60\u662f\u5f53\u524d\u6700\u9ad8\u51fa\u4ef7\u8005!"); // 你是当前最高出价者!
        // Carl's 80 outbids Ann; the status is not checked, only the refund that brings her back
        // to 1000.
        bid(carl, id, 80);
        waitGold(1000); // outbid: the bid comes back
        bob.close();
        carl.close();
    }

    @Test
    public void buysALotOutAndTheItemMoves() throws Exception {
        RawClient bob = RawClient.enter("auc6b", "Bob6");
        Play.enterGame("auc6", "Ann6");
        clearLots();
        // The deposit of 12 comes from Bob, so Ann's gold stays 1000 until she buys.
        assertEquals(1, sell(bob, 4, 2, 20, 100, 2)); // 小蓝药 x2, deposit 12
        openAuction();
        browse(4, -1); // 消耗品
        Play.keys(new int[] {Play.FIRE, Play.DOWN, Play.FIRE}); // 操作 > 出价
        Play.waitShown("\u7ade\u6807\u7269\u54c1");
        Play.digits("500");
        // Typing 500 leaves 100 in the field, because input stops at the buy-out.
        assertTrue(Play.shown(), Play.shown().endsWith("\n100\n")); // capped at the buy-out
        Play.key(Play.FIRE);
        Play.waitShown("\u4e00\u53e3\u4ef7\u88ab\u63a5\u53d7\uff01"); // 一口价被接受！
        // Buying out costs the buy-out price: 1000 - 100 = 900.
        waitGold(900);
        synchronized (server.World.LOCK) {
            // A buy-out removes the lot at once.
            assertEquals(0, AuctionModule.LOTS.size());
            assertEquals(900, Play.character("Ann6").gold);
            // The two pieces join Ann's stack of five in slot 4: 5 + 2 = 7.
            assertEquals(7, BagModule.bag(Play.character("Ann6"))[4].count);
        }
        long end = System.currentTimeMillis() + 20000;
        // The client inventory follows the server through a reply, so it is polled for up to 20
        // seconds.
        while (GameContext.getInstance().getInventory().countAt(4) != 7 && System.currentTimeMillis() < end) {
            Play.pause(50);
        }
        assertEquals(7, GameContext.getInstance().getInventory().countAt(4));
        // The client has not refreshed the list, so the sold lot can still be selected, and the
        // bid on it is refused.
        Play.keys(new int[] {Play.FIRE, Play.FIRE, Play.DOWN, Play.FIRE}); // the row is still shown
        Play.digits("100");
        Play.key(Play.FIRE);
        Play.waitShown("\u8be5\u7269\u54c1\u5df2\u5356\u51fa\uff01"); // 该物品已卖出！
        Play.keys(new int[] {Play.FIRE, Play.FIRE, Play.FIRE}); // 操作 > 查看信息
        Play.waitShown("\u7269\u54c1\u540d\u5b57"); // 物品名字
        Play.keys(new int[] {Play.FIRE, Play.DOWN, Play.FIRE}); // 操作 > 刷新
        // A refresh asks the server for the lot, which no longer exists.
        Play.waitShown("\u62cd\u5356\u7269\u54c1\u5df2\u4e0d\u5b58\u5728!"); // 拍卖物品已不存在!
        bob.close();
    }

    @Test
    public void refusesNoItemABoundItemAZeroPriceABuyOutBelowTheStartAndAShortDeposit() throws Exception {
        Play.enterGame("auc7", "Ann7");
        openAuction();
        Play.keys(new int[] {Play.DOWN, Play.FIRE}); // 我要卖
        Play.waitShown("\u62cd\u5356\u7269\u54c1");
        Play.keys(new int[] {Play.SOFT_LEFT, Play.FIRE}); // 操作 > 发布拍卖
        Play.waitShown("\u8bf7\u9009\u62e9\u5356\u54c1\uff01"); // 请选择卖品！
        // RIGHT switches to the bag, and two DOWN reach slot 2, the bound ring.
        Play.keys(new int[] {Play.FIRE, Play.RIGHT, Play.DOWN, Play.DOWN, Play.FIRE, Play.FIRE}); // 新手戒指
        Play.waitShown("\u6b64\u7269\u54c1\u5df2\u7ed1\u5b9a\uff0c\u4e0d\u80fd\u4ea4\u6613"); // 此物品已绑定，不能交易
        // Four more DOWN reach slot 6, empty because the starting bag fills slots 0 to 5.
        Play.keys(new int[] {Play.FIRE, Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.FIRE, Play.FIRE}); // empty slot 6
        Play.waitShown("\u62cd\u5356\u54c1\u4e0d\u53ef\u4ee5\u4e3a\u7a7a"); // 拍卖品不可以为空
        Play.key(Play.FIRE);
        // Six UP return to slot 0.
        for (int i = 0; i < 6; i++) {
            Play.key(Play.UP);
        }
        Play.keys(new int[] {Play.FIRE, Play.FIRE}); // 铁剑, one piece: no count asked
        Play.waitShown("\u7269\u54c1\uff1a\u94c1\u5251"); // 物品：铁剑
        Play.keys(new int[] {Play.SOFT_LEFT, Play.FIRE});
        Play.waitShown("\u8bf7\u8f93\u5165\u4ef7\u683c\uff0c\u4ef7\u683c\u4e0d\u53ef\u4ee5\u4e3a0"); // 价格不可以为0
        Play.key(Play.FIRE);
        Play.digits("99999");
        // The field caps at 32767, the largest short, which matches the sh fields that sell writes
        // for prices.
        assertTrue(Play.shown(), Play.shown().indexOf("\n32767\n") >= 0); // a short's worth
        // Five presses of key 42 clear the five digits.
        Play.keys(new int[] {42, 42, 42, 42, 42});
        Play.digits("50");
        Play.key(Play.DOWN);
        Play.digits("20");
        Play.keys(new int[] {Play.SOFT_LEFT, Play.FIRE});
        // A buy-out of 20 is below the start price of 50.
        Play.waitShown("\u4e00\u53e3\u4ef7\u4e0d\u80fd\u4f4e\u4e8e\u8d77\u62cd\u4ef7"); // 一口价不能低于起拍价
        // Clears the two digits of 20 before the buy-out of 80 is typed.
        Play.keys(new int[] {Play.FIRE, 42, 42});
        Play.digits("80");
        synchronized (server.World.LOCK) {
            // Five gold is below the deposit of 12 for the default 2 hours.
            Play.character("Ann7").gold = 5;
        }
        Play.keys(new int[] {Play.SOFT_LEFT, Play.FIRE, Play.FIRE}); // 发布拍卖, 确定
        Play.waitShown("\u4fdd\u8bc1\u91d1\u4e0d\u8db3\uff01"); // 保证金不足！
        synchronized (server.World.LOCK) {
            // The refused sale leaves no lot, keeps the sword in slot 0 and leaves the gold at 5.
            assertEquals(0, AuctionModule.lotsOf(Play.character("Ann7"), 17).size());
            assertEquals("\u94c1\u5251", BagModule.bag(Play.character("Ann7"))[0].name);
            assertEquals(5, Play.character("Ann7").gold);
        }
    }

    // ---- the user's steps ----

    /** Closes whatever is open, then HUD main menu > 功能 > NPC > 拍卖行; waits for the auction menu. */
    private static void openAuction() {
        // Up to ten presses close any open dialogs, and the cap keeps the loop finite when a
        // dialog does not close.
        for (int i = 0; i < 10 && Dialogs.top() != null; i++) {
            Play.key(Play.SOFT_RIGHT);
        }
        // Opens the HUD main menu; the nine DOWN presses then move nine rows from its first item.
        Play.key(Play.SOFT_RIGHT);
        for (int i = 0; i < 9; i++) {
            Play.key(Play.DOWN);
        }
        Play.keys(new int[] {Play.FIRE, Play.DOWN, Play.FIRE}); // 功能 > NPC
        Play.key(Play.FIRE); // 拍卖行
        long end = System.currentTimeMillis() + 20000;
        // Waits up to 20 seconds for a top dialog with command id 14002, the check that the
        // auction menu has opened.
        while (Dialogs.top() == null || Dialogs.top().commandId != 14002) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the auction menu did not open: " + Play.shown());
            }
            Play.pause(50);
        }
    }

    /**
     * 我要买 (from the auction menu; row -1: the category panel is open already), the category
     * row, then the kind in the weapon / armour popup (kind -1: none); waits for the lots.
     */
    private static void browse(int row, int kind) {
        // With row -1 the category panel is already open, so the code only confirms the current
        // row.
        if (row >= 0) {
            Play.key(Play.FIRE);
            Play.waitShown("\u8bf7\u9009\u62e9\u8981\u67e5\u770b\u7684\u7269\u54c1"); // 请选择要查看的物品
            for (int i = 0; i < row; i++) {
                Play.key(Play.DOWN);
            }
        }
        Play.key(Play.FIRE);
        // With kind -1 this loop never runs and no popup choice is confirmed.
        for (int i = 0; i < kind; i++) {
            Play.key(Play.DOWN);
        }
        if (kind >= 0) {
            Play.key(Play.FIRE);
        }
        Play.waitShown("\u67e5\u770b\u62cd\u5356\u54c1"); // 查看拍卖品
    }

    /** On a list: 操作 > item (2 上一页, 3 下一页). */
    private static void page(int item) {
        // FIRE opens 操作, DOWN moves to the item and the second FIRE chooses it.
        Play.key(Play.FIRE);
        for (int i = 0; i < item; i++) {
            Play.key(Play.DOWN);
        }
        Play.key(Play.FIRE);
    }

    private static void waitGold(int gold) {
        long end = System.currentTimeMillis() + 20000;
        // PlayerData.gold is the client's copy, set when a server reply arrives.
        while (PlayerData.gold != gold) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("gold " + PlayerData.gold + ", not " + gold);
            }
            Play.pause(50);
        }
    }

    // ---- the other trader and the stand-in ----

    /** The other character puts a bag item up (0x0E000100); the sell result. */
    private static int sell(RawClient c, int slot, int count, int start, int buyout, int hours) throws Exception {
        // Layout: slot and count as bytes, start and buy-out as shorts, hours as a byte; the first
        // byte of the 0x0E000480 reply is the result.
        c.send(0x0E000100, new server.Out().b(slot).b(count).sh(start).sh(buyout).b(hours).toBytes());
        return c.waitFor(0x0E000480).readByte();
    }

    /** The other character bids (0x0E000300); the bid status. */
    private static int bid(RawClient c, long lot, int bid) throws Exception {
        // The lot id goes as a long and the bid as a short; the status is the first byte of the
        // 0x0E000280 reply.
        c.send(0x0E000300, new server.Out().lg(lot).sh(bid).toBytes());
        return c.waitFor(0x0E000280).readByte();
    }

    private static void clearLots() {
        synchronized (server.World.LOCK) {
            // Tests share this list, so leftovers from earlier tests would change rows and
            // indexes.
            AuctionModule.LOTS.clear();
        }
    }

    /**
     * Linear search by id, failing the test if the lot is gone; callers hold the world lock.
     */
    private static AuctionModule.Lot lot(long id) {
        List lots = AuctionModule.LOTS;
        for (int i = 0; i < lots.size(); i++) {
            if (((AuctionModule.Lot) lots.get(i)).id == id) {
                return (AuctionModule.Lot) lots.get(i);
            }
        }
        throw new AssertionError("no lot " + id);
    }
}
