import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import javax.microedition.lcdui.Command;

import org.junit.Test;
import org.junit.runner.RunWith;

import server.BagModule;
import server.MailModule;

/**
 * Mail (module 0x0B) as a user runs it: opened from the HUD's 功能 > NPC > 邮件, with a second
 * character (RawClient) on the other side. Starting bag (BagModule): slot 2 新手戒指 (bound),
 * slot 3 小红药 x5; gold 1000; postage 10, with an item 30.
 */
@RunWith(InEmulator.class)
public class MailTest {

    @Test
    public void readsAMailAfterTheNewMailNoticeThenTakesTheItemAndTheMoney() throws Exception {
        // Bob must be in the world before Mia enters so that his mail finds her online.
        RawClient bob = RawClient.enter("mail1b", "Max1");
        Play.enterGame("mail1a", "Mia1");
        mailFrom(bob, "Mia1", "Hello", "A gift", 50, 3, 2);
        // The notice is checked on the last line of the message log, where the new mail
        // announcement lands.
        waitLog("\u60a8\u6709\u672a\u8bfb\u90ae\u4ef6\uff01"); // 您有未读邮件！
        readFirst("Hello");
        String shown = Play.shown();
        assertTrue(shown, shown.indexOf("\u53d1\u4ef6\u4eba\uff1aMax1") >= 0); // 发件人
        // The content is checked on the manager and not in the shown text, as the line under 内容：
        // may not match as one string.
        assertEquals("A gift", MailManager.getInstance().content); // on the line under 内容：
        assertTrue(shown, shown.indexOf("\u9644\u4ef6\uff1a\u5c0f\u7ea2\u836f2") >= 0); // 附件：小红药2
        assertTrue(shown, shown.indexOf("\u6c47\u6b3e\uff1a50") >= 0); // 汇款：50
        assertTrue(box("Mia1").get(0).read);
        Play.keys(new int[] {Play.FIRE, Play.FIRE}); // 操作 > 接受物品
        Play.waitShown("\u6536\u53d6\u9644\u4ef6\u6210\u529f!"); // 收取附件成功!
        Play.key(Play.FIRE);
        Play.keys(new int[] {Play.FIRE, Play.DOWN, Play.FIRE}); // 操作 > 接受金钱
        Play.waitShown("\u6536\u53d6\u6c47\u6b3e\u6210\u529f!"); // 收取汇款成功!
        synchronized (server.World.LOCK) {
            // The starting five potions in slot 3 plus the two attached give 7; 1000 starting gold
            // plus the 50 sent gives 1050.
            assertEquals(7, BagModule.bag(Play.character("Mia1"))[3].count);
            assertEquals(1050, Play.character("Mia1").gold);
        }
        Play.key(Play.FIRE);
        // The same 操作 > 接受物品 a second time: the attachment is gone, so the client refuses it.
        Play.keys(new int[] {Play.FIRE, Play.FIRE}); // taken already
        Play.waitShown("\u5f53\u524d\u90ae\u4ef6\u6ca1\u6709\u9644\u4ef6"); // 当前邮件没有附件
        bob.close();
    }

    @Test
    public void repliesToTheSender() throws Exception {
        RawClient bob = RawClient.enter("mail3b", "Max3");
        Play.enterGame("mail3a", "Mia3");
        // Slot -1 and count 0 send no item, and money 0 sends no money.
        mailFrom(bob, "Mia3", "Hi", "", 0, -1, 0);
        readFirst("Hi");
        Play.keys(new int[] {Play.FIRE, Play.DOWN, Play.DOWN, Play.FIRE}); // 操作 > 回复邮件
        Play.waitShown("\u6536\u4ef6\u4eba\uff1aMax3"); // 收件人
        write("Re", "Thanks");
        send();
        Play.waitShown("\u53d1\u9001\u6210\u529f"); // 发送成功
        // Bob's connection gets a 0x0B000880 packet whose first byte is 1 once the reply is
        // stored.
        assertEquals(1, bob.waitFor(0x0B000880).readByte());
        MailModule.Mail m = box("Max3").get(0);
        assertEquals("Mia3", m.from);
        assertEquals("Re", m.subject);
        assertEquals("Thanks", m.content);
        bob.close();
    }

