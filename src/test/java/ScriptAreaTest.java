import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ScriptAreaTest
{
	/** Walking into the area down on the left starts its script; the script's dialog shows its lines, and play goes on once it ends. */
	@Test
	public void theAreaRunsItsScriptAndItsDialog() throws Exception
	{
		Phone.toMainMenu();
		Phone.newGame();
		Phone.walk(Phone.LEFT, "above the area", () -> GameCanvas.player.posX <= 90);
		Phone.walk(Phone.DOWN, "the script's dialog", () -> GameCanvas.screenState == 21);
		String[] lines = (String[]) Phone.field("creditsLines");
		assertEquals("#20", lines[0]);
		assertEquals("#21", lines[1]);
		Phone.nextLine();
		Phone.nextLine();
		Phone.waitFor(8, 2000);
		assertFalse(GameCanvas.hasRunningScript());
		assertEquals(true, ((boolean[]) Phone.field("achievedFlags"))[1]);
		Phone.hold(Phone.UP, 300);
		assertEquals("the player moves again", 0, GameCanvas.player.facing);
	}
}
