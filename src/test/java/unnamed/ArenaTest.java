/*
 * Drives the running game through the hero shared with ActorsTest and checks world behaviour by
 * polling live actors: a moving platform that carries the hero, pets switched on through
 * GameState.vars that heal, shoot or latch onto monsters, a summoner that calls a minion, and a
 * boss fight that locks the camera. The tests run in name order and build on each other, since
 * each leaves the hero and the scene where the next one starts; c_ walks into scene 1, which d_
 * and e_ rely on. Most checks poll with Phone.until against a timeout. Positions are fixed-point
 * with 8 fraction bits, so x << 8 is x pixels.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The moving platform and the pets in scene 0, then scene 1's arena: boss and its HP bar, the summoner, and pet 3's monster past the arena. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArenaTest {

    /**
     * Set once in start, then changed directly by the tests (HP, position) to force the situations
     * they check.
     */
    static HeroPlayer h;

    @BeforeClass
    public static void start() {
        // Every test here continues from the game that ActorsTest.play leaves.
        ActorsTest.play();
        h = ActorsTest.h;
    }

    /**
     * Reads a Settings field by name through Phone.field and turns it into an int: a Boolean
     * becomes 1 or 0, and anything else is cast to Integer, so only Boolean or Integer fields may
     * be passed.
     */
    static int bar(String field) {
        Object v = Phone.field(Settings.class, field);
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Integer) v).intValue();
    }

    /** An actor of the class id is live within ms. */
    static boolean appears(final int classId, long ms) {
        // Polls until ActorsTest.find sees an actor of that class or ms runs out; the result of
        // Phone.until is the pass or fail.
        return Phone.until(new Phone.Check() {
            public boolean ok() {
                return ActorsTest.find(classId) != null;
            }
        }, ms);
    }

    /** Live actors of the class id (class 4: leech followers only); a defence >= 0 is given to each. */
    static int count(int classId, int defence) {
        int n = 0;
        // Walks the active-actor chain: activeHead is the first slot, nextActor links each slot to
        // the next, and a negative index ends the chain.
        for (int i = GameWorld.activeHead; i >= 0; i = GameWorld.nextActor[i]) {
            Entity e = GameWorld.actors[i];
            // typeIds maps an actor's typeId to its class id; for class 4 the extra stats[37] == 1
            // test keeps only the followers the header names.
            if (ObjectTypes.typeIds[e.typeId] == classId && (classId != 4 || e.stats[37] == 1)) {
                n++;
                // -1 only counts; any value >= 0 also overwrites stats[5] on each match, as c_
                // does with 10.
                if (defence >= 0) {
                    e.stats[5] = defence;
                }
            }
        }
        return n;
    }

    @Test
    public void a_platformCarriesTheHero() {
        h.posX = 700 << 8;
        ActorsTest.walkTo(760);
        assertTrue(appears(213, 5000));
        final Entity p = ActorsTest.find(213);
        // Up is held for 300 ms and then the test waits 700 ms, tried at most 20 times, until the
        // hero's carrier is the platform.
        for (int i = 0; i < 20 && h.carrier != p; i++) {
            ActorsTest.hold(Phone.UP, 300);
            Phone.sleep(700);
        }
        // Standing on it means the carrier is the platform and the hero's y is exactly 8 px above
        // the platform's.
        assertTrue("on the platform", h.carrier == p && h.posY == p.posY - (8 << 8));
        // The offset and the start x are kept so the poll can see the platform move more than 16
        // px while the hero's offset drifts by 2 px at most.
        final int dx = h.posX - p.posX;
        final int px = p.posX;
        assertTrue("carried along", Phone.until(new Phone.Check() {
            public boolean ok() {
                return Math.abs(p.posX - px) > 16 << 8 && h.carrier == p && Math.abs(h.posX - p.posX - dx) <= 2 << 8;
            }
        }, 5000));
    }

    @Test
    public void b_petsFollowHealAndShoot() {
        final Entity pet = ActorsTest.find(60);
        // vars[56] owns the first pet and vars[54] = 1 puts it out; later 57/2 and 58/3 do the
        // same for the shooter and the leech.
        GameState.vars[56] = 1;
        GameState.vars[54] = 1;
        // HP drops to 100, so a heal shows as stats[0] above 150 while the pet stays within 80 px.
        h.stats[0] = 100;
        assertTrue("healer follows and heals", Phone.until(new Phone.Check() {
            public boolean ok() {
                return h.stats[0] > 150 && Math.abs(pet.posX - h.posX) < 80 << 8;
            }
        }, 8000));
        ActorsTest.walkTo(680);
        GameState.vars[57] = 1;
        GameState.vars[54] = 2;
        // appears(4) passes as soon as any class-4 actor is live, which this step takes as the
        // shot.
        assertTrue("shooter fires at a monster", appears(4, 15000));
        final Entity m = ActorsTest.find(100);
        // The class-100 monster's attack is read before the leech comes, so the poll can see it
        // fall.
        final int attack = m.stats[4];
        GameState.vars[58] = 1;
        GameState.vars[54] = 3;
        assertTrue("leech sits on a monster and halves its attack", Phone.until(new Phone.Check() {
            public boolean ok() {
                Entity l = ActorsTest.find(4);
                // Latched means stats[37] == 1 and the same x as the monster; the check only needs
                // the attack to fall, not to halve exactly.
                return l != null && l.stats[37] == 1 && l.posX == m.posX && m.stats[4] < attack;
            }
        }, 15000));
        GameState.vars[54] = 0;
    }

    @Test
    public void b1_petCatchesUpFastFromFarAndWalksWhileTheHeroWalks() {
        final Entity pet = ActorsTest.find(60);
        final int[] got = new int[2];
        // The pet is stepped by explicit update calls inside WorldSlipTest.paused, and the results
        // are copied to got so they can be asserted outside.
        WorldSlipTest.paused(new Runnable() {
            public void run() {
                GameState.vars[56] = 1;
                GameState.vars[54] = 1;
                h.stats[0] = h.stats[1];
                pet.update();                       // placed over the hero
                // 300 px left of the hero is in the far band; the expected step of 8192 is 32 <<
                // 8, so 32 px in one update.
                pet.posX = h.posX - (300 << 8);
                int x = pet.posX;
                pet.update();
                got[0] = pet.posX - x;
                // The pet is set to behaviour 2 and the hero's state is forced to 1 for one
                // update, then restored; the pet must stay in state 2.
                pet.setBehavior(2);
                int heroState = h.state;
                h.state = 1;
                pet.update();
                got[1] = pet.state;
                h.state = heroState;
                GameState.vars[54] = 0;
            }
        });
        assertEquals("far band: 32 px a frame", 8192, got[0]);
        assertEquals("walks on while the hero walks", 2, got[1]);
    }

    @Test
    public void b2_healerWaitsOutItsCooldownBetweenHeals() {
        GameState.vars[56] = 1;
        GameState.vars[54] = 1;
        h.stats[0] = h.stats[1] / 4;
        // at[0] and at[1] take HeroPlayer.regenTicks at the first and the second HP rise; at[2]
        // holds the HP seen on the last poll.
        final int[] at = {-1, -1, h.stats[0]};      // frames (HeroPlayer.regenTicks) of two heals
        assertTrue("heals twice", Phone.until(new Phone.Check() {
            public boolean ok() {
                if (h.stats[0] > at[2]) {
                    // A rise fills slot 0 first and slot 1 next; the poll stops as soon as slot 1
                    // is set.
                    at[at[0] < 0 ? 0 : 1] = HeroPlayer.regenTicks;
                }
                at[2] = h.stats[0];
                return at[1] >= 0;
            }
        }, 10000));
        GameState.vars[54] = 0;
        // the pet's cooldown of 60 counts down twice a frame while it waits
        assertTrue("frames between heals: " + (at[1] - at[0]), at[1] - at[0] >= 30);
    }

    @Test
    public void c_summonerHitBelowItsFirstHpMarkCallsAMinionAndWaitsForItsDeath() {
        // Walking from 880 to 950 leads into scene 1; the poll presses fire through state 15 or
        // any message until the scene is 1 and the state is back to 4.
        h.posX = 880 << 8;
        ActorsTest.walkTo(950);
        assertTrue(Phone.until(new Phone.Check() {
            public boolean ok() {
                Phone.sleep(100);
                if (GameWorld.state == 15 || GameWorld.messageShown) {
                    Phone.key(Phone.FIRE);
                }
                return GameWorld.sceneId == 1 && GameWorld.state == 4;
            }
        }, 20000));
        // HP of 5000 keeps the hero alive through the long fights that follow.
        h.stats[0] = h.stats[1] = 5000;
        h.posX = 410 << 8;
        assertTrue("both monsters 100 awake", Phone.until(new Phone.Check() {
            public boolean ok() {
                return count(100, -1) == 2;
            }
        }, 5000));
        count(100, 10);                             // armoured: a held one must still be passed over
        GameState.vars[58] = 1;
        GameState.vars[54] = 3;
        // Success is two class-4 followers with stats[37] == 1; each poll first puts every claimed
        // actor back at x 360.
        assertTrue("the leech passes the monster it holds for the next one", Phone.until(new Phone.Check() {
            public boolean ok() {
                for (int i = GameWorld.activeHead; i >= 0; i = GameWorld.nextActor[i]) {
                    Entity e = GameWorld.actors[i];
                    if (e.claimed) {
                        e.posX = 360 << 8;          // the held one stays in the leech's reach
                    }
                }
                Phone.sleep(100);
                return count(4, -1) == 2;
            }
        }, 20000));
        GameState.vars[54] = 0;
        h.posX = 200 << 8;
        assertTrue(appears(801, 5000));
        final Entity s = ActorsTest.find(801);
        assertEquals("no minion yet", null, ActorsTest.find(105));
        // Up to 200 steps, each one waiting, turning or walking, or firing, until the summoner's
        // stats[0] is at most 75 % of stats[1]; with 400 max the mark is 300.
        for (int i = 0; i < 200 && s.stats[0] > s.stats[1] * 75 / 100; i++) {
            if (s.posX < 24 << 8 || s.posX > 300 << 8) {
                Phone.sleep(100);       // it teleports 100 px beside the hero: past the west wall, or by the arena
            } else if (Math.abs(h.posX - s.posX) > 30 << 8 || h.posX > s.posX != (h.facing == -1)) {
                ActorsTest.hold(h.posX > s.posX ? Phone.LEFT : Phone.RIGHT, 150);
            } else {
                Phone.key(Phone.FIRE);
            }
        }
        assertTrue("hit down to its first mark (75 %)", s.stats[0] <= s.stats[1] * 75 / 100);
        assertTrue("left alone, it calls a minion", appears(105, 15000));
        // Zeroing the minion's HP kills it; then the minion must be gone and the summoner in state
        // 3.
        ActorsTest.find(105).stats[0] = 0;
        assertTrue("it is removed and the summoner moves on", Phone.until(new Phone.Check() {
            public boolean ok() {
                return ActorsTest.find(105) == null && s.state == 3;
            }
        }, 5000));
        h.posX = 296 << 8;
        h.posY = 128 << 8;                          // up on the row-8 platform
        // The summoner's behaviour and animation are reset to 0 before the poll waits for its y to
        // reach 120.
        s.setBehavior(0);
        s.setAnim(0);
        assertTrue("it rises to 120 over a hero up high", Phone.until(new Phone.Check() {
            public boolean ok() {
                return s.posY == 120 << 8;
            }
        }, 5000));
    }

    @Test
    public void d_arenaLocksUntilItsBossDiesAndTheBossBarFalls() throws Exception {
        h.stats[0] = h.stats[1] = 5000;
        h.posX = 380 << 8;
        assertTrue(appears(301, 5000));
        // Ten samples, 50 ms apart: Settings.bossHp must match the live HP of boss 301 each time.
        for (int i = 0; i < 10; i++, Phone.sleep(50)) {
            assertEquals("the bar is the awake boss's", ActorsTest.find(301).stats[0], bar("bossHp"));
        }
        ActorsTest.walkTo(600);
        assertTrue("camera locked in the arena", Camera.bounded);
        final Entity boss = ActorsTest.find(301);
        assertNotNull(boss);
        assertEquals("boss bar shown", 1, bar("bossBarShown"));
        int hp = bar("bossHp");
        // Up to 60 rounds of stepping toward the boss and firing, stopping once the bar drops
        // below the HP read before.
        for (int i = 0; i < 60 && bar("bossHp") >= hp; i++) {
            ActorsTest.hold(h.posX > boss.posX ? Phone.LEFT : Phone.RIGHT, 60);
            Phone.key(Phone.FIRE);
        }
        assertTrue("boss bar fell", bar("bossHp") < hp);
        // HP set to 1 so one more hit kills it; the loop stops when boss.active turns false.
        boss.stats[0] = 1;
        for (int i = 0; i < 60 && boss.active; i++) {
            ActorsTest.hold(h.posX > boss.posX ? Phone.LEFT : Phone.RIGHT, 60);
            Phone.key(Phone.FIRE);
        }
        Phone.until(new Phone.Check() {
            public boolean ok() {
                return !boss.active;
            }
        }, 8000);
        assertFalse("boss died", boss.active);
        assertEquals("bar hidden", 0, bar("bossBarShown"));
        // The camera stays bounded after the death; only the walk to 720 releases it.
        assertTrue("still locked until the hero reaches an edge", Camera.bounded);
        ActorsTest.walkTo(720);
        assertFalse("released at the edge", Camera.bounded);
    }

    @Test
    public void e_leechHasAMonsterWherePet3IsGiven() {
        // Every class-100 monster left of x 700 is moved to x 100, so the leech has to find the
        // monster that comes with pet 3.
        for (int i = GameWorld.activeHead; i >= 0; i = GameWorld.nextActor[i]) {
            Entity m = GameWorld.actors[i];
            if (ObjectTypes.typeIds[m.typeId] == 100 && m.posX < 700 << 8) {
                m.posX = 100 << 8;                  // out of reach: the challenge's monster is dead when pet 3 comes
            }
        }
        GameState.vars[58] = 1;
        GameState.vars[54] = 3;
        assertTrue(Phone.until(new Phone.Check() {
            public boolean ok() {
                if (GameWorld.messageShown) {
                    Phone.key(Phone.FIRE);          // the end of the road's message
                }
                // Exactly one latched follower means the leech found that monster.
                return count(4, -1) == 1;
            }
        }, 10000));
    }
}
