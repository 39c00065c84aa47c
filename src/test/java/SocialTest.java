/*
 * Drives the game client through its menus with key presses while a second connected player,
 * opened by other(), shares the map, and checks each social action both on screen and in the
 * server's friend and blacklist data. Each test enters the game as its own user, then walks the
 * menus through mainMenu, friendMenu, targetMenu, action or marriage, and waits on polling helpers
 * that fail once WAIT has passed. Server lists are read and changed only inside blocks
 * synchronized on server.World.LOCK, since the server runs alongside the client. Tests that lower
 * a server constant restore it in a finally block, so later tests see the usual value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.List;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Friends, blacklist, team, duel and marriage as a user runs them, with a second player (RawClient)
 * on the same map. Main menu (right soft key) item 4 好友: 0 查找玩家, 1 添加好友, 2 好友列表,
 * 3 黑名单; item 7 组队. Target menu (left soft key on a selected player): 1 加为好友, 2 邀请组队,
 * 5 切磋. Stand-in: FriendModule, TeamModule, DuelModule, MarriageModule.
 */
@RunWith(InEmulator.class)
public class SocialTest {
    /**
     * Upper bound in milliseconds for every polling loop here; each loop rechecks about every 50
     * ms and fails its assertion once this time has passed.
     */
    private static final long WAIT = 20000;

    @Test
    public void findsAPlayerAndAddsHimFromTheSearch() throws Exception {
        Play.enterGame("soc1", "soc1");
        RawClient b = other("soc1b");
        friendMenu(0);
        Play.waitShown("查询好友");
        ChoiceList list = FriendManager.getInstance().friendListView;
        // Moves the cursor down until the search result row shows soc1b; the loop has no bound, so
        // it relies on soc1b being in the list.
        while (!"soc1b".equals(list.items[list.selectedIndex])) {
            Play.key(Play.DOWN);
        }
        Play.key(Play.SOFT_LEFT); // 加为好友
        Play.waitShown("添加好友成功");
        assertTrue(friends("soc1").contains(Integer.valueOf(b.id)));
        b.close();
    }

    @Test
    public void addsAFriendByNameInTheFormWhichReturnsToTheGameEachTime() throws Exception {
        Play.enterGame("soc2", "soc2");
        RawClient b = other("soc2b");
        friendMenu(1);
        addByName("soc2b");
        Play.waitShown("添加好友成功");
        assertTrue(friends("soc2").contains(Integer.valueOf(b.id)));
        // Closes the success message; the second FIRE then reopens the add-friend form from the
        // menu item that is still selected.
        Play.key(Play.FIRE);
        Play.key(Play.FIRE); // the menu is still on 添加好友: the form again, its field emptied
        addByName("nobody");
        Play.waitShown("添加好友失败");
        b.close();
    }

    @Test
    public void addsTheTargetThenTheListShowsWhoIsOnlineAndDeletes() throws Exception {
        Play.enterGame("soc3", "soc3");
        RawClient b = other("soc3b");
        Play.select(b.id);
        targetMenu(1);
        Play.waitShown("添加好友成功！");
        Play.key(Play.FIRE);
        // A character with no session, added straight into the server list under the lock, so the
        // friend list gets an offline row after the online one.
        int offline = offlineCharacter("soc3c");
        synchronized (server.World.LOCK) {
            friends("soc3").add(Integer.valueOf(offline));
        }
        friendMenu(2);
        Play.waitShown("好友列表");
        Play.key(Play.RIGHT);
        Play.waitShown("在线"); // details of row 0, soc3b
        Play.key(Play.LEFT);
        Play.key(Play.DOWN); // row 1: the details follow the list
        Play.key(Play.RIGHT);
        Play.waitShown("soc3c\n离线");
        Play.key(Play.LEFT);
        action(1); // 删除好友
        // Deleting the second row leaves only b; the wait checks the order of ids as well as the
        // ids themselves.
        waitFriends("soc3", new int[] {b.id});
        assertTrue(blacklist("soc3").isEmpty());
        // The list is rebuilt from the server's answer, so the removed name leaving the screen
        // confirms the round trip.
        waitGone("soc3c");
        b.close();
    }

