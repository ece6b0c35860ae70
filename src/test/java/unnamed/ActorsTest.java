/*
 * Drives the running game from scene 0 through GameWorld key events and Phone waits, after one
 * @BeforeClass play() has reached free play. Tests run in name order, so each one starts from the
 * hero position, stats and inventory the earlier ones left behind: a_ ends near x 168, b_ walks
 * back to 60, and d_ to f_ move on rightward to the chest, the walker and the monster. Positions
 * and speeds are 8.8 fixed point, so pixel x is posX >> 8. The a0 and a1 tests use bare Entity
 * objects against the loaded map.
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

/** Scene 0 after 新游戏: the hero's moves, fights, loot, skills, heal and death, as GameWorld runs them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ActorsTest {

    /**
     * Ground level in 8.8 fixed point: 336 << 8 = 86016, compared directly with posY.
     */
    static final int FLOOR = 336 << 8;
    static HeroPlayer h;

    /** Main menu → 新游戏 → intro skipped → the scene's opening script and the tutorial → free play. */
    static void play() {
        Phone.toMainMenu();
        Phone.toFreePlay();
        h = GameWorld.hero;
    }

    /** First live actor of the class id, or null. */
    static Entity find(int classId) {
        // Walks the active-actor chain from activeHead through nextActor until an index below 0,
        // matching the class id through the actor's typeId.
        for (int i = GameWorld.activeHead; i >= 0; i = GameWorld.nextActor[i]) {
            if (ObjectTypes.typeIds[GameWorld.actors[i].typeId] == classId) {
                return GameWorld.actors[i];
            }
        }
        return null;
    }

    static void walkTo(int x) {
        // The direction is fixed once; the loop ends when the hero's pixel x crosses x that way,
        // or after 1000 waits of 20 ms. For example, from x 40 to 168 it holds RIGHT while x is
        // 40..167.
        int key = (h.posX >> 8) < x ? Phone.RIGHT : Phone.LEFT;
        GameWorld.instance.keyPressed(key);
        for (int i = 0; i < 1000 && ((h.posX >> 8) < x) == (key == Phone.RIGHT); i++) {
            Phone.sleep(20);
        }
        GameWorld.instance.keyReleased(key);
        Phone.sleep(200);
    }

    @BeforeClass
    public static void start() {
        play();
    }

    static void hold(int key, int ms) {
        GameWorld.instance.keyPressed(key);
        Phone.sleep(ms);
        GameWorld.instance.keyReleased(key);
    }

    static boolean landed() {
        return Phone.until(new Phone.Check() {
            int y, still;
            public boolean ok() {
                // Counts consecutive 20 ms samples with unchanged posY and zero velY; any change
                // resets it. It passes after 11 steady samples, within the 5000 ms given to
                // Phone.until.
                still = h.posY == y && h.velY == 0 ? still + 1 : 0;
                y = h.posY;
                Phone.sleep(20);
                return still > 10;
            }
        }, 5000);
    }

    /** Monster 100; when it walked off and was released with its home box out of view, the hero goes back to where it wakes. */
    static Entity monster() {
        // May still return null if no monster 100 is active after walking back to x 560.
        if (find(100) == null) {
            walkTo(560);
        }
        return find(100);
    }

    /** Watches for 150 ms for a hit spark (class 1000) on the monster. */
    static boolean sparkNear(Entity m) {
        boolean seen = false;
        for (int t = 0; t < 15; t++) {
            Entity fx = find(1000);
            // A spark counts only within 32 px (32 << 8) of the monster; 15 samples 10 ms apart.
            seen |= fx != null && Math.abs(fx.posX - m.posX) < 32 << 8;
            Phone.sleep(10);
        }
        return seen;
    }

    /** Paints e alone, under the small clip MapRenderer leaves, and looks for its number's colour above its body. */
    static boolean numberOver(Entity e, int colour) {
        javax.microedition.lcdui.Image im = javax.microedition.lcdui.Image.createImage(240, 320);
        javax.microedition.lcdui.Graphics g = im.getGraphics();
        // The tiny clip is set before paint, so finding the colour shows that paint draws the
        // number outside the clip it inherits.
        g.setClip(0, 300, 10, 10);
        e.paint(g);
        int[] p = new int[24 * 60];
        // A 24 x 60 px strip centred on the entity's x, from 104 to 44 px above its feet, in
        // screen coordinates after subtracting the camera.
        im.getRGB(p, 0, 24, (e.posX >> 8) - Camera.cameraX - 12, (e.posY >> 8) - Camera.cameraY - 104, 24, 60);
        for (int i = 0; i < p.length; i++) {
            if ((p[i] & 0xffffff) == colour) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a0_damageTakesDefenceAtLeastOneAndImmunityHolds() {
        Entity e = new Entity();
        // stats[0] is HP and stats[5] defence: 25 - 10 = 15 damage, so 100 becomes 85.
        e.stats[0] = 100;
        e.stats[5] = 10;
        assertTrue(e.tryHit(25));
        assertEquals("less defence", 85, e.stats[0]);
        assertTrue("hit event", e.testEvent(0x40100000));
        assertFalse("immune while flickering", e.tryHit(25));
        // Clearing actionTimer ends the flicker immunity, so the next hit lands: 3 - 10 is below
        // 1, so HP goes 85 to 84.
        e.actionTimer = 0;
        assertTrue(e.tryHit(3));
        assertEquals("at least 1", 84, e.stats[0]);
        e.actionTimer = 0;
        e.stats[0] = 5;
        e.tryHit(50);
        assertEquals("HP stops at 0", 0, e.stats[0]);
        e.actionTimer = 0;
        assertFalse("the dead take no hits", e.tryHit(50));
    }

    @Test
    public void a1_bodiesLandOnFloorsPassPlatformsFromBelowAndStopAtWalls() {
        Entity e = new Entity();
        e.posX = 168 << 8;
        e.posY = 250 << 8;
        // Gravity of 256 is 1 px per tick per tick.
        e.accelY = 256;
        for (int i = 0; i < 40 && !e.onFloor; i++) {
            e.moveAndCollide();
        }
        assertEquals("lands on the platform from above", 272 << 8, e.posY);
        e.posY = 320 << 8;
        // 8 px per tick upward with no gravity: after 4 ticks 320 - 32 = 288 px, with the
        // drop-through platform giving no ceiling.
        e.velY = -2048;
        e.accelY = 0;
        for (int i = 0; i < 4; i++) {
            e.moveAndCollide();
            assertFalse("no ceiling under a platform", e.hitCeiling);
        }
        assertEquals("rose through it", 288 << 8, e.posY);
        // Starts 2 px (512) above the floor; with gravity 256, two ticks reach it.
        e.posY = FLOOR - 512;
        e.velY = 0;
        e.accelY = 256;
        e.moveAndCollide();
        e.moveAndCollide();
        assertEquals("lands on the ground", FLOOR, e.posY);
        e.posX = 40 << 8;
        // 12 px per tick leftward from x 40; the wall ends at x 16 and the body's half width is 8,
        // so the centre stops at 24.
        e.velX = -3072;
        e.accelY = 0;
        for (int i = 0; i < 5; i++) {
            e.moveAndCollide();
        }
        assertTrue("stopped by the wall", e.hitLeft);
        assertEquals("body against the wall at x 16", 16 + 8, e.posX >> 8);
    }

    @Test
    public void a_heroWalksJumpsAndLandsOnFloorAndPlatform() {
        int x = h.posX;
        walkTo(168);
        assertTrue("walked right", h.posX > x + 100 * 256);
        // straight up from below the drop-through platform at x 128..208, y 272: lands on it
        Phone.sleep(500);
        // The '2' key is held 400 ms for a straight jump from below the platform.
        hold('2', 400);
        assertTrue(landed());
        assertEquals("on the platform", 272 << 8, h.posY);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        assertTrue(landed());
        assertEquals("dropped through to the floor", FLOOR, h.posY);
        x = h.posX;
        int top = h.posY;
        Phone.key('3');
        for (int i = 0; i < 20; i++) {
            top = Math.min(top, h.posY);
            Phone.sleep(30);
        }
        // The jump must peak more than 40 px above the floor.
        assertTrue("diagonal jump rose", top < FLOOR - 40 * 256);
        assertTrue(landed());
        assertTrue("and went forward", h.posX > x + 20 * 256);
    }

    @Test
    public void b_fireChainsTheGroundCombo() {
        walkTo(60);
        // The array is indexed by h.action. Each of six FIRE taps is followed by six samples 30 ms
        // apart, to catch every combo step.
        boolean[] seen = new boolean[64];
        for (int i = 0; i < 6; i++) {
            GameWorld.instance.keyPressed(Phone.FIRE);
            Phone.sleep(60);
            GameWorld.instance.keyReleased(Phone.FIRE);
            for (int k = 0; k < 6; k++) {
                seen[h.action] = true;
                Phone.sleep(30);
            }
        }
        assertTrue("combo steps 18 → 19 → 20", seen[18] && seen[19] && seen[20]);
    }

    @Test
    public void c_skillsSpendMpAndShoot() {
        Phone.sleep(800);
        // MP (stats[2]) is refilled to its maximum (stats[3]); the + 2 slack allows for recovery
        // while the key is handled.
        h.stats[2] = h.stats[3];
        int mp = h.stats[2];
        Phone.key('7');
        assertTrue("skill A costs 22", h.stats[2] <= mp - 22 + 2);
        assertNotNull("hero shot (998) flies", find(998));
        Phone.sleep(1200);
        h.stats[2] = h.stats[3];
        Phone.key('9');
        assertTrue("skill B costs 100", h.stats[2] <= 2);
        // During skill B the hero's action is the first entry of ActionTable.animIds row 13.
        assertEquals(ActionTable.animIds[13][0], h.action);
        Phone.sleep(1500);
    }

    @Test
    public void d_chestGivesHerbAndStarHealsWithIt() {
        walkTo(244);
        Phone.key(Phone.FIRE);
        Phone.sleep(300);
        // Item 20 is the herb; '*' spends it, and HP set to 100 must rise above 110.
        assertEquals("herb from the chest", 1, h.countItems(20));
        h.stats[0] = 100;
        Phone.key('*');
        assertTrue("healed", h.stats[0] > 110);
        assertEquals("herb spent", 0, h.countItems(20));
    }

    @Test
    public void e_walkerKillGivesExpLevelUpAndADropToPickUp() {
        walkTo(420);
        Entity walker = find(107);
        assertNotNull(walker);
        // EXP (stats[35]) is set 5 short of stats[11]. The asserts expect stats[11] to be 100 and
        // the walker to give 15, so exp 95 + 15 - 100 leaves 10 at level 2.
        h.stats[35] = h.stats[11] - 5;
        int exp = h.stats[35];
        int gold = h.stats[14];
        int skins = h.countItems(27);
        int hp = walker.stats[0];
        int fallen = 0;
        for (int i = 0; i < 400 && walker.active; i++) {
            // Steps toward the walker when it is more than 36 px away or behind the hero (facing
            // -1 is left); otherwise attacks. HP drops are counted between calls.
            if (Math.abs(h.posX - walker.posX) > 36 << 8 || h.posX > walker.posX != (h.facing == -1)) {
                Phone.key(h.posX > walker.posX ? Phone.LEFT : Phone.RIGHT);
            } else {
                Phone.key(Phone.FIRE);
            }
            if (walker.stats[0] < hp) {
                fallen++;
                hp = walker.stats[0];
            }
        }
        assertFalse("walker died", walker.active);
        assertTrue("its HP fell hit by hit", fallen >= 2);
        assertEquals("level up from its EXP", 2, h.stats[19]);
        assertEquals(exp + 15 - 100 * 1, h.stats[35]);
        // The drop is an actor of class 8 or, failing that, class 7.
        Entity drop = find(8) != null ? find(8) : find(7);
        assertNotNull("drop", drop);
        walkTo(drop.posX >> 8);
        Phone.sleep(300);
        assertFalse("picked up", drop.active);
        assertTrue("gold or 狼皮 (1,7) gained", h.stats[14] > gold || h.countItems(27) > skins);
    }

    @Test
    public void f0_monsterHoldsItsSpecialMoveCountdownForItsFramesThenActsAgain() {
        walkTo(540);
        final Entity m = monster();
        // got[0] is the state at frame 20 and got[1] the final one; the defaults -1 and 8 make
        // both asserts fail if run never executes.
        final int[] got = {-1, 8};
        WorldSlipTest.paused(new Runnable() {
            public void run() {
                m.startAction(8, true);
                // The monster is stepped only by m.update() here, up to 60 frames, stopping once
                // it leaves state 8.
                for (int i = 0; i < 60 && m.state == 8; i++) {
                    m.update();
                    if (i == 20) {
                        got[0] = m.state;
                    }
                }
                got[1] = m.state;
            }
        });
        assertEquals("still counting down after 20 frames", 8, got[0]);
        assertTrue("then acts again", got[1] != 8);
    }

    @Test
    public void f_monsterChasesHitsTakesSparksAndNumbersAndHpZeroEndsOnDeathScreen() {
        walkTo(540);
        assertNotNull(find(100));
        // HP and max HP are 1000, so a monster hit lowers HP without killing.
        h.stats[0] = h.stats[1] = 1000;
        assertTrue("hit by the monster", Phone.until(new Phone.Check() {
            public boolean ok() {
                Entity m = monster();
                if (Math.abs(h.posX - m.posX) > 50 << 8 || h.posX > m.posX != (h.facing == -1)) {
                    Phone.key(h.posX > m.posX ? Phone.LEFT : Phone.RIGHT);
                }
                Phone.sleep(100);
                return h.stats[0] < 1000;
            }
        }, 40000));
        assertTrue("a red number over the hero", numberOver(h, 0xe03030));
        Entity t = monster();
        int hp = t.stats[0];
        boolean spark = false;
        // Up to 80 rounds until a spark has been seen and HP has fallen. If the monster was
        // released, it is fetched again and its HP baseline and spark flag are reset.
        for (int i = 0; i < 80 && !(spark && t.stats[0] < hp); i++) {
            if (!t.active) {
                t = monster();
                hp = t.stats[0];
                spark = false;
            }
            int key = Phone.FIRE;
            if (Math.abs(h.posX - t.posX) > 30 << 8 || h.posX > t.posX != (h.facing == -1)) {
                key = h.posX > t.posX ? Phone.LEFT : Phone.RIGHT;
            }
            GameWorld.instance.keyPressed(key);
            spark |= sparkNear(t);
            GameWorld.instance.keyReleased(key);
            spark |= sparkNear(t);
        }
        assertTrue("hit sparks on it", spark);
        assertTrue("its HP fell", t.stats[0] < hp);
        assertTrue("a white number over it", numberOver(t, 0xffffff));
        // With HP at 1, the next hit is expected to bring state 23, the death screen; state 2 is
        // the main menu.
        h.stats[0] = 1;
        assertTrue("death screen", Phone.waitState(23, 40000));
        Phone.sleep(500);
        Phone.key(Phone.FIRE);
        assertTrue("any key → main menu", Phone.waitState(2, 5000));
    }
}
