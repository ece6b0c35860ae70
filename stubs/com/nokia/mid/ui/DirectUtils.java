// Stand-in for the phone's Nokia UI library (com.nokia.mid.ui), which no package registry
// serves: only what the game uses, done over MIDP.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    /** The DirectGraphics view of a MIDP Graphics. */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new MidpDirectGraphics(g);
    }

    /**
     * Unlike Nokia's DirectGraphics, this one has no drawing calls.
     */
    private static class MidpDirectGraphics implements DirectGraphics {
        final Graphics g;

        MidpDirectGraphics(Graphics g) {
            this.g = g;
        }
    }
}
