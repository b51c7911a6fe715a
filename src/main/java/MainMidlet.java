import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts. It creates the game screen once and opens it on the menu screen;
 * a resume after a pause only shows that screen again.
 */
public class MainMidlet extends MIDlet
{
	static MainMidlet instance;
	static GameCanvas canvas;

	public MainMidlet()
	{
		instance = this;
	}

	protected void startApp()
	{
		if (canvas != null) {
			Display.getDisplay(this).setCurrent(canvas);
			return;
		}
		// The stored settings are read first: opening the menu screen already plays music.
		GameData.refresh();
		canvas = new GameCanvas();
		GameCanvas.menuActive = true;
		canvas.start();
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}

	/**
	 * Ends the MIDlet. The game loop calls it last, after saving.
	 */
	static void quit()
	{
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
