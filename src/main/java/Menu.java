import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The sound player. It holds one Player per sound file and plays one at a time. Every media call
 * is guarded, so a missing file or a host without audio only leaves the game silent.
 */
public final class Menu {
    /**
     * EXTENSIONS and MIME_TYPES are paired by index, so a format added to one must go to the other
     * at the same place.
     */
    private static final String[] EXTENSIONS = {".mid", ".wav", ".amr", ".mp3"};
    private static final String[] MIME_TYPES = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mpeg"};

    /**
     * Format index used when the translations name none: MIDI.
     */
    public static final int defaultType = 0;

    public static boolean soundOn;

    /**
     * One player per path; null where the file is missing or could not be loaded.
     */
    public Player[] players;

    private Player current;

    public Menu(String[] paths, int type, boolean unused) {
        // An unknown format index falls back to MIDI instead of indexing past the arrays.
        if (type < 0 || type >= EXTENSIONS.length) {
            type = defaultType;
        }
        players = new Player[paths.length];
        for (int i = 0; i < paths.length; i++) {
            try {
                players[i] = Manager.createPlayer(Main.getResource(paths[i] + EXTENSIONS[type]), MIME_TYPES[type]);
                players[i].realize();
            } catch (Throwable e) {
                players[i] = null;
            }
        }
    }

    /**
     * Plays sound i with the given loop count (-1 loops forever) while sound is on. The caller,
     * GameEngine.playSound, stops the sound before with stop().
     */
    public void play(int i, int loops) {
        // If sound is off, the index is out of range or the file is missing, the call returns
        // quietly, so callers need no checks.
        if (!soundOn || i < 0 || i >= players.length || players[i] == null) {
            return;
        }
        try {
            Player player = players[i];
            // Rewinding makes a replay start from the beginning instead of where the last play
            // stopped.
            player.setMediaTime(0);
            player.setLoopCount(loops);
            // Set before start, so stop() still reaches this player if start throws.
            current = player;
            player.start();
        } catch (Throwable e) {
        }
    }

    /**
     * Stops the sound that is playing, if any.
     */
    public void stop() {
        if (current != null) {
            try {
                current.stop();
            } catch (Throwable e) {
            }
            // Cleared even when stop throws, so a second stop() does nothing.
            current = null;
        }
    }

    /**
     * Stops first, then releases every player. The null slots make later play calls return at
     * once.
     */
    public void close() {
        stop();
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                try {
                    players[i].close();
                } catch (Throwable e) {
                }
                players[i] = null;
            }
        }
    }
}
