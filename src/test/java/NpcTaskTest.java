import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

import server.TaskModule;

/**
 * NPC services and tasks as a user runs them: the left soft key on a selected NPC talks to it
 * (0x09000000) and opens its service menu (NpcMenu); the main menu's 任务 lists the tasks.
 * Stand-in (TaskModule): 村长 (101) offers 村长的口信 (task 1), finished by talking to 商人 (102),
 * who offers 商人的账单 (task 2); a character holds one task at a time.
 */
@RunWith(InEmulator.class)
public class NpcTaskTest {
    private static final String CHIEF_TASK = "\u6751\u957f\u7684\u53e3\u4fe1"; // 村长的口信
    /** 你们得两个人组队才能申请结婚! (the stand-in's answer to a lone 结婚), as wrapped in the box. */
    private static final String MARRIAGE_REFUSED = "\u4e24\u4e2a\u4eba\u7ec4\u961f"; // 两个人组队

    @Test
    public void talkingToAnNpcShowsItsServicesAndEachOpens() {
        Play.enterGame("npct1", "npct1");
        talkTo(101);
        assertEquals(101, Bag.targetId);
        assertEquals(0, Bag.getInstance().getQuestState());
        assertEquals(1, Bag.taskId);
        Play.key(Play.FIRE); // 拍卖行
        Play.waitMenu(14002);
        Play.key(Play.SOFT_RIGHT);
        talkTo(101);
        Play.keys(new int[] {Play.DOWN, Play.FIRE}); // 邮件
        Play.waitMenu(2004);
        Play.key(Play.SOFT_RIGHT);
        talkTo(101);
        Play.keys(new int[] {Play.DOWN, Play.DOWN, Play.FIRE}); // 任务
        Play.waitShown(CHIEF_TASK);
        Play.key(Play.SOFT_RIGHT); // 拒绝
        talkTo(101);
        Play.keys(new int[] {Play.DOWN, Play.DOWN, Play.DOWN, Play.FIRE, Play.FIRE}); // 婚姻 > 结婚
        Play.waitShown(MARRIAGE_REFUSED);
    }

    @Test
    public void theMainMenuOpensTheNpcMenuWithoutATask() {
        Play.enterGame("npct2", "npct2");
        Play.key(Play.SOFT_RIGHT);
        Play.keys(new int[] {Play.UP, Play.UP, Play.FIRE, Play.DOWN, Play.FIRE}); // 功能 > NPC
        Play.waitMenu(21000);
        Play.keys(new int[] {Play.DOWN, Play.DOWN, Play.FIRE}); // 任务 is skipped: 婚姻
        Play.key(Play.FIRE);
        Play.waitShown(MARRIAGE_REFUSED);
    }

    @Test
    public void acceptsTheNpcTask() {
        Play.enterGame("npct3", "npct3");
        acceptChiefTask();
        assertEquals(1, Bag.getInstance().getQuestState());
        synchronized (server.World.LOCK) {
            assertEquals(Integer.valueOf(1), TaskModule.held(Play.character("npct3")).get(Integer.valueOf(1)));
        }
        talkTo(101); // the running task shows without 接受
        Play.keys(new int[] {Play.DOWN, Play.DOWN, Play.FIRE});
        Play.waitShown(CHIEF_TASK);
        assertEquals(1, Bag.getInstance().getQuestState());
    }

    @Test
    public void listsAndViewsATaskAndItsRewardItem() {
        Play.enterGame("npct4", "npct4");
        acceptChiefTask();
        openTaskList();
        Play.waitShown(CHIEF_TASK + "(\u672a\u5b8c\u6210)"); // (未完成)
        Play.keys(new int[] {Play.SOFT_LEFT, Play.FIRE}); // 操作 > 查看
        Play.waitShown("\u548c\u5546\u4eba\u8c08\u8bdd\u540e\u56de\u6765\u627e\u6751\u957f\u3002"); // 和商人谈话后回来找村长。
        assertTrue(Play.shown(), Play.shown().indexOf("\u5c0f\u7ea2\u836f * 3") >= 0); // 小红药 * 3
        Play.keys(new int[] {Play.SOFT_LEFT, Play.FIRE}); // 操作 > 查看 the first reward
        Play.waitShown("\u63d0\u793a\n\u5c0f\u7ea2\u836f\n"); // the info box: 提示, 小红药
    }

