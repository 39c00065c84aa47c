/**
 * Singleton that tracks one incoming request. tradeState is the reply byte: 1 accept, 2 decline, 0
 * idle.
 */
public final class TradeController {
    public static byte tradeState = 0;
    public static int pendingTradeId = 0;
    public PagedDialog dialog = null;
    private static TradeController instance = null;
    private static boolean tradeInProgress = false;

    private TradeController() {
    }

    public static TradeController getInstance() {
        if (instance == null) {
            instance = new TradeController();
        }
        return instance;
    }

    public final void onDialogResult(UiEvent event) {
        if (dialog == null) {
            return;
        }
        if (event.key == 2) {
            tradeState = 1;
            Dialogs.closeAll();
            Dialogs.confirmPending = false;
            tradeInProgress = true;
            MainCanvas.gameManager.send(268435968);
            // closeDialog resets tradeState to 0, so it is called only after the reply is sent.
            closeDialog();
        } else if (event.key == 3) {
            tradeState = 2;
            Dialogs.closeAll();
            Dialogs.confirmPending = false;
            tradeInProgress = false;
            MainCanvas.gameManager.send(268435968);
            closeDialog();
        }
    }

    public final void closeDialog() {
        if (dialog != null) {
            dialog.close();
            Dialogs.closeAll();
        }
        dialog = null;
        tradeState = 0;
        pendingTradeId = 0;
        // Dropping the instance means the next request starts with no dialog.
        instance = null;
    }

    public static void resetInstance() {
        instance = null;
    }

    public static void handleMessage(int type, byte[] data) {
        PacketStream.load(data);
        switch (type) {
            case 268435840:
                int partnerId = PacketStream.readInt();
                Entity partner = (PlayerUnit) EntityManager.findById(partnerId);
                // A request from an unknown unit is dropped without a reply.
                if (partner == null) {
                    return;
                }
                // The request is declined automatically while a dialog is open, a session is
                // running or Dialogs is busy.
                if (getInstance().dialog == null && !tradeInProgress && !Dialogs.busy) {
                    tradeState = 1;
                } else {
                    tradeState = 2;
                }
                if (tradeState == 1) {
                    getInstance().dialog = Dialogs.showConfirm("", new StringBuffer().append(partner.name).append("要和你切磋，同意吗？").toString());
                    if (getInstance().dialog != null) {
                        getInstance().dialog.commandId = 17000;
                    }
                } else {
                    MainCanvas.gameManager.send(268435968);
                }
                break;
            case 268436096:
                MessageLog.messageType = 7;
                MessageLog.messageText = PacketStream.readString();
                MessageLog.add(MessageLog.messageType, MessageLog.messageText);
                break;
            case 268436352:
                tradeInProgress = true;
                MessageLog.messageType = 7;
                MessageLog.messageText = "切磋开始了";
                MessageLog.add(MessageLog.messageType, MessageLog.messageText);
                HudRenderer.resetCountdown();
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
                PlayerData.getPlayer().tradePartner = target;
                if (target != null) {
                    target.tradePartner = PlayerData.getPlayer();
                }
                EntityManager.getInstance();
                EntityManager.select(target);
                break;
            case 268436608:
                if (Dialogs.confirmPending) {
                    Dialogs.closeAll();
                }
                tradeInProgress = false;
                MessageLog.messageType = 7;
                MessageLog.messageText = PacketStream.readString();
                MessageLog.add(MessageLog.messageType, MessageLog.messageText);
                HudRenderer.resetCountdown();
                // Unlinks both sides so neither unit keeps a partner.
                if (PlayerData.getPlayer().tradePartner != null) {
                    PlayerData.getPlayer().tradePartner.tradePartner = null;
                    PlayerData.getPlayer().tradePartner = null;
                }
                break;
        }
    }

    public static byte[] buildMessage(int type) {
        PacketStream.reset();
        switch (type) {
            case 268435712:
                PacketStream.writeInt(pendingTradeId);
                break;
            case 268435968:
                // The reply payload is the single state byte.
                PacketStream.writeByte(tradeState);
                break;
        }
        return PacketStream.toBytes();
    }
}
