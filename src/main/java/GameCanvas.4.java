import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * All game state lives in static fields, so the menus, save and load share a single copy.
 */
final class GameCanvas extends Canvas implements Constants, Callback, Runnable {
	private static Sprite backSheet;
	public static Sprite[] sprites;
	private static Graphics screenGraphics;
	public static int sharedState;
	private static Sprite bgSprite;
	private static int difficulty2;
	public static int coins;
	public static int defaultFocus;
	public static int timerLimit;
	public static int energyValue;
	public static int slotCount;
	public static int bonusB;
	static int auxCounter;
	static int auxTimer;
	private static int levelIndex;
	public static int difficulty;
	public static int colCount;
	public static int lastLevel;
	public static int damageLevel;
	private static int upgradeBought0;
	private static int upgradeBought1;
	private static int upgradeBought2;
	public static boolean[] levelUnlocked;
	public static int coinBank;
	private static int fadeStep;
	private static int fadeLevel;
	private static int difficultyRank;
	private static int fadeDelay;
	private static int moveDelay;
	private static int moveStep;
	private static int jumpHeight;
	private static int jumpTimer;
	private static int gravity;
	static boolean[] activeFlags;
	static int cursorIndex;
	static int scrollPos;
	static int buttonFocus;
	private static int bonusTimer;
	private static int[] counters;
	private static int[] ownedIndexes;
	private static int ownedTotal;
	private static int[] cooldownCosts;
	public static int activeMenuId;
	private static int frameCounter2;
	private static boolean flagA;
	private static boolean flagB;
	private static boolean flagC;
	private static int[] actionCounts;
	private static int menuCursor2;
	static int saveHeader;
	private static int dirtyCount;
	private static boolean dialogOpen2;
	private static int dialogState;
	private static String hintText;
	public static int cameraLockX;
	public static int bonusCountB;
	public static int bonusCountC;
	public static int bonusCountD;
	private static int playTimeSeconds;
	private static int saveCount;
	private static long lastTimeMillis;
	private static byte[] saveData;
	private static boolean[] flagsA;
	private static boolean loadReady;
	private static boolean[] achievedFlags;
	private static String[] textTable;
	private static int menuSelPrev;

