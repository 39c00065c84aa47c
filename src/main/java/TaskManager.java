/**
 * Drives the task dialogs from two sides: dispatch parses incoming packets through PacketStream
 * and opens the task list or a task detail, while onMessage turns key events into menus, prompts
 * and request codes sent via MainCanvas.gameManager. The sourceId values tested in onMessage are
 * the commandIds given to each dialog: 12005 for the list, 12003 and 12001 for the two detail
 * variants, and 12004 for the abandon prompt. Static fields carry state between packets and
 * events. buildResponse writes request payloads and reads the highlighted row through
 * currentTaskId, so a list must be shown before abandon or view requests are built.
 */
public final class TaskManager {
    
    private PagedDialog taskListDialog;
    private PagedDialog taskDetailDialog;
    /**
     * Rows are added in the same order as taskIds, so taskList.selectedIndex also indexes taskIds.
     */
    private ChoiceList taskList;
    private ChoiceMenu actionMenu;
    private ChoiceList rewardList;
    private PagedDialog confirmDialog;
    /**
     * Replaced by every task-list packet. closeTaskList leaves it in place, so the guards that
     * test it pass as long as any list has arrived.
     */
    private static int[] taskIds;
    // Rewards for the task currently being viewed.
    private static int itemIdA = 0;
    private static int itemIdB = 0;
    // Bitmask of which rewards exist (bit0=A, bit1=B).  Drives 查看 dispatch.
    private static int rewardMask = 0;

    private static TaskManager instance;

    private TaskManager() {
    }

    public static TaskManager getInstance() {
        if (instance == null) {
            instance = new TaskManager();
        }
        return instance;
    }


    public static void requestTaskList() {
        MainCanvas.gameManager.send(0x9B00300);
    }

    /**
     * Handles four event keys. 801 is a choice in the action menu and 804 closes that menu. With
     * key 2, the action depends on which dialog raised the event. With key 3, the topmost dialog
     * named by sourceId is closed, and any other source closes the whole list.
     */
    public final void onMessage(UiEvent message) {
        switch (message.key) {
            case 801:
                onActionSelected(message.sourceId);
                break;

            case 2:
                // On the 12003 detail, quest state 0 sends accept and state 2 sends complete, the
                // same states that label the keys 接受 and 完成 in showTaskDetail. Any other state
                // sends nothing.
                if (message.sourceId == 12003) {
                    if (Bag.getInstance().getQuestState() == 0) {
                        MainCanvas.gameManager.send(0x9B00100);
                        return;
                    }
                    if (Bag.getInstance().getQuestState() == 2) {
                        MainCanvas.gameManager.send(0x9B00600);
                        return;
                    }
                } else {
                    if (message.sourceId == 12004) {
                        // The prompt is closed before the abandon request goes out. Its payload
                        // still comes from the list's highlighted row through currentTaskId.
                        closeConfirmDialog();
                        MainCanvas.gameManager.send(0x9B00200);
                        return;
                    }
                    if (message.sourceId == 12001) {
                        showActionMenu(message.sourceId);
                        // No reward labels means 查看 has no item to open, so menu item 0 is
                        // disabled.
                        if (rewardMask == 0) {
                            actionMenu.disableItem((byte) 0);
                            return;
                        }
                    } else if (message.sourceId == 12005) {
                        // No menu is opened until a non-empty list packet has arrived.
                        if (taskList == null) return;
                        if (taskIds == null) return;
                        if (taskIds.length == 0) return;
                        showActionMenu(message.sourceId);
                        return;
                    }
                }
                break;

            case 3:
                if (message.sourceId == 12004) {
                    closeConfirmDialog();
                    return;
                }
                // Both detail variants close only the detail, so the list underneath stays open.
                if (message.sourceId == 12003 || message.sourceId == 12001) {
                    closeTaskDetail();
                    return;
                }
                closeTaskList();
                return;

            case 804:
                closeActionMenu();
                return;
        }
    }

    private void closeActionMenu() {
        if (actionMenu != null) {
            actionMenu.close();
            actionMenu = null;
        }
    }

    public final void closeTaskList() {
        // The detail is closed along with the list. The action menu and the confirm dialog are
        // closed separately.
        if (taskListDialog != null) {
            taskListDialog.close();
        }
        taskListDialog = null;
        closeTaskDetail();
    }

    /** Drops the singleton. */
    public static void resetInstance() {
        // Only the instance is dropped. The static taskIds, reward ids and rewardMask keep their
        // values for the next instance.
        instance = null;
    }


