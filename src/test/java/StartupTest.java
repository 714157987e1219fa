/*
 * Starts the MIDlet and samples the shared screen state about every five milliseconds until it
 * reaches 23 or twenty seconds pass, keeping each distinct screen sampled so a failed assertion
 * shows the path taken.
 */
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartupTest
{
	/** The MIDlet goes from screen 0 through the title (1) to the sound prompt (23) on its own. */
	@Test
	public void startsToTheSoundPrompt() throws Exception
	{
		Phone.start();
		List seen = new ArrayList();
		long end = System.currentTimeMillis() + 20000;
		// A timeout also ends the loop, so the assertion below checks whether 23 was actually
		// reached.
		while (GameCanvas.screenState != 23 && System.currentTimeMillis() < end)
		{
			Integer screen = new Integer(GameCanvas.screenState);
			if (!seen.contains(screen))
			{
				seen.add(screen);
			}
			Phone.sleep(5);
		}
		assertTrue("screens seen: " + seen, GameCanvas.screenState == 23);
		assertTrue("screens seen: " + seen, seen.contains(new Integer(1)));
		// Reads the game's text table by field name; startup must have loaded at least 603
		// entries.
		String[] texts = (String[]) Phone.field("textTable");
		assertTrue(texts != null && texts.length >= 603);
	}
}
