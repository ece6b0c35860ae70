/*
 * Starts a new game through CraftSlipTest.play, enters scene 1 at x 600, and checks that the chest
 * held by actor 7 stays shut while the bag is over full and opens once there is room. The bag is
 * filled by putting 11 items straight into HeroPlayer.bagItems under keys x0 to x10, without going
 * through addToBag.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The chest of scene 1 (Enemy, actor 7) with a full bag keeps its item. */
public class ChestSlipTest {

    @Test
    public void fullBagKeepsTheChestShut() {
        CraftSlipTest.play();
        WorldSlipTest.paused(new Runnable() {
            public void run() {
                // The scene switch runs inside WorldSlipTest.paused; the poll that follows answers
                // the entry message until free play in scene 1.
                GameWorld.enterScene(1, 600, 224, 1, false);
            }
        });
        assertTrue("scene 1 loaded", Phone.until(new Phone.Check() {
            public boolean ok() {
                if (GameWorld.messageShown) {
                    Phone.key(Phone.FIRE);      // the entry message
                }
                return GameWorld.state == 4 && GameWorld.sceneId == 1 && !GameWorld.messageShown;
            }
        }, 60000));
        Phone.sleep(500);
        // Eleven direct entries; removing x0 later leaves 10, and the chest then opens.
        for (int i = 0; i < 11; i++) {
            Item item = Item.create(1, 1);
            HeroPlayer.bagItems.put("x" + i, item);
        }
        GameWorld.hero.posX = 600 << 8;
        GameWorld.hero.setFacing(1);
        assertTrue(Phone.until(new Phone.Check() {
            public boolean ok() {
                // actorSlotOf[7] stays negative until actor 7 has a live slot.
                return GameWorld.actorSlotOf[7] >= 0;
            }
        }, 2000));
        Entity chest = GameWorld.actors[GameWorld.actorSlotOf[7]];
        for (int i = 0; i < 5 && GameWorld.messageShown; i++) {
            Phone.key(Phone.FIRE);              // a message takes the press, not the chest
        }
        Phone.key(Phone.FIRE);
        Phone.sleep(300);
        assertEquals("chest still shut", 0, chest.state);
        assertEquals(11, HeroPlayer.bagItems.size());
        HeroPlayer.bagItems.remove("x0");
        Phone.key(Phone.FIRE);
        Phone.sleep(300);
        assertEquals("room for it: the chest opens", 1, chest.state);
    }
}
