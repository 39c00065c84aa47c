/**
 * Fixed-size list of item slots, optionally shown in a ChoiceList. Slots are created on first
 * access, so readers never see null.
 */
public final class ItemGrid {

    // RGB colour table indexed by item quality (slot.quality).
    public static final int[] qualityColors = new int[] {
            0xFFFFFF,                       // 0 – white
            0x00FF00,                       // 1 – green
            0xC6FF,                         // 2 – blueish
            0xFF4EFF,                       // 3 – purple
            0xFF6C00                        // 4 – orange
    };

    private ChoiceList listView;
    private ItemSlot[] slots;


    public ItemGrid(int slotCount) {
        allocateSlots(slotCount);
    }


    /**
     * Fills slot {@code index} with item data and refreshes its row.
     * If the slot is {@code null} it is allocated first.
     */
    public final void setSlot(byte index, short iconId, byte kind, byte count,
                                      String name, byte quality,
                                      short itemId, byte align, byte state) {
        if (slots[index] == null) {
            slots[index] = new ItemSlot();
        }
        slots[index].assign(iconId, kind, count, name, quality, itemId, align, state);
        refreshSlot(index);
    }

    /** Refreshes every row with its text and quality colour. */
    private void refreshAll() {
        if (listView == null) return;
        for (byte i = 0; i < slots.length; i++) {
            refreshSlot(i);
        }
    }

    /** Repaints just the row {@code index} using the current quality colour. */
    private void refreshSlot(byte index) {
        // Without an attached view only the data changes. attachView repaints every row later.
        if (listView == null) return;
        listView.setItem(index, slotAt(index).toString());
        listView.setItemColor(qualityColors[slotAt(index).quality], index);
    }


    /**
     * Wires a {@code ChoiceList} into the given view and returns it.
     * If a previous list is attached it is destroyed first.
     */
    public final ChoiceList attachView(PagedDialog dialog) {
        if (listView != null) {
            listView.close();
            listView = null;
        }
        // One row per slot. refreshAll fills the rows and creates empty slots for indices never
        // set.
        listView = new ChoiceList(dialog, (short) (Dialogs.screenWidth - 16), slots.length);
        refreshAll();
        return listView;
    }


    /**
     * Maps an item type to a category number (0 to 5).
     */
    private static byte categoryOf(short itemId) {
        // The ranges don't overlap, so check order does not change the result, and negative ids
        // fall through to 5. Examples: 115 and 315 give 1, 308 gives 3, 323 gives 4, 999 gives 5.
        if ((itemId >= 101 && itemId <= 122) || (itemId >= 311 && itemId <= 321)) return 1;
        if (itemId == 201 || itemId == 308) return 3;
        if ((itemId >= 221 && itemId <= 232)
                || itemId == 301 || itemId == 302 || itemId == 304
                || itemId == 307 || itemId == 310 || itemId == 324
                || itemId == 303 || itemId == 325) {
            return 2;
        }
        if (itemId == 211 || itemId == 323) return 4;
        if (itemId == 0) return 0;
        return 5;
    }

    /** Category of the currently highlighted slot. */
    public final byte selectedCategory() {
        return categoryOf(selectedItemId());
    }

    /** Category (by item id) of slot {@code index}. */
    public final byte slotCategory(int index) {
        return categoryOf(slotAt(index).itemId);
    }

    /** Sets the state byte of the currently highlighted slot. */
    public final void setSelectedState(byte state) {
        slotAt(listView.selectedIndex).state = state;
    }

    /** Overwrites slot {@code index} from a {@link ItemSlot} snapshot. */
    public final void setSlotData(byte index, ItemSlot src) {
        if (src == null) return;
        // state is always 0 here.
        setSlot(index, src.iconId, src.kind, src.count, src.label,
                src.quality, src.itemId, src.align, (byte) 0);
    }

    /** @return {@code true} if the highlighted slot's item is currently usable. */
    public final boolean selectedUsable() {
        return isUsable(slotAt(listView.selectedIndex).itemId);
    }