    @Test
    public void movesAFriendToTheBlacklistRestoresAndRemoves() throws Exception {
        Play.enterGame("soc4", "soc4");
        RawClient b = other("soc4b");
        int c = offlineCharacter("soc4c");
        synchronized (server.World.LOCK) {
            friends("soc4").add(Integer.valueOf(b.id));
            friends("soc4").add(Integer.valueOf(c));
        }
        friendMenu(2);
        Play.waitShown("soc4b");
        action(2); // 加入黑名单
        waitGone("soc4b");
        waitFriends("soc4", new int[] {c});
        // Blacklisting takes the id out of the friend list instead of copying it, which makes b
        // the first blacklist entry.
        assertEquals(Integer.valueOf(b.id), blacklist("soc4").get(0));
        friendMenu(3);
        Play.waitShown("黑名单列表");
        Play.key(Play.RIGHT);
        Play.waitShown("soc4b\n在线");
        Play.key(Play.LEFT);
        action(1); // 加为好友
        // Restoring b appends it after c, so the expected order is c, then b.
        waitFriends("soc4", new int[] {c, b.id});
        assertTrue(blacklist("soc4").isEmpty());
        waitGone("soc4b");
        friendMenu(2);
        Play.waitShown("soc4c");
        action(2); // soc4c to the blacklist
        waitGone("soc4c");
        waitFriends("soc4", new int[] {b.id});
        friendMenu(3);
        Play.waitShown("soc4c");
        action(0); // 移出黑名单
        waitBlacklistEmpty("soc4");
        waitGone("soc4c");
        // Removing soc4c from the blacklist does not make it a friend again; only b remains.
        assertEquals(1, friends("soc4").size());
        b.close();
    }

    @Test
    public void aFullFriendListRefusesAnotherFriend() throws Exception {
        Play.enterGame("soc5", "soc5");
        RawClient b = other("soc5b");
        // Fills the list up to the server's limit with offline characters; on a rerun,
        // offlineCharacter returns the existing s5f0, s5f1 and so on.
        for (int i = 0; i < server.FriendModule.MAX_FRIENDS; i++) {
            int id = offlineCharacter("s5f" + i);
            synchronized (server.World.LOCK) {
                friends("soc5").add(Integer.valueOf(id));
            }
        }
        Play.select(b.id);
        targetMenu(1);
        Play.waitShown("您已经有这个好友"); // 或您的好友数量已达到上限
        assertFalse(friends("soc5").contains(Integer.valueOf(b.id)));
        b.close();
    }

    @Test
    public void invitesAFriendToTheTeamAndBothSeeIt() throws Exception {
        Play.enterGame("soc6", "soc6");
        RawClient b = other("soc6b");
        synchronized (server.World.LOCK) {
            friends("soc6").add(Integer.valueOf(b.id));
        }
        friendMenu(2);
        Play.waitShown("soc6b");
        action(0); // 邀请组队
        Play.waitShown("已发出邀请!");
        Play.key(Play.FIRE);
        // b receives message 0x06000280 after the invitation; its first byte and the inviter's id
        // are checked.
        DataInputStream in = b.waitFor(0x06000280);
        assertEquals(1, in.readByte());
        assertEquals(me(), in.readInt());
        b.send(0x06000300, new server.Out().b(2).i(me()).toBytes()); // accepts
        waitStrip("soc6b加入了队伍");
        // After b joins, the inviter's ActorList.role is 1, and b is the first entry of the team
        // list; the side that joins gets 2 in the next test.
        assertEquals(1, ActorList.role);
        assertEquals(b.id, ((Entity) ActorList.actors.elementAt(0)).id);
        in = b.waitFor(0x06000180);
        assertEquals(2, in.readByte()); // a member
        assertEquals(2, in.readByte()); // of two
        mainMenu(7);
        // The team menu's entries are read from pending; the first entry is the member's name and
        // level.
        String[] items = (String[]) ActorList.getInstance().pending;
        assertEquals("soc6b 1级", items[0]);
        Play.keys(new int[] {Play.DOWN, Play.FIRE}); // 离开队伍
        waitStrip("你离开了队伍");
        assertEquals(0, ActorList.role);
        assertEquals(0, ActorList.actors.size());
        b.close();
    }

    @Test
    public void answersAnInvitationFromTheTeamMenuAndOnlyTheLeaderInvites() throws Exception {
        Play.enterGame("soc7", "soc7");
        RawClient b = other("soc7b");
        // b sends 0x06000200 carrying this player's id; the client answers with a strip message
        // that points to the team menu.
        b.send(0x06000200, new server.Out().b(1).b(0).i(me()).toBytes());
        waitStrip("soc7b邀请你加入队伍(菜单-队伍)");
        mainMenu(7);
        assertEquals("接受soc7b的邀请", HudRenderer.getInstance().menu.submenu.getSelectedText());
        Play.key(Play.FIRE);
        waitStrip("你加入了soc7b的队伍");
        assertEquals(2, ActorList.role);
        Play.select(b.id);
        targetMenu(2); // 邀请组队
        waitStrip("你不是队长不能邀请！");
        // After the refusal message, inviteeId must not hold b's id, which shows that no
        // invitation went out.
        assertTrue("no invitation sent", ActorList.inviteeId != b.id);
        b.close();
    }

