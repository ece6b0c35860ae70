/*
 * Plays scene 0 by keys, one game carried across tests run in name order, so each test starts
 * where the previous one stopped. The helpers move the hero by writing its fixed-point x and poll
 * GameWorld.state for the dialog (15), choice panel (18), quest list (14), free play (4) and
 * screen 20. The elder leads through choice, quest, kill, reward and pet. The merchant's choice
 * opens the shop in modes 0 and 2.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Scene 0 from 新游戏, as a player meets it: the elder (dialog, choice, quest, pet) and the merchant (shop). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class VillageTest {

    /**
     * Actor ids, used as indexes into actorOffsets and actorSlotOf.
     */
    static final int ELDER = 1, MERCHANT = 3, MONSTER = 4;

    /** The hero steps beside actor id and presses fire; true when its script opened a dialog. */
    static boolean talkTo(int id) {
        Entity npc = near(id);
        // Puts the hero 20 pixels left of the actor (8 fraction bits), and the 200 ms pause lets
        // the game loop see the new x before fire.
        GameWorld.hero.posX = npc.posX - (20 << 8);
        Phone.sleep(200);
        Phone.key(Phone.FIRE);
        return Phone.waitState(15, 3000);
    }

    /** The hero steps to actor id's table place; its entity once it is active. */
    static Entity near(final int id) {
        // The actor's table entry holds its x in pixels at offset 8. The hero is placed 30 pixels
        // left of it, and the poll waits until actorSlotOf gives a slot at or above 0.
        GameWorld.hero.posX = (ObjectTypes.actorData[ObjectTypes.actorOffsets[id] + 8] - 30) << 8;
        Phone.until(new Phone.Check() {
            public boolean ok() {
                return GameWorld.actorSlotOf[id] >= 0;
            }
        }, 3000);
        return GameWorld.actors[GameWorld.actorSlotOf[id]];
    }

    /** Fire through the dialog's pages; true when the state after it came. */
    static boolean readTo(final int state) {
        // At most six fire presses page through the dialog while it stays in state 15.
        for (int i = 0; i < 6 && GameWorld.state == 15; i++) {
            Phone.key(Phone.FIRE);
        }
        return Phone.waitState(state, 3000) && Phone.until(new Phone.Check() {
            public boolean ok() {
                return state != 18 || CraftScreen.panelReady;  // keys before the choice panel is up are lost
            }
        }, 2000);
    }

    @Test
    public void a_elderTalkOpensDialogWithPortraitAndNamePlate() {
        Phone.toMainMenu();
        Phone.toFreePlay();
        // The dialog target must be the elder's entity and its text must begin with his name. The
        // name plate index must point at a loaded image, read by reflection through Phone.field.
        assertTrue(talkTo(ELDER));
        assertSame(GameWorld.actors[GameWorld.actorSlotOf[ELDER]], GameWorld.dialogTarget);
        assertTrue("长老", ((String) Phone.field(GameWorld.class, "dialogText")).startsWith("长老："));
        assertNotNull("portrait", GameWorld.portraitWidget);
        int plate = ((Integer) Phone.field(GameWorld.class, "dialogLabelIndex")).intValue();
        assertTrue("name plate " + plate, plate > 0 && ((Object[]) Phone.field(GameWorld.class, "nameImages"))[plate] != null);
        assertTrue("choice after the dialog", readTo(18));
    }

    @Test
    public void b_choiceAnswerBranches() {
        Phone.key(Phone.DOWN);              // 再想想: the script ends, no quest screen
        Phone.key(Phone.FIRE);
        // Declining returns to free play with quest 0 still at status 0. A second talk reaches the
        // choice again, and the first option opens the quest list.
        assertTrue(Phone.waitState(4, 3000));
        assertEquals(0, QuestTable.all[0].status);
        assertTrue(talkTo(ELDER));
        assertTrue(readTo(18));
        Phone.key(Phone.FIRE);              // 愿意: the elder's quest list
        assertTrue(Phone.waitState(14, 3000));
    }

    @Test
    public void c_questAcceptedThenCompletedByAKill() {
        // Keys pressed before the list window is ready would not count, so the test waits for it.
        windowsOpen();
        Phone.key(Phone.FIRE);              // the quest, then 接受
        Phone.key(Phone.FIRE);
        assertEquals(1, QuestTable.all[0].status);
        Phone.key(Phone.FIRE);              // close the accepted text
        Phone.key(Phone.RIGHT_SOFT);        // leave the list: the script saves and ends
        assertTrue(Phone.waitState(4, 3000));

        Entity monster = near(MONSTER);
        monster.stats[0] = 1;               // one hit from death
        // Each round re-places the hero 24 pixels left of the monster with facing 1 and attacks,
        // up to 60 times, until var 1 counts the kill.
        for (int i = 0; i < 60 && GameState.vars[1] == 0; i++) {
            GameWorld.hero.posX = monster.posX - (24 << 8);
            GameWorld.hero.setFacing(1);
            Phone.key(Phone.FIRE);
        }
        assertEquals("kill counted", 1, GameState.vars[1]);
        // After the kill, talking to the elder goes straight to the quest list with the quest at
        // status 99.
        GameWorld.hero.posX = near(ELDER).posX - (20 << 8);
        Phone.key(Phone.FIRE);
        assertTrue("straight to the quest list", Phone.waitState(14, 3000));
        assertEquals(99, QuestTable.all[0].status);
    }

    static void windowsOpen() {
        Phone.until(new Phone.Check() {
            public boolean ok() {
                return MenuRenderer.windowReady;
            }
        }, 2000);
    }

    @Test
    public void d_handInGivesTheRewardThenAPetUnlocks() {
        windowsOpen();
        // Gold is stats[14] and attack stats[4]. Handing in sets status 100, and the reward pages
        // must add 200 gold and 5 attack.
        int gold = GameWorld.hero.stats[14], attack = GameWorld.hero.stats[4];
        Phone.key(Phone.FIRE);              // hand in, then the reward pages
        assertEquals(100, QuestTable.all[0].status);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        assertEquals(gold + 200, GameWorld.hero.stats[14]);
        assertEquals(attack + 5, GameWorld.hero.stats[4]);
        // Leaving the list lets the script set var 56 and show the pet message. Fire returns to
        // free play, where '0' opens screen 13 in state 20.
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue("pet message", Phone.until(new Phone.Check() {
            public boolean ok() {
                return GameWorld.messageShown;
            }
        }, 3000));
        assertEquals(1, GameState.vars[56]);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitState(4, 3000));
        Phone.key('0');                     // the pet choice screen
        assertTrue(Phone.waitState(20, 3000));
        assertEquals(13, ((Integer) Phone.field(CraftScreen.class, "screenId")).intValue());
        // Fire takes the first pet, stored as 1 in var 54.
        Phone.key(Phone.FIRE);
        assertEquals("pet 1 chosen", 1, GameState.vars[54]);
        assertTrue(Phone.waitState(4, 3000));
    }

    @Test
    public void e_merchantOpensShopAndExchange() {
        // The merchant opens her quest list first, and right soft leaves it for her choice panel.
        assertTrue(talkTo(MERCHANT));
        assertTrue("her quest list", readTo(14));
        windowsOpen();
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(readTo(18));
        // The first option opens screen 5 in shop mode 0. Right soft leaves through a goodbye
        // dialog, and a second visit takes the third option for mode 2.
        Phone.key(Phone.FIRE);              // 购买装备
        assertTrue(Phone.waitState(20, 3000));
        assertEquals(5, ((Integer) Phone.field(CraftScreen.class, "screenId")).intValue());
        assertEquals(0, CraftScreen.shopMode);
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue("goodbye line", Phone.waitState(15, 3000));
        assertTrue(readTo(4));
        assertTrue(talkTo(MERCHANT));
        assertTrue(readTo(14));
        windowsOpen();
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(readTo(18));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);              // 兑换材料
        assertTrue(Phone.waitState(20, 3000));
        assertEquals(5, ((Integer) Phone.field(CraftScreen.class, "screenId")).intValue());
        assertEquals(2, CraftScreen.shopMode);
    }
}
