/**
 * Holds one skill-tree cell: its grid index, skill type, icon, current and saved point counts,
 * point cap, and the level and prerequisite-point requirements that decide whether it is unlocked.
 * The private constructor copies these values and takes the display name from the current player's
 * class. The public constructor also sets the cap. The owning screen later sets the pixel position
 * and the prerequisite link.
 */
public final class SkillNode {
  /** X坐标 */
  public short posX = 0;
  /** Y坐标 */
  public short posY = 0;
  /** 技能类型id */
  public byte skillType = 0;
  /** 前置节点的索引 */
  public byte prereqIndex = 0;
  /** 需要的前置节点技能点数 */
  public byte requiredPoints = 0;
  /** 需要的角色等级 */
  public byte requiredLevel = 0;
  /** 当前技能点数 */
  public byte points = 0;
  /** 保存当前技能点数 */
  public byte savedPoints = 0;
  /** 是否可操作节点标志 */
  public boolean unlocked = false;
  /** 所需技能节点 */
  public SkillNode prerequisite = null;
  /** 索引号 */
  public byte index = 0;
  /** 图像索引 */
  public byte iconId = 0;
  /** 技能名字  */
  public String name = null;
  /** 各节点的最大技能点 */
  public byte maxPoints = 0;

  private SkillNode(SkillScreen screen, int skillIndex, byte iconIndex, int level,
            int preskillIndex, int preskillLevel, int needLevel,
            int gridIndex) {
    this.skillType = (byte) skillIndex;
    this.prereqIndex = (byte) preskillIndex;
    this.requiredPoints = (byte) preskillLevel;
    this.requiredLevel = (byte) needLevel;
    this.index = (byte) gridIndex;
    this.iconId = iconIndex;
    this.points = (byte) level;

    // The saved count is the floor for taking points back, and a node that starts with any points
    // is unlocked at once.
    this.savedPoints = this.points;
    if (this.points != 0) {
      this.unlocked = true;
    }
    String[] roleArray = null;
    switch (PlayerData.getInstance().classId) {
      case 1:
        roleArray = Config.skillNamesRole1;
        break;
      case 2:
        roleArray = Config.skillNamesRole2;
        break;
      case 3:
        roleArray = Config.skillNamesRole3;
        break;
      case 4:
        roleArray = Config.skillNamesRole4;
        break;
    }
    // A class id outside 1 to 4 gives an empty name, while a skill type of 14 or more leaves the
    // name null.
    if (roleArray == null) {
      this.name = "";
    }
    else {
      // Names are read one slot ahead of the skill type, so type 0 uses entry 1.
      if (this.skillType < 14) {
        this.name = roleArray[this.skillType + 1];
      }
    }
  }

  public SkillNode(SkillScreen screen, int skillIndex, byte iconIndex, int level,
            int preskillIndex, int preskillLevel, int needLevel,
            int gridIndex, byte maxLevel) {
    this(screen, skillIndex, iconIndex, level, preskillIndex,
         preskillLevel, needLevel, gridIndex);
    this.maxPoints = maxLevel;
  }

  public final void setPosition(int x, int y) {
    this.posX = (short) x;
    this.posY = (short) y;
  }

  public final void setPrerequisite(SkillNode node) {
    // A null argument keeps any existing link.
    if (node == null) {
      return;
    }
    this.prerequisite = node;
  }
}
