/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no package registry serves. It holds only
 * the member the game calls: a polygon filled with a translucent ARGB colour.
 */
package com.nokia.mid.ui;

public interface DirectGraphics
{
	/**
	 * Fills the polygon of nPoints corners, read from xPoints and yPoints at the given offsets, with
	 * argbColor; its top byte is the alpha.
	 */
	void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
