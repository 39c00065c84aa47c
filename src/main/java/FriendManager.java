/*
 * Runs the friend list, blacklist and friend-search screens of a J2ME game client: it builds paged
 * dialogs from tables that server replies fill, turns user events into outgoing requests, and
 * applies replies back to those tables. handleResponse reads a packet by request id, fills the
 * static friendTable/friendIds or blacklistTable/blacklistIds, and calls buildMenu on the
 * singleton. handleEvent stores the user's choice in static fields such as selectedIndex,
 * pendingAction and inBlacklist before calling MainCanvas.gameManager.send, and buildRequest
 * writes request bodies from those same fields. After a successful removal the matching table is
 * compacted and the screen rebuilt. A separate LCDUI Form collects a name for adding a friend.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Singleton reached through getInstance; reset drops the static instance, so the next getInstance
 * yields a manager with no views and state 0.
 */
public final class FriendManager implements CommandListener {

   /**
    * Root dialog; buildMenu returns at once while this is non-null, so each manager builds its
    * dialog only once.
    */
   public PagedDialog menu;
   /**
    * Action menu attached to friendListView; its selectedIndex picks the action when key 801
    * arrives.
    */
   public ChoiceMenu listPanel;
   /**
    * Name list; its selectedIndex is the row used in friendTable, blacklistTable and the id
    * arrays.
    */
   public ChoiceList friendListView;
   /**
    * Shows the columns of the selected row on the second page.
    */
   public ChoiceList detailView;
   private static FriendManager instance = null;
   /**
    * Both handleEvent and buildMenu switch on this, so it must be set before buildMenu runs; state
    * 1 ignores every event.
    */
   public int state;
   /**
    * Id written for pendingAction 0, 1 and 2; set either from the chosen row or from
    * EntityManager.selected.
    */
   public static int selectedId = 0;
   public static String newFriendName = null;
   /**
    * Row index used by buildRequest to pick an id and by handleResponse to know which row to
    * remove on success.
    */
   public static int selectedIndex = 0;
   /**
    * Read from the friend list reply and written back as the body of request 201327360; 0 builds
    * the menu, 1 or 2 fill the chat recipient list.
    */
   public static byte listMode = 0;
   /**
    * 0 means the friend table, 1 the blacklist; picks both the id written for request 201327872
    * and the table compacted when reply 201328000 succeeds.
    */
   public static byte inBlacklist = 0;
   /**
    * Rows of six columns after reply 201327488 (name, online label, profession, level, then two
    * strings with the last defaulting to "无氏族"), but rows of two (name, profession) after reply
    * 201328256; removed rows become null.
    */
   public static String[][] friendTable;
   /**
    * Parallel to friendTable; after removals, trailing entries are 0 and buildMenu stops counting
    * at the first 0.
    */
   public static int[] friendIds;
   public static String[][] blacklistTable;
   public static int[] blacklistIds;
   /**
    * Selects the body of request 201326848 in buildRequest and the message shown for its reply
    * 201326976.
    */
   public static byte pendingAction;
   private Form addFriendForm;
   private TextField nameField;
   private Command addCommand;
   private Command backCommand;

   private FriendManager() {
      this.menu = null;
      this.listPanel = null;
      this.friendListView = null;
      this.detailView = null;
      this.state = 0;
      this.addFriendForm = null;
      this.nameField = null;
      this.addCommand = null;
      this.backCommand = null;
   }

   public static FriendManager getInstance() {
      if(instance == null) {
         instance = new FriendManager();
      }

      return instance;
   }

   // 释放所有属性
   public final void reset() {
      if(this.menu != null) {
         this.menu.close();
      }

      this.listPanel = null;
      this.friendListView = null;
      this.detailView = null;
      // Nulling the static instance means the next getInstance builds a new manager whose menu is
      // null, which is what lets buildMenu run again; the old menu stays on this abandoned object.
      instance = null;
      this.addFriendForm = null;
      this.nameField = null;
      this.addCommand = null;
      this.backCommand = null;
   }

   /**
    * Drops the singleton without closing its menu, unlike reset.
    */
   public static void clearInstance() {
      instance = null;
   }

