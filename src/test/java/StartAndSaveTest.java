import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The start on the main menu, a new game, and continuing a saved game after a restart.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAndSaveTest extends GameTestSupport
{
	@Test
	public void firstTheStartOpensOnTheMainMenu()
	{
		assertSame(canvas, Display.getDisplay(MainMidlet.instance).getCurrent());
		assertTrue(GameCanvas.menuActive);
		assertEquals(0, canvas.menuScreen.page);
		// Nothing is saved yet: new game and exit.
		assertArrayEquals(new int[]{0, 2}, canvas.menuScreen.items);
		assertTrue(canvas.thread.isAlive());
	}

	@Test
	public void thenANewGameRunsTheLoadingBarAndPlaysLevelOne()
	{
		waitFor("the level behind the menu", () -> canvas.loadedLevel == 1);
		canvas.loadedLevel = -1;
		canvas.barFill = 0;
		press(-5);
		waitFor("level 1", () -> canvas.loadedLevel == 1 && canvas.playing);
		assertEquals(canvas.barWidth, canvas.barFill);
		assertEquals(1, canvas.units[0][0]);
		assertEquals(20, canvas.units[1][0]);
		assertEquals(180, canvas.units[2][0]);
		assertEquals(4, enemiesLeft());
	}

	@Test
	public void thenContinueResumesTheSavedLevelAfterARestart()
	{
		// The player has reached level 3 and leaves through the in-game menu's "main menu".
		GameData.currentLevel = 3;
		press('#');
		canvas.menuSelection = 0;
		for (int i = 0; i < 4; i++) {
			press('8');
		}
		press('5');
		waitForMenuScreen();
		// A new start of the program reads the saved game back from the record store.
		GameData.storeRead = false;
		GameData.savedState = 0;
		GameData.currentLevel = 1;
		GameData.saveData = new byte[10];
		GameData.refresh();
		assertEquals(1, GameData.savedState);
		assertEquals(3, GameData.currentLevel);
		canvas.menuScreen.openPage();
		assertArrayEquals(new int[]{0, 1, 2}, canvas.menuScreen.items);
		canvas.loadedLevel = -1;
		press('8');
		press('5');
		waitFor("level 3", () -> canvas.loadedLevel == 3 && canvas.playing);
	}
}
