/**
 * Positioned object whose box is kept as offsets from x,y. Every change of position or box calls
 * LevelEngine.updateGridCells so the grid stays in step.
 */
public final class CollisionTile {

    private Sprite[] frames;
    Sprite frame = null;
    private Sprite frameCache = null;

    public CollisionTile[] children;
    public short[] values;

    int x;
    int y;
    public short offsetX;
    public short offsetY;

    /**
     * Left, top, right, bottom offsets from x,y. Width is bounds[2] - bounds[0].
     */
    public int[] bounds = new int[4];

    short flags;

    int serial;

    public int layer;
    public byte kind;
    public int priority;

    byte alpha;
    public byte scale = 1;

    public byte pivotX;
    public byte pivotY;
    public byte rotation;

    byte subFrame;
    byte frameNumber;
    public byte keyIndex;
    public boolean visible;
    public boolean animating;
    public boolean enabledA;
    public boolean enabledB;
    public boolean enabledC;
    public boolean dirty;
    public boolean moved;
    public boolean locked;
    int frameLeft;
    int frameTop;
    int frameRight;
    int frameBottom;
    int hitLeft;
    int hitTop;
    int hitRight;
    int hitBottom;
    int lastStateA;
    int lastStateB;
    int lastStateC;
    int lastStateD;

    public int sequence;

    public final void reset() {
        frame = null;
        enabledA = true;
        enabledB = true;
        enabledC = true;
        layer = -1;
        children = null;
        values = null;
        priority = 0;
        kind = 0;
        scale = 2;
        bounds[0] = 0;
        bounds[1] = 0;
        bounds[2] = 0;
        bounds[3] = 0;
        keyIndex = -1;
        visible = false;
        animating = false;
        dirty = false;
        moved = true;
        locked = false;
        lastStateA = -1;
        lastStateB = -1;
        lastStateC = -1;
        lastStateD = -1;
        frameLeft = 0;
        frameTop = 0;
        frameRight = 0;
        frameBottom = 0;
        hitLeft = 0;
        hitTop = 0;
        hitRight = 0;
        hitBottom = 0;
        offsetX = 0;
        offsetY = 0;
        // Takes the current LevelEngine.timeLimit and advances it, so each reset gets the next
        // number in the sequence.
        serial = LevelEngine.timeLimit++;
        sequence = 0;
    }

    /**
     * A null array or out-of-range index logs and returns 0 instead of throwing.
     */
    public final int valueAt(int index) {
        try {
            return values[index];
        } catch (Exception e) {
            System.out.println("Field access violation.");
            return 0;
        }
    }

    /**
     * Grows to exactly index + 1 and keeps existing entries. The value is cut to 16 bits, so 40000
     * is stored as -25536.
     */
    public final void setValueAt(int index, int value) {
        if (values == null) {
            values = new short[index + 1];
        } else if (index >= values.length) {
            short[] arr = new short[index + 1];
            System.arraycopy(values, 0, arr, 0, values.length);
            values = arr;
        }
        values[index] = (short) value;
    }

    public final int getHeight() {
        return bounds[3] - bounds[1];
    }

    public final int getWidth() {
        return bounds[2] - bounds[0];
    }

    /**
     * The grid is updated only when a coordinate really changes.
     */
    public final void setPosition(int x, int y) {
        if (x != this.x || y != this.y) {
            this.x = x;
            this.y = y;
            LevelEngine.updateGridCells(this);
        }
    }

    public final void setX(int x) {
        if (x != this.x) {
            this.x = x;
            LevelEngine.updateGridCells(this);
        }
    }

    public final void setY(int y) {
        if (y != this.y) {
            this.y = y;
            LevelEngine.updateGridCells(this);
        }
    }

    public final int getBottomY() {
        return y + bounds[3];
    }

    public final int getLeftX() {
        return x + bounds[0];
    }

    public final int getTopY() {
        return y + bounds[1];
    }

    public final int getRightX() {
        return x + bounds[2];
    }

    public final int getTopOffset() {
        return bounds[1];
    }

