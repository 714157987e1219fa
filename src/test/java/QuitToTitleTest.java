import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class QuitToTitleTest
{
	/** Play paused by the phone goes to the pause menu (14), whose resume returns to play; its "to title" entry confirms (48) and releases the level. */
	@Test
	public void pauseMenuLeadsBackToTheTitle() throws Exception
	{
		Phone.toMainMenu();
		Phone.newGame();
		GameCanvas canvas = (GameCanvas) Display.getDisplay(GameDoMidlet.instance).getCurrent();
		canvas.hideNotify();
		canvas.showNotify();
		assertEquals(14, GameCanvas.screenState);
		Phone.press(Phone.FIRE);
		Phone.waitForLevel(8, 0, 2000);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(37, 2000);
		Phone.press(Phone.LEFT);
		Phone.waitFor(14, 2000);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.waitFor(48, 2000);
		Phone.press(Phone.FIRE);
		Phone.waitFor(2, 2000);
		assertNull(GameCanvas.player);
		assertEquals(0, ((Integer) Phone.field("actorCount")).intValue());
	}
}
