/*
 * Drives a fresh run of the game through Phone, from its logo to the main menu and each screen
 * that menu opens. It presses keys as a player would and reads the game's fields by name to check
 * what each screen shows. Every test begins with Phone.start, so the record store is empty and
 * Fortsetzen is hidden. The options test then uses restart to check what the record keeps. wrap
 * restates the help and info layout on its own, so its rows can be compared with the game's.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The main menu and the screens it opens, driven by keys as on the phone.
 */
public class MainMenuTest
{
	@Test
	public void startShowsLogoThenTitleThenMainMenuOnAKey() throws Exception
	{
		Phone phone = Phone.start();
		phone.waitState(45);
		// The logo fades in on a grey that brightens with count.
		phone.waitFor("the logo's grey", () -> phone.getInt("count") > 8);
		// Alpha is masked off; the check below needs three equal, nonzero channels, e.g. 0x404040
		// = 0x40 * 0x010101, so the fade is a pure grey past black.
		int grey = Phone.screen().getRGB(0, 0) & 0xffffff;
		assertTrue(Integer.toHexString(grey), grey > 0 && grey == (grey & 0xff) * 0x010101);
		phone.waitState(46);
		phone.waitState(47);
		Thread.sleep(500);
		assertEquals("the title waits for a key", 47, phone.getInt("state"));
		// The pixel at the centre of the 128x128 screen must no longer be black once the title is
		// shown.
		assertNotEquals("the title picture", 0, Phone.screen().getRGB(64, 64) & 0xffffff);

		// 50 is the 2 key; any key leaves the title, which otherwise stays in state 47.
		phone.press(50);
		phone.waitState(38);
		assertEquals(0, phone.getInt("screenId"));
		assertTrue((Boolean) phone.get("inMenu"));
		assertEquals("Hauptmenü", ((String[]) phone.get("items"))[0]);
		assertArrayEquals(new String[] {"Neues Spiel", "Bestenliste", "Optionen", "Hilfe", "Info", "Beenden"}, phone.rows());
	}

	@Test
	public void mainMenuRowsOpenTheirScreensWithContinueHidden() throws Exception
	{
		Phone phone = Phone.start().toMainMenu();
		assertTrue("no savegame hides Fortsetzen", (Boolean) phone.get("continueHidden"));
		phone.press(Phone.UP);
		assertEquals(0, phone.getInt("selection"));

		// Row 1 is Bestenliste, as Fortsetzen is hidden; back returns to the main menu's top. Both
		// down keys (arrow, 8) and both select keys (5, left soft key) are used.
		int[] screens = {8, 1, 2, 3};
		for (int row = 1; row <= 4; row++)
		{
			for (int move = 0; move < row; move++)
			{
				// Move 0 uses the arrow and move 1 the 8 key, so row 1 tries only the arrow and
				// rows 2 to 4 try both.
				phone.press(move % 2 == 0 ? Phone.DOWN : 56);
			}
			assertEquals(row, phone.getInt("selection"));
			phone.press(row % 2 == 0 ? 53 : Phone.SELECT);
			// Row 1 opens screen 8, row 2 screen 1, row 3 screen 2 and row 4 screen 3.
			int screen = screens[row - 1];
			phone.waitFor("screen " + screen, () -> phone.getInt("screenId") == screen);
			// The screens opened from the main menu share state 38 and differ only in screenId.
			assertEquals(38, phone.getInt("state"));
			phone.press(Phone.BACK);
			phone.waitFor("the main menu", () -> phone.getInt("screenId") == 0);
			assertEquals(0, phone.getInt("selection"));
		}
	}

	@Test
	public void optionsToggleAndAreKeptAfterARestart() throws Exception
	{
		Phone phone = Phone.start().toMainMenu();
		phone.press(Phone.DOWN, Phone.DOWN, 53);
		phone.waitFor("the options", () -> phone.getInt("screenId") == 1);
		assertArrayEquals(new String[] {"Ton: an", "Licht: an", "Vibration: an", "Dauerfeuer: an"}, phone.rows());

		for (int option = 0; option < 4; option++)
		{
			// On a fresh start all four options are on, so one press of 5 turns the selected one
			// off.
			phone.press(53);
			assertFalse(((boolean[]) phone.get("optionEnabled"))[option]);
			assertTrue(phone.rows()[option], phone.rows()[option].endsWith(": aus"));
			phone.press(Phone.DOWN);
		}
		assertEquals("Licht switches the backlight", 0, phone.get("com.nokia.mid.ui.DeviceControl.lightLevel"));
		// Toggling writes nothing to the record store; leaving with Back writes the record.
		assertNull("saved only on leaving", Phone.record());
		phone.press(Phone.BACK);
		phone.waitFor("the main menu", () -> phone.getInt("screenId") == 0);
		assertNotNull(Phone.record());

		Phone again = phone.restart();
		// A new boolean[4] is all false, matching the four switched-off options read back from the
		// record.
		assertArrayEquals(new boolean[4], (boolean[]) again.get("optionEnabled"));
		// Polled rather than read once, since the new run sets the light from the loaded option
		// after it starts.
		again.waitFor("the light set at start", () -> (Integer) again.get("com.nokia.mid.ui.DeviceControl.lightLevel") == 0);
		again.toMainMenu().press(Phone.DOWN, Phone.DOWN, 53);
		again.waitFor("the options", () -> again.getInt("screenId") == 1);
		assertArrayEquals(new String[] {"Ton: aus", "Licht: aus", "Vibration: aus", "Dauerfeuer: aus"}, again.rows());
	}

