// Stand-in for the game server (the real game server cannot be had here): module 0x40, marriage.
package server;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Module 0x40 (RelationshipHandler; the requests come from the NPC menu's 婚姻 items, empty
 * bodies). The answers are worked out from the team, the friend lists, levels, gold and who is
 * married to whom (GameChar data "spouse": the partner's id). Characters have no sex here, and no
 * application letters or divorce papers are kept, so codes 5, 11, 12 (marry) and 1 (forced
 * divorce) are never sent.
 *
 * 0x40000100 marry the other member of the requester's team -> 0x40000180 byte code, first that
 *   applies: 0 married already, 2 not in a team, 1 the team is not two, 9 not the leader, 3 partner
 *   offline, 4 partner not on the map, 6 own level < LEVEL, 7 partner's level < LEVEL, 8 partner
 *   married, 10 gold < FEE, 13 partner not in the requester's friends, 14 requester not in the
 *   partner's friends, 15 married (FEE taken). On 15 the partner gets 0x40000180 15 as well, and
 *   everyone on the map gets 0x40000480 int requesterId, int partnerId (wedding effect, couple
 *   mark).
 * 0x40000200 divorce -> 0x40000280 byte code: 0 not married, 2 not in a team, 1 the team is not
 *   two, 5 the team partner is not the spouse, 3 spouse offline, 4 spouse not on the map,
 *   6 divorced (both get 6).
 * 0x40000300 forced divorce -> 0x40000380 byte code: 0 not married, 2 divorced (both get 2, the
 *   spouse when online).
 */
public final class MarriageModule implements Module {
    /** Level both need to marry (new characters are level 1 and nothing raises it). */
    public static int LEVEL = 1;
    /** Gold the requester pays to marry. */
    public static int FEE = 100;

    @Override
    public boolean handle(Session s, int cmd, DataInputStream in) throws IOException {
        if (cmd >>> 24 != 0x40) {
            return false;
        }
        GameChar c = s.character;
        if (c == null) {
            return true;
        }
        TeamModule.Team team = TeamModule.teamOf(c);
        GameChar p = team == null || team.members.size() != 2 ? null
                : team.members.get(team.members.get(0) == c ? 1 : 0);
        Session ps = p == null ? null : World.sessionOf(p);
        GameChar spouse = spouse(c);
        switch (cmd) {
            case 0x40000100: {
                int code = spouse != null ? 0 : team == null ? 2 : p == null ? 1 : team.members.get(0) != c ? 9
                        : ps == null ? 3 : p.mapId != c.mapId ? 4 : c.level < LEVEL ? 6 : p.level < LEVEL ? 7
                        : spouse(p) != null ? 8 : c.gold < FEE ? 10 : !FriendModule.friends(c).contains(p.id) ? 13
                        : !FriendModule.friends(p).contains(c.id) ? 14 : 15;
                s.send(0x40000180, new Out().b(code));
                if (code == 15) {
                    c.gold -= FEE;
                    c.data.put("spouse", p.id);
                    p.data.put("spouse", c.id);
                    ps.send(0x40000180, new Out().b(code));
                    byte[] mark = new Out().i(c.id).i(p.id).toBytes();
                    for (Session o : World.onMap(c.mapId)) {
                        o.send(0x40000480, mark);
                    }
                }
                return true;
            }
            case 0x40000200: {
                int code = spouse == null ? 0 : team == null ? 2 : p == null ? 1 : p != spouse ? 5
                        : ps == null ? 3 : p.mapId != c.mapId ? 4 : 6;
                s.send(0x40000280, new Out().b(code));
                if (code == 6) {
                    c.data.remove("spouse");
                    p.data.remove("spouse");
                    ps.send(0x40000280, new Out().b(code));
                }
                return true;
            }
            case 0x40000300: {
                s.send(0x40000380, new Out().b(spouse == null ? 0 : 2));
                if (spouse != null) {
                    c.data.remove("spouse");
                    spouse.data.remove("spouse");
                    World.sendTo(spouse, 0x40000380, new Out().b(2).toBytes());
                }
                return true;
            }
            default:
                return true;
        }
    }

    /** The character's spouse, or null. */
    public static GameChar spouse(GameChar c) {
        Object id = c.data.get("spouse");
        return id == null ? null : World.characterById((Integer) id);
    }
}
