/**
 * Runs a menu-driven auction screen where the player browses listings by category, views or bids
 * on one of seven listed slots, or offers an inventory item with a start price, a buyout price and
 * a duration. Input arrives through onEvent, which routes by the raising dialog's commandId
 * (event.sourceId) to handler methods that open and close dialogs and call
 * MainCanvas.gameManager.send with numeric request codes. The static buildPacket encodes each
 * request from the singleton's fields, so handlers must set those fields before calling send. The
 * static handlePacket decodes replies into the same fields and reopens dialogs. Every panel and
 * menu lives in a field, and each show method first closes the previous one of its kind.
 */
public final class AuctionController
{

    /**
     * Single shared controller; handlePacket calls getInstance before touching it, and buildPacket
     * reads its fields directly.
     */
    private static AuctionController instance = null;
    private ChoiceMenu mainMenu;
    private PagedDialog categoryPanel;
    private ChoiceList categoryList;
    private ChoiceMenu itemTypeMenu;
    private PagedDialog auctionPanel;
    private TextItem statusText;
    private ChoiceList itemList;
    private ChoiceMenu actionMenu;
    private PagedDialog auctionItemPanel;
    private ChoiceList auctionItemList;
    private ChoiceMenu itemMenu;
    private PagedDialog itemInfoPanel;
    private ChoiceMenu itemOptionsMenu;
    private TextInput startPriceField;
    private TextInput buyoutPriceField;
    private OptionPicker durationSelector;
    private PagedDialog bidPanel;
    private TextInput bidField;
    private PagedDialog confirmDialog;
    /**
     * Index into durationHours and durationLabels, 0 to 4; showMainMenu sets it back to 0, and it
     * is updated from the duration picker when the player changes it or confirms a sale.
     */
    private int durationIndex;
    private PagedDialog quantityPanel;
    private TextInput quantityField;
    /**
     * Base code of the open item-type submenu (1 or 6); handleCategoryPanel adds the submenu's
     * selected index to it, so base 6 with entry 3 gives categoryCode 9.
     */
    private int category = 0;
    /**
     * Filter byte sent with the listing and paging requests: 0 for the first category entry, 1 to
     * 10 from the two submenus, 15 or 16 for the last two entries, 17 from the main menu's third
     * entry.
     */
    public int categoryCode;
    /**
     * Inventory list position of the item chosen for sale, or -1 when none is chosen; written as
     * the first byte of the sell request.
     */
    public int selectedIndex;
    /**
     * Quantity being offered: reset sets 1, resetSell sets 0 and setSaleItem stores the chosen
     * count; written as the sell request's second byte.
     */
    public int saleType;
    public int currentBid;
    public String itemName = "";
    /**
     * Serves two flows: while selling it holds the entered start price, while bidding it holds the
     * selected listing's current price that a bid must reach.
     */
    public int minBid;
    public int buyoutPrice;
    /**
     * Seven listing slots, refilled as a set by handlePacket; the three arrays share an index with
     * auctionItemList's selection.
     */
    public String itemNames[] = new String[7];
    /**
     * Per-slot 64-bit value; a slot counts as filled only when it is above 0, and it is sent back
     * with bid and refresh requests.
     */
    public long itemPrices[] = new long[7];
    /**
     * Per-slot numbers: column 2 is the count, 3 the current price, 4 the buyout price and 5 the
     * remaining time that formatRemaining compares against minutes; columns 0 and 1 are read but
     * not displayed here.
     */
    public int itemStats[][] = new int[7][6];
    public static byte pageDirection;
    /**
     * Auction lengths in hours, parallel to durationLabels; formatRemaining also uses them as
     * thresholds after multiplying by 60.
     */
    private static final byte durationHours[] = {
        2, 5, 12, 16, 24
    };
    private static final String durationLabels[] = {
        "2\u5C0F\u65F6", "5\u5C0F\u65F6", "12\u5C0F\u65F6", "16\u5C0F\u65F6", "24\u5C0F\u65F6"
    };
    /**
     * Remaining-time labels chosen by formatRemaining, one per entry of durationHours.
     */
    private static final String lengthLabels[] = {
        "\u975E\u5E38\u77ED ", " \u77ED ", " \u4E2D ", " \u957F ", "\u975E\u5E38\u957F"
    };
    /**
     * Deposit coefficients received from the 234883200 reply; until then all three are 0, so
     * calculateFee returns 0.
     */
    private static int feeQuadratic = 0;
    private static int feeLinear = 0;
    private static int feeConstant = 0;
    /**
     * Copy of the slot value taken when the detail view opens, sent by the 234882816 request; -1
     * before any detail view has been opened.
     */
    private static long pendingPrice = -1L;
    /**
     * Set from the 234881920 reply; 0 makes confirmSell refuse a new sale. It is static, so it
     * survives release().
     */
    private static byte auctionAllowed;

    /**
     * Creates the instance lazily. After release() the next call starts from field defaults.
     * Static fields such as the fee coefficients, pendingPrice, pageDirection and auctionAllowed
     * keep their values across release().
     */
    public static AuctionController getInstance()
    {
        if(instance == null)
            instance = new AuctionController();
        return instance;
    }

