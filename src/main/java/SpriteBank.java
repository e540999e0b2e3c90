/*
 * Builds an id-to-slot map from the index in the "/m" resource, then loads and frees each level's
 * sprites and draws them on request. Each of the 87 sprite ids maps to one of 79 single-sprite
 * slots or to one of 8 composite slots from 79 on. A single sprite either has every pixel decoded
 * when its level loads, or keeps its packed bytes and palette and decodes one frame at a time when
 * that frame is drawn. A composite frame is drawn by calling drawSprite again for each of its
 * parts. Ids drawn for a level must first be loaded with loadLevel.
 */
import java.io.InputStream;

/**
 * Sprite asset loader and blitter. Parses the packed {@code m} archive
 * (drawing manipulation table, transform table, level resource lists) and the
 * per-level sprite resources, then decodes the palettised ARGB4444 pixel data
 * on demand.
 *
 * Drawing flow goes: {@link #drawSprite} → {@link #selectFrame} →
 * {@code GameCanvas.direct.drawPixels(...)}. Sprites are clipped
 * vertically against {@link #clipBottom} when it is positive.
 */
public class SpriteBank
{
	/** Bottom clip line for drawn sprites; 0 disables clipping. */
	public static int clipBottom = 0;

	/**
	 * Bounding-box size per sprite id, shared with other classes; composite boxes are stored
	 * sign-extended, so readers mask them with 0xFF.
	 */
	public static short[] widths = new short[87];
	public static short[] heights = new short[87];

	/**
	 * Pixel-buffer start of the frame last chosen by selectFrame, passed as the offset to
	 * drawPixels.
	 */
	private short[] frameOffsets = new short[79];
	/** Maps a sprite id to its slot: below 79 a single sprite, from 79 on a composite group. */
	private byte[] typeIndex = new byte[87];
	/**
	 * Colour count read from the sprite header: 2, 4 or 16 means fully decoded at load, above 20
	 * means decoded per frame.
	 */
	private byte[] bitDepth = new byte[79];
	private byte[] counts = new byte[87];
	/**
	 * Frame currently held in the pixel buffer; -1 after loading so the next selectFrame always
	 * decodes.
	 */
	private byte[] lastFrame = new byte[87];
	/**
	 * 8×8 table, indexed as flipMask + partTransform * 8, giving the combined transform for a
	 * composite part.
	 */
	private byte[] transformTable = new byte[64];
	/**
	 * Number of ids in each level list, counting the closing id.
	 */
	private byte[] levelSizes = new byte[9];

	private byte[][] frameWidths = new byte[79][];
	private byte[][] frameHeights = new byte[79][];
	private byte[][] offsetX = new byte[79][];
	private byte[][] offsetY = new byte[79][];
	private byte[][] packedPixels = new byte[79][];
	private byte[][] groupSizes = new byte[8][];
	/** Sprite id lists of the loaded levels. */
	private byte[][] levelData = new byte[9][];

	/** Composite-sprite parts, 5 bytes each: sprite id, frame, x, y, transform. */
	private byte[][][][] groupParts = new byte[8][][][];

	private boolean[] hasAlpha = new boolean[79];

	/** DirectGraphics manipulation values, indexed by transform mask. */
	private short[] alphas = new short[8];

	/** ARGB4444 decoded pixel buffer per sprite. */
	private short[][] pixels = new short[79][];

	/** Per-frame pixel-buffer offsets ({@code frameStarts[sprite][frame]}). */
	private short[][] frameStarts = new short[79][];

	/** Raw palette blocks loaded from the sprite file (consumed during pixel unpacking). */
	private short[][] palette = new short[79][];

	/**
	 * Reads the level lists only to learn which ids are composites, then numbers the slots in id
	 * order.
	 */
	public SpriteBank()
	{
		int alphaIndex = 0;
		int nextSprite = 0;
		int nextGroup = 79;
		boolean[] isGroup = new boolean[87];
		try
		{
			InputStream in = getClass().getResourceAsStream("/m");
			in.skip(10L);
			// Skips the 10-byte header and a block whose length is a little-endian 16-bit value.
			in.skip(in.read() + (in.read() << 8));
			do
			{
				alphas[alphaIndex] = (short) (in.read() + (in.read() << 8));
			} while (++alphaIndex < 8);
			// The 16 manipulation bytes plus these 64 bytes are the 80 bytes that loadLevel later
			// skips.
			in.read(transformTable);
			int level = 0;
			do
			{
				// Each list starts with its first composite id and its closing id; ids read before
				// the first composite are single sprites.
				int firstGroup = in.read();
				int last = in.read();
				boolean inGroup = false;
				int n = 0;
				int cur;
				do
				{
					cur = in.read();
					if (!inGroup)
					{
						// Once the first composite id is seen, every later id in this list is
						// marked as a composite.
						inGroup = (cur == firstGroup);
					}
					isGroup[cur] = inGroup;
					n++;
				} while (cur != last);
				levelSizes[level] = (byte) n;
			} while (++level <= 8);
			in.close();
			in = null;
		}
		catch (Exception e)
		{
		}
		int i = 0;
		do
		{
			// Example: if ids 0–5 are sprites and id 6 is a composite, ids 0–5 take slots 0–5 and
			// id 6 takes slot 79.
			typeIndex[i] = isGroup[i] ? (byte) nextGroup++ : (byte) nextSprite++;
		} while (++i < 87);
		System.gc();
		loadLevel(0);
	}

