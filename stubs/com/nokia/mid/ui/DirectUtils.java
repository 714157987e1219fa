/*
 * Stand-in for the Nokia UI API's DirectUtils, which no package registry serves. It hands out a
 * DirectGraphics that draws through plain MIDP 2.0: each polygon is cut into scanline spans, and
 * runs of equal spans are drawn as one block, an RGB image with alpha, so the colour blends over
 * what lies below. (MicroEmulator's Graphics.drawRGB writes the pixels straight into the screen
 * buffer, dropping the alpha, the clip and the translation, so it is not used here.)
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
	private static int[] block = new int[0];

	public static DirectGraphics getDirectGraphics(final Graphics g)
	{
		return new DirectGraphics()
		{
			public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor)
			{
				fill(g, xPoints, xOffset, yPoints, yOffset, nPoints, argbColor);
			}
		};
	}

	static void fill(Graphics g, int[] xs, int xo, int[] ys, int yo, int n, int argb)
	{
		int top = Integer.MAX_VALUE;
		int bottom = Integer.MIN_VALUE;
		for (int i = 0; i < n; i++)
		{
			top = Math.min(top, ys[yo + i]);
			bottom = Math.max(bottom, ys[yo + i]);
		}
		int runY = top, runLeft = 0, runRight = 0;
		for (int y = top; y <= bottom; y++)
		{
			int left = Integer.MAX_VALUE, right = Integer.MIN_VALUE;
			if (y < bottom)
			{
				// Edges crossing the middle of this row; the span runs between the outermost ones.
				for (int i = 0; i < n; i++)
				{
					int x1 = xs[xo + i], y1 = ys[yo + i];
					int x2 = xs[xo + (i + 1) % n], y2 = ys[yo + (i + 1) % n];
					if ((y1 <= y) != (y2 <= y))
					{
						int x = x1 + ((2 * y + 1 - 2 * y1) * (x2 - x1)) / (2 * (y2 - y1));
						left = Math.min(left, x);
						right = Math.max(right, x);
					}
				}
			}
			if (y == bottom || left != runLeft || right != runRight)
			{
				draw(g, runLeft, runY, runRight - runLeft, y - runY, argb);
				runY = y;
				runLeft = left;
				runRight = right;
			}
		}
	}

	private static void draw(Graphics g, int x, int y, int w, int h, int argb)
	{
		if (w <= 0 || h <= 0)
		{
			return;
		}
		if (block.length < w * h)
		{
			block = new int[w * h];
		}
		for (int i = 0; i < w * h; i++)
		{
			block[i] = argb;
		}
		g.drawImage(Image.createRGBImage(block, w, h, true), x, y, Graphics.TOP | Graphics.LEFT);
	}
}