   /**
    * Dispatches on state first, then on event.key; sourceId 9003 matches the commandId buildMenu
    * gives friendListView.
    */
   public final void handleEvent(UiEvent event) {
      switch(this.state) {
         case 0: // 查询好友结果
            if(event.key == 2) {
               if(this.friendListView == null) {
                  return;
               }

               // The selected search result's id goes to selectedId and pendingAction 2 makes
               // buildRequest write bytes 1, 0 and then that id.
               int index = this.friendListView.selectedIndex;
               selectedId = friendIds[index];
               pendingAction = 2;
               MainCanvas.gameManager.send(201326848);
               return;
            }

            if(event.key == 3) { // 离开界面
               this.reset();
               return;
            }
            break;
         case 1:
            return;
         case 2: // 好友列表
            if(event.key == 3) { // 离开界面
               this.reset();
               return;
            }

            // Copies each column of the selected row into detailView one item at a time; the row
            // length decides how many items are set.
            if(event.key == 31) {
               int index = this.friendListView.selectedIndex;
               int friendInfoLength = friendTable[index].length;

               for(int i = 0; i < friendInfoLength; ++i) {
                  this.detailView.setItem(i, friendTable[index][i]);
               }
               return;
            }

            if(event.key == 2) {
               return;
            }

            // When the name list itself moves, the detail page is refilled and the invite item
            // re-enabled or disabled for the new row.
            if(event.key == 4128) {
               if(event.sourceId == 9003) { // 好友列表页
                  int index = this.friendListView.selectedIndex;
                  this.detailView.setItems(friendTable[index]);
                  this.showFriendActions(index);
                  return;
               }
               break;
            }

            if(event.key == 801) {
               // Index 0 invites, 1 removes the friend through request 201327872 with inBlacklist
               // 0, and 2 sends request 201327104 carrying friendIds[selectedIndex].
               switch(this.listPanel.selectedIndex) {
               case 0: { // 邀请入队
                  String message = null;
                  ActorList.inviteeName = friendTable[this.friendListView.selectedIndex][0];
                  // The checks run in order and each later one overwrites message, so the last
                  // failing check wins: for example, a role of 2 with 3 members shows "队伍人数已满!".
                  if(ActorList.role != 0 && ActorList.role != 1) {
                     message = "你不是队长不能邀请！";
                  }
                  boolean alreadyInTeam = false;
                  int memberCount = ActorList.members.size();

                  for(int i = 0; i < memberCount; ++i) {
                     String memberName = ((Entity)ActorList.members.elementAt(i)).name;
                     if(ActorList.inviteeName.equals(memberName)) {
                        alreadyInTeam = true;
                        break;
                     }
                  }

                  if(alreadyInTeam) {
                     message = "已在队伍中!";
                  }

                  if(ActorList.members.size() >= 3) {
                     message = "队伍人数已满!";
                  }

                  // The invite is sent only when no check set a message; inviteeName was stored
                  // earlier so the request can read it.
                  if(message == null) {
                     message = "已发出邀请!";
                     ActorList.inviteMode = 1;
                     ActorList.teamAction = 1;
                     MainCanvas.gameManager.send(100663808);
                  }

                  Dialogs.showMessage(message);
                  return;
               }
               case 1:
                  inBlacklist = 0;
                  selectedIndex = this.friendListView.selectedIndex;
                  MainCanvas.gameManager.send(201327872);
                  return;
               case 2:
                  selectedIndex = this.friendListView.selectedIndex;
                  MainCanvas.gameManager.send(201327104);
                  break;
               default:
                  break;
               }
               return;
            }
            break;
         case 3: // 黑名单列表
            if(event.key == 3) {
               this.reset();
               return;
            }

            if(event.key == 2) {
               return;
            }

            if(event.key == 4128) {
               if(event.sourceId == 9003) {
                  int index = this.friendListView.selectedIndex;
                  this.detailView.setItems(blacklistTable[index]);
                  return;
               }
               break;
            }

            if(event.key == 801) {
               // Index 0 removes the row with inBlacklist 1; index 1 sets pendingAction 0, so
               // buildRequest writes byte 0 then blacklistIds[selectedIndex].
               switch(this.listPanel.selectedIndex) {
               case 0:
                  inBlacklist = 1;
                  selectedIndex = this.friendListView.selectedIndex;
                  MainCanvas.gameManager.send(201327872);
                  return;
               case 1:
                  pendingAction = 0;
                  selectedIndex = this.friendListView.selectedIndex;
                  MainCanvas.gameManager.send(201326848);
                  break;
               default:
                  break;
               }
            }
            break;
         default:
            break;
      }
   }

