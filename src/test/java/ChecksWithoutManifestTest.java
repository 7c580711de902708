import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Started from the MIDlet class alone, with no manifest to read, the distributor checks
 * stop play within the first second of it and the next key quits.
 */
public class ChecksWithoutManifestTest {

    @Test
    public void checksScreenStopsPlayAndTheNextKeyQuits() {
        // The strict class loader and the bare class path leave no manifest to read.
        Phone.start(new String[] {"--appclassloader", "strict", "--appclasspath", "target/classes", "Main"});
        Remote.toPlay();
        Remote.expect(13);
        assertEquals((byte) -1, Remote.get("GameEngine", "levelResult"));
        Phone.press(Phone.OK);
        // Waits up to 100 × 50 ms = 5 s for the game thread to end.
        for (int i = 0; i < 100 && Remote.get("Main", "thread") != null; i++) {
            Phone.pause(50);
        }
        assertEquals(false, Remote.get("Main", "running"));
    }
}
