/**
 * The NPC's service menu (id 21000): auction, mail, the NPC's task and marriage. It opens on the
 * NPC talk reply 0x09000080 and from the HUD NPC menu. Mode 0 is the service list, mode 1 the
 * marriage list.
 */
public final class NpcMenu {
    private static final String[] services = {"拍卖行", "邮件", "任务", "婚姻"};
    private static final String[] marriage = {"结婚", "离婚", "强制离婚"};

    private static NpcMenu instance;

    public int mode;
    private ChoiceMenu menu;

    private NpcMenu() {
    }

    public static NpcMenu getInstance() {
        if (instance == null) {
            instance = new NpcMenu();
        }
        return instance;
    }

    /**
     * Shows the list of the current mode. The task entry needs a selected NPC with a task, since
     * the task request names both.
     */
    public final void buildMenu() {
        close();
        menu = new ChoiceMenu(mode == 0 ? services : marriage);
        if (mode == 0 && (Bag.getInstance().getQuestState() == Bag.QUEST_NONE || EntityManager.selected == null)) {
            menu.disableItem((byte) 2);
        }
        menu.commandId = 21000;
        menu.x = (short) (Dialogs.screenWidth - menu.width >> 1);
        menu.setY((short) (Dialogs.screenHeight - menu.height >> 1));
        menu.visible = true;
    }

    public final void close() {
        if (menu != null) {
            menu.close();
            menu = null;
        }
    }

    public final void onEvent(UiEvent event) {
        if (event.key == 804) {
            close();
            if (mode == 1) {
                mode = 0;
                buildMenu();
            }
            return;
        }
        if (event.key != 801) {
            return;
        }
        int index = menu.selectedIndex;
        close();
        if (mode == 1) {
            // Marriage 0x40000100, divorce 0x40000200, forced divorce 0x40000300.
            MainCanvas.gameManager.send(0x40000100 + (index << 8));
            mode = 0;
            return;
        }
        switch (index) {
            case 0:
                AuctionController.getInstance().enter();
                return;
            case 1:
                MailManager.getInstance().open();
                return;
            case 2:
                MainCanvas.gameManager.send(0x9B00000);
                return;
            case 3:
                mode = 1;
                buildMenu();
                return;
        }
    }

    /** NPC talk reply: int npcId, byte questState, int taskId. */
    public static void handlePacket(int cmd, byte[] data) {
        PacketStream.load(data);
        if (cmd == 0x9000080) {
            Bag.getInstance().setQuest(PacketStream.readInt(), PacketStream.readByte(), PacketStream.readInt());
            getInstance().mode = 0;
            getInstance().buildMenu();
        }
    }

    /** NPC talk request: int npcId. */
    public static byte[] buildPacket(int cmd) {
        PacketStream.reset();
        if (cmd == 0x9000000) {
            PacketStream.writeInt(Bag.targetId);
        }
        return PacketStream.toBytes();
    }
}
