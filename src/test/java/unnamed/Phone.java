package unnamed;

import org.microemu.app.Headless;

/**
 * Runs the game as the phone does: MicroEmulator (headless, memory RMS) starts game.CMIDlet on a
 * 240x320 device, in this class loader, so a test drives it with keys and reads its state.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * The emulator starts only once per JVM. Later tests go on with the game state earlier ones
     * left.
     */
    private static boolean started;

    static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        new Thread() {
            public void run() {
                // The system class loader makes the game's statics the same ones the tests read
                // and write.
                Headless.main(new String[]{"--appclassloader", "system", "--rms", "memory",
                        "--resizableDevice", "240", "320", "game.CMIDlet"});
            }
        }.start();
        until(new Check() {
            public boolean ok() {
                // GameWorld's class init needs the device: wait for the MIDlet to make it
                return game.CMIDlet.gameWorld != null;
            }
        }, 10000);
    }

    interface Check {
        boolean ok();
    }

    /** Waits up to ms for the check; true when it held. */
    static boolean until(Check check, long ms) {
        // Polls every 20 ms. A check that holds at once returns true even with ms 0.
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(20);
        }
        return true;
    }

    static boolean waitState(final int state, long ms) {
        return until(new Check() {
            public boolean ok() {
                return GameWorld.state == state;
            }
        }, ms);
    }

    /** One key press and release, each held for a few frames. */
    static void key(int code) {
        // 150 ms each way spans a few frames, so the loop's poll sees both the press and the
        // release.
        GameWorld.instance.keyPressed(code);
        sleep(150);
        GameWorld.instance.keyReleased(code);
        sleep(150);
    }

    static void tap(int x, int y) {
        GameWorld.instance.pointerPressed(x, y);
        sleep(100);
        GameWorld.instance.pointerReleased(x, y);
        sleep(150);
    }

    /** From a fresh start through the splash and the sound prompt (sound off) to the main menu. */
    static void toMainMenu() {
        start();
        // State 21 is the sound prompt; RIGHT_SOFT answers no and leads to state 2. A failure
        // throws so the test stops at its setup.
        if (!waitState(21, 15000)) {
            throw new IllegalStateException("no sound prompt, state " + GameWorld.state);
        }
        key(RIGHT_SOFT);
        if (!waitState(2, 5000)) {
            throw new IllegalStateException("no main menu, state " + GameWorld.state);
        }
    }

    /** From the main menu's 新游戏 (first item), the intro story skipped, until scene 0 has loaded. */
    static void newGame() {
        key(FIRE);
        if (!waitState(1, 5000)) {
            throw new IllegalStateException("no intro, state " + GameWorld.state);
        }
        // Two RIGHT_SOFT presses skip the story. Loading (state 3) may take up to 30 s.
        key(RIGHT_SOFT);
        key(RIGHT_SOFT);
        if (!until(new Check() {
            public boolean ok() {
                return GameWorld.state != 1 && GameWorld.state != 3;
            }
        }, 30000)) {
            throw new IllegalStateException("scene 0 not loaded");
        }
    }

    /** Scene 0's intro script (its dialog answered with fire) until the tutorial has begun. */
    static void toPrompt() {
        if (!until(new Check() {
            public boolean ok() {
                // Each poll in a dialog presses fire, which takes about 300 ms.
                if (GameWorld.state == 15) {
                    key(FIRE);
                }
                // vars[11] is the tutorial step; above 0 means it has begun.
                return GameWorld.state == 4 && GameState.vars[11] > 0;
            }
        }, 20000)) {
            throw new IllegalStateException("intro script not done, state " + GameWorld.state);
        }
    }

    /** newGame, the intro and the tutorial until free play. */
    static void toFreePlay() {
        newGame();
        toPrompt();
        tutorial();
    }

    /** Each tutorial step's key (9 once the hero has the 100 points it costs) until free play. */
    static void tutorial() {
        final int[] last = {0};
        if (!until(new Check() {
            public boolean ok() {
                int step = GameState.vars[11];
                // Keys only when the step has changed. Step 9 waits for 100 stamina, and steps
                // from 30 on get none. A step that does not advance on its key is not tried again.
                if (step != last[0] && step < 30 && (step != 9 || GameWorld.hero.stats[2] == 100)) {
                    last[0] = step;
                    // Steps 2, 4, 5 and 6 take UP, LEFT, FIRE and RIGHT; others their digit, step
                    // 3 -> '3'.
                    key(step == 2 ? UP : step == 4 ? LEFT : step == 5 ? FIRE : step == 6 ? RIGHT : '0' + step);
                }
                return GameWorld.state == 4 && step == 39;
            }
        }, 60000)) {
            throw new IllegalStateException("tutorial not done, step " + GameState.vars[11]);
        }
    }

    /** Colour 0xRRGGBB of screen point x,y as last painted. */
    static int pixel(int x, int y) {
        int[] p = new int[1];
        // Alpha is masked off, so colours compare as 0xRRGGBB.
        org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xffffff;
    }

    /** True when x,y shows colour within ms (the game paints straight to the screen: one read may catch half a frame). */
    static boolean shows(final int x, final int y, final int colour, long ms) {
        return until(new Check() {
            public boolean ok() {
                return pixel(x, y) == colour;
            }
        }, ms);
    }

    /** The whole screen as last painted: 240x320 colours 0xRRGGBB, row by row. */
    static int[] screen() {
        int[] p = new int[240 * 320];
        org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(p, 0, 240, 0, 0, 240, 320);
        for (int i = 0; i < p.length; i++) {
            p[i] &= 0xffffff;
        }
        return p;
    }

    /** A static field the game keeps private. */
    static Object field(Class c, String name) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            // The field is static, so get takes null. Checked exceptions come back as
            // RuntimeException.
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
