/**
 * Plain holder for one item entry's fields, filled in one call by assign and turned into display
 * text by toString, which reads only the label, count and itemId.
 */
public final class ItemSlot {
    public short iconId = -1;
    public byte kind = -1;
    public byte count = 0;
    public String label = "";
    public byte quality = 0;
    public short itemId = -1;
    public byte align = 0;
    public int value = 0;
    public byte state = 0;

    /**
     * value is left unchanged.
     */
    public final void assign(short iconId, byte kind, byte count, String label, byte quality, short itemId, byte align, byte state) {
        this.iconId = iconId;
        this.kind = kind;
        this.count = count;
        this.label = label;
        this.quality = quality;
        this.itemId = itemId;
        this.align = align;
        this.state = state;
    }

    public final String toString() {
        // An empty label is returned at once, so an unfilled entry shows no text even when its
        // count is set and its item is usable.
        if(this.label.length() < 1) {
            return this.label;
        }
        // The count is appended as a number, so label "x" with count 3 becomes "x3".
        if(ItemGrid.isUsable(this.itemId)) {
            return this.label + this.count;
        }
        return this.label;
    }
}
