/*
 * Writes save slot 0 with 600 seconds of play, then opens the slot list from the title menu and
 * answers the delete dialog twice. After each answer it checks the dialog text, slot 0's slotUsed
 * flag and the play time stored for the slot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeleteSlotTest
{
	/** Delete (删除) asks 是/否: 否 leaves the slot as it was, 是 empties it. */
	@Test
	public void deletesOnlyAfterYes() throws Exception
	{
		Phone.toMainMenu();
		Saves.write(0, 0, 600, 100, 100);
		Phone.choose(338);
		Phone.waitFor(19, 5000);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertEquals(419, ((Integer) Phone.field("slotDialogText")).intValue());
		// Confirming without moving the choice keeps the slot: it is still marked used and still
		// holds 600 seconds.
		Phone.press(Phone.FIRE);
		assertEquals(418, ((Integer) Phone.field("slotDialogText")).intValue());
		assertTrue(((boolean[]) Phone.field("slotUsed"))[0]);
		assertEquals(600, Saves.playSeconds(0));
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT);
		// This answer empties the slot, so the flag clears and the stored play time reads 0.
		Phone.press(Phone.FIRE);
		assertEquals(420, ((Integer) Phone.field("slotDialogText")).intValue());
		assertFalse(((boolean[]) Phone.field("slotUsed"))[0]);
		assertEquals(0, Saves.playSeconds(0));
	}
}
