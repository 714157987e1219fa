import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SealedWayTest
{
	/** The sealed way's dialog asks for the rhythm game; BACK aborts it and the way stays shut; a won game opens it, and the player walks through. */
	@Test
	public void aWonRhythmGameOpensTheWay() throws Exception
	{
		Phone.toMainMenu();
		Phone.newGame();
		Phone.down(Phone.UP);
		Phone.waitUntil("level with the way", () -> GameCanvas.player.posY <= 94, 5000);
		Phone.up(Phone.UP);
		Phone.down(Phone.RIGHT);
		Phone.waitUntil("the way in reach", () -> GameCanvas.actionIconActor != null && GameCanvas.actionIconActor.actorType == 12, 8000);
		Phone.up(Phone.RIGHT);
		Actor way = GameCanvas.actionIconActor;
		for (int game = 0; game < 2; game++)
		{
			Phone.press(Phone.FIRE);
			Phone.waitFor(21, 2000);
			for (int line = 0; line < 5; line++)
			{
				Phone.nextLine();
			}
			if (game == 0)
			{
				Phone.waitFor(17, 2000);
				Phone.press(Phone.RIGHT_SOFT);
				Phone.waitFor(8, 2000);
				assertEquals("aborted: still shut", 10, way.state);
				Phone.hold(Phone.RIGHT, 500);
				assertTrue("the wall holds", GameCanvas.player.bounds[2] <= 480);
			}
			else
			{
				Phone.playRhythm(true);
				Phone.press(Phone.LEFT_SOFT);
				Phone.waitFor(8, 2000);
			}
		}
		assertEquals(11, way.state);
		Phone.hold(Phone.RIGHT, 1500);
		assertTrue("through the way: " + GameCanvas.player.posX, GameCanvas.player.bounds[0] > 496);
	}
}
