/*
 * Plays the game's stages through a Phone harness and a Pilot that presses keys in real time,
 * checking results by reading engine and canvas fields by name and by reflection. Each test starts
 * from the main menu through play, which sets the difficulty, types cheat keys in the intro, seeds
 * the shared Random and skips the intro. The tests then wait for state numbers and assert on
 * score, lives, sprites, the code challenge, bosses, the result rows and the saved record. The
 * helpers loaded, types and boss read the sprite tables that these checks rely on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.Test;

/**
 * The stages, played with the keys by a Pilot in real time: the player's moves, shots, kills and
 * pickups, the code challenge, the bosses, the result screen, the ending and game over.
 */
public class StageTest
{
	/** From the main menu: difficulty, the cheat keys typed in the intro, then the stage. */
	static Pilot play(Phone phone, int difficulty, int... cheats) throws Exception
	{
		phone.toIntro(difficulty);
		phone.press(cheats);
		((Random) phone.get("rand")).setSeed(4711);
		phone.skipIntro();
		return new Pilot(phone);
	}

	/** Whether the sprite of this id is loaded: its pixels, or the parts of its group. */
	static boolean loaded(Phone phone, int id) throws Exception
	{
		Object bank = phone.get("LevelEngine.renderer");
		int slot = ((byte[]) field(bank, "typeIndex"))[id];
		// Slots below 79 are single sprites, loaded when their pixel array is present. Slots from
		// 79 up are groups, loaded when groupSizes holds an entry; for example, slot 80 checks
		// groupSizes[1].
		return slot < 79 ? ((short[][]) field(bank, "pixels"))[slot] != null : ((byte[][]) field(bank, "groupSizes"))[slot - 79] != null;
	}