    @Test
    public void sendsAMailWithAnItemAndAMoneyOrderToAFriend() throws Exception {
        RawClient bob = RawClient.enter("mail4b", "Max4");
        Play.enterGame("mail4a", "Mia4");
        synchronized (server.World.LOCK) {
            server.FriendModule.friends(Play.character("Mia4")).add(new Integer(bob.id));
        }
        compose();
        Play.keys(new int[] {Play.FIRE, Play.FIRE}); // 操作 > 选收件人
        Play.waitShown("Max4"); // 好友列表: 输入收件人名字, Max4
        Play.keys(new int[] {Play.DOWN, Play.FIRE});
        Play.waitShown("\u6536\u4ef6\u4eba\uff1aMax4");
        write("Potion", "For you");
        Play.keys(new int[] {Play.FIRE, Play.DOWN, Play.DOWN, Play.FIRE}); // 操作 > 添加附件
        Play.waitShown("\u80cc\u5305"); // 背包
        // Three DOWN presses from slot 0 reach slot 3, the potions.
        Play.keys(new int[] {Play.DOWN, Play.DOWN, Play.DOWN, Play.FIRE}); // 小红药 x5
        Play.waitShown("\u8bf7\u8f93\u5165\u6570\u91cf"); // 请输入数量
        Play.fill(new String[] {"2"});
        Play.key(Play.FIRE);
        // The postage rises from 10 to 30 once an item is attached.
        Play.waitShown("\u90ae\u8d39\uff1a30"); // 邮费：30
        assertTrue(Play.shown().indexOf("\u5c0f\u7ea2\u836f2") >= 0);
        Play.keys(new int[] {Play.FIRE, Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.FIRE}); // 添加汇款
        Play.waitShown("\u6dfb\u52a0\u6c47\u6b3e"); // 添加汇款
        Play.fill(new String[] {"99999999999"}); // past the int range
        Play.key(Play.FIRE);
        // An amount past the int range shows as Integer.MAX_VALUE (2147483647), so the client
        // clamps it rather than failing.
        Play.waitShown("\u6c47\u6b3e\uff1a2147483647");
        // 添加汇款 again replaces the clamped amount with 100.
        Play.keys(new int[] {Play.FIRE, Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.FIRE});
        Play.waitShown("\u6dfb\u52a0\u6c47\u6b3e");
        Play.fill(new String[] {"100"});
        Play.key(Play.FIRE);
        Play.waitShown("\u6c47\u6b3e\uff1a100");
        send();
        Play.waitShown("\u53d1\u9001\u6210\u529f");
        assertEquals(1, bob.waitFor(0x0B000880).readByte());
        synchronized (server.World.LOCK) {
            MailModule.Mail m = box("Max4").get(0);
            assertEquals("Potion", m.subject);
            assertEquals("\u5c0f\u7ea2\u836f", m.item.name);
            assertEquals(2, m.item.count);
            assertEquals(100, m.money);
            // Five potions less the two sent leaves 3; 1000 gold less 30 postage less the 100 sent
            // leaves 870.
            assertEquals(3, BagModule.bag(Play.character("Mia4"))[3].count);
            assertEquals(1000 - 30 - 100, Play.character("Mia4").gold);
        }
        bob.close();
    }

