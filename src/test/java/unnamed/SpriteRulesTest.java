/*
 * Loads map and sprite-sheet data straight from the resources "m" and "ab" while the main menu
 * shows. It pins facts the game relies on: cell values in and around the map, scene sheet lists,
 * loading and freeing sheets, and animation stepping with status bits 4 and 8. All three tests
 * share the phone started once in phone(). TileMap.cols is static, so each load replaces it.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules the game rests on from the map and sheet loaders ("m", "ab"), read at the main menu (no scene loaded). */
public class SpriteRulesTest {

    @BeforeClass
    public static void phone() {
        Phone.toMainMenu();
    }

    @Test
    public void mapCellsAreFreeSolidOrDropThroughAndOutsideIsSolidButAbove() {
        TileMap m = new TileMap();
        m.load(0, "m");
        assertEquals(60, TileMap.cols);
        // Reads left of column 0, right of column 59 and below give the ground value 10, while
        // above gives air, 0. Row 24 is already below, so scene 0's map has 24 rows.
        assertEquals("ground", 10, m.getTile(5, 21));
        assertEquals("platform", 17, m.getTile(8, 17));
        assertEquals("air", 0, m.getTile(5, 10));
        assertEquals("left of the map", 10, m.getTile(-1, 10));
        assertEquals("right of the map", 10, m.getTile(60, 10));
        assertEquals("below the map", 10, m.getTile(5, 24));
        assertEquals("above the map", 0, m.getTile(5, -1));
        // Scene 1's map comes after scene 0's and has 48 columns. Scene 9 has none and falls back
        // to scene 0's.
        m.load(1, "m");
        assertEquals("scene 1's map, past scene 0's", 48, TileMap.cols);
        m.load(9, "m");
        assertEquals("a scene without a map gets the first", 60, TileMap.cols);
    }

    @Test
    public void animationSetsBit4PastItsLastStepThenLoopsOrHoldsWithBit8() {
        SpriteSheet[] defs = new SpriteSheet[13];
        SpriteSheet.load("ab", new int[]{4}, defs, new Animation[13]);
        AnimSprite s = new AnimSprite(defs[4], 0, 0, 8);   // monster attack, hit on the middle step
        // Only sheet 4 is loaded into a 13-slot array. Animation 8 has n steps, each taken here as
        // stepTicks[8][0] ticks long.
        int n = s.frameCount(8), ticks = defs[4].stepTicks[8][0];
        assertTrue("no hit box on step 0", s.frameData[6] <= s.frameData[4]);
        // Starting from i = 1, n*ticks - 1 advances land on the last tick of the last step. For
        // example, 3 steps of 2 ticks take 5 advances to reach step 2, and the 6th sets bit 4 and
        // wraps to step 0.
        for (int i = 1; i < n * ticks; i++) {
            s.advance();
        }
        assertEquals(n - 1, s.frame);
        assertFalse(s.hasStatus(4));
        s.advance();
        assertTrue("past the end", s.hasStatus(4));
        assertEquals("looped", 0, s.frame);
        // setAnimation clears bit 4. With bit 8 set, three full cycles of advances end held on the
        // last step with bit 4 set instead of looping.
        s.setAnimation(8);
        assertFalse(s.hasStatus(4));
        s.setStatus(8);
        for (int i = 0; i < 3 * n * ticks; i++) {
            s.advance();
        }
        assertTrue(s.hasStatus(4));
        assertEquals("held", n - 1, s.frame);
        s.clearStatus(8);
        // With bit 8 cleared and speed 1, ticks + 1 advances are needed to leave the held last
        // step and loop back to 0.
        s.speed = 1;
        for (int i = 0; i < ticks + 1; i++) {
            s.advance();
        }
        assertEquals("loops again, speed adds a tick per step", 0, s.frame);
        // The middle step's frame data has the hit box that step 0 lacked.
        s.setFrame(n / 2);
        assertTrue("hit box on the swing", s.frameData[6] > s.frameData[4]);
    }

    @Test
    public void sceneListsFallBackToScene0AndLoadKeepsLoadedSheets() {
        // Scene 9 has no sheet list and gets scene 0's, and freeing scene 0 releases only sheet
        // 11.
        assertArrayEquals(SpriteSheet.getSceneResources(0), SpriteSheet.getSceneResources(9));
        assertArrayEquals("only the scene's own sheets are freed", new int[]{11}, SpriteSheet.getReleaseList(0));
        SpriteSheet[] defs = new SpriteSheet[13];
        Animation[] imgs = new Animation[13];
        SpriteSheet.load("ab", new int[]{2}, defs, imgs);
        SpriteSheet first = defs[2];
        // Reloading with sheet 2 already present keeps the same object, yet sheet 11 is still read
        // from further along the data.
        SpriteSheet.load("ab", new int[]{2, 11}, defs, imgs);
        assertSame(first, defs[2]);
        assertNotNull("read past the skipped sheets", defs[11]);
        assertEquals("portrait step value = name plate", 3, new AnimSprite(defs[2], 0, 0, 3).getFrameValue(3, 0));
        Image img = Image.createImage(40, 40);
        Graphics g = img.getGraphics();
        // The clip set here must be back after draw. The 16x16 block at (10, 10) covers pixel (15,
        // 15), which must read 0x808080.
        g.setClip(1, 2, 30, 30);
        SpriteSheet.apply(imgs);
        defs[11].draw(g, 6, 10, 10, 0, (byte) 0);   // tile frame 6: a 16x16 block
        int[] px = new int[1];
        img.getRGB(px, 0, 1, 15, 15, 1, 1);
        assertEquals("drawn", 0x808080, px[0] & 0xffffff);
        assertEquals("caller's clip back", 2, g.getClipY());
        assertEquals(30, g.getClipHeight());
        // release empties both the definition slot and the image slot of each listed sheet.
        SpriteSheet.release(new int[]{2}, defs, imgs);
        assertNull(defs[2]);
        assertNull(imgs[2]);
    }
}
