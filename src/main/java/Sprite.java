/*
 * Keeps every loaded animation in static tables indexed by pack, where a sprite id splits into
 * pack id / 1000 and animation id % 1000, so id 2005 is animation 5 of pack 2. loadSet reads one
 * pack's frame data and image; pack 0 must be loaded first because it allocates the tables sized
 * by the pack count it stores. Each Sprite instance carries only playback state: draw(Graphics,
 * Sprite, ...) paints the current frame, records it in lastFrame and tickCounter, and then calls
 * advance. getBounds and getAllBounds measure frames, and hasFrameData and getFrameData expose a
 * value kept in the top bits of a frame's first layer.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    /**
     * Indexed [pack][animation][frame][layer]; each long packs one image region and its placement,
     * decoded in draw.
     */
    private static long[][][][] frames;
    private static int[][] frameOffsets;
    private static Image[] images;
    private static byte[][][] frameDurations;
    private static int count;

    public int frameIndex;
    public boolean animate;
    private int frameTicks;
    public int frameTimer;
    public int lastFrame;
    private int tickCounter;
    private int step;
    public boolean running;
    private boolean active;
    public int id;
    public boolean playOnce;
    public static boolean enabled;
    private static int[] scratchBounds;
    private static byte[] scratchBytes;

    public Sprite(int spriteId) {
        frameTicks = 1;
        step = 1;
        running = true;
        active = true;
        playOnce = false;
        animate = true;
        id = spriteId;
        lastFrame = -1;
    }

    /**
     * Stream layout: for pack 0 a leading pack count, then the animation count, then per animation
     * a frame count and per frame a duration byte, a layer count and that many longs, and finally
     * a count of ints for frameOffsets.
     */
    public static void loadSet(String spritePack, int packIndex) {
        long[][][] loadedFrames = null;
        byte[][] loadedDurations = null;
        int[] loadedOffsets = null;
        try {
            DataInputStream dis = new DataInputStream(
                    Main.canvas.getClass().getResourceAsStream(
                            spritePack + packIndex + ".dat"
                    )
            );
            try {

                if (packIndex == 0) {
                    frames = new long[count = dis.readByte()][][][];
                    frameDurations = new byte[count][][];
                    images = new Image[count];
                    frameOffsets = new int[count][];
                    System.gc();
                }

                short totalAnimations;
                loadedFrames = new long[totalAnimations = dis.readByte()][][];
                loadedDurations = new byte[totalAnimations][];

                for (int j = 0; j < totalAnimations; j++) {
                    int totalFrames;

                    // The frame count is unsigned: a stored byte of -1 means 255 frames.
                    if ((totalFrames = dis.readByte()) < 0) {
                        totalFrames += 256;
                    }
                    loadedFrames[j] = new long[totalFrames][];
                    loadedDurations[j] = new byte[totalFrames];

                    for (int k = 0; k < totalFrames; k++) {
                        loadedDurations[j][k] = dis.readByte();
                        short totalSprites = (short) dis.readByte();
                        loadedFrames[j][k] = new long[totalSprites];

                        for (int l = 0; l < totalSprites; l++) {
                            loadedFrames[j][k][l] = dis.readLong();
                        }
                    }
                }

                byte totalOffsets;
                loadedOffsets = new int[totalOffsets = dis.readByte()];

                for (int c = 0; c < totalOffsets; c++) {
                    loadedOffsets[c] = dis.readInt();
                }
            } catch (EOFException _ex) {
                System.out.println("*** Animation file corrupted.");
            }

            dis.close();
            System.gc();

            InputStream imageStream = Main.canvas.getClass().getResourceAsStream(
                    spritePack + packIndex + ".png"
            );
            Image loadedImage = Image.createImage(imageStream);
            imageStream.close();
            // Tables are filled only after the image loads, so an IOException leaves this pack's
            // slots as they were.
            frames[packIndex] = loadedFrames;
            frameDurations[packIndex] = loadedDurations;
            images[packIndex] = loadedImage;
            frameOffsets[packIndex] = loadedOffsets;
        } catch (IOException _ex) {
            System.out.println("IOException during animations loading.");
        }
    }

    /**
     * Layer bit fields: 0-9 x offset and 10-19 y offset, each stored plus 512 so 500 means -12;
     * 20-28 and 29-37 the source x and y; 38-45 and 46-53 width and height; 54-56 the transform;
     * bit 57 a flag whose layers are drawn only when GameEngine.useSmallSprites is set. Anchor 20
     * is Graphics.TOP | Graphics.LEFT.
     */
    public static void draw(Graphics g, int x, int y, int spriteId, int frameIndex) {
        int packIndex = spriteId / 1000;
        int subIndex = spriteId % 1000;
        long[][][] animFrames = frames[packIndex];
        Image spriteImage = images[packIndex];

        for (int cIndex = 0; cIndex < animFrames[subIndex][frameIndex].length; cIndex++) {
            long layerData;

            int offsetX = (int) ((layerData = animFrames[subIndex][frameIndex][cIndex]) & 0x3FFL);
            offsetX -= 512;
            int offsetY = (int) (layerData >> 10 & 0x3FFL);
            offsetY -= 512;
            int clipX = (int) (layerData >> 20 & 0x1FFL);
            int clipY = (int) (layerData >> 29 & 0x1FFL);
            int clipW = (int) (layerData >> 38 & 0xFFL);
            int clipH = (int) (layerData >> 46 & 0xFFL);
            int transform = (int) (layerData >> 54 & 0x7L);
            int isLarge;
            if ((isLarge = (int) (layerData >> 57 & 0x1L)) == 0 || GameEngine.useSmallSprites) {
                g.drawRegion(
                        spriteImage,
                        clipX,
                        clipY,
                        clipW,
                        clipH,
                        transform,
                        x + offsetX,
                        y + offsetY,
                        20);
            }
        }
    }

    public static void draw(Graphics g, Sprite spr, int x, int y) {
        if (!spr.active) {
            return;
        }
        draw(g, x, y, spr.id, spr.frameIndex);

        // Recorded before advancing, so hasFrameData and getFrameData see the frame just drawn;
        // tickCounter is 0 when that frame's timer had not yet ticked.
        spr.lastFrame = spr.frameIndex;
        spr.tickCounter = spr.frameTimer;

        if (spr.running && Sprite.enabled) {
            // The frame's duration is reloaded on each draw, so it follows frame changes.
            spr.frameTicks = frameDurations[spr.id / 1000][spr.id % 1000][spr.frameIndex];

            if (spr.animate)
                advance(spr);
        }
    }

    /**
     * Counts a tick and moves by step once frameTimer reaches frameTicks: with a duration of 3 the
     * frame changes on every third call, and a duration of 0 or less changes it on every call.
     */
    public static void advance(Sprite spr) {
        spr.frameTimer++;

        if (spr.frameTimer >= spr.frameTicks) {
            long[][][] animFrames = frames[spr.id / 1000];
            int subIndex = spr.id % 1000;

            spr.frameTimer = 0;
            spr.frameIndex += spr.step;

            // With playOnce set, playback stops on the last frame. Without it, playback wraps to
            // frame 0.
            if (spr.frameIndex >= animFrames[subIndex].length) {
                if (spr.playOnce) {
                    spr.running = false;
                    spr.frameIndex = animFrames[subIndex].length - 1;
                } else {
                    spr.frameIndex = 0;
                }
            }
        }
    }

    /**
     * Restarts playback from frame 0, as a change of animation does.
     */
    public static void rewind(Sprite spr) {
        spr.frameIndex = 0;
        spr.frameTimer = 0;
        spr.lastFrame = -1;
        spr.running = true;
    }

    public static int width(int spriteId, int frameIndex) {
        return getBounds(spriteId, frameIndex)[2];
    }

    public static int height(int spriteId, int frameIndex) {
        return getBounds(spriteId, frameIndex)[3];
    }

    public static int frameCount(Sprite spr) {
        return countFrames(spr.id);
    }

    private static int countFrames(int spriteId) {
        return frames[spriteId / 1000][spriteId % 1000].length;
    }

    /**
     * Unions the layers of one frame, starting from 9999 and -9999 sentinels; transforms 4 to 7
     * are the quarter-turn rotations of the MIDP Sprite constants, so width and height swap.
     * Flagged layers are skipped as in draw. The result is x, y, width, height in the shared
     * scratchBounds array, which the next call overwrites. A single layer at offset -10,-4 of 20
     * by 8 gives -10, -4, 20, 8.
     */
    public static int[] getBounds(int spriteId, int frameIndex) {
        int minX = 9999;
        int minY = 9999;
        int maxX = -9999;
        int maxY = -9999;
        int packIndex = spriteId / 1000;
        int subIndex = spriteId % 1000;
        long[][][] animFrames = frames[packIndex];

        for (int cIndex = 0; cIndex < animFrames[subIndex][frameIndex].length; cIndex++) {
            long layerData;

            int offsetX = (int) ((layerData = animFrames[subIndex][frameIndex][cIndex]) & 0x3FFL);
            offsetX -= 512;
            int offsetY = (int) (layerData >> 10 & 0x3FFL);
            offsetY -= 512;
            int w = (int) (layerData >> 38 & 0xFFL);
            int h = (int) (layerData >> 46 & 0xFFL);
            int transform = (int) (layerData >> 54 & 0x7L);
            int isLarge;
            if ((isLarge = (int) (layerData >> 57 & 0x1L)) == 0 || GameEngine.useSmallSprites) {
                if (transform == 5 || transform == 7 || transform == 6 || transform == 4) {
                    int tempW = w;
                    w = h;
                    h = tempW;
                }

                if (offsetX < minX)
                    minX = offsetX;
                if (offsetY < minY)
                    minY = offsetY;
                if (offsetX + w > maxX)
                    maxX = offsetX + w;
                if (offsetY + h > maxY)
                    maxY = offsetY + h;
            }
        }
        scratchBounds[0] = minX;
        scratchBounds[1] = minY;
        scratchBounds[2] = maxX - minX;
        scratchBounds[3] = maxY - minY;
        return scratchBounds;
    }

    /**
     * Union over all frames of the animation, reading each getBounds result before the next call
     * overwrites it; returns the same shared array.
     */
    public static int[] getAllBounds(int spriteId) {
        int minX = 9999;
        int minY = 9999;
        int maxX = -9999;
        int maxY = -9999;
        int totalFrames = countFrames(spriteId);
        for (int j = 0; j < totalFrames; j++) {
            int[] frameBounds;
            if ((frameBounds = getBounds(spriteId, j))[0] < minX)
                minX = frameBounds[0];
            if (frameBounds[1] < minY)
                minY = frameBounds[1];
            if (frameBounds[0] + frameBounds[2] > maxX)
                maxX = frameBounds[0] + frameBounds[2];
            if (frameBounds[1] + frameBounds[3] > maxY)
                maxY = frameBounds[1] + frameBounds[3];
        }
        scratchBounds[0] = minX;
        scratchBounds[1] = minY;
        scratchBounds[2] = maxX - minX;
        scratchBounds[3] = maxY - minY;
        return scratchBounds;
    }

    /**
     * Returns 1 when a frame has been drawn, its timer had not yet ticked at that draw, and the
     * top six bits of its first layer are not all set (63); those bits index frameOffsets in
     * getFrameData.
     */
    public static int hasFrameData(Sprite sprite) {
        if (sprite.lastFrame != -1 && sprite.tickCounter <= 0 && ((
                int) (frames[sprite.id / 1000][sprite.id % 1000][sprite.lastFrame][0] >>> 58 & 0x3FL
        )) != 63) {
            return 1;
        }
        return 0;
    }

    /**
     * Needs lastFrame set, as hasFrameData checks. Writes the chosen int of the pack's
     * frameOffsets into the shared 4-byte array, lowest byte first, so 0x01020304 gives 4, 3, 2,
     * 1.
     */
    public static byte[] getFrameData(Sprite sprite) {
        int t;
        int d = (int) ((frames[t = sprite.id / 1000][sprite.id % 1000][sprite.lastFrame][0]) >>> 58 & 0x3FL);

        scratchBytes[0] = (byte) Sprite.frameOffsets[t][d];
        scratchBytes[1] = (byte) (Sprite.frameOffsets[t][d] >> 8);
        scratchBytes[2] = (byte) (Sprite.frameOffsets[t][d] >> 16);
        scratchBytes[3] = (byte) (Sprite.frameOffsets[t][d] >>> 24);
        return scratchBytes;
    }

    public static void releaseAll() {
        // Starts at 1, so pack 0 stays loaded and the tables keep their size for later loadSet
        // calls.
        for (int i = 1; i < count; i++) {
            frames[i] = null;
            frameDurations[i] = null;
            images[i] = null;
            frameOffsets[i] = null;
        }
        System.gc();
    }

    static {
        // Allocates the shared return buffers of getBounds, getAllBounds and getFrameData.
        enabled = true;
        scratchBounds = new int[4];
        scratchBytes = new byte[4];
    }
}