	/**
	 * Save layout in bytes: 0 header, 1-4 play seconds, 5-8 save count, 9-12 cameraLockX, 13-62
	 * twenty-five shorts, 63 and 67 ints, 72 and 74 shorts, 76-83 single bytes, 84-103 level
	 * flags, 104-114 mixed fields, 115-134 flagsA, 135-137 three booleans, 138-197 achievedFlags,
	 * 8624-8684 activeFlags, 8686-8694 trailing bytes.
	 */
	private static void loadSave() {
		int n = 0;
		// Bytes come back signed (-128..127), so every single-byte field must stay within that
		// range to round-trip.
		GameCanvas.saveHeader = GameCanvas.saveData[n++];
		n = 9;
		GameCanvas.cameraLockX = readInt(GameCanvas.saveData, n);
		n += 4;
		for (int i = 0; i < 25; ++i) {
			// 25 shorts from offset 13 take 50 bytes, ending just before the int at 63.
			GameCanvas.counters[i] = readShort(GameCanvas.saveData, n);
			n += 2;
		}
		GameCanvas.playTimeSeconds = readInt(GameCanvas.saveData, 1);
		GameCanvas.saveCount = readInt(GameCanvas.saveData, 5);
		n = 71;
		GameCanvas.difficulty2 = readInt(GameCanvas.saveData, n);
		n = 63;
		GameCanvas.defaultFocus = readInt(GameCanvas.saveData, n);
		GameCanvas.buttonFocus = GameCanvas.defaultFocus;
		GameCanvas.timerLimit = 200;
		n = 67;
		GameCanvas.energyValue = readInt(GameCanvas.saveData, n);
		n = 72;
		GameCanvas.slotCount = 15;
		GameCanvas.coins = readShort(GameCanvas.saveData, n);
		n += 2;
		GameCanvas.bonusB = readShort(GameCanvas.saveData, n);
		n += 2;
		GameCanvas.levelIndex = GameCanvas.saveData[n++];
		GameCanvas.difficulty = GameCanvas.saveData[n++];
		GameCanvas.colCount = GameCanvas.saveData[n++];
		GameCanvas.lastLevel = GameCanvas.saveData[n++];
		GameCanvas.damageLevel = GameCanvas.saveData[n++];
		GameCanvas.upgradeBought0 = GameCanvas.saveData[n++];
		GameCanvas.upgradeBought1 = GameCanvas.saveData[n++];
		GameCanvas.upgradeBought2 = GameCanvas.saveData[n++];
		n = 84;
		for (int i = 0; i < 20; ++i) {
			// Only a positive byte counts as true, so a stored byte of 128 or more reads as false.
			GameCanvas.levelUnlocked[i] = (GameCanvas.saveData[n] > 0);
			++n;
		}
		GameCanvas.coinBank = readShort(GameCanvas.saveData, n);
		n += 2;
		GameCanvas.fadeStep = GameCanvas.saveData[n];
		n++;
		GameCanvas.fadeLevel = readShort(GameCanvas.saveData, n);
		n += 2;
		GameCanvas.difficultyRank = readInt(GameCanvas.saveData, n);
		n += 4;
		GameCanvas.activeMenuId = GameCanvas.saveData[n++];
		GameCanvas.frameCounter2 = GameCanvas.saveData[n++];
		n = 115;
		for (int i = 0; i < 20; ++i) {
			GameCanvas.flagsA[i] = (GameCanvas.saveData[n] > 0);
			++n;
		}
		n = 138;
		for (int i = 0; i < 60; ++i) {
			GameCanvas.achievedFlags[i] = (GameCanvas.saveData[n] > 0);
			++n;
		}
		n = 135;
		// These three need exactly 1; any other nonzero byte reads as false.
		GameCanvas.flagA = (GameCanvas.saveData[n++] == 1);
		GameCanvas.flagB = (GameCanvas.saveData[n++] == 1);
		GameCanvas.flagC = (GameCanvas.saveData[n++] == 1);
		n = 8689;
		GameCanvas.fadeDelay = GameCanvas.saveData[n++];
		GameCanvas.moveDelay = GameCanvas.saveData[n++];
		GameCanvas.moveStep = GameCanvas.saveData[n++];
		GameCanvas.jumpHeight = GameCanvas.saveData[n++];
		GameCanvas.jumpTimer = GameCanvas.saveData[n++];
		GameCanvas.gravity = GameCanvas.saveData[n++];
		for (int i = 0; i < 61; ++i) {
			GameCanvas.activeFlags[i] = (GameCanvas.saveData[i + 8624] > 0);
		}
		GameCanvas.bonusCountB = GameCanvas.saveData[8686];
		GameCanvas.bonusCountC = GameCanvas.saveData[8687];
		GameCanvas.bonusCountD = GameCanvas.saveData[8688];
	}

