import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ChapterTest
{
	/** The person left of the start ends the chapter: the story page, then any key loads level 1, and the slot is written with it. */
	@Test
	public void theChapterEndsIntoLevelOne() throws Exception
	{
		Phone.toMainMenu();
		Phone.newGame();
		Phone.toChapterEnd(Phone.LEFT);
		Phone.waitForLevel(8, 1, 30000);
		assertEquals(88, GameCanvas.player.posX);
		assertEquals(152, GameCanvas.player.posY);
		RecordStore store = RecordStore.openRecordStore("/wlwz0", false);
		byte[] slot = store.getRecord(1);
		store.closeRecordStore();
		assertEquals("the saved level", 1, slot[113]);
		assertEquals("level 0's story seen", 1, slot[115]);
	}
}
