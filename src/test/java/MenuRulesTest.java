import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The rules behind the menus: the record store's layout, the highscore insert and the name entry.
 */
public class MenuRulesTest
{
	@Test
	public void recordLayoutIsReadBackAfterARestart() throws Exception
	{
		Phone phone = Phone.start().toMainMenu();
		// Options 0 and 2 on, a savegame of stage 3, the unlock flag and a 24-bit highscore.
		System.arraycopy(new boolean[] {true, false, true, false}, 0, phone.get("optionEnabled"), 0, 4);
		System.arraycopy(new byte[] {1, 2, 3}, 0, phone.get("LevelEngine.weaponLevels"), 0, 3);
		phone.set("savedStage", 3);
		phone.set("savedPoints", 5);
		phone.set("savedScore", 0x012345);
		phone.set("savedDifficulty", 2);
		phone.set("unlocked", true);
		((int[]) phone.get("scores"))[0] = 0xabcdef;
		"Zed".getChars(0, 3, ((char[][]) phone.get("highscoreNames"))[0], 0);
		((byte[]) phone.get("nameLengths"))[0] = 3;
		phone.call("saveData");

		byte[] record = Phone.record();
		assertEquals(77, record.length);
		assertEquals(3, record[0]);
		assertEquals("Zed", new String(record, 5, 3, "ISO-8859-1"));
		assertEquals("Ritter", new String(record, 15, record[1], "ISO-8859-1"));
		assertArrayEquals(new byte[] {(byte) 0xab, (byte) 0xcd, (byte) 0xef, 0, 1, (byte) 0x90}, Arrays.copyOfRange(record, 55, 61));
		assertArrayEquals(new byte[] {(byte) (0x80 | 0x20 | 3), 0x10 | 5, 1 | 2 << 2 | 3 << 4, 1, 0x23, 0x45, 2},
			Arrays.copyOfRange(record, 70, 77));

		Phone again = phone.restart();
		assertArrayEquals(new boolean[] {true, false, true, false}, (boolean[]) again.get("optionEnabled"));
		assertArrayEquals(new int[] {0xabcdef, 400, 300, 200, 100}, (int[]) again.get("scores"));
		assertEquals("Zed", new String(((char[][]) again.get("highscoreNames"))[0], 0, ((byte[]) again.get("nameLengths"))[0]));
		assertEquals(3, again.getInt("savedStage"));
		assertEquals(5, again.getInt("savedPoints"));
		assertEquals(0x012345, again.getInt("savedScore"));
		assertEquals(2, again.getInt("savedDifficulty"));
		assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) again.get("savedWeapons"));

		again.toMainMenu();
		assertEquals("Fortsetzen", again.rows()[1]);
		again.press(53);
		again.waitState(49);
		assertArrayEquals("unlocked shows Albtraum", new String[] {"Leicht", "Normal", "Albtraum"}, again.rows());
	}

	@Test
	public void highscoreInsertPlacesTiesBelowAndTakesAMultiTapName() throws Exception
	{
		Phone phone = Phone.start().toMainMenu();
		assertFalse("a tie with the last place is no entry", entersName(phone, 100));

		assertTrue(entersName(phone, 300));
		phone.press(Phone.SELECT);
		phone.waitState(38);
		assertArrayEquals(new int[] {500, 400, 300, 300, 200}, (int[]) phone.get("scores"));
		assertEquals("an empty name, below the equal score", "FDG", name(phone, 3));
		assertNotNull(Phone.record());

		assertTrue(entersName(phone, 70000));
		// 9 four times is Z; another key starts the next letter, the same key cycles a, b.
		phone.press(57, 57, 57, 57, 50, 50);
		phone.waitFor("the cursor to move on after 20 idle ticks", () -> phone.getInt("cursorPos") == 2);
		// The same key starts a new letter now; 7 wraps after s; 3 and 4 find no 7th place.
		phone.press(50, 55, 55, 55, 55, 55, 56, 54, 54, 51, 52);
		char[] typed = (char[]) phone.get("nameChars");
		assertEquals("Zbaptn\uffff", new String(typed, 0, 7));
		phone.press(Phone.BACK, Phone.SELECT);
		phone.waitState(38);
		assertArrayEquals(new int[] {70000, 500, 400, 300, 300}, (int[]) phone.get("scores"));
		assertEquals("Zbapt", name(phone, 0));
	}

	/** Game over with the given score, from the main menu: true if the name entry (43) opens. */
	static boolean entersName(Phone phone, int score) throws Exception
	{
		phone.set("score", score);
		phone.set("state", 44);
		phone.waitState(43, 38);
		return phone.getInt("state") == 43;
	}

	static String name(Phone phone, int place) throws Exception
	{
		return new String(((char[][]) phone.get("highscoreNames"))[place], 0, ((byte[]) phone.get("nameLengths"))[place]);
	}
}
