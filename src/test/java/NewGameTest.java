import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class NewGameTest
{
	/** Start on an empty slot asks (415); yes starts a new game that loads level 0 and lands in play, and the slot's store is written. */
	@Test
	public void newGameInAnEmptySlot() throws Exception
	{
		Phone.toMainMenu();
		Phone.choose(338);
		Phone.waitFor(19, 5000);
		Phone.press(Phone.FIRE);
		assertEquals(415, ((Integer) Phone.field("slotDialogText")).intValue());
		Phone.press(Phone.FIRE);
		Phone.waitForLevel(8, 0, 30000);
		assertTrue(GameCanvas.player != null);
		RecordStore store = RecordStore.openRecordStore("/wlwz0", false);
		assertEquals(8695, store.getRecordSize(1));
		store.closeRecordStore();
	}
}
