package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The moving platform and the pets in scene 0, then scene 1's arena: summoner, boss and its HP bar. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArenaTest {

    static HeroPlayer h;

    @BeforeClass
    public static void start() {
        ActorsTest.play();
        h = ActorsTest.h;
    }

    static int bar(String field) {
        Object v = Phone.field(Settings.class, field);
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Integer) v).intValue();
    }

    @Test
    public void a_platformCarriesTheHero() {
        h.posX = 700 << 8;
        ActorsTest.walkTo(760);
        assertTrue(Phone.until(new Phone.Check() {
            public boolean ok() {
                return ActorsTest.find(213) != null;
            }
        }, 5000));
        final Entity p = ActorsTest.find(213);
        for (int i = 0; i < 20 && h.carrier != p; i++) {
            ActorsTest.hold(Phone.UP, 300);
            Phone.sleep(700);
        }
        assertTrue("on the platform", h.carrier == p && h.posY == p.posY - (8 << 8));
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
        GameState.vars[56] = 1;
        GameState.vars[54] = 1;
        h.stats[0] = 100;
        assertTrue("healer follows and heals", Phone.until(new Phone.Check() {
            public boolean ok() {
                return h.stats[0] > 150 && Math.abs(pet.posX - h.posX) < 80 << 8;
            }
        }, 8000));
        ActorsTest.walkTo(680);
        GameState.vars[57] = 1;
        GameState.vars[54] = 2;
        assertTrue("shooter fires at a monster", Phone.until(new Phone.Check() {
            public boolean ok() {
                return ActorsTest.find(4) != null;
            }
        }, 15000));
        GameState.vars[54] = 0;
    }

    @Test
    public void c_arenaLocksUntilItsBossDiesAndTheBossBarFalls() throws Exception {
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
        h.stats[0] = h.stats[1] = 5000;
        ActorsTest.walkTo(600);
        assertTrue("camera locked in the arena", Camera.bounded);
        final Entity boss = ActorsTest.find(301);
        assertNotNull(boss);
        assertEquals("boss bar shown", 1, bar("bossBarShown"));
        int hp = bar("bossHp");
        for (int i = 0; i < 60 && bar("bossHp") >= hp; i++) {
            ActorsTest.hold(h.posX > boss.posX ? Phone.LEFT : Phone.RIGHT, 60);
            Phone.key(Phone.FIRE);
        }
        assertTrue("boss bar fell", bar("bossHp") < hp);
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
        assertTrue("still locked until the hero reaches an edge", Camera.bounded);
        ActorsTest.walkTo(720);
        assertFalse("released at the edge", Camera.bounded);
    }
}