    private void showTaskList(String[] names) {
        // Closing first replaces any open list and detail. commandId 12005 routes this list's key
        // events to the list branches of onMessage.
        closeTaskList();
        taskListDialog = new PagedDialog("任务列表");
        taskListDialog.commandId = 12005;
        taskList = new ChoiceList(taskListDialog, (short) (Dialogs.width - 16), names);
        taskListDialog.addChild(taskList);
        taskListDialog.setItemKeys(0, "操作", "返回");
    }

    private void closeTaskDetail() {
        if (taskDetailDialog != null) {
            taskDetailDialog.close();
            taskDetailDialog = null;
        }
    }


    /**
     * actionId becomes the dialog's commandId: 12003 picks the quest-state key labels, and 12001
     * gives the 操作 menu. Every text is passed through stripDollarSigns, so null labels become
     * empty and are skipped.
     */
    private void showTaskDetail(int actionId, String line1, String line2, String line3,
                                String itemText1, String itemText2, int gold, int exp) {
        closeTaskDetail();
        taskDetailDialog = new PagedDialog("任务详情");
        taskDetailDialog.commandId = actionId;

        // Strip '$' characters from the texts.
        String shownLine1 = stripDollarSigns(line1);
        String shownLine2 = stripDollarSigns(line2);
        String shownLine3 = stripDollarSigns(line3);
        String rewardLabelA = stripDollarSigns(itemText1);
        String rewardLabelB = stripDollarSigns(itemText2);

        if (shownLine1 != null && shownLine1.length() > 0) {
            taskDetailDialog.addHighlightedText(shownLine1);
        }
        if (shownLine2 != null && shownLine2.length() > 0) {
            taskDetailDialog.addHighlightedText(shownLine2);
        }
        if (shownLine3 != null && shownLine3.length() > 0) {
            taskDetailDialog.addHighlightedText(shownLine3);
        }
        taskDetailDialog.addHighlightedText("您将得到：");

        // The mask is rebuilt for each detail. A bit is set only for a non-empty label, and a
        // label is empty whenever its id was 0, because formatItemLabel returns null and
        // stripDollarSigns then gives "". For example, A present and B absent gives 1, and both
        // present gives 3.
        rewardMask = 0;
        if (itemIdA != 0 || itemIdB != 0) {
            rewardList = new ChoiceList(taskDetailDialog, (short) (Dialogs.width - 16), new String[0]);
            if (rewardLabelA != null && rewardLabelA.length() > 0) {
                rewardList.addItem(rewardLabelA);       // add first label
                rewardMask |= 0x01;                 // bit0 -> reward A present
            }
            if (rewardLabelB != null && rewardLabelB.length() > 0) {
                rewardList.addItem(rewardLabelB);       // add second label
                rewardMask |= 0x02;                 // bit1 -> reward B present
            }
            rewardList.label = "任务奖励物品列表";
            taskDetailDialog.addChild(rewardList);
        }

        // Zero or negative gold and experience add no line.
        if (gold > 0) {
            taskDetailDialog.addHighlightedText("金钱：" + gold);
        }
        if (exp > 0) {
            taskDetailDialog.addHighlightedText("经验：" + exp);
        }

        if (actionId == 12003) {
            // Quest state 0 offers accept, 2 offers complete, and every other state leaves only
            // 返回.
            switch (Bag.getInstance().getQuestState()) {
                case 0:
                    taskDetailDialog.setItemKeys(0, "接受", "拒绝");
                    break;
                case 2:
                    taskDetailDialog.setItemKeys(0, "完成", "返回");
                    break;
                default:
                    taskDetailDialog.setItemKeys(0, null, "返回");
                    break;
            }
        } else {
            taskDetailDialog.setItemKeys(0, "操作", "返回");
        }
    }


    private void showActionMenu(int actionId) {
        if (taskIds == null) return;
        if (taskIds.length == 0) return;

        if (actionMenu != null) {
            actionMenu.close();
            actionMenu = null;
        }
        String[] items = {"查看", "放弃"};
        // commandId carries the opening dialog's id (12001 or 12005). onActionSelected branches on
        // that value when a choice comes back under key 801.
        actionMenu = new ChoiceMenu(items);
        actionMenu.commandId = actionId;
        actionMenu.visible = true;
    }

