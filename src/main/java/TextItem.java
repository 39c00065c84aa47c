/*
 * Draws text as pre-wrapped lines, 20 pixels per line, switching to a highlight colour while
 * selected. Each constructor picks a width, either fixed, measured from the text or clipped to a
 * parent, and then wraps the text once through wrapText. setText rewraps at the current width but
 * leaves the height unchanged. navigate turns keys 14 and 17 into event 150 when a commandId is
 * set.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextItem extends BaseScreen {

    public String []lines;
    public int color;
    public boolean centered;

    /**
     * Keeps the text as one unwrapped line; only the four-argument parent constructor uses it.
     */
    private TextItem(int width, String text, boolean fit) {
        centered = false;
        color = 0xf8f8a0;
        lines = new String[]{
            text
        };
        super.width = (short)width;
        super.height = (short)(lines.length * 20);
        if(super.height == 0)
            super.height = 20;
    }

    public TextItem(int width, String text) {
        centered = false;
        color = 0xf8f8a0;
        lines = wrapText(text, width, Dialogs.font);
        // Width 0 sizes the item to the text, capped at screenWidth - 4. wrapText then returns the
        // text as a single line.
        if(width == 0) {
            super.width = (short)Dialogs.font.stringWidth(text);
            if(super.width > Dialogs.screenWidth - 4)
                super.width = (short)(Dialogs.screenWidth - 4);
        } else {
            super.width = (short)width;
        }
        super.height = (short)(lines.length * 20);
        if(super.height == 0)
            super.height = 20;
        super.selectable = false;
    }

    public TextItem(String text) {
        this((short)Dialogs.font.stringWidth(text), text);
    }

    public TextItem(BaseScreen parent, String text) {
        this(parent, (short)Dialogs.font.stringWidth(text), text);
    }

    public TextItem(BaseScreen parent, int width, String text) {
        this(width, text);
        setParent(parent);
        // A narrower width rewraps the text, so its lines stay inside the parent.
        if(super.width > parent.width - 4) {
            super.width = (short)(parent.width - 4);
            lines = wrapText(text, super.width, Dialogs.font);
            super.height = (short)(lines.length * 20);
        }
    }

    public TextItem(BaseScreen parent, int width, String text, boolean fit) {
        this(width, text, false);
        setParent(parent);
        if(super.width > parent.width - 4)
            super.width = (short)(parent.width - 4);
    }

    public final void drawAt(Graphics g, int dx, int dy) {
        // Deselecting restores the default colour only when the current colour is the highlight,
        // so a colour set by a caller survives selection changes.
        if(super.selected)
            color = 0xeaa309;
        else
        if(color == 0xeaa309)
            color = 0xf8f8a0;
        int lineCount = lines.length;
        g.setColor(color);
        for(int i = 0; i < lineCount; i++)
            if(!centered)
                g.drawString(lines[i], super.x + dx, super.y + dy + i * 20, Graphics.LEFT | Graphics.TOP);
            else
                g.drawString(lines[i], super.x + dx + (width >> 1), super.y + dy + i * 20, Graphics.HCENTER | Graphics.TOP);

    }

    public final void draw(Graphics g) {
        if(super.parent == null)
            drawAt(g, 0, 0);
        else
            drawAt(g, super.parent.x, super.parent.y);
    }

    public final UiEvent navigate() {
        if((BaseScreen.isKeyPressed(14) || BaseScreen.isKeyPressed(17)) && super.commandId != -1)
            return new UiEvent(super.commandId, 150);
        BaseScreen.isKeyPressed(11);
        BaseScreen.isKeyPressed(13);
        return null;
    }

    /**
     * Returns "  " for null, treats empty text as four spaces, and returns the text unwrapped when
     * maxWidth is 0.
     */
    public static String[] wrapText(String text, int maxWidth, Font font) {
        if(text == null) {
            String s[] = new String[1];
            s[0] = "  ";
            return s;
        }
        if(text.length() == 0)
            text = "    ";
        if(maxWidth == 0) {
            String s1[] = new String[1];
            s1[0] = text;
            return s1;
        }
        String result[] = null;
        text = new String(text);
        int size = 4;
        int lineStart = 0;
        int currentChar = 0;
        int totalChars = text.length();
        int charWidth = 0;
        // Initial capacity is the estimated line count, growing by 4.
        Vector lines = new Vector(font.stringWidth(text) / maxWidth, size);
        for(int lineWidth = 0; lineStart < totalChars;) {
            char ch = '\0';
            while(currentChar < totalChars && (ch = text.charAt(currentChar)) != '\n') {
                charWidth = font.charWidth(ch);
                if(lineWidth + charWidth > maxWidth)
                    break;
                lineWidth += charWidth;
                currentChar++;
            }
            boolean carryChar = false;
            if(currentChar < totalChars)
                switch(ch = text.charAt(currentChar)) {
                case 10: // '\n'
                case 32: // ' '
                    break;

                default:
                    carryChar = true;
                    ch = text.charAt(currentChar);
                    break;
                }
            // Consecutive newlines produce empty lines.
            lines.addElement(currentChar > lineStart ? text.substring(lineStart, currentChar) : "");
            lineStart = ++currentChar;
            if(carryChar) {
                lineStart--;
                lineWidth = font.charWidth(ch);
            } else {
                lineWidth = 0;
            }
        }

        result = new String[lines.size()];
        for(int j = 0; j < result.length; j++)
            result[j] = (String)lines.elementAt(j);

        return result;
    }

    /**
     * Height is not recomputed, so longer text can draw past the item's height.
     */
    public final void setText(String text) {
        lines = wrapText(text, width, Dialogs.font);
    }

    /**
     * Returns only the first wrapped line, not the full original text.
     */
    public final String getText() {
        if(lines == null)
            return null;
        if(lines.length == 0)
            return null;
        else
            return lines[0];
    }

}
