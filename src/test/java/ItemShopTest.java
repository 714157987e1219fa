import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemShopTest
{
	/** The shopkeeper's dialog opens the item shop, whose description box wraps a long word: too little money gives 427; enough buys item 0 (count + 1, money - price) and unlocks its collection entry. */
	@Test
	public void buysAnItemWithTheMoneyHeld() throws Exception
	{
		Phone.toMainMenu();
		Phone.newGame();
		Phone.walk(Phone.UP, "level with the item shop", () -> GameCanvas.player.posY <= 60);
		Phone.walk(Phone.LEFT, "the shopkeeper in reach", () -> GameCanvas.talkPartner != null);
		int price = Constants.itemData[3];
		GameCanvas.money = price - 1;
		// item 0's description: one word wider than its box
		((String[]) Phone.field("textTable"))[532] = "Wwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwwww";
		Phone.press(Phone.FIRE);
		Phone.waitFor(21, 2000);
		Phone.nextLine();
		Phone.waitFor(39, 2000);
		int[] counts = (int[]) Phone.field("counters");
		Phone.press(Phone.FIRE);
		assertEquals("#427", Phone.field("hintText"));
		assertEquals(0, counts[0]);
		Phone.press(Phone.RIGHT_SOFT);
		GameCanvas.money = price + 5;
		Phone.press(Phone.FIRE);
		assertEquals(1, counts[0]);
		assertEquals(5, GameCanvas.money);
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue("its collection entry", ((boolean[]) Phone.field("collectedFlags"))[36]);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(8, 2000);
	}
}
