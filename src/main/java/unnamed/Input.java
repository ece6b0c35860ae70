package unnamed;

/**
 * Key state as bits: 1 up/'2', 2 down/'8', 4 left/'4', 8 right/'6', 16 '0', 32 '1', 64 '3',
 * 256 '7', 512 '9', 1024 '*', 4096 left soft, 8192 right soft, 16384 fire/'5'; 20480 = OK.
 * GameWorld keeps keyState (held bits) and reports each change through onKeyState; poll at the
 * start of every frame makes the presses since the last poll this frame's presses.
 */
public class Input {

    public static int keyState;

    // state last reported through onKeyState
    private static int reported;
    // presses since the last poll
    private static int pending;
    // this frame's presses
    private static int pressedBits;

    /** Key code to bit: phone keys, arrows and soft keys (negative), touch codes 1-7. */
    public static int mapKey(int code) {
        switch (code) {
            case 48: return 16;     // '0'
            case 49: return 32;     // '1'
            case 50: return 1;      // '2'
            case 51: return 64;     // '3'
            case 52: return 4;      // '4'
            case 53: return 16384;  // '5'
            case 54: return 8;      // '6'
            case 55: return 256;    // '7'
            case 56: return 2;      // '8'
            case 57: return 512;    // '9'
            case 42: return 1024;   // '*'
        }
        // Checked after the digit codes. Negative and positive codes 1 to 7 map alike, so 48 to 57
        // and 42 never reach here.
        switch (Math.abs(code)) {
            case 1: return 1;       // up
            case 2: return 2;       // down
            case 3: return 4;       // left
            case 4: return 8;       // right
            case 5: return 16384;   // fire
            case 6: return 4096;    // left soft
            case 7: return 8192;    // right soft
        }
        return 0;
    }

    public static synchronized void onKeyState(int state) {
        // Only bits newly set since the last report are added. A release does not clear pending,
        // so a press and release between two polls still counts once.
        pending |= state & ~reported;
        reported = state;
    }

    public static synchronized void poll() {
        // This frame's presses are replaced, not merged, so each press is seen in one frame only.
        pressedBits = pending;
        pending = 0;
    }

    /** Bits set straight into keyState (not yet reported) count as pressed at once. */
    public static boolean isPressed(int mask) {
        // keyState & ~reported covers keys set directly into keyState before any report. Clearing
        // both keyState and reported keeps this empty after clear.
        return ((pressedBits | (keyState & ~reported)) & mask) != 0;
    }

    public static boolean pressed() {
        return (pressedBits | (keyState & ~reported)) != 0;
    }

    public static boolean isHeld(int mask) {
        return (keyState & mask) != 0;
    }

    /**
     * Drops this frame's presses and held keys: a held key counts again only when pressed anew.
     * Presses not yet polled are kept, so a tap shorter than a frame still counts
     * (pointerReleased clears right after the touch's keyPressed).
     */
    public static synchronized void clear() {
        keyState = 0;
        // reported is reset with keyState so the two stay in step and no cleared bit counts as
        // pressed.
        reported = 0;
        pressedBits = 0;
    }
}
