// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
// It draws for real through the Graphics it was made from.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics
{
	private static final int FLIP_HORIZONTAL = 0x2000;
	private static final int FLIP_VERTICAL = 0x4000;
	/** 12-bit RGB, opaque. */
	private static final int FORMAT_444 = 444;

	private final Graphics g;

	DirectGraphics(Graphics g)
	{
		this.g = g;
	}

	/**
	 * Draws 444 (0RGB) or 4444 (ARGB) pixels. The manipulation flips first (0x2000 left to right,
	 * 0x4000 top to bottom) and then turns the picture counter-clockwise by 90, 180 or 270
	 * degrees, taken from its low bits. With transparency, alpha 0 leaves the screen as it was.
	 */
	public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format)
	{
		if (width <= 0 || height <= 0)
		{
			return;
		}
		int rotation = (manipulation & 0x1ff) % 360;
		boolean turned = rotation == 90 || rotation == 270;
		int outWidth = turned ? height : width;
		int[] argb = new int[width * height];
		for (int j = 0; j < height; j++)
		{
			for (int i = 0; i < width; i++)
			{
				int p = pixels[offset + j * scanlength + i];
				int alpha = format == FORMAT_444 || !transparency ? 15 : p >> 12 & 0xf;
				int colour = (alpha * 17) << 24 | (p >> 8 & 0xf) * 0x110000 | (p >> 4 & 0xf) * 0x1100 | (p & 0xf) * 0x11;
				int sx = (manipulation & FLIP_HORIZONTAL) != 0 ? width - 1 - i : i;
				int sy = (manipulation & FLIP_VERTICAL) != 0 ? height - 1 - j : j;
				int dx = sx;
				int dy = sy;
				if (rotation == 90)
				{
					dx = sy;
					dy = width - 1 - sx;
				}
				else if (rotation == 180)
				{
					dx = width - 1 - sx;
					dy = height - 1 - sy;
				}
				else if (rotation == 270)
				{
					dx = height - 1 - sy;
					dy = sx;
				}
				argb[dy * outWidth + dx] = colour;
			}
		}
		blit(argb, outWidth, turned ? width : height, x, y);
	}

	/** Fills the polygon with argb, its alpha blended over the screen. */
	public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argb)
	{
		int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
		for (int n = 0; n < nPoints; n++)
		{
			left = Math.min(left, xPoints[xOffset + n]);
			right = Math.max(right, xPoints[xOffset + n]);
			top = Math.min(top, yPoints[yOffset + n]);
			bottom = Math.max(bottom, yPoints[yOffset + n]);
		}
		int width = right - left + 1;
		int height = bottom - top + 1;
		int[] area = new int[width * height];
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				if (inside(xPoints, xOffset, yPoints, yOffset, nPoints, left + x, top + y))
				{
					area[y * width + x] = argb;
				}
			}
		}
		blit(area, width, height, left, top);
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb)
	{
		fillPolygon(new int[] {x1, x2, x3}, 0, new int[] {y1, y2, y3}, 0, 3, argb);
	}

	public void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb)
	{
		int colour = g.getColor();
		g.setColor(argb);
		g.drawLine(x1, y1, x2, y2);
		g.drawLine(x2, y2, x3, y3);
		g.drawLine(x3, y3, x1, y1);
		g.setColor(colour);
	}

	/**
	 * Blends the picture over the screen. MicroEmulator's drawRGB writes alpha as it is, so the
	 * picture is drawn as an image.
	 */
	private void blit(int[] argb, int width, int height, int x, int y)
	{
		g.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Even-odd test of the pixel's centre, with the corners taken as pixel centres. */
	private static boolean inside(int[] xs, int xOffset, int[] ys, int yOffset, int n, int px, int py)
	{
		boolean in = false;
		double cx = px + 0.5;
		double cy = py + 0.5;
		for (int a = 0, b = n - 1; a < n; b = a++)
		{
			double xa = xs[xOffset + a] + 0.5, ya = ys[yOffset + a] + 0.5;
			double xb = xs[xOffset + b] + 0.5, yb = ys[yOffset + b] + 0.5;
			if ((ya > cy) != (yb > cy) && cx < (xb - xa) * (cy - ya) / (yb - ya) + xa)
			{
				in = !in;
			}
		}
		return in;
	}
}
