/*
 * Opens options from the main menu, steps the volume with left and right, and checks that
 * musicEnabled turns off at 0 and on again above it. It also checks that the value still holds
 * after BACK.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest
{
	/** Left/right set the volume 0-10; 0 turns the music off, a higher value on again; BACK returns and the setting holds. */
	@Test
	public void volumeTurnsMusicOffAndOn() throws Exception
	{
		Phone.toMainMenu();
		Phone.choose(341);
		Phone.waitFor(3, 5000);
		Phone.press(Phone.RIGHT);
		assertEquals(1, volume());
		assertTrue(((Boolean) Phone.field("musicEnabled")).booleanValue());
		// Two LEFT presses from 1 end at 0, so the volume goes no lower than 0.
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		assertEquals(0, volume());
		assertFalse(((Boolean) Phone.field("musicEnabled")).booleanValue());
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		assertTrue(((Boolean) Phone.field("musicEnabled")).booleanValue());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(2, 5000);
		// The trace is 1, then 0 after the two LEFT presses, then 2 after the two RIGHT presses,
		// and BACK keeps it.
		assertEquals(2, volume());
	}

	private static int volume() throws Exception
	{
		return ((Integer) Phone.field("musicVolume")).intValue();
	}
}
