import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources in their plainest working form: /m (tables, stage scripts, sprite
 * lists, texts and sounds), the sprite files gp, gfx and 1 to 4, /tbg and the three images.
 * Run by hand from the project folder:
 * javac -d target/tools tools/*.java && java -cp target/tools MakeResources src/main/resources
 */
public class MakeResources
{
	static final int GROUP = -1;

	/**
	 * One row per sprite id: width, height, frames, ARGB4444 colour, list (-1 for none). A group
	 * has GROUP as its colour, and its frames each show one part: the id in the next column, with
	 * the same frame number.
	 */
	static final int[][] SPRITES = {
		{77, 55, 5, 0xf840, 5}, // 0 part of boss 31
		{36, 56, 4, 0xf484, 6}, // 1 part of boss 32
		{72, 66, 5, 0xf448, 7}, // 2 part of boss 33
		{73, 43, 4, 0xf844, 8}, // 3 part of boss 34
		{4, 2, 2, 0xfcc4, 1}, // 4 trail of type 13
		{16, 28, 1, 0x88cf, 0}, // 5 shield
		{4, 6, 10, 0xffff, 0}, // 6 digits
		{4, 6, 10, 0xfff0, 0}, // 7 lives digit
		{128, 21, 1, GROUP, 0, 10}, // 8 panel
		{6, 4, 1, 0xff00, 0}, // 9 boss marker
		{64, 21, 1, 0xf334, 0}, // 10 half of the panel
		{16, 20, 5, 0xf6a2, 2}, // 11 part of type 20
		{16, 15, 1, 0xf9a6, 4}, // 12 part of type 46
		{24, 20, 3, 0xf975, 4}, // 13 part of type 57
		{4, 7, 2, 0xf777, 4}, // 14 column of type 46
		{1, 1, 1, 0, -1}, {1, 1, 1, 0, -1}, {1, 1, 1, 0, -1}, {1, 1, 1, 0, -1}, // 15-18
		{1, 1, 1, 0, -1}, {1, 1, 1, 0, -1}, {1, 1, 1, 0, -1}, {1, 1, 1, 0, -1}, // 19-22
		{1, 1, 1, 0, -1}, {1, 1, 1, 0, -1}, {1, 1, 1, 0, -1}, {1, 1, 1, 0, -1}, // 23-26
		{14, 14, 1, 0xff80, 8}, // 27 marker of boss 34
		{8, 8, 1, 0xf0ff, 0}, // 28 code icon
		{28, 24, 14, 0xf2af, 0}, // 29 type 0, the player
		{6, 6, 1, 0xff00, 0}, {6, 6, 1, 0xf0f0, 0}, {6, 6, 1, 0xf00f, 0}, {6, 6, 1, 0xfff0, 0}, {6, 6, 1, 0xff0f, 0}, // 30-34 pickups
		{8, 8, 1, 0xff88, 0}, {8, 8, 1, 0xf8f8, 0}, {8, 8, 1, 0xf88f, 0}, // 35-37 upgrades
		{8, 5, 1, 0xfe44, 0}, // 38 type 9
		{14, 10, 3, 0xfc8c, 0}, {14, 10, 3, 0xf8cc, 0}, {14, 10, 3, 0xfcc8, 0}, // 39-41 types 10-12
		{12, 10, 3, 0xf6c6, 1}, // 42 type 13
		{14, 12, 2, 0xfa66, 0}, // 43 type 14
		{12, 12, 1, 0xfa0a, 3}, // 44 type 15
		{16, 16, 3, 0xf6a6, 1}, // 45 type 16
		{16, 12, 3, 0xf886, 1}, // 46 type 17
		{14, 12, 2, 0xfa86, 2}, // 47 type 18
		{16, 12, 2, 0xfb74, 2}, // 48 type 19
		{16, 20, 5, GROUP, 2, 11}, // 49 type 20
		{4, 8, 1, 0xffa0, 4}, // 50 type 21
		{16, 14, 3, 0xfc94, 2}, // 51 type 22
		{16, 14, 3, 0xfb84, 2}, // 52 type 23
		{18, 12, 2, 0xf66c, 3}, // 53 type 24
		{14, 14, 2, 0xf6ac, 3}, // 54 type 25
		{12, 12, 1, 0xf8ac, 3}, // 55 type 26
		{18, 14, 2, 0xf96c, 3}, // 56 type 27
		{20, 20, 6, 0xfc64, 4}, // 57 type 28
		{24, 24, 1, 0xfa48, 4}, // 58 type 29
		{24, 12, 1, 0xfccc, 4}, // 59 type 30
		{77, 55, 5, GROUP, 5, 0}, // 60 boss 31
		{36, 56, 4, GROUP, 6, 1}, // 61 boss 32
		{72, 66, 5, GROUP, 7, 2}, // 62 boss 33
		{73, 43, 4, GROUP, 8, 3}, // 63 boss 34
		{6, 4, 1, 0xfff8, 1}, // 64 type 35
		{12, 8, 1, 0xff60, 0}, // 65 type 36
		{6, 6, 1, 0xff84, 2}, // 66 type 37
		{6, 6, 1, 0xff64, 0}, // 67 type 38
		{6, 6, 1, 0xffa4, 2}, // 68 type 39
		{10, 4, 1, 0xff48, 3}, // 69 type 40
		{8, 8, 1, 0xfa4f, 0}, // 70 type 41
		{6, 6, 1, 0xff4a, 3}, // 71 type 42
		{10, 4, 1, 0xff6a, 3}, // 72 type 43
		{6, 6, 1, 0xffc8, 2}, // 73 type 44
		{12, 16, 2, 0xfc60, 5}, // 74 type 45
		{16, 15, 1, GROUP, 4, 12}, // 75 type 46
		{8, 8, 1, 0xf8f4, 0}, // 76 type 47
		{10, 4, 1, 0xff26, 0}, // 77 type 48
		{8, 3, 1, 0xfff6, 0}, // 78 type 49
		{6, 4, 1, 0xf6ff, 0}, // 79 type 50
		{5, 5, 1, 0xfcf6, 0}, // 80 type 51
		{8, 8, 2, 0xffb4, 0}, {8, 8, 2, 0xfb4f, 0}, {8, 8, 2, 0xf4fb, 0}, // 81-83 types 52-54
		{14, 15, 3, 0xfadf, 0}, // 84 type 55
		{6, 6, 2, 0xffff, 0}, // 85 type 56
		{24, 20, 3, GROUP, 4, 13}, // 86 type 57
	};

