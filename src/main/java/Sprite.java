import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet: modules (rectangles of palette-indexed pixels), frames built from module records,
 * and animations built from frames. One payload of a pack entry is one sheet.
 *
 * Payload layout (all multi-byte values little-endian, like the pack header):
 * <pre>
 * u16 nModules
 * nModules x { u8 width, u8 height }
 * u16 nFrames
 * (nFrames+1) x u16 firstRecord                -> frameStartIndex (last = nRecords)
 * nRecords x { u8 module, u8 flags, u8 0, u8 0 } -> frameModules (copied as is)
 * nRecords x { s16 x, s16 y }                  -> record offsets from the frame origin
 * u16 nAnims
 * (nAnims+1) x u16 firstAnimFrame              (last = nAnimFrames)
 * nAnimFrames x { u16 frame, u8 ticks, s16 x, s16 y, u8 flags }
 * u8  nPalettes
 * u16 nColors
 * nPalettes x nColors x u32 ARGB               (alpha 0 = transparent)
 * sum(w*h) x u8 colour index                   module after module, row-major
 * </pre>
 * Flags everywhere: bit 0 = mirror left/right, bit 1 = mirror up/down. A frame flip mirrors the
 * frame around its origin (offset x becomes -x-w). Ticks of 0 count as 1; one tick is one call
 * of drawAnimation. Colour indexes past nColors are transparent.
 *
 * Modules are always drawn as images with drawRegion: configure builds images[pal][m]; a module
 * drawn without one is decoded once into a private cache (drawRGB is avoided: the emulator's
 * drawRGB ignores alpha, clip and translation).
 */
final class Sprite
{
	// Shared ARGB scratch buffer (also used by GameCanvas for blends and scaling).
	static int[] pixels = new int[256 * 256];

	// Unflipped pixels of one module, grown on demand.
	private static int[] moduleBuffer = new int[256];

	byte[] moduleWidths;
	private byte[] moduleHeights;
	short[] frameStartIndex;
	// Four bytes per record: module, flags, 0, 0.
	byte[] frameModules;
	private short[] recordX;
	private short[] recordY;

	// Animation tables; animStart has nAnims+1 entries.
	private short[] animStart;
	private short[] animFrame;
	private byte[] animTicks;
	private short[] animX;
	private short[] animY;
	private byte[] animFlags;

	// Playback state per animation.
	private int[] animCurrent;
	private int[] animTick;

	private int[][] palettes;
	// Raw colour indexes; null after release().
	private byte[] moduleData;
	private int[] moduleOffset;

	Image[][] images;
	int currentSet;

	// Images decoded on demand for modules drawn before configure built them, [palette][module].
	// Kept apart from images: GameCanvas reads images == null as "nothing built".
	private Image[][] rawImages;

	Sprite()
	{
		load(null, 0);
	}

	private static int u8(byte[] d, int p)
	{
		return d[p] & 0xFF;
	}

	private static int u16(byte[] d, int p)
	{
		return (d[p] & 0xFF) | ((d[p + 1] & 0xFF) << 8);
	}

	private static int s16(byte[] d, int p)
	{
		return (short) u16(d, p);
	}

	private static int s32(byte[] d, int p)
	{
		return u16(d, p) | (u16(d, p + 2) << 16);
	}

