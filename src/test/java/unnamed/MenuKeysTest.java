/*
 * Drives the main menu in the emulator with key presses and taps, and checks state numbers, menu
 * fields and screen pixels. The tests run in name order, and each starts from the selection, page
 * and message box the previous one left. That is why f first closes boxes and resets the
 * selection. save puts one record in the RMS store so the continue prompt can appear.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Main menu keys, its help, about and message boxes, and taps on the on-screen buttons; in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuKeysTest {

    static void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            Phone.key(codes[i]);
        }
    }

    /** Press and release in one go, quicker than a frame, as a real tap. */
    static void tap(int x, int y) {
        // Unlike Phone.tap, nothing sleeps between the press and the release, so both land before
        // the next poll. The 200 ms afterwards lets the game act on them.
        GameWorld.instance.pointerPressed(x, y);
        GameWorld.instance.pointerReleased(x, y);
        Phone.sleep(200);
    }

    /** Text pixels in the box: the texts here are reddish, their backgrounds dark. */
    static int lit(int x, int y, int w, int h) {
        // Rows are 240 pixels wide, so row j starts at j*240. A pixel counts when its red byte
        // (the colour shifted right by 16) is above 0x60.
        int[] s = Phone.screen();
        int n = 0;
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                n += s[j * 240 + i] >> 16 > 0x60 ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void a_upDownAnd2And8MoveTheSelectionSkippingItem3() {
        Phone.toMainMenu();
        // Starting from 0, DOWN and '8' step down and UP and '2' step up. Item 3 is skipped both
        // ways (2 to 4 and 4 to 2), UP from 0 wraps to 6, and DOWN from 6 wraps back to 0.
        int[] codes = {Phone.DOWN, '8', Phone.DOWN, Phone.UP, '2', Phone.UP, Phone.UP, Phone.DOWN};
        int[] want = {1, 2, 4, 2, 1, 0, 6, 0};
        for (int i = 0; i < codes.length; i++) {
            Phone.key(codes[i]);
            assertEquals("after key " + i, want[i], GameWorld.menuSelection);
        }
    }

    @Test
    public void b_fireAndLeftSoftConfirmRightSoftGoesBack() {
        // From 0, three DOWN presses pass 1 and 2 and reach 4, which opens state 9. One more DOWN,
        // to 5, with LEFT_SOFT opens state 10. Then 6 with FIRE gives state 8, leaving the
        // selection at 6.
        keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertTrue("help", Phone.waitState(9, 2000));
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitState(2, 2000));
        keys(Phone.DOWN, Phone.LEFT_SOFT);
        assertTrue("about", Phone.waitState(10, 2000));
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitState(2, 2000));
        keys(Phone.DOWN, Phone.FIRE);
        assertTrue("quit prompt", Phone.waitState(8, 2000));
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitState(2, 2000));
        assertEquals(6, GameWorld.menuSelection);
    }

    @Test
    public void c_helpPagesTurnWithLeftAndRight() {
        // From 6, two UP presses reach 4, the help item.
        keys(Phone.UP, Phone.UP, Phone.FIRE);
        assertTrue(Phone.waitState(9, 2000));
        // Eight lines per page, rounded up: 17 lines give 16/8 + 1 = 3 pages.
        int pages = (GameWorld.helpLines.length - 1) / 8 + 1;
        assertTrue("pages " + pages, pages >= 2);
        Phone.sleep(200);
        assertTrue("help text drawn", lit(20, 50, 200, 40) > 100);
        // One RIGHT per page is one press more than needed, so the page must stop at pages-1. LEFT
        // and '4' then step back two pages, floored at 0.
        for (int i = 0; i < pages; i++) {
            Phone.key(Phone.RIGHT);
        }
        assertEquals("stops at the last page", pages - 1, GameWorld.helpPage);
        keys(Phone.LEFT, '4');
        assertEquals(pages - 3 < 0 ? 0 : pages - 3, GameWorld.helpPage);
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitState(2, 2000));
    }

    @Test
    public void d_aboutPageShowsItsTextScrollingUp() {
        // From 4, one DOWN reaches 5, the about item. helpLines then holds the about text, whose
        // first line is checked.
        keys(Phone.DOWN, Phone.FIRE);
        assertTrue(Phone.waitState(10, 2000));
        assertEquals("动作角色扮演游戏", GameWorld.helpLines[0]);
        assertTrue("about text scrolls into view", Phone.until(new Phone.Check() {
            public boolean ok() {
                return lit(0, 100, 200, 60) > 100;
            }
        }, 5000));
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitState(2, 2000));
    }

    @Test
    public void e_messageBoxesDrawWithTheirButtons() throws Exception {
        // From 5, three UP presses pass over 3 to item 1. With no record in the store, FIRE shows
        // the no-save box: its panel colour at 10,160 and no panel colour at 10,190, where buttons
        // would be.
        keys(Phone.UP, Phone.UP, Phone.UP, Phone.FIRE);
        assertTrue("没 有 存 档。", GameWorld.showNoSaveMsg);
        assertTrue("panel", Phone.shows(10, 160, 0x853206, 2000));
        assertTrue("no buttons", Phone.pixel(10, 190) != 0x853206);
        Phone.key(Phone.FIRE);
        assertFalse(GameWorld.showNoSaveMsg);
        save();
        Phone.key(Phone.FIRE);
        assertTrue("继续游戏?", GameWorld.showContinueConfirm);
        assertButtons();
        Phone.key(Phone.RIGHT_SOFT);
        // After the continue box is cancelled, UP reaches item 0. With a save present, FIRE there
        // asks before deleting it.
        keys(Phone.UP, Phone.FIRE);
        assertTrue("新游戏将删除存档!", GameWorld.showDeleteConfirm);
        assertButtons();
        Phone.key(Phone.RIGHT_SOFT);
        assertFalse(GameWorld.showDeleteConfirm);
        assertEquals(2, GameWorld.state);
    }

    /** A save as RecordManager writes it, unless one is there: scene 0, no actor states, the vars, no quests, hero at 0,0. */
    static void save() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("SAII", true);
        if (rs.getNumRecords() > 0) {
            rs.closeRecordStore();
            return;
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(0);
        d.writeShort(0);
        MathUtil.writeInts(GameState.vars, d);
        d.writeInt(0);
        d.writeShort(0);
        d.writeLong(0);
        rs.addRecord(b.toByteArray(), 0, b.size());
        rs.closeRecordStore();
    }

    static void assertButtons() {
        // The confirm boxes are checked for one colour at three points: the panel at 10,160 and
        // the two buttons at 59,190 and 179,190. The label check counts reddish pixels inside the
        // left button.
        assertTrue("panel", Phone.shows(10, 160, 0xd0d59b, 2000));
        assertTrue("确定 button", Phone.shows(59, 190, 0xd0d59b, 2000));
        assertTrue("取消 button", Phone.shows(179, 190, 0xd0d59b, 2000));
        assertTrue("确定 label", lit(11, 177, 48, 34) > 20);
    }

    @Test
    public void f_aTapOnTheButtonsActsLikeTheKey() throws Exception {
        // the main menu with a save and 新游戏 selected, whatever e left
        for (int i = 0; i < 3 && (GameWorld.showNoSaveMsg || GameWorld.showContinueConfirm || GameWorld.showDeleteConfirm); i++) {
            Phone.key(Phone.RIGHT_SOFT);
        }
        save();
        for (int i = 0; i < 7 && GameWorld.menuSelection != 0; i++) {
            Phone.key(Phone.UP);
        }
        // Taps on row 300 hit the arrows and fire. x 44 wraps 0 to 6, and two taps at x 196 go 6,
        // 0, 1. Fire on item 1 with a save opens the continue box, and 204,194 is its cancel
        // button.
        tap(44, 300);
        assertEquals("left arrow", 6, GameWorld.menuSelection);
        tap(196, 300);
        tap(196, 300);
        assertEquals("right arrow", 1, GameWorld.menuSelection);
        tap(120, 300);
        assertTrue("fire", GameWorld.showContinueConfirm);
        tap(204, 194);
        assertFalse("取消", GameWorld.showContinueConfirm);
        // Two more right taps go 1, 2, 4, skipping 3, so the fire tap opens help. Taps at 140,305
        // and 100,305 turn its pages, and 220,300 goes back.
        tap(196, 300);
        tap(196, 300);
        tap(120, 300);
        assertTrue("help", Phone.waitState(9, 2000));
        tap(140, 305);
        assertEquals(">>", 1, GameWorld.helpPage);
        tap(100, 305);
        assertEquals("<<", 0, GameWorld.helpPage);
        tap(220, 300);
        assertTrue("back", Phone.waitState(2, 2000));
    }

    @Test
    public void g_linesBreakAtAmpersandBarAndWidth() {
        Font f = TextConfig.defaultFont;
        // Each '&' ends a line, so '&&' leaves an empty one, and '|' breaks a line too. At width
        // 100, every line must fit, and the lines joined must equal the text with its '&' removed,
        // so width breaks lose no character.
        assertArrayEquals(new String[]{"ab", "", "c", "d"}, MathUtil.splitLines("ab&&c|d", f, 240));
        String text = TextConfig.helpText;
        String[] lines = MathUtil.splitLines(text, f, 100);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], f.stringWidth(lines[i]) <= 100);
            joined.append(lines[i]);
        }
        assertEquals("no character lost", text.replace("&", ""), joined.toString());
    }
}
