import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SpecialTest
{
	/** A full charge released with the power gauge full is the special blow: screen 13's close-up runs to its end and play goes on, the gauge spent. */
	@Test
	public void theSpecialBlowShowsTheCloseUp() throws Exception
	{
		Phone.toMainMenu();
		Phone.newGame();
		GameCanvas.powerGauge = 3500;
		Phone.down(Phone.FIRE);
		Phone.waitUntil("a full charge", () -> Actor.chargeCounter == 40, 6000);
		Phone.up(Phone.FIRE);
		Phone.waitFor(13, 2000);
		Phone.waitFor(8, 10000);
		assertEquals(0, GameCanvas.powerGauge);
		assertEquals(false, GameCanvas.closeUpShown);
		Phone.waitUntil("the blow ends", () -> GameCanvas.player.state < 24, 3000);
	}
}