	/**
	 * Field offsets must match loadSave exactly; moving one here without the other misreads every
	 * later field.
	 */
	public static void saveState() {
		int n = 0;
		writeByte(GameCanvas.saveData, n, GameCanvas.saveHeader);
		n = 9;
		writeInt(GameCanvas.saveData, n, GameCanvas.cameraLockX);
		n += 4;
		for (int i = 0; i < 25; ++i) {
			// The cast keeps only 16 bits, so counts above 32767 come back negative.
			writeShort(GameCanvas.saveData, n, (short) GameCanvas.counters[i]);
			n += 2;
		}
		// add the seconds played since the last save
		GameCanvas.playTimeSeconds += (int) ((System.currentTimeMillis() - GameCanvas.lastTimeMillis) / 1000L);
		GameCanvas.lastTimeMillis = System.currentTimeMillis();
		n = 1;
		writeInt(GameCanvas.saveData, n, GameCanvas.playTimeSeconds);
		GameCanvas.saveCount++;
		n += 4;
		// The count is incremented before writing, so the first save stores 1.
		writeInt(GameCanvas.saveData, n, GameCanvas.saveCount);
		n = 63;
		writeInt(GameCanvas.saveData, n, GameCanvas.defaultFocus);
		n += 4;
		writeInt(GameCanvas.saveData, n, GameCanvas.energyValue);
		n = 72;
		writeShort(GameCanvas.saveData, n, (short) GameCanvas.coins);
		n += 2;
		writeShort(GameCanvas.saveData, n, (short) GameCanvas.bonusB);
		n += 2;
		writeByte(GameCanvas.saveData, n, GameCanvas.levelIndex);
		n++;
		writeByte(GameCanvas.saveData, n, GameCanvas.difficulty);
		n++;
		writeByte(GameCanvas.saveData, n, GameCanvas.colCount);
		n++;
		writeByte(GameCanvas.saveData, n, GameCanvas.lastLevel);
		n++;
		writeByte(GameCanvas.saveData, n, GameCanvas.damageLevel);
		n++;
		writeByte(GameCanvas.saveData, n, GameCanvas.upgradeBought0);
		n++;
		writeByte(GameCanvas.saveData, n, GameCanvas.upgradeBought1);
		n++;
		writeByte(GameCanvas.saveData, n, GameCanvas.upgradeBought2);
		n++;
		n = 84;
		for (int i = 0; i < 20; ++i) {
			if (GameCanvas.levelUnlocked[i]) {
				writeByte(GameCanvas.saveData, n, 1);
			} else {
				writeByte(GameCanvas.saveData, n, 0);
			}
			++n;
		}
		writeShort(GameCanvas.saveData, n, (short) GameCanvas.coinBank);
		n += 2;
		writeByte(GameCanvas.saveData, n, GameCanvas.fadeStep);
		++n;
		writeShort(GameCanvas.saveData, n, (short) GameCanvas.fadeLevel);
		n += 2;
		writeInt(GameCanvas.saveData, n, (short) GameCanvas.difficultyRank);
		n += 4;
		writeByte(GameCanvas.saveData, n, GameCanvas.activeMenuId);
		++n;
		writeByte(GameCanvas.saveData, n, GameCanvas.frameCounter2);
		++n;
		n = 115;
		for (int i = 0; i < 20; ++i) {
			if (GameCanvas.flagsA[i]) {
				writeByte(GameCanvas.saveData, n, 1);
			}
			++n;
		}
		n = 138;
		for (int i = 0; i < 60; ++i) {
			if (GameCanvas.achievedFlags[i]) {
				writeByte(GameCanvas.saveData, n, 1);
			} else {
				writeByte(GameCanvas.saveData, n, 0);
			}
			++n;
		}
		n = 135;
		writeByte(GameCanvas.saveData, n++, GameCanvas.flagA ? 1 : 0);
		writeByte(GameCanvas.saveData, n++, GameCanvas.flagB ? 1 : 0);
		writeByte(GameCanvas.saveData, n++, GameCanvas.flagC ? 1 : 0);
		n = 8689;
		writeByte(GameCanvas.saveData, n++, GameCanvas.fadeDelay);
		writeByte(GameCanvas.saveData, n++, GameCanvas.moveDelay);
		writeByte(GameCanvas.saveData, n++, GameCanvas.moveStep);
		writeByte(GameCanvas.saveData, n++, GameCanvas.jumpHeight);
		writeByte(GameCanvas.saveData, n++, GameCanvas.jumpTimer);
		writeByte(GameCanvas.saveData, n++, GameCanvas.gravity);
		for (int i = 0; i < 61; ++i) {
			if (GameCanvas.activeFlags[i]) {
				writeByte(GameCanvas.saveData, i + 8624, 1);
			}
		}
		writeByte(GameCanvas.saveData, 8686, GameCanvas.bonusCountB);
		writeByte(GameCanvas.saveData, 8687, GameCanvas.bonusCountC);
		writeByte(GameCanvas.saveData, 8688, GameCanvas.bonusCountD);
		// Writes only into saveData before this call; nothing reaches storage until syncSaveData
		// runs.
		syncSaveData(GameCanvas.loadReady);
	}

