import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IntroTest
{
	/** OK on the sound prompt; both intro scenes load, play to the end of their scripts, and the main menu opens. */
	@Test
	public void playsBothScenesIntoTheMainMenu() throws Exception
	{
		Phone.start();
		Phone.waitFor(23, 20000);
		Phone.press(Phone.FIRE);
		Phone.waitForLevel(8, 11, 30000);
		Phone.sleep(100);
		int startX = Phone.lastPlayerX;
		Phone.waitForLevel(9, 12, 30000);
		assertTrue("the level 11 scene moved its player: " + startX + " " + Phone.lastPlayerX, Phone.lastPlayerX > startX);
		assertEquals("the scene ran to its end", -2, Phone.lastScriptTick);
		Phone.waitFor(2, 30000);
		assertEquals(12, Phone.lastLevel);
		assertEquals("the scene ran to its end", -2, Phone.lastScriptTick);
		int cursor = ((Integer) Phone.field("listCursor")).intValue();
		Phone.press(Phone.RIGHT);
		assertEquals((cursor + 1) % 6, ((Integer) Phone.field("listCursor")).intValue());
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		assertEquals((cursor + 5) % 6, ((Integer) Phone.field("listCursor")).intValue());
	}
}
