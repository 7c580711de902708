import javax.microedition.lcdui.Graphics;

/**
 * Static single-instance menu. showScreen builds the item list, update handles keys, and paint
 * draws the visible window firstVisible..lastVisible.
 */
public final class Menu2 {
	// Items array, to be filled
	public static String[] items;

	// Used to check if the item is enabled or not
	private static boolean[] enabled;

	// Id of the items
	private static int[] itemIds;

	// Menu top position
	private static int top;

	// Menu view height
	private static int viewHeight;

	// Menu column width that will be used to determine the max.
	// width of the items
	private static int columnWidth;

	// True once an enabled item was chosen.
	public static boolean selected;

	// Index of the highlighted item
	public static int cursor;

	// Item height, equals to current font height
	private static int itemHeight;

	// Item top position
	private static int itemY;

	// Gap between items
	private static int gap;

	// First visible item index
	private static int firstVisible;

	// Last visible item index
	private static int lastVisible;

	// Space taken by the scroll arrows
	private static int padding;

	// Check if arrows need to be shown
	private static boolean showArrows;

	// Second lines for menu items strings
	private static String[] secondLines;

	// the up down arrows may need to be adjusted if there is more than one line, so store scroll offset
	private static int scrollOffset;

	/**
	 * Written by setCursor but not read by the code shown.
	 */
	private static int lastCursor; // cursor at the previous update

	private static int left;
	private static boolean hasSecondLines;
	private static boolean alignToStartX;

	/**
	 * Sets up the menu
	 *
	 * @param aItems        The items array
	 * @param aFontSpacing  The item gap
	 * @param aLeft         The menu left
	 * @param aTop          The menu top
	 * @param aColumnWidth  The menu width
	 * @param aViewHeight   The menu height
	 * @param includeArrows Not used
	 */
	private static void setup(String[] aItems, int aFontSpacing, int aLeft, int aTop, int aColumnWidth, int  aViewHeight, boolean includeArrows) {

		items = aItems;
		gap = aFontSpacing;
		top = aTop;
		viewHeight = aViewHeight;
		showArrows = true;
		columnWidth = aColumnWidth;
		left = aLeft;
        alignToStartX = true;
		// Save the arrows padding, if its needed
		if (showArrows) {
			// Arrow padding is the height of sprite 2 frame 0, the up arrow.
			padding = Sprite.height(2, 0);
		} else {
			padding = 0;
		}

		// Initialize selected to false
		selected = false;

		lastCursor = 0;
		// Set cursor to the first index
		cursor = 0;

		// Prepare enabled arrays with true
		enabled = new boolean[items.length];
		itemIds = new int[items.length];
		for (int i = 0; i < items.length; i++) {
			enabled[i] = true;
			itemIds[i] = -1;
		}

		// Set firsVisible to 0
		firstVisible = 0;

		// Get items top and height
		itemHeight = BitmapFont.getFontHeight();
		itemY = top;

		// check if second lines are needed
		hasSecondLines = false;
		secondLines = new String[aItems.length];
		for (int i = 0; i < aItems.length; i++) {
			// A long item is split only at its last space, so the second line is a single word.
			// The caller's array is modified in place.
			int spaceIndex = aItems[i].lastIndexOf(' ');
			if (BitmapFont.getTextWidth(aItems[i]) > aColumnWidth && spaceIndex >= 0) {
				secondLines[i] = aItems[i].substring(spaceIndex + 1);
				aItems[i] = aItems[i].substring(0, spaceIndex);
				hasSecondLines = true;
			} else {
				secondLines[i] = "";
			}
		}

		if (!hasSecondLines) {
			secondLines = null;
		}
		// Compute the visible range; if not all items fit, make room
		// for the arrows and compute it again
		scrollOffset = 0;
		layout();
		// If not all items fit, the list moves down below the up arrow, and scrollOffset takes
		// room for both arrows. Layout is then run again with the smaller space.
		if (lastVisible < aItems.length - 1) {
			itemY += padding + 2;
			if (showArrows) {
				scrollOffset = (padding + 2) << 1;
			}
			layout();
		}
	}

