public final class CollisionResolver {
    public static int moveRemainder;

    /**
     * Returns the push-out direction for the box against the tile, or -1 when they do not overlap.
     * The penetration depth is stored in moveRemainder. Type 0 is a full rectangle and the
     * shallowest axis wins. Types 1 and 2 are slopes whose surface x is interpolated from slope
     * data along the height.
     */
    public static int clipDirection(int top, int left, int bottom, int right, CollisionTile tile) {
        int direction = -1;
        int dist = 0;
        if (tile.moveMode == 0) {
            if (tile.getTop() < right && tile.getLeft() < bottom && left < tile.getBottom() && top < tile.getRight()) {
                int tileRight;
                int tileBottom;
                int tileTop;
                direction = 1;
                dist = right - tile.getTop();
                if ((tileRight = tile.getBottom() - left) < dist) {
                    dist = tileRight;
                    direction = 0;
                }
                if ((tileTop = bottom - tile.getLeft()) < dist) {
                    dist = tileTop;
                    direction = 3;
                }
                if ((tileBottom = tile.getRight() - top) < dist) {
                    dist = tileBottom;
                    direction = 2;
                }
                // moveRemainder is written only when a collision is found. On -1 it keeps its
                // earlier value.
                moveRemainder = dist;
            }
        } else if (tile.moveMode == 1) {
            if (tile.getBottom() < right && tile.getLeft() < bottom && left < tile.getTop() && top < tile.getRight()) {
                int surfaceX;
                int tileBottom;
                direction = 1;
                if (bottom <= tile.x + tile.hitOffsets[2]) {
                    surfaceX = tile.getTop() - ((bottom - tile.getLeft()) * (tile.hitOffsets[1] - tile.hitOffsets[3])) / tile.getWidth();
                } else {
                    surfaceX = tile.getTop() - (((tile.x + tile.hitOffsets[2] - tile.getLeft()) * (tile.hitOffsets[1] - tile.hitOffsets[3])) / tile.getWidth());
                }
                // The box lies left of the slope surface, so there is no contact even though the
                // bounding boxes overlap.
                if (right < surfaceX) {
                    return -1;
                }
                dist = right - surfaceX;
                if ((tileBottom = tile.getRight() - top) < dist) {
                    dist = tileBottom;
                    direction = 2;
                }
                moveRemainder = dist;
            }
        } else if (tile.moveMode == 2) {
            if (tile.getTop() < right && tile.getLeft() < bottom && left < tile.getBottom() && top < tile.getRight()) {
                int edgeX;
                int tileLeft;
                direction = 1;
                if (top >= tile.x) {
                    edgeX = tile.getBottom() - (((tile.getRight() - top) * tile.getHeight()) / tile.getWidth());
                } else {
                    edgeX = tile.getBottom() - (((tile.getRight() - tile.x) * tile.getHeight()) / tile.getWidth());
                }
                if (right < edgeX) {
                    return -1;
                }
                dist = right - edgeX;
                if ((tileLeft = bottom - tile.getLeft()) < dist) {
                    dist = tileLeft;
                    direction = 3;
                }
                moveRemainder = dist;
            }
        }
        return direction;
    }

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
            // Any unknown direction maps to 2.
            default:
                return 2;
        }
    }
}
