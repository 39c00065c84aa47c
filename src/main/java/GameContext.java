/**
 * Holds the bag's 36 item slots and runs the bag module 0x04: the bag contents (0x04000100 fills
 * the slots only, 0x04000200 also opens the bag view) and item descriptions (0x04000C00).
 */
public final class GameContext {
    private static GameContext instance;

    private final ItemGrid inventory = new ItemGrid(36);
    private PagedDialog bagPanel;
    private ChoiceList bagList;

    private GameContext() {
    }

    public static GameContext getInstance() {
        if (instance == null) {
            instance = new GameContext();
        }
        return instance;
    }

    public final ItemGrid getInventory() {
        return inventory;
    }

    /** The same bag grid, as the auction asks for it. */
    public final ItemGrid getItemData() {
        return inventory;
    }

    /**
     * Bag view (id 22000): left key shows the highlighted item's description (an empty slot has
     * none), right key closes.
     */
    public final void onEvent(UiEvent event) {
        if (event.key == 2 && inventory.itemIdAt(bagList.selectedIndex) != 0) {
            ItemViewer.showItem(inventory.itemIdAt(bagList.selectedIndex));
        } else if (event.key == 3) {
            closeBag();
        }
    }

    private void showBag() {
        closeBag();
        bagPanel = new PagedDialog("背包");
        bagPanel.commandId = 22000;
        bagList = inventory.attachView(bagPanel);
        bagPanel.addChild(bagList);
        bagPanel.setItemKeys(0, "查看", "返回");
    }

    private void closeBag() {
        if (bagPanel != null) {
            bagPanel.close();
            bagPanel = null;
        }
    }

    public static void handlePacket(int cmd, byte[] data) {
        PacketStream.load(data);
        switch (cmd) {
            case 0x4000180:
            case 0x4000280:
                // 36 slots in the slot layout of 0x0B000480; arguments are read left to right.
                for (byte slot = 0; slot < 36; slot++) {
                    getInstance().inventory.setSlot(slot, PacketStream.readShort(), PacketStream.readByte(), PacketStream.readByte(), PacketStream.readString(), PacketStream.readByte(), PacketStream.readShort(), PacketStream.readByte(), PacketStream.readByte());
                }
                if (cmd == 0x4000280) {
                    getInstance().showBag();
                }
                return;
            case 0x4000C80:
                // Item name, then its description.
                Dialogs.showMessage(PacketStream.readString() + "\n" + PacketStream.readString());
                return;
        }
    }

    public static byte[] buildPacket(int cmd) {
        PacketStream.reset();
        if (cmd == 0x4000C00) {
            PacketStream.writeShort(Bag.infoItemId);
        }
        return PacketStream.toBytes();
    }
}
