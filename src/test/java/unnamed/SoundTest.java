/*
 * Checks the game's music through MicroEmulator's WAV player, using a Java Sound mixer built from
 * dynamic proxies and registered by a service file in a temporary directory. The proxy Clip sets
 * the shared playing flag on start or loop and clears it on stop or close, and lines counts the
 * Clips handed out. The tests run in name order on one phone: sound on at the prompt, sound off
 * through 设置, a new game's scene track, then pauseApp and resume.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Music through MicroEmulator's WAV player. A build machine has no audio device, so a stand-in
 * Java Sound mixer gives the player its Clip and records whether that Clip is playing.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundTest {

    /**
     * Changed by whichever game thread drives the Clip and polled by the test thread, so volatile
     * makes each change visible.
     */
    static volatile boolean playing;
    /**
     * Counts getLine calls. a_ expects none before the sound prompt is answered.
     */
    static int lines;

    @BeforeClass
    public static void start() throws Exception {
        // A new directory per run (nanoTime suffix) holds only the service file, which names
        // Mixers. deleteOnExit deletes in reverse order of registration, so the file goes before
        // its folders.
        File dir = new File(System.getProperty("java.io.tmpdir"), "mixer" + System.nanoTime());
        String service = "META-INF/services/javax.sound.sampled.spi.MixerProvider";
        new File(dir, "META-INF/services").mkdirs();
        for (String name : new String[]{"", "META-INF", "META-INF/services", service}) {
            new File(dir, name).deleteOnExit();
        }
        FileOutputStream out = new FileOutputStream(new File(dir, service));
        out.write("unnamed.SoundTest$Mixers".getBytes());
        out.close();
        // Java Sound finds mixers through the context class loader; the game's threads inherit it.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[]{dir.toURI().toURL()}, SoundTest.class.getClassLoader()));
        // Naming the provider class in this property makes AudioSystem.getClip take its Clip from
        // this provider's mixer.
        System.setProperty("javax.sound.sampled.Clip", "unnamed.SoundTest$Mixers");
        Phone.start();
        // Phone.start shows the splash first, so up to 15 seconds are allowed to reach the sound
        // prompt, state 21, where a_ begins.
        assertTrue(Phone.waitState(21, 15000));
    }

    /**
     * Offers a single mixer described by INFO; getMixer returns a new proxy Mixer whatever info it
     * is asked for.
     */
    public static class Mixers extends MixerProvider {
        /**
         * The empty anonymous subclass is needed because Mixer.Info's constructor is protected.
         */
        static final Mixer.Info INFO = new Mixer.Info("stand-in", "", "", "") {
        };

        public Mixer.Info[] getMixerInfo() {
            return new Mixer.Info[]{INFO};
        }

        public Mixer getMixer(Mixer.Info info) {
            return (Mixer) line(Mixer.class);
        }
    }

    /**
     * Any call on the proxy falls through these checks in order. getLine counts and returns a new
     * Clip proxy, and getMixerInfo returns INFO. start or loop sets playing, and stop or close
     * clears it. Other calls return by type: true only for isLineSupported, -1 for int, 0 for long
     * and float, and null otherwise.
     */
    static Object line(Class c) {
        return Proxy.newProxyInstance(SoundTest.class.getClassLoader(), new Class[]{c}, new InvocationHandler() {
            public Object invoke(Object p, Method m, Object[] a) {
                String n = m.getName();
                if (n.equals("getLine")) {
                    lines++;
                    return line(Clip.class);
                }
                if (n.equals("getMixerInfo")) {
                    return Mixers.INFO;
                }
                if (n.equals("loop") || n.equals("start")) {
                    playing = true;
                } else if (n.equals("stop") || n.equals("close")) {
                    playing = false;
                }
                Class r = m.getReturnType();
                return r == boolean.class ? (Object) Boolean.valueOf(n.equals("isLineSupported")) : r == int.class ? (Object) Integer.valueOf(-1) : r == long.class ? (Object) Long.valueOf(0) : r == float.class ? (Object) Float.valueOf(0) : null;
            }
        });
    }

    /**
     * Polls up to 3 seconds for the flag, then waits 300 ms more and asserts again, so a flag that
     * flips back soon after still fails.
     */
    static void waitPlaying(final boolean on) {
        Phone.until(new Phone.Check() {
            public boolean ok() {
                return playing == on;
            }
        }, 3000);
        Phone.sleep(300);
        assertEquals(on, playing);
    }

    @Test
    public void a_soundOnAtThePromptPlaysTheMenuTrack() {
        // No Clip exists until the prompt is answered. Left soft turns sound on, the menu (state
        // 2) comes up, and track 0 plays.
        assertEquals("no player before the choice", 0, lines);
        Phone.key(Phone.LEFT_SOFT);
        assertTrue(Phone.waitState(2, 5000));
        waitPlaying(true);
        assertEquals(0, SoundControl.track);
        assertTrue(Settings.soundOn);
    }

    /** 设置 reopens the prompt; off stops the music and the menu does not start it again. */
    @Test
    public void b_soundOffSilencesItAndTheNextPromptReadsTheSavedChoice() {
        // Two downs reach 设置, and fire there reopens the prompt. The volume is back to 100 there,
        // and right soft turns sound off with playing cleared.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        GameWorld.soundVolume = 0; // as at a fresh start: only RMS SFIG can bring back the 100
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitState(21, 3000));
        assertEquals(100, GameWorld.soundVolume);
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue(Phone.waitState(2, 3000));
        waitPlaying(false);
        assertFalse(Settings.soundOn);
    }

    @Test
    public void c_newGamePlaysTheSceneTrack() {
        // Sound is turned back on at the prompt and the menu track starts. Stopping it by hand
        // means the playing seen after Phone.newGame can only come from scene 0.
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.waitState(21, 3000));
        Phone.key(Phone.FIRE);
        waitPlaying(true);
        SoundControl.stop(); // only the new scene may start it now
        Phone.newGame();
        waitPlaying(true);
        assertEquals(0, GameWorld.sceneId);
        assertEquals("scene 0's track", 0, SoundControl.track);
    }

    /** The phone's interruption (pauseApp) pauses and stops; fire resumes the stopped track (a scene of track 3 stays on 3). */
    @Test
    public void d_interruptionPausesAndFireResumesTheMusic() throws Exception {
        // Track 3 is started directly, and pauseApp is called through MicroEmulator's
        // MIDletAccess. GameWorld's paused flag must then be set and the Clip stopped; fire clears
        // the flag and plays the same track again.
        SoundControl.play(3);
        org.microemu.MIDletAccess phone = org.microemu.MIDletBridge.getMIDletAccess(game.CMIDlet.instance);
        phone.pauseApp();
        assertTrue(paused());
        waitPlaying(false);
        Phone.key(Phone.FIRE);
        assertFalse(paused());
        waitPlaying(true);
        assertEquals(3, SoundControl.track);
    }

    static boolean paused() {
        // Reads GameWorld's paused field by reflection through Phone.field and unboxes it.
        return ((Boolean) Phone.field(GameWorld.class, "paused")).booleanValue();
    }
}
