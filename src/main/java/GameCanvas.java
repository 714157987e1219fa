import com.nokia.mid.ui.DirectGraphics;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Canvas, game loop and callback target in one class. All state is static, so every instance
 * shares it. The constructor resets only a few fields; the rest keep the values set in the static
 * block below.
 */
final class GameCanvas extends Canvas implements Constants, Callback, Runnable
{
	private static Sprite mainMenu;
	private static Sprite backSheet;
	public static Sprite[] sprites;
	private static Image backBuffer;
	private static Random random;
	private static Graphics screenGraphics;
	private static Graphics offGraphics;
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
	private static int cursorY;
	private static int focusCountY;
	public static int clampMinX;
	public static int bestScore;
	public static int clampMinY;
	public static int clampMaxY;
	private static int easeCounter;
	private static int lastTargetKind;
	private static boolean dragging;
	public static short[] keyCodes;
	private static boolean initialized;
	public static Actor focusSprite;
	public static int enemyCount;
	public static Actor selectedSprite;
	private static int edgeCounter;
	private static int[] spawnTable;
	private static int activeSlot;
	private static int shakeAmount;
	private static boolean gameOver;
	private static Sprite headerLayer;
	private static Sprite bodyLayer;
	private static Sprite footerLayer;
	private static Sprite bgSprite;
	private static Sprite buttonLayer;
	private static Sprite bannerSprite;
	private static Sprite effectLayer;
	private static int ticksA;
	private static int menuCursor;
	private static int difficulty2;
	public static int coins;
	public static int cameraX;
	public static int cameraY;
	public static int energyValue;
	public static int bonusA;
	public static int bonusB;
	static int frameCounter;
	static int menuSelPrev;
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
	public static boolean inputLocked;
	public static int menuTop;
	private static int closeCounter;
	private static boolean dialogOpen;
	private static int animFrame;
	static boolean[] activeFlags;
	static int cursorIndex;
	static int selectedRow;
	static int buttonFocus;
	private static int bonusTimer;
	private static int[] counters;
	private static int[] ownedIndexes;
	private static int ownedTotal;
	private static int[] checkpointDistances;
	private static int checkpointIndex;
	public static boolean active;
	public static int activeMenuId;
	private static int cooldown;
	public static int initialScreen;
	private static int frameCounter2;
	private static boolean flagA;
	private static boolean flagB;
	private static boolean flagC;
	private static int[] actionCounts;
	private static int scratchIndex;
	public static int chapterStep;
	public static boolean bonusFlagA;
	public static boolean allCleared;
	public static boolean soundOn;
	public static boolean bonusFlagD;
	public static boolean vibrateOn;
	public static boolean bonusFlagF;
	public static int bonusCountA;
	public static boolean bonusFlagG;
	public static int bossPhase;
	public static int bossHealth;
	private static int cooldownLeft;
	private static boolean introFlag;
	private static int introStep;
	private static int introTimer;
	private static int introFrame;
	private static int introPhase;
	private static int introCount;
	private static int introDelay;
	private static int introSpeed;
	private static int introLimit;
	private static int[][] introPoints;
	private static int introOffset;
	private static int introWidth;
	private static int introHeight;
	private static int introColor;
	private static int introAlpha;
	private static int introX;
	private static int introY;
	private static int titleX;
	private static int titleY;
	private static int titleFrame;
	private static int titleTimer;
	private static int titleStep;
	private static int titlePhase;
	private static int titleCount;
	private static int titleDelay;
	private static int titleOffset;
	private static int titleWidth;
	private static int titleHeight;
	private static int[] itemTableA;
	private static int[] optionItems;
	private static int[] itemTableB;
	private static int[] costIds;
	private static int[] helpItems;
	private static int[] exitItems;
	private static int itemCursor;
	private static int itemCount;
	static int menuIndex;
	private static int animState;
	private static boolean[] rowEnabled;
	private static String[] confirmTexts;
	private static String[] soundTexts;
	private static int slotCursor;
	private static int slotCount;
	private static boolean slotConfirm;
	private static int confirmCursor;
	private static int confirmTimer;
	private static String messageText;
	private static Actor messageActor;
	private static int messageTimer;
	private static int messageStep;
	static boolean dirtyFlag;
	public static int killCount;
	public static boolean bossFlag;
	public static Actor currentActor;
	public static int actionTimer;
	public static boolean flagX;
	public static boolean flagY;
	public static boolean flagZ;
	public static Actor backgroundSprite;
	private static int backgroundIndex;
	public static int actionCount;
	static Actor currentPlayer;
	private static int panelOffsetY;
	private static int panelOffsetX;
	private static int panelState;
	public static int cameraLockX;
	public static int bonusCountB;
	public static int bonusCountC;
	public static int bonusCountD;
	private static int loadStepL;
	private static int loadStepM;
	private static long lastTimeMillis;
	public static boolean debugMode;
	public static int bonusCountE;
	private static int frameBudget;
	private static int frameSkip;
	private static int frameCarry;
	public static int[] animFrames;
	public static int animIndex;
	public static int[] animDelays;
	public static int[] animOffsets;
	public static int actorIndex;
	private static int animTimer;
	public static int mapWidth;
	public static int mapHeight;
	private static int levelWidth;
	private static int levelHeight;
	private static byte[] musicDataA;
	private static byte[] musicDataB;
	private static byte[] musicDataC;
	private static int mapStride;
	private static int mapRows;
	private static int musicVolumeLevel;
	private static DirectGraphics directGraphics;
	private static int dialogType;
	private static int dialogLine;
	private static int dialogChoice;
	private static int dialogLineCount;
	private static int[] dialogIcons;
	public static int activeTrack;
	public static int fontStyle;
	public static int lineSpacing;
	private static int focusIndex;
	public static boolean focusActive;
	private static int _fieldActive2;
	public static boolean isPaused;
	public static boolean pressPause;
	static boolean lastPressed;
	public static Actor currentSprite;
	public static int spriteCount;
	public static int spriteIndex;
	public static int spriteLayer;
	public static int spriteDepth;
	public static boolean npcSeen;
	public static boolean autoFocus;
	public static boolean spriteDirty;
	public static int selectedSlot;
	public static int hoverSlot;
	public static boolean hasLastTarget;
	static boolean overlayShown;
	private static Image backBuffer2;
	private static Graphics backGraphics;
	private static Image iconImage;
	private static Graphics iconGraphics;
	private static boolean dirtyRegion;
	private static int dirtyLeft;
	private static int dirtyTop;
	private static int dirtyRight;
	private static int dirtyBottom;
	private static int colorIndex;
	public static int leftBound;
	public static int rankIndex;
	public static Actor player;
	static Image playerImage;
	private static Image image1;
	private static Image image2;
	public static Actor[] actorList;
	public static int actorCount;
	private static Actor[] effectList;
	private static int effectCount;
	private static int[] enemyTimers;
	private static int enemyIndex;
	private static Actor[] bulletSprites;
	private static int bulletIndex;
	private static byte[] levelBytes;
	private static int[] soundTable;
	private static int[] soundVolumes;
	private static int[] soundPans;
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
	static int dataIndex;
	private static boolean dataReady;
	static int dataFlags;
	public static byte[] saveBuffer;
	private static byte[] saveData;
	private static boolean[] flagsA;
	private static boolean loadReady;
	private static boolean saveReady;
	private static byte[][][] scriptData;
	private static short[] levelTilesA;
	private static short[] levelTilesB;
	private static int[][] scriptOffsets;
	private static boolean levelLoaded;
	private static boolean[] achievedFlags;
	static int gameMode;
	private static int[] levelCounts;
	private static Player musicPlayer;
	private static boolean goBack;
	private static int musicTimeMs;
	private static int lastSavedLevel;
	private static int loadTimer;
	private static InputStream[] midiStreams;
	private static int musicVolume;
	private static long streamStart;
	private static short[][] frameTable;
	private static Image[] icons;
	private static int bannerX;
	private static int bannerY;
	private static int bannerSpeed;
	private static int bannerWidth;
	private static boolean imageLoaded;
	private static Actor[] particles;
	private static int spriteW;
	private static int particleCount;
	private static int[] offsetsX;
	private static int[] offsetsY;
	private static byte[] packedA;
	private static byte[] packedB;
	private static boolean packedReady;
	private static int packedCount;
	private static int[] snowX;
	private static int[] snowY;
	private static int[] heightsA;
	private static int[] heightsB;
	private static byte[] packedC;
	private static int packedLen;
	private static int packedPos;
	private static boolean packedFlag;
	private static int fadeMode;
	private static int fadeAlpha;
	private static boolean fadeFlag;
	private static int fadeAmount;
	private static int fadeHold;
	private static int fadeKind;
	public static int textCount;
	static int menuRows;
	static int lastDir;
	static int menuPage;
	private static int cycleCount;
	private static Image menuImage;
	public static int colorAlpha;
	private static int menuTimer;
	public static boolean isBusy;
	private static int shopCount;
	private static int shopIndex;
	private static int shopPrice;
	private static int shopTimer;
	private static int[] randomTable;
	private static String shopName;
	private static InputStream shopStream;
	private static int shopFlag;
	private static short shopCodeA;
	private static int[] shopCodes;
	private static short shopCodeB;
	private static short[] shopArray;
	private static int shopLast;
	private static byte[] shopData;
	private static String[] helpLines;
	private static String helpTitle;
	private static String[] textTable;
	private static String creditsA;
	private static String creditsB;
	private static String[] creditsLines;
	private static Font dialogFont;
	private static Font fontSmall;
	private static int charWidth;
	private static int lineHeight;
	private static int lastChoice;
	private static int colorWhite;
	private static int colorHi;
	private static int colorLo;
	private static int colorSel;
	private static int[] digitOffsets;
	private static int digitIndex;
	private static int overlayX;
	private static int endValue;
	private static int overlayZ;

