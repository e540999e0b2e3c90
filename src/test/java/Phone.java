import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test harness: runs the game in MicroEmulator (headless, its default MIDlet class loader, a
 * record store in memory) inside the test JVM. One Phone is one run of the MIDlet: its fields are
 * read from the classes as that run's loader loaded them, so each run has fresh statics. There is
 * only one emulator, so only the newest Phone is alive.
 *
 * Restart: {@link #restart()} quits through the game (Beenden) and starts the MIDlet again in the
 * same emulator with a new MIDlet class loader; the memory record store "/hs" is kept.
 * {@link #start()} does the same but empties the record store first.
 */
public class Phone
{
	/** Milliseconds a wait may take before the test fails. */
	public static final long TIMEOUT = 15000;

	/** Key codes of the emulator's default device. */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, CENTRE = -5, SELECT = -6, BACK = -7;

	private static Phone last;
	/** Paints of the emulator's screen so far; the game paints once at the end of each frame. */
	private static volatile int paints;

	public final MIDlet midlet;
	/** The GameCanvas instance of this run. */
	public final Displayable canvas;
	private final ClassLoader loader;
	private Thread gameThread;
	private Form call;

	/** A check that may throw, for {@link #waitFor}. */
	public interface Check
	{
		boolean ok() throws Exception;
	}

	private Phone(MIDlet midlet, Displayable canvas)
	{
		this.midlet = midlet;
		this.canvas = canvas;
		this.loader = midlet.getClass().getClassLoader();
	}

	/** Ends any earlier run, empties the record store and starts the game; it is then at its logo. */
	public static Phone start() throws Exception
	{
		if (MIDletBridge.getMicroEmulator() == null)
		{
			return launch(true);
		}
		endLast();
		((MemoryRecordStoreManager) common().getRecordStoreManager()).deleteStores();
		return launch(false);
	}

	/** Quits this run through the game's own Beenden and starts the MIDlet again, keeping the record store. */
	public Phone restart() throws Exception
	{
		quit();
		return launch(false);
	}

	private static Common common()
	{
		return (Common) MIDletBridge.getMicroEmulator();
	}

	private static Phone launch(boolean first) throws Exception
	{
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		if (first)
		{
			// Headless adds "--rms memory" itself.
			Headless.main(new String[] {"--appclasspath", "target/classes", "BannDesDrachen"});
			Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
			context.setAccessible(true);
			((EmulatorContext) context.get(DeviceFactory.getDevice().getDeviceDisplay())).getDisplayComponent()
				.addDisplayRepaintListener(image -> paints++);
		}
		else
		{
			// A new MIDlet class loader, the same emulator and record store manager.
			common().initMIDlet(true);
		}
		long end = System.currentTimeMillis() + TIMEOUT;
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		while (midlet == null || !midlet.getClass().getName().equals("BannDesDrachen") || last != null && midlet == last.midlet
			|| MIDletBridge.getMIDletAccess().getDisplayAccess() == null
			|| MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent() == null)
		{
			check(System.currentTimeMillis() < end, "the MIDlet did not start");
			Thread.sleep(10);
			midlet = MIDletBridge.getCurrentMIDlet();
		}
		Phone phone = new Phone(midlet, MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent());
		phone.waitFor("the game thread", () ->
		{
			for (Thread t : Thread.getAllStackTraces().keySet())
			{
				for (StackTraceElement e : t.getStackTrace())
				{
					if (!before.contains(t) && e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run"))
					{
						phone.gameThread = t;
					}
				}
			}
			return phone.gameThread != null;
		});
		last = phone;
		return phone;
	}

	private static void endLast() throws Exception
	{
		if (last != null && !last.ended())
		{
			try
			{
				last.quit();
			}
			catch (AssertionError e)
			{
				// The old run is stuck; the new one starts beside it.
				System.err.println("Phone: could not quit the last run: " + e.getMessage());
			}
		}
	}

	/**
	 * Ends this run through the game's own quit: from anywhere it jumps to the main menu (state
	 * 41, as the pause menu's Beenden does), puts the selection on Beenden and presses 5; then it
	 * waits until the MIDlet is destroyed and the game thread has ended.
	 */
	public void quit() throws Exception
	{
		show();
		set("inMenu", true);
		waitFor("main menu", () ->
		{
			boolean there = getInt("state") == 38 && getInt("screenId") == 0;
			if (!there && getInt("state") != 41)
			{
				set("state", 41);
			}
			return there;
		});
		set("selection", getInt("itemCount") - 1);
		press(53);
		waitFor("the MIDlet to end", this::ended);
	}

	/** True once the MIDlet called notifyDestroyed and its game thread has ended. */
	public boolean ended() throws Exception
	{
		Field destroyed = MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		return destroyed.getBoolean(midlet) && !gameThread.isAlive();
	}

	/** Skips the rest of the logo fade, presses a key on the title and waits for the main menu. */
	public Phone toMainMenu() throws Exception
	{
		// The first frames and the paint of the new screen come first.
		waitFor("the logo", () -> getInt("state") != 45 || getInt("count") > 2);
		if (getInt("state") != 47)
		{
			set("count", 0);
			set("state", 46);
		}
		waitState(47);
		press(53);
		waitState(38);
		return this;
	}

	/** From the main menu with its selection on Neues Spiel: chooses the difficulty row and waits for the intro (48). */
	public void toIntro(int difficulty) throws Exception
	{
		press(53);
		waitState(49);
		for (int row = 0; row < difficulty; row++)
		{
			press(DOWN);
		}
		press(53);
		waitState(48);
	}

	/** In the intro: presses 5 and waits until the stage runs (state 1 or 0). */
	public void skipIntro() throws Exception
	{
		press(53);
		waitState(1, 0);
	}

	/**
	 * Presses and releases keys as the emulator does. In a menu it first waits until the menu
	 * takes keys again (selectDelay and keyDelay 0). A key is held until the game has painted
	 * twice, so one whole frame saw it: long enough for the 200 ms frames of the intro, short
	 * enough that a menu does not move twice (it waits 3 frames).
	 */
	public void press(int... keys) throws Exception
	{
		for (int key : keys)
		{
			int s = getInt("state");
			if (s == 38 || s == 42 || s == 49 || s == 53)
			{
				waitFor("the menu to take keys", () -> getInt("selectDelay") == 0 && getInt("keyDelay") == 0);
			}
			int from = paints;
			DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
			display.keyPressed(key);
			waitFor("a frame with key " + key, () -> paints >= from + 2 || !gameThread.isAlive());
			display.keyReleased(key);
		}
	}

	/** Puts another screen in front of the game, as an incoming call does: the canvas gets hideNotify. */
	public void hide() throws Exception
	{
		call = new Form("Anruf");
		Display.getDisplay(midlet).setCurrent(call);
		waitFor("hideNotify", () -> (Boolean) get("paused"));
	}

	/** Brings the game back in front after {@link #hide()}; the canvas gets showNotify. */
	public void show() throws Exception
	{
		if (call != null)
		{
			call = null;
			Display.getDisplay(midlet).setCurrent(canvas);
			waitFor("showNotify", () -> !(Boolean) get("paused"));
		}
	}

	/** Waits until GameCanvas.state is one of the given states. */
	public void waitState(int... states) throws Exception
	{
		Arrays.sort(states);
		waitFor("state " + Arrays.toString(states), () -> Arrays.binarySearch(states, getInt("state")) >= 0);
	}

	/**
	 * Waits until the check holds, checking only while the game thread sleeps between two
	 * frames, so that what it reads belongs to one finished frame. Fails after {@link #TIMEOUT}
	 * telling what it waited for and the state.
	 */
	public void waitFor(String what, Check check) throws Exception
	{
		long end = System.currentTimeMillis() + TIMEOUT;
		while (gameThread != null && gameThread.getState() != Thread.State.TIMED_WAITING && gameThread.isAlive() || !check.ok())
		{
			check(System.currentTimeMillis() < end, "waited in vain for " + what + "; state " + get("state"));
			Thread.sleep(10);
		}
	}

	private static void check(boolean ok, String message)
	{
		if (!ok)
		{
			throw new AssertionError(message);
		}
	}

	/** The class of this run's loader, e.g. "LevelEngine". */
	public Class<?> type(String name) throws Exception
	{
		return loader.loadClass(name);
	}

	private Field field(String name) throws Exception
	{
		int dot = name.lastIndexOf('.');
		Field f = type(dot < 0 ? "GameCanvas" : name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
		f.setAccessible(true);
		return f;
	}

	/**
	 * Reads a field of GameCanvas ("state", static, or "selection", of the canvas) or a static
	 * field of another class of the MIDlet ("LevelEngine.lives").
	 */
	public Object get(String name) throws Exception
	{
		Field f = field(name);
		return f.get(Modifier.isStatic(f.getModifiers()) ? null : canvas);
	}

	/** {@link #get} for int fields. */
	public int getInt(String name) throws Exception
	{
		return (Integer) get(name);
	}

	/** Writes a field named as for {@link #get}. */
	public void set(String name, Object value) throws Exception
	{
		Field f = field(name);
		f.set(Modifier.isStatic(f.getModifiers()) ? null : canvas, value);
	}

	/** Calls a GameCanvas method on the canvas by name, e.g. call("saveData"). */
	public Object call(String name, Object... args) throws Exception
	{
		for (Method m : canvas.getClass().getDeclaredMethods())
		{
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
			{
				m.setAccessible(true);
				return m.invoke(canvas, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** The rows the current screen shows below its headline: items[1..itemCount]. */
	public String[] rows() throws Exception
	{
		return Arrays.copyOfRange((String[]) get("items"), 1, getInt("itemCount") + 1);
	}

	/** The record of the store "/hs", or null if there is none. */
	public static byte[] record() throws Exception
	{
		if (MIDletBridge.getRecordStoreManager().listRecordStores() == null)
		{
			return null;
		}
		RecordStore rs = RecordStore.openRecordStore("/hs", false);
		try
		{
			return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
		}
		finally
		{
			rs.closeRecordStore();
		}
	}

	/** The game's 128x128 part of the emulator's screen, as last painted. */
	public static BufferedImage screen()
	{
		J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		return ((BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage()).getSubimage(0, 0, 128, 128);
	}
}
