import static org.junit.Assert.*;

import org.junit.Test;

/** Started from the built jar, the checks let a level play on. */
public class ChecksFromJarIT {

    @Test
    public void levelPlaysOn() {
        Phone.start(new String[] {"target/game.jar"});
        Remote.toPlay();
        // Three seconds of RIGHT give the checks time to act. State 6 afterwards means play went
        // on.
        Phone.hold(Phone.RIGHT, 3000);
        assertEquals(6, Remote.state());
        assertTrue((Boolean) Remote.get("Main", "running"));
        assertEquals(System.getProperty("game.version"), Remote.get("Main", "version"));
    }
}