	// This function handles the key input
	public static void update() {

		GameEngine.pollInput();
		// A fire press on a disabled item is consumed without selecting it.
		if (GameEngine.lastKey == 1 || KeyState.firePressed) {
			KeyState.firePressed = false;
			// Fire key pressed ->
			// If the option is enabled set selected option to true
			if (enabled[cursor]) {
				selected = true;
			}
			return;
		}

		// If up key pressed
		if (KeyState.upPressed) {
			KeyState.upPressed = false;
			// Search for the next enabled item, starting from the current
			// cursor until the cursor hits the other end of the list
			do {
				if (cursor - 1 < 0) {
					setCursor(items.length - 1);
				} else {
					setCursor(cursor - 1);
				}
			} while (!enabled[cursor]);
			return;
		}

		// If down key pressed
		if (KeyState.downPressed) {
			KeyState.downPressed = false;
			// Search for the next enabled item, starting from the current
			// cursor until the cursor hits the other end of the list
			do {
			if (cursor + 1 <= items.length - 1) {
				setCursor(cursor + 1);
			} else {
				setCursor(0);
			}
			} while (!enabled[cursor]);
		}
	}

	// This function is used to paint the menu
	public static void paint(Graphics g) {

		try {

			// Ready textY
			int textY = itemY;


			// If we need to show arrows, draw up arrow
			if (showArrows) {
				// If the first visible item is not the first item then draw the up arrow
				if (firstVisible > 0) {
					int arrowX = left;
					if (alignToStartX) {
						arrowX += (columnWidth >> 1);
					}
					Sprite.draw(g, arrowX, top, 2, 0); // up
				}
			}

			int textX,anchor;
			// Display visible items
			for (int i = firstVisible; i <= lastVisible; i++) {
				// Get item string
				String item = items[i];

				// Draw the current item
				int lineY = textY + (itemHeight >> 1);
				if (alignToStartX) {
					textX = left + (columnWidth >> 1);
					anchor = Graphics.RIGHT | Graphics.BASELINE;
				} else {
					textX = left;
					anchor = Graphics.HCENTER | Graphics.BASELINE;
				}


				if (i == cursor) {
					// blink the selected item
					if (GameEngine.frameTime % 2 == 0 && enabled[i]) {
						BitmapFont.shaking = true;
					}
				}

				if (!enabled[i]) {
					BitmapFont.setTintColor(0xffffff);
				}

				BitmapFont.drawText(g, item, textX, lineY, anchor);

				if (!enabled[i]) {
					BitmapFont.resetTint();
				}

				if (hasSecondLines && secondLines[i].length() > 0) {
					if (i == cursor) {
						if (enabled[i]) {
							BitmapFont.shaking = true;
						}
					}

					if (!enabled[i]) {
						BitmapFont.setTintColor(0xffffff);
					}

					// The second line is drawn one row plus a gap below the first, and it takes an
					// extra row in the layout too.
					BitmapFont.drawText(g, secondLines[i], textX, lineY + itemHeight + gap, anchor);

					if (!enabled[i]) {
						BitmapFont.resetTint();
					}
				}

				BitmapFont.shaking = false;
				// Update textY
				textY += itemHeight + gap;

				if (hasSecondLines && secondLines[i].length() > 0) {
					textY += itemHeight + gap;
				}

			}

			// If we need to show arrows, draw down arrow
			if (showArrows) {
				// if the last visible item is not the last item then draw the down arrow
				if (lastVisible < items.length - 1) {

					// Paint the down arrow

					int anchorX;
					if (alignToStartX) {
						anchorX= left+(columnWidth >> 1);
					} else {
						anchorX=left;
					}
					// The down arrow sits just under the last drawn row. The gap added after that
					// row is taken back, with 2 pixels of margin.
					Sprite.draw(g, anchorX, textY - gap + 2, 2, 1);
				}
			}

		} catch (Exception e) {
		}
	}

