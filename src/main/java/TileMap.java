/*
 * Holds the loaded isometric tile map and draws it, and also runs a separate point-selection
 * screen. A map arrives as a compressed blob in MessageHandler.pendingData; loadMap inflates it,
 * readMapData fills tileGrid, and isoOriginX is derived from mapHeight. Tile metrics come from
 * loadTileProps, which must run before any painting because every paint path indexes tileProps.
 * paint draws overlay tiles through paintTiles, then ground tiles and registered units column by
 * column through paintTileRange. The point screen uses arrays filled by MessageHandler:
 * updateState moves currentPoint between neighbours and paintScreen draws around a smoothed pan
 * offset.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Only the units array belongs to the singleton; all map and point-screen state is static.
 */
public final class TileMap {


    /**
     * Key/value pairs stored by addSlot, where -1 in both columns marks a free entry.
     */
    public static int[][] slots = new int[5][2];

    /**
     * Zero until getInstance first builds the instance; a 208-pixel screen gives 208 - 85 = 123.
     */
    public static int viewHeight = 0;
    public static byte stateFlag;
    public static int[][] spawnTable = new int[8][3];
    public static short mapId = 0;
    public static int scrollX;
    public static int scrollY;
    public static Image[] tileImages;
    /**
     * mapWidth bounds the first tileGrid index and mapHeight the second.
     */
    public static short mapWidth;
    public static short mapHeight;

    /**
     * Screen x of cell (0,0), set by loadMap to 20 * (mapHeight >> 1); mapHeight 30 gives 300.
     */
    private static int isoOriginX;
    // Each cell: bits 0-10 tile id, bit 11 unit marker, bits 12-15 variant.
    public static short[][] tileGrid;
    /**
     * One row per tile id. Column 0 is the height for ordinary variants and column 1 for variant
     * 1, columns 2 and 3 are x and y draw offsets, and column 4 equal to 1 marks tiles that
     * paintTiles draws and isSolid reports.
     */
    public static short[][] tileProps;
    public static String mapName;




    /**
     * Fixed capacity of 50; addUnit silently drops a unit once every entry is taken.
     */
    private Entity[] units = new Entity[50];
    private static TileMap instance = null;
    /**
     * Indexed by a cell's variant; variant 0 or any value past index 3 draws the image directly.
     */
    private static final byte[] drawModes = { 0, 1, 16, 4};
    /**
     * Offset added to every point-screen drawing; recordFocus moves it halfway toward the averaged
     * focus on each call.
     */
    private static int panX = 0;
    private static int panY = 0;
    private static int focusX = 0;
    private static int focusY = 0;
    public static short pointCount = 0;
    public static short[][] pointPositions = null;
    public static short[][] pointData = null;
    public static String[] pointLabels = null;
    public static short[][] hotRects = null;
    public static int homePoint = 0;
    private static byte markerSize = 15;
    /**
     * Stays -1 until a points message arrives, and paintScreen indexes pointPositions with it, so
     * that message must come first.
     */
    public static int currentPoint = -1;
    private static byte blinkCounter = 0;
    private static int[][] focusHistory = new int[4][2];

    /**
     * Replaces the table with four entries, all marked free.
     */
    public static void clearSlots() {
        slots = new int[4][2];
        for (int i = 0; i < 4; i++) {
            slots[i][0] = -1;
            slots[i][1] = -1;
        }
    }

    /**
     * Fills the first free entry; when all four are taken the pair is dropped silently.
     */
    public static void addSlot(int key, int value) {
        for (int i = 0; i < 4; i++) {
            if (slots[i][0] == -1) {
                slots[i][0] = key;
                slots[i][1] = value;
                return;
            }
        }
    }

    /**
     * Clears only the first exact match, so a pair added twice needs two calls.
     */
    private static void removeSlot(int key, int value) {
        for (int i = 0; i < 4; i++) {
            if (slots[i][0] == key && slots[i][1] == value) {
                slots[i][0] = -1;
                slots[i][1] = -1;
                return;
            }
        }
    }

    private TileMap() {
        viewHeight = MainCanvas.screenHeight - 20 - 40 - 25;
    }

    public static TileMap getInstance() {
        if (instance == null) {
            instance = new TileMap();
        }
        return instance;
    }

