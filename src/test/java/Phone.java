import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the real MIDlet in MicroEmulator's headless host, in the test's JVM and class
 * loader, so tests read the game's state directly. Keys go through the canvas as the host sends
 * them. Each test class runs in a JVM of its own (see the surefire settings).
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;
    /** With OKLEFT 1 the left soft key confirms and the right one goes back. */
    public static final int OK = LEFT_SOFT, BACK = RIGHT_SOFT;

    /** Starts the MIDlet from its class, with record stores kept in memory. */
    public static void start() {
        // With the system class loader, the game's statics are the very fields this class reads;
        // Remote covers the other case.
        start(new String[] {"--appclassloader", "system", "Main"});
    }

    public static void start(String[] args) {
        Headless.main(args);
    }

    /** Starts the game and answers the sound question with the given key: state 3, the menu. */
    public static void toMenu(int soundKey) {
        start();
        expect(11);
        press(soundKey);
        expect(3);
    }

    /** From the main menu: NEW_GAME, NORMAL, the default name; ends on READY of level 0. */
    public static void newGame() {
        select(1);
        expect(20);
        press(OK);
        expect(14);
        press(OK);
        expect(8);
    }

    /** A new game from the menu, up to play of level 0 past its dialogs. */
    public static void playNewGame() {
        newGame();
        press(OK);
        closeDialogs();
    }

    /** Waits for the game's loop to end after it was told to quit. */
    public static boolean quit() {
        // Gives the loop up to 100 × 50 ms = 5 s to end; false if Main.thread is still set.
        for (int i = 0; i < 100 && Main.thread != null; i++) {
            pause(50);
        }
        return Main.thread == null;
    }

    /** Level 0 opens a dialog and a tutorial at its start; Back closes each. */
    public static void closeDialogs() {
        expect(29);
        press(LEFT_SOFT);
        expect(30);
        press(LEFT_SOFT);
        expect(6);
    }

    /** Walks down from the start onto the exit; returns the screen that follows play. */
    public static int walkToExit() {
        // The key is held down the whole time, and the wait ends on leaving play or on
        // levelsPassed changing, at most 300 × 50 ms = 15 s.
        int passed = GameEngine.levelsPassed;
        display().keyPressed(DOWN);
        for (int i = 0; i < 300 && GameEngine.screenState == 6 && GameEngine.levelsPassed == passed; i++) {
            pause(50);
        }
        display().keyReleased(DOWN);
        // Lets the screen after play settle before it is read.
        pause(100);
        return GameEngine.screenState;
    }

    /** Walks right into the patrolling enemy until the level is lost. */
    public static void walkIntoEnemy() {
        display().keyPressed(RIGHT);
        // At most 600 × 50 ms = 30 s; expect then fails if play has not ended.
        for (int i = 0; i < 600 && GameEngine.screenState == 6; i++) {
            pause(50);
        }
        display().keyReleased(RIGHT);
        expect(10);
    }

    /** Moves the main menu cursor to the row with this id and opens it. */
    public static void select(int id) {
        // Twelve steps at most; if the id never comes, OK still opens the row under the cursor and
        // the next expect fails.
        for (int i = 0; i < 12 && Menu2.getItemId(Menu2.cursor) != id; i++) {
            press(DOWN);
        }
        press(OK);
    }

    /** The current MIDlet's display, or null while the host swaps MIDlets after the game quits. */
    public static DisplayAccess display() {
        MIDletAccess midlet = MIDletBridge.getMIDletAccess();
        return midlet == null ? null : midlet.getDisplayAccess();
    }

    /** Presses and releases a key through the canvas, a few frames each. */
    public static void press(int key) {
        // The gap after release lets the game see the key up before the next press, so two presses
        // never merge into one hold.
        hold(key, 120);
        pause(120);
    }

    /** A key that quits the game is not released: its display went with the game. */
    public static void hold(int key, long ms) {
        // A MIDlet must be running: display() is null while the host swaps MIDlets, and this line
        // would then throw.
        DisplayAccess pressed = display();
        pressed.keyPressed(key);
        pause(ms);
        if (display() == pressed) {
            pressed.keyReleased(key);
        }
    }

    public static void pause(long ms) {
        try {
            // An interrupt ends the wait early and is swallowed.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** Waits up to fifteen seconds for the screen state and fails if it does not come. */
    public static void expect(int state) {
        for (int i = 0; i < 300 && GameEngine.screenState != state; i++) {
            pause(50);
        }
        // errorText goes into the message to show why the screen did not come.
        if (GameEngine.screenState != state) {
            throw new AssertionError("screen " + GameEngine.screenState + " instead of " + state
                    + " (" + GameEngine.errorText + ")");
        }
    }

    /**
     * Reads a static field, private ones too; any failure becomes an AssertionError, so the test
     * fails rather than errors.
     */
    public static Object get(Class<?> owner, String name) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void set(Class<?> owner, String name, Object value) {
        try {
            Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The types must match the declared parameters exactly; only static methods work, as the
     * target is null.
     */
    public static Object call(Class<?> owner, String name, Class<?>[] types, Object... args) {
        try {
            Method m = owner.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(null, args);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static int keysPerRow() {
        // The field must hold an int; anything else fails the cast.
        return (Integer) get(GameEngine.class, "keysPerRow");
    }

    public static Menu sound() {
        return (Menu) get(GameEngine.class, "soundPlayer");
    }
}