    /**
     * dialogAction is the sourceId of the menu event. 查看 from the list requests that task's
     * detail. 查看 from a 12001 detail opens the chosen reward item. 放弃 from either source opens the
     * abandon prompt.
     */
    private void onActionSelected(int dialogAction) {
        if (taskIds == null) return;
        if (taskIds.length == 0) return;

        switch (actionMenu.selectedIndex) {
            case 0: // 查看 -> pick a reward item to inspect
                if (dialogAction == 12005) {
                    // From the task list: send a request for the selected task.
                    MainCanvas.gameManager.send(0x9B00400);
                } else if (dialogAction == 12001) {
                    int target;
                    // Mask 1 means only A exists and mask 2 only B. With mask 3, row 0 is A
                    // because A's label is added first.
                    if (rewardMask == 1) {
                        target = itemIdA;
                    } else if (rewardMask == 2) {
                        target = itemIdB;
                    } else if (rewardMask != 3) {
                        return;
                    } else {
                        // Both rewards exist: decide which one is selected in rewardList
                        if (rewardList.selectedIndex == 0) target = itemIdA;
                        else                  target = itemIdB;
                    }
                    if (target != -1) {
                        ItemViewer.showItem(target);
                    }
                }
                break;

            case 1: // 放弃
                showAbandonConfirm();
                break;

            default:
                break;
        }

        // The menu is closed after every handled choice.
        actionMenu.close();
        actionMenu = null;
    }

    private void showAbandonConfirm() {
        // Any earlier prompt is closed first. commandId 12004 sends this prompt's confirm key to
        // the abandon branch of onMessage.
        closeConfirmDialog();
        confirmDialog = Dialogs.showMessage("你确定放弃任务吗？");
        confirmDialog.commandId = 12004;
    }

    private void closeConfirmDialog() {
        if (confirmDialog != null) {
            confirmDialog.close();
            confirmDialog = null;
        }
    }

    private void onAbandonSuccess() {
        closeTaskList();
        Dialogs.showMessage("放弃任务成功。");
    }


    /** Maps a task-list state byte to its trailing label. */
    private static String statusText(int state) {
        // For example, state 2 appends "(已完成)", and any value other than 1 or 2 appends "(任务)".
        if (state == 1) return "(未完成)";
        if (state == 2) return "(已完成)";
        return "(任务)";
    }

    /**
     * Formats a reward entry as "name * count", shortening names longer than
     * three characters to their first three characters plus "...".
     * Returns null when the reward slot is empty (item id 0).
     */
    private static String formatItemLabel(int itemId, String name, byte count) {
        // This returns null for id 0, so showTaskDetail sets no rewardMask bit for that slot.
        // Otherwise a name longer than three characters is cut: "ABCDE" with count 2 gives "ABC...
        // * 2", and "AB" with count 2 gives "AB * 2".
        if (itemId == 0) {
            return null;
        }
        String elided = "";
        String display;
        if (name.length() > 3) {
            display = new StringBuffer().append(elided).append(name.substring(0, 3)).toString();
            display = new StringBuffer().append(display).append("...").toString();
        } else {
            display = new StringBuffer().append(elided).append(name).toString();
        }
        return new StringBuffer().append(display).append(" * ").append(count).toString();
    }