   /**
    * Column 1 holds the online label written by handleResponse; an offline friend gets item 0
    * (invite) disabled.
    */
   private void showFriendActions(int index) {
      if(friendTable[index][1].equals("离线")) {
         this.listPanel.disableItem((byte)0);
      } else {
         this.listPanel.enableItem(0);
      }
   }

   /**
    * pendingAction 1 makes buildRequest take the id from EntityManager.selected rather than from a
    * table row.
    */
   public static void sendRequest() {
      pendingAction = 1;
      MainCanvas.gameManager.send(201326848);
   }

   private void buildMenu() {
      if(this.menu != null) {
         return;
      }

      switch(this.state) {
      case 0: {
         // Single-page dialog listing column 0 of each row; with no rows the list is never created
         // and the left key label stays blank.
         this.menu = new PagedDialog("查询好友");
         this.menu.commandId = 9000;
         String[] names = null;
         if(friendTable != null && friendTable.length != 0) {
            names = new String[friendTable.length];
            int length = names.length;

            for(int i = 0; i < length; ++i) {
               names[i] = friendTable[i][0];
            }

            this.friendListView = new ChoiceList(Dialogs.parentScreen, (short)(Dialogs.screenWidth - 26), names);
            this.menu.replaceChild(0, this.friendListView);
         }

         if(names != null) {
            this.menu.setItemKeys(0, "加为好友", "返回");
            return;
         }

         this.menu.setItemKeys(0, "", "返回");
         return;
      }
      case 2: {
         String[] names = null;
         // Counting stops at the first zero id because removals shift rows up and zero the tail:
         // ids {5, 7, 0} give count 2, so the nulled row is never read.
         if(friendIds != null && friendIds.length != 0 && friendIds[0] != 0) {
            // 统计有效好友数量
            int count = 0;
            int length = friendTable.length;

            for(int i = 0; i < length && friendIds[i] != 0; ++i) {
               ++count;
            }

            names = new String[count];
            int namesLength = names.length;

            for(int i = 0; i < namesLength; ++i) {
               names[i] = friendTable[i][0];
            }
         }

         // Without names, for example when every friend was removed and friendIds[0] is 0, an
         // empty single-page dialog is shown instead.
         if(names != null) {
            String[] titles = new String[]{"好友列表", "好友详细信息"};
            this.menu = new PagedDialog(titles, Dialogs.screenWidth, Dialogs.screenHeight);
            this.menu.commandId = 9000;
            this.friendListView = new ChoiceList(Dialogs.parentScreen, (short)(Dialogs.screenWidth - 26), names);
            // The detail page starts on row 0 to match the list's initial selection, and
            // showFriendActions(0) below does the same for the invite item.
            this.detailView = new ChoiceList(Dialogs.parentScreen, (short)(Dialogs.screenWidth - 26), friendTable[0]);
            this.menu.replaceChild(0, this.friendListView);
            this.menu.replaceChild(1, this.detailView);
            // Pages get 9001 and 9002 and the list gets 9003, the sourceId handleEvent checks for
            // key 4128.
            this.menu.getItem(0).commandId = 9001;
            this.menu.getItem(1).commandId = 9002;
            this.friendListView.commandId = 9003;
            this.listPanel = new ChoiceMenu(Config.friendActions);
            this.friendListView.setMenu(this.listPanel);
            this.menu.setItemKeys(0, "操作", "返回");
            this.menu.setItemKeys(1, "", "返回");
            this.showFriendActions(0);
            return;
         }

         this.menu = new PagedDialog("好友列表");
         this.menu.commandId = 9000;
         this.menu.setItemKeys(0, "", "返回");
         return;
      }
      case 3: {
         String[] names = null;
         // Same counting and layout as the friend list, but over blacklistIds with blacklist
         // actions and no invite item to toggle.
         if(blacklistIds != null && blacklistIds.length != 0 && blacklistIds[0] != 0) {
            int count = 0;
            int length = blacklistIds.length;

            for(int i = 0; i < length && blacklistIds[i] != 0; ++i) {
               ++count;
            }

            names = new String[count];
            int namesLength = names.length;

            for(int i = 0; i < namesLength; ++i) {
               names[i] = blacklistTable[i][0];
            }
         }

         if(names != null) {
            String[] titles = new String[]{"黑名单列表", "黑名单详细信息"};
            this.menu = new PagedDialog(titles, Dialogs.screenWidth, Dialogs.screenHeight);
            this.menu.commandId = 9000;
            this.friendListView = new ChoiceList(Dialogs.parentScreen, (short)(Dialogs.screenWidth - 26), names);
            this.detailView = new ChoiceList(Dialogs.parentScreen, (short)(Dialogs.screenWidth - 26), blacklistTable[0]);
            this.menu.replaceChild(0, this.friendListView);
            this.menu.replaceChild(1, this.detailView);
            this.menu.getItem(0).commandId = 9001;
            this.menu.getItem(1).commandId = 9002;
            this.friendListView.commandId = 9003;
            this.listPanel = new ChoiceMenu(Config.blacklistActions);
            this.friendListView.setMenu(this.listPanel);
            this.menu.setItemKeys(0, "操作", "返回");
            this.menu.setItemKeys(1, "", "返回");
            return;
         }

         this.menu = new PagedDialog("黑名单列表");
         this.menu.commandId = 9000;
         this.menu.setItemKeys(0, "", "返回");
         break;
      }
      default:
         break;
      }
   }

