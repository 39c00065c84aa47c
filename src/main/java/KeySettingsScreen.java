/*
 * Key and network settings screen. Row 0 cycles the network option, rows 1 and 2 capture the left
 * and right soft key codes, and FIRE on row 3 applies the choices, saves them in the "KEYRM"
 * record and switches MainCanvas to screenId. loadSettings reads that record back into the same
 * fields and into the settings array.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class KeySettingsScreen
{
    /**
     * State passed to MainCanvas.setState when the settings are confirmed.
     */
    public byte screenId = 0;
    /**
     * Cycles 0, 1, 2 on each paint to shrink and regrow the row marker.
     */
    public byte blinkFrame = 0;
    public String[] settingLabels = { "网络:", "请按左软键", "请按右软键", "请按中间键完成设置" };
    /**
     * Index 0 is never drawn, because row 0 shows the network option instead. Rows 1 and 2 show
     * "ok" once a key is captured.
     */
    public String[] settingValues = { "", "", "", "" };

    public String[] networkOptions = { "< CMWAP >", "< CMNET >" };

    public byte selectedRow = 0;
    public byte selectedOption = 0;

    /**
     * Same layout as the "KEYRM" record: network option, left soft key, right soft key. It reads
     * MainCanvas's keys at construction.
     */
    public byte[] settings = { 0, (byte) MainCanvas.softKeyLeft, (byte) MainCanvas.softKeyRight };

    /**
     * Digit keys, '*', '#', and the keys for Canvas LEFT, RIGHT, UP, DOWN and FIRE cannot be taken
     * as soft keys. The initializer requires MainCanvas.instance to exist.
     */
    public int[] reservedKeyCodes = { Canvas.KEY_NUM0, Canvas.KEY_NUM1, Canvas.KEY_NUM2, Canvas.KEY_NUM3,
        Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM7, Canvas.KEY_NUM8, Canvas.KEY_NUM9,
        Canvas.KEY_STAR, Canvas.KEY_POUND, MainCanvas.instance.getKeyCode(Canvas.LEFT),
        MainCanvas.instance.getKeyCode(Canvas.RIGHT), MainCanvas.instance.getKeyCode(Canvas.UP),
        MainCanvas.instance.getKeyCode(Canvas.DOWN), MainCanvas.instance.getKeyCode(Canvas.FIRE) };

    public final void paint(final Graphics g)
    {
        MainCanvas.drawPanel(g, 2, 2, MainCanvas.screenWidth - 4, MainCanvas.screenHeight - 4);
        g.setColor(15587742);
        // Positions scale a 176×204 layout to the screen. For example, a 240-pixel width gives
        // itemX = 4800/176 = 27.
        final int titleY = 5 * MainCanvas.screenHeight / 204;
        final int itemX = 20 * MainCanvas.screenWidth / 176;
        final int itemY = 30 * MainCanvas.screenHeight / 204;
        final int selectorOffsetX = 7 * MainCanvas.screenWidth / 176;
        final int selectorBaseY = 33 * MainCanvas.screenHeight / 204;
        final int phoneX = (MainCanvas.screenWidth - 50) >> 1;
        final int phoneY = 106 * MainCanvas.screenHeight / 204;
        g.drawString("按键设置", MainCanvas.screenWidth >> 1, titleY, Graphics.TOP | Graphics.HCENTER);
        int i = 0; for (int j = settingLabels.length; i < j; ++i)
        {
            if (selectedRow == i)
                g.setColor(16768784);
            else
                g.setColor(10255690);
            if (i == 0)
            {
                g.drawString(new StringBuffer().append(settingLabels[i]).append(networkOptions[selectedOption]).toString(), itemX, itemY + 20 * i, Graphics.TOP | Graphics.LEFT);
            }
            else
                g.drawString(new StringBuffer().append(settingLabels[i]).append(settingValues[i]).toString(), itemX, itemY + 20 * i, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(16768784);
        // The marker square shrinks from 8×8 to 6×6 to 4×4 while staying centred.
        g.fillRect(selectorOffsetX + blinkFrame, selectorBaseY + blinkFrame + 20 * selectedRow, 8 - 2 * blinkFrame, 8 - 2 * blinkFrame);
        ++blinkFrame;
        if (blinkFrame >= 3)
            blinkFrame = 0;
        g.setColor(1518642);
        g.fillRect(phoneX, phoneY, 50, 98);
        g.setColor(3307397);
        g.fillRect(phoneX + 4, phoneY + 4, 42, 47);
        g.setColor(4954267);
        g.fillRect(phoneX + 2, phoneY + 54, 15, 8);
        g.fillRect(phoneX + 50 - 2 - 15, phoneY + 54, 15, 8);
        // While a soft-key row is selected, the matching key on the phone sketch flashes with a
        // 1-in-2 chance on each paint.
        if ((selectedRow == 1) && (AppUtils.randomInt(2) == 0))
        {
            g.setColor(65535);
            g.fillRect(phoneX + 2, phoneY + 54, 15, 8);
        }
        if ((selectedRow == 2) && (AppUtils.randomInt(2) == 0))
        {
            g.setColor(65535);
            g.fillRect(phoneX + 50 - 2 - 15, phoneY + 54, 15, 8);
        }
    }

    /**
     * Scans the whole list, so any match makes the key unusable.
     */
    private boolean isFreeKey(final int key)
    {
        boolean isFree = true;
        int i = 0; for (int len = reservedKeyCodes.length; i < len; ++i)
            if (key == reservedKeyCodes[i])
                isFree = false;
        return isFree;
    }

    public final void handleKey(final int key)
    {
        try
        {
            // Navigation is handled first. The switch below then runs on the row that is selected
            // after the move.
            final int action = MainCanvas.instance.getGameAction(key);
            if (selectedRow == 0)
                if (action == Canvas.LEFT)
                {
                    --selectedOption;
                    if (selectedOption < 0)
                        selectedOption = (byte)(networkOptions.length - 1);
                }
                else if (action == Canvas.RIGHT)
                {
                    ++selectedOption;
                    if (selectedOption >= networkOptions.length)
                        selectedOption = 0;
                }
            if (action == Canvas.UP)
            {
                --selectedRow;
                if (selectedRow < 0)
                    selectedRow = (byte)(settingLabels.length - 1);
            }
            else if (action == Canvas.DOWN)
            {
                ++selectedRow;
                if (selectedRow >= settingLabels.length)
                    selectedRow = 0;
            }
            else if ((action == Canvas.FIRE) && (selectedRow == 3))
            {
                // Option 0 turns wapGateway on, and loadSettings applies the same rule.
                settings[0] = selectedOption;
                Config.wapGateway = settings[0] == 0;
                MainCanvas.softKeyRight = settings[2];
                MainCanvas.softKeyLeft = settings[1];
                AppUtils.accessRecord(false, settings, "KEYRM");
                MainCanvas.instance.setState(screenId);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Because the reserved list holds the UP, DOWN and FIRE codes, the key that just moved the
        // selection onto row 1 or 2 is not captured there.
        switch (selectedRow)
        {
            default:
                break;
            case 0:
                settings[selectedRow] = selectedOption;
                break;
            case 1:
                if (!isFreeKey(key))
                    break;
                // The cast keeps the low 8 bits, so only codes from -128 to 127 come back
                // unchanged from loadSettings.
                settings[1] = (byte)key;
                settingValues[selectedRow] = "ok";
                ++selectedRow;
                break;
            case 2:
                if (!isFreeKey(key))
                    break;
                settings[2] = (byte)key;
                settingValues[selectedRow] = "ok";
                ++selectedRow;
        }
    }

    public final boolean loadSettings()
    {
        final byte[] settingData;
        // Returns false when no record exists, leaving every field untouched. The record must hold
        // at least 3 bytes.
        if ((settingData = AppUtils.accessRecord(true, null, "KEYRM")) != null)
        {
            Config.wapGateway = settingData[0] == 0;
            selectedOption = settingData[0];
            MainCanvas.softKeyLeft = settingData[1];
            MainCanvas.softKeyRight = settingData[2];
            System.arraycopy(settingData, 1, settings, 1, 2);
        }
        if (settingData == null)
            return false;
        return true;
    }
}
