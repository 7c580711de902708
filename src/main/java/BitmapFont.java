import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Static bitmap font renderer. load must run before any draw or measure call unless useSystemFont
 * is set, since the glyph arrays stay null until then.
 */
public final class BitmapFont {

	// Static references to all the fonts
	private static Image[] glyphImages;
	private static Image[] tintedImages;
	private static int[][] glyphOffsets;
	private static byte[][] glyphWidths;

	// Characters contained in each font image
	private static String[] glyphChars;
	private static int spacing = 0;

	private static int fontCount = 0;

	public static boolean useSystemFont = false;
	public static boolean shaking = false;
	private static int tintColor;
	private static boolean useGlyphImages;
	public static int averageCharWidth; // used to estimate how many characters fit on a line

	/**
	 * Reads two font sheets, each with a .dat file: a char count, a spacing byte, then per glyph a
	 * UTF string and a width byte. A sheet whose .dat fails to load is not counted in fontCount,
	 * and its glyphs are never matched.
	 */
	public static void load(MIDlet midlet, String aPath) {

		useGlyphImages = true;
		averageCharWidth = 0;
		int averageChars = 0;
		if (!useSystemFont) {
			fontCount = 0;
			// Exactly two sheets are loaded. Later sheets act only as fallbacks for characters
			// missing from earlier ones.
			glyphChars = new String[2];

			glyphImages = new Image[glyphChars.length];
			tintedImages = new Image[glyphChars.length];
			glyphOffsets = new int[glyphChars.length][];
			glyphWidths = new byte[glyphChars.length][];

			for (int i = 0; i < glyphImages.length; i++) {
				try {
					glyphImages[i] = GameEngine.loadImage("/font_" + i);

					StringBuffer chars = new StringBuffer();
					DataInputStream dis = new DataInputStream(midlet.getClass().getResourceAsStream(aPath + "font_" + i + ".dat"));
					try {
						// The count is a signed byte, so values above 127 come out negative and
						// the array allocation below throws. Each sheet holds at most 127 glyphs.
						byte fontChars = (byte) dis.readByte();
						// Spacing is shared across sheets, so the last sheet read wins.
						spacing = dis.readByte();

						glyphOffsets[i] = new int[fontChars + 1];
						glyphWidths[i] = new byte[fontChars + 1];

						for (int j = 0; j < fontChars; j++) {
							chars.append(dis.readUTF());
							glyphWidths[i][j] = (byte) dis.readByte();
							averageCharWidth += glyphWidths[i][j];
							averageChars++;
							// Offsets are prefix sums of widths giving each glyph's x position in
							// the strip. For example, widths 5, 7, 4 give offsets 0, 5, 12, 16.
							glyphOffsets[i][j + 1] = glyphOffsets[i][j] + glyphWidths[i][j];
						}
						dis.close();
						fontCount++;
					} catch (Exception exception) {
					}
					glyphChars[i] = chars.toString();
				} catch (Exception exception) {
				}
			}
			tintColor = 0xffffff; // white
			rebuildTint();
			// Divides by zero if no glyph was read at all, and an ArithmeticException then escapes
			// load.
			averageCharWidth /= averageChars; // get average width of a char
		} else {
			averageCharWidth = Font.getDefaultFont().stringWidth("A");

		}
	}

