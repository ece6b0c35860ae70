package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the operator's more-games portal that the main menu's 更多游戏 entry opened on the
 * phone: there is no portal here, so it shows a plain panel that any key closes. It never ends
 * the game by itself.
 */
public class CheatOverlay {

    private static boolean active;

    /** The argument (5 from the main menu) chose the portal page on the phone; unused here. */
    public static void open(short page) {
        active = true;
    }

    public static boolean isActive() {
        return active;
    }

    public static void paint(Graphics g) {
        GameWorld.fillScreen(g, 0x000000);
        g.setFont(TextConfig.defaultFont);
        // The title reuses main menu item 3.
        MathUtil.drawString(g, GameWorld.mainMenuItems[3], 120, 100, Graphics.TOP | Graphics.HCENTER, 0xffcf00, -1);
        MathUtil.drawString(g, "暂无更多游戏", 120, 150, Graphics.TOP | Graphics.HCENTER, 0xffffff, -1);
        MathUtil.drawString(g, "按任意键返回", 120, 300, Graphics.BOTTOM | Graphics.HCENTER, 0x853206, -1);
    }

    /** Any key closes the panel; the key does not reach the game. */
    public static void keyPressed(int raw) {
        active = false;
    }

    /**
     * Always false: the panel can only close, so the game is never left through it.
     */
    public static boolean shouldExit() {
        return false;
    }
}
