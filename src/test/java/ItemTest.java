import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ItemTest
{
	/** Using an item in the inventory takes one away and gives back its health (field 1 of item 0: 30). */
	@Test
	public void usingAnItemGivesHealthBack() throws Exception
	{
		Phone.toMainMenu();
		Phone.newGame();
		int[] counts = (int[]) Phone.field("counters");
		counts[0] = 2;
		GameCanvas.playerHealth = 100;
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(37, 2000);
		Phone.press(Phone.FIRE);
		assertEquals(1, counts[0]);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(8, 2000);
		Phone.waitUntil("the item's effect ends", () -> GameCanvas.healingItem == -1, 5000);
		assertEquals(130, GameCanvas.playerHealth);
	}
}