	/**
	 * Parses a payload starting at offset. A null array gives an empty sprite.
	 */
	void load(byte[] data, int offset)
	{
		images = null;
		rawImages = null;
		currentSet = 0;
		if (data == null)
		{
			moduleWidths = new byte[0];
			moduleHeights = new byte[0];
			frameStartIndex = new short[1];
			frameModules = new byte[0];
			recordX = new short[0];
			recordY = new short[0];
			animStart = new short[1];
			animFrame = new short[0];
			animTicks = new byte[0];
			animX = new short[0];
			animY = new short[0];
			animFlags = new byte[0];
			animCurrent = new int[0];
			animTick = new int[0];
			palettes = new int[0][];
			moduleData = null;
			moduleOffset = new int[0];
			return;
		}
		int p = offset;

		// modules
		int n = u16(data, p);
		p += 2;
		moduleWidths = new byte[n];
		moduleHeights = new byte[n];
		for (int i = 0; i < n; i++)
		{
			moduleWidths[i] = data[p++];
			moduleHeights[i] = data[p++];
		}

		// frames and their records
		n = u16(data, p);
		p += 2;
		frameStartIndex = new short[n + 1];
		for (int i = 0; i <= n; i++)
		{
			frameStartIndex[i] = (short) u16(data, p);
			p += 2;
		}
		int records = frameStartIndex[n] & 0xFFFF;
		frameModules = new byte[records << 2];
		System.arraycopy(data, p, frameModules, 0, records << 2);
		p += records << 2;
		recordX = new short[records];
		recordY = new short[records];
		for (int i = 0; i < records; i++)
		{
			recordX[i] = (short) s16(data, p);
			recordY[i] = (short) s16(data, p + 2);
			p += 4;
		}

		// animations
		n = u16(data, p);
		p += 2;
		animStart = new short[n + 1];
		for (int i = 0; i <= n; i++)
		{
			animStart[i] = (short) u16(data, p);
			p += 2;
		}
		int count = animStart[n] & 0xFFFF;
		animFrame = new short[count];
		animTicks = new byte[count];
		animX = new short[count];
		animY = new short[count];
		animFlags = new byte[count];
		for (int i = 0; i < count; i++)
		{
			animFrame[i] = (short) u16(data, p);
			animTicks[i] = data[p + 2];
			animX[i] = (short) s16(data, p + 3);
			animY[i] = (short) s16(data, p + 5);
			animFlags[i] = data[p + 7];
			p += 8;
		}
		animCurrent = new int[n];
		animTick = new int[n];

		// palettes
		n = u8(data, p);
		int colors = u16(data, p + 1);
		p += 3;
		palettes = new int[n][colors];
		for (int i = 0; i < n; i++)
		{
			for (int c = 0; c < colors; c++)
			{
				palettes[i][c] = s32(data, p);
				p += 4;
			}
		}

		// pixels stay in the payload array
		n = moduleWidths.length;
		moduleOffset = new int[n];
		for (int i = 0; i < n; i++)
		{
			moduleOffset[i] = p;
			p += (moduleWidths[i] & 0xFF) * (moduleHeights[i] & 0xFF);
		}
		moduleData = n > 0 ? data : null;
	}

	/**
	 * Draws the current frame of animation anim and advances it one tick. Returns true on the
	 * tick a looping animation wraps, and on every call once a non-looping one has ended.
	 */
	boolean drawAnimation(Graphics g, int anim, int x, int y, int flags, int camX, int camY, boolean loop)
	{
		if (anim < 0 || anim >= animCurrent.length)
		{
			return true;
		}
		int first = animStart[anim];
		int count = animStart[anim + 1] - first;
		if (count <= 0)
		{
			return true;
		}
		int cur = animCurrent[anim];
		if (cur >= count)
		{
			cur = count - 1;
		}
		drawActionFrame(g, anim, cur, x, y, flags, camX, camY);

		int ticks = animTicks[first + cur] & 0xFF;
		if (ticks < 1)
		{
			ticks = 1;
		}
		int tick = animTick[anim] + 1;
		boolean ended = false;
		if (tick >= ticks)
		{
			if (cur + 1 < count)
			{
				cur++;
				tick = 0;
			}
			else if (loop)
			{
				cur = 0;
				tick = 0;
				ended = true;
			}
			else
			{
				// stays on the last frame until resetAnimation
				tick = ticks;
				ended = true;
			}
		}
		animCurrent[anim] = cur;
		animTick[anim] = tick;
		return ended;
	}

