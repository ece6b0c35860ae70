package unnamed;

import org.microemu.app.Headless;

/**
 * Runs the game as the phone does: MicroEmulator (headless, memory RMS) starts game.CMIDlet on a
 * 240x320 device, in this class loader, so a test drives it with keys and reads its state.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static boolean started;

    static synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        new Thread() {
            public void run() {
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
        if (!waitState(21, 15000)) {
            throw new IllegalStateException("no sound prompt, state " + GameWorld.state);
        }
        key(RIGHT_SOFT);
        if (!waitState(2, 5000)) {
            throw new IllegalStateException("no main menu, state " + GameWorld.state);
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
