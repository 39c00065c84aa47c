/**
 * Static settings and text tables read across the game.
 */
public final class Config {
    private Config() {
    }

    // ---- start-up and network ----

    /** Client version, packed a.b.c.d from the top byte down; login sends the low 16 bits. */
    public static int version = 0x01000001;
    /** Account server address from the "LocalServer" app property; null when absent. */
    public static String localServer = null;
    /** True when localServer is set: every account request then goes there. */
    public static boolean useLocalServer = false;
    /** True: account requests go through the CMWAP gateway (10.0.0.172). */
    public static boolean wapGateway = false;
    /** True: defaultServer replaces the server list the account server returns. */
    public static boolean useDefaultServer = false;
    /** Server list, groups of name,host,port,serverId; none is set. */
    public static String defaultServer = null;

    // ---- saved options ----

    public static boolean firstKeyOption = false;
    public static boolean secondKeyOption = false;
    public static int savedFlags = 0;
    public static byte savedLevel = 0;
    public static boolean savedToggle = false;
    /** Only its length is used: the expected length of the "<id>GS" record. */
    public static byte[] gameSettings = new byte[2];
    public static boolean firstSettingOn = true;
    public static boolean secondSettingOn = true;
    /** Which held key opened the current skill screen (4) or map (3); 0 = none. */
    public static int openMode = 0;

    // ---- display quality ----

    /** 0 high, 1 medium, 2 low. */
    public static int displayMode = 1;
    /** Frames the quality notice has shown; -1 = no notice. */
    public static int displayModeTicks = -1;
    public static boolean showLabels = true;
    public static boolean showMinimap = true;
    public static boolean showPlayerList = true;
    public static boolean showProgressBar = true;
    public static boolean showBottomBar = true;

    /** Sets the HUD detail flags from displayMode: high shows everything, low the least. */
    public static void applyDisplayMode() {
        showBottomBar = true;
        showProgressBar = true;
        showMinimap = displayMode <= 1;
        showPlayerList = displayMode <= 1;
        showLabels = displayMode == 0;
    }

    // ---- characters ----

    /** 1-based race ids. */
    public static String[] races = {"人族", "魔族"};
    /** 1-based profession ids. */
    public static String[] professions = {"剑客", "道士", "医师", "刺客"};
    /** 0-based profession ids. */
    public static String[] professionNames = {"剑客", "道士", "医师", "刺客"};
    /** 0-based race ids: 0..3 belong to groupNames[0], 4..7 to groupNames[1]. */
    public static String[] raceNames = {"人族", "人族", "人族", "人族", "魔族", "魔族", "魔族", "魔族"};
    public static String[] groupNames = {"光明", "黑暗"};
    /** Rows of the create-character list. */
    public static String[] characterTypes = {
        "人族剑客", "人族道士", "人族医师", "人族刺客",
        "魔族剑客", "魔族道士", "魔族医师", "魔族刺客"
    };
    /** Per characterTypes row: race (1-based), profession (1-based), appearance. */
    public static byte[][] characterStats = {
        {1, 1, 0}, {1, 2, 1}, {1, 3, 2}, {1, 4, 3},
        {2, 1, 4}, {2, 2, 5}, {2, 3, 6}, {2, 4, 7}
    };

    // ---- skills ----

    /** Per class: [0] basic attack, [1..14] skills in node order. */
    public static String[] skillNamesRole1 = {"普通攻击", "疾风斩", "破甲击", "回旋斩", "剑气", "狂暴", "格挡",
        "裂地斩", "连环斩", "剑心", "疾行", "横扫千军", "剑盾", "战意", "无双剑"};
    public static String[] skillNamesRole2 = {"普通攻击", "火符", "雷符", "冰符", "御风", "护身符", "五行术",
        "定身术", "召雷", "灵力", "天火", "道心", "封印", "乾坤术", "天雷阵"};
    public static String[] skillNamesRole3 = {"普通攻击", "治疗术", "回春", "净化", "祝福", "复苏", "群体治疗",
        "圣光", "护体", "清心", "驱邪", "生命之泉", "灵愈", "神佑", "妙手回春"};
    public static String[] skillNamesRole4 = {"普通攻击", "背刺", "毒刃", "潜行", "影袭", "疾步", "致命一击",
        "连刺", "闪避", "暗杀", "烟遁", "毒雾", "影分身", "绝杀", "夺命"};
    public static String[] classSkills1 = skillNamesRole1;
    public static String[] classSkills2 = skillNamesRole2;
    public static String[] classSkills3 = skillNamesRole3;
    public static String[] classSkills4 = skillNamesRole4;
    /** Rows 0..2: {label, description} of bindings 15..17; row 3: [1] basic attack description. */
    public static String[][] keyOptions = {
        {"拾取", "拾取身边的物品"},
        {"打坐", "坐下恢复生命和法力"},
        {"回城", "回到所在阵营的城镇"},
        {"", "攻击当前选中的目标"}
    };

    // ---- world ----

    /** {monster code, sprite index}; an unlisted code uses sprite 1. */
    public static byte[][] spriteMap = {{0, 0}, {1, 1}, {2, 2}, {3, 3}, {4, 4}, {5, 5}};
    /** World map point types. */
    public static String[] typeNames = {"城镇", "野外", "副本", "战场"};
    /** Message colours by channel; 7 = system. */
    public static int[] colorTable = {
        0xFFFFFF, 0xFFFF00, 0x00FF00, 0xFF80FF, 0x00FFFF, 0xFF8000, 0x80C0FF, 0xFF4040,
        0xFFFFFF, 0xFFFF00, 0x00FF00, 0xFF80FF, 0x00FFFF, 0xFF8000, 0x80C0FF, 0xFF4040
    };

    // ---- menus ----

    public static String[] mainMenuItems = {"属性", "背包", "技能", "活动", "好友", "任务", "地图", "组队",
        "设置", "功能", "系统"};
    public static String[] targetMenuItems = {"查看", "加为好友", "邀请组队", "私聊", "交易", "切磋"};
    public static String[] friendMenuItems = {"查找玩家", "添加好友", "好友列表", "黑名单", "更多"};
    public static String[] serviceMenuItems = {"世界地图", "NPC位置"};
    public static String[] settingsMenuItems = {"快捷键", "显示设置", "游戏设置", "其他设置"};
    public static String[] npcMenuItems = {"商城", "NPC"};
    public static String[] systemMenuItems = {"返回人物选择", "返回标题"};
    public static String[] friendActions = {"邀请组队", "删除好友", "加入黑名单"};
    public static String[] blacklistActions = {"移出黑名单", "加为好友"};

    /** Credits; lines 9, 14, 18 and two-character lines are headings. */
    public static String[] creditLines = {
        "策划", "游戏策划组", "", "程序", "客户端程序组", "服务器程序组", "", "美术", "美术设计组",
        "测试与运营", "测试组", "运营组", "客服组", "", "特别感谢", "所有参与测试的玩家", "以及支持我们的朋友", "",
        "谢谢使用"
    };
}