	/**
	 * A negative index selects a bonus stage: -1 reads list 5 and the resource named "1", -4 reads
	 * list 8 and "4".
	 */
	public void loadLevel(int levelIndex)
	{
		int idx = levelIndex;
		if (idx < 0)
		{
			GameCanvas.bonusStage = levelIndex;
			idx = 4 - levelIndex;
		}
		InputStream in = getClass().getResourceAsStream("/m");
		try
		{
			in.skip(10L);
			// The extra 82 bytes are the 80 table bytes plus the two header bytes of list 0.
			in.skip(in.read() + (in.read() << 8) + 82);
			int skipIndex = 0;
			if (idx > 0)
			{
				do
				{
					// Each skip passes one list's ids and the two header bytes of the next list.
					in.skip(levelSizes[skipIndex] + 2);
				} while (++skipIndex < idx);
			}
			byte n = levelSizes[idx];
			byte[] arr2 = new byte[n];
			in.read(arr2);
			in.close();
			in = null;
			System.gc();
			levelData[idx] = arr2;
			String file;
			if (levelIndex > 0)
			{
				file = "gfx";
			}
			else if (levelIndex == 0)
			{
				file = "gp";
			}
			else
			{
				file = String.valueOf(-levelIndex);
			}
			in = getClass().getResourceAsStream(file);
			if (levelIndex > 0)
			{
				// Level n reads entry n-1 of a table of 16-bit offsets, then skips that many bytes
				// further.
				in.skip(levelIndex - 1 << 1);
				in.skip(in.read() + (in.read() << 8));
				System.gc();
			}
			int entry = 0;
			do
			{
				byte by = arr2[entry];
				byte type = typeIndex[by];
				if (type >= 79)
				{
					widths[by] = (short) (byte) in.read();
					heights[by] = (short) (byte) in.read();
					int cnt0 = in.read();
					int actionIndex = type - 79;
					counts[actionIndex] = (byte) cnt0;
					groupSizes[actionIndex] = new byte[cnt0];
					groupParts[actionIndex] = new byte[cnt0][][];
					int frame = 0;
					do
					{
						// Each composite frame holds a part count followed by that many 5-byte
						// part records.
						int partsCount = in.read();
						groupSizes[actionIndex][frame] = (byte) partsCount;
						groupParts[actionIndex][frame] = new byte[partsCount][5];
						int j2 = 0;
						do
						{
							in.read(groupParts[actionIndex][frame][j2]);
						} while (++j2 < partsCount);
					} while (++frame < cnt0);
				}
				else
				{
					int bits = in.read();
					bitDepth[type] = (byte) bits;
					int colorCount = in.read();
					hasAlpha[type] = (in.read() == 1);
					int count0 = in.read();
					counts[type] = (byte) count0;
					widths[by] = (short) (in.read() | (in.read() << 8));
					heights[by] = (short) (in.read() | (in.read() << 8));
					frameWidths[type] = new byte[count0];
					frameHeights[type] = new byte[count0];
					offsetX[type] = new byte[count0];
					offsetY[type] = new byte[count0];
					frameStarts[type] = new short[count0];
					in.read(frameWidths[type]);
					in.read(frameHeights[type]);
					in.read(offsetX[type]);
					in.read(offsetY[type]);
					int k = 0;
					do
					{
						frameStarts[type][k] = (short) (in.read() | (in.read() << 8));
					} while (++k < count0);
					palette[type] = new short[colorCount];
					k = 0;
					do
					{
						short color = (short) (in.read() | (in.read() << 8));
						palette[type][k] = color;
					} while (++k < colorCount);
					int frameCount = in.read() | (in.read() << 8);
					// Colour counts above 20 keep the packed bytes; the four spare entries in the
					// buffer absorb the 2 or 4 pixels that selectFrame writes at a time past an
					// odd pixel count.
					if (bits > 20)
					{
						packedPixels[type] = new byte[frameCount];
						in.read(packedPixels[type]);
						pixels[type] = new short[widths[by] * heights[by] + 4];
					}
					else
					{
						// Pixels per packed byte for 2-, 4- and 16-colour palettes
						int mask = 8;
						if (bits == 4)
						{
							mask = 4;
						}
						else if (bits == 16)
						{
							mask = 2;
						}
						pixels[type] = new short[frameCount * mask];
						int byteIndex = 0;
						// Bits per index: 2 colours give 1, 4 give 2, 16 would give 8 and are
						// capped at 4.
						int shift = bits >> 1;
						if (shift > 2)
						{
							shift = 4;
						}
						do
						{
							int cp = in.read();
							int out = byteIndex * mask;
							int p = 0;
							do
							{
								// Indices are taken from the low bits first: with 4 colours the
								// byte 0xE4 yields palette entries 0, 1, 2, 3.
								pixels[type][out] = palette[type][cp & (bits - 1)];
								cp >>= shift;
								out++;
							} while (++p < mask);
						} while (++byteIndex < frameCount);
						// The palette is no longer needed once every pixel is decoded.
						palette[type] = null;
					}
				}
				// Forces the first selectFrame after loading to decode or point at a frame.
				lastFrame[type] = -1;
			} while (++entry < n);
			in.close();
			in = null;
		}
		catch (Exception e)
		{
		}
		in = null;
		System.gc();
	}

