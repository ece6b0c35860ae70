// Stand-in for the phone's Nokia UI library (com.nokia.mid.ui), which no package registry
// serves: only what the game uses, done over MIDP.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A canvas that covers the whole screen.
 */
public abstract class FullCanvas extends Canvas {

    /**
     * Unlike Nokia's FullCanvas, addCommand is not refused here.
     */
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
