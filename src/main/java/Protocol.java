/**
 * Routes commands to their modules by the top byte (module 0x09 also by the next four bits):
 * getPayload asks the module's builder for the body of an outgoing command, handlePacket gives
 * an incoming body to the module's handler.
 */
public final class Protocol {
    /**
     * Has no instances; both routing methods are static.
     */
    private Protocol() {
    }

    /** The payload of an outgoing command; never null (no builder case gives an empty body). */
    public static byte[] getPayload(int cmd) {
        // Starts as null so that a module with no builder case, or a builder that returns null,
        // ends up as the empty array on the way out.
        byte[] payload = null;
        // The unsigned shift keeps the top byte in 0..255 even when bit 31 is set; for example,
        // 0x02000100 >>> 24 is 0x02, which routes to PlayerData.
        switch (cmd >>> 24) {
            case 0x01:
                payload = MenuController.buildPacket(cmd);
                break;
            case 0x02:
                payload = PlayerData.buildPacket(cmd);
                break;
            case 0x04:
                payload = GameContext.buildPacket(cmd);
                break;
            case 0x06:
            case 0x0C:
                payload = FriendManager.buildRequest(cmd);
                break;
            case 0x07:
                payload = ShortcutMenu.buildMessage(cmd);
                break;
            case 0x08:
                payload = AttributePanel.buildPacket(cmd);
                break;
            case 0x09:
                // Bits 20..23 pick the sub-module: 0x09B00000 gives 0xB and goes to TaskManager.
                // On this outgoing side there is no 0xD case, so a command with sub-module 0xD
                // gets the empty body.
                switch ((cmd >>> 20) & 0xF) {
                    case 0x0:
                        payload = NpcMenu.buildPacket(cmd);
                        break;
                    case 0xB:
                        payload = TaskManager.buildResponse(cmd);
                        break;
                }
                break;
            case 0x0B:
                payload = MailManager.buildRequest(cmd);
                break;
            case 0x0E:
                payload = AuctionController.buildPacket(cmd);
                break;
            case 0x10:
                payload = DuelController.buildMessage(cmd);
                break;
            case 0x20:
                payload = MessageHandler.buildRequest(cmd);
                break;
            case 0x40:
                payload = RelationshipHandler.buildMessage(cmd);
                break;
            case 0x50:
                payload = ShopController.buildRequest(cmd);
                break;
        }
        // Callers always get an array, so they can take its length without a null check.
        return payload == null ? new byte[0] : payload;
    }

    /**
     * Takes a received body (0x08, seq, int cmd, checksum, payload) and gives cmd and payload
     * to the module's handler.
     */
    public static void handlePacket(byte[] body) {
        // Bytes 2..5 hold cmd, high byte first; the & 0xFF masks stop negative bytes from
        // sign-extending over the higher bits. For example, bytes 02 00 01 80 give 0x02000180.
        int cmd = (body[2] & 0xFF) << 24 | (body[3] & 0xFF) << 16 | (body[4] & 0xFF) << 8 | (body[5] & 0xFF);
        // The payload begins at index 7, after the 0x08 marker, seq, the four cmd bytes and the
        // checksum at index 6. The body must be at least 7 bytes long, or the array size is
        // negative.
        byte[] payload = new byte[body.length - 7];
        // The copy gives handlers a payload that starts at index 0.
        System.arraycopy(body, 7, payload, 0, payload.length);
        // A top byte with no case is dropped without a handler being called.
        switch (cmd >>> 24) {
            case 0x01:
                MenuController.onPacket(cmd, payload);
                break;
            case 0x02:
                PlayerData.handlePacket(cmd, payload);
                break;
            case 0x04:
                GameContext.handlePacket(cmd, payload);
                break;
            case 0x06:
            // Modules 0x06 and 0x0C share one handler, which tells them apart by cmd.
            case 0x0C:
                FriendManager.handleResponse(cmd, payload);
                break;
            case 0x07:
                ShortcutMenu.handleMessage(cmd, payload);
                break;
            case 0x08:
                AttributePanel.handlePacket(cmd, payload);
                break;
            case 0x09:
                // Same four-bit split as in getPayload; sub-modules other than 0x0, 0xB and 0xD
                // are dropped.
                switch ((cmd >>> 20) & 0xF) {
                    case 0x0:
                        NpcMenu.handlePacket(cmd, payload);
                        break;
                    case 0xB:
                        TaskManager.dispatch(cmd, payload);
                        break;
                    case 0xD:
                        NpcPositionMenu.handlePacket(cmd, payload);
                        break;
                }
                break;
            case 0x0B:
                MailManager.handleResponse(cmd, payload);
                break;
            case 0x0E:
                AuctionController.handlePacket(cmd, payload);
                break;
            case 0x10:
                DuelController.handleMessage(cmd, payload);
                break;
            case 0x20:
                MessageHandler.handleMessage(cmd, payload);
                break;
            case 0x40:
                RelationshipHandler.handlePacket(cmd, payload);
                break;
            case 0x50:
                ShopController.handleNetworkData(cmd, payload);
                break;
        }
    }
}