   /**
    * Commands are made once; the form and its 6-character field are made once and reused with the
    * field cleared, until reset nulls them.
    */
   public final void showAddFriendForm() {
      if(this.addCommand == null) {
         this.addCommand = new Command("加为好友", Command.OK, 2);
         this.backCommand = new Command("返回", Command.BACK, 2);
      }

      if(this.addFriendForm == null) {
         this.nameField = new TextField("", "", 6, TextField.ANY);
      } else {
         this.nameField.setString("");
      }
      if(this.addFriendForm == null) {
         this.addFriendForm = new Form("添加好友");
         this.addFriendForm.addCommand(this.addCommand);
         this.addFriendForm.addCommand(this.backCommand);
         this.addFriendForm.append(this.nameField);
         this.addFriendForm.setCommandListener(this);
      }

      // Replaces the game canvas on the display; commandAction puts MainCanvas.instance back.
      MainCanvas.instance.midlet.display.setCurrent(this.addFriendForm);
   }

   public final void commandAction(Command command, Displayable displayable) {
      if(command == this.addCommand) {
         // pendingAction 3 is set even for a blank name, but send runs only when the trimmed name
         // is non-empty.
         newFriendName = this.nameField.getString().trim();
         pendingAction = 3;
         if(newFriendName != null && !newFriendName.trim().equals("")) {
            MainCanvas.gameManager.send(201326848);
         }
      } else if(command == this.backCommand) {
         // Back resets the manager; both branches then return the display to the canvas.
         this.reset();
      }

      MainCanvas.instance.midlet.display.setCurrent(MainCanvas.instance);
   }

