import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest
{
	/** The enemies' hits take the player's health to 0: game over; OK retries level 0 from the start with full health, BACK goes to the main menu. */
	@Test
	public void hitToGameOverThenRetryOrQuit() throws Exception
	{
		Phone.toMainMenu();
		Phone.newGame();
		int startX = GameCanvas.player.posX;
		for (int life = 0; life < 2; life++)
		{
			Phone.down(Phone.RIGHT);
			Phone.waitUntil("near the enemies", () -> GameCanvas.player.posX >= 230, 5000);
			Phone.up(Phone.RIGHT);
			Phone.waitFor(12, 30000);
			assertEquals(0, GameCanvas.playerHealth);
			Phone.sleep(1000);
			if (life == 0)
			{
				Phone.press(Phone.FIRE);
				Phone.waitForLevel(8, 0, 30000);
				assertEquals(startX, GameCanvas.player.posX);
				assertEquals(GameCanvas.playerMaxHealth, GameCanvas.playerHealth);
			}
		}
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(2, 5000);
	}
}
