/*
 * A full-screen canvas that runs the whole game on its own thread. run() moves a numeric state
 * through intro, menus, gameplay, a code-entry sequence, score screens and highscore entry,
 * calling LevelEngine and TileBackground for play and view()/setScreen() for menus, then repaints
 * so paint() draws the same state. Key callbacks only set static flags (direction flags, fire,
 * keyCode, anyKeyPressed), which the loop reads and clears. Texts, menu definitions and sound
 * clips come from the resource "/m" in the constructor. Highscores, options and one save snapshot
 * share a 77-byte record written by saveData and read by loadData.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Der GameLoop...
public class GameCanvas extends FullCanvas implements Runnable, SoundListener
{
	// Cheat-Eingabe im Intro
	private int[][] cheatCode = {{'4', '6', '3'}, {'9', '2', '7', '7', 0}, {'7', '6', '9', '3', '7'}};
	/**
	 * Digits needed to finish each cheatCode row; row 1 counts only four, and its fifth entry is
	 * supplied by whatever digit is pressed next.
	 */
	private int[] sizeOfCheats = {3, 4, 5};
	/**
	 * Row of cheatCode being matched, chosen by the first digit typed.
	 */
	private int lastCheat;
	/**
	 * Number of digits of the current cheat matched so far; 0 means no cheat entry is in progress.
	 */
	private int index;
	/**
	 * Stage copied into stage at state 39; state 49 resets it to 1 and the second cheat can change
	 * it.
	 */
	private int level;

	/**
	 * Cleared on every level load at state 40; when set, the code sequence and score screen end
	 * the run instead of going on to the next stage.
	 */
	public static boolean finalLevel;
	public static boolean cheatActive, cheatBonus;
	public static boolean inMenu = true;
	/**
	 * A negative value names an extra level that is unloaded together with the current stage.
	 */
	public static int bonusStage = 0;

	/**
	 * Ticks left for code entry at state 25, starting at 106; paint shows countdown / 13 + 1, so
	 * 106 shows 9 and 12 shows 1.
	 */
	private int countdown;
	/**
	 * Player Y saved at state 17 so state 35 can walk the player back to it one pixel per frame.
	 */
	private int playerYBackup;
	/**
	 * Pixel width of the whole code string; paint uses half of it to right-align the shrinking
	 * code at the spot where the full code was centred.
	 */
	private int codeWidth;
	/**
	 * scrollPos value at which the scrolling text of states 48 and 50 ends and the fade-out
	 * starts.
	 */
	private int scrollLimit;
	/**
	 * Ticks since messageStartTick; it picks the message colour and the message is cleared once it
	 * reaches 13.
	 */
	private int messageAge;
	/**
	 * Tick at which code entry started; countdown is measured from it.
	 */
	private int codeStartTick;
	/**
	 * Ticks since the last name-entry key; bit 1 blinks the cursor and reaching 20 on a filled
	 * slot moves the cursor on.
	 */
	int cursorBlink;

	/**
	 * Corners of the full 128x128 screen, filled with translucent black each frame so the picture
	 * darkens step by step during fades.
	 */
	private int[] polyX = {0, 128, 128, 0};
	private int[] polyY = {0, 0, 128, 128};

	// Namenseingabe fuer den Highscore
	public static int lastPress;
	/**
	 * Presses of the same key on the current slot, used to cycle through that key's letters.
	 */
	public static int charCycle;
	public static char[] nameChars;
	/**
	 * Random code digits as chars; codeLength is stage + 4, so eight slots allow stages up to 4.
	 */
	public static char[] codeDigits = new char[8];
	public static int cursorPos;
	/**
	 * Letters on keys 2 to 9; the first letter of a key is 'a' plus the sizes of all keys before
	 * it.
	 */
	int[] keySize = {3, 3, 3, 3, 3, 4, 3, 4};

	// Spielstand-Sicherung
	public static int savedPoints;
	/**
	 * Stage, lives, score, difficulty and weapon levels below form the continue snapshot, taken at
	 * state 40 and restored when continue is chosen.
	 */
	public static int savedStage;
	public static int savedScore;
	public static int savedDifficulty;
	/**
	 * Recounted on continue as the number of LevelEngine.scoreThresholds that the restored score
	 * reaches.
	 */
	public static int medals;
	/**
	 * X of the ticker text; 128 hides it, and while shown it moves 3 px left per paint and returns
	 * to 128 after passing -300.
	 */
	public static int tickerX;
	/**
	 * Index of the chosen difficulty entry, set at state 49 as the menu's return value minus one.
	 */
	public static int difficulty;
	public static int codeLength;
	/**
	 * Code digits already entered correctly; p3 shows only the digits from here on.
	 */
	public static int codePos;
	/**
	 * Letter spread of the ending title, counted from 64 down to 0 at state 51.
	 */
	public static int titleOffset;
	/**
	 * Two-bit weapon levels restored into LevelEngine.weaponLevels on continue.
	 */
	private byte[] savedWeapons = new byte[3];
	/**
	 * Opened and closed within saveData or loadData and set back to null after saving.
	 */
	private RecordStore rs;
	private Image titleImage;
	/**
	 * When false, setScreen leaves out the continue entry of screens 0 and 4.
	 */
	private boolean hasSavegame = true;
	/**
	 * Set when setScreen dropped the continue row, so view() shifts later selections by one to
	 * keep their meaning.
	 */
	private boolean continueHidden;
	/**
	 * Set by hideNotify and cleared by showNotify; while set, run() only sleeps.
	 */
	private boolean paused = false;
	/**
	 * Stored as bit 0x10 of byte 71 and set after the ending on a difficulty above 0; while false,
	 * difficulty screen 5 loses its last entry and the ending blinks texts 38 and 39.
	 */
	private boolean unlocked;

	public static int stage;
	public static int score;
	/**
	 * Last key pressed; it is not cleared on release, so states also check anyKeyPressed.
	 */
	public static int keyCode = 0;
	public static int titleX;
	public static int titleY;
	/**
	 * Counter shared by many states for fades and delays; each state sets it before a sequence
	 * that counts on it.
	 */
	public static int count;

	/**
	 * Result of the last code entry; true adds 1000 to the level score screen.
	 */
	public static boolean codeSuccess;
	public static boolean left = false;
	public static boolean up = false;
	public static boolean right = false;
	public static boolean down = false;
	public static boolean fire = false;
	public static boolean changeWeapon = false;
	/**
	 * Set on every press and cleared on release, by hideNotify and by states once they act on a
	 * key, so one press triggers one action.
	 */
	public static boolean anyKeyPressed = false;
	/** Set by TileBackground.loadLevel once it has read a map. */
	public static boolean mapLoaded;
	/**
	 * Index 0 gates playSound, 1 the backlight and 2 vibration; all four are saved as bits of byte
	 * 70 and listed on options screen 1.
	 */
	public static boolean[] optionEnabled = {true, true, true, true};

	/**
	 * Fetched lazily from the paint Graphics; state 40 clears it so the next paint fetches it
	 * again.
	 */
	public static DirectGraphics direct = null;

	/**
	 * All strings from "/m"; code uses fixed indices, and entries 52 + screenId hold the menu
	 * definitions parsed by setScreen.
	 */
	public static String[] texts;
	public static String messageLine1, messageLine2;

	/**
	 * Text rows of the code sequence drawn at fixed heights by paint.
	 */
	private String p0, p1, p2, p3, p5;

	/**
	 * Colours for p0 to p5; a negative value hides that row, which is how rows appear and vanish
	 * during fades.
	 */
	public static int color0, color1, color2, color3, color5;

	public static TileBackground back;

	/**
	 * State resumed when the pause menu returns 100.
	 */
	private int returnState;
	/**
	 * Highscore slot 0 to 4 that the new name will take, found at state 44.
	 */
	private int rank;
	private int listColor;
	/**
	 * Horizontal offset of the two discs in states 18 and 35: 94 puts them apart, 0 overlaps them.
	 */
	private int circleOffset;
	/**
	 * Y of the headline row, slid from -20 down to 0 one pixel per frame.
	 */
	private int headlineY;
	private LevelEngine engine;

	public static Random rand = new Random();
	/**
	 * States below 17 are play with HUD, 17 to 35 the code sequence, and 36 and up intro, menus,
	 * scores and endings.
	 */
	public static int state;
	public static int levelStartTick = 0;
	public static int messageStartTick = 0;
	/**
	 * Frame counter advanced only in play and code states and in states 16 and 51, so it measures
	 * game time.
	 */
	public static int tick;
	public static byte[] terrainHeights;

	/**
	 * Highscores, best first; the defaults are 500 down to 100.
	 */
	public static int[] scores = new int[5];
	/**
	 * Ten chars per name; nameLengths gives how many are used.
	 */
	private char[][] highscoreNames = new char[5][10];
	private byte[] nameLengths = new byte[5];

	/**
	 * Row height and row spacing per fontIndex: 0 is the medium font, 1 the small font.
	 */
	private final int[] itemHeight = {15, 10};
	private final int[] lineSpacing = {16, 11};

	Font[] font = new Font[2];

	// Menue-Daten
	int keyDelay;
	/**
	 * Frames before select or back act again (5); keyDelay does the same for up and down with 3.
	 */
	int selectDelay;
	int fontIndex;
	int selection;
	/**
	 * Selectable rows items[1] to items[itemCount]; items[0] is the heading.
	 */
	int itemCount;
	/**
	 * 2 is plain text without selection, 4 a text page that setScreen reflows and then turns into
	 * 2, and 0 disables the back key.
	 */
	int menuType;
	/**
	 * Row strings of the current screen; 70 slots, cleared on each screen change and when play
	 * resumes.
	 */
	String[] items = new String[70];
	/**
	 * Current vertical offset of the list; states 48 and 50 also use it as the scrolling text
	 * position.
	 */
	int scrollPos;
	/**
	 * Offset the list eases toward in drawMessageBar, 4 px per frame.
	 */
	int scrollTarget;
	/**
	 * Starts at 10 so the first setScreen(0) counts as a change and resets the list.
	 */
	int screenId = 10;
	/**
	 * Screen the back key returns to.
	 */
	int previousScreen;
	/**
	 * Set while drawMessageBar draws the list; setScreen waits on it so items are not cleared in
	 * the middle of a frame.
	 */
	volatile boolean busy = false;

	static Font smallFont = null;
	static Font mediumFont = null;

	/**
	 * One-byte scratch for separator characters while parsing a menu definition.
	 */
	byte[] separator = new byte[1];
	/**
	 * Scratch chars for menu lines, wrapped text and the dot leaders of the highscore list.
	 */
	char[] textBuffer = new char[900];

	/**
	 * 0 while a clip plays, 1 when idle; set by playSound and by the sound listener.
	 */
	private volatile int soundState = 1;
	private Sound sound;
	/**
	 * Priority of the clip now playing; 0 when idle, so any clip may start.
	 */
	private volatile int currentPriority = 0;
	private byte[][] audio;
	/**
	 * Priority per sound id; a new clip starts only if its priority beats the playing one.
	 */
	private byte[] priority = {5, 5, 4, 2, 2, 3, 6, 6, 3, 1};

	/** Konstruktor */
	public GameCanvas()
	{
		// Shared statics come first because LevelEngine is built with this canvas.
		terrainHeights = new byte[192];
		back = new TileBackground();

		engine = new LevelEngine(this);

		try
		{
			// Texte aus Datei laden
			InputStream is = getClass().getResourceAsStream("/m");

			// The resource begins with 12 fixed bytes and a little-endian 16-bit length of a block
			// that is skipped whole; the texts follow.
			is.skip(12);
			is.skip(is.read() + (is.read() << 8));

			DataInputStream dis = new DataInputStream(is);
			// One count byte, then each string in readUTF format with its own two-byte length.
			int textCount = dis.read();

			texts = new String[textCount];
			for (int i = 0; i < textCount; i++)
			{
				texts[i] = dis.readUTF();
			}

			// Danach folgen die Sounds
			int soundCount = is.read();
			audio = new byte[soundCount][];
			// soundCount + 1 little-endian 16-bit offsets follow; clip i gets offset[i+1] -
			// offset[i] + 2 bytes, so offsets 0 and 100 give a 102-byte first clip.
			int[] len = new int[soundCount + 1];

			for (int i = 0; i < soundCount + 1; i++)
			{
				len[i] = is.read() + (is.read() << 8);
			}

			for (int i = 0; i < soundCount; i++)
			{
				audio[i] = new byte[len[i + 1] - len[i] + 2];
				is.read(audio[i]);
			}
			is.close();

			// One Sound object is created from clip 0 and later re-initialised by playSound for
			// every clip; any load error leaves texts or audio partly filled.
			sound = new Sound(audio[0], 1);
			System.gc();
		}
		catch (Exception exception)
		{
		}

		// The bold medium font serves headings and large lists, the small monospace font status
		// lines and dense lists.
		mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		smallFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);

		font[0] = mediumFont;
		font[1] = smallFont;

		// loadData needs texts for default highscore names, so it must run after the texts are
		// read.
		loadData();
		count = 0;

		try
		{
			titleImage = Image.createImage("/logo.png");
		}
		catch (Exception _ex)
		{
		}

		titleX = 16;
		titleY = 48;

		state = 41;
		// Title background and main menu are prepared now so they are ready when the intro reaches
		// state 38.
		back.loadLevel(1);
		back.reset(0);
		setScreen(0);

		// The intro fade begins at state 45; the thread is started last so the loop sees every
		// field set.
		state = 45;
		anyKeyPressed = false;
		new Thread(this).start();
	}

	/** In dieser Methode wird gezeichnet... */
	public void paint(Graphics g)
	{
		// The wrapper is kept across frames and only refetched after state 40 clears it.
		if (direct == null)
		{
			direct = DirectUtils.getDirectGraphics(g);
		}

		switch (state)
		{
		// States 16 and 52 darken the last frame for four frames, then show texts[8] on black.
		case 16:
		case 52:
			if (count < 4)
			{
				direct.fillPolygon(polyX, 0, polyY, 0, 4, 0x6f000000);
				break;
			}
			g.setColor(0);
			g.fillRect(0, 0, 128, 128);
			g.setFont(mediumFont);
			g.setColor(0xff0000);
			g.drawString(texts[8], 64, 58, Graphics.TOP | Graphics.HCENTER);
			break;
		case 36:
		case 48:
		case 50:
			// While count runs the screen darkens; otherwise the scrolling text is drawn in yellow
			// over background layer 22.
			if (count > 0)
			{
				direct.fillPolygon(polyX, 0, polyY, 0, 4, 0x6f000000);
				break;
			}
			g.setColor(0);
			g.fillRect(0, 0, 128, 128);
			back.draw(22);
			listColor = 0xffff00;
			drawItemList(g);
			break;
		case 37:
		case 39:
		case 40:
		case 41:
		case 44:
			break;
		case 53:
			// State 53 draws nothing until run() has built screen 9; after that it falls through
			// to the menu drawing and adds scroll arrows.
			if (screenId != 9)
			{
				return;
			}
		case 38:
		case 42:
		case 49:
			// The title background is drawn behind menus only in the main menu; in game the pause
			// menu sits on black.
			if (inMenu)
			{
				back.draw(0);
			}
			else
			{
				g.setColor(0);
				g.fillRect(0, 0, 128, 128);
			}
			drawMessageBar(g);
			// Arrows show that the score list has rows above or below the current position.
			if (state == 53)
			{
				if (selection > 0)
				{
					// Der obere Pfeil
					direct.fillTriangle(61, 22, 64, 19, 67, 22, 0xffffff00);
				}

				if (selection < itemCount - 1)
				{
					// Der untere Pfeil
					direct.fillTriangle(61, 112, 64, 115, 67, 112, 0xffffff00);
				}
			}
			break;
		case 43:
		{
			g.setColor(0);
			g.fillRect(0, 112, 128, 16);
			g.fillRoundRect(10, 40, 110, 40, 5, 5);
			g.setFont(smallFont);
			g.setColor(0xffff00);
			g.drawString(texts[36], 2, 117, 0);
			g.drawString(texts[37], 128, 117, Graphics.TOP | Graphics.RIGHT);
			g.setFont(mediumFont);
			g.drawString(texts[15], 64, 45, Graphics.TOP | Graphics.HCENTER);

			g.setColor(0x00ff00);
			g.drawRoundRect(10, 60, 110, 20, 5, 5);
			// Characters are drawn left to right from x 15, each advancing by its own width; empty
			// slots add no width.
			int position = 15;
			for (int pos = 0; pos <= cursorPos; pos++)
			{
				// An empty slot at the cursor shows a bar visible for 2 of every 4 ticks; a filled
				// slot at the cursor gets a green box.
				if (nameChars[pos] == '\uffff')
				{
					// Cursor
					if ((cursorBlink >> 1 & 1) == 0)
					{
						g.fillRect(position, 62, 1, 16);
					}
				}
				else
				{
					if (pos == cursorPos)
					{
						g.setColor(0x008800);
						g.fillRect(position - 1, 62, mediumFont.charWidth(nameChars[pos]) + 2, 16);
						g.setColor(0);
					}
					// Drawing char
					g.drawChar(nameChars[pos], position, 62, Graphics.TOP | Graphics.LEFT);
					position += mediumFont.charWidth(nameChars[pos]);
				}
			}
			break;
		}
		// Intro fade: grey level is count * 8, so count 30 gives 240; the case falls through to
		// draw the logo on top.
		case 45:
		case 46:
		{
			// count climbs to 31 at state 45 and falls back to -1 at state 46.
			int shade = count << 3;
			g.setColor(shade, shade, shade);
			g.fillRect(0, 0, 128, 128);
		}
		case 47:
			g.drawImage(titleImage, titleX, titleY, 0);
			break;
		case 51:
		{
			g.drawImage(titleImage, 0, 0, 0);

			int xp = 50 - titleOffset;
			int y = 56 - titleOffset;
			int x = 70 + titleOffset;

			g.setFont(mediumFont);
			g.setColor(0);
			g.drawString("F", xp - 1, 56, 0);
			g.drawString("F", xp, 55, 0);
			g.drawString("F", xp + 1, 56, 0);
			g.drawString("F", xp, 57, 0);

			g.drawString("I", 59, y, 0);
			g.drawString("I", 60, y - 1, 0);
			g.drawString("I", 61, y, 0);
			g.drawString("I", 60, y + 1, 0);

			g.drawString("N", x - 1, 56, 0);
			g.drawString("N", x, 55, 0);
			g.drawString("N", x + 1, 56, 0);
			g.drawString("N", x, 57, 0);

			g.setColor(0xff0000);
			g.drawString("F", xp, 56, 0);
			g.drawString("I", 60, y, 0);
			g.drawString("N", x, 56, 0);
			g.setColor(0);
			g.fillRect(0, 97, 128, 31);

			// Texts 38 and 39 blink, shown during 5 of every 10 ticks.
			if (!unlocked && difficulty != 0 && tick % 10 >= 5)
			{
				g.setColor(0xff0000);
				g.setFont(smallFont);
				g.drawString(texts[38], 64, 98, Graphics.TOP | Graphics.HCENTER);
				g.drawString(texts[39], 64, 113, Graphics.TOP | Graphics.HCENTER);
			}
			break;
		}
		default:
			// Spielszene
			switch (state)
			{
			// Darkens the game picture during the four frames before the discs appear.
			case 17:
				direct.fillPolygon(polyX, 0, polyY, 0, 4, 0x6f000000);
				break;
			// Two discs 60 px wide, shifted apart by circleOffset, close over the scene and later
			// open again.
			case 18:
			case 35:
				g.setColor(0);
				g.fillRect(0, 0, 128, 128);
				g.setColor(0xff6600cc);
				g.fillArc(34 - circleOffset, 34, 60, 60, 0, 360);
				g.fillArc(34 + circleOffset, 34, 60, 60, 0, 360);
				break;
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
				g.setColor(0);
				g.fillRect(0, 0, 128, 128);
				g.setColor(0xff6600cc);
				g.fillArc(34, 34, 60, 60, 0, 360);

				// Remaining seconds of code entry in whole steps of 13 ticks.
				if (countdown > 0)
				{
					g.setColor(0xffff00);
					g.drawString(String.valueOf(countdown / 13 + 1), 95, 55, 0);
				}

				if (color0 >= 0)
				{
					g.setColor(color0);
					g.drawString(p0, 64, headlineY, Graphics.TOP | Graphics.HCENTER);
				}

				if (color1 >= 0)
				{
					g.setColor(color1);
					g.drawString(p1, 64, 15, Graphics.TOP | Graphics.HCENTER);
				}

				if (color2 >= 0)
				{
					g.setColor(color2);
					g.drawString(p2, 64, 30, Graphics.TOP | Graphics.HCENTER);
				}

				// On the final level the p3 and p5 rows only appear while the code is entered.
				if ((!finalLevel || state == 25) && color3 >= 0)
				{
					g.setColor(color3);

					int x1 = 64;
					int flag = Graphics.TOP | Graphics.HCENTER;

					// Code rechtsbuendig, damit eingegebene Ziffern links verschwinden
					if (state == 25)
					{
						// For a code 40 px wide the right edge sits at x 84, where the centred
						// code would end.
						x1 += codeWidth >> 1;
						flag = Graphics.TOP | Graphics.RIGHT;
					}

					g.drawString(p3, x1, 90, flag);
				}

				if (!finalLevel && color5 >= 0)
				{
					g.setColor(color5);
					g.drawString(p5, 64, 105, Graphics.TOP | Graphics.HCENTER);
				}
				break;
			default:
				// On stage 4 a dark band at y 96 to 112 is filled before the background is drawn.
				if (stage == 4)
				{
					g.setColor(0x302020);
					g.fillRect(0, 96, 128, 16);
				}
				back.draw(0);
				break;
			}

			// Sprites are drawn over whichever background the state chose.
			engine.drawFrame();

			// HUD only in play states; the boss bar from state 9 on and the weapon frame always.
			if (state < 17)
			{
				if (state >= 9)
				{
					int energy = LevelEngine.bossHealth;
					if (energy > 0)
					{
						// The bar is up to 47 px, scaled to LevelEngine.bossStartHealth, e.g. half energy gives
						// 23 px.
						int plus = 47 * energy / LevelEngine.bossStartHealth;

						g.setColor(0xff0000);

						// Two rows, 105 and 104, make the bar two pixels high.
						for (int line = 1; line >= 0; line--)
						{
							g.drawLine(43, 104 + line, 43 + plus, 104 + line);
						}
					}
				}
				g.setColor(0x00ff00);
				// The frame marks the active weapon, one 12 px slot per weaponIndex starting at x
				// 88.
				g.drawRect(88 + 12 * engine.weaponIndex, 110, 12, 17);
			}

			if (messageLine1 != null)
			{
				// Colour shifts with age: 0 gives 0x0000ff, 4 gives 0x00ff00, 8 gives 0xff0000,
				// and at 12 only bits outside RGB remain.
				g.setColor(255 << (messageAge << 1));
				g.setFont(mediumFont);
				g.drawString(messageLine1, 64, 30, Graphics.TOP | Graphics.HCENTER);
				if (messageLine2 != null)
				{
					g.drawString(messageLine2, 64, 50, Graphics.TOP | Graphics.HCENTER);
				}
			}

			// The ticker advances in paint, so its speed follows the frame rate.
			if (tickerX < 128)
			{
				g.setColor(0xffffff);
				g.setFont(smallFont);
				g.drawString(texts[9], tickerX, 100, Graphics.TOP | Graphics.LEFT);
				tickerX -= 3;
				if (tickerX <= -300)
				{
					tickerX = 128;
				}
			}
			break;
		}
	}

	/** Wird gecallt, wenn eine Taste gedrückt wurde */
	public void keyPressed(int i)
	{
		// The loop reads keyCode later, so it is stored before any state logic.
		anyKeyPressed = true;
		keyCode = i;

		switch (state)
		{
		// Ingame
		// Steuermöglichkeit aktivieren
		case 0:
		case 1:
		case 9:
		case 10:
		case 11:
		case 15:
			// Direction flags are recomputed on each press; a corner digit sets two of them, for
			// example 49 sets left and up.
			left = i == -3 || i == 49 || i == 52 || i == 55;
			right = i == -4 || i == 51 || i == 54 || i == 57;
			up = i == -1 || i == 49 || i == 50 || i == 51;
			down = i == -2 || i == 55 || i == 56 || i == 57;
		// States 2 and 3 take fire and weapon change only; the movement states fall through to here as
		// well.
		case 2:
		case 3:
			// Fire and weapon change are also recomputed on each press, so any other key clears
			// them.
			fire = (i == 53);
			changeWeapon = (i == 48);
			break;
		default:
			break;
		}

		// Pausenmenue aufrufen
		if (state < 36 && i == -7)
		{
			// The -7 key pauses only in play and code states; state 37 then builds pause screen 4.
			returnState = state;
			state = 37;
		}
	}

	public void keyReleased(int i)
	{
		// The key groups match keyPressed, so a corner key clears both of its directions.
		if (i == -3 || i == 52 || i == 49 || i == 55)
		{
			left = false;
		}
		else if (i == -4 || i == 54 || i == 51 || i == 57)
		{
			right = false;
		}

		if (i == -1 || i == 50 || i == 49 || i == 51)
		{
			up = false;
		}
		else if (i == 53 || i == -5)
		{
			fire = false;
		}
		else if (i == -2 || i == 56 || i == 55 || i == 57)
		{
			down = false;
		}

		// Any release clears anyKeyPressed, not only the release of the last pressed key.
		anyKeyPressed = false;
	}

	protected void showNotify()
	{
		paused = false;
	}

	protected void hideNotify()
	{
		// All inputs are cleared so no key stays held after the canvas returns; play states move
		// to the pause menu as with -7.
		paused = true;
		anyKeyPressed = false;
		left = false;
		up = false;
		right = false;
		down = false;
		fire = false;
		changeWeapon = false;
		if (state < 36)
		{
			returnState = state;
			state = 37;
		}
	}

	// Hier werden alle Berechnungen durchgeführt.
	// Hier wird nicht gezeichnet !!!
	public void run()
	{
		// Frame counter restarts when the loop starts.
		tick = 0;

		// Applies the saved backlight option before the first frame.
		setLights(optionEnabled[1]);

		while (true)
		{
			// While hidden the loop neither updates nor repaints; it checks again every 50 ms.
			if (paused)
			{
				// Wenn Midlet in den Hintergrund abwandert
				try
				{
					Thread.sleep(50);
					continue;
				}
				catch (Exception _ex)
				{
				}
			}

			long ms = System.currentTimeMillis();

			// Frame budget in ms; states 48 and 50 raise it to 200.
			int l = 75;

			switch (state)
			{
			// States 0 to 2 scroll the background, then share the update of all play and code
			// states.
			case 0:
			case 1:
			case 2:
				back.advance();
			// Every state not handled by its own case, meaning play and code states, runs the
			// inner sequence switch, then engine.updateFrame.
			default:

				switch (state)
				{
				case 17:
					// After four darkening frames the player Y is saved and the discs start 94 px
					// apart.
					if (++count == 4)
					{
						playerYBackup = LevelEngine.playerY;
						state++;
						circleOffset = 94;
						countdown = 0;
					}
					break;

				case 18:
					// The discs close 3 px per frame, about 32 frames from 94, while the player
					// rises to y 48.
					circleOffset -= 3;
					if (LevelEngine.playerY > 48)
					{
						LevelEngine.playerY--;
					}

					if (circleOffset <= 0)
					{
						circleOffset = 0;
						color0 = 0xff0000;
						color1 = -1;
						color2 = -1;
						color3 = -1;
						color5 = -1;
						p0 = texts[22];
						headlineY = -20;
						state++;
					}
					break;

				case 19:
					if (++headlineY == 0)
					{
						p1 = texts[23];
						count = 0;
						state++;
					}
					break;
				case 20:
					// Fade-in: count 0 to 15 shifted by 12 gives greens up to 0x00f000 over 16
					// frames.
					color1 = count << 12;
					if (++count == 16)
					{
						p2 = texts[24];
						count = 0;
						state++;
					}
					break;
				case 21:
					color2 = count << 12;
					if (++count == 16)
					{
						state++;
					}
					break;
				// Fades out from count 16; the red headline uses count << 20, and once count drops
				// below 0 the colours turn negative and the rows hide.
				case 22:
					if (--count < 0)
					{
						p0 = texts[25];
						state++;
					}
					color0 = count << 20;
					color1 = count << 12;
					color2 = count << 12;
					break;
				case 23:
					color0 = count << 12;
					if (++count == 16)
					{
						p1 = texts[26];
						count = 0;
						state++;
					}
					break;

				case 24:
					color1 = count << 12;
					if (++count == 16)
					{
						p2 = texts[27];
						color2 = 0xff0000;
						// Code length grows with stage, for example stage 2 gives 6 digits; each
						// digit is a char '0' to '9'.
						codeLength = stage + 4;
						codePos = 0;
						anyKeyPressed = false;

						// Zufaelligen Zahlencode erzeugen
						for (int digit = codeLength - 1; digit >= 0; digit--)
						{
							codeDigits[digit] = (char) (randomInt(10) + 48);
						}
						codeWidth = mediumFont.charsWidth(codeDigits, 0, codeLength);
						codeStartTick = tick;
						state++;
					}
					break;

				case 25:
				{
					// 106 ticks from codeStartTick, about 8 s at 75 ms per frame.
					countdown = 106 + codeStartTick - tick;
					color3 = 0x00ff00;
					p3 = String.valueOf(codeDigits, codePos, codeLength - codePos);

					// Waits while time remains and no digit key is pressed; other keys are
					// ignored.
					if (countdown > 0 && (!anyKeyPressed || keyCode < 48 || keyCode > 57))
					{
						break;
					}

					if (countdown <= 0)
					{
						playSound(0);
					}

					// A wrong digit or timeout fails at once; timeout also plays sound 0 first.
					boolean failed = !(countdown > 0 && keyCode - 48 == codeDigits[codePos] - 48);

					codePos++;
					anyKeyPressed = false;

					// Correct digits continue until all codeLength are entered; success goes to
					// state 26, failure to state 31.
					if (codePos != codeLength && !failed)
					{
						break;
					}

					codeSuccess = true;
					p0 = texts[28];
					color0 = 0xff0000;
					color1 = -1;
					color2 = -1;
					color3 = -1;
					color5 = -1;
					headlineY = -20;
					countdown = 0;
					state++;
					if (failed)
					{
						codeSuccess = false;
						p0 = texts[33];
						state = 31;
					}
					break;
				}
				case 26:
					if (++headlineY == 0)
					{
						p1 = texts[29];
						count = 0;
						playSound(7);
						state++;

						// On the final level the rest of the sequence is skipped: points and a
						// kill are added and state 36 begins its fade with count 1, so four frames
						// remain.
						if (finalLevel)
						{
							count = 1;
							score += LevelEngine.lastPoints;
							LevelEngine.killCount++;
							state = 36;
						}
					}
					break;

				case 27:
					color1 = count << 12;
					if (++count == 16)
					{
						count = 0;
						p2 = texts[30];
						state++;
					}
					break;
				case 28:
					color2 = count << 12;
					if (++count == 16)
					{
						// Starting at -32 makes state 29 run 48 frames, spawning sprites each
						// frame, while p3 and p5 stay hidden until count reaches 0.
						count = -32;
						p3 = texts[31];
						p5 = texts[32];
						state++;
					}
					break;
				case 29:
					for (int sprite = 2; sprite >= 0; sprite--)
					{
						// Three sprites with ids 52 to 54 at x 55 to 84 and y 35 to 54.
						engine.addSprite(52 + sprite, 55 + randomInt(30), 35 + randomInt(20));
					}
					color3 = count << 12;
					color5 = color3;
					if (++count == 16)
					{
						state++;
					}
					break;
				case 30:
					if (--count < 0)
					{
						// Success halves boss energy, for example 300 becomes 150.
						LevelEngine.bossHealth >>= 1;
						state = 35;
					}
					color0 = count << 20;
					color1 = count << 12;
					color2 = color1;
					color3 = color1;
					color5 = color1;
					break;
				// The failure path shows texts 33 to 35, then leaves through state 35 without
				// harming the boss.
				case 31:
					if (++headlineY == 0)
					{
						playSound(6);
						p1 = texts[34];
						count = 0;
						state++;
					}
					break;
				case 32:
					color1 = count << 12;
					if (++count == 16)
					{
						count = 0;
						p2 = texts[35];
						state++;
					}
					break;
				case 33:
					color2 = count << 12;
					if (++count == 16)
					{
						state++;
					}
					break;
				case 34:
					if (--count < 0)
					{
						state++;
					}
					color0 = count << 20;
					color1 = count << 12;
					color2 = color1;
					break;
				case 35:
					// Reverse of state 18: the player returns to the saved Y and the discs part 3
					// px per frame.
					if (LevelEngine.playerY < playerYBackup)
					{
						LevelEngine.playerY++;
					}
					circleOffset += 3;
					if (circleOffset >= 94)
					{
						// Resumes at state 9, or at state 10 with bossHealth 350 on the final
						// level.
						count = 15;
						state = 9;

						if (finalLevel)
						{
							LevelEngine.bossHealth = 350;
							state = 10;
						}
					}
					break;
				default:
					break;
				}

				// The engine updates in every play and code state, after the sequence step of this
				// frame.
				engine.updateFrame();
				tick++;

				// Message age is measured in ticks, so the overlay lasts 13 frames.
				messageAge = tick - messageStartTick;

				if (messageLine1 != null && messageAge >= 13)
				{
					messageLine1 = null;
					messageLine2 = null;
				}
				break;

			// The first 4 frames ignore keys; then any key or 66 ticks since messageStartTick
			// leads to the highscore check.
			case 16:
				tick++;
				if (++count < 5)
				{
					anyKeyPressed = false;
				}

				if (anyKeyPressed || tick - messageStartTick >= 66)
				{
					state = 44;
				}
				anyKeyPressed = false;
				break;

			case 36:
				// After four fading frames the ending levels are swapped in and text screen 7
				// scrolls from 80 to -150.
				if (++count == 5)
				{
					LevelEngine.renderer.unloadLevel(4);
					LevelEngine.renderer.unloadLevel(-4);
					back.loadLevel(4);
					setScreen(7);
					scrollPos = 80;
					scrollLimit = -150;
					state = 50;
					count = 0;
				}
				break;

			case 37:
				// Directions are cleared so the player does not keep moving after the pause.
				left = false;
				up = false;
				right = false;
				down = false;
				setScreen(4);
				state = 42;
				break;

			case 38:
				// The main menu scrolls the title background, then shares the menu handling of the
				// pause state.
				back.advance();
			case 42:
				// view() results: 1 saves options, 10 opens difficulty selection, 11 continues,
				// 100 resumes and 999 quits or leaves the game.
				switch (view())
				{
				case 1:
					saveData();
					break;
				case 10:
					anyKeyPressed = false;
					setScreen(5);
					state = 49;
					break;
				case 11:
				{
					// Gespeichertes Spiel fortsetzen
					if (!inMenu)
					{
						// When called from the pause menu, the running level's data is unloaded
						// before the snapshot is restored.
						LevelEngine.renderer.unloadLevel(stage);
						if (bonusStage < 0)
						{
							LevelEngine.renderer.unloadLevel(bonusStage);
						}
					}

					stage = savedStage;
					difficulty = savedDifficulty;
					LevelEngine.lives = savedPoints;
					score = savedScore;
					medals = 0;

					// Weapon levels come back from the snapshot, and a medal is counted for each
					// threshold the restored score reaches.
					for (int weapon = 2; weapon >= 0; weapon--)
					{
						LevelEngine.weaponLevels[weapon] = savedWeapons[weapon];

						if (score >= LevelEngine.scoreThresholds[weapon])
						{
							medals++;
						}
					}

					state = 40;
					break;
				}
				case 100:
					// Menu strings are dropped before play resumes at returnState.
					for (int item = 69; item >= 0; item--)
					{
						items[item] = null;
					}
					System.gc();

					state = returnState;
					break;
				case 999:
					// From the main menu the app exits; from the pause menu the game returns to
					// the main menu through state 41.
					if (inMenu)
					{
						BannDesDrachen.exitApp();
						return;
					}
					state = 41;
					break;
				default:
					break;
				}
				break;

			case 39:
				// A new game starts at level, which is 1 unless a cheat set it.
				stage = level;
				score = 0;
				engine.resetState();
				state = 40;
				break;

			case 40:
			{
				for (int item = 69; item >= 0; item--)
				{
					items[item] = null;
				}
				System.gc();

				back.loadLevel(stage);
				back.reset(0);
				tickerX = 128;
				engine.loadLevel(stage);
				finalLevel = false;

				// The snapshot is only taken from stage 2 on, matching loadData, which treats
				// savedStage below 2 as no savegame.
				if (stage > 1)
				{
					savedStage = stage;
					savedDifficulty = difficulty;
					savedPoints = LevelEngine.lives;
					savedScore = score;

					for (int weapon = 2; weapon >= 0; weapon--)
					{
						savedWeapons[weapon] = LevelEngine.weaponLevels[weapon];
					}
					saveData();
					hasSavegame = true;
				}

				// Forces paint to fetch a new DirectGraphics after the level change.
				direct = null;
				System.gc();
				// Play starts at state 1, with levelStartTick marking the start.
				playSound(4);
				state = 1;
				levelStartTick = tick;
				break;
			}

			case 41:
				inMenu = true;
				// On the final level the levels were already unloaded at state 36.
				if (!finalLevel)
				{
					LevelEngine.renderer.unloadLevel(stage);
					if (bonusStage < 0)
					{
						LevelEngine.renderer.unloadLevel(bonusStage);
					}
				}

				back.loadLevel(1);
				back.reset(0);
				setScreen(0);
				state = 38;
				break;

			case 43:
				cursorBlink++;

				// After 20 idle ticks on a filled slot the cursor moves on, so the same key next
				// starts a new letter; six slots, 0 to 5, can hold letters.
				if (cursorBlink >= 20 && nameChars[cursorPos] != '\uffff' && cursorPos < 6)
				{
					cursorPos++;
					charCycle = 0;
					cursorBlink = 0;
				}

				if (anyKeyPressed)
				{
					anyKeyPressed = false;
					// Only keys 2 to 9 type letters; key becomes 0 to 7.
					if (keyCode >= 50 && keyCode <= 57 && cursorPos < 6)
					{
						int key = keyCode - 50;
						// A different key while the slot is filled moves to the next slot first;
						// if that reaches slot 6 the press is dropped.
						if (lastPress != keyCode && nameChars[cursorPos] != '\uffff')
						{
							charCycle = 0;
							cursorPos++;
							if (cursorPos == 6)
							{
								break;
							}
						}

						// Buchstaben wie auf der Handy-Tastatur durchschalten
						nameChars[cursorPos] = 'a';

						// The first letter of a name is uppercase.
						if (cursorPos == 0)
						{
							nameChars[cursorPos] = 'A';
						}

						// For key 7, index 5, the sizes 3+3+3+3+3 give 'a' + 15 = 'p', and a
						// second press adds charCycle 1 for 'q'; charCycle wraps at 4 for that
						// key.
						for (int k = 0; k < key; k++)
						{
							nameChars[cursorPos] += keySize[k];
						}

						nameChars[cursorPos] += charCycle;
						charCycle++;
						if (charCycle >= keySize[key])
						{
							charCycle = 0;
						}

						cursorBlink = 0;
						lastPress = keyCode;
						break;
					}

					if (keyCode == -7)
					{
						// Deleting on an empty slot first steps back, so repeated presses erase
						// letters from the end.
						if (cursorPos > 0 && nameChars[cursorPos] == '\uffff')
						{
							cursorPos--;
						}

						nameChars[cursorPos] = '\uffff';
						break;
					}

					if (keyCode == -6)
					{
						// Entries from rank down shift one slot and the last entry falls off; with
						// rank 4 nothing moves.
						highscoreNames[4] = null;
						System.gc();

						int entry = 4;
						while (true)
						{
							entry--;
							if (entry < rank)
							{
								break;
							}
							scores[entry + 1] = scores[entry];
							nameLengths[entry + 1] = nameLengths[entry];
							highscoreNames[entry + 1] = highscoreNames[entry];
						}

						int length;
						for (length = 0; nameChars[length] != '\uffff'; length++)
						{
						}

						// An empty name is replaced by three fixed letters.
						if (length == 0)
						{
							nameChars[0] = 'F';
							nameChars[1] = 'D';
							nameChars[2] = 'G';
							length = 3;
						}

						// The name array itself is stored, which is safe to keep because state 44
						// makes a new one for each entry.
						highscoreNames[rank] = nameChars;
						nameLengths[rank] = (byte) length;
						scores[rank] = score;

						saveData();

						state = 41;
					}
				}
				break;

			case 44:
			{
				// Scores 500, 400, 300, 200, 100 and a score of 350: it beats 100, 200 and 300,
				// stops at 400, and rank ends as 2; beating all gives 0.
				rank = 4;

				boolean foundHigherScore = false;
				while (score > scores[rank])
				{
					foundHigherScore = true;
					if (--rank < 0)
					{
						break;
					}
				}

				rank++;

				// A score not above the lowest entry goes straight back to the main menu.
				if (foundHigherScore)
				{
					// Spieler Name abfragen
					lastPress = -1;
					charCycle = 0;
					cursorPos = 0;
					nameChars = new char[10];
					for (int pos = 9; pos >= 0; pos--)
					{
						nameChars[pos] = '\uffff';
					}

					anyKeyPressed = false;
					state = 43;
					break;
				}

				state = 41;
				break;
			}
			case 45:
				// The logo fades in over 31 frames, then fades out at state 46 before the title
				// image replaces it.
				if (++count == 31)
				{
					state = 46;
				}
				break;

			case 46:
				// The logo is freed before the title image loads so both are not held at once.
				if (--count == -1)
				{
					anyKeyPressed = false;
					titleImage = null;
					System.gc();
					try
					{
						titleImage = Image.createImage("/title.png");
					}
					catch (Exception _ex)
					{
					}
					titleX = 0;
					titleY = 45;
					state = 47;
				}
				break;

			case 47:
				// Any key leaves the title for the main menu.
				if (anyKeyPressed)
				{
					titleImage = null;
					System.gc();
					anyKeyPressed = false;
					state = 38;
				}
				break;

			case 48:
			case 50:
				// Text screens run at 200 ms per frame, scroll the background two steps and the
				// text 2 px per frame.
				l = 200;

				back.advance();
				back.advance();

				scrollPos -= 2;

				// count above 0 means the fade-out runs; after 3 more frames it goes to state 39
				// to start play or, from state 50, to the ending.
				if (count > 0)
				{
					if (++count == 4)
					{
						int next = 39;
						levelStartTick = tick;

						if (state == 50)
						{
							// The ending frees the background buffer and title image before
							// loading its own picture and resetting stage to 0.
							TileBackground.pixelBuffer = null;
							titleImage = null;
							System.gc();
							stage = 0;
							titleOffset = 64;
							next = 51;
							try
							{
								titleImage = Image.createImage("/e.png");
							}
							catch (Exception _ex)
							{
							}
						}
						state = next;
					}
					break;
				}

				// Key 5 skips the text, key 0 resets cheat entry, other digits feed the cheat
				// matcher.
				if (anyKeyPressed)
				{
					if (keyCode == 53)
					{
						count++;
						break;
					}

					if (keyCode == 48)
					{
						index = 0;
						playSound(5);
						break;
					}

					if (keyCode >= 48 && keyCode <= 57)
					{
						if (index == 0)
						{
							// The first digit picks the row whose first entry matches; the three
							// rows start with different digits, so at most one matches.
							for (int cheat = 2; cheat >= 0; cheat--)
							{
								if (keyCode == cheatCode[cheat][0])
								{
									lastCheat = cheat;
									index++;
									break;
								}
							}
						}
						else if (keyCode == cheatCode[lastCheat][index] || index == 4 && lastCheat == 1)
						{
							// A wrong digit leaves index unchanged, so entry continues from the
							// same position.
							anyKeyPressed = false;
							// Wurde der Cheat vollstaendig eingegeben?
							if (++index >= sizeOfCheats[lastCheat])
							{
								switch (lastCheat)
								{
								case 0:
									cheatActive = true;
									playSound(3);
									index = 0;
									break;
								case 1:
								{
									// Die letzte Ziffer waehlt den Startlevel
									if (index == 4)
									{
										// After four digits the entry stays open; the next digit
										// passes the row-1 check and selects the start level.
										break;
									}
									int digit = keyCode - 48;
									// Digits 1 to 4 set the start level; 5 to 9 give the bonus
									// cheat instead.
									if (digit < 5)
									{
										level = digit;
										playSound(3);
										index = 0;
										break;
									}
									cheatBonus = true;
									playSound(3);
									index = 0;
									break;
								}
								case 2:
									cheatBonus = true;
									playSound(3);
									index = 0;
									break;
								default:
									break;
								}
							}
						}
					}
				}

				// When the text has scrolled past scrollLimit the fade-out starts.
				if (scrollPos <= scrollLimit)
				{
					count++;
				}
				break;

			case 49:
			{
				int choice = view();
				// view() returns selection + 1 on screen 5, so 0 means no choice yet.
				if (choice > 0)
				{
					if (!inMenu)
					{
						LevelEngine.renderer.unloadLevel(stage);
						if (bonusStage < 0)
						{
							LevelEngine.renderer.unloadLevel(bonusStage);
						}
					}

					// Difficulty is the selected row, 0-based; cheats are reset, then intro text
					// screen 6 scrolls from 80 to -400.
					choice--;
					difficulty = choice;
					back.loadLevel(4);
					index = 0;
					level = 1;
					cheatActive = false;
					cheatBonus = false;
					setScreen(6);
					anyKeyPressed = false;
					count = 0;
					scrollPos = 80;
					scrollLimit = -400;
					state = 48;
					playSound(9);
				}
				break;
			}
			case 51:
				tick++;
				// The letters converge over 64 frames, then state 52 fades for four frames.
				if (--titleOffset == 0)
				{
					titleImage = null;
					System.gc();
					count = 0;
					state++;
				}
				break;

			case 52:
				if (++count == 4)
				{
					// Finishing the ending on a difficulty above 0 unlocks; the bit is written by
					// the next saveData.
					unlocked |= difficulty > 0;
					state = 53;
				}
				break;

			case 53:
				// The first pass builds score screen 9, which also adds the bonuses to score;
				// later passes only let view() handle keys.
				if (screenId != 9)
				{
					setScreen(9);
					break;
				}

				// The back key inside view() moves to the next stage or, after the final level, to
				// the highscore check.
				view();
				break;
			}

			repaint();
			serviceRepaints();

			// Sleeps the rest of the budget, for example 45 ms when a frame took 30 of 75; over
			// budget it still sleeps 15 ms.
			int milisec = (int) (l - System.currentTimeMillis() + ms);

			try
			{
				if (milisec > 0)
				{
					Thread.sleep(milisec);
				}
				else
				{
					Thread.sleep(15);
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	public static int randomInt(int i)
	{
		// Folds nextInt into the range below i with abs and modulo, for example -17 with i 10
		// gives 7.
		return Math.abs(rand.nextInt()) % i;
	}

	private void saveData()
	{
		// Bytes 0-4 name lengths, 5-54 names at 5 + 10 * entry, 55-69 scores as three big-endian
		// bytes at 55 + 3 * entry, 70 stage and options, 71 lives and unlock bit, 72 weapons,
		// 73-75 saved score, 76 difficulty.
		byte[] data = new byte[77];

		// Namenslaengen
		for (int entry = 4; entry >= 0; entry--)
		{
			data[entry] = nameLengths[entry];
		}

		// Namen
		int pos = 54;
		for (int entry = 4; entry >= 0; entry--)
		{
			for (int ch = 9; ch >= 0; ch--)
			{
				// Only the low 8 bits of each name char are stored.
				data[pos--] = (byte) highscoreNames[entry][ch];
			}
		}

		// Scorepunkte der Highscore-Liste
		pos = 69;
		for (int entry = 4; entry >= 0; entry--)
		{
			int value = scores[entry];
			for (int b = 2; b >= 0; b--)
			{
				// Only the low 24 bits of a score are kept.
				data[pos--] = (byte) (value & 0xff);
				value >>= 8;
			}
		}

		// Level und Optionen
		int flags = savedStage;
		// Stage uses the low four bits; options fill bits 4 to 7, option 3 in bit 4 and option 0
		// in bit 7.
		int bit = 16;
		for (int option = 3; option >= 0; option--)
		{
			if (optionEnabled[option])
			{
				flags |= bit;
			}
			bit <<= 1;
		}

		data[70] = (byte) flags;

		// Lives use the low four bits and the unlock flag bit 0x10.
		int points = savedPoints;
		if (unlocked)
		{
			points |= 0x10;
		}

		data[71] = (byte) points;

		int weapons = 0;
		for (int weapon = 2; weapon >= 0; weapon--)
		{
			// Each weapon of LevelEngine.weaponLevels takes two bits, weapon w at bits 2w and 2w +
			// 1.
			weapons |= LevelEngine.weaponLevels[weapon] << (weapon << 1);
		}

		data[72] = (byte) weapons;

		// Scorepunkte
		pos = 75;
		int savedValue = savedScore;
		for (int b = 2; b >= 0; b--)
		{
			data[pos--] = (byte) (savedValue & 0xff);
			savedValue >>= 8;
		}

		data[76] = (byte) savedDifficulty;

		try
		{
			// The store is created if missing; record 1 is overwritten when exactly one record
			// exists, otherwise a record is added.
			rs = RecordStore.openRecordStore("/hs", true);

			if (rs.getNumRecords() == 1)
			{
				rs.setRecord(1, data, 0, 77);
			}
			else
			{
				rs.addRecord(data, 0, 77);
			}

			rs.closeRecordStore();
		}
		catch (Exception _ex)
		{
		}

		// The reference is dropped so the closed store can be collected.
		rs = null;
		System.gc();
	}

	private void loadData()
	{
		byte[] data = new byte[77];
		try
		{
			rs = RecordStore.openRecordStore("/hs", true);
			try
			{
				// Any failure, such as a missing store or record, jumps to the defaults below.
				rs.getRecord(1, data, 0);
			}
			finally
			{
				rs.closeRecordStore();
			}
		}
		catch (Exception _ex)
		{
			// Kein Spielstand: Default-Einträge
			for (int option = 3; option >= 0; option--)
			{
				// Defaults: all options on, names texts[10] to texts[14], scores 500 down to 100,
				// no savegame and locked.
				optionEnabled[option] = true;
			}

			for (int entry = 4; entry >= 0; entry--)
			{
				String name = texts[10 + entry];
				int length = name.length();

				name.getChars(0, length, highscoreNames[entry], 0);
				nameLengths[entry] = (byte) length;

				scores[entry] = 100 * (5 - entry);
			}

			hasSavegame = false;
			unlocked = false;

			System.gc();

			return;
		}

		for (int entry = 4; entry >= 0; entry--)
		{
			nameLengths[entry] = data[entry];
		}

		int pos = 54;
		for (int entry = 4; entry >= 0; entry--)
		{
			for (int ch = 9; ch >= 0; ch--)
			{
				// Names are read back in the same slot order saveData wrote them.
				highscoreNames[entry][ch] = (char) data[pos--];
			}
		}

		pos = 69;
		for (int entry = 4; entry >= 0; entry--)
		{
			int value = 0;
			int shift = 0;
			for (int b = 2; b >= 0; b--)
			{
				// Rebuilds three big-endian bytes, for example 00 01 2C gives 300.
				value |= (data[pos--] & 0xff) << shift;
				shift += 8;
			}

			scores[entry] = value;
		}

		byte flags = data[70];
		savedStage = flags & 0xf;

		// Sign extension of the byte does not matter because only four bits are read.
		int bits = flags >> 4;
		for (int option = 3; option >= 0; option--)
		{
			optionEnabled[option] = (bits & 1) != 0;
			bits >>= 1;
		}

		byte points = data[71];
		// Lives and unlock share byte 71 as written by saveData.
		savedPoints = points & 0xf;
		unlocked = (points & 0x10) != 0;

		byte weapons = data[72];
		for (int weapon = 2; weapon >= 0; weapon--)
		{
			// Two bits per weapon, so each level is 0 to 3.
			savedWeapons[weapon] = (byte) (weapons >> (weapon << 1) & 3);
		}

		pos = 75;
		int savedValue = 0;
		int shift = 0;
		for (int b = 2; b >= 0; b--)
		{
			savedValue |= (data[pos--] & 0xff) << shift;
			shift += 8;
		}

		savedScore = savedValue;

		savedDifficulty = data[76];

		System.gc();

		// A stage below 2 counts as no savegame, so continue is hidden.
		if (savedStage < 2)
		{
			hasSavegame = false;
		}
	}

	public void setScreen(int d)
	{
		// Waits until drawMessageBar has finished with the list.
		while (busy)
		{
		}

		// A new screen resets scroll, selection and rows; the same id rebuilds rows in place, as
		// after an option toggle.
		if (d != screenId)
		{
			previousScreen = screenId;
			screenId = d;
			scrollPos = 0;
			scrollTarget = 0;
			selection = 0;

			for (int item = 0; item < 70; item++)
			{
				items[item] = null;
			}
			System.gc();
		}

		// Highscore-Liste
		if (d == 8)
		{
			// Highscore list: dots fill the gap between name and score until a row reaches 100 px,
			// and rows already that wide get none.
			items[0] = texts[16];
			fontIndex = 0;
			for (int pos = 0; pos < 40; pos++)
			{
				textBuffer[pos] = '.';
			}

			for (int entry = 0; entry < 5; entry++)
			{
				String string = String.valueOf(highscoreNames[entry], 0, nameLengths[entry]);
				String points = String.valueOf(scores[entry]);
				int size = font[fontIndex].stringWidth(string.concat(points));

				if (size < 100)
				{
					int length;
					// Adds dots one at a time until dots plus name and score are at least 100 px
					// wide.
					for (length = 1; font[fontIndex].charsWidth(textBuffer, 0, length) + size < 100; length++)
					{
					}

					items[entry + 1] = string.concat(String.valueOf(textBuffer, 0, length)).concat(points);
				}
				else
				{
					items[entry + 1] = string.concat(points);
				}
			}
			itemCount = 5;
			selection = 0;
			menuType = 2;
			return;
		}

		// Levelabschluss-Wertung
		if (d == 9)
		{
			// Level summary: rows 0 to 10 come from texts 40 to 50, each value padded with spaces
			// to the right edge.
			for (int line = 10; line >= 0; line--)
			{
				items[line] = texts[40 + line];
			}

			int spaceWidth = smallFont.charWidth(' ');

			int codeBonus = 0;
			// 300 per LevelEngine.hitsLeft; codeSuccess adds 1000, and lives 2 adds 3x500.
			int hitsBonus = 300 * LevelEngine.hitsLeft;
			if (codeSuccess)
			{
				codeBonus = 1000;
			}

			for (int line = 1; line <= 10; line++)
			{
				String string;
				switch (line)
				{
				case 1:
					string = String.valueOf(score);
					break;
				case 2:
					string = String.valueOf(LevelEngine.killCount).concat(" (").concat(String.valueOf(100 * LevelEngine.killCount / LevelEngine.enemyCount)).concat("%)");
					break;
				case 5:
					string = String.valueOf(LevelEngine.pickupsCollected).concat("x100");
					break;
				case 6:
					string = String.valueOf(codeBonus);
					break;
				case 7:
					string = String.valueOf(LevelEngine.lives + 1).concat("x500");
					break;
				case 8:
					string = String.valueOf(hitsBonus);
					break;
				case 10:
					// Row 10 adds the bonuses to score, so the screen must be built once per
					// level; 3 pickups, code success, lives 2 and hitsLeft 1 add 300 + 1000 + 1500
					// + 300 = 3100.
					score += 100 * LevelEngine.pickupsCollected + codeBonus + 500 * (LevelEngine.lives + 1) + hitsBonus;
					string = String.valueOf(score);
					break;
				default:
					string = "";
					break;
				}

				// Werte rechtsbuendig mit Leerzeichen auffuellen
				for (int size = 128 - smallFont.stringWidth(items[line]) - smallFont.stringWidth(string); size > 0; size -= spaceWidth)
				{
					// Spaces are added until label and value fill about 128 px, so values line up
					// on the right.
					items[line] = items[line].concat(" ");
				}

				items[line] = items[line].concat(string);
			}
			itemCount = 10;
			selection = 0;
			menuType = 2;
			fontIndex = 1;
			return;
		}

		int strSize = 0;
		try
		{
			// Kopf der Menue-Definition: Typ/Anzahl/Font/
			menuType = texts[52 + screenId].charAt(strSize++) - '0';

			// Definition format: menuType digit, '/', one- or two-digit row count, '/', font
			// digit, '/', then each row ended by '/'; for example "2/12/0/" gives type 2, 12 rows,
			// font 0.
			if (texts[52 + screenId].charAt(strSize++) != '/')
			{
				return;
			}

			// A second digit before the '/' makes a two-digit count.
			itemCount = texts[52 + screenId].charAt(strSize++) - '0';
			separator[0] = (byte) texts[52 + screenId].charAt(strSize++);
			if (separator[0] != '/')
			{
				itemCount *= 10;
				itemCount += separator[0] - '0';
				strSize++;
			}

			fontIndex = texts[52 + screenId].charAt(strSize++) - '0';
			separator[0] = (byte) texts[52 + screenId].charAt(strSize++);

			if (separator[0] != '/')
			{
				return;
			}

			// While locked, the last entry of difficulty screen 5 is left out.
			if (!unlocked && screenId == 5)
			{
				itemCount--;
			}

			continueHidden = false;

			// Row 0 is the heading, so the count includes it until the decrement after the loop.
			for (int line = 0; line < itemCount; line++)
			{
				int length = 0;
				for (char r = texts[52 + screenId].charAt(strSize++); r != '/'; r = texts[52 + screenId].charAt(strSize++))
				{
					textBuffer[length] = r;
					length++;
				}

				// A type-4 page wraps row 1 into rows fitting 128 px: words are added while they
				// fit, '|' forces a break and '^' a break plus an empty row.
				if (menuType == 4 && line == 1)
				{
					// Fliesstext auf Bildschirmbreite umbrechen
					boolean running = true;
					int currPos = 1;
					int phaseStart = 0;
					int lastSpacePos = 0;
					int row = 1;

					// 0 - kein Parameter angegeben
					// 1 - |
					// 2 - ^
					int param = 0;

					while (running)
					{
						char c = '\uffff';
						// Scans to the next space, '|' or '^' to find the end of the next word.
						while (c != ' ' && c != '|' && c != '^')
						{
							c = textBuffer[phaseStart + currPos];
							currPos++;
						}

						// The word fits, so the row grows; a '|' or '^' ending it forces the row
						// to close next pass.
						if (param == 0 && font[fontIndex].charsWidth(textBuffer, phaseStart, currPos) <= 128)
						{
							lastSpacePos = currPos;
							currPos++;

							if (c == '|')
							{
								param = 1;
							}
							else if (c == '^')
							{
								param = 2;
							}
						}
						else
						{
							// A forced break drops the marker character from the row.
							int rowLength = lastSpacePos;
							if (param > 0)
							{
								rowLength--;
							}

							items[row] = new String(textBuffer, phaseStart, rowLength);
							currPos = 1;
							phaseStart += lastSpacePos;
							lastSpacePos = 0;
							row++;

							// '^' inserts an empty row after the closed one.
							if (param == 2)
							{
								items[row++] = "";
							}
							param = 0;
						}

						// At the end of the text the last row is stored, the row count set and the
						// outer loop ended; the page then behaves as plain text.
						if (phaseStart + currPos >= length)
						{
							items[row] = new String(textBuffer, phaseStart, currPos - 1);
							row++;
							running = false;
							itemCount = row;
							line = itemCount + 2;
							menuType = 2;
						}
					}
				}
				else if (!hasSavegame && !continueHidden && (d == 0 || d == 4) && line == 2)
				{
					// Ohne Spielstand kein "Fortsetzen"
					continueHidden = true;
					// Without a savegame row 2 is skipped on screens 0 and 4, and the next
					// definition row takes its slot.
					line--;
					itemCount--;
				}
				else
				{
					items[line] = new String(textBuffer, 0, length);
				}
				System.gc();
			}
			System.gc();

			// Excludes the heading from the selectable count.
			itemCount--;

			// Each option row gets texts[19] when on or texts[20] when off.
			if (screenId == 1)
			{
				for (int option = 0; option < 4; option++)
				{
					int textIndex = 20;
					if (optionEnabled[option])
					{
						textIndex--;
					}

					items[option + 1] = items[option + 1].concat(texts[textIndex]);
				}
			}
			System.gc();
		}
		catch (Exception _ex)
		{
		}

		// Fresh screens ignore select and back for 5 frames and movement for 3, so a held key does
		// not act twice.
		selectDelay = 5;
		keyDelay = 3;
	}

	public int view()
	{
		// Returns 0 for nothing, or a code for run() to act on; some keys change the screen or
		// state directly.
		if (keyDelay > 0)
		{
			keyDelay--;
		}

		if (selectDelay > 0)
		{
			selectDelay--;
		}

		if (anyKeyPressed)
		{
			// The back key; it is ignored on type-0 screens and while selectDelay runs.
			if (keyCode == -7 && menuType != 0 && selectDelay == 0)
			{
				selectDelay = 5;
				if (screenId == 4)
				{
					return 100;
				}

				if (screenId == 9)
				{
					// Leaving the summary advances the stage and sets screenId to 10 so the next
					// summary builds anew; after the final level it goes to the highscore check.
					screenId = 10;
					if (stage != 3)
					{
						LevelEngine.renderer.unloadLevel(stage);
					}
					LevelEngine.renderer.unloadLevel(-stage);
					stage++;
					state = 40;
					if (finalLevel)
					{
						state = 44;
					}

					return 0;
				}

				// Leaving difficulty selection returns to the main menu, or to the pause menu when
				// it was opened from there.
				if (screenId == 5)
				{
					state = 38;

					if (previousScreen == 4)
					{
						state = 42;
					}
				}

				setScreen(previousScreen);

				// Returning from options tells run() to save them.
				if (previousScreen == 1)
				{
					return 1;
				}
			}

			// Select acts on screens with a selection, with the same 5-frame guard.
			if ((keyCode == 53 || keyCode == -6) && menuType != 2 && selectDelay == 0)
			{
				selectDelay = 5;
				if (screenId == 1)
				{
					// Option umschalten
					boolean enabled = !optionEnabled[selection];

					// Option 1 also switches the backlight at once.
					if (selection == 1)
					{
						setLights(enabled);
					}

					optionEnabled[selection] = enabled;

					// Rebuilds the options screen so the on/off texts update.
					setScreen(screenId);
				}

				if (screenId == 4 || screenId == 0)
				{
					// Without the continue row, visible rows after 0 shift by one: 0 new game, 1
					// continue, 2 highscores, 3 to 5 screens 1 to 3, 6 quit.
					int phase = selection;
					if (continueHidden && phase > 0)
					{
						phase++;
					}

					if (phase < 2)
					{
						return 10 + phase;
					}

					if (phase == 2)
					{
						setScreen(8);
					}
					else if (phase < 6)
					{
						setScreen(phase - 2);
					}
					else if (phase == 6)
					{
						return 999;
					}
				}

				if (screenId == 5)
				{
					// Selection + 1, so the first difficulty returns 1 rather than 0.
					return ++selection;
				}
			}

			if ((keyCode == -2 || keyCode == 56) && keyDelay == 0)
			{
				keyDelay = 3;
				if (menuType != 2)
				{
					if (selection < itemCount - 1)
					{
						selection++;
						// Scrolls one row when the next row's bottom passes y 112; with font 0 and
						// selection 4, 22 + 15 + 80 + 8 = 125, so the list moves up 16 px.
						if (22 + itemHeight[fontIndex] + (selection + 1) * lineSpacing[fontIndex] + scrollTarget + (lineSpacing[fontIndex] >> 1) > 112)
						{
							scrollTarget -= lineSpacing[fontIndex];
						}
					}
				}
				else
				{
					// Reiner Text: bis zur naechsten Seite weiterblaettern
					boolean scrolling = true;
					// On text screens one press moves the selection until one scroll step happens,
					// so each press scrolls one row.
					while (scrolling)
					{
						if (selection < itemCount - 1)
						{
							selection++;
							if (22 + itemHeight[fontIndex] + (selection + 1) * lineSpacing[fontIndex] + scrollTarget + (lineSpacing[fontIndex] >> 1) > 112)
							{
								scrollTarget -= lineSpacing[fontIndex];
								scrolling = false;
							}
						}
						else
						{
							scrolling = false;
						}
					}
				}
			}

			if ((keyCode == -1 || keyCode == 50) && keyDelay == 0)
			{
				keyDelay = 3;
				if (menuType != 2)
				{
					if (selection > 0)
					{
						selection--;
						// Mirror test against the top edge at y 22.
						if (22 + itemHeight[fontIndex] + (selection - 1) * lineSpacing[fontIndex] + scrollTarget + (lineSpacing[fontIndex] >> 1) < 22)
						{
							scrollTarget += lineSpacing[fontIndex];
						}
					}
				}
				else
				{
					boolean scrolling = true;
					while (scrolling)
					{
						if (selection > 0)
						{
							selection--;
							if (22 + itemHeight[fontIndex] + (selection - 1) * lineSpacing[fontIndex] + scrollTarget + (lineSpacing[fontIndex] >> 1) < 22)
							{
								scrollTarget += lineSpacing[fontIndex];
								scrolling = false;
							}
						}
						else
						{
							scrolling = false;
						}
					}
				}
			}
		}

		return 0;
	}

	public void drawMessageBar(Graphics g)
	{
		// Skips the frame if a draw is already running.
		if (busy)
		{
			return;
		}

		busy = true;

		// Weiches Scrollen zur Zielposition
		if (scrollTarget > scrollPos)
		{
			// Eases 4 px per frame and clamps so the target is never overshot.
			scrollPos += 4;
			if (scrollTarget < scrollPos)
			{
				scrollPos = scrollTarget;
			}
		}
		else if (scrollTarget < scrollPos)
		{
			scrollPos -= 4;
			if (scrollTarget > scrollPos)
			{
				scrollPos = scrollTarget;
			}
		}

		g.setClip(0, 0, 128, 128);
		g.setColor(0);
		g.fillRect(0, 112, 128, 16);
		g.setColor(0xffff00);
		g.setFont(smallFont);

		// The select label shows only on screens with a selection; the back label shows on all but
		// type 0, using texts[51] on the summary.
		if (menuType != 2)
		{
			g.drawString(texts[18], 2, 117, 0);
		}
		if (menuType > 0)
		{
			int textIndex = 17;
			if (screenId == 9)
			{
				textIndex = 51;
			}
			g.drawString(texts[textIndex], 128, 117, Graphics.TOP | Graphics.RIGHT);
		}
		g.setFont(mediumFont);
		g.setColor(0x8aff00);
		// The heading sits above the list area; the list is clipped below it.
		g.drawString(items[0], 64, 20 - itemHeight[0], Graphics.TOP | Graphics.HCENTER);

		listColor = 0xffffff;

		drawItemList(g);

		busy = false;
	}

	private void drawItemList(Graphics g)
	{
		// Rows are clipped to y 22 to 112 between heading and button bar.
		g.setClip(0, 22, 128, 90);
		g.setFont(font[fontIndex]);
		// The first row starts one row height below the top, shifted by scrollPos.
		int rowY = 22 + itemHeight[fontIndex] + scrollPos;
		int topY = 22 - itemHeight[fontIndex];

		// Rows above the list area are skipped, and drawing stops past the bottom edge.
		for (int line = 0; line < itemCount && rowY <= 112; rowY += lineSpacing[fontIndex], line++)
		{
			if (rowY > topY)
			{
				int color;
				if (line == selection && menuType != 2)
				{
					g.setColor(0xfa0055);
					// items[line+1] is the row shown; the highlight width is measured with its font.
					int width = font[fontIndex].stringWidth(items[line + 1]);
					// The highlight is 10 px wider than the text on each side.
					g.fillRoundRect(64 - (width >> 1) - 10, rowY, width + 20, itemHeight[fontIndex], 8, 8);

					color = 0xffff00;
				}
				else
				{
					color = listColor;
				}

				g.setColor(color);
				g.drawString(items[line + 1], 64, rowY, Graphics.HCENTER | Graphics.TOP);
			}
		}
	}

	public void soundStateChanged(Sound sound, int event)
	{
		// Only event 1 from this canvas's Sound resets to idle, so any clip may start next.
		if (sound == this.sound && event == 1)
		{
			setSoundState(1);
			currentPriority = 0;
		}
	}

	private synchronized void setSoundState(int newState)
	{
		// Synchronized because the listener may run on another thread than the game loop.
		soundState = newState;
	}

	public void stopSound()
	{
		sound.stop();
		// Resets priority so the next sound can start regardless of level.
		currentPriority = 0;
	}

	public void playSound(int id)
	{
		// optionEnabled[0] is the sound switch; id must index both priority and audio.
		if (!optionEnabled[0])
		{
			return;
		}

		// Nur Sounds mit hoeherer Prioritaet unterbrechen den laufenden
		if (priority[id] > currentPriority)
		{
			// Equal priority does not interrupt, so sound 4 (priority 2) cannot cut off sound 7
			// (priority 6).
			try
			{
				// A playing clip is stopped before the shared Sound is re-initialised.
				if (soundState == 0)
				{
					sound.stop();
				}
				sound.init(audio[id], 1);
				sound.setGain(255);
				sound.setSoundListener(this);
				sound.play(1);
				setSoundState(0);
				// Kept until the listener reports the end.
				currentPriority = priority[id];
			}
			catch (Exception _ex)
			{
			}
		}
	}

	public void setLights(boolean b)
	{
		// Full brightness when on, off otherwise.
		int brightness = 0;
		if (b)
		{
			brightness = 100;
		}
		// Only light 0 is set.
		DeviceControl.setLights(0, brightness);
	}

	public void vibrate(int i, long l)
	{
		// optionEnabled[2] switches vibration.
		if (!optionEnabled[2])
		{
			return;
		}
		try
		{
			// Errors from the device call are ignored.
			DeviceControl.startVibra(i, l);
		}
		catch (Exception _ex)
		{
		}
	}
}