	// This function disables an item
	private static void disableItem(int index, boolean disable) {
		if (index < items.length) {
			enabled[index] = false;
		}
	}

	// This function returns the item id of the current
	// selected item.
	public static int getItemId(int index) {
		if (index < items.length) {
			return itemIds[index];
		}
		return -1;
	}

	// Builds the menu for the given screen
	public static void showScreen(int aScreen) {

		// This local shadows the static items field. The field is set only through setup.
		String[] items;

		switch (aScreen) {

			case 0:
				boolean useDongle = GameEngine.translations.getInt("BSMS",0) == 1;
				// The count of 7 covers RESUME, NEW_GAME, SCORES, OPTIONS, HELP, ABOUT and EXIT.
				// More games and the SMS option each add one, so finalOptionPos ends at the last
				// slot.
				int itemCount =7;
				if (GameCanvas.platformRequestAvailable) {
					itemCount++;
				}
				if (useDongle) {
					itemCount++;
				}
				items = new String[itemCount];

				int[]itemList = new int[items.length];
				int finalOptionPos=0;

				items[finalOptionPos] = GameEngine.translations.getString("RESUME");
				itemList[finalOptionPos] = 0;
				finalOptionPos++;

				items[finalOptionPos] = GameEngine.translations.getString("NEW_GAME");
				itemList[finalOptionPos] = 1;
				finalOptionPos++;

				if (GameCanvas.platformRequestAvailable) {
					items[finalOptionPos] = GameEngine.translations.getString("MORE_GAMES");
					itemList[finalOptionPos] = 2;
					finalOptionPos++;
				}

				items[finalOptionPos] = GameEngine.translations.getString("SCORES");
				itemList[finalOptionPos] = 3;
				finalOptionPos++;

				items[finalOptionPos] = GameEngine.translations.getString("OPTIONS");
				itemList[finalOptionPos] = 4;
				finalOptionPos++;

				if (useDongle) {
					items[finalOptionPos] = GameEngine.translations.getString("SMSBONUS");
					itemList[finalOptionPos] = 5;
					finalOptionPos++;
				}

				items[finalOptionPos] = GameEngine.translations.getString("HELP");
				itemList[finalOptionPos] = 6;
				finalOptionPos++;

				items[finalOptionPos] = GameEngine.translations.getString("ABOUT");
				itemList[finalOptionPos] = 7;
				finalOptionPos++;

				items[finalOptionPos] = GameEngine.translations.getString("EXIT");
				itemList[finalOptionPos] = 8;



				setup(items, Config.menuGap, GameCanvas.screenWidth >> 1, Config.menuTop, Config.menuWidth, Config.menuHeight, true);
				// Ids map display positions to fixed actions (0 resume through 8 exit), because
				// optional rows shift positions. Other screens keep ids of -1 and are told apart
				// by position.
				if (itemIds.length ==itemList.length) {
					itemIds = itemList;
				}
				if (GameEngine.levelIndex<0) {
					// disabled resume
					Menu2.disableItem(0, false);
					Menu2.setCursor(1); // move down to new game option
				}

				if (useDongle ) {
					if (!GameEngine.useSmallSprites) {
						// The SMS row is the fourth from the end, before HELP, ABOUT and EXIT.
						Menu2.disableItem(finalOptionPos - 3, false);
					}
				}


				break;

			case 2:
				items = new String[]{GameEngine.globalScores
					? GameEngine.translations.getString("LOCAL_SCORES")
					: GameEngine.translations.getString(
						"GLOBAL_SCORES"),
					GameEngine.translations.getString("UPLOAD"),
					GameEngine.translations.getString(
						"BACK")};

				Menu2.setup(items, Config.menuGap,
					GameCanvas.screenWidth >> 1, Config.boxY, GameCanvas.screenWidth / 2,Config.boxHeight, true);
				if (!GameEngine.uploadOk) {
					disableItem(0, false);
					setCursor(1);
				}
				// Set after setup, since setup always resets alignment to true.
				alignToStartX = false;
				break;

			case 3:

				items = new String[]{GameEngine.translations.getString("NORMAL"), GameEngine.translations.getString("HARD"),
					GameEngine.translations.getString("IMPOSSIBLE")};

				Menu2.setup(items, Config.menuGap,
					GameCanvas.screenWidth >> 1, Config.menuTop, Config.menuWidth, Config.menuHeight, true);
				break;

			case 4:
				items = new String[]{GameEngine.translations.getString(Menu.soundOn ? "SOUND_ON" : "SOUND_OFF"),
					GameEngine.translations.getString("BACK")};

				// 0 Sound
				// 1 Back
				Menu2.setup(items, Config.menuGap,
					GameCanvas.screenWidth >> 1, Config.menuTop, Config.menuWidth, Config.menuHeight, true);
				break;

			case 5:
				items = new String[]{GameEngine.translations.getString(Menu.soundOn ? "SOUND_ON" : "SOUND_OFF"),
					GameEngine.translations.getString("ABORTLEVEL"),
					GameEngine.translations.getString("BACK")};

				// 0 Sound
				// 1 Abort Level
				// 2 Back
				Menu2.setup(items, Config.menuGap,
					GameCanvas.screenWidth >> 1, Config.menuTop, Config.menuWidth, Config.menuHeight, true);
				alignToStartX = false;
				break;
		}
	}