	/** Digits 0 to 9 in 3x5 pixels, a row of three bits a line, top row first. */
	static final int[] DIGITS = {
		075557, 026227, 071747, 071717, 055711, 074717, 074757, 071111, 075757, 075717,
	};

	/** Frame per boss state of types 31 (36 states), 32 (36), 33 (44) and 34 (8). */
	static final String BOSS_FRAMES_A = "012121212333333333333334444444444440";
	static final String BOSS_FRAMES_B = "012222222222233333333333333333333333";
	static final String BOSS_FRAMES_C = "01212121230000330000330000001444444444444440";
	static final String BOSS_FRAMES_D = "11111100";

	/** Start velocity x, y of types 0 to 57, and points and hit points of types 13 to 34. */
	static final int[][] TYPES = {
		{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, // 0-8
		{0, 0}, {-2, 0}, {-2, 0}, {-2, 0}, // 9-12
		{0, 0, 100, 20}, {-3, 0, 50, 10}, {-2, 0, 200, 30}, {-1, 0, 150, 30}, {0, 0, 200, 40}, // 13-17
		{-2, 0, 100, 20}, {0, 0, 200, 40}, {0, 0, 300, 50}, {0, -3, 10, 10}, {0, 0, 200, 40}, // 18-22
		{0, 0, 200, 40}, {-2, 0, 150, 30}, {-2, 0, 150, 30}, {-2, 0, 100, 20}, {-1, 0, 250, 40}, // 23-27
		{-1, 0, 300, 50}, {-1, 0, 300, 30}, {0, 4, 50, 20}, // 28-30
		{0, 0, 5000}, {0, -2, 6000}, {-2, 0, 7000}, {-4, 0, 8000}, // 31-34 bosses
		{-4, 0}, {-4, 0}, {-3, -3}, {-3, -6}, {-4, 0}, {-5, 0}, {-3, -3}, {-2, 3}, {-6, 0}, {-4, 0}, // 35-44
		{0, -4}, {0, -2}, {-4, -5}, {-5, 0}, // 45-48
		{8, 0}, {6, 0}, {7, 0}, // 49-51 the player's shots
		{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, // 52-57
	};

	/** Drop chance in percent and pickup caps of types 1 to 5, per stage. */
	static final int[] DROP_CHANCE = {30, 30, 25, 25};
	static final int[][] PICKUP_CAPS = {{1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}, {1, 1, 1, 1, 1}};
	/** Damage and fire delay in ticks, per weapon and level. */
	static final int[][] DAMAGE = {{10, 15, 20}, {8, 10, 12}, {6, 8, 10}};
	static final int[][] FIRE_DELAY = {{4, 3, 2}, {5, 4, 3}, {6, 5, 4}};
	/** HUD icon offsets: x, y - 107 of the three weapons, then of the five pickups. */
	static final int[] HUD = {90, 7, 102, 7, 114, 7, 24, 8, 35, 8, 46, 8, 57, 8, 68, 8};

	/**
	 * The four stage scripts: groups parted by '/', sprites by ',', each type:y/8. Each group
	 * waits 64 frames for the next; the last waits for ever.
	 */
	static final String[] STAGES = {
		"16:4/13:14/10:3/17:0/16:3,16:9/9:5/13:0/11:4/17:0/12:6/13:14/16:6/10:8/17:0/13:0,13:14/16:4/9:6/17:0,13:14/16:3,16:8/13:0,17:0",
		"14:3,14:8/19:0/10:5/20:0/18:4,18:8/22:0/9:4/23:0/11:6/14:2,14:6,14:10/19:0/12:3/20:0/18:5,18:9/22:0,14:4/23:0/14:3,14:8/18:6/19:0,14:5/18:4,18:8",
		"24:3,24:8/15:5/10:4/25:6/26:3,26:8/27:5/9:5/24:2,24:9/11:3/25:4,26:7/15:6/12:5/27:3,27:8/24:5/26:2,26:9/25:6/27:4/24:3,24:8/26:5,25:8/27:6,24:3",
		"28:4/57:0/10:3/29:3/46:0/28:2,28:8/9:5/57:0/11:6/29:4/46:0/12:4/28:5/57:0,28:2/29:5/46:0/28:3,28:8/29:4/28:6/28:2,28:9/29:5,28:3",
	};

	/** Ten tone clips, ids 0 to 9: tempo index, then note values (1 C to 12 H, 0 a pause). */
	static final int[][] SOUNDS = {
		{20, 5, 3, 1}, {14, 8, 6, 5, 1}, {24, 1, 5, 8, 12}, {28, 8}, {22, 1, 5, 8},
		{28, 1}, {20, 3, 1}, {24, 5, 8, 12}, {28, 12}, {22, 8, 5, 8, 12},
	};

	public static void main(String[] args) throws IOException
	{
		File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
		dir.mkdirs();
		writeSprites(dir);
		write(new File(dir, "m"), archive());
		write(new File(dir, "tbg"), backgrounds());
		image(new File(dir, "logo.png"), 96, 32, 0x602020);
		image(new File(dir, "title.png"), 128, 40, 0x203060);
		image(new File(dir, "e.png"), 128, 97, 0x204020);
	}

	static void write(File file, byte[] data) throws IOException
	{
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}

	static void image(File file, int width, int height, int rgb) throws IOException
	{
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				img.setRGB(x, y, rgb);
			}
		}
		ImageIO.write(img, "png", file);
	}

