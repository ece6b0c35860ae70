// Stand-in for the phone's Nokia UI library (com.nokia.mid.ui), which no package registry
// serves: only what the game uses, done over MIDP.
package com.nokia.mid.ui;

/**
 * Nokia's extended drawing interface. The game only obtains it (GameWorld.dg) and calls none of
 * its members, so none are declared here.
 */
public interface DirectGraphics {
}
