/*
 * A new canvas is built before each test and level 1 is loaded into it by calling its private
 * loadLevel, so no test sees another's changes to that canvas. Private methods are called through
 * call, and their inputs and results are set and read directly in the units table and other
 * fields. Statics such as GameData.currentLevel, maxDetailLevel and the stored record are shared
 * with the game GameTestSupport started.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules that play rests on, on level 1 loaded into a canvas of its own that no loop runs.
 */
public class RulesTest extends GameTestSupport
{
	GameCanvas level;

	@Before
	public void loadLevelOne() throws Exception
	{
		// Set back each time because a won level in checkLevelEnd moves it on to 2.
		GameData.currentLevel = 1;
		level = new GameCanvas();
		call(level, "loadLevel");
	}

	int groundY(int x, int y) throws Exception
	{
		// groundAt gives an array; its index 1 is the surface y.
		return ((int[]) call(level, "groundAt", x, y))[1];
	}

	/** Runs a jump from the floor at column 1 and gives the highest point reached. */
	int jumpTop() throws Exception
	{
		level.units[1][0] = 20;
		level.units[2][0] = 180;
		level.units[4][0] = 0;
		// Key code 50 is '2', the up key, held as the current key for the whole jump.
		level.currentKey = 50;
		int top = 180;
		call(level, "jump", 0);
		// Each call advances the jump by one step, and the loop stops once units[3][0] is no
		// longer positive; y grows downward, so the smallest y seen is the top.
		while (level.units[3][0] > 0) {
			call(level, "jump", 0);
			top = Math.min(top, level.units[2][0]);
		}
		return top;
	}

	@Test
	public void groundStepsSlopesAndWalking() throws Exception
	{
		assertEquals(180, groundY(20, 180));
		// The step is 10 px up, the block beside it 20.
		assertEquals(170, groundY(70, 180));
		assertEquals(160, groundY(90, 180));
		// The slope at column 18 rises one pixel per pixel to the right; the one at 20 falls.
		assertEquals(180, groundY(350, 180));
		assertEquals(170, groundY(360, 180));
		assertEquals(1000, ((int[]) call(level, "groundAt", 360, 180))[4]);
		assertEquals(170, groundY(400, 170));
		// With no ground within two rows, the surface lies 40 px further down.
		assertEquals(160, groundY(20, 100));
		// A 10 px step is climbed; the wall at column 8 blocks; enemies turn at a drop.
		level.units[2][0] = 180;
		// A move that succeeds also sets the unit's y to the ground it found, 170 here, which is
		// why y is put back to 180 before the next try.
		assertTrue((Boolean) call(level, "canMoveTo", 0, 70, 180, 10));
		assertEquals(170, level.units[2][0]);
		level.units[2][0] = 180;
		assertFalse((Boolean) call(level, "canMoveTo", 0, 150, 180, 10));
		level.units[2][1] = 160;
		// Unit 1 is an enemy: from the block at y 160 it is refused the drop that the player, unit
		// 0, may take.
		assertFalse((Boolean) call(level, "canMoveTo", 1, 130, 160, 10));
		assertTrue((Boolean) call(level, "canMoveTo", 0, 130, 160, 10));
	}

	@Test
	public void jumpRisesSixtyFourPixelsUnlessBlockedAbove() throws Exception
	{
		assertEquals(180 - 64, jumpTop());
		// A ceiling two rows above the player's head stops the rise under it.
		for (int column = 1; column <= 3; column++) {
			// Row 7 is made solid in both the tile map and the ground map over columns 1 to 3, so
			// the jump tops out at 157 instead of 116.
			level.map[column][7] = 49;
			level.groundMap[column][7] = 1;
		}
		assertEquals(157, jumpTop());
	}

