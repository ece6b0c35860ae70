/*
 * Loads a UI layout of named short lists and groups of 18-short cells, loads sprite sheets once,
 * and draws sprites and text placed by those cells. Most drawing helpers read a cell's box from
 * elements 9 to 12, place their output relative to it minus cameraX and cameraY, and install this
 * class's animation table through SpriteSheet.apply before drawing. The constructor loads the
 * layout, then the sprites, then zeroes the camera. The cell getters index cellData directly, so
 * loadForm must run before any draw. Static fields carry state between calls: scroll fields for
 * text scrolling, loopTimer for drawSpriteLoop, and CraftScreen.panelReady for drawFrame.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * UI form renderer — loads form layout cells and draws sprites and text at
 * their positions. Manages multiple sprite sheets and animation table.
 */
public final class UiForm {

    // ---- Frame data and name table ----
    public static short[][][] cellData;
    /**
     * Parallel to nameValues: entry i of both comes from the same record, which is a list of
     * shorts followed by a UTF string.
     */
    public static String[] nameTable;
    public static short[][] nameValues;

    // ---- Camera/offset state ----
    public static int cameraX;
    /**
     * Subtracted, together with cameraX, from every cell-based position, so raising them moves
     * drawn elements left and up.
     */
    public static int cameraY;
    /**
     * The animation id most recently taken from a cell by drawFrame, drawFrameAlt or
     * prepareSprite.
     */
    public static short currentAnimId;

    // ---- Animation data ----
    public static SpriteSheet[] sheets = new SpriteSheet[124];
    /**
     * Animation table installed through SpriteSheet.apply before each draw; it has the same 124
     * slots as sheets.
     */
    public static Animation[] animations = new Animation[124];

    /**
     * Shared by prepareSprite, drawIfVisible, drawLabelFrame, drawMainSprite and drawSpriteDirect,
     * so each call overwrites the position, animation and frame left by the previous one.
     */
    public static AnimSprite mainSprite;

    // ---- Named sprite instances ----
    public static AnimSprite panelSprite;
    /**
     * Used only by drawFrameAlt, so its frame state stays separate from panelSprite's.
     */
    private static AnimSprite panelSpriteAlt;
    public static AnimSprite hudSprite;
    public static AnimSprite promptSprite;
    public static AnimSprite iconSprite;
    public static AnimSprite loadingSprite;
    public static AnimSprite petSpriteA;
    public static AnimSprite petSpriteB;
    public static AnimSprite petSpriteC;
    public static AnimSprite petSpriteD;

    // ---- Animation time counter ----
    private static int loopTimer = 0;

    // ---- Scroll state ----
    public static int scrollOffset = 0;
    /**
     * Key of the text currently scrolling in drawTextMode mode 1; a different key restarts
     * scrolling from offset 0.
     */
    public static int lastTextKey = 0;
    /**
     * Milliseconds after a key change before mode 1 begins scrolling.
     */
    public static int scrollDelay = 1500;
    public static long lastTime;

    // ---- Current state id ----
    public static int currentState;

    public UiForm() {
        loadForm("uiform_1.bin");
        initSprites();
        cameraX = 0;
        cameraY = 0;
    }

    // ================================================================
    // Form data loading
    // ================================================================

