import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class PauseTest
{
	/** The phone pausing a scene: pauseApp suspends the game, and on return the continue page (72) waits for OK. */
	@Test
	public void sceneResumesFromTheContinuePage() throws Exception
	{
		Phone.start();
		Phone.waitFor(23, 20000);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitForLevel(8, 11, 30000);
		GameDoMidlet.instance.pauseApp();
		assertTrue(((Boolean) Phone.field("hidden")).booleanValue());
		((GameCanvas) Display.getDisplay(GameDoMidlet.instance).getCurrent()).showNotify();
		assertEquals(72, GameCanvas.screenState);
		Phone.sleep(300);
		assertEquals(72, GameCanvas.screenState);
		Phone.press(Phone.FIRE);
		Phone.waitForLevel(8, 11, 2000);
	}
}
