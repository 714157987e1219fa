import javax.microedition.rms.RecordStore;

/** Test helper: writes a used save slot the way the game lays its record out. */
final class Saves
{
	/** A slot saved on level 0 after playSeconds, in the given mode, with the hero at (x, y). */
	static void write(int slot, int mode, int playSeconds, int x, int y) throws Exception
	{
		byte[] data = new byte[8695];
		data[0] = (byte) mode;
		GameCanvas.writeShort(data, 1, (short) playSeconds);
		data[113] = 0;
		data[203] = 1;
		GameCanvas.writeShort(data, 199, (short) x);
		GameCanvas.writeShort(data, 201, (short) y);
		RecordStore store = RecordStore.openRecordStore("/wlwz" + slot, true);
		store.addRecord(data, 0, data.length);
		store.closeRecordStore();
	}

	/** A slot saved on a level not visited yet, holding the first collectibles of the eighteen. */
	static void write(int slot, int level, int collectibles) throws Exception
	{
		byte[] data = new byte[8695];
		GameCanvas.writeShort(data, 1, (short) 60);
		data[113] = (byte) level;
		for (int i = 0; i < collectibles; i++)
		{
			data[8624 + i] = 1;
		}
		RecordStore store = RecordStore.openRecordStore("/wlwz" + slot, true);
		store.addRecord(data, 0, data.length);
		store.closeRecordStore();
	}

	/** Sets one byte of a saved slot. */
	static void set(int slot, int offset, int value) throws Exception
	{
		RecordStore store = RecordStore.openRecordStore("/wlwz" + slot, true);
		byte[] data = store.getRecord(1);
		data[offset] = (byte) value;
		store.setRecord(1, data, 0, data.length);
		store.closeRecordStore();
	}

	/** The play seconds stored in the slot, 0 for an empty one. */
	static int playSeconds(int slot) throws Exception
	{
		RecordStore store = RecordStore.openRecordStore("/wlwz" + slot, true);
		int seconds = store.getNumRecords() == 0 ? 0 : GameCanvas.readShort(store.getRecord(1), 1);
		store.closeRecordStore();
		return seconds;
	}
}
