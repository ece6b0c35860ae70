package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Wrapped text inside form cells ('&' and '|' break lines).
 */
public class TextRenderer {

    /** Wrapped text from the top of the box. */
    public static void drawBox(Graphics g, String text, Rect r, int color, int shadow) {
        // Scroll is 0, so the first line sits at the top of the box.
        drawWrapped(g, text, 0, r.x, r.y, r.width, r.height, Graphics.TOP | Graphics.LEFT, color, shadow);
    }

    /**
     * Lines clipped to the box, moved by scroll pixels (negative = up); the anchor's horizontal
     * part places each line. Returns the height of the whole text.
     */
    public static int drawWrapped(Graphics g, String text, int scroll, int x, int y, int w, int h, int anchor, int color, int shadow) {
        if (text == null) {
            return 0;
        }
        Font font = g.getFont();
        String[] lines = MathUtil.splitLines(text, font, w);
        int lh = font.getHeight();
        int lx = x;
        int la = Graphics.TOP | Graphics.LEFT;
        // HCENTER wins if RIGHT is also set. The vertical bits are ignored and lines always start
        // at the top.
        if ((anchor & Graphics.HCENTER) != 0) {
            lx = x + w / 2;
            la = Graphics.TOP | Graphics.HCENTER;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            lx = x + w;
            la = Graphics.TOP | Graphics.RIGHT;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // clipRect intersects with the caller's clip, so text stays inside both the box and the
        // caller's clip.
        g.clipRect(x, y, w, h);
        for (int i = 0; i < lines.length; i++) {
            int ly = y + scroll + i * lh;
            if (ly + lh > y && ly < y + h) {
                MathUtil.drawString(g, lines[i], lx, ly, la, color, shadow);
            }
        }
        g.setClip(cx, cy, cw, ch);
        // The full height lets callers limit scrolling to height - h.
        return lines.length * lh;
    }

    public static void drawText(Graphics g, String s, int x, int y, int anchor, int color, int shadow) {
        MathUtil.drawString(g, s, x, y, anchor, color, shadow);
    }
}
