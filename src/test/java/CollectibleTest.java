import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CollectibleTest
{
	/** At the keeper of collectible 0 a lost rhythm game (under 80 %) gives nothing; a won one gives the collectible, which the collection then holds. */
	@Test
	public void onlyAWonGameGivesTheCollectible() throws Exception
	{
		Phone.toMainMenu();
		Phone.newGame();
		Phone.down(Phone.UP);
		Phone.waitUntil("level with the keeper", () -> GameCanvas.player.posY <= 150, 5000);
		Phone.up(Phone.UP);
		Phone.down(Phone.LEFT);
		Phone.waitUntil("the keeper in reach", () -> GameCanvas.actionIconActor != null && GameCanvas.actionIconActor.actorType == 53, 5000);
		Phone.up(Phone.LEFT);
		boolean[] held = (boolean[]) Phone.field("collectedFlags");
		for (int game = 0; game < 2; game++)
		{
			Phone.press(Phone.FIRE);
			Phone.waitFor(21, 2000);
			for (int line = 0; line < 5; line++)
			{
				Phone.nextLine();
			}
			Phone.playRhythm(game == 1);
			Phone.press(Phone.LEFT_SOFT);
			Phone.waitFor(8, 2000);
			if (game == 0)
			{
				assertFalse("a lost game gives nothing", held[0]);
			}
		}
		assertTrue(held[0]);
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.RIGHT);
		Phone.waitFor(34, 2000);
	}
}
