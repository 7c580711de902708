/**
 * Holds one placed level object: its position, a hit box kept as offsets from x,y, a growable
 * table of short attributes, growable child and frame lists, and the Sprite that animates it. A
 * move, or a change to hitOffsets in refreshBounds, calls LevelEngine.updateGridCells, and only
 * when a value actually differs, so the level grid's cell range stays in step with the box.
 * setSprite and setOrientation pick the sprite, seed the frame and hit rectangles from frame 0 the
 * first time, then call refreshBounds, which rebuilds hitOffsets from the current frame. reset
 * returns an object to defaults and gives it the next typeId.
 */
public final class CollisionTile {

    /**
     * Per-orientation sprites filled by storeSprite and chosen by setOrientation; grows on demand
     * like stats.
     */
    private Sprite[] frames;
    Sprite sprite = null;
    /**
     * Single Sprite reused by setSprite, so switching animation allocates nothing after the first
     * call.
     */
    private Sprite frameCache = null;

    public CollisionTile[] children;
    public short[] stats;

    int x;
    int y;
    public short repeatX;
    public short repeatY;

    /**
     * Left, top, right, bottom offsets from x,y. Width is hitOffsets[2] - hitOffsets[0].
     */
    public int[] hitOffsets = new int[4];

    short flags;

    int typeId;

    public int layer;
    public byte moveMode;
    public int script;

    byte waitTimer;
    short resumePc;
    public byte type = 1;

    public byte patrolStep;
    public byte pivotY;
    public byte patrolDir;

    byte patrolFrame;
    byte frameNumber;
    public byte patrolIndex;
    public boolean visible;
    public boolean onScreen;
    public boolean active;
    public boolean solid;
    public boolean patrolEnabled;
    public boolean removed;
    public boolean alwaysDraw;
    public boolean mirrored;
    /**
     * Frame rectangle as left, top, right, bottom relative to x,y; all zero means not yet set,
     * which lets setSprite and setOrientation seed it once from frame 0 and refreshBounds use it
     * while not visible.
     */
    int frameLeft;
    int frameTop;
    int frameRight;
    int frameBottom;
    int hitLeft;
    int hitTop;
    int hitRight;
    int hitBottom;
    int cellMinX;
    int cellMaxX;
    int cellMinY;
    int cellMaxY;

    public int lastVisit;

    /**
     * The cell bounds go to -1 and the frame and hit rectangles to zero, so the next setSprite or
     * setOrientation reseeds them from the new sprite; hitOffsets is zeroed in place rather than
     * replaced.
     */
    public final void reset() {
        sprite = null;
        active = true;
        solid = true;
        patrolEnabled = true;
        layer = -1;
        children = null;
        stats = null;
        script = 0;
        moveMode = 0;
        type = 2;
        hitOffsets[0] = 0;
        hitOffsets[1] = 0;
        hitOffsets[2] = 0;
        hitOffsets[3] = 0;
        patrolIndex = -1;
        visible = false;
        onScreen = false;
        removed = false;
        alwaysDraw = true;
        mirrored = false;
        cellMinX = -1;
        cellMaxX = -1;
        cellMinY = -1;
        cellMaxY = -1;
        frameLeft = 0;
        frameTop = 0;
        frameRight = 0;
        frameBottom = 0;
        hitLeft = 0;
        hitTop = 0;
        hitRight = 0;
        hitBottom = 0;
        repeatX = 0;
        repeatY = 0;
        // Takes the current LevelEngine.nextTypeId and advances it, so each reset gets the next
        // number in the sequence.
        typeId = LevelEngine.nextTypeId++;
        lastVisit = 0;
    }

    /**
     * Returns 0 and prints a message, rather than throwing, when stats is null or the index is
     * outside it, so reading an attribute never set yields 0.
     */
    public final int getAttr(int index) {
        try {
            return stats[index];
        } catch (Exception e) {
            System.out.println("Field access violation.");
            return 0;
        }
    }

    /**
     * Grows stats to exactly index + 1 entries, copying the old ones, so setting index 5 on a
     * 3-entry table gives 6 entries with the new ones at 0. The value is narrowed to short: 70000
     * is stored as 4464.
     */
    public final void set(int index, int value) {
        if (stats == null) {
            stats = new short[index + 1];
        } else if (index >= stats.length) {
            short[] arr = new short[index + 1];
            System.arraycopy(stats, 0, arr, 0, stats.length);
            stats = arr;
        }
        stats[index] = (short) value;
    }

    public final int getHeight() {
        return hitOffsets[3] - hitOffsets[1];
    }

    public final int getWidth() {
        return hitOffsets[2] - hitOffsets[0];
    }

    /**
     * Skips the grid update when the position is unchanged; moveX and moveY follow the same rule
     * for one axis.
     */
    public final void moveTo(int x, int y) {
        if (x != this.x || y != this.y) {
            this.x = x;
            this.y = y;
            LevelEngine.updateGridCells(this);
        }
    }

    public final void moveX(int x) {
        if (x != this.x) {
            this.x = x;
            LevelEngine.updateGridCells(this);
        }
    }

    public final void moveY(int y) {
        if (y != this.y) {
            this.y = y;
            LevelEngine.updateGridCells(this);
        }
    }

    public final int getBottom() {
        return y + hitOffsets[3];
    }

