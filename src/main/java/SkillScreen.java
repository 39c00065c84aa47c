/*
 * Shows and edits a skill tree laid out on a 5 by 5 grid, where each node spends points from a
 * shared pool. Nodes are added with addNode, then layoutNodes must run once they all exist: it
 * places them, links each to its prerequisite, builds the arrows, picks the default selection and
 * computes unlock flags. navigate turns key presses into selection moves, point changes and menu
 * actions, and each point change reruns refreshStates. That pass unlocks or locks dependents and
 * refunds points from nodes whose prerequisite falls short. backupPoints, cancelChanges and
 * commitChanges manage the saved baseline, and all loops share one iterator field.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 技能树界面，以5X5的格子显示技能
 */
public final class SkillScreen extends BaseScreen {
  public static Image cellImage = null;
  public static byte[][] gridIndices = {{6,7,12,11,16, 21,17,13,24,23, 22,18,5,10},
                                        {6,11,16,21,15, 8,13,18,23,19, 5,7,12,17},
                                        {7,12,22,16,15, 21,8,23,18,13, 19,5,10,17},
                                        {7,12,11,17,22, 21,8,13,18,23, 24,9,14,6}};
  public static byte[][] iconIndices = {{14,6,8,4,0, 13,2,5,12,7, 15,1,10,17},
                                        {9,15,11,5,10, 4,8,2,0,17, 7,1,12,13},
                                        {17,3,15,17,13, 1,11,9,6,16, 14,5,7,2},
                                        {8,2,11,13,14, 9,6,8,7,1, 10,4,11,16}};
  /** 格子宽度 */
  private byte cellWidth = 0;
  /** 格子高度 */
  private byte cellHeight = 0;
  /** 格子X轴的间隔 */
  private byte cellStepX = 0;
  /** 格子Y轴的间隔 */
  private byte cellStepY = 0;
  /** 记录人物等级 */
  private short playerLevel = 0;
  /** 技能节点组 */
  private Vector nodes = new Vector();
  /** 技能节点间的箭头 */
  private Vector links = new Vector();
  /** 遍历用的迭代器 */
  private Enumeration iterator = null;
  /** 箭头精灵 */
  private ArrowSprite arrowSprite = null;
  /** 当前选中的节点 */
  private SkillNode selectedNode = null;
  /** 图标精灵 */
  private ArrowSprite iconSprite = null;
  /** 剩余的点数 */
  public short points = 0;
  /** 模式 */
  public byte mode = 0;
  /** 存储原先的点数 */
  private short savedPoints = 0;
  /** 弹出窗口 */
  private PagedDialog popup;

  /**
   * Sets a 160 by 160 area, which layoutNodes divides into 32 pixel steps, and takes the arrow and
   * icon sprites from canvas layers 6 and 5. The two menu items sit at positions 0 and 1, which
   * are the values showSkillAction checks.
   */
  public SkillScreen(BaseScreen rootScreen, short level) {
    super(rootScreen);
    playerLevel = level;
    width = 160;
    height = 160;

    arrowSprite = MainCanvas.layers[6];
    iconSprite = MainCanvas.layers[5];
    setMenuItems(new String[]{"确认升级", "查看详情"});
  }

  /**
   * 添加技能节点，默认只显示5X5=25个技能
   * @param skillIndex int
   * @param iconIndex byte
   * @param level int
   * @param preskillLevel int
   * @param preskillIndex int
   * @param needLevel int
   * @param gridIndex int
   * @param maxLevel byte
   */
  public final void addNode(int skillIndex, byte iconIndex, int level, int preskillLevel, int preskillIndex, int needLevel,
                    int gridIndex, byte maxLevel) {

    // Callers pass the prerequisite point count before the prerequisite index, while the node
    // constructor takes them the other way round; each value is forwarded by name.
    SkillNode node = new SkillNode(this, skillIndex, iconIndex, level,
                                   preskillIndex, preskillLevel, needLevel,
                                   gridIndex, maxLevel);
    nodes.addElement(node);
  }

  /**
   * 设定剩余点数
   * @param num int
   */
  public final void setPoints(int num) {
    // A negative count is ignored and the previous remaining total stays.
    if (num < 0) {
      return;
    }
    points = (short) num;
  }

