import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DoorTest
{
	/** The door on level 0's right wall leads to level 1, beside its door back; that door returns the player beside the first. */
	@Test
	public void throughADoorAndBack() throws Exception
	{
		Phone.toMainMenu();
		Phone.newGame();
		Phone.walk(Phone.DOWN, "level with the door", () -> GameCanvas.player.posY >= 500);
		Phone.walk(Phone.RIGHT, "through the door", () -> GameCanvas.screenState == 10);
		Phone.waitForLevel(8, 1, 30000);
		assertEquals(340 - 32, GameCanvas.player.posX);
		assertEquals(3, GameCanvas.player.facing);
		Phone.walk(Phone.RIGHT, "through the door back", () -> GameCanvas.screenState == 10);
		Phone.waitForLevel(8, 0, 30000);
		assertEquals(600 - 32, GameCanvas.player.posX);
		assertEquals(484, GameCanvas.player.posY);
	}
}
