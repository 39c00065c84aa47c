/**
 * Shows and edits a character's attributes from server packets, as a singleton. handlePacket for
 * 134218112 reads a full profile into twenty labels and six stat values, then calls buildWindow,
 * which builds a two-page dialog: page 0 lists the labels, page 1 holds five stat pickers plus a
 * remaining-points label. onEvent refreshes that label as pickers change, and on 加点 sends
 * 134218240, whose body buildPacket writes from the pickers. handlePacket for 134218368 rewrites
 * existing labels in place, so it needs the profile to have arrived first. close and reset drop
 * the dialog and the instance, so the next profile packet builds a fresh panel.
 */
public final class AttributePanel {

    /**
     * Twenty labels, five pickers and six values: the sixth value is the unspent point pool, which
     * has no picker of its own.
     */
    private AttributePanel() {
        window = null;
        statLabels = new TextItem[20];
        pointsLabel = null;
        statItems = new OptionPicker[5];
        statValues = new short[6];
    }

    
    /**
     * onEvent clears this on 返回 and reset clears it from outside, so the next getInstance starts
     * with empty arrays that must be filled by a 134218112 packet.
     */
    private static AttributePanel instance=null;
    public static AttributePanel getInstance() {
    	if (instance == null)
    	{
    		instance = new AttributePanel();
    	}
    	return instance;
    }

    /**
     * Expects every entry of statLabels to be non-null, because each one is dereferenced in the
     * loop below; the 134218112 branch fills indices 0 to 19 before calling this.
     */
    private void buildWindow() {
        String titles[] = {
            "人物属性", "属性点数"

        };
        window = new PagedDialog(titles, Dialogs.screenWidth, Dialogs.screenHeight);
        window.setItemKeys(0, "", "返回");
        window.setItemKeys(1, "加点", "返回");
        // These ids come back as event.sourceId: 8000 for the dialog, 8001 for page 1, and 8002 to
        // 8006 for the pickers, matching the cases in onEvent.
        window.commandId = 8000;
        window.getItem(1).commandId = 8001;
        for(int i = 0, l = statLabels.length; i < l; i++) {
            statLabels[i].selectable = true;
            window.replaceChild(0, statLabels[i]);
        }

        statItems[0] = new OptionPicker(window, Dialogs.screenWidth - 16, "体力", statValues[0]);
        statItems[1] = new OptionPicker(window, Dialogs.screenWidth - 16, "力量", statValues[1]);
        statItems[2] = new OptionPicker(window, Dialogs.screenWidth - 16, "智慧", statValues[2]);
        statItems[3] = new OptionPicker(window, Dialogs.screenWidth - 16, "敏捷", statValues[3]);
        statItems[4] = new OptionPicker(window, Dialogs.screenWidth - 16, "幸运", statValues[4]);
        // Seeds OptionPicker's shared value with the unspent points, the pool the five pickers
        // draw from and the number the remaining-points label shows.
        OptionPicker.setGlobalValue(statValues[5]);
        for(int i = 0, l = statItems.length; i < l; i++) {
            statItems[i].commandId = 8002 + i;
            window.replaceChild(1, statItems[i]);
        }

        // Starts from the packet value; later updates in onEvent read OptionPicker.getGlobalValue
        // instead.
        pointsLabel = new TextItem(Dialogs.screenWidth - 16, (new StringBuffer()).append("剩余点数：").append(statValues[5]).toString());
        window.replaceChild(1, pointsLabel);
        window.replaceChild(1, new TextItem("4，6键加减属性点"));
    }

