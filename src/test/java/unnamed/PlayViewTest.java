/*
 * Checks what the game draws from a new game into scene 0. It reads emulator screen pixels, the
 * map's scroll buffer and an offscreen image against fixed colours. The tests run in name order on
 * the one running game: a shows the loading screen, b plays the script and tutorial then walks
 * right, c pages the character menu, d leaves it and compares the scrolled and redrawn buffers,
 * and e draws shots while the game is paused.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** New game: the loading screen, scene 0's map under the camera, the character menu (state 20), the map scrolling in, the actors drawn. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayViewTest {

    /**
     * Colours are 0xRRGGBB, compared exactly with pixels masked to 24 bits.
     */
    static final int WHITE = 0xFFFFFF, GOLD = 0xFFD040, ORANGE = 0xF08020, BROWN = 0x8B5A2B, SKY = 0x203048, BLUE = 0x3070E0;

    /** x of the loading bar's marker on row 225 (the bar spans 43..197), -1 when none is drawn. */
    static int marker() {
        // Returns the first white or gold pixel from x 43 to 194 of row 225. The orange fill is
        // passed over.
        for (int x = 43; x < 195; x++) {
            int c = Phone.pixel(x, 225);
            if (c == WHITE || c == GOLD) {
                return x;
            }
        }
        return -1;
    }

    /** A form's gold edge shows on the left of row 160 within ms. */
    static boolean formEdge(long ms) {
        return Phone.until(new Phone.Check() {
            public boolean ok() {
                // Each poll looks at x 0 to 11 of row 160.
                for (int x = 0; x < 12; x++) {
                    if (Phone.pixel(x, 160) == GOLD) {
                        return true;
                    }
                }
                return false;
            }
        }, ms);
    }

    @Test
    public void a_loadingShowsTheBarFillingUpToItsMovingMarker() {
        Phone.toMainMenu();
        // FIRE on item 0 gives state 1. RIGHT_SOFT is then pressed on each poll still in state 1
        // until loading, state 3, begins.
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitState(1, 5000));
        assertTrue("loading", Phone.until(new Phone.Check() {
            public boolean ok() {
                if (GameWorld.state == 1) {
                    Phone.key(Phone.RIGHT_SOFT);   // skips the story
                }
                return GameWorld.state == 3;
            }
        }, 15000));
        // seen[0] takes the first marker x above 47 and seen[1] the largest later one. For
        // example, markers at 50, 60 and 55 give 50 and 60. seen[2] turns 1 once the frame and the
        // orange fill show on the same poll.
        final int[] seen = {-1, -1, 0};
        Phone.until(new Phone.Check() {
            public boolean ok() {
                int m = marker();
                if (GameWorld.state == 3 && m > 47) {
                    seen[seen[0] < 0 ? 0 : 1] = Math.max(m, seen[1]);
                    // the bar's frame, and its fill left of the marker
                    seen[2] |= Phone.pixel(41, 223) == WHITE && Phone.pixel(44, 225) == ORANGE ? 1 : 0;
                }
                return GameWorld.state != 3;
            }
        }, 15000);
        assertTrue("marker moved " + seen[0] + " -> " + seen[1], seen[1] > seen[0] && seen[0] > 0);
        assertEquals("bar", 1, seen[2]);
    }

    @Test
    public void b_cameraFollowsTheHeroTheFarLayerScrollsSlowerAndTheHudDraws() {
        toPlay();
        // Positions are fixed point, so >> 8 gives pixels. The walk must reach 150 px beyond this
        // start.
        final int x0 = GameWorld.hero.posX >> 8;
        assertTrue("hero walks right", Phone.until(new Phone.Check() {
            public boolean ok() {
                // Dialog states 15 and 18 are answered with FIRE. In state 4, RIGHT is pressed
                // again whenever its bit, 8, is not held.
                if (GameWorld.state == 15 || GameWorld.state == 18) {
                    Phone.key(Phone.FIRE);
                } else if (GameWorld.state == 4 && !Input.isHeld(8)) {
                    // scene changes of the scene's script drop held keys
                    GameWorld.instance.keyPressed(Phone.RIGHT);
                }
                return GameWorld.state == 4 && (GameWorld.hero.posX >> 8) > x0 + 150;
            }
        }, 40000));
        GameWorld.instance.keyReleased(Phone.RIGHT);
        Phone.sleep(300);
        int x = GameWorld.hero.posX >> 8, cam = Camera.cameraX;
        // The hero must stand within 20 px of cameraX + 120, the middle of the 240 px screen.
        assertTrue("camera on the hero: " + cam + " / " + x, cam > 0 && Math.abs(x - cam - 120) < 20);
        TileMap m = MapRenderer.map;
        // The far layer covers loadedWidth-240 pixels while the camera covers pixelWidth-240. For
        // example, cam 400 with widths 720 and 1200 gives 400*480/960 = 200, so viewLeft must be
        // column 200/16 = 12.
        int far = cam * (MapRenderer.loadedWidth - 240) / (m.pixelWidth - 240);
        assertTrue("far layer narrower", MapRenderer.loadedWidth < m.pixelWidth);
        assertEquals("far layer view", far / 16, MapRenderer.viewLeft);
        assertTrue(far < cam);
        assertTrue("far layer sky", Phone.shows(60, 20, SKY, 1000));
        // 350 is a map y, turned into a screen y by subtracting cameraY.
        assertTrue("near layer ground", Phone.shows(60, 350 - Camera.cameraY, BROWN, 1000));
        // stats[2] is set to stats[3], which must draw the gauge out to x 234.
        GameWorld.hero.stats[2] = GameWorld.hero.stats[3];
        assertTrue("full MP gauge to its last column", Phone.shows(234, 3, BLUE, 1000));
    }

    @Test
    public void c_characterMenuPagesDrawTheirForms() {
        toPlay();
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitState(20, 3000));
        assertTrue("status page", formEdge(1000));
        // For pages 1 to 4, RIGHT only moves the choice and must show no form edge. FIRE opens the
        // page, and RIGHT_SOFT leaves it again.
        for (int page = 1; page <= 4; page++) {
            Phone.key(Phone.RIGHT);
            assertFalse("preview of page " + page, formEdge(500));
            Phone.key(Phone.FIRE);
            assertTrue("page " + page, formEdge(1000));
            Phone.key(Phone.RIGHT_SOFT);
        }
    }

    /** The map's scroll buffer: 256x352 colours. */
    static int[] buffer() {
        int[] p = new int[256 * 352];
        MapRenderer.buffer.getRGB(p, 0, 256, 0, 0, 256, 352);
        return p;
    }

    @Test
    public void d_rowsAndColumnsScrollingInAreDrawnAsInAFullRedraw() {
        // RIGHT_SOFT closes the character menu left open by c, returning to state 4.
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitState(4, 2000));
        final HeroPlayer h = GameWorld.hero;
        // At x 161 px, holding UP for 700 ms must land the hero on the platform at y 272 px, with
        // cameraY under 64.
        h.posX = 161 << 8;
        ActorsTest.hold(Phone.UP, 700);
        assertTrue("on the platform, camera up", Phone.until(new Phone.Check() {
            public boolean ok() {
                return h.posY == 272 << 8 && Camera.cameraY < 64;
            }
        }, 5000));
        final int[][] map = new int[2][];
        // While paused, the buffer built up by scrolling is copied. updateView with true then
        // redraws it at the same camera, and the two copies must match pixel for pixel.
        WorldSlipTest.paused(new Runnable() {
            public void run() {
                map[0] = buffer();
                SpriteSheet.apply(ObjectTypes.images);
                GameWorld.mapManager.updateView(Camera.cameraX, Camera.cameraY, true);
                map[1] = buffer();
            }
        });
        assertArrayEquals(map[1], map[0]);
    }

    @Test
    public void e_everyShotInViewIsDrawn() {
        final javax.microedition.lcdui.Image im = javax.microedition.lcdui.Image.createImage(240, 320);
        WorldSlipTest.paused(new Runnable() {
            public void run() {
                // Scans typeIds for the first type whose id is 998.
                int type = 0;
                while (ObjectTypes.typeIds[type] != 998) {
                    type++;
                }
                // two hero shots (AttackAI), 10x6 orange bodies standing on screen points 60,60 and 180,60
                Entity.spawn(type, Camera.cameraX + 60 << 8, Camera.cameraY + 60 << 8, false);
                Entity.spawn(type, Camera.cameraX + 180 << 8, Camera.cameraY + 60 << 8, false);
                SpriteSheet.apply(ObjectTypes.images);
                GameWorld.drawActors(im.getGraphics());
            }
        });
        int[] p = new int[2];
        // Row 57 lies inside a 6 px tall body standing on y 60, at each shot's x.
        im.getRGB(p, 0, 1, 60, 57, 1, 1);
        im.getRGB(p, 1, 1, 180, 57, 1, 1);
        assertEquals("first shot", ORANGE, p[0] & 0xffffff);
        assertEquals("second shot", ORANGE, p[1] & 0xffffff);
    }

    /** Through scene 0's opening script and the tutorial to free play. */
    static void toPlay() {
        // Both wait only for their end conditions, so when the game is already in free play with
        // the tutorial done, they return at once.
        Phone.toPrompt();
        Phone.tutorial();
    }
}