    /**
     * Closes any open panels and clears sale state, then sends three requests; the main menu is
     * not opened here but in handlePacket when the 234883200 reply with the fee coefficients
     * arrives.
     */
    public final void enter()
    {
        reset();
        MainCanvas.gameManager.send(67109120);
        MainCanvas.gameManager.send(234883072);
        MainCanvas.gameManager.send(234882048);
    }

    /**
     * sourceId equals the commandId assigned when each dialog was built, so one handler may serve
     * several dialogs that share an id, such as a panel and the menu opened over it.
     */
    public final void onEvent(UiEvent event)
    {
    switch(event.sourceId)
    {
        default:
            break;
        case 14009: 
            switch(event.key)
            {
            case 3:
                hideBidDialog();
                break;

            case 2:
                currentBid = bidField.getIntValue();
                MainCanvas.gameManager.send(234881280);
                MainCanvas.gameManager.send(234882048);
                break;
            }
            break;

        case 14002: 
            switch(event.key)
            {
            case 801: 
                handleMainMenu();
                break;
            case 804: 
                hideMainMenu();
                break;
            }
            break;

        case 14003:
            handleCategoryPanel(event);
            break;

        case 14004:
        case 14005:
        case 14006:
            handleSellPanel(event);
            break;

        case 14007:
            handleAuctionItemMenu(event);
            break;

        // The sale confirmation: key 2 sends the sell request, which encodes selectedIndex,
        // saleType, minBid, buyoutPrice and duration hours, all set by confirmSell and
        // setSaleItem. The dialog closes on any key.
        case 14013:
            if(event.key == 2)
            {
                MainCanvas.gameManager.send(234881280);
                MainCanvas.gameManager.send(234882048);
            }
            hideSellConfirm();
            break;

        case 14014:
            handleQuantityDialog(event.key);
            break;

        case 14010:
        case 14011:
            handleItemOptions(event);
            break;
        case 14012: 
            handleBidDialog(event);
            break;
        }
    }

    /**
     * Closes the main menu, the category, sell, listing and detail dialogs and the detail menu,
     * then returns the sale fields to "nothing chosen". It does not close the bid, quantity,
     * confirm, action, item-type or options dialogs.
     */
    public final void reset()
    {
        hideMainMenu();
        hideCategoryPanel();
        hideSellPanel();
        hideAuctionItems();
        hideDetailMenu();
        hideItemDetail();
        itemName = "";
        minBid = 0;
        buyoutPrice = 0;
        currentBid = 0;
        saleType = 1;
        selectedIndex = -1;
    }

    /**
     * Only drops the reference; dialogs that are still open are not closed here.
     */
    public static void release()
    {
        instance = null;
    }

    /**
     * Key 3 cancels and key 2 submits through submitBid's checks; other keys are ignored.
     */
    private void handleBidDialog(UiEvent event)
    {
        if(event.key == 3)
        {
            hideBidDialog();
            return;
        }
        if(event.key == 2)
            submitBid();
    }

    /**
     * Lists all seven names, including empty slots, so the list index lines up with itemPrices and
     * itemStats.
     */
    private void showAuctionItems()
    {
        hideAuctionItems();
        auctionItemPanel = new PagedDialog("\u67E5\u770B\u62CD\u5356\u54C1");
        auctionItemPanel.commandId = 14007;
        auctionItemList = new ChoiceList(auctionItemPanel, (short)(Dialogs.screenWidth - 16), itemNames);
        auctionItemPanel.addChild(auctionItemList);
        auctionItemPanel.setItemKeys(0, "\u64CD\u4F5C", "\u8FD4\u56DE");
    }

    /**
     * Reads the slot picked in auctionItemList, so that list must still exist; the panel's keys
     * raise 14010, which handleItemOptions receives.
     */
    private void showItemDetail()
    {
        hideItemDetail();
        itemInfoPanel = new PagedDialog("\u67E5\u770B\u7269\u54C1");
        itemInfoPanel.commandId = 14010;
        int idx = auctionItemList.selectedIndex;
        itemInfoPanel.addHighlightedText((new StringBuilder()).append("\u7269\u54C1\u540D\u5B57\uFF1A").append(itemNames[idx]).toString());
        itemInfoPanel.addHighlightedText((new StringBuilder()).append("\u7269\u54C1\u4E2A\u6570\uFF1A").append(itemStats[idx][2]).toString());
        itemInfoPanel.addHighlightedText((new StringBuilder()).append("\u5F53\u524D\u4EF7\u683C\uFF1A").append(itemStats[idx][3]).toString());
        itemInfoPanel.addHighlightedText((new StringBuilder()).append("\u4E00\u53E3\u4EF7  \uFF1A").append(itemStats[idx][4]).toString());
        // Column 5 is shown as one of lengthLabels rather than as a number.
        itemInfoPanel.addHighlightedText((new StringBuilder()).append("\u5269\u4F59\u65F6\u95F4\uFF1A").append(formatRemaining(itemStats[idx][5])).toString());
        itemInfoPanel.addHighlightedText((new StringBuilder()).append("\u73A9\u5BB6\u91D1\u94B1\uFF1A").append(PlayerData.gold).toString());
        itemInfoPanel.setItemKeys(0, "\u64CD\u4F5C", "\u8FD4\u56DE");
    }

