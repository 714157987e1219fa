import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MissionTimeTest
{
	/** A survive mission (5 s) is met when its time runs out; the mission to fell two enemies, let run out (20 s), ends the game. */
	@Test
	public void theClockEndsMissions() throws Exception
	{
		Phone.toMainMenu();
		Phone.newGame();
		Phone.walk(Phone.UP, "level with the second giver", () -> GameCanvas.player.posY <= 202);
		Phone.walk(Phone.RIGHT, "the giver in reach", () -> GameCanvas.talkPartner != null);
		Phone.press(Phone.FIRE);
		Phone.waitFor(21, 2000);
		Phone.nextLine();
		Phone.waitFor(8, 2000);
		assertEquals(4, GameCanvas.missionGiver.missionType);
		Phone.waitFor(16, 10000);
		Phone.sleep(1500);
		Phone.press(Phone.FIRE);
		Phone.waitFor(8, 2000);
		Phone.walk(Phone.LEFT, "clear of the givers", () -> GameCanvas.player.posX <= 130);
		Phone.walk(Phone.UP, "level with the first giver", () -> GameCanvas.player.posY <= 150);
		Phone.walk(Phone.RIGHT, "the first giver in reach", () -> GameCanvas.talkPartner != null && GameCanvas.talkPartner.id == 14);
		Phone.press(Phone.FIRE);
		Phone.waitFor(21, 2000);
		Phone.nextLine();
		Phone.nextLine();
		Phone.waitFor(8, 2000);
		Phone.waitFor(12, 25000);
	}
}
