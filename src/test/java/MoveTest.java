/*
 * Holds each direction key in turn on a new game and checks facing (2 right, 1 down, 0 up, 3
 * left), movement, the stop at the top and left walls, and the camera following.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoveTest
{
	/** The direction keys move and turn the player, walls stop it, and the camera follows it. */
	@Test
	public void movesInFourDirectionsUpToTheWalls() throws Exception
	{
		Phone.toMainMenu();
		Phone.newGame();
		Actor player = GameCanvas.player;
		int x = player.posX;
		int y = player.posY;
		Phone.hold(Phone.RIGHT, 300);
		assertEquals(2, player.facing);
		assertTrue(player.posX > x);
		Phone.hold(Phone.DOWN, 300);
		assertEquals(1, player.facing);
		assertTrue(player.posY > y);
		// Taken after the walk down, so the six-second walk up must scroll the camera back to 0
		// for the assertion to pass.
		int cameraY = GameCanvas.scrollY;
		Phone.hold(Phone.UP, 6000);
		assertEquals(0, player.facing);
		assertEquals("stopped by the top wall", 16, player.bounds[1]);
		assertTrue("the camera followed up to the level's top: " + cameraY, cameraY > 0 && GameCanvas.scrollY == 0);
		Phone.hold(Phone.LEFT, 4000);
		assertEquals(3, player.facing);
		assertEquals("stopped by the left wall", 16, player.bounds[0]);
	}
}