	/**
	 * Draws one frame; its records are offsets from (x - camX, y - camY).
	 */
	void drawFrame(Graphics g, int frame, int x, int y, int flags, int camX, int camY)
	{
		if (frame < 0 || frame >= frameStartIndex.length - 1)
		{
			return;
		}
		x -= camX;
		y -= camY;
		int end = frameStartIndex[frame + 1];
		for (int r = frameStartIndex[frame]; r < end; r++)
		{
			int m = frameModules[r << 2] & 0xFF;
			if (m >= moduleWidths.length)
			{
				continue;
			}
			int ox = recordX[r];
			int oy = recordY[r];
			if ((flags & 1) != 0)
			{
				ox = -ox - (moduleWidths[m] & 0xFF);
			}
			if ((flags & 2) != 0)
			{
				oy = -oy - (moduleHeights[m] & 0xFF);
			}
			drawFrame(g, m, x + ox, y + oy, (frameModules[(r << 2) + 1] ^ flags) & 3);
		}
	}

	/**
	 * Draws frame k of animation anim; no playback state changes.
	 */
	void drawActionFrame(Graphics g, int anim, int frameInAnim, int x, int y, int flags, int camX, int camY)
	{
		if (anim < 0 || anim >= animCurrent.length)
		{
			return;
		}
		int first = animStart[anim];
		int count = animStart[anim + 1] - first;
		if (count <= 0)
		{
			return;
		}
		if (frameInAnim < 0 || frameInAnim >= count)
		{
			frameInAnim = (frameInAnim % count + count) % count;
		}
		int a = first + frameInAnim;
		int ax = animX[a];
		int ay = animY[a];
		if ((flags & 1) != 0)
		{
			ax = -ax;
		}
		if ((flags & 2) != 0)
		{
			ay = -ay;
		}
		drawFrame(g, animFrame[a], x + ax, y + ay, (animFlags[a] ^ flags) & 3, camX, camY);
	}

