import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest
{
	/** On level 13 with all eighteen collectibles, the keeper's dialog asks for the rhythm game; the win runs script 3, which saves and shows the ending, and OK the credits. */
	@Test
	public void theLastWinLeadsToTheEndingAndTheCredits() throws Exception
	{
		Phone.toMainMenu();
		Saves.write(0, 13, 18);
		Phone.choose(338);
		Phone.waitFor(19, 5000);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.waitForLevel(8, 13, 30000);
		Phone.waitUntil("the keeper marked", () -> GameCanvas.talkPartner != null, 3000);
		Phone.press(Phone.FIRE);
		Phone.waitFor(21, 2000);
		Phone.nextLine();
		assertEquals("#425", ((String[]) Phone.field("dialogLines"))[0]);
		Phone.nextLine();
		Phone.nextLine();
		Phone.playRhythm(true);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(66, 5000);
		Phone.press(Phone.FIRE);
		Phone.waitFor(6, 2000);
	}
}
