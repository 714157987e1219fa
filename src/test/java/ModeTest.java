import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ModeTest
{
	/** Up/down on a used slot picks a mode; a mode not bought is refused with its message (417). */
	@Test
	public void lockedModeIsRefused() throws Exception
	{
		Phone.toMainMenu();
		Saves.write(0, 0, 60, 100, 100);
		Phone.choose(338);
		Phone.waitFor(19, 5000);
		Phone.press(Phone.DOWN);
		assertEquals(1, GameCanvas.selectedMode);
		Phone.press(Phone.FIRE);
		assertEquals(417, ((Integer) Phone.field("slotDialogText")).intValue());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.UP);
		assertEquals(0, GameCanvas.selectedMode);
		Phone.press(Phone.FIRE);
		assertEquals(418, ((Integer) Phone.field("slotDialogText")).intValue());
	}
}
