/*
 * A labelled box that either picks one of several options, drawn as checkboxes two per row, or
 * adjusts an integer value. In value mode the static globalValue is a point pool shared by every
 * picker. Key 4 gives a point back from value to the pool, never going below baseValue, and key 6
 * moves a point from the pool into value. setGlobalValue fills the pool and its limit,
 * isGlobalBelowLimit reports whether any points are spent, and getValueDelta reports how many this
 * picker took.
 */
import javax.microedition.lcdui.Graphics;

public final class OptionPicker extends BaseScreen {
    private String[] options;
    private String label;
    public int selectedOption = 0;
    /**
     * 0 selects among options and 1 edits value; set by the public constructors.
     */
    private byte mode = 0;
    public int value = 0;
    public int baseValue = 0;
    private static int globalValue = 0;
    private static int globalLimit = 0;

    public OptionPicker(BaseScreen parent, int w, String label, String[] options) {
        this(parent, w, label);
        this.options = options;
        mode = 0;
        if (this.options.length > 2) {
            // The base height of 40 covers the label and the first row of two options, and each
            // further row adds 20; e.g. 5 options give (2 - 1 + 1) * 20 extra, so height 80 for
            // three rows.
            int extraRow = this.options.length % 2 != 0 ? 1 : 0;
            height = (short) (height + (((this.options.length >> 1) - 1) + extraRow) * 20);
        }
    }

    public OptionPicker(BaseScreen parent, int w, String label, int value) {
        this(parent, w, label);
        mode = 1;
        height = 20;
        this.value = value;
        baseValue = value;
    }

    private OptionPicker(BaseScreen parent, int w, String label) {
        super(parent);
        width = (short) w;
        height = 40;
        this.label = label;
    }

    public final UiEvent navigate() {
        if (BaseScreen.isKeyPressed(4)) {
            if (mode == 0) {
                selectedOption--;
                if (selectedOption < 0) {
                    selectedOption = options.length - 1;
                }
            } else if (mode == 1 && value > baseValue) {
                value--;
                globalValue++;
            }
            // Event 4097 is returned on every key 4 press, even when the value is already at
            // baseValue.
            return new UiEvent(commandId, 4097);
        }

        if (BaseScreen.isKeyPressed(6)) {
            if (mode == 0) {
                selectedOption++;
                if (selectedOption > options.length - 1) {
                    selectedOption = 0;
                }
            } else if (mode == 1 && globalValue > 0) {
                globalValue--;
                value++;
            }
            return new UiEvent(commandId, 4097);
        }
        return null;
    }

    public final void drawAt(Graphics g, int absX, int absY) {
        if (selected) {
            g.setColor(0xE4CE57);
        } else {
            g.setColor(0xA16B36);
        }

        g.drawRect(x + absX, y + absY, width, height);
        g.setColor(0xEFD99F);
        g.drawString(label, x + absX, y + absY, Graphics.LEFT | Graphics.TOP);

        int cy = y + absY + 20;
        int cx = x + absX;

        if (mode == 0) {
            int step = 0;
            int count = options.length;
            while (step < count) {
                // Each even index starts a new row at 20 * (1 + step / 2) below the top, so option
                // 2 starts the second row at y + 40.
                if (step % 2 == 0) {
                    cy = y + absY + 20 * (1 + (step >> 1));
                    cx = x + absX;
                }
                g.drawRect(cx, cy + 3, 8, 8);
                if (selectedOption == step) {
                    g.fillRect(cx + 2, cy + 5, 5, 5);
                }

                cx += 10;
                g.drawString(options[step], cx, cy, Graphics.LEFT | Graphics.TOP);
                // Advances by the width of the text with one extra digit appended, which leaves a
                // gap before the second option in the row.
                cx += MainCanvas.defaultFont.stringWidth(new StringBuffer().append(options[step]).append(5).toString());
                step++;
            }
        } else {
            // Value mode draws the number on the label line, 10 pixels to the right of the label.
            g.drawString(new StringBuffer().append(value).append("").toString(), cx + 10 + MainCanvas.defaultFont.stringWidth(label), y + absY, Graphics.LEFT | Graphics.TOP);
        }
    }

    public final short getY() {
        return y;
    }

    /**
     * Sets both the pool and its limit, so isGlobalBelowLimit is false until a point is moved into
     * a value.
     */
    public static void setGlobalValue(int pts) {
        globalValue = pts;
        globalLimit = pts;
    }

    public static int getGlobalValue() {
        return globalValue;
    }

    public final int getValueDelta() {
        return value - baseValue;
    }

    public static boolean isGlobalBelowLimit() {
        return globalValue < globalLimit;
    }
}
