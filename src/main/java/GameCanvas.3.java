import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * Single canvas that runs the game loop and holds all game state in static fields, so there is
 * only ever one live game at a time.
 */
final class GameCanvas extends Canvas implements Constants, Callback, Runnable {

	private static final int DATA_SIZE = 8695;

	private static final int FRAMETIME = 66;

	private static Sprite backSheet;
	public static Sprite[] sprites;

	private static Graphics screenGraphics;

	private static boolean fullScreenSet = false;
	private static boolean canvasReady = false;

	public static int screenState;
	private static int pendingScreen;
	private static int lastScreen;

	public static int cameraY2;

	private static long frameStartTime;
	private static long frameElapsed;

	private static int hintIndex;
	private static int flashTimer;

	private static boolean hidden;

	private static int scrollOffset;
	private static int[] menuItemIds;
	private static int menuItemCount;

	public static int cameraX2;
	public static int cameraY3;
	public static int lifeCount;
	public static int coinCount;

	private static int deltaX;
	private static int cursorX;
	private static int focusCountY;
	private static int cursorY;

	public static int clampMinX;
	public static int bestScore;
	public static int clampMinY;
	public static int clampMaxY;

	private static int easeCounter;
	private static int lastTargetKind;

	private static boolean dragging;

	public static short[] keyCodes;

	public static Actor focusSprite;

	public static int enemyCount;

	public static Actor selectedSprite;

	private static int edgeCounter;
	private static int[] spawnTable;
	private static int activeSlot;

	private static int shakeAmount;
	private static boolean gameOver;

	private static Sprite bgSprite;
	private static Sprite buttonLayer;
	private static Sprite effectLayer;

	private static int difficulty2;

	public static int coins;
	public static int cameraX;
	public static int cameraY;
	public static int energyValue;
	public static int bonusA;
	public static int bonusB;

	private static int levelIndex;

	public static int difficulty;
	public static int colCount;
	public static int lastLevel;
	public static int damageLevel;

	private static int counterCh;
	private static int counterCi;
	private static int counterCj;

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
	static int buttonFocus;

	private static int[] counters;

	public static int activeMenuId;

	private static int frameCounter2;
	private static boolean flagA;
	private static boolean flagB;
	private static boolean flagC;

	private static int[] actionCounts;

	public static int chapterStep;

	public static boolean soundOn;
	public static boolean vibrateOn;

	static int cooldownLeft;

	private static int dirtyFlag2;
	private static int dirtyCount;

	private static boolean dialogOpen2;

	public static Actor backgroundSprite;

	public static int cameraLockX;

	public static int bonusCountB;
	public static int bonusCountC;
	public static int bonusCountD;

	private static int loadStepL;
	private static int loadStepM;
	private static long lastTimeMillis;

	public static int mapWidth;

	private static int levelWidth;
	private static int levelHeight;

	private static byte[] musicDataC;

	private static DirectGraphics directGraphics;

	public static boolean autoFocus;

	public static Actor player;

	private static int buttonsHeld;
	private static int buttonsPrevious;

	private static int keysHeld;
	private static int keysState;
	static int dataOffset;
	static int dataLength;

	private static int accumI;
	private static int accumJ;
	private static int accumK;
	private static int accumL;

	static int dataFlags;

	private static byte[] saveData;

	private static boolean[] flagsA;

	private static boolean[] achievedFlags;

	private static Player musicPlayer;
	private static int musicTimeMs;

	private static int lastSavedLevel;
	private static int loadTimer;

	private static String helpTitle;

	private static String[] textTable;

	private static String creditsA;

	private static Font dialogFont;

