/*
 * Routes the emulator's host calls through a recording proxy, then checks the URLs handed to
 * platformRequest. The first comes from MORE_GAMES on menu item 2, the second from the update link
 * sent when the game quits from state 13. The list keeps the order of the requests, so urls.get(0)
 * and urls.get(1) rely on that sequence.
 */
import static org.junit.Assert.*;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** MORE_GAMES and About's extra soft key ask the host to open their URLs. */
public class LinksTest {

    @Test
    public void moreGamesAndTheUpdateLink() {
        Phone.toMenu(Phone.BACK);
        final List<String> urls = new ArrayList<String>();
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        // The proxy forwards every call unchanged to the saved host and only records the argument
        // of platformRequest, so the host's answer still decides whether the game exits.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("platformRequest")) {
                            urls.add((String) args[0]);
                        }
                        return method.invoke(host, args);
                    }
                }));

        Phone.select(2);
        Phone.pause(300);
        assertEquals("http://localhost:8077/more", urls.get(0));
        assertEquals("the host said no, so the game stays", 3, GameEngine.screenState);
        assertTrue(Main.running);

        Phone.select(7);
        Phone.expect(13);
        Phone.press(Phone.BACK);
        assertTrue("the game quit", Phone.quit());
        String update = urls.get(1);
        String prefix = "http://update.publisher.example/jad/";
        assertTrue(update, update.startsWith(prefix));
        // The text after the prefix is Base64. Decoded, it has to be the query, with digits for
        // port and ts and the game's version.
        String query = new String(Base64.getDecoder().decode(update.substring(prefix.length())));
        assertTrue(query, query.matches("id=1&lng=en&p=LOCAL&port=\\d+&ts=\\d+&v=" + Main.version));
    }
}