    public final void setAnimation(int animation) {
        // Asking for the animation already playing returns early, so it does not restart.
        if (frame != null && animation == frame.id) {
            return;
        }
        // One Sprite is reused per tile and rewound to frame 0, so a change of animation allocates
        // nothing after the first.
        if (frameCache == null) {
            frameCache = new Sprite(animation);
        } else {
            frameCache.id = animation;
            frameCache.frameIndex = 0;
            frameCache.animate = true;
            frameCache.playing = true;
            frameCache.loop = false;
            frameCache.frameTimer = 0;
            frameCache.lastFrame = -1;
        }
        frame = frameCache;
        // Filled only while all four are zero, so the first animation's frame-0 box stays.
        // getBounds returns a shared array, so its values are copied out at once. {-8,-16,16,20}
        // gives left -8, top -16, right 8, bottom 4.
        if (frameLeft == 0 && frameTop == 0 && frameRight == 0 && frameBottom == 0) {
            int[] someInts = Sprite.getBounds(frame.id, 0);
            frameLeft = someInts[0];
            frameTop = someInts[1];
            frameRight = someInts[0] + someInts[2];
            frameBottom = someInts[1] + someInts[3];
        }
        if (hitLeft == 0 && hitRight == 0 && hitTop == 0 && hitBottom == 0) {
            int[] someInts = Sprite.getBounds(frame.id, 0);
            hitLeft = someInts[0];
            hitTop = someInts[1];
            hitRight = someInts[0] + someInts[2];
            hitBottom = someInts[1] + someInts[3];
        }
        updateBounds();
    }

    /**
     * frameNumber is stored even when it is beyond the frames array. In that case the current
     * frame and bounds stay.
     */
    public final void setFrame(int frame_number) {
        this.frameNumber = (byte) frame_number;
        if (frames != null && frameNumber < frames.length) {
            Sprite f = frame = frames[this.frameNumber];
            if (frameLeft == 0 && frameTop == 0 && frameRight == 0 && frameBottom == 0) {
                int[] someInts = Sprite.getBounds(f.id, 0);
                frameLeft = someInts[0];
                frameTop = someInts[1];
                frameRight = someInts[0] + someInts[2];
                frameBottom = someInts[1] + someInts[3];
            }
            if (hitLeft == 0 && hitRight == 0 && hitTop == 0 && hitBottom == 0) {
                int[] someInts = Sprite.getBounds(f.id, 0);
                hitLeft = someInts[0];
                hitTop = someInts[1];
                hitRight = someInts[0] + someInts[2];
                hitBottom = someInts[1] + someInts[3];
            }
            updateBounds();
        }
    }

    public final void setChild(int index, CollisionTile son) {
        if (children == null) {
            children = new CollisionTile[index + 1];
        } else if (index >= children.length) {
            CollisionTile[] arr = new CollisionTile[index + 1];
            System.arraycopy(children, 0, arr, 0, children.length);
            children = arr;
        }
        children[index] = son;
    }

    public final void setFrameAt(int index, Sprite eclonecel) {
        if (frames == null) {
            frames = new Sprite[index + 1];
        } else if (index >= frames.length) {
            Sprite[] arr = new Sprite[index + 1];
            System.arraycopy(frames, 0, arr, 0, frames.length);
            frames = arr;
        }
        frames[index] = eclonecel;
    }

    /**
     * Hidden tiles use the stored frame box. Visible tiles without a frame use zero. Otherwise the
     * current frame's box is used.
     */
    public final void updateBounds() {
        int[] currentBounds = new int[4];
        if (!visible) {
            currentBounds[0] = frameLeft;
            currentBounds[1] = frameTop;
            currentBounds[2] = frameRight;
            currentBounds[3] = frameBottom;
        } else if (frame == null) {
            currentBounds[0] = 0;
            currentBounds[1] = 0;
            currentBounds[2] = 0;
            currentBounds[3] = 0;
        } else {
            int[] frameBounds = Sprite.getBounds(frame.id, frame.frameIndex);
            currentBounds[0] = frameBounds[0];
            currentBounds[1] = frameBounds[1];
            currentBounds[2] = frameBounds[0] + frameBounds[2];
            currentBounds[3] = frameBounds[1] + frameBounds[3];
        }
        // A new array replaces bounds only on change, so the grid is updated only then. Code still
        // holding the old array keeps the old values.
        if (currentBounds[0] != bounds[0]
                || currentBounds[1] != bounds[1]
                || currentBounds[2] != bounds[2]
                || currentBounds[3] != bounds[3]) {
            bounds = currentBounds;
            LevelEngine.updateGridCells(this);
        }
    }
}