    private void showItemOptions()
    {
        hideItemOptions();
        String items[] = {
            "\u67E5\u770B\u7269\u54C1\u4FE1\u606F", "\u5237\u65B0"
        };
        itemOptionsMenu = new ChoiceMenu(items);
        itemOptionsMenu.commandId = 14011;
        ((BaseScreen) (itemOptionsMenu)).visible = true;
    }

    /**
     * Keys 30 and 31 are consumed without action. Key 3 leaves the detail view by rebuilding the
     * listing from the stored arrays without a new request.
     */
    private void handleItemOptions(UiEvent event)
    {
        switch(event.key)
        {
        default:
            break;
        case 30:
        case 31:
            return;
        case 3:
            hideItemDetail();
            showAuctionItems();
            return;
        case 2:
            showItemOptions();
            return;
        case 804: 
            hideItemOptions();
            return;
        // Entry 0 sends the request carrying pendingPrice; entry 1 sends the one carrying the
        // currently selected slot's value.
        case 801: 
            if(itemOptionsMenu.selectedIndex == 0)
                MainCanvas.gameManager.send(234882816);
            else
                MainCanvas.gameManager.send(234882560);
            hideItemOptions();
            break;
        }
    }

    private void hideItemOptions()
    {
        if(itemOptionsMenu != null)
        {
            itemOptionsMenu.close();
            itemOptionsMenu = null;
        }
    }

    private void hideItemDetail()
    {
        if(itemInfoPanel != null)
        {
            itemInfoPanel.dismiss();
            itemInfoPanel = null;
        }
    }

    /**
     * The list panel and its pop-up menu both use id 14007, so this handler sees the panel's keys
     * 2 and 3 and the menu's 801 and 804.
     */
    private void handleAuctionItemMenu(UiEvent event)
    {
        switch(event.key)
        {
        case 3:
            hideAuctionItems();
            return;

        case 2:
            showDetailMenu();
            return;

        case 804: 
            hideDetailMenu();
            return;

        case 801: 
            if(itemMenu.selectedIndex == 1)
            {
                // 17 is the listing of the player's own auctions
                if(categoryCode == 17)
                {
                    hideDetailMenu();
                    Dialogs.showMessage("\u81EA\u5DF1\u7684\u7269\u54C1\u4E0D\u80FD\u51FA\u4EF7");
                    return;
                }
                // A bid is only possible on a filled slot; empty slots have a value of 0 and leave
                // the menu to close below.
                long selectedPrice = itemPrices[auctionItemList.selectedIndex];
                if(selectedPrice > 0L)
                    showBidDialog();
            } else
            if(itemMenu.selectedIndex == 0)
            {
                int idx = auctionItemList.selectedIndex;
                if(itemNames[idx] == null)
                {
                    hideDetailMenu();
                    return;
                }
                if(itemNames[idx].length() == 0)
                {
                    hideDetailMenu();
                    return;
                }
                // The detail panel is rebuilt only for a filled slot, and pendingPrice keeps that
                // slot's value for the options menu's first entry.
                if(itemPrices[idx] > 0L)
                {
                    hideItemDetail();
                    showItemDetail();
                    pendingPrice = itemPrices[idx];
                }
            } else
            if(itemMenu.selectedIndex == 2)
            {
                // Both page commands resend categoryCode and differ only in pageDirection: 2 for
                // the previous page, 1 for the next.
                pageDirection = 2;
                MainCanvas.gameManager.send(234882304);
            } else
            if(itemMenu.selectedIndex == 3)
            {
                pageDirection = 1;
                MainCanvas.gameManager.send(234882304);
            }
            // The early returns above close the menu themselves, so every path through 801 ends
            // with it closed.
            hideDetailMenu();
            break;
        }
    }

    /**
     * Entry order must match the selectedIndex checks in handleAuctionItemMenu: 0 info, 1 bid, 2
     * previous page, 3 next page.
     */
    private void showDetailMenu()
    {
        hideDetailMenu();
        String items[] = {
            "\u67E5\u770B\u4FE1\u606F", "\u51FA\u4EF7", "\u4E0A\u4E00\u9875", "\u4E0B\u4E00\u9875"
        };
        itemMenu = new ChoiceMenu(items);
        itemMenu.commandId = 14007;
        ((BaseScreen) (itemMenu)).visible = true;
    }

    private void hideDetailMenu()
    {
        if(itemMenu != null)
        {
            itemMenu.close();
            itemMenu = null;
        }
    }

    private void hideAuctionItems()
    {
        if(auctionItemPanel != null)
        {
            auctionItemPanel.dismiss();
            auctionItemPanel = null;
        }
    }

