// Stand-in for the game server (the real game server cannot be had here): module 0x08, the
// character's attributes and free attribute points.
package server;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Module 0x08 (AttributePanel.buildPacket / handlePacket).
 *
 * 0x08000100 (empty) -> 0x08000180: str nick, byte race (Config.raceNames index: the character
 *   type row, (race - 1) * 4 + profession - 1), byte level, int hp, int maxHp, short atkMin,
 *   short atkMax, int mp, int maxMp, short defence, short magic, short hit, short evade,
 *   short crit (tenths of a percent), int exp, int maxExp, int windRes, int fireRes,
 *   int thunderRes, 6 x short (体力, 力量, 智慧, 敏捷, 幸运, free points), int gold, int coins
 *   (not shown), int reputation, int honourKills, str spouse.
 * 0x08000200: 5 x byte delta (same order), short remaining free points. Accepted when every
 *   delta is >= 0, they add up to at most the free points and remaining = free - sum; then
 *   -> 0x08000280: int hp, int maxHp, short atkMin, short atkMax, int mp, int maxMp,
 *   short defence, short magic, short hit, short evade, short crit. A refused spend gets no
 *   answer (the client would take any 0x08000280 as accepted).
 *
 * Per character (GameChar.data "attr"): the five stats (5 each at the start) and 5 free points.
 * maxHp = 50 + 10 * 体力, maxMp = 25 + 5 * 智慧 (100 / 50 at the start, as GameChar has them).
 */
public final class AttributeModule implements Module {

    @Override
    public boolean handle(Session s, int cmd, DataInputStream in) throws IOException {
        GameChar c = s.character;
        switch (cmd) {
            case 0x08000100:
                if (c != null) {
                    s.send(0x08000180, all(c));
                }
                return true;
            case 0x08000200: {
                if (c == null) {
                    return true;
                }
                int[] st = stats(c);
                int[] delta = new int[5];
                int sum = 0;
                boolean ok = true;
                for (int i = 0; i < 5; i++) {
                    delta[i] = in.readByte();
                    ok &= delta[i] >= 0;
                    sum += delta[i];
                }
                int remaining = in.readShort();
                if (!ok || sum > st[5] || remaining != st[5] - sum) {
                    return true;
                }
                for (int i = 0; i < 5; i++) {
                    st[i] += delta[i];
                }
                st[5] = remaining;
                derive(c);
                s.send(0x08000280, combat(c, new Out()));
                return true;
            }
            default:
                return false;
        }
    }

    /** 体力, 力量, 智慧, 敏捷, 幸运, free points. */
    public static int[] stats(GameChar c) {
        return c.state("attr", () -> new int[] {5, 5, 5, 5, 5, 5});
    }

    /** Max HP and MP follow 体力 and 智慧; HP and MP rise with them. */
    private static void derive(GameChar c) {
        int[] st = stats(c);
        int maxHp = 50 + 10 * st[0];
        int maxMp = 25 + 5 * st[2];
        c.hp += maxHp - c.maxHp;
        c.mp += maxMp - c.maxMp;
        c.maxHp = maxHp;
        c.maxMp = maxMp;
    }

    /** hp .. crit, as both 0x08000180 and 0x08000280 have them. */
    private static Out combat(GameChar c, Out o) {
        int[] st = stats(c);
        o.i(c.hp).i(c.maxHp).sh(2 * st[1]).sh(2 * st[1] + 5).i(c.mp).i(c.maxMp);
        return o.sh(2 * st[0]).sh(3 * st[2]).sh(80 + st[3]).sh(2 * st[3]).sh(10 * st[4]);
    }

    private static byte[] all(GameChar c) {
        int[] st = stats(c);
        Out o = combat(c, new Out().str(c.name).b((c.race - 1) * 4 + c.profession - 1).b(c.level));
        o.i(c.exp).i(c.maxExp).i(0).i(0).i(0);
        for (int v : st) {
            o.sh(v);
        }
        GameChar spouse = MarriageModule.spouse(c);
        return o.i(c.gold).i(ShopModule.balance(c.account)).i(0).i(0).str(spouse == null ? "" : spouse.name).toBytes();
    }
}
