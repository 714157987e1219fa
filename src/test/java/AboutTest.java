import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AboutTest
{
	/** The credits carry the version from the MIDlet descriptor; BACK returns to the menu. */
	@Test
	public void creditsShowTheVersion() throws Exception
	{
		Phone.toMainMenu();
		Phone.choose(344);
		Phone.waitFor(6, 5000);
		String line = (String) Phone.field("versionLine");
		assertTrue(line, line.endsWith(GameDoMidlet.instance.getAppProperty("MIDlet-Version")));
		assertTrue(line, line.startsWith("#385"));
		Phone.press(Phone.RIGHT_SOFT);
		Phone.waitFor(2, 5000);
	}
}
