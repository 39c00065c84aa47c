// Stand-in for the game server (the real game server cannot be had here): module 0x07, the skill
// tree and free skill points.
package server;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Module 0x07 (ShortcutMenu.buildMessage / handleMessage).
 *
 * 0x07000100 (empty) -> 0x07000180: 14 x (byte level, byte requiredPoints (of the prerequisite),
 *   byte prereqIndex (1-based node, 0 none), byte requiredLevel (player level), byte maxLevel),
 *   long freePoints, byte flags (4 | 2 | 1: the three option slots 拾取 / 打坐 / 回城 may be bound).
 * 0x07000200: 14 x byte level (node order), byte free points left -> 0x07000280 byte 1 (stored)
 *   or 0 (refused: a level lowered or above its maximum, more points spent than free, the free
 *   points not matching, a learnt node whose prerequisite has too few points or whose required
 *   player level is not reached).
 *
 * Node i is skill i + 1 of the class; the client places it (SkillScreen.gridIndices), so each
 * prerequisite sits directly left, right or above its node there. Per character (GameChar.data
 * "skills"): 14 levels (0 at the start) and 3 free points.
 */
public final class SkillModule implements Module {
    /** Prerequisite (1-based, 0 = root) of nodes 1..14, per class 1..4. */
    static final int[][] PREREQ = {
        {13, 1, 2, 1, 4, 5, 3, 3, 10, 12, 7, 8, 0, 13},
        {11, 1, 2, 3, 0, 12, 6, 7, 8, 8, 0, 1, 12, 13},
        {0, 1, 14, 5, 13, 4, 1, 9, 10, 7, 9, 0, 12, 2},
        {14, 1, 14, 2, 4, 0, 1, 7, 8, 9, 10, 7, 12, 0},
    };
    static final int MAX_LEVEL = 5;
    /** Points the prerequisite needs before a node opens. */
    static final int REQUIRED_POINTS = 1;
    static final int FLAGS = 4 | 2 | 1;

    @Override
    public boolean handle(Session s, int cmd, DataInputStream in) throws IOException {
        GameChar c = s.character;
        switch (cmd) {
            case 0x07000100:
                if (c != null) {
                    int[] lv = levels(c);
                    int[] pre = prereq(c);
                    Out o = new Out();
                    for (int i = 0; i < 14; i++) {
                        o.b(lv[i]).b(pre[i] == 0 ? 0 : REQUIRED_POINTS).b(pre[i]).b(requiredLevel(pre, i)).b(MAX_LEVEL);
                    }
                    s.send(0x07000180, o.lg(lv[14]).b(FLAGS));
                }
                return true;
            case 0x07000200: {
                if (c == null) {
                    return true;
                }
                int[] lv = levels(c);
                int[] pre = prereq(c);
                int[] want = new int[14];
                int spent = 0;
                boolean ok = true;
                for (int i = 0; i < 14; i++) {
                    want[i] = in.readByte();
                    ok &= want[i] >= lv[i] && want[i] <= MAX_LEVEL;
                    spent += want[i] - lv[i];
                }
                int free = in.readByte();
                ok &= spent <= lv[14] && free == lv[14] - spent;
                for (int i = 0; ok && i < 14; i++) {
                    if (want[i] > 0) {
                        ok = c.level >= requiredLevel(pre, i)
                                && (pre[i] == 0 || want[pre[i] - 1] >= REQUIRED_POINTS);
                    }
                }
                if (ok) {
                    System.arraycopy(want, 0, lv, 0, 14);
                    lv[14] = free;
                }
                s.send(0x07000280, new Out().b(ok ? 1 : 0));
                return true;
            }
            default:
                return false;
        }
    }

    private static int[] prereq(GameChar c) {
        return PREREQ[Math.max(1, Math.min(4, c.classId())) - 1];
    }

    /** Levels 1..14 of the nodes, then the free points ([14]). */
    public static int[] levels(GameChar c) {
        return c.state("skills", () -> {
            int[] lv = new int[15];
            lv[14] = 3;
            return lv;
        });
    }

    /** Player level a node needs: 1 for roots and the first two steps, then 5 more a step. */
    private static int requiredLevel(int[] pre, int node) {
        int depth = 0;
        for (int i = node; pre[i] != 0; i = pre[i] - 1) {
            depth++;
        }
        return depth <= 2 ? 1 : 5 * (depth - 2);
    }
}
