/*
 * Takes a fresh run from the main menu into a stage, through the difficulty choice and the intro.
 * It checks the start values of a new game, the intro's digit codes, the pause menu, and what a
 * saved stage brings back after a restart. The continue test relies on restart keeping the record
 * that the start of stage 2 wrote.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * From the main menu into a stage: difficulty, intro with its cheat codes, pause and continue.
 */
public class NewGameTest
{
	@Test
	public void newGameAsksDifficultyShowsIntroAndStartsStage1() throws Exception
	{
		Phone phone = Phone.start().toMainMenu();
		// 53 is the 5 key, which selects Neues Spiel, row 0 on a fresh start.
		phone.press(53);
		phone.waitState(49);
		assertEquals(5, phone.getInt("screenId"));
		assertArrayEquals("Albtraum hidden until unlocked", new String[] {"Leicht", "Normal"}, phone.rows());
		// The second down stays on Normal, the last of the two rows.
		phone.press(Phone.DOWN, Phone.DOWN);
		assertEquals(1, phone.getInt("selection"));

		phone.press(53);
		phone.waitState(48);
		assertEquals(1, phone.getInt("difficulty"));
		assertEquals("Vorgeschichte", ((String[]) phone.get("items"))[0]);
		int scroll = phone.getInt("scrollPos");
		// scrollPos falls as the story scrolls up.
		phone.waitFor("the story to scroll", () -> phone.getInt("scrollPos") < scroll);

		phone.skipIntro();
		assertEquals(1, phone.getInt("stage"));
		assertEquals(0, phone.getInt("score"));
		// A new game starts with two lives and weapon levels 1, 0, 0.
		assertEquals(2, phone.getInt("LevelEngine.lives"));
		assertArrayEquals(new byte[] {1, 0, 0}, (byte[]) phone.get("LevelEngine.weaponLevels"));
		assertFalse((Boolean) phone.get("inMenu"));
		assertNull("stage 1 is not saved", Phone.record());
	}

	@Test
	public void introCheatCodesAndZeroRestartingTheEntry() throws Exception
	{
		Phone phone = Phone.start().toMainMenu();
		phone.toIntro(0);
		// 1-6-3 sets nothing, as 1 starts no code; 9-2 starts the level code, and without 0 the
		// 4-6-3 after it are only wrong digits.
		phone.press(49, 54, 51, 57, 50);
		phone.press(52, 54, 51);
		assertFalse((Boolean) phone.get("cheatActive"));
		// 0 restarts the entry, so the 4-6-3 after it now counts and sets cheatActive.
		phone.press(48, 52, 54, 51);
		assertTrue((Boolean) phone.get("cheatActive"));
		assertFalse((Boolean) phone.get("cheatBonus"));
		phone.press(55, 54, 57, 51, 55);
		assertTrue((Boolean) phone.get("cheatBonus"));
		// 9-2 followed by 7-7-3 sets level 3; the stage then starts at 3 with all three weapons at
		// 3.
		phone.press(57, 50, 55, 55, 51);
		assertEquals(3, phone.getInt("level"));

		phone.skipIntro();
		assertEquals(3, phone.getInt("stage"));
		assertArrayEquals(new byte[] {3, 3, 3}, (byte[]) phone.get("LevelEngine.weaponLevels"));
		assertTrue("a new game keeps the intro's cheats", (Boolean) phone.get("cheatActive"));
	}

	@Test
	public void pauseOpensOnBackKeyAndHidingResumesAndQuitsToMainMenu() throws Exception
	{
		Phone phone = Phone.start().toMainMenu();
		phone.toIntro(0);
		phone.skipIntro();
		phone.waitState(0);
		phone.press(Phone.BACK);
		phone.waitState(42);
		assertEquals(4, phone.getInt("screenId"));
		assertEquals("Pause", ((String[]) phone.get("items"))[0]);
		phone.press(Phone.BACK);
		// A state below 36 counts as the stage running again.
		phone.waitFor("the stage again", () -> phone.getInt("state") < 36);
		assertEquals(0, phone.getInt("state"));

		// Hiding the canvas moves to 37; showing it again lands in the pause menu (42), not back
		// in the stage.
		phone.hide();
		phone.waitState(37);
		phone.show();
		phone.waitState(42);

		phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
		assertEquals("Beenden", phone.rows()[phone.getInt("selection")]);
		phone.press(53);
		// Passes through 41, or may already be at 38, on the way to the main menu.
		phone.waitState(41, 38);
		phone.waitState(38);
		assertEquals(0, phone.getInt("screenId"));
		assertTrue((Boolean) phone.get("inMenu"));
	}

	@Test
	public void continueAfterARestartRestoresTheSavedStage() throws Exception
	{
		Phone phone = Phone.start().toMainMenu();
		phone.toIntro(1);
		// On Normal, 7-6-9-3-7 and then 9-2-7-7-2 start the game on stage 2, which is saved at its
		// start, unlike stage 1.
		phone.press(55, 54, 57, 51, 55, 57, 50, 55, 55, 50);
		phone.skipIntro();
		assertEquals(2, phone.getInt("stage"));
		assertNotNull("stage 2 is saved at its start", Phone.record());

		Phone again = phone.restart().toMainMenu();
		assertEquals("Fortsetzen", again.rows()[1]);
		again.press(Phone.DOWN, 53);
		again.waitState(1, 0);
		assertEquals(2, again.getInt("stage"));
		assertEquals(1, again.getInt("difficulty"));
		assertEquals(2, again.getInt("LevelEngine.lives"));
		assertEquals(0, again.getInt("score"));
		// The weapons 3, 3, 3 come from the record, unlike a new game's 1, 0, 0.
		assertArrayEquals(new byte[] {3, 3, 3}, (byte[]) again.get("LevelEngine.weaponLevels"));
	}
}