	/**
	 * Runs once per class load, before the constructor. Fields not set here start at Java defaults
	 * (0, false, null). The local arrays built here go out of scope when the block ends.
	 */
	static
	{
		String[] names = { "下载{游戏名称1}", "下载{游戏名称2}", "下载{游戏名称3}", "下载{游戏名称4}", "下载{游戏名称5}" };
		keyCodes = new short[4];
		initialized = false;
		spawnTable = new int[900];
		// -1 is the "none" value for activeSlot, and likewise for cursorIndex, focusIndex,
		// selectedSlot, hoverSlot and lastSavedLevel below. Tests for >= 0 rely on it.
		activeSlot = -1;
		// frameCounter and menuSelPrev start at 100, not 0.
		frameCounter = 100;
		menuSelPrev = 100;
		levelUnlocked = new boolean[20];
		activeFlags = new boolean[61];
		cursorIndex = -1;
		counters = new int[25];
		ownedIndexes = new int[25];
		// Kept in ascending order (400, 600, 800). An index into this array must stay in 0..2.
		checkpointDistances = new int[] { 400, 600, 800 };
		actionCounts = new int[5];
		introX = 160;
		introY = 180;
		itemTableA = new int[] { 353, 354 };
		optionItems = new int[] { 338, 341, 343, 344, 314 };
		int[] tableA = { 41, 44, 46, 43, 45 };
		itemTableB = new int[] { 41, 47, 44, 46, 43, 45 };
		costIds = new int[] { 338, 310, 341, 343, 344, 314 };
		helpItems = new int[] { 338, 315, 341, 343, 344, 314 };
		exitItems = new int[] { 350, 307, 341, 343 };
		(new int[1])[0] = 295;
		animState = 1;
		rowEnabled = new boolean[3];
		confirmTexts = new String[] { "读取", "删除" };
		soundTexts = new String[] { "是", "否" };
		String[] numerals = { "一", "二", "三" };
		dirtyFlag = false;
		String[] digits = { "0", "1", "3", "7" };
		debugMode = false;
		animFrames = new int[5];
		animDelays = new int[5];
		animOffsets = new int[5];
		int[] signs = { -1, 1 };
		dialogIcons = new int[30];
		focusIndex = -1;
		focusActive = false;
		lastPressed = false;
		selectedSlot = -1;
		hoverSlot = -1;
		// actorList, effectList and enemyTimers all hold 450 entries. Counts kept against these
		// arrays must not go past 450.
		actorList = new Actor[450];
		effectList = new Actor[450];
		enemyTimers = new int[450];
		enemyIndex = 0;
		// Fixed capacity of 10 bullet actors.
		bulletSprites = new Actor[10];
		soundTable = new int[56];
		soundVolumes = new int[] { 0, 0, 0, 0 };
		soundPans = new int[] { 0, 0 };
		int[] pattern2 = { 4, 2, 2, 512 };
		int[] pattern3 = { 4, 2, 2, 256 };
		int[] pattern4 = { 4, 2, 2, 128 };
		int[] pattern5 = { 4, 2, 2, 2 };
		int[] pattern6 = { 4, 2, 2, 4 };
		int[] pattern7 = { 4, 2, 2, 8 };
		int[] pattern8 = { 32, 2, 32, 256 };
		int[] pattern9 = { 2, 2, 2, 512 };
		dataReady = false;
		// saveBuffer (8400 bytes) and saveData (8695 bytes) differ in size. A copy between them
		// must use the smaller length, or it throws ArrayIndexOutOfBoundsException.
		saveBuffer = new byte[8400];
		saveData = new byte[8695];
		flagsA = new boolean[20];
		// loadReady starts true and saveReady starts false.
		loadReady = true;
		saveReady = false;
		achievedFlags = new boolean[60];
		// Entries sum to 12 (6 + 2 + 2 + 0 + 2). The fourth entry is 0, so code that loops over it
		// runs no iterations.
		levelCounts = new int[] { 6, 2, 2, 0, 2 };
		// -1 means no track was playing when the canvas was last hidden. showNotify acts only on
		// values >= 0.
		lastSavedLevel = -1;
		// Nine stream slots, all null until filled.
		midiStreams = new InputStream[9];
		int[] colorsA = { -1141336064, -1711761408, 2012780544, 1442355200, 2012780544, -1711761408 };
		// Rows have different lengths: 16, 20, 18 and 26. Code that steps through a row must wrap
		// by that row's own length. The first row also holds -1 entries, which a reader must not
		// treat as a frame value.
		frameTable = new short[][] {
				{ 84, 85, -1, 87, 88, 89, -1, 91, -1, 91, 90, 89, -1, 87, 86, -1 },
				{ 42, 39, 36, 33, 30, 27, 24, 21, 18, 21, 24, 27, 30, 33, 36, 39, 42, 45, 48, 45 },
				{ 45, 44, 43, 42, 41, 40, 39, 38, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46 },
				{ 40, 44, 48, 52, 56, 60, 56, 52, 52, 44, 40, 36, 32, 28, 24, 20, 16, 12, 8, 12, 16, 20, 24, 28, 32, 36 }
		};
		byte[][] byteTable = { { 44, 107, 68, 107, 26 }, { 34, 93, 52, 93, 26 } };
		particles = new Actor[30];
		packedReady = false;
		packedCount = 20;
		packedFlag = false;
		int[] colorsB = {
				0, 0, 0, 0, 5701889, 5701889, 5701889, 5701889, 5701889, 5701889, 5701889, -5701889, -5701889,
				-5701889, -5701889, -5701889, -5701889, -5701889, -5701889, -5701889, -5701889, 0, 0, 0, 0, 0, 0, 0,
				5701889, 5701889, 5701889, 5701889, 5701889, 5701889, 5701889, 5701889, 5701889, 5701889, 5701889,
				5701889, 5701889, 5701889, 5701889, 5701889, 5701889, 5701889, 5701889, 5701889, 5701889
		};
		int[] colorsC = {
				0, 0, 0, 0, 5701889, 5701889, 5701889, 5701889, 5701889, 5701889, -5701889, -5701889, -5701889,
				-5701889, -5701889, -5701889, -5701889, -5701889, -5701889, -5701889, -5701889, -5701889, -5701889,
				-5701889, -5701889, -5701889, -5701889, -5701889, -5701889, -5701889, -5701889, -5701889, -5701889,
				-5701889, -5701889, -5701889, -5701889, -5701889, -5701889, -5701889, 5701889, 5701889, 5701889,
				5701889, 5701889, 5701889, 5701889, 5701889, 5701889, 5701889
		};
		int[] colorsD = { 0, 0, 0, 5701889, 5701889, 5701889, 5701889, -5701889, -5701889, -5701889 };
		// Zero-length array. Any loop over it does nothing until it is replaced.
		helpLines = new String[0];
		creditsLines = new String[30];
		// 16777215 is 0xFFFFFF, white in 24-bit RGB.
		colorWhite = 16777215;
		// 18 values, so an even count.
		digitOffsets = new int[] { 0, -3, -2, -5, 2, -3, 8, 3, 8, -3, 8, -6, 8, -8, 8, -9, 8, -10 };
	}

