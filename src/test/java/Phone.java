import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the real MIDlet in MicroEmulator's headless host, in this JVM and with this
 * class loader, so the tests read the game's state directly. Keys go through the canvas.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public static void start() {
        Headless.main(new String[] {"--appclassloader", "system", "Main"});
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key through the canvas, then waits a few frames. */
    public static void press(int key) {
        display().keyPressed(key);
        pause(120);
        display().keyReleased(key);
        pause(120);
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** Waits up to ten seconds for the screen state. */
    public static boolean waitFor(int state) {
        for (int i = 0; i < 200 && GameEngine.screenState != state; i++) {
            pause(50);
        }
        return GameEngine.screenState == state;
    }
}
