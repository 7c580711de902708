/*
 * Full-screen MIDP canvas that forwards painting to Main.game and turns key presses, key releases
 * and its two soft commands into KeyState.handleKey calls. It also pauses GameEngine when hidden
 * and opens URLs through the MIDlet's platformRequest.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements CommandListener {
    public static int screenWidth;
    public static int screenHeight;
    private static Command okCommand = new Command(" ", Command.OK, 1);
    private static Command altCommand = new Command(" ", Command.SCREEN, 2);
    static boolean platformRequestAvailable;

    public GameCanvas() {
        setFullScreenMode(true);
        // 500 is a marker: paint compares against it to tell that the real screen size has not
        // been read yet.
        screenWidth = 500;
        screenHeight = 500;
    }

    public final void refresh() {
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics graphics) {
        // This runs on the first paint only: it clears to white and replaces the marker with the
        // real size. Code that reads screenWidth before the first paint sees 500.
        if (screenWidth == 500) {
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            screenWidth = getWidth();
            screenHeight = getHeight();
        }
        if (Main.game != null) {
            Main.game.paint(graphics);
        }
    }

    public final void addCommands() {
        addCommand(okCommand);
        addCommand(altCommand);
        setCommandListener(this);
    }

    protected final void keyPressed(int keyCode) {
        KeyState.handleKey(keyCode, true, this);
    }

    protected final void keyReleased(int keyCode) {
        KeyState.handleKey(keyCode, false, this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            // Commands only report a press with the soft key code; no matching release is sent.
            KeyState.handleKey(KeyState.leftSoftCode, true, this);
            return;
        }
        if (command == altCommand) {
            KeyState.handleKey(KeyState.rightSoftCode, true, this);
        }
    }

    protected final void hideNotify() {
        GameEngine.pause();
    }

    /**
     * Returns false when platformRequestAvailable is unset or when the request throws. Otherwise
     * it returns the platformRequest result, which MIDP sets when the suite must exit before the
     * request is handled.
     */
    public static boolean launchUrl(String url) {
        boolean launched = false;
        if (!platformRequestAvailable) {
            return false;
        }
        try {
            launched = ((MIDlet) Main.midlet).platformRequest(url);
        } catch (Exception e) {}
        return launched;
    }
}
