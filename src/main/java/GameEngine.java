/*
 * Runs the game as one screen-state machine in which update() and paint(g) both switch on
 * screenState: update() reads KeyState flags and LevelEngine results and moves between states, and
 * paint(g) draws whatever the current state shows. init() must run first: it shows the splash
 * images and logo, loads translations, sounds, fonts, the saved run and the score table, computes
 * layout values into Config and LevelEngine, and ends on the sound question (state 11). Almost all
 * data is static and shared, including the saved run that shutdown() writes and init() reads back
 * field by field, the name-entry grid and the result-table rows. During a level, paint and update
 * take turns through drawPending, so each logic step follows one render.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The GameEngine class is the game loop / state machine for the whole game:
 * splash screens, menus, name entry, score tables, level loading and the
 * per-frame update and paint dispatch.
 */
public final class GameEngine
{
    /**
     * Loaded first in init(). Its entries table serves as both string catalogue and integer
     * settings store, and this class writes derived values back into it (BSMS, the SMS_* entries,
     * provider data and numbers under the byte-array key names), so later lookups see the
     * rewritten values.
     */
    public static ResourceStore translations;
    /**
     * Sound bank built from the thirteen paths in init(). The first argument of playSound is an
     * index into that list, so 0 plays "/main", 1 "/winl", 2 "/over" and 11 "/wing"; track 11 is
     * used only when players[11] was loaded.
     */
    private static Menu soundPlayer;
    /**
     * Current screen. States used here: 0 blank, 1 logo animation, 2 splash image, 3 main menu, 4
     * help text, 5 score table, 6 level running, 7 level loading, 8 ready prompt, 9 level results,
     * 10 game-over results, 11 sound question, 13 about text, 14 name entry, 15 score menu, 16
     * upload question, 17 upload error, 18 uploading, 20 difficulty menu, 21 exit question, 22
     * abandon-run question, 23 options, 24 ending, 25 pause, 26 in-game menu, 27 abort-level
     * question, 28 error text, 29 level dialogue, 30 help pages, 31 replay question, 32 SMS
     * question, 33 and 34 SMS results.
     */
    public static int screenState;
    /**
     * Reused timer. In init() it alternates between a start timestamp and an elapsed time; paint
     * state 7 stores the time of the last loading frame in it; elsewhere update() increments it
     * once per call, giving the frame count that drives the name cursor blink (modulo 4) and rain
     * frame changes (modulo 25).
     */
    public static long frameTime;
    private static Image splashImage;
    /**
     * Handshake for states 6, 29 and 30: paint renders only while it is false and then sets it,
     * and update returns early until it is set and clears it before stepping, so logic and
     * rendering alternate one to one.
     */
    public static boolean drawPending;
    /**
     * Difficulty chosen in the difficulty menu (the menu cursor index). Difficulty 2 rewinds
     * levelIndex by levelsPassed after a loss or abort. Difficulty 1 refills half of the missing
     * health when a run continues.
     */
    public static byte difficulty = 0;
    /**
     * Outcome code read in state 6 after LevelEngine.update(): 1 level won (results screen), 2
     * level lost (game-over results), 3 go straight on to the next level. State 7 resets it to 0.
     * The state-6 check path sets it to -1 or -2, which makes states 4 and 13 draw the brick
     * background and handle keys differently.
     */
    public static byte levelResult;
    public static int totalScore;
    /**
     * Shared slot for the current animated sprite: the logo in init(), the id-3 loading spinner
     * during state 7, and the title foreground animation otherwise.
     */
    private static Sprite currentAnim;
    public static String playerName = "DESI";
    public static boolean globalScores;
    public static boolean uploadOk;
    /**
     * Characters offered on the name-entry grid, from the CHARS entry; grid position (row, col)
     * maps to index row * keysPerRow + col.
     */
    private static String alphabet;
    private static int keyCellWidth;
    private static int keyCellHeight;
    private static int keysPerRow;
    private static int keyRows;
    /**
     * Number of grid rows that fit in Config.gridH, capped at keyRows; firstVisibleRow is the
     * first of them on screen.
     */
    private static int visibleRows;
    private static int firstVisibleRow;
    private static int cursorCol;
    private static int cursorRow;
    /**
     * Index of the last usable column in the bottom grid row, inclusive, so navigation and drawing
     * stop there when the alphabet does not fill that row.
     */
    private static int lastRowCols;
    /**
     * Text drawn in state 28; paint shows a fixed placeholder line when it is null.
     */
    public static String errorText;
    /**
     * Fill colour behind the splash screens: ProvColor for the first image, then 0 for the second.
     */
    private static int bgColor;
    /**
     * Index of the last level finished in this run; -1 means none, so state 7 loads level
     * levelIndex + 1. Wins and chained levels increment it, difficulty 2 rewinds it after a loss
     * or abort, and a value of 0 or more makes the new-game menu item ask before discarding the
     * run. 21 is the last index.
     */
    public static byte levelIndex = -1;
    /**
     * Result of ScoreStore.insert for the last finished level; it decides whether the results
     * screens pass through the score table before moving on. Opening the table from the main menu
     * clears it.
     */
    private static boolean newHighScore;
    /**
     * State restored when the pause screen is confirmed.
     */
    private static int stateBeforePause;
    /**
     * State the in-game menu's resume item returns to. It is recorded after the current frame's
     * level result was handled, so it can already be a results or loading state.
     */
    private static int stateBeforeAbort;
    public static int iconWidth;
    public static int healthBarWidth;
    private static int animY;
    /**
     * Typewriter position in TextBox.lines for states 29 and 30: scrollOffset is the first line of
     * the current three-line page, lineIndex the line within it (0 to 2) and charIndex the last
     * character revealed on that line.
     */
    public static int scrollOffset;
    public static int lineIndex;
    public static int charIndex;
    /**
     * Four versions of the LOAD text with 0 to 3 dots on each side; paint cycles through them with
     * dotsTick % 4, and the array is dropped once loading ends.
     */
    private static String[] loadingDots;
    private static int dotsTick;
    /**
     * Chooses between two sizes of title animation: when false, prepareTitleScreen adds one to
     * both animation ids it loads. It is part of the saved run and is set to false after the SMS
     * in state 32 is sent.
     */
    public static boolean useSmallSprites = true;
    /**
     * Player loadout carried into a chained level: weapon, special weapon, whether the special
     * badge shows, and keys. savedWeapon -1 means no loadout is restored.
     */
    public static int savedWeapon;
    public static int savedSpecialWeapon;
    public static boolean savedSpecialVisible;
    public static int savedKeys;
    /**
     * Ammo counts restored into player attributes 50 onward; the saved run stores the array length
     * in one byte.
     */
    public static int[] savedAmmo = new int[0];
    /**
     * Chooses how a chained level combines attribute 10 with the saved host total, and whether
     * savedHostsLost objects of type 23 are removed from the new level.
     */
    public static boolean levelWon;
    /**
     * Health restored on difficulty 1 (half refill) or 2 (as saved); difficulty 0 leaves the
     * level's own value.
     */
    public static int playerHealth;
    /**
     * Number of levels entered in a row through levelResult 3 since the last results screen; a
     * non-zero value makes state 7 restore the saved stats, and difficulty 2 rewinds levelIndex by
     * it.
     */
    public static int levelsPassed;
    /**
     * Secondary title animation, restarted as a one-shot by several menu actions; drawTitleScene
     * shows it in place of the foreground while it runs.
     */
    private static Sprite backAnim;
    /**
     * Y of the title sprite: one eighth of its height from the top.
     */
    private static int titleY;
    /**
     * Height of the letterbox bars in state 30 and of the dialogue top bar, taken from the width
     * of sprite 2 frame 4.
     */
    private static int barHeight;
    /**
     * Pages for state 30: element 0 is the speaker passed to drawDialog and element 1 the number n
     * of the text entry "STR" + n. Set to null when help ends.
     */
    public static int[][] helpPages;
    public static int helpPageIndex;
    public static int scoreBadgeX;
    public static int scoreBadgeY;
    /**
     * Radius of the loading star: half the height of sprite set 3's bounds plus 15.
     */
    private static int markerSize;
    /**
     * Level statistics carried into a chained level and copied into statusObject attributes 1, 0,
     * 2, 4, 8, 9, 10, 11 and 12 in state 7; the total fields are added to the new level's own
     * totals.
     */
    public static int savedEnemyScore;
    public static int savedEnemiesKilled;
    public static int savedHostsLost;
    public static int savedMinesScore;
    public static int savedMeleeBonus;
    public static int savedEnemyTotal;
    public static int savedHostTotal;
    public static int savedHostsSaved;
    public static int savedMinesTotal;
    /**
     * Result table rows: a label, a value and a type in summaryTotals (-2 plain number counted up,
     * -1 index into MenuConstants.multiplierLabels, anything else shown as value/total); the first
     * summaryCount rows are used, up to 11.
     */
    public static String[] summaryLabels = new String[11];
    public static int[] summaryValues = new int[11];
    public static int[] summaryTotals = new int[11];
    public static int summaryCount;
    /**
     * Animation state of the result table: rows above selectedRow are final, shownValue is the
     * counting value of selectedRow, rowsFinished stops counting and enables scrolling, and
     * firstShownRow is the top row on screen.
     */
    public static int selectedRow;
    public static boolean rowsFinished;
    public static int shownValue;
    public static int firstShownRow;
    /**
     * When true the left soft key confirms and the right one cancels; read from OKLEFT, which
     * defaults to 1. readKeys and the name-entry keys swap accordingly, and paint mirrors the
     * soft-key icons.
     */
    private static boolean leftHanded;
    /**
     * Result of readKeys: 1 confirm, -1 cancel, 0 none.
     */
    public static byte lastKey;
    /**
     * Height of sprite 2 frame 0, the upward scroll marker, used as the gap above and below lists.
     */
    private static int margin;
    /**
     * First score row drawn; down scrolls only while the last drawn row, scoreMaxRow as set by
     * drawScoreboard, is below row 9.
     */
    private static int scoreScroll;
    private static int scoreMaxRow;
    /**
     * Ten rain drops as {x, y, frame}; x == -100 marks an unused slot.
     */
    private static int[][] rainDrops = new int[10][3];
    /**
     * When false, the next prepareTitleScreen releases all sprites first; state 7 clears it
     * because it loads level sprites.
     */
    private static boolean resourcesLoaded;
    /**
     * Tile edge in pixels, the height of tile 21 in set 6000; set by prepareTitleScreen and used
     * by drawTiles, drawBackground and the speed table in init().
     */
    private static int tileSize;
    public static boolean bloodEnabled;
        /**
         * Four integers filled by the verify methods in init() and reloaded in state 6 from the
         * entries stored under the byte-array key names; state 6 switches to the provider message
         * when any of them lies strictly between MenuConstants.keyCodes[0] and twice
         * descriptorKeyF[5].
         */
        private int[] checkValues = {255, 255, 255, 255};
    /**
     * Starts from WAPJAVA and stays true only while four stored entries are negative; it enables
     * the extra soft key on the about screen, and paint states 4 and 13 set it whenever
     * levelResult is below -1.
     */
    private boolean wapEnabled;

        /* Descriptor / manifest property names and URL prefixes, stored as bytes. */
        private static byte[] descriptorKeyA = {0x4D, 0x49, 0x44, 0x6C, 0x65, 0x74, 0x2D, 0x48, 0x65, 0x61, 0x70, 0x2D, 0x53, 0x69, 0x7A, 0x65};
        /**
         * Whole arrays become strings through new String(bytes); single elements, such as
         * descriptorKeyK[2] or descriptorKeyH[13], also serve as numeric constants in update(), so
         * changing a byte changes those thresholds too.
         */
        private static byte[] descriptorKeyB = {0x4D, 0x49, 0x44, 0x6C, 0x65, 0x74, 0x2D, 0x56, 0x65, 0x6E, 0x64, 0x6F, 0x72};
        private static byte[] descriptorKeyC = {0x4D, 0x69, 0x63, 0x72, 0x6F, 0x45, 0x64, 0x69, 0x74, 0x69, 0x6F, 0x6E, 0x2E, 0x56, 0x65, 0x72, 0x73, 0x69, 0x6F, 0x6E};
        private static byte[] descriptorKeyD = {0x4D, 0x69, 0x63, 0x72, 0x6F, 0x45, 0x64, 0x69, 0x74, 0x69, 0x6F, 0x6E, 0x2E, 0x53, 0x44, 0x4B};
        private static byte[] descriptorKeyE = {0x6D, 0x69, 0x63, 0x72, 0x6F, 0x65, 0x64, 0x69, 0x74, 0x69, 0x6F, 0x6E, 0x2E, 0x70, 0x6C, 0x61, 0x74, 0x66, 0x6F, 0x72, 0x6D};
        private static byte[] descriptorKeyF = {0x4D, 0x49, 0x44, 0x6C, 0x65, 0x74, 0x2D, 0x56, 0x65, 0x72, 0x73, 0x69, 0x6F, 0x6E};
        private static byte[] descriptorKeyG = {0x4D, 0x49, 0x44, 0x6C, 0x65, 0x74, 0x2D, 0x43, 0x4C, 0x44, 0x43};
        private static byte[] descriptorKeyH = {0x4D, 0x49, 0x44, 0x6C, 0x65, 0x74, 0x2D, 0x4A, 0x61, 0x72, 0x2D, 0x53, 0x69, 0x7A, 0x65};
        private static byte[] descriptorKeyI = {0x4D, 0x49, 0x44, 0x6C, 0x65, 0x74, 0x2D, 0x4A, 0x61, 0x72, 0x2D, 0x55, 0x52, 0x4C};
        private static byte[] descriptorKeyJ = {0x4D, 0x49, 0x44, 0x6C, 0x65, 0x74, 0x2D, 0x4D, 0x49, 0x44, 0x50};
        private static byte[] descriptorKeyK = {0x2F, 0x4D, 0x45, 0x54, 0x41, 0x2D, 0x49, 0x4E, 0x46, 0x2F, 0x4D, 0x41, 0x4E, 0x49, 0x46, 0x45, 0x53, 0x54, 0x2E, 0x4D, 0x46};
        private static byte[] fileUrlPrefix = {0x66, 0x69, 0x6C, 0x65, 0x3A, 0x2F, 0x2F};
        private static byte[] httpUrlPrefix = {0x68, 0x74, 0x74, 0x70, 0x3A, 0x2F, 0x2F};
        private static byte[] httpsUrlPrefix = {0x68, 0x74, 0x74, 0x70, 0x73, 0x3A, 0x2F, 0x2F};

    /**
     * Starts in state 0, where paint draws nothing, until init() moves on.
     */
    public GameEngine()
    {
        screenState = 0;
    }