    @Test
    public void deletesOneMailThenAll() throws Exception {
        RawClient bob = RawClient.enter("mail5b", "Max5");
        Play.enterGame("mail5a", "Mia5");
        mailFrom(bob, "Mia5", "One", "", 0, -1, 0);
        mailFrom(bob, "Mia5", "Two", "", 0, -1, 0);
        mailFrom(bob, "Mia5", "Three", "", 0, -1, 0);
        openMail();
        Play.key(Play.FIRE); // 查看邮件
        // The inbox is filled, and the three mails were sent in the order One, Two, Three.
        Play.waitShown("Three");
        // DOWN picks the second row, Two, before its 操作 menu.
        Play.keys(new int[] {Play.DOWN, Play.FIRE, Play.DOWN, Play.FIRE}); // row Two: 操作 > 删除
        Play.waitShown("\u4f60\u786e\u8ba4\u5220\u9664\u90ae\u4ef6\u5417\uff1f"); // 你确认删除邮件吗？
        Play.key(Play.FIRE);
        Play.waitShown("\u5220\u9664\u90ae\u4ef6\u6210\u529f\uff01"); // 删除邮件成功！
        Play.key(Play.FIRE);
        Play.waitShown("Three");
        // The two left over rows, One and Three, stay under the heading.
        assertEquals("\u6536\u4ef6\u7bb1\nOne\nThree\n", Play.shown());
        assertEquals(2, box("Mia5").size());
        assertEquals("Three", box("Mia5").get(1).subject);
        Play.keys(new int[] {Play.FIRE, Play.DOWN, Play.DOWN, Play.FIRE}); // 操作 > 删除所有邮件
        Play.waitShown("\u6240\u6709\u7684\u90ae\u4ef6\u5417\uff1f");
        Play.key(Play.FIRE);
        Play.waitShown("\u5220\u9664\u90ae\u4ef6\u6210\u529f\uff01");
        Play.key(Play.FIRE);
        assertEquals("\u6536\u4ef6\u7bb1\n", Play.shown());
        assertEquals(0, box("Mia5").size());
        bob.close();
    }

    /** What the client refuses before sending: nothing reaches the stand-in. */
    @Test
    public void refusesAMailWithoutSubjectOrRecipientToOneselfToGmOrWithABoundItem() throws Exception {
        // No RawClient is needed: every refusal here is made by the client before anything is
        // sent.
        Play.enterGame("mail6a", "Mia6");
        compose();
        send();
        Play.waitShown("\u8bf7\u8f93\u5165\u4fe1\u4ef6\u7684\u6807\u9898"); // 请输入信件的标题
        Play.key(Play.FIRE);
        write("Test", "");
        send();
        Play.waitShown("\u8bf7\u8f93\u6536\u4ef6\u4eba\u7684\u59d3\u540d"); // 请输收件人的姓名
        Play.key(Play.FIRE);
        typeRecipient("Mia6");
        send();
        // Sending to one's own nickname is refused.
        Play.waitShown("\u4e0d\u80fd\u7ed9\u81ea\u5df1\u53d1\u4fe1\u3002"); // 不能给自己发信。
        Play.key(Play.FIRE);
        typeRecipient("gm");
        send();
        Play.waitShown("\u6536\u4ef6\u4eba\u59d3\u540d\u4e0d\u5408\u6cd5"); // 收件人姓名不合法
        Play.key(Play.FIRE);
        Play.keys(new int[] {Play.FIRE, Play.DOWN, Play.DOWN, Play.FIRE}); // 添加附件
        Play.waitShown("\u80cc\u5305");
        // Two DOWN presses reach slot 2, the bound ring, which cannot be attached.
        Play.keys(new int[] {Play.DOWN, Play.DOWN, Play.FIRE}); // 新手戒指 (bound)
        Play.waitShown("\u8be5\u7269\u54c1\u5df2\u7ed1\u5b9a\uff0c\u4e0d\u80fd\u90ae\u5bc4"); // 该物品已绑定，不能邮寄
        assertEquals(0, box("Mia6").size()); // nothing was sent to oneself
    }

