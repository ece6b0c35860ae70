/*
 * Checks Input without the emulator running: key and touch codes mapped to bits, and how presses
 * and releases read across frames. press and release edit keyState and hand the new value to
 * onKeyState, as key events do. Each poll stands for one frame of the game loop.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Input's rules without the game running: key codes to bits, and presses as the loop polls them each frame. */
public class InputRulesTest {

    static void press(int bit) {
        Input.keyState |= bit;
        Input.onKeyState(Input.keyState);
    }

    static void release(int bit) {
        Input.keyState &= ~bit;
        Input.onKeyState(Input.keyState);
    }

    @Test
    public void touchCodesDigitsAndSoftKeysMapLikeThePhonesKeys() {
        // These are the bits for keys -1 to -7, the same as for touch codes 1 to 7. The digits
        // '2', '8', '4', '6' and '5' map to the first five.
        int[] bits = {1, 2, 4, 8, 16384, 4096, 8192};
        for (int k = 1; k <= 7; k++) {
            assertEquals("key " + -k, bits[k - 1], Input.mapKey(-k));
            assertEquals("touch code " + k, bits[k - 1], Input.mapKey(k));
        }
        char[] digits = {'2', '8', '4', '6', '5'};
        for (int i = 0; i < digits.length; i++) {
            assertEquals("digit " + digits[i], bits[i], Input.mapKey(digits[i]));
        }
        // '#' and -8 both map to no bit.
        assertEquals(0, Input.mapKey('#'));
        assertEquals(0, Input.mapKey(-8));
    }

    @Test
    public void aPressCountsOnceEvenWhenReleasedOrClearedBeforeThePoll() {
        // A press released before any poll must still read as pressed at the next poll, and at
        // that one only.
        press(8);
        release(8);
        Input.poll();
        assertTrue("press and release within one frame", Input.isPressed(8));
        Input.poll();
        assertFalse("only in that frame", Input.isPressed(8));
        press(4);
        Input.poll();
        Input.poll();
        assertFalse("a held key is no new press", Input.isPressed(4));
        assertTrue(Input.isHeld(4));
        // After a press, clear and then a poll, bit 8192 still reads as a press, but bit 4, held
        // since earlier, is no longer held.
        press(8192);
        Input.clear();
        Input.poll();
        assertTrue("a tap: keyPressed then pointerReleased's clear, then the poll", Input.isPressed(8192));
        assertFalse(Input.isHeld(4));
        Input.keyState |= 16384;
        assertTrue("bits put straight into keyState count at once", Input.isPressed(16384));
    }
}