    /**
     * Key 2 is the left action and key 3 the right 返回 action, going by the labels passed to
     * setItemKeys in buildWindow.
     */
    public final void onEvent(UiEvent event) {
        switch(event.sourceId) {
        default:
            break;

        case 8000:
            if(event.key == 2) {
                return;
            } else
            if(event.key == 3) {
                close();
                instance = null;
            }
            break;

        case 8001:
            if(event.key == 2) {
                // Sends only after some points have been spent; with nothing spent the player sees
                // a message instead.
                if(OptionPicker.isGlobalBelowLimit())
                    MainCanvas.gameManager.send(134218240);
                else
                    Dialogs.showMessage("您还没有进行加点操作");
            } else
            if(event.key == 3) {
                close();
                instance = null;
            }
            break;

        case 8002:
        case 8003:
        case 8004:
        case 8005:
        case 8006:
            // Any change on any of the five pickers rewrites the label from the shared pool, for
            // example 5 after spending 2 of 7.
            pointsLabel.setText((new StringBuffer()).append("剩余点数：").append(OptionPicker.getGlobalValue()).toString());
            break;
        }
    }

    /**
     * Does nothing when no dialog is open. The labels and pickers are dropped along with it, so
     * the panel can only be rebuilt by a later 134218112 packet.
     */
    public final void close() {
        if(window != null) {
            window.close();
            window = null;
            for(int i = statLabels.length - 1; i >= 0; i--)
                statLabels[i] = null;

            for(int i = statItems.length - 1; i >= 0; i--)
                statItems[i] = null;

            pointsLabel = null;
        }
    }

    public static void reset() {
    	instance=null;
        
    }