	static void le16(ByteArrayOutputStream out, int v)
	{
		out.write(v & 0xff);
		out.write(v >> 8 & 0xff);
	}

	static void be16(ByteArrayOutputStream out, int v)
	{
		out.write(v >> 8 & 0xff);
		out.write(v & 0xff);
	}

	/** /m: its seven blocks behind their distances. */
	static byte[] archive() throws IOException
	{
		return indexed(tables(), stage(0), stage(1), stage(2), stage(3), spriteLists(), texts());
	}

	/**
	 * A little-endian distance per block, each counted from just after itself to its block, then
	 * the blocks: the layout of /m, gfx and /tbg.
	 */
	static byte[] indexed(byte[]... blocks)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int start = blocks.length * 2;
		for (int i = 0; i < blocks.length; i++)
		{
			le16(out, start - (i * 2 + 2));
			start += blocks[i].length;
		}
		for (byte[] block : blocks)
		{
			out.write(block, 0, block.length);
		}
		return out.toByteArray();
	}

	static int frames(int id)
	{
		return SPRITES[id][2];
	}

	/** LevelEngine's tables. */
	static byte[] tables()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int t = 0; t < 58; t++)
		{
			int[] r = TYPES[t];
			out.write(r[0]);
			out.write(r[1]);
			if (t >= 13 && t < 35)
			{
				le16(out, r[2]);
				if (t < 31)
				{
					out.write(r[3]);
				}
			}
		}
		for (int s = 0; s < 4; s++)
		{
			out.write(DROP_CHANCE[s]);
		}
		for (int s = 0; s < 4; s++)
		{
			for (int k = 0; k < 5; k++)
			{
				out.write(PICKUP_CAPS[s][k]);
			}
		}
		for (int[][] table : new int[][][] {DAMAGE, FIRE_DELAY})
		{
			for (int w = 0; w < 3; w++)
			{
				for (int l = 0; l < 3; l++)
				{
					out.write(table[w][l]);
				}
			}
		}
		// Collision: every frame of a type shares one box, the size of its sprite.
		for (int t = 0; t < 52; t++)
		{
			int id = t + 29;
			int n = frames(id);
			out.write(0);
			out.write(n + 5);
			out.write(0);
			out.write(0);
			out.write(0);
			for (int f = 0; f < n; f++)
			{
				out.write(n);
			}
			out.write(1);
			out.write(0);
			out.write(0);
			out.write(SPRITES[id][0]);
			out.write(SPRITES[id][1]);
		}
		for (String table : new String[] {BOSS_FRAMES_A, BOSS_FRAMES_B, BOSS_FRAMES_C, BOSS_FRAMES_D})
		{
			for (int i = 0; i < table.length(); i++)
			{
				out.write(table.charAt(i) - '0');
			}
		}
		for (int v : HUD)
		{
			out.write(v);
		}
		return out.toByteArray();
	}

	/** A stage block: its length, the first delay, then the groups. */
	static byte[] stage(int s)
	{
		ByteArrayOutputStream script = new ByteArrayOutputStream();
		// (40 << 2) - 128 gives a first delay of 32 frames.
		script.write(40);
		String[] groups = STAGES[s].split("/");
		for (int g = 0; g < groups.length; g++)
		{
			String[] sprites = groups[g].split(",");
			script.write(sprites.length);
			for (String sprite : sprites)
			{
				String[] typeY = sprite.split(":");
				script.write(Integer.parseInt(typeY[0]));
				script.write(Integer.parseInt(typeY[1]));
				script.write(0);
			}
			script.write(g < groups.length - 1 ? 16 : 0);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		le16(out, script.size());
		out.write(script.toByteArray(), 0, script.size());
		return out.toByteArray();
	}

	/** Point map of flipMask m (1 mirrors x, 2 mirrors y, 4 swaps axes) as a 2x2 matrix. */
	static int[] matrix(int m)
	{
		int a = (m & 1) != 0 ? -1 : 1;
		int d = (m & 2) != 0 ? -1 : 1;
		return (m & 4) != 0 ? new int[] {0, d, a, 0} : new int[] {a, 0, 0, d};
	}

	/** SpriteBank's block: manipulations, transform table and the nine id lists. */
	static byte[] spriteLists()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Flips first (0x2000 x, 0x4000 y), then a counter-clockwise turn.
		int[] manipulation = {0, 0x2000, 0x4000, 0x6000, 0x2000 | 90, 90, 270, 0x4000 | 90};
		for (int v : manipulation)
		{
			le16(out, v);
		}
		// Row: the part's own flipMask t; column: the outer flipMask f; value: f after t.
		for (int t = 0; t < 8; t++)
		{
			for (int f = 0; f < 8; f++)
			{
				int[] a = matrix(f);
				int[] b = matrix(t);
				int[] c = {a[0] * b[0] + a[1] * b[2], a[0] * b[1] + a[1] * b[3], a[2] * b[0] + a[3] * b[2], a[2] * b[1] + a[3] * b[3]};
				for (int m = 0; m < 8; m++)
				{
					if (java.util.Arrays.equals(c, matrix(m)))
					{
						out.write(m);
					}
				}
			}
		}
		for (int list = 0; list < 9; list++)
		{
			byte[] ids = list(list);
			int firstGroup = 255;
			for (byte id : ids)
			{
				if (firstGroup == 255 && SPRITES[id][3] == GROUP)
				{
					firstGroup = id;
				}
			}
			out.write(firstGroup);
			out.write(ids[ids.length - 1]);
			out.write(ids, 0, ids.length);
		}
		return out.toByteArray();
	}

	/** The ids of a list: its single sprites, then its groups, each in id order. */
	static byte[] list(int list)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int pass = 0; pass < 2; pass++)
		{
			for (int id = 0; id < SPRITES.length; id++)
			{
				if (SPRITES[id][4] == list && (SPRITES[id][3] == GROUP) == (pass == 1))
				{
					out.write(id);
				}
			}
		}
		return out.toByteArray();
	}

	/** One list's sprites in the layout that SpriteBank.loadLevel reads. */
	static byte[] sprites(int list)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte id : list(list))
		{
			int[] s = SPRITES[id];
			int n = s[2];
			if (s[3] == GROUP)
			{
				out.write(s[0]);
				out.write(s[1]);
				out.write(n);
				for (int f = 0; f < n; f++)
				{
					// The panel is its half twice, the second mirrored; the others one part.
					boolean panel = id == 8;
					out.write(panel ? 2 : 1);
					out.write(new byte[] {(byte) s[5], (byte) f, 0, 0, 0}, 0, 5);
					if (panel)
					{
						out.write(new byte[] {(byte) s[5], 0, 64, 0, 1}, 0, 5);
					}
				}
				continue;
			}
			// Two colours: 0 transparent, 1 the sprite's; eight pixels a byte, lowest bit first.
			int w = s[0];
			int h = s[1];
			boolean digits = id == 6 || id == 7;
			int frameBytes = (w * h + 7) / 8;
			out.write(2);
			out.write(2);
			out.write(1);
			out.write(n);
			le16(out, w);
			le16(out, h);
			for (int part = 0; part < 4; part++)
			{
				for (int f = 0; f < n; f++)
				{
					out.write(part == 0 ? w : part == 1 ? h : 0);
				}
			}
			for (int f = 0; f < n; f++)
			{
				// Pixel offsets: a flat sprite shares one frame, each digit has its own.
				le16(out, digits ? f * frameBytes * 8 : 0);
			}
			le16(out, 0);
			le16(out, s[3]);
			int count = digits ? n : 1;
			le16(out, count * frameBytes);
			for (int f = 0; f < count; f++)
			{
				byte[] bits = new byte[frameBytes];
				for (int p = 0; p < w * h; p++)
				{
					int x = p % w;
					int y = p / w;
					boolean on = !digits || x < 3 && y < 5 && (DIGITS[f] >> (14 - y * 3 - x) & 1) != 0;
					if (on)
					{
						bits[p >> 3] |= 1 << (p & 7);
					}
				}
				out.write(bits, 0, frameBytes);
			}
		}
		return out.toByteArray();
	}

	static void writeSprites(File dir) throws IOException
	{
		write(new File(dir, "gp"), sprites(0));
		write(new File(dir, "gfx"), indexed(sprites(1), sprites(2), sprites(3), sprites(4)));
		for (int boss = 1; boss <= 4; boss++)
		{
			write(new File(dir, String.valueOf(boss)), sprites(4 + boss));
		}
	}

	/** The text block: texts as writeUTF writes them, then the sound clips. */
	static byte[] texts() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(Texts.TEXTS.length);
		for (String text : Texts.TEXTS)
		{
			out.writeUTF(text);
		}
		byte[][] clips = new byte[SOUNDS.length][];
		for (int i = 0; i < clips.length; i++)
		{
			clips[i] = tone(SOUNDS[i]);
		}
		out.write(clips.length);
		// GameCanvas takes clip i as offset[i + 1] - offset[i] + 2 bytes.
		int offset = 0;
		for (int i = 0; i <= clips.length; i++)
		{
			out.write(offset & 0xff);
			out.write(offset >> 8);
			if (i < clips.length)
			{
				offset += clips[i].length - 2;
			}
		}
		for (byte[] clip : clips)
		{
			out.write(clip);
		}
		out.close();
		return bytes.toByteArray();
	}

	/** A tone clip in the Smart Messaging ringing tone format: one pattern of sixteenth notes. */
	static byte[] tone(int[] clip)
	{
		Bits bits = new Bits();
		bits.put(2, 8); // command length
		bits.put(0x25, 7); // ringing tone programming
		bits.put(0x1d, 7); // sound
		bits.put(1, 3); // basic song
		bits.put(0, 4); // no title
		bits.put(1, 8); // one pattern
		bits.put(0, 3); // pattern header
		bits.put(0, 2); // pattern A
		bits.put(0, 4); // no loop
		bits.put(clip.length, 8); // instructions: the tempo and the notes
		bits.put(4, 3);
		bits.put(clip[0], 5);
		for (int i = 1; i < clip.length; i++)
		{
			bits.put(1, 3); // note
			bits.put(clip[i], 4);
			bits.put(4, 3); // a sixteenth
			bits.put(0, 2);
		}
		bits.align();
		bits.put(0, 8); // command end
		return bits.out.toByteArray();
	}

	static class Bits
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int current;
		int used;

		void put(int value, int count)
		{
			for (int i = count - 1; i >= 0; i--)
			{
				current = current << 1 | (value >> i & 1);
				if (++used == 8)
				{
					out.write(current);
					current = 0;
					used = 0;
				}
			}
		}

		void align()
		{
			if (used > 0)
			{
				put(0, 8 - used);
			}
		}
	}

	/** Sky colour (top and bottom), grass and earth of maps 1 to 4, in 12-bit RGB. */
	static final int[][] MAPS = {
		{0x38c, 0x9cf, 0x3a3, 0x752}, {0xc84, 0xfd8, 0xda5, 0xa63}, {0x213, 0x546, 0x777, 0x444}, {0x200, 0x622, 0x933, 0x411},
	};

	/** /tbg: a distance per map, then the maps. */
	static byte[] backgrounds()
	{
		return indexed(map(0), map(1), map(2), map(3));
	}

	/** Ground height of a 16-pixel block: 16 or 32, in runs whose length differs per map. */
	static int height(int map, int block)
	{
		return block / (5 + map) % 2 == 0 ? 16 : 32;
	}

	static byte[] map(int m)
	{
		int[] c = MAPS[m];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int col = 0; col < 192; col++)
		{
			out.write(height(m, col >> 1));
		}
		// Far layer: one tile wide, a flat tile a row, its colour blending from top to bottom.
		// Map 4's is 96 pixels high: GameCanvas fills the strip below it on stage 4.
		int rows = m == 3 ? 12 : 14;
		out.write(0);
		be16(out, 1);
		be16(out, rows);
		out.write(0);
		be16(out, rows);
		out.write(0);
		be16(out, rows);
		out.write(0);
		for (int r = 0; r < rows; r++)
		{
			int colour = 0;
			for (int shift = 0; shift <= 8; shift += 4)
			{
				int top = c[0] >> shift & 0xf;
				int bottom = c[1] >> shift & 0xf;
				colour |= (top + (bottom - top) * r / (rows - 1)) << shift;
			}
			for (int i = 0; i < 4; i++)
			{
				be16(out, colour);
			}
		}
		for (int r = 0; r < rows; r++)
		{
			out.write(r);
		}
		out.write(new byte[rows * 16], 0, rows * 16);
		for (int r = 0; r < rows; r++)
		{
			out.write(r);
		}
		// Plane 0: tile 0 clear, 1 grass, 2 earth; block 0 clear, 1 grass over earth, 2 earth.
		// Plane 1: all clear.
		for (int plane = 0; plane < 2; plane++)
		{
			int blocks = plane == 0 ? 3 : 1;
			int tiles = blocks;
			out.write(0);
			be16(out, 2);
			be16(out, blocks * 2);
			out.write(0);
			be16(out, tiles);
			out.write(0);
			be16(out, tiles);
			out.write(0);
			for (int t = 0; t < tiles; t++)
			{
				int colour = t == 0 ? 4095 : c[t + 1];
				for (int i = 0; i < 4; i++)
				{
					be16(out, colour);
				}
			}
			for (int t = 0; t < tiles; t++)
			{
				out.write(t);
			}
			out.write(new byte[tiles * 16], 0, tiles * 16);
			int[][] entries = {{0, 0, 0, 0}, {1, 1, 2, 2}, {2, 2, 2, 2}};
			for (int b = 0; b < blocks; b++)
			{
				for (int e = 0; e < 4; e++)
				{
					out.write(0);
					out.write(entries[b][e]);
				}
			}
			for (int row = 0; row < 7; row++)
			{
				for (int col = 0; col < 96; col++)
				{
					int top = 7 - height(m, col) / 16;
					out.write(plane == 1 || row < top ? 0 : row == top ? 1 : 2);
				}
			}
		}
		return out.toByteArray();
	}
}
