import org.microemu.MIDletBridge;

/**
 * Test helper for a MIDlet that MicroEmulator loads with its own class loader, as from the built
 * jar: the game's state is read by reflection through that loader.
 */
public final class Remote {

    public static Object get(String owner, String name) {
        try {
            // Classes must come from the MIDlet's own loader: the same name loaded by the test's
            // loader is another class with its own statics.
            ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            // getField finds public fields only, unlike Phone.get.
            return loader.loadClass(owner).getField(name).get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static int state() {
        return (Integer) get("GameEngine", "screenState");
    }

    public static void expect(int state) {
        // Waits up to 300 × 50 ms = 15 s.
        for (int i = 0; i < 300 && state() != state; i++) {
            Phone.pause(50);
        }
        if (state() != state) {
            throw new AssertionError("screen " + state() + " instead of " + state);
        }
    }

    /** From the sound question to play of level 0, past its dialogs. */
    public static void toPlay() {
        expect(11);
        // Back answers the sound question with the sound off; keys still go through Phone, as the
        // display is the host's.
        Phone.press(Phone.BACK);
        expect(3);
        Phone.press(Phone.OK);
        expect(20);
        Phone.press(Phone.OK);
        expect(14);
        Phone.press(Phone.OK);
        expect(8);
        Phone.press(Phone.OK);
        expect(29);
        // The left soft key closes the level's dialog and then its tutorial.
        Phone.press(Phone.LEFT_SOFT);
        expect(30);
        Phone.press(Phone.LEFT_SOFT);
        expect(6);
    }
}
