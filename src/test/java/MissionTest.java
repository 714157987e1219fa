/*
 * Walks a new game up and right to a mission giver and takes its two-enemy mission. It fights
 * until two enemies fall, then checks the results screen and that OK adds the bonus and clears the
 * giver.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MissionTest
{
	/** The giver's mission: fell two enemies in 20 s. Met in time, the victory action leads to the results, whose bonus (all cleared, +1) OK adds. */
	@Test
	public void aMissionMetInTimeShowsTheResults() throws Exception
	{
		Phone.toMainMenu();
		Phone.newGame();
		Phone.walk(Phone.UP, "level with the giver", () -> GameCanvas.player.posY <= 150);
		Phone.walk(Phone.RIGHT, "the giver in reach", () -> GameCanvas.talkPartner != null);
		Phone.press(Phone.FIRE);
		Phone.waitFor(21, 2000);
		Phone.nextLine();
		Phone.nextLine();
		Phone.waitFor(8, 2000);
		assertEquals(1, GameCanvas.missionGiver.missionType);
		Phone.walk(Phone.RIGHT, "an enemy in reach", () -> GameCanvas.targetActor != null);
		// FIRE is pressed at most 60 times, and the loop stops early once play leaves screen 8 or
		// progress reaches 2.
		for (int i = 0; i < 60 && GameCanvas.screenState == 8 && GameCanvas.missionProgress < 2; i++)
		{
			Phone.press(Phone.FIRE);
			// A null target while progress is under 2 means the enemy in reach fell, so the player
			// walks down to reach the other one.
			if (GameCanvas.targetActor == null && GameCanvas.missionProgress < 2)
			{
				Phone.walk(Phone.DOWN, "the other enemy", () -> GameCanvas.targetActor != null);
			}
		}
		Phone.waitFor(16, 5000);
		assertTrue(GameCanvas.allCleared);
		Phone.sleep(1500);
		Phone.press(Phone.FIRE);
		Phone.waitFor(8, 2000);
		assertEquals(1, GameCanvas.bonusPoints);
		assertEquals(null, GameCanvas.missionGiver);
	}
}
