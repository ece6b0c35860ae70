package unnamed;

import java.io.DataInputStream;

/**
 * Actor types, dialog choices and text styles (global), and the current scene's actor table,
 * cutscenes and scene flags. Data files are written by tools/gen_tables.py.
 */
public class ObjectTypes {

    private static ObjectTypes instance;

    // Global: file "ot".
    public static int animationCount;
    public static SpriteSheet[] animations;
    public static Animation[] images;
    // Animation set of the item icons.
    public static short itemIconAnim;
    // Animation set of the dialog portraits, -1 none.
    public static short portraitAnim;

    // Per type id (record word 0), file "ty": class id for GameWorld.allocateActor and class
    // flags (bit 0 damageable, 8 re-init guard, 32 push target). The sprite of type t is
    // animations[t].
    public static short[] typeIds;
    public static int[] typeFlags;

    // File "tx": choice dialogs and text styles {colour index, font id}.
    public static String[] choiceTexts;
    public static short[][] choiceSigns;
    public static String[][] choiceOptions;
    public static int[] choiceResults;
    public static short[][] textStyles;

    // Scene: file "a" + scene id.
    public static int flags;
    public static int actorCount;
    public static short[] actorData;
    public static short[] actorOffsets;
    public static int cutsceneCount;
    public static short[] cutsceneLengths;
    public static short[] cutsceneSizes;
    public static short[][] cutsceneActors;
    public static byte[][][] cutsceneData;

    public static ObjectTypes getInstance() {
        if (instance == null) {
            instance = new ObjectTypes();
        }
        return instance;
    }

    public void init() {
        try {
            DataInputStream in = MathUtil.openStream("ot");
            // If the read fails the exception is only printed, and animationCount keeps its value
            // (0 before any load), so the arrays below may be empty.
            animationCount = in.readShort();
            itemIconAnim = in.readShort();
            portraitAnim = in.readShort();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only the slots are made here; the entries stay null.
        animations = new SpriteSheet[animationCount];
        images = new Animation[animationCount];
    }

    public void loadTypes() {
        try {
            DataInputStream in = MathUtil.openStream("ty");
            // A count, then per type a short class id and an int of flags.
            int n = in.readShort();
            typeIds = new short[n];
            typeFlags = new int[n];
            for (int i = 0; i < n; i++) {
                typeIds[i] = in.readShort();
                typeFlags[i] = in.readInt();
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadTexts() {
        try {
            DataInputStream in = MathUtil.openStream("tx");
            int n = in.readShort();
            textStyles = new short[n][2];
            for (int i = 0; i < n; i++) {
                textStyles[i][0] = in.readShort();
                textStyles[i][1] = in.readShort();
            }
            n = in.readShort();
            choiceTexts = new String[n];
            choiceSigns = new short[n][];
            choiceOptions = new String[n][];
            choiceResults = new int[n];
            for (int i = 0; i < n; i++) {
                choiceTexts[i] = in.readUTF();
                choiceSigns[i] = readShorts(in);
                choiceOptions[i] = new String[in.readShort()];
                for (int k = 0; k < choiceOptions[i].length; k++) {
                    choiceOptions[i][k] = in.readUTF();
                }
                // Every choice starts at -1, with no option taken.
                choiceResults[i] = -1;
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Actor records (layout in tools/gen_tables.py), cutscenes and the scene flags.
     */
    public void loadScene(int sceneId) {
        try {
            DataInputStream in = MathUtil.openStream("a" + sceneId);
            flags = in.readInt();
            actorCount = in.readShort();
            actorOffsets = new short[actorCount];
            // The data block comes before the per-actor sizes. Offsets are running sums: sizes 5,
            // 3, 4 give offsets 0, 5, 8.
            actorData = readShorts(in);
            for (int i = 0, off = 0; i < actorCount; i++) {
                actorOffsets[i] = (short) off;
                off += in.readShort();
            }
            // GameWorld's per-actor tables are sized here and dropped with the table in unloadScene.
            GameWorld.actorSlotOf = new short[actorCount];
            GameWorld.sectorStamp = new long[actorCount];
            cutsceneCount = in.readShort();
            cutsceneLengths = new short[cutsceneCount];
            cutsceneSizes = new short[cutsceneCount];
            cutsceneActors = new short[cutsceneCount][];
            cutsceneData = new byte[cutsceneCount][][];
            for (int c = 0; c < cutsceneCount; c++) {
                cutsceneLengths[c] = in.readShort();
                cutsceneSizes[c] = in.readShort();
                // Each cutscene track holds an actor short, then a short byte count and that many
                // bytes.
                cutsceneActors[c] = new short[cutsceneSizes[c]];
                cutsceneData[c] = new byte[cutsceneSizes[c]][];
                for (int m = 0; m < cutsceneSizes[c]; m++) {
                    cutsceneActors[c][m] = in.readShort();
                    cutsceneData[c][m] = new byte[in.readShort()];
                    in.readFully(cutsceneData[c][m]);
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // short n, then n shorts.
    static short[] readShorts(DataInputStream in) throws java.io.IOException {
        // The count is a signed short, so a table holds at most 32767 entries.
        short[] a = new short[in.readShort()];
        for (int i = 0; i < a.length; i++) {
            a[i] = in.readShort();
        }
        return a;
    }
}
