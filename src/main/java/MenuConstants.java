import javax.microedition.lcdui.Canvas;

/**
 * Static lookup tables for menu keys, colours and multipliers.
 */
public final class MenuConstants {

    public static final int[] keyCodes = new int[]{-1, -1, -1, -1, -1, Canvas.KEY_NUM6, Canvas.KEY_NUM7,
            Canvas.KEY_NUM8};

    public static final int[] digitKeys = new int[]{-1, Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas
            .KEY_NUM4, Canvas.KEY_NUM5, -1, -1};
    // A constant used to set the menu colors.
    public static final int[] colors = new int[]{0xffffff,
            0x000000,
            0xff0000,
            0xaa0000,
            0x00e5e5,
            0x80ffff};

    /**
     * Fastest fall speed of a falling particle. GameEngine tunes it to the tile size.
     */
    public static int maxFallSpeed = 6;


    // Multiplier ratios and their labels
    public static final int[][] difficultyRatios = new int[][]{{1,1}, {6,5}, {3,2}};
    public static final String[] multiplierLabels = new String[]{"1", "1.2", "1.5"};
}