	/**
	 * Draws one module with its top-left at (x, y); flag 1 mirrors left/right, 2 up/down.
	 */
	void drawFrame(Graphics g, int module, int x, int y, int flags)
	{
		if (module < 0 || module >= moduleWidths.length)
		{
			return;
		}
		int w = moduleWidths[module] & 0xFF;
		int h = moduleHeights[module] & 0xFF;
		if (w == 0 || h == 0)
		{
			return;
		}
		Image img = builtImage(currentSet, module);
		if (img == null)
		{
			img = rawImage(module);
		}
		if (img == null)
		{
			// raw pixels released: any palette that was built
			img = builtImage(0, module);
		}
		if (img == null)
		{
			return;
		}
		int transform = 0;
		flags &= 3;
		if (flags == 1)
		{
			transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
		}
		else if (flags == 2)
		{
			transform = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180;
		}
		else if (flags == 3)
		{
			transform = javax.microedition.lcdui.game.Sprite.TRANS_ROT180;
		}
		g.drawRegion(img, 0, 0, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Puts animation anim back on its first frame, tick 0.
	 */
	void resetAnimation(int anim)
	{
		if (anim >= 0 && anim < animCurrent.length)
		{
			animCurrent[anim] = 0;
			animTick[anim] = 0;
		}
	}

	/**
	 * Builds images[pal][m] for modules firstModule..lastModule from palette pal (palette 0 if
	 * the sheet has fewer). mod is not used.
	 */
	void configure(int pal, int firstModule, int lastModule, int mod)
	{
		if (pal < 0 || palettes.length == 0)
		{
			return;
		}
		buildImages(pal, firstModule, lastModule, palettes[pal < palettes.length ? pal : 0]);
	}

	/**
	 * As above, with the colours of paletteSource's palette pal (its first if it has fewer). The
	 * palette is kept as this sheet's palette pal.
	 */
	void configure(int pal, int firstModule, int lastModule, Sprite paletteSource)
	{
		if (pal < 0)
		{
			return;
		}
		int[] colors = null;
		if (paletteSource != null && paletteSource.palettes.length > 0)
		{
			colors = paletteSource.palettes[pal < paletteSource.palettes.length ? pal : 0];
		}
		else if (palettes.length > 0)
		{
			colors = palettes[pal < palettes.length ? pal : 0];
		}
		if (colors == null)
		{
			return;
		}
		if (pal >= palettes.length)
		{
			int[][] grown = new int[pal + 1][];
			System.arraycopy(palettes, 0, grown, 0, palettes.length);
			// gaps take palette 0, or the new one
			for (int i = palettes.length; i < pal; i++)
			{
				grown[i] = palettes.length > 0 ? palettes[0] : colors;
			}
			palettes = grown;
		}
		palettes[pal] = colors;
		if (rawImages != null && pal < rawImages.length)
		{
			rawImages[pal] = null;
		}
		buildImages(pal, firstModule, lastModule, colors);
	}

	private void buildImages(int pal, int first, int last, int[] colors)
	{
		int n = moduleWidths.length;
		if (moduleData == null || n == 0)
		{
			return;
		}
		if (last < 0 || last >= n)
		{
			last = n - 1;
		}
		if (first < 0)
		{
			first = 0;
		}
		if (images == null)
		{
			images = new Image[Math.max(pal + 1, palettes.length)][];
		}
		else if (images.length <= pal)
		{
			Image[][] grown = new Image[pal + 1][];
			System.arraycopy(images, 0, grown, 0, images.length);
			images = grown;
		}
		if (images[pal] == null)
		{
			images[pal] = new Image[n];
		}
		for (int m = first; m <= last; m++)
		{
			int w = moduleWidths[m] & 0xFF;
			int h = moduleHeights[m] & 0xFF;
			if (w == 0 || h == 0)
			{
				continue;
			}
			ensurePixels(w * h);
			decode(m, colors, pixels);
			images[pal][m] = Image.createRGBImage(pixels, w, h, true);
		}
	}

	/**
	 * Drops the raw pixel bytes once images exist. Safe to call again.
	 */
	void release()
	{
		if (images != null)
		{
			moduleData = null;
		}
	}

	void selectPalette(int pal)
	{
		currentSet = pal;
	}

	// Shifts every record of the frame; the two setters are for x and y.
	void setOffsetX(int frame, int v)
	{
		if (frame < 0 || frame >= frameStartIndex.length - 1)
		{
			return;
		}
		for (int r = frameStartIndex[frame]; r < frameStartIndex[frame + 1]; r++)
		{
			recordX[r] += v;
		}
	}

	void setOffsetY(int frame, int v)
	{
		if (frame < 0 || frame >= frameStartIndex.length - 1)
		{
			return;
		}
		for (int r = frameStartIndex[frame]; r < frameStartIndex[frame + 1]; r++)
		{
			recordY[r] += v;
		}
	}

	/**
	 * The frame composed into a new transparent image of its bounding box (at least 1x1), in the
	 * colours of currentSet. The last two arguments are not used.
	 */
	Image createFrameImage(int frame, int unused, boolean unusedFlag)
	{
		int[] box = frameBounds(frame);
		int w = box[2] - box[0];
		int h = box[3] - box[1];
		if (w <= 0 || h <= 0)
		{
			return Image.createRGBImage(new int[1], 1, 1, true);
		}
		int[] out = new int[w * h];
		int end = frameStartIndex[frame + 1];
		for (int r = frameStartIndex[frame]; r < end; r++)
		{
			int m = frameModules[r << 2] & 0xFF;
			if (m >= moduleWidths.length || !fetchModule(m))
			{
				continue;
			}
			int dx = recordX[r] - box[0];
			int dy = recordY[r] - box[1];
			copyFlipped(moduleBuffer, moduleWidths[m] & 0xFF, moduleHeights[m] & 0xFF, frameModules[(r << 2) + 1] & 3, out, dy * w + dx, w);
		}
		return Image.createRGBImage(out, w, h, true);
	}

	/**
	 * Width in pixels of the bounding box of animation anim's first frame (0 if none).
	 */
	int frameCount(int anim)
	{
		if (anim < 0 || anim >= animCurrent.length || animStart[anim + 1] <= animStart[anim])
		{
			return 0;
		}
		int[] box = frameBounds(animFrame[animStart[anim]]);
		return box[2] - box[0];
	}

	// {left, top, right, bottom} of a frame relative to its origin; all 0 when empty.
	private int[] frameBounds(int frame)
	{
		int[] box = new int[4];
		if (frame < 0 || frame >= frameStartIndex.length - 1)
		{
			return box;
		}
		boolean any = false;
		int end = frameStartIndex[frame + 1];
		for (int r = frameStartIndex[frame]; r < end; r++)
		{
			int m = frameModules[r << 2] & 0xFF;
			if (m >= moduleWidths.length)
			{
				continue;
			}
			int x0 = recordX[r];
			int y0 = recordY[r];
			int x1 = x0 + (moduleWidths[m] & 0xFF);
			int y1 = y0 + (moduleHeights[m] & 0xFF);
			if (!any || x0 < box[0])
			{
				box[0] = x0;
			}
			if (!any || y0 < box[1])
			{
				box[1] = y0;
			}
			if (!any || x1 > box[2])
			{
				box[2] = x1;
			}
			if (!any || y1 > box[3])
			{
				box[3] = y1;
			}
			any = true;
		}
		return box;
	}

	private Image builtImage(int pal, int module)
	{
		if (images == null || pal < 0 || pal >= images.length || images[pal] == null || module >= images[pal].length)
		{
			return null;
		}
		return images[pal][module];
	}

	// Module in the colours of currentSet from the raw pixels, decoded once into pixels and kept.
	private Image rawImage(int m)
	{
		if (palettes.length == 0)
		{
			return null;
		}
		int pal = currentSet >= 0 && currentSet < palettes.length ? currentSet : 0;
		if (rawImages != null && pal < rawImages.length && rawImages[pal] != null && rawImages[pal][m] != null)
		{
			return rawImages[pal][m];
		}
		if (moduleData == null)
		{
			return null;
		}
		if (rawImages == null || rawImages.length <= pal)
		{
			Image[][] grown = new Image[palettes.length][];
			if (rawImages != null)
			{
				System.arraycopy(rawImages, 0, grown, 0, rawImages.length);
			}
			rawImages = grown;
		}
		if (rawImages[pal] == null)
		{
			rawImages[pal] = new Image[moduleWidths.length];
		}
		int w = moduleWidths[m] & 0xFF;
		int h = moduleHeights[m] & 0xFF;
		ensurePixels(w * h);
		decode(m, palettes[pal], pixels);
		rawImages[pal][m] = Image.createRGBImage(pixels, w, h, true);
		return rawImages[pal][m];
	}

	// Unflipped ARGB of a module into moduleBuffer, in the colours of currentSet.
	private boolean fetchModule(int m)
	{
		int w = moduleWidths[m] & 0xFF;
		int h = moduleHeights[m] & 0xFF;
		if (moduleBuffer.length < w * h)
		{
			moduleBuffer = new int[w * h];
		}
		if (moduleData != null && palettes.length > 0)
		{
			decode(m, palettes[currentSet >= 0 && currentSet < palettes.length ? currentSet : 0], moduleBuffer);
			return true;
		}
		Image img = builtImage(currentSet, m);
		if (img == null)
		{
			img = builtImage(0, m);
		}
		if (img == null)
		{
			return false;
		}
		img.getRGB(moduleBuffer, 0, w, 0, 0, w, h);
		return true;
	}

	// Colour indexes of module m to ARGB, row-major, stride = width.
	private void decode(int m, int[] colors, int[] dst)
	{
		int n = (moduleWidths[m] & 0xFF) * (moduleHeights[m] & 0xFF);
		int p = moduleOffset[m];
		for (int i = 0; i < n; i++)
		{
			int c = moduleData[p + i] & 0xFF;
			dst[i] = c < colors.length ? colors[c] : 0;
		}
	}

	// Copies a w x h block with flips; pixels with alpha 0 leave the target as it is.
	private static void copyFlipped(int[] src, int w, int h, int flags, int[] dst, int off, int stride)
	{
		for (int y = 0; y < h; y++)
		{
			int sy = (flags & 2) != 0 ? h - 1 - y : y;
			int row = off + y * stride;
			for (int x = 0; x < w; x++)
			{
				int sx = (flags & 1) != 0 ? w - 1 - x : x;
				int c = src[sy * w + sx];
				if ((c >>> 24) == 0)
				{
					continue;
				}
				dst[row + x] = c;
			}
		}
	}

	private static void ensurePixels(int n)
	{
		if (pixels == null || pixels.length < n)
		{
			pixels = new int[Math.max(n, 256 * 256)];
		}
	}
}
