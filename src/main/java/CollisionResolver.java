/**
 * Resolves overlap between an axis-aligned box, given by its four edges, and one CollisionTile. It
 * returns one of four push-out directions and leaves the depth in the shared static moveRemainder,
 * so a caller must read moveRemainder right after a call that did not return -1. oppositeDirection
 * maps a direction to its pair, 0 with 1 and 2 with 3.
 */
public final class CollisionResolver {
    /**
     * Shared result slot, written only on contact, so after a -1 result it still holds the depth
     * from an earlier call.
     */
    public static int moveRemainder;

    /**
     * Returns the push-out direction for the box against the tile, or -1 when they do not overlap.
     * The penetration depth is stored in moveRemainder. Type 0 is a full rectangle and the
     * shallowest axis wins. Types 1 and 2 are slopes whose surface y is interpolated from slope
     * data along the width.
     */
    public static int clipDirection(int left, int top, int right, int bottom, CollisionTile tile) {
        int direction = -1;
        int dist = 0;
        if (tile.moveMode == 0) {
            if (tile.getTop() < bottom && tile.getLeft() < right && top < tile.getBottom() && left < tile.getRight()) {
                int bottomOverlap;
                int rightOverlap;
                int leftOverlap;
                // Candidates are tried in the order 1, 0, 3, 2 with strict less-than, so on a tie
                // the earlier one stays. Example: box 0,0,10,10 against a tile with left 8, top 5,
                // right 20 and bottom 20 gives depths 5, 20, 2 and 20, so the result is direction
                // 3 with depth 2.
                direction = 1;
                dist = bottom - tile.getTop();
                if ((bottomOverlap = tile.getBottom() - top) < dist) {
                    dist = bottomOverlap;
                    direction = 0;
                }
                if ((leftOverlap = right - tile.getLeft()) < dist) {
                    dist = leftOverlap;
                    direction = 3;
                }
                if ((rightOverlap = tile.getRight() - left) < dist) {
                    dist = rightOverlap;
                    direction = 2;
                }
                moveRemainder = dist;
            }
        } else if (tile.moveMode == 1) {
            if (tile.getBottom() < bottom && tile.getLeft() < right && top < tile.getTop() && left < tile.getRight()) {
                int surfaceY;
                int rightOverlap;
                direction = 1;
                if (right <= tile.x + tile.hitOffsets[2]) {
                    // The surface height follows the box's right edge linearly across the tile.
                    // Past x plus hitOffsets[2] the width cancels, and the drop is the full
                    // hitOffsets[1] minus hitOffsets[3].
                    surfaceY = tile.getTop() - ((right - tile.getLeft()) * (tile.hitOffsets[1] - tile.hitOffsets[3])) / tile.getWidth();
                } else {
                    surfaceY = tile.getTop() - ((tile.getWidth() * (tile.hitOffsets[1] - tile.hitOffsets[3])) / tile.getWidth());
                }
                // The box lies above the slope surface, so there is no contact even though the
                // bounding boxes overlap.
                if (bottom < surfaceY) {
                    return -1;
                }
                dist = bottom - surfaceY;
                if ((rightOverlap = tile.getRight() - left) < dist) {
                    dist = rightOverlap;
                    direction = 2;
                }
                moveRemainder = dist;
            }
        } else if (tile.moveMode == 2) {
            if (tile.getTop() < bottom && tile.getLeft() < right && top < tile.getBottom() && left < tile.getRight()) {
                int edgeY;
                int leftOverlap;
                direction = 1;
                if (left >= tile.x) {
                    // The edge height follows the box's left edge. Example: a 16 by 16 tile whose
                    // right and bottom are 32, with a box whose left is 24, gives 32 minus 8, so
                    // edgeY is 24. A left edge before tile.x is held at tile.x.
                    edgeY = tile.getBottom() - (((tile.getRight() - left) * tile.getHeight()) / tile.getWidth());
                } else {
                    edgeY = tile.getBottom() - (((tile.getRight() - tile.x) * tile.getHeight()) / tile.getWidth());
                }
                if (bottom < edgeY) {
                    return -1;
                }
                dist = bottom - edgeY;
                if ((leftOverlap = right - tile.getLeft()) < dist) {
                    dist = leftOverlap;
                    direction = 3;
                }
                moveRemainder = dist;
            }
        }
        return direction;
    }

    /**
     * Swaps 0 with 1 and 2 with 3; any other value, including -1, gives 2.
     */
    public static int oppositeDirection(int direction) {
        switch (direction) {
            case 0:
                return 1;
            case 1:
                return 0;
            case 2:
                return 3;
            case 3:
                return 2;
            default:
                return 2;
        }
    }
}
