/*
 * Starts a new game with sound off and plays level 0. It pages through the opening dialog and the
 * two help pages, then pushes the player against the top and left walls. It walks the player into
 * the enemy on its row and shoots it. Contact must cost health and block the player. The shot must
 * spend ammo and remove the enemy without changing health.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Play a level: dialogs, moving, walls, enemy contact, shooting. */
public class PlayTest {

    @Test
    public void dialogsThenMoveShootAndGetHurt() {
        Phone.toMenu(Phone.BACK);
        Phone.newGame();
        Phone.press(Phone.OK);

        Phone.expect(29);
        assertTrue(TextBox.lines[0].startsWith("Welcome"));
        // Sprites run only once the dialogs are closed; the check is repeated after DOWN leaves
        // the last help page.
        assertFalse("the level stands still under a dialog", Sprite.enabled);
        Phone.press(Phone.FIRE);
        Phone.expect(30);
        assertEquals(2, GameEngine.helpPages.length);
        assertTrue(TextBox.lines[0].startsWith("Arrows"));
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameEngine.helpPageIndex);
        assertTrue(TextBox.lines[0].startsWith("Fire"));
        Phone.press(Phone.DOWN);
        Phone.expect(6);
        assertTrue(Sprite.enabled);

        CollisionTile player = LevelEngine.findObject(0);
        assertSame(player, LevelEngine.hudObject);
        // A full second of holding is enough to reach the wall, so the coordinate must stop at 16
        // rather than keep moving.
        Phone.hold(Phone.UP, 1000);
        assertEquals("the top wall stops the player", 16, player.y);
        Phone.hold(Phone.LEFT, 1000);
        assertEquals("the left wall stops the player", 16, player.x);
        Phone.hold(Phone.DOWN, 240);
        assertTrue(player.y > 16);
        Phone.hold(Phone.RIGHT, 160);
        assertTrue(player.x > 16);

        // Back on the enemy's row, walk into it.
        while (player.y != 40) {
            // Short 40 ms taps move toward y 40, and the loop ends only on an exact match.
            Phone.hold(player.y < 40 ? Phone.DOWN : Phone.UP, 40);
        }
        Phone.display().keyPressed(Phone.RIGHT);
        // Holds RIGHT until stats[0] falls to 90 or below, or after 200 polls of 50 ms, whichever
        // comes first.
        for (int i = 0; i < 200 && LevelEngine.hudObject.stats[0] > 90; i++) {
            Phone.pause(50);
        }
        Phone.display().keyReleased(Phone.RIGHT);
        int health = LevelEngine.hudObject.stats[0];
        assertTrue("contact costs health: " + health, health < 100);
        CollisionTile enemy = LevelEngine.findObject(20);
        // Allows up to 2 px of overlap between the player's right edge and the enemy's left edge.
        assertTrue("the enemy stops the player", player.getRight() <= enemy.getLeft() + 2);

        // Steps back from the enemy before firing.
        Phone.hold(Phone.LEFT, 400);
        int ammo = player.getAttr(54);
        Phone.hold(Phone.FIRE, 2000);
        assertTrue(player.getAttr(54) < ammo);
        assertNull("the shot removed the enemy", LevelEngine.findObject(20));
        assertEquals(1, LevelEngine.statusObject.getAttr(0));
        assertEquals(100, LevelEngine.statusObject.getAttr(1));
        assertEquals(health, LevelEngine.hudObject.stats[0]);
        assertEquals(6, GameEngine.screenState);
    }
}
