import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Steers the player through a stage with the keys, as a player would, reading where the sprites
 * are from the LevelEngine of the run: it collects pickups and upgrades, lines up with the
 * nearest enemy or boss (the shots then hit it), or with ram set flies into enemies. It frees
 * itself with 5 when held, and answers the code challenge when answer is set.
 */
public class Pilot
{
	private final Phone phone;
	private final Object engine;
	private int held;
	/** Flies into enemies instead of shooting at them. */
	public boolean ram;
	/** Types the code's digits in state 25. */
	public boolean answer = true;

	public Pilot(Phone phone) throws Exception
	{
		this.phone = phone;
		this.engine = phone.get("engine");
	}

	/** An instance field of the run's LevelEngine. */
	public Object engine(String name) throws Exception
	{
		return StageTest.field(engine, name);
	}

	/** Flies until the check holds; fails after the given seconds. */
	public void until(String what, int seconds, Phone.Check check) throws Exception
	{
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!check.ok())
		{
			if (System.currentTimeMillis() > end)
			{
				key(0);
				throw new AssertionError("flew in vain for " + what + "; state " + phone.get("state"));
			}
			step();
			Thread.sleep(40);
		}
		key(0);
	}

	private void step() throws Exception
	{
		int state = phone.getInt("state");
		if (state == 25 && answer)
		{
			key(0);
			char[] digits = (char[]) phone.get("codeDigits");
			phone.press(digits[phone.getInt("codePos")]);
			return;
		}
		if (state == 3)
		{
			key(0);
			phone.press(53);
			return;
		}
		byte[] type = (byte[]) engine("spriteType");
		short[] xs = (short[]) engine("spriteX");
		short[] ys = (short[]) engine("spriteY");
		int px = phone.getInt("LevelEngine.playerX");
		int py = phone.getInt("LevelEngine.playerY");
		int tx = 16 - px;
		int ty = 0;
		int best = 999;
		for (int i = 15; i < 15 + (Integer) engine("spriteCountBack"); i++)
		{
			if (type[i] >= 1 && type[i] <= 8 && xs[i] > -4 && xs[i] < best)
			{
				best = xs[i];
				tx = xs[i] - 11 - px;
				ty = ys[i] - 9 - py;
			}
		}
		for (int i = 0; best == 999 && i < (Integer) engine("spriteCount"); i++)
		{
			if (type[i] >= 9 && type[i] < 58 && xs[i] < 120 && xs[i] > px + 4 && xs[i] < best)
			{
				best = xs[i];
				ty = ys[i] - 6 - py;
				tx = ram ? xs[i] - px : tx;
			}
		}
		// A stun shot heading for the player is dodged.
		for (int i = 15; i < 15 + (Integer) engine("spriteCountBack"); i++)
		{
			if (type[i] == 35 && xs[i] > px - 6 && xs[i] < px + 48 && ys[i] > py - 12 && ys[i] < py + 30)
			{
				ty = ys[i] > py + 8 ? -8 : 8;
			}
		}
		boolean left = tx < -4, right = tx > 4, up = ty < -3, down = ty > 3;
		key(up ? (left ? 49 : right ? 51 : 50) : down ? (left ? 55 : right ? 57 : 56) : left ? 52 : right ? 54 : 0);
	}

	/** Holds the key, releasing the one held before; 0 holds none. */
	private void key(int code)
	{
		if (code != held)
		{
			DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
			if (held != 0)
			{
				display.keyReleased(held);
			}
			if (code != 0)
			{
				display.keyPressed(code);
			}
			held = code;
		}
	}
}