    /**
     * Fields are read in a fixed order that must match the server layout. Label indices do not
     * follow read order: HP at 4 is read before attack at 6, then MP at 5.
     */
    public static void handlePacket(int requestId, byte packet[]) {
        AttributePanel panel = getInstance();
        short labelWidth = (short)(Dialogs.screenWidth - 16);
        PacketStream.load(packet);
        switch(requestId) {
        case 134218368:
            PlayerData.getInstance().hp = PacketStream.readInt();
            PlayerData.getInstance().maxHp = PacketStream.readInt();
            panel.statLabels[4].setText((new StringBuffer()).append("HP:").append(PlayerData.getInstance().hp).append("/").append(PlayerData.getInstance().maxHp).toString());
            panel.statLabels[6].setText((new StringBuffer()).append("攻击：").append(PacketStream.readShort()).append("-").append(PacketStream.readShort()).toString());
            PlayerData.getInstance().mp = (short)PacketStream.readInt();
            PlayerData.getInstance().maxMp = (short)PacketStream.readInt();
            panel.statLabels[5].setText((new StringBuffer()).append("MP:").append(PlayerData.getInstance().mp).append("/").append(PlayerData.getInstance().maxMp).toString());
            panel.statLabels[7].setText((new StringBuffer()).append("防御：").append(PacketStream.readShort()).toString());
            panel.statLabels[8].setText((new StringBuffer()).append("法术攻击：").append(PacketStream.readShort()).toString());
            PlayerData.getInstance().hitRate = PacketStream.readShort();
            panel.statLabels[9].setText((new StringBuffer()).append("命中：").append(PlayerData.getInstance().hitRate).toString());
            panel.statLabels[10].setText((new StringBuffer()).append("回避：").append(PacketStream.readShort()).toString());
            // Crit arrives in tenths of a percent; integer division truncates, so 125 shows as
            // 12%.
            panel.statLabels[11].setText((new StringBuffer()).append("暴击：").append(PacketStream.readShort() / 10).append("%").toString());
            // Each picker's baseValue is set to its current value.
            for(int i = 0, l = getInstance().statItems.length; i < l; i++)
                getInstance().statItems[i].baseValue = getInstance().statItems[i].value;
            // The pool's limit moves to what is left, so 加点 needs a new spend.
            OptionPicker.setGlobalValue(OptionPicker.getGlobalValue());

            break;

        case 134218112:
            panel.statLabels[0] = new TextItem(labelWidth, (new StringBuffer()).append("昵称：").append(PacketStream.readString()).toString());
            byte race = PacketStream.readByte();
            String group = null;
            // The race byte indexes Config.raceNames directly. The same byte picks the faction
            // name: values below 4 take groupNames[0], all others groupNames[1].
            panel.statLabels[1] = new TextItem(labelWidth, (new StringBuffer()).append("种族：").append(Config.raceNames[race]).toString());
            if(race < 4)
                group = Config.groupNames[0];
            else
                group = Config.groupNames[1];
            panel.statLabels[2] = new TextItem(labelWidth, (new StringBuffer()).append("派别：").append(group).toString());
            panel.statLabels[3] = new TextItem(labelWidth, (new StringBuffer()).append("等级：").append(PacketStream.readByte()).toString());
            panel.statLabels[4] = new TextItem(labelWidth, (new StringBuffer()).append("HP：").append(PacketStream.readInt()).append("/").append(PacketStream.readInt()).toString());
            panel.statLabels[6] = new TextItem(labelWidth, (new StringBuffer()).append("攻击：").append(PacketStream.readShort()).append("-").append(PacketStream.readShort()).toString());
            panel.statLabels[5] = new TextItem(labelWidth, (new StringBuffer()).append("MP：").append(PacketStream.readInt()).append("/").append(PacketStream.readInt()).toString());
            panel.statLabels[7] = new TextItem(labelWidth, (new StringBuffer()).append("防御：").append(PacketStream.readShort()).toString());
            panel.statLabels[8] = new TextItem(labelWidth, (new StringBuffer()).append("法术攻击：").append(PacketStream.readShort()).toString());
            panel.statLabels[9] = new TextItem(labelWidth, (new StringBuffer()).append("命中：").append(PacketStream.readShort()).toString());
            panel.statLabels[10] = new TextItem(labelWidth, (new StringBuffer()).append("回避：").append(PacketStream.readShort()).toString());
            panel.statLabels[11] = new TextItem(labelWidth, (new StringBuffer()).append("暴击：").append(PacketStream.readShort() / 10).append("%").toString());
            panel.statLabels[12] = new TextItem(labelWidth, (new StringBuffer()).append("经验：").append(PacketStream.readInt()).append("/").append(PacketStream.readInt()).toString());
            panel.statLabels[13] = new TextItem(labelWidth, (new StringBuffer()).append("风抗：").append(PacketStream.readInt()).toString());
            panel.statLabels[14] = new TextItem(labelWidth, (new StringBuffer()).append("火抗：").append(PacketStream.readInt()).toString());
            panel.statLabels[15] = new TextItem(labelWidth, (new StringBuffer()).append("雷抗：").append(PacketStream.readInt()).toString());
            // Six shorts: the five picker stats in the order of buildWindow, then the unspent
            // pool.
            for(int i = 0, l = getInstance().statValues.length; i < l; i++)
                getInstance().statValues[i] = PacketStream.readShort();

            panel.statLabels[16] = new TextItem(labelWidth, (new StringBuffer()).append("金钱：").append(PacketStream.readInt()).toString());
            // Read and dropped, so the fields after it stay aligned.
            PacketStream.readInt();
            panel.statLabels[17] = new TextItem(labelWidth, (new StringBuffer()).append("声望：").append(PacketStream.readInt()).toString());
            panel.statLabels[18] = new TextItem(labelWidth, (new StringBuffer()).append("荣誉击杀：").append(PacketStream.readInt()).toString());
            panel.statLabels[19] = new TextItem(labelWidth, (new StringBuffer()).append("伴侣：").append(PacketStream.readString()).toString());
            // Runs last, once all twenty labels and the stat values exist.
            getInstance().buildWindow();
            break;
        }
    }

    /**
     * For 134218240 the body is one byte per picker, 体力 to 幸运, each from getValueDelta, then the
     * pool as a short. Any other id returns the freshly reset stream.
     */
    public static byte[] buildPacket(int requestId) {
        PacketStream.reset();
        switch(requestId) {

        case 134218240:
            for(byte i = 0; i < 5; i++) {
                PacketStream.writeByte(getInstance().statItems[i].getValueDelta());
            }

            PacketStream.writeShort((short)OptionPicker.getGlobalValue());
            break;
        }
        return PacketStream.toBytes();
    }

    private PagedDialog window;
    private TextItem statLabels[];
    private TextItem pointsLabel;
    private OptionPicker statItems[];
    private short statValues[];
}
