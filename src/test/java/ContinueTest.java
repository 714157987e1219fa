import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest
{
	/** After the chapter's end has saved, quitting to the title and continuing the slot starts the saved level at the saved place. */
	@Test
	public void continuesWhereTheSlotWasSaved() throws Exception
	{
		Phone.toMainMenu();
		Phone.newGame();
		Phone.toChapterEnd(Phone.LEFT);
		Phone.waitForLevel(8, 1, 30000);
		int x = GameCanvas.player.posX;
		int y = GameCanvas.player.posY;
		Phone.hold(Phone.RIGHT, 500);
		Phone.quitToTitle();
		Phone.choose(338);
		Phone.waitFor(19, 5000);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.waitForLevel(8, 1, 30000);
		assertEquals(x, GameCanvas.player.posX);
		assertEquals(y, GameCanvas.player.posY);
	}
}
