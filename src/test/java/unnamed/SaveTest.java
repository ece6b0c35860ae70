/*
 * Drives one emulated phone through saving and continuing, with tests run in name order, each
 * starting where the previous one left the game. The in-memory record stores last as long as the
 * JVM, so a save made in b_ is still there for c_. a_ leaves the cursor on 新游戏 for b_. b_ plays to
 * a save, changes every saved field, then loads. c_ starts a new game over the save. The helpers
 * wrap key presses with polling of GameWorld.state, because the game updates on its own thread.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Save and continue through the menus, on one phone (memory RMS lives as long as the JVM): no save,
 * the elder's save point and 继续游戏, then 新游戏 deleting the save.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

    /**
     * Builds a Check that reads GameWorld.state fresh on each call, so it can be polled while the
     * game thread changes the state.
     */
    private static Phone.Check is(final int state) {
        return new Phone.Check() {
            public boolean ok() {
                return GameWorld.state == state;
            }
        };
    }

    /** Presses key until the check holds (at most 40 presses). */
    private static void press(int key, Phone.Check c) {
        // The check runs before each press, so no key is sent once the state already holds; after
        // 40 presses the assertion reports the state reached.
        for (int i = 0; i < 40 && !c.ok(); i++) {
            Phone.key(key);
        }
        assertTrue("state " + GameWorld.state, c.ok());
    }

    /** Skips intro, captions, dialogs and messages until free play has lasted a second. */
    private static void toPlay() {
        // Presses right soft on even rounds and fire on odd ones, up to 80 rounds. Whenever the
        // game is in free play (state 4) with no message, it waits up to a second for that to
        // change and returns if it doesn't. If all 80 rounds pass, it returns without failing.
        for (int i = 0; i < 80; i++) {
            if (GameWorld.state == 4 && !GameWorld.messageShown) {
                if (!Phone.until(new Phone.Check() {
                    public boolean ok() {
                        return GameWorld.state != 4 || GameWorld.messageShown;
                    }
                }, 1000)) {
                    return;
                }
            }
            Phone.key(i % 2 == 0 ? Phone.RIGHT_SOFT : Phone.FIRE);
        }
    }

    /** Pause tabs → 退出游戏 → 是否返回主菜单? 确定. */
    private static void toMenu() {
        // Left soft opens the pause tabs and up moves to 退出游戏. Fire is then pressed until state 5,
        // and again until the main menu, state 2.
        Phone.key(Phone.LEFT_SOFT);
        Phone.key(Phone.UP);
        press(Phone.FIRE, is(5));
        press(Phone.FIRE, is(2));
    }

    @Test
    public void a_continueWithoutSaveShowsNoSave() {
        Phone.toMainMenu();
        assertEquals(0, GameWorld.menuSelection);
        // Down moves from 新游戏 to 继续游戏. With no save, fire shows the no-save message instead of the
        // continue confirm. The last fire closes the message, and up puts the cursor back on
        // selection 0 for b_.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertTrue(GameWorld.showNoSaveMsg);
        assertEquals("没 有 存 档。", GameWorld.noSaveMessage);
        assertFalse(GameWorld.showContinueConfirm);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.UP);
    }

    @Test
    public void b_continueRestoresTheElderSave() {
        // With no save, fire on 新游戏 goes straight to state 1. toPlay then skips ahead to free
        // play.
        press(Phone.FIRE, is(1));
        toPlay();
        Phone.tutorial();
        // through the east door to scene 1 and back by its west door (the hero is put in each box)
        GameWorld.hero.posX = 930 << 8;
        assertTrue(Phone.until(new Phone.Check() {
            public boolean ok() {
                return GameWorld.sceneId == 1;
            }
        }, 10000));
        // toPlay again lets the new scene reach free play before the hero is moved.
        toPlay();
        GameWorld.hero.posX = 30 << 8;
        assertTrue(Phone.until(new Phone.Check() {
            public boolean ok() {
                return GameWorld.sceneId == 0;
            }
        }, 10000));
        toPlay();
        final HeroPlayer hero = GameWorld.hero;
        // Fire is pressed at x 250 until actor 721 is gone. Its absence after the load is what
        // shows the chest's state was saved.
        hero.posX = 250 << 8;
        press(Phone.FIRE, new Phone.Check() {
            public boolean ok() {
                return ActorsTest.find(721) == null;    // the chest taken
            }
        });
        hero.posX = 200 << 8;
        // Gold, a bag item and an equipped sword give the save values beyond the starting ones.
        // Fire by the elder at x 200 then opens the quest list (state 14), accepts quest 0 (status
        // 1) and closes the accept text.
        hero.addGold(120);
        hero.addToBag(Item.create(1, 0));
        Item sword = Item.create(0, 1);
        hero.addEquipment(sword);
        hero.equipItem(sword.getKey());
        press(Phone.FIRE, is(14));
        press(Phone.FIRE, new Phone.Check() {
            public boolean ok() {
                return QuestTable.all[0].status == 1;
            }
        });
        press(Phone.FIRE, new Phone.Check() {
            public boolean ok() {
                return !GameWorld.acceptTextShown;
            }
        });
        // Right soft leaves the list back to free play, and the script saves on the way, which
        // hasGameSave confirms.
        press(Phone.RIGHT_SOFT, is(4));
        assertTrue("saved", RecordManager.hasGameSave());
        // Cloned arrays, key-set strings and an int copy of x keep the snapshot apart from the
        // changes made next.
        int[] stats = (int[]) hero.stats.clone();
        int[] vars = (int[]) GameState.vars.clone();
        int[] skill = (int[]) hero.startItems[1].values.clone();
        String bag = HeroPlayer.bagItems.keySet() + "" + HeroPlayer.itemsByKey.keySet();
        int x = hero.posX;
        // play on: other place, gold, bag, equipment, quest, variable; then back to the menu
        hero.posX = 150 << 8;
        hero.addGold(7);
        hero.unequipItem(sword.getKey());
        HeroPlayer.bagItems.clear();
        QuestTable.all[0].status = 0;
        GameState.vars[30] = 5;
        toMenu();
        // With a save present the menu opens on 继续游戏. One fire asks the continue confirm, and the
        // second loads.
        assertEquals("继续游戏 preselected", 1, GameWorld.menuSelection);
        Phone.key(Phone.FIRE);
        assertTrue(GameWorld.showContinueConfirm);
        Phone.key(Phone.FIRE);
        // Loading gets up to 10 seconds. The asserts then compare the scene, position, stats,
        // variables, skill values, bag and item keys, quest status and the chest with the
        // snapshot.
        assertTrue(Phone.waitState(4, 10000));
        assertEquals(0, GameWorld.sceneId);
        assertEquals(x, GameWorld.hero.posX);
        assertArrayEquals(stats, GameWorld.hero.stats);
        assertArrayEquals(vars, GameState.vars);
        assertArrayEquals(skill, GameWorld.hero.startItems[1].values);
        assertEquals(bag, HeroPlayer.bagItems.keySet() + "" + HeroPlayer.itemsByKey.keySet());
        assertEquals(1, QuestTable.all[0].status);
        assertEquals("the chest stays taken", null, ActorsTest.find(721));
    }

    @Test
    public void c_newGameAsksAndDeletesTheSave() throws Exception {
        // Back at the menu, up moves to 新游戏. Since a save exists, fire shows the delete confirm
        // first, and fire until state 1 accepts it.
        toMenu();
        Phone.key(Phone.UP);
        assertEquals(0, GameWorld.menuSelection);
        Phone.key(Phone.FIRE);
        assertTrue(GameWorld.showDeleteConfirm);
        assertEquals("新游戏将删除存档!", GameWorld.deleteConfirmMessage);
        press(Phone.FIRE, is(1));
        // After the delete only SFIG is left, and SAII's record 1 can no longer be loaded.
        assertEquals("[SFIG]", Arrays.asList(RecordStore.listRecordStores()).toString());
        assertFalse("继续游戏 finds no save", RecordManager.loadRecord("SAII", 1));
    }
}
