/*
 * Opens the main menu, moves to the second item and checks that the icon sprite switches to
 * animation 1 and shows both its frames, 0 and 1, within 2 s.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Main menu: UI sheet 3 playing the selected item's animation. */
public class MainMenuArtTest {

    @Test
    public void menuPlaysTheSelectedItemsAnimation() {
        Phone.toMainMenu();
        Phone.key(Phone.DOWN);
        assertEquals(1, UiForm.iconSprite.animId);
        final boolean[] steps = new boolean[2];
        assertTrue("the item's animation plays both steps", Phone.until(new Phone.Check() {
            public boolean ok() {
                steps[UiForm.iconSprite.frame] = true;
                return steps[0] && steps[1];
            }
        }, 2000));
    }
}
