/*
 * Drives the running game in free play to check that stamina grows back over time and key 9 draws
 * a burst, which landing animation follows a short jump or a long fall, that fire starts a skill
 * attack only while the weapon is equipped, and that a door taken mid-jump leaves no walk behind.
 * The tests run in name order and share the running game: the first starts play and stores the
 * hero in the one-slot array that the helpers and the later tests read.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The hero in free play: stamina, landing, fire with no weapon, and a door taken mid-jump. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HeroSlipTest {

    /**
     * One slot holding the game's hero, filled by the first test, so the anonymous checks can
     * reach it through a final array.
     */
    static final HeroPlayer[] hero = new HeroPlayer[1];

    /** The hero's landing action after it leaves the ground from posY - up px. */
    static int landing(int up) {
        // Positions are fixed point, so up << 8 lifts the hero by up pixels (150 becomes 38400).
        // With up 0 nothing is lifted, and an UP press is sent instead.
        hero[0].posY -= up << 8;
        if (up == 0) {
            Phone.key(Phone.UP);
        }
        // Holds the action seen on the first poll that finds the hero in state 10. It stays -1 if
        // that state never shows, and the wait ends as soon as a value is stored.
        final int[] seen = {-1};
        Phone.until(new Phone.Check() {
            public boolean ok() {
                if (hero[0].state == 10) {
                    seen[0] = hero[0].action;
                }
                return seen[0] >= 0;
            }
        }, 5000);
        // The waits for game state 4 and hero state 0 let the next call or test start from a
        // settled hero. Their results are ignored; only seen[0] is returned.
        Phone.waitState(4, 1000);
        Phone.until(new Phone.Check() {
            public boolean ok() {
                return hero[0].state == 0;
            }
        }, 3000);
        return seen[0];
    }

    @Test
    public void a_staminaRegrowsOncePerSecondAndBurstShows() {
        CraftSlipTest.play();
        hero[0] = GameWorld.hero;
        // With stats[2] at zero, 1.5 s should add one to three points. The range allows for frame
        // timing around one point per second.
        hero[0].stats[2] = 0;
        Phone.sleep(1500);
        assertTrue("stamina " + hero[0].stats[2], hero[0].stats[2] >= 1 && hero[0].stats[2] <= 3);
        // With stats[2] full at 100, holding '9' must set fxActive, and the value must have
        // dropped once the key is let go.
        hero[0].stats[2] = 100;
        GameWorld.instance.keyPressed('9');
        assertTrue("burst drawn", Phone.until(new Phone.Check() {
            public boolean ok() {
                return hero[0].fxActive;
            }
        }, 1000));
        GameWorld.instance.keyReleased('9');
        assertTrue(hero[0].stats[2] < 100);
    }

    @Test
    public void b_landingIsHeavyOnlyAfterALongFall() {
        Phone.sleep(1500);
        // A jump from the spot must give animIds[10][0], and a fall from 150 px higher must give
        // animIds[10][1].
        assertEquals(ActionTable.animIds[10][0], landing(0));
        assertEquals(ActionTable.animIds[10][1], landing(150));
    }

    /** True when one fire press starts one of the skill attacks (HeroPlayer.skillActions). */
    static boolean fireAttacks() {
        GameWorld.instance.keyPressed(Phone.FIRE);
        boolean seen = Phone.until(new Phone.Check() {
            public boolean ok() {
                // One range check covers skillActions[0][0] to skillActions[2][2], so it takes
                // these ids as a single ascending run. The 1 s sleep after the release lets an
                // attack end before the next call.
                return hero[0].action >= HeroPlayer.skillActions[0][0] && hero[0].action <= HeroPlayer.skillActions[2][2];
            }
        }, 600);
        GameWorld.instance.keyReleased(Phone.FIRE);
        Phone.sleep(1000);
        return seen;
    }

    @Test
    public void c_fireWithoutWeaponStartsNoAttack() {
        assertTrue("with the weapon", fireAttacks());
        // The item id held in stats[20] is what gets unequipped. After that, fire must start none
        // of the skill actions.
        hero[0].unequipItem(hero[0].stats[20]);
        assertFalse("without one", fireAttacks());
        assertTrue("stands again", Phone.until(new Phone.Check() {
            public boolean ok() {
                return hero[0].state == 0;
            }
        }, 2000));
        WorldSlipTest.clean();
    }

    @Test
    public void d_aWalkAfterADoorTakenMidJumpEndsStanding() {
        hero[0].posX = 870 << 8;
        assertTrue("door in view", Phone.until(new Phone.Check() {
            public boolean ok() {
                return Camera.cameraX > 700;
            }
        }, 5000));
        Phone.key('3');
        assertTrue("scene 1", Phone.until(new Phone.Check() {
            public boolean ok() {
                return GameWorld.sceneId == 1 && GameWorld.messageShown;
            }
        }, 15000));
        // FIRE answers scene 1's message. ActorsTest.landed then works on this hero, which is set
        // as ActorsTest.h first.
        Phone.key(Phone.FIRE);
        ActorsTest.h = hero[0];
        assertTrue(ActorsTest.landed());
        ActorsTest.hold(Phone.RIGHT, 300);
        Phone.sleep(500);
        // After RIGHT was held for 300 ms and the game settled for 500 ms, posX must not change
        // over another 500 ms.
        int x = hero[0].posX;
        Phone.sleep(500);
        assertEquals("no key held, no walk", x, hero[0].posX);
    }
}
