import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CameraZoneTest
{
	/** Inside the camera zone below the start the camera holds on the zone's centre while the player moves; out of it, it follows the player again. */
	@Test
	public void theZoneHoldsTheCamera() throws Exception
	{
		Phone.toMainMenu();
		Phone.newGame();
		Phone.walk(Phone.DOWN, "in the zone", () -> GameCanvas.player.posY >= 500);
		Phone.sleep(1500);
		assertEquals(190 - 160, GameCanvas.scrollX, 1);
		int y = GameCanvas.scrollY;
		Phone.hold(Phone.RIGHT, 500);
		Phone.sleep(1000);
		assertEquals(190 - 160, GameCanvas.scrollX, 1);
		assertEquals(y, GameCanvas.scrollY, 1);
		Phone.walk(Phone.DOWN, "out of the zone", () -> GameCanvas.player.posY > 640);
		Phone.sleep(1500);
		assertTrue("the camera follows the player down", GameCanvas.scrollY > y + 20);
	}
}