  /**
   * 保存现有的点数
   */
  public final void backupPoints() {
    // The stored total is the baseline that hasPointsChanged compares against and cancelChanges
    // restores.
    savedPoints = points;
  }

  /**
   * 获得存档数值
   * @return byte[]
   */
  public final byte[] getLevels() {
    // One byte per node, in the order the nodes were added, which is also the order that
    // refreshStates and commitChanges use.
    byte[] buffer = new byte[nodes.size()];

    for (int i = 0, length = buffer.length; i < length; i++) {
      buffer[i] = ((SkillNode) nodes.elementAt(i)).points;
    }
    return buffer;
  }

  /**
   * 升级
   * @return boolean
   */
  private boolean upgradeSelected() {
    if (selectedNode == null) {
      return false;
    }
    // A node already at its maximum takes no more points.
    if (selectedNode.points >= selectedNode.maxPoints) {
      return false;
    }
    if (!selectedNode.unlocked) {
      return false;
    }
    if (points < 1) {
      return false;
    }
    selectedNode.points++;
    points--;
    // Rerunning the unlock pass lets a dependent open as soon as this node reaches the required
    // count: with a requirement of 3, raising the prerequisite from 2 to 3 unlocks the dependent
    // on the same key press.
    refreshStates();
    return true;
  }

  /**
   * 降级
   * @return boolean
   */
  private boolean downgradeSelected() {
    if (selectedNode == null) {
      return false;
    }
    if (selectedNode.points <= 0) {
      return false;
    }
    if (!selectedNode.unlocked) {
      return false;
    }
    // Points can only be taken back down to the saved count, so only points added since
    // construction, the last commit or the last cancel can be removed.
    if (selectedNode.points <= selectedNode.savedPoints) {
      return false;
    }
    selectedNode.points--;
    points++;
    // Dropping below a dependent's requirement locks it and refunds all its points. With a
    // requirement of 3, going from 3 to 2 while the dependent holds 2 raises the pool by 1 plus 2,
    // and sets the dependent to 0.
    refreshStates();
    return true;
  }

  /**
   * 显示
   * @param g Graphics
   * @param screenX int
   * @param screenY int
   */
  public final void drawAt(Graphics g, int screenX, int screenY) {
    drawNodes(g);
    if (mode == 0) {
      drawLinks(g);
    }
    g.setColor(0xffff00);
    // The highlight sits one pixel outside the cell on each side, so it is 19 by 19 for 17 pixel
    // cells.
    if (super.selected && selectedNode != null) {
      g.drawRect(selectedNode.posX - 1, selectedNode.posY - 1, cellWidth + 2,
                 cellHeight + 2);
    }
  }

  /**
   * 绘制技能树、当前技能名与剩余点数
   * @param g Graphics
   */
  public final void draw(Graphics g) {
    // The name drawn below reads selectedNode without a null check, so layoutNodes must already
    // have chosen a node.
    drawAt(g, parent.x, parent.y);

    g.setColor(0xf8f8a0);
    g.drawString(selectedNode.name,
                 MainCanvas.screenWidth >> 1,
                 10, Graphics.TOP | Graphics.HCENTER);
    g.drawString("剩余点数 : " + points,
                 MainCanvas.
                 screenWidth >> 1, 160, Graphics.TOP | Graphics.HCENTER);
    g.drawString("操作", 4, MainCanvas.screenHeight - 20,
                 Graphics.TOP | Graphics.LEFT);
    g.drawString("返回", MainCanvas.screenWidth - 4,
                 MainCanvas.screenHeight - 20,
                 Graphics.TOP | Graphics.RIGHT);
    if (super.menuOpen) {
      menu.draw(g);
    }
  }

  /**
   * 点数变化等达到开启下级技能的条件时，开启下级技能
   */
  private void refreshStates() {
    // This is one pass in node order. A node without a prerequisite is only ever switched on, once
    // the player level reaches its requirement. A linked node is switched on or off on every pass.
    iterator = this.nodes.elements();
    while (iterator.hasMoreElements()) {
      SkillNode node = (SkillNode) iterator.nextElement();
      if (node.prerequisite == null) {
        if (playerLevel >= node.requiredLevel) {
          node.unlocked = true;
        }
      }
      else {
        if (node.prerequisite.points >= node.requiredPoints
            && playerLevel >= node.requiredLevel) {
          node.unlocked = true;
        }
        else {
          node.unlocked = false;
          // A node locked only by player level keeps its points; refunds happen only when the
          // prerequisite's points fall short.
          if (node.prerequisite.points < node.requiredPoints) {
            //如果不满足条件,返回所加的点数
            points += node.points;
            node.points = 0;
          }
        }
      }
    }
  }

