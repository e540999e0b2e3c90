import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The rules a stage rests on: extra lives at the score thresholds and the enemy that steals.
 */
public class StageRulesTest
{
	@Test
	public void anExtraLifeComesAtEachOfTheThreeThresholdsOnly() throws Exception
	{
		Phone phone = Phone.start().toMainMenu();
		StageTest.play(phone, 0, 52, 54, 51);
		String[] texts = (String[]) phone.get("texts");
		int[] scores = {19000, 20000, 49000, 50000, 100000, 900000};
		int[] lives = {2, 3, 3, 4, 5, 5};
		for (int i = 0; i < scores.length; i++)
		{
			phone.set("m1", null);
			phone.set("score", scores[i]);
			Thread.sleep(300);
			assertEquals("at " + scores[i], lives[i], phone.getInt("LevelEngine.lives"));
			assertEquals(lives[i] - 2, phone.getInt("medals"));
			assertEquals(i == 1 || i == 3 || i == 4 ? texts[21] : null, phone.get("m1"));
		}
	}

	@Test
	public void theThiefTakesBackOneCollectedPickupOnceAndIsNotSpawnedOnTheEasiestDifficulty() throws Exception
	{
		Phone phone = Phone.start().toMainMenu();
		Pilot pilot = StageTest.play(phone, 0, 57, 50, 55, 55, 51, 52, 54, 51);
		Method add = phone.get("engine").getClass().getMethod("addSprite", int.class, int.class, int.class);
		phone.waitState(0);
		phone.press(Phone.BACK);
		phone.waitState(42);
		int enemies = (Integer) pilot.engine("spriteCount");
		assertEquals(0, add.invoke(phone.get("engine"), 15, 50, 50));
		assertEquals(enemies, (int) (Integer) pilot.engine("spriteCount"));

		// On Normal, with two pickups collected and the pause menu holding the stage still, a
		// thief is put on the player.
		phone.set("difficulty", 1);
		byte[] collected = (byte[]) pilot.engine("spawnCounts");
		collected[1] = 1;
		collected[3] = 1;
		phone.set("LevelEngine.score", 2);
		int before = (Integer) pilot.engine("remainingFrames");
		add.invoke(phone.get("engine"), 15, phone.getInt("LevelEngine.playerX"), phone.getInt("LevelEngine.playerY"));
		phone.press(Phone.BACK);
		phone.waitFor("the theft", () -> phone.get("m2") != null);
		String[] texts = (String[]) phone.get("texts");
		assertEquals(texts[7], phone.get("m2"));
		int taken = phone.get("m1").equals(texts[3]) ? 1 : 3;
		assertEquals(texts[2 + taken], phone.get("m1"));
		byte[] left = {0, 1, 0, 1, 0};
		left[taken] = 0;
		Thread.sleep(500);
		assertArrayEquals("once only", left, collected);
		assertEquals(1, phone.getInt("LevelEngine.score"));
		assertEquals(before + 1, (int) (Integer) pilot.engine("remainingFrames"));
	}
}
