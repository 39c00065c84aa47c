// Stand-in for the game server (the real game server cannot be had here): module 0x06, the team.
package server;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Module 0x06 (ActorList.buildRequest / handleResponse through FriendManager). A team is a leader
 * and up to MAX - 1 others, all online: a character that goes offline, goes back to the character
 * list or leaves is dropped from it, and a team left with one character ends.
 *
 * 0x06000200 byte 1, byte mode, int id (mode 0) | str name (mode 1): invite. Refused with
 *   0x06000280 byte 0, str text to the inviter; else the invitee gets 0x06000280 byte 1,
 *   int inviterId, str inviterName (one pending invitation per character, the last one counts).
 * 0x06000300 byte action, int id: 2 accept / 3 decline the invitation of id, 4 leave, 5 the leader
 *   removes id. -> 0x06000380 str text to the sender; 0x06000180 to every member concerned.
 * 0x06000180 byte role (0 none, 1 leader, 2 member), byte n, n x (int id, str name, byte level,
 *   int hp, int maxHp, int mp, int maxMp), every member with the leader first. Sent also to a
 *   client whenever it has loaded a map (0x20000200, which MapModule then answers as well).
 */
public final class TeamModule implements Module {
    /** Team size, the leader included (the client invites while it lists fewer than 3 others). */
    public static final int MAX = 4;

    /** A team: members.get(0) is the leader. */
    public static final class Team {
        public final List<GameChar> members = new ArrayList<>();
    }

    @Override
    public boolean handle(Session s, int cmd, DataInputStream in) throws IOException {
        GameChar c = s.character;
        switch (cmd) {
            case 0x20000200:
                if (c != null) {
                    sendList(c);
                }
                return false;
            case 0x06000200:
                if (c != null) {
                    in.readByte();
                    GameChar t = in.readByte() == 0 ? World.characterById(in.readInt()) : World.characters.get(in.readUTF());
                    String refusal = invite(c, t);
                    if (refusal != null) {
                        s.send(0x06000280, new Out().b(0).str(refusal));
                    }
                }
                return true;
            case 0x06000300:
                if (c != null) {
                    answer(s, c, in.readByte(), in.readInt());
                }
                return true;
            default:
                return cmd >>> 24 == 0x06;
        }
    }

    @Override
    public void characterLeaves(GameChar c, boolean offline) {
        leave(c, c.name + (offline ? "下线了" : "离开了队伍"));
    }

    public static Team teamOf(GameChar c) {
        return (Team) c.data.get("team");
    }

    /** Checks an invitation; null when it was sent to t. */
    private static String invite(GameChar c, GameChar t) {
        Team team = teamOf(c);
        if (t == null || World.sessionOf(t) == null) {
            return "对方不在线!";
        }
        if (t == c) {
            return "不能邀请自己!";
        }
        if (team != null && team.members.get(0) != c) {
            return "你不是队长不能邀请！";
        }
        if (team != null && team.members.size() >= MAX) {
            return "队伍人数已满!";
        }
        if (teamOf(t) != null) {
            return t.name + "已在队伍中!";
        }
        t.data.put("teamInvite", c.id);
        World.sessionOf(t).send(0x06000280, new Out().b(1).i(c.id).str(c.name));
        return null;
    }

    private static void answer(Session s, GameChar c, int action, int id) {
        GameChar other = World.characterById(id);
        switch (action) {
            case 2:
            case 3: {
                Object invited = c.data.remove("teamInvite");
                if (other == null || invited == null || (Integer) invited != id || World.sessionOf(other) == null) {
                    s.send(0x06000380, new Out().str("邀请已失效!"));
                    return;
                }
                if (action == 3) {
                    World.sessionOf(other).send(0x06000280, new Out().b(0).str(c.name + "拒绝了你的邀请"));
                    s.send(0x06000380, new Out().str("你拒绝了" + other.name + "的邀请"));
                    return;
                }
                Team team = teamOf(other);
                String refusal = teamOf(c) != null ? "你已在队伍中!"
                        : team != null && team.members.get(0) != other ? other.name + "已不是队长!"
                        : team != null && team.members.size() >= MAX ? "队伍人数已满!" : null;
                if (refusal != null) {
                    s.send(0x06000380, new Out().str(refusal));
                    return;
                }
                if (team == null) {
                    team = new Team();
                    team.members.add(other);
                    other.data.put("team", team);
                }
                team.members.add(c);
                c.data.put("team", team);
                sendLists(team);
                s.send(0x06000380, new Out().str("你加入了" + team.members.get(0).name + "的队伍"));
                tell(team, c, c.name + "加入了队伍");
                return;
            }
            case 4:
                if (teamOf(c) == null) {
                    s.send(0x06000380, new Out().str("你还没有队伍!"));
                } else {
                    leave(c, c.name + "离开了队伍");
                    s.send(0x06000380, new Out().str("你离开了队伍"));
                }
                return;
            case 5: {
                Team team = teamOf(c);
                if (team == null || team.members.get(0) != c) {
                    s.send(0x06000380, new Out().str("你不是队长!"));
                } else if (other == null || other == c || !team.members.contains(other)) {
                    s.send(0x06000380, new Out().str("队伍中没有这个人!"));
                } else {
                    leave(other, other.name + "被请出了队伍");
                    World.sendTo(other, 0x06000280, new Out().b(0).str("你被请出了队伍").toBytes());
                    s.send(0x06000380, new Out().str(other.name + "被请出了队伍"));
                }
                return;
            }
            default:
                return;
        }
    }

    /** c leaves its team (if any): it gets the empty list, the others the text and the new list. */
    static void leave(GameChar c, String text) {
        Team team = teamOf(c);
        c.data.remove("team");
        c.data.remove("teamInvite");
        if (team == null) {
            return;
        }
        team.members.remove(c);
        sendList(c);
        tell(team, null, team.members.size() > 1 ? text : text + "，队伍解散了");
        if (team.members.size() == 1) {
            team.members.get(0).data.remove("team");
        }
        sendLists(team);
    }

    private static void tell(Team team, GameChar except, String text) {
        for (GameChar m : team.members) {
            if (m != except) {
                World.sendTo(m, 0x06000280, new Out().b(0).str(text).toBytes());
            }
        }
    }

    private static void sendLists(Team team) {
        for (GameChar m : team.members) {
            sendList(m);
        }
    }

    /** 0x06000180 as c sees its team, to c's client if it is online. */
    static void sendList(GameChar c) {
        Team team = teamOf(c);
        if (team == null) {
            World.sendTo(c, 0x06000180, new Out().b(0).b(0).toBytes());
            return;
        }
        Out o = new Out().b(team.members.get(0) == c ? 1 : 2).b(team.members.size());
        for (GameChar m : team.members) {
            o.i(m.id).str(m.name).b(m.level).i(m.hp).i(m.maxHp).i(m.mp).i(m.maxMp);
        }
        World.sendTo(c, 0x06000180, o.toBytes());
    }
}
