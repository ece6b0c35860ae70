package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Main menu: fengmian behind, and UI sheet 3 playing the selected item's animation on its row. */
public class MainMenuArtTest {

    static final int BACKGROUND = 0x182838, SELECTED = 0x3070E0;

    /** Row k of the menu animation (item k's box is centred at y 120 + 20k) shows colour within ms. */
    static boolean row(int k, int colour, long ms) {
        return Phone.shows(120, 120 + 20 * k, colour, ms);
    }

    @Test
    public void menuShowsBackgroundAndTheSelectedItemsAnimation() {
        Phone.toMainMenu();
        assertTrue("background", Phone.shows(10, 10, BACKGROUND, 1000));
        assertTrue(row(0, SELECTED, 1000));
        assertFalse(row(1, SELECTED, 500));
        Phone.key(Phone.DOWN);
        assertEquals(1, UiForm.iconSprite.animId);
        assertTrue(row(1, SELECTED, 1000));
        assertFalse(row(0, SELECTED, 500));
        final boolean[] steps = new boolean[2];
        assertTrue("the item's animation plays both steps", Phone.until(new Phone.Check() {
            public boolean ok() {
                steps[UiForm.iconSprite.frame] = true;
                return steps[0] && steps[1];
            }
        }, 2000));
    }
}