    /**
     * durationIndex goes back to 0, so each new visit's sell panel starts at the first duration, 2
     * hours.
     */
    private void showMainMenu()
    {
        hideMainMenu();
        String items[] = {
            "\u6211\u8981\u4E70", "\u6211\u8981\u5356", "\u6211\u62CD\u5356\u7684\u7269\u54C1"
        };
        durationIndex = 0;
        mainMenu = new ChoiceMenu(items);
        mainMenu.commandId = 14002;
        ((BaseScreen) (mainMenu)).visible = true;
    }

    /**
     * Entry 2 requests the player's own listings through the paging request, which also sends the
     * current pageDirection. The menu is left open in all three cases.
     */
    private void handleMainMenu()
    {
        switch(mainMenu.selectedIndex)
        {
        default:
            break;
        case 0:
            showCategoryPanel();
            break;
        case 1:
            showSellPanel();
            return;
        case 2:
            categoryCode = 17;
            MainCanvas.gameManager.send(234882304);
            return;
        }
    }

    /**
     * Builds a two-page dialog: page 0 is the sale form and page 1 the inventory view. Each
     * rebuild creates new price fields, so prices typed before a rebuild, for example before
     * setSaleItem, are not kept.
     */
    private void showSellPanel()
    {
        hideSellPanel();
        String items[] = {
            "\u62CD\u5356\u7269\u54C1", "\u80CC\u5305"
        };
        auctionPanel = new PagedDialog(items, Dialogs.screenWidth, Dialogs.screenHeight);
        auctionPanel.commandId = 14004;
        PagedDialog choiceItem = auctionPanel;
        choiceItem.setItemKeys(0, "\u64CD\u4F5C", "\u8FD4\u56DE");
        choiceItem.setItemKeys(1, "\u64CD\u4F5C", "\u8FD4\u56DE");
        choiceItem.addHighlightedText((new StringBuilder()).append("\u7269\u54C1\uFF1A").append(itemName).toString());
        choiceItem.addText("\u8D77\u62CD\u4EF7\uFF1A");
        startPriceField = null;
        startPriceField = new TextInput(choiceItem, 70, (byte)2);
        // 32767 is the largest signed 16-bit value, and buildPacket writes both prices with
        // writeShort.
        startPriceField.setMaxValue(32767L);
        choiceItem.addChild(startPriceField);
        choiceItem.addHighlightedText("\u4E00\u53E3\u4EF7\uFF1A");
        buyoutPriceField = null;
        buyoutPriceField = new TextInput(choiceItem, 70, (byte)2);
        buyoutPriceField.setMaxValue(32767L);
        choiceItem.addChild(buyoutPriceField);
        durationSelector = new OptionPicker(choiceItem, (short)(Dialogs.screenWidth - 10), "\u8BBE\u7F6E\u65F6\u95F4", durationLabels);
        // The picker shares the panel's id, so its change events (key 4097) reach handleSellPanel
        // and update the deposit line.
        durationSelector.commandId = 14004;
        durationSelector.selectedOption = durationIndex;
        statusText = new TextItem(choiceItem, Dialogs.screenWidth - 16, "\u4FDD\u8BC1\u91D1\uFF1A" + calculateFee());
        choiceItem.addChild(statusText);
        choiceItem.addChild(durationSelector);
        choiceItem.addText("\u63094\u30016\u952E\u9009\u62E9\u65F6\u95F4");
        choiceItem.addHighlightedText((new StringBuilder()).append("\u73A9\u5BB6\u91D1\u94B1\uFF1A").append(PlayerData.gold).toString());
        // The inventory view from item data replaces the panel's second page; its selectedIndex is
        // the index that validateSellItem and setSaleItem read.
        itemList = GameContext.getInstance().getItemData().attachView(choiceItem);
        auctionPanel.replaceChild(1, itemList);
    }

    // Deposit is a quadratic function of the chosen auction length in hours
    private int calculateFee()
    {
        // Returns 0 until a sell panel has created the duration picker.
        if(durationSelector == null)
        {
            return 0;
        } else
        {
            byte hours = durationHours[durationIndex];
            return feeQuadratic * hours * hours + feeLinear * hours + feeConstant;
        }
    }

    /**
     * sourceId 14004 is the panel or its picker, 14005 the action menu of the sale page and 14006
     * the one of the inventory page; key 2 opens the menu that matches the current page.
     */
    private void handleSellPanel(UiEvent event)
    {
        switch(event.key)
        {
        default:
            break;

        case 3:
            hideSellPanel();
            return;

        case 2:
            showActionMenu(auctionPanel.selectedIndex);
            return;

        case 804: 
            hideActionMenu();
            return;

        case 4097: 
            durationIndex = durationSelector.selectedOption;
            statusText.setText((new StringBuilder()).append("\u4FDD\u8BC1\u91D1\uFF1A").append(calculateFee()).toString());
            return;

        case 801: 
            if(event.sourceId == 14005)
            {
                switch(actionMenu.selectedIndex)
                {
                default:
                    break;
                case 0:
                    confirmSell();
                    break;
                case 1:
                    resetSell();
                    break;
                }
            } else
            {
                switch(actionMenu.selectedIndex)
                {
                default:
                    break;
                case 0:
                    validateSellItem();
                    break;
                case 1:
                    showItemAttributes();
                    break;
                }
            }
            actionMenu.close();
            break;
        }
    }

