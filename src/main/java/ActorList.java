import java.util.Vector;

// 队伍 — the team (module 0x06). Members are shown as HUD name tags and minimap dots; the team
// view is a submenu of HUD main menu item 7.
public final class ActorList {
    // Team members other than the local player: live units while on the map, records otherwise.
    public static Vector actors = new Vector();
    public static Vector members = actors;
    // 0 no team, 1 leader, 2 member.
    public static byte role = 0;
    // Invite: by target id (inviteMode 0) or by name (inviteMode 1).
    public static String inviteeName;
    public static int inviteeId;
    public static byte inviteMode;
    // Team action sent with 0x06000200/0x06000300: 1 invite, 2 accept, 3 decline, 4 leave, 5 remove.
    public static byte teamAction;
    // Id that 0x06000300 carries: the inviter (2/3) or the member removed (5).
    public static int actionId;
    // Invitation waiting for an answer (inviterId 0 = none).
    public static int inviterId;
    public static String inviterName;

    private static ActorList instance = null;

    // The team submenu's items while it is open, else null.
    public Object pending;

    private ActorList() {
    }

    public static ActorList getInstance() {
        if (instance == null) {
            instance = new ActorList();
        }
        return instance;
    }

    // Runs with every manager reset: closes the team view, the team itself stays.
    public static void clear() {
        if (instance != null) {
            instance.pending = null;
        }
    }

    // Target menu "team": invites the selected player.
    public static void inviteSelected() {
        Entity target = EntityManager.selected;
        String message;
        if (role != 0 && role != 1) {
            message = "你不是队长不能邀请！";
        } else if (actors.size() >= 3) {
            message = "队伍人数已满!";
        } else if (actors.contains(target)) {
            message = "已在队伍中!";
        } else {
            message = "已发出邀请!";
            inviteeId = target.id;
            inviteeName = target.name;
            inviteMode = 0;
            teamAction = 1;
            MainCanvas.gameManager.send(0x06000200);
        }
        MessageLog.add((byte) 7, message);
    }

    // HUD main menu item 7 (confirm) and its back key while the team view is open.
    public final void handleEvent(UiEvent event) {
        ChoiceMenu menu = HudRenderer.getInstance().menu;
        if (event.key == 0x324) {
            menu.openSubmenu(null);
            pending = null;
            return;
        }
        if (pending == null) {
            String[] items;
            if (inviterId != 0) {
                items = new String[] {new StringBuffer().append("接受").append(inviterName).append("的邀请").toString(), "拒绝邀请"};
            } else if (role == 0) {
                MessageLog.add((byte) 7, "你还没有队伍!");
                return;
            } else {
                int count = actors.size();
                items = new String[count + 1];
                for (int i = 0; i < count; i++) {
                    Entity e = (Entity) actors.elementAt(i);
                    items[i] = new StringBuffer().append(e.name).append(" ").append(e.level).append("级").toString();
                }
                items[count] = "离开队伍";
            }
            menu.openSubmenu(items);
            pending = items;
            return;
        }
        int index = menu.submenu.selectedIndex;
        teamAction = 0;
        if (inviterId != 0) {
            teamAction = (byte) (index == 0 ? 2 : 3);
            actionId = inviterId;
            inviterId = 0;
        } else if (index == actors.size()) {
            teamAction = 4;
            actionId = 0;
        } else if (role == 1) {
            teamAction = 5;
            actionId = ((Entity) actors.elementAt(index)).id;
        }
        if (teamAction != 0) {
            MainCanvas.gameManager.send(0x06000300);
        }
        menu.openSubmenu(null);
        pending = null;
    }

    // Body of 0x06000100/0x06000200/0x06000300; PacketStream is already reset by the caller.
    public static byte[] buildRequest(int cmd) {
        switch (cmd) {
            case 0x06000200:
                PacketStream.writeByte(teamAction);
                PacketStream.writeByte(inviteMode);
                if (inviteMode == 1) {
                    PacketStream.writeString(inviteeName);
                } else {
                    PacketStream.writeInt(inviteeId);
                }
                break;
            case 0x06000300:
                PacketStream.writeByte(teamAction);
                PacketStream.writeInt(actionId);
                break;
        }
        return PacketStream.toBytes();
    }

    // Replies 0x06000180/0x06000280/0x06000380; PacketStream is already loaded by the caller.
    public static void handleResponse(int cmd) {
        switch (cmd) {
            case 0x06000180: {
                role = PacketStream.readByte();
                int count = PacketStream.readByte();
                actors.removeAllElements();
                for (int i = 0; i < count; i++) {
                    int id = PacketStream.readInt();
                    Entity member = EntityManager.findById(id);
                    if (member == null) {
                        member = new PlayerUnit();
                        member.id = id;
                        member.tileX = -1;
                        member.tileY = -1;
                    }
                    member.name = PacketStream.readString();
                    member.level = PacketStream.readByte();
                    member.hp = PacketStream.readInt();
                    member.maxHp = PacketStream.readInt();
                    member.mp = PacketStream.readInt();
                    member.maxMp = PacketStream.readInt();
                    if (id != PlayerData.getPlayer().id) {
                        actors.addElement(member);
                    }
                }
                break;
            }
            case 0x06000280:
                if (PacketStream.readByte() == 1) {
                    inviterId = PacketStream.readInt();
                    inviterName = PacketStream.readString();
                    MessageLog.add((byte) 7, new StringBuffer().append(inviterName).append("邀请你加入队伍(菜单-队伍)").toString());
                } else {
                    MessageLog.add((byte) 7, PacketStream.readString());
                }
                break;
            case 0x06000380:
                MessageLog.add((byte) 7, PacketStream.readString());
                break;
        }
        HudRenderer.resetCountdown();
    }
}
