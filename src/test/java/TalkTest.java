import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TalkTest
{
	/** FIRE with no one near charges, not talks; next to the person below the start it opens the four lines, OK steps through them back to play; a line break code gives the next line its full width. */
	@Test
	public void talksThroughTheLinesBackToPlay() throws Exception
	{
		Phone.toMainMenu();
		Phone.newGame();
		Phone.press(Phone.FIRE);
		assertEquals(8, GameCanvas.screenState);
		Phone.waitUntil("the blow ends", () -> GameCanvas.player.state < 24, 3000);
		Phone.down(Phone.DOWN);
		Phone.waitUntil("the person marked", () -> GameCanvas.talkPartner != null, 5000);
		Phone.up(Phone.DOWN);
		Actor person = GameCanvas.talkPartner;
		assertEquals(33, person.actorType);
		assertTrue("the HUD shows the action icon for it", GameCanvas.actionIconActor == person);
		Phone.press(Phone.FIRE);
		Phone.waitFor(21, 2000);
		String[] lines = (String[]) Phone.field("dialogLines");
		for (int line = 0; line < 4; line++)
		{
			assertEquals("#" + (10 + line), lines[((Integer) Phone.field("speakerLine")).intValue()]);
			Phone.nextLine();
		}
		Phone.waitFor(8, 2000);
		// a line break code, then as much as one line holds: still one page
		int half = ((Integer) Phone.field("charWidth")).intValue() >> 1;
		StringBuffer text = new StringBuffer("AB^n^");
		for (int width = 0; width < 230; width += half)
		{
			text.append('C');
		}
		((String[]) Phone.field("textTable"))[10] = text.toString();
		Phone.press(Phone.FIRE);
		Phone.waitFor(21, 2000);
		Phone.nextLine();
		assertEquals(1, ((Integer) Phone.field("speakerLine")).intValue());
	}
}
