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
        if (tile.type == 0) {
            if (tile.left() < right && tile.top() < bottom && left < tile.right() && top < tile.bottom()) {
                int tileRight;
                int tileBottom;
                int tileTop;
                direction = 1;
                dist = right - tile.left();
                if ((tileRight = tile.right() - left) < dist) {
                    dist = tileRight;
                    direction = 0;
                }
                if ((tileTop = bottom - tile.top()) < dist) {
                    dist = tileTop;
                    direction = 3;
                }
                if ((tileBottom = tile.bottom() - top) < dist) {
                    dist = tileBottom;
                    direction = 2;
                }
                // moveRemainder is written only when a collision is found. On -1 it keeps its
                // earlier value.
                moveRemainder = dist;
            }
        } else if (tile.type == 1) {
            if (tile.right() < right && tile.top() < bottom && left < tile.left() && top < tile.bottom()) {
                int surfaceX;
                int tileBottom;
                direction = 1;
                if (bottom <= tile.pivotY + tile.slope[2]) {
                    surfaceX = tile.left() - ((bottom - tile.top()) * (tile.slope[1] - tile.slope[3])) / tile.width();
                } else {
                    surfaceX = tile.left() - (((tile.pivotY + tile.slope[2]) * (tile.slope[1] - tile.slope[3])) / tile.width());
                }
                // The box lies left of the slope surface, so there is no contact even though the
                // bounding boxes overlap.
                if (right < surfaceX) {
                    return -1;
                }
                dist = right - surfaceX;
                if ((tileBottom = tile.bottom() - top) < dist) {
                    dist = tileBottom;
                    direction = 2;
                }
                moveRemainder = dist;
            }
        } else if (tile.type == 2) {
            if (tile.left() < right && tile.top() < bottom && left < tile.right() && top < tile.bottom()) {
                int edgeX;
                int tileLeft;
                direction = 1;
                if (top >= tile.pivotY) {
                    edgeX = tile.right() - (((tile.bottom() - top) * tile.rise()) / tile.width());
                } else {
                    edgeX = tile.right() - (((tile.bottom() - tile.pivotY) * tile.rise()) / tile.width());
                }
                if (right < edgeX) {
                    return -1;
                }
                dist = right - edgeX;
                if ((tileLeft = bottom - tile.top()) < dist) {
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