    @Test
    public void aFullTeamRefusesAnotherInvitation() throws Exception {
        Play.enterGame("soc8", "soc8");
        // All three players join one after another; after that, actors holds three entries and a
        // further invitation is refused with 队伍人数已满.
        RawClient[] others = {other("soc8b"), other("soc8c"), other("soc8d")};
        for (int i = 0; i < others.length; i++) {
            Play.select(others[i].id);
            targetMenu(2);
            others[i].waitFor(0x06000280);
            others[i].send(0x06000300, new server.Out().b(2).i(me()).toBytes());
            waitStrip(others[i].character.name + "加入了队伍");
        }
        assertEquals(3, ActorList.actors.size());
        Play.select(others[0].id);
        targetMenu(2);
        waitStrip("队伍人数已满!");
        // inviteeId still holds the last accepted invitee, others[2], so the refused invitation
        // did not replace it.
        assertEquals("no invitation sent", others[2].id, ActorList.inviteeId);
        for (int i = 0; i < others.length; i++) {
            others[i].close();
        }
    }

    @Test
    public void duelsTheTarget() throws Exception {
        Play.enterGame("soc9", "soc9");
        RawClient b = other("soc9b");
        // Shortens the duel so that it ends within WAIT; the finally block restores the old value
        // even if an assertion fails.
        long duration = server.DuelModule.DURATION;
        server.DuelModule.DURATION = 2000;
        try {
            Play.select(b.id);
            targetMenu(5); // 切磋
            waitStrip("已发送切磋邀请!");
            assertEquals(me(), b.waitFor(0x10000180).readInt());
            b.send(0x10000200, new server.Out().b(1).toBytes()); // accepts
            waitStrip("切磋开始了");
            // During the duel, duelPartner is the client-side entity of b, compared by identity;
            // after 切磋结束 it goes back to null.
            waitPartner(EntityManager.findById(b.id));
            waitStrip("切磋结束");
            waitPartner(null);
        } finally {
            server.DuelModule.DURATION = duration;
        }
        b.close();
    }

    @Test
    public void acceptsAChallenge() throws Exception {
        Play.enterGame("soc10", "soc10");
        RawClient b = other("soc10b");
        // b challenges this player; the loop waits until the challenge dialog exists and is also
        // the top dialog, not just created.
        b.send(0x10000100, new server.Out().i(me()).toBytes());
        long end = System.currentTimeMillis() + WAIT;
        while (DuelController.getInstance().dialog == null || Dialogs.top() != DuelController.getInstance().dialog) {
            assertTrue("no question for the challenge", System.currentTimeMillis() < end);
            Play.pause(50);
        }
        assertTrue(Play.shown().indexOf("soc10b") >= 0);
        Play.key(Play.SOFT_LEFT); // 确定
        // 0x10000380 carries b's id first, then this player's id.
        DataInputStream in = b.waitFor(0x10000380);
        assertEquals(b.id, in.readInt());
        assertEquals(me(), in.readInt());
        waitPartner(EntityManager.findById(b.id));
        // Closing b's connection during the duel ends it, with a strip message that names b.
        b.close();
        waitStrip("soc10b离开了，切磋结束");
    }

    @Test
    public void aChallengeWhileAMessageIsOpenIsDeclined() throws Exception {
        Play.enterGame("soc11", "soc11");
        RawClient b = other("soc11b");
        Play.select(b.id);
        targetMenu(1);
        Play.waitShown("添加好友成功！"); // a message box is open
        // The challenge arrives while the message box is open; the client declines it by itself, b
        // gets 0x10000280 with the refusal text, and no duel dialog is created.
        b.send(0x10000100, new server.Out().i(me()).toBytes());
        assertEquals("soc11拒绝了你的切磋邀请", b.waitFor(0x10000280).readUTF());
        assertNull(DuelController.getInstance().dialog);
        b.close();
    }

