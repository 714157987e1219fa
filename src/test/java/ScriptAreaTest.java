import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScriptAreaTest
{
	/** Walking into the area down on the left starts its script; the script's dialog shows its lines, and play goes on once it ends. A script's walk eases in before a dialog in its block, and its flag mask takes four bytes. */
	@Test
	public void theAreaRunsItsScriptAndItsDialog() throws Exception
	{
		Phone.toMainMenu();
		Phone.newGame();
		Phone.walk(Phone.LEFT, "above the area", () -> GameCanvas.player.posX <= 90);
		Phone.walk(Phone.DOWN, "the script's dialog", () -> GameCanvas.screenState == 21);
		String[] lines = (String[]) Phone.field("dialogLines");
		assertEquals("#20", lines[0]);
		assertEquals("#21", lines[1]);
		Phone.nextLine();
		Phone.nextLine();
		Phone.waitFor(8, 2000);
		assertFalse(GameCanvas.hasRunningScript());
		assertEquals(true, ((boolean[]) Phone.field("achievedFlags"))[1]);
		Phone.hold(Phone.UP, 300);
		assertEquals("the player moves again", 0, GameCanvas.player.facing);

		// Script 0 as one line for the person below the start (id 10), with one block at tick 8:
		// a dialog (20..21), a walk 40 to the right and a flag mask of 0x10000.
		byte[] line = {2, 0, 10, 0, 1, 0, 8, 0, 3, 31, 20, 0, 21, 0, 21, (byte) 178, 0, 74, 1, 23, 0, 0, 1, 0, 6, 0};
		((byte[][][]) Phone.field("scriptData"))[0] = new byte[][] {line};
		((int[][]) Phone.field("scriptOffsets"))[0] = new int[] {6};
		Actor person = null;
		for (int i = 0; i < GameCanvas.actorCount; i++)
		{
			if (GameCanvas.actorList[i] != null && GameCanvas.actorList[i].id == 10)
			{
				person = GameCanvas.actorList[i];
			}
		}
		Actor walker = person;
		((boolean[]) Phone.field("achievedFlags"))[0] = false;
		GameCanvas.startScript(0);
		Phone.waitUntil("the person walks", () -> walker.posX != 138, 3000);
		assertTrue("the walk eases from the first tick, before the dialog's", person.posX < 178);
		Phone.waitFor(21, 2000);
		Phone.nextLine();
		Phone.nextLine();
		Phone.waitFor(8, 2000);
		assertEquals(178, person.posX);
		assertEquals(0x10000, person.flags & 0x10000);
	}
}
