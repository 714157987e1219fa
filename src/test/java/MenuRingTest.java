import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuRingTest
{
	/** In play LSK opens the inventory; left/right go round it, the collection and the pause menu, whose options and help return to it and resume to play; BACK opens the map and closes it. */
	@Test
	public void menusRingAndMap() throws Exception
	{
		Phone.toMainMenu();
		Phone.newGame();
		int[] keys = {Phone.LEFT_SOFT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.LEFT, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.RIGHT_SOFT,
			Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.RIGHT_SOFT, Phone.FIRE, Phone.RIGHT_SOFT, Phone.RIGHT_SOFT};
		int[] screens = {37, 34, 14, 37, 14, 14, 14, 3, 14, 14, 14, 14, 5, 14, 8, 35, 8};
		for (int i = 0; i < keys.length; i++)
		{
			Phone.press(keys[i]);
			assertEquals("after key " + i, screens[i], GameCanvas.screenState);
			if (screens[i] == 35)
			{
				assertTrue("the map is built", Phone.field("minimapImage") != null);
			}
		}
	}
}
