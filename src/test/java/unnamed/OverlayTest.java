package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The boss HP bar drawn over the game. */
public class OverlayTest {

    /** A death mid-fight unloads the scene; the bar must not stay up over the menu and the next game. */
    @Test
    public void bossBarLeavesWithTheScene() {
        Phone.toMainMenu();
        Phone.toFreePlay();
        // A max HP of 4000 puts the boss bar up before the death.
        Settings.setMaxHp(4000);
        GameWorld.hero.stats[0] = 0;
        GameWorld.hero.checkDeath();
        assertTrue(Phone.waitState(23, 10000));
        // x 40 on row 28 must still show the fill colour, i.e. nothing of the bar drawn.
        assertEquals(0x123456, pixel(40));
    }

    static int pixel(int x) {
        // Filled with a colour the bar does not use; any drawing at the read point changes it.
        Image img = Image.createImage(240, 320);
        Graphics g = img.getGraphics();
        g.setColor(0x123456);
        g.fillRect(0, 0, 240, 320);
        Settings.drawHpBar(g);
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, 28, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