    public final void paint(Graphics graphics) {
        // Overlay tiles are drawn first, then the selected entity's overlay, then ground tiles
        // with units, then the target bar last.
        paintTiles(graphics, scrollX, scrollY, MainCanvas.screenWidth, viewHeight);
        if (EntityManager.selected != null) {
            EntityManager.selected.drawOverlay(graphics, 0, 20);
        }
        // Inverts the projection (tiles 20 wide, 10 high) at the viewport corners. minCol..maxCol
        // bounds the first grid index (limited by mapWidth) and minRow..maxRow the second. For
        // example, screenWidth 176 with scrollX at isoOriginX and scrollY 0 gives minRow -8, which
        // is clamped to 0.
        int minCol = (scrollY + (scrollX - isoOriginX) * 10 / 20) / 10;
        int maxCol = (scrollY + viewHeight + (scrollX + MainCanvas.screenWidth - isoOriginX) * 10 / 20) / 10 + 1;
        int minRow = (scrollY - (scrollX + MainCanvas.screenWidth - isoOriginX) * 10 / 20) / 10;
        int maxRow = (scrollY + viewHeight - (scrollX - isoOriginX) * 10 / 20) / 10 + 1;
        if (minCol < 0) {
            minCol = 0;
        }
        if (minRow < 0) {
            minRow = 0;
        }
        if (maxCol > mapWidth) {
            maxCol = mapWidth;
        }
        if (maxRow > mapHeight) {
            maxRow = mapHeight;
        }
        paintTileRange(graphics, minCol, minRow, maxCol, maxRow);
        HudRenderer.drawTargetBar(graphics, 0, 20);
    }

    /**
     * Takes the vertical pixel coordinate first. The result is the second grid index, which
     * callers store in tileY. For example, y=50 and x=isoOriginX+40 give 3.
     */
    public static int screenToTileY(int y, int x) {
        // Integer division truncates toward zero, so y=5 and x=isoOriginX+40 give (5 - 20) / 10 =
        // -1, not -2.
        return (y - (x - isoOriginX) * 10 / 20) / 10;
    }

    /**
     * Same argument order as screenToTileY, but the result is the first grid index. With the same
     * example it gives 7, and tileToScreenX(7, 3) returns isoOriginX+40 again.
     */
    public static int screenToTileX(int y, int x) {
        return (y + (x - isoOriginX) * 10 / 20) / 10;
    }

    private void paintTiles(Graphics graphics, int viewX, int viewY, int viewW, int viewH) {
        // Start one cell before the viewport corner so partly visible tiles at the top and left
        // edges are still drawn.
        int startCol = (viewY + (viewX - isoOriginX) * 10 / 20) / 10;
        int startRow = (viewY - (viewX - isoOriginX) * 10 / 20) / 10;
        startCol--;
        startRow--;
        int baseX = (20 * (startCol - startRow) >> 1) + isoOriginX - scrollX;
        int baseY = (10 * (startCol + startRow) >> 1) + 10 - scrollY + 20;
        // Each row steps the start cell by one in both indices, which moves the base 10 pixels
        // down with no horizontal shift. Each diagonal step raises tx and lowers ty, moving 20
        // pixels right.
        for (int row = -1; row < viewH / 10 + 2; row++) {
            for (int diag = -1; diag < viewW / 20 + 2; diag++) {
                // Layer 1 is the half-step cell (tx, ty-1), offset +10 x and -5 y; it is drawn
                // before layer 0 so layer 0 overlaps it.
                for (int layer = 1; layer >= 0; layer--) {
                    int tx = startCol + diag;
                    int ty = startRow - diag - layer;
                    if (tx < 0 || tx >= mapWidth || ty < 0 || ty >= mapHeight) {
                        continue;
                    }
                    int tileId = tileGrid[tx][ty] & 0x7FF;
                    int variant = tileGrid[tx][ty] >> 12 & 0xF;
                    int sx = baseX + diag * 20 - tileProps[tileId][2] + layer * 10;
                    int sy = baseY - tileProps[tileId][3] - layer * 5;
                    // Id 0 is empty and ground tiles (column 4 of 0) are left for paintTileRange.
                    if (tileId != 0 && tileProps[tileId][4] == 1) {
                        drawTile(graphics, tileId, sx, sy, variant);
                    }
                }
            }
            baseY += 10;
            startCol++;
            startRow++;
        }
    }