    public final int getLeft() {
        return x + hitOffsets[0];
    }

    public final int getTop() {
        return y + hitOffsets[1];
    }

    public final int getRight() {
        return x + hitOffsets[2];
    }

    public final int getTopOffset() {
        return hitOffsets[1];
    }

    public final void setSprite(int animation) {
        // Asking for the animation already shown returns at once, so playback is not restarted.
        if (sprite != null && animation == sprite.id) {
            return;
        }
        if (frameCache == null) {
            frameCache = new Sprite(animation);
        } else {
            // Resets the reused Sprite's playback state so the new animation starts at frame 0 and
            // loops.
            frameCache.id = animation;
            frameCache.frameIndex = 0;
            frameCache.animate = true;
            frameCache.running = true;
            frameCache.playOnce = false;
            frameCache.frameTimer = 0;
            frameCache.lastFrame = -1;
        }
        sprite = frameCache;
        // getBounds returns x, y, width, height in a shared array, so right and bottom are x +
        // width and y + height, read before any other getBounds call.
        if (frameLeft == 0 && frameTop == 0 && frameRight == 0 && frameBottom == 0) {
            int[] spriteBounds = Sprite.getBounds(sprite.id, 0);
            frameLeft = spriteBounds[0];
            frameTop = spriteBounds[1];
            frameRight = spriteBounds[0] + spriteBounds[2];
            frameBottom = spriteBounds[1] + spriteBounds[3];
        }
        if (hitLeft == 0 && hitRight == 0 && hitTop == 0 && hitBottom == 0) {
            int[] spriteBounds = Sprite.getBounds(sprite.id, 0);
            hitLeft = spriteBounds[0];
            hitTop = spriteBounds[1];
            hitRight = spriteBounds[0] + spriteBounds[2];
            hitBottom = spriteBounds[1] + spriteBounds[3];
        }
        refreshBounds();
    }

    /**
     * The byte is stored even when frames has no such entry; in that case sprite and bounds stay
     * as they were.
     */
    public final void setOrientation(int number) {
        this.frameNumber = (byte) number;
        if (frames != null && frameNumber < frames.length) {
            Sprite f = sprite = frames[this.frameNumber];
            if (frameLeft == 0 && frameTop == 0 && frameRight == 0 && frameBottom == 0) {
                int[] spriteBounds = Sprite.getBounds(f.id, 0);
                frameLeft = spriteBounds[0];
                frameTop = spriteBounds[1];
                frameRight = spriteBounds[0] + spriteBounds[2];
                frameBottom = spriteBounds[1] + spriteBounds[3];
            }
            if (hitLeft == 0 && hitRight == 0 && hitTop == 0 && hitBottom == 0) {
                int[] spriteBounds = Sprite.getBounds(f.id, 0);
                hitLeft = spriteBounds[0];
                hitTop = spriteBounds[1];
                hitRight = spriteBounds[0] + spriteBounds[2];
                hitBottom = spriteBounds[1] + spriteBounds[3];
            }
            refreshBounds();
        }
    }

    /**
     * Same growth rule as set: the array is widened to index + 1, keeping earlier children.
     */
    public final void setRef(int index, CollisionTile child) {
        if (children == null) {
            children = new CollisionTile[index + 1];
        } else if (index >= children.length) {
            CollisionTile[] arr = new CollisionTile[index + 1];
            System.arraycopy(children, 0, arr, 0, children.length);
            children = arr;
        }
        children[index] = child;
    }

    public final void storeSprite(int index, Sprite frame) {
        if (frames == null) {
            frames = new Sprite[index + 1];
        } else if (index >= frames.length) {
            Sprite[] arr = new Sprite[index + 1];
            System.arraycopy(frames, 0, arr, 0, frames.length);
            frames = arr;
        }
        frames[index] = frame;
    }

    /**
     * While not visible the stored frame rectangle is used; a visible object without a sprite gets
     * an empty box; otherwise the box of the sprite's current frame. A new array is built each
     * time because getBounds hands back shared scratch storage that the next call overwrites.
     */
    public final void refreshBounds() {
        int[] currentBounds = new int[4];
        if (!visible) {
            currentBounds[0] = frameLeft;
            currentBounds[1] = frameTop;
            currentBounds[2] = frameRight;
            currentBounds[3] = frameBottom;
        } else if (sprite == null) {
            currentBounds[0] = 0;
            currentBounds[1] = 0;
            currentBounds[2] = 0;
            currentBounds[3] = 0;
        } else {
            int[] frameBounds = Sprite.getBounds(sprite.id, sprite.frameIndex);
            currentBounds[0] = frameBounds[0];
            currentBounds[1] = frameBounds[1];
            currentBounds[2] = frameBounds[0] + frameBounds[2];
            currentBounds[3] = frameBounds[1] + frameBounds[3];
        }
        // The grid is told only when an edge changed, so calling this every frame costs no grid
        // work while the box stays the same.
        if (currentBounds[0] != hitOffsets[0]
                || currentBounds[1] != hitOffsets[1]
                || currentBounds[2] != hitOffsets[2]
                || currentBounds[3] != hitOffsets[3]) {
            hitOffsets = currentBounds;
            LevelEngine.updateGridCells(this);
        }
    }
}