   public static void handleResponse(int requestId, byte[] data) {
      // Every field below is read from PacketStream in wire order, so reads must not be reordered;
      // three ids are handed to ActorList instead.
      PacketStream.load(data);
      switch(requestId) {
      case 100663680:
      case 100663936:
      case 100664192:
         ActorList.handleResponse(requestId);
         return;
      case 201326976: {
         // Result byte 1 is success and 0 is failure; any other value shows nothing.
         byte result = PacketStream.readByte();
         if(result == 1) {
            switch(pendingAction) {
            case 0: {
               int[] ids = blacklistIds;
               String[][] table = blacklistTable;
               int length = ids.length;

               // Removes row selectedIndex by shifting later rows up one, then zeroes the last id
               // and nulls the last row: ids {4, 9, 6} with selectedIndex 0 become {9, 6, 0};
               // array length stays the same.
               for(int index = selectedIndex; index < length - 1; ++index) {
                  ids[index] = ids[index + 1];
                  table[index] = table[index + 1];
               }

               ids[length - 1] = 0;
               table[length - 1] = null;
               // reset clears the instance, so these getInstance calls act on a fresh manager that
               // buildMenu can fill with the updated table.
               getInstance().reset();
               getInstance().state = 3;
               getInstance().buildMenu();
               return;
            }
            case 1:
               Dialogs.showMessage("添加好友成功！");
               return;
            case 2:
               Dialogs.showMessage("添加好友成功");
               return;
            case 3:
            case 4:
               Dialogs.showMessage("添加好友成功");
               return;
            default:
               return;
            }
         } else {
            if(result == 0) {
               switch(pendingAction) {
               case 0:
               case 1:
               case 2:
                  Dialogs.showMessage("您已经有这个好友或您的好友数量已达到上限");
                  return;
               case 3:
               case 4:
                  Dialogs.showMessage("添加好友失败");
               default:
                  return;
               }
            }
            return;
         }
      }
      case 201327232: {
         byte result = PacketStream.readByte();
         if(result == 1) {
            int[] ids = friendIds;
            String[][] table = friendTable;
            int length = ids.length;

            for(int index = selectedIndex; index < length - 1; ++index) {
               ids[index] = ids[index + 1];
               table[index] = table[index + 1];
            }

            ids[length - 1] = 0;
            table[length - 1] = null;
            getInstance().reset();
            getInstance().state = 2;
            getInstance().buildMenu();
            return;
         } else {
            if(result == 0) {
               Dialogs.showMessage("添加失败，请重试");
               return;
            }
            return;
         }
      }
      case 201327488: {
         // Wire order is mode byte, count byte, then per friend: int id, name, online byte, two
         // strings, profession byte, level byte; the columns are filled out of that order.
         listMode = PacketStream.readByte();
         byte count = PacketStream.readByte();
         // A negative count byte is clamped to 0, so the list holds at most 127 friends.
         if(count < 0) {
            count = 0;
         }
         friendTable = new String[count][6];
         friendIds = new int[count];

         for(int i = 0; i < count; ++i) {
            friendIds[i] = PacketStream.readInt();
            friendTable[i][0] = PacketStream.readString();
            friendTable[i][1] = PacketStream.readByte() == 0?"离线":"在线";
            friendTable[i][4] = PacketStream.readString();
            friendTable[i][5] = PacketStream.readString();
            if(friendTable[i][5].length() == 0) {
               friendTable[i][5] = "无氏族";
            }

            friendTable[i][2] = professionName(PacketStream.readByte());
            // The level byte becomes text such as "30级" for 30.
            friendTable[i][3] = PacketStream.readByte() + "级";
         }

         switch(listMode) {
         case 0:
            getInstance().buildMenu();
            return;
         case 1:
         case 2:
            // Modes 1 and 2 send every name to the chat panel's recipient list, or report that
            // there are no friends.
            if(count != 0) {
               int length = friendIds.length;
               String[] names = new String[length];

               for(int i = 0; i < length; ++i) {
                  names[i] = friendTable[i][0];
               }

               Dialogs.dismiss();
               MessageLog.getInstance().chatPanel.recipientList.setRecipients(names);
            } else {
               Dialogs.dismiss();
               Dialogs.showMessage("你没有好友!");
            }
         default:
            return;
         }
      }
      case 201327744: {
         // Per entry the wire order is int id, name, online byte, profession byte, level byte,
         // giving four columns.
         byte count = PacketStream.readByte();
         if(count < 0) {
            count = 0;
         }
         blacklistTable = new String[count][4];
         blacklistIds = new int[count];

         for(int i = 0; i < count; ++i) {
            blacklistIds[i] = PacketStream.readInt();
            blacklistTable[i][0] = PacketStream.readString();
            blacklistTable[i][1] = PacketStream.readByte() == 0?"离线":"在线";
            blacklistTable[i][2] = professionName(PacketStream.readByte());
            blacklistTable[i][3] = "" + PacketStream.readByte() + "级";
         }

         getInstance().buildMenu();
         return;
      }
      case 201328000: {
         byte result = PacketStream.readByte();
         // inBlacklist, set when the removal was requested, decides which table is compacted and
         // which list state is rebuilt.
         if(result == 1) {
            if(inBlacklist == 0) {
               int[] ids = friendIds;
               String[][] table = friendTable;
               int length = ids.length;

               for(int index = selectedIndex; index < length - 1; ++index) {
                  ids[index] = ids[index + 1];
                  table[index] = table[index + 1];
               }

               ids[length - 1] = 0;
               table[length - 1] = null;
               getInstance().reset();
               getInstance().state = 2;
               getInstance().buildMenu();
               return;
            } else {
               int[] ids = blacklistIds;
               String[][] table = blacklistTable;
               int length = ids.length;

               for(int index = selectedIndex; index < length - 1; ++index) {
                  ids[index] = ids[index + 1];
                  table[index] = table[index + 1];
               }

               ids[length - 1] = 0;
               table[length - 1] = null;
               getInstance().reset();
               getInstance().state = 3;
               getInstance().buildMenu();
               return;
            }
         } else {
            if(result == 0) {
               Dialogs.showMessage("删除失败");
               return;
            }
            return;
         }
      }
      case 201328256: {
         // The count here is an int; a negative count, or one larger than the packet's byte
         // length, is treated as 0.
         int count = PacketStream.readInt();
         if(count < 0 || data == null || count > data.length) {
            count = 0;
         }
         friendTable = new String[count][2];
         friendIds = new int[count];

         for(int index = 0; index < count; ++index) {
            friendIds[index] = PacketStream.readInt();
            friendTable[index][0] = PacketStream.readString();
            friendTable[index][1] = professionName(PacketStream.readByte());
         }

         getInstance().buildMenu();
         return;
      }
      default:
      }
   }

