package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite sheet: frames cut from the images of its own image table (Animation of the same slot)
 * and animations made of frame steps. The statics load sheets from uires_1.bin / ab and select
 * the image table that draws use. File layout: see tools/gen_sprites.py.
 */
public class SpriteSheet {

    /** Image tables draws take their images from; set by apply. */
    private static Animation[] current;

    /** Scene tables of "ab": ids per scene and ids every scene keeps. */
    private static short[][] sceneLists;
    private static short[] commonList;

    /** Slot of this sheet; its images are current[id]. */
    public int id;
    /** Per frame: 8 shorts per part (image, sx, sy, w, h, dx, dy, transform). */
    public short[][] parts;
    /** Per frame: body box l,t,r,b, hit box l,t,r,b (px from the anchor, hit r<=l = none), motion vx,vy,ax,ay. */
    public short[][] boxes;
    /** Per frame: l,t,r,b of all parts, for anchored draws. */
    public short[][] bounds;
    /** Per animation: frame index, ticks and value of each step. */
    public short[][] stepFrames;
    public byte[][] stepTicks;
    public short[][] stepValues;

    // ================================================================
    // Loading
    // ================================================================

    /** Loads the sheets listed in ids (skipping those already loaded) into defs/imgs. */
    public static final void load(String file, int[] ids, SpriteSheet[] defs, Animation[] imgs) {
        if (ids == null) {
            return;
        }
        try {
            DataInputStream in = MathUtil.openStream(file);
            readSceneTables(in);
            // Each sheet record has a length prefix, so unwanted records can be stepped over.
            int count = in.readShort();
            for (int i = 0; i < count; i++) {
                int len = in.readInt();
                boolean wanted = false;
                // A duplicate id in ids counts the same as a single one.
                for (int k = 0; k < ids.length; k++) {
                    if (ids[k] == i) {
                        wanted = true;
                    }
                }
                // A zero length marks an empty slot. A slot that is already filled is skipped
                // rather than read again.
                if (wanted && len > 0 && i < defs.length && defs[i] == null) {
                    SpriteSheet s = new SpriteSheet();
                    s.id = i;
                    // read does not check len, so the body must be exactly len bytes long or every
                    // later record is misread.
                    imgs[i] = s.read(in);
                    defs[i] = s;
                } else {
                    skip(in, len);
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void skip(DataInputStream in, int n) throws IOException {
        while (n > 0) {
            // skipBytes may skip fewer bytes than asked, even 0. Reading one byte forces progress
            // and throws EOFException at the end, so the loop cannot spin.
            int k = in.skipBytes(n);
            if (k <= 0) {
                in.readByte();
                k = 1;
            }
            n -= k;
        }
    }

    /**
     * Both files begin with these tables. They are always read so the stream moves past them.
     */
    private static void readSceneTables(DataInputStream in) throws IOException {
        int n = in.readShort();
        short[][] lists = new short[n][];
        for (int i = 0; i < n; i++) {
            lists[i] = readShorts(in, in.readShort());
        }
        short[] common = readShorts(in, in.readShort());
        // A file with no scene lists leaves the tables read earlier in place.
        if (n > 0) {
            sceneLists = lists;
            commonList = common;
        }
    }

    private static short[] readShorts(DataInputStream in, int n) throws IOException {
        short[] a = new short[n];
        for (int i = 0; i < n; i++) {
            a[i] = in.readShort();
        }
        return a;
    }

    /** Reads one sheet body and returns its image table. */
    private Animation read(DataInputStream in) throws IOException {
        int n = in.readShort();
        Animation table = new Animation(n);
        for (int i = 0; i < n; i++) {
            table.images[i] = MathUtil.loadImage(in.readUTF());
        }
        n = in.readShort();
        parts = new short[n][];
        boxes = new short[n][];
        bounds = new short[n][];
        for (int f = 0; f < n; f++) {
            int pc = in.readShort();
            short[] p = new short[pc * 8];
            short[] b = new short[4];
            for (int k = 0; k < pc; k++) {
                // Image index and transform are one byte each and the other six fields are shorts,
                // so each part takes 14 bytes.
                p[k * 8] = in.readByte();
                for (int j = 1; j < 7; j++) {
                    p[k * 8 + j] = in.readShort();
                }
                p[k * 8 + 7] = in.readByte();
                // The frame bounds are the union of every part's dx,dy to dx+w,dy+h. Parts at dx
                // -10 w 20 and dx 5 w 30 give l -10, r 35.
                int l = p[k * 8 + 5];
                int t = p[k * 8 + 6];
                int r = l + p[k * 8 + 3];
                int bt = t + p[k * 8 + 4];
                // The first part seeds all four edges. A frame with no parts keeps 0,0,0,0.
                if (k == 0 || l < b[0]) {
                    b[0] = (short) l;
                }
                if (k == 0 || t < b[1]) {
                    b[1] = (short) t;
                }
                if (k == 0 || r > b[2]) {
                    b[2] = (short) r;
                }
                if (k == 0 || bt > b[3]) {
                    b[3] = (short) bt;
                }
            }
            parts[f] = p;
            bounds[f] = b;
            // 12 shorts per frame, laid out as the boxes field describes.
            boxes[f] = readShorts(in, 12);
        }
        n = in.readShort();
        stepFrames = new short[n][];
        stepTicks = new byte[n][];
        stepValues = new short[n][];
        for (int a = 0; a < n; a++) {
            int sc = in.readShort();
            stepFrames[a] = new short[sc];
            stepTicks[a] = new byte[sc];
            stepValues[a] = new short[sc];
            for (int s = 0; s < sc; s++) {
                stepFrames[a][s] = in.readShort();
                // Ticks are signed bytes, so at most 127.
                stepTicks[a][s] = in.readByte();
                stepValues[a][s] = in.readShort();
            }
        }
        return table;
    }

    /** Makes imgs the image table of later draws. */
    public static final void apply(Animation[] imgs) {
        current = imgs;
    }

    public static final Animation[] current() {
        return current;
    }

    public static final void release(int[] ids, SpriteSheet[] defs, Animation[] imgs) {
        if (ids == null) {
            return;
        }
        for (int i = 0; i < ids.length; i++) {
            int id = ids[i];
            // Ids outside defs are ignored.
            if (id < 0 || id >= defs.length) {
                continue;
            }
            if (defs[id] != null) {
                defs[id].release();
                defs[id] = null;
            }
            if (imgs[id] != null) {
                imgs[id].release();
                imgs[id] = null;
            }
        }
    }

    private static void loadSceneTables() {
        // Read only once. After a load of a file that carried scene tables, "ab" is not opened
        // here.
        if (sceneLists != null) {
            return;
        }
        try {
            DataInputStream in = MathUtil.openStream("ab");
            readSceneTables(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Sheets of "ab" a scene needs: the common ones plus its own (a scene not in the table: scene 0's, as its map). */
    public static final int[] getSceneResources(int scene) {
        loadSceneTables();
        // If the tables could not be read, no sheets are listed.
        if (sceneLists == null) {
            return new int[0];
        }
        short[] own = sceneLists[scene >= 0 && scene < sceneLists.length ? scene : 0];
        // An id in both lists appears twice; load treats that the same as once.
        int[] ids = new int[commonList.length + own.length];
        for (int i = 0; i < commonList.length; i++) {
            ids[i] = commonList[i];
        }
        for (int i = 0; i < own.length; i++) {
            ids[commonList.length + i] = own[i];
        }
        return ids;
    }

    /** Sheets to free when leaving a scene: its own ones that are not common. */
    public static final int[] getReleaseList(int oldScene) {
        loadSceneTables();
        if (sceneLists == null) {
            return new int[0];
        }
        short[] own = sceneLists[oldScene >= 0 && oldScene < sceneLists.length ? oldScene : 0];
        int n = 0;
        // Sized for the case where none of the ids are common, then trimmed to n.
        int[] ids = new int[own.length];
        for (int i = 0; i < own.length; i++) {
            boolean common = false;
            for (int k = 0; k < commonList.length; k++) {
                if (commonList[k] == own[i]) {
                    common = true;
                }
            }
            if (!common) {
                ids[n++] = own[i];
            }
        }
        int[] out = new int[n];
        System.arraycopy(ids, 0, out, 0, n);
        return out;
    }

    // ================================================================
    // Instance
    // ================================================================

    /** Number of frames (cut pictures) of the sheet. */
    public Object getFrameCount() {
        return new Integer(parts == null ? 0 : parts.length);
    }

    /**
     * Draws frame at x,y. anchor 0 puts the frame origin at x,y, otherwise the Graphics anchor
     * bits place the frame's bounds. flip bit 1 mirrors left/right, bit 2 up/down.
     */
    public void draw(Graphics g, int frame, int x, int y, int anchor, byte flip) {
        // A released sheet, or one whose image table is not in the applied table, draws nothing.
        if (parts == null || frame < 0 || frame >= parts.length || current == null
                || id >= current.length || current[id] == null) {
            return;
        }
        Animation table = current[id];
        boolean fx = (flip & 1) != 0;
        boolean fy = (flip & 2) != 0;
        short[] b = bounds[frame];
        // Flipping mirrors the bounds. With l -10 and r 30, flipping x gives l -30 and r 10, so
        // HCENTER moves x by +10.
        if (anchor != 0) {
            int l = fx ? -b[2] : b[0];
            int r = fx ? -b[0] : b[2];
            int t = fy ? -b[3] : b[1];
            int bt = fy ? -b[1] : b[3];
            if ((anchor & Graphics.RIGHT) != 0) {
                x -= r;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                // Integer division, so an odd width leans one pixel to the left.
                x -= (l + r) / 2;
            } else {
                x -= l;
            }
            if ((anchor & Graphics.BOTTOM) != 0) {
                y -= bt;
            } else if ((anchor & Graphics.VCENTER) != 0) {
                y -= (t + bt) / 2;
            } else {
                y -= t;
            }
        }
        // Each part narrows the clip to itself, so the caller's clip is saved and restored at the
        // end.
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        short[] p = parts[frame];
        for (int k = 0; k < p.length; k += 8) {
            if (p[k] < 0 || p[k] >= table.images.length || table.images[p[k]] == null) {
                continue;
            }
            int w = p[k + 3];
            int h = p[k + 4];
            // A mirrored part keeps its width on the other side: dx 4, w 10 flipped spans -14..-4.
            int dx = fx ? -(p[k + 5] + w) : p[k + 5];
            int dy = fy ? -(p[k + 6] + h) : p[k + 6];
            // transform bit 2 = mirror, bit 1 = mirror+rot180 (up/down); flips compose by xor
            int tr = p[k + 7] ^ (fx ? 2 : 0) ^ (fy ? 1 : 0);
            g.setClip(x + dx, y + dy, w, h);
            // 20 is TOP | LEFT, matching the clip rectangle set just above.
            g.drawRegion(table.images[p[k]], p[k + 1], p[k + 2], w, h, tr, x + dx, y + dy, 20);
        }
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Frees only the frame and animation data. The image table is freed through the Animation it
     * belongs to.
     */
    public void release() {
        parts = null;
        boxes = null;
        bounds = null;
        stepFrames = null;
        stepTicks = null;
        stepValues = null;
    }
}