	static Object field(Object o, String name) throws Exception
	{
		// getDeclaredField sees only fields declared by the object's own class, not inherited
		// ones, and setAccessible lets private fields be read.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static int boss(Pilot pilot) throws Exception
	{
		// The boss's type is the spriteType entry at the engine's bossSlot.
		return ((byte[]) pilot.engine("spriteType"))[(Integer) pilot.engine("bossSlot")];
	}

	@Test
	public void aStageMovesFiresScoresCollectsUpgradesAndTakesAHit() throws Exception
	{
		Phone phone = Phone.start().toMainMenu();
		Pilot pilot = play(phone, 0);
		phone.waitState(0);
		int x = phone.getInt("LevelEngine.playerX");
		int y = phone.getInt("LevelEngine.playerY");
		// The two keys are pressed in turn, and afterwards both coordinates must have grown from
		// the starting position.
		phone.press(Phone.RIGHT, 56);
		assertTrue(phone.getInt("LevelEngine.playerX") > x);
		assertTrue(phone.getInt("LevelEngine.playerY") > y);
		// Type 49 is the first of the player's shot types (49 to 51). It appears here without any
		// fire key being pressed.
		assertTrue("autofire shoots", Arrays.asList(types(pilot)).contains((byte) 49));

		pilot.until("a kill", 60, () -> phone.getInt("LevelEngine.killCount") > 0);
		assertTrue(phone.getInt("score") >= 100);
		pilot.until("a pickup", 60, () -> phone.getInt("LevelEngine.pickupsCollected") > 0);
		// With five pickups per stage, one collected leaves 4.
		assertEquals(4, (int) (Integer) pilot.engine("pickupsLeft"));
		pilot.until("weapon 1", 60, () -> ((byte[]) phone.get("LevelEngine.weaponLevels"))[1] > 0);

		// Key 48 switches to weapon 1, whose shots are type 50.
		phone.press(48);
		assertEquals(1, (int) (Integer) pilot.engine("weaponIndex"));
		phone.waitFor("a homing shot", () -> Arrays.asList(types(pilot)).contains((byte) 50));
		phone.waitState(0);
		int hits = phone.getInt("LevelEngine.hitsLeft");
		int lives = phone.getInt("LevelEngine.lives");
		pilot.ram = true;
		pilot.until("a hit", 60, () -> phone.getInt("LevelEngine.hitsLeft") != hits);
		assertEquals(hits - 1, phone.getInt("LevelEngine.hitsLeft"));
		// Only the last hit costs a life: with hits at 1, lives drop by one; otherwise they stay.
		assertEquals(hits > 1 ? lives : lives - 1, phone.getInt("LevelEngine.lives"));
	}

	static Byte[] types(Pilot pilot) throws Exception
	{
		byte[] type = (byte[]) pilot.engine("spriteType");
		// The back list starts at slot 15 of spriteType. The values are boxed because
		// Arrays.asList on a byte[] would give a one-element list, and contains would then never
		// match.
		Byte[] back = new Byte[(Integer) pilot.engine("spriteCountBack")];
		for (int i = 0; i < back.length; i++)
		{
			back[i] = type[15 + i];
		}
		return back;
	}

	@Test
	public void solvedCodeHalvesTheBossAndTheResultLeadsToStage2() throws Exception
	{
		Phone phone = Phone.start().toMainMenu();
		Pilot pilot = play(phone, 0, 52, 54, 51);
		assertTrue((Boolean) phone.get("cheatActive"));
		pilot.until("every pickup", 130, () -> phone.getInt("state") == 8);
		// Every entry is 1, the cap of each of the five pickup kinds.
		assertArrayEquals("each pickup up to its cap", new byte[] {1, 1, 1, 1, 1}, (byte[]) pilot.engine("collectedCounts"));
		pilot.until("the code solved", 40, () -> phone.getInt("state") == 26);
		assertTrue((Boolean) phone.get("codeSuccess"));
		pilot.until("the boss", 40, () -> phone.getInt("state") == 10);
		assertEquals(31, boss(pilot));
		// A solved code halves boss 31's 350 hit points to 175.
		assertEquals("half of 350", 175, phone.getInt("LevelEngine.bossHealth"));

		pilot.until("the result", 60, () -> phone.getInt("state") == 53 && phone.getInt("screenId") == 9);
		phone.waitFor("the total", () -> phone.rows()[9].matches(".* \\d+"));
		int score = phone.getInt("score");
		String[] rows = phone.rows();
		int kills = phone.getInt("LevelEngine.killCount");
		// The percentage uses integer division: 7 kills of 20 enemies gives 35%.
		assertTrue(rows[1], rows[1].startsWith("Abschüsse") && rows[1].endsWith(kills + " (" + 100 * kills / phone.getInt("LevelEngine.enemyCount") + "%)"));
		assertTrue(rows[4], rows[4].endsWith(" 5x100"));
		assertTrue(rows[5], rows[5].endsWith(" 1000"));
		assertTrue(rows[6], rows[6].endsWith(" 3x500"));
		assertTrue(rows[7], rows[7].endsWith(" 900"));
		int before = Integer.parseInt(rows[0].substring(rows[0].lastIndexOf(' ') + 1));
		// The total is the row-0 score plus 500 + 1000 + 1500 + 900, that is before + 3900.
		assertEquals(before + 500 + 1000 + 1500 + 900, score);
		assertTrue(rows[9], rows[9].startsWith("Gesamt") && rows[9].endsWith(" " + score));

		phone.press(Phone.BACK);
		phone.waitState(1);
		assertEquals(2, phone.getInt("stage"));
		assertEquals(score, phone.getInt("score"));
		// The low four bits of record byte 70 hold the stage reached.
		assertEquals(2, Phone.record()[70] & 0xf);
		// Stage 1's and boss 1's sprites are freed, stage 2's and boss 2's loaded; list 0 stays.
		assertFalse(loaded(phone, 42) || loaded(phone, 60) || loaded(phone, 0));
		assertTrue(loaded(phone, 47) && loaded(phone, 49) && loaded(phone, 61) && loaded(phone, 29));
	}

	@Test
	public void failedCodeLeavesBoss3WholeAndStage4Follows() throws Exception
	{
		Phone phone = Phone.start().toMainMenu();
		// These cheat keys start the game on stage 3 with all three weapons at level 3.
		Pilot pilot = play(phone, 0, 57, 50, 55, 55, 51, 52, 54, 51, 55, 54, 57, 51, 55);
		assertEquals(3, phone.getInt("stage"));
		assertArrayEquals(new byte[] {3, 3, 3}, (byte[]) phone.get("LevelEngine.weaponLevels"));
		assertTrue(loaded(phone, 53) && !loaded(phone, 62));
		pilot.answer = false;
		pilot.until("the code", 140, () -> phone.getInt("state") == 25);
		char[] digits = (char[]) phone.get("codeDigits");
		assertEquals(7, phone.getInt("codeLength"));
		phone.press(digits[0]);
		assertEquals(1, phone.getInt("codePos"));
		// Any key but the expected digit will do; '9' is replaced by key 48 so the wrong key stays
		// within the digit keys.
		phone.press(digits[1] == '9' ? 48 : digits[1] + 1);
		assertEquals("a wrong digit fails at once", 31, phone.getInt("state"));
		assertFalse((Boolean) phone.get("codeSuccess"));

		pilot.until("the boss", 40, () -> phone.getInt("state") == 10);
		assertEquals(33, boss(pilot));
		// An unsolved code leaves boss 33 at its full 700.
		assertEquals(700, phone.getInt("LevelEngine.bossHealth"));
		assertTrue("stage 3's list gives way to boss 3's", !loaded(phone, 53) && loaded(phone, 62) && loaded(phone, 2));
		pilot.until("the result", 90, () -> phone.getInt("state") == 53 && phone.getInt("screenId") == 9);
		phone.press(Phone.BACK);
		phone.waitState(1);
		assertEquals(4, phone.getInt("stage"));
		assertTrue(!loaded(phone, 62) && loaded(phone, 57) && loaded(phone, 86) && !loaded(phone, 60));
	}

	@Test
	public void stage4BringsItsBossesInTurnThenTheEndingAndUnlocksTheLastDifficulty() throws Exception
	{
		Phone phone = Phone.start().toMainMenu();
		// The fifth key differs from the stage-3 sequence, and this run opens on stage 4.
		Pilot pilot = play(phone, 1, 57, 50, 55, 55, 52, 52, 54, 51, 55, 54, 57, 51, 55);
		assertEquals(4, phone.getInt("stage"));
		List<Integer> bosses = new ArrayList<Integer>();
		List<Integer> points = new ArrayList<Integer>();
		// The challenge before the last boss is left to time out; the last one is solved.
		pilot.answer = false;
		pilot.until("the ending", 300, () ->
		{
			int state = phone.getInt("state");
			// A boss is recorded once, when a boss state (9 to 15) shows a slot other than 15 and
			// a type different from the last one recorded.
			if (state >= 9 && state <= 15 && (Integer) pilot.engine("bossSlot") != 15 && (bosses.isEmpty() || boss(pilot) != bosses.get(bosses.size() - 1)))
			{
				bosses.add(boss(pilot));
				points.add(phone.getInt("LevelEngine.bossStartHealth"));
			}
			// The answer follows finalLevel, so only the challenge of the last level is solved.
			pilot.answer = (Boolean) phone.get("finalLevel");
			return state == 36 || state == 50;
		});
		assertEquals(Arrays.asList(31, 32, 33, 34), bosses);
		assertEquals("rematches have 200 hit points", Arrays.asList(200, 200, 200, 700), points);
		assertTrue((Boolean) phone.get("codeSuccess"));

		phone.waitState(50);
		assertEquals(7, phone.getInt("screenId"));
		assertFalse("the ending frees stage 4's sprites", loaded(phone, 57) || loaded(phone, 63));
		phone.press(53);
		phone.waitState(51);
		// The ending drops the tile buffer, and it must be present again once state 38 is reached.
		assertNull("the ending drops the tile buffer", phone.get("TileBackground.pixelBuffer"));
		phone.waitState(53);
		assertTrue((Boolean) phone.get("unlocked"));
		phone.waitFor("the result", () -> phone.getInt("screenId") == 9);
		phone.press(Phone.BACK);
		phone.waitState(43);
		phone.press(Phone.SELECT);
		phone.waitState(38);
		assertNotNull(phone.get("TileBackground.pixelBuffer"));
		// Bit 0x10 of record byte 71 carries the unlock.
		assertEquals("the unlock flag is saved", 0x10, Phone.record()[71] & 0x10);
	}

	@Test
	public void gameOverLeadsToTheNameEntryAndTheSavedList() throws Exception
	{
		Phone phone = Phone.start().toMainMenu();
		Pilot pilot = play(phone, 0);
		pilot.ram = true;
		pilot.until("game over", 200, () -> phone.getInt("state") == 16);
		// Game over is reached with lives at -1.
		assertEquals(-1, phone.getInt("LevelEngine.lives"));
		int score = phone.getInt("score");
		assertTrue("a score for the list", score > 100);
		phone.waitState(43);
		phone.press(50, Phone.SELECT);
		phone.waitState(38);
		// The list must hold the exact score reached at game over.
		assertTrue(Arrays.toString((int[]) phone.get("scores")), Arrays.stream((int[]) phone.get("scores")).anyMatch(s -> s == score));
		assertNotNull(Phone.record());
	}
}