    @Test
    public void marriesAndDivorcesAtTheNpc() throws Exception {
        Play.enterGame("soc12", "soc12");
        RawClient b = other("soc12b");
        // Both players list each other as friends and then form a team before they visit the NPC.
        synchronized (server.World.LOCK) {
            friends("soc12").add(Integer.valueOf(b.id));
            friends("soc12b").add(Integer.valueOf(me()));
        }
        Play.select(b.id);
        targetMenu(2);
        b.waitFor(0x06000280);
        b.send(0x06000300, new server.Out().b(2).i(me()).toBytes());
        waitStrip("soc12b加入了队伍");
        int level = server.MarriageModule.LEVEL;
        server.MarriageModule.LEVEL = 2; // above a new character's level
        try {
            marriage(0); // 结婚
            Play.waitShown("你没到法定结婚等级!");
            Play.key(Play.FIRE);
        } finally {
            server.MarriageModule.LEVEL = level;
        }
        // With the usual level back in place, the same request succeeds.
        marriage(0);
        Play.waitShown("恭喜你们已经成为夫妻了!");
        Play.key(Play.FIRE);
        // 0x40000480, as b receives it, carries this player's id first, then b's.
        DataInputStream in = b.waitFor(0x40000480);
        assertEquals(me(), in.readInt());
        assertEquals(b.id, in.readInt());
        // The marriage shows as the marked flag on b's entity, and the divorce clears it.
        waitMarked(b.id, true);
        mainMenu(0); // 属性
        Play.waitShown("伴侣：soc12b");
        marriage(1); // 离婚
        Play.waitShown("好了!你们没有任何关系了!");
        Play.key(Play.FIRE);
        waitMarked(b.id, false);
        b.close();
    }

    // ---- helpers ----

    /** A second player on the home map, seen by the game. */
    private static RawClient other(String user) throws Exception {
        RawClient c = RawClient.enter(user, user);
        c.waitFor(0x06000180); // the team list (none) sent on entering the map
        // Waits until the client has an entity for the new player, so that later selects by its id
        // find it.
        long end = System.currentTimeMillis() + WAIT;
        while (EntityManager.findById(c.id) == null) {
            assertTrue(user + " did not appear", System.currentTimeMillis() < end);
            Play.pause(50);
        }
        return c;
    }

    /** A character that exists in the stand-in and is not online. Returns its id. */
    private static int offlineCharacter(String nick) {
        // Looks the nick up first, so repeated runs reuse the same character and id; otherwise it
        // creates an account with password pw and then a character for it.
        synchronized (server.World.LOCK) {
            server.GameChar c = Play.character(nick);
            if (c == null) {
                server.Account a = new server.Account(nick, "pw");
                server.World.accounts.put(nick, a);
                c = server.World.createCharacter(a, 0, nick, 1, 2);
            }
            return c.id;
        }
    }

    private static int me() {
        return PlayerData.getPlayer().id;
    }

    private static List friends(String nick) {
        synchronized (server.World.LOCK) {
            // Callers add to the returned list to give the character friends, and the tests rely
            // on those additions taking effect on the server.
            return server.FriendModule.friends(Play.character(nick));
        }
    }

    private static List blacklist(String nick) {
        synchronized (server.World.LOCK) {
            return server.FriendModule.blacklist(Play.character(nick));
        }
    }

    /**
     * Polls until the friend list equals ids in the same order; for example, the list [c, b]
     * matches {c, b.id} but not {b.id, c}. The list is read and the time checked under the lock,
     * while the pause happens outside it so the server can go on.
     */
    private static void waitFriends(String nick, int[] ids) {
        long end = System.currentTimeMillis() + WAIT;
        while (true) {
            synchronized (server.World.LOCK) {
                List list = friends(nick);
                boolean same = list.size() == ids.length;
                for (int i = 0; same && i < ids.length; i++) {
                    same = ((Integer) list.get(i)).intValue() == ids[i];
                }
                if (same) {
                    return;
                }
                assertTrue("friends of " + nick + ": " + list, System.currentTimeMillis() < end);
            }
            Play.pause(50);
        }
    }

    private static void waitBlacklistEmpty(String nick) {
        long end = System.currentTimeMillis() + WAIT;
        while (!blacklist(nick).isEmpty()) {
            assertTrue("blacklist of " + nick + ": " + blacklist(nick), System.currentTimeMillis() < end);
            Play.pause(50);
        }
    }

    /** Waits until the message strip (HudRenderer.messages) holds the text. */
    private static void waitStrip(String text) {
        long end = System.currentTimeMillis() + WAIT;
        while (!HudRenderer.messages.contains(text)) {
            assertTrue("\"" + text + "\" not in the message strip: " + HudRenderer.messages, System.currentTimeMillis() < end);
            Play.pause(50);
        }
    }

