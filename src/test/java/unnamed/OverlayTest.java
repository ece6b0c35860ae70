package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The 更多游戏 stand-in panel and the boss HP bar, both drawn over the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OverlayTest {

    /** The menu's keys skip 更多游戏 as the shipped game did, so the test selects it directly. */
    @Test
    public void b_moreGamesOpensThePanelAndAnyKeyClosesItWithoutLeaving() {
        Phone.toMainMenu();
        GameWorld.menuSelection = 3;
        Phone.key(Phone.FIRE);
        assertTrue(CheatOverlay.isActive());
        Phone.key(Phone.DOWN);
        assertFalse(CheatOverlay.isActive());
        Phone.sleep(300);
        assertEquals("the closing key does not reach the menu", 3, GameWorld.menuSelection);
        Phone.key(Phone.DOWN);
        assertEquals("the game runs on", 4, GameWorld.menuSelection);
    }

    /** The bar's red part is hp / maxHp of 160 px, clamped at 0; hide() removes the bar. */
    @Test
    public void a_bossBarShowsTheHpShareUntilHidden() {
        Phone.start();
        Settings.setMaxHp(4000);
        Settings.setHp(1000);
        assertEquals(0xd02020, pixel(79));
        assertEquals(0x000000, pixel(80));
        Settings.setHp(-50);
        assertEquals(0x000000, pixel(40));
        Settings.hide();
        assertEquals(0x123456, pixel(40));
    }

    /** A death mid-fight unloads the scene; the bar must not stay up over the menu and the next game. */
    @Test
    public void c_bossBarLeavesWithTheScene() {
        GameWorld.menuSelection = 0;
        Phone.newGame();
        long calm = 0; // free play once the scene's opening script and dialogs are over
        for (int i = 0; i < 300 && calm < 1500; i++) {
            calm = GameWorld.state == 4 ? calm + 100 : 0;
            if (GameWorld.state == 15) {
                Phone.key(Phone.FIRE);
            } else {
                Phone.sleep(100);
            }
        }
        Settings.setMaxHp(4000);
        GameWorld.hero.stats[0] = 0;
        GameWorld.hero.checkDeath();
        assertTrue(Phone.waitState(23, 10000));
        assertEquals(0x123456, pixel(40));
    }

    static int pixel(int x) {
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