	@Test
	public void contactCostsFortyHealthOnceAStompKillsAndTheFloorOfTheMapToo() throws Exception
	{
		level.units[1][0] = level.units[1][1];
		level.units[2][0] = level.units[2][1];
		// The second argument false marks a plain contact: 100 health minus 40 gives 60, and a
		// second contact straight after costs nothing.
		call(level, "checkCollisions", 1, false);
		assertEquals(60, level.units[12][0]);
		assertTrue(level.hurt);
		call(level, "checkCollisions", 1, false);
		assertEquals(60, level.units[12][0]);
		// A stomp ignores the cooldown.
		call(level, "checkCollisions", 0, true);
		assertEquals(level.deathState, level.units[5][1]);
		// Moving hurtTime 3000 back ends the cooldown; with health at 40, the next contact takes
		// the player into the death state.
		level.hurtTime -= 3000;
		level.units[12][0] = 40;
		level.units[1][0] = level.units[1][2];
		level.units[2][0] = level.units[2][2];
		call(level, "checkCollisions", 2, false);
		assertEquals(level.deathState, level.units[5][0]);
		level.units[5][0] = 0;
		level.units[2][0] = level.mapHeight + 1;
		call(level, "fall", 0);
		assertEquals(level.deathState, level.units[5][0]);
		assertFalse(level.clampCameraY);
	}

	void checkLevelEnd() throws Exception
	{
		level.checkTime = 0;
		call(level, "checkLevelEnd");
	}

	@Test
	public void levelEndNeedsTheExitWhenTheLevelHasOne() throws Exception
	{
		checkLevelEnd();
		assertFalse(level.levelEnded);
		for (int unit = 1; unit < level.maxUnits; unit++) {
			level.units[0][unit] = 0;
		}
		// With every enemy gone but the exit not reached, the level goes on.
		checkLevelEnd();
		assertFalse(level.levelEnded);
		level.exitReached = true;
		checkLevelEnd();
		assertTrue(level.levelWon);
		assertEquals(2, GameData.currentLevel);
		level.levelEnded = false;
		level.exitReached = false;
		// A level with no exit tile is won once the enemies are gone.
		level.noExitTile = true;
		checkLevelEnd();
		assertTrue(level.levelWon);
		level.levelEnded = false;
		// A dead player ends the level as lost and sets it to restart.
		level.units[0][0] = 0;
		checkLevelEnd();
		assertTrue(level.levelEnded);
		assertFalse(level.levelWon);
		assertTrue(level.restartLevel);
	}

	int menuKey(int key) throws Exception
	{
		level.currentKey = key;
		call(level, "handleMenuKey");
		return level.menuSelection;
	}

	@Test
	public void menusWrapAroundAndSkipHiddenItems() throws Exception
	{
		// Up (50) from item 0 wraps to 6; down (56) steps 0, 1, then 3, skipping hidden item 2.
		assertEquals(6, menuKey(50));
		assertEquals(0, menuKey(56));
		assertEquals(1, menuKey(56));
		assertEquals(3, menuKey(56));
		// With no detail levels, item 3 is hidden too: up from 3 gives 1 and down from 1 gives 4.
		GameCanvas.maxDetailLevel = 0;
		assertEquals(1, menuKey(50));
		assertEquals(4, menuKey(56));
		GameCanvas.maxDetailLevel = 2;
		MenuScreen menu = new MenuScreen(level);
		menu.openPage();
		menu.keyPressed(-1);
		assertEquals(menu.items.length - 1, menu.selection);
		menu.keyPressed('8');
		assertEquals(0, menu.selection);
	}

	@Test
	public void twoByteValuesAndTheZeroFilledReads()
	{
		// 300 is 1 × 256 + 44, high byte first.
		assertArrayEquals(new byte[]{1, 44}, GameCanvas.toBytes(300));
		assertEquals(300, GameCanvas.toUnsignedShort((byte) 1, (byte) 44));
		// Byte -56 read unsigned is 256 - 56 = 200.
		assertEquals(200, GameCanvas.toUnsigned((byte) -56));
		assertEquals(-56, GameCanvas.toSignedByte(200));
		GameData.progress = 300;
		GameData.saveAll = true;
		GameData.save();
		GameData.progress = 0;
		// Clearing storeRead makes refresh read progress back from bytes 5 and 6, as on a first
		// start.
		GameData.storeRead = false;
		GameData.refresh();
		assertEquals(300, GameData.progress);
		byte[] ground = GameData.resources.readBytes("pl", -1);
		// Asking for two bytes more than the data holds pads the end with zeros.
		byte[] padded = GameData.resources.readBytes("pl", ground.length + 2);
		assertEquals(ground[1], padded[1]);
		assertEquals(0, padded[ground.length + 1]);
		assertArrayEquals(new byte[3], GameData.resources.readBytes("none", 3));
		assertEquals(9, GameCanvas.texts[2].length);
		assertEquals(0, GameCanvas.texts[4].length);
	}
}
