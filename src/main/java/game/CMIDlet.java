package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameWorld;

/**
 * The MIDlet the phone starts: builds the one GameWorld (which starts its own loop thread) and
 * shows it.
 */
public class CMIDlet extends MIDlet {

    public static CMIDlet instance;
    public static GameWorld gameWorld;

    protected void startApp() {
        instance = this;
        // startApp runs again after every pause, so the world is built only once; a resume shows
        // the same game and does not start a second loop thread.
        if (gameWorld == null) {
            gameWorld = new GameWorld();
        }
        Display.getDisplay(this).setCurrent(gameWorld);
    }

    /** An interruption stops the sound and pauses the game, as losing the screen does. */
    protected void pauseApp() {
        if (gameWorld != null) {
            gameWorld.hideNotify();
        }
    }

    /** Nothing to save: the game writes its records as it goes. */
    protected void destroyApp(boolean unconditional) {
    }
}
