/*
 * Draws a tile map into a 256 by 352 off-screen image used as a ring buffer. updateView converts a
 * camera position into the tile range it covers and redraws only the columns or rows that came
 * into view, through renderRegion. paint copies the matching window of the ring to the screen in
 * up to four pieces, then draws the back-layer tiles straight onto the screen. The constructor
 * must set map, and resetBounds and createBuffer must run before updateView or paint, since they
 * supply loadedWidth, loadedHeight and the buffer those methods read.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer {

    public static TileMap map;
    public static int bufferWidth;
    public static int bufferHeight;
    public static Image buffer;
    public static Graphics bufferGraphics;
    public static int viewLeft;
    public static int viewRight;
    public static int viewTop;
    public static int viewBottom;
    public static boolean drawEnabled;
    /**
     * Pixel extent of the filled part of the map, measured by resetBounds; updateView and paint
     * scale camera coordinates into this range.
     */
    public static int loadedWidth;
    public static int loadedHeight;
    public static Image cache;
    public static Image frameImage;
    public static Image iconImage;
    /**
     * Compared with the layer loop index in renderRegion to pick which tile array feeds each pass.
     */
    public static byte layerFront = 0;
    public static byte layerBack = 1;
    public static byte layerCollision = 2;
    /**
     * When false, paint skips copying the buffer and draws the back layer directly.
     */
    public static boolean wrapX = true;

    static {
        short[] heights = new short[]{
            320, 320, 320, 320, 320, 320, 320, 320, 320, 320, 320, 320, 320, 320,
            320, 320, 320, 320, 320, 320, 320, 320, 320, 320, 320, 320, 320, 320, 320, 320
        };
        String[] codes = new String[]{
            "ks",
            "ry",
            "jl",
            "jl",
            "jl",
            "jl",
            "ks",
            "ks",
            "ks",
            "ks",
            "ks",
            "ks",
            "ytl",
            "ytl",
            "az",
            "az",
            "az",
            "ry",
            "ry",
            "ry"
        };
    }

    // constructor

    public MapRenderer(TileMap m) {
        map = m;
    }

    /**
     * Remeasures the filled area from the current front tiles and drops the cached image; call it
     * after the map contents change.
     */
    public static final void resetBounds(int sceneId) {
        loadedWidth = findFreeWidth();
        loadedHeight = findFreeHeight();
        cache = null;
    }

    /**
     * Scans the first row for the first -1 tile: one at column 30 gives 480 pixels, and a full row
     * gives the whole map width.
     */
    private static int findFreeWidth() {
        for (int i = 0; i < TileMap.cols; i++) {
            if (map.frontTiles[i] == -1) {
                return i * 16;
            }
        }

        return TileMap.cols * 16;
    }

    /**
     * Same scan down the first column, stepping a full row width per tile.
     */
    private static int findFreeHeight() {
        for (int i = 0; i < TileMap.rows; i++) {
            if (map.frontTiles[i * TileMap.cols] == -1) {
                return i * 16;
            }
        }

        return TileMap.rows * 16;
    }

    /**
     * 256 by 352 is 16 by 22 tiles, exactly the 16 columns and 22 rows that updateView asks
     * renderRegion to fill.
     */
    public static final void createBuffer() {
        bufferWidth = 256;
        bufferHeight = 352;
        buffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = buffer.getGraphics();
    }

    /**
     * Maps x and y from the map's scroll range onto the loaded range, then compares the resulting
     * tile window with the one last drawn.
     */
    public final void updateView(int x, int y, boolean force) {
        int maxX = loadedWidth - 240;
        int maxY = loadedHeight - 320;
        // Example: loadedWidth 480, pixelWidth 720, x 240 gives 240*240/480 = 120, so column 7; a
        // map exactly one screen wide or high pins that axis to 0, as paint does.
        int colL = map.pixelWidth - 240 != 0 ? ((x * maxX) / (map.pixelWidth - 240)) / 16 : 0;
        int rowT = map.pixelHeight - 320 != 0 ? ((y * maxY) / (map.pixelHeight - 320)) / 16 : 0;
        // colL to colR spans 16 columns and rowT to rowB spans 22 rows, matching the buffer so no
        // wrapped tile overwrites one still in view.
        int colR = colL + (20 - 5);
        int rowB = rowT + 20 + 1;

        // After a forced full redraw the stored window equals the new one, so the strip checks
        // below do nothing.
        if (force) {
            this.renderRegion(colL, rowT, colR, rowB);
            viewLeft = colL;
            viewTop = rowT;
            viewRight = colR;
            viewBottom = rowB;
        }

        // Only the newly exposed strip is drawn. Moving right from columns 0–15 to 2–17 renders
        // columns 16–17, while moving left renders from the new left edge up to the old one.
        if (viewLeft != colL || viewRight != colR) {
            int stripL;
            int stripR;

            if (viewLeft < colL) {
                stripL = viewRight + 1;
                stripR = colR;
            } else {
                stripL = colL;
                stripR = viewLeft - 1;
            }

            this.renderRegion(stripL, rowT, stripR, rowB);

            viewLeft = colL;
            viewRight = colR;
        }

        // Row strips use the new column range, so a diagonal move also fills the corner the column
        // strip missed.
        if (viewTop != rowT || viewBottom != rowB) {
            int stripT;
            int stripB;

            if (viewTop < rowT) {
                stripT = viewBottom + 1;
                stripB = rowB;
            } else {
                stripT = rowT;
                stripB = viewTop - 1;
            }

            this.renderRegion(colL, stripT, colR, stripB);

            viewTop = rowT;
            viewBottom = rowB;
        }
    }

    /**
     * Clamps the range to the map and draws each tile into the buffer at its position modulo the
     * buffer size, so tile column i always lands at (i * 16) % 256.
     */
    public final void renderRegion(int colL, int rowT, int colR, int rowB) {
        // Tiles take the world's images, whatever table the last draw of the HUD left.
        SpriteSheet.apply(ObjectTypes.images);
        // keeps its value across layers that match none of the known layer ids
        int tileID = 0;
        int tx = 0;
        int ty;
        int index;

        if (colL < 0) {
            colL = 0;
        }

        if (rowT < 0) {
            rowT = 0;
        }

        if (colR >= TileMap.cols) {
            colR = TileMap.cols - 1;
        }

        if (rowB >= TileMap.rows) {
            rowB = TileMap.rows - 1;
        }

        // The start row is wrapped here, and each later row advances by 16 and wraps again at the
        // bottom of the loop.
        ty = (rowT * 16) % bufferHeight;

        for (int j = rowT; j <= rowB; ++j) {
            tx = (colL * 16) % bufferWidth;

            for (int i = colL; i <= colR; ++i) {
                for (int k = 0; k < map.layerCount; ++k) {
                    index = TileMap.cols * j + i;

                    if (k == layerFront) {
                        tileID = map.frontTiles[index];

                        // Values below -1 are stored bytes read as signed, so masking turns -2
                        // into tile 254; -1 stays as the empty marker.
                        if (tileID < -1) {
                            tileID &= 0xff;
                        }
                    } else if (k == layerBack) {
                        tileID = map.backTiles[index];

                        if (tileID < -1) {
                            tileID &= 0xff;
                        }
                    } else if (k == layerCollision) {
                        tileID = map.getTile(i, j);
                    }

                    if (tileID >= 0) {
                        // Only pass 0, the front layer, draws: tileInfo gives a type and flip
                        // mask, and tileSprites maps the type to a sprite index and frame.
                        if (k == 0) {
                            int tileType = map.tileInfo[tileID << 1] & 0xff;
                            byte flipMask = map.tileInfo[(tileID << 1) + 1];
                            tileID = tileType << 1;
                            byte tileObj = map.tileSprites[tileID++];
                            int frame = map.tileSprites[tileID] & 0xff;
                            TileMap.sprites[tileObj].draw(MapRenderer.bufferGraphics, frame, tx, ty, 0x14, flipMask);
                        }
                    } else if (k == 0) {
                        MapRenderer.bufferGraphics.setColor(0x000000);
                        MapRenderer.bufferGraphics.setClip(tx, ty, 16, 16);
                        MapRenderer.bufferGraphics.fillRect(tx, ty, 16, 16);
                    }
                }

                tx += 16;

                if (tx >= bufferWidth) {
                    tx -= bufferWidth;
                }
            }

            ty += 16;

            if (ty >= bufferHeight) {
                ty -= bufferHeight;
            }
        }
    }

    /**
     * Scales the camera into the loaded range as updateView does, then splits the 240 by 320
     * window wherever it crosses the buffer's right or bottom edge.
     */
    public final void paint(Graphics g, int x, int y) {
        int x0 = 0;
        int y0 = 0;
        int x1;
        int y1;

	// The unscaled position is kept for drawSprites, so the back layer tracks the camera directly
	// while the buffer scrolls at the scaled rate.
	int cameraX = x, cameraY = y;
	
        if (map.pixelWidth - 240 != 0) {
            x = (x * (loadedWidth - 240)) / (map.pixelWidth - 240);
        } else {
            x = 0;
        }

        if (map.pixelHeight - 320 != 0) {
            y = (y * (loadedHeight - 320)) / (map.pixelHeight - 320);
        }

        // With x at 200, x0 is 200 and x1 is 440 % 256 = 184, so the window wraps: 56 pixels come
        // from the buffer's right edge and 184 from its left.
        x0 = x % bufferWidth;
        x1 = (x + 240) % bufferWidth;
		
        // Near the bottom edge, y0 is pinned to the buffer row of the last loaded screen.
        if (y >= loadedHeight - 320) {
            y0 = (loadedHeight - 320) % bufferHeight;
            y1 = loadedHeight % bufferHeight;
        } else {
            y0 = y % bufferHeight;
            y1 = (y + 320) % bufferHeight;
        }

        if (MapRenderer.drawEnabled) {
            if (!MapRenderer.wrapX) {
		int cellY = cameraY / 16;
		int cellX = cameraX / 16;
		int offY = cameraY % 16;
		int offX = cameraX % 16;	 
                this.drawSprites(g, cellX, cellY, offX, offY);
            } else {
                // x1 > x0 means no horizontal wrap; the four branches cover the wrap-free,
                // vertical-only, horizontal-only and both-axes cases.
                if (x1 > x0) {
                    if (y1 > y0) {
                        MapRenderer.drawBuffer(g, x0, y0, 240, 320, 0, 0);
                    } else {
                        MapRenderer.drawBuffer(g, x0, y0, 240, 320 - y1, 0, 0);
                        MapRenderer.drawBuffer(g, x0, 0, 240, y1, 0, 320 - y1);
                    }
                } else if (y1 > y0) {
                    MapRenderer.drawBuffer(g, x0, y0, 240 - x1, 320, 0, 0);
                    MapRenderer.drawBuffer(g, 0, y0, x1, 320, 240 - x1, 0);
                } else {
                    MapRenderer.drawBuffer(g, x0, y0, 240 - x1, 320 - y1, 0, 0);
                    MapRenderer.drawBuffer(g, x0, 0, 240 - x1, y1, 0, 320 - y1);
                    MapRenderer.drawBuffer(g, 0, y0, x1, 320 - y1, 240 - x1, 0);
                    MapRenderer.drawBuffer(g, 0, 0, x1, y1, 240 - x1, 320 - y1);
                }
            }
        }
	
	// The back layer is drawn over the buffer image using whole cells plus a sub-tile pixel offset
	// taken from the camera.
	if (MapRenderer.drawEnabled) {
	    int cellY = cameraY / 16;
	    int cellX = cameraX / 16;
	    int offY = cameraY % 16;
	    int offX = cameraX % 16;
	    this.drawSprites(g, cellX, cellY, offX, offY);
	}	
    }

    /**
     * Covers 16 columns and 21 rows from the given cell, skips negative cells and stops at the
     * map's right or bottom edge.
     */
    private void drawSprites(Graphics g, int cellX, int cellY, int offX, int offY) {
        int cellH = cellY + 20;
        int cellW = cellX + (20 - 5);

        for (int cy = cellY; cy <= cellH; ++cy) {
            if (cy >= 0) {
                if (cy >= TileMap.rows) {
                    return;
                }

                for (int cx = cellX; cx <= cellW; ++cx) {
                    if (cx >= 0) {
                        if (cx >= TileMap.cols) {
                            break;
                        }

                        int dx = (cx - cellX) * TileMap.tileWidth - offX;
                        int dy = (cy - cellY) * TileMap.tileHeight - offY;
                        int tileID = map.backTiles[TileMap.cols * cy + cx];

                        // Any stored value other than -1 is read as an unsigned byte id, so -1
                        // alone marks an empty cell.
                        if (tileID != -1) {
                            tileID &= 0xff;
                        }

                        if (tileID > -1) {
                            int spriteType = map.spriteInfo[tileID << 1] & 0xff;
                            byte flipMask = map.spriteInfo[(tileID << 1) + 1];
                            int gfxIndex = spriteType << 1;
                            byte spriteObj = map.spriteIds[gfxIndex++];
                            int frame = map.spriteIds[gfxIndex] & 0xff;
                            TileMap.sprites[spriteObj].draw(g, frame, dx, dy, 20, flipMask);
                        }
                    }
                }
            }
        }
    }

    /**
     * The clip limits output to the destination rectangle, and offsetting the whole buffer by dest
     * minus src puts buffer point (srcX, srcY) at (destX, destY); 0x14 is Graphics.TOP |
     * Graphics.LEFT.
     */
    public static final void drawBuffer(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY) {
        g.setClip(destX, destY, width, height);
        g.drawImage(MapRenderer.buffer, destX - srcX, destY - srcY, 0x14);
    }
}
