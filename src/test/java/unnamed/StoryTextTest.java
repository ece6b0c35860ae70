package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** 新游戏 without a save: the intro story's white text wraps inside its box (x 40..200, y 60..260) and scrolls up. */
public class StoryTextTest {

    /** Bounds {minX, minY, maxX, maxY} of the white text pixels on the screen. */
    static int[] textBounds() {
        // The screen is 240x320 row-major: i = 14440 is x 40, y 60.
        int[] s = Phone.screen();
        // Mins start at the screen size and maxes at -1, so with no white pixel min exceeds max.
        int[] b = {240, 320, -1, -1};
        for (int i = 0; i < s.length; i++) {
            if (s[i] == 0xffffff) {
                b[0] = Math.min(b[0], i % 240);
                b[1] = Math.min(b[1], i / 240);
                b[2] = Math.max(b[2], i % 240);
                b[3] = Math.max(b[3], i / 240);
            }
        }
        return b;
    }

    @Test
    public void storyTextWrapsAndScrollsInItsBox() {
        Phone.toMainMenu();
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitState(1, 3000));
        // Two samples one second apart; the top edge must rise by more than 5 px.
        Phone.sleep(2000);
        int[] a = textBounds();
        Phone.sleep(1000);
        int[] b = textBounds();
        assertTrue("scrolls up: " + a[1] + " then " + b[1], b[1] < a[1] - 5);
        assertTrue("several lines: " + b[1] + ".." + b[3], b[3] - b[1] > 3 * TextConfig.lineHeight);
        // 39 and 201 allow one pixel of slack on the 40..200 box.
        assertTrue("inside the box: " + b[0] + "," + b[1] + ".." + b[2] + "," + b[3],
                b[0] >= 39 && b[2] <= 201 && b[1] >= 60 && b[3] < 260);
    }
}