	// This function draws the text on the specified Graphics for the specified
	// string, honouring the anchor bits.
	// Note that because custom font is used here, there is no size property to
	// specify like the normal method.
	public static void drawText(Graphics g, String text, int x, int y, int anchor) {
		// The system font path ignores the tint and shaking flags.
		if (useSystemFont) { // draw with the system font
			try {
				g.drawString(text, x, y, anchor);
			} catch (Exception e) {
			}
			return;
		}

		// check horizontal alignment
		if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
			x -= getTextWidth(text) >> 1;
		}
		if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
			x -= getTextWidth(text);
		}
		// a baseline anchor centers the text vertically
		if ((anchor & Graphics.BASELINE) == Graphics.BASELINE) {
			// Baseline here means vertically centred on y, not the true font baseline as in
			// Graphics.drawString.
			y -= (getFontHeight() >> 1);
		}
		if ((anchor & Graphics.BOTTOM) == Graphics.BOTTOM) {
			y -= (getFontHeight());
		}

		// Test if string is visible on screen
		if (y + getFontHeight() < 0 || y >= GameCanvas.screenHeight) {
			return;
		}

		int posX = x;
		// Glyph strings are matched after upper-casing, so sheets need only capitals.
		// Lower-case-only glyphs are never found.
		text = text.toUpperCase();

		// go through string and draw characters one by one
		for (int i = 0; i < text.length(); i++) {

			if (text.charAt(i) == ' ') {
				// A space advances by the width of the first glyph of sheet 0. That glyph is
				// expected to be a space or a similarly sized character.
				posX += glyphWidths[0][0];
				posX += spacing;

			} else {
				// Characters found in no sheet draw nothing and take no width, in both drawText
				// and getTextWidth.
				for (int k = 0; k < fontCount; k++) {
					int charIndex = glyphChars[k].indexOf(text.charAt(i));
					if (charIndex == -1) {
						continue;
					}

					// calculate shaking
					int shakeX = 0;
					int shakeY = 0;
					if (shaking) {
						// Random.nextInt can be negative, so each offset falls in -2..2 and is
						// applied only on about half of the glyphs.
						if (LevelEngine.random.nextInt() % 2 == 0) {
							shakeX = LevelEngine.random.nextInt() % 3;
							shakeY = LevelEngine.random.nextInt() % 3;
						}
					}

					// clip to the single glyph within the font image
					g.setClip(posX + shakeX, y + shakeY, glyphWidths[k][charIndex], glyphImages[k].getHeight());

					if (useGlyphImages) {
						g.drawImage(glyphImages[k], posX + shakeX - glyphOffsets[k][charIndex], y + shakeY, Graphics.LEFT | Graphics.TOP);
					} else {
						g.drawImage(tintedImages[k], posX + shakeX - glyphOffsets[k][charIndex], y + shakeY, Graphics.LEFT |
								Graphics.TOP);
					}

					// Draw the character and advance by the character width and
					// the letter spacing value
					posX += glyphWidths[k][charIndex];
					posX += spacing;

					break;
				}
			}
		}
		// Resets the clip to the full screen, overwriting any clip the caller had set.
		g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

	}

	// This function returns the maximum height of all the characters in the
	// font
	public static int getFontHeight() {
		if (useSystemFont) {
			return Font.getDefaultFont().getHeight();
		}
		// Height comes from sheet 0 only, so all sheets are expected to share it.
		return glyphImages[0].getHeight();
	}

	// This function returns the width of the specified string
	public static int getTextWidth(String text) {
		if (useSystemFont) {
			return Font.getDefaultFont().stringWidth(text);
		}

		// The total width of the string
		int stringWidth = 0;
		text = text.toUpperCase();
		// go through string character by character
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == ' ') {
				stringWidth += glyphWidths[0][0];
				stringWidth += spacing;

				continue;
			}

			// for each font...
			for (int k = 0; k < fontCount; k++) {
				int charIndex = glyphChars[k].indexOf(text.charAt(i));
				if (charIndex == -1) {
					continue;
				}

				// Add the character width to the string.

				stringWidth += glyphWidths[k][charIndex];
				stringWidth += spacing;


				break;
			}
		}

		// Return the ending width of the string
		return stringWidth;
	}

	// Draws with glyphs blended with the given color until resetTint is called
	public static void setTintColor(int color) {

		if (color != tintColor) {
			tintColor = color;
			rebuildTint();

		}
		useGlyphImages = false;

	}

	public static void resetTint() {
		useGlyphImages = true;
	}

	/**
	 * Builds a 50/50 blend of each pixel with tintColor, keeping alpha. For example, pixel red 200
	 * with tint 100 gives 100 + 50 = 150, and white over white gives 254 because of integer
	 * truncation.
	 */
	private static void rebuildTint() {

		for (int i = 0; i < glyphImages.length; i++) {

			if (glyphImages[i] != null) {
				int[] rgb = new int[glyphImages[i].getWidth() * glyphImages[i].getHeight()];


				glyphImages[i].getRGB(rgb, 0, glyphImages[i].getWidth(), 0, 0, glyphImages[i].getWidth(), glyphImages[i].getHeight());


				int r = (tintColor >> 16) & 0xFF;
				int g = (tintColor >> 8) & 0xFF;
				int b = tintColor & 0xFF;


				for (int l = 0; l < rgb.length; l++) {
					int br, bg, bb;
					int ba = rgb[l] & 0xff000000;
					br = (rgb[l] >> 16) & 0xff;
					bg = (rgb[l] >> 8) & 0xff;
					bb = rgb[l] & 0xff;
					br = r * 50 / 100 + br * 50 / 100;
					bg = g * 50 / 100 + bg * 50 / 100;
					bb = b * 50 / 100 + bb * 50 / 100;

					if (br > 255) {
						br = 255;
					}
					if (bg > 255) {
						bg = 255;
					}
					if (bb > 255) {
						bb = 255;
					}

					// Clears RGB bits while keeping alpha, so the addition below cannot carry into
					// alpha. Each channel is at most 255.
					rgb[l] &= ba; // keep only the alpha channel
					rgb[l] += (br << 16) + (bg << 8) + bb;
				} // for l

				tintedImages[i] = null; // for gc
				tintedImages[i] = Image.createRGBImage(rgb, glyphImages[i].getWidth(), glyphImages[i].getHeight(), true);
			} // if
		} // for
	}
}
