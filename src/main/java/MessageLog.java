import java.util.Vector;

// 消息记录 — feeds the HUD message strip and holds the last 20 lines for the log window ('*').
public final class MessageLog {
    // Type and text of the last message; callers set them before add(messageType, messageText).
    public static byte messageType;
    public static String messageText;

    // The held lines, oldest first; "" is an empty line.
    public static String[] lines = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
    // Private chat partners opened from the target menu: names, and ids at the same index.
    public static Vector chatPartnerNames = new Vector();
    public static Vector chatPartnerIds = new Vector();

    private static MessageLog instance = null;

    // The chat window and its recipient list are this log itself.
    public MessageLog chatPanel;
    public MessageLog recipientList;

    private MessageLog() {
        chatPanel = this;
        recipientList = this;
    }

    public static MessageLog getInstance() {
        if (instance == null) {
            instance = new MessageLog();
        }
        return instance;
    }

    // Adds a line to the HUD strip (coloured by Config.colorTable[type]) and to the held lines.
    public static void add(byte type, String text) {
        HudRenderer.messages.addElement(text);
        HudRenderer.messageTypes.addElement(new Byte(type));
        for (int i = 0; i < lines.length - 1; i++) {
            lines[i] = lines[i + 1];
        }
        lines[lines.length - 1] = text;
    }

    // Opens a private chat with a player: the partner is remembered and the log shown.
    public final void add(int id, String name) {
        if (!chatPartnerIds.contains(new Integer(id))) {
            chatPartnerIds.addElement(new Integer(id));
            chatPartnerNames.addElement(name);
        }
        add((byte) 7, new StringBuffer().append("与").append(name).append("私聊").toString());
        open();
    }

    // The friend list offers its names as recipients; nothing reads them, so none are kept.
    public final void setRecipients(String[] names) {
    }

    // Shows the held lines, newest first, in a message window; the right soft key (返回) closes it.
    public final void open() {
        StringBuffer text = new StringBuffer();
        for (int i = lines.length - 1; i >= 0; i--) {
            if (lines[i] != null && lines[i].length() > 0) {
                text.append(lines[i]).append("\n");
            }
        }
        Dialogs.showPrompt("消息记录", text.toString(), null, "返回");
    }

    // Runs with every manager reset: keeps the held lines.
    public final void reset() {
    }
}
