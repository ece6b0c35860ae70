/*
 * The tests drive the running game through Phone: most pause it with hideNotify, change static
 * GameWorld, ObjectTypes or Camera state, resume, then press keys and poll state codes. Name order
 * is fixed because each test starts where the last left off: b waits for state 4 after a closes
 * its choice box, and d ends in state 2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** GameWorld's screens and the camera; state is set while the game is paused. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldSlipTest {

    /**
     * Reads a GameWorld field by name through Phone.field; field() unboxes a numeric result to
     * int.
     */
    static Object gw(String name) {
        return Phone.field(GameWorld.class, name);
    }

    static int field(String name) {
        return ((Number) gw(name)).intValue();
    }

    /** No exception logged by the emulator or caught by the game loop so far. */
    static void clean() {
        assertEquals(null, CraftSlipTest.thrown);
        assertEquals("", gw("errorMessage"));
    }

    /** Pauses the game (as losing the screen does), runs the change, resumes. */
    static void paused(Runnable change) {
        GameWorld.instance.hideNotify();
        Phone.sleep(300);
        change.run();
        GameWorld.resumeGame();
        Phone.sleep(300);
    }

    @Test
    public void a_pauseOverlayAndChoiceBoxOfOneAndOfFiveOptions() {
        CraftSlipTest.play();
        final String[] options = ObjectTypes.choiceOptions[0];
        paused(new Runnable() {
            public void run() {
                // A single option: one FIRE must close the box, so state has to leave 18.
                ObjectTypes.choiceOptions[0] = new String[]{"好"};
                GameWorld.choiceId = 0;
                GameWorld.changeScene(18);
            }
        });
        clean();
        Phone.until(new Phone.Check() {
            public boolean ok() {
                return CraftScreen.panelReady;
            }
        }, 2000);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.until(new Phone.Check() {
            public boolean ok() {
                return GameWorld.state != 18;
            }
        }, 2000));
        clean();
        paused(new Runnable() {
            public void run() {
                ObjectTypes.choiceOptions[0] = new String[]{"a", "b", "c", "d", "e"};
                GameWorld.changeScene(18);
            }
        });
        Phone.until(new Phone.Check() {
            public boolean ok() {
                return CraftScreen.panelReady;
            }
        }, 2000);
        // Four DOWN then four UP over five options. After every press the highlight must lie in
        // the three-row window starting at optionScroll, so reaching index 4 needs a scroll of at
        // least 2.
        for (int i = 0; i < 8; i++) {
            Phone.key(i < 4 ? Phone.DOWN : Phone.UP);
            assertTrue("highlight " + i + " in the window", GameWorld.choiceIndex >= field("optionScroll")
                    && GameWorld.choiceIndex < field("optionScroll") + 3);
        }
        ObjectTypes.choiceOptions[0] = options;
        Phone.key(Phone.FIRE);
    }

    @Test
    public void b_dialogWithoutPortrait() {
        Phone.waitState(4, 3000);
        paused(new Runnable() {
            public void run() {
                ObjectTypes.portraitAnim = -1;
            }
        });
        // The position is shifted left 8 bits, so 180 is stored as 46080.
        GameWorld.hero.posX = 180 << 8;     // beside the elder (actor 1, x 200)
        GameWorld.hero.setFacing(1);
        assertTrue(Phone.until(new Phone.Check() {
            public boolean ok() {
                return GameWorld.actorSlotOf[1] >= 0;
            }
        }, 5000));
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitState(15, 3000));
        clean();
        // At most six FIRE presses; the loop stops as soon as the state leaves 15.
        for (int i = 0; i < 6 && GameWorld.state == 15; i++) {
            Phone.key(Phone.FIRE);
        }
        assertTrue("the dialog ran to its choice", Phone.waitState(18, 3000));
    }

    @Test
    public void c_cameraClosesLastPixelsAndAnActorIdPastTheTableReadsTheFirstRecord() {
        paused(new Runnable() {
            public void run() {
                // cameraY starts at 10 and the target y is 180. Ten updates must bring it to
                // exactly 20, which is 160 above the target, not stop a pixel or two short.
                Camera.cameraY = 10;
                Camera.targetX = Camera.cameraX + 120;
                Camera.targetY = 20 + 160;
                for (int i = 0; i < 10; i++) {
                    Camera.updateCamera(true);
                }
                assertEquals(20, Camera.cameraY);

                // An id equal to actorOffsets.length is one past the last entry; the result must
                // equal actorData[0].
                assertEquals(ObjectTypes.actorData[0], GameWorld.getActorTypeId(ObjectTypes.actorOffsets.length));
            }
        });
        clean();
    }

    @Test
    public void d_pauseMenuReachesQuit() {
        paused(new Runnable() {
            public void run() {
                GameWorld.changeScene(7);
            }
        });
        Phone.until(new Phone.Check() {
            public boolean ok() {
                return MenuRenderer.windowReady;
            }
        }, 2000);
        // Three DOWN presses from entry 0 reach entry 3; FIRE there must lead to state 2.
        for (int i = 0; i < 3; i++) {
            Phone.key(Phone.DOWN);
        }
        assertEquals(3, GameWorld.menuSelection);
        Phone.key(Phone.FIRE);
        assertTrue("退出游戏", Phone.waitState(2, 3000));
        clean();
    }
}
