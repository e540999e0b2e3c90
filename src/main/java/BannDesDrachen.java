import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Top-level MIDlet class. Creates the single {@link GameCanvas} and hands it
 * to the platform display.
 */
public class BannDesDrachen extends MIDlet
{
	private static BannDesDrachen instance = null;
	private GameCanvas canvas;

	public void startApp()
	{
		// startApp also runs on resume; this guard keeps the one canvas.
		if (instance == null)
		{
			instance = this;
			canvas = new GameCanvas();
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	public void pauseApp()
	{
		notifyPaused();
	}

	public void destroyApp(boolean conditional)
	{
	}

	/**
	 * Requires a prior startApp, since instance is used unchecked.
	 */
	public static void exitApp()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
}
