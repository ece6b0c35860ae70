package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The east door to scene 1 and back, its timed challenge, and the end of the story. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest {

    /** The hero steps into the door box at x px; true when the other scene has loaded. */
    static boolean door(int x, final int scene) {
        // Positions are fixed point with 8 fraction bits, so 930 px is 930 << 8 = 238080.
        GameWorld.hero.posX = x << 8;
        // State 3 is the load and must be seen first. Without it, the check could pass on the old
        // scene before the door is taken. The second wait then needs both the new scene id and the
        // load to be over.
        return Phone.waitState(3, 5000) && Phone.until(new Phone.Check() {
            public boolean ok() {
                return GameWorld.sceneId == scene && GameWorld.state != 3;
            }
        }, 10000);
    }

    static boolean message() {
        return Phone.until(new Phone.Check() {
            public boolean ok() {
                return GameWorld.messageShown;
            }
        }, 3000);
    }

    @Test
    public void a_doorEntersTheFieldWhereAChallengeStartsAndLeadsBack() {
        Phone.toMainMenu();
        Phone.toFreePlay();
        assertTrue(door(930, 1));
        assertTrue("challenge message", message());
        Phone.key(Phone.FIRE);
        assertTrue(Phone.until(new Phone.Check() {
            public boolean ok() {
                return GameWorld.timerActive;
            }
        }, 2000));
        // The limit is read, then read again 500 ms later; it must have dropped and started at no
        // more than 120000.
        int t = GameWorld.timeLimit;
        Phone.sleep(500);
        assertTrue("counts down", GameWorld.timeLimit < t && t <= 120000);
        assertTrue(door(24, 0));
        // Coming back through the west door puts the hero at 880 px (225280 in fixed point), left
        // of the east door at 930, so it is not taken again.
        assertEquals(880 << 8, GameWorld.hero.posX);
        assertFalse("the challenge ends with its scene", GameWorld.timerActive);
    }

    @Test
    public void b_challengeExpiryLeadsToTheDeathScreen() {
        // This test goes on from a's free play in scene 0; the NAME_ASCENDING order keeps a first.
        GameState.vars[21] = 0;             // the challenge again
        assertTrue(door(930, 1));
        assertTrue(message());
        Phone.key(Phone.FIRE);
        // A limit of 300 runs out within a frame or two, so state 23 follows without waiting out
        // the real time.
        GameWorld.timeLimit = 300;
        assertTrue(Phone.waitState(23, 3000));
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitState(2, 5000));
    }

    @Test
    public void c_endOfTheStoryShowsTheEndingThenTheMainMenu() {
        GameState.vars[1] = 1;              // a kill of the last game (counters are vars)
        Phone.toFreePlay();
        assertEquals("a new game clears the kill counters", 0, GameState.vars[1]);
        QuestTable.all[0].status = 100;     // the elder's quest handed in (VillageTest plays it)
        assertTrue(door(930, 1));
        assertTrue(message());
        Phone.key(Phone.FIRE);
        // Walking to 740 px in scene 1 starts the ending dialog (state 15) once quest 0 has status
        // 100.
        GameWorld.hero.posX = 740 << 8;
        assertTrue(Phone.waitState(15, 3000));
        // At most four pages; the loop stops as soon as the dialog is over.
        for (int i = 0; i < 4 && GameWorld.state == 15; i++) {
            Phone.key(Phone.FIRE);
        }
        assertTrue(Phone.waitState(6, 3000));
        // No key is pressed here: the ending must return to the menu within 30 s on its own.
        assertTrue("back to the main menu by itself", Phone.waitState(2, 30000));
    }
}
