// Stand-in for the game server (the real game server cannot be had here): module 0x10, the duel
// (切磋) between two players.
package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Module 0x10 (DuelController.buildMessage / handleMessage).
 *
 * 0x10000100 int targetId: A challenges B. Refused with 0x10000280 str text to A (B offline or not
 *   on A's map, A or B duelling or B already challenged); else B gets 0x10000180 int A.id.
 * 0x10000200 byte answer (1 accept, 2 decline) from B: accept -> 0x10000380 int A.id, int B.id to
 *   both; decline -> 0x10000280 str text to A.
 * A duel ends after DURATION ms, or when one of the two leaves the map, goes offline, goes back
 *   to the character list or enters another character: 0x10000480 str text to both (to the one
 *   still there).
 */
public final class DuelModule implements Module {
    /** How long a duel lasts, in ms (there is no fight here to end it). */
    public static long DURATION = 30000;
    private static final Timer TIMER = new Timer("stand-in-duel", true);

    @Override
    public boolean handle(Session s, int cmd, DataInputStream in) throws IOException {
        GameChar c = s.character;
        switch (cmd) {
            case 0x20000100:
            case 0x02000C00:
                if (c != null) {
                    characterLeaves(c, false);
                }
                return false;
            case 0x10000100: {
                if (c == null) {
                    return true;
                }
                GameChar t = World.characterById(in.readInt());
                Session ts = t == null ? null : World.sessionOf(t);
                String refusal = ts == null || t == c ? "对方不在线!"
                        : !ts.inMap || t.mapId != c.mapId ? "对方不在附近!"
                        : c.data.containsKey("duelWith") ? "你正在切磋中!"
                        : t.data.containsKey("duelWith") || t.data.containsKey("duelFrom") ? t.name + "正忙!" : null;
                if (refusal != null) {
                    s.send(0x10000280, new Out().str(refusal));
                    return true;
                }
                t.data.put("duelFrom", c.id);
                ts.send(0x10000180, new Out().i(c.id));
                return true;
            }
            case 0x10000200: {
                if (c == null) {
                    return true;
                }
                int answer = in.readByte();
                Object from = c.data.remove("duelFrom");
                GameChar a = from == null ? null : World.characterById((Integer) from);
                Session as = a == null ? null : World.sessionOf(a);
                if (as == null) {
                    return true;
                }
                if (answer != 1 || a.data.containsKey("duelWith")) {
                    as.send(0x10000280, new Out().str(c.name + "拒绝了你的切磋邀请"));
                    return true;
                }
                a.data.put("duelWith", c.id);
                c.data.put("duelWith", a.id);
                byte[] start = new Out().i(a.id).i(c.id).toBytes();
                as.send(0x10000380, start);
                s.send(0x10000380, start);
                final GameChar first = a;
                final GameChar second = c;
                TIMER.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        synchronized (World.LOCK) {
                            if (Integer.valueOf(second.id).equals(first.data.get("duelWith"))) {
                                end(first, "切磋结束");
                            }
                        }
                    }
                }, DURATION);
                return true;
            }
            default:
                return cmd >>> 24 == 0x10;
        }
    }

    /** The duel ends (so too on a map change or a revive); offline, a challenge to c is dropped too. */
    @Override
    public void characterLeaves(GameChar c, boolean offline) {
        end(c, c.name + "离开了，切磋结束");
        if (offline) {
            c.data.remove("duelFrom");
        }
    }

    /** Ends c's duel (if any): both get 0x10000480 with the text. */
    static void end(GameChar c, String text) {
        Object with = c.data.remove("duelWith");
        if (with == null) {
            return;
        }
        GameChar o = World.characterById((Integer) with);
        byte[] end = new Out().str(text).toBytes();
        World.sendTo(c, 0x10000480, end);
        if (o != null) {
            o.data.remove("duelWith");
            World.sendTo(o, 0x10000480, end);
        }
    }
}
