import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;

import static org.junit.Assert.assertTrue;

/**
 * Starts the MIDlet in MicroEmulator's headless runner, as the phone would, and drives the game
 * through the canvas's own key handlers. Each test class runs in a JVM of its own.
 */
public abstract class GameTestSupport
{
	static GameCanvas canvas;

	@BeforeClass
	public static void startGame()
	{
		org.microemu.app.Headless.main(new String[]{"--appclassloader", "system", "MainMidlet"});
		waitFor("the game to start", () -> MainMidlet.canvas != null && MainMidlet.canvas.menuScreen != null && GameCanvas.texts != null);
		canvas = MainMidlet.canvas;
	}

	static void waitFor(String what, BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	static void sleep(long millis)
	{
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** A short tap; waits until the game loop has handled it. */
	static void press(int key)
	{
		canvas.keyPressed(key);
		canvas.keyReleased(key);
		waitFor("key " + key, () -> GameCanvas.menuActive || canvas.keyHandled && canvas.currentKey == 0);
	}

	static void hold(int key, long millis)
	{
		canvas.keyPressed(key);
		sleep(millis);
		canvas.keyReleased(key);
	}

	/** Leaves play for the main menu through the in-game menu's "main menu" item. */
	static void toMainMenu()
	{
		if (!GameCanvas.menuActive) {
			if (canvas.levelEnded) {
				waitFor("the end prompt", () -> canvas.endPromptShown);
				press('5');
			}
			if (!canvas.menuOpen && !GameCanvas.menuActive) {
				press('#');
			}
			canvas.menuSelection = 5;
			press('5');
			waitForMenuScreen();
		}
		if (canvas.menuScreen.page != 0) {
			press('5');
		}
	}

	/** Waits until the game loop has handed over to the menu screen. */
	static void waitForMenuScreen()
	{
		waitFor("the menu screen", () -> GameCanvas.menuActive);
		sleep(300);
	}

	/** Plays the level from the main menu, through the continue entry. */
	static void play(int level)
	{
		toMainMenu();
		GameData.savedState = 1;
		GameData.saveData[9] = (byte) level;
		canvas.menuScreen.openPage();
		canvas.loadedLevel = -1;
		press(-2);
		press(-5);
		waitFor("level " + level, () -> canvas.loadedLevel == level && canvas.playing);
	}

	static void place(int unit, int x, int y)
	{
		canvas.units[1][unit] = x;
		canvas.units[2][unit] = y;
	}

	static int enemiesLeft()
	{
		int count = 0;
		for (int unit = 1; unit < canvas.maxUnits; unit++) {
			if (canvas.units[0][unit] > 0) {
				count++;
			}
		}
		return count;
	}

	/** Calls one of the game's private methods. */
	static Object call(GameCanvas target, String name, Object... arguments) throws Exception
	{
		for (Method method : GameCanvas.class.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == arguments.length) {
				method.setAccessible(true);
				return method.invoke(target, arguments);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