    /** Waits until the window shown (the list, rebuilt on the answer) no longer holds the text. */
    private static void waitGone(String text) {
        long end = System.currentTimeMillis() + WAIT;
        while (Play.shown().indexOf(text) >= 0) {
            assertTrue("\"" + text + "\" still shown: " + Play.shown(), System.currentTimeMillis() < end);
            Play.pause(50);
        }
    }

    private static void waitPartner(Entity partner) {
        long end = System.currentTimeMillis() + WAIT;
        // Compares by reference, so partner must be the very entity object the client holds;
        // passing null waits for the duel to end.
        while (PlayerData.getPlayer().duelPartner != partner) {
            assertTrue("duel partner is " + PlayerData.getPlayer().duelPartner, System.currentTimeMillis() < end);
            Play.pause(50);
        }
    }

    private static void waitMarked(int id, boolean marked) {
        long end = System.currentTimeMillis() + WAIT;
        // findById must keep returning an entity for id while this waits.
        while (EntityManager.findById(id).marked != marked) {
            assertTrue("mark on " + id + " is not " + marked, System.currentTimeMillis() < end);
            Play.pause(50);
        }
    }

    /** Main menu (right soft key) > item. */
    private static void mainMenu(int item) {
        // Closes any open menu first, so the DOWN count starts from the main menu's top item.
        Play.closeMenus();
        Play.key(Play.SOFT_RIGHT);
        for (int i = 0; i < item; i++) {
            Play.key(Play.DOWN);
        }
        Play.key(Play.FIRE);
    }

    /** Main menu > 好友 > item. */
    private static void friendMenu(int item) {
        mainMenu(4);
        for (int i = 0; i < item; i++) {
            Play.key(Play.DOWN);
        }
        Play.key(Play.FIRE);
    }

    /** 操作 (left soft key) on the friend list or blacklist, the cursor down to the action, confirm. */
    private static void action(int index) {
        Play.key(Play.SOFT_LEFT);
        ChoiceMenu actions = FriendManager.getInstance().listPanel;
        // Moves down at most three times and then asserts that the cursor is on index, so an
        // action list that is shorter or in another order fails here instead of confirming the
        // wrong action.
        for (int i = 0; i < 3 && actions.selectedIndex != index; i++) {
            Play.key(Play.DOWN);
        }
        assertEquals(index, actions.selectedIndex);
        Play.key(Play.FIRE);
    }

    /** Target menu (left soft key on the selected player) > item. */
    private static void targetMenu(int item) {
        Play.key(Play.SOFT_LEFT);
        for (int i = 0; i < item; i++) {
            Play.key(Play.DOWN);
        }
        Play.key(Play.FIRE);
    }

    /** In the add-friend form (shown instead of the game): types the name, 加为好友; back in the game. */
    private static void addByName(String name) throws Exception {
        MainCanvas mc = MainCanvas.instance;
        long end = System.currentTimeMillis() + WAIT;
        while (!(mc.midlet.display.getCurrent() instanceof Form)) {
            assertTrue("the add-friend form did not open", System.currentTimeMillis() < end);
            Play.pause(50);
        }
        Form form = (Form) mc.midlet.display.getCurrent();
        // The form's first item is the name field, which must be empty each time the form opens.
        TextField field = (TextField) form.get(0);
        assertEquals("", field.getString());
        field.setString(name);
        // Calls the form's private add command through reflection, with the same arguments a press
        // of that command would give.
        java.lang.reflect.Field add = FriendManager.class.getDeclaredField("addCommand");
        add.setAccessible(true);
        FriendManager.getInstance().commandAction((Command) add.get(FriendManager.getInstance()), form);
        end = System.currentTimeMillis() + WAIT;
        // The game canvas becoming current again shows that the form closed after sending the
        // request.
        while (mc.midlet.display.getCurrent() != mc) {
            assertTrue("the game did not come back", System.currentTimeMillis() < end);
            Play.pause(50);
        }
    }

    /** Talks to 村长 (101) > 婚姻 > item (0 结婚, 1 离婚). */
    private static void marriage(int item) {
        Play.select(101);
        Play.key(Play.SOFT_LEFT);
        Play.waitMenu(21000);
        Play.keys(new int[] {Play.DOWN, Play.DOWN, Play.DOWN, Play.FIRE}); // 婚姻
        for (int i = 0; i < item; i++) {
            Play.key(Play.DOWN);
        }
        Play.key(Play.FIRE);
    }
}
