package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Caption line drawn over the world (script command CAPTION); it stays for a number of frames
 * and does not stop play.
 */
public class DialogScene {

    private static String caption;
    private static int frames;

    public static void reset() {
        caption = null;
        frames = 0;
    }

    static void show(String text, int time) {
        caption = text;
        frames = time;
    }

    public static void paint(Graphics g) {
        if (caption == null) {
            return;
        }
        g.setClip(0, 0, 240, 320);
        g.setFont(TextConfig.defaultFont);
        MathUtil.drawString(g, caption, 120, 40, 17, 0xffcf00, 0x8d560f);
        // The countdown runs in paint, so the caption lasts that many painted frames; a time of 0
        // or less still shows it once.
        if (--frames <= 0) {
            caption = null;
        }
    }
}
