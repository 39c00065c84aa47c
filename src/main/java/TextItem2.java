public final class TextItem2 {
    public short id = -1;
    public byte kind = -1;
    public byte suffix = 0;
    public String label = "";
    public byte style = 0;
    public short mask = -1;
    public byte align = 0;
    public int value = 0;
    public byte state = 0;

    /**
     * value is left unchanged.
     */
    public final void assign(short id, byte kind, byte suffix, String label, byte style, short mask, byte align, byte state) {
        this.id = id;
        this.kind = kind;
        this.suffix = suffix;
        this.label = label;
        this.style = style;
        this.mask = mask;
        this.align = align;
        this.state = state;
    }

    public final String toString() {
        if(this.label.length() < 1) {
            return this.label;
        }
        // The suffix byte is appended as a number, so label "x" with suffix 3 becomes "x3".
        if(ItemGrid.isUsable(this.mask)) {
            return this.label + this.suffix;
        }
        return this.label;
    }
}
