/**
 * Decodes incoming server messages into shared game state and encodes outgoing requests, both
 * through the static PacketStream buffer. handleMessage loads the payload and then reads fields in
 * a fixed order for three message types. The first is a map-entry reply: a refusal reverts the
 * player's step, and a success resets actors and stores map parameters. The second is a raw map
 * blob kept in pendingData with dataReady set. The third is a list of map points and rectangles
 * for TileMap's point screen. buildRequest resets the buffer and writes the fields of one request
 * type; mapEntered and dataReady are only ever set to true in this class.
 */
public final class MessageHandler {
    public static boolean dataReady;
    /**
     * Raw compressed map bytes; TileMap.loadMap inflates this array, so the blob message must be
     * handled before loadMap runs.
     */
    public static byte[] pendingData;
    public static boolean mapEntered;
    /**
     * Read from a successful map-entry reply and written back by buildRequest for type 536871680.
     */
    public static short mapSeed;
    public static byte mapType;
    public static boolean isAttackMode;

    public static void handleMessage(int type, byte[] data) {
        // Every branch reads from this one buffer, so fields must be read in exactly the order the
        // sender wrote them; a type not listed below loads the data and reads nothing.
        PacketStream.load(data);
        switch (type) {
            case 536871296: {
                byte enterResult;
                // Any result other than 1 is a refusal: y moves by 12 pixels for directions 1 and
                // 2, or x by 6 for directions 3 and 4, and the tile is then recomputed from the
                // moved position.
                if ((enterResult = PacketStream.readByte()) != 1) {
                    if (PlayerData.getPlayer().moveDir == 1) {
                        PlayerData.getPlayer().y += 12;
                    } else if (PlayerData.getPlayer().moveDir == 2) {
                        PlayerData.getPlayer().y -= 12;
                    } else if (PlayerData.getPlayer().moveDir == 3) {
                        PlayerData.getPlayer().x += 6;
                    } else if (PlayerData.getPlayer().moveDir == 4) {
                        PlayerData.getPlayer().x -= 6;
                    }
                    // Both screenToTile methods take the vertical coordinate first, which is why y
                    // is passed before x here.
                    PlayerData.getPlayer().tileX = TileMap.screenToTileX(PlayerData.getPlayer().y, PlayerData.getPlayer().x);
                    PlayerData.getPlayer().tileY = TileMap.screenToTileY(PlayerData.getPlayer().y, PlayerData.getPlayer().x);
                    MainCanvas.gameManager.send(33554688);
                    PlayerData.getPlayer().placed = true;
                    MainCanvas.clearKeys();
                    // Codes 2 to 5 each choose their own message; any other refusal code,
                    // including 0 or a negative byte, falls to the default text.
                    switch (enterResult) {
                        case 2:
                            MessageLog.add((byte) 7, "您不能进入敌对阵营的领地！");
                            break;
                        case 3:
                            MessageLog.add((byte) 7, "您的等级不够，不能进入此领地！");
                            break;
                        case 4:
                            MessageLog.add((byte) 7, "不在攻城时间，不能进入！");
                            break;
                        case 5:
                            MessageLog.add((byte) 7, "当前人数已满，不能进入！");
                            break;
                        default:
                            MessageLog.add((byte) 7, "没有开放此地图！");
                            break;
                    }
                    MainCanvas.instance.setState((byte) 3);
                }
                // On success every actor's tile, target and path step are set to -1 before the new
                // map's fields are read, so no actor keeps a cell from the previous map.
                if (enterResult == 1) {
                    int size = ActorList.actors.size();
                    for (int i = 0; i < size; i++) {
                        Entity actor;
                        // actor and other refer to the same element.
                        Entity other = actor = (Entity) ActorList.actors.elementAt(i);
                        actor.tileY = -1;
                        actor.tileX = -1;
                        actor.targetId = -1;
                        other.pathStep = -1;
                    }
                    MainCanvas.instance.midlet.display.setCurrent(MainCanvas.instance);
                    // Field order: short seed, byte map type, byte mode where 3 means attack mode,
                    // eight spawn rows of three bytes, sixteen skipped bytes, then the map name
                    // string.
                    mapSeed = PacketStream.readShort();
                    mapType = PacketStream.readByte();
                    isAttackMode = PacketStream.readByte() == 3;
                    TileMap.clearSlots();
                    TileMap.spawnTable = new int[8][3];
                    for (int i = 0; i < 8; i++) {
                        TileMap.spawnTable[i][0] = PacketStream.readByte();
                        TileMap.spawnTable[i][1] = PacketStream.readByte();
                        TileMap.spawnTable[i][2] = PacketStream.readByte();
                    }
                    for (int i = 0; i < 16; i++) {
                        PacketStream.readByte();
                    }
                    TileMap.mapName = PacketStream.readString();
                    // The state, stateCounter and timeoutCounter change only when the canvas is
                    // paused; otherwise only mapEntered records the entry.
                    if (MainCanvas.paused) {
                        MainCanvas.instance.setState((byte) 10);
                        MainCanvas.stateCounter = 0;
                        MainCanvas.timeoutCounter = 0;
                    }
                    mapEntered = true;
                }
                return;
            }
            case 536871552:
                int length = PacketStream.readInt();
                // The declared length must fit inside the received message, which bounds the
                // allocation; a negative or larger value drops the message without touching
                // dataReady.
                if (length < 0 || length > data.length) {
                    return;
                }
                pendingData = new byte[length];
                pendingData = PacketStream.readBytes(length);
                dataReady = true;
                return;
            case 536872064:
                // The sender's index is one-based. For example, home 1 with a total of 5 becomes
                // index 0 and passes, while home 0 becomes -1 and the message is dropped before
                // any TileMap field changes.
                int home = PacketStream.readInt() - 1;
                short pointTotal = PacketStream.readShort();
                if (pointTotal < 0 || home < 0 || home >= pointTotal) {
                    return;
                }
                TileMap.currentPoint = TileMap.homePoint = home;
                TileMap.pointCount = pointTotal;
                TileMap.pointPositions = new short[TileMap.pointCount][2];
                TileMap.pointData = new short[TileMap.pointCount][6];
                TileMap.pointLabels = new String[TileMap.pointCount];
                short count = TileMap.pointCount;
                // Per point: label string, x and y shorts, two bytes (column 1 is the type shown
                // in the label), then four neighbour indices that moveSelection reads from columns
                // 2 to 5.
                for (int i = 0; i < count; i++) {
                    TileMap.pointLabels[i] = PacketStream.readString();
                    TileMap.pointPositions[i][0] = PacketStream.readShort();
                    TileMap.pointPositions[i][1] = PacketStream.readShort();
                    TileMap.pointData[i][0] = (short) PacketStream.readByte();
                    TileMap.pointData[i][1] = (short) PacketStream.readByte();
                    TileMap.pointData[i][2] = PacketStream.readShort();
                    TileMap.pointData[i][3] = PacketStream.readShort();
                    TileMap.pointData[i][4] = PacketStream.readShort();
                    TileMap.pointData[i][5] = PacketStream.readShort();
                }
                short rectCount = PacketStream.readShort();
                // A negative rectangle count returns after the points are already stored, without
                // changing the state.
                if (rectCount < 0) {
                    return;
                }
                TileMap.hotRects = new short[rectCount][4];
                for (int i = 0; i < rectCount; i++) {
                    TileMap.hotRects[i][0] = PacketStream.readShort();
                    TileMap.hotRects[i][1] = PacketStream.readShort();
                    TileMap.hotRects[i][2] = PacketStream.readShort();
                    TileMap.hotRects[i][3] = PacketStream.readShort();
                }
                HudRenderer.getInstance().closeMenu();
                // The state switches only after every point array and hotRects have been filled.
                MainCanvas.instance.setState((byte) 14);
                Dialogs.close();
                return;
        }
    }

    public static byte[] buildRequest(int type) {
        // Resetting first makes each request hold only its own fields; a type not listed writes no
        // fields.
        PacketStream.reset();
        switch (type) {
            case 536871168:
                PacketStream.writeByte(TileMap.stateFlag);
                break;
            case 536871424:
                PacketStream.writeShort(TileMap.mapId);
                break;
            case 536871680:
                // The request is a constant int 1 followed by the seed from the last map-entry
                // reply.
                PacketStream.writeInt(1);
                PacketStream.writeShort(mapSeed);
                break;
        }
        return PacketStream.toBytes();
    }
}
