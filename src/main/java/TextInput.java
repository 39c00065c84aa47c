/*
 * Draws a single-line text field and edits it from the ten number keys. Modes 0 and 1 type letters
 * by multi-tap through keyChars. Mode 1 also keeps a masked copy in displayText, where the newest
 * character stays readable for ten draws before it becomes the mask character. Any other mode
 * types one digit per key, and mode 2 also caps the number at maxValue. onKeyPressed sends key 15
 * to deleteChar and other keys to handleKeyPress, and drawing drops leading characters so the end
 * of the text fits the box.
 */
import javax.microedition.lcdui.Graphics;

public final class TextInput extends BaseScreen {
    public String text = "";
    public String displayText = "";
    /**
     * Defaults to 12. setMaxLength also lowers maxValue so that it fits this many digits.
     */
    private int maxLength = 12;
    private int lastKey = -1;
    private int cycleIndex = 0;
    /**
     * A press of the same key within 1000 ms of the last one moves to that key's next character
     * instead of adding a new one.
     */
    private long multiTapTimeout = 1000L;
    private long lastKeyTime = 0L;
    /**
     * -1 means no cap, and only setMaxValue in mode 2 sets a cap.
     */
    private long maxValue = -1L;
    /**
     * Draws left before the last character in displayText is masked; appendChar sets it to 10 in
     * mode 1.
     */
    private int blinkCounter = 0;
    private static char maskChar = 42;
    private byte mode = 0;
    /**
     * Entry i lists the characters key i cycles through, starting with the first one on a fresh
     * press.
     */
    public static String[] keyChars = new String[]{"0", "1,.+_)(*&^%$#@", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
    public static String digits = "0123456789";
    /**
     * Key codes polled for each digit; an index here matches the same index in keyChars and
     * digits.
     */
    public byte[] keyCodes = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    public boolean enabled = true;

    public TextInput(BaseScreen parent, int width, byte mode) {
        super(parent);
        this.width = (short)width;
        this.height = 20;
        this.mode = mode;
    }

    /**
     * The offsets place the field inside a parent; draw passes the parent's position.
     */
    public final void drawAt(Graphics g, int offsetX, int offsetY) {
        g.setColor(15718815);
        g.fillRect(this.x + offsetX, this.y + offsetY, this.width, this.height);
        if(super.selected) {
            g.setColor(16316576);
        } else {
            g.setColor(7231519);
        }

        g.drawRect(this.x - 1 + offsetX, this.y - 1 + offsetY, this.width + 2, this.height + 2);
        g.drawRect(this.x - 1 + offsetX, this.y - 1 + offsetY, this.width + 2, this.height + 2);
        g.setColor(0);
        String shown;
        if(this.mode == 1) {
            // The countdown runs in drawing, so the readable character lasts ten draws rather than
            // a fixed time.
            if(this.blinkCounter > 0) {
                --this.blinkCounter;
                if(this.blinkCounter == 0 && this.displayText.length() > 0) {
                    this.displayText = this.displayText.substring(0, this.displayText.length() - 1) + maskChar;
                }
            }

            int length = this.displayText.toString().trim().length();

            // Drop leading characters until the text fits the box.
            for(int start = 0, shownInit = 0; shownInit == 0; shownInit = 1) {
                shown = this.displayText.toString().trim();
                for(; MainCanvas.defaultFont.stringWidth(shown) + 5 > this.width && start <= length - 1; start++, shown = this.displayText.toString().substring(start).trim()) {
                    ;
                }

                g.drawString(shown, this.x + 4 + offsetX, this.y + 3 + offsetY, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            int length = this.text.toString().trim().length();

            shown = this.text.toString().trim();
            // Drop leading characters until the text fits the box.
            for(int start = 0; MainCanvas.defaultFont.stringWidth(shown) + 5 > this.width && start <= length - 1; start++, shown = this.text.toString().substring(start).trim()) {
                ;
            }

            g.drawString(shown, offsetX + this.x + 4, this.y + 2 + offsetY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void draw(Graphics g) {
        this.drawAt(g, super.parent.x, super.parent.y);
    }

    /**
     * Checks the ten key codes in order and acts on the first one pressed; its argument is not
     * read.
     */
    private void handleKeyPress(int unused) {
        int index = 0;

        while(index < 10) {
            if(BaseScreen.isKeyPressed(this.keyCodes[index])) {
                byte keyCode = this.keyCodes[index];
                if(this.mode != 0 && this.mode != 1) {
                    // No multi-tap here: one press adds one digit, subject to maxLength in
                    // appendChar.
                    this.appendChar(digits.charAt(index));
                    break;
                } else {
                    // Repeated presses of the same key within the timeout cycle through its characters.
                    if(this.lastKey == keyCode && System.currentTimeMillis() - this.lastKeyTime <= this.multiTapTimeout) {
                        // The character from the previous press is replaced by the next one in the
                        // key's list, wrapping to the first. Three quick presses of key 2 give a,
                        // then b, then c.
                        if(this.text.length() > 0) {
                            this.text = this.text.substring(0, this.text.length() - 1);
                        }

                        ++this.cycleIndex;
                        if(this.cycleIndex >= keyChars[index].length()) {
                            this.cycleIndex = 0;
                        }

                        this.appendChar(keyChars[index].charAt(this.cycleIndex));
                    } else {
                        this.cycleIndex = 0;
                        if(this.text.length() < this.maxLength) {
                            this.appendChar(keyChars[index].charAt(this.cycleIndex));
                            this.lastKey = keyCode;
                        } else {
                            // At maxLength a fresh press types nothing and clears lastKey, so a
                            // quick repeat of it cannot remove the last character.
                            this.lastKey = -1;
                        }
                    }

                    this.lastKeyTime = System.currentTimeMillis();
                    return;
                }
            }

            ++index;
        }

    }

    /**
     * Appends only while below maxLength, then updates the mode's extra state from the whole text.
     */
    private void appendChar(char c) {
        if(this.text.length() < this.maxLength) {
            this.text = this.text + c;
        }

        long parsed;
        if(this.mode == 1) {
            this.displayText = "";
            int length = this.text.length();

            // Every character but the last becomes the mask character, and blinkCounter later
            // masks the last one during drawing.
            for(int i = 0; i < length - 1; ++i) {
                this.displayText = this.displayText + maskChar;
            }

            if(length > 0) {
                this.displayText = this.displayText + this.text.charAt(this.text.length() - 1);
            }

            this.blinkCounter = 10;
        } else if(this.mode == 2) {
            try {
                // In mode 2 a value above maxValue is replaced by maxValue itself. Text that does
                // not parse as a long, such as a number too large for one, is left as it is.
                parsed = Long.parseLong(this.text);
                if(this.maxValue >= 0L && parsed > this.maxValue) {
                    this.text = this.maxValue + "";
                }
            } catch (Exception e) {
                ;
            }
        }

    }

    /**
     * Unlike appendChar, this masks every character at once in mode 1, does not set blinkCounter,
     * and checks neither length nor value.
     */
    public final void setText(String text) {
        this.text = text;
        if(this.mode == 1) {
            this.displayText = "";
            int length = this.text.length();

            for(int i = 0; i < length; ++i) {
                this.displayText = this.displayText + maskChar;
            }
        }

    }

    private void deleteChar() {
        // A delete ends the multi-tap run, so the next press of the same key types a new character.
        this.lastKey = -1;
        if(this.text.length() > 0) {
            if(this.text.length() <= 1) {
                this.text = "";
                if(this.mode == 1) {
                    this.displayText = "";
                }
            } else {
                this.text = this.text.substring(0, this.text.length() - 1);
                // Removing the last character of displayText as well keeps both strings the same
                // length.
                if(this.mode == 1) {
                    this.displayText = this.displayText.substring(0, this.displayText.length() - 1);
                }
            }
        }

    }

    public final void onKeyPressed(int key) {
        if(this.enabled) {
            if(BaseScreen.isKeyPressed(15)) {
                this.deleteChar();
            } else {
                this.handleKeyPress(0);
            }
        }

    }

    /**
     * Ignored outside mode 2, so maxValue stays -1 there.
     */
    public final void setMaxValue(long maxValue) {
        if(this.mode == 2) {
            this.maxValue = maxValue;
        }

    }

    /**
     * Values below 1 are ignored.
     */
    public final void setMaxLength(int maxLength) {
        if(maxLength >= 1) {
            this.maxLength = maxLength;
            this.computeMaxValue(this.maxLength);
        }

    }

    // Caps the maximum value at the largest number with the given count of digits.
    private void computeMaxValue(int digitCount) {
        // ones builds 1, 11, 111 and so on, so ones times 9 is the largest number with that many
        // digits; 3 digits give 111 times 9, which is 999. A maxValue of -1 (no cap) is left
        // unchanged.
        long ones = 0;

        for(int i = 0; i < digitCount; ++i) {
            ones *= 10;
            ++ones;
        }

        if(this.maxValue > ones * 9) {
            this.maxValue = ones * 9;
        }

    }

    /**
     * Goes through setText, so in mode 1 the value is shown fully masked and no cap is applied.
     */
    public final void setValue(long v) {
        setText(String.valueOf(v));
    }

    /**
     * Returns -1 outside mode 2 or when the text does not parse, and 0 when the text is empty or
     * blank.
     */
    public final int getIntValue() {
        if(this.mode != 2) {
            return -1;
        } else if(this.text != null && !this.text.trim().equals("")) {
            try {
                // A number past the int range is reported as the largest int.
                long value = Long.parseLong(this.text);
                return value > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)value;
            } catch (Exception e) {
                return -1;
            }
        } else {
            return 0;
        }
    }
}