    /**
     * A bid at or above the buyout is lowered to the buyout; a bid below the current price is
     * refused with a message. Example: current 200 and buyout 500: 600 is sent as 500, 150 is
     * refused, 200 is accepted.
     */
    private void submitBid()
    {
        currentBid = bidField.getIntValue();
        if(currentBid >= buyoutPrice)
            currentBid = buyoutPrice;
        else
        if(currentBid < minBid)
        {
            Dialogs.showMessage("\u51FA\u4EF7\u4F4E\u4E8E\u5F53\u524D\u4EF7");
            return;
        }
        MainCanvas.gameManager.send(234881792);
    }

    /**
     * Price and buyout come from columns 3 and 4 of the selected slot. The input maximum is the
     * lower of the buyout and the player's gold, so 300 gold against a 500 buyout allows at most
     * 300.
     */
    private void showBidDialog()
    {
        hideBidDialog();
        PagedDialog bidChoiceItem = bidPanel = new PagedDialog("\u7ADE\u6807\u7269\u54C1", Dialogs.screenWidth, 150);
        bidChoiceItem.commandId = 14012;
        bidChoiceItem.selectedIndex = 0;
        bidChoiceItem.setY((short)30);
        minBid = itemStats[auctionItemList.selectedIndex][3];
        buyoutPrice = itemStats[auctionItemList.selectedIndex][4];
        bidChoiceItem.addChild(new TextItem((new StringBuilder()).append("\u5F53\u524D\u4EF7\u683C\uFF1A").append(minBid).toString()));
        bidChoiceItem.addChild(new TextItem((new StringBuilder()).append("\u4E00\u53E3\u4EF7  \uFF1A").append(buyoutPrice).toString()));
        bidChoiceItem.addChild(new TextItem("\u8BF7\u8F93\u5165\u60A8\u7684\u51FA\u4EF7\uFF1A"));
        bidField = new TextInput(bidChoiceItem, 70, (byte)2);
        long max = buyoutPrice;
        if(PlayerData.gold < buyoutPrice)
            max = PlayerData.gold;
        bidField.setMaxValue(max);
        bidChoiceItem.addChild(bidField);
        bidChoiceItem.setItemKeys(0, "\u786E\u5B9A", "\u53D6\u6D88");
    }

    private void hideBidDialog()
    {
        if(bidPanel != null)
        {
            bidPanel.dismiss();
            bidPanel = null;
        }
    }

    /**
     * Reads the form before validating it, so minBid, buyoutPrice and durationIndex hold the
     * entered values even when a check fails. A start price of 0 is refused, and a buyout equal to
     * the start price is accepted.
     */
    private void confirmSell()
    {
        if(auctionAllowed == 0)
        {
            Dialogs.showMessage("\u62CD\u5356\u5DF2\u8FBE\u4E0A\u9650\uFF0C\u4E0D\u80FD\u518D\u62CD\u5356\u7269\u54C1");
            return;
        }
        minBid = startPriceField.getIntValue();
        buyoutPrice = buyoutPriceField.getIntValue();
        durationIndex = durationSelector.selectedOption;
        if(itemName == null)
        {
            Dialogs.showMessage("\u8BF7\u9009\u62E9\u5356\u54C1\uFF01");
            return;
        }
        if(itemName.length() < 1)
        {
            Dialogs.showMessage("\u8BF7\u9009\u62E9\u5356\u54C1\uFF01");
            return;
        }
        if(minBid == 0)
        {
            Dialogs.showMessage("\u8BF7\u8F93\u5165\u4EF7\u683C\uFF0C\u4EF7\u683C\u4E0D\u53EF\u4EE5\u4E3A0");
            return;
        }
        if(buyoutPrice < minBid)
        {
            Dialogs.showMessage("\u4E00\u53E3\u4EF7\u4E0D\u80FD\u4F4E\u4E8E\u8D77\u62CD\u4EF7");
            return;
        } else
        {
            showSellConfirm();
            return;
        }
    }

    /**
     * Shows the deposit for the current durationIndex; the answer returns as id 14013 to onEvent.
     */
    private void showSellConfirm()
    {
        hideSellConfirm();
        confirmDialog = Dialogs.showConfirm(14013, "\u624B\u7EED\u8D39", (new StringBuilder()).append("\u786E\u5B9A\u62CD\u5356\u8FD9\u4E2A\u7269\u54C1\u5417\uFF1F\u9700\u8981\u4FDD\u8BC1\u91D1").append(calculateFee()).toString());
    }

