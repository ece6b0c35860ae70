package unnamed;

import javax.microedition.lcdui.Font;

/**
 * Fonts, text metrics, colour and anchor tables, help and about text; all set here at class
 * init, which GameWorld's own class init reads.
 */
public class TextConfig {

    /** Text style font 0, the font of all screens. */
    public static Font defaultFont;
    /** Text style font 1. */
    public static Font altFont;
    /** Text style font 2. */
    public static Font titleFont;
    /** Width of one Chinese character in defaultFont. */
    public static int charWidth;
    /**
     * Font height, used as the step from one line to the next.
     */
    public static int lineHeight;

    /** Text colour by style colour index; GameWorld turns index 0 into white itself. */
    public static int[] colors = {
        0xffffff, // 0 white
        0xff3030, // 1 red
        0x30ff30, // 2 green
        0xffcf00, // 3 yellow
        0x60c0ff, // 4 blue
        0xff8000, // 5 orange
        0xc0c0c0, // 6 grey
        0x000000  // 7 black
    };

    /** Graphics anchor by form anchor id; GameWorld turns id 0 into 20 itself. Text-safe only. */
    public static int[] anchors = {
        20, // 0 top left
        17, // 1 top centre
        24, // 2 top right
        36, // 3 bottom left
        33, // 4 bottom centre
        40  // 5 bottom right
    };

    public static String helpText;
    public static String aboutText;

    static {
        // The anchor table values are Graphics bit sums, for example 17 = TOP 16 + HCENTER 1.
        // VCENTER is left out because drawString rejects it.
        defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        altFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        // Measured on a CJK ideograph, not on a Latin letter, which is usually narrower.
        charWidth = defaultFont.charWidth('\u4e2d');
        lineHeight = defaultFont.getHeight();
        // Each '&' starts a new line when TextRenderer wraps the text.
        helpText = "【操作】"
                + "&左右键或4、6键：行走"
                + "&上键或2键：跳跃"
                + "&1、3键：向左上、右上跳"
                + "&下键或8键：下蹲；站在平台上按下键可跳下"
                + "&5键或确定键：攻击，靠近宝箱时打开；菜单中为确定"
                + "&7、9键：技能，需消耗体力"
                + "&*键：使用回血道具"
                + "&0键：宠物菜单"
                + "&左软键：游戏菜单；菜单中为确定"
                + "&右软键：人物菜单；菜单中为返回"
                + "&触屏：点主角攻击，点主角四周行走、跳跃，点屏幕上方两角打开菜单"
                + "&【提示】"
                + "&体力随时间恢复。击败敌人可获得经验、金钱和材料，"
                + "材料可用来强化武器与装备。不知道怎么做时，打开任务菜单查看提示。";
        // "&&" leaves an empty line between paragraphs.
        aboutText = "动作角色扮演游戏"
                + "&&在城镇和野外之间冒险，"
                + "&与人交谈，接受任务，"
                + "&打败怪物，收集材料，"
                + "&强化装备，学习技能，"
                + "&带着宠物一起战斗。"
                + "&&祝您游戏愉快！";
    }
}