	/**
	 * Level 0's sprites stay loaded; other levels release every per-slot array listed in their id
	 * list.
	 */
	public void unloadLevel(int levelIndex)
	{
		if (levelIndex == 0)
		{
			return;
		}
		int idx = levelIndex;
		if (idx < 0)
		{
			GameCanvas.bonusStage = 0;
			// Reverses the bonus mapping of loadLevel, so -2 frees list 6.
			idx = 4 - idx;
		}
		int entry = 0;
		byte n = levelSizes[idx];
		byte[] arr = levelData[idx];
		do
		{
			int v = typeIndex[arr[entry]];
			if (v < 79)
			{
				frameWidths[v] = null;
				frameHeights[v] = null;
				offsetX[v] = null;
				offsetY[v] = null;
				packedPixels[v] = null;
				pixels[v] = null;
				frameStarts[v] = null;
				palette[v] = null;
			}
			else
			{
				v -= 79;
				groupSizes[v] = null;
				groupParts[v] = null;
			}
		} while (++entry < n);
		arr = null;
		System.gc();
	}

	/**
	 * Keeps the RGB bits and replaces the alpha nibble, so alphaValue 8 turns 0xF123 into 0x8123.
	 */
	public void setAlpha(int actionIndex, int alphaValue)
	{
		if (alphaValue <= 0)
		{
			return;
		}
		byte slot = typeIndex[actionIndex];
		int tag = alphaValue << 12;
		// Fully decoded sprites are rewritten in place; the other kind only has its palette
		// changed.
		boolean is16 = (bitDepth[slot] <= 16);
		short[] target;
		if (is16)
		{
			target = pixels[slot];
		}
		else
		{
			target = palette[slot];
		}
		int length = target.length;
		int i = 0;
		short word;
		// Entries whose alpha nibble is 0 stay fully transparent.
		do
		{
			word = target[i];
			int masked = word & 0xF000;
			if (masked != 0)
			{
				word = (short) ((word & 0xFFF) | tag);
				target[i] = word;
			}
		} while ((i++) < length - 1);

		// The decoded frame still holds the old colours, so it is decoded again from the new
		// palette.
		int frameIdx = lastFrame[slot];
		if (!is16)
		{
			if (frameIdx >= 0)
			{
				selectFrame(slot, frameIdx, true);
			}
		}
	}

	/**
	 * Decoding is skipped when the requested frame is already current, unless force is set.
	 */
	public void selectFrame(int actionIndex, int frameIdx, boolean force)
	{
		if (force || lastFrame[actionIndex] != frameIdx)
		{
			byte depth = bitDepth[actionIndex];
			short[] palLocal = palette[actionIndex];
			// Fully decoded sprites only need the start of the frame in the existing buffer.
			if (depth <= 16)
			{
				frameOffsets[actionIndex] = frameStarts[actionIndex][frameIdx];
			}
			else
			{
				frameOffsets[actionIndex] = 0;
				// Per-frame sprites decode into the start of the buffer, where frameStarts points
				// into the packed bytes.
				int pixelCount = (frameWidths[actionIndex][frameIdx] & 0xFF) * (frameHeights[actionIndex][frameIdx] & 0xFF);
				int start = frameStarts[actionIndex][frameIdx];
				// Colour count 36 packs two 4-bit indices per byte, low nibble first; other values
				// pack four 2-bit indices.
				if (depth == 36)
				{
					if (pixels[actionIndex] != null)
					{
						for (int p = 0; p < pixelCount; p++)
						{
							byte w = packedPixels[actionIndex][start];
							int low = w & 0xF;
							pixels[actionIndex][p] = palLocal[low];
							p++;
							int high = (w & 0xFF) >> 4;
							pixels[actionIndex][p] = palLocal[high];
							start++;
						}
					}
				}
				else
				{
					if (pixels[actionIndex] != null)
					{
						for (int p = 0; p < pixelCount; p++)
						{
							int cp = packedPixels[actionIndex][start] & 0xFF;
							pixels[actionIndex][p] = palLocal[cp & 3];
							cp >>= 2;
							p++;
							pixels[actionIndex][p] = palLocal[cp & 3];
							cp >>= 2;
							p++;
							pixels[actionIndex][p] = palLocal[cp & 3];
							cp >>= 2;
							p++;
							pixels[actionIndex][p] = palLocal[cp & 3];
							start++;
						}
					}
				}
			}
		}
		// Recorded even when nothing was decoded.
		lastFrame[actionIndex] = (byte) frameIdx;
	}

