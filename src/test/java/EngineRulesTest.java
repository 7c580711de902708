/*
 * Drives LevelEngine, CollisionResolver, the object grid, TileMap, Sprite and GameEngine's result
 * rows directly, reaching private fields and methods through Phone by name. Bytecode tests go
 * through run, grid tests through grid, and camera tests through map. All of them share the menu
 * screen set up once in menu.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under play: the byte-code interpreter, collisions, the grid, the camera, sprites. */
public class EngineRulesTest {

    @BeforeClass
    public static void menu() {
        // No level is loaded on the menu, so the tests below own LevelEngine and TileMap.
        Phone.toMenu(Phone.BACK);
    }

    /**
     * Narrows each int to a byte, so both 128-255 and negatives such as -10 fit, then runs the
     * script from offset 0 on a freshly reset tile. The stack check catches an opcode that pops or
     * pushes the wrong count even when the attributes come out right.
     */
    private static CollisionTile run(int... bytes) {
        byte[] code = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            code[i] = (byte) bytes[i];
        }
        Phone.set(LevelEngine.class, "code", code);
        CollisionTile o = new CollisionTile();
        o.reset();
        LevelEngine.run(0, o);
        assertEquals("the script leaves the stack as it found it", 0, Phone.get(LevelEngine.class, "stackPointer"));
        return o;
    }

    @Test
    public void arithmetic() {
        // (7 - 3) * 5 / 6 % 2, then -(8 + 1) and the comparisons
        CollisionTile o = run(67, 7, 67, 3, 9, 67, 5, 121, 67, 6, 122, 67, 2, -10, 39, 0, 0,
                67, 8, 67, 1, 8, 54, 39, 0, 1, 67, 2, 67, 3, 16, 39, 0, 2, 67, 2, 67, 3, 15, 39, 0, 3,
                18, 1, 0, 77, 1, 0, 14, 39, 0, 4, 57);
        // (7 - 3) * 5 = 20, then 20 / 6 truncates to 3, and 3 % 2 leaves 1.
        assertEquals(1, o.getAttr(0));
        assertEquals(-9, o.getAttr(1));
        assertEquals(1, o.getAttr(2));
        assertEquals(0, o.getAttr(3));
        assertEquals(1, o.getAttr(4));
    }

    @Test
    public void jumpsAreRelativeToTheirOpcode() {
        // push 0; jz +7 over "push 9, attr1 = 9"; push 4; attr2 = 4; jump -1 byte short of END
        CollisionTile o = run(67, 0, 68, 7, 67, 9, 39, 0, 1, 67, 4, 39, 0, 2, 45, 0, 8, 67, 5, 39, 0, 2, 57, 57,
                67, 1, 39, 0, 3, 57);
        // Attribute 1 keeps the 0 from reset because the taken branch skips its store.
        assertEquals(0, o.getAttr(1));
        assertEquals(4, o.getAttr(2));
        // push 1; jz not taken; push 9 -> attr1; short jump over the rest
        o = run(67, 1, 68, 7, 67, 9, 39, 0, 1, 69, 7, 67, 4, 39, 0, 2, 57, 57);
        // With 1 on the stack the branch falls through, so 9 is stored. Attribute 2 stays 0
        // because the short jump passes over its store.
        assertEquals(9, o.getAttr(1));
        assertEquals(0, o.getAttr(2));
    }

    @Test
    public void framesKeepTheirLocalsAndReturnValues() {
        // two arguments 10, 20; local0 = local0 + local1; return keeping local0
        CollisionTile o = run(67, 10, 67, 20, 37, 0, 2, 29, 0, 0, 29, 0, 1, 8, 36, 0, 0, 29, 0, 0, 47, 0, 1,
                39, 0, 3, 57);
        // The arguments 10 and 20 become locals 0 and 1, and their sum, 30, comes back through the
        // return into attribute 3.
        assertEquals(30, o.getAttr(3));
    }

    @Test
    public void tableSwitchRunsTheMatchOrTheDefault() {
        int[] table = {107, 0, 2, 0, 1, 0, 21, 0, 2, 0, 26, 0, 31, 57,
                67, 1, 39, 0, 4, 57, 0, 67, 2, 39, 0, 4, 57, 67, 3, 39, 0, 4, 57};
        // The two extra leading bytes push the selector the switch reads: 2 in the first run, then
        // 9.
        int[] two = new int[table.length + 2];
        two[0] = 67;
        two[1] = 2;
        System.arraycopy(table, 0, two, 2, table.length);
        // the scripts sit 2 bytes further on in this copy
        two[8] = 16;
        two[12] = 23;
        two[14] = 29;
        // Selector 2 is matched and its script leaves 2 in attribute 4. Selector 9 matches
        // nothing, so the default script leaves 3.
        assertEquals(2, run(two).getAttr(4));
        two[1] = 9;
        assertEquals(3, run(two).getAttr(4));
    }

    /**
     * The timeout makes a step that never returns fail the test instead of stalling the run.
     */
    @Test(timeout = 5000)
    public void aLineOfLengthZeroStepsInPlace() {
        // point (3, 4); line setup from (3, 4) to (3, 4); one step; x, y and err into attributes 0-2
        CollisionTile o = run(67, 3, 67, 4, 67, 3, 67, 4, 67, 3, 67, 4, -4, 67, 1, -3, 39, 0, 2, 39, 0, 1, 39, 0, 0, 57);
        // Stepping a line whose two ends coincide leaves x and y at the shared point (3, 4).
        assertEquals(3, o.getAttr(0));
        assertEquals(4, o.getAttr(1));
    }

    /**
     * A reset tile at (x, y) with hit offsets 0, 0, w, h. box(100, 100, 20, 20) spans 100 to 120
     * on both axes below.
     */
    private static CollisionTile box(int x, int y, int w, int h) {
        CollisionTile t = new CollisionTile();
        t.reset();
        t.x = x;
        t.y = y;
        t.hitOffsets = new int[] {0, 0, w, h};
        return t;
    }

    @Test
    public void clipDirectionSidesAndOpposites() {
        CollisionTile tile = box(100, 100, 20, 20);
        // The mover's bottom edge, 102, lies 2 px past the tile's top edge, 100, which is the
        // depth moveRemainder reports.
        assertEquals("above", 1, CollisionResolver.clipDirection(105, 90, 115, 102, tile));
        assertEquals(2, CollisionResolver.moveRemainder);
        assertEquals("below", 0, CollisionResolver.clipDirection(105, 118, 115, 130, tile));
        assertEquals("left of", 3, CollisionResolver.clipDirection(92, 105, 102, 115, tile));
        assertEquals("right of", 2, CollisionResolver.clipDirection(118, 105, 128, 115, tile));
        assertEquals("touching is no contact", -1, CollisionResolver.clipDirection(120, 105, 130, 115, tile));
        CollisionTile slope = box(100, 100, 20, 20);
        slope.moveMode = 1;
        assertEquals("past the slope's low end", 1, CollisionResolver.clipDirection(110, 90, 125, 125, slope));
        assertEquals(5, CollisionResolver.moveRemainder);
        assertEquals(1, CollisionResolver.oppositeDirection(0));
        assertEquals(0, CollisionResolver.oppositeDirection(1));
        assertEquals(3, CollisionResolver.oppositeDirection(2));
        assertEquals(2, CollisionResolver.oppositeDirection(3));
        assertEquals(2, CollisionResolver.oppositeDirection(-1));
    }

    /**
     * Replaces LevelEngine's grid with an empty w by h array; each cell heads a chain of Node
     * entries.
     */
    private static void grid(int w, int h) {
        Phone.set(LevelEngine.class, "gridWidth", w);
        Phone.set(LevelEngine.class, "gridHeight", h);
        Phone.set(LevelEngine.class, "gridCells", new Node[w * h]);
    }

    /**
     * Counts the entries that hold o across every cell chain, since one object can be linked into
     * several cells.
     */
    private static int links(CollisionTile o) {
        Node[] cells = (Node[]) Phone.get(LevelEngine.class, "gridCells");
        int n = 0;
        for (Node cell : cells) {
            for (Node ln = cell; ln != null; ln = ln.next) {
                n += ln.value == o ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void gridLinksCoveredCellsAndUnlinksRemoved() {
        grid(4, 4);
        CollisionTile o = box(10, 10, 20, 20);
        LevelEngine.updateGridCells(o);
        assertEquals(1, links(o));
        o.moveTo(50, 10);
        assertEquals("spans two cells", 2, links(o));
        o.moveX(200);
        assertEquals(1, links(o));
        // After the move the box is in column 3, the last of the four.
        assertEquals(3, o.cellMinX);
        LevelEngine.removeObject(o);
        assertEquals(0, links(o));
        assertTrue(o.removed);
        // Clearing the grid keeps these hand-built cells out of later tests, which share
        // LevelEngine's static state.
        Phone.set(LevelEngine.class, "gridCells", null);
    }

    @Test
    public void placementIsBlockedBySolidsOnTheWay() {
        grid(4, 4);
        CollisionTile wall = box(100, 100, 20, 20);
        CollisionTile mover = box(100, 70, 10, 10);
        CollisionTile blocker = box(100, 80, 20, 12);
        wall.layer = mover.layer = blocker.layer = 0;
        for (CollisionTile t : new CollisionTile[] {wall, mover, blocker}) {
            LevelEngine.updateGridCells(t);
        }
        Class<?>[] types = {CollisionTile.class, CollisionTile.class, int.class, boolean.class};
        // The blocker, spanning y 80 to 92, lies between the mover at 70 and the wall at 100. An
        // unforced move therefore fails and leaves y unchanged.
        assertEquals(false, Phone.call(LevelEngine.class, "tryMoveTo", types, wall, mover, 1, false));
        assertEquals(70, mover.y);
        assertEquals(true, Phone.call(LevelEngine.class, "tryMoveTo", types, wall, mover, 1, true));
        // Forced, the 10 px mover lands at 100 - 10 = 90.
        assertEquals("forced onto the wall's top", 90, mover.y);
        blocker.solid = false;
        mover.moveTo(0, 100);
        // With the blocker no longer solid, direction 3 puts the mover at 100 - 10 = 90, against
        // the wall's left side.
        assertEquals(true, Phone.call(LevelEngine.class, "tryMoveTo", types, wall, mover, 3, false));
        assertEquals("left of the wall", 90, mover.x);
        CollisionTile slope = box(100, 100, 20, 20);
        slope.moveMode = 1;
        mover.moveTo(130, 50);
        assertEquals(true, Phone.call(LevelEngine.class, "tryMoveTo", types, slope, mover, 1, true));
        assertEquals("past the slope's low end", 109, mover.y);
        Phone.set(LevelEngine.class, "gridCells", null);
    }

    private static void map(int cols, int rows) throws Exception {
        // The column count goes at index 5 and the row count at 6, then one byte per tile from
        // index 7, then tile set id 6000 as a big-endian short and one spare byte.
        byte[] data = new byte[8 + cols * rows + 3];
        data[0] = 1;
        data[5] = (byte) cols;
        data[6] = (byte) rows;
        data[7 + cols * rows] = 6000 >> 8;
        data[8 + cols * rows] = (byte) 6000;
        TileMap.load(new DataInputStream(new ByteArrayInputStream(data)));
    }

    @Test
    public void mapRowsLoadWholeFromShortReads() throws Exception {
        byte[] data = {1, 0, 0, 0, 0, 3, 2, 1, 2, 3, 4, 5, 6, 6000 >> 8, (byte) 6000, 0};
        // the stream hands over one byte a call, as a resource stream may
        TileMap.load(new DataInputStream(new ByteArrayInputStream(data) {
            // Handing over at most one byte per call makes load keep reading until each row is
            // full.
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        }));
        byte[][] tiles = (byte[][]) Phone.get(TileMap.class, "tiles");
        assertArrayEquals(new byte[] {4, 5, 6}, tiles[1]);
        assertEquals((short) 6000, Phone.get(TileMap.class, "tileSetId"));
    }

    @Test
    public void cameraStaysInsideTheMap() throws Exception {
        map(20, 15);
        TileMap.moveCamera(1000, 1000, 0, false);
        // 20 by 15 tiles give 320 by 240 px, so the far limit is the last pixel minus one screen.
        assertEquals(320 - 1 - GameCanvas.screenWidth, TileMap.cameraX);
        assertEquals(240 - 1 - GameCanvas.screenHeight, TileMap.cameraY);
        TileMap.moveCamera(-1000, -1000, 0, false);
        assertEquals(0, TileMap.cameraX);
        assertEquals(0, TileMap.cameraY);
        TileMap.moveCamera(100 + GameCanvas.screenWidth * 2 / 3, 0, 0, true);
        // The target sits 100 px beyond two thirds of the screen width, and one smooth call covers
        // 25 of those 100.
        assertEquals("a smooth move goes a quarter of the way", 25, TileMap.cameraX);
        map(20, 5);
        TileMap.moveCamera(0, 1000, 0, false);
        // A 5-row map is 80 px tall, so centring puts its middle, 40, at the screen's middle.
        assertEquals("a low map is centred", 40 - GameCanvas.screenHeight / 2, TileMap.cameraY);
    }

    @Test
    public void spriteFramesAdvanceAndStopOrWrap() {
        Graphics g = Image.createImage(40, 40).getGraphics();
        Sprite once = new Sprite(8005);
        once.playOnce = true;
        Sprite loop = new Sprite(8005);
        for (int i = 0; i < 4; i++) {
            Sprite.draw(g, once, 0, 0);
            Sprite.draw(g, loop, 0, 0);
        }
        assertEquals("a frame lasts its duration", 1, once.frameIndex);
        for (int i = 0; i < 8; i++) {
            Sprite.draw(g, once, 0, 0);
            Sprite.draw(g, loop, 0, 0);
        }
        // After 12 draws the once-only sprite holds its last frame and stops, while the looping
        // one has wrapped back to frame 0.
        assertEquals("a looped animation stops on its last frame", 2, once.frameIndex);
        assertFalse(once.running);
        assertEquals("otherwise it wraps", 0, loop.frameIndex);
        assertTrue(loop.running);
        Sprite.rewind(once);
        assertEquals(0, once.frameIndex);
        assertTrue(once.running);

        assertArrayEquals(new int[] {20, 4, 56, 8}, Sprite.getBounds(2, 8).clone());
        assertEquals(56, Sprite.width(2, 8));
        assertArrayEquals(new int[] {-6, -6, 12, 12}, Sprite.getBounds(3, 0).clone());
        int[] all = Sprite.getAllBounds(2).clone();
        assertEquals(0, all[0]);
        assertEquals(170, all[2]);
        assertEquals(16, all[3]);
    }

    @Test
    public void resultRowsCountUp() {
        // Three rows: two with total -2 and values 3 and 250, and one with total 4 and value 1.
        GameEngine.summaryCount = 3;
        GameEngine.summaryTotals[0] = -2;
        GameEngine.summaryValues[0] = 3;
        GameEngine.summaryTotals[1] = -2;
        GameEngine.summaryValues[1] = 250;
        GameEngine.summaryTotals[2] = 4;
        GameEngine.summaryValues[2] = 1;
        GameEngine.selectedRow = 0;
        GameEngine.shownValue = 0;
        GameEngine.rowsFinished = false;
        Class<?>[] none = {};
        // Row 0 counts 1, 2, 3 by ones. The next call moves to row 1 at 0, which then counts 25
        // and 50.
        int[] expected = {1, 2, 3, 0, 25, 50};
        for (int i = 0; i < expected.length; i++) {
            Phone.call(GameEngine.class, "updateSummaryRows", none);
            assertEquals("step " + i, expected[i], GameEngine.shownValue);
        }
        assertEquals(1, GameEngine.selectedRow);
        for (int i = 0; i < 8; i++) {
            Phone.call(GameEngine.class, "updateSummaryRows", none);
        }
        assertEquals("larger values step by a tenth", 250, GameEngine.shownValue);
        Phone.call(GameEngine.class, "updateSummaryRows", none);
        assertEquals(2, GameEngine.selectedRow);
        assertFalse(GameEngine.rowsFinished);
        Phone.call(GameEngine.class, "updateSummaryRows", none);
        assertTrue("the last row ends the count", GameEngine.rowsFinished);
    }
}