    private void hideSellConfirm()
    {
        if(confirmDialog != null)
        {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
    }

    /**
     * saleType becomes 0 here rather than reset's 1, and the panel is rebuilt with an empty item
     * line.
     */
    private void resetSell()
    {
        itemName = "";
        selectedIndex = -1;
        saleType = 0;
        showSellPanel();
    }

    /**
     * Runs checks in order (empty name, bound, not tradable) on the inventory entry at the
     * selected position, and shows a message at the first failure.
     */
    private void validateSellItem()
    {
        int idx = itemList.selectedIndex;
        byte count = GameContext.getInstance().getItemData().countAt(idx);
        String name = GameContext.getInstance().getItemData().nameAt(idx);
        if(name == null)
        {
            Dialogs.showMessage("\u62CD\u5356\u54C1\u4E0D\u53EF\u4EE5\u4E3A\u7A7A");
            return;
        }
        if(name.length() == 0)
        {
            Dialogs.showMessage("\u62CD\u5356\u54C1\u4E0D\u53EF\u4EE5\u4E3A\u7A7A");
            return;
        }
        if(GameContext.getInstance().getItemData().isBound(idx))
        {
            Dialogs.showMessage("\u6B64\u7269\u54C1\u5DF2\u7ED1\u5B9A\uFF0C\u4E0D\u80FD\u4EA4\u6613");
            return;
        }
        boolean tradable = GameContext.getInstance().getItemData().isTradable(idx);
        if(!tradable)
        {
            Dialogs.showMessage("\u6B64\u7269\u54C1\u5DF2\u7ED1\u5B9A\uFF0C\u4E0D\u80FD\u62CD\u5356");
            return;
        }
        // A count of 1 sells a single unit. Any other count is passed on as the maximum quantity
        // the player may enter.
        if(count == 1)
            setSaleItem(1, name);
        else
            showQuantityDialog(count);
    }

    /**
     * When more than one unit is sold, the count is appended to the display name, so a name "X"
     * with count 3 shows "X3".
     */
    private void setSaleItem(int count, String name)
    {
        selectedIndex = itemList.selectedIndex;
        saleType = count;
        if(count == 1)
            itemName = name;
        else
            itemName = (new StringBuilder()).append(name).append(count).toString();
        showSellPanel();
    }

    /**
     * The maximum is the stack count from validateSellItem.
     */
    private void showQuantityDialog(int max)
    {
        hideQuantityDialog();
        quantityPanel = new PagedDialog();
        quantityPanel.commandId = 14014;
        quantityPanel.addChild(new TextItem("\u8BF7\u8F93\u5165\u6570\u91CF"));
        quantityField = new TextInput(quantityPanel, 100, (byte)2);
        quantityField.setMaxValue(max);
        quantityPanel.addChild(quantityField);
        quantityPanel.resize((short)92);
        // Subtraction binds before the shift, so this centres the panel: screen height 320 with
        // panel height 92 gives y = 114.
        quantityPanel.setY((short)(Dialogs.screenHeight - quantityPanel.height >> 1));
        quantityPanel.setItemKeys(0, "\u786E\u5B9A", "\u8FD4\u56DE");
    }

    /**
     * The count is read before the panel is closed; 0 is ignored, and the name is read again from
     * the inventory entry that is still selected.
     */
    private void handleQuantityDialog(int command)
    {
        if(command == 3)
        {
            hideQuantityDialog();
            return;
        }
        if(command == 2)
        {
            int count = quantityField.getIntValue();
            hideQuantityDialog();
            if(count > 0)
                setSaleItem(count, GameContext.getInstance().getItemData().nameAt(itemList.selectedIndex));
        }
    }

    private void hideQuantityDialog()
    {
        if(quantityPanel != null)
        {
            quantityPanel.dismiss();
            quantityPanel = null;
        }
    }

    private void showItemAttributes()
    {
        ItemViewer.showItem(GameContext.getInstance().getItemData().itemIdAt(itemList.selectedIndex));
    }

    /**
     * panelType is the sell panel's current page; any other value leaves actionMenu null after
     * hideActionMenu, so nothing is shown.
     */
    private void showActionMenu(int panelType)
    {
        hideActionMenu();
        if(panelType == 0)
        {
            String items[] = {
                "\u53D1\u5E03\u62CD\u5356", "\u53D6\u56DE\u7269\u54C1"
            };
            actionMenu = new ChoiceMenu(items);
            actionMenu.commandId = 14005;
        } else
        if(panelType == 1)
        {
            String items[] = {
                "\u653E\u7F6E\u7269\u54C1", "\u67E5\u770B\u5C5E\u6027"
            };
            actionMenu = new ChoiceMenu(items);
            actionMenu.commandId = 14006;
        }
        if(actionMenu != null)
            ((BaseScreen) (actionMenu)).visible = true;
    }

    private void hideSellPanel()
    {
        if(auctionPanel != null)
        {
            auctionPanel.dismiss();
            auctionPanel = null;
        }
    }

    private void hideActionMenu()
    {
        if(actionMenu != null)
        {
            actionMenu.close();
            actionMenu = null;
        }
    }

    /**
     * List positions map in handleCategoryPanel: 0 sends code 0, 1 and 2 open submenus, 3 sends 15
     * and 4 sends 16.
     */
    private void showCategoryPanel()
    {
        hideCategoryPanel();
        categoryPanel = new PagedDialog("");
        categoryPanel.addChild(new TextItem("\u8BF7\u9009\u62E9\u8981\u67E5\u770B\u7684\u7269\u54C1"));
        categoryPanel.commandId = 14003;
        String items[] = {
            "\u6240\u6709\u7269\u54C1", "\u6B66\u5668\u7C7B", "\u9632\u5177\u7C7B", "\u7D20\u6750\u7C7B", "\u6D88\u8017\u54C1"
        };
        categoryList = null;
        categoryList = new ChoiceList(categoryPanel, (short)(Dialogs.screenWidth - 16), items);
        categoryPanel.addChild(categoryList);
        categoryPanel.setItemKeys(0, "\u9009\u62E9", "\u8FD4\u56DE");
    }

    /**
     * Only types 1 and 6 build a submenu of five entries, giving codes 1 to 5 or 6 to 10. The
     * submenu uses id 14003, so its choice returns to handleCategoryPanel as key 801.
     */
    private void showItemTypeMenu(int itemType)
    {
        if(itemTypeMenu != null)
        {
            itemTypeMenu.close();
            itemTypeMenu = null;
        }
        if(itemType == 1)
        {
            String items[] = {
                "\u5200", "\u5251", "\u65A7", "\u6756", "\u73E0"
            };
            itemTypeMenu = new ChoiceMenu(items);
        } else
        if(itemType == 6)
        {
            String items[] = {
                "\u5934\u76D4", "\u94E0\u7532", "\u62A4\u817F", "\u978B\u5B50", "\u9970\u54C1"
            };
            itemTypeMenu = new ChoiceMenu(items);
        }
        if(itemTypeMenu != null)
        {
            itemTypeMenu.commandId = 14003;
            ((BaseScreen) (itemTypeMenu)).visible = true;
            category = itemType;
        }
    }

    private void hideItemTypeMenu()
    {
        if(itemTypeMenu != null)
        {
            itemTypeMenu.close();
            itemTypeMenu = null;
        }
    }

    /**
     * Requests keep the category panel open; only key 3 closes it.
     */
    private void handleCategoryPanel(UiEvent event)
    {
        switch(event.key)
        {
        default:
            break;

        case 3:
            hideCategoryPanel();
            return;

        case 2:
            switch(categoryList.selectedIndex)
            {
            default:
                break;
            case 0:
                categoryCode = 0;
                MainCanvas.gameManager.send(234881536);
                return;

            case 1:
                showItemTypeMenu(1);
                return;

            case 2:
                showItemTypeMenu(6);
                break;

            case 3:
                categoryCode = 15;
                MainCanvas.gameManager.send(234881536);
                return;
            case 4:
                categoryCode = 16;
                MainCanvas.gameManager.send(234881536);
                return;
            }
            return;

        case 804: 
            hideItemTypeMenu();
            return;

        case 801: 
            categoryCode = category + itemTypeMenu.selectedIndex;
            MainCanvas.gameManager.send(234881536);
            hideItemTypeMenu();
            break;
        }
    }

    private void hideCategoryPanel()
    {
        if(categoryPanel != null)
        {
            categoryPanel.dismiss();
            categoryPanel = null;
        }
    }

    private void hideMainMenu()
    {
        if(mainMenu != null)
        {
            mainMenu.close();
            mainMenu = null;
        }
    }

    /**
     * Returns -1 when the arrays or the listing are missing, otherwise the selected slot's value.
     */
    private long getSelectedPrice()
    {
        if(itemPrices == null)
            return -1L;
        if(auctionItemList == null)
            return -1L;
        else
            return itemPrices[auctionItemList.selectedIndex];
    }

    /**
     * Loads the reply into PacketStream, then each case reads fields in a fixed order that must
     * match the reply's layout, since every read advances the stream.
     */
    public static void handlePacket(int opcode, byte data[])
    {
        PacketStream.load(data);
        getInstance();
        byte status;
        switch(opcode)
        {
        default:
            break;

        // Gold first, two shorts skipped, then seven slot records of long, string, three bytes,
        // two shorts and an int. New arrays replace the old ones, so no entry from an earlier page
        // remains.
        case 234881408:
            PlayerData.gold = PacketStream.readShort();
            PacketStream.readShort();
            PacketStream.readShort();
            instance.itemNames = null;
            instance.itemPrices = null;
            instance.itemStats = null;
            instance.itemNames = new String[7];
            instance.itemPrices = new long[7];
            instance.itemStats = new int[7][6];
            for(int slot = 0; slot < 7; slot++)
            {
                instance.itemPrices[slot] = PacketStream.readLong();
                instance.itemNames[slot] = PacketStream.readString();
                instance.itemStats[slot][0] = PacketStream.readByte();
                instance.itemStats[slot][1] = PacketStream.readByte();
                instance.itemStats[slot][2] = PacketStream.readByte();
                instance.itemStats[slot][3] = PacketStream.readShort();
                instance.itemStats[slot][4] = PacketStream.readShort();
                instance.itemStats[slot][5] = PacketStream.readInt();
            }

            instance.showAuctionItems();
            return;

        case 234881664: 
            byte bidStatus = PacketStream.readByte();
            PlayerData.gold = PacketStream.readShort();
            String msg = null;
            // Status 1 raises the stored current price of the selected slot to the accepted bid;
            // statuses 2 to 6 only choose the message.
            if(bidStatus == 1)
            {
                msg = "\u51FA\u4EF7\u88AB\u63A5\u53D7\uFF01";
                instance.minBid = instance.currentBid;
                int slot = instance.auctionItemList.selectedIndex;
                instance.itemStats[slot][3] = instance.minBid;
                instance.showBidDialog();
            } else
            if(bidStatus == 2)
                msg = "\u4E00\u53E3\u4EF7\u88AB\u63A5\u53D7\uFF01";
            else
            if(bidStatus == 3)
                msg = "\u8BE5\u7269\u54C1\u5DF2\u5356\u51FA\uFF01";
            else
            if(bidStatus == 4)
                msg = "\u51FA\u4EF7\u4E0D\u591F\u9AD8\uFF01";
            else
            if(bidStatus == 5)
                msg = "\u8BE5\u7269\u54C1\u662F\u4F60\u62CD\u5356\u7684!";
            else
            if(bidStatus == 6)
                msg = "\u4F60\u662F\u5F53\u524D\u6700\u9AD8\u51FA\u4EF7\u8005!";
            instance.hideBidDialog();
            Dialogs.showMessage(msg);
            return;

        // Any status other than 0, 1 or 2 shows an empty message; reset closes the sell panel in
        // all cases.
        case 234882176: 
            status = PacketStream.readByte();
            String statusMsg = "";
            if(status == 1)
                statusMsg = "\u62CD\u5356\u6210\u529F!";
            else
            if(status == 0)
                statusMsg = "\u4FDD\u8BC1\u91D1\u4E0D\u8DB3\uFF01";
            else
            if(status == 2)
                statusMsg = "\u7269\u54C1\u4E0D\u53EF\u4EE5\u62CD\u5356\uFF01";
            instance.reset();
            Dialogs.showMessage(statusMsg);
            return;

        // All three fields are read to consume the record, but only status 0 produces a message.
        case 234882432: 
            status = PacketStream.readByte();
            PacketStream.readShort();
            PacketStream.readInt();
            if(status == 0)
                Dialogs.showMessage("\u62CD\u5356\u7269\u54C1\u5DF2\u4E0D\u5B58\u5728!");
            return;

        // Stores the deposit coefficients, clears dialogs and opens the main menu, which ends the
        // sequence started by enter().
        case 234883200: 
            feeQuadratic = PacketStream.readInt();
            feeLinear = PacketStream.readInt();
            feeConstant = PacketStream.readInt();
            Dialogs.clearDialogs();
            instance.showMainMenu();
            return;

        case 234881920: 
            auctionAllowed = PacketStream.readByte();
            PlayerData.gold = PacketStream.readShort();
            return;
        }
    }

    /**
     * Clears the stream and writes only the fields of the given request; unlisted codes write
     * nothing before toBytes.
     */
    public static byte[] buildPacket(int opcode)
    {
        PacketStream.reset();
        switch(opcode)
        {
        default:
            break;

        case 234881280: 
            PacketStream.writeByte(instance.selectedIndex);
            PacketStream.writeByte(instance.saleType);
            PacketStream.writeShort(instance.minBid);
            PacketStream.writeShort(instance.buyoutPrice);
            PacketStream.writeByte(currentDurationHours());
            break;

        // Sent by the category panel and its submenus; the reply is decoded by the 234881408 case
        // of handlePacket.
        case 234881536: 
            PacketStream.writeByte(instance.categoryCode);
            break;

        case 234881792: 
            PacketStream.writeLong(instance.getSelectedPrice());
            PacketStream.writeShort(instance.currentBid);
            break;

        // Paging resends categoryCode, so the next page keeps the same category filter.
        // pageDirection is 1 for the next page and 2 for the previous one.
        case 234882304: 
            PacketStream.writeByte(instance.categoryCode);
            PacketStream.writeByte(pageDirection);
            break;

        case 234882560: 
            PacketStream.writeLong(instance.getSelectedPrice());
            break;

        case 234882816: 
            PacketStream.writeLong(pendingPrice);
            break;
        }
        return PacketStream.toBytes();
    }

    /**
     * Maps durationIndex to hours, so index 3 sends 16.
     */
    private static int currentDurationHours()
    {
        return durationHours[instance.durationIndex];
    }

    /**
     * Picks the first duration whose length in minutes exceeds the value. Example: 400 is at least
     * 120 and 300 but below 720, so the third label is chosen. Values of 1440 or more fall through
     * to the last label.
     */
    private static String formatRemaining(int minutes)
    {
        String label = null;
        int i = 0;
        for(int len = durationHours.length; i < len; i++)
        {
            if(minutes >= durationHours[i] * 60)
                continue;
            label = lengthLabels[i];
            break;
        }

        if(label == null)
            label = lengthLabels[lengthLabels.length - 1];
        return label;
    }

    /**
     * The first paging request goes forward, and selling is allowed until a reply sets
     * auctionAllowed to 0.
     */
    static 
    {
        pageDirection = 1;
        auctionAllowed = 1;
    }
}
