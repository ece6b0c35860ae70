/*
 * Plays a new game into scene 0's script and follows it through the game's state numbers: 19 while
 * the letterbox bars and camera are sampled, then 17 and 15 for the pan and the hero's dialog,
 * ending in state 4. The two tests run in name order, and the second picks up where the first
 * stops. maxBar and maxCamera keep the largest values seen while polling.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** 新游戏, then scene 0's intro script: a cutscene under the letterbox, the hero's line, a camera pan. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IntroTest {

    static int maxBar, maxCamera;

    /** Height of the cutscene's letterbox bars. */
    static int bar() {
        // barHeight is private, so it is read by reflection and unboxed from its Integer.
        return ((Integer) Phone.field(MenuRenderer.class, "barHeight")).intValue();
    }

    @Test
    public void a_cutsceneMovesTheElderAndTheCameraUnderTheLetterbox() {
        Phone.toMainMenu();
        Phone.newGame();
        assertTrue(Phone.waitState(19, 10000));
        assertTrue(Phone.until(new Phone.Check() {
            public boolean ok() {
                maxBar = Math.max(maxBar, bar());
                maxCamera = Math.max(maxCamera, Camera.cameraX);
                return GameWorld.state != 19;
            }
        }, 10000));
        assertEquals("bars slid in", 32, maxBar);
        assertTrue("camera follows the director east: " + maxCamera, maxCamera > 40);
        // The elder is found through actorSlotOf[1]. Its posX is fixed point, so 180 << 8 is 180
        // px.
        Entity elder = GameWorld.actors[GameWorld.actorSlotOf[1]];
        assertEquals("walked 20 px west", 180 << 8, elder.posX);
        assertEquals(-1, elder.facing);
        assertTrue("bars slide out", Phone.until(new Phone.Check() {
            public boolean ok() {
                return bar() == 0;
            }
        }, 2000));
    }

    @Test
    public void b_cameraPansEastThenTheHeroSpeaks() {
        final int[] x = {-1};
        assertTrue(Phone.until(new Phone.Check() {
            public boolean ok() {
                // Only the first poll in state 17 records cameraX, so the pan is measured from
                // that point to the camera's place when state 15 arrives.
                if (GameWorld.state == 17 && x[0] < 0) {
                    x[0] = Camera.cameraX;
                }
                return GameWorld.state == 15;
            }
        }, 8000));
        assertTrue("camera panned east " + x[0] + " -> " + Camera.cameraX, x[0] >= 0 && x[0] < 200 && Camera.cameraX >= 490);
        assertSame(GameWorld.hero, GameWorld.dialogTarget);
        for (int i = 0; i < 4 && GameWorld.state == 15; i++) {
            Phone.key(Phone.FIRE);          // its pages
        }
        assertTrue(Phone.waitState(4, 3000));
    }
}