  /**
   * Handles at most one key per call and returns null on every path.
   */
  public final UiEvent navigate() {

    if (BaseScreen.isKeyPressed(11)) { //上
      if (super.menuOpen) {
        menu.switchItem();
        return null;
      }
      // Up moves one row back by subtracting 5. If no node occupies that grid index,
      // selectNodeById finds nothing and the selection stays where it is.
      if (selectedNode.index >= 5) {
        selectNodeById(selectedNode.index - 5);
      }
    }
    else if (BaseScreen.isKeyPressed(13)) { //下
      if (super.menuOpen) {
        menu.switchItem();
        return null;
      }

      if (selectedNode.index < 20) { //固定25个选择,所以取20
        selectNodeById(selectedNode.index + 5);
      }
    }
    else if (BaseScreen.isKeyPressed(10)) { //左
      if (!super.menuOpen) {
        // The column test stops left and right moves from wrapping into the neighbouring row.
        // Index 10 is in column 0, so left does nothing there, and index 14 is in column 4, so
        // right does nothing there.
        if (selectedNode.index % 5 != 0) {
          selectNodeById(selectedNode.index - 1);
        }
      }
    }
    else if (BaseScreen.isKeyPressed(12)) { //右
      if (!super.menuOpen) {
        if (selectedNode.index % 5 != 4) {
          selectNodeById(selectedNode.index + 1);
        }
      }
    }
    else if (BaseScreen.isKeyPressed(14)) {
      // This key adds a point when the menu is closed and runs the highlighted menu item when it
      // is open.
      if (!super.menuOpen) {
        upgradeSelected();
      }
      else {
        showSkillAction();
      }
    }
    else if (BaseScreen.isKeyPressed(0)) {
      if (!super.menuOpen) {
        downgradeSelected();
      }
    }
    else if (MainCanvas.consumeKey((byte) 18)) {
      // Back closes things in layers: first the popup, then the menu. Only when neither is open
      // does it close the shortcut menu and then either clear held flag 4, when the open mode is 4
      // and that flag is set, or reset the HUD mode and its menu selection.
      if (popup != null) {
        releasePopup();
        return null;
      }
      if (super.menuOpen) {
        super.menuOpen = false;
        return null;
      }

      ShortcutMenu.getInstance().close();
      if (Config.openMode == 0x4 && MainCanvas.heldFlags[0x4]) {
        MainCanvas.heldFlags[0x4] = false;
      }
      else {
        HudRenderer.getInstance().setMode((byte) 0);
        HudRenderer.getInstance().menu.selectedIndex = 2;
      }
    }
    else if (MainCanvas.consumeKey((byte) 17)) {
      // Without a menu this key does nothing; otherwise the first press opens the menu and the
      // next one runs the highlighted item.
      if (menu == null) {
        return null;
      }
      if (super.menuOpen) {
        showSkillAction();
      }
      else {
        super.menuOpen = true;
      }
    }
    return null;
  }

  /**
   * 技能操作
   */
  private void showSkillAction() {
    super.menuOpen = false;
    if (menu.selectedIndex == 0) { //确认升级
      if (hasPointsChanged()) { //点数发生变化时才提交
        MainCanvas.gameManager.send(117441024);
      }
    }
    else if (menu.selectedIndex == 1) { //查看详情

      // Class ids 1 to 4 map to text tables 0 to 3. The skill type is shifted by one because entry
      // 0 of each table is an empty pair, the same offset used for node names.
      int role = (PlayerData.getInstance().classId - 1);

      String description = getSkillText(role,
                                        selectedNode.skillType + 1, 0) + "\n" +
                           getSkillText(role,
                                        selectedNode.skillType + 1, 1)
                           + this.buildDescription();
      Dialogs.show(selectedNode.name, description, "", "返回");
    }
  }

