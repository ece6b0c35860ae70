package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers: resources, random numbers, integer geometry (angles are 0..255 for a full
 * circle, y grows downward) and the text and box drawing shared by all screens.
 */
public class MathUtil {

    private static final Random random = new Random();

    // sin of 0..64 (a quarter circle) in 1/256 units
    private static final short[] SIN = {
        0, 6, 13, 19, 25, 31, 38, 44, 50, 56, 62, 68, 74, 80, 86, 92,
        98, 104, 109, 115, 121, 126, 132, 137, 142, 147, 152, 157, 162, 167, 172, 177,
        181, 185, 190, 194, 198, 202, 206, 209, 213, 216, 220, 223, 226, 229, 231, 234,
        237, 239, 241, 243, 245, 247, 248, 250, 251, 252, 253, 254, 255, 255, 256, 256, 256};

    // atan(i / 32) for i = 0..32, in the same 256-step unit
    private static final byte[] ATAN = {
        0, 1, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 15, 16, 17, 18,
        19, 20, 21, 22, 23, 24, 25, 25, 26, 27, 28, 29, 29, 30, 31, 31, 32};

    // one band of the translucent fill, reused
    private static int[] alphaRows;

    public static Image loadImage(String name) {
        try {
            // Returns null for a missing image as well as for one that cannot be decoded.
            return Image.createImage("/bin/" + name + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    /** Null when the resource is missing. */
    public static DataInputStream openStream(String name) {
        InputStream in = MathUtil.class.getResourceAsStream("/bin/" + name);
        if (in == null) {
            return null;
        }
        return new DataInputStream(in);
    }

    /** Length (-1 for null), then the values. */
    public static void writeInts(int[] values, DataOutputStream out) throws IOException {
        if (values == null) {
            out.writeInt(-1);
            return;
        }
        out.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    public static int[] readInts(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0) {
            return null;
        }
        int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    /** lo..hi inclusive. */
    public static int randomInt(int lo, int hi) {
        // An empty or reversed range returns lo, so randomInt(5, 3) is 5.
        if (hi <= lo) {
            return lo;
        }
        return lo + random.nextInt(hi - lo + 1);
    }

    private static int sin(int angle) {
        // The angle wraps modulo 256, so -1 reads as 255.
        angle &= 255;
        if (angle < 64) {
            return SIN[angle];
        }
        if (angle < 128) {
            // The second quadrant mirrors the first: angle 100 reads SIN[28]. Angle 64 reads
            // SIN[64], which is 256.
            return SIN[128 - angle];
        }
        if (angle < 192) {
            return -SIN[angle - 128];
        }
        return -SIN[256 - angle];
    }

    /** Direction of (dx, dy): 0 right, 64 down, 128 left, 192 up. */
    public static int angleTo(int dx, int dy) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        if (ax == 0 && ay == 0) {
            return 0;
        }
        int a;
        if (ax >= ay) {
            // The ratio ay/ax is scaled to 0..32 and rounded by + ax/2. The long keeps ay << 5
            // from overflowing. Example: dx 10, dy 5 gives (160 + 5) / 10 = 16, and ATAN[16] is
            // 19.
            a = ATAN[(int) ((((long) ay << 5) + ax / 2) / ax)];
        } else {
            // For steep vectors the ratio is taken the other way and its complement from 64 is
            // used, so the index never passes 32.
            a = 64 - ATAN[(int) ((((long) ax << 5) + ay / 2) / ay)];
        }
        if (dx < 0) {
            // Mirrors into the left half, then into the upper half (dy < 0 points up). Example:
            // (-10, -10) gives 32, then 96, then 160.
            a = 128 - a;
        }
        if (dy < 0) {
            a = 256 - a;
        }
        // A near-flat upward vector such as (100, -1) rounds to 0 and becomes 256 above; the mask
        // turns that back into 0.
        return a & 255;
    }

    /** x part of a vector of length len at angle, in len's unit. */
    public static int velocityX(int len, int angle) {
        // The cosine is sin shifted a quarter turn, so velocityX(100, 0) is 100 * 256 / 256 = 100.
        return len * sin(angle + 64) / 256;
    }

    public static int velocityY(int len, int angle) {
        return len * sin(angle) / 256;
    }

    /** Length of (dx, dy); squares in long so 8.8 values do not overflow. */
    public static int distance(int dx, int dy) {
        // Squares are taken as long because two squared int components can overflow int. The
        // bitwise integer square root below returns the floor: (3, 4) gives 5 and (1, 1) gives 1.
        long n = (long) dx * dx + (long) dy * dy;
        long root = 0;
        long bit = 1L << 62;
        // Starts from the highest power of four not above n.
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return (int) root;
    }

    /** Boxes {l,t,r,b}, edges inclusive. */
    public static boolean overlaps(short[] a, short[] b) {
        // Shared edges count as an overlap.
        return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
    }

    /** r = {x1,y1,x2,y2}, edges inclusive. */
    public static boolean inRect(int x, int y, int[] r) {
        return x >= r[0] && x <= r[2] && y >= r[1] && y <= r[3];
    }

    public static boolean pointIn(short[] r, int x, int y) {
        return x >= r[0] && x <= r[2] && y >= r[1] && y <= r[3];
    }

    /** Number of characters n prints as. */
    public static int charCount(int n) {
        return String.valueOf(n).length();
    }

    public static void fillAlpha(Graphics g, int x, int y, int w, int h, int argb) {
        // drawRGB refuses pixels off the screen: keep to 240x320
        if (x < 0) {
            w += x;
            x = 0;
        }
        if (y < 0) {
            h += y;
            y = 0;
        }
        w = Math.min(w, 240 - x);
        h = Math.min(h, 320 - y);
        if (w <= 0 || h <= 0) {
            return;
        }
        // The fill is drawn in bands of at most 16 rows. For w 100 and h 40 the bands are 16, 16
        // and 8 rows.
        int band = Math.min(h, 16);
        if (alphaRows == null || alphaRows.length < w * band) {
            // The buffer is at least 240 px wide, so a full-width fill never grows it again.
            alphaRows = new int[Math.max(w, 240) * 16];
        }
        // The buffer is refilled on every call because argb can change between calls.
        for (int i = w * band - 1; i >= 0; i--) {
            alphaRows[i] = argb;
        }
        for (int j = 0; j < h; j += band) {
            // The scan length is w, so the buffer is read as w-wide rows whatever its capacity.
            // The last band is cut to the rows left.
            g.drawRGB(alphaRows, 0, w, x, y + j, w, Math.min(band, h - j), true);
        }
    }

    public static void drawFrameBox(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        // drawRect covers w + 1 pixels, hence w - 1. The inner border sits 2 px inside.
        g.drawRect(x, y, w - 1, h - 1);
        g.drawRect(x + 2, y + 2, w - 5, h - 5);
    }

    /** Text with a 1-pixel outline; outline < 0 draws none. */
    public static void drawString(Graphics g, String s, int x, int y, int anchor, int color, int outline) {
        if (s == null) {
            return;
        }
        if (outline >= 0) {
            g.setColor(outline);
            // The four offset copies go down first so the main text sits on top of the outline.
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x, y + 1, anchor);
            g.drawString(s, x, y - 1, anchor);
        }
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /** Digits from an image strip of equal cells ('0' is cell 0). */
    public static void drawImageString(Graphics g, Image font, String digits, int x, int y, int anchor, int cells) {
        if (font == null || digits == null) {
            return;
        }
        int cw = font.getWidth() / cells;
        int ch = font.getHeight();
        int w = cw * digits.length();
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= ch / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= ch;
        }
        for (int i = 0; i < digits.length(); i++) {
            // Characters outside 0..cells-1 are not drawn but still take up a cell, so the digits
            // after them keep their positions.
            int cell = digits.charAt(i) - '0';
            if (cell >= 0 && cell < cells) {
                g.drawRegion(font, cell * cw, 0, cw, ch, 0, x + i * cw, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** Lines of at most w pixels; '&' and '|' force a new line. */
    public static String[] splitLines(String text, Font font, int w) {
        Vector lines = new Vector();
        if (text != null) {
            int start = 0;
            int width = 0;
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                // Separators are removed from the output. "a&&b" gives "a", "" and "b", and a
                // trailing separator adds no empty line.
                if (c == '&' || c == '|') {
                    lines.addElement(text.substring(start, i));
                    start = i + 1;
                    width = 0;
                    continue;
                }
                int cw = font.charWidth(c);
                // The i > start test puts at least one character on every line, even one wider
                // than w.
                if (width + cw > w && i > start) {
                    lines.addElement(text.substring(start, i));
                    start = i;
                    width = 0;
                }
                width += cw;
            }
            if (start < text.length()) {
                lines.addElement(text.substring(start));
            }
        }
        // Null text gives an empty array.
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** Lines 20 px apart on GameWorld.g. */
    public static void drawLines(String[] lines, int x, int y, int color, int outline, int anchor) {
        for (int i = 0; i < lines.length; i++) {
            drawString(GameWorld.g, lines[i], x, y + i * 20, anchor, color, outline);
        }
    }

    /** xywh box; mode 1 wraps the text inside it, other modes draw one line at the anchor. */
    public static void drawTextInBox(Graphics g, String text, int mode, short[] box, int anchor, int color, int outline) {
        if (mode == 1) {
            TextRenderer.drawWrapped(g, text, 0, box[0], box[1], box[2], box[3], anchor, color, outline);
            return;
        }
        int x = box[0];
        if ((anchor & Graphics.HCENTER) != 0) {
            // The box is x, y, w, h, so the centre anchor is at x + w/2.
            x += box[2] / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x += box[2];
        }
        drawString(g, text, x, box[1], anchor, color, outline);
    }

    /** One row clipped to its cell; text wider than the cell slides back and forth. */
    public static void drawTextCell(Graphics g, String text, int x, int y, int w, int h, int color, int bg) {
        if (text == null) {
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        int over = g.getFont().stringWidth(text) - w;
        int shift = 0;
        if (over > 0) {
            // 20 steps of pause at each end
            shift = (int) (System.currentTimeMillis() / 60 % (over + 40)) - 20;
            shift = Math.max(0, Math.min(over, shift));
        }
        drawString(g, text, x - shift, y, Graphics.TOP | Graphics.LEFT, color, bg);
        // Restores the caller's clip, which clipRect above had narrowed.
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Message panel in the middle of the screen (x 10..229), with ok / cancel buttons when given.
     * The buttons sit on GameWorld's touch boxes for them (50x36 at x 10 and 179, y 176, under a
     * one-line panel).
     */
    public static void drawHint(Graphics g, String msg, String ok, String cancel, int color, int bg) {
        Font font = g.getFont();
        String[] lines = splitLines(msg, font, 200);
        int lh = font.getHeight();
        // The panel is centred on y 160. One 20-px line gives h 36 and top 142.
        int h = lines.length * lh + 16;
        int top = 160 - h / 2;
        panel(g, 10, top, 220, h, color, bg);
        for (int i = 0; i < lines.length; i++) {
            drawString(g, lines[i], 120, top + 8 + i * lh, Graphics.TOP | Graphics.HCENTER, color, -1);
        }
        if (ok != null) {
            panel(g, 10, 176, 50, 36, color, bg);
            // Button text is centred in the 36-px button height.
            drawString(g, ok, 35, 176 + (36 - lh) / 2, Graphics.TOP | Graphics.HCENTER, color, -1);
        }
        if (cancel != null) {
            panel(g, 179, 176, 50, 36, color, bg);
            drawString(g, cancel, 204, 176 + (36 - lh) / 2, Graphics.TOP | Graphics.HCENTER, color, -1);
        }
    }

    private static void panel(Graphics g, int x, int y, int w, int h, int color, int bg) {
        // 0xC0 alpha over the background's RGB, whatever alpha bg carries.
        fillAlpha(g, x, y, w, h, 0xC0000000 | (bg & 0xffffff));
        g.setColor(color);
        g.drawRect(x, y, w - 1, h - 1);
    }
}
