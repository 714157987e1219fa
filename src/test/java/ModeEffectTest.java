/*
 * Writes slot 0 in mode 3 with the hero at (138, 250), loads it into level 0, and walks to the
 * enemies. It then checks that their strikes leave the player's health unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ModeEffectTest
{
	/** A slot continued in mode 3 (bought) takes no damage: the enemies strike, the health stays full. */
	@Test
	public void modeThreeTakesNoDamage() throws Exception
	{
		Phone.toMainMenu();
		Saves.write(0, 3, 60, 138, 250);
		Saves.set(0, 83, 1);
		Phone.choose(338);
		Phone.waitFor(19, 5000);
		assertEquals(3, GameCanvas.selectedMode);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.waitForLevel(8, 0, 30000);
		int health = GameCanvas.playerHealth;
		Phone.walk(Phone.RIGHT, "near the enemies", () -> GameCanvas.player.posX >= 230);
		boolean[] struck = new boolean[1];
		// An enemy counts as striking once it is in state 27 with its timer below 16. struck[0]
		// keeps this across polls, since a lambda cannot reassign a local.
		Phone.waitUntil("an enemy strikes", () -> {
			for (int i = 0; i < GameCanvas.actorCount; i++)
			{
				Actor enemy = GameCanvas.actorList[i];
				struck[0] |= enemy != null && GameCanvas.isEnemyType(enemy.actorType) && enemy.inState(27) && enemy.timer < 16;
			}
			return struck[0];
		}, 10000);
		// Leaves time for the strike to land before the health is compared.
		Phone.sleep(2000);
		assertTrue(struck[0]);
		assertEquals(health, GameCanvas.playerHealth);
	}
}
