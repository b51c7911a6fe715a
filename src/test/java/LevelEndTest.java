import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * A lost level restarts on fire, a won level loads the next, and the third round through the last
 * level ends on the completion page.
 */
public class LevelEndTest extends GameTestSupport
{
	/** Clears the level of enemies and stands the player beside the exit. */
	static void winLevel()
	{
		for (int unit = 1; unit < canvas.maxUnits; unit++) {
			canvas.units[0][unit] = 0;
		}
		place(0, 740, 180);
		waitFor("the level to be won", () -> canvas.levelEnded && canvas.levelWon);
		waitFor("the end prompt", () -> canvas.endPromptShown);
	}

	@Test
	public void lostLevelShowsItsLabelAndRestartsAndAWonLevelLoadsTheNext()
	{
		play(1);
		canvas.units[12][0] = 40;
		place(0, canvas.units[1][1], canvas.units[2][1]);
		waitFor("the level to be lost", () -> canvas.levelEnded && !canvas.levelWon);
		waitFor("the end prompt", () -> canvas.endPromptShown);
		Image screen = Image.createImage(canvas.screenWidth, canvas.screenHeight);
		canvas.paint(screen.getGraphics());
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, canvas.screenWidth / 2, canvas.labelY + 1, 1, 1);
		assertEquals(0x005daf, pixel[0] & 0xffffff);
		press('5');
		waitFor("the restart", () -> !canvas.levelEnded && canvas.units[0][0] == 1);
		assertEquals(100, canvas.units[12][0]);
		assertEquals(4, enemiesLeft());
		winLevel();
		assertEquals(2, GameData.currentLevel);
		press('5');
		waitFor("level 2", () -> canvas.loadedLevel == 2 && canvas.playing);
	}

	@Test
	public void theThirdRoundThroughTheLastLevelEndsOnTheCompletionPage()
	{
		GameCanvas.replayCount = 2;
		play(GameCanvas.lastLevel);
		winLevel();
		assertEquals(1, GameData.currentLevel);
		assertEquals(0, GameCanvas.replayCount);
		press('5');
		waitFor("the completion page", () -> GameCanvas.menuActive && canvas.menuScreen.page == 1);
		press('5');
		assertEquals(0, canvas.menuScreen.page);
	}
}