	/**
	 * Lists all 61 entries three rows at a time. dirtyCount is the first visible row and
	 * menuCursor2 the selected entry.
	 */
	private static void drawItemMenu() {
		drawBackground(false);
		GameCanvas.bgSprite.drawFrame(GameCanvas.screenGraphics, 2, 60, 0, 0, 0, 0);
		final int fontSize = GameCanvas.dirtyCount;
		final int n = GameCanvas.dirtyCount + 3;
		GameCanvas.bgSprite.drawFrame(GameCanvas.screenGraphics, 83, 146, 63 + (GameCanvas.menuCursor2 - fontSize) * 30, 0, 0, 0);
		GameCanvas.bgSprite.drawFrame(GameCanvas.screenGraphics, 23, 160, 120, 0, 0, 0, true);
		GameCanvas.screenGraphics.setColor(0);
		for (int i = fontSize; i < n; ++i) {
			drawInt(GameCanvas.screenGraphics, i + 1, 125, 50 + (i - fontSize) * 30, 8, 2, -1);
			if (!GameCanvas.activeFlags[i]) {
				GameCanvas.bgSprite.drawFrame(GameCanvas.screenGraphics, 89, 95, 65 + (i - fontSize) * 30, 0, 0, 0);
				drawOutlinedText(GameCanvas.screenGraphics, GameCanvas.textTable[433], 125, 66 + (i - fontSize) * 30, 16777215, 0, 36);
			} else {
				// Entries below 18 share frame 18. Entries 18-35 use their own frame i - 18 from
				// sprites[49].
				if (i < 18) {
					GameCanvas.sprites[49].drawFrame(GameCanvas.screenGraphics, 18, 95, 65 + (i - fontSize) * 30, 0, 0, 0, true);
				} else if (i < 36) {
					if (i == GameCanvas.menuCursor2) {
						GameCanvas.sprites[49].drawFrame(GameCanvas.screenGraphics, i - 18, 95, 65 + (i - fontSize) * 30, 0, 0, 0, true);
					} else {
						GameCanvas.sprites[49].drawFrame(GameCanvas.screenGraphics, i - 18, 0, 95, 65 + (i - fontSize) * 30, 0, 0, 0);
					}
				} else if (i == GameCanvas.menuCursor2) {
					// Shift binds looser than subtraction, so this reads itemTable[(i - 36) * 4].
					// Entries from 36 up are the 25 shop items; the upgrade menu unlocks entry
					// bonusTimer + 36.
					GameCanvas.bgSprite.drawFrame(GameCanvas.screenGraphics, 8 + (Constants.itemTable[i - 18 - 18 << 2] << 1), 95, 65 + (i - fontSize) * 30, 0, 0, 0, true);
				} else {
					GameCanvas.bgSprite.drawFrame(GameCanvas.screenGraphics, 8 + (Constants.itemTable[i - 18 - 18 << 2] << 1), 0, 95, 65 + (i - fontSize) * 30, 0, 0, 0);
				}
				drawOutlinedText(GameCanvas.screenGraphics, GameCanvas.textTable[i + 435], 125, 66 + (i - fontSize) * 30, 16711680, 0, 36);
			}
		}
		String s = GameCanvas.textTable[433];
		if (GameCanvas.activeFlags[GameCanvas.menuCursor2]) {
			// Descriptions start at 496, one per entry, matching names at 435 + i.
			s = GameCanvas.textTable[496 + GameCanvas.menuCursor2];
		}
		drawWrappedText(GameCanvas.screenGraphics, s, 100, 198, 120, 64, 6);
		GameCanvas.bgSprite.drawFrame(GameCanvas.screenGraphics, 20, 160, 50, 0, 0, 0, true);
		GameCanvas.bgSprite.drawFrame(GameCanvas.screenGraphics, 22, 160, 140, 0, 0, 0, true);
		drawLayers(48, 50);
		if (isButtonHeld(16388)) {
			GameCanvas.menuSelPrev = 0;
			// Wrapping up from 0 selects entry 60 and moves the window to 58, so rows 58-60 are
			// shown.
			if (--GameCanvas.menuCursor2 < 0) {
				GameCanvas.menuCursor2 = 60;
				GameCanvas.dirtyCount = 60 - 3 + 1;
			} else if (GameCanvas.menuCursor2 < GameCanvas.dirtyCount) {
				GameCanvas.dirtyCount = GameCanvas.menuCursor2;
			}
		} else if (isButtonHeld(33024)) {
			GameCanvas.menuSelPrev = 0;
			++GameCanvas.menuCursor2;
			if (GameCanvas.menuCursor2 >= 61) {
				GameCanvas.menuCursor2 = 0;
				GameCanvas.dirtyCount = 0;
			} else if (GameCanvas.menuCursor2 >= GameCanvas.dirtyCount + 3) {
				GameCanvas.dirtyCount++;
			}
		} else if (isButtonHeld(4112)) {
			changeState(37);
		} else if (isButtonHeld(8256)) {
			changeState(14);
		} else if (isButtonHeld(0x50020)) {
			// do nothing
		} else if (isButtonHeld(131072)) {
			changeState(8);
		}
	}

