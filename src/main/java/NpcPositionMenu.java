public final class NpcPositionMenu {

	public static String[] npcNames=null;
	public PagedDialog window;
	public ChoiceList npcPanel;

	private NpcPositionMenu() {
		window = null;
		npcPanel = null;
	}

	private static NpcPositionMenu instance = null;
	
	public static NpcPositionMenu getInstance() {
		if (instance == null)
		    instance = new NpcPositionMenu();
		return instance;
	}

	/**
	 * handleEvent matches on id 20000. A list panel, built from a copy of npcNames, is added only
	 * when that array is non-empty.
	 */
	public final void buildNpcWindow() {
		window = new PagedDialog("NPC位置");
		window.commandId = 20000;
		String[] nameArray = null;
		if (npcNames != null && npcNames.length != 0) {
			nameArray = new String[npcNames.length];
			for (int i = 0; i < nameArray.length; i++)
			    nameArray[i] = npcNames[i];
			npcPanel = new ChoiceList(Dialogs.parentScreen, (short) (Dialogs.screenWidth - 26), nameArray);
			window.replaceChild(0, npcPanel);
		} 
		window.setItemKeys(0, "", "返回");
	}

	public final void onEvent(UiEvent event) {
		handleEvent(event);
	}

	private static void handleEvent(UiEvent event) {
		// Action 3 on this window sets engine state 3, HUD mode 0 and HUD menu selection 6.
		if (event.sourceId == 20000 && event.key == 3) {
		    MainCanvas.instance.setState((byte)3);
		    HudRenderer.getInstance().setMode((byte)0);
		    HudRenderer.getInstance().menu.selectedIndex = 6;
		}
	}

	public final void dispose() {
		if (window != null) {
		    window.close();
		    window = null;
		    npcPanel = null;
		}
	}
	public static void reset()
	{
		instance=null;
	}

	/**
	 * 0x09D00080, the reply to 0x09D00000: short n, then n strings, each one line of the list (an
	 * NPC and where it stands). Closes the menu and the wait message and opens the window.
	 */
	public static void handlePacket(int cmd, byte[] data) {
		if (cmd != 0x09D00080)
		    return;
		PacketStream.load(data);
		npcNames = new String[PacketStream.readShort()];
		for (int i = 0; i < npcNames.length; i++)
		    npcNames[i] = PacketStream.readString();
		HudRenderer.getInstance().closeMenu();
		Dialogs.close();
		getInstance().buildNpcWindow();
	}
}
