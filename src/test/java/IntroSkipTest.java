/*
 * Starts the game, leaves the sound prompt with BACK, then presses BACK in each intro scene and
 * checks that script 0 was still mid-run when each scene was left.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IntroSkipTest
{
	/** BACK in each intro scene leaves it while its script still runs. */
	@Test
	public void backSkipsEachScene() throws Exception
	{
		Phone.start();
		Phone.waitFor(23, 20000);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForLevel(8, 11, 30000);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForLevel(9, 12, 2000);
		// lastScriptTick is script 0's tick as last seen on screen 8; a value from 0 to 39 means
		// the scene was left before its script reached its end.
		assertTrue("level 11 left before its scene ended: " + Phone.lastScriptTick, Phone.lastScriptTick >= 0 && Phone.lastScriptTick < 40);
		Phone.waitForLevel(8, 12, 30000);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(2, 2000);
		assertTrue("level 12 left before its scene ended: " + Phone.lastScriptTick, Phone.lastScriptTick >= 0 && Phone.lastScriptTick < 40);
	}
}