    /**
     * Must run once before update() and paint(). It blocks through the splash and logo phases,
     * refreshing the canvas itself, and much of the later layout depends on the order of its
     * steps.
     */
    public final void init()
    {
        // Stores current time as start time.
        frameTime       = System.currentTimeMillis();
        // Everything below reads settings and text from this store, so it has to load first.
        translations    = new ResourceStore("/translate", true);
        ScoreStore.baseUrl   = translations.getString("SCORESURL");
        bgColor         = translations.getInt("ProvColor", 0);
        leftHanded      = (translations.getInt("OKLEFT", 1) == 1);
        splashImage     = loadImage("/prov");
        // The optional first image is shown for a fixed 1.5 s in state 2 on the ProvColor
        // background and then dropped; without the image this stage is skipped.
        if(splashImage != null)
        {
            screenState = 2;
            Main.canvas.refresh();
            try
            {
                Thread.sleep(1500L);
            }
            catch(InterruptedException iexception)
            {
            }
            splashImage = null;
            screenState = 0;
        }
        Sprite.loadSet("/logo", 0);
        currentAnim = new Sprite(0);
        currentAnim.playOnce = true;
        screenState = 1;
        // Plays the one-shot logo at about 25 frames a second: frameTime holds the frame's start,
        // becomes the elapsed time after the refresh, and the thread sleeps for the rest of 40 ms.
        // Example: a 15 ms frame sleeps 25 ms, while a 50 ms frame does not sleep.
        while(currentAnim.running)
        {
            Main.canvas.refresh();
            frameTime = System.currentTimeMillis() - frameTime;
            try
            {
                if(frameTime < 40L)
                {
                    Thread.sleep(40L - frameTime);
                }
            }
            catch(Exception exception)
            {
            }
            frameTime = System.currentTimeMillis();
        }

        currentAnim = null;
        // Seed passed to every verify method; it follows the screen width, for example 80 on a
        // 240-pixel-wide screen.
        int decodeKey    = GameCanvas.screenWidth / 3;
        KeyState.leftSoftCode     = translations.getInt("KEY_LEFT_SOFT1", -6);
        KeyState.leftAltSoftCode = translations.getInt("KEY_LEFT_SOFT2",  0);
        KeyState.rightSoftCode     = translations.getInt("KEY_RIGHT_SOFT1", -7);
        KeyState.rightAltSoftCode = translations.getInt("KEY_RIGHT_SOFT2", 0);
        // A USE_CL value of 1 adds the canvas commands.
        if(translations.getInt("USE_CL", 0) == 1)
        {
            Main.canvas.addCommands();
        }
        checkValues[0] = verifyAppProperty(Main.midlet, translations.entries, "STR90", decodeKey);
        // frameTime still holds the end time of the last logo frame, so this pause makes at least
        // 1.5 s pass from then until the second splash, counting the key setup and verify work
        // above.
        frameTime       = System.currentTimeMillis() - frameTime;
        if(frameTime < 1500L)
        {
            try
            {
                Thread.sleep(1500L - frameTime);
            }
            catch(InterruptedException interruptedexception) {
            }
        }

        // Releases the old image before loading the second splash, then shows it on black in state
        // 2 while the rest of init runs.
        splashImage = null;
        System.gc();
        splashImage = loadImage("/splash");
        bgColor     = 0;
        screenState = 2;
        Main.canvas.refresh();

        checkValues[1] = verifyVendorProperty(Main.midlet, translations.entries, "STR91", decodeKey);
        String soundPaths[] = {
            "/main", "/winl", "/over", "/hit", "/knife", "/hitknife",
            "/shot1", "/shot2", "/boom", "/fall", "/scream", "/wing", "/dlg"
        };
        // SMTYPE chooses the player type, defaulting to Menu.defaultType.
        soundPlayer = new Menu(soundPaths, translations.getInt("SMTYPE", Menu.defaultType), false);
        BitmapFont.useSystemFont = (translations.getInt("DFVAL", 0) == 1);
        BitmapFont.load(Main.midlet, "/");
        Sprite.loadSet("/anims", 0);
        RecordStore recordstore = null;
        // Restores the saved run from record 1 of the "postal" store. Any failure keeps the
        // defaults plus whatever fields were read before it; the finally block closes the store,
        // and when opening failed that close throws on null and is ignored.
        try
        {
            recordstore = RecordStore.openRecordStore("postal", true);
            if(recordstore.getNumRecords() != 0)
            {
                byte data[]              = recordstore.getRecord(1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream datainputstream     = new DataInputStream(bais);
                playerName      = datainputstream.readUTF();
                difficulty        = datainputstream.readByte();
                totalScore        = datainputstream.readInt();
                levelIndex        = datainputstream.readByte();
                levelsPassed    = datainputstream.readByte();
                savedEnemyScore        = datainputstream.readInt();
                savedEnemiesKilled        = datainputstream.readByte();
                savedHostsLost        = datainputstream.readByte();
                savedMinesScore        = datainputstream.readByte();
                savedMeleeBonus        = datainputstream.readInt();
                savedEnemyTotal            = datainputstream.readByte();
                savedHostTotal            = datainputstream.readByte();
                savedHostsSaved            = datainputstream.readByte();
                savedMinesTotal            = datainputstream.readByte();
                playerHealth     = datainputstream.readByte();
                savedKeys        = datainputstream.readByte();
                savedWeapon            = datainputstream.readByte();
                savedSpecialWeapon    = datainputstream.readByte();
                savedSpecialVisible        = datainputstream.readBoolean();
                // The count is a signed byte, matching the writeByte of savedAmmo.length in
                // shutdown().
                int itemCount            = datainputstream.readByte();
                // A negative count makes this allocation throw, and the outer catch absorbs it
                // after the preceding fields have already been set.
                savedAmmo        = new int[itemCount];
                for(int i = 0; i < savedAmmo.length; i++)
                {
                    savedAmmo[i] = datainputstream.readShort();
                }

                levelWon         = datainputstream.readBoolean();
                useSmallSprites = datainputstream.readBoolean();
            }
        }
        catch(Exception exception)
        {
        }
        finally
        {
            try
            {
                recordstore.closeRecordStore();
            }
            catch(Exception exception) { }
        }

        ScoreStore.load();

        checkValues[2] = verifyManifest(Main.midlet, translations.entries, "PBB", decodeKey);
        // Loads the title sprites and sets tileSize, which the speed table and drawTiles below
        // need. TileMap.screenGraphics is created next because resetRain draws the tiled
        // background into it.
        prepareTitleScreen(8001);
        TileMap.backgroundImage = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        TileMap.screenGraphics  = TileMap.backgroundImage.getGraphics();
        TileMap.screenGraphics.setColor(0);

        LevelEngine.initialise();
        LevelEngine.frameCounter  = 0;
        resetRain();
        screenState = 0;
        splashImage = null;
        System.gc();
        uploadOk    = false;
        globalScores= false;
        // Name-entry layout, with h as the font height: the name sits at h/2, the grid runs from
        // h/2 + 2h down to one font height above the bottom, with 10 px side margins. Example with
        // h = 12 on 176 x 208: nameY 6, gridY 30, gridW 156, gridH 166.
        Config.nameY        = BitmapFont.getFontHeight() / 2;
        Config.gridX   = 10;
        Config.gridW    = GameCanvas.screenWidth - (Config.gridX << 1);
        Config.gridY   = Config.nameY + (BitmapFont.getFontHeight() << 1);
        Config.gridH  = GameCanvas.screenHeight - Config.gridY - BitmapFont.getFontHeight();
        alphabet            = translations.getString("CHARS");
        // Cells are the width of "W" plus 6 by the font height plus 6. With a 9 px "W" on that
        // screen, keysPerRow = 156 / 15 = 10 and visibleRows = 166 / 18 = 9.
        keyCellWidth    = BitmapFont.getTextWidth("W") + 6;
        keyCellHeight   = BitmapFont.getFontHeight() + 6;

        visibleRows     = Config.gridH / keyCellHeight;
        keysPerRow         = Config.gridW / keyCellWidth;

        checkValues[3] = verifyDescriptor(Main.midlet, translations.entries, "STR92", decodeKey);
        // platformRequestAvailable keeps the WAPJAVA setting alone, while wapEnabled is then ANDed
        // with four checks; a missing entry defaults to 1, which fails the "< 0" test.
        GameCanvas.platformRequestAvailable = wapEnabled = (translations.getInt("WAPJAVA", 0) == 1);

        String keyVendor = new String(descriptorKeyB);
        wapEnabled &= translations.getInt(keyVendor, 1) < 0;
        String keyPlatform = new String(descriptorKeyE);
        wapEnabled &= translations.getInt(keyPlatform, 1) < 0;
        String keyJarSize = new String(descriptorKeyH);
        wapEnabled &= translations.getInt(keyJarSize, 1) < 0;
        String keyJarUrl = new String(descriptorKeyI);
        wapEnabled &= translations.getInt(keyJarUrl, 1) < 0;
        // Fits the alphabet into rows. Example: 40 characters with keysPerRow 10 give keyRows 4
        // and lastRowCols 9; 43 characters give keyRows 5 and lastRowCols 2. An alphabet shorter
        // than one row becomes a single row of exactly its length.
        if(alphabet.length() < keysPerRow)
        {
            keysPerRow = alphabet.length();
            visibleRows   = 1;
            keyRows    = 1;
            lastRowCols = keysPerRow - 1;
        }
        else
        {
            keyRows = alphabet.length() / keysPerRow;

            if(alphabet.length() % keysPerRow > 0)
            {
                keyRows++;
                lastRowCols = alphabet.length() % keysPerRow - 1;
            }
            else
            {
                lastRowCols = keysPerRow - 1;
            }

            if(keyRows < visibleRows)
            {
                visibleRows = keyRows;
            }
        }

        // Resets the timer for its later role as update()'s frame counter.
        frameTime  = 0L;

        // HUD anchors derived from sprite bounds, read as {x, y, width, height} as the badge
        // centre below uses them; the positions are stored in LevelEngine for its own drawing.
        int bounds[]    = Sprite.getBounds(2, 8);
        iconWidth   = bounds[0];
        healthBarWidth  = bounds[2];
        LevelEngine.hudY        = bounds[1] + bounds[3] / 2;
        int weaponIconWidth      = Sprite.width(7, 2);
        LevelEngine.hudAltY     = LevelEngine.hudY + weaponIconWidth / 6 + BitmapFont.getFontHeight() + Sprite.height(57, 1) / 2;
        LevelEngine.hudX        = iconWidth + healthBarWidth + 10 + weaponIconWidth / 2;
        LevelEngine.hudSpecialX = LevelEngine.hudX + Sprite.width(7, 11);
        LevelEngine.hudMeleeX   = GameCanvas.screenWidth - weaponIconWidth / 2 - 2;
        LevelEngine.hudTimerX   = LevelEngine.hudX - 10;
        LevelEngine.hudHostX   = LevelEngine.hudTimerX + weaponIconWidth;
        LevelEngine.hudLabelDx  = weaponIconWidth / 4;
        LevelEngine.hudLabelDy  = weaponIconWidth / 6;
        barHeight               = Sprite.width(2, 4);

        // Dialogue panels are five text lines tall: the top one sits below the top bar plus the
        // arrow plus a quarter bar, and the bottom one is mirrored above the bottom bar. Example
        // with barHeight 20: arrowSize 8, panelTopY 33, and with h = 12, panelH 60.
        Config.panelX     = 5;
        Config.arrowSize  = barHeight * 40 / 100;
        Config.panelTopY      = barHeight + Config.arrowSize + barHeight / 4;
        Config.panelW     = GameCanvas.screenWidth - 10;
        Config.panelH     = BitmapFont.getFontHeight() * 5;
        Config.panelBottomY   = GameCanvas.screenHeight - barHeight - barHeight / 4 - Config.arrowSize - Config.panelH;
        int badgeBounds[] = Sprite.getBounds(2, 9);
        scoreBadgeX       = badgeBounds[0] + badgeBounds[2] / 2;
        scoreBadgeY   = badgeBounds[1] + badgeBounds[3] / 2;
        int box[]     = Sprite.getAllBounds(3);
        markerSize       = box[3] / 2 + 15;

        Config.textBoxY  = GameCanvas.screenHeight - Sprite.height(55, 0) - 5;
        Config.menuWidth    = GameCanvas.screenWidth - 10;
        Config.menuY    = GameCanvas.screenHeight - Sprite.height(2, 7);
        Config.leftIconX    = 0;
        Config.rightIconX   = GameCanvas.screenWidth - Sprite.width(2, 7);
        Config.softIconY    = GameCanvas.screenHeight - Sprite.height(2, 7);
        // Prepares the WANT_SOUND question shown by state 11, the state init() ends on.
        TextBox.wrapText(5, 0, Config.menuWidth, Config.menuY, translations.getString("WANT_SOUND"), false, true);
        TextBox.needsLayout = true;
        Config.scoreX = GameCanvas.screenWidth - 10;
        margin        = Sprite.height(2, 0);
        Config.listY   = BitmapFont.getFontHeight() + margin;
        Config.rowHeight  = BitmapFont.getFontHeight();

        Config.boxHeight       = BitmapFont.getFontHeight() * 5;
        Config.boxY       = GameCanvas.screenHeight / 2 - Config.boxHeight / 2;
        Config.lineWidth = GameCanvas.screenWidth - (Sprite.height(2, 0) << 1);
        Config.menuGap  = BitmapFont.getFontHeight() / 4;
        Config.topGap    = margin;
        Config.bodyHeight        = GameCanvas.screenHeight - (margin << 1);

        // tileSize was set by prepareTitleScreen(8001) above. Only 16 and 24 px tiles get tuned
        // speeds; any other size keeps the Config defaults.
        switch(tileSize)
        {
        case 16:
                Config.wanderSpeed = 1;
                Config.particleSpeedSmall = 2;
                Config.particleSpeedMedium = 2;
                Config.particleSpeedLarge = 3;
                Config.particleSpeedLift = 3;
                Config.particleSpeedOffset = 4;
                Config.wanderRangeX = 12;
                Config.wanderRangeY = 6;
                MenuConstants.maxFallSpeed = 3;
                Config.particleTrailLength = 1;
                break;

        case 24:
                Config.particleSpeedSmall = 2;
                Config.particleSpeedMedium = 3;
                Config.particleSpeedLarge = 4;
                Config.particleSpeedLift = 5;
                Config.particleSpeedOffset = 5;
                Config.wanderRangeX = 19;
                Config.wanderRangeY = 9;
                MenuConstants.maxFallSpeed = 5;
                break;

        default:
                break;
        }
    bloodEnabled = translations.getInt("BLOOD", 1) != 0;

    // A BSMS flag of 1 is forced back to "0" when no SMS route matches this device, so later reads
    // of BSMS see it off.
    if(translations.getInt("BSMS", 0) == 1 && !isSmsRouteKnown())
    {
        translations.entries.put("BSMS", "0");
    }

        screenState = 11;
    }

    /**
     * Picks the SMS number, message and price matching the device's SMS centre.
     * Returns true when no SMSC list is configured.
     */
    private static boolean isSmsRouteKnown()
    {
        // SMSC, SMS_NUM, SMS_MSG and SMS_PRICE are parallel '|' lists. The first SMSC prefix that
        // starts the device's SMS centre picks the same position in the other three lists, and
        // those single values then replace the full lists in the entries table.
        String smscList = (String)translations.entries.get("SMSC");

        if(smscList == null)
        {
            return true;
        }
        String s             = System.getProperty("wireless.messaging.sms.smsc");
        // Without the system property no route can be matched.
        if(s == null)
        {
            return false;
        }
        // Strips a leading '+' so prefixes are written without it. Example: "+221234" becomes
        // "221234", which matches the prefix list "11|22" at position 1.
        if(s.startsWith("+"))
        {
            s = s.substring(1);
        }
        String numbers[]        = ResourceStore.split(translations.getString("SMS_NUM"), '|');
        String messages[]       = ResourceStore.split(translations.getString("SMS_MSG"), '|');
        String prefixes[]       = ResourceStore.split(smscList, '|');
        String prices[]         = ResourceStore.split(translations.getString("SMS_PRICE"), '|');

        for(int i = 0; i < prefixes.length; i++)
        {
            if(s.startsWith(prefixes[i]))
            {
                translations.entries.put("SMS_NUM", numbers[i]);
                translations.entries.put("SMS_MSG", messages[i]);
                translations.entries.put("SMS_PRICE", prices[i]);
                return true;
            }
        }

        // No prefix matched, so the lists stay as they were.
        return false;
    }

    /**
     * Persists the run state and scores, then releases the sound player and translations. The
     * write order must mirror the read order in init().
     */
    public static void shutdown()
    {
        RecordStore recordstore;
        try
        {
            // Writes a single record: the first save adds it as record 1, and later saves
            // overwrite record 1, the record init() reads.
            recordstore = RecordStore.openRecordStore("postal", true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream      = new DataOutputStream(bos);
            dataoutputstream.writeUTF(playerName);
            // writeByte keeps only the low 8 bits and init() reads them back with readByte, so
            // these byte fields survive only in -128..127; a value of 200 would come back as -56.
            dataoutputstream.writeByte(difficulty);
            dataoutputstream.writeInt(totalScore);
            dataoutputstream.writeByte(levelIndex);
            dataoutputstream.writeByte(levelsPassed);
            dataoutputstream.writeInt(savedEnemyScore);
            dataoutputstream.writeByte(savedEnemiesKilled);
            dataoutputstream.writeByte(savedHostsLost);
            dataoutputstream.writeByte(savedMinesScore);
            dataoutputstream.writeInt(savedMeleeBonus);
            dataoutputstream.writeByte(savedEnemyTotal);
            dataoutputstream.writeByte(savedHostTotal);
            dataoutputstream.writeByte(savedHostsSaved);
            dataoutputstream.writeByte(savedMinesTotal);
            dataoutputstream.writeByte(playerHealth);
            dataoutputstream.writeByte(savedKeys);
            dataoutputstream.writeByte(savedWeapon);
            dataoutputstream.writeByte(savedSpecialWeapon);
            dataoutputstream.writeBoolean(savedSpecialVisible);
            dataoutputstream.writeByte(savedAmmo.length);
            for(int i = 0; i < savedAmmo.length; i++)
            {
                // Ammo values are stored as 16-bit shorts.
                dataoutputstream.writeShort(savedAmmo[i]);
            }

            dataoutputstream.writeBoolean(levelWon);
            dataoutputstream.writeBoolean(useSmallSprites);
            byte data[] = bos.toByteArray();
            dataoutputstream.close();

            if(recordstore.getNumRecords() == 0)
            {
                recordstore.addRecord(data, 0, data.length);
            }
            else
            {
                recordstore.setRecord(1, data, 0, data.length);
            }

            recordstore.closeRecordStore();
        }
        catch(Exception exception) { }
        
        // Save errors are ignored at this point; scores are still saved and the sound bank still
        // released.
        ScoreStore.save();
        soundPlayer.close();
        soundPlayer = null;
        // After this translations is null, so shutdown must be the last call into this class.
        translations = null;
    }

    public final void paint(Graphics g)
    {
        // Each branch draws the full frame for its state and returns; states not listed draw
        // nothing.
        switch(screenState)
        {
        case 0:
            return;

        case 1:
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            Sprite.draw(g, currentAnim, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1);
            return;

        case 2:
            g.setColor(bgColor);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            if(splashImage != null)
            {
                g.drawImage(splashImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
            return;

        // The three menu states draw the title scene with the title sprite, then the current Menu2
        // screen on top.
        case 3:
        case 20:
        case 23:
            drawTitleScene(g, true);
            Menu2.paint(g);
            return;

        // Text screens. With levelResult below 0 (reached from the state-6 check) they use the
        // brick background, otherwise the hatched title scene. A levelResult below -1 swaps the
        // extra soft icon from 10 to 6 and sets wapEnabled, which turns that key on in update().
        case 4:
        case 13:
        case 33:
        case 34:
            {
            if(levelResult < 0)
            {
                drawBackground(g);
            } else
            {
                drawTitleScene(g, false);
                drawHatching(g);
            }
            TextBox.paint(g);
            int softIcon = 10;
            if(levelResult < -1)
            {
                softIcon = 6;
                wapEnabled = true;
            }
            if(leftHanded)
            {
                Sprite.draw(g, 0, Config.softIconY, 2, 7);
                if(screenState == 13 && wapEnabled)
                {
                    Sprite.draw(g, Config.rightIconX, Config.softIconY, 2, softIcon);
                }
            }
            else
            {
                if(screenState == 13 && wapEnabled)
                {
                    Sprite.draw(g, 0, Config.softIconY, 2, softIcon);
                }
                Sprite.draw(g, Config.rightIconX, Config.softIconY, 2, 7);
            }
            return;
            }

        // The left MENU label is shown only with a score URL, matching the left soft-key check in
        // update() state 5.
        case 5:
            drawScoreboard(g);
            if(ScoreStore.baseUrl.length() > 0)
            {
                BitmapFont.drawText(g, translations.getString("MENU"), 0, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            }
            BitmapFont.drawText(g, translations.getString("MAINMENU"), GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            return;

        // Draws the level only once per logic step; see drawPending.
        case 6:
            if(drawPending)
            {
                return;
            }
            drawPending = true;
            LevelEngine.render(g);
            return;

        // Redraws at most every 40 ms: frameTime here holds the time of the last loading frame,
        // set at the end of this block. The star, spinner and moving dots appear only while
        // currentAnim is the id-3 sprite that update() creates for loading, and dotsTick advances
        // once per drawn frame.
        case 7:
            if(Math.abs(System.currentTimeMillis() - frameTime) > 40L)
            {
                drawBackground(g);
                // Shows the number of the level being loaded, levelIndex + 1, mapped through
                // levelNumberFor.
                BitmapFont.drawText(g, (new StringBuffer()).append(translations.getString("LEVEL")).append(": ").append(levelNumberFor(levelIndex + 1)).toString(), GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - markerSize - BitmapFont.getFontHeight(), Graphics.BOTTOM | Graphics.HCENTER);
                if(currentAnim != null && currentAnim.id == 3)
                {
                    // Loading marker: a four-pointed star around the spinner.
                    g.setColor(0xffd500);
                    g.fillTriangle((GameCanvas.screenWidth >> 1) - markerSize - 2, (GameCanvas.screenHeight >> 1) - 2, (GameCanvas.screenWidth >> 1) - 2, (GameCanvas.screenHeight >> 1) - markerSize - 2, (GameCanvas.screenWidth >> 1) - 2, (GameCanvas.screenHeight >> 1) - 2);
                    g.fillTriangle((GameCanvas.screenWidth >> 1) + markerSize + 2, (GameCanvas.screenHeight >> 1) - 2, (GameCanvas.screenWidth >> 1) + 2, (GameCanvas.screenHeight >> 1) - markerSize - 2, (GameCanvas.screenWidth >> 1) + 2, (GameCanvas.screenHeight >> 1) - 2);
                    g.fillTriangle((GameCanvas.screenWidth >> 1) - markerSize - 1, (GameCanvas.screenHeight >> 1) + 2, (GameCanvas.screenWidth >> 1) - 2, (GameCanvas.screenHeight >> 1) + markerSize + 1, (GameCanvas.screenWidth >> 1) - 2, (GameCanvas.screenHeight >> 1) + 2);
                    g.fillTriangle((GameCanvas.screenWidth >> 1) + markerSize + 1, (GameCanvas.screenHeight >> 1) + 2, (GameCanvas.screenWidth >> 1) + 2, (GameCanvas.screenHeight >> 1) + markerSize + 1, (GameCanvas.screenWidth >> 1) + 2, (GameCanvas.screenHeight >> 1) + 2);
                    g.fillRect((GameCanvas.screenWidth >> 1) - markerSize - 2, (GameCanvas.screenHeight >> 1) - 2, (markerSize << 1) + 4, 4);
                    g.fillRect((GameCanvas.screenWidth >> 1) - 2, (GameCanvas.screenHeight >> 1) - markerSize - 2, 4, (markerSize << 1) + 4);
                    g.setColor(0);
                    g.drawLine((GameCanvas.screenWidth >> 1) - markerSize, (GameCanvas.screenHeight >> 1) - 1, (GameCanvas.screenWidth >> 1) - 1, (GameCanvas.screenHeight >> 1) - markerSize);
                    g.drawLine((GameCanvas.screenWidth >> 1) - markerSize + 1, (GameCanvas.screenHeight >> 1) - 1, (GameCanvas.screenWidth >> 1) - 1, (GameCanvas.screenHeight >> 1) - markerSize + 1);
                    g.drawLine(GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - markerSize, (GameCanvas.screenWidth >> 1) + markerSize - 1, (GameCanvas.screenHeight >> 1) - 1);
                    g.drawLine(GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) - markerSize + 1, (GameCanvas.screenWidth >> 1) + markerSize - 2, (GameCanvas.screenHeight >> 1) - 1);
                    g.drawLine((GameCanvas.screenWidth >> 1) + markerSize - 1, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) + markerSize - 1);
                    g.drawLine((GameCanvas.screenWidth >> 1) + markerSize - 2, GameCanvas.screenHeight >> 1, GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) + markerSize - 2);
                    g.drawLine((GameCanvas.screenWidth >> 1) - 1, (GameCanvas.screenHeight >> 1) + markerSize - 1, (GameCanvas.screenWidth >> 1) - markerSize, GameCanvas.screenHeight >> 1);
                    g.drawLine((GameCanvas.screenWidth >> 1) - 1, (GameCanvas.screenHeight >> 1) + markerSize - 2, (GameCanvas.screenWidth >> 1) - markerSize + 1, GameCanvas.screenHeight >> 1);
                    Sprite.draw(g, currentAnim, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1);
                    BitmapFont.drawText(g, loadingDots[dotsTick % 4], GameCanvas.screenWidth >> 1, (GameCanvas.screenHeight >> 1) + markerSize + 5, Graphics.TOP | Graphics.HCENTER);
                    dotsTick++;
                }
                frameTime = System.currentTimeMillis();
                return;
            }
            return;

        case 8:
            drawBackground(g);
            BitmapFont.drawText(g, (new StringBuffer()).append(translations.getString("LEVEL")).append(": ").append(levelNumberFor(levelIndex + 1)).toString(), GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2 - markerSize - BitmapFont.getFontHeight(), Graphics.BOTTOM | Graphics.HCENTER);
            BitmapFont.drawText(g, translations.getString("READY"), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            if(leftHanded)
            {
                Sprite.draw(g, 0, Config.softIconY, 2, 7);
            } else
            {
                Sprite.draw(g, Config.rightIconX, Config.softIconY, 2, 7);
            }
            return;

        // Shared by the results (9) and game-over (10) screens. Game over also uses red hatching
        // and advances LevelEngine effects and particles here in paint, so they move once per
        // repaint.
        case 9:
        case 10:
            {
            drawTitleScene(g, false);
            if(screenState == 9)
            {
                BitmapFont.drawText(g, (new StringBuffer()).append(translations.getString("LEVEL")).append(": ").append(levelNumberFor(levelIndex)).toString(), GameCanvas.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
            }
            else
            {
                drawHatching(g);
                BitmapFont.drawText(g, translations.getString("GAME_OVER"), GameCanvas.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
                LevelEngine.frameCounter++;
                LevelEngine.updateEffects();
                LevelEngine.renderParticles(g);
            }

            // Result table: rows before selectedRow show their final values, and the selected row
            // counts up via shownValue. A type of -2 is a plain number, -1 indexes
            // multiplierLabels, and any other value is shown as "value/type".
            int y = Config.listY;

            for(int row = firstShownRow; row < selectedRow; row++)
            {
                BitmapFont.drawText(g, summaryLabels[row], 5, y, Graphics.TOP | Graphics.LEFT);

                if(summaryTotals[row] == -2)
                {
                    BitmapFont.drawText(g, (new StringBuffer()).append("").append(summaryValues[row]).toString(), GameCanvas.screenWidth - 5, y, Graphics.TOP | Graphics.RIGHT);
                }
                else if(summaryTotals[row] == -1)
                {
                    BitmapFont.drawText(g, MenuConstants.multiplierLabels[summaryValues[row]], GameCanvas.screenWidth - 5, y, Graphics.TOP | Graphics.RIGHT);
                }
                else
                {
                    BitmapFont.drawText(g, (new StringBuffer()).append("").append(summaryValues[row]).append("/").append(summaryTotals[row]).toString(), GameCanvas.screenWidth - 5, y, Graphics.TOP | Graphics.RIGHT);
                }
                y += Config.rowHeight;
            }

            // The selected row is drawn separately so that a counting row shows shownValue instead
            // of its final value.
            BitmapFont.drawText(g, summaryLabels[selectedRow], 5, y, Graphics.TOP | Graphics.LEFT);

            if(summaryTotals[selectedRow] == -2)
            {
                BitmapFont.drawText(g, (new StringBuffer()).append("").append(shownValue).toString(), GameCanvas.screenWidth - 5, y, Graphics.TOP | Graphics.RIGHT);
            }
            else if(summaryTotals[selectedRow] == -1)
            {
                BitmapFont.drawText(g, MenuConstants.multiplierLabels[summaryValues[selectedRow]], GameCanvas.screenWidth - 5, y, Graphics.TOP | Graphics.RIGHT);
            }
            else
            {
                BitmapFont.drawText(g, (new StringBuffer()).append("").append(summaryValues[selectedRow]).append("/").append(summaryTotals[selectedRow]).toString(), GameCanvas.screenWidth - 5, y, Graphics.TOP | Graphics.RIGHT);
            }

            // Soft-key labels and scroll arrows appear only after counting ends. After the last
            // level (levelIndex 21) the main-menu label is hidden, matching update(), which
            // ignores that key there.
            if(rowsFinished)
            {
                if(screenState == 9)
                {
                    BitmapFont.drawText(g, translations.getString("CONTINUE"), GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                    if(levelIndex != 21)
                    {
                        BitmapFont.drawText(g, translations.getString("MAINMENU"), 0, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    }
                } else
                {
                    BitmapFont.drawText(g, translations.getString("OK"), GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                }
                if(firstShownRow > 0)
                {
                    Sprite.draw(g, GameCanvas.screenWidth / 2, BitmapFont.getFontHeight(), 2, 0);
                }
                if(selectedRow < summaryCount - 1)
                {
                    Sprite.draw(g, GameCanvas.screenWidth / 2, GameCanvas.screenHeight - BitmapFont.getFontHeight() - margin, 2, 1);
                }
            }

            return;
            }

        // Sound question: tiled background, title, foreground animation, hatching, the WANT_SOUND
        // text and both soft icons.
        case 11:
            drawTiles(g, false);
            Sprite.draw(g, (GameCanvas.screenWidth >> 1) - (Sprite.width(8000, 0) >> 1), titleY, 8000, 0);
            Sprite.draw(g, currentAnim, GameCanvas.screenWidth / 2 - Sprite.width(8001, 0) / 2, animY);
            drawHatching(g);
            TextBox.paint(g);
            if(leftHanded)
            {
                Sprite.draw(g, 0, Config.softIconY, 2, 7);
                Sprite.draw(g, Config.rightIconX, Config.softIconY, 2, 6);
            } else
            {
                Sprite.draw(g, 0, Config.softIconY, 2, 6);
                Sprite.draw(g, Config.rightIconX, Config.softIconY, 2, 7);
            }
            return;

        // Name entry. frameTime counts update() calls, so the box after the name is hidden one
        // frame in four. Arrows show when grid rows are hidden above or below the visible window.
        case 14:
            {
            drawRain(g);
            BitmapFont.drawText(g, playerName, GameCanvas.screenWidth >> 1, Config.nameY, Graphics.TOP | Graphics.HCENTER);
            if(frameTime % 4L != 0L)
            {
                g.setColor(0);
                g.fillRect((GameCanvas.screenWidth >> 1) + (BitmapFont.getTextWidth(playerName) >> 1), Config.nameY + BitmapFont.getFontHeight(), keyCellWidth, 3);
                g.setColor(0xffffff);
                g.drawRect((GameCanvas.screenWidth >> 1) + (BitmapFont.getTextWidth(playerName) >> 1), Config.nameY + BitmapFont.getFontHeight(), keyCellWidth, 3);
            }
            if(firstVisibleRow > 0)
            {
                Sprite.draw(g, (GameCanvas.screenWidth >> 1) - (Sprite.width(2, 0) >> 1), Config.gridY - Sprite.height(2, 0), 2, 0);
            }
            if(firstVisibleRow + visibleRows < keyRows)
            {
                Sprite.draw(g, (GameCanvas.screenWidth >> 1) - (Sprite.width(2, 1) >> 1), Config.gridY + Config.gridH, 2, 1);
            }
            int x         = Config.gridX;
            int y          = Config.gridY;
            // Only visibleRows rows are drawn, starting at firstVisibleRow. In the bottom row
            // drawing stops after lastRowCols, and the cell whose index matches the cursor gets a
            // white inner frame.
            for(int row = firstVisibleRow; row < firstVisibleRow + visibleRows; row++)
            {
                for(int col = 0; col < keysPerRow; col++)
                {
                    if(row == keyRows - 1 && col > lastRowCols)
                    {
                        break;
                    }
                    g.setColor(0x444444);
                    g.fillRect(x, y, keyCellWidth, keyCellHeight);
                    BitmapFont.drawText(g, alphabet.substring(row * keysPerRow + col, row * keysPerRow + col + 1), x + (keyCellWidth >> 1), y + (keyCellHeight >> 1), Graphics.BASELINE | Graphics.HCENTER);
                    if(row * keysPerRow + col == cursorRow * keysPerRow + cursorCol)
                    {
                        g.setColor(0xffffff);
                        g.drawRect(x + 1, y + 1, keyCellWidth - 2, keyCellHeight - 2);
                    }
                    x += keyCellWidth;
                }
                x = Config.gridX;
                y += keyCellHeight;
            }
            // Soft labels follow leftHanded: OK goes on the confirming side and DEL on the other.
            if(leftHanded)
            {
                BitmapFont.drawText(g, translations.getString("OK"), 0, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                BitmapFont.drawText(g, translations.getString("DEL"), GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            }
            else
            {
                BitmapFont.drawText(g, translations.getString("DEL"), 0, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                BitmapFont.drawText(g, translations.getString("OK"), GameCanvas.screenWidth, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
            }
            BitmapFont.drawText(g, translations.getString("SELECT"), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
            return;
            }

        // States 15 to 18 overlay a grey band on the score table, Config.boxHeight + 10 high,
        // starting 5 px above Config.boxY.
        case 15:
            drawScoreboard(g);
            g.setColor(0x888888);
            g.fillRect(-1, Config.boxY - 5, GameCanvas.screenWidth + 1, Config.boxHeight + 10);
            g.setColor(0);
            g.drawRect(-1, Config.boxY - 5, GameCanvas.screenWidth + 1, Config.boxHeight + 10);
            Menu2.paint(g);
            return;

        case 16:
            drawScoreboard(g);
            g.setColor(0x888888);
            g.fillRect(0, Config.boxY - 5, GameCanvas.screenWidth - 1, Config.boxHeight + 10);
            g.setColor(0);
            g.drawRect(0, Config.boxY - 5, GameCanvas.screenWidth - 1, Config.boxHeight + 10);
            TextBox.paint(g);
            if(leftHanded)
            {
                Sprite.draw(g, 0, Config.softIconY, 2, 7);
                Sprite.draw(g, Config.rightIconX, Config.softIconY, 2, 6);
            } else
            {
                Sprite.draw(g, 0, Config.softIconY, 2, 6);
                Sprite.draw(g, Config.rightIconX, Config.softIconY, 2, 7);
            }
            return;

        case 17:
            drawScoreboard(g);
            g.setColor(0x888888);
            g.fillRect(0, Config.boxY - 5, GameCanvas.screenWidth - 1, Config.boxHeight + 10);
            g.setColor(0);
            g.drawRect(0, Config.boxY - 5, GameCanvas.screenWidth - 1, Config.boxHeight + 10);
            TextBox.paint(g);
            if(leftHanded)
            {
                Sprite.draw(g, 0, Config.softIconY, 2, 7);
            } else
            {
                Sprite.draw(g, Config.rightIconX, Config.softIconY, 2, 7);
            }
            return;

        case 18:
            drawScoreboard(g);
            g.setColor(0x888888);
            g.fillRect(0, Config.boxY - 5, GameCanvas.screenWidth - 1, Config.boxHeight + 10);
            g.setColor(0);
            g.drawRect(0, Config.boxY - 5, GameCanvas.screenWidth - 1, Config.boxHeight + 10);
            BitmapFont.drawText(g, translations.getString("LOAD"), GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, Graphics.BASELINE | Graphics.HCENTER);
            return;

        // The exit, abandon-run and SMS questions share one layout with both soft icons.
        case 21:
        case 22:
        case 32:
            drawTitleScene(g, false);
            drawHatching(g);
            TextBox.paint(g);
            if(leftHanded)
            {
                Sprite.draw(g, 0, Config.softIconY, 2, 7);
                Sprite.draw(g, Config.rightIconX, Config.softIconY, 2, 6);
            } else
            {
                Sprite.draw(g, 0, Config.softIconY, 2, 6);
                Sprite.draw(g, Config.rightIconX, Config.softIconY, 2, 7);
            }
            return;

        case 24:
            drawTitleScene(g, false);
            if(leftHanded)
            {
                Sprite.draw(g, 0, Config.softIconY, 2, 7);
            } else
            {
                Sprite.draw(g, Config.rightIconX, Config.softIconY, 2, 7);
            }
            return;

        case 25:
            drawBackground(g);
            BitmapFont.drawText(g, translations.getString("PAUSE"), GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.BASELINE | Graphics.HCENTER);
            if(leftHanded)
            {
                Sprite.draw(g, 0, Config.softIconY, 2, 7);
            } else
            {
                Sprite.draw(g, Config.rightIconX, Config.softIconY, 2, 7);
            }

            return;

        case 26:
            drawBackground(g);
            Menu2.paint(g);
            return;

        case 27:
            drawBackground(g);
            TextBox.paint(g);
            if(leftHanded)
            {
                Sprite.draw(g, 0, Config.softIconY, 2, 7);
                Sprite.draw(g, Config.rightIconX, Config.softIconY, 2, 6);
            } else
            {
                Sprite.draw(g, 0, Config.softIconY, 2, 6);
                Sprite.draw(g, Config.rightIconX, Config.softIconY, 2, 7);
            }
            return;

        case 28:
            drawWrappedText(g, errorText);
            return;

        // Level dialogue: the level frame, then a speech panel whose side depends on the speaker,
        // which is 1 when no hudObject exists.
        case 29:
            if(drawPending)
            {
                return;
            }
            drawPending = true;
            LevelEngine.render(g);
            if(LevelEngine.hudObject == null)
            {
                drawDialog(g, 1);
            } else
            {
                drawDialog(g, LevelEngine.hudObject.typeId);
            }
            return;

        // Help pages over a letterboxed level: black bars of barHeight at top and bottom and two
        // portrait icons whose order swaps with hudObject's typeId. This branch reads
        // hudObject.typeId directly, so state 30 requires a hudObject.
        case 30:
            if(drawPending)
            {
                return;
            }
            
            drawPending = true;
            LevelEngine.render(g);
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, barHeight);
            g.fillRect(0, GameCanvas.screenHeight - barHeight, GameCanvas.screenWidth, barHeight);
            g.setColor(0xffffff);
            g.drawLine(0, barHeight, GameCanvas.screenWidth, barHeight);
            g.drawLine(0, GameCanvas.screenHeight - barHeight, GameCanvas.screenWidth, GameCanvas.screenHeight - barHeight);
            if(LevelEngine.hudObject.typeId == 0)
            {
                Sprite.draw(g, 0, barHeight / 4, 2, 4);
                Sprite.draw(g, GameCanvas.screenWidth - barHeight, GameCanvas.screenHeight - barHeight - barHeight / 4, 2, 5);
            } else
            {
                Sprite.draw(g, 0, barHeight / 4, 2, 5);
                Sprite.draw(g, GameCanvas.screenWidth - barHeight, GameCanvas.screenHeight - barHeight - barHeight / 4, 2, 4);
            }
            // The page speaker comes from helpPages[helpPageIndex][0].
            drawDialog(g, helpPages[helpPageIndex][0]);
            return;

        case 31:
            drawTitleScene(g, false);
            drawHatching(g);
            BitmapFont.drawText(g, translations.getString("REPLAYQ"), GameCanvas.screenWidth / 2, GameCanvas.screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
            if(leftHanded)
            {
                Sprite.draw(g, 0, Config.softIconY, 2, 7);
                Sprite.draw(g, Config.rightIconX, Config.softIconY, 2, 6);
            } else
            {
                Sprite.draw(g, 0, Config.softIconY, 2, 6);
                Sprite.draw(g, Config.rightIconX, Config.softIconY, 2, 7);
            }
            return;

        default:
            return;
        }
    }

    /**
     * Shows a scrolling text box; a line ending in "{v}" gets the version and provider id.
     */
    private static void showMessage(String s)
    {
        // Clears the hyphen so this wrap breaks lines without adding "-", then restores it for
        // other callers.
        TextBox.hyphen = "";
        TextBox.wrapText(5, 10, GameCanvas.screenWidth - 10, Config.textBoxY, s, true, true);
        TextBox.hyphen = "-";

        // Only the first line ending in "{v}" is rewritten: the three marker characters are
        // removed and the version plus PROV_ID in parentheses appended.
        for(int i = 0; i < TextBox.lineCount; i++)
        {
            if(TextBox.lines[i] == null || !TextBox.lines[i].endsWith("{v}"))
            {
                continue;
            }

            TextBox.lines[i] = TextBox.lines[i].substring(0, TextBox.lines[i].length() - 3);
            TextBox.lines[i] += Main.version + " (" + translations.getString("PROV_ID") + ")";
            return;
        }
    }

    public final void update()
    {
        // frameTime counts calls here; paint's name cursor and drawRain read it.
        frameTime++;
        // Descriptor checks are re-evaluated while a level is running.
        switch(screenState)
        {
        case 6:
            {
                // In state 6, each call lowers the numbers stored under two of the byte-array key
                // names (1500 when missing) by a byte-array constant and stores the result only
                // while it stays above another such constant; the state-6 case below reads these
                // entries back into checkValues.
                String keyVendor = new String(descriptorKeyB);
                int vendorVal = translations.getInt(keyVendor, 1500) - descriptorKeyK[2];
                checkValues[1]--;
                if(vendorVal > descriptorKeyA[5])
                {
                    translations.entries.put(keyVendor, "" + vendorVal);
                }
                else
                {
                    checkValues[1]++;
                }
                
                String keyPlatform = new String(descriptorKeyE);
                int platformVal = translations.getInt(keyPlatform, 1500) - descriptorKeyK[14];
                checkValues[2]++;
                if(platformVal > descriptorKeyA[14])
                {
                    translations.entries.put(keyPlatform, "" + platformVal);
                }
                else 
                {
                    checkValues[2]--;
                }
            }
            break;

        default:
            break;
        }

        // Main dispatch: each case reads keys or menu results for its state and may change
        // screenState, and paint shows the new state on the next repaint.
        switch(screenState)
        {
        // Dialogue. The previous camera position is set to the current one before the drawPending
        // check, so it happens even on calls that return early. The text then advances one
        // character per rendered frame, moving to the next line at the end of one, up to the
        // page's third line.
        case 29:
            TileMap.prevCameraX = TileMap.cameraX;
            TileMap.prevCameraY = TileMap.cameraY;
            if(!drawPending)
            {
                return;
            }
            drawPending = false;

            if(charIndex < TextBox.lines[scrollOffset + lineIndex].length() - 1)
            {
                charIndex++;
            }
            else if(lineIndex != 2 && (scrollOffset + lineIndex + 1) < TextBox.lineCount)
            {
                lineIndex++;
                charIndex = 0;
            }
            // Left soft closes the dialogue at once; the advance keys show the next three lines
            // and close it only after the last page; any other input keeps it open. Closing
            // re-enables sprites, stops sound and resumes state 6.
            if(KeyState.leftSoftPressed)
            {
                KeyState.leftSoftPressed = false;

            }
            else
            if((KeyState.rightSoftPressed || KeyState.downPressed || KeyState.rightPressed) || KeyState.firePressed)
            {
                KeyState.firePressed = false;
                KeyState.rightPressed = false;
                KeyState.downPressed = false;
                KeyState.rightSoftPressed = false;
                if(scrollOffset + 3 < TextBox.lineCount)
                {
                    scrollOffset += 3;
                    lineIndex = 0;
                    charIndex = 0;
                    break;
                }
            } else
            {
                break;
            }
            Sprite.enabled = true;
            screenState = 6;
            stopSound();
            break;

        // Help pages use the same typewriter as state 29, but at the end of a page the advance
        // keys load the next helpPages entry; after the last one, or on left soft, help closes and
        // helpPages is released.
        case 30:
            TileMap.prevCameraX = TileMap.cameraX;
            TileMap.prevCameraY = TileMap.cameraY;
            if(!drawPending)
            {
                return;
            }
            drawPending = false;

            if(charIndex < TextBox.lines[scrollOffset + lineIndex].length() - 1)
            {
                charIndex++;
            }
            else if(lineIndex != 2 && (scrollOffset + lineIndex + 1) < TextBox.lineCount)
            {
                lineIndex++;
                charIndex = 0;
            }
            if(KeyState.leftSoftPressed)
            {
                KeyState.leftSoftPressed = false;
                Sprite.enabled = true;
                helpPages       = null;
                stopSound();
                screenState = 6;
            }
            else
            if((KeyState.rightSoftPressed || KeyState.downPressed || KeyState.rightPressed) || KeyState.firePressed)
            {
                KeyState.firePressed = false;
                KeyState.rightPressed = false;
                KeyState.downPressed = false;
                KeyState.rightSoftPressed = false;
                if(scrollOffset + 3 < TextBox.lineCount)
                {
                    scrollOffset += 3;
                    lineIndex = 0;
                    charIndex = 0;
                }
                else if(helpPageIndex == helpPages.length - 1)
                {
                    Sprite.enabled = true;
                    helpPages       = null;
                    stopSound();
                    screenState = 6;
                } else
                {
                    helpPageIndex++;
                    // Wraps the next page to the panel width; the "STR" + n entry is the text, and
                    // the typewriter restarts at its first character.
                    TextBox.wrapText(Config.panelX, 0, Config.panelW, GameCanvas.screenHeight, translations.getString((new StringBuffer()).append("STR").append(helpPages[helpPageIndex][1]).toString()), false, false);
                    lineIndex = 0;
                    scrollOffset        = 0;
                    charIndex    = 0;
                }
            }
            break;

        default:
            break;

        // Exit question: confirm stops the main loop through Main.running; cancel returns to the
        // main menu.
        case 21:
            pollInput();
            if(lastKey == 1)
            {
                Main.running = false;
            }
            else if(lastKey == -1)
            {
                screenState = 3;
            }
            break;

        // Abandon-run question: confirm opens the difficulty menu to start over; cancel returns to
        // the main menu.
        case 22:
            pollInput();
            if(lastKey == 1)
            {
                Menu2.showScreen(3);
                screenState = 20;
            }
            else if(lastKey == -1)
            {
                screenState = 3;
            }
            break;

        // Options: item 0 toggles sound, swaps its label and starts or stops the music; item 1
        // returns with the main-menu cursor at position 3.
        case 23:
            Menu2.update();
            if(Menu2.selected)
            {
                Menu2.selected = false;
                // Restarting backAnim only when it has stopped keeps a running animation from
                // jumping back to frame 0.
                if(!backAnim.running)
                {
                    backAnim.frameIndex        = 0;
                    backAnim.playOnce    = true;
                    backAnim.running        = true;
                }
                switch(Menu2.cursor)
                {
                case 0:
                    Menu.soundOn = !Menu.soundOn;

                    if(Menu.soundOn)
                    {
                        Menu2.items[0] = translations.getString("SOUND_ON");
                        playSound(0, -1);
                    } else
                    {
                        Menu2.items[0] = translations.getString("SOUND_OFF");
                        stopSound();
                    }
                    break;
                case 1:
                    Menu2.showScreen(0);
                    Menu2.setCursor(3);
                    screenState = 3;
                    break;
                }
            }
            break;

        // Score table: up and down scroll, and the left soft key opens the score menu only when a
        // score URL is set.
        case 5:
            if(KeyState.downPressed)
            {
                KeyState.downPressed = false;
                if(scoreMaxRow < 9)
                {
                    scoreScroll++;
                }
            } else
            if(KeyState.upPressed)
            {
                KeyState.upPressed = false;
                if(scoreScroll > 0)
                {
                    scoreScroll--;
                }
            } else
            if(KeyState.rightSoftPressed || KeyState.firePressed)
            {
                KeyState.firePressed = false;
                KeyState.rightSoftPressed = false;
                // newHighScore is true when the last score entered the table. In that case the
                // game-over or ending flow continues from here; otherwise it returns to the main
                // menu.
                if(newHighScore)
                {
                    // After a lost level the replay question follows; otherwise the ending screen
                    // plays track 11 when it was loaded, else track 0.
                    if(levelResult == 2)
                    {
                        screenState = 31;
                        break;
                    }
                    prepareTitleScreen(-1);
                    if(soundPlayer.players[11] != null)
                    {
                        playSound(11, -1);
                    } else
                    {
                        playSound(0, -1);
                    }

                    screenState = 24;
                } else
                {
                    Menu2.showScreen(0);
                    Menu2.setCursor(3);
                    screenState = 3;
                }
            } else
            if(KeyState.leftSoftPressed)
            {
                KeyState.leftSoftPressed = false;
                if(ScoreStore.baseUrl.length() > 0)
                {
                    Menu2.showScreen(2);
                    screenState = 15;
                }
            }
            break;

        // Running level. The block below first re-reads the four checkValues; a hit shows the
        // provider text in state 13 with levelResult -2 when the parsed data holds a number, else
        // -1. Its break only leaves the for loop, so LevelEngine.update() and the result handling
        // still run in that call.
        case 6:
            {
            if(!drawPending)
            {
                return;
            }
            drawPending = false;

            String keyVendor = new String(descriptorKeyB);
            checkValues[3] = translations.getInt(keyVendor, 200);
            String keyPlatform = new String(descriptorKeyE);
            checkValues[1] = translations.getInt(keyPlatform, 254);
            String keyJarSize = new String(descriptorKeyH);
            checkValues[0] = translations.getInt(keyJarSize, 176);
            String keyJarUrl = new String(descriptorKeyI);
            checkValues[2] = translations.getInt(keyJarUrl, 253);

            for(int i = 0; i < checkValues.length; i++)
            {
                if(checkValues[i] > MenuConstants.keyCodes[0] 
                        && checkValues[i] < (descriptorKeyF[5] << 1))
                {
                    String providerKey = new String(new byte[] {0x53,0x54,0x52,0x39,0x33});
                    String[] providerData = parseProviderData(translations.getString(providerKey), 138, true);
                    levelResult = -2;

                    if(providerData != null)
                    {
                        if (providerData[2] == null) {
                            levelResult++;
                        }
                    }
                    else
                    {
                        // When the data cannot be parsed, the ABOUTTEXT entry is shown instead.
                        providerData = new String[6];
                        providerData[1] = translations.getString("ABOUTTEXT");
                        levelResult++;
                    }

                    translations.entries.put(providerKey, providerData);
                    showMessage(providerData[1]);
                    screenState = 13;
                    break;
                }
            }
 
            LevelEngine.update();

            // Level won: the score is offered to the table, the run moves on one level and the
            // chain counter resets. The results screen starts with the title animation chosen by
            // the hud object's typeId (0 gives 8001, any other value or no object 8003), and sound
            // 1 plays once.
            if(levelResult == 1)
            {
                newHighScore = ScoreStore.insert(totalScore);
                levelIndex++;
                levelsPassed = 0;

                int id;
                if(LevelEngine.hudObject != null)
                {
                    if(LevelEngine.hudObject.typeId == 0)
                    {
                        id = 8001;
                    }
                    else
                    {
                        id = 8003;
                    }
                } else
                {
                    id = 8003;
                }
                prepareTitleScreen(id);
                resetRain();
                screenState = 9;
                playSound(1,1);
            }

            else if(levelResult == 2)
            {
                // Level lost: the score is offered to the table, difficulty 2 moves levelIndex
                // back to the start of the current chain, the camera returns to the origin and the
                // game-over results play sound 2 once. Example: levelIndex 7 with levelsPassed 3
                // becomes 4, so the next load is level 5.
                newHighScore = ScoreStore.insert(totalScore);
                if(difficulty == 2)
                {
                    levelIndex -= levelsPassed;
                    levelsPassed = 0;
                }
                int id;
                if(LevelEngine.hudObject != null)
                {
                    if(LevelEngine.hudObject.typeId == 0)
                    {
                        id = 8001;
                    }
                    else
                    {
                        id = 8003;
                    }
                } else
                {
                    id = 8003;
                }
                prepareTitleScreen(id);
                resetRain();
                TileMap.cameraY       = 0;
                TileMap.cameraX     = 0;
                screenState = 10;
                playSound(2, 1);
            }

            else
            if(levelResult == 3)
            {
                // Chained level: no results screen; state 7 loads the next level and, because
                // levelsPassed is then non-zero, restores the saved stats.
                levelIndex++;
                levelsPassed++;
                screenState = 7;
            }

            // The in-game menu can open in the same call as a result change; stateBeforeAbort then
            // records the new state.
            if(KeyState.leftSoftPressed)
            {
                KeyState.leftSoftPressed = false;
                stateBeforeAbort = screenState;
                Menu2.showScreen(5);
                screenState = 26;
                playSound(0, -1);
            }
            break;
            }

        case 7:
            {
            // Level loading runs synchronously here: title sprites are released and marked for
            // reload, the spinner and dot texts are prepared, and LevelEngine loads level
            // levelIndex + 1. If loading switched to the error state 28, the method returns at
            // once.
            resourcesLoaded = false;
            stopSound();
            Sprite.releaseAll();
            backAnim = null;
            currentAnim = new Sprite(3);
            loadingDots = new String[4];
            loadingDots[0] = translations.getString("LOAD");
            loadingDots[1] = (new StringBuffer()).append(".").append(translations.getString("LOAD")).append(".").toString();
            loadingDots[2] = (new StringBuffer()).append("..").append(translations.getString("LOAD")).append("..").toString();
            loadingDots[3] = (new StringBuffer()).append("...").append(translations.getString("LOAD")).append("...").toString();
            dotsTick = 0;
            LevelEngine.reset();
            LevelEngine.loadLevel(levelIndex + 1);
            loadingDots = null;

            if(screenState == 28)
            {
                return;
            }

            currentAnim = null;
            levelResult = 0;

            // Continuing a chain: copies the saved statistics into the status object's attributes,
            // then starts play directly without the ready prompt.
            if(levelsPassed > 0)
            {
                LevelEngine.statusObject.set(1,  savedEnemyScore);
                LevelEngine.statusObject.set(0,  savedEnemiesKilled);
                LevelEngine.statusObject.set(2,  savedHostsLost);
                LevelEngine.statusObject.set(4,  savedMinesScore);
                LevelEngine.statusObject.set(8,  savedMeleeBonus);
                // Attributes 9 and 12 are totals, so the saved totals are added to the new level's
                // own.
                LevelEngine.statusObject.set(9,  savedEnemyTotal  + LevelEngine.statusObject.getAttr(9));

                if(levelWon)
                {
                    LevelEngine.statusObject.set(10, savedHostTotal);
                }
                else
                {
                    LevelEngine.statusObject.set(10, savedHostTotal  + LevelEngine.statusObject.getAttr(10));
                }

                LevelEngine.statusObject.set(11, savedHostsSaved);
                LevelEngine.statusObject.set(12, savedMinesTotal  + LevelEngine.statusObject.getAttr(12));
                // The player is object 0 or, if there is none, object 1.
                CollisionTile gameobject;
                if((gameobject = LevelEngine.findObject(0)) == null)
                {
                    gameobject = LevelEngine.findObject(1);
                }

                if(gameobject != null && savedWeapon != -1)
                {
                    // Restores the loadout: attribute 19 weapon, 45 special weapon, 37 keys, and
                    // ammo from attribute 50 onward.
                    gameobject.set(19, savedWeapon);
                    gameobject.set(45, savedSpecialWeapon);
                    LevelEngine.showSpecialBadge = savedSpecialVisible;

                    if(difficulty == 1)
                    {
                        // Difficulty 1 refills half of the missing health. For example, 40 health
                        // becomes 40 + (100 - 40) / 2 = 70.
                        gameobject.set( 0, playerHealth + (100 - playerHealth) / 2);
                    }
                    else if(difficulty == 2)
                    {
                        gameobject.set( 0, playerHealth);
                    }

                    gameobject.set( 37, savedKeys);

                    for(int i = 0; i < savedAmmo.length; i++)
                    {
                        gameobject.set( i + 50, savedAmmo[i]);
                    }
                }

                // Removes up to savedHostsLost objects of type 23 from the new level.
                if(levelWon)
                {
                    int remaining = savedHostsLost;
                    for(int i = 0; i < LevelEngine.objectCount; i++)
                    {
                        if(LevelEngine.objects[i].type == 23 && remaining > 0)
                        {
                            LevelEngine.removeObject(LevelEngine.objects[i]);
                            remaining--;
                        }
                    }
                }

                screenState = 6;
                break;
            }
            // Fresh start or after a results screen: the ready prompt comes first.
            screenState = 8;
            break;
            }

        case 8:
            pollInput();
            if(lastKey == 1)
            {
                screenState = 6;
            }
            break;

        // Results: counting advances every call. Right soft after the last level (21) goes to the
        // score table on a new high score, else to the ending; otherwise it loads the next level.
        // Left soft returns to the main menu and keeps levelIndex, so the run can be resumed from
        // there.
        case 9:
            updateSummaryRows();
            if(KeyState.rightSoftPressed)
            {
                KeyState.rightSoftPressed = false;
                if(levelIndex == 21)
                {
                    if(newHighScore)
                    {
                        scoreScroll = 0;
                        scoreMaxRow = 9;
                        screenState = 5;
                        break;
                    }
                    prepareTitleScreen(-1);
                    if(soundPlayer.players[11] != null)
                    {
                        playSound(11, -1);
                    } else
                    {
                        playSound(0, -1);
                    }
                    screenState = 24;
                    break;
                }
                screenState = 7;
                break;
            }
            if(KeyState.leftSoftPressed && levelIndex != 21)
            {
                KeyState.leftSoftPressed = false;
                prepareTitleScreen(8001);
                Menu2.showScreen(0);
                screenState = 3;
                playSound(0, -1);
            }
            break;

        // Game-over results: right soft shows the score table on a new high score, whose confirm
        // then leads to the replay question, or else goes straight to the replay question.
        case 10:
            updateSummaryRows();
            if(KeyState.rightSoftPressed)
            {
                KeyState.rightSoftPressed = false;
                if(newHighScore)
                {
                    scoreScroll = 0;
                    scoreMaxRow = 9;
                    screenState = 5;
                    break;
                }
                screenState = 31;
            }
            break;

        // Ending: confirm ends the run (levelIndex -1) and returns to the main menu with music; up
        // and down scroll the text.
        case 24:
            pollInput();
            if(lastKey == 1)
            {
                levelIndex = -1;
                prepareTitleScreen(8001);
                Menu2.showScreen(0);
                screenState = 3;
                playSound(0, -1);
            } else
            if(KeyState.downPressed)
            {
                KeyState.downPressed = false;
                TextBox.scrollDown(1);
            } else
            if(KeyState.upPressed)
            {
                KeyState.upPressed = false;
                TextBox.scrollUp(1);
            }
            break;

        case 25:
            pollInput();
            if(lastKey == 1)
            {
                screenState = stateBeforePause;
            }
            break;

        // In-game menu: item 0 toggles sound (the condition assigns the new value and tests it),
        // item 1 asks whether to abort the level, item 2 stops sound and resumes the recorded
        // state.
        case 26:
            Menu2.update();
            if(Menu2.selected)
            {
                Menu2.selected = false;
                switch(Menu2.cursor)
                {
                case 0:
                    if(Menu.soundOn = !Menu.soundOn)
                    {
                        Menu2.items[0] = translations.getString("SOUND_ON");
                        playSound(0, -1);
                    } else
                    {
                        Menu2.items[0] = translations.getString("SOUND_OFF");
                        stopSound();
                    }
                    break;

                case 1:
                    TextBox.wrapText(5, 0, Config.menuWidth, Config.menuY, translations.getString("ABORTLEVELQ"), false, true);
                    TextBox.needsLayout = true;
                    screenState = 27;
                    break;

                case 2:
                    stopSound();
                    screenState = stateBeforeAbort;
                    break;
                }
            }
            break;

        // Abort-level question: confirm returns to the main menu, rewinding the chain on
        // difficulty 2; cancel returns to the in-game menu.
        case 27:
            pollInput();
            if(lastKey == 1)
            {
                Menu2.showScreen(0);
                if(difficulty == 2)
                {
                    levelIndex -= levelsPassed;
                    levelsPassed = 0;
                }
                prepareTitleScreen(8001);
                resetRain();
                screenState = 3;
            } else
            if(lastKey == -1)
            {
                screenState = 26;
            }
            break;

        // Difficulty menu: readKeys(false) leaves the key flags set so Menu2.update() can still
        // act on them, and cancel clears the soft flags itself. Choosing an item sets difficulty
        // to the cursor index and resets the name grid.
        case 20:
            readKeys(false);
            if(lastKey == -1)
            {
                KeyState.leftSoftPressed = false;
                KeyState.rightSoftPressed = false;
                Menu2.showScreen(0);
                screenState = 3;
            } else
            {
                Menu2.update();
                if(Menu2.selected)
                {
                    Menu2.selected = false;
                    difficulty    = (byte)Menu2.cursor;
                    firstVisibleRow     = 0;
                    cursorRow         = 0;
                    cursorCol         = 0;
                    screenState = 14;
                }
            }
            break;

        // Name-entry cursor moves wrap across the grid. Right from the end of a row goes to the
        // next row's start, and from the last usable key to (0, 0); left does the reverse. Up from
        // row 0 goes to the bottom row and down from the bottom row to row 0; entering the bottom
        // row clamps the column to lastRowCols.
        case 14:
            if(KeyState.rightPressed)
            {
                KeyState.rightPressed = false;
                cursorCol++;
                if(cursorRow == keyRows - 1)
                {
                    if(cursorCol > lastRowCols)
                    {
                        cursorRow    = 0;
                        cursorCol = 0;
                    }
                } else
                if(cursorCol > keysPerRow - 1)
                {
                    cursorCol = 0;
                    cursorRow++;
                }
            } else
            if(KeyState.leftPressed)
            {
                KeyState.leftPressed = false;
                cursorCol--;
                if(cursorRow == 0)
                {
                    if(cursorCol < 0)
                    {
                        cursorCol = lastRowCols;
                        cursorRow    = keyRows - 1;
                    }
                } else
                if(cursorCol < 0)
                {
                    cursorCol = keysPerRow - 1;
                    cursorRow--;
                }
            } else
            if(KeyState.upPressed)
            {
                KeyState.upPressed = false;
                cursorRow--;
                if(cursorRow < 0)
                {
                    cursorRow = keyRows - 1;
                    if(cursorCol > lastRowCols)
                    {
                        cursorCol = lastRowCols;
                    }
                }
            } else
            if(KeyState.downPressed)
            {
                KeyState.downPressed = false;
                cursorRow++;
                if(cursorRow == keyRows - 1)
                {
                    if(cursorCol > lastRowCols)
                    {
                        cursorCol = lastRowCols;
                    }
                } else
                if(cursorRow > keyRows - 1)
                {
                    cursorRow = 0;
                }
            } else
            if(!leftHanded && KeyState.leftSoftPressed || leftHanded && KeyState.rightSoftPressed)
            {
                // Delete: removes the last character and puts the cursor on that character's key.
                KeyState.rightSoftPressed = false;
                KeyState.leftSoftPressed = false;
                if(playerName.length() > 0)
                {
                    String text = playerName.substring(playerName.length() - 1);
                    playerName      = playerName.substring(0, playerName.length() - 1);
                    cursorRow   = alphabet.indexOf(text) / keysPerRow;
                    cursorCol   = alphabet.indexOf(text) % keysPerRow;
                }
            } else
            if(KeyState.firePressed)
            {
                // Fire appends the highlighted character.
                KeyState.firePressed = false;
                // Names are capped at 8 characters.
                if(playerName.length() < 8)
                {
                    playerName = (new StringBuffer()).append(playerName).append(alphabet.substring(cursorRow * keysPerRow + cursorCol, cursorRow * keysPerRow + cursorCol + 1)).toString();
                }
            } else
            if(leftHanded && KeyState.leftSoftPressed || !leftHanded && KeyState.rightSoftPressed)
            {
                // Confirm: an empty name takes the highlighted character, then a new run starts
                // from level 0 through the loading state, with score and chain counter cleared.
                KeyState.rightSoftPressed = false;
                KeyState.leftSoftPressed = false;
                if(playerName.length() == 0)
                {
                    playerName = alphabet.substring(cursorRow * keysPerRow + cursorCol, cursorRow * keysPerRow + cursorCol + 1);
                }
                levelIndex        = -1;
                totalScore            = 0;
                levelsPassed    = 0;
                screenState        = 7;
            }
            // Keeps the cursor row inside the visible window. Example: with visibleRows 3 and
            // firstVisibleRow 0, moving the cursor to row 3 makes firstVisibleRow 1.
            if(cursorRow < firstVisibleRow)
            {
                firstVisibleRow = cursorRow;
            } else
            if(cursorRow > firstVisibleRow + visibleRows - 1)
            {
                firstVisibleRow = cursorRow - visibleRows + 1;
            }
            break;

        // Score menu: item 0 switches between the local and global tables, item 1 asks about
        // uploading, item 2 returns to the table.
        case 15:
            Menu2.update();
            if(Menu2.selected)
            {
                Menu2.selected = false;
                switch(Menu2.cursor)
                {
                case 0:
                    globalScores = !globalScores;
                    scoreScroll      = 0;
                    scoreMaxRow    = 9;
                    screenState = 5;
                    break;

                case 1:
                    TextBox.wrapText(5, Config.boxY, GameCanvas.screenWidth - 10, Config.boxHeight, translations.getString("ASK_UPLOAD"), false, true);
                    TextBox.needsLayout = true;
                    screenState = 16;
                    break;

                case 2:
                    screenState = 5;
                    break;
                }
            }
            break;

        case 16:
            pollInput();
            if(lastKey == -1)
            {
                screenState = 15;
            }
            else if(lastKey == 1)
            {
                screenState = 18;
            }
            break;

        case 17:
            pollInput();
            if(lastKey == 1)
            {
                screenState = 5;
            }
            break;

        // The upload runs synchronously in this call: success shows the global table, failure
        // shows UPLOAD_ERR in state 17.
        case 18:
            if(ScoreStore.submit())
            {
                uploadOk    = true;
                globalScores= true;
                scoreScroll     = 0;
                scoreMaxRow   = 9;
                screenState = 5;
            } else
            {
                uploadOk    = false;
                globalScores= false;
                TextBox.wrapText(5, Config.boxY, GameCanvas.screenWidth - 10, Config.boxHeight, translations.getString("UPLOAD_ERR"), false, true);
                TextBox.needsLayout = true;
                screenState = 17;
            }
            break;

        // SMS results: confirm returns to the main menu.
        case 33:
        case 34:
            pollInput();
            if(KeyState.downPressed)
            {
                KeyState.downPressed = false;
                TextBox.scrollDown(1);
            } else
            if(KeyState.upPressed)
            {
                KeyState.upPressed = false;
                TextBox.scrollUp(1);
            } else
            if(lastKey == 1)
            {
                screenState   = 3;
            }
            break;

        // Replay question: confirm reloads through state 7 at levelIndex + 1, cancel goes to the
        // main menu.
        case 31:
            pollInput();
            if(lastKey == 1)
            {
                screenState = 7;
            } else
            if(lastKey == -1)
            {
                prepareTitleScreen(8001);
                Menu2.showScreen(0);
                screenState = 3;
                playSound(0, -1);
            }
            break;

        // The sound answer sets Menu.soundOn and opens the main menu with backAnim restarted; only
        // the confirm side starts music.
        case 11:
            pollInput();
            if(lastKey == 1)
            {
                Menu.soundOn = true;
                playSound(0,-1);
                Menu2.showScreen(0);
                screenState      = 3;
                backAnim.frameIndex      = 0;
                backAnim.playOnce  = true;
                backAnim.running  = true;
            } else
            if(lastKey == -1)
            {
                Menu.soundOn = false;
                Menu2.showScreen(0);
                screenState      = 3;
                backAnim.frameIndex  = 0;
                backAnim.playOnce  = true;
                backAnim.running  = true;
            }
            break;

        // Main menu: actions are chosen by item id, not by cursor position. Id 1 asks before
        // discarding a run in progress (levelIndex 0 or more) and otherwise goes to the difficulty
        // menu; id 2 exits only when the URL launch succeeds.
        case 3:
            Menu2.update();
            if(Menu2.selected)
            {
                Menu2.selected = false;
                switch(Menu2.getItemId(Menu2.cursor))
                {
                // Id 0 continues from level levelIndex + 1.
                case 0:
                    screenState = 7;
                    break;

                case 8:
                    TextBox.wrapText(5, 0, Config.menuWidth, Config.menuY, translations.getString("EXITQ"), false, true);
                    TextBox.needsLayout = true;
                    screenState = 21;
                    break;

                case 1:
                    if(levelIndex >= 0)
                    {
                        TextBox.wrapText(5, 0, Config.menuWidth, Config.menuY, translations.getString("ABORTQ"), false, true);
                        TextBox.needsLayout = true;
                        screenState = 22;
                    } else
                    {
                        backAnim.frameIndex      = 0;
                        backAnim.playOnce  = true;
                        backAnim.running  = true;
                        Menu2.showScreen(3);
                        screenState = 20;
                    }
                    break;

                case 3:
                    newHighScore     = false;
                    scoreScroll     = 0;
                    scoreMaxRow    = 9;
                    screenState = 5;
                    break;

                case 6:
                    TextBox.wrapText(5, 10, GameCanvas.screenWidth - 10, Config.textBoxY, translations.getString("HELPTEXT"), true, true);
                    screenState = 4;
                    break;

                case 7:
                    showMessage(translations.getString("ABOUTTEXT"));
                    screenState = 13;
                    break;

                case 2:
                    if(GameCanvas.launchUrl(translations.getString("WAPURL")))
                    {
                        Main.running = false;
                    }
                    break;

                case 4:
                    if(!backAnim.running)
                    {
                        backAnim.frameIndex        = 0;
                        backAnim.playOnce    = true;
                        backAnim.running        = true;
                    }
                    Menu2.showScreen(4);
                    screenState = 23;
                    break;

                case 5:
                    // The SMS question appends SMS_PRICE, which isSmsRouteKnown has already
                    // narrowed to one route when SMSC is set.
                    TextBox.wrapText(5, 0, Config.menuWidth, Config.menuY, (new StringBuffer()).append(translations.getString("SMSQ")).append(" ").append(translations.getString("SMS_PRICE")).toString(), false, true);
                    TextBox.needsLayout = true;
                    screenState = 32;
                    break;
                }
            }
            break;

        // Help and about text: up and down scroll. On normal screens (levelResult 0 or more)
        // confirm returns to the menu with the cursor on the item that opened it, and cancel on
        // the about screen with wapEnabled launches a URL. When reached from the state-6 check,
        // any soft key or fire leaves the app.
        case 4:
        case 13:
            pollInput();
            if(KeyState.downPressed)
            {
                KeyState.downPressed = false;
                TextBox.scrollDown(1);
            } else
            if(KeyState.upPressed)
            {
                KeyState.upPressed = false;
                TextBox.scrollUp(1);
            } else
            if(lastKey != 1 && lastKey != -1 || levelResult >= 0)
            {
                if(lastKey == 1)
                {
                    if(screenState == 4)
                    {
                        Menu2.setCursor(6);
                    } else
                    {
                        Menu2.setCursor(7);
                    }
                    screenState = 3;
                } else
                if(lastKey == -1 && screenState == 13 && wapEnabled)
                {
                    // The query carries game id, language, provider id, a Hasher.portOf value
                    // computed over the product bytes, these ids, the timestamp and the version,
                    // then the timestamp and version themselves; it is encoded by
                    // Main.encodeString, and the MIDlet is destroyed after the launch.
                    String url = "http://update.publisher.example/jad/";

                    long timestamp = System.currentTimeMillis();
                    byte productBytes[] = new byte[] {
                        0x50, 0x6F, 0x73, 0x74, 0x61, 0x6C, 0x42, 0x61, 0x62, 0x65, 0x73
                    };
                    String product = new String(productBytes);
                    String gameId = translations.getString("STR81");
                    String language = translations.getString("STR82");
                    String providerId = translations.getString("PROV_ID");
                    long port = Hasher.portOf((new StringBuffer()).append(product).append(gameId).append(language).append(providerId).append(timestamp).append(Main.version).toString());
                    String query = Main.encodeString((new StringBuffer()).append("id=").append(gameId).append("&lng=").append(language).append("&p=").append(providerId).append("&port=").append(port).append("&ts=").append(timestamp).append("&v=").append(Main.version).toString());

                    GameCanvas.launchUrl((new StringBuffer()).append(url).append(query).toString());
                    Main.midlet.destroyApp(true);
                    return;
                }
            } else
            {
                // With levelResult below -1 a confirm first sends an SMS using the provider data
                // read from the entries table, then WAPSURL is launched and the main loop stopped.
                if(levelResult < -1 && lastKey == 1)
                {
                    String providerData[] = (String[])translations.entries.get("SSTR93");
                    SmsSender.send(providerData[2], providerData[3]);
                }
                GameCanvas.launchUrl(translations.getString("WAPSURL"));
                Main.running = false;
            }
            break;

        case 32:
            pollInput();
            if(KeyState.downPressed)
            {
                KeyState.downPressed = false;
                TextBox.scrollDown(1);
            } else
            if(KeyState.upPressed)
            {
                KeyState.upPressed = false;
                TextBox.scrollUp(1);
            } else
            if(lastKey == -1)
            {
                screenState = 3;
            } else
            if(lastKey == 1)
            {
                // The message is sent with Hasher.hash of itself appended. Success switches to the
                // other title sprite size (useSmallSprites false) and reloads the title; failure
                // shows SMS_FAIL.
                String message = translations.getString("SMS_MSG");
                String signedMessage = (new StringBuffer()).append(message).append(Hasher.hash(message)).toString();
                if(SmsSender.send(translations.getString("SMS_NUM"), signedMessage))
                {
                    useSmallSprites = false;
                    prepareTitleScreen(8001);
                    Menu2.showScreen(0);
                    TextBox.wrapText(5, 0, Config.menuWidth, Config.menuY, translations.getString("SMS_OK"), false, true);
                    TextBox.needsLayout = true;
                    screenState = 33;
                } else
                {
                    TextBox.wrapText(5, 0, Config.menuWidth, Config.menuY, translations.getString("SMS_FAIL"), false, true);
                    TextBox.needsLayout = true;
                    screenState = 34;
                }
            }
            break;
        }

        // Second per-frame adjustment in state 6, for the two other byte-array keys, following the
        // pattern at the start of update().
        switch(screenState)
        {
        case 6:
            {
                String keyJarSize = new String(descriptorKeyH);
                int jarSizeVal = translations.getInt(keyJarSize, 1500) - descriptorKeyK[11];
                checkValues[1]++;
                if(jarSizeVal > descriptorKeyH[13])
                {
                    translations.entries.put(keyJarSize, "" + jarSizeVal);
                }
                else
                {
                    checkValues[1]--;
                }
                checkValues[2]--;
                String keyJarUrl = new String(descriptorKeyI);
                int jarUrlVal = translations.getInt(keyJarUrl, 1500) - descriptorKeyK[11];
                if(jarUrlVal > descriptorKeyH[13])
                {
                    translations.entries.put(keyJarUrl, "" + jarUrlVal);
                    return;
                }
                checkValues[2]++;
            }
            break;

        default:
            break;
        }
    }

    public static void pause()
    {
        // States 25, 32 and 18 are left alone; otherwise, while the main loop runs, the current
        // state is stored and the pause screen shown until confirm.
        if(Main.running && screenState != 25 && screenState != 32 && screenState != 18)
        {
            stateBeforePause = screenState;
            screenState      = 25;
        }
    }

    /**
     * Tries name.png, then name.jpg, and returns null when neither loads.
     */
    public static Image loadImage(String s)
    {
        Image image = null;
        try
        {
            image = Image.createImage((new StringBuffer()).append(s).append(".png").toString());
        }
        catch(Exception exception)
        {
            try
            {
                image = Image.createImage((new StringBuffer()).append(s).append(".jpg").toString());
            }
            catch(Exception exception1) { }
        }
        return image;
    }

    private static void drawScoreboard(Graphics g)
    {
        drawTitleScene(g, false);
        drawHatching(g);
        // Rows start below the title line; footerY keeps two font heights plus margin free for the
        // footer.
        int y = BitmapFont.getFontHeight() + margin;
        int footerY = GameCanvas.screenHeight - (BitmapFont.getFontHeight() << 1) - margin;

        if(scoreScroll > 0)
        {
            Sprite.draw(g, GameCanvas.screenWidth / 2, BitmapFont.getFontHeight(), 2, 0);
        }
        String names[];
        int scores[];
        if(globalScores)
        {
            BitmapFont.drawText(g, translations.getString("GLOBAL_SCORES"), GameCanvas.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
            names = ScoreStore.serverNames;
            scores = ScoreStore.serverScores;
        } else
        {
            BitmapFont.drawText(g, translations.getString("LOCAL_SCORES"), GameCanvas.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
            names = ScoreStore.names;
            scores = ScoreStore.scores;
        }
        // Draws from scoreScroll until the next row would cross footerY, then records the last
        // drawn row in scoreMaxRow for update()'s scroll limit and shows a down arrow if rows
        // remain. Example: a 128-pixel screen with h 12 and margin 10 gives footerY 94, so rows 0
        // to 5 fit and scoreMaxRow becomes 5. When all rows fit, scoreMaxRow keeps the 9 the
        // callers set.
        for(int i = scoreScroll; i < 10; i++)
        {
            BitmapFont.drawText(g, names[i], 10, y, Graphics.TOP | Graphics.LEFT);
            BitmapFont.drawText(g, (new StringBuffer()).append("").append(scores[i]).toString(), Config.scoreX, y, Graphics.TOP | Graphics.RIGHT);
            y += BitmapFont.getFontHeight();

            if(y + BitmapFont.getFontHeight() > footerY)
            {
                scoreMaxRow = i;
                if(i < 9)
                {
                    Sprite.draw(g, GameCanvas.screenWidth / 2, footerY, 2, 1);
                }
                break;
            }
        }

        // When the player's score would not qualify, it is shown below the table with the player's
        // name, between two lines.
        if(!ScoreStore.qualifies(totalScore))
        {
            g.setColor(0);
            g.drawLine(0, GameCanvas.screenHeight - (BitmapFont.getFontHeight() << 1), GameCanvas.screenWidth, GameCanvas.screenHeight - (BitmapFont.getFontHeight() << 1));
            BitmapFont.drawText(g, playerName, 10, GameCanvas.screenHeight - (BitmapFont.getFontHeight() << 1), Graphics.TOP | Graphics.LEFT);
            g.drawLine(0, GameCanvas.screenHeight - BitmapFont.getFontHeight(), GameCanvas.screenWidth, GameCanvas.screenHeight - BitmapFont.getFontHeight());
            BitmapFont.drawText(g, (new StringBuffer()).append("").append(totalScore).toString(), Config.scoreX, GameCanvas.screenHeight - (BitmapFont.getFontHeight() << 1), Graphics.TOP | Graphics.RIGHT);
        }
    }

    private static void drawWrappedText(Graphics g, String s)
    {
        g.setColor(0);
        if(s == null)
        {
            g.drawString("s is null", 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
        }
        int y = 0;
        // Splits the text into 20-character slices drawn 20 px apart with the system font.
        if(s.length() > 20)
        {
            while(s.length() > 20)
            {
                g.drawString(s.substring(0, 20), 0, y, Graphics.TOP | Graphics.LEFT);
                s = s.substring(20);
                y += 20;
            }
        } else
        {
            g.drawString(s, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Loads the title animations; id -1 selects the default set with a stopped back animation.
     */
    private static void prepareTitleScreen(int id)
    {
        boolean defaultSet = false;
        // Releases all sprites once after a level load; later calls only load the title sets.
        if(!resourcesLoaded)
        {
            Sprite.releaseAll();
            resourcesLoaded = true;
        }
        // -1 picks foreground 8001 with back animation 8003 left running; any other id keeps its
        // foreground with back animation 8005 stopped. useSmallSprites false adds one to both ids.
        if(id == -1)
        {
            id = 8001;
            defaultSet = true;
        }
        if(!useSmallSprites)
        {
            id++;
        }
        Sprite.loadSet("/anims", 8);
        currentAnim = new Sprite(id);
        int titleHeight            = Sprite.height(8000, 0);
        titleY      = titleHeight / 8;
        int j            = Sprite.getAllBounds(id)[3];
        // Example: a 208-pixel screen, a title 40 high (titleY 5) and an animation 120 high give
        // 208 - 40 - 5 = 163 >= 120, so animY = 93 and the animation ends 5 px below the screen;
        // menuTop = (93 - 45) / 2 + 45 = 69, midway between title and animation, and menuHeight
        // 139.
        if(GameCanvas.screenHeight - titleHeight - titleY >= j)
        {
            animY = GameCanvas.screenHeight - j + 5;
        } else
        {
            animY = titleHeight + titleY + 5;
        }
        Config.menuTop   = (animY - (titleY + titleHeight)) / 2 + (titleY + titleHeight);
        Config.menuHeight   = GameCanvas.screenHeight- Config.menuTop;
        if(defaultSet)
        {
            j = 8003;
        } else
        {
            j = 8005;
        }
        if(!useSmallSprites)
        {
            j++;
        }
        backAnim = new Sprite(j);
        if(!defaultSet)
        {
            backAnim.running = false;
        }
        // Loads tile set 6 and takes tileSize from it.
        Sprite.loadSet("/anims", 6);
        tileSize = Sprite.height(6000, 21);
    }

    private static void drawTitleScene(Graphics g, boolean withTitle)
    {
        drawRain(g);
        if(withTitle)
        {
            Sprite.draw(g, (GameCanvas.screenWidth >> 1) - (Sprite.width(8000, 0) >> 1), titleY, 8000, 0);
        }
        // While backAnim runs it replaces the foreground, except on the ending screen (24);
        // otherwise the foreground is centred and bottom-aligned 5 px below the screen edge.
        if(backAnim.running && screenState != 24)
        {
            Sprite.draw(g, backAnim, 0, animY);
        } else
        if(withTitle)
        {
            Sprite.draw(g, currentAnim, 0, animY);
        } else
        {
            int y  = 5;
            int bounds[]  = Sprite.getBounds(currentAnim.id, 0);
            if(screenState != 24)
            {
                if(bounds[3] < GameCanvas.screenHeight)
                {
                    y = GameCanvas.screenHeight - bounds[3] + 5;
                }
                int x = GameCanvas.screenWidth / 2 - bounds[2] / 2;
                Sprite.draw(g, currentAnim, x, y);
            } else
            {
                // Ending: both animations share a baseline set by the shorter height; their left
                // edges sit 24% of the back width and 72% of the foreground width left of centre.
                int width        = bounds[2];
                int height        = bounds[3];
                int backBounds[]    = Sprite.getBounds(backAnim.id, 0);
                if(height > backBounds[3])
                {
                    height = backBounds[3];
                }
                if(height < GameCanvas.screenHeight)
                {
                    y = GameCanvas.screenHeight - height + 5;
                }
                int frontX = GameCanvas.screenWidth / 2 - width * 72 / 100;
                int backX = GameCanvas.screenWidth / 2 - backBounds[2] * 24 / 100;
                Sprite.draw(g, backAnim, backX, y);
                Sprite.draw(g, currentAnim, frontX, y);
            }
        }
    }

    private static int levelNumberFor(int index)
    {
        // Maps the 22 level indices 0 to 21 to displayed numbers, several indices sharing one
        // number; indices 7 to 12 all show 7. Any other index throws
        // ArrayIndexOutOfBoundsException.
        int numbers[] = {
            1, 2, 3, 4, 4, 5, 6, 7, 7, 7, 
            7, 7, 7, 8, 9, 10, 10, 11, 12, 12, 
            13, 13
        };
        return numbers[index];
    }

    private static void drawTiles(Graphics g, boolean variants)
    {
        // Draws one border tile on each side and fills between them. The top row uses edge tiles,
        // and with variants set, about 1 in 12 inner tiles is a variant.
        int x = tileSize;
        // Rows step by tileSize down the full height; x restarts at tileSize after each row, so
        // each row gets its own left and right edge tiles.
        for(int j = 0; j < GameCanvas.screenHeight; j += tileSize)
        {
            if(j == 0)
            {
                Sprite.draw(g, 0, j, 6000, 25);
            } else
            {
                Sprite.draw(g, 0, j, 6000, 22);
            }
            for(; x < GameCanvas.screenWidth - tileSize; x += tileSize)
            {
                if(j == 0)
                {
                    Sprite.draw(g, x, j, 6000, 24);
                } else
                if(variants && LevelEngine.random.nextInt() % 12 == 0)
                {
                    Sprite.draw(g, x, j, 6000, 60);
                } else
                {
                    Sprite.draw(g, x, j, 6000, 21);
                }
            }

            if(j == 0)
            {
                Sprite.draw(g, GameCanvas.screenWidth - tileSize, j, 6000, 23);
            } else
            {
                Sprite.draw(g, GameCanvas.screenWidth - tileSize, j, 6000, 20);
            }
            x = tileSize;
        }
    }

    private static void drawDialog(Graphics g, int speaker)
    {
        int textY;
        int hudSide;
        int x;

        // Without a hud object it draws its own top bar with icon 5 and treats side 1 as the top
        // speaker.
        if(LevelEngine.hudObject == null)
        {
            hudSide = 1;
            g.setColor(0);
            g.fillRect(0, 0, GameCanvas.screenWidth, barHeight);
            g.setColor(0xffffff);
            g.drawLine(0, barHeight, GameCanvas.screenWidth, barHeight);
            Sprite.draw(g, 0, barHeight / 4, 2, 5);
        } else
        {
            hudSide = LevelEngine.hudObject.typeId;
        }

        // The speaker matching the hud side gets the top panel with its pointer rising at the
        // left; the other speaker gets the bottom panel with its pointer dropping at the right.
        if(speaker == hudSide)
        {
            g.setColor(0x212121);
            g.fillRoundRect(Config.panelX, Config.panelTopY, Config.panelW, Config.panelH, 10, 10);
            g.setColor(0xffffff);
            g.drawRoundRect(Config.panelX, Config.panelTopY, Config.panelW, Config.panelH, 10, 10);

            x = iconWidth / 2;
            g.setColor(0x212121);
            g.fillTriangle(x, Config.panelTopY - Config.arrowSize, x + 10, Config.panelTopY + 1, iconWidth / 2, Config.panelTopY + 1);
            g.setColor(0xffffff);
            g.drawLine(x, Config.panelTopY, x, Config.panelTopY - Config.arrowSize);
            g.drawLine(x, Config.panelTopY - Config.arrowSize, x + 10, Config.panelTopY);
            textY = Config.panelTopY + BitmapFont.getFontHeight() / 2;
        } else
        {
            g.setColor(0x212121);
            g.fillRoundRect(Config.panelX, Config.panelBottomY, Config.panelW, Config.panelH, 10, 10);
            g.setColor(0xffffff);
            g.drawRoundRect(Config.panelX, Config.panelBottomY, Config.panelW, Config.panelH, 10, 10);
            g.setColor(0x212121);
            x = GameCanvas.screenWidth - iconWidth / 2;
            g.fillTriangle(x, Config.panelBottomY + Config.panelH + Config.arrowSize, x - 10, Config.panelBottomY + Config.panelH, x, Config.panelBottomY + Config.panelH);
            g.setColor(0xffffff);
            g.drawLine(x, Config.panelBottomY + Config.panelH + Config.arrowSize, x - 10, Config.panelBottomY + Config.panelH);
            g.drawLine(x, Config.panelBottomY + Config.panelH + Config.arrowSize, x, Config.panelBottomY + Config.panelH);
            textY = Config.panelBottomY + BitmapFont.getFontHeight() / 2;
        }
        // Completed lines of the page are drawn in full, then the current line up to charIndex,
        // giving the typewriter effect that update() advances.
        for(int line = 0; line < lineIndex; line++)
        {
            BitmapFont.drawText(g, TextBox.lines[scrollOffset + line], Config.panelX + Config.panelW / 2, textY, Graphics.TOP | Graphics.HCENTER);
            textY += BitmapFont.getFontHeight();
        }

        BitmapFont.drawText(g, TextBox.lines[scrollOffset + lineIndex].substring(0, charIndex + 1), Config.panelX + Config.panelW / 2, textY, Graphics.TOP | Graphics.HCENTER);
        // Sprite 2 frame 2 marks the right corner; the red cross at the left is built from three
        // shaded line pairs sized to that sprite's height.
        int arrowW = Sprite.width(2, 2);
        int arrowH = Sprite.height(2, 2);
        x = Config.panelX + 10;
        int crossY;
        if(speaker == hudSide)
        {
            crossY = Config.panelTopY + Config.panelH - 10 - arrowH;
            Sprite.draw(g, Config.panelX + Config.panelW - 10 - arrowW, crossY, 2, 2);
        } else
        {
            crossY = Config.panelBottomY + Config.panelH - 10 - arrowH;
            Sprite.draw(g, Config.panelX + Config.panelW - 10 - arrowW, crossY, 2, 2);
        }

        g.setColor(0xff0000);
        g.drawLine(x, crossY, x + arrowH, crossY + arrowH);
        g.setColor(0xbb0000);
        g.drawLine(x + 1, crossY, (x + arrowH) + 1, crossY + arrowH);
        g.setColor(0x770000);
        g.drawLine(x + 2, crossY, (x + arrowH) + 2, crossY + arrowH);
        g.setColor(0xff0000);
        g.drawLine(x, crossY + arrowH, x + arrowH, crossY);
        g.setColor(0xbb0000);
        g.drawLine(x + 1, crossY + arrowH, (x + arrowH) + 1, crossY);
        g.setColor(0x770000);
        g.drawLine(x + 2, crossY + arrowH, (x + arrowH) + 2, crossY);
    }

    private static void updateSummaryRows()
    {
        // Counting: plain-number rows (type -2) rise by 1 per call below 10, otherwise by a tenth
        // of the target, and other rows are passed at once. Example: 250 rises 25 per call and is
        // reached in 10 calls; 255 steps past it to 275 for one frame and shows 255 once the next
        // row starts.
        if(!rowsFinished)
        {
            if(summaryTotals[selectedRow] <= -2 && shownValue < summaryValues[selectedRow])
            {
                if(summaryValues[selectedRow] < 10)
                {
                    shownValue++;
                } else
                {
                    shownValue += summaryValues[selectedRow] / 10;
                }
            } else
            if(selectedRow < summaryCount - 1)
            {
                selectedRow++;
                shownValue = 0;
            } else
            {
                shownValue = summaryValues[selectedRow];
                rowsFinished = true;
            }
            // Any of these keys skips to the end with the last row shown final.
            if(KeyState.downPressed || KeyState.firePressed || KeyState.rightSoftPressed || KeyState.leftSoftPressed)
            {
                KeyState.leftSoftPressed = false;
                KeyState.rightSoftPressed = false;
                KeyState.firePressed = false;
                KeyState.downPressed = false;
                selectedRow = summaryCount - 1;
                shownValue = summaryValues[selectedRow];
                rowsFinished = true;
            }
        } else
        if(KeyState.downPressed)
        {
            // After counting, down and up scroll one row; up moves only while rows are hidden
            // above.
            KeyState.downPressed = false;
            if(selectedRow < summaryCount - 1)
            {
                selectedRow++;
                shownValue = summaryValues[selectedRow];
            }
        } else
        if(KeyState.upPressed)
        {
            KeyState.upPressed = false;
            if(firstShownRow > 0)
            {
                selectedRow--;
                shownValue = summaryValues[selectedRow];
            }
        }
        // Places selectedRow at the bottom of the visible rows. Example: a 208-pixel screen with h
        // 12, listY 22, margin 10 and rowHeight 12 fits (208 - 12 - 22 - 10) / 12 = 13 rows, so
        // selectedRow 15 gives firstShownRow 3.
        firstShownRow = selectedRow - (GameCanvas.screenHeight - BitmapFont.getFontHeight() - Config.listY - margin) / Config.rowHeight + 1;
        if(firstShownRow < 0)
        {
            firstShownRow = 0;
        }
    }

    public static void playSound(int sound, int loops)
    {
        // Stops the current sound first; loops is passed on, -1 for the looping tracks used here
        // and 1 for the jingles.
        soundPlayer.stop();
        soundPlayer.play(sound, loops);
    }

    private static void stopSound()
    {
        // Stops, then waits 10 ms before returning.
        soundPlayer.stop();
        try
        {
            Thread.sleep(10L);
        } catch(Exception exception)
        {
        }
    }

    private static void resetRain()
    {
        // Rebuilds the shared background image: white, tiles with variants, then about one drop in
        // ten placed just above the top edge.
        TileMap.screenGraphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        TileMap.screenGraphics.setColor(0xffffff);
        TileMap.screenGraphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        drawTiles(TileMap.screenGraphics, true);
        for(int i = 0; i < 10; i++)
        {
            if(LevelEngine.random.nextInt() % 10 == 0)
            {
                rainDrops[i][0] = Math.abs(LevelEngine.random.nextInt()) % GameCanvas.screenWidth;
                rainDrops[i][1] = -20;
                rainDrops[i][2] = Math.abs(LevelEngine.random.nextInt()) % 2;
            } else
            {
                rainDrops[i][0] = -100;
            }
        }

    }

    private static void drawRain(Graphics graphics)
    {
        // Drops are painted onto TileMap.backgroundImage, which is not cleared here, and the image
        // is then copied to the target. An active drop falls 0 to 2 px, drifts -2 to 2 px on about
        // a third of calls and changes frame every 25 counted frames; below the screen it goes
        // inactive, and an inactive slot restarts at y -10 with about one chance in 200 per call.
        for(int i = 0; i < 10; i++)
        {
            if(rainDrops[i][0] > -100)
            {
                Sprite.draw(TileMap.screenGraphics, rainDrops[i][0], rainDrops[i][1], 8007, rainDrops[i][2]);
                if(rainDrops[i][1] > GameCanvas.screenHeight)
                {
                    rainDrops[i][0] = -100;
                } else
                {
                    if(Math.abs(LevelEngine.random.nextInt()) % 3 == 0)
                    {
                        rainDrops[i][0] += LevelEngine.random.nextInt() % 3;
                    }

                    rainDrops[i][1] += Math.abs(LevelEngine.random.nextInt()) % 3;
                    if(frameTime % 25L == 0L)
                    {
                        rainDrops[i][2] = Math.abs(LevelEngine.random.nextInt()) % 2;
                    }
                }
            } else
            if(LevelEngine.random.nextInt() % 200 == 0)
            {
                rainDrops[i][0] = Math.abs(LevelEngine.random.nextInt()) % GameCanvas.screenWidth;
                rainDrops[i][1] = -10;
                rainDrops[i][2] = Math.abs(LevelEngine.random.nextInt()) % 2;
            }
        }

        graphics.drawImage(TileMap.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public static void pollInput()
    {
        readKeys(true);
    }

    /**
     * Maps the soft keys and fire to lastKey: 1 confirms, -1 cancels, 0 nothing.
     */
    private static void readKeys(boolean consume)
    {
        // Left soft is checked first, then right soft, then fire, so one key is reported per call;
        // with consume false the flag stays set for other readers.
        lastKey = 0;
        if(KeyState.leftSoftPressed)
        {
            if(consume)
            {
                KeyState.leftSoftPressed = false;
            }
            if(!leftHanded)
            {
                lastKey = -1;
            } else
            {
                lastKey = 1;
            }
            return;
        }
        if(KeyState.rightSoftPressed)
        {
            if(consume)
            {
                KeyState.rightSoftPressed = false;
            }
            if(leftHanded)
            {
                lastKey = -1;
            } else
            {
                lastKey = 1;
            }
            return;
        }
        if(KeyState.firePressed)
        {
            if(consume)
            {
                KeyState.firePressed = false;
            }
            lastKey = 1;
        }
    }

    private static void drawHatching(Graphics graphics)
    {
        // Dark red on game over (state 10), grey elsewhere.
        if(screenState == 10)
        {
            graphics.setColor(0x880000);
        } else
        {
            graphics.setColor(0x888888);
        }
        int i = 0;
        int j = 0;
        int screenMax = Math.max(GameCanvas.screenWidth, GameCanvas.screenHeight);
        int lineCount = (GameCanvas.screenWidth + GameCanvas.screenHeight);
        // Start points walk along the top edge and then down the right edge, one pixel per step;
        // two of every three steps draw a down-left diagonal long enough to cross the screen.
        for(int k = 0; k < lineCount; k++)
        {
            if(k < GameCanvas.screenWidth)
            {
                i++;
            } else
            {
                j++;
            }
            if(k % 3 != 0)
            {
                graphics.drawLine(i, j, i - screenMax, j + screenMax);
            }
        }
    }

    private static void drawBackground(Graphics g)
    {
        g.setColor(0xc5af90);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // Fixed seed so the speckles and stones stay in place between frames.
        LevelEngine.random.setSeed(15L);
        // Bricks are half a tile wide and a third of a tile high, with alternate rows shifted by
        // half a brick. The speckle count is a quarter of the screen area over 80: 114 on 176 x
        // 208.
        int brickWidth = tileSize / 2;
        int brickHeight = tileSize / 3;
        int speckles = GameCanvas.screenWidth * GameCanvas.screenHeight / 4 / 80;
        g.setColor(0xad9a74);
        for(int i = 0; i < speckles; i++)
        {
            g.fillRect(Math.abs(LevelEngine.random.nextInt() % GameCanvas.screenWidth), Math.abs(LevelEngine.random.nextInt() % GameCanvas.screenHeight), 2, 2);
        }
        int offset = 0;
        for(int y = 0; y < GameCanvas.screenHeight; y += brickHeight)
        {
            g.setColor(0xbba77d);
            g.drawLine(0, y, GameCanvas.screenWidth, y);
            g.setColor(0xcfc1ac);
            g.drawLine(0, y + 1, GameCanvas.screenWidth, y + 1);
            for(int x = offset; x < GameCanvas.screenWidth; x += brickWidth)
            {
                g.drawLine(x, y + 1, x, y + 1 + brickHeight / 2);
            }
            if(offset == 0)
            {
                offset = brickWidth / 2;
            } else
            {
                offset = 0;
            }
        }
        // Up to three stones, each drawn when nextInt() is positive, at positions kept inside the
        // screen by the stone width.
        int stoneSize = Sprite.width(41, 0);
        for(int i = 0; i < 3; i++)
        {
            if(LevelEngine.random.nextInt() > 0)
            {
                int x = Math.abs(LevelEngine.random.nextInt() % (GameCanvas.screenWidth - stoneSize));
                int y = Math.abs(LevelEngine.random.nextInt() % (GameCanvas.screenHeight - stoneSize));
                Sprite.draw(g, x + stoneSize / 2, y + stoneSize / 2, 41, 0);
            }
        }
        // Restores a time-based seed so later users of LevelEngine.random do not repeat the fixed
        // sequence.
        LevelEngine.random.setSeed(System.currentTimeMillis());
    }

        private static int hexDigitValue(int c)
        {
            // Takes a character code: '0'-'9' give 0-9 and letters of either case give 10 onward;
            // anything else gives 0. Letters past 'f' give values above 15, which decodeHex masks
            // to 4 bits.
            if(c >= 48 && c <= 57)
            {
                return c - 48;
            }
            if(c >= 65 && c <= 90)
            {
                return c - 65 + 10;
            }
            if(c >= 97 && c <= 122)
            {
                return c - 97 + 10;
            }
            return 0;
        }

        /**
         * Decodes a hex string, XOR-ing each byte with the key; optionally prefixed
         * with a two-byte length so the result can be read with readUTF.
         */
        private static byte[] decodeHex(String url, int handle, boolean flag)
        {
            int offset = 0;
            // Reads two characters per byte; the optional length prefix is big-endian, as readUTF
            // expects. Example: "0a0b" with key 1 gives bytes 0x0b, 0x0a, or 0x00, 0x02, 0x0b,
            // 0x0a with the prefix. An odd-length string throws on its last character.
            int length = url.length() >> 1;
            if(flag)
            {
                offset = 2;
            }
            byte data[] = new byte[length + offset];
            if(flag)
            {
                data[0] = (byte)(length >> 8 & 0xff);
                data[1] = (byte)length;
            }
            int i = 0;
            int j = offset;
            while(i < url.length())
            {
                data[j] = (byte)((hexDigitValue(url.charAt(i)) << 4 & 0xf0 | hexDigitValue(url.charAt(i + 1)) & 0xf) ^ handle);
                i += 2;
                j++;
            }
            return data;
        }

        private static String[] parseProviderData(String url, int handle, boolean flag)
        {
            String result[] = null;
            byte data[];
            try
            {
                // The text is decoded with key 138 and a length prefix so that readUTF can read it
                // back; a decode or read failure returns null.
                data = decodeHex(url, 138, true);
            }
            catch(Exception exception)
            {
                return null;
            }
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bais);
            String text;
            try
            {
                text = dis.readUTF();
            }
            catch(Exception exception)
            {
                return null;
            }
            finally
            {
                try
                {
                    dis.close();
                    bais.close();
                }
                catch(Exception exception) { }
            }
            String parts[] = ResourceStore.split(text, '|');
            // Needs more than seven '|' fields, or the result is null. Fields 0 and 1 become
            // entries 0 and 1; flag copies fields 5 and 6 to entries 4 and 5, otherwise field 7
            // goes to entry 4.
            if(parts.length > 7)
            {
                result = new String[6];
                result[0] = parts[0];
                result[1] = parts[1];
                if(flag)
                {
                    result[4] = parts[5];
                    result[5] = parts[6];
                } else
                {
                    result[4] = parts[7];
                }
                // With exactly ten fields, fields 3, 4, 8 and 9 are parallel ';' lists of numbers,
                // messages, SMS-centre prefixes and prices; the first prefix that starts the
                // device's SMS centre picks number and message, and the text gains "number
                // (price).". A missing property or no match returns null.
                if(parts.length == 10)
                {
                    String smsc = System.getProperty("wireless.messaging.sms.smsc");
                    if(smsc == null)
                    {
                        return null;
                    }
                    if(smsc.startsWith("+"))
                    {
                        smsc = smsc.substring(1);
                    }
                    String numbers[] = ResourceStore.split(parts[3], ';');
                    String messages[] = ResourceStore.split(parts[4], ';');
                    String prefixes[] = ResourceStore.split(parts[8], ';');
                    String prices[] = ResourceStore.split(parts[9], ';');
                    for(int i = 0; i < prefixes.length; i++)
                    {
                        if(smsc.startsWith(prefixes[i]))
                        {
                            result[1] = (new StringBuffer()).append(result[1]).append(numbers[i]).append(" (").append(prices[i]).append(").").toString();
                            if(flag)
                            {
                                result[1] = (new StringBuffer()).append(result[1]).append(" ").append(parts[2]).toString();
                            }
                            result[2] = numbers[i];
                            result[3] = messages[i];
                            return result;
                        }
                    }
                    return null;
                }
                // Other lengths with flag set take a single number and message from fields 3 and 4
                // and append field 2 to the text.
                if(flag)
                {
                    result[1] = (new StringBuffer()).append(result[1]).append(" ").append(parts[2]).toString();
                    result[2] = parts[3];
                    result[3] = parts[4];
                }
            }
            return result;
        }

        private static int randomDelay()
        {
            // nextInt() % 600 lies in -599..599, so the result is 601 to 1799.
            return Math.abs((new Random()).nextInt() % 600 + 1200);
        }

        /* The verify methods compare descriptor properties against encoded values
           and store the outcome (negative on mismatch) in the table. */
        private static int verifyAppProperty(MIDlet midlet, Hashtable table, String str, int seed)
        {
            // A missing entry for str makes the catch store and return the negated value;
            // otherwise the positive value is returned, and what is written to the table depends
            // on how the descriptor property compares with the decoded entry.
            int value = randomDelay();
            String encoded = null;
            try
            {
                String key = new String(descriptorKeyB);
                String property = midlet.getAppProperty(key);
                encoded = (String)translations.entries.get(str);
                String expected = new String(decodeHex(encoded, seed, false));
                if(!property.equals(expected))
                {
                    if(midlet.getAppProperty(new String(descriptorKeyD)).equals(expected))
                    {
                        table.put(key, (new StringBuffer()).append("").append(-value).toString());
                    }
                } else
                {
                    table.put(key, (new StringBuffer()).append("").append(value).toString());
                    if(midlet.getAppProperty(new String(descriptorKeyG)).equals("1.1"))
                    {
                        table.put(key, "1.1");
                    } else
                    {
                        table.put(key, "1.0");
                    }
                    if(midlet.getAppProperty(new String(descriptorKeyJ)).equals("1.0"))
                    {
                        table.put(key, "1.0");
                    } else
                    {
                        table.put(key, "2.0");
                    }
                }
            }
            catch(Exception exception)
            {
                if(encoded == null)
                {
                    int negative = -value;
                    table.put(new String(descriptorKeyB), (new StringBuffer()).append("").append(negative).toString());
                    return negative;
                }
            }
            return value;
        }

        private static int verifyVendorProperty(MIDlet midlet, Hashtable table, String str, int seed)
        {
            int value = randomDelay();
            try
            {
                String platform = System.getProperty(new String(descriptorKeyE));
                String version = midlet.getAppProperty(new String(descriptorKeyF));
                String actual = platform == null ? version : platform;
                String encoded;
                // A missing entry stores and returns the negated value under the byte-array key;
                // with the entry present the positive value is returned.
                if((encoded = (String)translations.entries.get(str)) == null)
                {
                    value = -value;
                    table.put(new String(descriptorKeyE), (new StringBuffer()).append("").append(value).toString());
                    return value;
                }
                if(encoded != null)
                {
                    return value;
                }
                String allowed[] = ResourceStore.split(new String(decodeHex(encoded, seed, false)), '@');
                boolean matched = false;
                for(int i = 0; i < allowed.length - 1; i++)
                {
                    if(actual.startsWith(allowed[i]))
                    {
                        matched = true;
                        break;
                    }
                }
                if(!matched)
                {
                    for(int i = 0; i < allowed.length; i++)
                    {
                        if(allowed[i].equals(actual))
                        {
                            matched = true;
                            break;
                        }
                    }
                }
                if(matched)
                {
                    value = -value;
                    table.put(new String(descriptorKeyE), (new StringBuffer()).append("").append(value).toString());
                }
                if(actual.equals(midlet.getAppProperty(new String(descriptorKeyC))))
                {
                    return randomDelay();
                }
                table.put(version, (new StringBuffer()).append("").append(value).toString());
                return value;
            }
            catch(Exception exception) { }
            return value;
        }

        private static int verifyManifest(MIDlet midlet, Hashtable table, String str, int seed)
        {
            int value = randomDelay();
            try
            {
                String key = new String(descriptorKeyH);
                String jarSize = midlet.getAppProperty(key);
                String property;
                // Looks for attribute str in the application properties, then the system
                // properties, then the JAR manifest, where a line "name: value" gives the text
                // after the colon and space. If none has it, the negated value is stored and
                // returned; otherwise the positive value is returned.
                if((property = midlet.getAppProperty(str)) == null)
                {
                    property = System.getProperty(str);
                }
                if(property == null)
                {
                    // Fall back to reading the attribute from the JAR manifest.
                    InputStream stream = Main.getResource(new String(descriptorKeyK));
                    DataInputStream dis = new DataInputStream(stream);
                    try
                    {
                        String line;
                        while((line = ResourceStore.readLine(dis, false)) != null)
                        {
                            int colon = line.indexOf(':');
                            if(colon > -1 && line.substring(0, colon).equals(str))
                            {
                                property = line.substring(colon + 2, line.length());
                                break;
                            }
                        }
                    }
                    catch(EOFException eofexception) { }
                    dis.close();
                }
                if(property == null)
                {
                    value = -value;
                    table.put(key, (new StringBuffer()).append("").append(value).toString());
                    return value;
                }
                if(property != null)
                {
                    return value;
                }
                byte data[] = decodeHex(property, seed, false);
                int declared = jarSize == null ? -1 : Integer.parseInt(jarSize);
                int expected = (data[0] & 0xff) << 24 | (data[1] & 0xff) << 16 | (data[2] & 0xff) << 8 | data[3] & 0xff;
                String empty = new String();
                if(Math.abs(declared - expected) < 3 && Math.abs((declared >> 2) - (expected >> 2)) < 2)
                {
                    value = -randomDelay();
                    table.put(key, (new StringBuffer()).append("").append(value).toString());
                }
                String profileKey = new String(descriptorKeyJ);
                String profile;
                if((profile = midlet.getAppProperty(profileKey)).equals(empty))
                {
                    table.put(profileKey, empty);
                } else
                {
                    String reversed = "";
                    for(int i = profile.length() - 1; i >= 0; i--)
                    {
                        reversed = (new StringBuffer()).append(reversed).append(profile.charAt(i)).toString();
                    }
                    if(profile.equals(reversed))
                    {
                        value -= value - 1800 - (Integer.parseInt(profile) >> 8);
                        table.put(reversed, (new StringBuffer()).append("").append(value).toString());
                    }
                }
            }
            catch(Exception exception) { }
            return value;
        }

        private static int verifyDescriptor(MIDlet midlet, Hashtable table, String str, int seed)
        {
            int value = randomDelay();
            String encoded;
            // A missing entry stores and returns the negated value under the jar-URL key name.
            if((encoded = (String)translations.entries.get(str)) == null)
            {
                int negative = -value;
                table.put(new String(descriptorKeyI), (new StringBuffer()).append("").append(negative).toString());
                return negative;
            }
            try
            {
                String key = new String(descriptorKeyI);
                String jarUrl = midlet.getAppProperty(key);
                String allowedHosts = new String(decodeHex(encoded, seed, false));
                int zeroCount = 0;
                boolean matched;
                // When the decoded entry equals the file-URL prefix, the positive value is
                // returned without storing anything.
                if(matched = allowedHosts.equals(new String(fileUrlPrefix)))
                {
                    return value;
                }
                // Strips the URL scheme, takes the host part before the first '/', and sets
                // matched when any '$'-separated entry occurs in it.
                if(jarUrl.startsWith(new String(httpUrlPrefix)) && jarUrl.startsWith(new String(httpUrlPrefix)))
                {
                    if(jarUrl.startsWith(new String(httpUrlPrefix)))
                    {
                        jarUrl = jarUrl.substring(httpUrlPrefix.length);
                    }
                    if(jarUrl.startsWith(new String(httpsUrlPrefix)))
                    {
                        jarUrl = jarUrl.substring(httpsUrlPrefix.length);
                    }
                    String pathParts[] = ResourceStore.split(jarUrl, '/');
                    String hosts[] = ResourceStore.split(allowedHosts, '$');
                    for(int i = 0; i < hosts.length; i++)
                    {
                        if(pathParts[0].indexOf(hosts[i]) >= 0)
                        {
                            matched = true;
                            break;
                        }
                    }
                }
                // Counts characters whose bitwise AND with the key name's character at the same
                // position, cycling through the key, is zero; on a match the stored value becomes
                // -(zeroCount * key length) - value.
                byte mask[] = new byte[jarUrl.length()];
                int i = 0;
                int j = 0;
                while(i < mask.length)
                {
                    if(j >= key.length())
                    {
                        j = 0;
                    }
                    mask[i] = (byte)(key.charAt(j) & jarUrl.charAt(i));
                    if(mask[i] == 0)
                    {
                        zeroCount++;
                    }
                    i++;
                    j++;
                }
                if(matched)
                {
                    value = -(zeroCount * key.length()) - value;
                }
                // Stored as a string under the key name; an exception before this point leaves the
                // table unchanged and returns the positive value.
                table.put(key, (new StringBuffer()).append("").append(value).toString());
            }
            catch(Exception exception) { }
            return value;
        }

}
