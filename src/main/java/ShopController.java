/*
 * Runs an in-game shop as a small state machine: the static state byte picks the screen
 * buildScreen creates and the handler handleEvent routes UI events to (-1 menu, 0 SMS recharge, 1
 * item list, 3 category list). Server replies come in through handleNetworkData, which fills
 * category names or the item catalog and then switches screen. buildRequest serialises outgoing
 * category and purchase requests from the current selections. Recharging opens an SMS connection
 * once and sends on a background thread; sentCount, attemptCount and chargeState record progress,
 * and updateChargeState turns them into progress and result dialogs.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class ShopController
{
  /**
   * Created lazily by getInstance and set to null by reset and by the menu's back key; the static
   * fields below keep their values across instances.
   */
  private static ShopController instance;

  /**
   * Static, so it survives reset; a value with no case in buildScreen or handleEvent builds
   * nothing and ignores events.
   */
  private static byte state;

  private PagedDialog currentScreen;

  private TextItem balanceLabel;

  private ChoiceMenu optionList;

  private ItemGrid itemCatalog;

  private String[] categoryNames;

  private ChoiceList itemView;

  private ChoiceList categoryMenu;

  private TextItem hintLabel;

  private TextInput amountInput;

  private static String selectedCategory;

  private static byte purchaseCount;

  private static PagedDialog confirmDialog;

  /**
   * coinsPerSms is set when the recharge screen is built; sendCount is the message count the
   * player typed.
   */
  public static int sendCount,coinsPerSms = 0;

  /*
   * 0：没有在进行充值
   * 1：正在充值
   * 2：充值完成
   *
   */
  public static byte chargeState;

  public static String serviceNumber = "106600000000";

  /**
   * Ends as the number of sends that did not throw, because sendSms undoes its increment in the
   * catch block.
   */
  public static int sentCount;

  /**
   * Counts every send try, success or failure; isChargeComplete compares it with sendCount.
   */
  public static int attemptCount;

  public static String smsUrl;

  /**
   * Opened once by prepareSms and reused for every later recharge.
   */
  public static MessageConnection smsConnection;

  public static TextMessage smsMessage;

  /**
   * Indexed by the main menu's selectedIndex, one prompt per entry.
   */
  public static final String[] smsPrompts =
  {
      "短信充值，一次最多发送10条。",
      "您可以在这买到不错的装备和道具",
      "查询消费明细"};

  private ShopController()
  {
  }

  public static ShopController getInstance()
  {
    if (instance == null)
    {
      instance = new ShopController();
    }
    return instance;
  }

  /**
   * The state must be stored before buildScreen runs, because buildScreen dispatches on it.
   */
  private void switchState(byte state)
  {
    ShopController.state = state;
    closeScreen();
    buildScreen();
  }

  private void buildScreen()
  {
    switch (state)
    {
      case -1:
        buildMenuScreen();
        return;
      case 0:
        buildRechargeScreen();
        return;
      case 1:
        buildPurchaseScreen();
        return;
      case 3:
        buildCategoryScreen();
        return;
      default:
        return;
    }
  }

  public final void handleEvent(UiEvent event)
  {
    switch (state)
    {
      case -1:
        handleMenuEvent(event);
        return;
      case 0:
        handleRechargeEvent(event);
        return;
      case 1:
        handlePurchaseEvent(event);
        return;
      case 3:
        handleCategoryEvent(event);
        return;
      default:
        return;
    }
  }

  /**
   * Also closes the shared confirmDialog; while chargeState is 1 or 2, updateChargeState recreates
   * it the next time it is called.
   */
  public final void closeScreen()
  {
    if (currentScreen != null)
    {
      currentScreen.close();
      currentScreen = null;
    }
    closeDialog();
  }

  public static void reset()
  {
    instance = null;
  }

  private void buildMenuScreen()
  {
    String[] items =
    {"充值", "购买道具", "查询明细"};
    // The commandIds 19000 and 19001 are the sourceId values that the handlers switch on.
    currentScreen = new PagedDialog("NPC菜单");
    currentScreen.setItemKeys(0, "选择", "返回");
    currentScreen.commandId = 19000;

    optionList = new ChoiceMenu(currentScreen, items);
    optionList.ensureWidth((short) (Dialogs.screenWidth - 16));
    optionList.commandId = 19001;
    currentScreen.replaceChild(0, optionList);

    hintLabel = new TextItem(currentScreen, (short) (Dialogs.screenWidth - 16),
      smsPrompts[optionList.selectedIndex]);
    currentScreen.replaceChild(0, hintLabel);
  }

  private void buildRechargeScreen()
  {
    currentScreen = new PagedDialog("充值");
    currentScreen.setItemKeys(0, "发送", "返回");
    currentScreen.addText("请输入发送短信的条数：");
    currentScreen.commandId = 19000;

    amountInput = new TextInput(currentScreen, 100, (byte) 2);
    amountInput.commandId = 19001;
    amountInput.setMaxValue(10);
    currentScreen.replaceChild(0, amountInput);

    // Coins per message are ten times the price string: "1.5" gives 15; any other string leaves
    // coinsPerSms unchanged.
    if (ServerRequest.headerValues[0].equals("1"))
    {
      coinsPerSms = 10;
    }
    else if (ServerRequest.headerValues[0].equals("1.5"))
    {
      coinsPerSms = 15;
    }
    else if (ServerRequest.headerValues[0].equals("2"))
    {
      coinsPerSms = 20;
    }

    String hint = "您所在的地区每条短信" + ServerRequest.headerValues[0] + "元，一条短信换取"
                              + String.valueOf(coinsPerSms) + "猛犸币。";
    currentScreen.addText(hint);
  }

  private void buildPurchaseScreen()
  {
    currentScreen = new PagedDialog("购买特殊道具");
    currentScreen.setItemKeys(0, "操作", "返回");
    currentScreen.commandId = 19000;

    balanceLabel = new TextItem(currentScreen, (short) (Dialogs.screenWidth - 16),
      "玩家猛犸币：" + PlayerData.coins);
    currentScreen.addChild(balanceLabel);

    // itemCatalog must already hold the list from message 0x50000280, which handleNetworkData
    // stores before it switches to this state.
    itemView = itemCatalog.attachView(currentScreen);
    itemView.label = selectedCategory;
    String[] menuItems =
    {"查看", "购买", "取消"};
    itemView.setMenuItems(menuItems);
    itemView.commandId = 19001;
    currentScreen.replaceChild(0, itemView);

    currentScreen.setItemText(0, "价格：" + itemCatalog.valueAt(itemView.selectedIndex));
  }

  private void buildCategoryScreen()
  {
    currentScreen = new PagedDialog("增值道具分类");
    currentScreen.setItemKeys(0, "选择", "返回");
    currentScreen.commandId = 19000;

    // categoryNames comes from message 0x50000180; buildRequest later writes this menu's
    // selectedIndex.
    getInstance().categoryMenu = new ChoiceList(currentScreen,
      (short) (Dialogs.screenWidth - 16), categoryNames);
    currentScreen.replaceChild(0, getInstance().categoryMenu);
  }

  private void handleMenuEvent(UiEvent e)
  {
    switch (e.sourceId)
    {
      case (19001):
        if (e.key == 801)
        {
          switch (optionList.selectedIndex)
          {

            case 0:
              // Recharge is refused when headerValues[2] or headerValues[1] equals "1"; only
              // otherwise are the screen and SMS prepared.
              if (ServerRequest.headerValues[2].equals("1"))
              {
                Dialogs.showMessage("不能得到您的手机号，请改用cmwap连接网络");
              }
              else if (ServerRequest.headerValues[1].equals("1"))
              {
                Dialogs.showMessage("您的号码所属省份为未开通短信收费状态");
              }
              else
              {
                switchState((byte) 0);
                MainCanvas.instance.setState((byte) 17);
                prepareSms();
              }
              break;
            case 1:
              if (optionList.selectedIndex != 1)
              {
                switchState((byte) optionList.selectedIndex);
              }
              else
              {
                // This choice builds no screen; handleNetworkData builds the category screen only
                // when 0x50000180 arrives.
                MainCanvas.gameManager.send(0x50000400);
                MainCanvas.gameManager.send(0x50000100);
              }
              break;
            case 2:
              Sender.send(MainCanvas.instance.midlet, (byte) 2);
              break;
          }
        }
        else if (e.key == 804)
        {
          // Dropping the singleton makes the next getInstance start with empty screens.
          closeScreen();
          instance = null;
          HudRenderer.getInstance().setMode((byte) 0);
          return;
        }
        else if (e.key == 802 || e.key == 803)
        {
          hintLabel.setText(smsPrompts[optionList.selectedIndex]);
        }
        break;
    }
  }

  private void handleRechargeEvent(UiEvent e)
  {
    switch (e.sourceId)
    {
      case (19000):
        if (e.key == 2)
        {
          sendCount = amountInput.getIntValue();
          if (sendCount == 0)
          {
            Dialogs.showMessage("请输入要发送的短信条数");
            return;
          }
          // formatPrice treats coinsPerSms as tenths of a yuan: 15 coins per message times 3
          // messages shows "4.5" yuan for 45 coins.
          confirmDialog = Dialogs.showDialog(19900, "系统提示",
                                             "您确实要消费"
                                             + formatPrice(coinsPerSms,
                                                 sendCount)
                                             + "元购买"
                                             + coinsPerSms * sendCount
                                             + "猛犸币吗？", "确定", "返回");
        }
        else if (e.key == 3)
        {
          switchState((byte) -1);
          MainCanvas.instance.setState((byte) 3);
          return;
        }
        break;
      case (19001):
        return;
      case 19900:
        if (e.key == 2)
        {
          // Closing the dialog first lets updateChargeState see a null confirmDialog and show
          // progress; the counters are zeroed before the thread starts.
          closeDialog();
          chargeState = 1;
          resetCounters();
          // MessageConnection.send blocks, so the send loop runs on its own thread and the handler
          // returns at once.
          Thread t = new Thread()
          {
            public final void run()
            {
              sendSmsTimes(sendCount);
            }
          };
          t.start();
        }
        else if (e.key == 3)
        {
          //按返回取消发送短信充值
          closeDialog();
        }
        break;
      case (19990):
        // Acknowledging the result puts chargeState back to 0, so updateChargeState idles.
        if (e.key == 2)
        {
          closeDialog();
          chargeState = 0;
          return;
        }
        break;
    }
  }

  private void handlePurchaseEvent(UiEvent e)
  {
    switch (e.sourceId)
    {
      case (19000):
        if (e.key == 2)
        {
          return;
        }
        else if (e.key == 3)
        {
          switchState((byte) 3);
          return;
        }
        break;
      case 19001:
        // When the row's iconAt value is 0, the view and buy entries are disabled; otherwise both
        // are enabled again.
        if (e.key == 4128) //切换到新物件事件
        {
          if (itemCatalog.iconAt(itemView.selectedIndex) == 0)
          {
            itemView.menu.disableItem((byte) 0);
            itemView.menu.disableItem((byte) 1);
          }
          else
          {
            itemView.menu.enableItem(0);
            itemView.menu.enableItem(1);
          }
          currentScreen.setItemText(0, "价格：" +
            itemCatalog.valueAt(itemView.selectedIndex));
          return;
        }
        else if (e.key == 801)
        {
          switch (itemView.menu.selectedIndex)
          {
            case 0: //查看
              Bag.infoItemId = itemCatalog.iconAt(itemView.selectedIndex);
              MainCanvas.gameManager.send(0x4000C00);
              return;
            case 1: //购买
              // The first check uses one unit. Items for which selectedUsable is false are bought
              // singly; the rest open a quantity dialog capped at 20 whose events return as
              // sourceId 19900.
              if (PlayerData.coins <
                  itemCatalog.valueAt(itemView.selectedIndex))
              {
                Dialogs.showMessage("余额不足");
                return;
              }
              if (!itemCatalog.selectedUsable())
              {
                purchaseCount = 1;
                MainCanvas.gameManager.send(0x50000300);
              }
              else
              {
                Dialogs.showInputDialog("系统提示", "请输入购买数量：", 19900,
                                        (byte) 2);
                Dialogs.inputField.setMaxValue(20);
              }
              return;
            case 2: //取消
              return;
          }
          return;
        }
        break;

      case 19900:
        if (e.key == 2)
        {
          // The total price is checked: a price of 30 times 4 needs 120 coins. If the check fails,
          // the input dialog stays open; a quantity of 0 sends nothing but closes it.
          purchaseCount = (byte) Dialogs.inputField.getIntValue();
          if (PlayerData.coins <
              itemCatalog.valueAt(itemView.selectedIndex) * purchaseCount)
          {
            Dialogs.showMessage("余额不足");
            return;
          }
          if (purchaseCount != 0)
          {
            MainCanvas.gameManager.send(0x50000300);
          }
          Dialogs.closeInput();
        }
        else if (e.key == 3)
        {
          Dialogs.closeInput();
        }
        break;
    }
  }

  private void handleCategoryEvent(UiEvent e)
  {
    switch (e.sourceId)
    {
      case (19000):
        if (e.key == 2)
        {
          // buildRequest fills this request with categoryMenu.selectedIndex.
          MainCanvas.gameManager.send(0x50000200);
          return;
        }
        else if (e.key == 3)
        {
          switchState((byte) -1);
          return;
        }
        break;
    }
  }

  private static void closeDialog()
  {
    if (confirmDialog != null)
    {
      confirmDialog.close();
      confirmDialog = null;
    }
  }

  /**
   * With chargeState 1, shows a keyless progress dialog until every requested send has been
   * attempted, then closes it and moves to 2. With 2, shows the result once: failure when no send
   * succeeded, otherwise coinsPerSms times sentCount coins. A dialog is only created when
   * confirmDialog is null, so repeated calls do not stack dialogs.
   */
  public static void updateChargeState()
  {
    switch (chargeState)
    {
      case (0):
        return;
      case (1):
        if (isChargeComplete())
        {
          chargeState = 2;
          //这里要关闭正在充值提示的对话框
          closeDialog();
          return;
        }
        else
        {
          if (confirmDialog == null)
          {
            //这里要显示正在充值的对话框
            confirmDialog = Dialogs.showDialog(19999, "系统提示",
                                               "正在充值，请稍候…", null, null);
          }
          return;
        }
      case (2):
        if (confirmDialog == null)
        {
          //显示结果的对话框
          String str;
          if (sentCount == 0)
          {
            str = "充值失败";
          }
          else
          {
            str = "您已成功发送" + sentCount + "条短信，得到猛犸币" + coinsPerSms * sentCount + "个";
          }
          confirmDialog = Dialogs.showDialog(19990, "系统提示",
                                             str, "确定", null);
        }
        break;
    }
  }

   private static String buildSmsPayload()
   {
     // 4 is only the initial capacity; the buffer grows as text is appended.
     StringBuffer sb = new StringBuffer(4);
     sb.append("A");
     sb.append(MenuController.userName);
     sb.append("@acmegames");


     String payload = sb.toString().trim();
     return payload;
   }

  /**
   * send an sms message.
   */
  private static void sendSms()
  {
    try
    {
      // Counting before send and undoing it in catch keeps sentCount to the sends that did not
      // throw. attemptCount still advances on failure, so the loop reaches completion.
      sentCount++;
      smsConnection.send(smsMessage);
    }
    catch (Exception e)
    {
      sentCount--;
      e.printStackTrace();
    }
    finally
    {
      attemptCount++;
    }
  }
  public static void sendSmsTimes(int times) {
      for(int i = 0; i < times; i++)
      {
        sendSms();
      }
  }

  private static void resetCounters()
  {
    sentCount = 0;
    attemptCount = 0;
  }

  private static void prepareSms()
  {
    try
    {
      // The connection and message are created once, while the payload is rebuilt every time from
      // the current MenuController.userName.
      if (smsConnection == null)
      {
        smsUrl = "sms://" + serviceNumber;

        //open a connection to send sms.
        smsConnection = (MessageConnection) Connector.open(smsUrl);
        smsMessage = (TextMessage) smsConnection.newMessage(MessageConnection.
          TEXT_MESSAGE);
      }
      smsMessage.setPayloadText(buildSmsPayload()); //put payload into sms message.
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private static boolean isChargeComplete()
  {
    // With sendCount 3, the charge is complete after the third attempt, whether or not that
    // attempt succeeded.
    return attemptCount < sendCount ? false : true;
  }

  private static String formatPrice(int price, int num)
  {
    int t = price * num;
    // 10 times 3 gives 30 and returns "3"; 15 times 3 gives 45 and returns "4.5".
    if (t % 10 == 0)
    {
      return String.valueOf(t / 10);
    }
    return String.valueOf(t / 10) + "." + String.valueOf(t % 10);
  }

  public static void handleNetworkData(int msgID, byte[] data)
  {
    // PacketStream is read in sequence, so each case must read its fields in exactly the order
    // they were written.
    PacketStream.load(data);
    switch (msgID)
    {
      case (0x50000180): //接收道具分类名称

        byte count = PacketStream.readByte();
        getInstance().categoryNames = null;
        getInstance().categoryNames = new String[count];
        for (int i = 0; i < count; i++)
        {
          getInstance().categoryNames[i] = PacketStream.readString() + "类";
        }

        // The switch comes after the names are filled in because buildCategoryScreen reads them.
        getInstance().switchState((byte) 3);
        return;

      case (0x50000280): //接收分类下的道具列表

        count = PacketStream.readByte();
        getInstance().itemCatalog = null;
        getInstance().itemCatalog = new ItemGrid(count);
        // For each item, a short, byte, string, byte and short go into setSlot with fixed filler
        // bytes; then an int becomes the value shown as its price.
        for (int i = 0; i < count; i++)
        {
          getInstance().itemCatalog.setSlot((byte) i, PacketStream.readShort(),
                                            PacketStream.readByte(),
                                            (byte) 0,
                                            PacketStream.readString(),
                                            PacketStream.readByte(),
                                            PacketStream.readShort(),
                                            (byte) 1, (byte) 0);
          getInstance().itemCatalog.setValue(i, PacketStream.readInt());
        }
        // Read before switchState closes the category screen.
        selectedCategory = getInstance().categoryMenu.getSelectedText();
        getInstance().switchState((byte) 1);
        return;
      case (0x50000380): //购买成功或失败
        byte result = PacketStream.readByte();
        // For item 303 with result 3, the balance int is read and discarded so the stream stays
        // aligned and the displayed balance is unchanged.
        if (getInstance().itemCatalog.selectedItemId() == 303 &&
            result == 3)
        {
          //跳过该整数，不更新余额
          PacketStream.readInt();
        }
        else
        {
          PlayerData.coins = PacketStream.readInt();
          getInstance().balanceLabel.setText("玩家猛犸币：" +
                                             String.valueOf(PlayerData.coins));
        }

        String message = "";
        // A result code outside 0 to 3 shows an empty message.
        switch (result)
        {
          case 0:
            message = "购买失败，余额不足";
            break;
          case 1:
            message = "购买成功，您的背包已没有空间，我们将以邮件的形式发给您，请注意查收";
            break;
          case 2:
            message = "购买成功，请到背包中查看";
            break;
          case 3:
            message = "很抱歉，彩票已售完";
            break;
        }

        Dialogs.
          showMessage(message);
        return;
      case (0x50000480): //更新猛犸币余额
        PlayerData.coins = PacketStream.readInt();

        // With no screen open, a balance update opens the shop menu; otherwise only an existing
        // balance label is refreshed.
        if (getInstance().currentScreen == null)
        {
          getInstance().switchState((byte) -1);
        }
        else
        {
          if (getInstance().balanceLabel != null)
          {
            getInstance().balanceLabel.setText("玩家猛犸币：" +
              String.
              valueOf(PlayerData.coins));
          }
        }
          return;
        } //end of switch
      }
  /**
   * Writes the body for the given outgoing id after a reset; ids with no case write nothing.
   */
  public static byte[] buildRequest(int msgID)
  {
    PacketStream.reset();
    switch (msgID)
    {
      case (0x50000200): //请求所选分类的道具数据
        PacketStream.write(getInstance().categoryMenu.selectedIndex);
        break;
      case (0x50000300): //购买
        // The item is identified by its iconAt value, followed by the quantity chosen in
        // handlePurchaseEvent (1 for items bought singly).
        PacketStream.write(getInstance().itemCatalog.iconAt(getInstance().
          itemView.selectedIndex));
        PacketStream.write(purchaseCount);
        break;
    }
    return PacketStream.toBytes();
  } //end of buildRequest
}
