/*
 * Keeps a tile map made of several byte-grid layers and shows the active one behind a moving
 * camera. load reads every layer and then activates layer 0 through loadLayer, which derives
 * camera limits from the current screen size. snapCamera then jumps the camera and fills the whole
 * buffer, and on each frame moveCamera updates the camera before drawBackground redraws only the
 * strips uncovered since the previous position. The screen-sized buffer wraps: wrapOffsetX and
 * wrapOffsetY mark where the camera's top-left corner sits in it, and drawTiles maps map regions
 * into it modulo the screen size.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    public static int cameraX;
    public static int cameraY;
    public static int prevCameraX;
    public static int prevCameraY;
    /**
     * Active layer indexed [row][column], set by loadLayer. layerOrigins holds each layer's map
     * position as {x, y} in pixels.
     */
    private static byte[][] tiles;
    private static byte[][][] tileLayers;
    private static int[][] layerOrigins;
    public static int mapOriginX;
    public static int mapOriginY;
    public static int limitRight;
    public static int limitBottom;
    private static int tileSize;
    private static short tileSetId;
    /**
     * Largest camera position that keeps the view inside the active layer; a value below the
     * origin means the layer is narrower or shorter than the screen.
     */
    private static int maxCameraX;
    private static int maxCameraY;
    private static int targetX;
    private static int targetY;
    public static int mode;
    public static Image backgroundImage;
    public static Graphics screenGraphics;
    /**
     * Position of the camera's top-left corner inside the wrapping buffer, kept between 0 and the
     * screen size minus one.
     */
    private static int wrapOffsetX;
    private static int wrapOffsetY;
    /**
     * Camera y used when the layer is shorter than the screen, which centres the layer vertically.
     */
    private static int centerY;

    public static void load(DataInputStream stream) throws IOException {
        tileLayers = null;
        tiles = null;
        layerOrigins = null;
        // Counts are read as signed bytes, so a layer, column or row count above 127 comes out
        // negative and the array allocation throws NegativeArraySizeException.
        byte layerCount = stream.readByte();
        tileLayers = new byte[layerCount][][];
        layerOrigins = new int[layerCount][2];
        for (int layer = 0; layer < layerCount; layer++) {
            layerOrigins[layer][0] = stream.readShort();
            layerOrigins[layer][1] = stream.readShort();
            int columns = stream.readByte();
            int rows = stream.readByte();
            tileLayers[layer] = new byte[rows][columns];
            for (int row = 0; row < rows; row++) {
                stream.readFully(tileLayers[layer][row], 0, columns);
            }
        }
        tileSetId = stream.readShort();
        // The boolean is read only to move past it; its value is not kept.
        stream.readBoolean();
        // Tiles are laid on a tileSize grid in both directions, taken from Sprite.height for the
        // tile set and index 0.
        tileSize = Sprite.height(tileSetId, 0);
        loadLayer(0);
        mode = 0;
    }

    // Draws map tiles into the wrapping off-screen buffer, splitting regions that cross the buffer edge.
    private static void drawTiles(int srcX, int srcY, int dstX, int dstY, int width, int height) {
        // Java's remainder keeps the sign of the dividend, so a negative source position is
        // shifted up by one screen size to land inside the buffer.
        int sx = srcX % GameCanvas.screenWidth;
        if (sx < 0) {
            sx += GameCanvas.screenWidth;
        }
        int sy = srcY % GameCanvas.screenHeight;
        if (sy < 0) {
            sy += GameCanvas.screenHeight;
        }
        int overflowX = (sx + width) - GameCanvas.screenWidth;
        int overflowY = (sy + height) - GameCanvas.screenHeight;
        // A region crossing the buffer's right or bottom edge is split in two and each half
        // recursed; the second half starts at screenWidth, which wraps to 0. Example: with screen
        // width 240, sx 230 and width 20, the overflow is 10, so the region is drawn as 230 to 239
        // and then 0 to 9, with the map x advanced by 10.
        if (overflowX > 0) {
            drawTiles(sx, sy, dstX, dstY, width - overflowX, height);
            drawTiles(GameCanvas.screenWidth, sy, (dstX + width) - overflowX, dstY, overflowX, height);
            return;
        }
        if (overflowY > 0) {
            drawTiles(sx, sy, dstX, dstY, width, height - overflowY);
            drawTiles(sx, GameCanvas.screenHeight, dstX, (dstY + height) - overflowY, width, overflowY);
            return;
        }
        int offX = dstX - mapOriginX;
        int offY = dstY - mapOriginY;
        // Integer division and remainder round toward zero, so a negative offset moves one tile
        // further back. Example: with tileSize 16 and offX -5, the remainder is -5, startX is sx
        // minus 11 and firstCol is -1, the tile covering map offsets -16 to -1.
        int startX = sx - (offX % tileSize);
        if (offX < 0) {
            startX -= tileSize;
        }
        int startY = sy - (offY % tileSize);
        if (offY < 0) {
            startY -= tileSize;
        }
        int firstCol = offX / tileSize;
        if (offX < 0) {
            firstCol--;
        }
        int firstRow = offY / tileSize;
        if (offY < 0) {
            firstRow--;
        }
        // The counts run through the column or row holding the last pixel, plus one when the end
        // is not negative. The clip set below keeps tiles drawn past the region from reaching
        // neighbouring buffer pixels.
        int colCount = ((offX + width) / tileSize) - firstCol;
        if (offX + width >= 0) {
            colCount++;
        }
        int rowCount = ((offY + height) / tileSize) - firstRow;
        if (offY + height >= 0) {
            rowCount++;
        }
        int drawX = startX;
        int drawY = startY;
        screenGraphics.setClip(sx, sy, width, height);
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < colCount; col++) {
                int tileCol = firstCol + col;
                int tileRow = firstRow + row;
                if (tileCol >= 0 && tileRow >= 0 && tileCol < tiles[0].length && tileRow < tiles.length) {
                    int tile = tiles[tileRow][tileCol];
                    // Tile bytes are signed, so this maps them to 0 to 255.
                    if (tile < 0) {
                        tile += 256;
                    }
                    Sprite.draw(screenGraphics, drawX, drawY, tileSetId, tile);
                } else {
                    // Cells outside the layer are drawn with tile 30 of the set.
                    Sprite.draw(screenGraphics, drawX, drawY, tileSetId, 30);
                }
                drawX += tileSize;
            }
            drawX = startX;
            drawY += tileSize;
        }
    }

    public static void moveCamera(int x, int y, int variant, boolean smooth) {
        int stepX;
        int stepY;
        prevCameraX = cameraX;
        prevCameraY = cameraY;
        // Mode 0 puts x at one third of the screen width when variant is 3, at two thirds
        // otherwise, and y at four fifths of the height. With a 240-wide screen and variant 3, the
        // target is x minus 80. Any mode other than 0 to 2 keeps the previous targets.
        switch (mode) {
            case 0:
                if (variant == 3) {
                    targetX = x - (GameCanvas.screenWidth / 3);
                } else {
                    targetX = x - ((GameCanvas.screenWidth << 1) / 3);
                }
                targetY = y - ((GameCanvas.screenHeight << 2) / 5);
                break;
            case 1:
                // Mode 1 is a dead zone: the camera moves only when x comes within 80 pixels of a
                // side or y within 120 of the top or bottom, and only by enough to restore that
                // margin. The targets then equal the camera, so smoothing does nothing.
                if (x - cameraX < 80) {
                    cameraX = cameraX - (80 - (x - cameraX));
                }
                if ((cameraX + GameCanvas.screenWidth) - x < 80) {
                    cameraX += 80 - ((cameraX + GameCanvas.screenWidth) - x);
                }
                if (y - cameraY < 120) {
                    cameraY = cameraY - (120 - (y - cameraY));
                }
                if ((cameraY + GameCanvas.screenHeight) - y < 120) {
                    cameraY += 120 - ((cameraY + GameCanvas.screenHeight) - y);
                }
                targetX = cameraX;
                targetY = cameraY;
                break;
            case 2:
                if (variant == 3) {
                    targetX = x - (GameCanvas.screenWidth / 3);
                } else {
                    targetX = x - ((GameCanvas.screenWidth << 1) / 3);
                }
                // Mode 2 keeps the horizontal rule of mode 0 but centres y.
                targetY = y - (GameCanvas.screenHeight / 2);
                break;
        }
        if (smooth) {
            if (cameraX != targetX) {
                // Each step covers a quarter of the remaining distance, rounded toward zero, with
                // a minimum of one pixel. Example: from 0 toward 10 the camera moves to 2, 4, 5,
                // 6, 7, 8, 9 and then 10.
                stepX = (targetX - cameraX) / 4;
                if (stepX == 0) {
                    stepX = (targetX - cameraX) / Math.abs(targetX - cameraX);
                }
                cameraX += stepX;
            }
            if (cameraY != targetY) {
                stepY = (targetY - cameraY) / 4;
                if (stepY == 0) {
                    stepY = (targetY - cameraY) / Math.abs(targetY - cameraY);
                }
                cameraY += stepY;
            }
        } else {
            cameraX = targetX;
            cameraY = targetY;
        }
        // Horizontal clamping applies only when the layer is at least as wide as the screen;
        // otherwise the camera is left free.
        if (maxCameraX >= mapOriginX) {
            if (cameraX < mapOriginX) {
                cameraX = mapOriginX;
            } else if (cameraX > maxCameraX) {
                cameraX = maxCameraX;
            }
        }
        if (maxCameraY >= mapOriginY) {
            if (cameraY < mapOriginY) {
                cameraY = mapOriginY;
            } else if (cameraY > maxCameraY) {
                cameraY = maxCameraY;
            }
        } else {
            // A layer shorter than the screen is centred vertically instead of clamped.
            cameraY = centerY;
        }
    }

    // Redraws the strips uncovered by camera movement, then blits the wrapping buffer in four pieces.
    public static void drawBackground(Graphics graphics) {
        int curX = cameraX;
        int prevX = prevCameraX;
        int dx = curX - prevX;
        int dy = cameraY - prevCameraY;
        // With no camera movement, no tiles are drawn and the buffer is blitted unchanged.
        if (dx != 0 || dy != 0) {
            wrapOffsetX += dx;
            // The wrap offset moves by the same delta as the camera. Example: with width 240,
            // offset 230 and dx 20, the new offset is 10. The new right strip is drawn at buffer x
            // 10 minus 20, which drawTiles wraps to 230, the columns that held the old left edge.
            wrapOffsetX %= GameCanvas.screenWidth;
            if (wrapOffsetX < 0) {
                wrapOffsetX += GameCanvas.screenWidth;
            }
            wrapOffsetY += dy;
            wrapOffsetY %= GameCanvas.screenHeight;
            if (wrapOffsetY < 0) {
                wrapOffsetY += GameCanvas.screenHeight;
            }
            int keptWidth;
            int keptHeight;
            int dirtyX0;
            int dirtyY0;
            int dirtyW0;
            int dirtyH0;
            int bufferX0;
            int bufferY0;
            int dirtyX1;
            int dirtyY1;
            int dirtyW1;
            int dirtyH1;
            int bufferX1;
            int bufferY1;
            int dirtyX2;
            int dirtyY2;
            int dirtyW2;
            int dirtyH2;
            int bufferX2;
            int bufferY2;
            // Each of the four sign cases builds three rectangles in map coordinates. Strip 0 is
            // the newly exposed columns over the rows kept from the last frame, strip 1 is the
            // newly exposed rows over the kept columns, and strip 2 is the corner where both are
            // new. Buffer positions may be negative, and drawTiles wraps them.
            if (dx >= 0 && dy >= 0) {
                keptWidth = GameCanvas.screenWidth - dx;
                keptHeight = GameCanvas.screenHeight - dy;
                dirtyX0 = curX + keptWidth;
                dirtyY0 = cameraY;
                dirtyW0 = dx;
                dirtyH0 = keptHeight;
                bufferX0 = wrapOffsetX - dirtyW0;
                bufferY0 = wrapOffsetY;
                dirtyX1 = curX;
                dirtyY1 = cameraY + keptHeight;
                dirtyW1 = keptWidth;
                dirtyH1 = GameCanvas.screenHeight - keptHeight;
                bufferX1 = wrapOffsetX;
                bufferY1 = wrapOffsetY - dirtyH1;
                dirtyX2 = curX + keptWidth;
                dirtyY2 = cameraY + keptHeight;
                dirtyW2 = GameCanvas.screenWidth - keptWidth;
                dirtyH2 = GameCanvas.screenHeight - keptHeight;
                bufferX2 = wrapOffsetX - dirtyW2;
                bufferY2 = wrapOffsetY - dirtyH2;
            } else if (dx >= 0 && dy < 0) {
                keptWidth = GameCanvas.screenWidth - dx;
                keptHeight = GameCanvas.screenHeight + dy;
                dirtyX0 = curX + keptWidth;
                // Moving up, the kept rows start at the old camera y. In the buffer they start -dy
                // rows after the new offset, which equals wrapOffsetY minus keptHeight modulo the
                // screen height.
                dirtyY0 = prevCameraY;
                dirtyW0 = dx;
                dirtyH0 = keptHeight;
                bufferX0 = wrapOffsetX - dirtyW0;
                bufferY0 = wrapOffsetY - dirtyH0;
                dirtyX1 = curX;
                dirtyY1 = cameraY;
                dirtyW1 = keptWidth;
                dirtyH1 = -dy;
                bufferX1 = wrapOffsetX;
                bufferY1 = wrapOffsetY;
                dirtyX2 = curX + keptWidth;
                dirtyY2 = cameraY;
                dirtyW2 = dx;
                dirtyH2 = -dy;
                bufferX2 = wrapOffsetX - dirtyW2;
                bufferY2 = wrapOffsetY;
            } else if (dx < 0 && dy >= 0) {
                keptWidth = GameCanvas.screenWidth + dx;
                keptHeight = GameCanvas.screenHeight - dy;
                dirtyX0 = curX;
                dirtyY0 = cameraY;
                dirtyW0 = -dx;
                dirtyH0 = keptHeight;
                bufferX0 = wrapOffsetX;
                bufferY0 = wrapOffsetY;
                dirtyX1 = prevX;
                dirtyY1 = cameraY + keptHeight;
                dirtyW1 = keptWidth;
                dirtyH1 = dy;
                bufferX1 = wrapOffsetX - dirtyW1;
                bufferY1 = wrapOffsetY - dirtyH1;
                dirtyX2 = curX;
                dirtyY2 = cameraY + keptHeight;
                dirtyW2 = -dx;
                dirtyH2 = dy;
                bufferX2 = wrapOffsetX;
                bufferY2 = wrapOffsetY - dirtyH2;
            } else {
                keptWidth = GameCanvas.screenWidth + dx;
                keptHeight = GameCanvas.screenHeight + dy;
                dirtyX0 = curX;
                dirtyY0 = prevCameraY;
                dirtyW0 = -dx;
                dirtyH0 = keptHeight;
                bufferX0 = wrapOffsetX;
                bufferY0 = wrapOffsetY - dirtyH0;
                dirtyX1 = prevX;
                dirtyY1 = cameraY;
                dirtyW1 = keptWidth;
                dirtyH1 = -dy;
                bufferX1 = wrapOffsetX - dirtyW1;
                bufferY1 = wrapOffsetY;
                dirtyX2 = curX;
                dirtyY2 = cameraY;
                dirtyW2 = -dx;
                dirtyH2 = -dy;
                bufferX2 = wrapOffsetX;
                bufferY2 = wrapOffsetY;
            }
            // A zero-width or zero-height strip means that axis did not move, so it is skipped.
            if (dirtyW0 != 0 && dirtyH0 != 0) {
                drawTiles(bufferX0, bufferY0, dirtyX0, dirtyY0, dirtyW0, dirtyH0);
            }
            if (dirtyW1 != 0 && dirtyH1 != 0) {
                drawTiles(bufferX1, bufferY1, dirtyX1, dirtyY1, dirtyW1, dirtyH1);
            }
            if (dirtyW2 != 0 && dirtyH2 != 0) {
                drawTiles(bufferX2, bufferY2, dirtyX2, dirtyY2, dirtyW2, dirtyH2);
            }
        }
        // The four blits cover every quadrant of the wrapped buffer, so the screen shows a
        // seamless image.
        graphics.drawImage(backgroundImage, -wrapOffsetX, -wrapOffsetY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(backgroundImage, GameCanvas.screenWidth - wrapOffsetX, -wrapOffsetY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(backgroundImage, -wrapOffsetX, GameCanvas.screenHeight - wrapOffsetY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(backgroundImage, GameCanvas.screenWidth - wrapOffsetX, GameCanvas.screenHeight - wrapOffsetY, Graphics.TOP | Graphics.LEFT);
    }

    public static void loadLayer(int layer) {
        tiles = tileLayers[layer];
        mapOriginX = layerOrigins[layer][0];
        mapOriginY = layerOrigins[layer][1];
        int rows = tiles.length;
        int cols = tiles[0].length;
        // Example: with origin 0, 40 columns, tileSize 16 and screen width 240, maxCameraX is 640
        // minus 1 minus 240, which is 399, and limitRight is 639, the layer's last pixel column.
        // The bounds use the screen size at call time, and a layer with no rows throws above on
        // tiles[0].
        maxCameraX = ((mapOriginX + (cols * tileSize)) - 1) - GameCanvas.screenWidth;
        maxCameraY = ((mapOriginY + (rows * tileSize)) - 1) - GameCanvas.screenHeight;
        centerY = (mapOriginY + ((rows * tileSize) / 2)) - (GameCanvas.screenHeight / 2);
        limitRight = maxCameraX + GameCanvas.screenWidth;
        limitBottom = maxCameraY + GameCanvas.screenHeight;
    }

    public static void snapCamera(int x, int y, int variant) {
        // Jumps without smoothing, then paints the whole screen-sized buffer starting from its
        // origin.
        moveCamera(x, y, variant, false);
        drawTiles(0, 0, cameraX, cameraY, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Setting the previous position to the current one and zeroing the wrap offsets makes the
        // next drawBackground see no movement and blit the freshly painted buffer from its corner.
        prevCameraX = cameraX;
        prevCameraY = cameraY;
        wrapOffsetY = 0;
        wrapOffsetX = 0;
    }
}
