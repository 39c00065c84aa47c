// Stand-in for the game server (the real game server cannot be had here): module 0x09 sub 0 (NPC
// talk) and sub 0xB (tasks).
package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * NPC talk and tasks (NpcMenu.buildPacket / handlePacket, TaskManager.buildResponse / dispatch).
 *
 * Each NPC offers one task: "talk to that other NPC, then come back". A task is finished once the
 * character, holding it, talks to its target NPC; it is handed in to the NPC that gave it, which
 * pays gold, experience and the reward items (into the bag). A character holds at most MAX_TASKS
 * tasks and does each task once.
 *
 * 0x09000000 int npcId -> 0x09000080 int npcId, byte questState (0 offered, 1 accepted, 2 finished,
 *   3 none), int taskId (0 when none). Only NPCs of the character's map answer.
 * 0x09B00000 int npcId, byte 0, int selectedId -> 0x09B00080 the NPC's task (detail below).
 * 0x09B00100 int npcId, byte mapId, int taskId -> 0x09B00180 accepted, or 0x09B00280 byte 0 (the
 *   task list is full).
 * 0x09B00200 int taskId -> 0x09B00580 (the task is dropped).
 * 0x09B00300 (empty) -> 0x09B00380 byte n, n x (int taskId, str name, byte state 1 unfinished /
 *   2 finished, byte 0).
 * 0x09B00400 int taskId, byte 1, int 0 -> 0x09B00480 detail of a held task.
 * 0x09B00600 int npcId, byte mapId, int taskId -> 0x09B00680 handed in, or 0x09B00780 byte 1 (bag
 *   full) / byte 0 (not finished, not held or not this NPC's).
 * Detail: str title, str text, str hint, 2 x (short itemTypeId, byte 0, str name, byte count),
 *   int gold, int exp.
 */
public final class TaskModule implements Module {
    public static final int MAX_TASKS = 1;

    /** A task: who gives it, whom to talk to, and the reward (item types of BagModule.CATALOG). */
    static final class Task {
        final int id;
        final int npc;
        final int target;
        final String name;
        final String text;
        final String hint;
        final int[][] items;
        final int gold;
        final int exp;

        Task(int id, int npc, int target, String name, String text, String hint, int[][] items, int gold, int exp) {
            this.id = id;
            this.npc = npc;
            this.target = target;
            this.name = name;
            this.text = text;
            this.hint = hint;
            this.items = items;
            this.gold = gold;
            this.exp = exp;
        }
    }

    static final Map<Integer, Task> TASKS = new LinkedHashMap<>();

    static {
        add(new Task(1, 101, 102, "村长的口信", "村长托你给商人带个口信。", "和商人谈话后回来找村长。",
                new int[][] {{221, 3}, {201, 1}}, 100, 50));
        add(new Task(2, 102, 101, "商人的账单", "商人请你把账单交给村长。", "和村长谈话后回来找商人。",
                new int[][] {{223, 2}}, 200, 30));
        add(new Task(3, 111, 101, "守卫的问候", "守卫想知道村子是否平安。", "到新手村和村长谈话后回来找守卫。",
                new int[][] {{211, 1}}, 0, 80));
    }

    private static void add(Task t) {
        TASKS.put(t.id, t);
    }

    @Override
    public boolean handle(Session s, int cmd, DataInputStream in) throws IOException {
        if (cmd >>> 24 != 0x09 || ((cmd >>> 20) & 0xF) != 0 && ((cmd >>> 20) & 0xF) != 0xB) {
            return false;
        }
        GameChar c = s.character;
        if (c == null) {
            return true;
        }
        Map<Integer, Integer> held = held(c);
        switch (cmd) {
            case 0x09000000: {
                int npc = in.readInt();
                if (!onMap(c, npc)) {
                    return true;
                }
                // Talking to a task's target NPC finishes it.
                for (Map.Entry<Integer, Integer> e : held.entrySet()) {
                    if (TASKS.get(e.getKey()).target == npc) {
                        e.setValue(2);
                    }
                }
                Task t = taskOf(npc);
                int state = t == null || done(c).contains(t.id) ? 3 : held.containsKey(t.id) ? held.get(t.id) : 0;
                s.send(0x09000080, new Out().i(npc).b(state).i(state == 3 ? 0 : t.id));
                return true;
            }
            case 0x09B00000: {
                Task t = taskOf(in.readInt());
                if (t != null && !done(c).contains(t.id)) {
                    s.send(0x09B00080, detail(t));
                }
                return true;
            }
            case 0x09B00100: {
                int npc = in.readInt();
                in.readByte();
                Task t = TASKS.get(in.readInt());
                if (t == null || t.npc != npc || held.containsKey(t.id) || done(c).contains(t.id)) {
                    return true; // nothing to accept
                }
                if (held.size() >= MAX_TASKS) {
                    s.send(0x09B00280, new Out().b(0));
                    return true;
                }
                held.put(t.id, 1);
                s.send(0x09B00180, new Out());
                return true;
            }
            case 0x09B00200:
                held.remove(in.readInt());
                s.send(0x09B00580, new Out());
                return true;
            case 0x09B00300: {
                Out o = new Out().b(held.size());
                for (Map.Entry<Integer, Integer> e : held.entrySet()) {
                    o.i(e.getKey()).str(TASKS.get(e.getKey()).name).b(e.getValue()).b(0);
                }
                s.send(0x09B00380, o);
                return true;
            }
            case 0x09B00400: {
                int id = in.readInt();
                if (held.containsKey(id)) {
                    s.send(0x09B00480, detail(TASKS.get(id)));
                }
                return true;
            }
            case 0x09B00600: {
                int npc = in.readInt();
                in.readByte();
                int id = in.readInt();
                Task t = TASKS.get(id);
                Integer state = held.get(id);
                if (t == null || t.npc != npc || state == null || state != 2) {
                    s.send(0x09B00780, new Out().b(0));
                    return true;
                }
                // The reward items go into the bag; all or none.
                BagModule.Item[] before = BagModule.bag(c).clone();
                for (int[] item : t.items) {
                    if (!BagModule.give(c, BagModule.Item.of(item[0], item[1]))) {
                        System.arraycopy(before, 0, BagModule.bag(c), 0, before.length);
                        s.send(0x09B00780, new Out().b(1));
                        return true;
                    }
                }
                held.remove(id);
                done(c).add(id);
                c.gold += t.gold;
                c.exp += t.exp;
                s.send(0x09B00680, new Out());
                BagModule.sendBag(c);
                return true;
            }
            default:
                return true;
        }
    }

    /** The character's held tasks in the order accepted: task id -> 1 unfinished, 2 finished. */
    public static Map<Integer, Integer> held(GameChar c) {
        return c.state("tasks", LinkedHashMap::new);
    }

    /** The ids of the tasks the character has handed in. */
    public static List<Integer> done(GameChar c) {
        return c.state("tasksDone", ArrayList::new);
    }

    static Task taskOf(int npc) {
        for (Task t : TASKS.values()) {
            if (t.npc == npc) {
                return t;
            }
        }
        return null;
    }

    private static boolean onMap(GameChar c, int npc) {
        for (GameMap.Spawn e : GameMap.get(c.mapId).spawns) {
            if (e.category == 3 && e.id == npc) {
                return true;
            }
        }
        return false;
    }

    private static Out detail(Task t) {
        Out o = new Out().str(t.name).str(t.text).str(t.hint);
        for (int i = 0; i < 2; i++) {
            if (i < t.items.length) {
                o.sh(t.items[i][0]).b(0).str(BagModule.CATALOG.get(t.items[i][0]).name).b(t.items[i][1]);
            } else {
                o.sh(0).b(0).str("").b(0);
            }
        }
        return o.i(t.gold).i(t.exp);
    }
}