	@Test
	public void highscoreListPadsNamesAndScoresWithDots() throws Exception
	{
		Phone phone = Phone.start().toMainMenu();
		phone.press(Phone.DOWN, 53);
		phone.waitFor("the highscores", () -> phone.getInt("screenId") == 8);
		String[] texts = (String[]) phone.get("texts");
		assertEquals(texts[16], ((String[]) phone.get("items"))[0]);

		Font font = (Font) phone.get("mediumFont");
		String[] rows = phone.rows();
		assertEquals(5, rows.length);
		for (int place = 0; place < 5; place++)
		{
			// Places 0 to 4 have the names texts[10] to texts[14] and the scores 500, 400, 300,
			// 200 and 100.
			String name = texts[10 + place];
			String score = String.valueOf(500 - 100 * place);
			String row = rows[place];
			assertTrue(row, row.startsWith(name) && row.endsWith(score));
			// Only dots, at least one, lie between the name and the score.
			assertTrue(row, row.substring(name.length(), row.length() - score.length()).matches("\\.+"));
			int width = font.stringWidth(row);
			// Dots are added until the row reaches 100 px, so its width falls in [100, 100 + one
			// dot).
			assertTrue(row + " is " + width + " px", width >= 100 && width < 100 + font.charWidth('.'));
		}
	}

	@Test
	public void helpAndInfoAreWrappedIntoRowsAndScroll() throws Exception
	{
		Phone phone = Phone.start().toMainMenu();
		Font font = (Font) phone.get("smallFont");
		for (int screen = 2; screen <= 3; screen++)
		{
			// A copy that does not change, for the lambda below.
			int s = screen;
			// Fortsetzen is hidden, so Hilfe is row 3 and Info row 4: screen + 1 presses reach
			// them, 3 for screen 2 and 4 for screen 3.
			for (int move = 0; move < screen + 1; move++)
			{
				phone.press(Phone.DOWN);
			}
			phone.press(53);
			phone.waitFor("screen " + screen, () -> phone.getInt("screenId") == s);
			// The shown text is field 4 of the '/'-separated entry texts[54] for help or texts[55]
			// for info.
			String text = ((String[]) phone.get("texts"))[52 + screen].split("/")[4];
			List<String> rows = new ArrayList<String>();
			for (String row : phone.rows())
			{
				assertTrue(row + " fits 128 px", font.stringWidth(row) <= 128);
				// Trimmed, as wrap trims its rows.
				rows.add(row.trim());
			}
			assertEquals(wrap(text, font), rows);

			if (screen == 2)
			{
				phone.press(Phone.DOWN, Phone.DOWN);
				// Two downs scroll the page up by at least 22 px; UP and then the 2 key bring the
				// target back to the top at 0.
				assertTrue(phone.getInt("scrollTarget") <= -22);
				phone.press(Phone.UP, 50);
				assertEquals(0, phone.getInt("scrollTarget"));
			}
			phone.press(Phone.BACK);
			phone.waitFor("the main menu", () -> phone.getInt("screenId") == 0);
		}
	}

	/**
	 * The wrapping rule: words fill a row while it fits 128 px (counting the space or mark after
	 * the word); '|' ends a row, '^' ends it and adds an empty row.
	 */
	static List<String> wrap(String text, Font font)
	{
		List<String> rows = new ArrayList<String>();
		String row = "";
		// The lookbehind splits after each space, '|' or '^' and keeps the mark at the end of its
		// word: "a b|c" gives "a ", "b|", "c".
		for (String word : text.split("(?<=[ |^])"))
		{
			// An empty row takes the next word even when that word alone is wider than 128 px.
			if (!row.isEmpty() && font.stringWidth(row + word) > 128)
			{
				rows.add(row.trim());
				row = "";
			}
			row += word;
			char mark = word.charAt(word.length() - 1);
			if (mark == '|' || mark == '^')
			{
				// The mark itself is dropped from the row.
				rows.add(row.substring(0, row.length() - 1).trim());
				row = "";
				if (mark == '^')
				{
					rows.add("");
				}
			}
		}
		// The last row is added even when empty: "a|" gives "a" and then "".
		rows.add(row.trim());
		return rows;
	}

	@Test
	public void beendenEndsTheMidlet() throws Exception
	{
		Phone phone = Phone.start().toMainMenu();
		// Moving past the last row stays on Beenden, scrolled into view.
		phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
		assertEquals(5, phone.getInt("selection"));
		assertTrue(phone.getInt("scrollTarget") < 0);
		phone.press(53);
		phone.waitFor("notifyDestroyed and the game thread's end", phone::ended);
		// Once the run has ended, the emulator's current MIDlet is no longer this run's.
		assertNotEquals(phone.midlet, MIDletBridge.getCurrentMIDlet());
	}
}
