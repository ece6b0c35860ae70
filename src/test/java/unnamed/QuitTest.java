package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Main menu 退出 (up from 新游戏), then the prompt's 确定 (left soft) ends the game loop and the MIDlet. */
public class QuitTest {

    /**
     * The MIDlet's context is checked before 确定, so its later removal shows that the prompt ended
     * the MIDlet.
     */
    @Test
    public void quitPromptsOkEndsTheMidlet() {
        Phone.toMainMenu();
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        assertTrue("quit prompt", Phone.waitState(8, 2000));
        assertNotNull(org.microemu.MIDletBridge.getMIDletContext(game.CMIDlet.instance));
        Phone.key(Phone.LEFT_SOFT);
        // The loop flag is read at once after the key; the context's removal is polled for up to 3
        // seconds.
        assertFalse(GameWorld.gameRunning);
        assertTrue("MIDlet destroyed", Phone.until(new Phone.Check() {
            public boolean ok() {
                return org.microemu.MIDletBridge.getMIDletContext(game.CMIDlet.instance) == null;
            }
        }, 3000));
    }
}
