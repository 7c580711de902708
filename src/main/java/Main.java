/*
 * Runs the game as a MIDlet: startApp builds the canvas, the GameEngine and one thread on first
 * start only, then shows the canvas on every start. That thread calls game.init once, then loops
 * update, yield and canvas.refresh at a paced rate until destroyApp clears running, and then shuts
 * the engine down and tells the platform it is destroyed. Any Exception or Error from a frame
 * switches the engine to its error screen with the message, and the loop keeps going. It also
 * offers standard Base64 encoding of strings.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet implements Runnable {

    private boolean started;
    public static Main midlet;
    public static boolean running;
    public static GameEngine game;
    public static Thread thread;
    public static GameCanvas canvas;
    private static long lastFrameTime;
    public static String version;
    private static char[] b64;

    static {
        b64 = new char[64];
        int i = 0;

        for (char c = 'A'; c <= 'Z'; c++)
            b64[i++] = c;

        for (char c = 'a'; c <= 'z'; c++)
            b64[i++] = c;

        for (char c = '0'; c <= '9'; c++)
            b64[i++] = c;

        b64[i++] = '+';
        b64[i] = '/';
    }

    public Main() {
        started = true;
        midlet = this;
    }

    public static final InputStream getResource(String name) {
        return midlet.getClass().getResourceAsStream(name);
    }

    /* Entry point */
    protected final void startApp() {
        // started is true only until the first call, so resuming after pauseApp only shows the
        // canvas again without starting a second thread.
        if (started) {
            started = false;

            if ((version = getAppProperty("MIDlet-Version")) == null)
                version = "1.0";

            canvas = new GameCanvas();

            game = new GameEngine();

            thread = new Thread(this);

            running = true;

            thread.start();
        }

        Display.getDisplay(this).setCurrent(canvas);
    }

    protected final void pauseApp() {
        GameEngine.pause();
    }

    /**
     * Only clears the flag; the loop finishes its current frame, and run does the cleanup and
     * notifyDestroyed.
     */
    protected final void destroyApp(boolean unconditional) {
        running = false;
    }

    /* Main thread. Both game logic and rendering happen here. */
    public final void run() {
        try {
            game.init();
        } catch (Exception e) {
            e.printStackTrace();
        }

        lastFrameTime = System.currentTimeMillis();

        while (running) {
            try {
                try {
                    game.update();

                    Thread.yield();

                    canvas.refresh();
                } catch (Exception e) {
                    GameEngine.screenState = 28; // error screen
                    GameEngine.errorText = e.toString();
                }
            } catch (Error e) {
                GameEngine.screenState = 28; // error screen
                GameEngine.errorText = e.toString();
            }

            // wait out the rest of the 40 ms frame
            long delay;
            
            // A frame that took 15 ms sleeps 25 ms; one that took 40 ms or more does not sleep.
            if((delay = 40L - (System.currentTimeMillis() - lastFrameTime)) > 0) {
	            try {
	            	Thread.sleep(delay);
				} catch (InterruptedException e) {}
            }
            
            // Taken after the sleep, so the next frame's budget counts from here.
            lastFrameTime = System.currentTimeMillis();
        }

        Display.getDisplay(this).setCurrent(null);
        if (game != null)
            GameEngine.shutdown();
        System.gc();
        thread = null;
        System.gc();
        notifyDestroyed();
    }

    public static String encodeString(String s) {
        byte[] buf = s.getBytes();
        return new String(encodeBase64(buf, buf.length));
    }

    private static char[] encodeBase64(byte[] in, int len) {
        // chars counts the characters that carry data; the rest of each 4-character group is '='.
        // One input byte gives chars = 2 and groups = 1, so the output is two letters and "==";
        // two bytes give chars = 3 and one '='.
        int chars = (len * 4 + 2) / 3;
        int groups = (len + 2) / 3;
        char[] out = new char[groups * 4];
        int inPos = 0;
        int outPos = 0;

        for (; inPos < len; ) {
            int b0 = in[inPos++] & 255;
            int b1 = inPos < len ? (in[inPos++] & 255) : 0;
            int b2 = inPos < len ? (in[inPos++] & 255) : 0;
            int c0 = b0 >>> 2;
            int c1 = (b0 & 3) << 4 | b1 >>> 4;
            int c2 = (b1 & 15) << 2 | b2 >>> 6;
            int c3 = b2 & 63;
            out[outPos++] = b64[c0];
            out[outPos++] = b64[c1];
            out[outPos] = outPos < chars ? b64[c2] : '=';
            outPos++;
            out[outPos] = outPos < chars ? b64[c3] : '=';
            outPos++;
        }
        return out;
    }
}
