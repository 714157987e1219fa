import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MoreGamesTest
{
	/** More games asks the platform for the URL the code holds, then the game ends. */
	@Test
	public void endsWithTheUrl() throws Exception
	{
		Phone.toMainMenu();
		Phone.choose(310);
		Phone.waitForEnd(5000);
		assertEquals("http://games.example/gamecms/go/jpgd", Phone.field("exitUrl"));
	}
}