	// This function is used to set the cursor to a specific index
	public static void setCursor(int newCursor) {
		if (newCursor >= firstVisible && newCursor <= lastVisible) {
			cursor = newCursor;
		} else if (newCursor < cursor) {
			cursor = newCursor;
			firstVisible = newCursor;
			layout();
		} else {
			cursor = newCursor;
			lastVisible = newCursor;

			// Walk back from lastVisible and check how many items
			// still fit above it.
			int textHeight = itemHeight + gap;

			if (hasSecondLines && secondLines[lastVisible].length() > 0) {
				textHeight += itemHeight + gap;
			}

			// The trailing gap is not counted against the view height. If even the cursor row does
			// not fit, the else branch leaves lastVisible below firstVisible, which is an empty
			// window.
			if (textHeight - gap < viewHeight - scrollOffset) {
				firstVisible = lastVisible;
				for (int i = lastVisible - 1; i >= 0; i--) {
					// Add the next item height
					textHeight += itemHeight + gap;

					if (hasSecondLines && secondLines[i].length() > 0) {
						textHeight += itemHeight + gap;
					}

					// Test again
					if (textHeight - gap > viewHeight - scrollOffset) {
						break;
					}
					firstVisible--;
				}

			} else {
				firstVisible = lastVisible;
				lastVisible--;
			}

		}

		if (cursor != lastCursor) {
			lastCursor = cursor;
		}
	}

	/**
	 * Fills forward from firstVisible until the next row would overflow viewHeight less
	 * scrollOffset. The result is at least firstVisible - 1, meaning nothing visible.
	 */
	private static void layout() {
		int textHeight = itemHeight + gap;

		if (hasSecondLines && secondLines[firstVisible].length() > 0) {
			textHeight += itemHeight + gap;
		}

		if (textHeight - gap < viewHeight - scrollOffset) {
			lastVisible = firstVisible;
			for (int i = firstVisible + 1; i < items.length; i++) {
				// Add the next item height
				textHeight += itemHeight + gap;

				if (hasSecondLines && secondLines[i].length() > 0) {
					textHeight += itemHeight + gap;
				}

				// Test again
				if (textHeight - gap > viewHeight - scrollOffset) {
					break;
				}
				lastVisible++;
			}

		} else {
			lastVisible = firstVisible - 1;
		}
	}

}
