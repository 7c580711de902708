import org.junit.Test;
public class ProbeTest {
    @Test
    public void probe() throws Exception {
        Phone.start();
        Phone.waitFor(11);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(3);
        Phone.press(Phone.LEFT_SOFT);
        System.out.println("STATE " + GameEngine.screenState);
        Phone.press(Phone.LEFT_SOFT);
        System.out.println("STATE " + GameEngine.screenState);
        Phone.press(Phone.LEFT_SOFT);
        System.out.println("STATE " + GameEngine.screenState + " " + GameEngine.playerName);
        Phone.waitFor(8);
        System.out.println("STATE " + GameEngine.screenState + " err " + GameEngine.errorText);
        Phone.press(Phone.LEFT_SOFT);
        Phone.pause(500);
        System.out.println("STATE " + GameEngine.screenState + " err " + GameEngine.errorText);
        CollisionTile p = LevelEngine.findObject(0);
        System.out.println("P " + p.x + "," + p.y + " st " + GameEngine.screenState);
        Phone.press(Phone.FIRE);
        Phone.pause(500);
        System.out.println("P " + p.x + "," + p.y + " st " + GameEngine.screenState);
        Phone.press(Phone.FIRE);
        Phone.pause(500);
        System.out.println("P " + p.x + "," + p.y + " st " + GameEngine.screenState);
        for (int i = 0; i < 5; i++) { Phone.press(Phone.FIRE); Phone.pause(300); System.out.println("st " + GameEngine.screenState); }
        Phone.display().keyPressed(Phone.UP); Phone.pause(1500); Phone.display().keyReleased(Phone.UP);
        System.out.println("P " + p.x + "," + p.y + " st " + GameEngine.screenState + " hp " + p.getAttr(0));
        Phone.display().keyPressed(Phone.RIGHT); Phone.pause(3000); Phone.display().keyReleased(Phone.RIGHT);
        System.out.println("P " + p.x + "," + p.y + " st " + GameEngine.screenState + " hp " + p.getAttr(0));
        Phone.display().keyPressed(Phone.FIRE); Phone.pause(3000); Phone.display().keyReleased(Phone.FIRE);
        System.out.println("P " + p.x + "," + p.y + " st " + GameEngine.screenState + " hp " + p.getAttr(0) + " ammo " + p.getAttr(54) + " kills " + LevelEngine.statusObject.getAttr(0));
        Phone.display().keyPressed(Phone.LEFT); Phone.pause(1000); Phone.display().keyReleased(Phone.LEFT);
        Phone.display().keyPressed(Phone.DOWN); Phone.pause(5000); Phone.display().keyReleased(Phone.DOWN);
        System.out.println("P " + p.x + "," + p.y + " st " + GameEngine.screenState + " idx " + GameEngine.levelIndex + " passed " + GameEngine.levelsPassed);
        Phone.pause(2000);
        p = LevelEngine.findObject(0);
        System.out.println("P " + p.x + "," + p.y + " st " + GameEngine.screenState + " idx " + GameEngine.levelIndex + " err " + GameEngine.errorText+ " kills " + LevelEngine.statusObject.getAttr(0) + " tot " + LevelEngine.statusObject.getAttr(9));
    }
}
