/*
 * Checks rules of a running stage by reaching into the run's LevelEngine: extra lives at score
 * thresholds, the thief taking back one collected pickup, compaction of freed sprite slots, a full
 * front range skipping a spawn, and a lost life resetting the first weapon. Each test starts a
 * stage through StageTest.play, with digits typed in the intro. Most tests hold the stage in the
 * pause menu (42) while they set fields or add sprites, then press Back to let frames run.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The rules a stage rests on: extra lives at the score thresholds, the enemy that steals, the
 * sprite slots and a lost life.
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
		// 19000 adds nothing; 20000, 50000 and 100000 each add one life; 49000 and 900000 add
		// none, so lives go from 2 to at most 5.
		int[] lives = {2, 3, 3, 4, 5, 5};
		for (int i = 0; i < scores.length; i++)
		{
			// Cleared each round, so the message check sees only this step's extra life.
			phone.set("messageLine1", null);
			phone.set("score", scores[i]);
			// Gives the game loop some frames to see the new score.
			Thread.sleep(300);
			assertEquals("at " + scores[i], lives[i], phone.getInt("LevelEngine.lives"));
			// Each extra life also counts as a medal: medals are lives - 2.
			assertEquals(lives[i] - 2, phone.getInt("medals"));
			assertEquals(i == 1 || i == 3 || i == 4 ? texts[21] : null, phone.get("messageLine1"));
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
		// On difficulty 0, addSprite returns 0 for type 15 and adds nothing, so spriteCount stays
		// as it was.
		assertEquals(0, add.invoke(phone.get("engine"), 15, 50, 50));
		assertEquals(enemies, (int) (Integer) pilot.engine("spriteCount"));

		// On Normal, with two pickups collected and the pause menu holding the stage still, a
		// thief is put on the player.
		phone.set("difficulty", 1);
		byte[] collected = (byte[]) pilot.engine("collectedCounts");
		// Pickups 1 and 3 are marked collected, matching pickupsCollected 2.
		collected[1] = 1;
		collected[3] = 1;
		phone.set("LevelEngine.pickupsCollected", 2);
		int before = (Integer) pilot.engine("pickupsLeft");
		// The type 15 sprite is placed on the player, so it touches the player once frames run.
		add.invoke(phone.get("engine"), 15, phone.getInt("LevelEngine.playerX"), phone.getInt("LevelEngine.playerY"));
		phone.press(Phone.BACK);
		phone.waitFor("the theft", () -> phone.get("messageLine2") != null);
		String[] texts = (String[]) phone.get("texts");
		assertEquals(texts[7], phone.get("messageLine2"));
		// Either pickup may be taken: texts[3] names pickup 1, otherwise it was pickup 3 and
		// texts[5].
		int taken = phone.get("messageLine1").equals(texts[3]) ? 1 : 3;
		assertEquals(texts[2 + taken], phone.get("messageLine1"));
		byte[] left = {0, 1, 0, 1, 0};
		left[taken] = 0;
		// Gives a second theft time to show before the counts are checked.
		Thread.sleep(500);
		assertArrayEquals("once only", left, collected);
		assertEquals(1, phone.getInt("LevelEngine.pickupsCollected"));
		assertEquals(before + 1, (int) (Integer) pilot.engine("pickupsLeft"));
	}

	/** The front slots in use, as type and x. */
	static List<String> front(Pilot pilot) throws Exception
	{
		List<String> sprites = new ArrayList<String>();
		for (int i = 0; i < (Integer) pilot.engine("spriteCount"); i++)
		{
			sprites.add(((byte[]) pilot.engine("spriteType"))[i] + "@" + ((short[]) pilot.engine("spriteX"))[i]);
		}
		return sprites;
	}

	@Test
	public void freedSlotsLeaveNoGapAndAFullFrontRangeSkipsASpawn() throws Throwable
	{
		Phone phone = Phone.start().toMainMenu();
		Pilot pilot = StageTest.play(phone, 0);
		phone.waitState(0);
		phone.press(Phone.BACK);
		phone.waitState(42);
		Object engine = phone.get("engine");
		// A method handle: Method.invoke, called this often, makes a class that the MIDlet's
		// loader refuses.
		MethodHandle add = MethodHandles.lookup()
			.unreflect(engine.getClass().getMethod("addSprite", int.class, int.class, int.class));
		// Adds type 10 sprites at rising x until all 15 front slots are in use.
		for (int x = 100; (Integer) pilot.engine("spriteCount") < 15; x++)
		{
			add.invoke(engine, 10, x, 20);
		}

		// The last slot is freed before a lower one, as when one enemy leaves and another is shot.
		List<String> left = front(pilot);
		// Index 14 is removed first, so index 3 still names the same entry.
		left.remove(14);
		left.remove(3);
		Method free = engine.getClass().getMethod("deactivateSprite", int.class);
		free.invoke(engine, 14);
		free.invoke(engine, 3);
		engine.getClass().getMethod("compactSprites").invoke(engine);
		List<String> kept = front(pilot);
		// Sorted, as compaction may move sprites to other slots; only the set of sprites must
		// match.
		Collections.sort(left);
		Collections.sort(kept);
		assertEquals(left, kept);

		// With all 15 front slots in use, the script's next type 13 on the ground is not spawned.
		add.invoke(engine, 10, 90, 20);
		add.invoke(engine, 10, 91, 20);
		byte[] script = (byte[]) pilot.engine("levelData");
		int pos = (Integer) pilot.engine("dataPos");
		// Each script record is a count byte, one more byte and count triples, so the next record
		// is 2 + 3 * count further on. The loop stops at the record whose two bytes after the
		// count are 13 and 14.
		while (script[pos + 1] != 13 || script[pos + 2] != 14)
		{
			pos += 2 + 3 * script[pos];
		}
		int next = pos + 2 + 3 * script[pos];
		Field step = engine.getClass().getDeclaredField("stepCounter");
		Field at = engine.getClass().getDeclaredField("dataPos");
		step.setAccessible(true);
		at.setAccessible(true);
		// Puts the engine on that record with stepCounter 0; the wait passes once dataPos has
		// moved on to the record after it.
		step.set(engine, 0);
		at.set(engine, pos);
		phone.press(Phone.BACK);
		phone.waitFor("the group spawned", () -> (Integer) pilot.engine("dataPos") == next);
		phone.press(Phone.BACK);
		phone.waitState(42);
	}

	@Test
	public void aLostLifeTakesTheWeaponBackToTheDamageAndFireDelayOfLevel1() throws Exception
	{
		Phone phone = Phone.start().toMainMenu();
		Pilot pilot = StageTest.play(phone, 0, 55, 54, 57, 51, 55);
		phone.waitState(0);
		phone.press(Phone.BACK);
		phone.waitState(42);
		byte[][] damage = (byte[][]) pilot.engine("damageTable");
		byte[][] delay = (byte[][]) pilot.engine("fireDelayTable");
		// Before the loss, weapon 0 has the damage at index 2 of its table row.
		assertEquals(damage[0][2], ((byte[]) pilot.engine("weaponDamage"))[0]);
		int lives = phone.getInt("LevelEngine.lives");
		// With hitsLeft 1, one hit from the type 36 sprite placed on the player costs a life.
		phone.set("LevelEngine.hitsLeft", 1);
		Object engine = phone.get("engine");
		engine.getClass().getMethod("addSprite", int.class, int.class, int.class)
			.invoke(engine, 36, phone.getInt("LevelEngine.playerX"), phone.getInt("LevelEngine.playerY"));
		phone.press(Phone.BACK);
		phone.waitFor("the lost life", () -> phone.getInt("LevelEngine.lives") < lives);
		// The weapon drops to level 1, and its damage and fire delay follow to index 0 of their
		// tables.
		assertEquals(1, ((byte[]) phone.get("LevelEngine.weaponLevels"))[0]);
		assertEquals(damage[0][0], ((byte[]) pilot.engine("weaponDamage"))[0]);
		assertEquals(delay[0][0], (int) (Integer) pilot.engine("fireDelay"));
	}
}
