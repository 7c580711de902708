import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void logoThenSoundQuestionThenMenu() {
        Phone.start();
        assertTrue(Phone.waitFor(11));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.waitFor(3));
        assertTrue(Menu.soundOn);
    }
}
