import javax.microedition.lcdui.Graphics;

/**
 * Static word-wrapper and scrolling viewer for one text at a time, stored in lines, which holds up
 * to 128 lines.
 */
public final class TextBox {



	public static String[] lines = new String[128];





	// Text box left
	private static int left;

	// Text box top
	private static int top;

	// Text box width
	private static int width;

	// Text box height
	private static int height;

	// Text box total lines
	public static int lineCount;

	// Text box visible lines
	private static int visibleLines;

	// First visible line number
	private static int firstLine;

	// last visible line number
	private static int lastLine;


	// Show scroll bar
	private static boolean showScrollbar;


	// Scroll thumb height
	private static int thumbHeight;

	// If true, lines will be centered horizontally
	private static boolean centered;


	// Reset to -1 whenever text is wrapped
	public static int currentTextId;

	// Appended to a line when a word has to be split
	public static String hyphen = "-";



	// If true, the visible lines are centered vertically in the box
	public static boolean needsLayout;

	// Wrap a text
	public static void wrapText(int aLeft, int aTop, int aWidth, int aHeight, String aText, boolean aShowScrollbar, boolean isCentered) {

		left = aLeft;
		top = aTop;
		width = aWidth;
		height = aHeight;
		showScrollbar = aShowScrollbar;
		centered=isCentered;

		currentTextId = -1;


		if (showScrollbar) {
			// Reserves room for the scrollbar: a 3 pixel bar drawn 4 pixels past the text width.
			width -= 7;
		}

		lineCount = 0;

		int charWidth = BitmapFont.averageCharWidth;
		// Wrapping is by character count based on average glyph width, not measured width. Lines
		// of wide glyphs can overflow the box.
		int charsPerLine = width / charWidth;

		// split the text into n lines
		while (aText.length() > charsPerLine || aText.indexOf("^") >= 0) {

			// process line into our internal array format

			String line;
			if (aText.length() > charsPerLine) {
				line = aText.substring(0, charsPerLine);
			} else {
				line = aText;
			}

			int manualBreak = line.indexOf("^");
			if (manualBreak != -1) { // manually broken lines
				lines[lineCount] = line.substring(0, manualBreak);
				lineCount++;
				aText = aText.substring(manualBreak + 1);
			} else if (line.endsWith(" ")) {

				lines[lineCount] = line;
				lineCount++;

				aText = aText.substring(charsPerLine);
			} else {

				// Test if the new line text ends in the middle of a word
				if (aText.length() <= charsPerLine || !aText.substring(charsPerLine, charsPerLine + 1).equals(" ") && !aText.substring(charsPerLine, charsPerLine +
					1).equals("^")) {
					int lastSpaceIndex = line.lastIndexOf(' ');

					if (lastSpaceIndex != -1) {

						lines[lineCount] = aText.substring(0, lastSpaceIndex);
						lineCount++;
						aText = aText.substring(lastSpaceIndex + 1);
					} else {
						// no space to break at: split the word, avoiding a split right before punctuation
						if (aText.length() > charsPerLine + 1 && !aText.substring(charsPerLine + 1, charsPerLine + 2).equals(" ") && !aText.substring(charsPerLine +
									1, charsPerLine + 2).equals("^") && !aText.substring(charsPerLine + 1, charsPerLine + 2).equals(",") && !aText.substring(charsPerLine +
										1,
									charsPerLine + 2).equals(".")) {
							lines[lineCount] = line + hyphen;
							lineCount++;

							aText = aText.substring(charsPerLine);
						} else {
							if (aText.length() > charsPerLine && !aText.substring(charsPerLine, charsPerLine + 1).equals(",") && !aText.substring(charsPerLine,
										charsPerLine + 1).equals(".")) {
								lines[lineCount] = line.substring(0, line.length() - 1) + hyphen;

								lineCount++;

								aText = aText.substring(charsPerLine - 1);
							} else {
								lines[lineCount] = line.substring(0, line.length() - 2) + hyphen;

								lineCount++;

								aText = aText.substring(charsPerLine - 2);
							}
						}
					}

				} else {

					lines[lineCount] = line;
					lineCount++;

					if (charsPerLine + 1 <= aText.length()) {
						// Skips the space or '^' that follows the full-width line.
						aText = aText.substring(charsPerLine + 1);
					}else{
						aText ="";
						break;
					}

				}

			}

		}

		if (aText.length() > 0) {
			lines[lineCount] = aText;
			lineCount++;

		}

		// Calculate visible lines, first and last line and scroll thumb height
		visibleLines = (height) / (BitmapFont.getFontHeight() + 3);

		if (visibleLines >= lineCount) {
			visibleLines = lineCount;
			// All lines fit, so no scroll bar is needed
			showScrollbar = false;
		}

		firstLine = 0;
		lastLine = firstLine + visibleLines - 1;
		if (lastLine > lineCount) {
			lastLine = lineCount - 1;
		}

		// Thumb size is proportional to the visible fraction, with a minimum of 1. Empty text
		// gives lineCount 0 and the minimum.
		thumbHeight = lineCount == 0 ? 0 : (height) * visibleLines / lineCount;
		if (thumbHeight == 0) {
			thumbHeight = 1;
		}

		needsLayout = false;
	}

	public static void paint(Graphics g) {

		int y;
		// Set y so the visible lines are centered vertically
		if (needsLayout) {
			y = top + (height) / 2 - (((lastLine - firstLine + 1) * (BitmapFont.getFontHeight() + 3)) / 2);
		} else {
			y = top;
		}

		for (int i = firstLine; i <= lastLine; i++) {
			String line = lines[i];
			if (centered) {
				BitmapFont.drawText(g, line, left + (width >> 1), y, Graphics.HCENTER | Graphics.TOP);
			} else {
				BitmapFont.drawText(g, line, left, y, Graphics.LEFT | Graphics.TOP);
			}

			y += BitmapFont.getFontHeight() + 3;
		}

		if (showScrollbar) {
			g.setColor(0xc1c1c1);
			g.fillRect(left + width + 4, top, 3, height);
			g.setColor(0x770000);

			// Thumb position is proportional to the first visible line.
			int thumbY = top + (firstLine * (height) / lineCount);
			g.fillRect(left + width + 4, thumbY, 3, thumbHeight);
		}

	}

	/**
	 * Moves by one line regardless of amount. Returns false once the last line is already shown.
	 */
	public static boolean scrollDown(int amount) {
		boolean canScroll = true;
		lastLine++;
		if (lastLine >= lineCount) {
			lastLine = lineCount - 1;
			canScroll = false;
		}

		firstLine = lastLine - visibleLines + 1;
		if (firstLine < 0) {
			firstLine = 0;
		}

		return canScroll;
	}

	/**
	 * Moves by one line regardless of amount. Returns false at the top.
	 */
	public static boolean scrollUp(int amount) {
		boolean canScroll = true;

		firstLine--;
		if (firstLine < 0) {
			firstLine = 0;
			canScroll = false;
		}

		lastLine = firstLine + visibleLines - 1;
		if (lastLine > lineCount) {
			lastLine = lineCount - 1;
		}

		return canScroll;
	}

}