  /**
   * 释放弹出窗口
   */
  private void releasePopup() {
    if (popup != null) {
      popup.close();
    }
    popup = null;
  }

  /**
   * 按格子索引选择节点
   */
  private boolean selectNodeById(int id) {
    // Searches by grid index, not by list position; the first matching node wins, and the
    // selection is unchanged when none matches.
    iterator = nodes.elements();
    while (iterator.hasMoreElements()) {
      SkillNode node = (SkillNode) iterator.nextElement();
      if (node.index == id) {
        selectedNode = node;
        return true;
      }
    }
    return false;
  }

  /**
   * 比较升级前点数与升级后点数的变化
   * @return boolean
   */
  private boolean hasPointsChanged() {
    // Only the remaining total is compared. If a refund exactly offsets new spending, the pool is
    // back where it started and this reports no change, even though node counts differ.
    if (savedPoints != points) {
      return true;
    }
    return false;
  }

  /**
   * 初始化布局,需要在生成所有的技能树节点之后才使用
   * 默认使用5*5的格式,即25个
   */
  public final void layoutNodes() {
    cellHeight = 17;
    cellWidth = 17;

    // With the default 160 pixel size each step is 32 pixels, and a node is centred in its step,
    // (32 - 17) >> 1 = 7 pixels in from the step's corner.
    cellStepX = (byte) (width/5);
    cellStepY = (byte) (height/5);

    if (width < (cellWidth * 5)) {
      width = (short) (cellWidth * 5);
    }
    if (height < (cellHeight * 5)) {
      height = (short) (cellHeight * 5);
    }

    if (!links.isEmpty()) {
      links.removeAllElements();
    }

    iterator = nodes.elements();
    while (iterator.hasMoreElements()) {
      SkillNode node = (SkillNode) iterator.nextElement();
      //中心点减去技能槽大小的一半+偏移量则是该点的位置
      int x = cellStepX- cellWidth;
      int y = cellStepY- cellHeight;

      x = (x >> 1) + this.x;
      y = (y >> 1) + this.y;
      // For grid index 7, column 2 and row 1 give x = 2 * 32 + 7 + this.x = 71 + this.x and y =
      // 32 + 7 + this.y = 39 + this.y.
      node.setPosition(node.index % 5 * cellStepX + x,
                       node.index / 5 * cellStepY + y);

      // The first node in list order without a prerequisite becomes the default selection, unless
      // a node is already selected.
      if (node.prereqIndex <= 0) { //如果是第一个，或者没有前置技能的
        if (selectedNode == null) { //默认选择此节点
          selectedNode = node;
        }
        continue;
      }
      // In mode 0, prereqIndex counts from 1, so 3 links to the third node added. In other modes
      // it is a direct list position, though 0 never reaches here because of the check above.
      if (mode == 0) {
        node.setPrerequisite( (SkillNode) nodes.elementAt(node.prereqIndex - 1));
      }
      else {
        node.setPrerequisite( (SkillNode) nodes.elementAt(node.prereqIndex));
      }

      // Each arrow is stored as x, y and sprite frame, and where it goes depends on where the
      // prerequisite sits relative to this node.
      short[] arrow = new short[3];
      byte dir = 0;
      switch (node.index - node.prerequisite.index) {
        // A difference of 1 means the prerequisite is the cell to the left, so frame 2 is drawn in
        // the gap left of this cell, vertically centred by (17 - frame height) >> 1.
        case 1:
        {
          dir = 2;
          arrow[0] = (short) (node.posX - arrowSprite.frameWidth - 2);
          arrow[1] = (short) (node.posY + ( (cellHeight - arrowSprite.frameHeight) >> 1));
          break;
        }
        // A difference of -1 means the prerequisite is to the right, so frame 0 goes 3 pixels past
        // this cell's right edge.
        case -1:
        {
          dir = 0;
          arrow[0] = (short) (node.posX + cellWidth + 3);
          arrow[1] = (short) (node.posY + ( (cellHeight - arrowSprite.frameHeight) >> 1));
          break;
        }
        // A difference of 5 means the prerequisite is the cell above, so frame 1 goes above this
        // cell, horizontally centred and shifted one pixel right.
        case 5:
        {
          dir = 1;
          arrow[0] = (short) (node.posX + ( (cellWidth - arrowSprite.frameWidth) >> 1) +1);
          arrow[1] = (short) (node.posY - arrowSprite.frameHeight - 2);
          break;
        }
        default:
        {
          // Not adjacent: linked, but no arrow.
          continue;
        }
      }
      arrow[2] = dir;
      links.addElement(arrow);
    }
    // Unlock flags can only be computed here, after every prerequisite link has been set.
    refreshStates();
  }