	/**
	 * Called when the canvas leaves the screen. It sets the hidden flag in every case. It saves
	 * and stops music only when musicTimeMs is non-negative, a player exists and that player is
	 * running.
	 */
	protected final void hideNotify()
	{
		// 400 is Player.STARTED: remember the playing track so it can be resumed
		if (musicTimeMs >= 0 && musicPlayer != null && musicPlayer.getState() == 400)
		{
			// Keeps musicTimeMs for showNotify. Any value >= 0 here makes showNotify set loadTimer
			// to 3.
			lastSavedLevel = musicTimeMs;
			stopMusic();
			stopMusic();
		}
		// Set even when no music was stopped.
		hidden = true;
	}

	/**
	 * Called when the canvas returns to the screen. The order matters: the redirect for screens 8
	 * and 21 runs before the music check, and that check reads screenState after the redirect.
	 */
	protected final void showNotify()
	{
		hidden = false;
		// Screens 1, 9, 15, 18 and 62 keep their cameraY2 value. Every other screen restarts from
		// 0.
		if (screenState != 1 && screenState != 9 && screenState != 15 && screenState != 18 && screenState != 62)
		{
			cameraY2 = 0;
		}
		// Screens 8 and 21 are not resumed directly. They go to 72 or 14, depending on
		// isBitSet(activeMenuId).
		if (screenState == 8 || screenState == 21)
		{
			if (isBitSet(activeMenuId))
			{
				setState(72);
			}
			else
			{
				setState(14);
			}
		}
		// A track was saved by hideNotify. Screens 14, 9, 72 and 34 get no loadTimer; the rest get
		// a 3-step loadTimer.
		if (lastSavedLevel >= 0 && screenState != 14 && screenState != 9 && screenState != 72 && screenState != 34)
		{
			loadTimer = 3;
		}
		// Runs on every return, whatever the screen, so no input recorded before the canvas was
		// hidden carries over.
		clearInputState();
	}

	/**
	 * Sets up the canvas for the first screen. The random seed comes from the clock, so each run
	 * gets a different sequence.
	 */
	GameCanvas(GameDoMidlet midlet)
	{
		hidden = false;
		random = new Random(System.currentTimeMillis());
		screenState = 0;
		// -1 here means no screen change is queued.
		pendingScreen = -1;
		cameraY2 = 0;
		// fullScreenSet is set right after the call, so it tracks that this call was made.
		setFullScreenMode(true);
		fullScreenSet = true;
		// Screen 11 is the first one shown.
		initialScreen = 11;
	}
}
