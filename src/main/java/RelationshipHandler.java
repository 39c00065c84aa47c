// 关系处理器 — 处理婚姻/结婚/离婚和情侣标记
public final class RelationshipHandler {

    // ── 处理传入包 ──
    public static void handlePacket(int type, byte[] data) {
        // The payload is loaded into the shared PacketStream before any read, so each case reads
        // from the start of data; a type matching no case only loads it.
        PacketStream.load(data);
        switch (type) {
            // This type carries two entity ids; each id found among the loaded entities gets
            // anchored effect 26, even when only one of the two is present.
            case 1073742976:
                int firstId = PacketStream.readInt();
                int secondId = PacketStream.readInt();
                // findById returns null for ids not in EntityManager's list, so each party is
                // checked before use.
                Entity first = EntityManager.findById(firstId);
                Entity second = EntityManager.findById(secondId);
                if (first != null) {
                    EffectManager.getInstance().addAnchoredEffect(first, 26);
                }

                if (second != null) {
                    EffectManager.getInstance().addAnchoredEffect(second, 26);
                }

                // When the local player is one of the pair, the other entity, if loaded, is
                // marked; a pair that does not include the player marks nobody.
                if (firstId == PlayerData.getPlayer().id) {
                    if (second != null) {
                        second.marked = true;
                    }
                } else if (secondId == PlayerData.getPlayer().id && first != null) {
                    first.marked = true;
                }
                break;
            case 1073742464:
                // One result byte follows; each code maps to one message, only code 6 clears
                // marks, and any code outside 0 to 6 gives the generic failure message.
                switch (PacketStream.readByte()) {
                    case 0:
                        Dialogs.showMessage("你还没结婚呢!");
                        break;
                    case 1:
                        Dialogs.showMessage("离婚的话队伍中只能是你们夫妻俩!");
                        break;
                    case 2:
                        Dialogs.showMessage("离婚的话需要你们夫妻组队!");
                        break;
                    case 3:
                        Dialogs.showMessage("你的另一半不在线!");
                        break;
                    case 4:
                        Dialogs.showMessage("我看不见你的另一半!");
                        break;
                    case 5:
                        Dialogs.showMessage("你们两个人没有婚姻关系!");
                        break;
                    case 6:
                        Dialogs.showMessage("好了!你们没有任何关系了!");
                        clearMarks();
                        break;
                    default:
                        Dialogs.showMessage("离婚失败!");
                }
                break;
            case 1073742720:
                // Codes 0 and 1 report why the request was refused, code 2 is the success case and
                // clears all marks, and any other code gives a generic failure.
                switch (PacketStream.readByte()) {
                    case 0:
                        Dialogs.showMessage("你还没结婚呢");
                        break;
                    case 1:
                        Dialogs.showMessage("你没有休书不能强制离婚!");
                        break;
                    case 2:
                        Dialogs.showMessage("强制离婚成功!");
                        clearMarks();
                        break;
                    default:
                        Dialogs.showMessage("强制离婚失败!");
                }
                break;
            case 1073742208:
                // Codes 0 to 14 each report a reason the request failed and 15 reports success; no
                // branch here changes any entity's marked flag.
                switch (PacketStream.readByte()) {
                    case 0:
                        Dialogs.showMessage("你已经结过婚了！");
                        break;
                    case 1:
                        Dialogs.showMessage("队伍中只能有两个人!");
                        break;
                    case 2:
                        Dialogs.showMessage("你们得两个人组队才能申请结婚!");
                        break;
                    case 3:
                        Dialogs.showMessage("你的朋友下线了!");
                        break;
                    case 4:
                        Dialogs.showMessage("我看不见你的朋友啊!");
                        break;
                    case 5:
                        Dialogs.showMessage("你们两个性别一样啊!");
                        break;
                    case 6:
                        Dialogs.showMessage("你没到法定结婚等级!");
                        break;
                    case 7:
                        Dialogs.showMessage("你朋友没到法定结婚等级!");
                        break;
                    case 8:
                        Dialogs.showMessage("很遗憾,你朋友已经结过婚了!");
                        break;
                    case 9:
                        Dialogs.showMessage("想结婚的话需要队长来申请!");
                        break;
                    case 10:
                        Dialogs.showMessage("你的钱不够手续费，赶快去想辙吧!");
                        break;
                    case 11:
                        Dialogs.showMessage("你没带结婚申请书啊!");
                        break;
                    case 12:
                        Dialogs.showMessage("你朋友没带结婚申请书啊!");
                        break;
                    case 13:
                        Dialogs.showMessage("你需要先把你的朋友加为好友!");
                        break;
                    case 14:
                        Dialogs.showMessage("你需要让你的朋友加你为好友!");
                        break;
                    case 15:
                        Dialogs.showMessage("恭喜你们已经成为夫妻了!");
                        break;
                    default:
                        Dialogs.showMessage("结婚失败!");
                }
        }

    }

    // ── 打包/序列化 ──
    public static byte[] buildMessage(int type) {
        // type is not used: the stream is reset and its bytes returned, so the message carries no
        // fields written here.
        PacketStream.reset();
        return PacketStream.toBytes();
    }

    // ── 私有方法 ──
    private static void clearMarks() {
        // Clears marked on every entity in EntityManager's list, not only on the former partner.
        int size = EntityManager.entities.size();

        for (int i = 0; i < size; ++i) {
            ((Entity) EntityManager.entities.elementAt(i)).marked = false;
        }

    }
}
