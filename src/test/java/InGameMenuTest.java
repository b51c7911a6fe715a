/*
 * Runs its three tests in name order on one started game, so each starts from what the one before
 * left: the first ends with sound off in the store, the second turns it on again, and the third
 * ends the MIDlet, so no test can follow it. Settings are checked by reading the record store back
 * with refresh, sound by which Sound.player object is current, and exit by the game loop's thread
 * ending.
 */
import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The in-game menu and its settings, sound, and exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameMenuTest extends GameTestSupport
{
	@Test
	public void firstTheMenuItemsAndSettingsThatSurviveARestart()
	{
		play(1);
		press('#');
		assertTrue(canvas.menuOpen);
		// Down from item 0 lands on item 1, whose select turns sound off.
		canvas.menuSelection = 0;
		press('8');
		press('5');
		assertFalse(GameData.soundOn);
		// Item 2 is hidden: down goes on to the detail item, which steps 2, 0, 1.
		press('8');
		assertEquals(3, canvas.menuSelection);
		press('5');
		assertEquals(0, GameCanvas.detailLevel);
		// At detail level 0 there are no background layers; the next step, to 1, loads one.
		assertNull(canvas.backgrounds);
		press('5');
		assertEquals(1, canvas.backgrounds.length);
		// The stored settings come back on the next start.
		GameData.soundOn = true;
		GameCanvas.detailLevel = 2;
		GameData.refresh();
		assertFalse(GameData.soundOn);
		assertEquals(1, GameCanvas.detailLevel);
		// Down moves to item 4, which restarts the level; the player is moved away first so the
		// wait can see it back at its start column, x 20.
		press('8');
		place(0, 140, 180);
		press('5');
		assertFalse(canvas.menuOpen);
		waitFor("the restarted level", () -> canvas.units[1][0] == 20);
		press('#');
		canvas.menuSelection = 0;
		press('5');
		assertFalse(canvas.menuOpen);
		assertTrue(canvas.playing);
	}

	@Test
	public void thenEffectsAndMusicGoThroughSound()
	{
		GameData.soundOn = true;
		play(1);
		Object music = Sound.player;
		assertNotNull(music);
		press('5');
		// Firing replaces the music's player with a new one for the fire sound.
		waitFor("the fire sound", () -> Sound.player != music);
		assertEquals(Player.STARTED, Sound.player.getState());
		press('#');
		canvas.menuSelection = 1;
		press('5');
		Object stopped = Sound.player;
		press('#');
		press('5');
		sleep(500);
		assertSame(stopped, Sound.player);
		// With sound set on directly, opening the menu screen through toMainMenu starts the music
		// with a new player.
		GameData.soundOn = true;
		toMainMenu();
		assertNotSame(stopped, Sound.player);
	}

	@Test
	public void thenExitSavesAndEndsTheMidlet()
	{
		play(2);
		press('#');
		canvas.menuSelection = 6;
		press('5');
		waitFor("the game loop to end", () -> !canvas.thread.isAlive());
		// Exit saves the game: saved state 1 in byte 8 and the level played, 2, in byte 9.
		assertEquals(1, GameData.saveData[8]);
		assertEquals(2, GameData.saveData[9]);
		// Sound.close leaves the player null once it is released.
		assertNull(Sound.player);
		assertNull(MIDletBridge.getMIDletContext(MainMidlet.instance));
	}
}
