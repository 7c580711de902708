import javax.microedition.lcdui.Canvas;

/**
 * KeyState captures key events in static variables so that the current key states can be queried
 * directly, for example from inside game loops.
 */
public final class KeyState {
  // Soft key codes
  public static int leftSoftCode = -6;

  /**
   * These alternate codes are also treated as soft keys. The negative codes above are accepted as
   * well.
   */
  public static int leftAltSoftCode = 21;

  public static int rightSoftCode = -7;

  public static int rightAltSoftCode = 22;

  private static int fireCode = 23;

  // Directional game action key states
  public static boolean leftPressed = false;

  public static boolean rightPressed = false;

  public static boolean upPressed = false;

  public static boolean firePressed = false;

  public static boolean downPressed = false;

  // Support for other mappings
  public static boolean key3Pressed = false;

  public static boolean key1Pressed = false;

  public static boolean key9Pressed = false;

  public static boolean key7Pressed = false;

  // Left and right soft buttons
  public static boolean leftSoftPressed = false;

  public static boolean rightSoftPressed = false;

  // The last key code received
  public static int lastKeyCode = 0;

  // Parts of the cheat sequence and the current position in it
  private static int[] cheatSequence = {'4', '1', '3'};

  private static int cheatIndex = 0;

  // Cheat state
  public static boolean cheatToggled = false;

  /**
   * Records a key event: advances the cheat sequence and sets the pressed flag of the key or game
   * action that the key maps to.
   * 
   * @param keyCode the key code that changed.
   * @param pressed whether the key is pressed or not.
   * @param canvas the {@link Canvas} that initiated the event for game actions.
   */
  public static final void handleKey(int keyCode, boolean pressed, Canvas canvas) {
    // Cheat processing. Check the key against the cheat sequence at the current position and
    // advance if it matches; once the whole sequence has been entered, reset to the beginning and
    // toggle the cheat state.
    if (pressed) {
      // Only presses advance the sequence, so releases between keys do not reset it. A wrong key
      // resets it to the start even when that key is itself the sequence's first key.
      if (cheatSequence[cheatIndex] == keyCode) {
        // Entering 4, 1, 3 flips the cheat, and entering the sequence again flips it back.
        if (++cheatIndex == cheatSequence.length) {
          cheatIndex = 0;
          cheatToggled = (cheatToggled == false);
        }
      } else {
        // Reset the cheat
        cheatIndex = 0;
      }
    }

    // Track whether any key is pressed based on event type
    if (pressed) {
      // This reflects only the most recent event, so releasing any key clears it even if another
      // key is still held.
      anyKeyPressed = true;
    } else {
      anyKeyPressed = false;
    }

    // Grab the last key
    lastKeyCode = keyCode;

    // Handle aliased left soft directly
    if ((keyCode == leftSoftCode) || (keyCode == leftAltSoftCode)) {
      leftSoftPressed = pressed;
      return;
    }

    // Handle aliased right soft directly
    if ((keyCode == rightSoftCode) || (keyCode == rightAltSoftCode)) {
      rightSoftPressed = pressed;
      return;
    }

    // Soft keys return earlier, so getGameAction is never called for them.
    int gameAction;

    // Check for UP action key or mapping
    if (((gameAction = canvas.getGameAction(keyCode)) == Canvas.UP) || (keyCode == '2')) {
      upPressed = pressed;
      return;
    }

    // Check for LEFT action key or mapping
    if ((gameAction == Canvas.LEFT) || (keyCode == '4')) {
      leftPressed = pressed;
      return;
    }

    // Check for RIGHT action key or mapping
    if ((gameAction == Canvas.RIGHT) || (keyCode == '6')) {
      rightPressed = pressed;
      return;
    }

    // Key 0 is ignored
    if (keyCode == '0') {
      return;
    }

    // Check for DOWN action key or mapping
    if ((gameAction == Canvas.DOWN) || (keyCode == '8')) {
      downPressed = pressed;
      return;
    }

    // Check for FIRE action key or mapping
    if ((gameAction == Canvas.FIRE) || (keyCode == '5') || (keyCode == fireCode)) {
      firePressed = pressed;
      return;
    }

    // Additional key mappings
    if (keyCode == '3') {
      key3Pressed = pressed;
      return;
    }
    if (keyCode == '1') {
      key1Pressed = pressed;
      return;
    }
    if (keyCode == '9') {
      key9Pressed = pressed;
      return;
    }
    if (keyCode == '7') {
      key7Pressed = pressed;
      return;
    }
  }

  /**
   * Fast key defaulter that resets all keys to a <i>not</i> pressed state.
   */
  public static final void resetKeys() {
    // lastKeyCode and the cheat state are deliberately left untouched.
    firePressed = downPressed = upPressed = rightPressed = leftPressed = anyKeyPressed = false;
    rightSoftPressed = leftSoftPressed = false;
    key7Pressed = key9Pressed = key1Pressed = key3Pressed = false;
  }

  /**
   * Public any-key press inquiry.
   */
  public static boolean anyKeyPressed;
}
