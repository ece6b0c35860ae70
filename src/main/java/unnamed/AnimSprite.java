package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One playing animation of a sprite sheet: current animation, step and status bits.
 * Bits: 4 = the animation ran past its last step, 8 = hold on the last step instead of looping.
 */
public class AnimSprite {

    public SpriteSheet sheet;
    public int x;
    public int y;
    public int animId;
    /** Current step of the animation. */
    public int frame;
    /** 1 normal, -1 mirrored left/right. */
    public int mirror = 1;
    /** Extra ticks added to every step. */
    public int speed;
    /**
     * Data of the current step's frame, px from the anchor as drawn facing right: body box l,t,r,b,
     * hit box l,t,r,b (r <= l: none), motion vx, vy, ax, ay (8.8).
     */
    public short[] frameData = new short[12];
    private int stepTick;
    private int animTicks;
    private int bits;

    public AnimSprite(SpriteSheet def, int x, int y, int anim) {
        this.sheet = def;
        this.x = x;
        this.y = y;
        setAnimation(anim);
    }

    public AnimSprite(SpriteSheet def, int x, int y) {
        this(def, x, y, 0);
    }

    public void setAnimation(int id) {
        animId = id;
        frame = 0;
        stepTick = 0;
        animTicks = 0;
        // Only the past-the-end bit clears here; the hold bit 8 stays set across animation
        // changes.
        bits &= ~4;
        updateBoxes();
    }

    public int frameCount(int id) {
        if (sheet == null || sheet.stepFrames == null || id < 0 || id >= sheet.stepFrames.length) {
            return 0;
        }
        return sheet.stepFrames[id].length;
    }

    /** Step of the current animation that draws, kept inside the animation. */
    private int step() {
        int n = frameCount(animId);
        if (n == 0) {
            return -1;
        }
        if (frame < 0) {
            return 0;
        }
        return frame >= n ? n - 1 : frame;
    }

    /** One tick: next step when the current one has run its ticks; bit 4 past the end. */
    public void advance() {
        animTicks++;
        int s = step();
        // An empty or unknown animation counts as ended at once, so callers waiting for bit 4
        // never wait forever.
        if (s < 0) {
            bits |= 4;
            return;
        }
        stepTick++;
        // A step lasts its table ticks plus speed; 3 ticks with speed 2 moves on every 5th call.
        if (stepTick < sheet.stepTicks[animId][s] + speed) {
            return;
        }
        stepTick = 0;
        if (frame < frameCount(animId) - 1) {
            frame++;
        } else {
            bits |= 4;
            // With bit 8 the frame stays on the last step, and bit 4 is set again each time that
            // step runs out.
            if ((bits & 8) == 0) {
                frame = 0;
            }
        }
        updateBoxes();
    }

    public void setFrame(int f) {
        frame = f;
        stepTick = 0;
        updateBoxes();
    }

    private void updateBoxes() {
        int s = step();
        short[] b = null;
        if (s >= 0) {
            int f = sheet.stepFrames[animId][s];
            if (f >= 0 && f < sheet.boxes.length) {
                b = sheet.boxes[f];
            }
        }
        for (int i = 0; i < frameData.length; i++) {
            // With no valid frame all twelve values are zero, which fillBox reads as no box and
            // setAnim as no motion.
            frameData[i] = b == null ? 0 : b[i];
        }
    }

    /** Draws at x,y on screen with the applied image table. */
    public void draw(Graphics g) {
        drawAt(g, animId, frame, x, y, mirror == -1);
    }

    /** Draws at world x,y (minus the camera). */
    public void draw(Graphics g, Object extra) {
        // extra is not read.
        drawAt(g, animId, frame, x - Camera.cameraX, y - Camera.cameraY, mirror == -1);
    }

    /** Draws one step of any animation of the sheet at world x,y. */
    public void drawSpriteAt(Graphics g, int id, int f, int wx, int wy, boolean flip) {
        drawAt(g, id, f, wx - Camera.cameraX, wy - Camera.cameraY, flip);
    }

    private void drawAt(Graphics g, int id, int f, int sx, int sy, boolean flip) {
        int n = frameCount(id);
        if (n == 0) {
            return;
        }
        // The step is clamped for drawing only; the stored frame is left as it is.
        if (f >= n) {
            f = n - 1;
        }
        if (f < 0) {
            f = 0;
        }
        sheet.draw(g, sheet.stepFrames[id][f], sx, sy, 0, (byte) (flip ? 1 : 0));
    }

    public void setPosition(int px, int py) {
        x = px;
        y = py;
    }

    public boolean hasStatus(int bit) {
        return (bits & bit) != 0;
    }

    public void clearStatus(int bit) {
        bits &= ~bit;
    }

    public void setStatus(int bit) {
        bits |= bit;
    }

    /** True during the first tick of the animation. */
    public boolean isStarted() {
        // animTicks restarts at 0 on setAnimation and counts advance calls, so this holds until
        // the second advance.
        return frame == 0 && animTicks <= 1;
    }

    public boolean hasFrame(int id, int f) {
        return f >= 0 && f < frameCount(id);
    }

    /** Value stored on a step (dialog: name plate 1..14). */
    public int getFrameValue(int id, int f) {
        if (!hasFrame(id, f)) {
            return -1;
        }
        return sheet.stepValues[id][f];
    }

    public void release() {
        sheet = null;
    }
}
