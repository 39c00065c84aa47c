/**
 * The one item-info path: asks the server for an item's description (0x04000C00 with the item id
 * in Bag.infoItemId); GameContext shows the reply 0x04000C80.
 */
public final class ItemViewer {
    private ItemViewer() {
    }

    public static void showItem(int itemId) {
        Bag.infoItemId = itemId;
        MainCanvas.gameManager.send(0x4000C00);
    }
}
