/*
 * Runs the whole game on one full-screen canvas. run() repaints about every 66 ms, and paint()
 * drives a numbered screen state machine in handleScreen: it enters, updates and leaves screens as
 * changeState requests arrive. Key events are gathered into bit masks between paints and are
 * visible for one frame through isButtonPressed. Levels load a step per frame from resource packs
 * read by openPack, seekEntry and loadEntry. drawScene then composes a wrapping tile buffer, a
 * depth-sorted actor list, weather, fades and the HUD. Progress lives in saveData, a fixed byte
 * layout kept in a per-slot record store, with per-level actor records in saveBuffer.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

final class GameCanvas extends Canvas implements Constants, TableData, Runnable
{
	/**
	 * Tile sheet of the loaded level, set in load steps 4 to 6. drawTile draws from its images
	 * array when one exists and uses drawFrame otherwise.
	 */
	private static Sprite tileSheet;
	private static Sprite backSheet;
	public static Sprite[] sprites;
	private static Image backBuffer;
	private static Random random;
	/**
	 * Graphics of the paint in progress. paint sets it and sets it back to null at the end.
	 * drawScene points it at backGraphics while drawing the world, so every drawing helper follows
	 * whichever target is current.
	 */
	private static Graphics screenGraphics;
	/**
	 * Holds the real paint Graphics while drawScene has screenGraphics pointed at backGraphics. It
	 * is put back before the HUD and overlays are drawn.
	 */
	private static Graphics offGraphics;
	/**
	 * Set by the switch in paint, and first by the constructor. The next paint then runs
	 * handleScreen(0) on the new screen instead of an update.
	 */
	private static boolean enterPending = false;
	/**
	 * Set by changeState. The next paint runs handleScreen(3) on the old screen and then moves to
	 * requestedScreen.
	 */
	private static boolean changeRequested = false;
	/**
	 * Number of the active screen, changed through changeState, setState or a direct write. Value
	 * 11 ends the loop in run(), which closes the application.
	 */
	public static int screenState;
	private static int previousScreen;
	private static int requestedScreen;
	/**
	 * Updates the current screen has had. It is zeroed on every switch and incremented after each
	 * mode 2 call, so the first update of a screen sees 0.
	 */
	public static int stateTicks;
	private static long frameStartTime;
	private static long frameElapsed;
	/**
	 * Milliseconds left on the current mission's limit. run() subtracts the real frame time during
	 * gameplay, and case 8 of handleScreen ends the mission once the value goes negative.
	 */
	private static int missionTimeLeft;
	/**
	 * Grows by the real milliseconds of each gameplay frame in run() and drops by one per
	 * drawScene. While it is positive, a flash frame of sprite 9 is drawn over the view.
	 */
	private static int flashTimer;
	private static boolean hidden;
	/**
	 * Y position of the first credits line. It starts at 202 and moves up 2 pixels a frame in
	 * drawCredits.
	 */
	private static int scrollOffset;
	private static int[] menuItemIds;
	private static int menuItemCount;
	/**
	 * Top-left world position of the screen. updateCamera sets it, and so do scripted camera moves
	 * in runScripts.
	 */
	public static int scrollX;
	public static int scrollY;
	/**
	 * Position that updateCamera moves scrollX and scrollY toward. Each frame it steps half the
	 * remaining distance, capped by easeCounter.
	 */
	public static int scrollTargetX;
	public static int scrollTargetY;
	/**
	 * Last camera step on each axis. updateCamera counts a zero step as settled, and camera mode
	 * bit 4 waits for both axes to settle.
	 */
	private static int scrollStepX;
	private static int scrollStepY;
	private static int cursorY;
	private static int focusCountY;
	/**
	 * Extra camera limits in world pixels, where a zero value disables each one. initCamera sets
	 * the horizontal pair from leftBound and rightBound when a level starts.
	 */
	public static int clampMinX;
	public static int clampMaxX;
	public static int clampMinY;
	public static int clampMaxY;
	/**
	 * Largest step updateCamera allows per frame. It is reset to 15 while the focus keeps its
	 * stateId, and grows by one, up to 30, on frames where the stateId changes.
	 */
	private static int easeCounter;
	private static int lastTargetKind;
	/**
	 * True while a script started by startScript runs. updateCamera then skips its own targeting,
	 * because runScripts moves scrollX and scrollY itself.
	 */
	private static boolean scriptActive;
	/**
	 * World rectangle of the screen as left, top, right and bottom. It is rewritten at the end of
	 * every updateCamera call.
	 */
	public static short[] visibleRect;
	private static boolean initialized;
	public static Actor focusSprite;
	/**
	 * Bit flags for updateCamera. Bit 2 snaps to the player and clears the extra clamps. Bit 4
	 * centres on focusSprite.viewRect and, once settled, tours the selected sprite's targets.
	 */
	public static int cameraMode;
	public static Actor selectedSprite;
	/**
	 * Settled frames counted under camera mode bit 4. Every focus change in that mode waits for
	 * more than 5 of them.
	 */
	private static int edgeCounter;
	/**
	 * Undo records for collision tile writes, three ints each: old value, index and tag. 900 ints
	 * therefore hold 300 writes. tileUndoTop indexes the newest tag.
	 */
	private static int[] tileUndoStack;
	private static int tileUndoTop;
	/**
	 * Frames of screen shake left. shake only starts a new shake while this is zero.
	 */
	private static int shakeAmount;
	private static boolean shakeVertical;
	private static Sprite headerLayer;
	private static Sprite bodyLayer;
	private static Sprite footerLayer;
	private static Sprite bgSprite;
	private static Sprite buttonLayer;
	private static Sprite bannerSprite;
	/** Sprite holding the digit font. */
	private static Sprite effectLayer;
	/**
	 * 0 while the opening animation of the story intro (screen 18) plays, then 1 while the loop
	 * frame is shown under the prompt.
	 */
	private static int openingPhase;
	private static int helpPage;
	private static int difficulty2;
	public static int coins;
	public static int playerHealth;
	public static int playerMaxHealth;
	public static int energyValue;
	public static int skillOneUses;
	public static int bonusB;
	static int frameCounter;
	static int menuSelPrev;
	private static int levelIndex;
	public static int difficulty;
	public static int skillTwoUses;
	public static int lastLevel;
	public static int damageLevel;
	private static int counterCh;
	private static int counterCi;
	private static int counterCj;
	public static boolean[] levelUnlocked;
	public static int powerGauge;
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
	static boolean[] collectedFlags;
	static int healingItem;
	static int selectedRow;
	static int buttonFocus;
	private static int shopCursor;
	/**
	 * How many of each of the 25 shop items are owned. They are saved as shorts from offset 13.
	 */
	private static int[] counters;
	/**
	 * Compact list of item ids with a positive count, built by collectOwned. Only the first
	 * ownedTotal entries are valid.
	 */
	private static int[] ownedIndexes;
	private static int ownedTotal;
	/**
	 * Prices of the three unlockable game modes, indexed by the mode shop cursor.
	 */
	private static int[] modePrices;
	//红屏使用指针
	private static int borderFlashAlpha;
	/**
	 * Turns on the pulsing red border drawn at the end of drawScene.
	 */
	public static boolean active;
	/**
	 * Index of the loaded level into the Constants level tables. Screen 15 treats -1 as the state
	 * before the first level and goes straight on.
	 */
	public static int currentLevel;
	/**
	 * Weather drawn by drawScene: 1 gradient icons, 2 rain, 3 snow, 4 drifting banner, 5
	 * particles.
	 */
	private static int weatherType;
	public static int introLevel;
	private static int frameCounter2;
	private static boolean flagA;
	private static boolean flagB;
	private static boolean flagC;
	/**
	 * Five counters zeroed by clearActionCounts. Entry 2 gathers gameplay milliseconds in run(),
	 * and entry 3 counts countAction calls.
	 */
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
	/**
	 * Game mode 0 to 3 of the current slot, saved in byte 0. canStartMode allows modes 1 to 3 only
	 * after they are bought in the mode shop.
	 */
	static int selectedMode;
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
	/**
	 * Menu lists hold text ids. handleListInput and the pause menu act on the id under the cursor,
	 * so the order of an array can change without changing what an entry does.
	 */
	private static int[] confirmItems;
	private static int[] optionItems;
	private static int[] mainMenuFrames;
	private static int[] mainMenuItems;
	private static int[] helpItems;
	private static int[] pauseMenuItems;
	private static int itemCursor;
	private static int itemCount;
	static int menuIndex;
	private static int animState;
	/**
	 * Which of the three save slots hold a game. refreshSlots fills it, and the delete path in
	 * drawSlotMenu clears an entry.
	 */
	private static boolean[] slotUsed;
	private static String[] loadDeleteTexts;
	private static String[] yesNoTexts;
	private static int slotCursor;
	private static int slotCount;
	private static boolean slotConfirm;
	private static int confirmCursor;
	private static int confirmTimer;
	private static String messageText;
	private static Actor messageActor;
	private static int messageTimer;
	private static int messageStep;
	/**
	 * While set, updateEntities runs its four passes over linked type 19 actors, then clears it.
	 */
	static boolean dirtyFlag;
	public static int killCount;
	public static boolean bossFlag;
	/**
	 * Actor whose mission is tracked, set by setCurrentActor. Case 8 checks its goals every frame.
	 */
	public static Actor missionGiver;
	public static int missionProgress;
	public static boolean primaryGoalMet;
	public static boolean secondaryGoalMet;
	public static boolean bonusGoalMet;
	public static Actor backgroundSprite;
	/**
	 * Counts down by one per HUD frame. While it is above zero, the health fill frame is not
	 * drawn.
	 */
	private static int backgroundIndex;
	public static int actionCount;
	/**
	 * Actor shown in the HUD action icon. Its actorType picks the icon frame.
	 */
	static Actor actionIconActor;
	//面板偏移
	private static int panelOffsetY;
	private static int panelOffsetX;
	//指针值, 分别为0，1，－1
	private static int panelState;
	public static int money;
	public static int bonusCountB;
	public static int bonusCountC;
	public static int bonusCountD;
	private static int loadStepL;
	/**
	 * While zero, handleListInput steps over any menu entry with text id 339.
	 */
	private static int loadStepM;
	/**
	 * Clock reading at the last save or slot load, so saveState can add the whole seconds played
	 * since then.
	 */
	private static long lastTimeMillis;
	public static boolean debugMode;
	public static int bonusCountE;
	private static int frameBudget;
	private static int frameSkip;
	private static int frameCarry;
	//面板数据
	public static int[] floatTextValues;
	/**
	 * Number of queued floating texts in floatTextValues, floatTextAges and floatTextKinds. Each
	 * of those arrays holds 5 entries.
	 */
	public static int floatTextCount;
	public static int[] floatTextAges;
	public static int[] floatTextKinds;
	public static int actorIndex;
	/**
	 * Which charge effect, 1 to 3, plays next to the charge bar; 0 when none.
	 */
	private static int chargeEffectStage;
	/**
	 * Map size in 16-pixel tiles, read from the level pack by loadMapData.
	 */
	public static int mapWidth;
	public static int mapHeight;
	/**
	 * Map size in pixels, mapWidth and mapHeight times 16. updateCamera clamps the view against
	 * it.
	 */
	private static int levelWidth;
	private static int levelHeight;
	/**
	 * Graphic id of each map tile, where 0xFF means nothing is drawn. tileFlipBits packs two flip
	 * bits per tile, four tiles to a byte.
	 */
	private static byte[] tileIds;
	private static byte[] tileFlipBits;
	/**
	 * Collision value of each map tile, read by getTile and buildMinimap and changed by
	 * writeTileByte with undo records.
	 */
	private static byte[] collisionMap;
	/**
	 * Map size used to address the background ring buffer and its parallax scroll. runLoadStep
	 * sets these equal to mapWidth and mapHeight.
	 */
	private static int mapStride;
	private static int mapRows;
	private static int musicVolumeLevel;
	/**
	 * DirectGraphics wrapper of the current target. fillClippedRect needs it for alpha fills, and
	 * it is fetched again whenever screenGraphics changes.
	 */
	private static DirectGraphics directGraphics;
	private static int dialogType;
	private static String dialogLine;
	private static int dialogChoice;
	private static int dialogLineCount;
	private static int[] dialogIcons;
	public static int activeTrack;
	public static int fontStyle;
	public static int lineSpacing;
	/**
	 * Script that a dialog command queued to start when the running script ends; -1 for none.
	 */
	private static int queuedScript;
	public static boolean focusActive;
	private static int _fieldActive2;
	public static boolean isPaused;
	public static boolean pressPause;
	static boolean lastPressed;
	public static Actor talkPartner;
	public static int aimX;
	public static int aimY;
	public static int lungeVelocityX;
	public static int lungeVelocityY;
	public static boolean npcSeen;
	public static boolean hudHidden;
	public static boolean spriteDirty;
	/**
	 * Level and entrance for the next arrival. Screen 9 places the player at that entrance and
	 * then sets both back to -1.
	 */
	public static int destLevel;
	public static int destEntrance;
	public static boolean hasLastTarget;
	static boolean overlayShown;
	/**
	 * Off-screen 336x256 image, one tile column and row larger than the screen (21x16 tiles). It
	 * serves as the wrapping tile buffer and as the target of the world drawing.
	 */
	private static Image backImage;
	private static Graphics backGraphics;
	private static Image minimapImage;
	private static Graphics minimapGraphics;
	//地图更新区域标记,true全部更新
	private static boolean dirtyRegion;
	//脏矩形标记
	private static int drawnLeft;
	private static int drawnTop;
	private static int drawnRight;
	private static int drawnBottom;
	/**
	 * Which of the five animated tile ids stands in for the base one this frame.
	 */
	private static int animatedTileIndex;
	/**
	 * Horizontal world limits for the camera, taken at level start from the nearest edge markers
	 * on each side of the player.
	 */
	public static int leftBound;
	public static int rightBound;
	//玩家主角
	public static Actor player;
	/**
	 * Player frame images used for the water reflection in drawScene, rebuilt when each level
	 * starts.
	 */
	static Image playerImage;
	private static Image reflectionImage;
	private static Image buffReflectionImage;
	/**
	 * All live actors by slot. actorCount is one past the highest slot used. A removed actor
	 * leaves a null hole, and its index goes to freeActorSlots for reuse.
	 */
	public static Actor[] actorList;
	public static int actorCount;
	/**
	 * Draw list rebuilt on every drawScene in depth order by insertSorted. Only the first
	 * effectCount entries are valid.
	 */
	private static Actor[] effectList;
	private static int effectCount;
	private static int[] freeActorSlots;
	private static int freeActorSlotCount;
	/**
	 * Actors spawned by kind 3 script lines, at most 10. The list is emptied when the script
	 * finishes.
	 */
	private static Actor[] scriptSpawns;
	private static int scriptSpawnCount;
	/**
	 * Level pack entry 0: a run of records, each a count byte followed by that many little-endian
	 * shorts. Field 0 of a record is the actor type.
	 */
	private static byte[] entityRecords;
	/**
	 * One flag per sprite sheet, set in load step 9 for the sheets this level's entities use.
	 */
	private static int[] sheetsNeeded;
	private static int[] soundVolumes;
	private static int[] soundPans;
	/**
	 * Key bits pressed since the previous paint. They stay visible for exactly one frame.
	 */
	private static int buttonsPressed;
	/**
	 * Key bits gathered by keyPressed between paints; paint moves them into buttonsPressed.
	 */
	private static int pendingPresses;
	/**
	 * Key bits currently held down. keyReleased clears them.
	 */
	private static int keysHeld;
	/**
	 * Held key bits as last seen by paint. keyPressed ignores new presses while it is non-zero, so
	 * only one key is taken at a time.
	 */
	private static int keysState;
	/**
	 * Frames the current held-key state has lasted. lastHoldFrames keeps the length of the
	 * previous state.
	 */
	static int keyHoldFrames;
	static int lastHoldFrames;
	private static int buttonsReleased;
	private static int pendingReleases;
	/**
	 * Last non-zero press mask. isButtonJustPressed needs the current mask to equal it.
	 */
	private static int lastButtonsPressed;
	/**
	 * Paints since the last frame that had a press.
	 */
	private static int framesSincePress;
	/**
	 * Frames the HUD has been drawn, read by the panel slide.
	 */
	static int hudIdleFrames;
	private static boolean dataReady;
	static int framesSinceRelease;
	/**
	 * Per-level actor records: 700 bytes for each story level 0 to 10, and level 13 at 7700. The
	 * whole buffer is stored inside saveData from offset 223.
	 */
	public static byte[] saveBuffer;
	/**
	 * Image of the whole save slot, DATA_SIZE bytes, kept as record 1 of the slot's record store.
	 */
	private static byte[] saveData;
	/**
	 * Story texts already shown, one per level, saved at offset 115 plus the level.
	 */
	private static boolean[] storySeen;
	/**
	 * When true, saveState also writes saveData into the slot's record store.
	 */
	private static boolean storeOnSave;
	private static boolean saveReady;
	/**
	 * For each script, the entries (lines) of the level's script pack entry. Each is a copy of its
	 * bytes plus two trailing bytes that hold the body offset.
	 */
	private static byte[][][] scriptData;
	private static short[] levelTilesA;
	/**
	 * State of each script: -1 idle, -2 finished, otherwise the tick counter of a running script.
	 */
	private static short[] scriptTicks;
	/**
	 * Current read position in each script entry. An entry is finished once this reaches its two
	 * trailing bytes.
	 */
	private static int[][] scriptOffsets;
	private static boolean levelLoaded;
	/**
	 * Completed scripts, three per level, at index script plus level times 3. Saved from offset
	 * 138.
	 */
	private static boolean[] achievedFlags;
	static int gameMode;
	/**
	 * Argument byte counts of extended script opcodes 100 to 104, indexed by opcode minus 100.
	 */
	private static int[] scriptParamSizes;
	private static Player musicPlayer;
	private static boolean musicEnabled;
	/**
	 * Track index playing, -1 when stopped.
	 */
	private static int currentTrack;
	/**
	 * Track to resume after the canvas returns or a menu closes; -1 when none.
	 */
	private static int pausedTrack;
	/**
	 * Frames until the paused track restarts; run() counts it down.
	 */
	private static int musicResumeDelay;
	private static InputStream[] midiStreams;
	/**
	 * Music volume 0 to 10, which playTrack turns into a percent.
	 */
	private static int musicVolume;
	/**
	 * Phase of the reflection wave, advanced by one per drawWaveImage call.
	 */
	private static long wavePhase;
	/**
	 * For each gradient icon, a cycle of vertical offsets indexed by stateTicks. Negative entries
	 * hide the icon.
	 */
	private static short[][] frameTable;
	/**
	 * Six gradient images built at start-up. The first four are drawn as the weather 1 icons.
	 */
	private static Image[] gradientImages;
	private static int bannerX;
	private static int bannerY;
	/**
	 * Banner step of 1 or -1 pixels, toward the side opposite the one it entered from.
	 */
	private static int bannerSpeed;
	private static int bannerWidth;
	private static boolean particlesActive;
	private static Actor[] particles;
	/**
	 * Frames until another off-screen particle may respawn.
	 */
	private static int particleSpawnDelay;
	/**
	 * Particles counted as active. Respawning stops while it is 20 or more.
	 */
	private static int particleCount;
	/**
	 * Rain drop positions and speeds for 60 drops, of which the first dropCount are drawn.
	 */
	private static int[] dropX;
	private static int[] dropY;
	private static byte[] dropSpeedY;
	private static byte[] dropSpeedX;
	private static boolean rainReady;
	/**
	 * Rain drops drawn in this spell, re-rolled between 5 and 59 when weatherTimer runs out.
	 */
	private static int dropCount;
	/**
	 * Snow flake world positions. heightsB is each flake's sideways drift and flakeType its size.
	 * The rain code reuses heightsB and splashY for splash positions.
	 */
	private static int[] snowX;
	private static int[] snowY;
	private static int[] splashY;
	private static int[] heightsB;
	private static byte[] flakeType;
	/**
	 * Sideways drift added to every snow flake. It eases back to 0 before a new value is picked.
	 */
	private static int windSpeed;
	private static int weatherTimer;
	private static boolean snowReady;
	/**
	 * Fade mode of the close-up. drawScene forces 2 while screen 13 waits in phase 0.
	 */
	private static int fadeMode;
	/**
	 * Fade alpha 0 to 255 for fade kinds 1, 2 and 4. For kind 3 it is the number of blend frames
	 * left.
	 */
	private static int fadeAlpha;
	private static boolean fadeFlag;
	//淡
	private static int fadeAmount;
	private static int fadeHold;
	/**
	 * Screen fade run by drawScene: 1 white, 2 black, 3 smear blend of the view rectangle, 4 half
	 * dark; 0 when none.
	 */
	private static int fadeKind;
	/**
	 * Door wipe drawn after a level change. Mode 3 draws bars only, mode 4 also fills the
	 * uncovered area; 0 when done.
	 */
	public static int doorWipeMode;
	static int doorWipeColor;
	static int doorWipeDirection;
	static int doorWipeStep;
	/**
	 * Step of the close-up on screen 13: 0 fade, 1 zoom, 2 wait, 3 done.
	 */
	private static int closeUpPhase;
	private static Image closeUpImage;
	/**
	 * Size of the close-up rectangle in percent of the screen. At 50, a 160x120 area is scaled up
	 * to fill the screen.
	 */
	public static int closeUpPercent;
	private static int closeUpOffsetY;
	public static boolean closeUpShown;
	private static int viewRectX;
	private static int viewRectY;
	private static int viewRectWidth;
	private static int viewRectHeight;
	/**
	 * 256 sine values for one full turn, read from pack "/25" at start-up.
	 */
	private static int[] sineTable;
	/**
	 * Name of the open resource pack. Pack files after the first are named with a "." and their
	 * number.
	 */
	private static String packName;
	private static InputStream packStream;
	/**
	 * Bytes read from packStream since it was opened. seekEntry compares it with entry offsets.
	 */
	private static int packPosition;
	private static short packEntryCount;
	/**
	 * Offsets of the current pack file's entries, one more than its entry count.
	 */
	private static int[] entryOffsets;
	private static short packFileCount;
	/**
	 * First entry index held by each pack file.
	 */
	private static short[] fileFirstEntries;
	private static int packFile;
	private static byte[] skipBuffer;
	private static String[] helpLines;
	/**
	 * Link opened after the run loop ends, or null to just quit.
	 */
	private static String exitUrl;
	/**
	 * All game strings, read from pack "/23". Screens index it by text id.
	 */
	private static String[] textTable;
	/**
	 * Version text on the credits. drawScene also reuses it as scratch for floating texts.
	 */
	private static String versionLine;
	private static String creditsB;
	private static String[] dialogLines;
	/** Font for outlined text. */
	private static Font dialogFont;
	/** Font for wrapped text. */
	private static Font fontSmall;
	/**
	 * Width of one full-width character of fontSmall. drawDialogText counts each ASCII character
	 * as half of it.
	 */
	private static int charWidth;
	private static int lineHeight;
	/**
	 * Character index where the next page of the current dialog line starts.
	 */
	private static int dialogPageStart;
	private static int colorWhite;
	/** Scroll counter for wrapped text that does not fit. */
	private static int textScrollCounter;
	/** Width of the last measured text. */
	private static int measuredWidth;
	/** Height of the last measured text. */
	private static int measuredHeight;
	/** x/y offset pairs for the digit animation. */
	private static int[] digitOffsets;
	/** Current step of the digit animation, -1 when finished. */
	private static int digitIndex;
	/**
	 * Number and position of the animated digits, set by startDigitAnimation. digitIndex steps
	 * through digitOffsets.
	 */
	private static int digitValue;
	private static int digitX;
	private static int digitY;

	static
	{
		String[] names = { "下载{游戏名称1}", "下载{游戏名称2}", "下载{游戏名称3}", "下载{游戏名称4}", "下载{游戏名称5}" };
		// Fixed-size tables are created once here. Many loops elsewhere use literal bounds such as
		// 20, 25, 60, 61 and 450, so those loops and these sizes must change together.
		visibleRect = new short[4];
		initialized = false;
		tileUndoStack = new int[900];
		// -1 is the "none" value for tileUndoTop, and likewise for healingItem, queuedScript,
		// destLevel, destEntrance and pausedTrack below. Tests for >= 0 rely on it.
		tileUndoTop = -1;
		frameCounter = 100;
		menuSelPrev = 100;
		levelUnlocked = new boolean[20];
		// 61 entries. drawItemMenu shows entries 0 to 17, 18 to 35 and 36 to 60 in three different
		// ways, and the item shop marks entry 36 plus the item id.
		collectedFlags = new boolean[61];
		healingItem = -1;
		counters = new int[25];
		ownedIndexes = new int[25];
		// Prices of the three game modes, checked and charged by drawModeShop.
		modePrices = new int[] { 400, 600, 800 };
		actionCounts = new int[5];
		introX = 160;
		introY = 180;
		// Text ids of the two-entry confirm list used by screen 48.
		confirmItems = new int[] { 353, 354 };
		optionItems = new int[] { 338, 341, 343, 344, 314 };
		mainMenuFrames = new int[] { 41, 47, 44, 46, 43, 45 };
		mainMenuItems = new int[] { 338, 310, 341, 343, 344, 314 };
		helpItems = new int[] { 338, 315, 341, 343, 344, 314 };
		pauseMenuItems = new int[] { 350, 307, 341, 343 };
		animState = 1;
		slotUsed = new boolean[3];
		loadDeleteTexts = new String[] { "读取", "删除" };
		yesNoTexts = new String[] { "是", "否" };
		String[] numerals = { "一", "二", "三" };
		dirtyFlag = false;
		String[] digits = { "0", "1", "3", "7" };
		debugMode = false;
		floatTextValues = new int[5];
		floatTextAges = new int[5];
		floatTextKinds = new int[5];
		int[] signs = { -1, 1 };
		dialogIcons = new int[30];
		queuedScript = -1;
		focusActive = false;
		lastPressed = false;
		destLevel = -1;
		destEntrance = -1;
		// actorList, effectList and freeActorSlots all hold 450 entries. Counts kept against these
		// arrays must not go past 450.
		actorList = new Actor[450];
		effectList = new Actor[450];
		freeActorSlots = new int[450];
		freeActorSlotCount = 0;
		// Fixed capacity of 10 actors spawned by scripts.
		scriptSpawns = new Actor[10];
		sheetsNeeded = new int[56];
		soundVolumes = new int[] { 0, 0, 0, 0 };
		soundPans = new int[] { 0, 0 };
		dataReady = false;
		// 8400 bytes: 11 story levels at 700 bytes each fill 0 to 7699, and level 13 uses 7700 to
		// 8399 (see saveRecordOffset).
		saveBuffer = new byte[8400];
		// Holds every field written by saveState, up to the trailing bytes at 8694.
		saveData = new byte[GameCanvas.DATA_SIZE];
		storySeen = new boolean[20];
		// storeOnSave starts true and saveReady starts false.
		storeOnSave = true;
		saveReady = false;
		achievedFlags = new boolean[60];
		// For example, opcode 100 takes 6 bytes (an id and an x and y short) and opcode 104 takes
		// 2 (the shake amount).
		scriptParamSizes = new int[] { 6, 2, 2, 0, 2 };
		pausedTrack = -1;
		midiStreams = new InputStream[9];
		// The four rows match gradientImages 0 to 3 in weather 1, and each row has its own cycle
		// length, so the icons drift out of step with each other.
		frameTable = new short[][] {
				{ 84, 85, -1, 87, 88, 89, -1, 91, -1, 91, 90, 89, -1, 87, 86, -1 },
				{ 42, 39, 36, 33, 30, 27, 24, 21, 18, 21, 24, 27, 30, 33, 36, 39, 42, 45, 48, 45 },
				{ 45, 44, 43, 42, 41, 40, 39, 38, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46 },
				{ 40, 44, 48, 52, 56, 60, 56, 52, 52, 44, 40, 36, 32, 28, 24, 20, 16, 12, 8, 12, 16, 20, 24, 28, 32, 36 }
		};
		// spawnParticles and updateParticles walk only the first 20 slots.
		particles = new Actor[30];
		rainReady = false;
		dropCount = 20;
		snowReady = false;
		helpLines = new String[0];
		dialogLines = new String[30];
		colorWhite = 16777215;
		// Nine x/y pairs, one per frame of the digit animation. The first three frames use the
		// large digit font.
		digitOffsets = new int[] { 0, -3, -2, -5, 2, -3, 8, 3, 8, -3, 8, -6, 8, -8, 8, -9, 8, -10 };
	}

	/**
	 * Called when the canvas leaves the screen. It sets the hidden flag in every case. It saves
	 * and stops music only when currentTrack is non-negative, a player exists and that player is
	 * running.
	 */
	protected final void hideNotify()
	{
		// Remember the playing track so it can be resumed
		if (currentTrack >= 0 && musicPlayer != null && musicPlayer.getState() == Player.STARTED)
		{
			// Keeps currentTrack for showNotify. Any value >= 0 here makes showNotify set
			// musicResumeDelay to 3.
			pausedTrack = currentTrack;
			stopMusic();
			stopMusic();
		}
		hidden = true;
	}

	/**
	 * Undoes what hideNotify did, once the canvas is shown again.
	 */
	protected final void showNotify()
	{
		hidden = false;
		// Screens 1, 9, 15, 18 and 62 keep their stateTicks value. Every other screen restarts from
		// 0.
		if (screenState != 1 && screenState != 9 && screenState != 15 && screenState != 18 && screenState != 62)
		{
			stateTicks = 0;
		}
		// Screens 8 and 21 are not resumed directly. They go to 72 or 14, depending on
		// isIntroSceneLevel(currentLevel).
		if (screenState == 8 || screenState == 21)
		{
			if (isIntroSceneLevel(currentLevel))
			{
				setState(72);
			}
			else
			{
				setState(14);
			}
		}
		// A track was saved by hideNotify. Screens 14, 9, 72 and 34 get no musicResumeDelay; the
		// rest get a 3-step musicResumeDelay.
		if (pausedTrack >= 0 && screenState != 14 && screenState != 9 && screenState != 72 && screenState != 34)
		{
			musicResumeDelay = 3;
		}
		// Drops every key bit collected before the canvas was hidden, so a key held at that moment
		// does not stay set.
		clearInputState();
	}

	/**
	 * Prepares the first paint: screen 0 with no previous screen, a random source seeded by the
	 * clock, and full-screen mode.
	 */
	GameCanvas(GameDoMidlet midlet)
	{
		hidden = false;
		random = new Random(System.currentTimeMillis());
		screenState = 0;
		// -1 here means there is no previous screen.
		previousScreen = -1;
		stateTicks = 0;
		// enterPending makes the first paint enter screen 0.
		setFullScreenMode(true);
		enterPending = true;
		// Level 11, the first intro scene, is the first level shown.
		introLevel = 11;
	}

    public static int scoreCount;
    public static int hitCount;
    public static int missCount;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    private static int easeTarget;
    public static int score;
    static int health;
    static int maxHealth;
    public static int stageIndex;
    public static int energySum;
    static int pageStep;
    public static int playTicks;
    public static boolean bonusFlagB;
    public static boolean bonusFlagC;
    public static boolean bonusFlagE;
    /**
     * Phase of the results screen 16: 0 plays the opening animation, 1 lists the bonuses.
     */
    private static int resultPhase;
    private static boolean showBanner;
    private static int fadeTimer;
    private static int fadeTarget;
    /**
     * Frames the loading wipe has been held. It is 0 while a wipe draws, and a value above 10
     * starts the next wipe.
     */
    private static int wipeHold;
    /**
     * Offset counted up by 25 per frame between loading ticks 97 and 105.
     */
    private static int listScroll;
    /**
     * Text id shown on confirm screen 48. handleListInput also reads it to decide what confirming
     * and backing out do.
     */
    private static int confirmTextId;
    /**
     * Selected entry of the current list screen. Several screens use it with different ranges.
     */
    private static int listCursor;
    private static int slotIndex;
    private static int dirtyFlag2;
    /**
     * First visible row of the current list. changeState resets it to 0.
     */
    private static int listTop;
    private static Actor activeObject;
    /**
     * Frames left for the effect drawn above the player. resetFadeTimers sets it to 30, and
     * dialogY picks the effect's action.
     */
    private static int dialogX;
    public static int bonusPoints;
    public static int bonusCountF;
    public static int bonusCountG;
    private static int lastTrack;

    // mode 0 enters the current screen, mode 2 updates and draws it, mode 3 leaves it
    private static void handleScreen(int mode) {
        // paint calls this exactly once per frame with one mode, so entering (0), updating (2) and
        // leaving (3) never happen in the same frame. The first update of a new screen comes two
        // paints after its changeState call.
        switch (screenState) {
            case 0:
                // The test reduces to mode == 2. The first update creates the 56-entry sprite
                // table and both fonts, reads all strings, then asks for screen 1.
                if (mode != 0 && mode == 2) {
                    sprites = new Sprite[56];
                    fontSmall = Font.getFont(0, 0, 8);
                    screenGraphics.setFont(fontSmall);
                    fontSmall = dialogFont = Font.getFont(0, 0, 8);
                    loadTextTable();
                    changeState(1);
                }
                break;
            case 1:
                if (mode != 0 && mode == 2) {
                    // Loads the start-up splash sheet only once. It stays loaded until tick 37
                    // frees it.
                    if (headerLayer == null) {
                        openPack("/1");
                        bodyLayer = loadSprite(4);
                        bodyLayer.configure(0, 0, -1, -1);
                        bodyLayer.release();
                        headerLayer = bodyLayer;
                        closePack();
                    }
                    clearScreen();
                    bodyLayer.drawActionFrame(screenGraphics, 0, 0, 0, 0, 0, 0, 0);
                    // Start-up loading is spread across frames so each step gets a drawn frame in
                    // between. The sine table loads on tick 1, the menu sheets on tick 8, the music
                    // and gradientImages on tick 15, and the stage loader is reset on tick 17. From
                    // tick 37 on, the flow moves to screen 23. The later steps rely on the earlier
                    // ones having run, so the tick order must stay ascending.
                    if (stateTicks == 1) {
                        openPack("/25");
                        seekEntry(0);
                        // The sine table is filled once with the 256 values of entry 0 of "/25".
                        sineTable = new int[256];
                        for (int i = 0; i < 256; i++) {
                            sineTable[i] = readStreamInt();
                        }
                        closePack();
                    } else if (stateTicks == 8) {
                        loadSprites();
                        // Measured on a full-width character. drawTextLines uses this width to
                        // count characters per line, and drawDialogText counts ASCII as half of
                        // it.
                        charWidth = fontSmall.charWidth('\u65e5');
                        lineHeight = fontSmall.getHeight();
                    } else if (stateTicks == 15) {
                        // Each pixel buffer is sized width times height of its image: 44*34 =
                        // 1496, 107*93 = 9951, 68*52 = 3536, 26*26 = 676 and 16*72 = 1152.
                        // Changing an image size means changing its buffer too.
                        loadMidiStreams();
                        gradientImages = new Image[6];
                        int[] icon0Pixels = new int[1496];
                        // With a non-zero third argument, fillGradient steps a column of `width`
                        // pixels along a line of slope dy/dx. The image height leaves room for
                        // both: 24 row steps plus a 10-pixel column fit in 34.
                        fillGradient(0, 0, 44, 24, 180, 0, 10, icon0Pixels, 44);
                        gradientImages[0] = Image.createRGBImage(icon0Pixels, 44, 34, true);
                        int[] icon1Pixels = new int[9951];
                        fillGradient(0, 0, 107, 53, 85, 0, 40, icon1Pixels, 107);
                        gradientImages[1] = Image.createRGBImage(icon1Pixels, 107, 93, true);
                        int[] icon2Pixels = new int[3536];
                        fillGradient(0, 0, 68, 32, 120, 0, 20, icon2Pixels, 68);
                        gradientImages[2] = Image.createRGBImage(icon2Pixels, 68, 52, true);
                        // Image 3 reuses image 1, so weather 1 draws the same picture with two
                        // different offset cycles.
                        gradientImages[3] = gradientImages[1];
                        int[] icon4Pixels = new int[676];
                        fillGradient(0, 0, 26, 26, 0, 250, 1, icon4Pixels, 26);
                        gradientImages[4] = Image.createRGBImage(icon4Pixels, 26, 26, true);
                        int[] icon5Pixels = new int[1152];
                        fillGradient(0, 0, 0, 71, 0, 250, 16, icon5Pixels, 16);
                        gradientImages[5] = Image.createRGBImage(icon5Pixels, 16, 72, true);
                    } else if (stateTicks == 17) {
                        StepLoader.reset();
                    } else if (stateTicks >= 37) {
                        headerLayer = null;
                        changeState(23);
                    }
                }
                break;
            case 2:
                // Arriving from gameplay (screen 8) frees the level before the menu loads its own
                // sheet. Track 0 then plays, looping forever.
                if (mode == 0) {
                    if (previousScreen == 8) {
                        unloadLevel();
                    }
                    loadFirstSheet();
                    playTrack(0, 0, -1);
                } else if (mode == 2) {
                    // Axes 1 means the list moves with the 4/6 key pairs. The big picture drawn
                    // under the list follows listCursor through mainMenuFrames.
                    handleListInput(mainMenuItems, 1);
                    drawMenuBackground(false);
                    buttonLayer.drawAnimation(screenGraphics, 0, 0, 0, 0, 0, 0, true);
                    buttonLayer.drawAnimation(screenGraphics, 1, 0, 0, 0, 0, 0, true);
                    bgSprite.drawFrame(screenGraphics, mainMenuFrames[listCursor], 245, 210, 0, 0, 0);
                    drawLayers(48, -1);
                }
                break;
            case 3:
                if (mode != 0 && mode == 2) {
                    drawSoundSettings();
                }
                break;
            case 5:
                if (mode == 0) {
                    // The ids 383 to 402 are set up here but not read by the mode 2 drawing below,
                    // which shows text 583 onward.
                    menuItemCount = 20;
                    menuItemIds = new int[20];
                    for (int i = 0; i <= 19; i++) {
                        menuItemIds[i] = i + 383;
                    }
                } else if (mode == 2) {
                    drawMenuBackground(true);
                    setFontAndColor(screenGraphics, dialogFont, 16777215);
                    // Nine help pages, texts 583 to 591. The "n/9" counter below is one-based.
                    drawTextLines(screenGraphics, textTable[583 + helpPage], 160, 120, 3, 150, 50);
                    drawText(new StringBuffer().append(helpPage + 1).append("/").append(9).toString(), 210, 200, 0, 2, -1);
                    drawLayers(-1, 50);
                    // 8256 is key 6 or code -4 and moves to the next page; 4112 is key 4 or code
                    // -3 and moves back. Both wrap around.
                    if (isButtonPressed(8256)) {
                        helpPage++;
                        if (helpPage >= 9) {
                            helpPage = 0;
                        }
                    } else if (isButtonPressed(4112)) {
                        helpPage--;
                        if (helpPage < 0) {
                            helpPage = 8;
                        }
                    }
                    if (isButtonPressed(131072)) {
                        // Coming from the pause menu (14), listCursor is reset so that menu
                        // reopens on its first entry.
                        if (previousScreen == 14) {
                            listCursor = 0;
                        }
                        changeState(previousScreen);
                    }
                }
                break;
            case 6:
                if (mode == 0) {
                    // The version line is text 385 followed by the MIDlet-Version attribute, or
                    // "x.x.x" when the descriptor has none.
                    versionLine = textTable[385];
                    String midletVersion = ((MIDlet) GameDoMidlet.instance).getAppProperty("MIDlet-Version");
                    if (midletVersion == null) {
                        versionLine = new StringBuffer().append(versionLine).append("x.x.x").toString();
                    } else {
                        versionLine = new StringBuffer().append(versionLine).append(midletVersion).toString();
                    }
                    // Credits start at y 202, the bottom of the credits clip band, and list the 20
                    // text ids 383 to 402.
                    scrollOffset = 202;
                    menuItemCount = 20;
                    menuItemIds = new int[20];
                    for (int i = 0; i <= 19; i++) {
                        menuItemIds[i] = i + 383;
                    }
                } else if (mode == 2) {
                    drawCredits();
                }
                break;
            case 8:
                if (mode == 0) {
                    // The view is only re-chosen when previousScreen is one of 14, 37, 34 or 9.
                    // Other screens return to gameplay with the camera as it was.
                    if (previousScreen != 14 && previousScreen != 37 && previousScreen != 34 && previousScreen != 9) {
                        break;
                    }
                    // Music restarts only after menus that stopped it; other returns keep the
                    // track that was playing.
                    playLevelMusic();
                    break;
                }
                if (mode == 2) {
                    // Levels introLevel (11) and 12 are scripted scenes, not played. When the
                    // script ends, or when 131072 is pressed during it, introLevel leads on to
                    // loading level 12, and level 12 leads back out to the menus.
                    if (currentLevel != introLevel && currentLevel != 12) {
                        if (hasRunningScript()) {
                            runScripts();
                        } else {
                            updateAll();
                        }
                    } else {
                        if (!hasRunningScript()) {
                            if (currentLevel == introLevel) {
                                unloadLevel();
                                currentLevel = 12;
                                changeState(9);
                                break;
                            }
                            if (currentLevel == 12) {
                                unloadLevel();
                                changeState(18);
                                changeState(2);
                            }
                            break;
                        }
                        runScripts();
                        // skipping the scripted scene
                        if (isButtonPressed(131072)) {
                            if (currentLevel == introLevel) {
                                unloadLevel();
                                currentLevel = 12;
                                changeState(9);
                                break;
                            }
                            if (currentLevel == 12) {
                                unloadLevel();
                                changeState(18);
                                changeState(2);
                            }
                            break;
                        }
                    }
                    // Mission types 1 and 3 are met once missionProgress reaches the actor's
                    // targetCount, and type 2 once all three flags are set. Each then starts player
                    // action 73. A negative missionTimeLeft ends the mission: type 4 still gets
                    // action 73, and any other type goes to screen 12.
                    if (missionGiver != null) {
                        switch (missionGiver.missionType) {
                            case 1:
                                if (missionProgress >= missionGiver.targetCount) {
                                    player.setAction(73);
                                }
                                break;
                            case 2:
                                if (primaryGoalMet && secondaryGoalMet && bonusGoalMet) {
                                    player.setAction(73);
                                }
                                break;
                            case 3:
                                if (missionProgress >= missionGiver.targetCount) {
                                    player.setAction(73);
                                }
                                break;
                            default:
                                break;
                        }
                        if (missionTimeLeft < 0) {
                            if (missionGiver.missionType == 4) {
                                player.setAction(73);
                            } else {
                                changeState(12);
                            }
                        }
                    }
                    // The scene is drawn before the camera update, so each frame shows the camera
                    // as updateCamera left it on the previous frame.
                    drawScene();
                    if (!hasRunningScript()) {
                        // These keys are ignored while a script runs. 262144 (code -6) opens the
                        // owned items screen 37; 131072 (code -7) opens the minimap screen 35 with
                        // the HUD hidden.
                        if (isButtonPressed(262144)) {
                            changeState(37);
                            Actor.resetCounters();
                        } else if (isButtonPressed(131072)) {
                            changeState(35);
                            hudHidden = true;
                        }
                    }
                    updateCamera(cameraMode);
                }
                break;
            case 9:
                if (mode == 0) {
                    // Loading starts by stopping music, freeing the menu sheet and resetting the
                    // loading wipe. wipeHold 1 makes the first wipe wait about 10 frames.
                    stopMusic();
                    stopMusic();
                    buttonLayer = null;
                    fadeTimer = 0;
                    fadeTarget = 0;
                    wipeHold = 1;
                    try {
                        // The banner sheet drawn by drawLoadingScreen is loaded once here and
                        // freed when the level is ready.
                        if (bannerSprite == null) {
                            openPack("/1");
                            bannerSprite = loadSprite(7);
                            bannerSprite.configure(0, 0, -1, -1);
                            bannerSprite.release();
                            closePack();
                        }
                        break;
                    } catch (Exception e) {
                        break;
                    }
                }
                if (mode == 2) {
                    screenGraphics.setClip(0, 0, 320, 240);
                    drawMenuBackground(false);
                    // The loading picture shows for ticks 0 to 96 with a percentage of 96.
                    // runLoadStep is done only after step 95, so the level is ready on tick 96 at
                    // the earliest, about 97 frames after entry.
                    if (stateTicks <= 96) {
                        drawLoadingScreen(stateTicks, 96);
                        listScroll = 0;
                    } else if (stateTicks <= 105) {
                        listScroll += 25;
                    }
                    // runLoadStep is called every frame with the tick count. Everything below
                    // runs only on the frame it reports the level done, and ends by switching to
                    // gameplay (8).
                    if (runLoadStep(stateTicks)) {
                        spriteDirty = true;
                        closeUpShown = false;
                        overlayShown = false;
                        fadeMode = 0;
                        fadeKind = 0;
                        doorWipeMode = 0;
                        // destLevel values -1 and -2 mean there is no entrance to arrive at, so
                        // the player keeps the position spawned by the level. Both slots are
                        // cleared to -1 afterwards, so the placement runs once per arrival.
                        if (destLevel != -1 && destLevel != -2) {
                            Actor entrance;
                            if ((entrance = findEntityById(destEntrance)) != null) {
                                // The player is centred on the entrance's bounds, then moved 32
                                // pixels off it on the side given by exitSide, and turned to match.
                                // For example, bounds 100..132 across and exitSide 2 give posX
                                // 116+32=148 with facing 2.
                                player.posX = (entrance.bounds[0] + entrance.bounds[2]) / 2;
                                player.posY = (entrance.bounds[1] + entrance.bounds[3]) / 2;
                                if (entrance.exitSide == 1) {
                                    player.posX -= 32;
                                    player.facing = 3;
                                } else if (entrance.exitSide == 2) {
                                    player.posX += 32;
                                    player.facing = 2;
                                } else if (entrance.exitSide == 3) {
                                    player.posY += 32;
                                    player.facing = 1;
                                } else if (entrance.exitSide == 4) {
                                    player.posY -= 32;
                                    player.facing = 0;
                                }
                            }
                            doorWipeMode = 4;
                            doorWipeDirection = player.facing;
                            // Each arrival picks a random wipe colour for the door wipe drawn by
                            // drawScene.
                            int pick = randomRange(0, Constants.wipeColors.length);
                            doorWipeColor = Constants.wipeColors[pick];
                            doorWipeStep = 0;
                            destLevel = -1;
                            destEntrance = -1;
                        }
                        scoreCount = 0;
                        scrollTargetY = 0;
                        missCount = 0;
                        hitCount = 0;
                        easeCounter = 0;
                        scrollStepY = 0;
                        scriptActive = false;
                        easeTarget = 0;
                        // Mode 2 snaps the camera straight onto the player and clears all extra
                        // clamps; afterwards cameraMode 1 gives normal easing.
                        updateCamera(2);
                        cameraMode = 1;
                        backgroundIndex = 0;
                        actionCount = 0;
                        activeObject = null;
                        (activeObject = new Actor()).sprite = sprites[21];
                        dialogX = 0;
                        killCount = 0;
                        backgroundSprite = null;
                        frameSkip = -1;
                        actorIndex = 0;
                        Actor.spawnTimer = 0;
                        isPaused = false;
                        spriteDirty = true;
                        hasLastTarget = false;
                        active = false;
                        // Edge markers are type 2 actors. The nearest one left of the player with
                        // mode 10, and the nearest right with mode 11, bound the camera 16 pixels
                        // beyond their positions; without markers the whole map width is allowed.
                        Actor leftEdge = findNearestTarget(true);
                        Actor rightEdge = findNearestTarget(false);
                        if (leftEdge == null) {
                            leftBound = 0;
                        } else {
                            leftBound = leftEdge.posX - 16;
                        }
                        if (rightEdge == null) {
                            rightBound = mapWidth << 4;
                        } else {
                            rightBound = rightEdge.posX + 16;
                        }
                        initCamera();
                        menuTop = -1;
                        floatTextCount = 0;
                        dialogOpen = false;
                        Actor.killTotal = 0;
                        bossFlag = false;
                        // Per-level health starts at 100 of 100 on every arrival.
                        health = 100;
                        maxHealth = 100;
                        Actor.shotsFired = 0;
                        Actor.shotsHit = 0;
                        Actor.itemsUsed = 0;
                        Actor.itemsFound = 0;
                        // Normal levels take three frame images from the player sprite. The
                        // introLevel scene takes one from sprite 50, and other special levels
                        // keep the previous images.
                        if (!isIntroSceneLevel(currentLevel)) {
                            playerImage = player.sprite.createFrameImage(271, 0, false);
                            reflectionImage = player.sprite.createFrameImage(272, 0, false);
                            buffReflectionImage = player.sprite.createFrameImage(273, 0, false);
                        } else if (currentLevel == introLevel) {
                            playerImage = sprites[50].createFrameImage(42, 0, false);
                        }
                        Actor.focusTarget = null;
                        Actor.attackTarget = null;
                        Actor.followTarget = null;
                        showBanner = false;
                        weatherType = Constants.levelWeather[currentLevel];
                        // Levels 14 to 19 ignore their table entry and draw a random weather. Type
                        // 4 needs the frame count of sprite 17 before the particles start. Type 5
                        // sets particlesActive before the flash begins.
                        if (currentLevel >= 14 && currentLevel <= 19) {
                            weatherType = randomRange(1, 6);
                        }
                        if (weatherType == 4) {
                            bannerWidth = sprites[17].frameCount(0);
                            respawnBanner();
                        } else if (weatherType == 5) {
                            particlesActive = true;
                            spawnParticles(0);
                        }
                        activeTrack = -1;
                        fontStyle = -1;
                        lineSpacing = -1;
                        lastTrack = -1;
                        actionIconActor = null;
                        // All shared Actor references are cleared when a level starts, so no actor
                        // from the previous level survives as a boss, partner, target or carried
                        // item.
                        Actor.boss = null;
                        Actor.carriedItem = null;
                        Actor.lastHit = null;
                        Actor.leader = null;
                        Actor.partner = null;
                        Actor.focusTarget = null;
                        Actor.attackTarget = null;
                        Actor.followTarget = null;
                        Actor.pickup = null;
                        resetState();
                        resetHud();
                        // The minimap is built from the collision map now loaded, so it shows the
                        // level as it is on arrival.
                        buildMinimap();
                        hudHidden = false;
                        changeState(8);
                        bannerSprite = null;
                        clearInputState();
                        if (isIntroSceneLevel(currentLevel)) {
                            startScript(0);
                        }
                    }
                }
                break;
            case 10:
                if (mode != 0 && mode == 2) {
                    drawScene();
                    // This waits until doorWipeMode is back to 0 before the level switch starts.
                    if (doorWipeMode == 0) {
                        // The old level is freed only after the door wipe has finished drawing
                        // over it.
                        unloadLevel();
                        // Slot 14 picks a level at random. Difficulty 0 draws from the range
                        // starting at 14, skillTwoUses 0 from the range starting at 17, and
                        // otherwise from the whole range, which spans both.
                        if (destLevel == 14) {
                            if (difficulty == 0) {
                                destLevel = randomRange(14, 17);
                            } else if (skillTwoUses == 0) {
                                destLevel = randomRange(17, 20);
                            } else {
                                destLevel = randomRange(14, 20);
                            }
                            currentLevel = destLevel;
                        } else {
                            currentLevel = destLevel;
                        }
                        changeState(9);
                    }
                }
                break;
            case 12:
                if (mode == 0) {
                    clearInputState();
                    stopMusic();
                    stopMusic();
                    break;
                }
                if (mode == 2) {
                    drawScene();
                    // Dark translucent fill over the frozen scene, then the game over frame.
                    fillClippedRect(screenGraphics, -1728053248, 0, 0, 320, 240);
                    bgSprite.drawFrame(screenGraphics, 68, 0, 0, 0, 0, 0);
                    drawLayers(48, 50);
                    // Keys are ignored for the first 10 ticks, so a press held from gameplay
                    // cannot skip the screen.
                    if (stateTicks > 10) {
                        if (isButtonPressed(327712)) {
                            // Retry resets the player and stats, restores the checkpoint, then
                            // reloads the same currentLevel through screen 9.
                            unloadLevel();
                            // Retry reads the slot back from storage into saveData, applies it
                            // with loadSave and restores the actor records before reloading.
                            syncSaveData(false);
                            loadSave();
                            loadSaveBuffer();
                            changeState(9);
                            break;
                        }
                        if (isButtonPressed(131072)) {
                            unloadLevel();
                            changeState(2);
                        }
                    }
                }
                break;
            case 13:
                if (mode == 0) {
                    closeUpPercent = 70;
                    closeUpPhase = 0;
                    fadeMode = 2;
                    // The switch value is the constant 2, so entering always sets fadeFlag, a fade
                    // step of 51 and alpha 0. drawScene's mode 2 branch passes 255 on its sixth
                    // step (306) and moves closeUpPhase on.
                    switch (2) {
                        case 1:
                        case 2:
                            fadeFlag = true;
                            fadeAmount = 51;
                            fadeAlpha = 0;
                            break;
                        default:
                            break;
                    }
                    // Effect 3 plays at the player's position, one depth below the player.
                    player.spawnEffect(3, 3, -1, player.posX, player.posY, 150, player.depth - 1);
                    break;
                }
                if (mode == 2) {
                    // closeUpPhase steps through three phases. In phase 0 it waits for the fade to
                    // finish, which is when fadeMode is back to 0. In phase 1 closeUpPercent drops
                    // 5 per tick from 70 to 50, which takes four ticks. In phase 2 it waits for
                    // fadeKind to clear and then returns to gameplay. closeUpOffsetY and
                    // closeUpShown are reasserted every tick while the phases run.
                    if (closeUpPhase == 0) {
                        if (fadeMode == 0) {
                            player.attached = null;
                            closeUpPhase++;
                        }
                    } else if (closeUpPhase == 1) {
                        closeUpOffsetY = -60;
                        closeUpPercent -= 5;
                        if (closeUpPercent <= 50) {
                            closeUpPercent = 50;
                            closeUpPhase++;
                            stateTicks = 0;
                            startFade(3, 115, 3);
                        }
                        closeUpShown = true;
                    } else if (closeUpPhase == 2) {
                        closeUpOffsetY = -60;
                        closeUpShown = true;
                        if (fadeKind == 0) {
                            closeUpPhase++;
                            closeUpShown = false;
                            doorWipeMode = 0;
                            changeState(8);
                            break;
                        }
                    }
                    drawScene();
                }
                break;
            case 14:
                if (mode == 0) {
                    // A running track numbered 1 to 4 is remembered, so screen 21 can replay it
                    // with playTrack if it was entered from this menu.
                    if (currentTrack > 0 && currentTrack <= 4) {
                        pausedTrack = currentTrack;
                    }
                    stopMusic();
                    stopMusic();
                    listCursor = 0;
                    break;
                }
                if (mode == 2) {
                    // The pause list has four entries, one per row 42 pixels apart, with the
                    // highlight drawn at 80 + listCursor * 42.
                    fillRect(screenGraphics, 0, 0, 0, 320, 240);
                    bgSprite.drawFrame(screenGraphics, 1, 60, 0, 0, 0, 0);
                    bgSprite.drawAnimation(screenGraphics, 3, 160, 80 + listCursor * 42, 0, 0, 0, true);
                    bgSprite.drawAnimation(screenGraphics, 23, 160, 120, 0, 0, 0, true);
                    drawLayers(48, -1);
                    // listCursor is the selected entry and listTop the first of ten visible
                    // rows. Moving past either end wraps and re-anchors the window. With 12
                    // entries, wrapping up from 0 gives cursor 11 and first row 11-10+1=2.
                    if (isButtonPressed(16388)) {
                        if (--listCursor < 0) {
                            listTop = (listCursor = pauseMenuItems.length - 1) - 10 + 1;
                            break;
                        }
                        if (listCursor < listTop) {
                            listTop = listCursor;
                        }
                        break;
                    }
                    if (isButtonPressed(33024)) {
                        if (++listCursor >= pauseMenuItems.length) {
                            listCursor = 0;
                            listTop = 0;
                            break;
                        }
                        if (listCursor >= listTop + 10) {
                            listTop++;
                        }
                        break;
                    }
                    // 4112 (key 4 or code -3) jumps to the collection screen 34, and 8256 (key 6
                    // or code -4) to the owned items screen 37.
                    if (isButtonPressed(4112)) {
                        changeState(34);
                        break;
                    }
                    if (isButtonPressed(8256)) {
                        changeState(37);
                        break;
                    }
                    if (isButtonPressed(327712)) {
                        // Entries are chosen by their text id, not their position. 350 resumes,
                        // going back to 21 if that was previousScreen and otherwise to gameplay.
                        // 307 and 314 open text screen 48 with texts 337 and 345. 341 opens the
                        // options, and 343 the help pages.
                        if (pauseMenuItems[listCursor] == 350) {
                            if (previousScreen == 21) {
                                changeState(21);
                                break;
                            }
                            changeState(8);
                            break;
                        }
                        if (pauseMenuItems[listCursor] == 307) {
                            confirmTextId = 337;
                            changeState(48);
                            break;
                        }
                        if (pauseMenuItems[listCursor] == 341) {
                            changeState(3);
                            listCursor = 0;
                            break;
                        }
                        if (pauseMenuItems[listCursor] == 343) {
                            changeState(5);
                            break;
                        }
                        if (pauseMenuItems[listCursor] == 314) {
                            confirmTextId = 345;
                            changeState(48);
                        }
                    }
                }
                break;
            case 15:
                if (mode == 0) {
                    clearInputState();
                    stopMusic();
                    stopMusic();
                    break;
                }
                if (mode == 2) {
                    screenGraphics.setClip(0, 0, 320, 240);
                    // The first 10 ticks lay a light translucent fill over whatever was drawn
                    // last.
                    if (stateTicks < 10) {
                        fillClippedRect(screenGraphics, 805306368, 0, 0, 320, 240);
                    }
                    // flagA and flagB are saved at bytes 135 and 136 by saveState.
                    if (currentLevel == -1) {
                        flagA = true;
                    }
                    if (currentLevel == 0) {
                        flagB = true;
                    }
                    if (stateTicks > 10 && currentLevel != -1) {
                        drawBlinkingPrompt();
                    }
                    // currentLevel -1 skips the story text and goes straight on. Otherwise the
                    // level's seen flag is set, and written once to saveData at offset 115 plus
                    // the level id, before moving to the next level. The chapter's end writes the
                    // slot: the actor records and hero position, then the state with the next
                    // level, where "continue" starts.
                    if (stateTicks > 10 && anyButtonPressed() || currentLevel == -1) {
                        storeSaveBuffer();
                        saveHeroPosition();
                        unloadLevel();
                        if (currentLevel != -1 && !storySeen[currentLevel]) {
                            storySeen[currentLevel] = true;
                            writeByte(saveData, 115 + currentLevel, 1);
                        }
                        currentLevel++;
                        saveState();
                        changeState(9);
                    }
                }
                break;
            case 16:
                if (mode == 0) {
                    bgSprite.resetAnimation(0);
                    // resultPhase 0 shows the opening animation until it reports finished;
                    // resetAnimation makes it start from its first frame.
                    resultPhase = 0;
                    break;
                }
                if (mode == 2) {
                    drawScene();
                    fillClippedRect(screenGraphics, -1442840576, 0, 0, 320, 240);
                    if (resultPhase == 0) {
                        if (bgSprite.drawAnimation(screenGraphics, 0, 160, 120, 0, 0, 0, false)) {
                            resultPhase++;
                        }
                        break;
                    }
                    if (resultPhase == 1) {
                        bgSprite.drawAnimation(screenGraphics, 1, 160, 120, 0, 0, 0, true);
                        // playTicks counts gameplay frames, and at about 66 ms a frame 15 of them
                        // are taken as one second.
                        drawTime(playTicks / 15, 160, 58);
                        // Each earned bonus adds a 15-pixel row from y 140 and adds its value to
                        // bonusTotal. For example, bonusFlagA and bonusFlagC give rows at 140 and
                        // 155 and a total of 9.
                        int rowY = 140;
                        int bonusTotal = 0;
                        if (bonusFlagA) {
                            bgSprite.drawFrame(screenGraphics, 25, 85, 140, 0, 0, 0);
                            drawText("+5", 200, 140, 0, 2, -1);
                            rowY += 15;
                            bonusTotal += 5;
                        }
                        if (allCleared) {
                            bgSprite.drawFrame(screenGraphics, 26, 85, rowY, 0, 0, 0);
                            drawText("+1", 200, rowY, 0, 2, -1);
                            rowY += 15;
                            bonusTotal++;
                        }
                        if (bonusFlagC) {
                            bgSprite.drawFrame(screenGraphics, 27, 85, rowY, 0, 0, 0);
                            drawText("+4", 200, rowY, 0, 2, -1);
                            rowY += 15;
                            bonusTotal += 4;
                        }
                        if (bonusFlagD) {
                            bgSprite.drawFrame(screenGraphics, 28, 85, rowY, 0, 0, 0);
                            drawText("+1", 200, rowY, 0, 2, -1);
                            rowY += 15;
                            bonusTotal++;
                        }
                        if (bonusFlagE) {
                            bgSprite.drawFrame(screenGraphics, 29, 85, rowY, 0, 0, 0);
                            drawText("+3", 200, rowY, 0, 2, -1);
                            rowY += 15;
                            bonusTotal += 3;
                        }
                        if (bonusFlagF) {
                            bgSprite.drawFrame(screenGraphics, 30, 85, rowY, 0, 0, 0);
                            drawText("+1", 200, rowY, 0, 2, -1);
                            rowY += 15;
                            bonusTotal++;
                        }
                        if (bonusCountA >= 5) {
                            bgSprite.drawFrame(screenGraphics, 31, 85, rowY, 0, 0, 0);
                            drawText("+2", 200, rowY, 0, 2, -1);
                            rowY += 15;
                            bonusTotal += 2;
                        }
                        if (bonusFlagG) {
                            bgSprite.drawFrame(screenGraphics, 32, 85, rowY, 0, 0, 0);
                            drawText("+3", 200, rowY, 0, 2, -1);
                            rowY += 15;
                            bonusTotal += 3;
                        }
                        if (bonusCountB >= 50) {
                            bgSprite.drawFrame(screenGraphics, 33, 85, rowY, 0, 0, 0);
                            drawText("+5", 200, rowY, 0, 2, -1);
                            rowY += 15;
                            bonusTotal += 5;
                        }
                        if (bonusCountC >= 10) {
                            bgSprite.drawFrame(screenGraphics, 34, 85, rowY, 0, 0, 0);
                            drawText("+1", 200, rowY, 0, 2, -1);
                            bonusTotal++;
                        }
                        drawText(new StringBuffer().append("+").append(bonusTotal).toString(), 160, 88, 0, 2, -1);
                        // Confirming adds the shown total to bonusPoints and returns to gameplay
                        // with the HUD back.
                        if (isButtonPressed(327712)) {
                            bonusPoints += bonusTotal;
                            hudHidden = false;
                            changeState(8);
                        }
                        break;
                    }
                    // From phase 10 on, the phase counts up every frame, and confirm is accepted
                    // only after it passes 30.
                    if (resultPhase >= 10) {
                        bgSprite.drawAnimation(screenGraphics, 2, 160, 120, 0, 0, 0, true);
                        resultPhase++;
                        drawInt(screenGraphics, energyValue, 160, 79, 0, 2, -1);
                        drawInt(screenGraphics, skillOneUses, 160, 93, 0, 2, -1);
                        drawInt(screenGraphics, bonusB, 160, 107, 0, 2, -1);
                        drawInt(screenGraphics, 0, 160, 121, 0, 2, -1);
                        if (resultPhase > 30 && isButtonPressed(327712)) {
                            hudHidden = false;
                            changeState(8);
                        }
                    }
                    break;
                }
                if (mode == 3) {
                    // Leaving the results screen resets the Actor counters shown above.
                    Actor.resetCounters();
                }
                break;
            case 17:
                if (mode != 0 && mode == 2) {
                    drawRhythmGame();
                }
                break;
            case 18:
                if (mode != 0 && mode == 2) {
                    screenGraphics.setClip(0, 0, 320, 240);
                    drawMenuBackground(false);
                    // The intro sheet is reloaded here when the main menu path freed it.
                    if (buttonLayer == null) {
                        loadFirstSheet();
                    }
                    // openingPhase gates the intro: the opening animation of buttonLayer plays
                    // once, then the loop frame is drawn under the story text until the story
                    // reports finished.
                    if (openingPhase == 0) {
                        if (buttonLayer.drawAnimation(screenGraphics, 0, 0, 0, 0, 0, 0, false)) {
                            openingPhase++;
                        }
                    } else {
                        if (buttonLayer == null) {
                            screenGraphics.setClip(0, 0, 320, 240);
                            screenGraphics.setColor(1);
                            screenGraphics.fillRect(0, 0, 320, 240);
                            screenGraphics.drawImage(null, 320 - ((Image) null).getWidth() >> 1, 60, 0);
                        } else {
                            buttonLayer.drawAnimation(screenGraphics, 0, 0, 0, 0, 0, 0, true);
                        }
                        drawBlinkingPrompt();
                        if (anyButtonPressed()) {
                            backBuffer = null;
                            changeState(2);
                        }
                    }
                    // Any key at any phase leaves for the main menu, so the opening animation can
                    // be skipped.
                    if (anyButtonPressed()) {
                        changeState(2);
                    }
                }
                break;
            case 19:
                if (mode == 0) {
                    // The slot screen needs dialog sheet 23 and icon sheet 38; a failed load
                    // leaves them null.
                    if (sprites[23] == null) {
                        try {
                            openPack("/2");
                            sprites[23] = loadSprite(23);
                            sprites[23].configure(0, 0, -1, -1);
                            sprites[23].release();
                            sprites[38] = loadSprite(38);
                            sprites[38].configure(0, 0, -1, -1);
                            sprites[38].release();
                            closePack();
                        } catch (Exception e) {
                        }
                    }
                    refreshSlots();
                    slotIndex = 0;
                    // Only the first slot is loaded on entry. A used slot is read from storage so
                    // its mode preview matches the save.
                    if (slotUsed[slotIndex]) {
                        syncSaveData(false);
                        loadSave();
                        loadPreviewSprite(selectedMode, true);
                        break;
                    }
                    loadPreviewSprite(selectedMode, false);
                    break;
                }
                if (mode == 2) {
                    drawSlotMenu();
                }
                break;
            case 21:
                if (mode == 0) {
                    // Entering from anywhere but the pause menu starts a fresh dialog page.
                    // Returning from the pause menu instead replays the track that screen 14
                    // remembered.
                    if (previousScreen != 14) {
                        dialogPageStart = 0;
                        dialogChoice = 0;
                        overlayShown = false;
                    } else if (pausedTrack >= 0) {
                        playTrack(0, pausedTrack, -1);
                    }
                } else if (mode == 2) {
                    drawDialogScreen();
                }
                break;
            case 23:
                if (mode != 0 && mode == 2) {
                    clearScreen();
                    bodyLayer.drawActionFrame(screenGraphics, 1, 0, 0, 0, 0, 0, 0);
                    // 131072 clears musicEnabled, and 327712 sets it along with musicVolume 2 and
                    // starts effect 7. Both then go to screen 62.
                    if (isButtonPressed(131072)) {
                        musicEnabled = false;
                        changeState(62);
                    } else if (isButtonPressed(327712)) {
                        musicEnabled = true;
                        musicVolume = 2;
                        changeState(62);
                        playTrack(0, 7, 1);
                    }
                }
                break;
            case 31:
                if (mode != 0 && mode == 2) {
                    // The idle animation loops six times, then animation 5 plays once and the
                    // count restarts.
                    if (animFrame < 6) {
                        if (sprites[0].drawAnimation(screenGraphics, 2, 40, 126, 0, 0, 0, true)) {
                            animFrame++;
                        }
                    } else if (sprites[0].drawAnimation(screenGraphics, 5, 40, 126, 0, 0, 0, true)) {
                        animFrame = 0;
                    }
                    // difficulty2 is shown one-based.
                    drawInt(screenGraphics, difficulty2 + 1, 188, 109, 17, 2, -1);
                    drawText(new StringBuffer().append(playerMaxHealth).append("/").append(energyValue).toString(), 188, 133, 17, 2, -1);
                    // skillOneUses is shown in hundreds against a fixed 100.
                    drawText(new StringBuffer().append(skillOneUses / 100).append("/").append(100).toString(), 188, 157, 17, 2, -1);
                    drawInt(screenGraphics, bonusB, 188, 181, 17, 2, -1);
                    drawInt(screenGraphics, 0, 188, 205, 17, 2, -1);
                    drawText(new StringBuffer().append(playerHealth).append("/").append(0).toString(), 188, 229, 17, 2, -1);
                    drawInt(screenGraphics, score, 188, 253, 17, 2, -1);
                    drawLayers(-1, 50);
                    if (isButtonPressed(8256)) {
                        changeState(33);
                    } else if (isButtonPressed(4112)) {
                        changeState(34);
                    } else if (isButtonPressed(131072)) {
                        changeState(8);
                    }
                }
                break;
            case 34:
                if (mode == 0) {
                    // The collection screen needs sheets 48 and 49; both cursors and the list
                    // window start at the top.
                    loadSecondSheet();
                    shopCursor = 0;
                    listTop = 0;
                    listCursor = 0;
                } else if (mode == 2) {
                    drawItemMenu();
                }
                break;
            case 35:
                if (mode != 0 && mode == 2) {
                    fillRect(screenGraphics, -1728053248, 0, 0, 320, 240);
                    drawMinimapFrame();
                    if (isButtonPressed(131072)) {
                        changeState(8);
                        hudHidden = false;
                    }
                }
                break;
            case 37:
                if (mode == 0) {
                    // The owned list is rebuilt on entry, so counts used up elsewhere are dropped
                    // from it.
                    collectOwned();
                    if (currentTrack > 0 && currentTrack <= 4) {
                        pausedTrack = currentTrack;
                    }
                    stopMusic();
                    stopMusic();
                    shopCursor = 0;
                    listTop = 0;
                    listCursor = 0;
                } else if (mode == 2) {
                    drawOwnedMenu();
                }
                break;
            case 39:
                if (mode == 0) {
                    loadSecondSheet();
                    shopCursor = 0;
                    listTop = 0;
                    listCursor = 0;
                } else if (mode == 2) {
                    drawItemShop();
                    animateTextBox();
                }
                break;
            case 40:
                if (mode == 0) {
                    loadSecondSheet();
                    shopCursor = 0;
                    listTop = 0;
                    listCursor = 0;
                } else if (mode == 2) {
                    drawModeShop();
                } else if (mode == 3 && Actor.boss != null && !collectedFlags[2] && setupDialog(11, 181, 182)) {
                    changeState(21);
                }
                break;
            case 48:
                if (mode != 0 && mode == 2) {
                    // Axes 2 means the confirm list moves with the 2/8 key pairs. What confirming
                    // does depends on confirmTextId, not on the entry chosen.
                    handleListInput(confirmItems, 2);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 320, 240);
                    drawMenuBackground(true);
                    setFontAndColor(screenGraphics, dialogFont, 16777215);
                    String textA = textTable[confirmTextId];
                    drawTextLines(screenGraphics, textA, 160, 120, 3, 120, 100);
                    drawLayers(48, 52);
                }
                break;
            case 50:
                if (mode == 0) {
                    // The level select list starts no lower than entry 10.
                    if (dirtyFlag2 > 10) {
                        listTop = 10;
                    } else {
                        listTop = dirtyFlag2;
                    }
                    if (sprites[23] == null) {
                        try {
                            openPack("/2");
                            sprites[23] = loadSprite(23);
                            sprites[23].configure(0, 0, -1, -1);
                            sprites[23].release();
                            closePack();
                        } catch (Exception e) {
                        }
                    }
                } else if (mode == 2) {
                    drawLevelSelect();
                }
                break;
            case 53:
                // Counts every paint, including the enter call, and goes back to gameplay after
                // 80.
                closeCounter++;
                if (closeCounter >= 80) {
                    changeState(8);
                    backBuffer = null;
                }
                break;
            case 62:
                if (mode != 0 && mode == 2) {
                    // Arriving from the sound prompt (23) or the splash (1), the splash animation
                    // plays once and the flow goes on to screen 69.
                    if (previousScreen == 23 || previousScreen == 1) {
                        clearScreen();
                        boolean over = bodyLayer.drawAnimation(screenGraphics, 2, 0, 0, 0, 0, 0, false);
                        if (over) {
                            bodyLayer = null;
                            changeState(69);
                        }
                    } else {
                        clearScreen();
                        if (bodyLayer == null) {
                            try {
                                unloadLevel();
                                openPack("/1");
                                bodyLayer = loadSprite(4);
                                bodyLayer.configure(0, 0, -1, -1);
                                bodyLayer.release();
                                closePack();
                            } catch (Exception e) {
                            }
                        }
                        bodyLayer.drawActionFrame(screenGraphics, 3, 0, 0, 0, 0, 0, 0);
                        // These keys write screenState directly, with no leave call. run() sees
                        // 11, leaves its loop and, if exitUrl is set, opens that link before
                        // closing.
                        if (isButtonPressed(327712)) {
                            exitUrl = "http://portal.example/gamecms/go/jpgd";
                            screenState = 11;
                        } else if (isButtonPressed(131072)) {
                            exitUrl = null;
                            screenState = 11;
                        }
                    }
                }
                break;
            case 63:
                if (mode != 0 && mode == 2) {
                    clearScreen();
                    drawLayers(48, 50);
                    if (isButtonPressed(327712)) {
                        screenState = 11;
                    } else if (isButtonPressed(131072)) {
                        exitUrl = null;
                        screenState = 11;
                    }
                }
                break;
            case 66:
                if (mode == 0) {
                    // The ending text screen first frees the level; confirming leads to the
                    // credits.
                    unloadLevel();
                } else if (mode == 2) {
                    drawMenuBackground(false);
                    setFontAndColor(screenGraphics, dialogFont, 0);
                    drawWrappedText(screenGraphics, textTable[582], 3, 120, 314, 180, 3);
                    drawLayers(48, -1);
                    if (isButtonPressed(327712)) {
                        changeState(6);
                    }
                }
                break;
            case 68:
                if (mode == 0) {
                    if (previousScreen == 8) {
                        unloadLevel();
                    }
                    if (sprites[23] == null) {
                        try {
                            openPack("/2");
                            sprites[23] = loadSprite(23);
                            sprites[23].configure(0, 0, -1, -1);
                            sprites[23].release();
                            closePack();
                        } catch (Exception e) {
                        }
                    }
                } else if (mode != 2 && mode == 3) {
                    // Leaving screen 68 asks for garbage collection.
                    System.gc();
                }
                break;
            case 69:
                if (mode == 0) {
                    openPack("/1");
                    footerLayer = loadSprite(6);
                    footerLayer.configure(0, 0, -1, -1);
                    footerLayer.release();
                    closePack();
                    // stateTicks is zeroed on entry, so the splash shows for exactly 15 updates.
                    // After that, a set introLevel starts that level, and otherwise the story
                    // intro (18) follows.
                    stateTicks = 0;
                } else if (mode == 2) {
                    fillRect(screenGraphics, 16777215, 0, 0, 320, 240);
                    footerLayer.drawAnimation(screenGraphics, 0, 160, 120, 0, 0, 0, true);
                    if (stateTicks >= 15) {
                        // introLevel is 11 from the constructor, so the splash leads straight into
                        // the scripted intro level.
                        if (introLevel != -1) {
                            currentLevel = introLevel;
                            changeState(9);
                        } else {
                            changeState(18);
                            playTrack(0, 0, -1);
                        }
                    }
                } else if (mode == 3) {
                    footerLayer = null;
                }
                break;
            case 72:
                if (mode != 0 && mode == 2) {
                    drawScene();
                    fillClippedRect(screenGraphics, -1728053248, 0, 0, 320, 240);
                    // A black translucent layer over the frozen scene with the continue prompt.
                    // Screen 72 is where showNotify sends a scripted level after the canvas
                    // returns.
                    drawOutlinedText(screenGraphics, "按确定键继续", 160, 120, 16777215, 0, 3);
                    drawLayers(48, -1);
                    if (isButtonPressed(327712)) {
                        changeState(8);
                        playLevelMusic();
                    }
                }
                break;
            default:
                break;
        }
        // stateTicks counts updates only, and playTicks grows only during gameplay frames.
        if (mode == 2) {
            stateTicks++;
            if (screenState == 8) {
                playTicks++;
            }
        }
    }


	/**
	 * Size of saveData and of the record kept per slot.
	 */
	private static final int DATA_SIZE = 8695;

	/**
	 * Target frame time in milliseconds (about 15 frames a second), enforced by the wait in run().
	 */
	private static final int FRAMETIME = 66;

	/**
	 * Open state of the dialog over the shop and item menus. changeState closes it.
	 */
	private static boolean menuDialogOpen;

/**
 * Runs one frame: update or screen switch, then key bookkeeping. Any exception is swallowed, and
 * screenGraphics is always set back to null afterwards.
 */
public final void paint(Graphics g) {
	try {
		screenGraphics = g;
		Actor.drawGraphics = g;

		// The DirectGraphics wrapper is taken fresh for each paint's Graphics.
		directGraphics = DirectUtils.getDirectGraphics(g);

		// Press-key check, before the screen reads it, so a single press counts as just pressed.
		if (buttonsPressed != 0) {
			// Only non-zero masks are remembered, so isButtonJustPressed compares against the last
			// real press.
			lastButtonsPressed = buttonsPressed;
			framesSincePress = 0;
		}
		framesSincePress++;

		// A changeState request takes two paints. The first calls handleScreen(3) on the old
		// screen, swaps screenState and sets enterPending. The next calls handleScreen(0) on the
		// new screen.
		if (enterPending) {
			handleScreen(0);
			enterPending = false;
			stateTicks = 0;
		} else if (changeRequested) {
			handleScreen(3);
			if (screenState != requestedScreen) {
				previousScreen = screenState;
				screenState = requestedScreen;
				enterPending = true;
				stateTicks = 0;
			}
			changeRequested = false;
		} else {
			// Update runs only on frames with no switch pending.
			handleScreen(2);
		}

		// When the held-key state changes, lastHoldFrames keeps the finished hold count and
		// keyHoldFrames restarts from -1.
		if (keysState != keysHeld) {//key state changed
			lastHoldFrames = keyHoldFrames;
			keyHoldFrames = -1;
		}

		// keyHoldFrames counts frames for as long as some key stays held.
		if (keysState != 0) {
			keyHoldFrames++;
		}

		keysState = keysHeld;

		// Presses collected in pendingPresses since the last paint become buttonsPressed for
		// exactly one frame, then the collector is cleared.
		buttonsPressed = pendingPresses;

		buttonsReleased = pendingReleases;

		// Keys pressed during handleScreen were gathered in pendingPresses and appear as
		// buttonsPressed on the next frame.
		pendingPresses = 0;

		pendingReleases = 0;

		framesSinceRelease++;
	} catch(Exception e) {
	}

	screenGraphics = null;//no longer in paint method
}

/**
 * A level with no track in levelMusicTracks plays track 1.
 */
private static void playLevelMusic() {
	if (Constants.levelMusicTracks[currentLevel] != -1) {
		playTrack(0, Constants.levelMusicTracks[currentLevel], -1);
	} else {
		playTrack(0, 1, -1);
	}
}

/**
 * Switches screens at once, without the leave and enter calls of handleScreen. showNotify uses it
 * to redirect screens 8 and 21.
 */
private static void setState(int state) {
	if (screenState == state)
		return;

	previousScreen = screenState;
	screenState = state;
	stateTicks = 0;
}

/**
 * Deferred switch: only requestedScreen and changeRequested are set here, and paint applies the
 * change. Use setState for an immediate switch.
 */
public static void changeState(int newState) {
	if (screenState == newState)
		return;

	requestedScreen = newState;
	// Leaving a screen always closes the menu dialog.
	menuDialogOpen = false;
	changeRequested = true;
	stateTicks = 0;
	clearInputState();

	// Every screen starts its list window at the top.
	listTop = 0;

	// Screens 7, 50, 64 and 65 need bgSprite and the digit font loaded first.
	if (newState == 65 || newState == 64 || newState == 50 || newState == 7) {
		loadSprites();
	}

	hudHidden = false;
	// The HUD is hidden on the dialog, chapter end, game over, pause, 51, results and close-up
	// screens, and shown everywhere else.
	if (newState == 21 || newState == 15
	|| newState == 12 || newState == 14
	|| newState == 51 || newState == 16
	|| newState == 13) {
		hudHidden = true;
	}
}

/**
 * Frame loop. It restarts music when due, repaints, then waits until 66 ms have passed since the
 * frame began. Gameplay timers are charged with the real time, and the loop stops when screenState
 * is 11.
 */
public final void run() {
	while (screenState != 11) {
		frameStartTime = System.currentTimeMillis();

		if (!hidden) {
			if (musicResumeDelay > 0) {
				// The body runs at most once per countdown. Once musicResumeDelay reaches 0 and the
				// track restarts, the next decrement leaves it at -1.
				while (--musicResumeDelay == 0) {
					playTrack(0, pausedTrack, 1);
				}
			}

			// repaint only queues the paint; the short sleep lets the paint run before the wait
			// loop below.
			repaint();

			try {
				Thread.sleep(10);
			} catch(Exception e) {
			}
		}

		// Busy-waits with yield until the 66 ms frame time has passed.
		while ((frameElapsed = System.currentTimeMillis() - frameStartTime) > 0 && frameElapsed < FRAMETIME) {
			Thread.yield();
		}

		// Mission time and flash time run only in unscripted gameplay while the canvas is shown.
		if (!hidden && screenState == 8 && !hasRunningScript()) {
			if (System.currentTimeMillis() > frameStartTime) {
				actionCounts[2] += System.currentTimeMillis() - frameStartTime;
				flashTimer += System.currentTimeMillis() - frameStartTime;
				// missionTimeLeft can go below zero for one frame before it is reset to 0.
				if (missionTimeLeft > 0) {
					missionTimeLeft -= System.currentTimeMillis() - frameStartTime;
				} else {
					missionTimeLeft = 0;
				}
			}
		}
	}

	// After the loop, a stored link is handed to the platform first, then the MIDlet is destroyed.
	if (exitUrl != null) {
		try {
			GameDoMidlet.instance.platformRequest(exitUrl);
		} catch(Exception e) {
		}
	}

	GameDoMidlet.instance.destroyApp(true);
}

/**
 * The same music pause as hideNotify, for callers that are not the canvas itself. It also sets the
 * hidden flag, which stops repaints and timers in run().
 */
public static void suspend() {
	hidden = true;

	if (currentTrack >= 0 && musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
		// The playback position is kept so run() can pass it back to playTrack when
		// musicResumeDelay runs out.
		pausedTrack = currentTrack;

		stopMusic();

		stopMusic();
	}

	hidden = true;
}

private static void setClipRect(int x, int y, int width, int height) {
	screenGraphics.setClip(x, y, width, height);
}

/**
 * Scrolls the credits inside a clip band from y 52 to 202, one lineHeight per entry. The list
 * starts again at 202 once its last line has passed the top; with 20 lines of 16 pixels, that
 * happens when scrollOffset drops below 52 - 320 = -268.
 */
private static void drawCredits() {
	setClipRect(0, 0, 320, 240);

	drawMenuBackground(true);

	setClipRect(0, 52, 320, 150);

	setFontAndColor(screenGraphics, dialogFont, 16777215);

	for (int i = 0; i < menuItemCount; i++) {
		int k;
		if ((k = scrollOffset + lineHeight * i) > 52 - lineHeight
		|| k < 202) {
			// Text id 385 is shown as versionLine, with the build version appended.
			if (menuItemIds[i] == 385) {
				drawOutlinedText(screenGraphics, versionLine, 160, k, 16777215, 0, 17);
			} else {
				drawOutlinedText(screenGraphics, textTable[menuItemIds[i]], 160, k, 16777215, 0, 17);
			}
		}
	}

	setClipRect(0, 0, 320, 240);

	scrollOffset -= 2;
	if (scrollOffset < 52 - menuItemCount * lineHeight) {
		scrollOffset = 202;
	}

	drawLayers(-1, 50);

	if (isButtonPressed(131072)) {
		changeState(2);
	}
}

public static void setFocus(Actor sprite) {
	focusSprite = sprite;
}

public static void setCameraMode(int count) {
	cameraMode = count;
}

/**
 * Moves the camera one frame toward its target. It chooses the target, eases toward it, clamps to
 * the level and to the extra limits, adds shake, and publishes visibleRect. iMode is a set of bit
 * flags as described at cameraMode.
 */
public static void updateCamera(int iMode) {
	int targetXSet = 0;
	int targetYSet = 0;

	boolean bForceX = false;

	if ((iMode & 2) != 0) {
		// Bit 2 updates the player once first, so the snap uses its current position.
		player.update();
		focusSprite = player;

		if (iMode != 3) {
			// Mode 3 keeps the dialog target and selection; other snaps clear them.
			Actor.dialogTarget = null;
			selectedSprite = null;
		}

		cursorY = 0;
		focusCountY = 0;
	}

	if (!scriptActive) {
		// A selected sprite with a target rectangle offsets the camera by that sprite's distance
		// from its target corner. Move type 0 always applies it; move type 2 applies each axis
		// only when that distance is above 1.
		if (selectedSprite != null
		&& selectedSprite.targetRect != null) {
			switch (selectedSprite.moveType) {
				case 0:
					scrollTargetX = focusSprite.posX - (selectedSprite.targetRect[2] - selectedSprite.posX);
					scrollTargetY = focusSprite.posY - (selectedSprite.targetRect[3] - selectedSprite.posY);
					bForceX = true;
					targetYSet = 1;
					targetXSet = 1;
					break;
				case 2:
					int diffX = selectedSprite.targetRect[2] - selectedSprite.posX;
					int diffY = selectedSprite.targetRect[3] - selectedSprite.posY;

					// A distance of exactly 1 keeps the existing target but still counts that axis
					// as set, so the default below does not override it.
					if (diffX == 1) {
						targetXSet = 1;
					} else if (diffX > 1) {
						scrollTargetX = focusSprite.posX - diffX;
						targetXSet = 1;
					}

					if (diffY == 1) {
						targetYSet = 1;
					} else if (diffY > 1) {
						scrollTargetY = focusSprite.posY - diffY;
						targetYSet = 1;
					}
					break;
				default:
					break;
			}
		}

		if ((iMode & 4) != 0) {
			// Bit 4 centres on the middle of the focus's viewRect. For example, a viewRect from x
			// 0 to 640 gives scrollTargetX 320 - 160 = 160.
			scrollTargetX = (focusSprite.viewRect[0] + focusSprite.viewRect[2]) / 2 - 160;
		} else if (targetXSet == 0) {
			scrollTargetX = focusSprite.posX - 160;
		}

		if ((iMode & 4) != 0) {
			scrollTargetY = (focusSprite.viewRect[1] + focusSprite.viewRect[3]) / 2 - 120;
		} else if (targetYSet == 0) {
			// By default the focus sits 32 pixels below the screen centre (posY - scrollTargetY =
			// 152). The target then moves so the focus bounds stay at least 32 pixels inside the
			// top and bottom edges.
			scrollTargetY = focusSprite.posY - 120 - 32;

			if (focusSprite.bounds[1] < scrollTargetY + 32) {
				scrollTargetY = focusSprite.bounds[1] - 32;
			} else if (focusSprite.bounds[3] > scrollTargetY + 240 - 32) {
				scrollTargetY = focusSprite.bounds[3] + 32 - 240;
			}
		}

		// lastTargetKind is rewritten every frame, so easeCounter rises only on frames where the
		// stateId changed and is back at 15 otherwise.
		if (lastTargetKind != focusSprite.stateId) {
			if (easeCounter < 30) {
				easeCounter++;
			}
		} else {
			easeCounter = 15;
		}
		lastTargetKind = focusSprite.stateId;

		// Bit 2 jumps straight to the target with no easing and disables all four extra clamps.
		if ((iMode & 2) != 0) {
			scrollX = scrollTargetX;
			scrollY = scrollTargetY;

			scrollStepX = 0;
			scrollStepY = 0;

			clampMaxY = 0;
			clampMaxX = 0;
			clampMinY = 0;
			clampMinX = 0;
		} else {
			// A focus with lockX 0 holds the camera still horizontally, unless bit 4 is set, a
			// background sprite exists, or move type 0 forces it.
			if (focusSprite.lockX == 0
				&& (iMode & 4) == 0
				&& backgroundSprite == null && !bForceX) {
					scrollStepX = 0;
			} else {
				// clampStep halves the remaining distance and caps it at easeCounter. A distance
				// of 100 with easeCounter 15 gives a step of 15, and a distance of 20 gives 10.
				scrollStepX = clampStep(scrollTargetX - scrollX, easeCounter);
			}

			if (focusSprite.lockY == 0
				&& (iMode & 4) == 0) {
					scrollStepY = 0;
			} else {
				scrollStepY = clampStep(scrollTargetY - scrollY, easeCounter);
			}

			scrollX += scrollStepX;
			scrollY += scrollStepY;
		}
	}

	// An axis counts as settled when it did not move, or when a level edge below stopped it.
	int settledX = scrollStepX == 0 ? 1 : 0;
	int settledY = scrollStepY == 0 ? 1 : 0;

	// Level clamp. A map smaller than the screen makes the upper limit negative, and the right or
	// bottom branch then wins.
	if (scrollX < 0) {
		scrollX = 0;
		settledX = 1;
	} else if (scrollX > levelWidth - 320) {
		scrollX = levelWidth - 320;
		settledX = 1;
	}

	if (scrollY < 0) {
		scrollY = 0;
		settledY = 1;
	} else if (scrollY > levelHeight - 240) {
		scrollY = levelHeight - 240;
		settledY = 1;
	}

	if ((iMode & 4) != 0
	&& settledX != 0 && settledY != 0) {
		edgeCounter++;

		if (selectedSprite != null) {
			// After more than 5 settled frames the camera visits targetA, then targetB (each only
			// while untriggered), then returns to the player, then clears hudHidden.
			if (!followActor(selectedSprite.targetA) && !followActor(selectedSprite.targetB)) {
				if (focusSprite != player
				&& edgeCounter > 5) {
					focusSprite = player;
					edgeCounter = 0;
				} else if (edgeCounter > 5) {
					cameraMode = 1;
					hudHidden = false;

					edgeCounter = 0;
				}
			}
		} else if (focusSprite.actorType == 12
		&& edgeCounter > 5) {
			cameraMode = 1;
			hudHidden = false;

			edgeCounter = 0;
		}
	}

	// A zero value disables each extra clamp. These clamps run after the level clamp, so they win.
	// clampMaxX and clampMaxY are far edges, so the screen size is subtracted.
	if (clampMinX > 0 && scrollX < clampMinX) {
		scrollX = clampMinX;
	} else if (clampMaxX > 0 && scrollX > clampMaxX - 320) {
		scrollX = clampMaxX - 320;
	}

	if (clampMinY > 0 && scrollY < clampMinY) {
		scrollY = clampMinY;
	} else if (clampMaxY > 0 && scrollY > clampMaxY - 240) {
		scrollY = clampMaxY - 240;
	}

	// The shake adds a positive offset on even counts and a negative one on odd counts, shrinking
	// as it runs. Amount 4 gives +4, -4, +2, -2 over four frames.
	if (shakeAmount > 0) {
		int currentAmount = shakeAmount;

		// alternate the offset direction on odd steps
		if (shakeAmount % 2 != 0) {
			currentAmount = -(currentAmount + 1);
		}

		if (shakeVertical) {
			scrollY += currentAmount;
		} else {
			scrollX += currentAmount;
		}

		shakeAmount--;
	}

	// Stored as shorts, so world coordinates must stay within the short range.
	visibleRect[0] = (short) scrollX;
	visibleRect[1] = (short) scrollY;
	visibleRect[2] = (short) (scrollX + 320);
	visibleRect[3] = (short) (scrollY + 240);
}

// Level start: once the edge markers have set leftBound and rightBound, the camera keeps inside
// them.
private static void initCamera() {
	// Level start: the camera is clamped inside the edge-marker bounds. rightBound is a far edge,
	// so the screen width is taken off it.
	clampMinX = leftBound;
	clampMaxX = rightBound;
	scrollX = Math.max(clampMinX, Math.min(scrollX, clampMaxX - 320));
}

// Level start: the HUD panel starts closed.
private static void resetHud() {
	// Panel state 0 with both offsets 0 is the closed HUD panel.
	panelState = 0;
	panelOffsetX = panelOffsetY = 0;
}

/**
 * Moves the focus to the actor with this id if it exists, has not been visited and more than 5
 * settled frames have passed. It marks the actor triggered so it is visited only once, and returns
 * true when it switched.
 */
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
 * Halves the distance, then caps the result to plus or minus limit. Integer division rounds toward
 * zero, so a remaining distance of 1 gives a step of 0 and the camera stops one pixel short.
 */
private static int clampStep(int step, int limit) {
	if ((step /= 2) > limit)
		step = limit;
	else if (step < -limit)
		step = -limit;

	return step;
}

/**
 * Writes tile into every collision cell under a pixel rectangle, recording each old value under
 * tag for restoreTiles. Columns run through endCol inclusive and rows stop before endRow. So the
 * rectangle (0,0,32,32) covers columns 0 to 2 and rows 0 to 1, six cells.
 */
public static void fillCollisionTiles(short rect[], int tile, int tag) {
	// A rectangle with zero width or height writes nothing.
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

/**
 * The same cell walk as fillCollisionTiles, but it always writes collision value 0 under the tag.
 */
public static void fillWallTiles(short rect[], int tag) {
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
	// Only indices at or past the end of collisionMap are skipped.
	if ((index = col + row * mapWidth) >= collisionMap.length) {
		return;
	}

	// Pre-increment leaves slot 0 unused, so tileUndoTop > 0 means the undo stack has entries. The
	// tag is on top.
	tileUndoStack[++tileUndoTop] = collisionMap[index];
	tileUndoStack[++tileUndoTop] = index;
	tileUndoStack[++tileUndoTop] = tag;

	collisionMap[index] = (byte) tile;
}

/**
 * Pops undo records and writes back old collision values, newest first. Tag -1 undoes everything.
 * Any other tag undoes only the run of records with that tag at the top, and stops at the first
 * record with a different tag.
 */
static void restoreTiles(int tag) {
	if (tag == -1) {
		while (tileUndoTop > 0) {
			tileUndoTop--;
			int index = tileUndoStack[tileUndoTop--];
			collisionMap[index] = (byte) tileUndoStack[tileUndoTop--];
		}
	} else {
		while (tileUndoTop > 0 && tileUndoStack[tileUndoTop] == tag) {
			tileUndoTop--;
			int index = tileUndoStack[tileUndoTop--];
			collisionMap[index] = (byte) tileUndoStack[tileUndoTop--];
		}
	}
}

/**
 * Starts a shake of abs(amount) frames on one axis. The request is ignored while a shake is still
 * running.
 */
static void shake(int amount, boolean vertical) {
	if (shakeAmount == 0) {
		if (amount > 0)
			shakeAmount = amount;
		else
			shakeAmount = -amount;

		shakeVertical = vertical;
	}
}

/**
 * Draws up to two bgSprite frames at the bottom-left corner, the back one first, over a
 * full-screen clip; -1 skips a frame.
 */
private static void drawLayers(int backFrame, int frontFrame) {
	setClipRect(0, 0, 320, 240);

	if (backFrame != -1) {
		bgSprite.drawFrame(screenGraphics, backFrame, 0, 240, 0, 0, 0);
	}
	if (frontFrame != -1) {
		bgSprite.drawFrame(screenGraphics, frontFrame, 0, 240, 0, 0, 0);
	}
}

/**
 * Loads the menu button sheet (pack "/1", entry 3) once. Errors are swallowed and leave
 * buttonLayer null.
 */
private static void loadFirstSheet() {
	try {
		if (buttonLayer == null) {
			openPack("/1");
			buttonLayer = loadSprite(3);
			buttonLayer.configure(0, 0, -1, -1);
			buttonLayer.release();
			closePack();
		}
	} catch(Exception e) {
	}
}

private static void loadSecondSheet() {
	try {
		// Sheet 48 is checked only when sheet 49 is missing, so both are loaded in the same pack
		// pass.
		if (sprites[49] == null) {
			openPack("/2");

			sprites[49] = loadSprite(49);
			sprites[49].configure(0, 0, -1, -1);
			sprites[49].release();

			if (sprites[48] == null) {
				sprites[48] = loadSprite(48);
				sprites[48].configure(0, 0, -1, -1);
				sprites[48].release();
			}

			closePack();
		}
	} catch(Exception e) {
	}
}

/**
 * Loads bgSprite (entry 1) and the digit font effectLayer (entry 0) from pack "/1", each only when
 * missing.
 */
private static void loadSprites() {
	try {
		openPack("/1");

		if (bgSprite == null) {
			bgSprite = loadSprite(1);
			bgSprite.configure(0, 0, -1, -1);
			bgSprite.release();
		}

		if (effectLayer == null) {
			effectLayer = loadSprite(0);
			effectLayer.configure(0, 0, -1, -1);
			effectLayer.release();
		}

		closePack();
	} catch(Exception e) {
	}
}

private static void drawBlinkingPrompt() {
	// Visible when stateTicks % 10 is 6 to 9, four frames out of every ten.
	if (stateTicks % 10 > 5) {
		drawOutlinedText(screenGraphics, textTable[288], 245, 210, 1367990, 603304, 3);
	}
}

private static void clearScreen() {
	setClipRect(0, 0, 320, 240);
	screenGraphics.setColor(0);
	screenGraphics.fillRect(0, 0, 320, 240);
}

/**
 * Starts a new game in the current slot. saveData is replaced with a zeroed array, the fields get
 * their starting values, and saveState writes and stores the result.
 */
private static void resetGame() {
	saveData = new byte[DATA_SIZE];

	difficulty2 = 0;

	money = 0;

	// These loops assume counters holds at least 25 entries, collectedFlags 61, achievedFlags 60,
	// and storySeen and levelUnlocked 20 each.
	for (int i = 0; i < 25; i++) {
		counters[i] = 0;
	}

	loadStepL = 0;
	loadStepM = 0;

	// Play time restarts from now, so the first save of the new game records only the seconds
	// since this call.
	lastTimeMillis = System.currentTimeMillis();
	playTimeSeconds = 0;

	selectedMode = 0;

	playerHealth = 200;
	buttonFocus = 200;
	playerMaxHealth = 200;

	energyValue = 10000;

	skillOneUses = 15;
	coins = 0;

	bonusB = 0;

	levelIndex = 1;
	difficulty = 0;
	skillTwoUses = 0;
	lastLevel = 0;
	damageLevel = 0;

	counterCh = 0;
	counterCi = 0;
	counterCj = 0;

	powerGauge = 0;

	fadeStep = 1;
	fadeLevel = 0;
	difficultyRank = 0;

	currentLevel = 0;
	frameCounter2 = 0;

	for (int i = 0; i < 20; i++) {
		storySeen[i] = false;
	}

	for (int i = 0; i < 60; i++) {
		achievedFlags[i] = false;
	}

	dirtyFlag2 = 0;
	flagA = true;
	flagB = false;

	for (int i = 0; i < 61; i++) {
		collectedFlags[i] = false;
	}

	bonusCountB = 0;
	bonusCountC = 0;
	bonusCountD = 0;

	for (int i = 0; i < 20; i++) {
		levelUnlocked[i] = false;
	}

	flagC = false;

	// saveData was just replaced with a zeroed array, so these five values come out 0.
	fadeDelay = saveData[8689];

	moveDelay = saveData[8690];

	moveStep = saveData[8691];
	jumpHeight = saveData[8692];
	jumpTimer = 0;
	gravity = saveData[8694];

	// Clears the per-level "visited" bytes at 203 to 222. Load step 95 reads them to decide
	// whether saved actor records exist.
	for (int i = 0; i < 20; i++) {
		writeByte(saveData, 203 + i, 0);
	}

	saveState();
}

	public static int sharedState;
	public static int defaultFocus;
	static int auxCounter;
	static int auxTimer;
	private static int mode1Unlocked;
	private static int mode2Unlocked;
	private static int mode3Unlocked;
	static int scrollPos;
	static int saveHeader;
	private static int dialogState;
	private static String hintText;
	private static int playTimeSeconds;
	private static int saveCount;

	/**
	 * Save layout in bytes: 0 mode, 1-4 play seconds, 5-8 save count, 9-12 money, 13-62
	 * twenty-five shorts, 63 and 67 ints, 72 and 74 shorts, 76-83 single bytes, 84-103 level
	 * flags, 104-114 mixed fields, 115-134 storySeen, 135-137 three booleans, 138-197
	 * achievedFlags, 8624-8684 collectedFlags, 8686-8694 trailing bytes.
	 */
	private static void loadSave() {
		// Reads the fields back in the order saveState writes them. Every loadSave call depends on
		// saveData already holding the slot, which syncSaveData(false) reads in.
		int n = 0;
		GameCanvas.selectedMode = GameCanvas.saveData[n++];
		n = 9;
		GameCanvas.money = readInt(GameCanvas.saveData, n);
		n += 4;
		for (int i = 0; i < 25; ++i) {
			GameCanvas.counters[i] = readShort(GameCanvas.saveData, n);
			n += 2;
		}
		// Play seconds at offset 1 and the save count at 5 are read out of order, after the shorts
		// at 13 to 62.
		GameCanvas.playTimeSeconds = readInt(GameCanvas.saveData, 1);
		GameCanvas.saveCount = readInt(GameCanvas.saveData, 5);
		n = 71;
		GameCanvas.difficulty2 = readInt(GameCanvas.saveData, n);
		n = 63;
		GameCanvas.defaultFocus = readInt(GameCanvas.saveData, n);
		GameCanvas.buttonFocus = GameCanvas.defaultFocus;
		// Maximum health is not saved and always restarts at 200.
		GameCanvas.playerMaxHealth = 200;
		n = 67;
		GameCanvas.energyValue = readInt(GameCanvas.saveData, n);
		n = 72;
		GameCanvas.slotCount = 15;
		GameCanvas.coins = readShort(GameCanvas.saveData, n);
		n += 2;
		GameCanvas.bonusB = readShort(GameCanvas.saveData, n);
		n += 2;
		// Eight single bytes at 76 to 83: level index, difficulty, skillTwoUses, last level,
		// damage level and the three mode unlocks.
		GameCanvas.levelIndex = GameCanvas.saveData[n++];
		GameCanvas.difficulty = GameCanvas.saveData[n++];
		GameCanvas.skillTwoUses = GameCanvas.saveData[n++];
		GameCanvas.lastLevel = GameCanvas.saveData[n++];
		GameCanvas.damageLevel = GameCanvas.saveData[n++];
		GameCanvas.mode1Unlocked = GameCanvas.saveData[n++];
		GameCanvas.mode2Unlocked = GameCanvas.saveData[n++];
		GameCanvas.mode3Unlocked = GameCanvas.saveData[n++];
		n = 84;
		for (int i = 0; i < 20; ++i) {
			GameCanvas.levelUnlocked[i] = (GameCanvas.saveData[n] > 0);
			++n;
		}
		// After the level flags, n is 104. The fields sit at 104 (powerGauge short), 106
		// (fadeStep), 107 (fadeLevel short), 109 (difficultyRank int), 113 (currentLevel) and 114.
		GameCanvas.powerGauge = readShort(GameCanvas.saveData, n);
		n += 2;
		GameCanvas.fadeStep = GameCanvas.saveData[n];
		n++;
		GameCanvas.fadeLevel = readShort(GameCanvas.saveData, n);
		n += 2;
		GameCanvas.difficultyRank = readInt(GameCanvas.saveData, n);
		n += 4;
		GameCanvas.currentLevel = GameCanvas.saveData[n++];
		GameCanvas.frameCounter2 = GameCanvas.saveData[n++];
		n = 115;
		for (int i = 0; i < 20; ++i) {
			GameCanvas.storySeen[i] = (GameCanvas.saveData[n] > 0);
			++n;
		}
		n = 138;
		for (int i = 0; i < 60; ++i) {
			GameCanvas.achievedFlags[i] = (GameCanvas.saveData[n] > 0);
			++n;
		}
		n = 135;
		// Only a stored byte of exactly 1 turns these flags on.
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
			// collectedFlags occupy 8624 to 8684, right after the actor records copied in at 223
			// to 8622.
			GameCanvas.collectedFlags[i] = (GameCanvas.saveData[i + 8624] > 0);
		}
		GameCanvas.bonusCountB = GameCanvas.saveData[8686];
		GameCanvas.bonusCountC = GameCanvas.saveData[8687];
		GameCanvas.bonusCountD = GameCanvas.saveData[8688];
	}

	/**
	 * Writes every progress field into saveData in the layout loadSave reads, then stores it to
	 * the slot's record store when storeOnSave is set. Each call increments the save count and
	 * adds the time played since the last save.
	 */
	public static void saveState() {
		int n = 0;
		writeByte(GameCanvas.saveData, n, GameCanvas.selectedMode);
		n = 9;
		writeInt(GameCanvas.saveData, n, GameCanvas.money);
		n += 4;
		for (int i = 0; i < 25; ++i) {
			writeShort(GameCanvas.saveData, n, (short) GameCanvas.counters[i]);
			n += 2;
		}
		// add the seconds played since the last save
		GameCanvas.playTimeSeconds += (int) ((System.currentTimeMillis() - GameCanvas.lastTimeMillis) / 1000L);
		// lastTimeMillis moves forward so the same seconds are not counted twice.
		GameCanvas.lastTimeMillis = System.currentTimeMillis();
		n = 1;
		writeInt(GameCanvas.saveData, n, GameCanvas.playTimeSeconds);
		GameCanvas.saveCount++;
		n += 4;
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
		writeByte(GameCanvas.saveData, n, GameCanvas.skillTwoUses);
		n++;
		writeByte(GameCanvas.saveData, n, GameCanvas.lastLevel);
		n++;
		writeByte(GameCanvas.saveData, n, GameCanvas.damageLevel);
		n++;
		writeByte(GameCanvas.saveData, n, GameCanvas.mode1Unlocked);
		n++;
		writeByte(GameCanvas.saveData, n, GameCanvas.mode2Unlocked);
		n++;
		writeByte(GameCanvas.saveData, n, GameCanvas.mode3Unlocked);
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
		writeShort(GameCanvas.saveData, n, (short) GameCanvas.powerGauge);
		n += 2;
		writeByte(GameCanvas.saveData, n, GameCanvas.fadeStep);
		++n;
		writeShort(GameCanvas.saveData, n, (short) GameCanvas.fadeLevel);
		n += 2;
		// The value is cut to a short before it is written as a four-byte int.
		writeInt(GameCanvas.saveData, n, (short) GameCanvas.difficultyRank);
		n += 4;
		writeByte(GameCanvas.saveData, n, GameCanvas.currentLevel);
		++n;
		writeByte(GameCanvas.saveData, n, GameCanvas.frameCounter2);
		++n;
		n = 115;
		for (int i = 0; i < 20; ++i) {
			// Story flags are only ever written as 1 here, so a flag cleared in memory stays set
			// in saveData until resetGame replaces the array.
			if (GameCanvas.storySeen[i]) {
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
			// The same applies to collectedFlags: only set entries are written.
			if (GameCanvas.collectedFlags[i]) {
				writeByte(GameCanvas.saveData, i + 8624, 1);
			}
		}
		writeByte(GameCanvas.saveData, 8686, GameCanvas.bonusCountB);
		writeByte(GameCanvas.saveData, 8687, GameCanvas.bonusCountC);
		writeByte(GameCanvas.saveData, 8688, GameCanvas.bonusCountD);
		// storeOnSave starts true, so a save normally goes straight into the record store of
		// slotIndex.
		syncSaveData(GameCanvas.storeOnSave);
	}

	/**
	 * Lists all 61 entries three rows at a time. listTop is the first visible row and
	 * listCursor the selected entry.
	 */
	private static void drawItemMenu() {
		drawMenuBackground(false);
		GameCanvas.bgSprite.drawFrame(GameCanvas.screenGraphics, 2, 60, 0, 0, 0, 0);
		final int windowStart = GameCanvas.listTop;
		final int n = GameCanvas.listTop + 3;
		// The highlight sits on the cursor's row, 30 pixels per row from y 63.
		GameCanvas.bgSprite.drawFrame(GameCanvas.screenGraphics, 83, 146, 63 + (GameCanvas.listCursor - windowStart) * 30, 0, 0, 0);
		GameCanvas.bgSprite.drawAnimation(GameCanvas.screenGraphics, 23, 160, 120, 0, 0, 0, true);
		GameCanvas.screenGraphics.setColor(0);
		for (int i = windowStart; i < n; ++i) {
			// Rows are numbered one-based beside each entry.
			drawInt(GameCanvas.screenGraphics, i + 1, 125, 50 + (i - windowStart) * 30, 8, 2, -1);
			if (!GameCanvas.collectedFlags[i]) {
				GameCanvas.bgSprite.drawFrame(GameCanvas.screenGraphics, 89, 95, 65 + (i - windowStart) * 30, 0, 0, 0);
				drawOutlinedText(GameCanvas.screenGraphics, GameCanvas.textTable[433], 125, 66 + (i - windowStart) * 30, 16777215, 0, 36);
			} else {
				// Collected entries below 18 share one animation. Entries 18 to 35 each have their
				// own animation in sheet 49, playing only on the selected row. Entries from 36 use
				// the shop item icons.
				if (i < 18) {
					GameCanvas.sprites[49].drawAnimation(GameCanvas.screenGraphics, 18, 95, 65 + (i - windowStart) * 30, 0, 0, 0, true);
				} else if (i < 36) {
					if (i == GameCanvas.listCursor) {
						GameCanvas.sprites[49].drawAnimation(GameCanvas.screenGraphics, i - 18, 95, 65 + (i - windowStart) * 30, 0, 0, 0, true);
					} else {
						GameCanvas.sprites[49].drawActionFrame(GameCanvas.screenGraphics, i - 18, 0, 95, 65 + (i - windowStart) * 30, 0, 0, 0);
					}
				} else if (i == GameCanvas.listCursor) {
					// Shift binds looser than subtraction, so this reads itemTable[(i - 36) * 4].
					// Entries from 36 up are the 25 shop items; the upgrade menu unlocks entry
					// shopCursor + 36.
					GameCanvas.bgSprite.drawAnimation(GameCanvas.screenGraphics, 8 + (Constants.itemData[i - 18 - 18 << 2] << 1), 95, 65 + (i - windowStart) * 30, 0, 0, 0, true);
				} else {
					GameCanvas.bgSprite.drawActionFrame(GameCanvas.screenGraphics, 8 + (Constants.itemData[i - 18 - 18 << 2] << 1), 0, 95, 65 + (i - windowStart) * 30, 0, 0, 0);
				}
				drawOutlinedText(GameCanvas.screenGraphics, GameCanvas.textTable[i + 435], 125, 66 + (i - windowStart) * 30, 16711680, 0, 36);
			}
		}
		// The description shows placeholder text 433 until the entry is collected, then text 496
		// plus the entry.
		String s = GameCanvas.textTable[433];
		if (GameCanvas.collectedFlags[GameCanvas.listCursor]) {
			s = GameCanvas.textTable[496 + GameCanvas.listCursor];
		}
		drawWrappedText(GameCanvas.screenGraphics, s, 100, 198, 120, 64, 6);
		GameCanvas.bgSprite.drawAnimation(GameCanvas.screenGraphics, 20, 160, 50, 0, 0, 0, true);
		GameCanvas.bgSprite.drawAnimation(GameCanvas.screenGraphics, 22, 160, 140, 0, 0, 0, true);
		drawLayers(48, 50);
		// Moving up from entry 0 wraps to 60, with the window showing 58 to 60.
		if (isButtonPressed(16388)) {
			GameCanvas.menuSelPrev = 0;
			if (--GameCanvas.listCursor < 0) {
				GameCanvas.listCursor = 60;
				GameCanvas.listTop = 60 - 3 + 1;
			} else if (GameCanvas.listCursor < GameCanvas.listTop) {
				GameCanvas.listTop = GameCanvas.listCursor;
			}
		} else if (isButtonPressed(33024)) {
			GameCanvas.menuSelPrev = 0;
			++GameCanvas.listCursor;
			if (GameCanvas.listCursor >= 61) {
				GameCanvas.listCursor = 0;
				GameCanvas.listTop = 0;
			} else if (GameCanvas.listCursor >= GameCanvas.listTop + 3) {
				GameCanvas.listTop++;
			}
		} else if (isButtonPressed(4112)) {
			changeState(37);
		} else if (isButtonPressed(8256)) {
			changeState(14);
		} else if (isButtonPressed(0x50020)) {
			// do nothing
		} else if (isButtonPressed(131072)) {
			changeState(8);
		}
	}

	/**
	 * Collects the ids of items with a positive count in id order. Counts of 0, 2, 0 and 1 for ids
	 * 0 to 3 give ownedIndexes 1 and 3 and ownedTotal 2.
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
	 * Shows only items with a positive count, indexed through ownedIndexes; shopCursor is a
	 * position in that list, not an item id.
	 */
	private static void drawOwnedMenu() {
		drawMenuBackground(false);
		GameCanvas.bgSprite.drawFrame(GameCanvas.screenGraphics, 5, 60, 0, 0, 0, 0);
		GameCanvas.bgSprite.drawAnimation(GameCanvas.screenGraphics, 23, 160, 120, 0, 0, 0, true);
		// With nothing owned, only the frame and any open dialog are drawn.
		if (GameCanvas.ownedTotal > 0) {
			int windowStart = GameCanvas.listTop;
			int windowEnd = GameCanvas.listTop + 3;
			// visibleRows is the number of rows the window may hold, cut to ownedTotal when fewer
			// items remain than fit.
			int visibleRows = 3;
			if (GameCanvas.ownedTotal < GameCanvas.listTop + 3) {
				windowEnd = GameCanvas.ownedTotal;
				visibleRows = GameCanvas.ownedTotal;
			}
			GameCanvas.bgSprite.drawFrame(GameCanvas.screenGraphics, 83, 146, 63 + (GameCanvas.shopCursor - windowStart) * 30, 0, 0, 0);
			for (int i = windowStart; i < windowEnd; ++i) {
				if (GameCanvas.shopCursor == i) {
					// The icon animation comes from field 0 of the item's four-int record in
					// itemData: 8 + 2 * field 0 for the selected row, one less for the others.
					GameCanvas.bgSprite.drawAnimation(GameCanvas.screenGraphics, 8 + (Constants.itemData[GameCanvas.ownedIndexes[i] << 2] << 1), 95, 65 + (i - windowStart) * 30, 0, 0, 0, true);
				} else {
					GameCanvas.bgSprite.drawAnimation(GameCanvas.screenGraphics, 7 + (Constants.itemData[GameCanvas.ownedIndexes[i] << 2] << 1), 95, 65 + (i - windowStart) * 30, 0, 0, 0, true);
				}
				drawOutlinedText(GameCanvas.screenGraphics, GameCanvas.textTable[471 + GameCanvas.ownedIndexes[i]], 125, 66 + (i - windowStart) * 30, 16777215, 0, 36);
				drawInt(GameCanvas.screenGraphics, GameCanvas.counters[GameCanvas.ownedIndexes[i]], 200, 50 + (i - windowStart) * 30, 0, 2, -1);
			}
			// Fields 1 and 2 of the record are shown under the list, the second with a percent
			// sign.
			drawInt(GameCanvas.screenGraphics, Constants.itemData[(GameCanvas.ownedIndexes[GameCanvas.shopCursor] << 2) + 1], 115, 170, 0, 2, -1);
			drawText(Constants.itemData[(GameCanvas.ownedIndexes[GameCanvas.shopCursor] << 2) + 2] + "%", 205, 170, 0, 2, -1);
			drawWrappedText(GameCanvas.screenGraphics, GameCanvas.textTable[532 + GameCanvas.ownedIndexes[GameCanvas.shopCursor]], 100, 208, 120, 28, 6);
			if (isButtonPressed(16388)) {
				GameCanvas.menuSelPrev = 0;
				if (--GameCanvas.shopCursor < 0) {
					GameCanvas.shopCursor = GameCanvas.ownedTotal - 1;
					// Wrapping up from the first entry puts the last one on the bottom row. With 5
					// owned items, that gives shopCursor 4 and listTop 2.
					GameCanvas.listTop = GameCanvas.shopCursor - visibleRows + 1;
				} else if (GameCanvas.shopCursor < GameCanvas.listTop) {
					GameCanvas.listTop = GameCanvas.shopCursor;
				}
			} else if (isButtonPressed(33024)) {
				GameCanvas.menuSelPrev = 0;
				++GameCanvas.shopCursor;
				if (GameCanvas.shopCursor >= GameCanvas.ownedTotal) {
					GameCanvas.shopCursor = 0;
					GameCanvas.listTop = 0;
				} else if (GameCanvas.shopCursor >= GameCanvas.listTop + visibleRows) {
					GameCanvas.listTop++;
				}
			} else if (isButtonPressed(0x50020)) {
				// Using an item takes one from its count, remembers it in healingItem for the HUD
				// preview and resets buttonFocus. The owned list is not rebuilt until the screen
				// is entered again.
				if (GameCanvas.counters[GameCanvas.ownedIndexes[GameCanvas.shopCursor]] > 0) {
					GameCanvas.healingItem = GameCanvas.ownedIndexes[GameCanvas.shopCursor];
					GameCanvas.counters[GameCanvas.healingItem]--;
					GameCanvas.hintText = GameCanvas.textTable[434] + GameCanvas.textTable[471 + GameCanvas.healingItem];
					GameCanvas.scrollPos = 0;
					GameCanvas.buttonFocus = GameCanvas.defaultFocus;
				} else {
					GameCanvas.hintText = GameCanvas.textTable[433];
				}
				GameCanvas.menuDialogOpen = true;
			}
		}
		if (GameCanvas.menuDialogOpen) {
			fillClippedRect(GameCanvas.screenGraphics, -1157627904, 0, 0, 320, 240);
			GameCanvas.sprites[23].drawAnimation(GameCanvas.screenGraphics, 5, 0, 85, 0, 0, 0, false);
			drawOutlinedText(GameCanvas.screenGraphics, GameCanvas.hintText, 160, 120, 16777215, 0, 33);
			drawLayers(-1, 50);
			if (isButtonPressed(131072)) {
				GameCanvas.menuDialogOpen = false;
			}
		} else {
			GameCanvas.bgSprite.drawAnimation(GameCanvas.screenGraphics, 20, 160, 50, 0, 0, 0, true);
			GameCanvas.bgSprite.drawAnimation(GameCanvas.screenGraphics, 22, 160, 140, 0, 0, 0, true);
			drawLayers(48, 50);
			if (isButtonPressed(4112)) {
				changeState(14);
				GameCanvas.listCursor = 0;
			} else if (isButtonPressed(8256)) {
				changeState(34);
				GameCanvas.listCursor = 0;
			} else if (isButtonPressed(131072)) {
				changeState(8);
			}
		}
	}

	/**
	 * Lists all 25 shop items three rows at a time, each with its price from field 3 of its
	 * four-int record in itemData. Buying takes money and adds one to the item's count.
	 */
	private static void drawItemShop() {
		drawMenuBackground(false);
		GameCanvas.bgSprite.drawFrame(GameCanvas.screenGraphics, 3, 60, 0, 0, 0, 0);
		final int windowStart = GameCanvas.listTop;
		final int n = GameCanvas.listTop + 3;
		GameCanvas.bgSprite.drawFrame(GameCanvas.screenGraphics, 83, 146, 63 + (GameCanvas.shopCursor - windowStart) * 30, 0, 0, 0);
		drawInt(GameCanvas.screenGraphics, GameCanvas.money, 150, 142, 0, 2, -1);
		GameCanvas.screenGraphics.setColor(0);
		for (int i = windowStart; i < n; ++i) {
			if (GameCanvas.shopCursor == i) {
				GameCanvas.sprites[38].drawAnimation(GameCanvas.screenGraphics, 3, 190, 65 + (i - windowStart) * 30, 0, 0, 0, true);
				GameCanvas.bgSprite.drawAnimation(GameCanvas.screenGraphics, 8 + (Constants.itemData[i << 2] << 1), 95, 65 + (i - windowStart) * 30, 0, 0, 0, true);
			} else {
				GameCanvas.sprites[38].drawFrame(GameCanvas.screenGraphics, 24, 190, 65 + (i - windowStart) * 30, 0, 0, 0);
				GameCanvas.bgSprite.drawAnimation(GameCanvas.screenGraphics, 7 + (Constants.itemData[i << 2] << 1), 95, 65 + (i - windowStart) * 30, 0, 0, 0, true);
			}
			drawOutlinedText(GameCanvas.screenGraphics, GameCanvas.textTable[471 + i], 125, 66 + (i - windowStart) * 30, 16777215, 0, 36);
			drawInt(GameCanvas.screenGraphics, Constants.itemData[(i << 2) + 3], 200, 50 + (i - windowStart) * 30, 0, 2, -1);
		}
		drawInt(GameCanvas.screenGraphics, Constants.itemData[(GameCanvas.shopCursor << 2) + 1], 115, 170, 0, 2, -1);
		drawText(Constants.itemData[(GameCanvas.shopCursor << 2) + 2] + "%", 205, 170, 0, 2, -1);
		GameCanvas.screenGraphics.setColor(0);
		drawWrappedText(GameCanvas.screenGraphics, GameCanvas.textTable[532 + GameCanvas.shopCursor], 100, 208, 120, 28, 6);
		if (GameCanvas.menuDialogOpen) {
			fillClippedRect(GameCanvas.screenGraphics, -1157627904, 0, 0, 320, 240);
			GameCanvas.sprites[23].drawAnimation(GameCanvas.screenGraphics, 5, 0, 85, 0, 0, 0, false);
			drawTextLines(GameCanvas.screenGraphics, GameCanvas.hintText, 160, 120, 33, 180, 2);
			drawLayers(-1, 50);
			if (isButtonPressed(131072)) {
				GameCanvas.menuDialogOpen = false;
				// Closing the dialog after a purchase marks the item as collected (entry 36 +
				// item) the first time, and slides in the unlock box. The test compares against
				// the same String object that was assigned for "not enough money".
				if (GameCanvas.hintText != GameCanvas.textTable[427]) {
					if (!GameCanvas.collectedFlags[GameCanvas.shopCursor + 36]) {
						GameCanvas.collectedFlags[GameCanvas.shopCursor + 36] = true;
						initTextScroll(GameCanvas.shopCursor + 36);
					}
				}
			}
		} else {
			GameCanvas.bgSprite.drawAnimation(GameCanvas.screenGraphics, 20, 160, 50, 0, 0, 0, true);
			GameCanvas.bgSprite.drawAnimation(GameCanvas.screenGraphics, 22, 160, 140, 0, 0, 0, true);
			drawLayers(48, 50);
			if (isButtonPressed(16388)) {
				GameCanvas.menuSelPrev = 0;
				if (--GameCanvas.shopCursor < 0) {
					GameCanvas.shopCursor = 24;
					// Moving up from item 0 wraps to item 24, with the window showing 22 to 24.
					GameCanvas.listTop = 24 - 3 + 1;
				} else if (GameCanvas.shopCursor < GameCanvas.listTop) {
					GameCanvas.listTop = GameCanvas.shopCursor;
				}
			} else if (isButtonPressed(33024)) {
				GameCanvas.menuSelPrev = 0;
				++GameCanvas.shopCursor;
				if (GameCanvas.shopCursor >= 25) {
					GameCanvas.shopCursor = 0;
					GameCanvas.listTop = 0;
				} else if (GameCanvas.shopCursor >= GameCanvas.listTop + 3) {
					GameCanvas.listTop++;
				}
			} else if (isButtonPressed(0x50020)) {
				// Text 428 has two "x" marks, filled with the price and then the money left. With
				// 100 money and a price of 30, the text shows 30 and then 70.
				if (GameCanvas.money >= Constants.itemData[(GameCanvas.shopCursor << 2) + 3]) {
					GameCanvas.counters[GameCanvas.shopCursor]++;
					GameCanvas.money -= Constants.itemData[(GameCanvas.shopCursor << 2) + 3];
					GameCanvas.hintText = GameCanvas.textTable[428];
					GameCanvas.hintText = replaceToken(GameCanvas.hintText, "x", "" + Constants.itemData[(GameCanvas.shopCursor << 2) + 3]);
					GameCanvas.hintText = replaceToken(GameCanvas.hintText, "x", "" + GameCanvas.money);
				} else {
					GameCanvas.hintText = GameCanvas.textTable[427];
				}
				GameCanvas.menuDialogOpen = true;
				GameCanvas.sprites[23].resetAnimation(5);
			} else if (isButtonPressed(131072)) {
				changeState(8);
			}
		}
	}

	/**
	 * Three fixed entries with no scrolling, so shopCursor stays in 0..2 and the window offset is
	 * not used.
	 */
	private static void drawModeShop() {
		drawMenuBackground(false);
		GameCanvas.bgSprite.drawFrame(GameCanvas.screenGraphics, 4, 60, 0, 0, 0, 0);
		GameCanvas.bgSprite.drawFrame(GameCanvas.screenGraphics, 83, 146, 63 + GameCanvas.shopCursor * 30, 0, 0, 0);
		drawInt(GameCanvas.screenGraphics, GameCanvas.money, 150, 142, 0, 2, -1);
		GameCanvas.screenGraphics.setColor(0);
		for (int i = 0; i < 3; ++i) {
			drawOutlinedText(GameCanvas.screenGraphics, GameCanvas.textTable[592 + i], 105, 66 + i * 30, 16777215, 0, 36);
			drawInt(GameCanvas.screenGraphics, GameCanvas.modePrices[i], 210, 53 + i * 30, 0, 2, -1);
			GameCanvas.bgSprite.drawFrame(GameCanvas.screenGraphics, i + 100, 90, 65 + i * 30, 0, 0, 0);
		}
		drawWrappedText(GameCanvas.screenGraphics, GameCanvas.textTable[595 + GameCanvas.shopCursor], 100, 196, 120, 60, 6);
		if (GameCanvas.menuDialogOpen) {
			fillClippedRect(GameCanvas.screenGraphics, -1157627904, 0, 0, 320, 240);
			GameCanvas.sprites[23].drawAnimation(GameCanvas.screenGraphics, 5, 0, 85, 0, 0, 0, false);
			drawTextLines(GameCanvas.screenGraphics, GameCanvas.textTable[GameCanvas.dialogState], 160, 120, 33, 180, 2);
			if (GameCanvas.dialogState == 598) {
				drawLayers(48, 52);
				if (isButtonPressed(262144)) {
					// The price shown is taken here, on confirmation, not when the dialog opens.
					GameCanvas.money -= GameCanvas.modePrices[GameCanvas.shopCursor];
					// After buying, the dialog switches to the per-entry result text 600 +
					// shopCursor, which closes on the plain path below.
					GameCanvas.dialogState = 600 + GameCanvas.shopCursor;
					GameCanvas.sprites[23].resetAnimation(5);
					if (GameCanvas.shopCursor == 0) {
						GameCanvas.mode1Unlocked = 1;
					} else if (GameCanvas.shopCursor == 1) {
						GameCanvas.mode2Unlocked = 1;
					} else if (GameCanvas.shopCursor == 2) {
						GameCanvas.mode3Unlocked = 1;
					}
				} else if (isButtonPressed(131072)) {
					GameCanvas.menuDialogOpen = false;
				}
			} else {
				drawLayers(-1, 50);
				if (isButtonPressed(131072)) {
					GameCanvas.menuDialogOpen = false;
				}
			}
		} else {
			GameCanvas.bgSprite.drawAnimation(GameCanvas.screenGraphics, 20, 160, 50, 0, 0, 0, true);
			GameCanvas.bgSprite.drawAnimation(GameCanvas.screenGraphics, 22, 160, 140, 0, 0, 0, true);
			drawLayers(48, 50);
			if (isButtonPressed(16388)) {
				GameCanvas.menuSelPrev = 0;
				GameCanvas.shopCursor = (GameCanvas.shopCursor - 1 + 3) % 3;
			} else if (isButtonPressed(33024)) {
				GameCanvas.menuSelPrev = 0;
				GameCanvas.shopCursor = (GameCanvas.shopCursor + 1) % 3;
			} else if (isButtonPressed(0x50020)) {
				if (canStartMode(1 + GameCanvas.shopCursor)) {
					GameCanvas.dialogState = 599;
				} else if (GameCanvas.money >= GameCanvas.modePrices[GameCanvas.shopCursor]) {
					// Affordability is checked against modePrices, and the 598 dialog then asks
					// for a second confirmation before anything changes.
					GameCanvas.dialogState = 598;
				} else {
					GameCanvas.dialogState = 427;
				}
				GameCanvas.menuDialogOpen = true;
				GameCanvas.sprites[23].resetAnimation(5);
			} else if (isButtonPressed(131072)) {
				changeState(8);
			}
		}
	}

	/**
	 * The argument is not read; every call adds one to actionCounts[3].
	 */
	public static void countAction(final int n) {
		GameCanvas.actionCounts[3]++;
	}

	private static void clearActionCounts() {
		for (int i = 0; i < 5; ++i) {
			GameCanvas.actionCounts[i] = 0;
		}
	}
	public static int timer;
	public static int lives;
	public static int level;
	public static int targetX;
	public static int targetY;
	public static int bonusItemCount;
	public static int bonusKeyCount;
	public static int playerX;
	public static int playerY;
	public static boolean[] achievements;
	public static int pickupCount;
	public static boolean paused;
	public static int bestLevel;
	private static int actionPhase;
	public static boolean isJumping;
	public static boolean isFalling;
	public static boolean isGrounded;
	public static boolean isAttacking;
	public static boolean isHurt;
	public static boolean isDead;
	public static int hurtTimer;
	public static boolean canMove;
	public static int velocityX;
	public static int velocityY;
	private static boolean comboEffectActive;
	private static int rhythmPhase;
	private static int comboFade;
	private static int rhythmFrame;
	private static int noteIndex;
	private static int hitPercent;
	private static int goodHits;
	private static int perfectHits;
	private static int missedHits;
	private static int[][] notes;
	private static int comboLevel;
	private static int flyStep;
	private static int flyTarget;
	private static int flySteps;
	private static int resultAnim;
	private static int flyX;
	private static int flyY;
	private static int flyDeltaX;
	private static int flyDeltaY;
	private static int songIndex;
	private static int wipeStyle;
	private static int wipeProgress;
	private static int wipeColor;
	private static int fadePrev;
	private static int[] infoMenuItems;
	private static int previewAnim;
	private static int levelCursor;
	private static boolean slotDialogOpen;
	private static int slotDialogText;
	private static int choiceCursor;
	private static int dialogY;
	public static int slotScore;

	/**
	 * Level start: clears mission progress and the player movement flags, leaving the player
	 * grounded and able to move.
	 */
	static void resetState(){
		missionProgress = 0;
		actionPhase = 0;
		isJumping = false;
		isFalling = false;
		isGrounded = true;
		isAttacking = false;
		isHurt = false;
		isDead = false;
		hurtTimer = 0;
		canMove = true;
		velocityX = 0;
		velocityY = 0;
	}

	/**
	 * Scores one note. flag 0 is a miss and breaks the combo, any other value raises it up to 3. A
	 * positive key digit i also starts the key fly, with result animation 4 and the combo burst
	 * when a combo is running, or 5 otherwise.
	 */
	private static void recordNoteResult(int i, int flag)
	{
		comboFade = 0;
		
		if (flag == 0)
			comboLevel = 0;
		else if (comboLevel < 3)
			++comboLevel;
		
		sprites[24].resetAnimation(comboLevel);
		
		if (i <= 0)
			return;
			
		if (comboLevel > 0) {
			resultAnim = 4;
			comboEffectActive = true;
			sprites[25].resetAnimation(0);
		} else
			resultAnim = 5;
		
		startKeyFly(i);
		sprites[24].resetAnimation(resultAnim);
	}
	
	/**
	 * Starts the key icon flying from (160, 180) to the cell of key slot in a 3-column grid. Keys
	 * 1 to 3 take 3 steps, 4 to 6 take 2 and 7 to 9 take 1. Key 5 aims at (155, 140) in 2 steps of
	 * -2 and -20 pixels.
	 */
	private static void startKeyFly(int slot) {
		
		if (slot <= 0)
			return;
		
		flyStep = 1;
		flyTarget = slot;
		
		flyX = 160;
		flyY = 180;
		
		if (slot <= 3) {
			flySteps = 3;
		} else if (slot <= 6) {
			flySteps = 2;
		} else {
			flySteps = 1;
		}
		
		// per-step movement towards the slot cell in a 3-column grid
		flyDeltaX = (((90 + (65 * ((flyTarget - 1) % 3))) - 160) / flySteps);
		flyDeltaY = (((90 + (50 * ((flyTarget - 1) / 3))) - 180) / flySteps);
	}
	
	/**
	 * Draws and runs the rhythm game. In phase 0, notes scroll left 5 pixels a frame and the
	 * player presses each note's digit while it crosses the hit zone. Phase 1 shows the result,
	 * and confirming with 80% or more hits applies the reward to Actor.target.
	 */
	private static void drawRhythmGame()
	{
		fillRect(screenGraphics, 8421496, 0, 0, 320, 240);
		
		if (Actor.target.actorType == 53) {
			
			sprites[24].drawAnimation(screenGraphics, 1, 0, 0, 0, 0, 0, true);
		} else {
			
			sprites[24].drawAnimation(screenGraphics, 0, 0, 0, 0, 0, 0, true);
		}

		// Each note is [key digit, x, unused, result], with result -1 pending, 0 missed, 1 good
		// and 2 perfect. The hit zone is x 83 to 113, and the zone marker shows while the current
		// note is inside it.
		if (notes[noteIndex][1] > 82 && notes[noteIndex][1] < 114) {
			
			if (Actor.target.actorType == 53) {
				
				sprites[24].drawFrame(screenGraphics, 31, 98, 30, 0, 0, 0);
			} else {
				
				sprites[24].drawFrame(screenGraphics, 30, 98, 30, 0, 0, 0);
			}
		}
		rhythmFrame += 1;
		
		if (rhythmPhase == 0) {
			
			if (noteIndex < Constants.songNotes[songIndex].length) {
				
				if (anyButtonPressed()) {
					
					// A press inside the zone judges the note: the right key at x 91 to 105 is
					// perfect, the right key elsewhere in the zone is good, and a wrong key is a
					// miss. A press outside the zone only flies the key icon.
					if (notes[noteIndex][1] > 82 && notes[noteIndex][1] < 114) {
						
				        if (isButtonPressed(Constants.powersOfTwo[notes[noteIndex][0]])) { 
				        	
							if (notes[noteIndex][1] < 106 && notes[noteIndex][1] > 90) {
								
								notes[noteIndex][3] = 2;
								recordNoteResult(getPressedDigit(), 2);
							} else {
								
								notes[noteIndex][3] = 1;
								recordNoteResult(getPressedDigit(), 1);
							} 
						} else {
							
							notes[noteIndex][3] = -1;
							recordNoteResult(getPressedDigit(), 0);
						}
					} else if (flyStep == 0 || resultAnim == 5) {
						
						startKeyFly(getPressedDigit());
						resultAnim = 5;
					} 
				}
				
				// Once the current note has scrolled past x 82 it is settled, and a note still at
				// -1 breaks the combo. The -1 passed to recordNoteResult starts no fly animation.
				if (notes[noteIndex][1] < 82) {
					
					if (notes[noteIndex][3] < 0)
						recordNoteResult(-1, 0);

					// After the last note, the phase ends and the results are tallied. hitPercent
					// counts good and perfect hits, so 8 of 10 notes gives 80, just enough to
					// pass.
					if (++noteIndex >= Constants.songNotes[songIndex].length) {
						
						noteIndex = 0;
						rhythmPhase++;

						for (int idx = 0; idx < Constants.songNotes[songIndex].length; idx++) {
							
							if (notes[idx][3] == 1) {
								goodHits++;
							} else if (notes[idx][3] == 2) {
								perfectHits++;
							} else {
								missedHits++;
							}
						}
						hitPercent = (goodHits + perfectHits) * 100 / Constants.songNotes[songIndex].length;
					} 
				} 
			} 
			
			if (comboEffectActive && sprites[25].drawAnimation(screenGraphics, 0, 98, 30, 0, 0, 0, false)) { 

				comboEffectActive = false;
				sprites[25].resetAnimation(0);
			} 

			// Every note moves 5 pixels left per frame, including ones already past or not yet
			// shown.
			for (int i = 0; i < Constants.songNotes[songIndex].length; i++) {
				
				notes[i][1] -= 5;
				sprites[24].drawFrame(screenGraphics, 2 + notes[i][0] - 1, notes[i][1], 30, 0, 0, 0);
			} 
			
			// The combo label rises one pixel a frame for 30 frames after each judged note.
			if (comboFade < 30) {
				
				comboFade += 1;
				screenGraphics.setColor(0);
				sprites[24].drawAnimation(screenGraphics, 15 + comboLevel, 160, 80 - comboFade, 0, 0, 0, true);
			} 
			
			// flyStep 0 shows the idle key. Steps 1 to flySteps move the icon, and after that the
			// result animation plays once at the end point before flyStep returns to 0.
			if (flyStep == 0) {
				
				sprites[24].drawAnimation(screenGraphics, 2, 160, 180, 0, 0, 0, true);
			} else if (flyStep > 0 && flyStep < flySteps + 1) {
				
				sprites[24].drawAnimation(screenGraphics, 3, flyX, flyY, 0, 0, 0, true);
				
				flyStep++;
				flyX = 160 + (flyDeltaX * (flyStep - 1));
				flyY = 180 + (flyDeltaY * (flyStep - 1));
			} else {
				
				if (sprites[24].drawAnimation(screenGraphics, resultAnim, flyX, flyY, 0, 0, 0, false)) {
					
					sprites[24].resetAnimation(resultAnim);
					comboFade = 30;
					flyStep = 0;
				} 
			} 
			
			drawLayers(-1, 50);

	        if (isButtonPressed(131072)) {

	        	rhythmPhase = 0;
				changeState(8);
	        	return;
	        }
		} else if (rhythmPhase == 1) {
			
			if (sprites[23].drawAnimation(screenGraphics, 5, 0, 85, 0, 0, 0, false)) { 
				if (hitPercent >= 80) {
					
					sprites[23].drawFrame(screenGraphics, 61, 160, 120, 0, 0, 0);
				} else {
					
					sprites[23].drawFrame(screenGraphics, 62, 160, 120, 0, 0, 0);
				}
			}
		    drawLayers(48, -1);
		    // The reward is applied only on a pass. A type 53 target in state 2 starts script 3;
		    // otherwise it collects its flag and shows one of two dialogs, depending on whether
		    // all 18 flags are now set. Other targets undo their tile group and move from state 10
		    // to 11 or from 12 to 13.
		    if (isButtonPressed(262144)) {
				
				if (hitPercent >= 80) {
					
					if (Actor.target != null) {
						
						if (Actor.target.actorType == 53) {
							if (Actor.target.state == 2) {
								startScript(3);
							} else {
								collectedFlags[Actor.target.flagIndex] = true;
								
				                initTextScroll(Actor.target.flagIndex);
				                if (allFlagsSet()) {
				                	
				                	setupDialog(11, 424, 424);
				                } else {
				                	
				                	setupDialog(11, 423, 423);
				                }
							}
						} else {
							if (Actor.target.state == 10) {
								
				                restoreTiles(Actor.target.tileGroup);
								Actor.target.setState(11);
								Actor.target.applyState();
							} else if (Actor.target.state == 12) {
								
				                restoreTiles(Actor.target.tileGroup);
	            				Actor.target.setState(13);
	            				Actor.target.applyState();
							} 
						} 
					} 
					actionIconActor = null;
				} 	
				changeState(8);
	            clearInputState();
				player.resume();
	        }			
		} 
	}

	/**
	 * Sets up a song. A negative song picks one of 0 to 6. The first note starts at x 320, and
	 * each next one starts 20 pixels per gap unit further right. Gaps of 2 and 3 give notes at
	 * 320, 360 and 420.
	 */
	public static void startRhythmGame(int song, int unused)
	{
		if (song < 0)
			song = randomRange(0, 7);

		randomRange(0, 6);
		
		songIndex = song;
		
		notes = new int[Constants.songNotes[songIndex].length][4];
		notes[0][0] = Constants.songNotes[songIndex][0];
		notes[0][1] = 320;
		notes[0][3] = -1;
		
		for (int i = 1; i < Constants.songNotes[songIndex].length; i++) {
			
			notes[i][0] = Constants.songNotes[songIndex][i];
			notes[i][1] = notes[i - 1][1] + (Constants.songNoteGaps[songIndex][i - 1] * 20);
			notes[i][3] = -1;
		}
		
		noteIndex = 0;
		hitPercent = 0;
		comboFade = 30;
		rhythmPhase = 0;
		goodHits = 0;
		perfectHits = 0;
		missedHits = 0;
		flyStep = 0;
	}
	
	/**
	 * Draws the loading picture: a full-screen fill in the previous wipe colour, a wipe growing 3
	 * steps a frame in the new colour, a percentage and the banner animation. Styles 0 and 1 stop
	 * after 30 steps and 2 and 3 after 40. The wipe then holds 10 frames before the next style
	 * starts.
	 */
	private static void drawLoadingScreen(int elapsed, int cycleLength) {
		
		fillRect(screenGraphics, fadePrev, 0, 0, 320, 240);
		
		if (wipeHold == 0) {
			
			drawWipe(wipeProgress, wipeColor, wipeStyle, true);
			wipeProgress += 3;
			
			if ((wipeStyle == 0 || wipeStyle == 1) && wipeProgress > 30) {
				
				wipeHold++;
			} else if ((wipeStyle == 3 || wipeStyle == 2) && wipeProgress > 40) {

				wipeHold++;
			}
		} else {
			
			wipeHold++;

			if (wipeHold > 10) {
				wipeHold = 0;
				wipeProgress = 0;
				wipeStyle = (wipeStyle + 1) % 4;

				// pick a new wipe colour different from the current one
				fadePrev = wipeColor;
				// The new colour is drawn again until it differs from the one now used as
				// background.
				while (wipeColor == fadePrev) {

					wipeColor = Constants.wipeColors[randomRange(0, Constants.wipeColors.length)];
				}
			}
		}
		
		// Progress is elapsed out of 96 ticks; tick 48 shows 50.
		drawInt(screenGraphics, elapsed * 100 / 96, 120, 200, 0, 2, -1);
		
		bannerSprite.drawAnimation(screenGraphics, 0, 100, 180, 0, 0, 0, true);
	}

	static boolean isIntroSceneLevel(int level) {
		if (level < 0) return false;
		// Only level equal to 11 or 12 returns true, since 6144 is 2048 + 4096. Java masks a long
		// shift count to its low six bits, so level of 64 or more wraps round: 75 acts as 11 and
		// returns true.
		return (1L << level & 6144L) != 0L;
	}

	/**
	 * Shows ten volume bars 6 to 15 pixels tall, filled up to musicVolume. 4112 lowers and 8256
	 * raises the volume between 0 and 10. Reaching 0 turns music off and stops it, and any raise
	 * above 0 turns it back on.
	 */
	private static void drawSoundSettings() {
		screenGraphics.setClip(0, 0, 320, 240);
		drawMenuBackground(true);
		screenGraphics.setClip(0, 0, 320, 240);
		setFontAndColor(screenGraphics, dialogFont, 16711680);
		drawOutlinedText(screenGraphics, "\u58f0\u97f3\uff1a", 100, 70, 16711680, 0, 20);
		setFontAndColor(screenGraphics, dialogFont, 16711680);
		
		// volume bars, growing in height
		for (int i = 0; i < 10; i++) {
			if (i < musicVolume) {
				screenGraphics.fillRect(170 + i * 6, 80 - (6 + i), 3, 6 + i);
			}
			screenGraphics.drawRect(170 + i * 6, 80 - (6 + i), 3, 6 + i);
		}
		
		drawLayers(-1, 50);
		if (isButtonPressed(4112)) {
			if (--musicVolume < 0) {
				musicVolume = 0;
			}
			if (musicVolume == 0) {
				musicEnabled = false;
			}
			if (!musicEnabled) {
				stopMusic();
				stopMusic();
			}
			if (musicEnabled) {}
		} else if (isButtonPressed(8256)) {
			if (++musicVolume > 10) {
				musicVolume = 10;
			}
			if (musicVolume > 0) {
				musicEnabled = true;
			}
			if (!musicEnabled) {
				stopMusic();
				stopMusic();
			}
			if (musicEnabled) {}
		} else if (isButtonPressed(131072)) {
			if (previousScreen == 14) {
				helpPage = 0;
			}
			changeState(previousScreen);
		}
		
		// 49412 is any of the 2/8 key pairs; it only resets helpPage here.
		if (isButtonPressed(49412)) {
			helpPage = 0;
			return;
		}
		if (isButtonPressed(131072)) {
			if (previousScreen == 14) {
				helpPage = 0;
			}
			changeState(previousScreen);
		}
	}

	private static void drawMenuBackground(boolean withFrame) {
		fillRect(screenGraphics, 0, 0, 0, 320, 240);
		if (withFrame) {
			bgSprite.drawFrame(screenGraphics, 0, 156, 143, 0, 0, 0);
		}
	}

	/**
	 * Reloads the slot preview sprite from pack "/2" with the palette of mode. Mode 3 also takes
	 * sheet 1 as an extra layer, which is dropped once configured.
	 */
	private static void loadPreviewSprite(int mode, boolean reload) {
		try {
			if (sprites[0] == null || reload) {
				openPack("/2");
				sprites[0] = loadSprite(0);
				if (mode == 3) {
					sprites[0].selectPalette(mode);
					sprites[1] = loadSprite(1);
					sprites[0].configure(mode, 0, 50, sprites[1]);
					sprites[1] = null;
				} else {
					sprites[0].selectPalette(mode);
					sprites[0].configure(mode, 0, 50, -1);
				}
				closePack();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Marks slots whose storage holds a game. An entry is only ever set here; the delete path in
	 * drawSlotMenu is what clears one.
	 */
	private static void refreshSlots() {
		for (int i = 0; i < 3; i++) {
			if (hasSaveData(i)) {
				slotUsed[i] = true;
			}
		}
	}

	/**
	 * Draws two choices 60 pixels apart, highlighting choiceCursor with an animation and an orange
	 * label.
	 */
	private static void drawChoices(String[] choices) {
		for (int i = 0; i < 2; i++) {
			bgSprite.drawFrame(screenGraphics, 98, 110 + i * 60, 120, 0, 0, 0);
			if (choiceCursor == i) {
				bgSprite.drawAnimation(screenGraphics, 24, 110 + i * 60, 130, 0, 0, 0, true);
				drawOutlinedText(screenGraphics, choices[i], 130 + i * 60, 130, 16742957, 0, 33);
			} else {
				drawOutlinedText(screenGraphics, choices[i], 130 + i * 60, 130, 16777215, 0, 33);
			}
		}
	}

	/**
	 * Shows the three slots and the chosen slot's mode, score and play time, with a dialog on top.
	 * The dialog text id is the state: 415 start a new game, 417 mode locked, 418 load or delete,
	 * 419 confirm delete, 420 deleted.
	 */
	private static void drawSlotMenu() {
		drawMenuBackground(false);
		bgSprite.drawAnimation(screenGraphics, 4, 0, 0, 0, 0, 0, !slotDialogOpen);
		bgSprite.drawAnimation(screenGraphics, 5, 0, 0, 0, 0, 0, !slotDialogOpen);
		bgSprite.drawFrame(screenGraphics, 61 + slotIndex, 0, 0, 0, 0, 0);
		
		for (int i = 0; i < 3; i++) {
			if (slotUsed[i]) {
				bgSprite.drawFrame(screenGraphics, i + 64, 93 + i * 52, 55, 0, 0, 0);
			} else {
				bgSprite.drawFrame(screenGraphics, 67, 93 + i * 52, 55, 0, 0, 0);
			}
		}
		
		if (!canStartMode(selectedMode)) {
			bgSprite.drawFrame(screenGraphics, 90, 80, 205, 0, 0, 0);
		} else if (!slotUsed[slotIndex]) {
			if (sprites[0].drawAnimation(screenGraphics, previewAnim, 80, 205, 0, 0, 0, false)) {
				if (randomRange(0, 100) < 30) {
					previewAnim = 4;
				} else {
					previewAnim = 1;
				}
				sprites[0].resetAnimation(previewAnim);
			}
		} else {
			if (sprites[0].drawAnimation(screenGraphics, previewAnim, 80, 205, 0, 0, 0, false)) {
				if (randomRange(0, 100) < 30) {
					previewAnim = 4;
				} else {
					previewAnim = 1;
				}
				sprites[0].resetAnimation(previewAnim);
			}
		}
		
		if (slotUsed[slotIndex]) {
			drawOutlinedText(screenGraphics, textTable[429 + selectedMode], 160, 182, 16777215, 0, 20);
			drawInt(screenGraphics, slotScore, 160, 147, 0, 2, -1);
			drawTime(playTimeSeconds, 160, 167);
			if (bonusItemCount > 0) {
				sprites[38].drawFrame(screenGraphics, 34, 172, 255, 0, 0, 0);
			}
			if (bonusKeyCount > 0) {
				sprites[38].drawFrame(screenGraphics, 35, 197, 255, 0, 0, 0);
			}
		} else {
			drawOutlinedText(screenGraphics, TableData.modeLabels[0], 160, 182, 16777215, 0, 20);
			drawInt(screenGraphics, 0, 160, 147, 0, 2, -1);
			drawTime(0, 160, 167);
		}
		
		if (slotDialogOpen) {
			fillClippedRect(screenGraphics, -1157627904, 0, 0, 320, 240);
			sprites[23].drawAnimation(screenGraphics, 5, 0, 85, 0, 0, 0, false);
			if (slotDialogText == 418) {
				drawChoices(loadDeleteTexts);
				drawLayers(48, 50);
				// 12368 is any of the 4/6 key pairs, toggling between the two choices.
				if (isButtonPressed(12368)) {
					choiceCursor = (choiceCursor + 1) % 2;
					return;
				}
				if (isButtonPressed(327712)) {
					if (choiceCursor == 0) {
						// Loading reads the slot, writes the displayed mode into byte 0 so
						// loadSave applies it, and copies the actor records back before the level
						// loads.
						lastTimeMillis = System.currentTimeMillis();
						syncSaveData(false);
						writeByte(saveData, 0, selectedMode);
						loadSave();
						loadSaveBuffer();
						changeState(9);
						return;
					}
					slotDialogText = 419;
					return;
				}
				if (isButtonPressed(131072)) {
					slotDialogOpen = false;
					return;
				}
			} else if (slotDialogText == 419) {
				drawChoices(yesNoTexts);
				drawLayers(48, 50);
				if (isButtonPressed(12368)) {
					choiceCursor = (choiceCursor + 1) % 2;
					return;
				}
				if (isButtonPressed(327712)) {
					if (choiceCursor == 0) {
						clearActionCounts();
						// Deleting writes a fresh game into this slot through resetGame and
						// saveState. hasSaveData counts a slot as used only when the play seconds
						// at offset 1 are non-zero, and this count restarts from 0.
						resetGame();
						slotUsed[slotIndex] = false;
						slotDialogText = 420;
						return;
					}
					slotDialogText = 418;
					choiceCursor = 0;
					return;
				}
				if (isButtonPressed(131072)) {
					slotDialogOpen = false;
					return;
				}
			} else if (slotDialogText == 415) {
				drawOutlinedText(screenGraphics, textTable[slotDialogText], 160, 120, 16777215, 0, 33);
				drawLayers(48, 50);
				if (isButtonPressed(327712)) {
					slotDialogOpen = false;
					// A new game still reads the slot first, so syncSaveData leaves saveData as
					// stored before resetGame replaces it.
					syncSaveData(false);
					lastTimeMillis = System.currentTimeMillis();
					clearActionCounts();
					resetGame();
					changeState(9);
					return;
				}
				if (isButtonPressed(131072)) {
					slotDialogOpen = false;
					return;
				}
			} else if (slotDialogText == 417 || slotDialogText == 420) {
				drawOutlinedText(screenGraphics, textTable[slotDialogText], 160, 120, 16777215, 0, 33);
				drawLayers(-1, 50);
				if (isButtonPressed(131072)) {
					slotDialogOpen = false;
				}
			}
			return;
		}
		
		drawLayers(48, 50);
		// Changing slots reads that slot's save into the fields at once, and reloads the preview
		// only when the mode differs.
		if (isButtonPressed(4112)) {
			slotIndex = (slotIndex - 1 + 3) % 3;
			int previousMode = selectedMode;
			syncSaveData(false);
			loadSave();
			if (previousMode != selectedMode) {
				loadPreviewSprite(selectedMode, true);
				return;
			}
		} else if (isButtonPressed(8256)) {
			slotIndex = (slotIndex + 1) % 3;
			int previousMode = selectedMode;
			syncSaveData(false);
			loadSave();
			if (previousMode != selectedMode) {
				loadPreviewSprite(selectedMode, true);
				return;
			}
		} else {
			// On a used slot, up and down cycle the mode 0 to 3 and reload the preview; an empty
			// slot always stays on mode 0.
			if (isButtonPressed(16388)) {
				if (slotUsed[slotIndex]) {
					loadPreviewSprite(selectedMode = (selectedMode - 1 + 4) % 4, true);
					return;
				}
				selectedMode = 0;
				return;
			}
			if (isButtonPressed(33024)) {
				if (slotUsed[slotIndex]) {
					loadPreviewSprite(selectedMode = (selectedMode + 1) % 4, true);
					return;
				}
				selectedMode = 0;
				return;
			}
			if (isButtonPressed(327712)) {
				if (!slotUsed[slotIndex]) {
					slotDialogOpen = true;
					slotDialogText = 415;
					return;
				}
				if (!canStartMode(selectedMode)) {
					slotDialogOpen = true;
					slotDialogText = 417;
					return;
				}
				slotDialogOpen = true;
				slotDialogText = 418;
				return;
			}
			if (isButtonPressed(131072)) {
				changeState(2);
			}
		}
	}

	/**
	 * Mode 0 is always open; modes 1 to 3 need their unlock byte, bought in the mode shop.
	 */
	private static boolean canStartMode(int mode) {
		if (mode == 0) {
			return true;
		}
		if (mode == 1) {
			return mode1Unlocked > 0;
		}
		if (mode == 2) {
			return mode2Unlocked > 0;
		}
		if (mode == 3) {
			return mode3Unlocked > 0;
		}
		return false;
	}

	// axes: bit 2 moves the cursor with up/down, bit 1 with left/right
	private static void handleListInput(int[] items, int axes) {
		if ((axes & 2) != 0 && isButtonPressed(16388)) {
			if (--listCursor < 0) {
				listCursor = items.length - 1;
			}
			// After a move, one more step skips entry 339 while loadStepM is 0. The wrap is
			// repeated if that step runs off the end.
			if (loadStepM == 0 && items[listCursor] == 339 && --listCursor < 0) {
				listCursor = items.length - 1;
				return;
			}
		} else if ((axes & 2) != 0 && isButtonPressed(33024)) {
			if (++listCursor >= items.length) {
				listCursor = 0;
			}
			if (loadStepM == 0 && items[listCursor] == 339 && ++listCursor >= items.length) {
				listCursor = 0;
				return;
			}
		} else if ((axes & 1) != 0 && isButtonPressed(4112)) {
			if (--listCursor < 0) {
				listCursor = items.length - 1;
			}
			if (loadStepM == 0 && items[listCursor] == 339 && --listCursor < 0) {
				listCursor = items.length - 1;
				return;
			}
		} else if ((axes & 1) != 0 && isButtonPressed(8256)) {
			if (++listCursor >= items.length) {
				listCursor = 0;
			}
			if (loadStepM == 0 && items[listCursor] == 339 && ++listCursor >= items.length) {
				listCursor = 0;
				return;
			}
		} else if (isButtonPressed(327712)) {
			// In the submenu, confirming acts on confirmTextId rather than the highlighted entry.
			if (items == confirmItems) {
				if (confirmTextId == 345) {
					changeState(62);
					return;
				}
				if (confirmTextId == 337) {
					unloadLevel();
					listCursor = 0;
					changeState(2);
					return;
				}
				if (confirmTextId == 413) {
					clearActionCounts();
					changeState(9);
					return;
				}
			} else if (items != mainMenuItems && items != optionItems && items != helpItems) {
				if (items == infoMenuItems) {
					return;
				}
			} else if (items[listCursor] == 338) {
				changeState(19);
			} else if (items[listCursor] != 346 && items[listCursor] != 310 && items[listCursor] != 315) {
				if (items[listCursor] == 343) {
					changeState(5);
				} else if (items[listCursor] == 341) {
					stopMusic();
					stopMusic();
					changeState(3);
				} else {
					if (items[listCursor] != 344) {
						if (items[listCursor] == 314) {
							confirmTextId = 345;
							changeState(48);
						}
						return;
					}
					changeState(6);
				}
			} else {
				exitUrl = "http://games.example/gamecms/go/jpgd";
				screenState = 11;
			}
		} else if (isButtonPressed(131072) && items == confirmItems) {
			if (confirmTextId == 345) {
				if (previousScreen == 14) {
					listCursor = 0;
				}
				changeState(previousScreen);
				return;
			}
			if (confirmTextId == 337) {
				if (previousScreen == 14) {
					listCursor = 0;
				}
				changeState(previousScreen);
				return;
			}
			if (confirmTextId == 413) {
				if (previousScreen == 14) {
					listCursor = 0;
				}
				changeState(previousScreen);
				return;
			}
			if (confirmTextId == 316) {
				changeState(previousScreen);
			}
		}
	}

	/**
	 * Lists 20 levels one-based, 15 pixels apart, with the selection in red.
	 */
	private static void drawLevelSelect() {
		fillRect(screenGraphics, 16742957, 0, 0, 320, 240);
		screenGraphics.setColor(0);
		drawAnchoredString(screenGraphics, textTable[340], 55, 35, 3);
		for (int i = 0; i < 20; i++) {
			if (i == levelCursor) {
				screenGraphics.setColor(16711680);
			} else {
				screenGraphics.setColor(0);
			}
			screenGraphics.drawString(new StringBuffer().append("level ").append(i + 1).toString(), 160, 10 + i * 15, 17);
		}
		drawLayers(48, 50);
		if (isButtonPressed(16388)) {
			if (--levelCursor < 0) {
				levelCursor = 19;
				return;
			}
		} else if (isButtonPressed(33024)) {
			if (++levelCursor >= 20) {
				levelCursor = 0;
				return;
			}
		} else {
			if (isButtonPressed(327712)) {
				// currentLevel is zero-based, while the list shows it one-based.
				currentLevel = levelCursor;
				changeState(9);
				return;
			}
			if (isButtonPressed(131072)) {
				changeState(2);
			}
		}
	}

	/**
	 * Starts the effect above the player for 30 frames with action 2. The argument is not read.
	 */
	public static void resetFadeTimers(int n){
		dialogX = 30;
		dialogY = 0;
	}
	private static Sprite spareSprite;
	public static int gameSubMode;
	public static int frameCount;
	public static int tickCount;
	public static int menuSelection;
	public static int bonusCoins;
	static int nextState;
	static int nextStateParam;
	public static boolean[] unlockedFlags;
	public static int menuOffset;
	static int stageCount;
	public static boolean pausedFlag;
	private static int unlockedEntry;
	private static int focusScroll;
	private static int textBoxPhase;
	private static int speakerLine;
	private static int speakerLineCount;
	private static int[] speakerIcons;
	public static int scriptId;
	public static int rhythmOffer;
	public static int followScreen;
	private static int dialogAnimTimer;
	public static boolean clearAcknowledged;
	public static Actor targetActor;
	private static String message;
	private static String[] speakerLines;
	private static int savedColor;

	/**
	 * Drops the cached Actor references, and restores entries 0 and 1 of each checkpoint array
	 * from entries 2 and 3.
	 */
	public static void resetTemplates() {
		Actor.cachedTarget = null;
		Actor.cachedSource = null;
		Actor.cachedLink = null;
		Actor.cachedTrigger = null;
		Actor.cachedItem = null;
		Actor.checkpointX[0] = Actor.checkpointX[2];
		Actor.checkpointX[1] = Actor.checkpointX[3];
		Actor.checkpointY[0] = Actor.checkpointY[2];
		Actor.checkpointY[1] = Actor.checkpointY[3];
		Actor.checkpointFacing[0] = Actor.checkpointFacing[2];
		Actor.checkpointFacing[1] = Actor.checkpointFacing[3];
		Actor.checkpointRoom[0] = Actor.checkpointRoom[2];
		Actor.checkpointRoom[1] = Actor.checkpointRoom[3];
		Actor.checkpointFlags[0] = Actor.checkpointFlags[2];
		Actor.checkpointFlags[1] = Actor.checkpointFlags[3];
	}

	public static void resetPositions(final short[] array) {
		final int count = GameCanvas.actorCount;
		for (int i = 0; i < count; ++i) {
			final Actor actor;
			// Only type 19 actorList inside the area go back to their start and lose the displaced
			// mark.
			if ((actor = GameCanvas.actorList[i]) != null && Actor.overlaps(array, actor.bounds) && actor.actorType == 19) {
				actor.posX = actor.startX;
				actor.posY = actor.startY;
				actor.displaced = false;
			}
		}
	}

	// Linked objects of type 19 are processed in four passes; only the first is limited to the area.
	public static void updateEntities(final short[] array) {
		// Does nothing unless dirtyFlag was set since the last call.
		if (dirtyFlag) {
			for (int count = GameCanvas.actorCount, i = 0; i < count; ++i) {
				final Actor actor;
				if ((actor = GameCanvas.actorList[i]) != null && Actor.overlaps(array, actor.bounds) && actor.actorType == 19) {
					if (actor.subType >= 9) {
						if (actor.subType <= 20) {
							actor.prepareUpdate();
						}
					}
				}
			}
			// Each pass runs over every actor before the next pass starts, so a pass sees the
			// results of the previous one for all actorList; merging the four loops into one would
			// change that.
			for (int count = GameCanvas.actorCount, j = 0; j < count; ++j) {
				final Actor actor;
				if ((actor = GameCanvas.actorList[j]) != null && actor.actorType == 19) {
					if (actor.subType >= 9) {
						if (actor.subType <= 20) {
							actor.propagate();
						}
					}
				}
			}
			for (int count = GameCanvas.actorCount, k = 0; k < count; ++k) {
				final Actor actor;
				if ((actor = GameCanvas.actorList[k]) != null && actor.actorType == 19) {
					if (actor.subType >= 9) {
						if (actor.subType <= 20) {
							actor.resolve();
						}
					}
				}
			}
			for (int count = GameCanvas.actorCount, l = 0; l < count; ++l) {
				final Actor actor;
				if ((actor = GameCanvas.actorList[l]) != null && actor.actorType == 19) {
					if (actor.subType >= 9) {
						if (actor.subType <= 20) {
							actor.finishUpdate();
						}
					}
				}
			}
			dirtyFlag = false;
		}
	}

	/**
	 * Draws one gauge bar in world coordinates. A rectangle 6 pixels wide is vertical and is drawn
	 * as animation 23 through a 12-pixel-wide clip. Any other rectangle is horizontal and is drawn
	 * as animation 22 through a 12-pixel-tall clip.
	 */
	private static void drawBarSegment(final short[] array) {
		if (array[2] - array[0] == 6) {
			GameCanvas.screenGraphics.setClip(array[0] - GameCanvas.scrollX, array[1] - GameCanvas.scrollY, 12,
					array[3] - array[1]);
			GameCanvas.sprites[31].drawAnimation(GameCanvas.screenGraphics, 23, array[0] - GameCanvas.scrollX, array[1] - GameCanvas.scrollY, 0,
					0, 0, true);
		} else {
			GameCanvas.screenGraphics.setClip(array[0] - GameCanvas.scrollX, array[1] - GameCanvas.scrollY, array[2] - array[0], 12);
			GameCanvas.sprites[31].drawAnimation(GameCanvas.screenGraphics, 22, array[0] - GameCanvas.scrollX, array[1] - GameCanvas.scrollY, 0,
					0, 0, true);
		}
		GameCanvas.screenGraphics.setClip(0, 0, 320, 240);
	}

	/**
	 * Draws a gauge as a line on the minimap, at 2/16 of world scale: a vertical one through its
	 * centre column, a horizontal one through its centre row. World x 160 maps to 20 pixels past
	 * originX.
	 */
	private static void drawBarLine(final short[] array, final int originX, final int originY) {
		if (array[2] - array[0] == 6) {
			GameCanvas.screenGraphics.drawLine((array[0] + array[2] << 1) / 32 + originX, (array[1] << 1) / 16 + originY,
					(array[0] + array[2] << 1) / 32 + originX, (array[3] << 1) / 16 + originY);
		} else if (array[3] - array[1] == 6) {
			GameCanvas.screenGraphics.drawLine((array[0] << 1) / 16 + originX, (array[1] + array[3] << 1) / 32 + originY,
					(array[2] << 1) / 16 + originX, (array[1] + array[3] << 1) / 32 + originY);
		}
	}

	/**
	 * Starts tracking a mission. A time limit in seconds becomes milliseconds, so 30 gives 30000,
	 * which run() counts down. A goal id of -1 counts as already met, and progress restarts at 0.
	 */
	public static void setCurrentActor(final Actor missionGiver) {
		GameCanvas.missionGiver = missionGiver;
		if (GameCanvas.missionGiver.timeLimit > 0) {
			GameCanvas.missionTimeLeft = GameCanvas.missionGiver.timeLimit * 1000;
		} else {
			GameCanvas.missionTimeLeft = 0;
		}
		if (GameCanvas.missionGiver.primaryGoal != -1) {
			GameCanvas.primaryGoalMet = false;
		} else {
			GameCanvas.primaryGoalMet = true;
		}
		if (GameCanvas.missionGiver.secondaryGoal != -1) {
			GameCanvas.secondaryGoalMet = false;
		} else {
			GameCanvas.secondaryGoalMet = true;
		}
		if (GameCanvas.missionGiver.bonusGoal != -1) {
			GameCanvas.bonusGoalMet = false;
		} else {
			GameCanvas.bonusGoalMet = true;
		}
		GameCanvas.missionProgress = 0;
	}

	/**
	 * Only stores the text; the second argument is not read.
	 */
	public static void setMessage(final int n, final boolean b) {
		GameCanvas.message = GameCanvas.textTable[n];
		GameCanvas.message.length();
	}

	/**
	 * Starts the unlock box for entry unlockedEntry. animateTextBox draws it from the next frame.
	 */
	static void initTextScroll(final int unlockedEntry) {
		GameCanvas.focusScroll = 0;
		GameCanvas.textBoxPhase = 0;
		GameCanvas.unlockedEntry = unlockedEntry;
	}

	// Slides the text box in, holds it, then slides it out again.
	private static void animateTextBox() {
		// The box slides down 2 pixels a frame from y -56 to 0 (28 frames), holds 28 frames, then
		// slides back up 28 frames. focusScroll -1 means idle.
		if (GameCanvas.focusScroll >= 0) {
			if (GameCanvas.textBoxPhase == 0) {
				GameCanvas.sprites[23].drawFrame(GameCanvas.screenGraphics, 68, 140, GameCanvas.focusScroll - 56, 0, 0, 0);
				drawThreeLines(GameCanvas.screenGraphics, GameCanvas.textTable[422] + GameCanvas.textTable[435 + GameCanvas.unlockedEntry], 149,
						GameCanvas.focusScroll - 56, 20, 120);
				GameCanvas.focusScroll += 2;
				if (GameCanvas.focusScroll >= 56) {
					++GameCanvas.textBoxPhase;
					GameCanvas.focusScroll = 0;
				}
			} else if (GameCanvas.textBoxPhase == 1) {
				GameCanvas.sprites[23].drawFrame(GameCanvas.screenGraphics, 68, 140, 0, 0, 0, 0);
				drawThreeLines(GameCanvas.screenGraphics, GameCanvas.textTable[422] + GameCanvas.textTable[435 + GameCanvas.unlockedEntry], 149, 0, 20, 120);
				++GameCanvas.focusScroll;
				if (GameCanvas.focusScroll >= 28) {
					++GameCanvas.textBoxPhase;
					GameCanvas.focusScroll = 56;
				}
			} else if (GameCanvas.textBoxPhase == 2) {
				GameCanvas.sprites[23].drawFrame(GameCanvas.screenGraphics, 68, 140, GameCanvas.focusScroll - 56, 0, 0, 0);
				drawThreeLines(GameCanvas.screenGraphics, GameCanvas.textTable[422] + GameCanvas.textTable[435 + GameCanvas.unlockedEntry], 149,
						GameCanvas.focusScroll - 56, 20, 120);
				GameCanvas.focusScroll -= 2;
				if (GameCanvas.focusScroll <= 0) {
					GameCanvas.textBoxPhase = 0;
					GameCanvas.focusScroll = -1;
				}
			}
		}
	}

	/**
	 * Power level thresholds on powerGauge: 1500 while the player is not in state 42, 2000 with
	 * energy left, 3300 with skillTwoUses left, and 3500 including pending coins.
	 */
	public static boolean isLevel2Ready() {
		if (GameCanvas.energyValue > 0 && GameCanvas.powerGauge >= 2000) {
			return true;
		}
		return false;
	}

	public static boolean isLevel3Ready() {
		if (GameCanvas.skillTwoUses > 0 && GameCanvas.powerGauge >= 3300) {
			return true;
		}
		return false;
	}

	public static boolean isLevel1Ready() {
		if (!GameCanvas.player.inState(42) && GameCanvas.powerGauge >= 1500) {
			return true;
		}
		return false;
	}

	public static boolean isPowerGaugeFull(final int min) {
		if (GameCanvas.powerGauge + Actor.pendingCoins >= 3500) {
			return true;
		}
		return false;
	}

	/**
	 * Rewinds the three charge effect animations and clears the stage, so the next stage starts
	 * from its first frame.
	 */
	public static void resetChargeEffects() {
		GameCanvas.effectLayer.resetAnimation(9);
		GameCanvas.effectLayer.resetAnimation(10);
		GameCanvas.effectLayer.resetAnimation(11);
		GameCanvas.chargeEffectStage = 0;
	}

	/**
	 * Returns pack entry n as raw bytes and reads the map size from the start of entry n + 1. Both
	 * calls overwrite mapWidth and mapHeight, so the last one loaded wins.
	 */
	private static byte[] loadMapData(final int n) {
		final byte[] loadEntry = loadEntry(n);
		seekEntry(n + 1);
		GameCanvas.mapWidth = readStreamShort();
		GameCanvas.mapHeight = readStreamShort();
		return loadEntry;
	}

	/**
	 * Cells outside the map read as collision value 0.
	 */
	public static int getTile(final int col, final int row) {
		if (col >= 0) {
			if (col < GameCanvas.mapWidth) {
				if (row < GameCanvas.mapHeight) {
					if (row < 0) {
						return 0;
					}
					return GameCanvas.collisionMap[col + row * GameCanvas.mapWidth];
				}
			}
		}
		return 0;
	}

	/**
	 * Loads a sprite from entry n of the open pack; -1 gives null.
	 */
	public static Sprite loadSprite(final int n) {
		if (n == -1) {
			return null;
		}
		final Sprite sprite = new Sprite();
		sprite.load(loadEntry(n), 0);
		return sprite;
	}

	public static Sprite getSprite(final int n) {
		return GameCanvas.sprites[n];
	}

	/**
	 * Sets up a dialog. Types 0, 4, 5, 7 and 10 show the single text firstTextId. Every other type
	 * shows the range firstTextId to lastTextId with a speaker icon per line. It returns false
	 * only when firstTextId is -1, and it also resets the line, the opening delay and the player's
	 * action.
	 */
	public static boolean setupDialog(final int dialogType, final int firstTextId, int lastTextId) {
		if (firstTextId == -1) {
			return false;
		}
		GameCanvas.dialogType = dialogType;
		if (dialogType == 0 || dialogType == 4 || dialogType == 5 || dialogType == 7 || dialogType == 10) {
			GameCanvas.dialogLines[0] = GameCanvas.textTable[firstTextId];
			GameCanvas.dialogIcons[0] = -1;
		} else {
			if (lastTextId < firstTextId) {
				lastTextId = firstTextId;
			}
			// The range firstTextId..lastTextId is inclusive, so 181..182 gives two lines; a
			// lastTextId below firstTextId is raised to firstTextId, giving one line.
			GameCanvas.speakerLineCount = lastTextId - firstTextId + 1;
			for (int i = 0; i < GameCanvas.speakerLineCount; ++i) {
				GameCanvas.dialogLine = GameCanvas.textTable[firstTextId + i];
				final char leadChar;
				// A leading digit or lowercase letter selects the speaker icon.
				if ((leadChar = GameCanvas.dialogLine.charAt(0)) >= '0' && leadChar <= '9') {
					// Digits give icons 0 to 9 and lowercase letters 10 to 35; drawDialogIcon
					// draws only icons 0 to 12.
					GameCanvas.dialogIcons[i] = leadChar - '0';
					GameCanvas.dialogLines[i] = GameCanvas.dialogLine.substring(1);
				} else if (leadChar >= 'a' && leadChar <= 'z') {
					GameCanvas.dialogIcons[i] = leadChar - 'a' + 10;
					GameCanvas.dialogLines[i] = GameCanvas.dialogLine.substring(1);
				} else {
					// String 423 gets its first "x" replaced by the number of set collectedFlags
					// out of 18, then the next by the rest; with 5 set, that gives 5 and then 13.
					if (firstTextId + i == 423) {
						int setFlagCount = 0;
						for (int j = 0; j < 18; ++j) {
							if (GameCanvas.collectedFlags[j]) {
								++setFlagCount;
							}
						}
						GameCanvas.dialogLine = replaceToken(GameCanvas.dialogLine, "x", setFlagCount + "");
						GameCanvas.dialogLine = replaceToken(GameCanvas.dialogLine, "x", 18 - setFlagCount + "");
					}
					GameCanvas.dialogIcons[i] = -1;
					GameCanvas.dialogLines[i] = GameCanvas.dialogLine;
				}
			}
		}
		GameCanvas.speakerLine = 0;
		GameCanvas.dialogAnimTimer = 5;
		GameCanvas.player.setAction(0);
		return true;
	}

	/**
	 * Plays the dialog box animation, returning false until it has finished, and then draws the
	 * current speaker's icon. The argument is not read.
	 */
	private static boolean drawDialogIcon(final int n) {
		if (!GameCanvas.sprites[23].drawAnimation(GameCanvas.screenGraphics, 5, 0, 170, 0, 0, 0, false)) {
			return false;
		}
		if (GameCanvas.dialogIcons[GameCanvas.speakerLine] >= 0 && GameCanvas.dialogIcons[GameCanvas.speakerLine] < 13
				&& GameCanvas.speakerLine < GameCanvas.speakerLineCount) {
			GameCanvas.sprites[39].drawAnimation(GameCanvas.screenGraphics, GameCanvas.dialogIcons[GameCanvas.speakerLine], 160, 170, 0, 0, 0, true);
		}
		return true;
	}

	private static void drawDialogScreen() {
		GameCanvas.screenGraphics.setClip(0, 0, 320, 240);
		// Types 6 and 7 use a black background; the others draw the game scene behind the box.
		if (GameCanvas.dialogType == 7) {
			GameCanvas.screenGraphics.setColor(0);
			GameCanvas.screenGraphics.fillRect(0, 0, 320, 240);
		} else if (GameCanvas.dialogType == 6) {
			GameCanvas.screenGraphics.setColor(0);
			GameCanvas.screenGraphics.fillRect(0, 0, 320, 240);
		} else {
			drawScene();
		}
		switch (GameCanvas.dialogType) {
			case 0:
			case 4:
			case 5:
			case 7: {
				// Types 4 and 5 draw the text at y 180, the other single-text types at y 120.
				final int n = (GameCanvas.dialogType != 4 && GameCanvas.dialogType != 5) ? 90 : 60;
				if (GameCanvas.dialogType == 4 || GameCanvas.dialogType == 5) {
					drawDialogIcon(0);
				} else {
					drawDialogIcon(0);
				}
				if (GameCanvas.dialogType == 4 || GameCanvas.dialogType == 5) {
					drawThreeLines(GameCanvas.screenGraphics, GameCanvas.dialogLines[0], 160, n + 120, 3, 180);
				} else {
					drawThreeLines(GameCanvas.screenGraphics, GameCanvas.dialogLines[0], 160, n + 30, 3, 180);
				}
				if (isButtonJustPressed(327712)) {
					if (GameCanvas.dialogType == 5) {
						changeState(15);
						return;
					}
					changeState(8);
					return;
				} else {
					return;
				}
			}
			case 1:
			case 2:
			case 3:
			case 6: {
				if (!drawDialogIcon(0)) {
					return;
				}
				// After the box animation, dialogAnimTimer goes from 5 to 45 and then to 70, so
				// text appears on the third frame.
				if (GameCanvas.dialogAnimTimer < 70) {
					if ((GameCanvas.dialogAnimTimer += 40) > 70) {
						GameCanvas.dialogAnimTimer = 70;
					}
					return;
				}
				setFontAndColor(GameCanvas.screenGraphics, GameCanvas.dialogFont, GameCanvas.savedColor);
				final int nextPageStart = drawDialogText(GameCanvas.screenGraphics, GameCanvas.dialogLines[GameCanvas.speakerLine], 60, 185, 20,
						230, 2);
				drawLayers(48, -1);
				if (isButtonJustPressed(327712)) {
					// The color left after drawing is saved so setFontAndColor can restore it on
					// the next frame.
					GameCanvas.savedColor = GameCanvas.screenGraphics.getColor();
					// A result of -1 moves to the next line on confirm; any other value goes to
					// dialogPageStart and the same line stays up.
					if (nextPageStart == -1) {
						GameCanvas.dialogPageStart = 0;
						if (GameCanvas.speakerLine < GameCanvas.speakerLineCount) {
							++GameCanvas.speakerLine;
							GameCanvas.sprites[23].resetAnimation(5);
							GameCanvas.dialogAnimTimer = 5;
						}
					} else {
						GameCanvas.dialogPageStart = nextPageStart;
					}
				}
				// Once every line is shown, the first pending follow-up wins in this order:
				// rhythmOffer, scriptId, followScreen, focusActive. Only followScreen is cleared
				// here.
				if (GameCanvas.speakerLine != GameCanvas.speakerLineCount) {
					return;
				}
				// Type 1 always returns to gameplay, and type 3 always goes to the chapter end
				// screen 15.
				if (GameCanvas.dialogType != 1) {
					if (GameCanvas.dialogType == 3) {
						changeState(15);
					} else if (GameCanvas.rhythmOffer >= 0) {
						setupDialog(11, 181, 182);
					} else if (GameCanvas.scriptId >= 0) {
						startScript(GameCanvas.scriptId);
						changeState(8);
					} else if (GameCanvas.followScreen >= 0) {
						changeState(GameCanvas.followScreen);
						GameCanvas.followScreen = -1;
					} else if (GameCanvas.focusActive) {
						GameCanvas.focusActive = false;
						if (allFlagsSet()) {
							if (GameCanvas.achievedFlags[3 + GameCanvas.currentLevel * 3]) {
								if (setupDialog(2, 273, 273)) {
									changeState(21);
								}
							} else if (setupDialog(11, 425, 425)) {
								changeState(21);
							}
						} else if (setupDialog(2, 426, 426)) {
							changeState(21);
						}
					} else {
						changeState(8);
					}
				} else {
					changeState(8);
				}
				clearInputState();
				return;
			}
			case 11: {
				if (!drawDialogIcon(0)) {
					return;
				}
				if (GameCanvas.dialogAnimTimer < 70) {
					if ((GameCanvas.dialogAnimTimer += 40) > 70) {
						GameCanvas.dialogAnimTimer = 70;
					}
					return;
				}
				if (GameCanvas.speakerLine != GameCanvas.speakerLineCount) {
					setFontAndColor(GameCanvas.screenGraphics, GameCanvas.dialogFont, GameCanvas.savedColor);
					final int nextPageStart = drawDialogText(GameCanvas.screenGraphics, GameCanvas.dialogLines[GameCanvas.speakerLine], 60, 185, 20,
							230, 2);
					drawLayers(48, -1);
					if (isButtonJustPressed(327712)) {
						GameCanvas.savedColor = GameCanvas.screenGraphics.getColor();
						if (nextPageStart == -1) {
							GameCanvas.dialogPageStart = 0;
							if (GameCanvas.speakerLine < GameCanvas.speakerLineCount) {
								++GameCanvas.speakerLine;
								GameCanvas.sprites[23].resetAnimation(5);
								GameCanvas.dialogAnimTimer = 5;
							}
						} else {
							GameCanvas.dialogPageStart = nextPageStart;
						}
					}
					return;
				}
				// Yes/no choice once all lines are shown.
				drawOutlinedText(GameCanvas.screenGraphics, GameCanvas.textTable[421], 90, 185, 16777215, 0, 17);
				for (int k = 0; k < 2; ++k) {
					if (GameCanvas.dialogChoice == k) {
						drawOutlinedText(GameCanvas.screenGraphics, GameCanvas.textTable[k + 183], 90 + k * 55, 205, 16711680, 0, 17);
					} else {
						drawOutlinedText(GameCanvas.screenGraphics, GameCanvas.textTable[k + 183], 90 + k * 55, 205, 16777215, 0, 17);
					}
				}
				drawLayers(48, -1);
				if (isButtonJustPressed(12368)) {
					GameCanvas.dialogChoice = (GameCanvas.dialogChoice + 1) % 2;
					return;
				}
				if (isButtonJustPressed(327712)) {
					// rhythmOffer is set to -1 on both answers; left at 0 or more, ending a dialog
					// would open this yes/no dialog again.
					if (GameCanvas.dialogChoice == 0) {
						changeState(17);
						startRhythmGame(-1, GameCanvas.rhythmOffer);
						GameCanvas.rhythmOffer = -1;
					} else {
						changeState(8);
						GameCanvas.rhythmOffer = -1;
					}
					return;
				}
				return;
			}
			default:
				break;
		}
	}

	/**
	 * Sets the colour and fills; the clip is left as it was.
	 */
	private static void fillRect(final Graphics graphics, final int color, final int x, final int y, final int width,
			final int height) {
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
	}

	/**
	 * argb is the ARGB color for DirectGraphics, so its top byte is alpha. The clip stays set to
	 * this rectangle afterwards.
	 */
	private static void fillClippedRect(final Graphics graphics, final int argb, final int x, final int y, final int width,
			final int height) {
		graphics.setClip(x, y, width, height);
		final int[] xPoints = new int[4];
		final int[] yPoints = new int[4];
		xPoints[0] = x;
		yPoints[0] = y;
		xPoints[1] = x + width;
		yPoints[1] = y;
		xPoints[2] = x + width;
		yPoints[2] = y + height;
		xPoints[3] = x;
		yPoints[3] = y + height;
		directGraphics.fillPolygon(xPoints, 0, yPoints, 0, 4, argb);
	}

	/**
	 * The argument is not read.
	 */
	public static void markAllCleared(final int n) {
		GameCanvas.allCleared = true;
		GameCanvas.clearAcknowledged = false;
	}

	// Keeps the draw list ordered by depth, then by y.
	private static void insertSorted(final Actor actor) {
		int n;
		for (n = 0; n < GameCanvas.effectCount && (GameCanvas.effectList[n].depth < actor.depth
				|| (GameCanvas.effectList[n].depth == actor.depth && GameCanvas.effectList[n].posY < actor.posY)); ++n) {
		}
		// Shifts the tail up by one; effectList must have room for effectCount + 1 entries.
		for (int effectCount = GameCanvas.effectCount; effectCount > n; --effectCount) {
			GameCanvas.effectList[effectCount] = GameCanvas.effectList[effectCount - 1];
		}
		GameCanvas.effectList[n] = actor;
		++GameCanvas.effectCount;
	}

	/**
	 * Updates the player and its attached actor, then every listed actor that is not flagged 0x100
	 * and is either active (activeLevel below 2 without flag 0x20) or forced by flag 0x10. An
	 * attached actor is updated right after its owner.
	 */
	private static void updateAll() {
		GameCanvas.player.update();
		if (GameCanvas.player.attached != null) {
			GameCanvas.player.attached.update();
		}
		Actor.interactionFlag = false;
		final int count = GameCanvas.actorCount;
		// count is read once, so actorList added during the loop wait for the next call.
		for (int i = 0; i < count; ++i) {
			if (GameCanvas.actorList[i] != null && (GameCanvas.actorList[i].flags & 0x100) == 0
					&& (GameCanvas.actorList[i].activeLevel < 2 && (GameCanvas.actorList[i].flags & 0x20) == 0
							|| (GameCanvas.actorList[i].flags & 0x10) != 0)) {
				GameCanvas.actorList[i].update();
				if (GameCanvas.actorList[i] != null && GameCanvas.actorList[i].attached != null) {
					GameCanvas.actorList[i].attached.update();
				}
			}
		}
	}

	/**
	 * Turns the player toward an actor lying inside one of four 45-degree wedges: facing 2 when it
	 * is mostly to the right, 3 to the left, 0 above and 1 below. On an exact diagonal no test
	 * passes and the facing stays.
	 */
	private static void setDirectionFrom(final Actor actor) {
		if (actor.posX > GameCanvas.player.posX) {
			if (actor.posY - GameCanvas.player.posY < actor.posX - GameCanvas.player.posX) {
				if (actor.posY - GameCanvas.player.posY > GameCanvas.player.posX - actor.posX) {
					GameCanvas.player.facing = 2;
				}
			}
		}
		if (actor.posX < GameCanvas.player.posX) {
			if (actor.posY - GameCanvas.player.posY < GameCanvas.player.posX - actor.posX) {
				if (actor.posY - GameCanvas.player.posY > actor.posX - GameCanvas.player.posX) {
					GameCanvas.player.facing = 3;
				}
			}
		}
		if (actor.posY < GameCanvas.player.posY) {
			if (actor.posX - GameCanvas.player.posX < GameCanvas.player.posY - actor.posY) {
				if (actor.posX - GameCanvas.player.posX > actor.posY - GameCanvas.player.posY) {
					GameCanvas.player.facing = 0;
				}
			}
		}
		if (actor.posY > GameCanvas.player.posY) {
			if (actor.posX - GameCanvas.player.posX < actor.posY - GameCanvas.player.posY) {
				if (actor.posX - GameCanvas.player.posX > GameCanvas.player.posY - actor.posY) {
					GameCanvas.player.facing = 1;
				}
			}
		}
	}

	// With an actor, keeps the current target while it stays in range; without one, picks the nearest enemy.
	public static void findNearest(final Actor actor) {
		int dst = 0;
		if (actor != null) {
			// Stays on target within 120 pixels (14400 squared), when visible and on the player's
			// layer. The aim point is 32 pixels in front of the target on the player's side.
			final int dx = GameCanvas.player.posX - actor.posX;
			final int dy = GameCanvas.player.posY - actor.posY;
			if (dx * dx + dy * dy < 14400 && !actor.hidden && actor.layer == GameCanvas.player.layer) {
				setDirectionFrom(GameCanvas.targetActor);
				GameCanvas.aimX = GameCanvas.targetActor.posX;
				GameCanvas.aimY = GameCanvas.targetActor.posY;
				if (GameCanvas.player.facing == 3) {
					GameCanvas.aimX += 32;
				} else if (GameCanvas.player.facing == 2) {
					GameCanvas.aimX -= 32;
				} else if (GameCanvas.player.facing == 0) {
					GameCanvas.aimY += 32;
				} else if (GameCanvas.player.facing == 1) {
					GameCanvas.aimY -= 32;
				}
				// Lunge velocity is the distance in 8.8 fixed point over three steps; 60 pixels
				// gives (60 << 8) / 3 = 5120, which is 20 pixels a step.
				GameCanvas.lungeVelocityX = (GameCanvas.aimX - GameCanvas.player.posX << 8) / 3;
				GameCanvas.lungeVelocityY = (GameCanvas.aimY - GameCanvas.player.posY << 8) / 3;
				return;
			}
			GameCanvas.lastPressed = false;
			GameCanvas.targetActor = null;
			return;
		}
		// Scans all actors for the nearest active enemy under the same range, visibility and layer
		// tests, keeping the closest squared distance seen so far.
		for (int i = 0; i < GameCanvas.actorCount; ++i) {
			if (GameCanvas.actorList[i] != null && (GameCanvas.actorList[i].flags & 0x100) == 0
					&& isEnemyType(GameCanvas.actorList[i].actorType)
					&& (GameCanvas.actorList[i].activeLevel < 2 && (GameCanvas.actorList[i].flags & 0x20) == 0
							|| (GameCanvas.actorList[i].flags & 0x10) != 0)) {
				final int dx = GameCanvas.player.posX - GameCanvas.actorList[i].posX;
				final int dy = GameCanvas.player.posY - GameCanvas.actorList[i].posY;
				final int distSq = dx * dx + dy * dy;
				if ((distSq < dst || dst == 0) && distSq < 14400 && !GameCanvas.actorList[i].hidden
						&& GameCanvas.actorList[i].layer == GameCanvas.player.layer) {
					GameCanvas.targetActor = GameCanvas.actorList[i];
					GameCanvas.aimX = GameCanvas.targetActor.posX;
					GameCanvas.aimY = GameCanvas.targetActor.posY;
					GameCanvas.lungeVelocityX = (GameCanvas.aimX - GameCanvas.player.posX << 8) / 3;
					GameCanvas.lungeVelocityY = (GameCanvas.aimY - GameCanvas.player.posY << 8) / 3;
					dst = distSq;
					GameCanvas.lastPressed = true;
					setDirectionFrom(GameCanvas.targetActor);
				}
			}
		}
	}

	/**
	 * Faces the player along the larger axis toward the actor; equal distances use the vertical
	 * axis.
	 */
	public static void faceTarget(final Actor actor) {
		if (Math.abs(actor.posY - GameCanvas.player.posY) < Math.abs(actor.posX - GameCanvas.player.posX)) {
			if (GameCanvas.player.posX <= actor.posX) {
				GameCanvas.player.facing = 2;
			} else {
				GameCanvas.player.facing = 3;
			}
		} else if (GameCanvas.player.posY <= actor.posY) {
			GameCanvas.player.facing = 1;
		} else {
			GameCanvas.player.facing = 0;
		}
	}

	/**
	 * Sets the camera target held on Actor. With b set, it looks back along the player's motion: a
	 * velocity of 512 (2 pixels in 8.8) puts it 4 pixels behind. Without b, it uses the active
	 * zone's centre when that zone is type 10 in state 0, or else follows the camera zone.
	 */
	static void updateCameraTarget(final boolean b) {
		if (b) {
			if (GameCanvas.player.velocityX != 0) {
				Actor.cameraTargetX = GameCanvas.player.posX - (GameCanvas.player.velocityX >> 8 << 1);
				Actor.cameraTargetY = GameCanvas.player.posY;
				return;
			}
			if (GameCanvas.player.velocityY != 0) {
				Actor.cameraTargetX = GameCanvas.player.posX;
				Actor.cameraTargetY = GameCanvas.player.posY - (GameCanvas.player.velocityY >> 8 << 1);
				return;
			}
		} else {
			if (Actor.activeZone != null && Actor.activeZone.actorType == 10 && Actor.activeZone.state == 0) {
				Actor.cameraTargetX = (Actor.activeZone.bounds[0] + Actor.activeZone.bounds[2]) / 2;
				Actor.cameraTargetY = (Actor.activeZone.bounds[1] + Actor.activeZone.bounds[3]) / 2;
				return;
			}
			if (Actor.cameraZone != null) {
				// Side 4 centres on the zone. Sides 0 and 1 pin the target to the zone's top or
				// bottom edge, following the player horizontally at least 12 pixels inside it.
				// Sides 2 and 3 pin it to the right or left edge and follow the player vertically.
				if (Actor.cameraZone.side == 4) {
					Actor.cameraTargetX = (Actor.cameraZone.bounds[0] + Actor.cameraZone.bounds[2]) / 2;
					Actor.cameraTargetY = (Actor.cameraZone.bounds[1] + Actor.cameraZone.bounds[3]) / 2;
					return;
				}
				if (Actor.cameraZone.side == 0 || Actor.cameraZone.side == 1) {
					if (GameCanvas.player.posX < Actor.cameraZone.bounds[0] + 12) {
						Actor.cameraTargetX = Actor.cameraZone.bounds[0] + 12;
					} else if (GameCanvas.player.posX > Actor.cameraZone.bounds[2] - 12) {
						Actor.cameraTargetX = Actor.cameraZone.bounds[2] - 12;
					} else {
						Actor.cameraTargetX = GameCanvas.player.posX;
					}
					if (Actor.cameraZone.side == 0) {
						Actor.cameraTargetY = Actor.cameraZone.bounds[1];
						return;
					}
					Actor.cameraTargetY = Actor.cameraZone.bounds[3];
					return;
				} else {
					if (GameCanvas.player.posY < Actor.cameraZone.bounds[1] + 12) {
						Actor.cameraTargetY = Actor.cameraZone.bounds[1] + 12;
					} else if (GameCanvas.player.posY > Actor.cameraZone.bounds[3] - 12) {
						Actor.cameraTargetY = Actor.cameraZone.bounds[3] - 12;
					} else {
						Actor.cameraTargetY = GameCanvas.player.posY;
					}
					if (Actor.cameraZone.side == 2) {
						Actor.cameraTargetX = Actor.cameraZone.bounds[2];
						return;
					}
					Actor.cameraTargetX = Actor.cameraZone.bounds[0];
				}
			}
		}
	}

	/**
	 * Actor types 37 to 46 are enemies.
	 */
	public static boolean isEnemyType(final int type) {
		if (type != 37 && type != 38 && type != 39) {
			if (type != 40 && type != 41 && type != 42) {
				if (type != 43 && type != 44 && type != 45) {
					if (type != 46) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Everything but enemies and types 0, 145 and 158 counts as neutral. For non-neutral actors,
	 * the script flag commands also set the state.
	 */
	public static boolean isNeutralType(final int type) {
		if (isEnemyType(type)) {
			return false;
		}
		if (type == 0 || type == 145) {
			return false;
		}
		if (type == 158) {
			return false;
		}
		return true;
	}

	/**
	 * Talking is blocked while Actor reports busy, the player is stunned or in state 33 or 39, or
	 * an interaction target is set.
	 */
	static boolean isTalkBlocked() {
		if (!Actor.isBusy() && !isStunned() && !GameCanvas.player.inState(33) && !GameCanvas.player.inState(39)
				&& Actor.interactTarget == null) {
			return false;
		}
		return true;
	}

	static boolean isInCombatAction() {
		if (!GameCanvas.player.inState(33) && !GameCanvas.player.inState(36) && !GameCanvas.player.inState(39)
				&& !GameCanvas.player.inState(42) && !isStunned() && !GameCanvas.player.inState(24)
				&& !GameCanvas.player.inState(27)) {
			return false;
		}
		return true;
	}

	static boolean isStunned() {
		if (GameCanvas.player.inState(30)) {
			return true;
		}
		return false;
	}

	/**
	 * True for actor types 30 to 32 and 42 to 44.
	 */
	static boolean isSpecialType(final int type) {
		if (type < 42 || type > 44) {
			if (type < 30 || type > 32) {
				return false;
			}
		}
		return true;
	}

	static boolean hasStatusEffect() {
		if (!GameCanvas.player.inState(42)) {
			if (!GameCanvas.player.inState(30)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True for 7 to 9 only.
	 */
	static boolean isSlot(final int n) {
		if (n < 7 || n > 9) {
			return false;
		}
		return true;
	}

    public static int bestRank;
    public static int sceneType;
    static int healGiven;
    static boolean keyMenuEnabled;
    public static boolean dialogFlag;
    public static int cooldownLeft;
    public static int energyBlinkTimer;
    public static boolean readyFlag;
    static boolean overlayExitFlag;

    /**
     * Draws the map, fades, actors and weather into backGraphics, then switches back to the real
     * target to composite the menu and HUD. Actor.drawGraphics is switched with screenGraphics, so
     * actor drawing follows the same target.
     */
    private static void drawScene() {
        //地图绘制部分
        offGraphics = screenGraphics;
        Actor.drawGraphics = screenGraphics = backGraphics;
        directGraphics = DirectUtils.getDirectGraphics(screenGraphics);

        int mapOffsetX, mapOffsetY;
        // animatedTileIndex cycles 0..4, advancing on every even value of stateTicks.
        if (stateTicks % 2 == 0) animatedTileIndex = (animatedTileIndex + 1) % 5;
        // The background scrolls in proportion to the camera. The camera's distance from leftBound
        // is scaled by (mapStride - 21) extra columns over a 21-column screen. The divisors
        // ((rightBound - leftBound) / 16 - 21) and (mapHeight - 16) must not be zero.
        int bgX = (scrollX - leftBound) * (mapStride - 21) / ((rightBound - leftBound) / 16 - 21);
        int bgY = scrollY * (mapRows - 16) / (mapHeight - 16);

        // Java division truncates toward zero. Shifting a negative bgY down one tile makes the row
        // index round down, e.g. bgY = -5 gives screenTop -1 instead of 0. screenBottom is taken
        // before the shift, and the shift is undone afterwards.
        int screenBottom = (bgY + 240 - 1) / 16;
        if (bgY < 0) {
            bgY -= 16;
        }
        int screenLeft = bgX / 16;
        int minScreenLeft = screenLeft;
        int screenRight = (bgX + 320 - 1) / 16;
        int maxScreenRight = screenRight;
        int screenTop = bgY / 16;
        if (bgY < 0) {
            bgY += 16;
        }
        if (screenLeft < 0) {
            minScreenLeft = screenLeft = 0;
        } else if (screenLeft > mapStride - 1) {
            screenLeft = mapStride - 1;
        }
        if (screenTop < 0) {
            screenTop = 0;
        } else if (screenTop > mapRows - 1) {
            screenTop = mapRows - 1;
        }
        // When the view moves sideways but still overlaps the buffered columns, only the newly
        // exposed columns are drawn. For example, buffered columns 10 to 30 and view columns 11 to
        // 31 draw column 31 alone. With no overlap, the whole view is redrawn below.
        if (!dirtyRegion && (screenLeft != drawnLeft || screenRight != drawnRight)) {
            if (screenRight < drawnLeft || screenLeft > drawnRight) {
                dirtyRegion = true;
            } else if (screenLeft < drawnLeft) {
                minScreenLeft = drawnLeft;
                renderTileBlock(screenLeft, screenTop, drawnLeft - 1, screenBottom);
            } else if (screenRight > drawnRight) {
                maxScreenRight = drawnRight;
                renderTileBlock(drawnRight + 1, screenTop, screenRight, screenBottom);
            }
        }
        // The rows work the same way. New rows use the column range limited to the columns already
        // buffered, so the corner block drawn above is not drawn twice.
        if (!dirtyRegion && (screenTop != drawnTop || screenBottom != drawnBottom)) {
            if (screenBottom < drawnTop || screenTop > drawnBottom) {
                dirtyRegion = true;
            } else if (screenTop < drawnTop) {
                renderTileBlock(minScreenLeft, screenTop, maxScreenRight, drawnTop - 1);
            } else if (screenBottom > drawnBottom) {
                renderTileBlock(minScreenLeft, drawnBottom + 1, maxScreenRight, screenBottom);
            }
        }
        if (dirtyRegion) {
            dirtyRegion = false;
            renderTileBlock(screenLeft, screenTop, screenRight, screenBottom);
        }
        // The buffered range is remembered so the next frame draws only the difference.
        drawnLeft = screenLeft;
        drawnTop = screenTop;
        drawnRight = screenRight;
        drawnBottom = screenBottom;

        //背景缓存按环形方式拷贝到屏幕
        mapOffsetY = bgY;
        mapOffsetX = bgX;
        if (mapOffsetY < 0) {
            mapOffsetY = 256 + (mapOffsetY % 256);
        }
        // The buffer holds the view modulo 336 by 256, so the visible window can wrap at its right
        // or bottom edge. It is then copied in up to four pieces. With bgX 330, srcX is 330 and
        // endX is 314, so 6 columns come from x 330 and the other 314 from x 0.
        int srcX = mapOffsetX % 336;
        int srcY = mapOffsetY % 256;
        int endX = (mapOffsetX + 320) % 336;
        int endY = (mapOffsetY + 240) % 256;
        if (endX > srcX) {
            if (endY > srcY) {
                drawImageAt(srcX, srcY, 320, 240, 0, 0);
            } else {
                drawImageAt(srcX, srcY, 320, 240 - endY, 0, 0);
                drawImageAt(srcX, 0, 320, endY, 0, 240 - endY);
            }
        } else {
            if (endY > srcY) {
                drawImageAt(srcX, srcY, 320 - endX, 240, 0, 0);
                drawImageAt(0, srcY, endX, 240, 320 - endX, 0);
            } else {
                drawImageAt(srcX, srcY, 320 - endX, 240 - endY, 0, 0);
                drawImageAt(srcX, 0, 320 - endX, endY, 0, 240 - endY);
                drawImageAt(0, srcY, endX, 240 - endY, 320 - endX, 0);
                drawImageAt(0, 0, endX, endY, 320 - endX, 240 - endY);
            }
        }
        int viewX = scrollX, viewY = scrollY;
        if (viewY < 0) {
            viewY = 0;
        }
        // The view is then cleared and every visible tile is drawn straight from the level map at
        // the camera position, skipping rows outside the map.
        int tileLeft = viewX / 16;
        int tileTop = viewY / 16;
        int tileRight = (viewX + 320 - 1) / 16;
        int tileBottom = (viewY + 240 - 1) / 16;
        setClipRect(0, 0, 320, 240);
        int tileX = (tileLeft << 4) - viewX;
        clearScreen();
        for (int i = tileLeft; i <= tileRight; i++) {
            int tileY = (tileTop << 4) - viewY;
            for (int j = tileTop; j <= tileBottom; j++) {
                if (j >= mapHeight || j < 0) {
                    continue;
                }
                drawTile(screenGraphics, tileX, tileY, i + j * mapWidth);
                tileY += 16;
            }
            tileX += 16;
        }
        //明暗转屏开始
        if (fadeKind != 0) {
            switch (fadeKind) {
                case 1:
                case 2:
                    if (fadeFlag) {
                        if ((fadeAlpha += fadeAmount) >= 255) {
                            fadeAlpha = 255;
                            fadeFlag = false;
                        }
                    } else {
                        if ((fadeAlpha -= fadeAmount) <= 0) {
                            fadeAlpha = 0;
                            fadeKind = 0;
                        }
                    }
                    fillClippedRect(screenGraphics, fadeAlpha << 24 | (fadeKind == 1 ? 0x00ffffff : 0x0), 0, 0, 320, 240);
                    break;
                case 3:
                    blendRect(viewRectX, viewRectY, viewRectWidth, viewRectHeight, 0, fadeAmount);
                    if (--fadeAlpha <= 0) {
                        fadeAlpha = 0;
                        fadeKind = 0;
                    }
                    break;
                case 4:
                    if (fadeFlag) {
                        if ((fadeAlpha += fadeAmount) >= 127) {
                            fadeAlpha = 127;
                            fadeFlag = false;
                        }
                    } else {
                        if ((fadeAlpha -= fadeAmount) <= 0) {
                            fadeAlpha = 0;
                            fadeKind = 0;
                        }
                    }
                    fillClippedRect(screenGraphics, fadeAlpha << 24, 0, 0, 320, 240);
                    break;
                default:
                    break;
            }
        }

        // Runs only while closeUpPhase is still 0. fadeMode is forced to 2, so this is a one-way
        // fade to black. Once alpha passes 255, closeUpPhase is bumped so it does not repeat, and
        // the player's partner is dropped.
        if (screenState == 13 && closeUpPhase == 0) {
            fadeMode = 2;
            switch (fadeMode) {
                case 1:
                case 5:
                    if (fadeFlag) {
                        if ((fadeAlpha += fadeAmount) >= 255) {
                            fadeAlpha = 255;
                            fadeFlag = false;
                        }
                    } else {
                        if (fadeAmount == 50 && fadeAlpha > 252) {
                            fadeAlpha--;
                        } else {
                            fadeAlpha -= fadeAmount;
                        }
                        if (fadeAlpha <= 0) {
                            fadeAlpha = 0;
                            fadeMode = 0;
                        }
                    }
                    fillClippedRect(screenGraphics, fadeAlpha << 24 | (fadeMode == 1 ? 0x00FFFFFF : 0x0), 0, 0, 320, 240);
                    break;
                case 2:
                    if ((fadeAlpha += fadeAmount) > 255) {
                        fadeAlpha = 255;
                        fadeHold = 0;
                        fadeMode = 0;
                        if (screenState == 13) {
                            closeUpPhase++;
                            player.attached = null;
                        }
                    }
                    fillClippedRect(screenGraphics, fadeAlpha << 24 | 0x0, 0, 0, 320, 240);
                    break;
                default:
                    break;
            }
        }
        //地图绘制部分结束

        if (overlayExitFlag) {
            fillClippedRect(screenGraphics, 0xAA000000, 0, 0, 320, 240);
            sprites[11].drawAnimation(screenGraphics, 0, player.posX - scrollX, player.posY - scrollY, 0, 0, 0, true);
        }

        //主角绘制部分
        setClipRect(0, 0, 320, 240);

        //地图NPC对象绘制
        effectCount = 0;
        for (int i = 0; i < actorCount; i++) {
            Actor actor;
            if (actorList[i] != null
                    && ((actor = actorList[i]).isInView() || (actor.flags & 0x10) != 0 || (actor.flags & 0x100) != 0)
                    && actor.actorType != 2 && (actor.flags & 0x80) == 0) {
                insertSorted(actor);
            }
        }
        if (hasRunningScript()) {
            for (int i = 0; i < scriptSpawnCount; i++) {
                Actor a;
                if (scriptSpawns[i] == null) {
                    continue;
                }
                if ((a = scriptSpawns[i]).isInView() && (a.flags & 0x80) == 0) {
                    insertSorted(a);
                }
            }
        }
        //绘制玩家主角
        if ((player.flags & 0x80) == 0 && !isIntroSceneLevel(currentLevel)) {
            insertSorted(player);
        }

        if (Actor.waveEnabled && Actor.waveArea != null) {
            // waveOffsetY is how far the wave area's top lies from the player; the reflection is
            // mirrored about that line.
            int waveOffsetY = Actor.waveArea.bounds[1] - player.posY;
            int waveLeft = Actor.waveArea.bounds[0] - scrollX;
            int waveWidth = Actor.waveArea.bounds[2] - scrollX - waveLeft;

            // The reflection uses reflectionImage, or buffReflectionImage for buffType 2, in
            // normal states, and playerImage in states 9 and 10 or when hasState 0, 3 or 6 is set.
            // It is clipped horizontally to the wave area.
            if (player.state != 9 && player.state != 10 && !player.inState(0) && !player.inState(3) && !player.inState(6)) {
                drawWaveImage(screenGraphics, player.buffType == 2 ? buffReflectionImage : reflectionImage, true, 0.3, 0, -waveOffsetY, buffReflectionImage.getWidth(),
                        buffReflectionImage.getHeight(), waveLeft, waveWidth, player.posX - scrollX, player.posY - scrollY + waveOffsetY, 17);
            } else {
                drawWaveImage(screenGraphics, playerImage, true, 0.3, 0, -waveOffsetY, playerImage.getWidth(),
                        playerImage.getHeight(), waveLeft, waveWidth, player.posX - scrollX, player.posY - scrollY + waveOffsetY, 17);
            }
            screenGraphics.setClip(0, 0, 320, 240);
        }
        //按深度先后绘制
        for (int i = 0; i < effectCount; i++) {
            Actor actor = effectList[i];
            // An attached actor in view is drawn just before or after its owner, whichever has the
            // lower depth first.
            if (actor.attached != null && actor.attached.isInView() && (actor.attached.flags & 0x80) == 0) {
                if (actor.attached.depth < actor.depth) {
                    actor.attached.draw();
                    actor.draw();
                } else {
                    actor.draw();
                    actor.attached.draw();
                }
            } else {
                actor.draw();
            }
        }
        //主角绘制部分结束
        //绘制角色信息开始
        if (player != null) {
            for (int i = 0; i < floatTextCount; i++) {
                if (floatTextKinds[i] == 0) {
                    versionLine = concatStrings(textTable[376], String.valueOf(floatTextValues[i]));
                } else if (floatTextKinds[i] == 1) {
                    versionLine = concatStrings(textTable[377], String.valueOf(floatTextValues[i]));
                } else if (floatTextKinds[i] == 2) {
                    versionLine = textTable[373];
                } else if (floatTextKinds[i] == 4) {
                    versionLine = textTable[374];
                }
                // Texts age 4 per frame. The loop stops at the first text younger than 95, so only
                // the oldest ones age at a time, and the front text is dropped at 120, after 30
                // frames.
                floatTextAges[i] += 4;
                if (floatTextAges[i] < 95) {
                    break;
                }
            }

            if (floatTextAges[0] >= 120) {
                floatTextAges[0] = 0;
                floatTextValues[0] = 0;
                for (int i = 0; i < floatTextCount - 1; i++) {
                    floatTextValues[i] = floatTextValues[i + 1];
                    floatTextAges[i] = floatTextAges[i + 1];
                    floatTextKinds[i] = floatTextKinds[i + 1];
                }
                floatTextCount--;
            }

            boolean isActionState = (player.state >= 24 && player.state <= 26); //动作状态
            if (isActionState) {
                //分段进度条
                short[] playerCollisionBox = player.bounds;
                screenGraphics.setColor(0x00FFFFFF);
                int barX = playerCollisionBox[0] - scrollX;
                int barY;
                if ((barY = playerCollisionBox[1] - scrollY - 35) < 50) {
                    barY = playerCollisionBox[3] - scrollY + 10;
                }
                sprites[23].drawFrame(screenGraphics, 57, barX, barY, 0, 0, 0);
                // The fill shows 34 pixels for each stage. Up to 10 the bar fills over 10 counts,
                // then over 15 counts from 10 and again from 25. A count of 5 gives 16 pixels and
                // a count of 18 gives 17.
                if (Actor.chargeCounter > 25) {
                    setClipRect(barX + 1, barY + 1, (Actor.chargeCounter - 25) * 34 / 15 - 1, 9);
                    sprites[23].drawFrame(screenGraphics, 60, barX, barY, 0, 0, 0);
                } else if (Actor.chargeCounter > 10) {
                    setClipRect(barX + 1, barY + 1, (Actor.chargeCounter - 10) * 34 / 15 - 1, 9);
                    sprites[23].drawFrame(screenGraphics, 59, barX, barY, 0, 0, 0);
                } else {
                    int charge = Actor.chargeCounter;
                    if (Actor.chargeCounter > 0 && charge == 0) {
                        charge = 10;
                    }
                    setClipRect(barX + 1, barY + 1, charge * 34 / 10 - 1, 9);
                    sprites[23].drawFrame(screenGraphics, 58, barX, barY, 0, 0, 0);
                }
                setClipRect(0, 0, 320, 240);
                // When chargeCounter lands exactly on 10, 25 or 40, effect action 9, 10 or 11 is
                // started next to the bar. resetChargeEffects runs when that action finishes.
                if (chargeEffectStage == 0) {
                    resetChargeEffects();
                    if (Actor.chargeCounter == 10) {
                        chargeEffectStage = 1;
                    } else if (Actor.chargeCounter == 25) {
                        chargeEffectStage = 2;
                    } else if (Actor.chargeCounter == 40) {
                        chargeEffectStage = 3;
                    }
                }
                if (chargeEffectStage > 0) {
                    if (effectLayer.drawAnimation(screenGraphics, 8 + chargeEffectStage, barX + 26, barY + 2, 0, 0, 0, false)) {
                        resetChargeEffects();
                    }
                }
            }
        }
        //绘制角色信息结束
        //NPC头顶标记部分开始
        if (talkPartner != null) {
            // The talk marker plays animation 12 once when a partner appears, then loops animation
            // 13.
            if (!npcSeen) {
                if (sprites[3].drawAnimation(screenGraphics, 12, talkPartner.posX, talkPartner.posY - talkPartner.getHeight() / 2, 0, scrollX, scrollY, false)) {
                    sprites[3].resetAnimation(12);
                    npcSeen = true;
                }
            } else {
                sprites[3].drawAnimation(screenGraphics, 13, talkPartner.posX, talkPartner.posY - talkPartner.getHeight() / 2, 0, scrollX, scrollY, true);
            }
        }
        //NPC头顶标记部分结束

        if (dialogX > 0) {
            // Runs the player effect for dialogX frames. When its animation finishes, scene type 4
            // outside scripts also hides the HUD.
            if (effectLayer.drawAnimation(screenGraphics, 2 + dialogY, player.posX, player.posY - 60, 0, scrollX, scrollY, true)) {
                dialogX = 0;
                if (sceneType == 4 && !hasRunningScript()) {
                    hudHidden = true;
                }
            }
            dialogX--;
        }

        Actor.countdown--;
        // Each of the five gauges is drawn only when its rectangle has width.
        if (Actor.statusOwner != null) {
            if (Actor.firstGauge[0] != Actor.firstGauge[2]) {
                drawBarSegment(Actor.firstGauge);
            }
            if (Actor.secondGauge[0] != Actor.secondGauge[2]) {
                drawBarSegment(Actor.secondGauge);
            }
            if (Actor.thirdGauge[0] != Actor.thirdGauge[2]) {
                drawBarSegment(Actor.thirdGauge);
            }
            if (Actor.fourthGauge[0] != Actor.fourthGauge[2]) {
                drawBarSegment(Actor.fourthGauge);
            }
            if (Actor.fifthGauge[0] != Actor.fifthGauge[2]) {
                drawBarSegment(Actor.fifthGauge);
            }
        }

        switch (weatherType) {
        case 1:
            // Each icon row picks a frame by stateTicks. A negative offset hides the icon for that
            // frame.
            for (int i = 0; i < frameTable.length; i++) {
                int frameIndex = stateTicks % frameTable[i].length;
                int frameOffset;
                if ((frameOffset = frameTable[i][frameIndex]) >= 0) {
                    screenGraphics.drawImage(gradientImages[i], 0, frameOffset, 0);
                }
            }
            // The first offset of row 3 is itself stepped each frame, cycling from -50 to 90, so
            // that icon's first position keeps changing.
            frameTable[3][0]++;
            if (frameTable[3][0] > 90) {
                frameTable[3][0] = -50;
            }
            break;

        case 2:
            // Rain: when the countdown runs out, a new spell length (200 plus randomRange(0, 300))
            // and a new drop count are chosen.
            if (weatherTimer > 1) {
                weatherTimer--;
            } else {
                weatherTimer = 200 + randomRange(0, 300);
                dropCount = randomRange(5, 60);
            }
            // Rain drops start 8 pixels apart across the screen with random heights, falling 10 to
            // 17 and drifting 7 to 12 pixels a frame. The snow arrays are made at the same time.
            if (!rainReady) {
                if (dropX == null) {
                    dropX = new int[60];
                    dropY = new int[60];
                    dropSpeedY = new byte[60];
                    dropSpeedX = new byte[60];

                    snowX = new int[120];
                    snowY = new int[120];
                    splashY = new int[120];
                    heightsB = new int[120];
                    flakeType = new byte[120];
                }
                for (int i = 0; i < 60; i++) {
                    dropX[i] = i << 3;
                    dropY[i] = randomRange(0, 100) * 240 / 100;
                    dropSpeedY[i] = (byte) (10 + randomRange(0, 8));
                    dropSpeedX[i] = (byte) (7 + randomRange(0, 6));
                }
                rainReady = true;
            }
            screenGraphics.setColor(0xffdbdbdb);
            // Each frame, a third of the drops (those whose index matches stateTicks % 3) get a
            // new random splash position. Splashes are drawn for every second drop.
            int phase = stateTicks % 3;
            for (int i = 0; i < dropCount; i++) {
                dropY[i] += dropSpeedY[i];
                dropX[i] -= dropSpeedX[i];

                while (dropY[i] < 0) {
                    dropY[i] = dropY[i] + 240;
                }
                while (dropY[i] > 240) {
                    dropY[i] = dropY[i] - 240;
                }

                while (dropX[i] > 320) {
                    dropX[i] = dropX[i] - 320;
                }
                while (dropX[i] < 0) {
                    dropX[i] = dropX[i] + 320;
                }
                screenGraphics.drawLine(dropX[i], dropY[i], dropX[i] - 7, dropY[i] + 13);
                if (phase == i % 3) {
                    heightsB[i] = (randomRange(0, 100) * 320) / 100;
                    splashY[i] = (randomRange(0, 100) * 240) / 100;
                }
                if (i % 2 == 0) sprites[14].drawActionFrame(screenGraphics, 0, stateTicks % 3, heightsB[i], splashY[i], 0, 0, 0);
            }
            // In heavy rain (over 30 drops), a 1-in-100 chance per frame starts a count that ends
            // when it reaches randomRange(2, 3), which is always 2.
            if (dropCount > 30) {
                if (musicVolumeLevel > 0) {
                    if (++musicVolumeLevel >= randomRange(2, 3)) {
                        musicVolumeLevel = 0;
                    }
                } else {
                    if (randomRange(0, 200) < 2) {
                        musicVolumeLevel = 1;
                    }
                }
            }
            break;

        case 3:
            Random random = new Random();

            if (!snowReady) {
                if (snowX == null) {
                    dropX = new int[60];
                    dropY = new int[60];
                    dropSpeedY = new byte[60];
                    dropSpeedX = new byte[60];

                    snowX = new int[120];
                    snowY = new int[120];
                    splashY = new int[120];
                    heightsB = new int[120];
                    flakeType = new byte[120];
                }

                for (int i = 0; i < 120; i++) {
                    // Random.nextInt() % 100 ranges from -99 to 99, so flakes start up to one
                    // screen either side of the camera. The wrap below pulls them back into view.
                    // heightsB and flakeType come out as -1, 0 or 1.
                    snowX[i] = ((random.nextInt() % 100 * 320) / 100) + scrollX;
                    snowY[i] = ((random.nextInt() % 100 * 240) / 100) + scrollY;
                    heightsB[i] = random.nextInt() % 2;
                    flakeType[i] = (byte) (random.nextInt() % 2);
                }
                snowReady = true;
            }
            screenGraphics.setColor(0x00FFFFFF);
            // Wind eases back toward 0 by one every 3 frames. Once it reaches 0, it pauses for 80
            // plus a random -29 to 29 frames, and then a new wind of -7 to 6 is drawn.
            if (weatherTimer > 1) {
                weatherTimer--;
            } else if (windSpeed != 0) {
                windSpeed -= windSpeed > 0 ? 1 : -1;
                weatherTimer = 3;
                if (windSpeed == 0) {
                    weatherTimer = 80 + (random.nextInt() % 30);
                }
            } else {
                weatherTimer = 80 + (random.nextInt() % 30);
                windSpeed = randomRange(-7, 7);
            }
            for (int i = 0; i < 120; i++) {
                snowX[i] += heightsB[i] + windSpeed;
                snowY[i] += 1;
                // Flakes with flakeType 0 fall 2 pixels a frame and are drawn as a 2 x 2 box.
                // Others fall 1 pixel and are drawn as a dot.
                if (flakeType[i] == 0) {
                    snowY[i] += 1;
                }
                // Flakes are wrapped into the current view with a modulo, so they follow the
                // camera instead of staying at world positions.
                snowX[i] = ((snowX[i] - scrollX + 320) % 320) + scrollX;
                snowY[i] = ((snowY[i] - scrollY + 240) % 240) + scrollY;

                if (flakeType[i] != 0) {
                    screenGraphics.drawLine(snowX[i] - scrollX, snowY[i] - scrollY, snowX[i] - scrollX, snowY[i] - scrollY);
                } else {
                    screenGraphics.drawRect(snowX[i] - scrollX, snowY[i] - scrollY, 1, 1);
                }
            }
            break;

        case 4:
            sprites[17].drawAnimation(screenGraphics, 0, bannerX, bannerY, 0, scrollX, scrollY, true);
            // The banner moves only on frames where randomRange(0, 3) yields 0 or less. Once it is
            // fully outside the view horizontally, respawnBanner is called.
            if (randomRange(0, 3) <= 0) {
                bannerX += bannerSpeed;
                if (bannerX > scrollX + 320 || bannerX + bannerWidth < scrollX) {
                    respawnBanner();
                }
            }
            break;

        case 5:
            updateParticles(0);
            break;

        default:
            break;
        }

        //菜单绘制部分
        if (closeUpShown) {
            // The close-up copies its rectangle out of the world image and scales it by 25600 /
            // percent in 1/256 units. At 50 percent the factor is 512, which doubles 160x120 to
            // 320x240.
            updateViewRect();
            closeUpImage = Image.createImage(backImage, viewRectX, viewRectY, viewRectWidth, viewRectHeight, 0);
        }
        Actor.drawGraphics = screenGraphics = offGraphics;
        directGraphics = DirectUtils.getDirectGraphics(screenGraphics);

        if (closeUpShown) {
            screenGraphics.drawImage(scaleImage(closeUpImage, 25600 / closeUpPercent, 255), 0, 0, 0);
        } else {
            screenGraphics.drawImage(backImage, 0, 0, 0);
        }
        // The animated digits run only while digitIndex is 0 or more.
        drawAnimatedDigits(digitValue, digitX, digitY);

        if (flashTimer > 0) {
            flashTimer--;
            sprites[9].drawActionFrame(screenGraphics, 0, 0, 160, 120, 0, 0, 0);
        }

        //滚动对话框部分
        animateTextBox();
        if (doorWipeMode != 0) {
            // Text slides in 3 pixels a frame and ends once doorWipeStep passes 15.
            switch (doorWipeMode) {
            case 3:
                screenGraphics.setClip(0, 0, 320, 240);
                drawWipe(doorWipeStep += 3, doorWipeColor, doorWipeDirection, false);
                if (doorWipeStep > 15) {
                    doorWipeMode = 0;
                }
                break;
            case 4:
                screenGraphics.setClip(0, 0, 320, 240);
                drawWipe(doorWipeStep += 3, doorWipeColor, doorWipeDirection, true);
                if (doorWipeStep > 15) {
                    doorWipeMode = 0;
                }
                break;
            default:
                break;
            }
        }
        //绘制地图外其它绘图部分
        if (!hasRunningScript()) {
            // The HUD is hidden during scripts, in screen states 10, 16 and 21, when currentLevel
            // is -1 or its bit is set, and during the overlay exit.
            if (screenState != 21 && currentLevel != -1 && !isIntroSceneLevel(currentLevel) && !overlayExitFlag
                    && screenState != 10 && screenState != 16) {
                if (!hudHidden) {
                    screenGraphics.setClip(0, 0, 320, 240);
                    bgSprite.drawFrame(screenGraphics, 49, 0, 240, 0, 0, 0);
                    bgSprite.drawFrame(screenGraphics, 51, 0, 240, 0, 0, 0);
                    hudIdleFrames++;
                    // Panel: state 0 waits 30 ticks of hudIdleFrames before switching to 1. State 1
                    // slides the panels out, capped at 55 and 65. State -1 zeroes both offsets and
                    // returns to 0 in the same frame.
                    if (panelState == 0) {
                        if (hudIdleFrames >= 30) {
                            panelState = 1;
                        }
                    } else if (panelState == 1) {
                        panelOffsetY++;
                        panelOffsetX++;
                        if (panelOffsetY >= 55) {
                            panelOffsetY = 55;
                        }
                        if (panelOffsetX >= 65) {
                            panelOffsetX = 65;
                        }
                        if (hudIdleFrames <= 1) {
                            panelState = -1;
                            hudIdleFrames = 0;
                        }
                    } else if (panelState == -1) {
                        panelOffsetY -= hudIdleFrames << 1;
                        panelOffsetX -= hudIdleFrames << 1;
                        if (panelOffsetY <= 0) {
                            panelState = 0;
                        }
                        panelOffsetX = panelOffsetY = 0;
                        panelState = 0;
                    }

                    screenGraphics.setClip(0, 0, 320, 240);
                    sprites[23].drawFrame(screenGraphics, 1, 0, 0 - panelOffsetY, 0, 0, 0);
                    if (backgroundIndex > 0) {
                        backgroundIndex--;
                    }
                    if (energyBlinkTimer > 0) {
                        energyBlinkTimer--;
                    }
                    // The bar is 53 pixels wide, filled in proportion playerHealth /
                    // playerMaxHealth, e.g. 50 / 100 gives 26 pixels. playerMaxHealth must not be
                    // zero.
                    screenGraphics.setClip(16, -panelOffsetY + 4, playerHealth * 53 / playerMaxHealth, 5);
                    if (backgroundIndex == 0) {
                        sprites[23].drawFrame(screenGraphics, 6, 16, -panelOffsetY + 4, 0, 0, 0);
                    }
                    if (healingItem >= 0) {
                        // Preview segment drawn just after the current fill. Its width comes from
                        // field 1 of the 4-int ITEM_DATA record at healingItem, minus healGiven,
                        // on the same 53-pixel scale (values times 100).
                        int barStartX = 16 + playerHealth * 53 / playerMaxHealth;
                        int barWidth = ((Constants.itemData[(healingItem << 2) + 1] * 100) - healGiven) * 53 / (playerMaxHealth * 100);
                        screenGraphics.setClip(barStartX, -panelOffsetY + 4, barWidth, 5);
                        sprites[23].drawFrame(screenGraphics, 7, 16, -panelOffsetY + 4, 0, 0, 0);
                    }

                    // The energy bar is 53 pixels at 10000; 5000 gives 26. While energyBlinkTimer
                    // runs, the bar shows only on even counts, so it blinks.
                    screenGraphics.setClip(19, -panelOffsetY + 13, (energyValue * 53) / 10000, 7);
                    if (energyBlinkTimer == 0 || (energyBlinkTimer > 0 && energyBlinkTimer % 2 == 0)) {
                        sprites[23].drawFrame(screenGraphics, 8, 19, -panelOffsetY + 13, 0, 0, 0);
                    }

                    screenGraphics.setClip(0, 0, 320, 240);

                    drawInt(screenGraphics, money, 22, -panelOffsetY + 28, 0, 2, -1);

                    // Each key icon moves 3 pixels down while its key is held: 2 is key 1, 8 is
                    // key 3, and 65568 is code -5 or key 5.
                    sprites[23].drawFrame(screenGraphics, 3, 28, panelOffsetX + 240, 0, 0, 0);
                    int keyOneShift;
                    if (!isFlagHeld(2)) {
                        sprites[23].drawFrame(screenGraphics, 11, 43, panelOffsetX + 205, 0, 0, 0);
                        keyOneShift = 0;
                    } else {
                        keyOneShift = 3;
                        sprites[23].drawFrame(screenGraphics, 10, 43, panelOffsetX + 205, 0, 0, 0);
                    }
                    effectLayer.drawFrame(screenGraphics, 29, 43, panelOffsetX + 220 + keyOneShift, 0, 0, 0);
                    if (skillOneUses > 0) {
                        sprites[38].drawFrame(screenGraphics, 34, 52, panelOffsetX + 210 + keyOneShift, 0, 0, 0);
                    }

                    int keyThreeShift;
                    if (!isFlagHeld(8)) {
                        sprites[23].drawFrame(screenGraphics, 11, 93, panelOffsetX + 205, 0, 0, 0);
                        keyThreeShift = 0;
                    } else {
                        keyThreeShift = 3;
                        sprites[23].drawFrame(screenGraphics, 10, 93, panelOffsetX + 205, 0, 0, 0);
                    }
                    effectLayer.drawFrame(screenGraphics, 31, 93, panelOffsetX + 220 + keyThreeShift, 0, 0, 0);
                    if (skillTwoUses > 0) {
                        sprites[38].drawFrame(screenGraphics, 35, 102, panelOffsetX + 210 + keyThreeShift, 0, 0, 0);
                    }

                    int fireShift;
                    if (!isFlagHeld(65568)) {
                        sprites[23].drawFrame(screenGraphics, 15, 204, panelOffsetX + 191, 0, 0, 0);
                        fireShift = 0;
                    } else {
                        sprites[23].drawFrame(screenGraphics, 14, 204, panelOffsetX + 191, 0, 0, 0);
                        fireShift = 3;
                    }
                    if (actionIconActor != null) {
                        // Types 12, 6 and 4 show action frame 22, other actors frame 20, and no
                        // actor frame 21.
                        if (actionIconActor.actorType == 12 || actionIconActor.actorType == 6) {
                            sprites[23].drawFrame(screenGraphics, 22, 227, panelOffsetX + 212 + fireShift, 0, 0, 0);
                        } else if (actionIconActor.actorType == 4) {
                            sprites[23].drawFrame(screenGraphics, 22, 227, panelOffsetX + 212 + fireShift, 0, 0, 0);
                        } else {
                            sprites[23].drawFrame(screenGraphics, 20, 227, panelOffsetX + 212 + fireShift, 0, 0, 0);
                        }
                    } else {
                        sprites[23].drawFrame(screenGraphics, 21, 227, panelOffsetX + 212 + fireShift, 0, 0, 0);
                    }

                    screenGraphics.setClip(0, 0, 320, 240);
                }
                //红色边框闪烁
                if (active) {
                    int colorValue = 0x00ff0000;
                    int heightValue = 240;
                    int widthValue = 320;
                    int borderX = 0;

                    int borderY = 0;
                    screenGraphics.setColor(colorValue);

                    // Alpha climbs by 13 from 50 to 200 and then jumps back to 50. Above 125 it is
                    // drawn as 200 minus alpha, so the border brightens and fades in a triangle
                    // between 50 and 75.
                    if ((borderFlashAlpha += 13) > 200) {
                        borderFlashAlpha = 50;
                    }
                    if (borderFlashAlpha >= 125) {
                        fillClippedRect(screenGraphics, (200 - borderFlashAlpha) << 24 | colorValue, borderX, borderY, 330, 5);
                        fillClippedRect(screenGraphics, (200 - borderFlashAlpha) << 24 | colorValue, borderX, borderY, 5, heightValue);
                        fillClippedRect(screenGraphics, (200 - borderFlashAlpha) << 24 | colorValue, widthValue - 5, borderY, 5, heightValue);
                        fillClippedRect(screenGraphics, (200 - borderFlashAlpha) << 24 | colorValue, borderX, heightValue - 5, 330, 5);
                    } else {
                        fillClippedRect(screenGraphics, borderFlashAlpha << 24 | colorValue, borderX, borderY, 330, 5);
                        fillClippedRect(screenGraphics, borderFlashAlpha << 24 | colorValue, borderX, borderY, 5, heightValue);
                        fillClippedRect(screenGraphics, borderFlashAlpha << 24 | colorValue, widthValue - 5, borderY, 5, heightValue);
                        fillClippedRect(screenGraphics, borderFlashAlpha << 24 | colorValue, borderX, heightValue - 5, 330, 5);
                    }
                }
            }
        } else {
            // While a script runs, only the layer overlay is drawn, and only when currentLevel's
            // bit is set and screen state is not 72.
            if (screenState != 72 && isIntroSceneLevel(currentLevel)) {
                drawLayers(-1, 50);
            }
        }
    }

    /**
     * Levels 5 to 10 use the dark minimap colour for tile values -1, 5 and 6.
     */
    private static boolean isDarkTheme(int level) {
        return level >= 5 && level <= 10;
    }

    /**
     * Builds a minimap with two by two pixels per tile, coloured by collision value. A value not
     * listed keeps the colour of the tile before it.
     */
    private static void buildMinimap() {
        int mapPixelW = GameCanvas.mapWidth << 1;
        int mapPixelH = GameCanvas.mapHeight << 1;
        GameCanvas.minimapImage = Image.createImage(mapPixelW, mapPixelH);
        GameCanvas.minimapGraphics = GameCanvas.minimapImage.getGraphics();
        GameCanvas.minimapGraphics.setClip(0, 0, mapPixelW, mapPixelH);
        for (int x = 0; x < GameCanvas.mapWidth; ++x) {
            for (int y = 0; y < GameCanvas.mapHeight; ++y) {
                switch (GameCanvas.collisionMap[x + y * GameCanvas.mapWidth]) {
                    case 3: {
                        GameCanvas.minimapGraphics.setColor(4241632);
                        break;
                    }
                    case 7: {
                        GameCanvas.minimapGraphics.setColor(4820735);
                        break;
                    }
                    case 0: {
                        GameCanvas.minimapGraphics.setColor(2631744);
                        break;
                    }
                    case 4: {
                        GameCanvas.minimapGraphics.setColor(4241632);
                        break;
                    }
                    case 8: {
                        GameCanvas.minimapGraphics.setColor(2455293);
                        break;
                    }
                    case -1: {
                        if (isDarkTheme(GameCanvas.currentLevel)) {
                            GameCanvas.minimapGraphics.setColor(14211296);
                            break;
                        }
                        GameCanvas.minimapGraphics.setColor(13148280);
                        break;
                    }
                    case 5: {
                        if (isDarkTheme(GameCanvas.currentLevel)) {
                            GameCanvas.minimapGraphics.setColor(14211296);
                            break;
                        }
                        GameCanvas.minimapGraphics.setColor(13680768);
                        break;
                    }
                    case 6: {
                        if (isDarkTheme(GameCanvas.currentLevel)) {
                            GameCanvas.minimapGraphics.setColor(14211296);
                            break;
                        }
                        GameCanvas.minimapGraphics.setColor(14735504);
                        break;
                    }
                    case 9: {
                        GameCanvas.minimapGraphics.setColor(82863);
                        break;
                    }
                }
                GameCanvas.minimapGraphics.fillRect(x << 1, y << 1, 2, 2);
            }
        }
    }

    /**
     * Centres the minimap on the screen with a one-pixel border, then draws actor markers, gauge
     * lines and the player icon at 2/16 of world scale. Type 12 actors show as their own bounds,
     * at least 6 by 6; the other marked types show a 6 by 6 square.
     */
    private static void drawMinimapFrame() {
        GameCanvas.bgSprite.drawFrame(GameCanvas.screenGraphics, 7, 0, 0, 0, 0, 0);
        int mapPixelW = GameCanvas.mapWidth << 1;
        int mapPixelH = GameCanvas.mapHeight << 1;
        int originX = 160 - mapPixelW / 2;
        int originY = 120 - mapPixelH / 2;
        fillRect(GameCanvas.screenGraphics, 16742957, originX - 1, originY - 1, mapPixelW + 2, mapPixelH + 2);
        GameCanvas.screenGraphics.setClip(originX, originY, mapPixelW, mapPixelH);
        if (GameCanvas.minimapImage != null) {
            GameCanvas.screenGraphics.drawRegion(GameCanvas.minimapImage, 0, 0, mapPixelW, mapPixelH, 0, originX, originY, 0);
            int markerColor = 0;
            for (int i = 0; i < GameCanvas.actorList.length; ++i) {
                Actor actor;
                if ((actor = GameCanvas.actorList[i]) != null) {
                    if ((actor.actorType == 4 && actor.subType == 24) || actor.actorType == 12 || actor.actorType == 53 || actor.actorType == 33 || actor.actorType == 19) {
                        if (actor.actorType == 12) {
                            markerColor = 16711680;
                            int x = (actor.bounds[0] << 1) / 16 + originX;
                            int y = (actor.bounds[1] << 1) / 16 + originY;
                            int w = (actor.bounds[2] - actor.bounds[0] << 1) / 16;
                            int h = (actor.bounds[3] - actor.bounds[1] << 1) / 16;
                            if (w < 6) {
                                w = 6;
                            }
                            if (h < 6) {
                                h = 6;
                            }
                            fillRect(GameCanvas.screenGraphics, 16711680, x, y, w, h);
                            continue;
                        }
                        if (actor.actorType == 4 && actor.subType == 24) {
                            markerColor = 16711680;
                        } else if (actor.actorType == 53) {
                            if (actor.variant == 1 || actor.variant == 2) {
                                markerColor = 16777215;
                            } else {
                                markerColor = 4260094;
                            }
                        } else if (actor.actorType == 33) {
                            markerColor = 65535;
                        } else if (actor.actorType == 12) {
                            markerColor = 16711680;
                        }
                        // marker centred on the actor's bounds
                        fillRect(GameCanvas.screenGraphics, markerColor, (actor.bounds[2] + actor.bounds[0] << 1) / 32 + originX, (actor.bounds[3] + actor.bounds[1] << 1) / 32 + originY, 6, 6);
                    }
                }
            }
            GameCanvas.screenGraphics.setColor(16777215);
            if (Actor.statusOwner != null) {
                if (Actor.firstGauge[0] != Actor.firstGauge[2]) {
                    drawBarLine(Actor.firstGauge, originX + 0, originY + 0);
                }
                if (Actor.secondGauge[0] != Actor.secondGauge[2]) {
                    drawBarLine(Actor.secondGauge, originX + 0, originY + 0);
                }
                if (Actor.thirdGauge[0] != Actor.thirdGauge[2]) {
                    drawBarLine(Actor.thirdGauge, originX + 0, originY + 0);
                }
                if (Actor.fourthGauge[0] != Actor.fourthGauge[2]) {
                    drawBarLine(Actor.fourthGauge, originX + 0, originY + 0);
                }
                if (Actor.fifthGauge[0] != Actor.fifthGauge[2]) {
                    drawBarLine(Actor.fifthGauge, originX + 0, originY + 0);
                }
            }
            GameCanvas.sprites[23].drawAnimation(GameCanvas.screenGraphics, 7, (GameCanvas.player.posX << 1) / 16 + originX, (GameCanvas.player.posY << 1) / 16 + originY, 0, 0, 0, true);
        }
        GameCanvas.screenGraphics.setClip(0, 0, 320, 240);
        drawLayers(-1, 50);
    }

    /**
     * Draws map tiles x0..x1 and y0..y1 into the ring buffer at column x % 21 and row y % 16. Tile
     * (25, 18) lands at buffer column 4, row 2.
     */
    private static void renderTileBlock(int x0, int y0, int x1, int y1) {
        for (int y = y0; y <= y1; ++y) {
            int row = y % 16;
            for (int x = x0; x <= x1; ++x) {
                int col = x % 21;
                drawTile(GameCanvas.backGraphics, col << 4, row << 4, x + y * GameCanvas.mapStride);
            }
        }
    }

    /**
     * Clips to the destination rectangle and draws the whole buffer shifted so its point (imgX,
     * imgY) lands at (x, y).
     */
    private static void drawImageAt(int imgX, int imgY, int w, int h, int x, int y) {
        setClipRect(x, y, w, h);
        GameCanvas.screenGraphics.drawImage(GameCanvas.backImage, x - imgX, y - imgY, 0);
    }

    private static void drawTile(Graphics graphics, int x, int y, int index) {
        // Indices outside the map and the empty id 0xFF draw nothing.
        if (index < 0 || index >= GameCanvas.tileIds.length) {
            return;
        }
        if ((GameCanvas.tileIds[index] & 0xFF) == 0xFF) {
            return;
        }
        int flip = 0;
        int tileId = GameCanvas.tileIds[index] & 0xFF;
        int attr = GameCanvas.tileFlipBits[index >> 2] & 0xFF;
        // two flip bits per tile, four tiles packed into each byte
        int rot = attr >> (3 - (index & 0x3) << 1) & 0x3;
        // When the level's sprite id is 0, tiles equal to animatedTileIds[0] are swapped for
        // animatedTileIds[animatedTileIndex]. Changing animatedTileIndex therefore recolours those
        // tiles without touching the map data.
        if (Constants.levelTileSheets[GameCanvas.currentLevel << 1] == 0 && tileId == TableData.animatedTileIds[0]) {
            tileId = TableData.animatedTileIds[GameCanvas.animatedTileIndex];
        }
        if (GameCanvas.tileSheet.images == null) {
            if (rot != 0) {
                if ((rot & 0x1) != 0x0) {
                    flip = 1;
                }
                if ((rot & 0x2) != 0x0) {
                    flip |= 2;
                }
            }
            GameCanvas.tileSheet.drawFrame(graphics, tileId, x, y, flip);
            return;
        }
        // For drawRegion, bit 0 maps to the transform value 2 (horizontal mirror) and bit 1 to 1
        // (mirror rotated 180, a vertical flip). Both together give 3, a 180-degree rotation.
        // Anchor 20 is top and left.
        if (rot != 0) {
            if ((rot & 0x1) != 0x0) {
                flip = 2;
            }
            if ((rot & 0x2) != 0x0) {
                flip |= 1;
            }
        }
        graphics.drawRegion(GameCanvas.tileSheet.images[GameCanvas.tileSheet.currentSet][tileId], 0, 0, 16, 16, flip, x, y, 20);
    }

    /**
     * Finds the nearest edge marker (type 2) on one side of the player: mode 10 on the left, mode
     * 11 on the right. The search starts from one map width away, and it returns null when there
     * is none.
     */
    public static Actor findNearestTarget(boolean left) {
        Actor found = null;
        int bestX = left ? -(GameCanvas.mapWidth << 4) : GameCanvas.mapWidth << 4;
        for (int i = 0; i < GameCanvas.actorCount; ++i) {
            if (GameCanvas.actorList[i] != null && GameCanvas.actorList[i].actorType == 2) {
                if (left && GameCanvas.actorList[i].mode == 10 && GameCanvas.actorList[i].posX < GameCanvas.player.posX) {
                    if (Math.abs(GameCanvas.actorList[i].posX - GameCanvas.player.posX) < Math.abs(bestX - GameCanvas.player.posX)) {
                        bestX = GameCanvas.actorList[i].posX;
                        found = GameCanvas.actorList[i];
                    }
                } else if (!left && GameCanvas.actorList[i].mode == 11 && GameCanvas.actorList[i].posX > GameCanvas.player.posX && Math.abs(GameCanvas.actorList[i].posX - GameCanvas.player.posX) < Math.abs(bestX - GameCanvas.player.posX)) {
                    bestX = GameCanvas.actorList[i].posX;
                    found = GameCanvas.actorList[i];
                }
            }
        }
        return found;
    }

    public static void addEntity(Actor actor) {
        // Slot -98 marks an actor added at run time; removeEntity writes no save record for it.
        actor.slot = -98;
        if (GameCanvas.freeActorSlotCount > 0) {
            GameCanvas.actorList[GameCanvas.freeActorSlots[--GameCanvas.freeActorSlotCount]] = actor;
            return;
        }
        // Past 450 actors, new ones are silently not added.
        if (GameCanvas.actorCount >= 450) {
            return;
        }
        GameCanvas.actorList[GameCanvas.actorCount++] = actor;
    }

    /**
     * Returns where an actor's record sits in saveBuffer. Story levels 0 to 10 start at level *
     * 700 and level 13 at 7700. Records are walked in slot order: one whose first byte is 13, 4,
     * 10, 12 or 53 takes 6 bytes, any other takes 1. Records starting 4 and then 7 put slot 2 at
     * base + 7.
     */
    static int saveRecordOffset(int slot) {
        int index = 0;
        if (GameCanvas.currentLevel < 11) {
            index = GameCanvas.currentLevel * 700;
        } else if (GameCanvas.currentLevel == 13) {
            index = 7700;
        }
        if (slot == 0) {
            return index;
        }
        for (int i = 0; i < GameCanvas.entityRecords.length; ++i) {
            if (GameCanvas.saveBuffer[index] == 13 || GameCanvas.saveBuffer[index] == 4 || GameCanvas.saveBuffer[index] == 10 || GameCanvas.saveBuffer[index] == 12 || GameCanvas.saveBuffer[index] == 53) {
                index += 6;
            } else {
                ++index;
            }
            if (i == slot - 1) {
                break;
            }
        }
        return index;
    }

    /**
     * Only indices below actorCount are searched. A level-loaded actor on a story level gets -99
     * written to its save record so a later restore skips it, and its index is pushed for reuse.
     */
    public static void removeEntity(Actor actor) {
        if (actor == null) {
            return;
        }
        if (GameCanvas.talkPartner == actor) {
            GameCanvas.talkPartner = null;
        }
        for (int i = 0; i < GameCanvas.actorCount; ++i) {
            if (GameCanvas.actorList[i] == actor) {
                if (actor.slot != -98 && isStoryLevel()) {
                    writeByte(GameCanvas.saveBuffer, saveRecordOffset(actor.slot), -99);
                }
                GameCanvas.actorList[i].release();
                GameCanvas.actorList[i] = null;
                GameCanvas.freeActorSlots[GameCanvas.freeActorSlotCount++] = i;
                break;
            }
        }
    }

    /**
     * Returns the player or the first listed actor with this id, or null for -1 or no match.
     */
    public static Actor findEntityById(int id) {
        if (id == -1) {
            return null;
        }
        if (GameCanvas.player != null && GameCanvas.player.id == id) {
            return GameCanvas.player;
        }
        for (int i = 0; i < GameCanvas.actorCount; ++i) {
            if (GameCanvas.actorList[i] != null && GameCanvas.actorList[i].id == id) {
                return GameCanvas.actorList[i];
            }
        }
        return null;
    }

    /**
     * Levels 0 to 10 and 13 keep actor records in the save; the others always load fresh.
     */
    public static boolean isStoryLevel() {
        return GameCanvas.currentLevel < 11 || GameCanvas.currentLevel == 13;
    }

    private static void loadSaveBuffer() {
        // saveBuffer fills saveData 223 to 8622, just before collectedFlags at 8624.
        System.arraycopy(GameCanvas.saveData, 223, GameCanvas.saveBuffer, 0, 8400);
    }

    public static void storeSaveBuffer() {
        System.arraycopy(GameCanvas.saveBuffer, 0, GameCanvas.saveData, 223, 8400);
    }

    /**
     * Shorts at 199 and 201, read back by loadEntities for the player record when restoring.
     */
    public static void saveHeroPosition() {
        writeShort(GameCanvas.saveData, 199, (short) GameCanvas.player.posX);
        writeShort(GameCanvas.saveData, 201, (short) GameCanvas.player.posY);
    }

    /**
     * Creates actors from entityRecords. With saved set, each actor restores its saved state,
     * actors marked -99 are skipped, and the player (type 0) takes the saved hero position.
     * Otherwise each actor resets to its defaults.
     */
    private static void loadEntities(boolean saved) {
        short[] fields = new short[24];
        int pos = 0;
        Actor.resetCounters();
        int slot = 0;
        while (pos < GameCanvas.entityRecords.length) {
            byte count = GameCanvas.entityRecords[pos++];
            for (int j = 0; j < count; ++j) {
                fields[j] = (short)((GameCanvas.entityRecords[pos++] & 0xFF) + (GameCanvas.entityRecords[pos++] << 8));
            }
            Actor actor;
            if ((actor = new Actor(fields)).actorType != 0) {
                actor.slot = slot++;
                if (!saved) {
                    actor.reset();
                } else {
                    byte[] saveBuffer = GameCanvas.saveBuffer;
                    int index = saveRecordOffset(actor.slot);
                    // -99 marks an entity already removed in the saved game
                    if (saveBuffer[index] == -99) {
                        continue;
                    }
                    actor.restore();
                }
            } else if (saved) {
                actor.posX = readShort(GameCanvas.saveData, 199);
                actor.posY = readShort(GameCanvas.saveData, 201);
            }
            // Intro levels 11 and 12 use their first type 47 or type 50 actor of sub type 0 as the
            // player; that actor also stays in the actor list.
            if (GameCanvas.currentLevel == 11) {
                if (actor.actorType == 47 && actor.subType == 0 && GameCanvas.player == null) {
                    GameCanvas.player = actor;
                }
            } else if (GameCanvas.currentLevel == 12 && actor.actorType == 50 && actor.subType == 0 && GameCanvas.player == null) {
                GameCanvas.player = actor;
            }
            if (actor.actorType == 0) {
                if (GameCanvas.player == null) {
                    GameCanvas.player = actor;
                }
            } else {
                addEntity(actor);
                // After unloadLevel there are no free slots, so the actor just added is the last
                // one in the list.
                GameCanvas.actorList[GameCanvas.actorCount - 1].slot = slot - 1;
            }
        }
    }

    /**
     * Does one level-loading step per call and returns true once every step is done (step 96 on).
     * Step 2 prepares the back buffer, 3 the map, 4 to 6 the tile sheet, 8 the scripts, 9 the
     * sheet list, 10 to 65 one sprite sheet each, 66 to 93 the StepLoader, 94 closes the pack and
     * 95 creates actors. An exception makes a step return false, and loading carries on.
     */
    private static boolean runLoadStep(int step) {
        try {
            if (step == 1) {
                return false;
            }
            if (step == 2) {
                if (GameCanvas.backImage == null) {
                    GameCanvas.backImage = Image.createImage(336, 256);
                }
                if (GameCanvas.backGraphics == null) {
                    GameCanvas.backGraphics = GameCanvas.backImage.getGraphics();
                }
                GameCanvas.dirtyRegion = true;
                return false;
            }
            if (step == 3) {
                int level = GameCanvas.currentLevel;
                openPack(Constants.resourcePaths[level]);
                GameCanvas.collisionMap = loadMapData(1);
                GameCanvas.tileIds = loadMapData(3);
                byte[] array;
                GameCanvas.tileFlipBits = array = loadEntry(5);
                closePack();
                GameCanvas.levelWidth = GameCanvas.mapWidth << 4;
                GameCanvas.levelHeight = GameCanvas.mapHeight << 4;
                GameCanvas.mapStride = GameCanvas.mapWidth;
                GameCanvas.mapRows = GameCanvas.mapHeight;
                // A new map has no undo records, so the stack restarts empty.
                GameCanvas.tileUndoTop = -1;
                return false;
            }
            if (step < 8) {
                int subStep = step - 4;
                if (subStep == 0) {
                    openPack("/24");
                    GameCanvas.tileSheet = loadSprite(Constants.levelTileSheets[GameCanvas.currentLevel << 1]);
                    return false;
                }
                if (subStep == 1) {
                    GameCanvas.dirtyRegion = true;
                    closePack();
                    return false;
                }
                if (subStep == 2 && GameCanvas.tileSheet != null) {
                    GameCanvas.tileSheet.selectPalette(Constants.levelTilePalettes[GameCanvas.currentLevel]);
                    GameCanvas.tileSheet.configure(Constants.levelTilePalettes[GameCanvas.currentLevel], 0, -1, -1);
                    GameCanvas.tileSheet.release();
                }
                return false;
            }
            if (step == 8) {
                int level = GameCanvas.currentLevel;
                openPack(Constants.resourcePaths[level]);
                byte[] header = loadEntry(0);
                byte[] scriptBytes = loadEntry(6);
                closePack();
                GameCanvas.entityRecords = header;
                short count = 0;
                int pos = 0;
                ++pos;
                // Script entry 6 starts with a script count. Each script has a header short, an
                // entry count and two skipped bytes.
                count = (short)scriptBytes[0];
                GameCanvas.scriptData = new byte[count][][];
                GameCanvas.levelTilesA = new short[count];
                GameCanvas.scriptOffsets = new int[count][];
                for (int s = 0; s < count; ++s) {
                    GameCanvas.levelTilesA[s] = (short)((scriptBytes[pos] & 0xFF) + ((scriptBytes[pos + 1] & 0xFF) << 8));
                    pos += 2;
                    byte n = scriptBytes[pos++];
                    pos += 2;
                    GameCanvas.scriptData[s] = new byte[n][];
                    GameCanvas.scriptOffsets[s] = new int[n];
                    for (int e = 0; e < n; ++e) {
                        int start = pos;
                        // Each entry has a kind byte and one more byte, then for kinds 2 and 3 a
                        // two-byte actor id or offset. After that come a block count and the
                        // blocks, each a start-time short and a command count.
                        byte kind = scriptBytes[pos++];
                        pos++;
                        switch (kind) {
                            case 2: {
                                pos += 2;
                                break;
                            }
                            case 3: {
                                pos += 2;
                                break;
                            }
                        }
                        short blockCount = (short)((scriptBytes[pos] & 0xFF) + ((scriptBytes[pos + 1] & 0xFF) << 8));
                        pos += 2;
                        int bodyStart = pos;
                        // walk the commands only to find the entry's length
                        for (int block = 0; block < blockCount; ++block) {
                            pos += 2;
                            byte cmdCount = scriptBytes[pos++];
                            for (int k = 0; k < cmdCount; ++k) {
                                byte op;
                                // Commands are walked only to find the entry's length. Their
                                // sizes: 11, 12, 21 and 41 take 4 bytes; 22, 32 and 42 take 1; 23,
                                // 24, 31, 43 and 44 take 4; 34, 35 and 36 take 4, 6 and 8; 37, 38
                                // and 39 take 2, 4 and 6.
                                if ((op = scriptBytes[pos++]) >= 100) {
                                    pos += getScriptParam(op);
                                } else {
                                    switch (op) {
                                        case 11:
                                        case 12:
                                        case 21:
                                        case 41: {
                                            pos += 2;
                                            pos += 2;
                                            break;
                                        }
                                        case 22:
                                        case 32:
                                        case 42: {
                                            ++pos;
                                            break;
                                        }
                                        case 31: {
                                            pos += 4;
                                            break;
                                        }
                                        case 23:
                                        case 24:
                                        case 43:
                                        case 44: {
                                            pos += 4;
                                            break;
                                        }
                                        case 34:
                                        case 35:
                                        case 36: {
                                            pos += ((op - 34) % 3 + 1 << 1) + 2;
                                            break;
                                        }
                                        case 37:
                                        case 38:
                                        case 39: {
                                            pos += (op - 34) % 3 + 1 << 1;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        int length = pos - start;
                        GameCanvas.scriptData[s][e] = new byte[length + 2];
                        GameCanvas.scriptOffsets[s][e] = bodyStart - start;
                        System.arraycopy(scriptBytes, start, GameCanvas.scriptData[s][e], 0, length);
                        // body offset appended as two little-endian bytes
                        GameCanvas.scriptData[s][e][length] = (byte)GameCanvas.scriptOffsets[s][e];
                        GameCanvas.scriptData[s][e][length + 1] = (byte)(GameCanvas.scriptOffsets[s][e] >> 8);
                    }
                }
                GameCanvas.scriptTicks = new short[count];
                resetScripts();
                return false;
            }
            if (step == 9) {
                openPack("/2");
                // Marks which of the 56 sprite sheets this level needs by mapping each entity's
                // first field through Actor.sheetIds. Ids outside that table, or mapped to -1,
                // load nothing.
                for (int j = 0; j < 56; ++j) {
                    // The sheet, volume and pan tables are cleared first, so a previous level's
                    // needs do not carry over.
                    GameCanvas.sheetsNeeded[j] = 0;
                }
                for (int j = 0; j < GameCanvas.soundVolumes.length; ++j) {
                    GameCanvas.soundVolumes[j] = 0;
                }
                for (int j = 0; j < GameCanvas.soundPans.length; ++j) {
                    GameCanvas.soundPans[j] = 0;
                }
                short[] fields = new short[24];
                int pos = 0;
                while (pos < GameCanvas.entityRecords.length) {
                    byte count = GameCanvas.entityRecords[pos++];
                    for (int j = 0; j < count; ++j) {
                        fields[j] = (short)((GameCanvas.entityRecords[pos++] & 0xFF) + (GameCanvas.entityRecords[pos++] << 8));
                    }
                    if (fields[0] < Actor.sheetIds.length && Actor.sheetIds[fields[0]] != -1) {
                        GameCanvas.sheetsNeeded[Actor.sheetIds[fields[0]]] = 1;
                    }
                }
                return false;
            }
            if (step < 66) {
                int idx = step - 10;
                // Sheet 0 is never loaded here; it is the slot preview sheet loaded by
                // loadPreviewSprite.
                if (GameCanvas.sheetsNeeded[idx] == 1 && idx != 0) {
                    GameCanvas.sprites[idx] = loadSprite(idx);
                    if (GameCanvas.sprites[idx] != null) {
                        // Sheet 31 takes sheet 32 as an extra layer. Sheet 30 is built from entry
                        // 29 with entry 30 as its layer, and entry 29 is also loaded as sheet 29.
                        if (idx == 31) {
                            GameCanvas.sprites[32] = loadSprite(32);
                            GameCanvas.sprites[31].configure(0, 0, -1, GameCanvas.sprites[32]);
                            GameCanvas.sprites[32] = null;
                            return false;
                        }
                        if (idx == 29) {
                            GameCanvas.sprites[29] = loadSprite(29);
                            GameCanvas.sprites[30] = loadSprite(29);
                            Sprite sprite = loadSprite(30);
                            GameCanvas.sprites[30].configure(0, 0, -1, sprite);
                            GameCanvas.sprites[30].release();
                            GameCanvas.sprites[29].configure(0, 0, -1, -1);
                            GameCanvas.sprites[29].release();
                        } else {
                            GameCanvas.sprites[idx].configure(0, 0, -1, -1);
                        }
                        GameCanvas.sprites[idx].release();
                        return false;
                    }
                }
                return false;
            }
            if (step == 66) {
                StepLoader.reset();
                return false;
            }
            if (step < 94) {
                StepLoader.runStep();
                return false;
            }
            if (step == 94) {
                closePack();
                return false;
            }
            if (step == 95) {
                // A story level visited before restores its saved records. Otherwise it loads
                // fresh and marks the level visited at 203 plus the level.
                if (isStoryLevel()) {
                    int level = GameCanvas.currentLevel;
                    byte[] data = GameCanvas.saveData;
                    int index = level + 203;
                    if (data[index] > 0) {
                        loadEntities(true);
                        return false;
                    }
                }
                loadEntities(false);
                writeByte(GameCanvas.saveData, 203 + GameCanvas.currentLevel, 1);
                return false;
            }
            if (step > 95) {
                return true;
            }
            return false;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * freeActorSlotCount is cleared together with the list because the stored free indices point
     * into the old list.
     */
    private static void unloadLevel() {
        // Frees everything tied to a level: actors, the undo stack, map arrays, scripts, level
        // sheets, the world images and every shared Actor reference.
        for (int i = 0; i < GameCanvas.actorCount; ++i) {
            if (GameCanvas.actorList[i] != null) {
                GameCanvas.actorList[i].release();
                GameCanvas.actorList[i] = null;
            }
        }
        GameCanvas.actorCount = 0;
        GameCanvas.freeActorSlotCount = 0;
        GameCanvas.player = null;
        GameCanvas.selectedSprite = null;
        // The undo stack is drained into collisionMap before the map is dropped.
        restoreTiles(-1);
        GameCanvas.entityRecords = null;
        GameCanvas.backBuffer = null;
        Actor.resetCounters();

        GameCanvas.scriptData = null;
        GameCanvas.levelTilesA = null;
        GameCanvas.scriptTicks = null;
        GameCanvas.scriptOffsets = null;
        GameCanvas.tileIds = null;
        GameCanvas.tileFlipBits = null;
        GameCanvas.collisionMap = null;
        GameCanvas.tileSheet = null;
        GameCanvas.backSheet = null;
        for (int i = 0; i < 56; ++i) {
            if (GameCanvas.sprites[i] != null) {
                GameCanvas.sprites[i] = null;
            }
        }
        for (int i = 0; i < 450; ++i) {
            if (GameCanvas.effectList[i] != null) {
                GameCanvas.effectList[i].sprite = null;
                GameCanvas.effectList[i] = null;
            }
        }
        if (GameCanvas.focusSprite != null) {
            GameCanvas.focusSprite.sprite = null;
        }
        GameCanvas.focusSprite = null;
        GameCanvas.activeObject = null;
        GameCanvas.missionGiver = null;

        GameCanvas.backImage = null;
        GameCanvas.backGraphics = null;
        GameCanvas.minimapImage = null;
        GameCanvas.minimapGraphics = null;

        GameCanvas.playerImage = null;
        GameCanvas.reflectionImage = null;
        GameCanvas.buffReflectionImage = null;
        Actor.boss = null;
        Actor.carriedItem = null;
        Actor.lastHit = null;
        Actor.leader = null;
        Actor.partner = null;
        Actor.focusTarget = null;
        Actor.attackTarget = null;
        Actor.followTarget = null;
        Actor.pickup = null;
        resetTemplates();
    }

    /**
     * Turns a key code into one bit. Codes -1 to -7 and the digit, star and pound keys each get
     * their own bit. The second code in each pair is a lowercase letter's character code, so a
     * letter key acts like its digit. Screens test sums of bits, such as 4112 for key 4 or code
     * -3.
     */
    private static int keyToFlag(int key) {
        switch (key) {
            case -4: {
                return 8192;
            }
            case -5: {
                return 65536;
            }
            case -6: {
                return 262144;
            }
            case -7: {
                return 131072;
            }
            case -2: {
                return 32768;
            }
            case -3: {
                return 4096;
            }
            case -1: {
                return 16384;
            }
            case KEY_NUM9:
            case 110: {
                return 512;
            }
            case KEY_NUM8:
            case 98: {
                return 256;
            }
            case KEY_NUM7:
            case 118: {
                return 128;
            }
            case KEY_NUM5:
            case 103: {
                return 32;
            }
            case KEY_NUM4:
            case 102: {
                return 16;
            }
            case KEY_NUM3:
            case 121: {
                return 8;
            }
            case KEY_NUM2:
            case 116: {
                return 4;
            }
            case KEY_NUM1:
            case 114: {
                return 2;
            }
            case KEY_NUM0:
            case 109: {
                return 1;
            }
            case KEY_NUM6:
            case 104: {
                return 64;
            }
            case KEY_STAR:
            case 117: {
                return 2048;
            }
            case KEY_POUND:
            case 106: {
                return 1024;
            }
            default: {
                break;
            }
        }
        return 0;
    }

    protected final void keyPressed(int key) {
        // While any key is held, new presses are ignored.
        if (GameCanvas.keysState != 0) {
            return;
        }
        GameCanvas.pendingPresses |= keyToFlag(key);
        // During a gameplay script, only code -7 (131072) gets through, which skips the scene; any
        // other press clears all input.
        if (hasRunningScript() && GameCanvas.pendingPresses != 131072 && GameCanvas.screenState == 8) {
            clearInputState();
            return;
        }
        GameCanvas.keysState |= GameCanvas.pendingPresses;
        GameCanvas.keysHeld |= GameCanvas.pendingPresses;
    }

    protected final void keyReleased(int key) {
        GameCanvas.framesSinceRelease = 0;
        // pendingReleases only gains bits here, and every bit in it is cleared from keysHeld.
        GameCanvas.pendingReleases |= keyToFlag(key);
        GameCanvas.keysHeld &= ~GameCanvas.pendingReleases;
    }

    /**
     * True only when exactly one key of the pair is held: 4112 is key 4 or -3, 8256 key 6 or -4,
     * 16388 key 2 or -1, and 33024 key 8 or -2.
     */
    public static boolean isKeyComboPressed(int combo) {
        if (combo == 4112) {
            return GameCanvas.keysState == 16 || GameCanvas.keysState == 4096;
        }
        if (combo == 8256) {
            return GameCanvas.keysState == 64 || GameCanvas.keysState == 8192;
        }
        if (combo == 16388) {
            return GameCanvas.keysState == 4 || GameCanvas.keysState == 16384;
        }
        if (combo == 33024) {
            return GameCanvas.keysState == 256 || GameCanvas.keysState == 32768;
        }
        return false;
    }

    public static boolean isFlagHeld(int flag) {
        return (GameCanvas.keysState & flag) != 0x0;
    }

	// Script runner, save-record access, music playback, input checks, camera and particle setup,
	// and the wave and gradient drawing helpers of the game canvas.
    private static int getPressedDigit()
    {
        // Maps this frame's digit press to 1 to 9, key 0 to 0, and no digit to -1.
        if(isButtonPressed(2))
            return 1;
        if(isButtonPressed(4))
            return 2;
        if(isButtonPressed(8))
            return 3;
        if(isButtonPressed(16))
            return 4;
        if(isButtonPressed(32))
            return 5;
        if(isButtonPressed(64))
            return 6;
        if(isButtonPressed(128))
            return 7;
        if(isButtonPressed(256))
            return 8;
        if(isButtonPressed(512))
            return 9;
        return !isButtonPressed(1) ? -1 : 0;
    }

    public static boolean isButtonPressed(int btn)
    {
        if((buttonsPressed & btn) != 0)
            return true;
        return false;
    }

    public static boolean isButtonReleased(int btn)
    {
        if((buttonsReleased & btn) != 0)
            return true;
        return false;
    }

    public static boolean isButtonJustPressed(int btn)
    {
        // True on the frame of a press while the mask matches the last non-zero press. paint sets
        // framesSincePress to 1 before the update, so the limit of 5 is always met on that frame.
        if((buttonsPressed & btn) != 0 && buttonsPressed == lastButtonsPressed && framesSincePress < 5)
            return true;
        return false;
    }

    private static boolean anyButtonPressed()
    {
        if(buttonsPressed != 0)
            return true;
        return false;
    }

    /**
     * Forgets held and pressed keys so nothing carries into the next screen.
     */
    public static void clearInputState()
    {
        keysHeld = 0;
        keysState = 0;
        buttonsPressed = 0;
        buttonsReleased = 0;
        pendingPresses = 0;
        pendingReleases = 0;
    }

    protected final void pointerPressed(int x, int y)
    {
    }

    protected final void pointerReleased(int x, int y)
    {
        // Releasing the pointer clears all key state.
        clearInputState();
    }

    /**
     * The rectangle test is inclusive on all four edges.
     */
    static boolean isPointInRect(int x, int y, short rect[])
    {
        if(x < rect[0])
            return false;
        if(x > rect[2])
            return false;
        if(y < rect[1])
            return false;
        if(y > rect[3])
            return false;
        return true;
    }

    /**
     * Reads the slot's record straight into saveData, replacing what it held. A slot counts as
     * used when its play seconds at offset 1 are non-zero, and any storage error also counts as
     * used.
     */
    private static boolean hasSaveData(int slot)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("/wlwz" + slot, true);
            if(rs.getNumRecords() <= 0)
            {
                rs.closeRecordStore();
                return false;
            }
            rs.getRecord(1, saveData, 0);
            rs.closeRecordStore();
            if(readInt(saveData, 1) != 0)
                return true;
            return false;
        }
        catch(Exception ex)
        {
            return true;
        }
    }

    private static void syncSaveData(boolean isStore)
    {
        try
        {
            // The slot comes from slotIndex, and record 1 holds 8695 bytes of saveData. Loading
            // from an empty store leaves saveData unchanged, while storing to one adds the record.
            // Exceptions are ignored.
            RecordStore rs = RecordStore.openRecordStore("/wlwz" + slotIndex, true);
            if(rs.getNumRecords() <= 0)
            {
                if(!isStore)
                {
                    rs.closeRecordStore();
                    return;
                }
                rs.addRecord(saveData, 0, DATA_SIZE);
            } else
            if(isStore)
                rs.setRecord(1, saveData, 0, DATA_SIZE);
            else
                rs.getRecord(1, saveData, 0);
            rs.closeRecordStore();
        }
        catch(Exception ex) { }
    }

    /**
     * Marks every script idle and rewinds each entry to its body offset, read from the two bytes
     * added at its end in load step 8.
     */
    public static void resetScripts()
    {
        levelLoaded = false;
        for(int i = 0; i < scriptTicks.length; i++)
            scriptTicks[i] = -1;

        for(int s = 0; s < levelTilesA.length; s++)
        {
            byte scr[][] = scriptData[s];
            for(int l = 0; l < scr.length; l++)
            {
                byte line[] = scr[l];
                scriptOffsets[s][l] = (line[line.length - 2] & 0xff) + ((line[line.length - 1] & 0xff) << 8);
            }

        }

    }

    /**
     * True when pieces 0 to 17 are all collected.
     */
    private static boolean allFlagsSet()
    {
        for(int i = 0; i < 18; i++)
            if(!collectedFlags[i])
                return false;

        return true;
    }

    /**
     * Starts script idx of the current level unless it already completed. Level 13's script 3 also
     * needs all 18 pieces. Starting clears input and freezes the normal camera.
     */
    public static boolean startScript(int idx)
    {
        if(achievedFlags[idx + currentLevel * 3])
            return false;
        if(currentLevel == 13 && idx == 3 && !allFlagsSet())
            return false;
        scriptActive = true;
        scriptTicks[idx] = 0;
        clearInputState();
        inputLocked = false;
        return true;
    }

    public static boolean hasRunningScript()
    {
        if(scriptTicks != null)
        {
            for(int i = 0; i < scriptTicks.length; i++)
                if(scriptTicks[i] >= 0)
                    return true;

        }
        return false;
    }

    /**
     * Advances every running script by one tick. Each entry walks its blocks in order: a block
     * whose start time is not yet reached is read again every frame, so moves can ease toward it.
     * A reached block runs its commands and is left behind. A script completes when every entry is
     * past its last block.
     */
    private static void runScripts()
    {
        Actor refActor = null;
        for(int s = 0; s < levelTilesA.length; s++)
        {
            if(scriptTicks[s] < 0)
                continue;
            boolean completed = true;
            byte scr[][] = scriptData[s];
            int elapsed = scriptTicks[s]++;
            for(int l = 0; l < scr.length; l++)
            {
                Actor actor = null;
                byte line[] = scr[l];
                if(scriptOffsets[s][l] >= line.length - 2)
                    continue;
                switch(line[0])
                {
                case 2:
                    // Kind 2 entries act on an existing actor, found by the id in bytes 2 and 3.
                    int actorId = (line[2] & 0xff) + ((line[3] & 0xff) << 8);
                    actor = findEntityById(actorId);
                    break;

                case 3:
                    short dropOffsetY = (short)((line[2] & 0xff) + ((line[3] & 0xff) << 8));
                    // Kind 3 entries spawn an actor, keyed by its offset, the script and the line.
                    // The same actor is found again on later ticks, and non-neutral spawns start
                    // in state 2.
                    int compositeKey = ((int)dropOffsetY << 16) + (s << 8) + l;
                    for(int idx = 0; idx < scriptSpawnCount; idx++)
                    {
                        if(scriptSpawns[idx] == null || scriptSpawns[idx].key != compositeKey)
                            continue;
                        actor = scriptSpawns[idx];
                        break;
                    }

                    if(actor == null)
                    {
                        player.spawn(0, dropOffsetY, 0, 200);
                        actor = Actor.pooledActor;
                        Actor.pooledActor = null;
                        actor.key = compositeKey;
                        if(!isNeutralType(actor.actorType))
                            actor.state = 2;
                        if(scriptSpawnCount < 10)
                            scriptSpawns[scriptSpawnCount++] = actor;
                    }
                    break;
                }
                int pos = scriptOffsets[s][l];
                int playDurMs = 0;
                int loops = 0;
                int endTime = -1;
                short startTime = (short)((line[pos] & 0xff) + ((line[pos + 1] & 0xff) << 8));
                pos += 2;
                byte paramCount = line[pos++];
                for(int i = 0; i < paramCount; i++)
                {
                    byte op;
                    if((op = line[pos++]) >= 100)
                    {
                        // Extended commands carry a fixed-size argument block looked up by opcode
                        int skipCount = getScriptParam(op);
                        int argPos = pos;
                        // Extended commands act only on the exact start tick: 100 moves an actor
                        // to x, y and 104 starts a vertical shake.
                        if(elapsed == startTime)
                            switch(op)
                            {
                            case 100:
                                short targetId = (short)((line[argPos] & 0xff) + ((line[argPos + 1] & 0xff) << 8));
                                argPos += 2;
                                short targetX = (short)((line[argPos] & 0xff) + ((line[argPos + 1] & 0xff) << 8));
                                argPos += 2;
                                short targetY = (short)((line[argPos] & 0xff) + ((line[argPos + 1] & 0xff) << 8));
                                Actor target = findEntityById(targetId);
                                target.setPosition(targetX, targetY);
                                break;

                            case 104:
                                short amplitude = (short)((line[argPos] & 0xff) + ((line[argPos + 1] & 0xff) << 8));
                                shake(amplitude, true);
                                break;

                            default:
                                break;
                            }
                        pos += skipCount;
                        continue;
                    }
                    switch(op)
                    {
                    case 11:
                    case 12:
                    case 21:
                    case 41:
                        short x = (short)((line[pos] & 0xff) + ((line[pos + 1] & 0xff) << 8));
                        pos += 2;
                        short y = (short)((line[pos] & 0xff) + ((line[pos + 1] & 0xff) << 8));
                        pos += 2;
                        // Command 21 with x from -100 to -96 sets the actor state to x + 99, that
                        // is -1 to 3.
                        if(op == 21 && x < 0)
                        {
                            if(x >= -100 && x <= -96)
                                actor.state = x + 99;
                            continue;
                        }
                        // Until the start tick, the move target and arrival time are kept for the
                        // easing at the bottom. Command 12 centres on the point by taking off half
                        // the screen, and 11 and 12 keep the camera inside the level.
                        if(elapsed <= startTime)
                        {
                            playDurMs = x;
                            loops = y;
                            if(op == 12)
                            {
                                playDurMs -= 160;
                                loops -= 120;
                            }
                            if(op == 11 || op == 12)
                            {
                                if(playDurMs < 0)
                                    playDurMs = 0;
                                else
                                if(playDurMs > levelWidth - 320)
                                    playDurMs = levelWidth - 320;
                                if(loops < 0)
                                    loops = 0;
                                else
                                if(loops > levelHeight - 240)
                                    loops = levelHeight - 240;
                            }
                            endTime = startTime;
                        }
                        // A spawn placed at tick 0 jumps straight to its position.
                        if(line[0] == 3 && elapsed == 0 && startTime == 0)
                        {
                            actor.posX = x;
                            actor.posY = y;
                        }
                        continue;

                    case 22:
                    case 32:
                    case 42:
                        if(startTime <= elapsed)
                        {
                            // The action byte is read as 0 to 255.
                            int anim = line[pos];
                            if(anim < 0)
                                anim += 256;
                            actor.setAction(anim);
                        }
                        pos++;
                        continue;

                    case 23:
                    case 43:
                        if(startTime <= elapsed)
                        {
                            // 23 and 43 set flag bits, and 24 and 44 clear them; for non-neutral
                            // actors the low four bits then become the state.
                            int mask = readInt(line, pos);
                            actor.flags |= mask;
                            if(!isNeutralType(actor.actorType))
                                actor.state = actor.flags & 0xf;
                        }
                        pos += 4;
                        continue;

                    case 24:
                    case 44:
                        if(startTime <= elapsed)
                        {
                            int mask = readInt(line, pos);
                            actor.flags &= ~mask;
                            if(!isNeutralType(actor.actorType))
                                actor.state = actor.flags & 0xf;
                        }
                        pos += 4;
                        continue;

                    case 31:
                        if(startTime == elapsed)
                        {
                            short id = (short)((line[pos] & 0xff) + ((line[pos + 1] & 0xff) << 8));
                            pos += 2;
                            short idx = (short)((line[pos] & 0xff) + ((line[pos + 1] & 0xff) << 8));
                            pos += 2;
                            // Ids -120 to -1 queue script id + 120 to start when this script ends.
                            // Any other id opens the text range id..idx as a type 2 dialog.
                            if(id >= -120 && id < 0)
                            {
                                queuedScript = id + 120;
                                continue;
                            }
                            if(setupDialog(2, id, idx))
                            {
                                changeState(21);
                                activeTrack = -1;
                            }
                        } else
                            pos += 4;
                        continue;

                    case 34:
                    case 35:
                    case 36:
                        int tid = (line[pos] & 0xff) + ((line[pos + 1] & 0xff) << 8);
                        pos += 2;
                        refActor = findEntityById(tid);
                        break;

                    case 37:
                    case 38:
                    case 39:
                        break;

                    default:
                        continue;
                    }
                    int chdir = (op - 34) % 3 + 1;
                    int startX = -1;
                    if(chdir > 0)
                    {
                        startX = (line[pos] & 0xff) + ((line[pos + 1] & 0xff) << 8);
                        pos += 2;
                    }
                    if(chdir >= 2)
                        pos += 2;
                    if(chdir >= 3)
                        pos += 2;
                    if(refActor != null)
                    {
                        refActor = null;
                        continue;
                    }
                    if(startTime != elapsed)
                        continue;
                    // The only action here is command 35 with value 3, which opens the chapter end
                    // screen.
                    switch(chdir)
                    {
                    case 2:
                        switch(startX)
                        {
                        case 3:
                            changeState(15);
                            break;
                        }
                        break;
                    }
                }

                // Both branches store the same thing: once the start tick is reached, the entry
                // moves past this block.
                if(startTime == elapsed)
                    scriptOffsets[s][l] = pos;
                else
                if(startTime < elapsed)
                    scriptOffsets[s][l] = pos;
                if(scriptOffsets[s][l] >= line.length - 2)
                {
                    // A spawned actor is removed when its entry finishes.
                    if(line[0] == 3)
                        removeEntity(actor);
                } else
                {
                    completed = false;
                }
                // Easing divides the remaining distance by the ticks left plus one, so it arrives
                // exactly on the start tick. From 0 toward 100 with 4 ticks to go, it moves 20,
                // then 20 of the remaining 80, and so on. Kind 1 entries move the camera, the
                // others their actor.
                if(endTime >= 0)
                    if(line[0] == 1)
                    {
                        scrollX += (playDurMs - scrollX) / (endTime - elapsed + 1);
                        scrollY += (loops - scrollY) / (endTime - elapsed + 1);
                    } else
                    {
                        actor.posX += (playDurMs - actor.posX) / (endTime - elapsed + 1);
                        actor.posY += (loops - actor.posY) / (endTime - elapsed + 1);
                        actor.update();
                    }
            }

            if(!completed)
                continue;
            scriptActive = false;
            scriptTicks[s] = -2;
            for(int i = 0; i < scriptSpawnCount; i++)
                scriptSpawns[i] = null;

            scriptSpawnCount = 0;
            if(queuedScript >= 0)
            {
                startScript(queuedScript);
                queuedScript = -1;
            }
            // A completed script is saved as achieved. On level 13, script 2 sets game mode 1 and
            // script 3 saves everything and goes to the ending. Level 0's first script also sets
            // game mode 1.
            achievedFlags[s + currentLevel * 3] = true;
            if(currentLevel == 13)
            {
                if(s == 2)
                    gameMode = 1;
                else
                if(s == 3)
                {
                    storeSaveBuffer();
                    saveHeroPosition();
                    saveState();
                    changeState(66);
                }
            } else
            if(currentLevel == 0 && s == 0)
                gameMode = 1;
        }

    }

    /**
     * Opcodes must be 100 to 104, the range of scriptParamSizes.
     */
    private static int getScriptParam(int op)
    {
        return scriptParamSizes[op - 100];
    }

    /**
     * Keeps each of the nine tracks of pack "/26" as an in-memory stream, so playTrack can rewind
     * it with reset.
     */
    private static void loadMidiStreams()
    {
        try
        {
            openPack("/26");
            for(int i = 0; i < 9; i++)
            {
                byte data[];
                if((data = loadEntry(i)) != null)
                    midiStreams[i] = new ByteArrayInputStream(data);
            }

            closePack();
        }
        catch(Exception ex) { }
    }

    /**
     * Starts a track unless the track is -1, music is off, or a player is already running. The
     * previous player is closed and a new one made from the rewound stream. A count of -1 loops
     * forever. The volume is musicVolume * 10 percent, so 2 gives 20. The index argument is not
     * read.
     */
    private static void playTrack(int index, int track, int count)
    {
        if(track == -1 || !musicEnabled)
            return;
        // A track already playing is left alone.
        if(musicPlayer != null && musicPlayer.getState() == Player.STARTED)
            return;
        if(musicPlayer != null)
        {
            stopMusic();
            musicPlayer.close();
            currentTrack = -1;
        }

        currentTrack = track;
        try
        {
            InputStream is;
            (is = midiStreams[track]).reset();
            musicPlayer = Manager.createPlayer(is, "audio/midi");
            musicPlayer.realize();
            is.close();
        }
        catch(Exception ex) { }
        Player p = musicPlayer;
        try
        {
            int vol = 100 * musicVolume / 10;
            Controllable p1 = p;
            try
            {
                if(p1 != null)
                    ((VolumeControl)p1.getControl("VolumeControl")).setLevel(vol);
            }
            catch(Exception ex) { }
            p.setLoopCount(count);
            p.start();
            pausedTrack = -1;
        }
        catch(Exception ex) { }
    }

    private static void stopMusic()
    {
        try
        {
            if(musicPlayer == null)
                return;
            // stop moves a started player to PREFETCHED, so both checks run in turn and release
            // its resources.
            if(musicPlayer.getState() == Player.STARTED)
                musicPlayer.stop();
            if(musicPlayer.getState() == Player.PREFETCHED)
                musicPlayer.deallocate();
            // currentTrack of -1 means nothing is playing.
            currentTrack = -1;
        }
        catch(Exception ex) { }
    }

    /**
     * Draws img upside down, one screen row at a time through a one-pixel clip, each row shifted
     * by a sine wave to make a water reflection. Screen row y + i shows image row srcY + height -
     * 1 - i - offset, so rows run in reverse. amp must be 0 to 1, and the offset keeps every row
     * inside the image.
     */
    public static void drawWaveImage(Graphics g, Image img, boolean flip, double amp, int pitch, int srcY, int width, int height, int clipX, int clipW, int x, int y, int rowGap)
    {
        if(img == null)
            return;
        if(amp < 0.0D || amp > 1.0D)
            throw new IllegalArgumentException();
        if(srcY >= 0 && width >= 0 && height >= 0 && width <= img.getWidth())
            img.getHeight();
        int waveAmp = height >> 3;
        int offX = -(width >> 1);
        wavePhase++;
        int clipLeft = clipX;
        int clipWidth = clipW;
        if(x + offX > clipX)
            clipLeft = x + offX;
        if(clipLeft + width > clipX + clipW)
            clipWidth = width - (clipLeft + width - clipX - clipW);
        // Draw the image one row at a time, each row shifted by a sine offset
        for(int i = 0; i < height; i++)
        {
            // The sine phase includes wavePhase, which grows by one per call, so the wave moves
            // between frames.
            int offset = (int)((double)(waveAmp * (i + 20)) * Math.sin(((double)waveAmp * (double)(height - i)) / (double)(i + 1) + (double)wavePhase) / (double)height * amp);
            if(i + offset < 0)
                offset = -i;
            else
            if(i + offset >= height)
                offset = (height - i) - 1;
            g.setClip(clipLeft, y + i, clipWidth, 1);
            g.drawImage(img, x + offX, y - srcY - height + 1 + (i << 1) + offset, Graphics.TOP | Graphics.LEFT);
        }

        setClipRect(0, 0, 320, 240);
    }

    /**
     * Fills an ARGB buffer. When dx is 0, it draws dy horizontal white bands whose alpha runs from
     * startAlpha to endAlpha, with four-pixel ramps at both ends of each band. Otherwise it draws
     * dx vertical columns of `width` pixels along a line, stepping one row down whenever the error
     * term crosses zero. Alpha is kept in 8.8 fixed point.
     */
    private static void fillGradient(int left, int top, int dx, int dy, int startAlpha, int endAlpha, int width, int buf[], int bufW)
    {
        if(dx == 0)
        {
            // Horizontal bands with alpha fading in and out over four pixels at each edge
            int pos = bufW * 0;
            int cur = startAlpha << 8;
            int end = endAlpha << 8;
            int step = (end - cur) / dy;
            for(int i = 0; i < dy; i++)
            {
                int j = pos;
                int k;
                for(k = 0; k < 4; k++)
                {
                    buf[j] = (cur / 5 * (k + 1) & 0xff00) << 16 | 0xffffff;
                    j++;
                }

                int v = (cur & 0xff00) << 16 | 0xffffff;
                for(; k < width - 4; k++)
                {
                    buf[j] = v;
                    j++;
                }

                for(; k < width; k++)
                {
                    buf[j] = (cur / 5 * (width - k) & 0xff00) << 16 | 0xffffff;
                    j++;
                }

                cur += step;
                pos += bufW;
            }

        } else
        {
            // Columns stepped along a line with Bresenham-style error accumulation
            int err = dx > 0 ? -dx : dx;
            int dir = dx > 0 ? 1 : -1;
            int pos = bufW * 0;
            int cur = startAlpha << 8;
            int end = endAlpha << 8;
            int step = (end - cur) / dx;
            for(int i = 0; i < dx; i++)
            {
                int j = pos;
                int v = (cur & 0xff00) << 16 | 0xdbdab2;
                for(int k = 0; k < width; k++)
                {
                    buf[j] = v;
                    j += bufW;
                }

                cur += step;
                pos += dir;
                if((err += dy << 1) >= 0)
                {
                    pos += bufW;
                    err -= dx << 1;
                }
            }

        }
    }

    /**
     * Puts the banner off-screen ahead of the player's movement so it drifts across the view: to
     * the right moving left when the player is still or going right, otherwise to the left moving
     * right. Its height is random within 171 pixels below the view top.
     */
    private static void respawnBanner()
    {
        if(player.velocityX >= 0)
        {
            bannerX = randomRange(scrollX + 320, scrollX + 480);
            bannerSpeed = -1;
        } else
        {
            bannerX = randomRange(scrollX - 320, scrollX - bannerWidth);
            bannerSpeed = 1;
        }
        bannerY = randomRange(scrollY, scrollY + 171);
    }

    private static void spawnParticles(int max)
    {
        // Fills every empty slot of the first 20 with a particle of sheet 19 somewhere around the
        // view.
        for(int i = 0; i < 20; i++)
            if(particles[i] == null)
            {
                particles[i] = new Actor();
                particles[i].sprite = sprites[19];
                particles[i].velocityX = randomRange(-3, 3);
                particles[i].velocityY = randomRange(-1, -3);
                particles[i].setAction(0);
                particles[i].posX = scrollX + randomRange(-160, 480);
                particles[i].posY = scrollY + randomRange(120, 360);
                particleCount++;
            }

    }
    public static int cameraX3;
    public static int cameraX4;
    public static int cameraY4;
    public static boolean titleFlag;

    private static void updateParticles(int i) {
        if (!particlesActive) {
            return;
        }

        // particleSpawnDelay is the spawn countdown and drops once per call; the parameter i is
        // only the loop counter.
        for (particleSpawnDelay--, i = 0; i < 20; i++) {
            if (particles[i] != null) {
                if (particles[i].posX - scrollX <= 320 && particles[i].posX - scrollX >= 0 && particles[i].
                        posY - scrollY <= 240 && particles[
                        i].posY - scrollY >= 0) {
                    // A particle in view moves by its velocity, and is counted out once it leaves
                    // the 0 to 640 by 0 to 240 range. Particles outside the view respawn one at a
                    // time while the count is below 20, at random intervals of 1 to 9 frames.
                    particles[i].posX += particles[i].velocityX;
                    particles[i].posY += particles[i].velocityY;
                    particles[i].applyCamera(scrollX, scrollY);
                    particles[i].draw();

                    if (particles[i].posX > 640 || particles[i].posX < 0 || particles[i].posY > 240 || particles[
                            i].posY < 0) {
                        particleCount--;
                    }
                } else if (particleSpawnDelay < 0 && particleCount < 20) {
                    particles[i].velocityX = GameCanvas.randomRange(-3, 3);
                    particles[i].velocityY = GameCanvas.randomRange(-3, -1);
                    particles[i].setAction(0);
                    particleCount++;

                    particleSpawnDelay = GameCanvas.randomRange(1, 10);
                    particles[i].posX = (scrollX + GameCanvas.randomRange(-160, 480));
                    particles[i].posY = (scrollY + GameCanvas.randomRange(
                            120, 360));
                }
            }
        }
    }

    /**
     * The switch value is the constant 3, so every call starts a kind 3 blend with strength 115
     * for k frames. The other arguments are not read.
     */
    public static void startFade(int i, int j, int k) {
        fadeKind = 3;
        switch (3) {
            case 1:
            case 2:
                fadeFlag = true;
                fadeAlpha = 0;
                fadeAmount = 115;
                return;

            case 3:
                fadeFlag = false;
                fadeAmount = 115;
                fadeAlpha = k;
                return;

            case 4:
                fadeFlag = true;
                fadeAlpha = 0;
                fadeAmount = 115;
                break;

            default:
                break;
        }
    }

    /**
     * Smears a screen rectangle of backImage, clipped to the screen, working through Sprite.pixels
     * in row chunks. Pixels are walked from the end back, and each is mixed with the value written
     * before it by Alpha/128 (at most 127). At 115, a pixel keeps 13/128 of its own colour.
     */
    private static void blendRect(int X, int Y, int W, int H, int Mode, int Alpha) {
        if (X + W > 320) {
            W = 320 - X;
        }

        if (Y + H > 240) {
            H = 240 - Y;
        }

        if (X < 0) {
            W += X;
            X = 0;
        }

        if (Y < 0) {
            H += Y;
            Y = 0;
        }

        if (W <= 0 || H <= 0) {
            return;
        }

        try {
            int[] rgb = Sprite.pixels;
            if (Alpha > 127) {
                Alpha = 127;
            }
            if (Alpha < 0) {
                Alpha = 0;
            }

            // rows of width W that fit into the shared pixel buffer
            int linePixels = Sprite.pixels.length / W;
            int rbColor = 0;
            int gColor = 0;
            int offsetY = 0;
            boolean lastChunk = false;
            while (!lastChunk) {
                int picHeight = H - offsetY;
                // A chunk holds as many full rows as fit in the shared buffer minus one; the last
                // chunk takes the rest.
                if (picHeight > linePixels) {
                    picHeight = linePixels - 1;
                } else {
                    lastChunk = true;
                }

                int bufSize = W * picHeight;
                backImage.getRGB(rgb, 0, W, X, Y + offsetY, W, picHeight);

                // each pixel is mixed with the previously written one by Alpha/128
                for (int index = bufSize - 1; index >= 0; index--) {
                    int pixel = rgb[index];
                    int temp = pixel & 0x00FF00FF;  				// RB
                    int green = pixel & 0x0000FF00;					// G

                    rbColor = temp + ((rbColor - temp) * Alpha >> 7) & 0x00FF00FF;
                    gColor = green + ((gColor - green) * Alpha >> 7) & 0x0000FF00;

                    rgb[index] = rbColor | gColor | 0xff000000;
                }

                backGraphics.drawRGB(rgb, 0, W, X, Y + offsetY, W, picHeight, false);
                offsetY += picHeight;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Draws a wipe in colour j at step i with 16-pixel bands. Style 1 runs bands from the top, 0
     * from the bottom, 2 from the left and 3 from the right. In band k the centre part is 32k + 16
     * long. With flag set, the band is drawn except that centre part, and the area beyond the last
     * band is filled. Without flag, only the centre parts are drawn.
     */
    private static void drawWipe(int i, int j, int k, boolean flag) {
        if (k == 1) {
            if (flag) {
                for (k = 0; k <= i; k++) {
                    fillRect(screenGraphics, j, 0, i - k << 4, 160 - (((k << 4) << 1) + 16) /
                            2, 16);
                    fillRect(screenGraphics, j, 160 + (((k << 4) << 1) + 16) / 2, i - k << 4, 160 -
                            (((k << 4) << 1) + 16) / 2, 16);
                }
                fillRect(screenGraphics, j, 0, i + 1 << 4, 320, 240 - (i + 1 << 4));
            } else {
                for (k = 0; k <= i; k++) {
                    fillRect(screenGraphics, j, (320 - ((k << 4) << 1) - 16) / 2, i - k << 4, (k <<
                            4 << 1) + 16, 16);
                }
            }
        } else if (k == 0) {
            if (flag) {
                for (k = 0; k <= i; k++) {
                    fillRect(screenGraphics, j, 0, 240 - (i - k << 4), 160 - (((k << 4) << 1) + 16) /
                            2, 16);
                    fillRect(screenGraphics, j, 160 + (((k << 4) << 1) + 16) / 2, 240 - (i - k <<
                            4), 160 - (((k << 4) << 1) + 16) / 2, 16);
                }
                fillRect(screenGraphics, j, 0, 0, 320, 240 - (i << 4));
            } else {
                for (k = 0; k <= i; k++) {
                    fillRect(screenGraphics, j, (320 - ((k << 4) << 1) - 16) / 2, 240 - 16 * (i -
                            k), (k << 4 << 1) + 16, 16);
                }
            }
        } else if (k == 3) {
            if (flag) {
                for (k = 0; k <= i; k++) {
                    fillRect(screenGraphics, j, 320 - (i - k << 4), 0, 16, 120 - (((k << 4) << 1) +
                            16) / 2);
                    fillRect(screenGraphics, j, 320 - (i - k << 4), 120 + (((k << 4) << 1) + 16) / 2,
                            16, 120 - (((k << 4) << 1) + 16) / 2);
                }
                fillRect(screenGraphics, j, 0, 0, 320 - (i << 4), 240);
            } else {
                for (k = 0; k <= i; k++) {
                    fillRect(screenGraphics, j, 320 - (i - k << 4), (240 - (((k << 4) << 1) + 16)) /
                            2, 16, (k << 4 << 1) + 16);
                }
            }
        } else if (k == 2) {
            if (flag) {
                for (k = 0; k <= i; k++) {
                    fillRect(screenGraphics, j, i - k << 4, 0, 16, 120 - (((k << 4) << 1) + 16) /
                            2);
                    fillRect(screenGraphics, j, i - k << 4, 120 + (((k << 4) << 1) + 16) / 2, 16, 120 -
                            (((k << 4) << 1) + 16) / 2);
                }
                fillRect(screenGraphics, j, i + 1 << 4, 0, 320 - (i + 1 << 4), 240);
            } else {
                for (k = 0; k <= i; k++) {
                    fillRect(screenGraphics, j, i - k << 4, (240 - (((k << 4) << 1) + 16)) / 2, 16,
                            (k << 4 << 1) + 16);
                }
            }
        }
    }

    public static void updateViewRect() {
        // The rectangle is closeUpPercent percent of the screen (50 gives 160x120). It is centered
        // on the player horizontally and ends closeUpOffsetY pixels above the player's screen y,
        // then is stepped back inside 320x240.
        int rectWidth = 320 * closeUpPercent / 100;
        int rectHeight = 240 * closeUpPercent / 100;
        int rectX;
        for (rectX = player.posX - scrollX - rectWidth / 2; rectX < 0; rectX++) {
        }
        for (; rectX + rectWidth > 320; rectX--) {
        }

        int rectY;
        for (rectY = player.posY - scrollY - rectHeight - closeUpOffsetY; rectY < 0; rectY++) {
        }
        for (; rectY + rectHeight > 240; rectY--) {
        }

        viewRectX = rectX;
        viewRectY = rectY;
        viewRectWidth = rectWidth;
        viewRectHeight = rectHeight;
    }

    /**
     * Scales an image by i/256 around its centre with nearest-neighbour sampling. Pixels in the
     * key colour, magenta on the display, stay transparent. i 512 doubles 160x120 to 320x240.
     */
    private static Image scaleImage(Image priImg, int i, int k) {
        int Ox = priImg.getWidth();
        int Oy = priImg.getHeight();
        Image bImg = Image.createImage(Ox, Oy);
        Graphics g = bImg.getGraphics();
        int keyColor = g.getDisplayColor(0xFF00FF) & 0x00FFFFFF;
        // 設定透明色
        g.setColor(0xFF00FF);
        g.fillRect(0, 0, Ox, Oy);
        g.drawImage(priImg, 0, 0, 0);
        // 存取像素

        int aPixels[] = Sprite.pixels;

        bImg.getRGB(aPixels, 0, Ox, 0, 0, Ox, Oy);

        // lineGap is always 0 here, so the block below leaves the pixels in place.
        int lineGap = Ox - Ox;
        int solidCount = lineGap * Oy;

        if (solidCount != 0) {
            int line = Oy;

            while (--line >= 0) {
                solidCount -= lineGap;
                int s = line * Ox;
                int e = s + Ox;

                for (; s < e; s++) {
                    aPixels[s + solidCount] = aPixels[s];
                    aPixels[s] = 0;
                }
            }
        }

        int scaledW = Ox * i >> 8;
        int scaledH = Oy * i >> 8;
        if (scaledW <= 0) {
            scaledW = 1;
        }
        if (scaledH <= 0) {
            scaledH = 1;
        }

        int[] scaleBuffer = new int[scaledW * scaledH];
        // 開始進行縮放
        for (int iy = 0; iy < scaledH; ++iy) {
            // 內迴圈
            for (int ix = 0; ix < scaledW; ++ix) {
                // 取得原圖色點
                int x = (ix - (scaledW >> 1) << 8) / i + (Ox >> 1);
                int y = (iy - (scaledH >> 1) << 8) / i + (Oy >> 1);
                // 控制x,y數值範圍
                if (x < 0) {
                    x = 0;
                }
                if (x >= Ox) {
                    x = Ox - 1;
                }
                if (y < 0) {
                    y = 0;
                }
                if (y >= Oy) {
                    y = Oy - 1;
                }
                // 取得原圖色點
                int c = Sprite.pixels[x + (y * Ox)];
                // 檢查透明色
                if ((c & 0xFFFFFF) == keyColor) {
                    c = 0xFF00FF;
                }
                // only opaque points are written; the rest stay transparent
                if (c != 0xFF00FF) {
                    scaleBuffer[ix + (iy * scaledW)] = 0xFF000000 | (c & 0xFFFFFF);
                }
            }
        }

        return Image.createRGBImage(
                scaleBuffer, scaledW, scaledH, true);
    }

    // angle in degrees, looked up in a table of 256 steps per turn
    public static int sin(int angle) {
        // Angles are in degrees and negative ones are brought up by 360. 90 degrees maps to index
        // 64 of the 256-entry table.
        for (; angle < 0; angle += 360) {
            ;
        }
        return sineTable[(angle % 360 << 8) / 360];
    }

    public static int cos(int angle) {
        return sin(90 - angle);
    }

    // value in [from, to) for from < to
    public static int randomRange(int from, int to) {
        // Returns a value from `from` up to `to - 1` when from is below to, for example 14, 15 or
        // 16 for (14, 17). Equal bounds return that value.
        if (to == from) {
            return to;
        }
        int num = random.nextInt();

        if (num < 0) {
            num = -num;
        }
        return from + (num % (to - from));
    }

    /**
     * These helpers store values little-endian and return the offset after the value.
     */
    static int writeByte(byte buf[], int offset, int value) {
        buf[offset++] = (byte) value;
        return offset;
    }

    static int writeShort(byte buf[], int offset, short value) {
        buf[offset++] = (byte) value;
        buf[offset++] = (byte) (value >>> 8);
        return offset;
    }

    private static int writeInt(byte buf[], int offset, int value) {
        buf[offset++] = (byte) value;
        buf[offset++] = (byte) (value >>> 8);
        buf[offset++] = (byte) (value >>> 16);
        buf[offset++] = (byte) (value >>> 24);
        return offset;
    }

    static byte readByte(byte buf[], int offset) {
        return buf[offset];
    }

    /**
     * Little-endian read, sign-extended to a short.
     */
    static short readShort(byte buf[], int offset) {
        return (short) ((buf[offset++] & 0xff) | (buf[offset] & 0xff) << 8);
    }

    private static int readInt(byte buf[], int offset) {
        return (buf[offset++] & 0xff) | (buf[offset++] & 0xff) << 8 | (buf[offset++] & 0xff) << 16 | (buf[offset] &
                0xff) << 24;
    }

    /**
     * Opens a pack and reads its header: the total entry count, the file count, and the first
     * entry index of each file. It then reads the offset table of file 0. Opening the pack that is
     * already open does nothing.
     */
    private static void openPack(String s) {
        if (packName != null && s.compareTo(packName) == 0) {
            return;
        }

        if (packStream != null) {
            closePack();
        }
        packName = s;

        packStream = packName.getClass().getResourceAsStream(packName);

        packEntryCount = (short) readStreamShort();
        fileFirstEntries = new short[packFileCount = (short) readStreamShort()];
        for (int i = 0; i < packFileCount; i++) {
            fileFirstEntries[i] = (short) readStreamShort();
        }

        packFile = 0;
        readChunkOffsets();
    }

    private static void readChunkOffsets() {
        int i;

        // An offset table has one more int than its file has entries, so the last entry's length
        // is a difference too; the last file's count comes from the total in packEntryCount.
        if (packFile == packFileCount - 1) {
            i = packEntryCount - fileFirstEntries[packFile];
        } else {
            i = fileFirstEntries[packFile + 1] - fileFirstEntries[packFile];
        }
        entryOffsets = new int[i + 1];
        for (int j = 0; j < i + 1; j++) {
            entryOffsets[j] = readStreamInt();
        }
    }

    static void closePack() {
        try {
            if (packStream != null) {
                packStream.close();
                packStream = null;
            }
            // packPosition restarts at zero because the next stream is read from its start.
            packPosition = 0;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Positions packStream at entry i and returns that entry's length. The length is one less than
     * the offset difference, because the entry's first byte is read and dropped at the end.
     * Offsets 100 and 150 give 49 bytes.
     */
    private static int seekEntry(int i) {
        int j;

        // fileFirstEntries holds the first entry index of each file; entry i lies in the last file
        // whose first index is not above i.
        for (j = packFileCount - 1; j >= 0; j--) {
            if (fileFirstEntries[j] <= i) {
                break;
            }
        }

        if (packFile != j) {
            packFile = j;
            closePack();

            // Pack file 0 holds the header, which is read again so that packPosition includes it
            // and matches the stored offsets; the other files are named with a "." and their index.
            if (packFile == 0) {
                packStream = packName.getClass().getResourceAsStream(packName);

                readStreamShort();
                readStreamShort();
                for (j = 0; j < packFileCount; j++) {
                    readStreamShort();
                }
            } else {
                packStream = packName.getClass().getResourceAsStream(packName + "." + packFile);
            }
            readChunkOffsets();
        } else if (packStream == null) {
            if (packFile == 0) {
                packStream = packName.getClass().getResourceAsStream(packName);
            } else {
                packStream = packName.getClass().getResourceAsStream(packName + "." + packFile);
            }
        }

        i -= fileFirstEntries[packFile];
        j = entryOffsets[i];
        int entryLength = (entryOffsets[i + 1] - entryOffsets[i]) - 1;

        int offset = j;
        // packPosition counts the bytes read since the stream was opened, and the offsets in
        // entryOffsets count from the same start. A forward seek skips only the difference; a
        // backward seek must reopen, because the resource stream only reads forward.
        if (packPosition != offset) {
            if (packPosition > offset) {
                closePack();

                if (packFile == 0) {
                    packStream = packName.getClass().getResourceAsStream(packName);
                } else {
                    packStream = packName.getClass().getResourceAsStream(packName + "." + packFile);
                }

            } else {
                offset -= packPosition;
            }
            skipBytes(offset);
        }

        readStreamByte();
        return entryLength;
    }

    /**
     * Reads a whole entry; an entry with no bytes after its first gives -1 and so null.
     */
    private static byte[] loadEntry(int i) {
        i = seekEntry(i);
        if (i < 0) {
            return null;
        }
        byte data[] = new byte[i];
        readFully(data, 0, data.length);
        return data;
    }

    /**
     * Skips forward by reading into a 256-byte scratch buffer, because the stream is only read
     * forward.
     */
    private static void skipBytes(int count) {
        if (count == 0) {
            return;
        }
        if (skipBuffer == null) {
            skipBuffer = new byte[256];
        }
        for (; count > 256; count -= 256) {
            readFully(skipBuffer, 0, 256);
        }
        if (count > 0) {
            readFully(skipBuffer, 0, count);
        }
    }

    // CLDC has no exception cause, so a checked exception travels on as its message.
    private static RuntimeException rethrow(Throwable throwable) {
        if (throwable instanceof Error) {
            throw (Error) throwable;
        }
        if (throwable instanceof RuntimeException) {
            return (RuntimeException) throwable;
        }
        return new RuntimeException(throwable.toString());
    }

    private static int readStreamByte() {
        try {
            int i = packStream.read();
            // packPosition counts only bytes actually read. At end of stream read gives -1, which
            // readStreamShort and readStreamInt turn into 0xFF for each missing byte.
            if (i >= 0) {
                packPosition++;
            }
            return i;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Two bytes little-endian.
     */
    private static int readStreamShort() {
        return (readStreamByte() & 0xff) | ((readStreamByte() & 0xff) << 8);
    }

    private static int readStreamInt() {
        return (readStreamByte() & 0xff) | ((readStreamByte() & 0xff) << 8) | ((readStreamByte() & 0xff) << 16) | ((readStreamByte() & 0xff) << 24);
    }

    private static int readFully(byte buf[], int offset, int length) {
        try {
            int pos = 0;
            int remaining = length;
            // read may return fewer bytes than asked for, so it is repeated until length bytes are
            // in.
            while (remaining > 0) {
                int read = packStream.read(buf, pos, remaining);
                remaining -= read;
                pos += read;
            }
            packPosition += length;
            return length;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Entry 0 of pack "/23" holds 6 bytes to skip, a big-endian string count and then that many
     * modified-UTF strings. A read error is swallowed, leaving the rest of textTable null.
     */
    private static void loadTextTable() {
        try {
            openPack("/23");

            byte data[] = loadEntry(0);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            datainputstream.skip(6L);

            short stringCount;
            textTable = new String[stringCount = datainputstream.readShort()];

            for (int i = 0; i < stringCount; i++) {
                textTable[i] = datainputstream.readUTF();
            }
            datainputstream.close();
            bytearrayinputstream.close();
        } catch (Exception exception) {
        }
        closePack();
    }

    private static void setFontAndColor(Graphics g, Font f, int c) {
        g.setFont(f);
        g.setColor(c);
    }

    /**
     * Only ASCII letters and digits count; other characters, including full-width ones, are break
     * points in findWrapIndex.
     */
    private static boolean isAlphanumeric(char c) {
        if (c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z') {
            return true;
        }
        return false;
    }

    // replaces the single character at the first match of token with replacement
    private static String replaceToken(String s, String token, String replacement) {
        int i;

        if ((i = s.indexOf(token)) >= 0) {
            s = s.substring(0, i) + replacement + s.substring(i + 1);
        }
        return s;
    }

    /**
     * drawString does not accept VCENTER (2) for text, so it is swapped for TOP and the text moves
     * up half a line.
     */
    private static void drawAnchoredString(Graphics g, String text, int x, int y, int anchor) {
        if ((anchor & 2) != 0) {
            anchor = (anchor & -3) | 16;
            y -= lineHeight >> 1;
        }
        g.drawString(text, x, y, anchor);
    }

    private static void drawThreeLines(Graphics g, String text, int x, int y, int anchor, int width) {
        drawTextLines(g, text, x, y, anchor, width, 3);
    }

    /**
     * Splits text into lines of a fixed number of characters, width / charWidth, and draws up to
     * maxLines outlined lines. With width 150 and charWidth 12, each line holds 12 characters. It
     * returns the number of lines drawn.
     */
    private static int drawTextLines(Graphics g, String text, int x, int y, int anchor, int width, int maxLines) {
        int textLen = text.length();
        int scanPos = 0;
        // characters per line
        int charsPerLine = width / charWidth;
        int step = charsPerLine;
        // For VCENTER the lines to be used, at most maxLines, are counted first. At 20 characters
        // per line, 45 characters with maxLines = 3 give 3 lines, and y moves up one and a half
        // lines.
        if ((anchor & 2) != 0) {
            int lineCount = 0;
            for (int line = 0; line < maxLines; line++) {
                if (scanPos >= textLen) {
                    lineCount = line;
                    break;
                }
                if (scanPos + charsPerLine >= textLen) {
                    step = textLen - scanPos;
                }
                scanPos += step;
            }

            if (lineCount == 0) {
                lineCount = maxLines;
            }

            y -= lineHeight * lineCount / 2;
            anchor = (anchor & -3) | 16;
        }

        int linesDrawn = 0;
        int chunkLen = charsPerLine;
        for (int pos = 0; linesDrawn < maxLines && pos < textLen; pos += chunkLen, linesDrawn++) {
            if (pos + charsPerLine >= textLen) {
                chunkLen = textLen - pos;
            }

            drawOutlinedText(g, text.substring(pos, pos + chunkLen), x, y + (linesDrawn * lineHeight), 0xFFFFFF, 0x000000, anchor);
        }

        return linesDrawn;
    }

    /**
     * Draws at most two lines from dialogPageStart, starting at x 60 and y 185, and wraps once a
     * line reaches 230 pixels. Returns -1 at the end of the text, otherwise the index where the
     * next page starts.
     */
    private static int drawDialogText(Graphics g, String text, int x, int y, int anchor, int width, int maxLines) {
        char head = '^';

        int lineX = 60;
        int textBegin = dialogPageStart, textPos = dialogPageStart;
        String subText = null;
        int textLen = text.length(), textWidth = 0;

        // 2 lines
        int lineIndex = 0;
        while (lineIndex < 2) {
            // Characters are added while they fit in 230 pixels and are not '^'. ASCII counts as
            // half width, so 20 ASCII characters at charWidth 12 take 120 pixels.
            for (; textPos < textLen && text.charAt(textPos) != head && textWidth < 230; textPos++) {
                textWidth += (text.charAt(textPos) >= '\0' && text.charAt(textPos) <= '~') ? (charWidth >> 1) : charWidth;
            }
            drawOutlinedText(g, text.substring(textBegin, textPos), lineX, 185 + (lineIndex * lineHeight), g.getColor(), 0x000000, Graphics.TOP | Graphics.LEFT);

            String drawn = text.substring(textBegin, textPos);
            int drawnWidth = 0;
            for (int m = 0; m < drawn.length(); m++) {
                drawnWidth += (drawn.charAt(m) >= '\0' && drawn.charAt(m) <= '~') ? (charWidth >> 1) : charWidth;
            }
            lineX += drawnWidth;

            // end of txt
            if (textPos >= textLen) {
                return -1;
            }

            // ^^^^^^^^^^^^^ color code ^^^^^^^^^^^^^^^^^^^^
            if (text.charAt(textPos) == head) {
                // Codes between two '^' marks: one character starts a new line, an empty code
                // turns the colour white, and eight characters set a colour from their last six
                // hex digits. A code with no closing '^' becomes a dummy text, which none of those
                // lengths match.
                int ce = text.indexOf(head, textPos + 1);

                if (ce == -1) {
                    // unknown
                    subText = "erro" + "rerro" + "r";
                } else {
                    subText = text.substring(textPos + 1, ce);
                }

                if (subText.length() == 1) {
                    // one-character code: next line
                    lineIndex++;
                    lineX = 60;
                    textWidth = 0;
                } else if (subText.length() == 0) {
                    // empty code: back to white
                    g.setColor(0xFFFFFF);
                } else if (subText.length() == 8) {
                    // ^AARRGGBB^: the last six digits give the color
                    g.setColor(
                            (subText.length() == 8) ? Integer.parseInt(subText.substring(2), 16) : 0xFF0000);
                }

                textPos = ce + 1;
            }//end of ^^^^^^^^^^^^^^^^^^^^^^^

            // A full line moves to the next one; after two lines, the position reached is returned
            // as the next page start.
            if (textWidth >= 230) {
                textWidth = 0;
                lineIndex++;
                lineX = 60;
            }
            textBegin = textPos;
        }
        return textPos;
    }
	/** Graphics used for drawing. */
	private static Graphics g;
	
	/** When set, digits are drawn as animations. */
	public static boolean animateDigitFont;
	
	/**
	 * Finds the index at which the text has to be wrapped.
	 * @param text the Text
	 * @param font the Font
	 * @param textwrap the Text Wrap Width
	 * @return the wrap index, or -1 if the text fits
	 */
	private static int findWrapIndex(String text, Font font, int textwrap)
	{
		// Adds character widths until they reach textwrap. A null text, or one that fits, returns
		// -1.
		if (text == null)
		{
			return -1;
		}

		int width = 0;
		for (int i = 0; i < text.length(); i++)
		{
			final char character = text.charAt(i);
			width += font.charWidth(character);
			if (width >= textwrap)
			{
				int index = i;
				// A break inside a word moves back to that word's first character, so the whole
				// word goes to the next line. A word that starts the text breaks where it stops
				// fitting.
				if (isAlphanumeric(text.charAt(index)))
				{
					// move back to the start of the word
					index--;
					while (index >= 0 && isAlphanumeric(text.charAt(index)))
					{
						index--;
					}

					return index < 0 ? i : index + 1;
				}
				return index;
			}
		}

		return -1;
	}

	/**
	 * Concatenates two strings.
	 * 
	 * @param s
	 * @param string
	 * @return
	 */
	private static String concatStrings(String s, final String string)
	{
		// Appends string to s in a new buffer.
		final StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(s);
		s = stringBuffer.append(string).toString();
		return s;
	}

	/**
	 * Prints and draws the game time in hours, minutes and seconds.
	 * 
	 * @param time
	 * @param x
	 * @param y
	 */
	private static void drawTime(int time, final int x, final int y)
	{
		// Shows seconds as two-digit hours, minutes and seconds with colons. The hour group is
		// fixed at x 160, whatever x is given. 3725 seconds shows 01:02:05.
		final int hour = time / 3600;
		final int minute = time % 3600 / 60;
		final int second = time % 60;

		drawInt(screenGraphics, hour, 160, y, 0, 2, 2);
		drawText(":", 178, y, 0, 2, -1);
		drawInt(screenGraphics, minute, 187, y, 0, 2, 2);
		drawText(":", 205, y, 0, 2, -1);
		drawInt(screenGraphics, second, 214, y, 0, 2, 2);
	}

	/**
	 * Wraps Text to a certain width, scrolling it when it is higher than the given height.
	 * 
	 * @param g
	 * @param text
	 * @param x
	 * @param y
	 * @param textwrap
	 * @param height
	 * @param anchorPoint
	 */
	private static void drawWrappedText(final Graphics g, String text, int x, int y, final int textwrap, final int height, int anchorPoint)
	{
		// Counts how many wrapped lines the text takes with fontSmall, using findWrapIndex
		// repeatedly, to decide whether it needs scrolling.
		Font font = fontSmall;
		int totalWidth = textwrap;
		String string = text;
		
		int totalLines = 0;
		while (string.length() > 0)
		{
			int charAt = findWrapIndex(string, font, totalWidth);
			while (charAt > 0)
			{
				string.substring(0, charAt);
				string = string.substring(charAt, string.length());
				charAt = findWrapIndex(string, font, totalWidth);
				++totalLines;
			}

			string = "";
			++totalLines;
		}
		
		// VCENTER is turned into TOP by moving y up half the box height.
		if ((anchorPoint & g.VCENTER) != 0)
		{
			y -= height / 2;
			anchorPoint &= ~g.VCENTER;
			anchorPoint |= g.TOP;
		}

		g.setClip(x - 1, y, textwrap + 2, height);
		if ((anchorPoint & g.HCENTER) != 0)
		{
			x += textwrap / 2;
		}

		final int buffer = 15;
		// Text taller than the box scrolls by one pixel per call, wrapping at its full height. For
		// the first 15 counts of each cycle it holds at the top. Example: 5 lines of 12 px and
		// textScrollCounter 20 give y - 20 + 15, i.e. 5 px up.
		if (totalLines * fontSmall.getHeight() >= height)
		{
			if (textScrollCounter % (totalLines * fontSmall.getHeight()) < buffer)
			{
				drawTextLines(g, text, x, y, anchorPoint, textwrap, 100);
			}
			else
			{
				drawTextLines(g, text, x, y - textScrollCounter % (totalLines * fontSmall.getHeight()) + buffer, anchorPoint, textwrap, 100);
			}
			++textScrollCounter;
		}
		else
		{
			drawTextLines(g, text, x, y, anchorPoint, textwrap, 100);
		}
		g.setClip(0, 0, 320, 240);
	}

	/**
	 * Draws an outlined string on the specified graphics object.
	 * 
	 * @param g
	 * @param ostring
	 * @param x
	 * @param y
	 * @param color
	 * @param color2
	 * @param anchor
	 */
	private static void drawOutlinedText(final Graphics g, final String ostring, final int x, final int y, final int color, final int color2, final int anchor)
	{
		// The outline is the text drawn in color2 one pixel up, down, left and right, with the
		// main colour drawn on top.
		setFontAndColor(g, dialogFont, color2);
		drawAnchoredString(g, ostring, x, y + 1, anchor);
		drawAnchoredString(g, ostring, x, y - 1, anchor);
		drawAnchoredString(g, ostring, x + 1, y, anchor);
		drawAnchoredString(g, ostring, x - 1, y, anchor);

		setFontAndColor(g, dialogFont, color);
		drawAnchoredString(g, ostring, x, y, anchor);
	}

	/**
	 * Starts the digit animation and stores its values.
	 * @param x
	 * @param endX
	 * @param z
	 */
	static void startDigitAnimation(final int x, final int endX, final int z)
	{
		// Starts showing -x at (endX, z) from the first offset; drawScene draws one step per frame
		// for 9 frames.
		digitValue = x;
		digitIndex = 0;
		digitX = endX;
		digitY = z;
	}

	/**
	 * Draws a negative number at the next offset of the digit animation.
	 * 
	 * @param n
	 * @param x
	 * @param y
	 */
	private static void drawAnimatedDigits(final int n, final int x, final int y)
	{
		// The first three steps use the large digit font 16 pixels apart, and the rest the small
		// one 8 pixels apart.
		if (digitIndex < 0)
		{
			return;
		}

		final String string = new StringBuffer().append("-").append(String.valueOf(n)).toString();
		for (int i = 0; i < string.length(); i++)
		{
			if (digitIndex < 3)
			{
				drawText(string.substring(i, i + 1), x + digitOffsets[digitIndex << 1] + (i << 4), y + digitOffsets[(digitIndex << 1) + 1], 0, 0, -1);
			}
			else
			{
				drawText(string.substring(i, i + 1), x + digitOffsets[digitIndex << 1] + (i << 3), y + digitOffsets[(digitIndex << 1) + 1], 0, 1, -1);
			}
		}

		digitIndex++;

		if (digitIndex >= digitOffsets.length / 2)
		{
			digitIndex = -1;
		}
	}

	/**
	 * Draws a number with the small digit font.
	 * @param g
	 * @param n
	 * @param x
	 * @param y
	 * @param anchor
	 * @param type
	 * @param digit
	 */
	private static void drawInt(final Graphics g, final int n, final int x, final int y, final int anchor, final int type, final int digit)
	{
		// Always draws with font type 2; the type argument is not read.
		final String string = new StringBuffer().append(n).append("").toString();
		drawText(string, x, y, anchor, 2, digit);
	}

	/**
	 * Draws a string with the digit sprite font, padded with leading zeros.
	 * @param string
	 * @param x
	 * @param y
	 * @param anchor
	 * @param type
	 * @param digit
	 */
	private static void drawText(String string, final int x, final int y, final int anchor, final int type, final int digit)
	{
		// Pads with leading zeros up to digit characters, so drawTime's width 2 turns 5 into "05".
		while (string.length() < digit)
		{
			string = new StringBuffer().append("0").append(string).toString();
		}

		// Font tables: first frame, width, height and extra spacing. Type 0 starts at frame 14,
		// type 1 at 0 and type 2 at 28 with one pixel of spacing.
		final int[] array = new int[4];
		if (type == 0)
		{
			array[0] = 14;
			array[1] = 16;
			array[2] = 16;
			array[3] = 0;
		}
		else if (type == 1)
		{
			array[0] = 0;
			array[1] = 8;
			array[2] = 8;
			array[3] = 0;
		}
		else if (type == 2)
		{
			array[0] = 28;
			array[1] = 8;
			array[2] = 8;
			array[3] = 1;
		}

		int drawX = x;
		int drawY = y;
		// The anchor bits follow the Graphics constants: 8 right, 1 horizontal centre, 32 bottom,
		// 2 vertical centre. Any of them needs the text measured first.
		if ((anchor & 0x2B) != 0x0)
		{
			measureText(string, array);
			if ((anchor & 0x8) != 0x0)
			{
				drawX -= measuredWidth;
			}
			else if ((anchor & 0x1) != 0x0)
			{
				drawX -= measuredWidth >> 1;
			}
			if ((anchor & 0x20) != 0x0)
			{
				drawY -= measuredHeight;
			}
			else if ((anchor & 0x2) != 0x0)
			{
				drawY -= measuredHeight >> 1;
			}
		}
		
		for (int i = 0; i < string.length(); i++)
		{
			final char stringCharAt = string.charAt(i);

			// Digits map to base + 0..9 and the signs +, -, /, : and % to base + 10 to 14. In type
			// 2, '5' is frame 33 and ':' is frame 41.
			int fontIndex = stringCharAt - '0' + array[0];
			if (stringCharAt == '/')
			{
				fontIndex = array[0] + 12;
			}

			else if (stringCharAt == '+')
			{
				fontIndex = array[0] + 10;
			}
			else if (stringCharAt == '-')
			{
				fontIndex = array[0] + 11;
			}
			else if (stringCharAt == ':')
			{
				fontIndex = array[0] + 13;
			}
			else if (stringCharAt == '%')
			{
				fontIndex = array[0] + 14;
			}

			// The advance is the width of the first module of the character's frame, plus the font
			// spacing.
			final int charid = effectLayer.frameModules[effectLayer.frameStartIndex[fontIndex] << 2] & 0xFF;
			if (animateDigitFont)
			{
				// With animateDigitFont set, each digit plays its own animation. The mode ends
				// when the last character's animation finishes.
				if (effectLayer.drawAnimation(screenGraphics, stringCharAt + 8 - 48, drawX, drawY, 0, 0, 0, false) && i == string.length() - 1)
				{
					effectLayer.resetAnimation(stringCharAt + 8 - 48);
					animateDigitFont = false;
				}

			}
			else
				effectLayer.drawFrame(screenGraphics, fontIndex, drawX, drawY, 0, 0, 0);
			drawX += (effectLayer.moduleWidths[charid] & 0xFF) + array[3];
		}
	}

	/**
	 * Measures the text width and height.
	 * @param string
	 * @param array
	 */
	private static void measureText(final String string, final int[] array)
	{
		// Width is the sum of module advances, and height is the font's table height.
		measuredWidth = 0;
		measuredHeight = array[2];

		int n = 0;
		for (int i = 0; i < string.length(); i++)
		{
			final char stringCharAt = string.charAt(i);

			int fontIndex = stringCharAt - '0' + array[0];
			if (stringCharAt == '/')
			{
				// '/' is fixed at frame 40, which matches the type 2 table (28 + 12).
				fontIndex = 40;
			}

			final int charid = effectLayer.frameModules[effectLayer.frameStartIndex[fontIndex] << 2] & 0xFF;
			n += (effectLayer.moduleWidths[charid] & 0xFF) + array[3];
		}
		if (n > measuredWidth)
		{
			measuredWidth = n;
		}
	}
}