	private static int lineHeight;

public final void paint(Graphics g) {
	// Exceptions are swallowed so one failing frame does not stop the loop, and screenGraphics is
	// still cleared afterwards.
	try {
		screenGraphics = g;
		Actor.drawGraphics = g;

		directGraphics = DirectUtils.getDirectGraphics(g);

		// A changeState request takes two paints. The first calls handleScreen(3) on the old
		// screen, swaps screenState and sets fullScreenSet. The next calls handleScreen(0) on the
		// new screen.
		if (fullScreenSet) {
			handleScreen(0);
			fullScreenSet = false;
			cameraY2 = 0;
		} else if (canvasReady) {
			handleScreen(3);
			if (screenState != lastScreen) {
				pendingScreen = screenState;
				screenState = lastScreen;
				fullScreenSet = true;
				cameraY2 = 0;
			}
			canvasReady = false;
		} else {
			handleScreen(2);
		}

		// Press-key check.
		if (buttonsHeld != 0) {
			accumK = buttonsHeld;
			accumL = 0;
		}
		accumL++;

		// When the held-key state changes, dataLength keeps the finished hold count and dataOffset
		// restarts from -1.
		if (keysState != keysHeld) {//key state changed
			dataLength = dataOffset;
			dataOffset = -1;
		}

		if (keysState != 0) {
			dataOffset++;
		}

		keysState = keysHeld;

		// Presses collected in buttonsPrevious since the last paint become buttonsHeld for exactly
		// one frame, then the collector is cleared.
		buttonsHeld = buttonsPrevious;

		accumI = accumJ;

		buttonsPrevious = 0;

		accumJ = 0;

		dataFlags++;
	} catch(Exception e) {
	}

	// setClipRect and the draw helpers dereference screenGraphics, so they may only run inside
	// paint.
	screenGraphics = null;//no longer in paint method
}

private static void chooseInitialView() {
	if (levelIds[activeMenuId] != -1) {
		playTrack(0, levelIds[activeMenuId], -1);
	} else {
		playTrack(0, 1, -1);
	}
}

private static void setState(int i) {
	if (screenState == i)
		return;

	pendingScreen = screenState;
	screenState = i;
	cameraY2 = 0;
}

/**
 * Deferred switch: only lastScreen and canvasReady are set here, and paint applies the change. Use
 * setState for an immediate switch.
 */
public static void changeState(int newState) {
	if (screenState == newState)
		return;

	lastScreen = newState;
	dialogOpen2 = false;
	canvasReady = true;
	cameraY2 = 0;
	clearInputState();

	dirtyCount = 0;

	// These states draw with bgSprite or effectLayer, so both are loaded before the switch takes
	// effect.
	if (newState == 65 || newState == 64 || newState == 50 || newState == 7) {
		loadSprites();
	}

	autoFocus = false;
	if (newState == 21 || newState == 15
	|| newState == 12 || newState == 14
	|| newState == 51 || newState == 16
	|| newState == 13) {
		autoFocus = true;
	}
}

public final void run() {
	while (screenState != 11) {
		frameStartTime = System.currentTimeMillis();

		if (!hidden) {
			if (loadTimer > 0) {
				// The body runs at most once per countdown. Once loadTimer reaches 0 and the track
				// restarts, the next decrement leaves it at -1.
				while (--loadTimer == 0) {
					playTrack(0, lastSavedLevel, 1);
				}
			}

			repaint();

			try {
				Thread.sleep(10);
			} catch(Exception e) {
			}
		}

		// Pads each frame to FRAMETIME (66 ms, about 15 fps). The loop also stops at once if the
		// clock shows no advance or runs backwards.
		while ((frameElapsed = System.currentTimeMillis() - frameStartTime) > 0 && frameElapsed < FRAMETIME) {
			Thread.yield();
		}

		if (!hidden && screenState == 8 && !hasRunningScript()) {
			if (System.currentTimeMillis() > frameStartTime) {
				actionCounts[2] += System.currentTimeMillis() - frameStartTime;
				flashTimer += System.currentTimeMillis() - frameStartTime;
				// hintIndex can go below zero for one frame before it is reset to 0.
				if (hintIndex > 0) {
					hintIndex -= System.currentTimeMillis() - frameStartTime;
				} else {
					hintIndex = 0;
				}
			}
		}
	}

	if (helpTitle != null) {
		try {
			GameDoMidlet.app.platformRequest(helpTitle);
		} catch(Exception e) {
		}
	}

	GameDoMidlet.app.destroyApp(true);
}

public static void suspend() {
	hidden = true;

	if (musicTimeMs >= 0 && musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
		// The playback position is kept so run() can pass it back to playTrack when loadTimer runs
		// out.
		lastSavedLevel = musicTimeMs;

		stopMusic();

		stopMusic();
	}

	hidden = true;
}

private static void setClipRect(int x, int y, int width, int height) {
	screenGraphics.setClip(x, y, width, height);
}

private static void drawMenu() {
	setClipRect(0, 0, 320, 240);

	drawBackground(true);

	setClipRect(0, 52, 320, 150);

	drawTitleText(screenGraphics, dialogFont, 16777215);

	for (int i = 0; i < menuItemCount; i++) {
		int k;
		if ((k = scrollOffset + lineHeight * i) > 52 - lineHeight
		|| k < 202) {
			if (menuItemIds[i] == 385) {
				drawOutlinedText(screenGraphics, creditsA, 160, k, 16777215, 0, 17);
			} else {
				drawOutlinedText(screenGraphics, textTable[menuItemIds[i]], 160, k, 16777215, 0, 17);
			}
		}
	}

	setClipRect(0, 0, 320, 240);

	// Credits scroll up 2 px per frame and wrap to the clip bottom (202) once the last line has
	// passed the top. For example, with 10 lines of 20 px they wrap below -148.
	scrollOffset -= 2;
	if (scrollOffset < 52 - menuItemCount * lineHeight) {
		scrollOffset = 202;
	}

	drawLayers(-1, 50);

	if (isButtonHeld(131072)) {
		changeState(2);
	}
}

public static void setFocus(Actor sprite) {
	focusSprite = sprite;
}

public static void setX(int count) {
	enemyCount = count;
}

/**
 * Bit 2 snaps the camera onto the player and clears the extra clamps. iMode 3 also keeps the
 * dialog target and selectedSprite. Bit 4 centres on focusSprite.viewRect.
 */
public static void updateCamera(int iMode) {
	int layer0CameraX = 0;
	int layer0CameraY = 0;

	boolean bForceX = false;

	if ((iMode & 2) != 0) {
		player.updateState();
		focusSprite = player;

		if (iMode != 3) {
			Actor.dialogTarget = null;
			selectedSprite = null;
		}

		cursorY = 0;
		focusCountY = 0;
	}

	if (!dragging) {
		if (selectedSprite != null
		&& selectedSprite.targetRect != null) {
			switch (selectedSprite.moveType) {
				case 0:
					lifeCount = focusSprite.posX - (selectedSprite.targetRect[2] - selectedSprite.posX);
					coinCount = focusSprite.posY - (selectedSprite.targetRect[3] - selectedSprite.posY);
					bForceX = true;
					layer0CameraY = 1;
					layer0CameraX = 1;
					break;
				case 2:
					int diffX = selectedSprite.targetRect[2] - selectedSprite.posX;
					int diffY = selectedSprite.targetRect[3] - selectedSprite.posY;

					if (diffX == 1) {
						layer0CameraX = 1;
					} else if (diffX > 1) {
						lifeCount = focusSprite.posX - diffX;
						layer0CameraX = 1;
					}

					if (diffY == 1) {
						layer0CameraY = 1;
					} else if (diffY > 1) {
						coinCount = focusSprite.posY - diffY;
						layer0CameraY = 1;
					}
					break;
				default:
					break;
			}
		}

		if ((iMode & 4) != 0) {
			lifeCount = (focusSprite.viewRect[0] + focusSprite.viewRect[2]) / 2 - 160;
		} else if (layer0CameraX == 0) {
			lifeCount = focusSprite.posX - 160;
		}

		if ((iMode & 4) != 0) {
			coinCount = (focusSprite.viewRect[1] + focusSprite.viewRect[3]) / 2 - 120;
		} else if (layer0CameraY == 0) {
			// Puts the target 32 px below screen centre (screen y 152). It then shifts so
			// limits[1] stays at least 32 px below the top and limits[3] at least 32 px above the
			// bottom.
			coinCount = focusSprite.posY - 120 - 32;

			if (focusSprite.limits[1] < coinCount + 32) {
				coinCount = focusSprite.limits[1] - 32;
			} else if (focusSprite.limits[3] > coinCount + 240 - 32) {
				coinCount = focusSprite.limits[3] + 32 - 240;
			}
		}

		// The step cap is 15 while the focus stateId is stable. It grows by one per frame, up to
		// 30, while stateId keeps changing.
		if (lastTargetKind != focusSprite.stateId) {
			if (easeCounter < 30) {
				easeCounter++;
			}
		} else {
			easeCounter = 15;
		}
		lastTargetKind = focusSprite.stateId;

		if ((iMode & 2) != 0) {
			cameraX2 = lifeCount;
			cameraY3 = coinCount;

			deltaX = 0;
			cursorX = 0;

			clampMaxY = 0;
			bestScore = 0;
			clampMinY = 0;
			clampMinX = 0;
		} else {
			// With no X lock, no bit 4, no backgroundSprite and no forced move, the camera does
			// not follow horizontally.
			if (focusSprite.lockX == 0
				&& (iMode & 4) == 0
				&& backgroundSprite == null && !bForceX) {
					deltaX = 0;
			} else {
				deltaX = clampStep(lifeCount - cameraX2, easeCounter);
			}

			if (focusSprite.lockY == 0
				&& (iMode & 4) == 0) {
					cursorX = 0;
			} else {
				cursorX = clampStep(coinCount - cameraY3, easeCounter);
			}

			cameraX2 += deltaX;
			cameraY3 += cursorX;
		}
	}

	// 1 means that axis has settled, either because it did not move or because it hit the level
	// edge.
	int layer0CameraEqualsX = deltaX == 0 ? 1 : 0;
	int layer0CameraEqualsY = cursorX == 0 ? 1 : 0;

	if (cameraX2 < 0) {
		cameraX2 = 0;
		layer0CameraEqualsX = 1;
	} else if (cameraX2 > levelWidth - 320) {
		cameraX2 = levelWidth - 320;
		layer0CameraEqualsX = 1;
	}

	if (cameraY3 < 0) {
		cameraY3 = 0;
		layer0CameraEqualsY = 1;
	} else if (cameraY3 > levelHeight - 240) {
		cameraY3 = levelHeight - 240;
		layer0CameraEqualsY = 1;
	}

	if ((iMode & 4) != 0
	&& layer0CameraEqualsX != 0 && layer0CameraEqualsY != 0) {
		edgeCounter++;

		if (selectedSprite != null) {
			// After more than 5 settled frames the camera visits targetA, then targetB (each only
			// while untriggered), then returns to the player, then clears autoFocus.
			if (!followActor(selectedSprite.targetA) && !followActor(selectedSprite.targetB)) {
				if (focusSprite != player
				&& edgeCounter > 5) {
					focusSprite = player;
					edgeCounter = 0;
				} else if (edgeCounter > 5) {
					enemyCount = 1;
					autoFocus = false;

					edgeCounter = 0;
				}
			}
		} else if (focusSprite.kind == 12
		&& edgeCounter > 5) {
			enemyCount = 1;
			autoFocus = false;

			edgeCounter = 0;
		}
	}

	// A zero value disables each extra clamp. These clamps run after the level clamp, so they win.
	// bestScore and clampMaxY are far edges, so the screen size is subtracted.
	if (clampMinX > 0 && cameraX2 < clampMinX) {
		cameraX2 = clampMinX;
	} else if (bestScore > 0 && cameraX2 > bestScore - 320) {
		cameraX2 = bestScore - 320;
	}

	if (clampMinY > 0 && cameraY3 < clampMinY) {
		cameraY3 = clampMinY;
	} else if (clampMaxY > 0 && cameraY3 > clampMaxY - 240) {
		cameraY3 = clampMaxY - 240;
	}

	if (shakeAmount > 0) {
		int currentAmount = shakeAmount;

		// alternate the offset direction on odd steps
		if (shakeAmount % 2 != 0) {
			currentAmount = -(currentAmount + 1);
		}

		if (gameOver) {
			cameraY3 += currentAmount;
		} else {
			cameraX2 += currentAmount;
		}

		shakeAmount--;
	}

	// Visible rectangle in level coordinates, truncated to short.
	keyCodes[0] = (short) cameraX2;
	keyCodes[1] = (short) cameraY3;
	keyCodes[2] = (short) (cameraX2 + 320);
	keyCodes[3] = (short) (cameraY3 + 240);
}

private static boolean followActor(int id) {
	if (id >= 0) {
		Actor follow = findEntityById(id);

		if (follow != null && !follow.triggered
		&& edgeCounter > 5) {
			focusSprite = follow;
			follow.triggered = true;

			edgeCounter = 0;
			return true;
		}
	}

	return false;
}

/**
 * Moves half the remaining gap, capped at ±limit. A gap of 100 with limit 15 gives 15, a gap of 7
 * gives 3, and a gap of ±1 gives 0, so the last pixel is never closed.
 */
private static int clampStep(int step, int limit) {
	if ((step /= 2) > limit)
		step = limit;
	else if (step < -limit)
		step = -limit;

	return step;
}

/**
 * Tiles are 16 px. Columns include the end column; rows stop before the end row. A rect
 * (0,0,32,32) covers columns 0..2 and rows 0..1. Empty rects change nothing.
 */
public static void markDirtyTiles(short rect[], int tile, int tag) {
	if (rect[0] == rect[2]) {
		return;
	}

	if (rect[1] == rect[3]) {
		return;
	}

	int startCol = rect[0] / 16;
	int startRow = rect[1] / 16;
	int endCol = rect[2] / 16;
	int endRow = rect[3] / 16;

	for (int col = startCol; col <= endCol; col++) {
		for (int row = startRow; row < endRow; row++) {
			writeTileByte(col, row, tile, tag);
		}
	}
}

public static void markDirtyTilesAll(short rect[], int tag) {
	if (rect[0] == rect[2]) {
		return;
	}

	if (rect[1] == rect[3]) {
		return;
	}

	int startCol = rect[0] / 16;
	int startRow = rect[1] / 16;
	int endCol = rect[2] / 16;
	int endRow = rect[3] / 16;

	for (int col = startCol; col <= endCol; col++) {
		for (int row = startRow; row < endRow; row++) {
			writeTileByte(col, row, 0, tag);
		}
	}
}

// Overwrites one tile and pushes (old value, index, tag) so it can be restored later.
private static void writeTileByte(int col, int row, int tile, int tag) {
	int index;
	if ((index = col + row * mapWidth) >= musicDataC.length) {
		return;
	}

	// Pre-increment leaves slot 0 unused, so activeSlot > 0 means the undo stack has entries. The
	// tag is on top.
	spawnTable[++activeSlot] = musicDataC[index];
	spawnTable[++activeSlot] = index;
	spawnTable[++activeSlot] = tag;

	musicDataC[index] = (byte) tile;
}

/**
 * Restores in reverse order, so overlapping writes end with the oldest value. Tag -1 undoes
 * everything; any other tag pops only while the top entry carries it.
 */
static void restoreTiles(int tag) {
	if (tag == -1) {
		while (activeSlot > 0) {
			activeSlot--;
			int index = spawnTable[activeSlot--];
			musicDataC[index] = (byte) spawnTable[activeSlot--];
		}
	} else {
		while (activeSlot > 0 && spawnTable[activeSlot] == tag) {
			activeSlot--;
			int index = spawnTable[activeSlot--];
			musicDataC[index] = (byte) spawnTable[activeSlot--];
		}
	}
}

static void shake(int amount, boolean vertical) {
	// A new shake is ignored while one is running. A negative amount is taken as its magnitude.
	if (shakeAmount == 0) {
		if (amount > 0)
			shakeAmount = amount;
		else
			shakeAmount = -amount;

		gameOver = vertical;
	}
}

private static void drawLayers(int backFrame, int frontFrame) {
	setClipRect(0, 0, 320, 240);

	if (backFrame != -1) {
		bgSprite.drawFrame(screenGraphics, backFrame, 0, 240, 0, 0, 0);
	}
	if (frontFrame != -1) {
		bgSprite.drawFrame(screenGraphics, frontFrame, 0, 240, 0, 0, 0);
	}
}

private static void loadFirstSheet() {
	try {
		if (buttonLayer == null) {
			loadSheetPath("/1");
			buttonLayer = loadSprite(3);
			buttonLayer.setBounds(0, 0, -1, -1);
			buttonLayer.load();
			flushPending();
		}
	} catch(Exception e) {
	}
}

private static void loadSecondSheet() {
	try {
		// sprites[48] is only checked when sprites[49] was missing.
		if (sprites[49] == null) {
			loadSheetPath("/2");

			sprites[49] = loadSprite(49);
			sprites[49].setBounds(0, 0, -1, -1);
			sprites[49].load();

			if (sprites[48] == null) {
				sprites[48] = loadSprite(48);
				sprites[48].setBounds(0, 0, -1, -1);
				sprites[48].load();
			}

			flushPending();
		}
	} catch(Exception e) {
	}
}

private static void loadSprites() {
	try {
		loadSheetPath("/1");

		if (bgSprite == null) {
			bgSprite = loadSprite(1);
			bgSprite.setBounds(0, 0, -1, -1);
			bgSprite.load();
		}

		if (effectLayer == null) {
			effectLayer = loadSprite(0);
			effectLayer.setBounds(0, 0, -1, -1);
			effectLayer.load();
		}

		flushPending();
	} catch(Exception e) {
	}
}

private static void drawHud() {
	// Visible for values 6 to 9 of each ten, which makes the text blink.
	if (cameraY2 % 10 > 5) {
		drawOutlinedText(screenGraphics, textTable[288], 245, 210, 1367990, 603304, 3);
	}
}

private static void clearScreen() {
	setClipRect(0, 0, 320, 240);
	screenGraphics.setColor(0);
	screenGraphics.fillRect(0, 0, 320, 240);
}

private static void resetGame() {
	// The fresh array is all zeros, so the reads from saveData below give 0.
	saveData = new byte[DATA_SIZE];

	difficulty2 = 0;

	cameraLockX = 0;

	// These loops assume counters holds at least 25 entries, activeFlags 61, achievedFlags 60, and
	// flagsA and levelUnlocked 20 each.
	for (int i = 0; i < 25; i++) {
		counters[i] = 0;
	}

	loadStepL = 0;
	loadStepM = 0;

	lastTimeMillis = System.currentTimeMillis();

	cooldownLeft = 0;

	cameraX = 200;
	buttonFocus = 200;
	cameraY = 200;

	energyValue = 10000;

	bonusA = 15;
	coins = 0;

	bonusB = 0;

	levelIndex = 1;
	difficulty = 0;
	colCount = 0;
	lastLevel = 0;
	damageLevel = 0;

	counterCh = 0;
	counterCi = 0;
	counterCj = 0;

	coinBank = 0;

	fadeStep = 1;
	fadeLevel = 0;
	difficultyRank = 0;

	activeMenuId = 0;
	frameCounter2 = 0;

	for (int i = 0; i < 20; i++) {
		flagsA[i] = false;
	}

	for (int i = 0; i < 60; i++) {
		achievedFlags[i] = false;
	}

	dirtyFlag2 = 0;
	flagA = true;
	flagB = false;

	for (int i = 0; i < 61; i++) {
		activeFlags[i] = false;
	}

	bonusCountB = 0;
	bonusCountC = 0;
	bonusCountD = 0;

	for (int i = 0; i < 20; i++) {
		levelUnlocked[i] = false;
	}

	flagC = false;

	fadeDelay = saveData[8689];

	moveDelay = saveData[8690];

	moveStep = saveData[8691];
	jumpHeight = saveData[8692];
	jumpTimer = 0;
	gravity = saveData[8694];

	for (int i = 0; i < 20; i++) {
		resetSaveSlot(saveData, 203 + i, 0);
	}

	// Persists the reset state, overwriting whatever progress was saved before.
	saveState();
}
}
