package unnamed;

import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Background music: one looping player over Settings.sounds. Any failure (no audio device) just
 * leaves the game silent.
 */
public class SoundControl {

    private static Player player;
    /** The track playing or last stopped (-1 none); the pause overlay resumes it. */
    static int track = -1;
    private static int volume;

    /** 0..100; 0 turns sound off. */
    public static void setVolume(int v) {
        volume = v;
        // soundOn follows the volume, so a volume of 0 also makes later play calls do nothing.
        Settings.soundOn = v > 0;
        if (player == null) {
            return;
        }
        // stop keeps the player loaded, so a later play of the same track resumes from where it
        // stopped.
        if (v <= 0) {
            stop();
            return;
        }
        VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
        if (vc != null) {
            vc.setLevel(v);
        }
    }

    /** Loops the track; the same track already loaded goes on from where it stopped. */
    public static void play(int t) {
        if (!Settings.soundOn || Settings.sounds == null || t < 0 || t >= Settings.sounds.length) {
            return;
        }
        try {
            // Switching tracks closes the old player before the new one is built.
            if (player != null && track != t) {
                player.close();
                player = null;
            }
            // The track is recorded even when its data is missing, so the pause overlay still
            // knows what was asked for.
            track = t;
            if (player == null) {
                if (Settings.sounds[t] == null) {
                    return;
                }
                player = Manager.createPlayer(new ByteArrayInputStream(Settings.sounds[t]), "audio/x-wav");
                // -1 loops without end.
                player.setLoopCount(-1);
                // VolumeControl is looked up after realize and prefetch, when the player's
                // controls are available.
                player.realize();
                player.prefetch();
                VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
                if (vc != null) {
                    vc.setLevel(volume);
                }
            }
            if (player.getState() != Player.STARTED) {
                player.start();
            }
        } catch (Exception e) {
            // Dropping the player makes the next play build a new one.
            player = null;
        }
    }

    public static void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception e) {
            player = null;
        }
    }
}
