import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements Constants, Callback, Runnable
{
	/** Graphics used for drawing. */
	private static Graphics g;

	/** Sprite holding the digit font. */
	private static Sprite midletLayer;

	public static boolean active;
	
	/** When set, digits are drawn as animations. */
	public static boolean j2meUnit;
	
	/** Font for outlined text. */
	private static Font dialogFont;

	/** Font for wrapped text. */
	private static Font fontSmall;
	
	/** Scroll counter for wrapped text that does not fit. */
	private static int colorHi;
	
	/** Width of the last measured text. */
	private static int colorLo;
	
	/** Height of the last measured text. */
	private static int colorSel;
	
	/** x/y offset pairs for the digit animation. */
	private static int[] digitOffsets;

	private static int overlayX;

	/** Current step of the digit animation, -1 when finished. */
	private static int digitIndex;
	
	private static int endValue;
	
	private static int overlayZ;
	
	/**
	 * Finds the index at which the text has to be wrapped.
	 * @param text the Text
	 * @param font the Font
	 * @param textwrap the Text Wrap Width
	 * @return the wrap index, or -1 if the text fits
	 */
	private static int findWrapIndex(String text, Font font, int textwrap)
	{
		if (text == null)
		{
			return -1;
		}

		int width = 0;
		for (int i = 0; i < text.length(); i++)
		{
			final char character = text.charAt(i);
			width += font.charWidth(character);
			// Width includes this character, so index is the first character that no longer fits.
			if (width >= textwrap)
			{
				int index = i;
				// A break inside a word moves back to that word's first character, so the whole
				// word goes to the next line.
				if (isWordCharacter(text.charAt(index)))
				{
					// move back to the start of the word
					index--;
					char testChar = text.charAt(index);
					while (isWordCharacter(testChar))
					{
						index--;
						testChar = text.charAt(index);
					}

					return index + 1;
				}
				return index;
			}
		}

		return -1;
	}

	/**
	 * Concatenates two strings.
	 * 
	 * @param s
	 * @param string
	 * @return
	 */
	private static String concatStrings(String s, final String string)
	{
		final StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(s);
		s = stringBuffer.append(string).toString();
		return s;
	}

	/**
	 * Prints and draws the game time in hours, minutes and seconds.
	 * 
	 * @param time
	 * @param x
	 * @param y
	 */
	private static void drawTime(int time, final int x, final int y)
	{
		// Example: 3725 seconds gives 1, 2 and 5, drawn zero-padded as 01:02:05.
		final int hour = time / 3600;
		final int minute = time % 3600 / 60;
		final int second = time % 60;

		drawInt(g, hour, 160, y, 0, 2, 2);
		drawText(":", 178, y, 0, 2, -1);
		drawInt(g, minute, 187, y, 0, 2, 2);
		drawText(":", 205, y, 0, 2, -1);
		drawInt(g, second, 214, y, 0, 2, 2);
	}

	/**
	 * Wraps Text to a certain width, scrolling it when it is higher than the given height.
	 * 
	 * @param g
	 * @param text
	 * @param x
	 * @param y
	 * @param textwrap
	 * @param height
	 * @param anchorPoint
	 */
	private static void drawWrappedText(final Graphics g, String text, int x, int y, final int textwrap, final int height, int anchorPoint)
	{
		Font font = fontSmall;
		int totalWidth = textwrap;
		String string = text;
		
		int totalLines = 0;
		// Counts the lines the text needs at this width; only totalLines is used afterwards.
		while (string.length() > 0)
		{
			int charAt = findWrapIndex(string, font, totalWidth);
			while (charAt > 0)
			{
				string.substring(0, charAt);
				string = string.substring(charAt, string.length());
				charAt = findWrapIndex(string, font, totalWidth);
				++totalLines;
			}

			string = "";
			++totalLines;
		}
		
		// A vertically centred block is turned into a top-anchored one that starts half the box
		// height higher.
		if ((anchorPoint & g.VCENTER) != 0)
		{
			y -= height / 2;
			anchorPoint &= ~g.VCENTER;
			anchorPoint |= g.TOP;
		}

		g.setClip(x - 1, y, textwrap + 2, height);
		if ((anchorPoint & g.HCENTER) != 0)
		{
			x += textwrap / 2;
		}

		final int buffer = 15;
		// Text taller than the box scrolls by one pixel per call, wrapping at its full height. For
		// the first 15 counts of each cycle it holds at the top. Example: 5 lines of 12 px and
		// colorHi 20 give y - 20 + 15, i.e. 5 px up.
		if (totalLines * fontSmall.getHeight() >= height)
		{
			if (colorHi % (totalLines * fontSmall.getHeight()) < buffer)
			{
				drawParagraph(g, text, x, y, anchorPoint, textwrap, 100);
			}
			else
			{
				drawParagraph(g, text, x, y - colorHi % (totalLines * fontSmall.getHeight()) + buffer, anchorPoint, textwrap, 100);
			}
			++colorHi;
		}
		else
		{
			drawParagraph(g, text, x, y, anchorPoint, textwrap, 100);
		}
		// Resets the clip to a 320x240 area.
		g.setClip(0, 0, 320, 240);
	}

	/**
	 * Draws an outlined string on the specified graphics object.
	 * 
	 * @param g
	 * @param ostring
	 * @param x
	 * @param y
	 * @param color
	 * @param color2
	 * @param anchor
	 */
	private static void drawOutlinedText(final Graphics g, final String ostring, final int x, final int y, final int color, final int color2, final int anchor)
	{
		// The outline is four copies offset by one pixel. The main colour is drawn last so it lies
		// on top.
		setFontColor(g, dialogFont, color2);
		drawString(g, ostring, x, y + 1, anchor);
		drawString(g, ostring, x, y - 1, anchor);
		drawString(g, ostring, x + 1, y, anchor);
		drawString(g, ostring, x - 1, y, anchor);

		setFontColor(g, dialogFont, color);
		drawString(g, ostring, x, y, anchor);
	}

	/**
	 * Starts the digit animation and stores its values.
	 * @param x
	 * @param endX
	 * @param z
	 */
	static void setRange(final int x, final int endX, final int z)
	{
		overlayX = x;
		// Restarts the animation; drawAnimatedDigits sets it to -1 after the last offset pair.
		digitIndex = 0;
		endValue = endX;
		overlayZ = z;
	}

	/**
	 * Draws a negative number at the next offset of the digit animation.
	 * 
	 * @param n
	 * @param x
	 * @param y
	 */
	private static void drawAnimatedDigits(final int n, final int x, final int y)
	{
		if (digitIndex < 0)
		{
			return;
		}

		final String string = new StringBuffer().append("-").append(String.valueOf(n)).toString();
		for (int i = 0; i < string.length(); i++)
		{
			// The first three steps use the 16 px font (type 0). Later steps use the 8 px font
			// (type 1), so the spacing is i << 4 or i << 3.
			if (digitIndex < 3)
			{
				drawText(string.substring(i, i + 1), x + digitOffsets[digitIndex << 1] + (i << 4), y + digitOffsets[(digitIndex << 1) + 1], 0, 0, -1);
			}
			else
			{
				drawText(string.substring(i, i + 1), x + digitOffsets[digitIndex << 1] + (i << 3), y + digitOffsets[(digitIndex << 1) + 1], 0, 1, -1);
			}
		}

		digitIndex++;

		if (digitIndex >= digitOffsets.length / 2)
		{
			digitIndex = -1;
		}
	}

	/**
	 * Draws a number with the small digit font.
	 * @param g
	 * @param n
	 * @param x
	 * @param y
	 * @param anchor
	 * @param type
	 * @param digit
	 */
	private static void drawInt(final Graphics g, final int n, final int x, final int y, final int anchor, final int type, final int digit)
	{
		final String string = new StringBuffer().append(n).append("").toString();
		drawText(string, x, y, anchor, 2, digit);
	}

	/**
	 * Draws a string with the digit sprite font, padded with leading zeros.
	 * @param string
	 * @param x
	 * @param y
	 * @param anchor
	 * @param type
	 * @param digit
	 */
	private static void drawText(String string, final int x, final int y, final int anchor, final int type, final int digit)
	{
		// Pads with zeros up to digit characters, e.g. "7" with digit 2 becomes "07". A digit of
		// -1 adds no padding.
		while (string.length() < digit)
		{
			string = new StringBuffer().append("0").append(string).toString();
		}

		// The entries are the first frame of the font, the glyph width, the glyph height and the
		// extra spacing after each glyph.
		final int[] array = new int[4];
		if (type == 0)
		{
			array[0] = 14;
			array[1] = 16;
			array[2] = 16;
			array[3] = 0;
		}
		else if (type == 1)
		{
			array[0] = 0;
			array[1] = 8;
			array[2] = 8;
			array[3] = 0;
		}
		else if (type == 2)
		{
			array[0] = 28;
			array[1] = 8;
			array[2] = 8;
			array[3] = 1;
		}

		int x2 = x;
		int y2 = y;
		// 0x2B covers HCENTER, VCENTER, RIGHT and BOTTOM. The text is measured only when one of
		// these moves it from its top-left corner.
		if ((anchor & 0x2B) != 0x0)
		{
			measureText(string, array);
			if ((anchor & 0x8) != 0x0)
			{
				x2 -= colorLo;
			}
			else if ((anchor & 0x1) != 0x0)
			{
				x2 -= colorLo >> 1;
			}
			if ((anchor & 0x20) != 0x0)
			{
				y2 -= colorSel;
			}
			else if ((anchor & 0x2) != 0x0)
			{
				y2 -= colorSel >> 1;
			}
		}
		
		int i_xdraw = x2;
		int i_ydraw = y2;
		for (int i = 0; i < string.length(); i++)
		{
			final char stringCharAt = string.charAt(i);

			// Frames 0-9 after array[0] are the digits, then '+', '-', '/', ':' and '%'. Example:
			// '5' in type 2 is frame 33.
			int fontIndex = stringCharAt - '0' + array[0];
			if (stringCharAt == '/')
			{
				fontIndex = array[0] + 12;
			}

			else if (stringCharAt == '+')
			{
				fontIndex = array[0] + 10;
			}
			else if (stringCharAt == '-')
			{
				fontIndex = array[0] + 11;
			}
			else if (stringCharAt == ':')
			{
				fontIndex = array[0] + 13;
			}
			else if (stringCharAt == '%')
			{
				fontIndex = array[0] + 14;
			}

			final int charid = midletLayer.frameModules[midletLayer.frameStartIndex[fontIndex] << 2] & 0xFF;
			if (j2meUnit)
			{
				// The animation for digit d is index d + 8. The flag is cleared only once the last
				// character's animation finishes.
				if (midletLayer.paintAnimation(g, stringCharAt + 8 - 48, i_xdraw, i_ydraw, 0, 0, 0, false) && i == string.length() - 1)
				{
					midletLayer.resetAnimation(stringCharAt + 8 - 48);
					j2meUnit = false;
				}

			}
			else
				midletLayer.paintFrame(g, fontIndex, i_xdraw, i_ydraw, 0, 0, 0);
			// The advance is the width of the frame's first module plus array[3].
			i_xdraw += (midletLayer.moduleWidths[charid] & 0xFF) + array[3];
		}
	}

	/**
	 * Measures the text width and height.
	 * @param string
	 * @param array
	 */
	private static void measureText(final String string, final int[] array)
	{
		colorLo = 0;
		colorSel = array[2];

		int n = 0;
		for (int i = 0; i < string.length(); i++)
		{
			final char stringCharAt = string.charAt(i);

			int fontIndex = stringCharAt - '0' + array[0];
			if (stringCharAt == '/')
			{
				// Frame 40 is '/' of type 2 (28 + 12).
				fontIndex = 40;
			}

			final int charid = midletLayer.frameModules[midletLayer.frameStartIndex[fontIndex] << 2] & 0xFF;
			n += (midletLayer.moduleWidths[charid] & 0xFF) + array[3];
		}
		if (n > colorLo)
		{
			colorLo = n;
		}
	}
}