	/**
	 * Rebuilds ownedIndexes in ascending item order from counters. It must run again after counts
	 * change, or the owned menu lists stale entries.
	 */
	private static void collectOwned() {
		GameCanvas.ownedTotal = 0;
		for (int i = 0; i < 25; ++i) {
			if (GameCanvas.counters[i] > 0) {
				GameCanvas.ownedIndexes[GameCanvas.ownedTotal] = i;
				++GameCanvas.ownedTotal;
			}
		}
	}

	/**
	 * Shows only items with a positive count, indexed through ownedIndexes; bonusTimer is a
	 * position in that list, not an item id.
	 */
	private static void drawOwnedMenu() {
		drawBackground(false);
		GameCanvas.bgSprite.drawFrame(GameCanvas.screenGraphics, 5, 60, 0, 0, 0, 0);
		GameCanvas.bgSprite.drawFrame(GameCanvas.screenGraphics, 23, 160, 120, 0, 0, 0, true);
		if (GameCanvas.ownedTotal > 0) {
			int n = GameCanvas.dirtyCount;
			int n2 = GameCanvas.dirtyCount + 3;
			// n3 is the number of rows the window may hold, cut to ownedTotal when fewer items
			// remain than fit.
			int n3 = 3;
			if (GameCanvas.ownedTotal < GameCanvas.dirtyCount + 3) {
				n2 = GameCanvas.ownedTotal;
				n3 = GameCanvas.ownedTotal;
			}
			GameCanvas.bgSprite.drawFrame(GameCanvas.screenGraphics, 83, 146, 63 + (GameCanvas.bonusTimer - n) * 30, 0, 0, 0);
			for (int i = n; i < n2; ++i) {
				if (GameCanvas.bonusTimer == i) {
					GameCanvas.bgSprite.drawFrame(GameCanvas.screenGraphics, 8 + (Constants.itemTable[GameCanvas.ownedIndexes[i] << 2] << 1), 95, 65 + (i - n) * 30, 0, 0, 0, true);
				} else {
					GameCanvas.bgSprite.drawFrame(GameCanvas.screenGraphics, 7 + (Constants.itemTable[GameCanvas.ownedIndexes[i] << 2] << 1), 95, 65 + (i - n) * 30, 0, 0, 0, true);
				}
				drawOutlinedText(GameCanvas.screenGraphics, GameCanvas.textTable[471 + GameCanvas.ownedIndexes[i]], 125, 66 + (i - n) * 30, 16777215, 0, 36);
				drawInt(GameCanvas.screenGraphics, GameCanvas.counters[GameCanvas.ownedIndexes[i]], 200, 50 + (i - n) * 30, 0, 2, -1);
			}
			drawInt(GameCanvas.screenGraphics, Constants.itemTable[(GameCanvas.ownedIndexes[GameCanvas.bonusTimer] << 2) + 1], 115, 170, 0, 2, -1);
			drawText(Constants.itemTable[(GameCanvas.ownedIndexes[GameCanvas.bonusTimer] << 2) + 2] + "%", 205, 170, 0, 2, -1);
			drawWrappedText(GameCanvas.screenGraphics, GameCanvas.textTable[532 + GameCanvas.ownedIndexes[GameCanvas.bonusTimer]], 100, 208, 120, 28, 6);
			if (isButtonHeld(16388)) {
				GameCanvas.menuSelPrev = 0;
				if (--GameCanvas.bonusTimer < 0) {
					GameCanvas.bonusTimer = GameCanvas.ownedTotal - 1;
					// Wrapping to the end places the window so its last row is the selection; with
					// 5 items and 3 rows it starts at 2.
					GameCanvas.dirtyCount = GameCanvas.bonusTimer - n3 + 1;
				} else if (GameCanvas.bonusTimer < GameCanvas.dirtyCount) {
					GameCanvas.dirtyCount = GameCanvas.bonusTimer;
				}
			} else if (isButtonHeld(33024)) {
				GameCanvas.menuSelPrev = 0;
				++GameCanvas.bonusTimer;
				if (GameCanvas.bonusTimer >= GameCanvas.ownedTotal) {
					GameCanvas.bonusTimer = 0;
					GameCanvas.dirtyCount = 0;
				} else if (GameCanvas.bonusTimer >= GameCanvas.dirtyCount + n3) {
					GameCanvas.dirtyCount++;
				}
			} else if (isButtonHeld(0x50020)) {
				// The list can still hold an item whose count reached 0 until collectOwned runs
				// again, so the count is checked before using it.
				if (GameCanvas.counters[GameCanvas.ownedIndexes[GameCanvas.bonusTimer]] > 0) {
					GameCanvas.cursorIndex = GameCanvas.ownedIndexes[GameCanvas.bonusTimer];
					GameCanvas.counters[GameCanvas.cursorIndex]--;
					// The used item's name is appended to the prefix text for the dialog.
					GameCanvas.hintText = GameCanvas.textTable[434] + GameCanvas.textTable[471 + GameCanvas.cursorIndex];
					GameCanvas.scrollPos = 0;
					GameCanvas.buttonFocus = GameCanvas.defaultFocus;
				} else {
					GameCanvas.hintText = GameCanvas.textTable[433];
				}
				GameCanvas.dialogOpen2 = true;
			}
		}
		if (GameCanvas.dialogOpen2) {
			fillClippedRect(GameCanvas.screenGraphics, -1157627904, 0, 0, 320, 240);
			GameCanvas.sprites[23].drawFrame(GameCanvas.screenGraphics, 5, 0, 85, 0, 0, 0, false);
			drawOutlinedText(GameCanvas.screenGraphics, GameCanvas.hintText, 160, 120, 16777215, 0, 33);
			drawLayers(-1, 50);
			if (isButtonHeld(131072)) {
				GameCanvas.dialogOpen2 = false;
			}
		} else {
			GameCanvas.bgSprite.drawFrame(GameCanvas.screenGraphics, 20, 160, 50, 0, 0, 0, true);
			GameCanvas.bgSprite.drawFrame(GameCanvas.screenGraphics, 22, 160, 140, 0, 0, 0, true);
			drawLayers(48, 50);
			if (isButtonHeld(4112)) {
				changeState(14);
				GameCanvas.menuCursor2 = 0;
			} else if (isButtonHeld(8256)) {
				changeState(34);
				GameCanvas.menuCursor2 = 0;
			} else if (isButtonHeld(131072)) {
				changeState(8);
			}
		}
	}

