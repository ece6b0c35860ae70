package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import game.CMIDlet;

/**
 * Player options, the sound data SoundControl plays, vibration and the boss HP bar.
 */
public class Settings {

    public static boolean soundOn;
    public static boolean musicOn = true;
    public static boolean vibrateOn = true;
    public static boolean showHints = true;

    /** WAV data by track, null when missing. */
    public static byte[][] sounds;

    private static boolean bossBarShown;
    private static int bossMaxHp;
    private static int bossHp;

    public static void setShowHints(boolean on) {
        showHints = on;
    }

    /** Vibrates count times ms long; MIDP has no strength setting, so strength is not used. */
    public static void vibrate(int strength, int ms, int count) {
        // Display needs the MIDlet, so without an instance there is nothing to vibrate.
        if (!vibrateOn || CMIDlet.instance == null) {
            return;
        }
        // One buzz covers all repeats with no gaps: count 3 at 100 ms gives one 300 ms buzz.
        Display.getDisplay(CMIDlet.instance).vibrate(ms * count);
    }

    /** Reads prefix + i + ".wav" for i = 0..count-1. */
    public static void loadSounds(String prefix, int count) {
        sounds = new byte[count][];
        for (int i = 0; i < count; i++) {
            try {
                InputStream in = Settings.class.getResourceAsStream(prefix + i + ".wav");
                // A missing file leaves its slot null, and play then skips that track.
                if (in == null) {
                    continue;
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int n;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
                in.close();
                sounds[i] = out.toByteArray();
            } catch (Exception e) {
                sounds[i] = null;
            }
        }
    }

    public static void pauseSound() {
        SoundControl.stop();
    }

    /** Shows the boss HP bar full. */
    public static void setMaxHp(int maxHp) {
        bossMaxHp = maxHp;
        bossHp = maxHp;
        bossBarShown = true;
    }

    public static void setHp(int hp) {
        bossHp = hp;
    }

    public static void hideHpBar() {
        bossBarShown = false;
    }

    /** The boss HP bar at the top of the screen, under the HUD, while shown. */
    public static void drawHpBar(Graphics g) {
        // A max of 0 or less hides the bar and also avoids dividing by zero.
        if (!bossBarShown || bossMaxHp <= 0) {
            return;
        }
        // HP is clamped to 0..max before scaling: 250 of 1000 gives 160 * 250 / 1000 = 40 px.
        // Multiplying first keeps integer precision.
        int w = 160 * Math.max(0, Math.min(bossHp, bossMaxHp)) / bossMaxHp;
        // Sets the clip to the whole 240x320 screen and does not restore it afterwards.
        g.setClip(0, 0, 240, 320);
        g.setColor(0x000000);
        g.fillRect(40, 26, 160, 6);
        g.setColor(0xd02020);
        g.fillRect(40, 26, w, 6);
        g.setColor(0xffffff);
        g.drawRect(39, 25, 161, 7);
    }
}