	/**
	 * flipMask bit 1 mirrors horizontally, bit 2 vertically and bit 4 swaps the axes; it also
	 * indexes alphas, so it must be 0–7.
	 */
	public void drawSprite(int actionIndex, int frameIdx, int screenX, int screenY, int flipMask)
	{
		int actionIdx = typeIndex[actionIndex];
		int w = widths[actionIndex] & 0xFF;
		int h = heights[actionIndex] & 0xFF;
		boolean flipX = (flipMask & 1) != 0;
		boolean flipY = (flipMask & 2) != 0;
		boolean swapAxes = (flipMask & 4) != 0;

		if (actionIdx < 79)
		{
			int fw = frameWidths[actionIdx][frameIdx] & 0xFF;
			int fh = frameHeights[actionIdx][frameIdx] & 0xFF;
			int offX = offsetX[actionIdx][frameIdx];
			int offY = offsetY[actionIdx][frameIdx];
			int x = offX;
			int y = offY;
			if (flipX)
			{
				// Mirrors the frame inside the box: w=32, fw=10, offX=4 gives x=18.
				x = w - fw - offX;
			}
			if (flipY)
			{
				y = h - fh - offY;
			}
			if (swapAxes)
			{
				int tmp = x;
				x = y;
				y = tmp;
			}
			selectFrame(actionIdx, frameIdx, false);
			screenY += y;
			if (clipBottom > 0)
			{
				// Example: screenY 100, fh 30 and clipBottom 120 leave 20 rows; a frame starting
				// at or below the line is not drawn.
				int overflow = screenY + fh - clipBottom;
				if (overflow > 0)
				{
					fh -= overflow;
				}
				if (fh <= 0)
				{
					return;
				}
			}
			GameCanvas.direct.drawPixels(pixels[actionIdx], true, frameOffsets[actionIdx], fw, screenX + x, screenY, fw, fh, alphas[flipMask], 4444);
		}
		else
		{
			actionIdx -= 79;
			int j = 0;
			byte len = groupSizes[actionIdx][frameIdx];
			do
			{
				byte[] arr2 = groupParts[actionIdx][frameIdx][j];
				byte b0 = arr2[0];
				byte sub = arr2[1];
				int local_x = arr2[2];
				int local_y = arr2[3];
				int trans_idx = arr2[4];
				int wd = widths[b0];
				int hd = heights[b0];
				// The part's own axis swap exchanges its box size before it is mirrored inside the
				// group box.
				if ((trans_idx & 4) != 0)
				{
					int tmp = hd;
					hd = wd;
					wd = tmp;
				}
				int local_x2 = local_x;
				int local_y2 = local_y;
				if (flipX)
				{
					local_x2 = w - wd - local_x;
				}
				if (flipY)
				{
					local_y2 = h - hd - local_y;
				}
				if (swapAxes)
				{
					int tmp = local_x2;
					local_x2 = local_y2;
					local_y2 = tmp;
				}
				// Draws the part recursively with the combined transform.
				drawSprite(b0, sub, screenX + local_x2, screenY + local_y2, transformTable[flipMask + (trans_idx << 3)]);
				j++;
			} while (j <= len - 1);
		}
	}

	/**
	 * Draws frame 0 first and frame 1 for each later tile; length 40 with step 16 draws tiles at
	 * offsets 0, 16 and 32.
	 */
	public void drawRepeated(int actionIndex, int x, int y, int length, int step, boolean vertical, int flipMask)
	{
		int currentX = x;
		int currentY = y;
		int remaining = length;
		int i = 0;
		while (remaining > 0)
		{
			drawSprite(actionIndex, i, currentX, currentY, flipMask);
			if (vertical)
			{
				currentY += step;
			}
			else
			{
				currentX += step;
			}
			remaining -= step;
			i = 1;
		}
	}
}