   /**
    * Any index outside Config.professionNames, including a negative byte, yields an empty string.
    */
   private static String professionName(byte index) {
      if(index >= 0 && index < Config.professionNames.length) {
         return Config.professionNames[index];
      }
      return "";
   }

   public static byte[] buildRequest(int requestId) {
      // Clears the stream before writing, so each request body holds only the fields written
      // below; unlisted ids write no body.
      PacketStream.reset();
      switch(requestId) {
      case 100663552:
      case 100663808:
      case 100664064:
         return ActorList.buildRequest(requestId);
      case 201326848:
         // The first byte is 0 for a blacklist id and 1 otherwise; in cases 1 and 2 a second byte
         // 0 precedes an int id, and in cases 3 and 4 a second byte 1 precedes the name string.
         switch(pendingAction) {
         case 0:
            PacketStream.writeByte((byte)0);
            selectedId = blacklistIds[selectedIndex];
            PacketStream.writeInt(selectedId);
            break;
         case 1:
            PacketStream.writeByte((byte)1);
            selectedId = EntityManager.selected.id;
            PacketStream.writeByte((byte)0);
            PacketStream.writeInt(selectedId);
            break;
         case 2:
            PacketStream.writeByte((byte)1);
            PacketStream.writeByte((byte)0);
            PacketStream.writeInt(selectedId);
            break;
         case 3:
            PacketStream.writeByte((byte)1);
            PacketStream.writeByte((byte)1);
            PacketStream.writeString(newFriendName);
            break;
         case 4:
            PacketStream.writeByte((byte)1);
            PacketStream.writeByte((byte)1);
            PacketStream.writeString(newFriendName);
         }
         break;
      case 201327104:
         PacketStream.writeInt(friendIds[selectedIndex]);
         break;
      case 201327360:
         PacketStream.writeByte(listMode);
         break;
      case 201327872:
         // The flag byte comes first, then the id from the table it names at selectedIndex.
         PacketStream.writeByte(inBlacklist);
         if(inBlacklist == 0) {
            PacketStream.writeInt(friendIds[selectedIndex]);
         } else {
            PacketStream.writeInt(blacklistIds[selectedIndex]);
         }
      }

      return PacketStream.toBytes();
   }
}
