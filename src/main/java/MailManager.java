/*
 * Runs the in-game mail screens: a single shared instance holds the inbox list, the mail being
 * read or composed, and every panel that shows them. handleEvent routes key events by each panel's
 * commandId to menus, dialogs and LCDUI forms. User actions send request types through
 * MainCanvas.gameManager.send, and buildRequest writes the body for each type from the shared
 * fields through PacketStream. handleResponse decodes server replies into those same fields and
 * redraws the matching panel. The composition fields (recipient, subject, content, remittance,
 * attachment) are shared by all these paths and are reset by closeAll and clearMail.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Implements CommandListener so that the subject/content form and the recipient form report their
 * OK and back commands to commandAction.
 */
public final class MailManager
implements CommandListener {
    // When set, the next mail that is sent goes to the GM.
    public boolean sendToGm = false;
    /**
     * Created lazily by getInstance and cleared by release, so the next getInstance after a
     * release starts with empty state.
     */
    private static MailManager instance;
    /**
     * Row index into the three inbox arrays, or -1 when no row is chosen. buildRequest writes it
     * as the body of the read, delete-one and claim requests.
     */
    private int selectedMail = -1;
    /**
     * Read as one signed byte from response 184549760, and kept equal to the inbox array lengths
     * by removeMail and by the delete-all path.
     */
    private byte mailCount = (byte)0;
    /**
     * Starts as an empty array so showInbox can build a list before any server data arrives.
     */
    private String[] mailTitles = new String[0];
    /**
     * Parallel to mailTitles: true when the server sent 1 for that mail's read flag.
     */
    private boolean[] mailRead;
    /**
     * Parallel to mailTitles; set to false for the selected mail once its attachment is claimed,
     * so a second claim only shows a message.
     */
    private boolean[] mailHasAttachment;
    private String sender = "";
    private String recipient = "";
    public String subject = "";
    public String content = "";
    /**
     * While composing, this comes from the remit input; while reading, it comes from the server.
     * It is zeroed when the money is claimed or removed.
     */
    private int remittance = 0;
    /**
     * Filled from the read response: a value of 0 or more means an attachment name and count
     * follow in the stream.
     */
    private int attachmentIndex = -1;
    /**
     * showMail treats both null and "" as no attachment. null prints a bare label line, while ""
     * prints the label followed by the (empty) name.
     */
    private String attachmentName = "";
    private int attachmentCount = 0;
    /**
     * Bag slot of the attached item, or -1 when nothing is attached; sent with the mail.
     */
    private byte attachmentBagIndex = (byte)-1;
    /**
     * Item id read from that bag slot when the item is attached; -1 when none.
     */
    private short attachmentItemId = -1;
    /**
     * Fee shown for a mail without an attachment; both postage values are set by response
     * 184550528.
     */
    public static int postage = 0;
    public static int postageWithAttachment = 0;
    /**
     * Each panel field is set by its show method and nulled by its close method, so non-null means
     * open. Each show method closes its own earlier panel first.
     */
    private PagedDialog inboxPanel;
    private ChoiceList inboxList;
    private PagedDialog mailPanel;
    private ChoiceMenu actionMenu;
    private ChoiceMenu mainMenu;
    private PagedDialog remitPanel;
    private TextInput remitInput;
    private PagedDialog bagPanel;
    private ChoiceList bagList;
    private PagedDialog friendPanel;
    private ChoiceList friendList;
    private PagedDialog confirmPanel;
    /**
     * Index 0 is a placeholder row that opens the recipient form; real friends start at index 1.
     * friendIds runs parallel to this array, with -1 at index 0.
     */
    private String[] friendNames;
    private int[] friendIds;
    /**
     * Chosen in confirmDelete. It picks which delete request is sent after confirmation and
     * whether a successful delete empties the list or drops only the selected row.
     */
    private boolean deleteAll = true;
    private PagedDialog countPanel;
    private TextInput countInput;
    /**
     * The LCDUI form currently on screen. formMode 0 means the subject/content form and 1 means
     * the recipient form; commandAction branches on formMode.
     */
    public Form form;
    public TextField subjectField;
    public TextField contentField;
    public TextField recipientField;
    public int formMode;

    /**
     * Private so that getInstance is the only way to create the instance.
     */
    private MailManager() {
    }

    /**
     * Returns the same object on every call until release clears it.
     */
    public static MailManager getInstance() {
        if (instance == null) {
            MailManager.instance = new MailManager();
        }
        return instance;
    }

    // System mails cannot be replied to.
    private static boolean isReplyable(String string) {
        // Trimming makes a sender of " System " count as well. The sender must be non-null,
        // because trim is called on it directly.
        if ("System".equals(string.trim())) {
            return false;
        }
        return true;
    }

    /**
     * Shows the main menu, sends request 184551168 and hides the loading indicator.
     */
    public final void open() {
        this.showMainMenu();
        MainCanvas.gameManager.send(184551168);
        Dialogs.hideLoading();
    }

    /**
     * Closes every panel tracked here except the count input and resets the composition fields.
     * The inbox arrays and selectedMail are left as they are.
     */
    public final void closeAll() {
        this.closeRemitInput();
        this.closeConfirm();
        this.closeActionMenu();
        this.closeMail();
        this.closeInbox();
        this.closeMainMenu();
        this.closeFriendList();
        this.closeBag();
        this.sender = "";
        this.recipient = "";
        this.subject = "";
        this.content = "";
        this.remittance = 0;
        this.attachmentIndex = -1;
        this.attachmentName = "";
        this.attachmentCount = 0;
        this.attachmentBagIndex = (byte)-1;
        this.attachmentItemId = (short)-1;
    }

    public static void release() {
        instance = null;
    }

    /**
     * Sources 2004 and 2105 have their own handlers. For the others, key 2 confirms on the source
     * panel, key 3 closes it, 801 and 804 act on the action menu, and 4128 tracks the highlighted
     * inbox row.
     */
    public final void handleEvent(UiEvent event) {
        int source = event.sourceId;
        if (source == 2004) {
            this.handleMainMenuEvent(event);
            return;
        }
        if (source == 2105) {
            this.handleCountEvent(event.key);
            return;
        }
        switch (event.key) {
            case 2: {
                this.showActionMenu(source);
                return;
            }
            case 3: {
                if (source == 2104) {
                    this.closeConfirm();
                    return;
                }
                if (source == 2102) {
                    this.closeRemitInput();
                    return;
                }
                if (source == 2002 || source == 2003) {
                    this.closeMail();
                    return;
                }
                if (source == 2103) {
                    this.closeFriendList();
                    return;
                }
                if (source == 2101) {
                    this.closeBag();
                    return;
                }
                // Back from a panel with no specific case, such as the inbox (2001), tears
                // everything down and reopens the main menu, which also sends 184551168 again.
                this.closeAll();
                this.open();
                return;
            }
            case 801: {
                // The action menu carries its owner panel's id as commandId, so source tells
                // handleMenuSelection which list selectedIndex refers to.
                this.handleMenuSelection(source, this.actionMenu.selectedIndex);
                return;
            }
            case 804: {
                this.closeActionMenu();
                return;
            }
            case 4128: {
                if (source == 2001) {
                    // Keeps selectedMail in step as the highlight moves, before any menu is
                    // opened.
                    this.selectedMail = this.inboxList.selectedIndex;
                }
                return;
            }
        }
    }

    /**
     * Row 0 sends request 184549888. Any other row opens the compose view with whatever the
     * composition fields currently hold.
     */
    private void handleMainMenuEvent(UiEvent event) {
        switch (event.key) {
            case 801: {
                if (this.mainMenu.selectedIndex == 0) {
                    MainCanvas.gameManager.send(184549888);
                    return;
                }
                this.showMail(1);
                return;
            }
            case 804: {
                this.closeMainMenu();
            }
        }
    }

    /**
     * Stores the choice before showing the dialog, because showActionMenu(2104) reads deleteAll
     * later to pick the request.
     */
    private void confirmDelete(boolean deleteAll) {
        this.closeConfirm();
        this.deleteAll = deleteAll;
        String string = "\u4f60\u786e\u8ba4\u5220\u9664";
        // The middle part of the question is added only when deleting everything.
        String string2 = deleteAll ? "\u6240\u6709\u7684" : "";
        this.confirmPanel = Dialogs.showConfirm(2104, "\u5220\u9664\u90ae\u4ef6", string + string2 + "\u90ae\u4ef6\u5417\uff1f");
    }

    private void closeConfirm() {
        if (this.confirmPanel != null) {
            this.confirmPanel.close();
            this.confirmPanel = null;
        }
    }

    /**
     * Centres the menu: (screenWidth - width) >> 1, because the shift binds after the minus. For
     * example, (240 - 100) >> 1 = 70.
     */
    private void showMainMenu() {
        this.closeMainMenu();
        String[] stringArray = new String[]{"\u67e5\u770b\u90ae\u4ef6", "\u64b0\u5199\u90ae\u4ef6"};
        this.mainMenu = new ChoiceMenu(stringArray);
        this.mainMenu.x = (short)(Dialogs.screenWidth - this.mainMenu.width >> 1);
        this.mainMenu.setY((short)(Dialogs.screenHeight - this.mainMenu.height >> 1));
        this.mainMenu.commandId = 2004;
        ((BaseScreen)this.mainMenu).visible = true;
    }

    private void closeMainMenu() {
        if (this.mainMenu != null) {
            this.mainMenu.close();
            this.mainMenu = null;
        }
    }

    /**
     * Rebuilds the inbox from mailTitles, with the list 16 pixels narrower than the screen.
     */
    private void showInbox() {
        this.closeInbox();
        this.inboxPanel = new PagedDialog("\u6536\u4ef6\u7bb1");
        this.inboxPanel.commandId = 2001;
        this.inboxList = new ChoiceList(this.inboxPanel, (short)(Dialogs.screenWidth - 16), this.mailTitles);
        this.inboxPanel.insert(0, this.inboxList);
        ((BaseScreen)this.inboxPanel).visible = true;
        this.inboxPanel.setSoftKeys(0, "\u64cd\u4f5c", "\u8fd4\u56de");
    }

    private void closeInbox() {
        if (this.inboxPanel != null) {
            this.inboxPanel.close();
            this.inboxPanel = null;
        }
    }

    // Mode 0 shows a received mail, mode 1 the mail being composed.
    private void showMail(int mode) {
        // The old view is closed first, so showMail can be called repeatedly to redraw it after
        // any field changes.
        this.closeMail();
        this.mailPanel = new PagedDialog("\u6536\u4ef6\u7bb1");
        if (mode == 0) {
            this.mailPanel.commandId = 2002;
        } else {
            this.mailPanel.commandId = 2003;
        }
        this.mailPanel.addLine("\u4e3b\u9898\uff1a" + this.subject);
        if (mode == 0) {
            this.mailPanel.addLine("\u53d1\u4ef6\u4eba\uff1a" + this.sender);
        } else {
            this.mailPanel.addLine("\u6536\u4ef6\u4eba\uff1a" + this.recipient);
        }
        this.mailPanel.addLine("\u5185\u5bb9\uff1a\n" + this.content);
        // This flag only chooses which postage value is shown in compose mode.
        boolean hasAttachment = true;
        if (this.attachmentName == null) {
            this.mailPanel.addLine("\u9644\u4ef6\uff1a");
            hasAttachment = false;
        } else {
            if (this.attachmentName.length() == 0) {
                hasAttachment = false;
            }
            // The count is appended directly to the name only when it is neither 0 nor 1. For
            // example, name "X" with count 5 prints the label followed by "X5".
            if (this.attachmentCount != 1 && this.attachmentCount != 0) {
                this.mailPanel.addLine("\u9644\u4ef6\uff1a" + this.attachmentName + this.attachmentCount);
            } else {
                this.mailPanel.addLine("\u9644\u4ef6\uff1a" + this.attachmentName);
            }
        }
        // A remittance of 0 or less shows only the label.
        this.mailPanel.addLine("\u90ae\u4ef6\u4e2d\u7684\u6c47\u6b3e\uff1a" + (this.remittance > 0 ? "" + this.remittance : ""));
        if (mode == 1) {
            // For example, with postage 10 and postageWithAttachment 30, a mail with a non-empty
            // attachment name shows 30.
            int fee = postage;
            if (hasAttachment) {
                fee = postageWithAttachment;
            }
            this.mailPanel.addLine("\u90ae\u8d39\uff1a" + fee);
        }
        this.mailPanel.setSoftKeys(0, "\u64cd\u4f5c", "\u8fd4\u56de");
    }

    private void closeMail() {
        if (this.mailPanel != null) {
            this.mailPanel.close();
            this.mailPanel = null;
        }
    }

    /**
     * Builds the action list for the given panel id. For the confirm, remit, friend and bag
     * panels, the OK key acts at once instead of opening a menu.
     */
    private void showActionMenu(int id) {
        String[] stringArray;
        this.closeActionMenu();
        if (id == 2104) {
            this.closeConfirm();
            if (this.deleteAll) {
                // buildRequest writes selectedMail as the body for 184550912 and nothing for
                // 184551680.
                MainCanvas.gameManager.send(184551680);
            } else {
                MainCanvas.gameManager.send(184550912);
            }
            return;
        }
        if (id == 2001) {
            stringArray = new String[]{"\u67e5\u770b", "\u5220\u9664", "\u5220\u9664\u6240\u6709\u90ae\u4ef6"};
            // No menu opens unless the highlighted row points at an existing, non-null title.
            this.selectedMail = this.inboxList.selectedIndex;
            if (this.selectedMail == -1) {
                return;
            }
            if (this.mailTitles == null) {
                return;
            }
            if (this.selectedMail > this.mailTitles.length - 1) {
                return;
            }
            if (this.mailTitles[this.selectedMail] == null) {
                return;
            }
        } else if (id == 2002) {
            stringArray = new String[]{"\u63a5\u53d7\u7269\u54c1", "\u63a5\u53d7\u91d1\u94b1", "\u56de\u590d\u90ae\u4ef6"};
        } else if (id == 2003) {
            stringArray = new String[]{"\u9009\u6536\u4ef6\u4eba", "\u64b0\u5199\u90ae\u4ef6", "\u6dfb\u52a0\u9644\u4ef6", "\u5220\u9664\u9644\u4ef6", "\u6dfb\u52a0\u6c47\u6b3e", "\u5220\u9664\u6c47\u6b3e", "\u53d1\u9001\u90ae\u4ef6"};
        } else {
            int index;
            if (id == 2102) {
                // Reads the typed amount, then returns to the compose view showing it.
                this.remittance = this.remitInput.getIntValue();
                this.closeRemitInput();
                this.showMail(1);
                return;
            }
            if (id == 2103) {
                index = this.friendList.selectedIndex;
                this.closeFriendList();
                // Row 0 is the placeholder and opens the recipient form; any other row copies that
                // friend's name. The compose view is redrawn in both cases, and commandAction
                // redraws it again when the form closes.
                if (index == 0) {
                    this.showRecipientForm();
                } else {
                    this.recipient = this.friendNames[index];
                }
                this.showMail(1);
                return;
            }
            if (id == 2101) {
                index = this.bagList.selectedIndex;
                ItemGrid inventory = GameContext.getInstance().getInventory();
                // Bound items and items that cannot be traded are refused with a message, and the
                // bag stays open.
                if (inventory.isBound(index)) {
                    Dialogs.showMessage("\u8be5\u7269\u54c1\u5df2\u7ed1\u5b9a\uff0c\u4e0d\u80fd\u90ae\u5bc4");
                    return;
                }
                if (!inventory.isTradable(index)) {
                    Dialogs.showMessage("\u6b64\u7269\u54c1\u5df2\u7ed1\u5b9a\uff0c\u4e0d\u80fd\u90ae\u5bc4");
                    return;
                }
                // A single item is attached at once. A stack asks for a count, pre-filled with the
                // full stack. A count of 0 does nothing.
                byte count = inventory.countAt(index);
                if (count == 1) {
                    this.attachItem(inventory, index, 1);
                    return;
                }
                if (count > 1) {
                    this.showCountInput(count);
                }
                return;
            }
            // An unknown id still produces a one-row menu showing that id.
            stringArray = new String[]{"\u9519\u8bef\u7684ID" + id};
        }
        this.actionMenu = new ChoiceMenu(stringArray);
        ((BaseScreen)this.actionMenu).visible = true;
        // Tagging the menu with the panel id routes the later selection back through handleEvent
        // with the same id.
        this.actionMenu.commandId = id;
    }

    /**
     * The count dialog is pre-filled with max, is 92 pixels tall and is centred vertically.
     */
    private void showCountInput(int max) {
        this.closeCountInput();
        this.countPanel = new PagedDialog();
        this.countPanel.commandId = 2105;
        this.countPanel.add(new TextItem("\u8bf7\u8f93\u5165\u6570\u91cf"));
        this.countInput = new TextInput(this.countPanel, 100, (byte)2);
        this.countInput.setValue((long)max);
        this.countPanel.add(this.countInput);
        this.countPanel.setHeight((short)92);
        this.countPanel.setY((short)(Dialogs.screenHeight - this.countPanel.height >> 1));
        this.countPanel.setSoftKeys(0, "\u786e\u5b9a", "\u8fd4\u56de");
    }

    /**
     * Key 3 cancels. Key 2 attaches only a positive count, taking the slot from bagList, which is
     * still open at this point.
     */
    private void handleCountEvent(int action) {
        if (action == 3) {
            this.closeCountInput();
            return;
        }
        if (action == 2) {
            int count = this.countInput.getIntValue();
            this.closeCountInput();
            if (count > 0) {
                int index = this.bagList.selectedIndex;
                this.attachItem(GameContext.getInstance().getInventory(), index, count);
            }
        }
    }

    private void closeCountInput() {
        if (this.countPanel != null) {
            this.countPanel.close();
            this.countPanel = null;
        }
    }

    /**
     * Records the attachment only when count is positive. The bag then closes and the compose view
     * is redrawn either way.
     */
    private void attachItem(ItemGrid inventory, int index, int count) {
        if (count > 0) {
            this.attachmentName = inventory.nameAt(index);
            this.attachmentCount = count;
            // The slot index is narrowed to a byte for the request body.
            this.attachmentBagIndex = (byte)index;
            this.attachmentItemId = inventory.itemIdAt(index);
        }
        this.closeBag();
        this.showMail(1);
    }

    private void closeActionMenu() {
        if (this.actionMenu != null) {
            this.actionMenu.close();
            this.actionMenu = null;
        }
    }

    /**
     * id is the panel that owns the action menu and index is the chosen row.
     */
    private void handleMenuSelection(int id, int index) {
        this.closeActionMenu();
        if (id == 2001) {
            switch (index) {
                case 0: {
                    // The mail's subject is taken from its inbox title, because the read response
                    // carries no subject.
                    this.subject = this.mailTitles[this.selectedMail];
                    MainCanvas.gameManager.send(184550144);
                    return;
                }
                case 1: {
                    this.confirmDelete(false);
                    return;
                }
                case 2: {
                    this.confirmDelete(true);
                }
            }
            return;
        }
        if (id == 2002) {
            switch (index) {
                case 0: {
                    // Uses the attachment flag from the inbox list, not attachmentName, to decide
                    // whether to send the claim request.
                    if (this.mailHasAttachment[this.selectedMail]) {
                        MainCanvas.gameManager.send(184550656);
                        return;
                    }
                    Dialogs.showMessage("\u5f53\u524d\u90ae\u4ef6\u6ca1\u6709\u9644\u4ef6");
                    return;
                }
                case 1: {
                    // The remittance comes from the last read response.
                    if (this.remittance > 0) {
                        MainCanvas.gameManager.send(184550400);
                        return;
                    }
                    Dialogs.showMessage("\u5f53\u524d\u90ae\u4ef6\u6ca1\u6709\u6c47\u6b3e");
                    return;
                }
                case 2: {
                    this.reply();
                }
            }
            return;
        }
        if (id == 2003) {
            switch (index) {
                case 0: {
                    this.showFriendList();
                    return;
                }
                case 1: {
                    this.showComposeForm();
                    return;
                }
                case 2: {
                    this.showBag();
                    return;
                }
                case 3: {
                    this.removeAttachment();
                    return;
                }
                case 4: {
                    this.showRemitInput();
                    return;
                }
                case 5: {
                    this.removeRemittance();
                    return;
                }
                case 6: {
                    this.sendMail();
                }
            }
        }
    }

    /**
     * Checks in order: a non-empty subject, a non-empty recipient, a recipient other than the
     * player's own name, and a recipient other than "gm". Only then does it send 184549632 and
     * reset everything with closeAll.
     */
    private void sendMail() {
        if (this.subject == null | this.subject.length() == 0) {
            Dialogs.showMessage("\u8bf7\u8f93\u5165\u4fe1\u4ef6\u7684\u6807\u9898");
            return;
        }
        if (this.recipient == null | this.recipient.length() == 0) {
            Dialogs.showMessage("\u8bf7\u8f93\u6536\u4ef6\u4eba\u7684\u59d3\u540d");
            return;
        }
        if (this.recipient.equals(PlayerData.getInstance().name)) {
            Dialogs.showMessage("\u4e0d\u80fd\u7ed9\u81ea\u5df1\u53d1\u4fe1\u3002");
            return;
        }
        // A typed "gm" is refused; buildRequest puts "gm" in only when sendToGm is set.
        if (this.recipient.equals("gm")) {
            Dialogs.showMessage("\u6536\u4ef6\u4eba\u59d3\u540d\u4e0d\u5408\u6cd5");
            return;
        }
        MainCanvas.gameManager.send(184549632);
        this.closeAll();
    }

    private void showReceivedMail() {
        this.showMail(0);
    }

    /**
     * Rebuilds the inbox list from the current mailTitles array.
     */
    private void refreshInbox() {
        this.closeInbox();
        this.showInbox();
    }

    /**
     * Unlike closeAll, this keeps panels open and leaves the attachment bag index and item id
     * unchanged.
     */
    private void clearMail() {
        this.sender = "";
        this.recipient = "";
        this.subject = "";
        this.content = "";
        this.remittance = 0;
        this.attachmentIndex = -1;
        this.attachmentName = "";
        this.attachmentCount = 0;
    }

    private void reply() {
        if (!isReplyable(this.sender)) {
            Dialogs.showMessage("\u6b64\u90ae\u4ef6\u4e3a\u7cfb\u7edf\u90ae\u4ef6\uff0c\u4e0d\u53ef\u56de\u590d\uff01");
            return;
        }
        this.closeMail();
        // The sender is saved before clearMail wipes it, then becomes the reply's recipient.
        String sender = this.sender;
        this.clearMail();
        this.recipient = sender;
        this.showMail(1);
    }

    private void showFriendList() {
        this.closeFriendList();
        this.friendPanel = new PagedDialog("\u597d\u53cb\u5217\u8868");
        this.friendPanel.commandId = 2103;
        // The names come from response 184550528, with the placeholder row first.
        this.friendList = new ChoiceList(this.friendPanel, (short)(Dialogs.screenWidth - 16), this.friendNames);
        this.friendPanel.add(this.friendList);
        this.friendPanel.setSoftKeys(0, "\u9009\u62e9", "\u8fd4\u56de");
    }

    private void closeFriendList() {
        if (this.friendPanel != null) {
            this.friendPanel.close();
            this.friendPanel = null;
        }
    }

    private void showBag() {
        this.closeBag();
        this.bagPanel = new PagedDialog("\u80cc\u5305");
        this.bagPanel.commandId = 2101;
        // The inventory supplies the list view, and the code uses its selectedIndex as the
        // inventory slot number.
        this.bagList = GameContext.getInstance().getInventory().attachView(this.bagPanel);
        this.bagPanel.add(this.bagList);
        this.bagPanel.setSoftKeys(0, "\u9009\u62e9", "\u8fd4\u56de");
    }

    private void closeBag() {
        if (this.bagPanel != null) {
            this.bagPanel.close();
            this.bagPanel = null;
        }
    }

    /**
     * Also called at the start of each read response to clear the previous mail's attachment.
     */
    private void removeAttachment() {
        this.attachmentCount = 0;
        this.attachmentBagIndex = (byte)-1;
        this.attachmentItemId = (short)-1;
        this.attachmentName = null;
        this.showMail(1);
    }

    /**
     * The amount field starts at the player's current gold. The panel is full width, 100 pixels
     * tall and placed at y 60.
     */
    private void showRemitInput() {
        this.closeRemitInput();
        this.remitPanel = new PagedDialog("\u6dfb\u52a0\u6c47\u6b3e", Dialogs.screenWidth, 100);
        this.remitPanel.x = 0;
        this.remitPanel.setY((short)60);
        this.remitPanel.commandId = 2102;
        this.remitPanel.setTip("\u8f93\u5165\u60a8\u8981\u6c47\u6b3e\u7684\u91d1\u989d");
        this.remitInput = new TextInput(this.remitPanel, 80, (byte)2);
        this.remitInput.setValue((long)PlayerData.gold);
        this.remitPanel.insert(0, this.remitInput);
        ((BaseScreen)this.remitPanel).visible = true;
        this.remitPanel.setSoftKeys(0, "\u786e\u5b9a", "\u8fd4\u56de");
    }

    private void closeRemitInput() {
        if (this.remitPanel != null) {
            this.remitPanel.close();
            this.remitPanel = null;
        }
    }

    /**
     * Drops the amount and redraws the compose view.
     */
    private void removeRemittance() {
        this.remittance = 0;
        this.showMail(1);
    }

    /**
     * The subject field allows 6 characters and the content field 49, with ANY constraints (0).
     * The current subject and content are pre-filled.
     */
    private void showComposeForm() {
        this.formMode = 0;
        this.form = new Form("\u64b0\u5199\u90ae\u4ef6");
        this.subjectField = new TextField("\u8bf7\u8f93\u5165\u90ae\u4ef6\u4e3b\u9898", this.subject, 6, 0);
        this.contentField = new TextField("\u8bf7\u8f93\u5165\u90ae\u4ef6\u5185\u5bb9", this.content, 49, 0);
        this.form.append(this.subjectField);
        this.form.append(this.contentField);
        // Command types 4 and 2 are MIDP OK and BACK, and commandAction branches on these values.
        this.form.addCommand(new Command("\u786e\u5b9a", 4, 1));
        this.form.addCommand(new Command("\u8fd4\u56de", 2, 1));
        this.form.setCommandListener(this);
        // Replaces the game canvas on the display until commandAction restores it.
        MainCanvas.instance.midlet.display.setCurrent(this.form);
    }

    private void showRecipientForm() {
        this.formMode = 1;
        this.form = new Form("\u6536\u4ef6\u4eba");
        this.recipientField = new TextField("\u8bf7\u8f93\u5165\u6536\u4ef6\u4eba\u59d3\u540d\uff1a", this.recipient, 6, 0);
        this.form.append(this.recipientField);
        this.form.addCommand(new Command("\u786e\u5b9a", 4, 1));
        this.form.addCommand(new Command("\u8fd4\u56de", 2, 1));
        this.form.setCommandListener(this);
        MainCanvas.instance.midlet.display.setCurrent(this.form);
    }

    /**
     * BACK on the recipient form returns to the canvas without redrawing. BACK on the compose form
     * falls to the shared tail without copying text. OK copies the fields for the current mode.
     * The shared tail drops the form references, redraws the compose view and shows the canvas
     * again.
     */
    public final void commandAction(Command command, Displayable displayable) {
        switch (command.getCommandType()) {
            case 2: {
                if (this.formMode != 1) break;
                this.form = null;
                this.recipientField = null;
                MainCanvas.instance.midlet.display.setCurrent(MainCanvas.instance);
                return;
            }
            case 4: {
                if (this.formMode == 0) {
                    this.subject = this.subjectField.getString();
                    this.content = this.contentField.getString();
                    break;
                }
                if (this.formMode != 1) break;
                this.recipient = this.recipientField.getString();
            }
        }
        this.form = null;
        this.subjectField = null;
        this.contentField = null;
        this.recipientField = null;
        this.showMail(1);
        MainCanvas.instance.midlet.display.setCurrent(MainCanvas.instance);
    }

    /**
     * Copies the three parallel arrays, then rebuilds them one shorter without the given row. For
     * example, with count 3 and index 1, the new rows are old rows 0 and 2, and the count becomes
     * 2.
     */
    private void removeMail(int index) {
        String[] oldTitles = new String[this.mailCount];
        boolean[] oldRead = new boolean[this.mailCount];
        boolean[] oldHasAttachment = new boolean[this.mailCount];
        System.arraycopy(this.mailTitles, 0, oldTitles, 0, this.mailCount);
        System.arraycopy(this.mailRead, 0, oldRead, 0, this.mailCount);
        System.arraycopy(this.mailHasAttachment, 0, oldHasAttachment, 0, this.mailCount);
        this.mailTitles = new String[this.mailCount - 1];
        this.mailRead = new boolean[this.mailCount - 1];
        this.mailHasAttachment = new boolean[this.mailCount - 1];
        for (int i = 0; i < index; ++i) {
            this.mailTitles[i] = oldTitles[i];
            this.mailRead[i] = oldRead[i];
            this.mailHasAttachment[i] = oldHasAttachment[i];
        }
        int i = index;
        while (i < this.mailCount - 1) {
            this.mailTitles[i] = oldTitles[i + 1];
            this.mailRead[i] = oldRead[i + 1];
            this.mailHasAttachment[i] = oldHasAttachment[i + 1];
            ++i;
        }
        this.mailCount = (byte)(this.mailCount - 1);
    }

    // Handles a server response of the given type.
    public static void handleResponse(int type, byte[] byArray) {
        MailManager mailManager = MailManager.getInstance();
        PacketStream.load(byArray);
        Dialogs.hideLoading();
        switch (type) {
            case 184549760: {
                // One count byte, then for each mail: a title string, a read-flag byte and an
                // attachment-flag byte, where 1 means true.
                mailManager.mailCount = PacketStream.readByte();
                mailManager.mailTitles = null;
                mailManager.mailRead = null;
                mailManager.mailHasAttachment = null;
                mailManager.mailTitles = new String[mailManager.mailCount];
                mailManager.mailRead = new boolean[mailManager.mailCount];
                mailManager.mailHasAttachment = new boolean[mailManager.mailCount];
                // getInstance returns this same object here, so the repeated calls read and write
                // one instance.
                mailManager = MailManager.getInstance();
                byte count = mailManager.mailCount;
                int n2 = 0;
                while (n2 < count) {
                    mailManager = MailManager.getInstance();
                    mailManager.mailTitles[n2] = PacketStream.readString();
                    mailManager = MailManager.getInstance();
                    mailManager.mailRead[n2] = PacketStream.readByte() == 1;
                    mailManager = MailManager.getInstance();
                    mailManager.mailHasAttachment[n2] = PacketStream.readByte() == 1;
                    ++n2;
                }
                mailManager.showInbox();
                return;
            }
            case 184550016: {
                // removeAttachment also opens the compose view, but showReceivedMail replaces it
                // at the end, because showMail closes the previous panel.
                mailManager.removeAttachment();
                mailManager.sender = PacketStream.readString();
                mailManager = MailManager.getInstance();
                isReplyable(mailManager.sender);
                mailManager.content = PacketStream.readString();
                mailManager.remittance = PacketStream.readInt();
                // A negative attachmentIndex means no attachment block follows.
                mailManager.attachmentIndex = PacketStream.readByte();
                mailManager = MailManager.getInstance();
                if (mailManager.attachmentIndex >= 0) {
                    mailManager = MailManager.getInstance();
                    mailManager.attachmentName = PacketStream.readString();
                    mailManager = MailManager.getInstance();
                    mailManager.attachmentCount = PacketStream.readByte();
                    // This byte is read only to advance the stream past it.
                    PacketStream.readByte();
                }
                mailManager.showReceivedMail();
                return;
            }
            case 184550272: {
                // Result codes 1 to 5 each show a message; any other code is ignored.
                switch (PacketStream.readByte()) {
                    case 1: {
                        Dialogs.showMessage("\u53d1\u9001\u6210\u529f");
                        return;
                    }
                    case 2: {
                        Dialogs.showMessage("\u5bf9\u65b9\u6536\u4ef6\u7bb1\u5df2\u6ee1\uff01");
                        return;
                    }
                    case 3: {
                        Dialogs.showMessage("\u90ae\u8d39\u4e0d\u8db3\uff01");
                        return;
                    }
                    case 4: {
                        Dialogs.showMessage("\u6536\u4ef6\u4eba\u4e0d\u5b58\u5728\uff01");
                        return;
                    }
                    case 5: {
                        Dialogs.showMessage("\u4e0d\u5728\u540c\u4e00\u9635\u8425\u4e0d\u80fd\u901a\u4fe1\uff01");
                        return;
                    }
                }
                return;
            }
            case 184550528: {
                // Gold is capped at 1999999999.
                PlayerData.gold = PacketStream.readInt();
                PlayerData.gold = PlayerData.gold > 1999999999 ? 1999999999 : PlayerData.gold;
                postage = PacketStream.readShort();
                postageWithAttachment = PacketStream.readShort();
                // Fills 36 bag slots. Each slot is read as short, byte, byte, string, byte, short,
                // byte, byte, in that order.
                for (byte slot = 0; slot < 36; ++slot) {
                    GameContext.getInstance().getInventory().setSlot(slot, PacketStream.readShort(), PacketStream.readByte(), PacketStream.readByte(), PacketStream.readString(), PacketStream.readByte(), PacketStream.readShort(), PacketStream.readByte(), PacketStream.readByte());
                }
                byte friendCount = PacketStream.readByte();
                mailManager = MailManager.getInstance();
                // The arrays hold one extra entry for the placeholder. For example, 2 friends give
                // arrays of length 3.
                mailManager.friendNames = new String[friendCount + 1];
                mailManager = MailManager.getInstance();
                mailManager.friendIds = new int[friendCount + 1];
                mailManager = MailManager.getInstance();
                mailManager.friendNames[0] = "\u8f93\u5165\u6536\u4ef6\u4eba\u540d\u5b57";
                mailManager = MailManager.getInstance();
                mailManager.friendIds[0] = -1;
                int n2 = 1;
                while (n2 <= friendCount) {
                    mailManager = MailManager.getInstance();
                    mailManager.friendIds[n2] = PacketStream.readInt();
                    mailManager = MailManager.getInstance();
                    mailManager.friendNames[n2] = PacketStream.readString();
                    ++n2;
                }
                return;
            }
            case 184550784: {
                byte result = PacketStream.readByte();
                // The read view is redrawn first. On success, the attachment fields and the inbox
                // flag for selectedMail are cleared, then the view is redrawn again without the
                // attachment.
                mailManager.showMail(0);
                switch (result) {
                    case 0: {
                        Dialogs.showMessage("\u6536\u53d6\u9644\u4ef6\u5931\u8d25!");
                        return;
                    }
                    case 1: {
                        mailManager.attachmentIndex = -1;
                        mailManager.attachmentName = null;
                        mailManager.attachmentCount = 0;
                        mailManager.mailHasAttachment[MailManager.getInstance().selectedMail] = false;
                        mailManager.showMail(0);
                        Dialogs.showMessage("\u6536\u53d6\u9644\u4ef6\u6210\u529f!");
                        return;
                    }
                }
                return;
            }
            case 184551040: {
                // Result 0 reports failure. Result 1 zeroes the remittance, so another claim only
                // shows a message.
                byte result = PacketStream.readByte();
                switch (result) {
                    case 0: {
                        Dialogs.showMessage("\u6536\u53d6\u6c47\u6b3e\u5931\u8d25!");
                        return;
                    }
                    case 1: {
                        mailManager.remittance = 0;
                        mailManager.showMail(0);
                        Dialogs.showMessage("\u6536\u53d6\u6c47\u6b3e\u6210\u529f!");
                        return;
                    }
                }
                return;
            }
            case 184551296: {
                // Result 0 reports failure and leaves the local list unchanged.
                switch (PacketStream.readByte()) {
                    case 0: {
                        Dialogs.showMessage("\u5220\u9664\u90ae\u4ef6\u5931\u8d25\uff01");
                        break;
                    }
                    case 1: {
                        // The local entry is removed only after the server reports success, then
                        // the inbox is rebuilt from the shortened arrays.
                        // Delete all empties the list; delete one drops the selected row.
                        if (mailManager.deleteAll) {
                            mailManager.mailCount = 0;
                            mailManager.mailTitles = new String[0];
                        } else {
                            MailManager.getInstance().removeMail(MailManager.getInstance().selectedMail);
                        }
                        mailManager.refreshInbox();
                        Dialogs.showMessage("\u5220\u9664\u90ae\u4ef6\u6210\u529f\uff01");
                        break;
                    }
                }
                return;
            }
            case 184551552: {
                // Codes 1 and 2 add a notice to the message log on channel 7; other codes are
                // ignored.
                switch (PacketStream.readByte()) {
                    case 1: {
                        MessageLog.add((byte)7, "\u60a8\u6709\u672a\u8bfb\u90ae\u4ef6\uff01");
                        return;
                    }
                    case 2: {
                        MessageLog.add((byte)7, "\u60a8\u7684\u90ae\u7bb1\u5df2\u6ee1,\u53ca\u65f6\u5220\u9664!");
                        return;
                    }
                }
                return;
            }
        }
    }

    // Builds the body of the request of the given type.
    public static byte[] buildRequest(int type) {
        MailManager mailManager = MailManager.getInstance();
        PacketStream.reset();
        switch (type) {
            case 184549632: {
                // The flag is consumed by one send, so later mails go to the typed recipient
                // again.
                if (mailManager.sendToGm) {
                    mailManager.recipient = "gm";
                    mailManager.sendToGm = false;
                }
                PacketStream.writeString(mailManager.recipient);
                PacketStream.writeString(mailManager.subject);
                PacketStream.writeString(mailManager.content);
                PacketStream.writeInt(mailManager.remittance);
                PacketStream.write(mailManager.attachmentBagIndex);
                PacketStream.write(mailManager.attachmentCount);
                PacketStream.write(mailManager.attachmentItemId);
                break;
            }
            // Types 184550144 (read), 184550912 (delete one), 184550400 (claim money) and
            // 184550656 (claim item) each send only the selected row index.
            case 184550144: {
                PacketStream.write(mailManager.selectedMail);
                break;
            }
            case 184550912: {
                PacketStream.write(mailManager.selectedMail);
                break;
            }
            case 184550400: {
                PacketStream.write(mailManager.selectedMail);
                break;
            }
            case 184550656: {
                PacketStream.write(mailManager.selectedMail);
            }
        }
        return PacketStream.toBytes();
    }
}
