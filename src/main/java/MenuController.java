/*
 * Runs the pre-game menu of a MIDlet (login, registration, password change, server choice,
 * character choice and character creation) as numbered states, where setState builds each screen
 * and handleEvent routes its UI events. Login, register and password-change submissions build a
 * query URL and start a ServerRequest, and onConnectState and onConnectResponse read its result to
 * move the flow on, for example to the server list after a successful login. Later steps use
 * packet codes: buildPacket serialises requests from the shared fields, and onPacket parses
 * replies into characterExists and characterInfo and redraws the screen. One instance is shared
 * through getInstance, and handlers that set instance to null make the next call start with empty
 * state. Nickname entry leaves the canvas for an LCDUI Form and comes back through commandAction.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class MenuController implements CommandListener {
	/**
	 * Picks the request mode in openConnection: true starts a mode 2 request tracked in
	 * pendingConnection, false a mode 3 request in connection. onConnectState clears it after a
	 * result of 1, and since it is static, later submits then go straight to mode 3.
	 */
	public static boolean useProxy = true;
	private static MenuController instance;
	/**
	 * Filled from ServerRequest.resultText when the server reports success, then written into the
	 * login packet 16777472.
	 */
	public static String sessionKey = ""; // 登录key
	/**
	 * The PagedDialog of the current state; null after resetScreen until the next build.
	 */
	private PagedDialog screen;
	/**
	 * The login screen fills slots 0 and 1, the register and password screens fill all three, and
	 * other states leave them null.
	 */
	private TextInput[] inputFields = new TextInput[3];
	private ChoiceList[] choiceLists = new ChoiceList[2];
	/**
	 * On the create-character screen, items[1] holds the three-character prefix "昵称：" followed by
	 * the nickname; handleCreateCharacter and showNicknameForm strip those three characters.
	 */
	private TextItem[] items = new TextItem[5];
	/**
	 * Holds the mode 2 request that openConnection starts; onConnectState reads its result.
	 */
	private ServerRequest pendingConnection;
	/**
	 * Set from the login or register fields and later sent in the login packet; password is
	 * replaced with the new one after a successful change.
	 */
	public static String userName; // 玩家帐号
	public static String password; // 玩家密码
	/**
	 * Kept after the request starts so onConnectState can send the same URL again in mode 3.
	 */
	public static String requestUrl = ""; // 注册或登录url
	/**
	 * 0 login, 1 register, 2 change password, 3 server list, 4 character list, 5 create character;
	 * buildScreen and handleEvent both switch on it.
	 */
	private byte state; // 当前界面
	/**
	 * When 1, the back key on the register screen returns to the login screen instead of leaving
	 * the menu.
	 */
	public static byte loginFlag = 0; // 是否从登录界面进入注册界面
	public int actionType = 0; // 0注册 1登录 2修改密码

	public String serverAddress = ""; // 服务器地址
	/**
	 * Slot 0 to 2; the enter and delete packets send it, and the delete reply clears that slot.
	 */
	public byte selectedCharacter = 0; // 当前选中人物
	public static String updateUrl = "";
	/**
	 * One row per server: name, address, port, and a fourth value the login packet sends as a
	 * byte.
	 */
	public static String[][] serverTable; // 服务器列表表格
	public static byte selectedServer = 0; // 当前服务器ID

	public Form nickForm;
	public TextField nickField;
	public Command okCommand;
	public Command backCommand;
	private ServerRequest connection; // 当前连接
	/**
	 * [0] is the target slot, [1] to [3] come from Config.characterStats columns 2, 0 and 1;
	 * onPacket reads [2] and [3] as 1-based race and profession indices.
	 */
	public byte[] pendingCharData = new byte[4]; // 临时存储的用于新角色创建的人物数据
	public String newNickname; // 新建人物的昵称

	// 用于存放3个角色,各个角色属性
	public String[][] characterInfo;
	/**
	 * One flag per slot; it decides the left soft key label and whether characterLabels shows data
	 * or "无".
	 */
	public boolean[] characterExists = new boolean[3];
	/**
	 * The comma-split server list, four entries per server.
	 */
	public static String[] serverRaw;
	public static byte serverCount = 0; // 服务器列表数量

	private MenuController() {
	}

	/**
	 * Creates the instance lazily, so after a handler sets instance to null the next call returns
	 * a controller with fresh fields.
	 */
	public static MenuController getInstance() {
		if (instance == null) {
			instance = new MenuController();
		}
		return instance;
	}

	/**
	 * Resets before building so the old dialog is disposed and its controls dropped before the
	 * builder replaces screen and the control arrays.
	 */
	public final void setState(byte newState) {
		state = newState;
		resetScreen();
		buildScreen();
	}

	// 创建目前菜单UI
	private void buildScreen() {
		// A state outside 0 to 5 builds nothing and leaves screen null.
		switch (state) {
			case 0 :
				buildLoginScreen();
				break;
			case 1 :
				buildRegisterScreen();
				break;
			case 2 :
				buildChangePasswordScreen();
				break;
			case 3 :
				buildServerListScreen();
				break;
			case 4 :
				buildCharacterScreen();
				break;
			case 5 :
				buildCreateCharacterScreen();
				break;
			default :
				break;
		}
	}

	/**
	 * Routes by the stored state, so events reach the handler of the screen that setState last
	 * built.
	 */
	public final void handleEvent(final UiEvent event) {
		switch (state) {
			case 0 :
				handleLogin(event);
				break;
			case 1 :
				handleRegister(event);
				break;
			case 2 :
				handleChangePassword(event);
				break;
			case 3 :
				handleServerSelect(event);
				break;
			case 4 :
				handleCharacterSelect(event);
				break;
			case 5 :
				handleCreateCharacter(event);
				break;
			default :
				break;
		}
	}

	// 重置控件
	public final void resetScreen() {
		// The control slots are cleared only when a screen exists, but Dialogs.clear runs every
		// time.
		if (screen != null) {
			// 清除界面元素
			screen.dispose();
			screen = null;

			for (int i = inputFields.length - 1; i >= 0; i--) {
				inputFields[i] = null;
			}

			for (int i = items.length - 1; i >= 0; i--) {
				items[i] = null;
			}

			for (int i = choiceLists.length - 1; i >= 0; i--) {
				choiceLists[i] = null;
			}
		}

		Dialogs.clear();
	}

	// 清除界面资源
	public static void destroyInstance() {
		// Reads through instance, so it must be called only while an instance exists.
		instance.resetScreen();
		instance = null;
	}

	// 创建登录界面UI
	private void buildLoginScreen() {
		// 创建界面
		screen = new PagedDialog("空中网游登录");
		// 注册事件控制器
		screen.commandId = 1000;

		// 创建界面按钮
		screen.setSoftKeys(0, "确定", "返回");

		// 创建输入状态文字
		screen.addLabel("请输入帐号和密码");

		// 创建文本框
		TextItem textItem;
		(textItem = new TextItem(screen, Dialogs.screenWidth, "按*键消去字符")).color = 0xff00;
		// A green hint line placed above the input fields.
		screen.addItem(0, textItem);

		// 创建帐号输入框
		screen.addLabel("帐号：");
		// 创建输入框并添加
		inputFields[0] = new TextInput(screen,
				(short) (Dialogs.screenWidth - 76), (byte) 0);
		inputFields[0].setMaxLength(16); // 设置输入长度
		screen.addItem(0, inputFields[0]);

		// 创建密码输入框
		screen.addLabel("密码：");
		// 创建输入框并添加
		inputFields[1] = new TextInput(screen,
				(short) (Dialogs.screenWidth - 76), (byte) 1);
		inputFields[1].setMaxLength(16); // 设置输入长度
		String[] usrpwd;
		// Fills the fields with the account and password stored under "USR_PWD", which handleLogin
		// saves on every submit.
		if ((usrpwd = AppUtils.loadRecords("USR_PWD", 2)) != null) {
			inputFields[0].setText(usrpwd[0]);
			inputFields[1].setText(usrpwd[1]);
		}
		screen.addItem(0, inputFields[1]);

		// 创建按钮
		items[0] = new TextItem(screen, 0, "用户注册");
		// Id 1001 with key 150 opens the register screen in handleLogin.
		items[0].commandId = 1001;
		items[0].selectable = true;
		screen.addItem(0, items[0]);
	}

	// 创建注册界面UI
	private void buildRegisterScreen() {
		// 创建界面
		screen = new PagedDialog("空中网游注册");
		// 注册事件控制器
		screen.commandId = 1000;

		// 创建界面按钮
		screen.setSoftKeys(0, "注册", "返回");

		// 创建输入状态文字
		screen.addLabel("请输入你所希望的帐号和密码");

		// 创建文本框
		TextItem textItem;
		(textItem = new TextItem(screen, (short) (Dialogs.screenWidth - 16), "按*键消去字符"))
				.color = 0xff00;
		screen.addItem(0, textItem);

		// 创建帐号输入框
		screen.addLabel("帐号：");
		// 创建输入框并添加
		inputFields[0] = new TextInput(screen,
				(short) (Dialogs.screenWidth - 76), (byte) 0);
		inputFields[0].setMaxLength(16); // 设置输入长度
		screen.addItem(0, inputFields[0]);

		// 创建密码输入框
		screen.addLabel("密码：");
		// 创建输入框并添加
		inputFields[1] = new TextInput(screen,
				(short) (Dialogs.screenWidth - 76), (byte) 1);
		inputFields[1].setMaxLength(16); // 设置输入长度
		screen.addItem(0, inputFields[1]);

		// 创建密码确认框
		screen.addLabel("密码确认：");
		// 创建输入框并添加
		inputFields[2] = new TextInput(screen,
				(short) (Dialogs.screenWidth - 76), (byte) 1);
		inputFields[2].setMaxLength(16); // 设置输入长度
		screen.addItem(0, inputFields[2]);
	}

	// 创建修改密码界面UI
	private void buildChangePasswordScreen() {
		// 创建界面
		screen = new PagedDialog("修改密码");
		// 注册事件控制器
		screen.commandId = 1000;

		// 创建界面按钮
		screen.setSoftKeys(0, "确定", "返回");

		// 创建输入状态文字
		screen.addLabel("请输入您的密码");

		// 创建旧密码框
		screen.addLabel("旧密码：");
		// 创建输入框并添加
		inputFields[0] = new TextInput(screen,
				(short) (Dialogs.screenWidth - 76), (byte) 1);
		inputFields[0].setMaxLength(16); // 设置输入长度
		screen.addItem(0, inputFields[0]);

		// 创建密码输入框
		screen.addLabel("新密码：");
		// 创建输入框并添加
		inputFields[1] = new TextInput(screen,
				(short) (Dialogs.screenWidth - 76), (byte) 1);
		inputFields[1].setMaxLength(16); // 设置输入长度
		screen.addItem(0, inputFields[1]);

		// 创建密码确认框
		screen.addLabel("密码确认：");
		// 创建输入框并添加
		inputFields[2] = new TextInput(screen,
				(short) (Dialogs.screenWidth - 76), (byte) 1);
		inputFields[2].setMaxLength(16); // 设置输入长度
		screen.addItem(0, inputFields[2]);
	}

	// 创建服务器选择界面UI
	private void buildServerListScreen() {
		// 创建界面
		screen = new PagedDialog("请选择服务器");
		// 注册事件控制器
		screen.commandId = 1000;

		// 创建界面按钮
		screen.setSoftKeys(0, "选择", "返回");

		// Takes the names from column 0; serverTable must already be filled by parseServerList
		// when state 3 is built.
		String[] serverList = new String[serverTable.length];
		for (int i = 0, len = serverTable.length; i < len; i++) {
			serverList[i] = serverTable[i][0];
		}

		// 创建列表框
		choiceLists[0] = new ChoiceList(screen, (short) (Dialogs.screenWidth - 16),
				serverList);
		choiceLists[0].label = "服务器列表"; // 列表标签名
		choiceLists[0].commandId = 1005; // 注册事件
		screen.addItem(0, choiceLists[0]);

		// 创建按钮
		items[0] = new TextItem(screen, 0, "修改密码");
		items[0].commandId = 1001;
		items[0].selectable = true;
		screen.addItem(0, items[0]);

	}

	// 创建人物选择界面UI
	private void buildCharacterScreen() {
		// 标签数组
		String[] labels = {"请选择人物", "人物详情"};
		// 创建界面
		screen = new PagedDialog(labels, Dialogs.screenWidth, Dialogs.screenHeight);
		// 注册事件控制器
		screen.commandId = 1000;

		// 订阅第二页控件事件
		screen.getPage(1).commandId = 1010;

		// Empty slots show as empty strings, so the list always has three entries.
		String[] characters = new String[3];

		for (int i = 0; i < 3; i++) {
			// characterInfo must already be allocated by the character list reply in onPacket.
			if (characterInfo[i][0] != null) {
				characters[i] = characterInfo[i][0];
			} else {
				characters[i] = "";
			}
		}

		choiceLists[0] = new ChoiceList(screen, (short) (Dialogs.screenWidth - 16),
				characters);
		choiceLists[0].label = "人物列表"; // 列表标签名
		choiceLists[0].commandId = 1001; // 注册事件
		screen.addItem(0, choiceLists[0]);

		// The detail page is built for slot 0 and is refreshed by the 1001 selection event.
		choiceLists[1] = new ChoiceList(screen, (short) (Dialogs.screenWidth - 16),
				characterLabels((byte) 0));
		choiceLists[1].label = "人物详情"; // 列表标签名
		screen.addItem(1, choiceLists[1]);

		// 创建按钮
		items[0] = new TextItem(screen, 0, "删除人物");
		items[0].commandId = 1002;
		items[0].selectable = true;
		screen.addItem(1, items[0]);

		// 创建文本框1
		screen.addLabel("分页查看人物详情");

		// The left key reads enter game for an existing character and create character for an
		// empty slot; handleCharacterSelect updates it when the selection changes.
		if (characterExists[choiceLists[0].selectedIndex]) {
			screen.setSoftKeys(0, "进入游戏", "返回");
		} else {
			screen.setSoftKeys(0, "创建人物", "返回");
		}

		// The second page starts with a blank left key, which is filled only while focus is on the
		// delete button.
		screen.setSoftKeys(1, "", "返回");
	}

	// 创建新人物界面UI
	private void buildCreateCharacterScreen() {
		// 创建界面
		screen = new PagedDialog("创建人物");
		// 注册事件控制器
		screen.commandId = 1000;

		// 创建界面按钮
		screen.setSoftKeys(0, "创建", "返回");

		// items[0] is the selectable entry that opens the nickname form (id 1001, key 150), and
		// items[1] shows the prefix plus the chosen nickname.
		items[0] = new TextItem(screen, (short) (Dialogs.screenWidth - 16), "输入昵称");
		items[0].selectable = true;
		items[0].commandId = 1001;
		screen.addItem(0, items[0]);

		// 标题文本框
		items[1] = new TextItem(screen, (short) (Dialogs.screenWidth - 16), "昵称：");
		screen.addItem(0, items[1]);

		// The selected index here also picks the row of Config.characterStats when the character
		// is created.
		choiceLists[0] = new ChoiceList(screen, (short) (Dialogs.screenWidth - 16),
				Config.characterTypes);
		choiceLists[0].label = "选择人物";
		screen.addItem(0, choiceLists[0]);
	}

	// 处理登录界面UI事件
	private void handleLogin(final UiEvent event) {
		if (event != null) {
			switch (event.sourceId) {
				case 1000 :
					// Key 2 submits and key 3 goes back; both validation checks run before any
					// dialog or request starts.
					if (event.key == 2) {
						// 清空对话框
						Dialogs.clear();

						// 创建连接
						actionType = 1;
						userName = inputFields[0].text.trim();
						password = inputFields[1].text.trim();

						if (userName.equals("")) {
							Dialogs.showMessage("用户名不能为空!");
							return;
						} else if (password.equals("")) {
							Dialogs.showMessage("密码不能为空!");
							return;
						}

						// 创建连接对话框
						Dialogs.showWaiting("系统提示", "等待服务器验证...");

						// 连接登陆服务器
						String[] usrpwd = new String[2];
						usrpwd[0] = userName;
						usrpwd[1] = password;

						// 保存帐号密码
						AppUtils.saveRecords(usrpwd, "USR_PWD");

						// In gateway mode the request goes through openConnection (mode 2 or 3 by
						// useProxy); otherwise a mode 0 request starts directly. Both URLs end
						// with cmd=l.
						if (Config.wapGateway) {
							requestUrl = new StringBuffer()
									.append("http://10.0.0.172/info/gkjava.jsp?url=203.0.113.2/judgeserver/judge")
									.append("?usr=")
									.append(ServerRequest.encodeUrl(userName)).append("&pwd=")
									.append(ServerRequest.encodeUrl(password)).append("&cmd=").append("l")
									.toString();
							openConnection(useProxy);
						} else {
							requestUrl = new StringBuffer()
									.append("http://203.0.113.1/info/gkjava.jsp?url=203.0.113.2/judgeserver/judge")
									.append("?usr=")
									.append(ServerRequest.encodeUrl(userName)).append("&pwd=")
									.append(ServerRequest.encodeUrl(password)).append("&cmd=").append("l")
									.toString();
							connection = new ServerRequest(requestUrl, (byte) 0);
							connection.start();
						}
					} else if (event.key == 3) {
						// 返回键，重置菜单
						resetScreen();

						// Leaves the menu for MainCanvas state 2 after dropping this screen.
						MainCanvas.instance.setState((byte) 2);
					}
					break;

				case 1001 :
					if (event.key == 150) {
						// setState runs first and loginFlag is set after it, so the register back
						// key later returns here.
						setState((byte) 1);
						loginFlag = 1;
					}
					break;

				case 1002 :
					if (event.key == 150) {
						return;
					}
					break;

				default :
					break;
			}
		}
	}

	// 处理注册界面UI事件
	private void handleRegister(final UiEvent event) {
		if (event != null) {
			switch (event.sourceId) {
				case 1000 :
					if (event.key == 2) {
						// All three fields must be non-blank after trimming, and the password must
						// match the confirmation.
						if (inputFields[0].text.trim().equals("")
								|| inputFields[1].text.trim().equals("")
								|| inputFields[2].text.trim().equals("")) {
							Dialogs.showMessage("请输入完整信息");
							return;
						} else {
							if (!inputFields[1].text.trim().equals(
									inputFields[2].text.trim())) {
								Dialogs.showMessage("两次输入的密码不一致");
								return;
							}
						}
						// 创建连接对话框,连接注册服务器
						Dialogs.showWaiting("系统提示", "等待服务器验证...");
						// Same request path as login but with cmd=r; onConnectResponse saves the
						// credentials only after the server reports success.
						actionType = 0;
						userName = inputFields[0].text.trim();
						password = inputFields[1].text.trim();
						if (Config.wapGateway) {
							requestUrl = new StringBuffer()
									.append("http://10.0.0.172/info/gkjava.jsp?url=203.0.113.2/judgeserver/judge")
									.append("?usr=")
									.append(ServerRequest.encodeUrl(userName)).append("&pwd=")
									.append(ServerRequest.encodeUrl(password)).append("&cmd=").append("r")
									.toString();
							openConnection(useProxy);
						} else {
							requestUrl = new StringBuffer()
									.append("http://203.0.113.1/info/gkjava.jsp?url=203.0.113.2/judgeserver/judge")
									.append("?usr=")
									.append(ServerRequest.encodeUrl(userName)).append("&pwd=")
									.append(ServerRequest.encodeUrl(password)).append("&cmd=").append("r")
									.toString();
							connection = new ServerRequest(requestUrl, (byte) 0);
							connection.start();
						}
					} else if (event.key == 3) {
						if (loginFlag == 1) {
							setState((byte) 0);
						} else {
							// 重置菜单
							resetScreen();
							// Dropping instance makes the next getInstance start with fresh
							// fields.
							instance = null;

							MainCanvas.instance.setState((byte) 2);
						}
					}
					break;

				default :
					break;
			}
		}
	}

	// 处理修改密码界面UI事件
	private void handleChangePassword(final UiEvent event) {
		if (event != null) {
			switch (event.sourceId) {
				case 1000 :
					// Sends the logged-in userName with the old password as pwd and the new one as
					// topd, with cmd=c.
					if (event.key == 2) {
						if (inputFields[0].text.trim().equals("")
								|| inputFields[1].text.trim().equals("")
								|| inputFields[2].text.trim().equals("")) {
							Dialogs.showMessage("请输入完整信息");
							return;
						} else {
							if (!inputFields[1].text.trim().equals(
									inputFields[2].text.trim())) {
								Dialogs.showMessage("两次输入的密码不一致");
								return;
							}
						}
						// 创建连接对话框,连接服务器
						Dialogs.showWaiting("系统提示", "等待服务器验证...");
						actionType = 2;
						String oldpwd = inputFields[0].text.trim();
						String newpwd = inputFields[1].text.trim();

						if (Config.wapGateway) {
							requestUrl = new StringBuffer()
									.append("http://10.0.0.172/info/gkjava.jsp?url=203.0.113.2/judgeserver/judge")
									.append("?usr=")
									.append(ServerRequest.encodeUrl(userName)).append("&pwd=")
									.append(ServerRequest.encodeUrl(oldpwd)).append("&topd=")
									.append(ServerRequest.encodeUrl(newpwd)).append("&cmd=").append("c")
									.toString();
							openConnection(useProxy);
						} else {
							requestUrl = new StringBuffer()
									.append("http://203.0.113.1/info/gkjava.jsp?url=203.0.113.2/judgeserver/judge")
									.append("?usr=")
									.append(ServerRequest.encodeUrl(userName)).append("&pwd=")
									.append(ServerRequest.encodeUrl(oldpwd)).append("&topd=")
									.append(ServerRequest.encodeUrl(newpwd)).append("&cmd=").append("c")
									.toString();
							connection = new ServerRequest(requestUrl, (byte) 0);
							connection.start();
						}
					} else if (event.key == 3) {
						setState((byte) 3);
					}
					break;

				// Id 1900 is the prompt that onConnectResponse shows after a successful change;
				// confirming rebuilds the server list, then resets and leaves for MainCanvas state
				// 2.
				case 1900 :
					if (event.key == 2) {
						setState((byte) 3);
						// 重置菜单
						resetScreen();

						MainCanvas.instance.setState((byte) 2);
					}
					break;

				default :
					break;
			}
		}
	}

	// 处理服务器选择界面UI事件
	private void handleServerSelect(final UiEvent event) {
		if (event != null) {
			switch (event.sourceId) {
				case 1000 :
					if (event.key == 2) {
						final int serverID = choiceLists[0].selectedIndex;
						selectedServer = (byte) choiceLists[0].selectedIndex;
						serverAddress = new StringBuffer().append("socket://")
								.append(serverTable[serverID][1]).append(":")
								.append(serverTable[serverID][2]).toString();

						// 连接服务器
						MainCanvas.gameManager.send(16777472);
					} else if (event.key == 3) {
						setState((byte) 0);
					}
					break;

				case 1001 :
					if (event.key == 150) {
						setState((byte) 2);
					}
					break;
				// Id 1500 is the version-error prompt from onPacket; it arrives while the server
				// list is shown, and its exit key tears down the screens and destroys the MIDlet.
				case 1500 : {
					if (event.key == 3) {
						MainCanvas.resetScreens();
						Dialogs.clear();
						resetScreen();
						// 结束运行
						MainCanvas.instance.midlet.destroyApp(true);
					}
					break;
				}
				default :
					break;
			}
		}
	}

	// 处理人物选择界面UI事件
	private void handleCharacterSelect(final UiEvent event) {
		// Recorded before the switch, so every event on this screen updates selectedCharacter from
		// the list.
		selectedCharacter = (byte) choiceLists[0].selectedIndex;
		switch (event.sourceId) {
			// 创建人物或者进入游戏
			case 1000 :
				if (event.key == 2) {
					// For an existing character: clear the 20 chat lines and partner lists, send
					// the enter packet with the slot, switch MainCanvas to state 10 and drop this
					// controller.
					if (characterExists[choiceLists[0].selectedIndex]) {
						// 清空聊天记录
						for (int i = 0; i < 20; i++) {
							MessageLog.lines[i] = "";
						}
						MessageLog.chatPartnerNames.removeAllElements();

						// 清空频道id
						MessageLog.chatPartnerIds.removeAllElements();
						selectedCharacter = (byte) choiceLists[0].selectedIndex;

						// 连接服务器
						MainCanvas.gameManager.send(16777728);

						MainCanvas.instance.setState((byte) 10);
						MainCanvas.stateCounter = 0;
						// 重置菜单
						resetScreen();
						instance = null;
						connection = null;
						pendingConnection = null;
					} else {
						// For an empty slot: remember the slot for the creation packet and open
						// the create screen.
						pendingCharData[0] = (byte) choiceLists[0].selectedIndex;
						setState((byte) 5);
					}
				} else if (event.key == 3) {
					// Back asks for confirmation through query 1990, which is handled below.
					Dialogs.current = Dialogs.showQuery(1990, "提示",
							"确定要返回主菜单吗？");
				}
				break;
			// 选择人物列表
			case 1001 :
				// Key 4128 comes from the list when the selection changes; the detail labels and
				// left key are refreshed for the new slot.
				if (event.key == 4128) {
					choiceLists[1].setItems(characterLabels((byte) choiceLists[0].selectedIndex));

					if (characterExists[choiceLists[0].selectedIndex]) {
						screen.setSoftKeys(0, "进入游戏", "返回");
					} else {
						screen.setSoftKeys(0, "创建人物", "返回");
					}
				}
				break;
			// 删除人物列表
			case 1002 :
				if (event.key == 150) {
					// Only an existing character can be deleted; input dialog 1999 asks the user
					// to type del.
					if (characterExists[selectedCharacter]) {
						Dialogs.showInput("删除人物", "请输入字母del确认", 1999, (byte) 0);
					} else {
						Dialogs.showMessage("请先创建人物");
					}
				}

				break;
			// 第二页事件
			case 1010 :
				// Events from the detail page: back asks to return to the main menu, and keys 0
				// and 1 move focus, so the left key is shown only while the delete button (1002)
				// has focus.
				if (event.key == 3) {
					Dialogs.current = Dialogs.showQuery(1990, "提示",
							"确定要返回主菜单吗？");
				} else if (event.key == 0 || event.key == 1) {
					// 焦点在删除按钮上时显示确定键
					if (screen.getFocusedItemId() == 1002) {
						screen.setSoftKeys(1, "确定", "返回");
					} else {
						screen.setSoftKeys(1, "", "返回");
					}
				}
				break;
			// 确认返回主菜单
			case 1990 :
				// Confirming leaves for MainCanvas state 2; cancelling only closes the query.
				if (event.key == 2) {
					Dialogs.clear();
					resetScreen();
					MainCanvas.resetScreens();
					MainCanvas.instance.setState((byte) 2);
				} else if (event.key == 3) {
					Dialogs.clear();
				}
				break;
			case 1999 :
				if (event.key == 2) {
					
						// The typed text must equal "del" exactly after trimming (case matters);
						// the delete packet sends selectedCharacter, and onPacket handles the
						// 16778368 reply.
						if ("del".equals(Dialogs.input.text.trim())) {
							MainCanvas.gameManager.send(16778240);
						} else {
							Dialogs.showMessage("删除码错误");
						}
					}
				if (event.key == 3) {
					Dialogs.clear();
				}

				break;
			default :
				break;
		}

	}

	// 处理创建人物界面UI事件
	private void handleCreateCharacter(final UiEvent event) {
		switch (event.sourceId) {
			// 创建人物
			case 1000 :
				if (event.key == 2) {
					// A length of 3 or less means items[1] holds only the prefix, so no nickname
					// is set yet and the form opens instead.
					if (items[1].getText().length() <= 3) {
						showNicknameForm();
						return;
					}
					// Example: if the chosen type's stats row is {a, b, c}, pendingCharData
					// becomes {slot, c, a, b}.
					pendingCharData[1] = Config.characterStats[choiceLists[0].selectedIndex][2];
					pendingCharData[2] = Config.characterStats[choiceLists[0].selectedIndex][0];
					pendingCharData[3] = Config.characterStats[choiceLists[0].selectedIndex][1];

					final String name = items[1].getText();
					// Strips the three-character prefix, so "昵称：abc" gives "abc".
					newNickname = name.substring(3, name.length());

					MainCanvas.gameManager.send(16777984);

				} else if (event.key == 3) {
					// Back returns to the character list.
					setState((byte) 4);
				}
				break;
			// 输入昵称

			case 1001 :
				if (event.key == 150) {
					showNicknameForm();
				}
				break;

			default :
				break;
		}

	}

	/**
	 * Handles the mode 2 request: result 0 keeps waiting, 1 turns off the proxy and starts the
	 * same URL again as mode 3 in connection, and 2 reports failure.
	 */
	public final void onConnectState() {
		Dialogs.dismiss();

		switch (pendingConnection.result) {
			case 0 :
				Dialogs.showWaiting("系统提示", "等待服务器认证...");
				break;

			case 1 :
				Dialogs.showWaiting("系统提示", "等待服务器认证...");
				useProxy = false;
				connection = new ServerRequest(requestUrl, (byte) 3);
				connection.start();
				break;

			case 2 :
				Dialogs.showMessage("连接登陆服务器失败,请重试");
				break;

			default :
				break;
		}
	}

	/**
	 * The actionType parameter hides the field of the same name. A connection result of 1 is
	 * further split by ServerRequest.serverStatus, where 1 means success and anything else shows
	 * the server's message.
	 */
	public final void onConnectResponse(int actionType) {
		// 收到反馈

		Dialogs.dismiss();

		// 处理结果
		switch (connection.result) {
			case 0 :
				Dialogs.showWaiting("系统提示", "等待服务器认证...");
				break;
			case 1 : // 成功
				switch (ServerRequest.serverStatus) {
					case 1 :
						sessionKey = ServerRequest.resultText;
						// Registration stores the credentials only on success, unlike login, which
						// stores them before sending.
						if (actionType == 0) {
							String[] usrpwd = new String[2];
							usrpwd[0] = userName;
							usrpwd[1] = password;
							// 保存帐号密码
							AppUtils.saveRecords(usrpwd, "USR_PWD");
							Dialogs.showMessage(ServerRequest.resultMessage);
						} else if (actionType == 1) {
							// The waiting dialog is painted at once because setState(3) calls
							// resetScreen, which clears dialogs, so it would otherwise never be
							// drawn.
							Dialogs.showWaiting("系统提示", "获取服务器列表...");
							MainCanvas.instance.repaint();
							MainCanvas.instance.serviceRepaints();

							setState((byte) 3);
						} else if (actionType == 2) {
							Dialogs.current = Dialogs.showPrompt(1900,
									"系统提示", ServerRequest.resultMessage, "确定",
									"");
							// The new password is still in inputFields[1], since the prompt does
							// not rebuild the screen.
							password = inputFields[1].text.trim();
						}
						break;
					default :
						Dialogs.showMessage(ServerRequest.resultMessage);
						break;
				}

				break;

			case 2 :
				// 连接登陆服务器失败
				Dialogs.showMessage("连接登陆服务器失败,请重试");
				break;

			default :
				Dialogs.showMessage("连接错误，请重试");
				break;
		}

	}

	// 解析服务器列表到服务器列表中
	public static void parseServerList(String serverList) {
		// 把serverList字串转成数组
		serverRaw = AppUtils.wrapText(serverList, serverList.length(), ',');

		// 服务器数量
		serverCount = (byte) (serverRaw.length / 4);
		serverTable = new String[serverCount][4];

		for (int i = 0; i < serverCount; i++) {
			// serverName
			serverTable[i][0] = serverRaw[i * 4];

			// address
			serverTable[i][1] = serverRaw[i * 4 + 1];
			// port
			serverTable[i][2] = serverRaw[i * 4 + 2];
			serverTable[i][3] = serverRaw[i * 4 + 3];
		}

		SocketClient.getInstance().disconnect();
	}

	// 创建人物属性标签
	private String[] characterLabels(byte index) {
		// Label i is paired with characterInfo column i (name, level, race, profession, scene);
		// empty slots get "无" after each label.
		String[] labels = {"姓名：", "等级：", "种族：", "职业：", "场景:"};

		for (int i = 0; i < 5; i++) {
			if (characterExists[index]) {
				labels[i] = labels[i] + characterInfo[index][i];
			} else {
				labels[i] = labels[i] + "无";
			}
		}

		return labels;
	}

	// 昵称设置消息应用
	public final void commandAction(Command command, Displayable displayable) {
		// AppUtils.validateInput is passed a limit of 6 and the form; on success the prefixed
		// nickname goes into items[1], which handleCreateCharacter reads.
		if (command == okCommand) {
			final String nickname = nickField.getString().trim();
			if (AppUtils.validateInput(nickname, (byte) 6,
					nickForm)) {
				items[1].setText(new StringBuffer().append("昵称：")
						.append(nickname).toString());
				hideNicknameForm();
			}
		} else if (command == backCommand) {
			hideNicknameForm();
		}
	}

	// 显示昵称设定窗口
	private void showNicknameForm() {
		// 创建对象
		if (nickForm == null) {
			// 创建输入窗口
			nickForm = new Form("角色昵称");
			final String name = items[1].getText();

			nickField = new TextField("输入昵称,最多输入六个汉字或字母(包括数字)："
					+ "", name.substring(3, name.length()),
					6, TextField.ANY);
			okCommand = new Command("确定", Command.OK, 2);
			backCommand = new Command("返回", Command.BACK, 2);
			nickForm.append(nickField);
			nickForm.addCommand(okCommand);
			nickForm.addCommand(backCommand);
			nickForm.setCommandListener(this);
			MainCanvas.instance.midlet.display.setCurrent(nickForm);
		}
	}

	// 隐藏昵称设定窗口
	private void hideNicknameForm() {
		// 反初始化
		okCommand = null;
		backCommand = null;
		nickField = null;
		nickForm = null;
		// 返回游戏主窗口
		MainCanvas.instance.midlet.display.setCurrent(MainCanvas.instance);
	}

	/**
	 * Loads the payload first; each case must read fields in the order the server writes them.
	 */
	public static void onPacket(int packetType, byte[] pkt) {
		PacketStream.load(pkt);

		switch (packetType) {
			// Result 1 is followed by three slot flags, then for each existing slot a level byte,
			// a scene string, a 1-based race byte, a 1-based profession byte and a name, then an
			// announcement string. Example: race byte 2 maps to Config.races[1].
			case 16777600 :
				final byte result = PacketStream.readByte();
				switch (result) {
					case 1 :
						for (int i = 0; i < 3; i++) {
							getInstance().characterExists[i] = PacketStream.readBoolean();
						}

						getInstance().characterInfo = new String[3][5];

						for (int i = 0; i < 3; i++) {
							if (getInstance().characterExists[i]) {
								getInstance().characterInfo[i][1] = Integer
										.toString(PacketStream.readByte());
								getInstance().characterInfo[i][4] = PacketStream.readString();
								// 种族
								getInstance().characterInfo[i][2] = Config.races[PacketStream
										.readByte() - 1];
								// 职业
								getInstance().characterInfo[i][3] = Config.professions[PacketStream
										.readByte() - 1];
								getInstance().characterInfo[i][0] = PacketStream.readString();
							}
						}

						// 公告处理
						MainCanvas.statusText = null;
						// The announcement is wrapped to the screen width minus 10 using the
						// dialog font.
						MainCanvas.statusText = TextItem.wrapText(
								PacketStream.readString(), Dialogs.screenWidth - 10,
								Dialogs.font);

						// Closes and releases the HUD before the character list is built.
						HudRenderer.getInstance().closeMenu(); 
						HudRenderer.getInstance();
						HudRenderer.release();

						// The list is built on this controller and MainCanvas moves to state 7,
						// then the messages are cleared and a welcome line is added.
						getInstance().setState((byte) 4);
						// Also when coming back from play (system menu), the list is shown on its own screen.
						MainCanvas.instance.state = 7;
						HudRenderer.clearMessages();
						MessageLog.add((byte) 7, "欢迎来到天劫世界");

						break;
					case 2 : {
						Dialogs.showMessage("用户已经在线，请30秒后重试");
						break;
					}
					// Version mismatch: the packet gives a base URL to which the jar name is
					// appended, and prompt id 1500 makes its exit key close the app through
					// handleServerSelect.
					case 3 :
						updateUrl = PacketStream.readString();
						updateUrl = new StringBuffer().append(updateUrl)
								.append("TJ_ALL1.jar").toString();
						// 版本错误弹出对话框
						Dialogs.current = Dialogs
								.showPrompt("版本错误",
										new StringBuffer()
												.append("版本号错误，请您到")
												.append(updateUrl)
												.append("下载最新客户端，谢谢您的支持")
												.toString(), "", "退出");

						Dialogs.current.commandId = 1500;
						break;
					case 4 : {
						Dialogs.showMessage("不能用模拟器登陆");
						break;
					}
					case 5 :
						Dialogs.showMessage("md5验证失败");
					default :
						break;
				}
				break;

			// Success (1) is followed by a scene string; the slot is filled from pendingCharData
			// and newNickname at level "1", its screen flag is set, and the list is rebuilt. 0
			// means the name is taken.
			case 16778112 : {
				byte createResult = PacketStream.readByte();
				if (createResult == 1) {
					getInstance().characterExists[getInstance().pendingCharData[0]] = true;
					getInstance().characterInfo[getInstance().pendingCharData[0]][1] = "1";
					getInstance().characterInfo[getInstance().pendingCharData[0]][4] = PacketStream
							.readString();
					getInstance().characterInfo[getInstance().pendingCharData[0]][2] = Config.races[getInstance().pendingCharData[2] - 1];
					getInstance().characterInfo[getInstance().pendingCharData[0]][3] = Config.professions[getInstance().pendingCharData[3] - 1];
					getInstance().characterInfo[getInstance().pendingCharData[0]][0] = getInstance().newNickname;

					MainCanvas.screenFlags[getInstance().pendingCharData[0]] = true;
					getInstance().setState((byte) 4);
				} else if (createResult == 0) {
					Dialogs.showMessage("该用户已经存在，创建失败");
				}
				break;
			}

			// Reads a flag, a length byte and that many bytes; earlier saveData moves to
			// saveBuffer, otherwise saveSlot is reset to 0.
			case 16779392 :
				MainCanvas.recordFlag = PacketStream.readByte();
				final byte recordLen = PacketStream.readByte();
				if (MainCanvas.saveData != null) {
					MainCanvas.saveBuffer = MainCanvas.saveData;
					MainCanvas.saveData = null;
				} else {
					MainCanvas.saveSlot = 0;
				}
				MainCanvas.saveData = new byte[recordLen];

				for (int i = 0; i < recordLen; i++) {
					MainCanvas.saveData[i] = PacketStream.readByte();
				}

				break;

			// A result byte and a short that is read and discarded; on success the slot is emptied
			// in place on the current screen and PlayerData is reset.
			case 16778368 :
				final byte deleteResult = PacketStream.readByte();
				PacketStream.readShort();
				if (deleteResult == 1) {
					getInstance().characterExists[getInstance().selectedCharacter] = false;
					getInstance().choiceLists[0].setItem(getInstance().selectedCharacter, "   ");
					getInstance().choiceLists[1].setItems(getInstance()
							.characterLabels(getInstance().selectedCharacter));
					Dialogs.clear();
					getInstance().screen.setSoftKeys(0, "创建人物", "返回");
					getInstance().characterInfo[getInstance().selectedCharacter][0] = "";
					PlayerData.getInstance().reset();
				} else if (deleteResult == 0) {
					Dialogs.showMessage("删除人物失败，请重试");
				}
				break;
			// Two shorts give the player's X and Y, and a nonzero kind byte leaves a pending
			// MenuData in SessionHolder.
			case 16778624 :
				PlayerData.setPositionX(PacketStream.readShort());
				PlayerData.setPositionY(PacketStream.readShort());
				byte kind;
				if ((kind = PacketStream.readByte()) != 0) {
					SessionHolder.pending = new MenuData();
					SessionHolder.pending.kind = kind;
				}
				break;
			default :
				break;
		}
	}

	/**
	 * Resets the stream, writes the body for the action and returns the bytes; an unknown action
	 * gives an empty body.
	 */
	public static byte[] buildPacket(int action) {
		PacketStream.reset();

		switch (action) {
			case 16777472 :
				// Byte.parseByte throws NumberFormatException if the row's fourth column is not a
				// number in byte range. Order: server byte, version short, int 1, session key,
				// user, password, int 8, platform, "jmn", "JarSrc".
				PacketStream.writeByte(Byte.parseByte(serverTable[selectedServer][3]));
				PacketStream.writeShort(Config.version);
				PacketStream.writeInt(1);

				// sec_key
				PacketStream.writeString(sessionKey);
				PacketStream.writeString(userName);
				PacketStream.writeString(password);

				// 判断机型
				String value = "";
				String imei = "";
				// Each property lookup is wrapped so that an exception from it or from trim does
				// not stop the packet from being built.
				try {
					imei = MainCanvas.instance.midlet.getAppProperty("jmn");
					imei = imei.trim();
				} catch (Exception e) {

				}
				try {
					value = System.getProperty("microedition.platform");
					value = value.trim();
				} catch (Exception e) {

				}
				PacketStream.writeInt(8);
				PacketStream.writeString(value);
				PacketStream.writeString(imei);

				// 渠道标识
				String JarSrc = "";
				try {
					JarSrc = MainCanvas.instance.midlet.getAppProperty("JarSrc");
					JarSrc = JarSrc.trim();
				} catch (Exception e) {

				}
				PacketStream.writeString(JarSrc);

				break;
			// The four pendingCharData bytes, then the nickname, match what the 16778112 reply
			// handler reads back.
			case 16777984 :
				for (int i = 0; i < 4; i++) {
					PacketStream.writeByte(getInstance().pendingCharData[i]);
				}

				// 名字
				PacketStream.writeString(getInstance().newNickname);

				break;
			// The enter and delete requests carry only the selected slot byte.
			case 16777728 :
				// 人物ID
				PacketStream.writeByte(getInstance().selectedCharacter);
				break;
			case 16778240 :
				PacketStream.writeByte(getInstance().selectedCharacter);
				break;
			// Sends back the flag stored by the 16779392 reply.
			case 16779264 :
				PacketStream.writeByte(MainCanvas.recordFlag);
				break;
			default :
				break;
		}

		return PacketStream.toBytes();
	}

	// 连接服务器
	private void openConnection(boolean useProxy) {
		if (useProxy) {
			pendingConnection = new ServerRequest(requestUrl, (byte) 2);
			pendingConnection.start();
		} else {
			connection = new ServerRequest(requestUrl, (byte) 3);
			connection.start();
		}
	}
}
