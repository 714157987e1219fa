import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest
{
	/** Exit asks first (48; BACK keeps the game); then the exit page: BACK ends the game without a URL. */
	@Test
	public void exitPageEndsTheGame() throws Exception
	{
		Phone.toMainMenu();
		Phone.choose(314);
		Phone.waitFor(48, 5000);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(2, 5000);
		Phone.choose(314);
		Phone.waitFor(48, 5000);
		Phone.press(Phone.FIRE);
		Phone.waitFor(62, 5000);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForEnd(5000);
		assertNull(Phone.field("exitUrl"));
		assertEquals(11, GameCanvas.screenState);
	}
}