	/**
	 * Shop for the 25 items. Each itemTable entry takes 4 ints and the fourth, at (id << 2) + 3,
	 * is the price.
	 */
	private static void drawUpgradeMenu() {
		drawBackground(false);
		GameCanvas.bgSprite.drawFrame(GameCanvas.screenGraphics, 3, 60, 0, 0, 0, 0);
		final int fontSize = GameCanvas.dirtyCount;
		final int n = GameCanvas.dirtyCount + 3;
		GameCanvas.bgSprite.drawFrame(GameCanvas.screenGraphics, 83, 146, 63 + (GameCanvas.bonusTimer - fontSize) * 30, 0, 0, 0);
		drawInt(GameCanvas.screenGraphics, GameCanvas.cameraLockX, 150, 142, 0, 2, -1);
		GameCanvas.screenGraphics.setColor(0);
		for (int i = fontSize; i < n; ++i) {
			if (GameCanvas.bonusTimer == i) {
				GameCanvas.sprites[38].drawFrame(GameCanvas.screenGraphics, 3, 190, 65 + (i - fontSize) * 30, 0, 0, 0, true);
				GameCanvas.bgSprite.drawFrame(GameCanvas.screenGraphics, 8 + (Constants.itemTable[i << 2] << 1), 95, 65 + (i - fontSize) * 30, 0, 0, 0, true);
			} else {
				GameCanvas.sprites[38].drawFrame(GameCanvas.screenGraphics, 24, 190, 65 + (i - fontSize) * 30, 0, 0, 0);
				GameCanvas.bgSprite.drawFrame(GameCanvas.screenGraphics, 7 + (Constants.itemTable[i << 2] << 1), 95, 65 + (i - fontSize) * 30, 0, 0, 0, true);
			}
			drawOutlinedText(GameCanvas.screenGraphics, GameCanvas.textTable[471 + i], 125, 66 + (i - fontSize) * 30, 16777215, 0, 36);
			drawInt(GameCanvas.screenGraphics, Constants.itemTable[(i << 2) + 3], 200, 50 + (i - fontSize) * 30, 0, 2, -1);
		}
		drawInt(GameCanvas.screenGraphics, Constants.itemTable[(GameCanvas.bonusTimer << 2) + 1], 115, 170, 0, 2, -1);
		drawText(Constants.itemTable[(GameCanvas.bonusTimer << 2) + 2] + "%", 205, 170, 0, 2, -1);
		GameCanvas.screenGraphics.setColor(0);
		drawWrappedText(GameCanvas.screenGraphics, GameCanvas.textTable[532 + GameCanvas.bonusTimer], 100, 208, 120, 28, 6);
		if (GameCanvas.dialogOpen2) {
			fillClippedRect(GameCanvas.screenGraphics, -1157627904, 0, 0, 320, 240);
			GameCanvas.sprites[23].drawFrame(GameCanvas.screenGraphics, 5, 0, 85, 0, 0, 0, false);
			drawText(GameCanvas.screenGraphics, GameCanvas.hintText, 160, 120, 33, 180, 2);
			drawLayers(-1, 50);
			if (isButtonHeld(131072)) {
				GameCanvas.dialogOpen2 = false;
				// This is a reference comparison, and it works only because the failed purchase
				// stores textTable[427] itself in hintText. Building an equal string any other way
				// would make a failure count as a purchase here.
				if (GameCanvas.hintText != GameCanvas.textTable[427]) {
					if (!GameCanvas.activeFlags[GameCanvas.bonusTimer + 36]) {
						// Unlocking in the item menu happens only once per item, and
						// initTextScroll runs only on that first unlock.
						GameCanvas.activeFlags[GameCanvas.bonusTimer + 36] = true;
						initTextScroll(GameCanvas.bonusTimer + 36);
					}
				}
			}
		} else {
			GameCanvas.bgSprite.drawFrame(GameCanvas.screenGraphics, 20, 160, 50, 0, 0, 0, true);
			GameCanvas.bgSprite.drawFrame(GameCanvas.screenGraphics, 22, 160, 140, 0, 0, 0, true);
			drawLayers(48, 50);
			if (isButtonHeld(16388)) {
				GameCanvas.menuSelPrev = 0;
				if (--GameCanvas.bonusTimer < 0) {
					// Wrapping up selects item 24 with the window starting at 22.
					GameCanvas.bonusTimer = 24;
					GameCanvas.dirtyCount = 24 - 3 + 1;
				} else if (GameCanvas.bonusTimer < GameCanvas.dirtyCount) {
					GameCanvas.dirtyCount = GameCanvas.bonusTimer;
				}
			} else if (isButtonHeld(33024)) {
				GameCanvas.menuSelPrev = 0;
				++GameCanvas.bonusTimer;
				if (GameCanvas.bonusTimer >= 25) {
					GameCanvas.bonusTimer = 0;
					GameCanvas.dirtyCount = 0;
				} else if (GameCanvas.bonusTimer >= GameCanvas.dirtyCount + 3) {
					GameCanvas.dirtyCount++;
				}
			} else if (isButtonHeld(0x50020)) {
				// Buying needs a balance at least equal to the price; a balance equal to the price
				// leaves 0.
				if (GameCanvas.cameraLockX >= Constants.itemTable[(GameCanvas.bonusTimer << 2) + 3]) {
					GameCanvas.counters[GameCanvas.bonusTimer]++;
					GameCanvas.cameraLockX -= Constants.itemTable[(GameCanvas.bonusTimer << 2) + 3];
					GameCanvas.hintText = GameCanvas.textTable[428];
					// The price is filled in first and the balance second, so the deduction above
					// must happen before the second call.
					GameCanvas.hintText = replaceToken(GameCanvas.hintText, "x", "" + Constants.itemTable[(GameCanvas.bonusTimer << 2) + 3]);
					GameCanvas.hintText = replaceToken(GameCanvas.hintText, "x", "" + GameCanvas.cameraLockX);
				} else {
					GameCanvas.hintText = GameCanvas.textTable[427];
				}
				GameCanvas.dialogOpen2 = true;
				GameCanvas.sprites[23].setFrame(5);
			} else if (isButtonHeld(131072)) {
				changeState(8);
			}
		}
	}

