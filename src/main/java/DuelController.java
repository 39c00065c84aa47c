/**
 * Singleton that tracks one incoming duel request. duelReply is the reply byte: 1 accept, 2
 * decline, 0 idle.
 */
public final class DuelController {
    public static byte duelReply = 0;
    /**
     * Written into the outgoing message by buildMessage for type 268435712 and cleared by
     * closeDialog.
     */
    public static int pendingDuelId = 0;
    /**
     * The confirm dialog for the current request; while it is non-null, further requests are
     * declined automatically.
     */
    public PagedDialog dialog = null;
    private static DuelController instance = null;
    /**
     * True from accepting or starting a duel until its end message; while set, new requests are
     * declined.
     */
    private static boolean duelInProgress = false;

    private DuelController() {
    }

    public static DuelController getInstance() {
        if (instance == null) {
            instance = new DuelController();
        }
        return instance;
    }

    /**
     * Key 2 accepts and key 3 declines; both close all dialogs, record the reply and send message
     * 268435968, and other keys are ignored.
     */
    public final void onDialogResult(UiEvent event) {
        if (dialog == null) {
            return;
        }
        if (event.key == 2) {
            duelReply = 1;
            Dialogs.closeAll();
            Dialogs.confirmPending = false;
            duelInProgress = true;
            MainCanvas.gameManager.send(268435968);
            // closeDialog resets duelReply to 0, so it is called only after the reply is sent.
            closeDialog();
        } else if (event.key == 3) {
            duelReply = 2;
            Dialogs.closeAll();
            Dialogs.confirmPending = false;
            duelInProgress = false;
            MainCanvas.gameManager.send(268435968);
            closeDialog();
        }
    }

    /**
     * Also drops the singleton, so the next getInstance call creates a fresh controller.
     */
    public final void closeDialog() {
        if (dialog != null) {
            dialog.close();
            Dialogs.closeAll();
        }
        dialog = null;
        duelReply = 0;
        pendingDuelId = 0;
        instance = null;
    }

    public static void resetInstance() {
        instance = null;
    }

    /**
     * Loads data into PacketStream before dispatching, so each case reads its fields from the
     * start of this message.
     */
    public static void handleMessage(int type, byte[] data) {
        PacketStream.load(data);
        switch (type) {
            case 268435840:
                int partnerId = PacketStream.readInt();
                Entity partner = (PlayerUnit) EntityManager.findById(partnerId);
                // A sender that is not found gets no reply at all.
                if (partner == null) {
                    return;
                }
                // A prompt is shown only when no other request is open, no duel is running and the
                // dialog system is not busy; otherwise the decline reply 2 is sent right away. If
                // showConfirm returns null, nothing is sent and duelReply stays 1.
                if (getInstance().dialog == null && !duelInProgress && !Dialogs.busy) {
                    duelReply = 1;
                } else {
                    duelReply = 2;
                }
                if (duelReply == 1) {
                    getInstance().dialog = Dialogs.showConfirm("", new StringBuffer().append(partner.name).append("要和你切磋，同意吗？").toString());
                    if (getInstance().dialog != null) {
                        getInstance().dialog.commandId = 17000;
                    }
                } else {
                    MainCanvas.gameManager.send(268435968);
                }
                break;
            // Puts a text from the server into the message log with type 7.
            case 268436096:
                MessageLog.messageType = 7;
                MessageLog.messageText = PacketStream.readString();
                MessageLog.add(MessageLog.messageType, MessageLog.messageText);
                break;
            case 268436352:
                duelInProgress = true;
                MessageLog.messageType = 7;
                MessageLog.messageText = "切磋开始了";
                MessageLog.add(MessageLog.messageType, MessageLog.messageText);
                HudRenderer.resetCountdown();
                // The message carries both duelists' ids; whichever is not the local player's id
                // is taken as the partner.
                int first = PacketStream.readInt();
                int second = PacketStream.readInt();
                Entity target = null;
                if (first == PlayerData.getPlayer().id) {
                    target = EntityManager.findById(second);
                } else {
                    target = EntityManager.findById(first);
                }
                // Links both units to each other and selects the partner (a partner not known
                // here is left unlinked).
                PlayerData.getPlayer().duelPartner = target;
                if (target != null) {
                    target.duelPartner = PlayerData.getPlayer();
                }
                EntityManager.getInstance();
                EntityManager.select(target);
                break;
            // Duel end: closes a confirm that is still pending, logs the server text and unlinks
            // both sides of the partnership.
            case 268436608:
                if (Dialogs.confirmPending) {
                    Dialogs.closeAll();
                }
                duelInProgress = false;
                MessageLog.messageType = 7;
                MessageLog.messageText = PacketStream.readString();
                MessageLog.add(MessageLog.messageType, MessageLog.messageText);
                HudRenderer.resetCountdown();
                if (PlayerData.getPlayer().duelPartner != null) {
                    PlayerData.getPlayer().duelPartner.duelPartner = null;
                    PlayerData.getPlayer().duelPartner = null;
                }
                break;
        }
    }

    /**
     * Resets the stream and writes one field for the two known types; any other type returns
     * whatever toBytes gives right after reset.
     */
    public static byte[] buildMessage(int type) {
        PacketStream.reset();
        switch (type) {
            case 268435712:
                PacketStream.writeInt(pendingDuelId);
                break;
            case 268435968:
                PacketStream.writeByte(duelReply);
                break;
        }
        return PacketStream.toBytes();
    }
}