    /** What the stand-in refuses, from its state: the client shows each answer. */
    @Test
    public void showsTheRefusalsOfTheServer() throws Exception {
        Play.enterGame("mail7a", "Mia7");
        synchronized (server.World.LOCK) {
            // Three extra characters are made straight in World, none of them online: one in the
            // other camp, one with a full mailbox and one plain recipient.
            server.Account a = new server.Account("mail7c", "pw");
            server.World.accounts.put("mail7c", a);
            server.World.createCharacter(a, 0, "Orc7", 2, 1); // the other camp
            a = new server.Account("mail7d", "pw");
            server.World.accounts.put("mail7d", a);
            server.GameChar full = server.World.createCharacter(a, 0, "Full7", 1, 1);
            // The loop adds exactly MAX_MAILS mails, so the mailbox is full and the next mail is
            // refused.
            for (int i = 0; i < MailModule.MAX_MAILS; i++) {
                MailModule.mailbox(full).add(new MailModule.Mail("x", "x", "", 0, null));
            }
            a = new server.Account("mail7e", "pw");
            server.World.accounts.put("mail7e", a);
            server.World.createCharacter(a, 0, "Zoe7", 1, 1);
        }
        sendTo("Nobody");
        Play.waitShown("\u6536\u4ef6\u4eba\u4e0d\u5b58\u5728\uff01"); // 收件人不存在！
        Play.key(Play.FIRE);
        sendTo("Orc7");
        Play.waitShown("\u4e0d\u5728\u540c\u4e00\u9635\u8425\u4e0d\u80fd\u901a\u4fe1\uff01"); // 不在同一阵营不能通信！
        Play.key(Play.FIRE);
        sendTo("Full7");
        Play.waitShown("\u5bf9\u65b9\u6536\u4ef6\u7bb1\u5df2\u6ee1\uff01"); // 对方收件箱已满！
        Play.key(Play.FIRE);
        synchronized (server.World.LOCK) {
            // Five gold is less than the postage of 10 for a mail without an item.
            Play.character("Mia7").gold = 5;
        }
        sendTo("Zoe7");
        Play.waitShown("\u90ae\u8d39\u4e0d\u8db3\uff01"); // 邮费不足！
        Play.key(Play.FIRE);
        assertEquals(0, box("Zoe7").size());
    }

    // ---- the user's steps ----

