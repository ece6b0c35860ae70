/*
 * Positions a 240 by 320 view over the map: setTarget records the point to centre on, and
 * updateCamera clamps the view's top-left corner to the optional bounds and to the map's pixel
 * size. It then either jumps there or eases toward it, and stores the result in cameraX, cameraY
 * and viewRect. updateCamera reads MapRenderer.map, so a map must be set before the first call.
 */
package unnamed;

public final class Camera {

    public static int targetX = 240 >> 1;
    public static int targetY = 320 >> 1;
    public static int cameraX;
    public static int cameraY;
    public static short[] viewRect = new short[4];
    public static short[] bounds = new short[4];
    public static boolean bounded;
    public static Entity target;

    /**
     * Turns the target centre into a top-left corner by subtracting half the screen, clamps it,
     * then moves the camera and refreshes viewRect from the final position.
     */
    public static final void updateCamera(boolean smooth) {
        int newX = targetX - (240 >> 1);
        int newY = targetY - (320 >> 1);

        // bounds holds left, top, right and bottom in pixels and is applied first, so the map-edge
        // clamps that follow win where the two disagree.
        if (bounded) {
            if (newX < bounds[0]) {
                newX = bounds[0];
            }

            // With bounds[2] at 1000 and newX at 900, the corner is pulled back to 1000 - 240 - 1
            // = 759.
            if (newX >= bounds[2] - 240) {
                newX = bounds[2] - 240 - 1;
            }

            if (newY < bounds[1]) {
                newY = bounds[1];
            }

            if (newY >= bounds[3] - 320) {
                newY = bounds[3] - 320 - 1;
            }

            if (newX < 0) {
                newX = 0;
            }

            if (newX >= MapRenderer.map.pixelWidth - 240) {
                newX = (MapRenderer.map.pixelWidth - 240) - 1;
            }

            if (newY < 0) {
                newY = 0;
            }

            if (newY >= MapRenderer.map.pixelHeight - 320) {
                newY = (MapRenderer.map.pixelHeight - 320) - 1;
            }
        } else {
            if (newX < 0) {
                newX = 0;
            }

            if (newX >= MapRenderer.map.pixelWidth - 240) {
                newX = (MapRenderer.map.pixelWidth - 240) - 1;
            }

            if (newY < 0) {
                newY = 0;
            }

            if (newY >= MapRenderer.map.pixelHeight - 320) {
                newY = (MapRenderer.map.pixelHeight - 320) - 1;
            }
        }

        int deltaX;
        int deltaY;

        // Smooth mode caps the larger axis of the step at 30 pixels and scales the other axis by
        // their 8.8 fixed-point ratio, so the direction holds.
        if (smooth) {
            deltaX = newX - cameraX;
            deltaY = newY - cameraY;
            int distX = deltaX >= 0 ? deltaX : -deltaX;
            int distY = deltaY >= 0 ? deltaY : -deltaY;

            // When both distances are equal neither cap applies, so a step of 100 by 100 is not
            // limited to 30.
            if (distX > distY) {
                if (distX > 30) {
                    // Example: deltaX 60, deltaY 30 gives ratio 128; once deltaX is capped to 30,
                    // deltaY becomes 15.
                    int ratio = (deltaY << 8) / deltaX;

                    if (deltaX > 0) {
                        deltaX = 30;
                    } else {
                        deltaX = -30;
                    }

                    deltaY = (deltaX * ratio) >> 8;
                }

            } else if (distX < distY) {
                if (distY > 30) {
                    int ratio = (deltaX << 8) / deltaY;

                    if (deltaY > 0) {
                        deltaY = 30;
                    } else {
                        deltaY = -30;
                    }

                    deltaX = (deltaY * ratio) >> 8;
                }
            }

            // Steps over 5 pixels are halved each call (20 moves 10), while smaller ones are taken
            // whole, so the camera lands exactly on newX.
            if (Math.abs(deltaX) > 5) {
                cameraX += (deltaX / 2);
            } else {
                cameraX += deltaX;
            }

            // Vertical likewise.
            cameraY += Math.abs(deltaY) > 5 ? (deltaY / 2) : deltaY;
        } else {
            // The target is moved onto the clamped centre, so a later smooth update starts from a
            // target that is in range.
            cameraX = newX;
            cameraY = newY;
            targetX = newX + (240 >> 1);
            targetY = newY + (320 >> 1);
        }

        // Stored as shorts, giving left, top, right and bottom of the visible area in map pixels.
        viewRect[0] = (short) cameraX;
        viewRect[1] = (short) cameraY;
        viewRect[2] = (short) (cameraX + 240);
        viewRect[3] = (short) (cameraY + 320);
    }

    public static final void setTarget(int x, int y) {
        targetX = x;
        targetY = y;
    }
}
