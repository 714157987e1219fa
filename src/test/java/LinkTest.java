import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LinkTest
{
	/** The source links the object lined up with it (one gauge); pushing the third into line carries the link to the end (two gauges, all in state 2); leaving the area puts it back. */
	@Test
	public void pushedIntoLineAndReset() throws Exception
	{
		Phone.toMainMenu();
		Phone.newGame();
		Phone.walk(Phone.DOWN, "level with the third object", () -> GameCanvas.player.posY >= 658);
		Actor[] links = new Actor[3];
		for (int i = 0; i < GameCanvas.actorCount; i++)
		{
			Actor actor = GameCanvas.actorList[i];
			if (actor != null && actor.actorType == 19)
			{
				links[actor.subType - 9] = actor;
			}
		}
		Phone.walk(Phone.RIGHT, "into the area", () -> GameCanvas.player.posX >= 300);
		assertEquals(1, links[1].state);
		assertEquals(0, links[2].state);
		assertTrue(Actor.statusOwner != null && Actor.firstGauge[0] != Actor.firstGauge[2] && Actor.secondGauge[0] == Actor.secondGauge[2]);
		Phone.walk(Phone.RIGHT, "pushed into line", () -> links[2].posX >= 396);
		Phone.sleep(300);
		assertTrue(links[2].displaced);
		assertEquals(2, links[2].state);
		assertEquals(2, links[0].state);
		assertTrue(Actor.secondGauge[1] != Actor.secondGauge[3]);
		Phone.walk(Phone.LEFT, "out of the area", () -> GameCanvas.player.posX < 280);
		Phone.sleep(300);
		assertEquals(372, links[2].posX);
		assertEquals(false, links[2].displaced);
		assertEquals(0, links[2].state);
		assertEquals(1, links[1].state);
	}
}
