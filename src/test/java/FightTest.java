import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightTest
{
	/** Key 1 spends a count and energy; FIRE held charges, released attacks the enemy in reach; both enemies fall, counted and paid. */
	@Test
	public void chargesAttacksAndKillsBothEnemies() throws Exception
	{
		Phone.toMainMenu();
		Phone.newGame();
		Phone.press('1');
		assertEquals(14, GameCanvas.skillOneUses);
		assertEquals(8000, GameCanvas.energyValue);
		Phone.down(Phone.RIGHT);
		Phone.waitUntil("an enemy in reach", () -> GameCanvas.targetActor != null, 5000);
		Phone.up(Phone.RIGHT);
		Phone.down(Phone.FIRE);
		Phone.waitUntil("a full charge", () -> Actor.chargeCounter == 40, 6000);
		assertTrue(GameCanvas.player.inState(24));
		Phone.up(Phone.FIRE);
		Phone.waitUntil("a full charge fells the enemy at once", () -> GameCanvas.killCount == 1, 1000);
		for (int i = 0; i < 30 && GameCanvas.killCount < 2; i++)
		{
			Phone.press(Phone.FIRE);
		}
		assertEquals(2, GameCanvas.killCount);
		assertEquals(20, GameCanvas.money);
	}
}
