import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LoadSlotTest
{
	/** A used slot shows its play time; load (读取) brings its level back with the saved position, and it plays. */
	@Test
	public void loadsAUsedSlot() throws Exception
	{
		Phone.toMainMenu();
		Saves.write(1, 0, 3725, 200, 180);
		Phone.choose(338);
		Phone.waitFor(19, 5000);
		Phone.press(Phone.RIGHT);
		assertTrue(((boolean[]) Phone.field("slotUsed"))[1]);
		assertEquals(3725, ((Integer) Phone.field("playTimeSeconds")).intValue());
		Phone.press(Phone.FIRE);
		assertEquals(418, ((Integer) Phone.field("slotDialogText")).intValue());
		Phone.press(Phone.FIRE);
		Phone.waitForLevel(8, 0, 30000);
		assertEquals(200, GameCanvas.player.posX);
		assertEquals(180, GameCanvas.player.posY);
		// Play goes on: the left soft key still opens the inventory.
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(37, 2000);
	}
}
