package unnamed;

/**
 * Rectangle: four shorts {x, y, width, height}.
 */
public final class Rect {
    public short x, y, width, height;

    /**
     * Each value is narrowed to short and wraps if it lies outside -32768..32767.
     */
    public Rect(int x, int y, int width, int height) {
        this.x = (short) x;
        this.y = (short) y;
        this.width = (short) width;
        this.height = (short) height;
    }
}