    public static final void loadForm(String filename) {
        try {
            DataInputStream in = MathUtil.openStream(filename);
            readNames(in);
            readFrames(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each record is a short length, that many shorts, then a UTF string; a count of 0 leaves both
     * arrays empty.
     */
    private static void readNames(DataInputStream in) throws IOException {
        short count = in.readShort();
        nameTable = new String[count];
        nameValues = new short[count][];
        for (int i = 0; i < count; i++) {
            short len = in.readShort();
            nameValues[i] = new short[len];
            for (int j = 0; j < len; j++) {
                nameValues[i][j] = in.readShort();
            }
            nameTable[i] = in.readUTF();
        }
    }

    /**
     * Each cell is a fixed 18 shorts, so a group of n cells takes 2 + 36n bytes including its
     * count.
     */
    private static void readFrames(DataInputStream in) throws IOException {
        short groups = in.readShort();
        cellData = new short[groups][][];
        for (int g = 0; g < groups; g++) {
            short count = in.readShort();
            cellData[g] = new short[count][];
            for (int c = 0; c < count; c++) {
                cellData[g][c] = new short[18];
                for (int k = 0; k < 18; k++) {
                    cellData[g][c][k] = in.readShort();
                }
            }
        }
    }

    // ================================================================
    // Sprite initialization — load sprite sheets and create instances
    // ================================================================

    public static final void initSprites() {
        // Sheets load only while slot 0 is empty, so later calls keep the existing sprites and
        // their state.
        if (sheets[0] == null) {
            int[] indices = new int[] { 0, 1, 2, 4, 5 };
            // The index list names which sheets to fill; the sprites created below use slots 0, 1,
            // 2, 4 and 5.
            SpriteSheet.load("uires_1.bin", indices, sheets, animations);
            mainSprite = new AnimSprite(sheets[0], 0, 0, 0);
            panelSprite = new AnimSprite(sheets[1], 0, 0, 0);
            panelSpriteAlt = new AnimSprite(sheets[1], 0, 0, 0);
            loadingSprite = new AnimSprite(sheets[2], 0, 0, 0);
            new AnimSprite(sheets[2], 0, 0, 0);
            hudSprite = new AnimSprite(sheets[2], 0, 0, 0);
            petSpriteA = new AnimSprite(sheets[4], 0, 0, 0);
            petSpriteB = new AnimSprite(sheets[4], 0, 0, 0);
            petSpriteC = new AnimSprite(sheets[4], 0, 0, 0);
            petSpriteD = new AnimSprite(sheets[4], 0, 0, 0);
            promptSprite = new AnimSprite(sheets[5], 0, 0, 0);
        }
    }

    // ================================================================
    // Frame data accessors
    // ================================================================

    public static final short getLayer(int group, int cell) {
        // Element 2 of a cell; drawIfVisible draws only when this value is zero or more.
        return cellData[group][cell][2];
    }

    public static final short getAnimId(int group, int cell) {
        return cellData[group][cell][3];
    }

    public static final short[] getBounds(int group, int cell) {
        short[] result = new short[4];
        // Copies elements 9 to 12 (x, y, width, height) into a new array, so callers can change
        // the result without altering cellData.
        System.arraycopy(cellData[group][cell], 9, result, 0, 4);
        return result;
    }

    public static final short getAnchor(int group, int cell) {
        // Element 13 of the cell passes through GameWorld.getAnchor and is then cast to short.
        // A scaled value outside the short range wraps.
        return (short) GameWorld.getAnchor(cellData[group][cell][13]);
    }

    // ================================================================
    // Animation rendering helpers
    // ================================================================

    /** Draw a frame from animation group/cell with camera offset */
    public static final void drawFrame(Graphics g, int group, int cell) {
        currentAnimId = getAnimId(group, cell);
        short[] bounds = getBounds(group, cell);
        // Centre of the cell's box in screen space: bounds {10, 20, 31, 40} with a zero camera
        // give px = 10 + 15 = 25 and py = 20 + 20 = 40.
        int px = bounds[0] + (bounds[2] / 2) - cameraX;
        int py = bounds[1] + (bounds[3] / 2) - cameraY;
        panelSprite.x = px;
        panelSprite.y = py;
        // The id is assigned directly rather than through setAnimation, and the frame counter is
        // left unchanged.
        panelSprite.animId = currentAnimId;
        SpriteSheet.apply(animations);
        panelSprite.draw(g);
        // The frame advances after drawing and is clamped to the last frame. With 4 frames, the
        // calls that draw frames 0 to 2 set panelReady false; the call that draws frame 3 sets it
        // true, and later calls keep redrawing frame 3.
        panelSprite.frame++;
        if (panelSprite.frame > panelSprite.frameCount(currentAnimId) - 1) {
            panelSprite.frame = panelSprite.frameCount(currentAnimId) - 1;
            CraftScreen.panelReady = true;
        } else {
            CraftScreen.panelReady = false;
        }
    }

    /** Draw a frame with the alternate sprite */
    public static final void drawFrameAlt(Graphics g, int group, int cell) {
        currentAnimId = getAnimId(group, cell);
        short[] bounds = getBounds(group, cell);
        int px = bounds[0] + (bounds[2] / 2) - cameraX;
        int py = bounds[1] + (bounds[3] / 2) - cameraY;
        panelSpriteAlt.x = px;
        panelSpriteAlt.y = py;
        panelSpriteAlt.setAnimation(currentAnimId);
        SpriteSheet.apply(animations);
        panelSpriteAlt.draw(g);
    }

    /** Draw sprite at frame position if cell has layer >= 0 */
    public static final void drawIfVisible(Graphics g, int group, int cell) {
        if (getLayer(group, cell) >= 0) {
            prepareSprite(group, cell);
            // The frame comes from CraftScreen.tabIndex rather than from the sprite's own counter.
            mainSprite.frame = CraftScreen.tabIndex;
            mainSprite.draw(g);
        }
    }

    /** Draw the main sprite at a cell */
    public static final void drawLabelFrame(Graphics g, int group, int cell) {
        prepareSprite(group, cell);
        drawMainSprite(g);
    }

    /** Draw sprite at animation position and advance it */
    public static final void drawSpriteAt(AnimSprite sprite, Graphics g, int animId, int group, int cell) {
        short[] bounds = getBounds(group, cell);
        int px = bounds[0] + (bounds[2] / 2) - cameraX;
        int py = bounds[1] + (bounds[3] / 2) - cameraY;
        sprite.x = px;
        sprite.y = py;
        // setAnimation is skipped when the id is unchanged, so repeated calls with the same id go
        // straight to advance and draw.
        if (sprite.animId != animId) {
            sprite.setAnimation(animId);
        }
        SpriteSheet.apply(animations);
        sprite.advance();
        sprite.draw(g);
    }

    /** Draw sprite at fixed frame index */
    public static final void drawSpriteFrame(AnimSprite sprite, Graphics g, int animId, int frame, int group, int cell) {
        short[] bounds = getBounds(group, cell);
        int px = bounds[0] + (bounds[2] / 2) - cameraX;
        int py = bounds[1] + (bounds[3] / 2) - cameraY;
        sprite.x = px;
        sprite.y = py;
        sprite.setAnimation(animId);
        SpriteSheet.apply(animations);
        // The frame is assigned after setAnimation, so the caller's index is the one drawn.
        sprite.frame = frame;
        sprite.draw(g);
    }

    /** Draw sprite with a fixed frame, or cycle frames 0..2 when frame is negative */
    public static final void drawSpriteState(AnimSprite sprite, Graphics g, int animId, int frame, int px, int py, boolean mirror) {
        sprite.x = px;
        sprite.y = py;
        sprite.setAnimation(animId);
        SpriteSheet.apply(animations);
        if (frame >= 0) {
            sprite.frame = frame;
        } else {
            // A negative frame steps through frames 0, 1, 2 and wraps back to 0 after frame 2.
            sprite.frame++;
            if (sprite.frame > 2) {
                sprite.frame = 0;
            }
        }
        sprite.draw(g);
    }

    /** Draw sprite with repeat animation */
    public static final void drawSpriteLoop(AnimSprite sprite, Graphics g, int animId, int px, int py, boolean mirror) {
        sprite.x = px;
        sprite.y = py;
        sprite.setAnimation(animId);
        // Mirroring applies only to this draw and is reset to 1 afterwards.
        if (mirror) {
            sprite.mirror = -1;
        }
        // The caller's animation table is saved here and reinstated at the end, so this draw does
        // not change which table later draws use.
        Animation[] oldAnims = SpriteSheet.current();
        SpriteSheet.apply(animations);
        // loopTimer cycles from 0 to 5 and the frame is half of it, giving frames 0, 0, 1, 1, 2, 2
        // and then repeating. The timer is shared, so every call for any sprite advances the same
        // cycle.
        if (loopTimer > 5) {
            loopTimer = 0;
        }
        sprite.frame = loopTimer / 2;
        loopTimer++;
        sprite.draw(g);
        if (mirror) {
            sprite.mirror = 1;
        }
        SpriteSheet.apply(oldAnims);
    }

    /** Draw effect sprite at raw screen position */
    public static final void drawSpriteDirect(Graphics g, int animId, int frame, int px, int py, boolean mirror) {
        // The position is used as given, with no cell lookup and no camera offset.
        mainSprite.x = px;
        mainSprite.y = py;
        mainSprite.setAnimation(animId);
        SpriteSheet.apply(animations);
        mainSprite.frame = frame;
        mainSprite.draw(g);
    }

    /** Set panel origin bounding box from frame position */
    public static final void setLabelBox(int group, int cell) {
        short[] bounds = getBounds(group, cell);
        CraftScreen.panelOrigin[0] = bounds[0] - cameraX;
        CraftScreen.panelOrigin[1] = bounds[1] - cameraY;
        CraftScreen.panelOrigin[2] = bounds[2] - cameraX;
        CraftScreen.panelOrigin[3] = bounds[3] - cameraY;
    }

    /** Position the main sprite at a cell and set its animation */
    public static final void prepareSprite(int group, int cell) {
        currentAnimId = getAnimId(group, cell);
        short[] bounds = getBounds(group, cell);
        int px = bounds[0] + (bounds[2] / 2) - cameraX;
        int py = bounds[1] + (bounds[3] / 2) - cameraY;
        mainSprite.x = px;
        mainSprite.y = py;
        mainSprite.setAnimation(currentAnimId);
        // Draws nothing itself; drawMainSprite or a direct mainSprite.draw must follow.
        SpriteSheet.apply(animations);
    }

    /** Draw the prepared sprite */
    public static final void drawMainSprite(Graphics g) {
        // Draws the current frame first, then advances so the next call shows the following frame.
        mainSprite.draw(g);
        mainSprite.advance();
    }

    /** Draw text at position relative to camera */
    public static final void drawText(Graphics g, String text, int group, int cell, int anchor, int textColor, int shadowColor) {
        short[] bounds = getBounds(group, cell);
        int x = 0;
        int y = 0;
        // With anchor 17, the text sits at the cell's horizontal centre on its top edge; any other
        // anchor places it 2 pixels inside the top-left corner.
        if (anchor == 17) { // HCENTER|TOP
            x = bounds[0] + (bounds[2] / 2) - cameraX;
            y = bounds[1] - cameraY;
        } else {
            x = bounds[0] + 2 - cameraX;
            y = bounds[1] + 2 - cameraY;
        }
        // A negative shadowColor skips the outline. Otherwise four copies, offset one pixel left,
        // right, down and up, form an outline under the main text.
        if (shadowColor >= 0) {
            g.setColor(shadowColor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x, y + 1, anchor);
            g.drawString(text, x, y - 1, anchor);
        }
        g.setColor(textColor);
        g.drawString(text, x, y, anchor);
    }

    /** Draw text panel with mode-based text drawing */
    public static final void drawTextMode(Graphics g, String text, int group, int cell,
            int anchor, int textColor, int shadowColor, int textKey, int mode) {
        if (text == null || text == "") {
            return;
        }
        short[] bounds = getBounds(group, cell);
        switch (mode) {
            case 0: // box text
                // Mode 0 enlarges the box upward: bounds {10, 50, 100, 20} with a zero camera give
                // Rect(10, 38, 100, 28), which starts 12 pixels higher and is 8 pixels taller.
                TextRenderer.drawBox(g, text,
                        new Rect(
                                bounds[0] - cameraX,
                                bounds[1] - cameraY - 12,
                                bounds[2],
                                bounds[3] + 8),
                        textColor, shadowColor);
                break;
            case 1: // box text with auto-scroll
                // A new textKey restarts scrolling at offset 0 and restarts the delay timer.
                if (lastTextKey != textKey) {
                    scrollOffset = 0;
                    lastTextKey = textKey;
                    lastTime = System.currentTimeMillis();
                }
                int textHeight = TextRenderer.drawWrapped(g, text, scrollOffset,
                        bounds[0] - cameraX,
                        bounds[1] - cameraY,
                        bounds[2], bounds[3],
                        anchor, textColor, shadowColor);
                // After the delay, the offset drops by one pixel per call, but only when the
                // wrapped text is taller than the box.
                if (System.currentTimeMillis() - lastTime >= scrollDelay && textHeight > bounds[3]) {
                    scrollOffset--;
                }
                // Once the whole text has scrolled past, the offset wraps to the box height so the
                // text re-enters from below: with a textHeight of 60 and a box height of 20, an
                // offset of -61 becomes 20. lastTime is not reset here, so scrolling resumes
                // without a new delay.
                if (-scrollOffset > textHeight) {
                    scrollOffset = bounds[3];
                }
                break;
            default: // simple text
                drawText(g, text, group, cell, anchor, textColor, shadowColor);
                break;
        }
    }

    /** Draw text with outline rendering */
    public static final void drawOutlinedText(Graphics g, String text, int group, int cell,
            int textColor, int shadowColor, int anchor) {
        if (text == null) {
            return;
        }
        // Unlike drawText, the position is the cell's top-left corner with no inset and no
        // centring.
        short[] bounds = getBounds(group, cell);
        if (shadowColor >= 0) {
            g.setColor(shadowColor);
            g.drawString(text, bounds[0] - cameraX + 1, bounds[1] - cameraY, anchor);
            g.drawString(text, bounds[0] - cameraX - 1, bounds[1] - cameraY, anchor);
            g.drawString(text, bounds[0] - cameraX, bounds[1] - cameraY + 1, anchor);
            g.drawString(text, bounds[0] - cameraX, bounds[1] - cameraY - 1, anchor);
        }
        g.setColor(textColor);
        g.drawString(text, bounds[0] - cameraX, bounds[1] - cameraY, anchor);
    }

    /** Update current state */
    public static final void setCurrentState(int state) {
        if (currentState != state) {
            currentState = state;
            System.currentTimeMillis();
        }
    }
}
