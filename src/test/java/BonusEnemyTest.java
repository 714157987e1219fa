import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BonusEnemyTest
{
	/**
	 * An enemy felled on a bonus map pays money and power; the map keeps no record, so the next
	 * visit to it finds all ten standing again, and level 0 still holds all it held before.
	 */
	@Test
	public void bonusEnemiesPayAndStandAgain() throws Exception
	{
		Phone.toMainMenu();
		Phone.newGame();
		Phone.walk(Phone.DOWN, "level with the bonus door", () -> GameCanvas.player.posY >= 560);
		String levelZero = actors();
		int map = visit();
		assertEquals(10, enemies());
		Phone.walk(Phone.LEFT, "an enemy in reach", () -> GameCanvas.targetActor != null);
		for (int i = 0; i < 30 && GameCanvas.killCount == 0; i++)
		{
			Phone.press(Phone.FIRE);
		}
		assertEquals(9, enemies());
		assertEquals(10, GameCanvas.money);
		assertEquals(500, GameCanvas.powerGauge);
		// The door picks a map at random: back and in again until it is the same one.
		do
		{
			GameCanvas.player.setPosition((short) 720, (short) 232);
			Phone.walk(Phone.RIGHT, "through the door back", () -> GameCanvas.screenState == 10);
			Phone.waitForLevel(8, 0, 30000);
			assertEquals(levelZero, actors());
		}
		while (visit() != map);
		assertEquals(10, enemies());
	}

	// From beside level 0's bonus door, through it: the map it leads to, once play starts there.
	private static int visit()
	{
		Phone.walk(Phone.RIGHT, "through the door", () -> GameCanvas.screenState == 10);
		Phone.waitFor(9, 5000);
		int map = GameCanvas.currentLevel;
		Phone.waitForLevel(8, map, 30000);
		return map;
	}

	// The level's actors from its data, by type and start, in list order.
	private static String actors()
	{
		StringBuilder list = new StringBuilder();
		for (int i = 0; i < GameCanvas.actorCount; i++)
		{
			Actor actor = GameCanvas.actorList[i];
			if (actor != null && actor.slot != -98 && actor != GameCanvas.player)
			{
				list.append(actor.actorType).append('@').append(actor.startX).append(',').append(actor.startY).append(' ');
			}
		}
		return list.toString();
	}

	private static int enemies()
	{
		int count = 0;
		for (int i = 0; i < GameCanvas.actorCount; i++)
		{
			if (GameCanvas.actorList[i] != null && GameCanvas.isEnemyType(GameCanvas.actorList[i].actorType))
			{
				count++;
			}
		}
		return count;
	}
}