  /**
   * 绘制技能树
   * @param g Graphics
   */
  private void drawNodes(Graphics g) {
    iterator = nodes.elements();
    while (iterator.hasMoreElements()) {
      SkillNode node = (SkillNode) iterator.nextElement();
      g.setColor(0xA16B36);
      if (mode == 0) {
        g.drawRect(node.posX, node.posY, cellWidth, cellHeight);
      }
      // Icons and point numbers are drawn only for skill types below 14, the same range that gets
      // a name.
      if (node.skillType < 14) {
        if (iconSprite != null) {
          iconSprite.paint(g, node.posX + 1, node.posY + 1,
                                      node.iconId, false);
        }

        if (node.unlocked) {
          // Counts of 0 and 99 are not printed. Other counts sit in the lower right, 8 pixels
          // right of and 10 pixels below the corner of a 17 pixel cell.
          if (node.points != 0 && node.points!=99) {
            AppUtils.drawNumber(g, node.points, node.posX + cellWidth - 9,
                                node.posY + cellHeight - 7);
          }
        }
      }

      if(!node.unlocked){
        // The overlay marks every node that is still locked.
        g.drawImage(cellImage, node.posX + 2, node.posY + 2,
                        Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  /**
   * 判断技能是否开启
   * @return boolean
   * @param id int
   */
  public final boolean isNodeActive(int id) {
    // id is a 1 based list position, not a grid index; an id outside 1 to the node count makes
    // Vector.elementAt throw rather than return false.
    SkillNode node = (SkillNode) nodes.elementAt(id - 1);
    if (node == null) {
      return false;
    }
    return node.unlocked;
  }

  /**
   * 绘制各个分支的指向箭头
   * @param g Graphics
   */
  private void drawLinks(Graphics g) {
    short[] arrow;

    if (arrowSprite == null) {
      return;
    }

    iterator = links.elements();
    while (iterator.hasMoreElements()) {
      arrow = (short[]) iterator.nextElement();
      if (arrowSprite != null) {
        arrowSprite.paint(g, arrow[0], arrow[1], arrow[2], false);
      }
    }
  }

  /**
   * 取消修改,恢复存档的值
   */
  public final void cancelChanges() {
    iterator = nodes.elements();
    while (iterator.hasMoreElements()) {
      SkillNode node = (SkillNode) iterator.nextElement();
      // Every node goes back to its saved count, which undoes both spending and the refunds made
      // by refreshStates.
      node.points = node.savedPoints;
    }
    points = savedPoints;
    // The unlock flags follow the restored points.
    refreshStates();
  }

  /**
   * 提交修改,存入当前的等级
   */
  public final void commitChanges() {
    iterator = nodes.elements();
    while (iterator.hasMoreElements()) {
      SkillNode node = (SkillNode) iterator.nextElement();
      // The current counts become the new floor for taking points back and the new baseline for
      // hasPointsChanged.
      node.savedPoints = node.points;
    }
    savedPoints = points;

    SkillNode node = null;
    // Only the first 14 nodes in list order are copied to the player's skill levels, so at least
    // 14 nodes must have been added or elementAt throws.
    for (int i = 0; i < 14; i++) {
      node = (SkillNode) nodes.elementAt(i);
      PlayerData.skillLevels[i] = node.points;
    }
  }

  /**
   * 构建描述
   */
  private String buildDescription() {
    // Returns an empty string when there is no requirement to list. Each requirement starts with a
    // newline, so it appears on its own line after the two skill texts.
    if (selectedNode == null
        || (selectedNode.requiredPoints == 0
            && selectedNode.requiredLevel == 0)) {
      return "";
    }
    StringBuffer buffer = new StringBuffer();
    if (selectedNode.requiredLevel != 0) {
      buffer.append("\n需人物");
      buffer.append(selectedNode.requiredLevel);
      buffer.append("级");
    }
    if (selectedNode.requiredPoints != 0) {
      buffer.append("\n需");
      // A nonzero point requirement reads the prerequisite's name, so layoutNodes must have set
      // that link.
      buffer.append(selectedNode.prerequisite.name);
      buffer.append(" ");
      buffer.append(selectedNode.requiredPoints);
      buffer.append("级");
    }

    return buffer.toString();
  }

  /**
   * 获得技能文字
   * @param role 职业
   * @param skill 技能类型 1 ~  14
   * @param textIndex 第几个文本
   */
  public static String getSkillText(int role, int skill, int textIndex)   {
    // 职业_技能_文本
      String texts[][][] = {
          //剑客
          {
              {"",""},

              {"近战技能，给予一个敌人造成120%伤害。",
              "每升一级伤害增加5%"},
              {"辅助技能，使剑客的暴击率提高20%，持续30秒。",
              "每升一级暴击率提高2%"},
              {"近战技能，给予一个敌人造成些许伤害，50%几率击晕敌人。",
              "每升一级，伤害值增加5%"},
              {"辅助技能，提高自己的攻击力20%并降低防御力65%，持续10秒。",
              "每升一级，攻击力增加5%，防御力少减3%，时间加1秒"},
              {"辅助技能，提高自己周围友方玩家10%的攻击力，持续20秒。",
              "每升一级，攻击力增加1%，持续时间增加1秒"},
              {"终极技能，给敌人造成很大伤害，并附加雷系伤害。",
              "每升一级，伤害增加2%，雷系伤害增加2%"},
              {"被动技能，永久提高剑客2%的物理攻击力。",
              "每升一级，攻击力增加1%"},
              {"辅助技能，使自己的防御力提高30%，持续5分钟。",
              "每升一级，防御力增加2%"},
              {"被动技能，使自己所穿的战甲的防御力永久提高5%。",
              "每升一级，战甲的防御力提高1%"},
              {"辅助技能，使自己处于无敌状态，持续10秒。",
              "每升一级，持续时间增加2秒"},
              {"被动技能，使自己的雷火抗性永久加4点，风抗加3点。",
              "每升一级，风雷火抗性增加1点"},
              {"远程技能，给予敌人50%的远程伤害。",
              "每升一级，伤害增加5%"},
              {"被动技能，在近战攻击时有6%的几率使敌人眩晕3秒。",
              "每升一级，眩晕几率增加1%"},
              {"近战技能，使自己周围的近身敌人都会眩晕2秒。",
              "每升一级，眩晕时间增加1秒"},
          },
          //道士
          {
              {"",""},

              {"远程技能，对单个敌人造成90%的雷系伤害。",
              "每升一级，雷系伤害值会增加3%"},
              {"远程瞬发技能，对单个敌人造成38%的雷系伤害。",
              "每升一级，雷系伤害值会增加2%"},
              {"范围瞬发技能，对周围的敌人造成18%雷系伤害。",
              "每升一级，雷系伤害值会增加1%"},
              {"辅助技能，1分钟内吸收相当于自身法术伤害的110%的伤害值。",
              "每升一级，吸收的伤害增加5%"},
              {"被动技能，使道士的暴击率永久提高2%。",
              "每升一级提高1%"},
              {"远程技能，对单个敌人造成107%的火系伤害。",
              "每升一级，火系伤害值会增加2%"},
              {"远程瞬发技能，造成30%火系伤害，85%几率击晕对方。",
              "每升一级，火系伤害值会增加2%"},
              {"远程技能，对火柱周围的敌人造成70%的火系伤害。",
              "每升一级，火系伤害值会增加2%"},
              {"终极技能，对敌人造成150%的火系伤害，并溅射伤害到周围的敌人。",
              "每升一级，火系伤害值会增加5%"},
              {"被动技能，使道士的法术伤害永久提高2%。",
              "每升一级，法术伤害提高2%"},
              {"辅助技能，使自己快速返回主城。",
              "施法时间较长"},
              {"辅助技能，使自己的防御力提高30%，持续5分钟。",
              "每升一级，防御力提高2%"},
              {"辅助技能，把伤害转化到自己的魔法值上消耗，持续30秒。",
              "每升一级，持续时间增加1秒"},
              {"辅助技能，一段时间内提高友方或自己的法术伤害20%。",
              "每升一级，持续时间增加2秒，法术伤害增加2%"},
          },
          {
              {"",""},

              {"远程技能，对单个敌人造成86%的风系伤害。",
              "每升一级，风系伤害值会增加3%"},
              {"恢复技能，给自己或友方恢复自身法术伤害125%的血量。",
              "每升一级，血量增加提高5%"},
              {"辅助技能，消除友方异常状态。",""},
              {"快速恢复技能，给自己或友方恢复自身法术伤害50%的血量。",
              "每升一级，血量增加提高2%"},
              {"恢复技能，给周围的友方恢复自身法术伤害50%的血量。",
              "每升一级，血量增加提高2%"},
              {"被动技能，30%几率使回春术的治疗效果翻倍。",
              ""},
              {"辅助技能，对敌人造成10％的毒素伤害，持续12秒。",
              "每升一级，持续时间增加1秒，伤害增加1%"},
              {"辅助技能，降低敌人的所有抗性5％，一定几率使敌人减速10秒。",
              "每升一级，抗性减少6％，减速时间增加1秒"},
              {"瞬发技能，对单个敌人造成50%的风系伤害。",
              "每升一级，风系伤害值会增加2%"},
              {"辅助技能，给自己或友方的移动速度提高1分钟。",
              "每升一级，持续时间增加30秒"},
              {"辅助技能，使友方的恢复魔法的速度提高，持续10秒。",
              "每升一级，持续时间增加2秒，魔法恢复量提高2%"},
              {"辅助技能，给自己或友方的生命值上限提高5分钟。",
              "每升一级，持续时间增加30秒，生命值上限增加2%"},
              {"恢复技能，令死亡的友方人员原地复活。",
              ""},
              {"恢复技能，在20秒内，给自己或友方恢复自身法术伤害10%的血量。",
              "每升一级，血量恢复提高2%"},
          },
          //刺客
          {
              {"",""},

              {"被动技能，使刺客在攻击时有4%的几率使对方中毒。",
              "每升一级，中毒几率提高1%，持续时间增加1秒"},
              {"近战技能，瞬间对单个敌人造成100%的伤害。",
              "每升一级，伤害值会增加4%"},
              {"被动技能，20%几率为蚀骨刺心增加减速效果。",
              "每升一级，几率增加1%"},
              {"远程技能，使用暗器攻击，并有10%的几率使敌人中毒。",
              "每升一级，伤害值会增加2%，中毒几率增加1%"},
              {"辅助技能，给自己增加攻击频率持续15秒。",
              "每升一级，持续时间增加1秒"},
              {"终极技能，使自己周围的敌人中毒30秒，并给他们20%的伤害。",
              "每升一级，伤害增加1%"},
              {"被动技能，永久增加刺客2%的暴击率。",
              "每升一级，暴击率提高2%"},
              {"近战技能，风系攻击，对目标敌人造成50%的伤害。",
              "每升一级，伤害增加1%"},
              {"被动技能，使自己所装备的武器的攻击力永久提高3%。",
              "每升一级，攻击力提高1%"},
              {"远程技能，使敌人在6秒内不能释放任何技能攻击。",
              "每升一级，持续时间增加1秒"},
              {"远程技能，使远处的一个敌人眩晕4秒。",
              "每升一级，持续时间增加1秒"},
              {"辅助技能，降低一个敌人的命中率30%，持续30秒。",
              "每升一级，持续时间增加2秒，降低增加2%"},
              {"辅助技能，提高自己的回避率12%，持续15秒。",
              "每升一级，回避率增加3%，持续时间增加2秒"},
              {"辅助技能，瞬间提高刺客的移动速度，持续20秒。",
              "每升一级，持续时间增加5秒"},
          }
      };
      // The table is indexed by class 0 to 3, then skill 1 to 14 with slot 0 empty, then text 0
      // for the effect or 1 for the gain per level. It is rebuilt on every call.
      return texts[role][skill][textIndex];
  }
}
