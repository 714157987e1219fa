import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BonusDoorTest
{
	/** The second door leads to one of the bonus maps 14..19, whose door leads back beside it. */
	@Test
	public void theBonusDoorPicksABonusMap() throws Exception
	{
		Phone.toMainMenu();
		Phone.newGame();
		Phone.walk(Phone.DOWN, "level with the bonus door", () -> GameCanvas.player.posY >= 560);
		Phone.walk(Phone.RIGHT, "through the door", () -> GameCanvas.screenState == 10);
		Phone.waitFor(9, 5000);
		int level = GameCanvas.currentLevel;
		assertTrue("a bonus map: " + level, level >= 14 && level <= 19);
		Phone.waitForLevel(8, level, 30000);
		Phone.walk(Phone.RIGHT, "through the door back", () -> GameCanvas.screenState == 10);
		Phone.waitForLevel(8, 0, 30000);
		assertEquals(544, GameCanvas.player.posY);
	}
}
