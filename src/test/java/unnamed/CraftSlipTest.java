/*
 * Exercises the character screens as a player would, in name order on the one game that a_ starts:
 * the companion screen, the forge and the bag with nothing to act on, touch taps on list slots and
 * tabs, and the quest page's rows and scrollbar. The current screen is read from the private
 * CraftScreen.screenId through Phone.field. play wraps System.err and System.out so that any
 * Throwable passed to println(Object) is kept in thrown; ChestSlipTest reuses play to start its
 * own game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The character screens (state 20) as a player uses them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CraftSlipTest {

    /**
     * Set only by the wrapped streams, when println(Object) gets a Throwable.
     */
    static Throwable thrown;

    static int screen() {
        return ((Integer) Phone.field(CraftScreen.class, "screenId")).intValue();
    }

    static java.io.PrintStream watch(java.io.PrintStream out) {
        return new java.io.PrintStream(out, true) {
            public void println(Object x) {
                if (x instanceof Throwable) {
                    thrown = (Throwable) x;
                }
                super.println(x);
            }
        };
    }

    /** New game to free play; any exception the emulator prints (from paint) from now on is kept in thrown. */
    static void play() {
        // Each call wraps whatever stream is current, so repeated calls stack wrappers, all of
        // which still write through.
        System.setErr(watch(System.err));
        System.setOut(watch(System.out));
        Phone.toMainMenu();
        Phone.toFreePlay();
    }

    @Test
    public void a_companionScreenClosesOnChoiceAndOnBack() {
        play();
        // Owning pet 1 lets key 0 open screen 13; a pick must close it with vars[54] = 1, and
        // opening it again and backing out must also return to state 4.
        GameState.vars[56] = 1;
        Phone.key('0');
        assertEquals(13, screen());
        Phone.key(Phone.FIRE);
        assertTrue("choice closes it", Phone.waitState(4, 2000));
        assertEquals(1, GameState.vars[54]);
        Phone.key('0');
        assertTrue(Phone.waitState(20, 2000));
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue("back closes it", Phone.waitState(4, 2000));
    }

    @Test
    public void b_forgeWithNothingEquippedAndEmptyBagAnswerBack() {
        HeroPlayer hero = GameWorld.hero;
        // Both equipped keys, stats[20] and stats[21], are taken off so the forge has nothing to
        // work on.
        hero.unequipItem(hero.stats[20]);
        hero.unequipItem(hero.stats[21]);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(14, screen());
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.RIGHT);             // forge preview
        Phone.key(Phone.FIRE);
        assertEquals(2, screen());
        // Left, then fire, acts on the empty forge; right soft must still bring back preview 14.
        Phone.key(Phone.LEFT);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(14, screen());
        WorldSlipTest.clean();

        // Clearing both maps leaves the bag empty; left and fire from the preview open screen 1,
        // the bag, and back must leave it.
        HeroPlayer.itemsByKey.clear();
        HeroPlayer.bagItems.clear();
        Phone.key(Phone.LEFT);
        Phone.key(Phone.FIRE);
        assertEquals(1, screen());
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals("back leaves the empty bag", 14, screen());
    }

    @Test
    public void c_touchReachesFourthTabLastEquipmentRowAndMaterialGrid() {
        // Thirteen equipment items put slot 13 on the third row; the cursor counts from the list's
        // end, so a tap on slot 13 gives size - 13, and material slot 2 gives size - 2.
        for (int i = 0; i < 13; i++) {
            GameWorld.hero.addEquipment(Item.create(0, 0));
        }
        GameWorld.hero.addToBag(Item.create(1, 0));
        GameWorld.hero.addToBag(Item.create(1, 1));
        Phone.key(Phone.FIRE);
        assertEquals(1, screen());
        Phone.tap(120, 179);                // slot 13 (third row)
        assertEquals(CraftScreen.equipList.size() - 13, CraftScreen.equipList.cursor);
        Phone.tap(87, 229);                 // material slot 2
        assertEquals(CraftScreen.materialList.size() - 2, CraftScreen.materialList.cursor);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitState(4, 2000));

        // The first tap on tab 3 only selects it; later taps confirm it, tried at most five times
        // with 500 ms waits for state 5.
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(6, screen());
        Phone.tap(150, 210);                // 退出游戏
        assertEquals(3, CraftScreen.tabIndex);
        for (int i = 0; i < 5 && GameWorld.state != 5; i++) {
            Phone.tap(150, 210);            // the confirm it sends needs a frame to be seen
            Phone.waitState(5, 500);
        }
        assertEquals("return prompt", 5, GameWorld.state);
        WorldSlipTest.clean();
    }

    @Test
    public void d_questPageRowsAreTheSideQuestsOnlyWithTheScrollbarOnItsTrack() {
        Phone.key(Phone.RIGHT_SOFT);
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitState(4, 2000));
        // Both quests are at status 1, and the menu is reopened with menuIndex forced to 4, so
        // fire opens the quest page, whose one row must be the side quest.
        QuestTable.all[0].status = 1;       // main quest: the page's header
        QuestTable.all[1].status = 1;
        Phone.key(Phone.RIGHT_SOFT);
        CraftScreen.menuIndex = 4;
        Phone.key(Phone.FIRE);
        assertEquals(4, screen());
        assertEquals(1, CraftScreen.questLogRows.length);
        Phone.key(Phone.RIGHT);                 // the side-quest list
        // Bounds of the scrollbar, with bar[3] used as its height; its knob must show gold at the
        // track's x, a sixth of the height below its top.
        short[] bar = UiForm.getBounds(12, 5);
        assertTrue("scrollbar knob at its track's top", Phone.shows(bar[0], bar[1] + bar[3] / 6, PlayViewTest.GOLD, 1000));
    }
}
