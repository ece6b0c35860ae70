package unnamed;

import java.io.DataInputStream;

/**
 * Tile map of the current scene: a front (far, parallax) layer drawn through MapRenderer's
 * buffer, a back (near) layer drawn over it, and the collision codes. File layout: see
 * tools/gen_sprites.py.
 */
public class TileMap {

    private static TileMap instance;

    public static int cols;
    public static int rows;
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    /** Tile sheets; the map's sheet bytes index ObjectTypes.animations (loaded from "ab"). */
    public static SpriteSheet[] sprites;
    public static Object cache;

    public int pixelWidth;
    public int pixelHeight;
    public int layerCount = 3;
    /** Tile ids per cell (-1 empty) of the front and back layers. */
    public byte[] frontTiles;
    public byte[] backTiles;
    /** Collision code per cell: 0 free, >=10 solid, 17 drop-through, 2 special. */
    public byte[] collision;
    /** Front tile id -> {type, flip}; type -> {sheet, frame}. */
    public byte[] tileInfo;
    public byte[] tileSprites;
    /** Back tile id -> {type, flip}; type -> {sheet, frame}. */
    public byte[] spriteInfo;
    public byte[] spriteIds;

    public static TileMap getInstance() {
        if (instance == null) {
            instance = new TileMap();
        }
        return instance;
    }

    /** Loads the map of scene from file; a scene without its own map gets the first one. */
    public void load(int scene, String file) {
        try {
            DataInputStream in = MathUtil.openStream(file);
            int count = in.readShort();
            int[] ids = new int[count];
            int[] lens = new int[count];
            // If no record matches the scene, pick stays 0, the first map. If the scene appears
            // twice, the last match wins.
            int pick = 0;
            for (int i = 0; i < count; i++) {
                ids[i] = in.readShort();
                lens[i] = in.readInt();
                if (ids[i] == scene) {
                    pick = i;
                }
            }
            // Map bodies follow the header back to back, so the bodies before pick are stepped
            // over by their lengths.
            for (int i = 0; i < pick; i++) {
                int len = lens[i];
                while (len > 0) {
                    len -= in.skipBytes(len);
                }
            }
            read(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Set even when reading failed, so the tile sheets always follow ObjectTypes.animations.
        sprites = ObjectTypes.animations;
    }

    private void read(DataInputStream in) throws java.io.IOException {
        cols = in.readShort();
        rows = in.readShort();
        // 16 px tiles: 30 columns make a 480 px wide map.
        pixelWidth = cols * tileWidth;
        pixelHeight = rows * tileHeight;
        // Three row-major layers of cols * rows bytes each, in this fixed order.
        frontTiles = readBytes(in, cols * rows);
        backTiles = readBytes(in, cols * rows);
        collision = readBytes(in, cols * rows);
        // Each lookup table has a short length prefix.
        tileInfo = readBytes(in, in.readShort());
        tileSprites = readBytes(in, in.readShort());
        spriteInfo = readBytes(in, in.readShort());
        spriteIds = readBytes(in, in.readShort());
    }

    private static byte[] readBytes(DataInputStream in, int n) throws java.io.IOException {
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    /**
     * With all false, the tile sheets and cache stay for the next map.
     */
    public void release(boolean all) {
        frontTiles = null;
        backTiles = null;
        collision = null;
        tileInfo = null;
        tileSprites = null;
        spriteInfo = null;
        spriteIds = null;
        if (all) {
            sprites = null;
            cache = null;
        }
    }

    /** Collision code at a cell; outside the map the sides and bottom are solid. */
    public int getTile(int col, int row) {
        // The left and right edges act as walls and the bottom as floor, so bodies cannot leave
        // the map there.
        if (col < 0 || col >= cols || row >= rows) {
            return 10;
        }
        // Above the map is open so jumps can rise past the top. Before a map is loaded, every cell
        // is free.
        if (row < 0 || collision == null) {
            return 0;
        }
        // Row-major: column 3, row 2 of a 40-column map is cell 83.
        return collision[row * cols + col];
    }
}
