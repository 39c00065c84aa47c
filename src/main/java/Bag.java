/**
 * Context of the NPC the player talks to: the NPC id, the task it offers and the player's quest
 * state with it (filled by the NPC talk reply 0x09000080), and the item id that the item-info
 * request 0x04000C00 asks about.
 */
public final class Bag {
    // Quest states sent in 0x09000080: 0 a task can be accepted, 1 accepted and not finished,
    // 2 finished and can be handed in, 3 no task.
    public static final int QUEST_NONE = 3;

    /** The NPC id, set when the left soft key talks to an NPC. */
    public static int targetId;
    /** The task the NPC offers or takes back. */
    public static int taskId;
    /** The item id that 0x04000C00 sends. */
    public static int infoItemId;

    private static Bag instance;

    private int questState = QUEST_NONE;

    private Bag() {
    }

    public static Bag getInstance() {
        if (instance == null) {
            instance = new Bag();
        }
        return instance;
    }

    public static void release() {
        instance = null;
    }

    /** Forgets the quest state; the NPC and task ids stay for the requests that read them. */
    public final void reset() {
        questState = QUEST_NONE;
    }

    public final int getTargetId() {
        return targetId;
    }

    public final int getQuestState() {
        return questState;
    }

    /** Sets the NPC talk state from 0x09000080. */
    public final void setQuest(int npcId, int state, int task) {
        targetId = npcId;
        questState = state;
        taskId = task;
    }

    /** The accept request succeeded (0x09B00180): the task is now running. */
    public final void onTaskAccepted() {
        questState = 1;
    }

    /** The complete request succeeded (0x09B00680): the NPC has no task left to hand in. */
    public final void onTaskCompleted() {
        questState = QUEST_NONE;
    }
}
