import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ModeShopTest
{
	/** The mode shop sells mode 1 for the price it shows (400); once the chapter's end has saved, the slot screen lets the player pick it. */
	@Test
	public void aBoughtModeCanBePickedForTheSlot() throws Exception
	{
		Phone.toMainMenu();
		Phone.newGame();
		Phone.walk(Phone.UP, "level with the mode shop", () -> GameCanvas.player.posY <= 106);
		Phone.walk(Phone.LEFT, "the shopkeeper in reach", () -> GameCanvas.talkPartner != null);
		GameCanvas.money = 500;
		Phone.press(Phone.FIRE);
		Phone.waitFor(21, 2000);
		Phone.nextLine();
		Phone.waitFor(40, 2000);
		Phone.press(Phone.FIRE);
		assertEquals(598, ((Integer) Phone.field("dialogState")).intValue());
		Phone.press(Phone.LEFT_SOFT);
		assertEquals("the price shown is taken", 100, GameCanvas.money);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(8, 2000);
		Phone.toChapterEnd(Phone.DOWN);
		Phone.waitForLevel(8, 1, 30000);
		Phone.quitToTitle();
		Phone.choose(338);
		Phone.waitFor(19, 5000);
		Phone.press(Phone.DOWN);
		assertEquals(1, GameCanvas.selectedMode);
		Phone.press(Phone.FIRE);
		assertEquals("not locked", 418, ((Integer) Phone.field("slotDialogText")).intValue());
	}
}