	/**
	 * Three fixed entries with no scrolling, so bonusTimer stays in 0..2 and the window offset is
	 * not used.
	 */
	private static void drawCostMenu() {
		drawBackground(false);
		GameCanvas.bgSprite.drawFrame(GameCanvas.screenGraphics, 4, 60, 0, 0, 0, 0);
		GameCanvas.bgSprite.drawFrame(GameCanvas.screenGraphics, 83, 146, 63 + GameCanvas.bonusTimer * 30, 0, 0, 0);
		drawInt(GameCanvas.screenGraphics, GameCanvas.cameraLockX, 150, 142, 0, 2, -1);
		GameCanvas.screenGraphics.setColor(0);
		for (int i = 0; i < 3; ++i) {
			drawOutlinedText(GameCanvas.screenGraphics, GameCanvas.textTable[592 + i], 105, 66 + i * 30, 16777215, 0, 36);
			drawInt(GameCanvas.screenGraphics, GameCanvas.cooldownCosts[i], 210, 53 + i * 30, 0, 2, -1);
			GameCanvas.bgSprite.drawFrame(GameCanvas.screenGraphics, i + 100, 90, 65 + i * 30, 0, 0, 0);
		}
		drawWrappedText(GameCanvas.screenGraphics, GameCanvas.textTable[595 + GameCanvas.bonusTimer], 100, 196, 120, 60, 6);
		if (GameCanvas.dialogOpen2) {
			fillClippedRect(GameCanvas.screenGraphics, -1157627904, 0, 0, 320, 240);
			GameCanvas.sprites[23].drawFrame(GameCanvas.screenGraphics, 5, 0, 85, 0, 0, 0, false);
			drawText(GameCanvas.screenGraphics, GameCanvas.textTable[GameCanvas.dialogState], 160, 120, 33, 180, 2);
			if (GameCanvas.dialogState == 598) {
				drawLayers(48, 52);
				if (isButtonHeld(262144)) {
					// The deduction happens here, on confirmation, not when the dialog opens.
					GameCanvas.cameraLockX -= Constants.itemTable[(GameCanvas.bonusTimer << 2) + 3];
					// After buying, the dialog switches to the per-entry result text 600 +
					// bonusTimer, which closes on the plain path below.
					GameCanvas.dialogState = 600 + GameCanvas.bonusTimer;
					GameCanvas.sprites[23].setFrame(5);
					if (GameCanvas.bonusTimer == 0) {
						GameCanvas.upgradeBought0 = 1;
					} else if (GameCanvas.bonusTimer == 1) {
						GameCanvas.upgradeBought1 = 1;
					} else if (GameCanvas.bonusTimer == 2) {
						GameCanvas.upgradeBought2 = 1;
					}
				} else if (isButtonHeld(131072)) {
					GameCanvas.dialogOpen2 = false;
				}
			} else {
				drawLayers(-1, 50);
				if (isButtonHeld(131072)) {
					GameCanvas.dialogOpen2 = false;
				}
			}
		} else {
			GameCanvas.bgSprite.drawFrame(GameCanvas.screenGraphics, 20, 160, 50, 0, 0, 0, true);
			GameCanvas.bgSprite.drawFrame(GameCanvas.screenGraphics, 22, 160, 140, 0, 0, 0, true);
			drawLayers(48, 50);
			if (isButtonHeld(16388)) {
				GameCanvas.menuSelPrev = 0;
				// Adding 3 before the modulo keeps the result nonnegative when stepping up from 0.
				GameCanvas.bonusTimer = (GameCanvas.bonusTimer - 1 + 3) % 3;
			} else if (isButtonHeld(33024)) {
				GameCanvas.menuSelPrev = 0;
				GameCanvas.bonusTimer = (GameCanvas.bonusTimer + 1) % 3;
			} else if (isButtonHeld(0x50020)) {
				// The first check wins: an entry whose level is already available shows text 599
				// even when it is affordable.
				if (isLevelAvailable(1 + GameCanvas.bonusTimer)) {
					GameCanvas.dialogState = 599;
				} else if (GameCanvas.cameraLockX >= GameCanvas.cooldownCosts[GameCanvas.bonusTimer]) {
					// Affordability is checked against cooldownCosts, and the 598 dialog then asks
					// for a second confirmation before anything changes.
					GameCanvas.dialogState = 598;
				} else {
					GameCanvas.dialogState = 427;
				}
				GameCanvas.dialogOpen2 = true;
				GameCanvas.sprites[23].setFrame(5);
			} else if (isButtonHeld(131072)) {
				changeState(8);
			}
		}
	}

	public static void countAction(final int n) {
		GameCanvas.actionCounts[3]++;
	}

	private static void clearActionCounts() {
		for (int i = 0; i < 5; ++i) {
			GameCanvas.actionCounts[i] = 0;
		}
	}

}
