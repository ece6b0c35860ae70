/*
 * Starts a new game at the tutorial prompt. Left must leave the hero's x unchanged and tutorial
 * var 11 at 2, while up moves var 11 to 4.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TutorialTest {

    @Test
    public void aPromptTakesOnlyItsKey() {
        Phone.toMainMenu();
        Phone.newGame();
        Phone.toPrompt();
        int x = GameWorld.hero.posX;
        Phone.key(Phone.LEFT);
        assertEquals(2, GameState.vars[11]);
        assertEquals(x, GameWorld.hero.posX);
        Phone.key(Phone.UP);
        assertTrue(Phone.until(new Phone.Check() {
            public boolean ok() {
                return GameState.vars[11] == 4;
            }
        }, 3000));
    }
}