    public static int tileToScreenX(int tx, int ty) {
        // Subtraction binds before the shift, so the result is 20 * ((tx - ty) >> 1);
        // tileToScreenX(4, 1) is isoOriginX + 20.
        return 20 * (tx - ty >> 1) + isoOriginX;
    }

    public static int tileToScreenY(int tx, int ty) {
        // tileToScreenY(7, 3) is 10 * 5 + 5 = 55.
        return 10 * (tx + ty >> 1) + 5;
    }

    /**
     * mapId is set even if reading fails; readMapData's false result is ignored, so the previous
     * grid stays and isoOriginX is recomputed from the old mapHeight.
     */
    public final void loadMap(short id) {
        try {
            mapId = id;
            readMapData(decompress(MessageHandler.pendingData));
            isoOriginX = 20 * (mapHeight >> 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns null on any inflate error; readMapData then fails inside its own try and returns
     * false.
     */
    private static byte[] decompress(byte[] data) {
        byte[] result = null;
        try {
            result = Decompressor.inflate(data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    public static void centerOn(int x, int y) {
        // Puts pixel (x, y) at the view centre, raised by 10 more; screen 176, viewHeight 123 and
        // centerOn(300, 200) give scrollX 212 and scrollY 129.
        scrollX = x - (MainCanvas.screenWidth >> 1);
        scrollY = y - (viewHeight >> 1) - 10;
    }

    /**
     * Header: UTF string, byte, int width, int height, two ignored ints, then width * height
     * shorts with the first index outer. The new grid replaces tileGrid only after every cell has
     * been read, so any failure leaves the previous map in place.
     */
    private static boolean readMapData(byte[] data) {
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(bytes);
            input.readUTF();
            input.readByte();
            int width = input.readInt();
            int height = input.readInt();
            input.readInt();
            input.readInt();
            if (width < 0 || width > Short.MAX_VALUE || height < 0 || height > Short.MAX_VALUE
                    || (long) width * height * 2 > data.length) {
                return false;
            }
            short[][] grid = new short[width][height];
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    short cell = input.readShort();
                    // Tile ids are checked against tileProps only when the table is already
                    // loaded.
                    if (tileProps != null && (cell & 0x7FF) >= tileProps.length) {
                        return false;
                    }
                    grid[x][y] = cell;
                }
            }
            mapWidth = (short) width;
            mapHeight = (short) height;
            tileGrid = grid;
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Format: int rows, int columns, then rows * columns ints narrowed to short. If the first
     * reads fail, tileProps keeps its old value; a failure partway through leaves the new table
     * partly filled.
     */
    public static void loadTileProps(String path) {
        try {
            InputStream resource = "".getClass().getResourceAsStream(path);
            DataInputStream input = new DataInputStream(resource);
            int rows = input.readInt();
            int cols = input.readInt();
            tileProps = new short[rows][cols];
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    tileProps[r][c] = (short) input.readInt();
                }
            }
            input.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Walks each column x over rows y. Units on marked cells are drawn before the cell's own tile.
     * An empty cell can end the column early depending on the cell below it, and a ground tile
     * taller than one cell repaints the columns to its left from the next row down.
     */
    private void paintTileRange(Graphics graphics, int startX, int startY, int endX, int endY) {
        if (startX < 0) {
            startX = 0;
        }
        if (startY < 0) {
            startY = 0;
        }
        if (endX > mapWidth) {
            endX = mapWidth;
        }
        if (endY > mapHeight) {
            endY = mapHeight;
        }
        for (int x = startX; x < endX; x++) {
            for (int y = startY; y < endY; y++) {
                int tileId = tileGrid[x][y] & 0x7FF;
                int variant = tileGrid[x][y] >> 12 & 0xF;
                if ((tileGrid[x][y] >> 11 & 1) != 0) {
                    int length = units.length;
                    for (int u = 0; u < length; u++) {
                        Entity unit;
                        if ((unit = units[u]) == null) {
                            continue;
                        }
                        // A unit is drawn only if its screen y, after scrolling and the 20-pixel
                        // top offset, lies strictly between 20 and viewHeight + 30.
                        if (x == unit.tileX && y == unit.tileY
                                && unit.y - scrollY + 20 < viewHeight + 20 + 10
                                && unit.y - scrollY + 20 > 20) {
                            unit.draw(graphics, 0, 20);
                        }
                    }
                }
                if (tileProps[tileId][4] == 1 && tileId != 0) {
                    continue;
                }
                // For an empty cell: a next row past endY ends the column, and an empty next cell
                // moves on. A ground next cell shorter than 2 ends the column; otherwise an
                // overlay next cell triggers the row scan below.
                if (tileId == 0) {
                    int nextY;
                    if ((nextY = y + 1) >= endY) {
                        break;
                    }
                    int nextId;
                    if ((nextId = tileGrid[x][nextY] & 0x7FF) == 0) {
                        continue;
                    }
                    if (tileProps[nextId][4] == 0) {
                        if (((tileGrid[x][nextY] >>> 12 & 0xF) == 1 ? tileProps[nextId][1] : tileProps[nextId][0]) < 2) {
                            break;
                        }
                    } else {
                        short span = 0;
                        int scanId;
                        // Scans this row rightward past empty cells and cells of height 1 or less,
                        // using the current cell's variant; span holds the last height read, and a
                        // taller cell ends the column.
                        for (int scanX = x; scanX < endX && ((scanId =
                                tileGrid[scanX][nextY - 1] & 0x7FF) == 0
                                || (span = variant == 1 ? tileProps[scanId][1] : tileProps[scanId][0])
                                <= 1); scanX++) {
                        }
                        if (span > 1) {
                            break;
                        }
                    }
                }
                if (tileProps[tileId][4] == 0) {
                    int drawX;
                    // Variant 1 is aligned from the image's right edge, so its width is subtracted
                    // and the x offset added instead of subtracted.
                    if (variant == 1) {
                        drawX = (20 * (x - y) >> 1) + isoOriginX - scrollX - tileImages[tileId - 1].getWidth()
                                + tileProps[tileId][2];
                    } else {
                        drawX = (20 * (x - y) >> 1) + isoOriginX - scrollX - tileProps[tileId][2];
                    }
                    int drawY = (10 * (x + y) >> 1) + 10 - scrollY - tileProps[tileId][3];
                    drawX += 0;
                    drawY += 20;
                    if (drawY < viewHeight + 20) {
                        if (variant == 1) {
                            AppUtils.drawImageRegion(graphics, tileImages[tileId - 1], drawX, drawY, Graphics.TOP | Graphics.LEFT, 1);
                        } else {
                            graphics.drawImage(tileImages[tileId - 1], drawX, drawY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    short height;
                    // A tile of height 3 at (10, 5) repaints columns 8 and 9 from row 6 to endY,
                    // since paintTileRange clamps the start and stops before the end column.
                    if ((height = variant == 1 ? tileProps[tileId][1] : tileProps[tileId][0]) > 1) {
                        paintTileRange(graphics, x - height + 1, y + 1, x, endY);
                    }
                }
            }
        }
    }

    /**
     * No duplicate check: adding the same unit twice takes two entries.
     */
    public final void addUnit(Entity unit) {
        int length = units.length;
        for (int i = 0; i < length; i++) {
            if (units[i] == null) {
                units[i] = unit;
                return;
            }
        }
    }

    /**
     * Matches by reference. A type-5 unit also frees the slot keyed by its current tile, so it
     * must be removed before its tile changes.
     */
    public final void removeUnit(Entity unit) {
        int length = units.length;
        for (int i = 0; i < length; i++) {
            if (units[i] == unit) {
                units[i] = null;
                if (unit.type == 5) {
                    removeSlot(unit.tileX, unit.tileY);
                }
                return;
            }
        }
    }

    /**
     * Sets bit 11 so paintTileRange checks units at this cell; the bit is never cleared in this
     * class, and out-of-range cells are ignored.
     */
    public static void markTile(int x, int y) {
        if (x < mapWidth && y < mapHeight && x >= 0 && y >= 0) {
            tileGrid[x][y] = (short) (tileGrid[x][y] | 0x800);
        }
    }

    /**
     * Cells outside the map and empty cells count as not solid.
     */
    public static boolean isSolid(int x, int y) {
        if (x < mapWidth && y < mapHeight && x >= 0 && y >= 0) {
            int tileId;
            if ((tileId = tileGrid[x][y] & 0x7FF) != 0 && tileProps[tileId][4] == 1) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Images are indexed by id - 1 because id 0 has no image.
     */
    private static void drawTile(Graphics graphics, int tileId, int x, int y, int variant) {
        byte mode;
        if ((mode = variant >= 0 && variant < drawModes.length ? drawModes[variant] : 0) == 0) {
            graphics.drawImage(tileImages[tileId - 1], x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        AppUtils.drawImageRegion(graphics, tileImages[tileId - 1], x, y, Graphics.TOP | Graphics.LEFT, mode);
    }

    /**
     * Only the first matching branch runs per call. Key 18 drops the point arrays and returns to
     * state 3, and each pair of keys maps to one direction from 1 to 4.
     */
    public static void updateState() {
        if (MainCanvas.consumeKey((byte) 18)) {
            hotRects = null;
            pointLabels = null;
            pointPositions = null;
            pointData = null;
            MainCanvas.instance.setState((byte) 3);
            // In open mode 3 with held flag 3 set, the flag is cleared and the HUD menu is left
            // unchanged.
            if (Config.openMode == 3 && MainCanvas.heldFlags[3]) {
                MainCanvas.heldFlags[3] = false;
                return;
            }
            HudRenderer.getInstance().setMode((byte) 0);
            HudRenderer.getInstance().menu.selectedIndex = 6;
        } else if (MainCanvas.consumeKey((byte) 11) || MainCanvas.consumeKey((byte) 2)) {
            moveSelection((byte) 1);
        } else if (MainCanvas.consumeKey((byte) 13) || MainCanvas.consumeKey((byte) 8)) {
            moveSelection((byte) 2);
        } else if (MainCanvas.consumeKey((byte) 10) || MainCanvas.consumeKey((byte) 4)) {
            moveSelection((byte) 3);
        } else if (MainCanvas.consumeKey((byte) 12) || MainCanvas.consumeKey((byte) 6)) {
            moveSelection((byte) 4);
        }
    }

    public static void paintScreen(Graphics graphics) {
        // Recentring on every frame feeds recordFocus each time, so the pan offset keeps
        // converging even without input; the clip leaves a 5-pixel border.
        centerOnPoint(currentPoint);
        graphics.setClip(5, 5, MainCanvas.screenWidth - 10, MainCanvas.screenHeight - 10);
        graphics.setColor(65280);
        paintRegions(graphics);
        for (byte index = 0; index < pointCount; index++) {
            graphics.setClip(5, 5, MainCanvas.screenWidth - 10, MainCanvas.screenHeight - 10);
            paintFocusBox(graphics, index);
        }
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        drawFrame(graphics, 2, 2, MainCanvas.screenWidth - 4, MainCanvas.screenHeight - 4);
        paintPointMarker(graphics, homePoint);
        paintBlinkingCursor(graphics, currentPoint);
        graphics.setColor(10255690);
        graphics.drawString("\u8fd4\u56de", MainCanvas.screenWidth - 36, MainCanvas.screenHeight - 22, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawFrame(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(920069);
        graphics.drawRect(x - 1, y - 1, w + 3, h + 3);
        graphics.setColor(9466695);
        graphics.drawRect(x, y, w, h);
    }

    private static void paintRegions(Graphics graphics) {
        graphics.setColor(6431768);
        int length = hotRects.length;
        for (int i = 0; i < length; i++) {
            graphics.fillRect(panX + hotRects[i][0], panY + hotRects[i][1], hotRects[i][2], hotRects[i][3]);
        }
    }

    // Directions 1..4 map to neighbour indices stored in pointData[..][2..5].
    private static void moveSelection(byte direction) {
        // Direction 3, for example, reads pointData[currentPoint][4]; -1 or any index outside
        // pointPositions keeps the current point.
        byte dir;
        int target;
        if ((dir = (byte) (direction - 1)) >= 0 && dir < 4) {
            short next;
            if ((next = pointData[currentPoint][dir + 2]) >= 0 && next < pointPositions.length) {
                target = next;
            } else {
                target = currentPoint;
            }
        } else {
            target = currentPoint;
        }
        centerOnPoint(target);
        currentPoint = target;
    }

    /**
     * The focus is the negated offset that puts the point at the centre. Screen width 176 gives
     * (176 - 13) >> 1 = 81, so point x 200 gives focusX -119 and draws at 81.
     */
    private static void centerOnPoint(int index) {
        short pointX = pointPositions[index][0];
        short pointY = pointPositions[index][1];
        focusX = pointX - (MainCanvas.screenWidth - 13 >> 1);
        focusX *= -1;
        focusY = pointY - (MainCanvas.screenHeight - 13 >> 1);
        focusY *= -1;
        recordFocus(focusX, focusY);
    }

    private static void paintFocusBox(Graphics graphics, int index) {
        short pointX = pointPositions[index][0];
        short pointY = pointPositions[index][1];
        // A 17-pixel box starting 9 pixels up and left of the point, with a 13-pixel inner
        // outline.
        int boxX = pointX - 8 - 1 + panX;
        int boxY = pointY - 8 - 1 + panY;
        graphics.setColor(0);
        graphics.fillRect(boxX, boxY, 17, 17);
        graphics.setColor(8415039);
        graphics.drawRect(boxX, boxY, 17, 17);
        graphics.drawRect(pointX - 6 - 1 + panX, pointY - 6 - 1 + panY, 13, 13);
        graphics.setColor(2631720);
    }

    private static void paintPointMarker(Graphics graphics, int index) {
        short pointX = pointPositions[index][0];
        short pointY = pointPositions[index][1];
        int markX = pointX - 6 + panX;
        int markY = pointY - 6 + panY;
        graphics.setColor(16745529);
        graphics.fillRect(markX, markY, 13, 13);
    }

    private static void paintBlinkingCursor(Graphics graphics, int index) {
        // The counter runs 1 to 14 and then resets to 0, so the cursor size alternates between 15
        // and 17 every two frames.
        if ((++blinkCounter & 0xF) == 15) {
            blinkCounter = 0;
        }
        if (blinkCounter % 4 < 2) {
            markerSize = 15;
        } else {
            markerSize = 17;
        }
        short pointX = pointPositions[index][0];
        short pointY = pointPositions[index][1];
        graphics.setColor(16770873);
        graphics.drawRect(pointX - (markerSize >> 1) - 1 + panX, pointY - (markerSize >> 1) - 1 + panY,
                markerSize, markerSize);
        paintPointLabel(graphics, index);
    }

    private static void paintPointLabel(Graphics graphics, int index) {
        int width = MainCanvas.screenWidth - 1;
        String label = pointLabels[index];
        int type = pointData[index][1];
        // An out-of-range type shows an empty name. The text is anchored TOP|HCENTER.
        String typeName = type >= 0 && type < Config.typeNames.length ? Config.typeNames[type] : "";
        String text = label + "(" + typeName + ")";
        graphics.setColor(0);
        graphics.fillRect(0, 7, width, 25);
        graphics.setColor(8415039);
        graphics.drawRect(0, 7, width, 25);
        graphics.drawRect(2, 9, width - 4, 21);
        graphics.setColor(15182943);
        graphics.drawString(text, MainCanvas.screenWidth >> 1, 9, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Slots are not touched, so any slot entries stay.
     */
    public final void resetUnits() {
        units = new Entity[50];
    }

    // Smooths the pan offset by averaging recent focus targets.
    private static final void recordFocus(int x, int y) {
        // With history all zero, pan 0 and focus x -119, the history becomes [0, 0, 0, -119], the
        // average is -29 by truncation, and panX becomes -29 >> 1 = -15.
        int last = focusHistory.length - 1;
        for (int i = 0; i < last; i++) {
            focusHistory[i][0] = focusHistory[i + 1][0];
            focusHistory[i][1] = focusHistory[i + 1][1];
        }
        focusHistory[last][0] = x;
        focusHistory[last][1] = y;
        int sumX = 0;
        int sumY = 0;
        for (int i = 0; i <= last; i++) {
            sumX += focusHistory[i][0];
            sumY += focusHistory[i][1];
        }
        int avgX = sumX / (last + 1);
        int avgY = sumY / (last + 1);
        panX = avgX + panX >> 1;
        panY = avgY + panY >> 1;
    }
}
