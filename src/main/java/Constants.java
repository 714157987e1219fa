/**
 * Shared constant tables read by index: small lookup arrays, a set of 20-entry tables with a
 * 40-entry one beside them, two 7-row tables whose entries pair up by position, and a flat table
 * of four-int records. Three of the arrays are filled by static builder methods that run while the
 * interface is initialized, before any field can be read.
 */
public interface Constants
{
	/**
	 * powersOfTwo[i] equals 1 << i for i from 0 to 9.
	 */
	public static final int[] powersOfTwo = {1,2,4,8,16,32,64,128,256,512};
	public static final int[] wipeColors = {14811210,818943,13496579,16155142,5950003,11447982,16768512};
	public static final String[] resourcePaths = buildResourcePaths();
	/**
	 * Has 40 entries; every odd index holds -1 and the even indices hold 0, 2 or 4.
	 */
	public static final byte[] levelTileSheets = {
		0, -1, 0, -1, 0, -1, 0, -1, 0, -1,
		2, -1, 2, -1, 2, -1, 2, -1, 2, -1,
		2, -1, 4, -1, 4, -1, 4, -1, 0, -1,
		0, -1, 0, -1, 2, -1, 2, -1, 2, -1
	};
	public static final byte[] levelTilePalettes = {
		1, 0, 0, 0, 1, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	public static final int[] levelWeather = {
		5, 1, 4, 2, 5, 3, 4, 4, 1, 3,
		3, 2, 0, 1, 0, 0, 0, 0, 0, 0
	};
	public static final int[] levelMusicTracks = {
		2, 0, 0, 0, 3, 1, 1, 1, 1, 1,
		3, 2, 4, 4, 2, 2, 2, 0, 0, 0
	};
	/**
	 * Each row has the same length as the matching row of songNoteGaps. For example, row 0 has 18
	 * entries in both.
	 */
	public static final int[][] songNotes = buildSongNotes();
	public static final int[][] songNoteGaps = {
		{4, 4, 6, 4, 4, 6, 4, 4, 6, 3, 3, 6, 3, 3, 3, 3, 3, 4},
		{4, 4, 6, 4, 4, 6, 3, 3, 3, 3, 3, 3, 3, 3, 4},
		{3, 3, 3, 6, 3, 3, 3, 6, 3, 3, 3, 3, 3, 3, 3, 4},
		{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2},
		{2, 2, 4, 2, 2, 4, 2, 2, 4, 2, 2, 4, 2, 2, 4},
		{3, 3, 4, 2, 2, 4, 3, 2, 2, 3, 3, 4, 4, 3, 2, 2, 4},
		{2, 3, 4, 5, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 3, 2, 2, 2, 2, 4}
	};
	public static final int[] itemData = buildItemData();

	static String[] buildResourcePaths()
	{
		// Index i gives "/" followed by i + 3, so index 0 is "/3" and index 19, the last, is
		// "/22".
		return new String[]{"/3", "/4", "/5", "/6", "/7", "/8", "/9", "/10", "/11", "/12", "/13", "/14", "/15", "/16", "/17", "/18", "/19", "/20", "/21", "/22"};
	}

	static int[][] buildSongNotes()
	{
		return new int[][]{
			{1, 2, 3, 4, 5, 6, 7, 8, 9, 9, 8, 7, 6, 5, 4, 3, 2, 1,
			},
			{1, 5, 9, 3, 5, 7, 1, 2, 3, 6, 5, 4, 7, 8, 9,
				},
			{1, 6, 5, 7, 9, 4, 5, 3, 1, 8, 5, 3, 9, 2, 5, 7,
				},
			{1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 9, 7, 1, 1,
				},
			{5, 5, 5, 3, 3, 3, 7, 7, 7, 1, 1, 9, 9, 9, 1,
				},
			{9, 8, 7, 4, 5, 6, 3, 2, 1, 2, 3, 4, 5, 6, 7, 8, 9,
				},
			{5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 1, 2, 3, 4, 5,
				},
		};
	}

	static int[] buildItemData()
	{
		// Holds 25 records of four ints; record i starts at index 4 * i, so record 5 reads 3, 30,
		// 15, 20. The first field runs in blocks of five records: 2, 3, 4, 0, then 1.
		return new int[]{
			2, 30, 10, 15,
			2, 50, 8, 20,
			2, 80, 10, 30,
			2, 100, 10, 50,
			2, 20, 50, 40,
			3, 30, 15, 20,
			3, 40, 10, 20,
			3, 40, 12, 25,
			3, 40, 20, 30,
			3, 50, 15, 30,
			4, 20, 50, 15,
			4, 35, 20, 25,
			4, 35, 23, 30,
			4, 40, 25, 35,
			4, 50, 30, 50,
			0, 50, 5, 35,
			0, 50, 8, 40,
			0, 60, 5, 40,
			0, 70, 5, 45,
			0, 150, 3, 50,
			1, 40, 20, 30,
			1, 55, 20, 40,
			1, 70, 20, 50,
			1, 100, 30, 70,
			1, 199, 100, 200
		};
	}
}
