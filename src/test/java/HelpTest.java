import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest
{
	/** The nine help pages turn with left/right and wrap; BACK returns to the menu. */
	@Test
	public void pagesWrap() throws Exception
	{
		Phone.toMainMenu();
		Phone.choose(343);
		Phone.waitFor(5, 5000);
		int first = page();
		for (int i = 0; i < 9; i++)
		{
			Phone.press(Phone.RIGHT);
		}
		assertEquals(first, page());
		Phone.press(Phone.LEFT);
		assertEquals((first + 8) % 9, page());
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(2, 5000);
	}

	private static int page() throws Exception
	{
		return ((Integer) Phone.field("helpPage")).intValue();
	}
}
