package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Screen effects drawn around the world: animated windows, letterbox bars and a timed fade.
 * All static; windows are int[] handles.
 */
public class MenuRenderer {

    public static int offsetX;
    public static int offsetY;

    public static Object mainWindow;
    public static Object subWindow;
    public static Object popupWindow;
    // True once every open window has finished its open animation.
    public static boolean windowReady;
    public static int windowColor = 0xc0101c38;

    public static long timestamp;
    // Cutscene frames advance every third tick while set.
    public static boolean slowMotion;

    // Window handle words.
    private static final int W_X = 0, W_Y = 1, W_W = 2, W_H = 3, W_STYLE = 4, W_COLOR = 5, W_SPEED = 6, W_STEP = 7;
    private static final int OPEN_STEPS = 12;
    private static Vector windows = new Vector();

    // Letterbox: 0 sliding in, 1 shown, 3 sliding out, -1 off.
    private static int barMode = -1;
    private static int barHeight;
    private static final int BAR_MAX = 32;

    // Fade: type 1 to the colour, 2 from the colour; 0 none.
    private static byte fadeType;
    private static int fadeColor;
    private static int fadeTime;
    private static long fadeStart;

    public static long currentTime() {
        return System.currentTimeMillis();
    }

    public static void reset() {
        clearWindows();
        clearEffects();
        clearOverlay();
    }

    /**
     * State 0 (every scene entry) drops bars and fade left from the last scene.
     */
    public static void setState(byte s) {
        // Other states leave bars, fade and slow motion as they are.
        if (s == 0) {
            barMode = -1;
            barHeight = 0;
            fadeType = 0;
            slowMotion = false;
        }
    }

    public static void clearEffects() {
        fadeType = 0;
        slowMotion = false;
    }

    public static void clearWindows() {
        windows.removeAllElements();
        mainWindow = null;
        subWindow = null;
        popupWindow = null;
        // With no windows nothing is still opening.
        windowReady = true;
    }

    public static void clearOverlay() {
        barMode = -1;
        barHeight = 0;
    }

    /**
     * Opens a window that grows from its centre in OPEN_STEPS / speed frames.
     */
    public static Object openWindow(int x, int y, int w, int h, int style, int argb, int speed) {
        // A speed of 0 or less becomes 1 so the window always finishes opening. Step 0 means zero
        // size.
        int[] win = new int[]{x, y, w, h, style, argb, speed <= 0 ? 1 : speed, 0};
        windows.addElement(win);
        // Stays false until update sees every window at OPEN_STEPS.
        windowReady = false;
        return win;
    }

    public static void destroyWindow(Object win) {
        if (win == null) {
            return;
        }
        // Vector.removeElement uses equals, which for int[] is identity, so only this handle is
        // removed.
        windows.removeElement(win);
        if (win == mainWindow) {
            mainWindow = null;
        }
        if (win == subWindow) {
            subWindow = null;
        }
        if (win == popupWindow) {
            popupWindow = null;
        }
    }

    /**
     * 0 slides the letterbox bars in (cutscene start), 3 slides them out (cutscene end).
     */
    public static void setBars(int mode) {
        barMode = mode;
    }

    public static void startFade(byte type, int color, int ms) {
        fadeType = type;
        fadeColor = color & 0xffffff;
        // A duration of 0 or less becomes 1, so drawTransition never divides by zero.
        fadeTime = ms <= 0 ? 1 : ms;
        // Fade progress is measured on timestamp, not the clock; startFade and drawTransition only
        // read it.
        fadeStart = timestamp;
    }

    /**
     * Per drawn world frame: window open steps, bar slide.
     */
    public static void update() {
        boolean ready = true;
        for (int i = 0; i < windows.size(); i++) {
            int[] win = (int[]) windows.elementAt(i);
            if (win[W_STEP] < OPEN_STEPS) {
                // The step is clamped at OPEN_STEPS. Speed 5 goes 5, 10, 12, so the window is open
                // after three updates.
                win[W_STEP] += win[W_SPEED];
                if (win[W_STEP] > OPEN_STEPS) {
                    win[W_STEP] = OPEN_STEPS;
                }
            }
            if (win[W_STEP] < OPEN_STEPS) {
                ready = false;
            }
        }
        // Recomputed on every update, so closing the last unfinished window lets the next update
        // set it true.
        windowReady = ready;

        if (barMode == 0) {
            // At 4 px per update the bars need 8 updates to reach BAR_MAX 32.
            barHeight += 4;
            if (barHeight >= BAR_MAX) {
                barHeight = BAR_MAX;
                barMode = 1;
            }
        } else if (barMode == 3) {
            barHeight -= 4;
            if (barHeight <= 0) {
                barHeight = 0;
                barMode = -1;
            }
        }
    }

    public static void drawWindows(Graphics g) {
        g.setClip(0, 0, 240, 320);
        for (int i = 0; i < windows.size(); i++) {
            int[] win = (int[]) windows.elementAt(i);
            // Size grows with the step while the window stays centred. Width 200 at step 6 draws
            // 100 px, inset (200 - 100) / 2 = 50.
            int w = win[W_W] * win[W_STEP] / OPEN_STEPS;
            int h = win[W_H] * win[W_STEP] / OPEN_STEPS;
            int x = win[W_X] + (win[W_W] - w) / 2 + offsetX;
            int y = win[W_Y] + (win[W_H] - h) / 2 + offsetY;
            // Skips step 0, where the size is zero.
            if (w <= 0 || h <= 0) {
                continue;
            }
            MathUtil.fillAlpha(g, x, y, w, h, win[W_COLOR]);
            g.setColor(0xfad51a);
            g.drawRect(x, y, w - 1, h - 1);
            // Style 6 has a second inner border.
            if (win[W_STYLE] == 6 && w > 4 && h > 4) {
                g.drawRect(x + 2, y + 2, w - 5, h - 5);
            }
        }
    }

    /**
     * Layer between the map and the actors; no effect draws there.
     */
    public static void drawBackground(Graphics g) {
    }

    /**
     * Letterbox bars over the world.
     */
    public static void drawOverlay(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if (barHeight > 0) {
            g.setColor(0);
            g.fillRect(0, 0, 240, barHeight);
            g.fillRect(0, 320 - barHeight, 240, barHeight);
        }
    }

    public static void drawTransition(Graphics g) {
        if (fadeType == 0) {
            return;
        }
        long t = timestamp - fadeStart;
        if (t > fadeTime) {
            t = fadeTime;
        }
        // Linear in time. With a 500 ms fade, t = 250 gives alpha 127.
        int alpha = (int) (255 * t / fadeTime);
        if (fadeType == 2) {
            // A fade from the colour ends itself once fully clear. A fade to the colour stays at
            // full cover until clearEffects or setState(0) runs.
            alpha = 255 - alpha;
            if (t >= fadeTime) {
                fadeType = 0;
            }
        }
        g.setClip(0, 0, 240, 320);
        MathUtil.fillAlpha(g, 0, 0, 240, 320, (alpha << 24) | fadeColor);
    }
}