    /** HUD main menu (right soft key) > 功能 > NPC > 邮件; waits for the mail data (0x0B000480). */
    private static void openMail() {
        // Postage is zeroed first so that only the mail data from this opening, and not a value
        // left by an earlier test, ends the wait below.
        MailManager.postage = 0;
        // At most five presses close the dialogs that a test before this one left open, as there
        // is no @Before to reset the screen.
        for (int i = 0; i < 5 && Dialogs.top() != null; i++) {
            Play.key(Play.SOFT_RIGHT); // back out of the menus still open
        }
        Play.key(Play.SOFT_RIGHT);
        // Nine DOWN presses select 功能 in the HUD main menu.
        for (int i = 0; i < 9; i++) {
            Play.key(Play.DOWN);
        }
        Play.keys(new int[] {Play.FIRE, Play.DOWN, Play.FIRE}); // 功能 > NPC
        Play.keys(new int[] {Play.DOWN, Play.FIRE}); // 邮件
        long end = System.currentTimeMillis() + 20000;
        // Both conditions are needed: the postage shows the mail data has come, and commandId 2004
        // shows the mail menu is the top dialog.
        while (MailManager.postage == 0 || Dialogs.top() == null || Dialogs.top().commandId != 2004) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the mail menu did not open: " + Play.shown());
            }
            Play.pause(50);
        }
    }

    /** Opens the inbox and the first mail (title shown in the inbox). */
    private static void readFirst(String title) {
        openMail();
        Play.key(Play.FIRE); // 查看邮件
        Play.waitShown(title);
        // 操作 > 查看 opens the selected row, the first one.
        Play.keys(new int[] {Play.FIRE, Play.FIRE}); // 操作 > 查看
        Play.waitShown("\u53d1\u4ef6\u4eba"); // 发件人
    }

    /** Opens the mail menu and an empty draft (撰写邮件). */
    private static void compose() {
        openMail();
        Play.keys(new int[] {Play.DOWN, Play.FIRE});
        // The postage line shows the draft is on screen and the mail data is loaded.
        Play.waitShown("\u90ae\u8d39"); // the draft shows the postage
    }

    /** 操作 > 撰写邮件: fills the subject and content form, 确定; back on the game canvas. */
    private static void write(String subject, String content) {
        Play.keys(new int[] {Play.FIRE, Play.DOWN, Play.FIRE});
        MailManager mm = waitForm();
        mm.subjectField.setString(subject);
        mm.contentField.setString(content);
        // The form's command listener is called directly with an OK command labelled 确定, as if the
        // user chose 确定 on the form.
        mm.commandAction(new Command("\u786e\u5b9a", Command.OK, 1), mm.form);
        waitCanvas();
        // Back on the canvas, the draft shows the new subject after 主题.
        Play.waitShown("\u4e3b\u9898\uff1a" + subject); // 主题
    }

    /** 操作 > 选收件人 > 输入收件人名字: the recipient form, 确定; back on the game canvas. */
    private static void typeRecipient(String name) {
        // 操作 > 选收件人, then FIRE on 输入收件人名字 opens the name form.
        Play.keys(new int[] {Play.FIRE, Play.FIRE});
        Play.waitShown("\u8f93\u5165\u6536\u4ef6\u4eba\u540d\u5b57"); // 输入收件人名字
        Play.key(Play.FIRE);
        MailManager mm = waitForm();
        mm.recipientField.setString(name);
        mm.commandAction(new Command("\u786e\u5b9a", Command.OK, 1), mm.form);
        waitCanvas();
        Play.waitShown("\u6536\u4ef6\u4eba\uff1a" + name);
    }

    /** 操作 > 发送邮件. */
    private static void send() {
        // FIRE opens 操作, and six DOWN presses reach 发送邮件, the seventh item.
        Play.keys(new int[] {Play.FIRE, Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.FIRE});
    }

    /** A new draft to name, subject "Test", sent. */
    private static void sendTo(String name) {
        // The recipient is set before the subject, and write ends on the draft, so send finds the
        // 操作 menu.
        compose();
        typeRecipient(name);
        write("Test", "");
        send();
    }

    /**
     * Waits until the mail form exists and is the display's current screen, so its fields can be
     * set.
     */
    private static MailManager waitForm() {
        MailManager mm = MailManager.getInstance();
        long end = System.currentTimeMillis() + 20000;
        while (mm.form == null || MainCanvas.instance.midlet.display.getCurrent() != mm.form) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the form did not open: " + Play.shown());
            }
            Play.pause(50);
        }
        return mm;
    }

    /** The form has gone and the game canvas is shown again. */
    private static void waitCanvas() {
        long end = System.currentTimeMillis() + 20000;
        // The form is closed only when the display shows the game canvas again.
        while (MainCanvas.instance.midlet.display.getCurrent() != MainCanvas.instance) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game canvas did not come back");
            }
            Play.pause(50);
        }
    }

    // ---- the other side and the stand-in's state ----

    /** The other character sends a mail (slot -1: no item) and the stand-in accepts it. */
    private static void mailFrom(RawClient from, String to, String subject, String content, int money, int slot,
            int count) throws Exception {
        // The packet holds recipient, subject, content, money as an int, the bag slot and count as
        // bytes, and a last 0 byte.
        from.send(0x0B000100, new server.Out().str(to).str(subject).str(content).i(money).b(slot).b(count).b(0)
                .toBytes());
        assertEquals(1, from.waitFor(0x0B000380).readByte());
    }

    private static void waitLog(String text) {
        long end = System.currentTimeMillis() + 20000;
        // Only the newest line of the log is compared; an earlier match that has scrolled up does
        // not count.
        while (!text.equals(MessageLog.lines[MessageLog.lines.length - 1])) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not in the message log: " + text);
            }
            Play.pause(50);
        }
    }

    private static List<MailModule.Mail> box(String nick) {
        synchronized (server.World.LOCK) {
            return MailModule.mailbox(Play.character(nick));
        }
    }
}
