package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Image table of one sprite sheet: the PNGs its frame rectangles are cut from.
 */
public class Animation {

    public Image[] images;

    public Animation(int count) {
        images = new Image[count];
    }

    /**
     * Drops the references so the images can be collected; the table keeps its length.
     */
    public void release() {
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
    }
}
