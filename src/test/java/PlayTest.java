import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * On level 1: walking and jumping, firing, enemies, springs and teleport pads, and the free
 * camera.
 */
public class PlayTest extends GameTestSupport
{
	@Test
	public void walkClimbsTheStepsFallsJumpsAndTheCameraFollows()
	{
		play(1);
		canvas.keyPressed(-4);
		// Over the step (170) onto the block (160), then a fall that drifts on to the wall.
		waitFor("the top of the steps", () -> canvas.units[2][0] == 160);
		waitFor("the wall", () -> canvas.units[1][0] == 146 && canvas.units[2][0] == 180);
		canvas.keyReleased(-4);
		// The camera keeps the player a quarter of the way in from the left.
		waitFor("the camera", () -> Math.abs(canvas.units[1][0] - canvas.cameraX - canvas.screenWidth / 4) <= 3);
		canvas.keyPressed(-1);
		waitFor("a jump", () -> canvas.units[2][0] < 130);
		canvas.keyReleased(-1);
		waitFor("the landing", () -> canvas.units[2][0] == 180 && canvas.units[19][0] == 1);
		int x = canvas.units[1][0];
		hold('4', 300);
		assertEquals(1, canvas.units[4][0]);
		assertTrue(canvas.units[1][0] < x);
	}

	@Test
	public void fireKillsTheEnemyItHits()
	{
		play(1);
		place(0, 140, 180);
		canvas.units[4][0] = 0;
		press('5');
		waitFor("a shot", () -> canvas.shots[0][0] > 0);
		waitFor("an enemy to die", () -> enemiesLeft() == 3);
	}

	@Test
	public void enemiesWalkAndTurnContactHurtsAndLandingOnOneKillsIt()
	{
		play(1);
		place(0, 140, 180);
		int facing = canvas.units[4][1];
		int x = canvas.units[1][1];
		waitFor("the enemy to turn", () -> canvas.units[4][1] != facing);
		assertTrue(canvas.units[1][1] != x);
		place(0, canvas.units[1][1], canvas.units[2][1]);
		waitFor("contact", () -> canvas.units[12][0] == 60);
		assertTrue(canvas.hurt);
		place(0, canvas.units[1][1], canvas.units[2][1]);
		sleep(500);
		assertEquals(60, canvas.units[12][0]);
		place(0, canvas.units[1][2], canvas.units[2][2] - 15);
		waitFor("the stomp", () -> canvas.units[5][2] >= canvas.deathState);
	}

	@Test
	public void teleportPadsMoveThePlayerAndSpringsBounce()
	{
		play(1);
		place(0, 640, 180);
		canvas.keyPressed(-2);
		waitFor("the other pad", () -> canvas.units[1][0] == 720);
		canvas.keyReleased(-2);
		waitFor("the player to reappear", () -> canvas.units[16][0] == 0);
		// Walks right from the floor onto the spring.
		place(0, 600, 180);
		canvas.keyPressed(-4);
		waitFor("a bounce", () -> canvas.units[2][0] < 100);
		canvas.keyReleased(-4);
	}

	@Test
	public void freeCameraPansTheView()
	{
		play(1);
		press('*');
		assertTrue(canvas.freeCamera);
		int cameraX = canvas.cameraX;
		press('6');
		assertEquals(cameraX + 10, canvas.cameraX);
		assertEquals(20, canvas.units[1][0]);
		press('#');
		assertFalse(canvas.freeCamera);
		assertFalse(canvas.menuOpen);
	}
}
