/*
 * Starts the MIDlet on the emulated phone and follows it from the splash to the main menu. The
 * poll records whether state 0 was ever seen with the logo image loaded, because the splash may be
 * gone by the time state 21 arrives. Right soft answers the sound prompt, and the menu (state 2)
 * must have loaded UI sheet 3.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The phone starts game.CMIDlet: splash (logo_2), then the sound prompt (sndAsk), then the main menu. */
public class StartTest {

    @Test
    public void startGoesFromSplashThroughSoundPromptToMainMenu() {
        Phone.start();
        final boolean[] logo = new boolean[1];
        assertTrue("sound prompt", Phone.until(new Phone.Check() {
            public boolean ok() {
                logo[0] |= GameWorld.state == 0 && GameWorld.logoImage != null;
                return GameWorld.state == 21;
            }
        }, 15000));
        assertTrue("splash with logo_2 before the prompt", logo[0]);
        assertEquals(0, GameWorld.prevSceneState);
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue("main menu", Phone.waitState(2, 5000));
        assertNotNull("main-menu sheet 3 loaded", UiForm.sheets[3]);
    }
}