    public static void dispatch(int packetId, byte[] payload) {
        // getInstance runs before any case so that instance exists. currentTaskId reads it without
        // a null check.
        getInstance();
        PacketStream.load(payload);

        switch (packetId) {

            case 0x9B00380: {
                // 任务列表: byte count, then per task its id, name, state and one ignored byte.
                byte count;
                // count is read as a signed byte. taskIds is reallocated on every list packet so
                // that index i keeps matching row i.
                String[] names = new String[count = PacketStream.readByte()];
                taskIds = new int[count];
                if (count != 0) {
                    for (byte i = 0; i < count; i++) {
                        taskIds[i] = PacketStream.readInt();
                        names[i] = PacketStream.readString();
                        // Each row shows its name followed by the status label for the byte that
                        // comes next.
                        names[i] = new StringBuffer().append(names[i]).append(statusText(PacketStream.readByte())).toString();
                        PacketStream.readByte(); // flag ignored
                    }
                }
                TaskManager.getInstance().showTaskList(names);
                return;
            }

            case 0x9B00080: {
                // 任务详情: three texts, two rewards (id, ignored byte, name, count), gold, exp
                String desc1 = PacketStream.readString();
                String desc2 = PacketStream.readString();
                String desc3 = PacketStream.readString();
                itemIdA = PacketStream.readShort();
                PacketStream.readByte(); // flag ignored
                // Java evaluates arguments left to right, so the name is read before the count,
                // matching the packet layout.
                String rewardLabelA = formatItemLabel(itemIdA, PacketStream.readString(), PacketStream.readByte());
                itemIdB = PacketStream.readShort();
                PacketStream.readByte(); // flag ignored
                String rewardLabelB = formatItemLabel(itemIdB, PacketStream.readString(), PacketStream.readByte());
                // Gold is read before experience because of the left-to-right order of the two
                // readInt calls.
                TaskManager.getInstance().showTaskDetail(12003, desc1, desc2, desc3, rewardLabelA, rewardLabelB, PacketStream.readInt(), PacketStream.readInt());
                return;
            }

            case 0x9B00480: {
                // Same layout as above, shown with the task-list actions.
                String desc1 = PacketStream.readString();
                String desc2 = PacketStream.readString();
                String desc3 = PacketStream.readString();
                itemIdA = PacketStream.readShort();
                PacketStream.readByte(); // flag ignored
                String rewardLabelA = formatItemLabel(itemIdA, PacketStream.readString(), PacketStream.readByte());
                itemIdB = PacketStream.readShort();
                PacketStream.readByte(); // flag ignored
                String rewardLabelB = formatItemLabel(itemIdB, PacketStream.readString(), PacketStream.readByte());
                // Identical parsing, but 12001 gives the detail the 操作/返回 keys and the reward-view
                // path in onActionSelected.
                TaskManager.getInstance().showTaskDetail(12001, desc1, desc2, desc3, rewardLabelA, rewardLabelB, PacketStream.readInt(), PacketStream.readInt());
                return;
            }

            case 0x9B00280:
                // 接受失败: 0 = 任务已满, otherwise = 背包已满
                if (PacketStream.readByte() == 0) {
                    Dialogs.showMessage("接受失败，任务已满");
                } else {
                    Dialogs.showMessage("接受失败，背包已满");
                }
                return;

            case 0x9B00780: {
                // 完成任务结果.
                byte result;
                // Only results 1 and 2 have specific messages. Every other value, 0 included,
                // shows the unknown-reason text.
                switch (result = PacketStream.readByte()) {
                    case 1:
                        Dialogs.showMessage("背包已满，无法完成任务");
                        return;
                    case 2:
                        Dialogs.showMessage("每日任务已被重置，无法完成任务");
                        return;
                    default:
                        Dialogs.showMessage("无法完成任务，原因未知");
                        return;
                }
            }

            case 0x9B00680:
                // The list closes before Bag is told of completion. The accept case below notifies
                // Bag first.
                TaskManager.getInstance().closeTaskList();
                Bag.getInstance().onTaskCompleted();
                return;

            case 0x9B00180:
                Bag.getInstance().onTaskAccepted();
                TaskManager.getInstance().closeTaskList();
                return;

            case 0x9B00580:
                // 放弃任务成功.
                TaskManager.getInstance().onAbandonSuccess();
                return;
        }
    }


    private static int currentTaskId() {
        // This needs a shown list whose highlighted row lies within taskIds. Both were set from
        // the same list packet.
        return taskIds[instance.taskList.selectedIndex];
    }

    /**
     * Builds a client-to-server task request.
     */
    public static byte[] buildResponse(int opcode) {
        // The stream is reset so that each request starts empty. Codes with no case write nothing
        // and return the empty stream.
        PacketStream.reset();
        switch (opcode) {

            case 0x9B00000:
                PacketStream.writeInt(Bag.getInstance().getTargetId());
                PacketStream.writeByte((byte) 0);
                PacketStream.writeInt(EntityManager.selected.id);
                break;

            case 0x9B00100:
                // Accept task.
                PacketStream.writeInt(Bag.getInstance().getTargetId());
                PacketStream.writeByte(TileMap.mapId);
                PacketStream.writeInt(Bag.taskId);
                break;

            case 0x9B00200:
                // Abandon task.
                PacketStream.writeInt(currentTaskId());
                break;

            case 0x9B00600:
                // Complete task.
                PacketStream.writeInt(Bag.getInstance().getTargetId());
                PacketStream.writeByte(TileMap.mapId);
                PacketStream.writeInt(Bag.taskId);
                break;

            case 0x9B00400:
                // Task selected in the task list.
                PacketStream.writeInt(currentTaskId());
                // The selected task id goes first, followed by a constant byte 1 and an int 0.
                PacketStream.writeByte((byte) 1);
                PacketStream.writeInt(0);
                break;

            default:
                break;
        }
        return PacketStream.toBytes();
    }


    /**
     * Returns a copy of the given string without '$' characters.
     * Returns an empty string for null input.
     */
    private static String stripDollarSigns(String s) {
        if (s == null) {
            return "";
        }
        StringBuffer buf = new StringBuffer();
        int length = s.length();
        for (int i = 0; i < length; i++) {
            char ch;
            // 36 is the character code of '$'. For example, "a$b$" becomes "ab", and a string with
            // no '$' is copied unchanged.
            if ((ch = s.charAt(i)) != 36) {
                buf.append(ch);
            }
        }
        return buf.toString();
    }
}
