/*
 * Reads the binary resource "f", opened through MathUtil.openStream, as five sections of
 * short-based tables in a fixed order: positions, animation frames, hit boxes, steps and timings.
 * Each section starts with a short group count, and each group starts with a short entry count
 * followed by fixed-width records. All the readers share one stream position, so they must run in
 * exactly the order loadAll calls them. Any read or size error is caught in loadAll, printed, and
 * stops the sections that follow.
 */
package unnamed;

import java.io.DataInputStream;

public final class FormLoader {

    public static final void loadAll() {
        try {
            DataInputStream in = MathUtil.openStream("f");
            readPositions(in);
            readAnimationFrames(in);
            readHitBoxes(in);
            readSteps(in);
            readTimings(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each entry is three shorts, so a group with an entry count of 2 takes 2 + 2 * 6 = 14 bytes
     * including its count.
     */
    private static short[][][] readPositions(DataInputStream in) throws Exception {
        short count = in.readShort();
        // readShort is signed, so a stored count above 32767 arrives negative and this allocation
        // throws, which ends the whole load.
        short[][][] positions = new short[count][][];
        for (int i = 0; i < count; i++) {
            int subCount = in.readShort();
            short[][] entries = new short[subCount][];
            for (int j = 0; j < subCount; j++) {
                short[] vals = new short[3];
                vals[0] = in.readShort();
                vals[1] = in.readShort();
                vals[2] = in.readShort();
                entries[j] = vals;
            }
            positions[i] = entries;
        }
        return positions;
    }

    /**
     * Each entry is fourteen shorts read in file order; only element 4 is changed after it is
     * read.
     */
    private static short[][][] readAnimationFrames(DataInputStream in) throws Exception {
        short count = in.readShort();
        short[][][] frames = new short[count][][];
        for (int i = 0; i < count; i++) {
            int subCount = in.readShort();
            short[][] entries = new short[subCount][];
            for (int j = 0; j < subCount; j++) {
                short[] vals = new short[14];
                vals[0] = in.readShort();
                vals[1] = in.readShort();
                vals[2] = in.readShort();
                vals[3] = in.readShort();
                vals[4] = in.readShort();
                // Negative values are shifted up by 360 before scaling, so -90 is treated as 270.
                if (vals[4] < 0) {
                    vals[4] += 360;
                }
                // Integer scaling maps 0..359 onto 256 down to 1: 90 gives 256 - 23040/360 = 192,
                // 270 gives 64, 359 gives 1, and 0 gives 256.
                vals[4] = (short) (256 - vals[4] * 256 / 360);
                vals[5] = in.readShort();
                vals[6] = in.readShort();
                vals[7] = in.readShort();
                vals[8] = in.readShort();
                vals[9] = in.readShort();
                vals[10] = in.readShort();
                vals[11] = in.readShort();
                vals[12] = in.readShort();
                vals[13] = in.readShort();
                entries[j] = vals;
            }
            frames[i] = entries;
        }
        return frames;
    }

    /**
     * Same group layout as the other readers, with five shorts per entry.
     */
    private static short[][][] readHitBoxes(DataInputStream in) throws Exception {
        short count = in.readShort();
        short[][][] hitboxes = new short[count][][];
        for (int i = 0; i < count; i++) {
            int subCount = in.readShort();
            short[][] entries = new short[subCount][];
            for (int j = 0; j < subCount; j++) {
                short[] vals = new short[5];
                vals[0] = in.readShort();
                vals[1] = in.readShort();
                vals[2] = in.readShort();
                vals[3] = in.readShort();
                vals[4] = in.readShort();
                entries[j] = vals;
            }
            hitboxes[i] = entries;
        }
        return hitboxes;
    }

    private static short[][] readSteps(DataInputStream in) throws Exception {
        short count = in.readShort();
        short[][] steps = new short[count][];
        for (int i = 0; i < count; i++) {
            // The stored count is doubled, so a stored 3 reads 6 bytes. Each byte is sign-extended
            // into a short, so a byte above 127 becomes negative.
            int subCount = in.readShort() << 1;
            short[] entries = new short[subCount];
            for (int j = 0; j < subCount; j++) {
                entries[j] = in.readByte();
            }
            steps[i] = entries;
        }
        return steps;
    }

    /**
     * Three shorts per entry, the same record shape as readPositions.
     */
    private static short[][][] readTimings(DataInputStream in) throws Exception {
        short count = in.readShort();
        short[][][] timings = new short[count][][];
        for (int i = 0; i < count; i++) {
            int subCount = in.readShort();
            short[][] entries = new short[subCount][];
            for (int j = 0; j < subCount; j++) {
                System.out.println("");
                short[] vals = new short[3];
                vals[0] = in.readShort();
                vals[1] = in.readShort();
                vals[2] = in.readShort();
                entries[j] = vals;
            }
            timings[i] = entries;
        }
        return timings;
    }
}