    @Test
    public void completesAFinishedTaskAtTheNpc() {
        Play.enterGame("npct5", "npct5");
        acceptChiefTask();
        talkTo(102); // finishes the chief's task
        Play.key(Play.SOFT_RIGHT);
        talkTo(101);
        assertEquals(2, Bag.getInstance().getQuestState());
        Play.keys(new int[] {Play.DOWN, Play.DOWN, Play.FIRE});
        Play.waitShown(CHIEF_TASK);
        Play.key(Play.SOFT_LEFT); // 完成
        waitQuest(Bag.QUEST_NONE);
        assertEquals(Bag.QUEST_NONE, Bag.getInstance().getQuestState());
        synchronized (server.World.LOCK) {
            server.GameChar c = Play.character("npct5");
            assertTrue(TaskModule.held(c).isEmpty());
            assertTrue(TaskModule.done(c).contains(Integer.valueOf(1)));
        }
    }

    @Test
    public void abandonsATaskAfterTheConfirm() {
        Play.enterGame("npct6", "npct6");
        acceptChiefTask();
        openTaskList();
        Play.keys(new int[] {Play.SOFT_LEFT, Play.DOWN, Play.FIRE}); // 操作 > 放弃
        Play.waitShown("\u4f60\u786e\u5b9a\u653e\u5f03\u4efb\u52a1\u5417\uff1f"); // 你确定放弃任务吗？
        Play.key(Play.SOFT_RIGHT); // 返回 keeps it
        Play.waitShown(CHIEF_TASK);
        Play.keys(new int[] {Play.SOFT_LEFT, Play.DOWN, Play.FIRE});
        Play.waitShown("\u4f60\u786e\u5b9a\u653e\u5f03\u4efb\u52a1\u5417\uff1f");
        Play.key(Play.SOFT_LEFT); // 确定
        Play.waitShown("\u653e\u5f03\u4efb\u52a1\u6210\u529f\u3002"); // 放弃任务成功。
        synchronized (server.World.LOCK) {
            assertTrue(TaskModule.held(Play.character("npct6")).isEmpty());
        }
    }

    @Test
    public void refusesATaskBeyondTheFullListAndAnUnfinishedHandIn() {
        Play.enterGame("npct7", "npct7");
        acceptChiefTask();
        talkTo(101);
        // The client is told the task is handed in only when finished; claim it anyway.
        Bag.getInstance().setQuest(101, 2, 1);
        Play.keys(new int[] {Play.DOWN, Play.DOWN, Play.FIRE});
        Play.waitShown(CHIEF_TASK);
        Play.key(Play.SOFT_LEFT); // 完成
        Play.waitShown("\u65e0\u6cd5\u5b8c\u6210\u4efb\u52a1\uff0c\u539f\u56e0\u672a\u77e5"); // 无法完成任务，原因未知
        Play.keys(new int[] {Play.FIRE, Play.SOFT_RIGHT});
        talkTo(102);
        assertEquals(0, Bag.getInstance().getQuestState());
        Play.keys(new int[] {Play.DOWN, Play.DOWN, Play.FIRE});
        Play.waitShown("\u5546\u4eba\u7684\u8d26\u5355"); // 商人的账单
        Play.key(Play.SOFT_LEFT); // 接受
        Play.waitShown("\u63a5\u53d7\u5931\u8d25\uff0c\u4efb\u52a1\u5df2\u6ee1"); // 接受失败，任务已满
        synchronized (server.World.LOCK) {
            assertFalse(TaskModule.held(Play.character("npct7")).containsKey(Integer.valueOf(2)));
        }
    }

    /** Selects the NPC (as the target key does) and talks to it with the left soft key. */
    private static void talkTo(int npcId) {
        long end = System.currentTimeMillis() + 20000;
        while (EntityManager.findById(npcId) == null || Dialogs.top() != null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("NPC " + npcId + " not free to talk to; shown: " + Play.shown());
            }
            Play.pause(50);
        }
        EntityManager.select(EntityManager.findById(npcId));
        Play.key(Play.SOFT_LEFT);
        Play.waitMenu(21000);
        assertEquals(npcId, Bag.targetId);
    }

    /** 村长 > 任务 > 接受. */
    private static void acceptChiefTask() {
        talkTo(101);
        Play.keys(new int[] {Play.DOWN, Play.DOWN, Play.FIRE});
        Play.waitShown(CHIEF_TASK);
        Play.key(Play.SOFT_LEFT);
        waitQuest(1);
    }

    /** The NPC's answer has come: the quest state is set and the task box has closed. */
    private static void waitQuest(int state) {
        long end = System.currentTimeMillis() + 20000;
        while (Bag.getInstance().getQuestState() != state || Dialogs.top() != null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("quest state " + state + " not reached; shown: " + Play.shown());
            }
            Play.pause(50);
        }
    }

    /** Main menu > 任务 (item 5). */
    private static void openTaskList() {
        Play.key(Play.SOFT_RIGHT);
        Play.keys(new int[] {Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.DOWN, Play.FIRE});
        Play.waitShown("\u4efb\u52a1\u5217\u8868"); // 任务列表
    }
}
