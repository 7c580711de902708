/**
 * Screen layout values shared by GameEngine, Menu2 and LevelEngine. GameEngine sets them from the
 * screen size and the sprite sizes during init and before each menu.
 */
public final class Config {
    // Name entry
    public static int nameY;
    /**
     * These fields start at zero, as Java int fields do, so anything that reads them before
     * GameEngine sets them gets zero.
     */
    public static int gridX;
    public static int gridW;
    public static int gridY;
    public static int gridH;

    // Dialog panels of states 29 and 30, also the text boxes LevelEngine opens
    public static int panelX;
    public static int panelW;
    public static int panelH;
    public static int panelTopY;
    public static int panelBottomY;
    public static int arrowSize;
    public static int textBoxY;

    // Menus and soft-key icons
    public static int menuWidth;
    public static int menuY;
    public static int menuTop;
    public static int menuHeight;
    public static int menuGap;
    public static int leftIconX;
    public static int rightIconX;
    public static int softIconY;

    // Score and result tables
    public static int scoreX;
    public static int listY;
    public static int rowHeight;
    public static int boxY;
    public static int boxHeight;
    public static int lineWidth;
    public static int topGap;
    public static int bodyHeight;

    /**
     * Particle speeds and ranges, tuned by GameEngine for 16 and 24 px tiles. The speeds are used
     * as divisors, so the defaults kept for other tile sizes must not be zero.
     */
    public static byte wanderSpeed = 2;
    /**
     * Being bytes, the speeds hold at most 127. A larger value wraps to a negative speed.
     */
    public static byte particleSpeedSmall = 2;
    public static byte particleSpeedMedium = 3;
    public static byte particleSpeedLarge = 4;
    public static byte particleSpeedLift = 5;
    public static byte particleSpeedOffset = 5;
    public static int wanderRangeX = 19;
    public static int wanderRangeY = 9;
    public static int particleTrailLength = 2;
}