    /**
     * Returns false for the listed item types and for items of category 1,
     * true otherwise.
     */
    public static boolean isUsable(short itemId) {
        // Examples: 304 and 310 are usable, while 302, 322 and 115 are not.
        if ((itemId >= 301 && itemId <= 303) ||
                (itemId >= 305 && itemId <= 307) ||
                itemId == 322 || itemId == 324 || itemId == 325 ||
                categoryOf(itemId) == 1) {
            return false;
        }
        return true;
    }

    /** Extracts the 4-bit state nibble from the stored flags. */
    public final byte selectedState() {
        return stateAt(listView.selectedIndex);
    }

    /** Low nibble: 1 -> return 1; otherwise the high nibble >> 4. */
    private byte stateAt(int index) {
        /** packed state byte — low nibble is the explicit state, high nibble is the flags */
        byte raw = slotAt(index).state;
        // Examples: raw 0x31 gives 1 because the low nibble wins, and 0x32 gives 3. 0xA2 gives 10,
        // since the 0xF0 mask removes sign extension before the shift.
        if ((raw & 0x0F) == 1) return 1;
        return (byte) ((raw & 0xF0) >> 4);
    }


    /** Decrements the count of slot {@code index}; clears it when it hits 0. */
    public final void reduceCount(int index, byte amount) {
        // The byte compound assignment narrows, so the count can wrap below -128. Any result of 0
        // or less clears the slot.
        slotAt(index).count -= amount;
        if (slotAt(index).count <= 0) {
            clearSlot(index);
            return;
        }
        refreshSlot((byte) index);
    }

    /**
     * Transfers {@code amount} of the item at {@code srcIndex} in {@code src}
     * into this list at {@code destIndex}.
     */
    public final void transferFrom(ItemGrid src, byte srcIndex,
                                          byte destIndex, byte amount) {
        // An occupied destination only gains the amount and keeps its own name and quality. The
        // sum wraps past 127.
        if (slotAt(destIndex).count != 0) {
            slotAt(destIndex).count += amount;
            refreshSlot(destIndex);
            return;
        }
        // A new slot takes icon, name and quality from srcIndex but its item id from src's
        // highlighted row, so src needs an attached view. Kind is 10, and align 1 makes isLocked
        // true for it.
        setSlot(destIndex, src.iconAt(srcIndex), (byte) 10, amount,
                src.nameAt(srcIndex), src.qualityAt(srcIndex),
                src.selectedItemId(), (byte) 1, (byte) 0);
    }


    public final byte countAt(int index) {
        return slotAt(index).count;
    }

    public final String nameAt(int index) {
        return slotAt(index).label;
    }

    public final byte qualityAt(int index) {
        return slotAt(index).quality;
    }

    public final boolean isLocked(int index) {
        return slotAt(index).align == 1;
    }

    public final short iconAt(int index) {
        return slotAt(index).iconId;
    }

    public final int valueAt(int index) {
        return slotAt(index).value;
    }

    public final void setValue(int index, int value) {
        slotAt(index).value = value;
    }


    public final ItemSlot slotAt(int index) {
        if (slots[index] == null) {
            slots[index] = new ItemSlot();
        }
        return slots[index];
    }

    public final short selectedItemId() {
        return slotAt(listView.selectedIndex).itemId;
    }

    public final short itemIdAt(int index) {
        return slotAt(index).itemId;
    }


    /** Drops slot {@code index} and re-creates an empty slot. */
    public final void clearSlot(int index) {
        // Without an attached view only the data changes. The row colour is left as it was.
        slots[index] = new ItemSlot();
        if (listView == null) return;
        listView.setItem(index, slotAt(index).label);
    }

    private void allocateSlots(int count) {
        slots = new ItemSlot[count];
    }

    public final boolean isFlagOne(int index) {
        // Same low-nibble test as stateAt.
        return (byte) (slotAt(index).state & 0x0F) == 1;
    }

    /** A bound item: the low nibble of its state byte is 1. */
    public final boolean isBound(int index) {
        return isFlagOne(index);
    }

    /** An item taken in by transferFrom (align 1) cannot be passed on. */
    public final boolean isTradable(int index) {
        return !isLocked(index);
    }

    public final boolean allSlotsFilled() {
        for (int i = 0; i < slots.length; i++) {
            // Id 0 marks an empty slot. Missing slots are created here and count as empty.
            if (slotAt(i).iconId == 0) return false;
        }
        return true;
    }
}
