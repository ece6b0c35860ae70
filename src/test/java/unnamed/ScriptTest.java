/*
 * Swaps a small hand-built script and condition into GameState and runs script 0 from free play in
 * scene 0. runScript starts only from free play and only while the script's condition holds. Each
 * jump-unless test kind then takes or skips its branch. The real scripts and conditions are put
 * back in finally, so later tests see the game's own data.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The script interpreter's gate and branches, run from free play in scene 0 with a script of its own. */
public class ScriptTest {

    /**
     * One opcode byte, then each argument as two bytes with the high byte first: cmd(11, 41, 1)
     * gives {11, 0, 41, 0, 1}.
     */
    static byte[] cmd(int op, int... args) {
        byte[] b = new byte[1 + 2 * args.length];
        b[0] = (byte) op;
        for (int i = 0; i < args.length; i++) {
            b[1 + 2 * i] = (byte) (args[i] >> 8);
            b[2 + 2 * i] = (byte) args[i];
        }
        return b;
    }

    /**
     * A condition test as five bytes, kind then a and b big-endian: test(0, 40, 0) is {0, 0, 40,
     * 0, 0}.
     */
    static byte[] test(int kind, int a, int b) {
        return new byte[]{(byte) kind, (byte) (a >> 8), (byte) a, (byte) (b >> 8), (byte) b};
    }

    @Test
    public void conditionsGateTheScriptAndEachTestKindBranches() {
        Phone.toMainMenu();
        Phone.toFreePlay();
        // A JUMP_UNLESS whose test fails jumps to its last argument, skipping the SET after it.
        // The trace therefore sets vars 41, 43 and 44, skips 42 and 45, jumps over 46 and stops at
        // END before 47.
        final int JUMP_UNLESS = 3, JUMP = 4, SET = 11;
        // Choice result 0 is set to 1, so command 8's test against 0 fails.
        ObjectTypes.choiceResults[0] = 1;
        byte[][][] scripts = GameState.scripts, conditions = GameState.conditions;
        // The only condition reads var 40. It holds before the run and fails once command 12 has
        // set var 40 to 1.
        GameState.conditions = new byte[][][]{{test(0, 40, 0)}};
        GameState.scripts = new byte[][][]{{
            cmd(JUMP_UNLESS, 1, 40, 5, 2), cmd(SET, 41, 1),     // 0 var != : holds
            cmd(JUMP_UNLESS, 3, 40, 0, 4), cmd(SET, 42, 1),     // 2 var < : fails, jumps
            cmd(JUMP_UNLESS, 2, 40, 0, 6), cmd(SET, 43, 1),     // 4 var >= : holds
            cmd(JUMP_UNLESS, 4, 0, 0, 8), cmd(SET, 44, 1),      // 6 quest status == : holds
            cmd(JUMP_UNLESS, 5, 0, 0, 10), cmd(SET, 45, 1),     // 8 choice == 0 : fails (answer 1)
            cmd(JUMP, 12), cmd(SET, 46, 1),                     // 10 jump
            cmd(SET, 40, 1), cmd(0), cmd(SET, 47, 1)}};         // 12, END
        try {
            // The first call starts the script. A second call right away returns false because the
            // game has left free play. Once state 4 returns, vars 40..47 are copied out and
            // checked.
            assertTrue(GameState.runScript(0, null));
            assertFalse("only from free play", GameState.runScript(0, null));
            assertTrue(Phone.waitState(4, 2000));
            int[] v = new int[8];
            System.arraycopy(GameState.vars, 40, v, 0, 8);
            assertArrayEquals(new int[]{1, 1, 0, 1, 1, 0, 0, 0}, v);
            assertFalse("its condition now fails", GameState.runScript(0, null));
        } finally {
            GameState.scripts = scripts;
            GameState.conditions = conditions;
        }
    }
}
