import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * A screen state machine kept entirely in static fields. handleScreen is called with mode 0 on
 * entering a screen, 2 on every frame and 3 on leaving, and screenState selects the screen.
 */
final class GameCanvas extends Canvas implements Constants, Callback, Runnable {
    public static Sprite[] sprites;
    private static Image backBuffer;
    private static Graphics screenGraphics;
    public static int screenState;
    private static int pendingScreen;
    public static int stateTicks;
    private static int hintIndex;
    private static int scrollOffset;
    private static int[] menuItemIds;
    private static int menuItemCount;
    public static int coinCount;
    public static int scoreCount;
    public static int hitCount;
    public static int missCount;
    private static int cursorX;
    private static int easeCounter;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    private static int easeTarget;
    private static boolean dragging;
    public static short[] keyCodes;
    public static Actor focusSprite;
    public static int enemyCount;
    public static Actor selectedSprite;
    private static Sprite headerLayer;
    private static Sprite bodyLayer;
    private static Sprite footerLayer;
    private static Sprite bgSprite;
    private static Sprite buttonLayer;
    private static Sprite bannerSprite;
    private static int ticksA;
    private static int menuCursor;
    private static int difficulty2;
    public static int cameraX;
    public static int cameraY;
    public static int energyValue;
    public static int bonusA;
    public static int bonusB;
    public static int score;
    static int health;
    static int maxHealth;
    public static int difficulty;
    public static int colCount;
    public static int lastLevel;
    public static int stageIndex;
    public static boolean[] levelUnlocked;
    public static int energySum;
    public static boolean inputLocked;
    public static int menuTop;
    private static int closeCounter;
    private static boolean dialogOpen;
    private static int animFrame;
    static boolean[] activeFlags;
    static int cursorIndex;
    static int pageStep;
    static int buttonFocus;
    private static int bonusTimer;
    public static boolean active;
    public static int activeMenuId;
    private static int weatherType;
    public static int initialScreen;
    private static boolean flagA;
    private static boolean flagB;
    public static int playTicks;
    public static boolean bonusFlagA;
    public static boolean bonusFlagB;
    public static boolean bonusFlagC;
    public static boolean bonusFlagD;
    public static boolean bonusFlagE;
    public static boolean bonusFlagF;
    public static int bonusCountA;
    public static boolean bonusFlagG;
    public static int bonusCountB;
    public static int bonusCountC;
    private static int resultPhase;
    private static boolean showBanner;
    private static int fadeTimer;
    private static int fadeTarget;
    private static int fadeStep2;
    private static int listScroll;
    private static int listSelected;
    private static int[] itemTableA;
    private static int[] itemTableB;
    private static int[] costIds;
    private static int[] exitItems;
    private static int menuCursor2;
    private static int menuPage2;
    static int cooldownLeft;
    private static boolean[] rowEnabled;
    private static int dirtyFlag2;
    private static int dirtyCount;
    private static Actor activeObject;
    private static int dialogX;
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
    public static int bonusPoints;
    public static int bonusCountD;
    public static int bonusCountE;
    public static int bonusCountF;
    public static int bonusCountG;
    private static int frameSkip;
    public static int animIndex;
    public static int actorIndex;
    public static int mapWidth;
    private static int dialogChoice;
    public static int activeTrack;
    public static int fontStyle;
    public static int lineSpacing;
    private static int lastTrack;
    public static boolean isPaused;
    public static boolean autoFocus;
    public static boolean spriteDirty;
    public static int selectedSlot;
    public static int hoverSlot;
    public static boolean hasLastTarget;
    static boolean overlayShown;
    public static int leftBound;
    public static int rightBound;
    public static Actor player;
    static Image playerImage;
    private static Image image1;
    private static Image image2;
    private static byte[] saveData;
    private static boolean[] flagsA;
    private static boolean goBack;
    private static int musicTimeMs;
    private static int lastSavedLevel;
    private static int musicVolume;
    private static Image[] icons;
    private static int bannerWidth;
    private static boolean imageLoaded;
    private static int fadeMode;
    private static int fadeAlpha;
    private static boolean fadeFlag;
    private static int fadeAmount;
    private static int fadeKind;
    public static int textCount;
    static int menuRows;
    static int lastDir;
    static int menuPage;
    private static int cycleCount;
    public static int colorAlpha;
    private static int menuTimer;
    public static boolean isBusy;
    private static int[] randomTable;
    private static String helpTitle;
    private static String[] textTable;
    private static String creditsA;
    private static Font dialogFont;
    private static Font fontSmall;
    private static int charWidth;
    private static int lineHeight;
    private static int lastChoice;

    // mode 0 enters the current screen, mode 2 updates and draws it, mode 3 leaves it
    private static void handleScreen(int mode) {
        switch (screenState) {
            case 0:
                if (mode != 0 && mode == 2) {
                    // Fifty-six sprite slots are created here, and later screens load into fixed
                    // indices such as 0, 17, 21, 23, 38 and 50.
                    sprites = new Sprite[56];
                    // MIDP face 0, style 0, size 8 is the system font, plain, small. The same font
                    // is used for dialog text.
                    fontSmall = Font.getFont(0, 0, 8);
                    screenGraphics.setFont(fontSmall);
                    fontSmall = dialogFont = Font.getFont(0, 0, 8);
                    loadStrings();
                    changeState(1);
                }
                break;
            case 1:
                if (mode != 0 && mode == 2) {
                    // The title sheet is loaded only once while headerLayer is set. It is cleared
                    // when the flow leaves this screen.
                    if (headerLayer == null) {
                        loadResource("/1");
                        bodyLayer = loadSprite(4);
                        bodyLayer.setBounds(0, 0, -1, -1);
                        bodyLayer.load();
                        headerLayer = bodyLayer;
                        finishLoad();
                    }
                    clearScreen();
                    bodyLayer.drawLayered(screenGraphics, 0, 0, 0, 0, 0, 0, 0);
                    // Start-up loading is spread across frames so each step gets a drawn frame in
                    // between. Strings and the random table load on tick 1, fonts on tick 8, save
                    // flags and icons on tick 15, and ScreenFlow on tick 17. From tick 37 on, the
                    // flow moves to screen 23. The later steps rely on the earlier ones having
                    // run, so the tick order must stay ascending.
                    if (stateTicks == 1) {
                        loadResource("/25");
                        loadTextPage(0);
                        // The table is filled once with 256 draws from nextRandom, which run after
                        // the strings from "/25" are loaded.
                        randomTable = new int[256];
                        for (int i4 = 0; i4 < 256; i4++) {
                            randomTable[i4] = nextRandom();
                        }
                        finishLoad();
                    } else if (stateTicks == 8) {
                        initFonts();
                        // The width of one wide character and the line height are measured once
                        // here, so later text layout works from fixed cell sizes of the small
                        // font.
                        charWidth = fontSmall.charWidth('\u65e5');
                        lineHeight = fontSmall.getHeight();
                    } else if (stateTicks == 15) {
                        loadSaveFlags();
                        icons = new Image[6];
                        int[] temp = new int[1496];
                        // Each buffer length is width times height of the image built from it:
                        // 44*34=1496, 107*93=9951, 68*52=3536, 26*26=676 and 16*72=1152. Changing
                        // an icon size means changing both numbers, or createRGBImage will reject
                        // the array.
                        fillRectsPixels(0, 0, 44, 24, 180, 0, 10, temp, 44);
                        icons[0] = Image.createRGBImage(temp, 44, 34, true);
                        int[] temp2 = new int[9951];
                        fillRectsPixels(0, 0, 107, 53, 85, 0, 40, temp2, 107);
                        icons[1] = Image.createRGBImage(temp2, 107, 93, true);
                        int[] temp3 = new int[3536];
                        fillRectsPixels(0, 0, 68, 32, 120, 0, 20, temp3, 68);
                        icons[2] = Image.createRGBImage(temp3, 68, 52, true);
                        // Slot 3 reuses the same Image object as slot 1, with no second copy.
                        icons[3] = icons[1];
                        int[] temp4 = new int[676];
                        fillRectsPixels(0, 0, 26, 26, 0, 250, 1, temp4, 26);
                        icons[4] = Image.createRGBImage(temp4, 26, 26, true);
                        int[] temp5 = new int[1152];
                        fillRectsPixels(0, 0, 0, 71, 0, 250, 16, temp5, 16);
                        icons[5] = Image.createRGBImage(temp5, 16, 72, true);
                    } else if (stateTicks == 17) {
                        ScreenFlow.run();
                    } else if (stateTicks >= 37) {
                        // Dropping headerLayer means the "/1" sheet is loaded again if screen 1 is
                        // ever entered anew.
                        headerLayer = null;
                        changeState(23);
                    }
                }
                break;
            case 2:
                if (mode == 0) {
                    if (pendingScreen == 8) {
                        resetGameState();
                    }
                    loadFirstSheet();
                    playEffect(0, 0, -1);
                } else if (mode == 2) {
                    handleMenuInput(costIds, 1);
                    drawBackground(false);
                    buttonLayer.drawAnimated(screenGraphics, 0, 0, 0, 0, 0, 0, true);
                    buttonLayer.drawAnimated(screenGraphics, 1, 0, 0, 0, 0, 0, true);
                    bgSprite.draw(screenGraphics, itemTableB[menuCursor2], 245, 210, 0, 0, 0);
                    drawLayers(48, -1);
                }
                break;
            case 3:
                if (mode != 0 && mode == 2) {
                    runOptionsScreen();
                }
                break;
            case 5:
                if (mode == 0) {
                    menuItemCount = 20;
                    menuItemIds = new int[20];
                    for (int i5 = 0; i5 <= 19; i5++) {
                        menuItemIds[i5] = i5 + 383;
                    }
                } else if (mode == 2) {
                    drawBackground(true);
                    applyFont(screenGraphics, dialogFont, 16777215);
                    drawTextBox(screenGraphics, textTable[583 + menuCursor], 160, 120, 3, 150, 50);
                    drawText(new StringBuffer().append(menuCursor + 1).append("/").append(9).toString(), 210, 200, 0, 2, -1);
                    drawLayers(-1, 50);
                    // The help pages wrap within 0..8, nine pages showing texts 583 to 591, with a
                    // "page/9" counter.
                    if (isButtonHeld(8256)) {
                        menuCursor++;
                        if (menuCursor >= 9) {
                            menuCursor = 0;
                        }
                    } else if (isButtonHeld(4112)) {
                        menuCursor--;
                        if (menuCursor < 0) {
                            menuCursor = 8;
                        }
                    }
                    if (isButtonHeld(131072)) {
                        // Returning to the pause menu (14) resets its cursor to the first entry.
                        if (pendingScreen == 14) {
                            menuCursor2 = 0;
                        }
                        changeState(pendingScreen);
                    }
                }
                break;
            case 6:
                if (mode == 0) {
                    creditsA = textTable[385];
                    String midletVersion = ((MIDlet) GameDoMidlet.midlet).getAppProperty("MIDlet-Version");
                    // getAppProperty returns null when the descriptor has no MIDlet-Version, and
                    // the placeholder is shown then.
                    if (midletVersion == null) {
                        creditsA = new StringBuffer().append(creditsA).append("x.x.x").toString();
                    } else {
                        creditsA = new StringBuffer().append(creditsA).append(midletVersion).toString();
                    }
                    scrollOffset = 202;
                    menuItemCount = 20;
                    menuItemIds = new int[20];
                    // The entries are ids 383 to 402, twenty consecutive values.
                    for (int i6 = 0; i6 <= 19; i6++) {
                        menuItemIds[i6] = i6 + 383;
                    }
                } else if (mode == 2) {
                    drawCreditsPage();
                }
                break;
            case 8:
                if (mode == 0) {
                    // The view is only re-chosen when pendingScreen is one of 14, 37, 34 or 9.
                    // Other screens return to gameplay with the camera as it was.
                    if (pendingScreen != 14 && pendingScreen != 37 && pendingScreen != 34 && pendingScreen != 9) {
                        break;
                    }
                    chooseInitialView();
                    break;
                }
                if (mode == 2) {
                    // Levels initialScreen and 12 are scripted scenes, not played. When the script
                    // ends, or when 131072 is pressed during it, initialScreen leads on to loading
                    // level 12, and level 12 leads back out to the menus.
                    if (activeMenuId != initialScreen && activeMenuId != 12) {
                        if (isScriptRunning()) {
                            updateScript();
                        } else {
                            updateGameplay();
                        }
                    } else {
                        if (!isScriptRunning()) {
                            if (activeMenuId == initialScreen) {
                                resetGameState();
                                activeMenuId = 12;
                                changeState(9);
                                break;
                            }
                            if (activeMenuId == 12) {
                                resetGameState();
                                changeState(18);
                                changeState(2);
                            }
                            break;
                        }
                        updateScript();
                        // skipping the scripted scene
                        if (isButtonHeld(131072)) {
                            if (activeMenuId == initialScreen) {
                                resetGameState();
                                activeMenuId = 12;
                                changeState(9);
                                break;
                            }
                            if (activeMenuId == 12) {
                                resetGameState();
                                changeState(18);
                                changeState(2);
                            }
                            break;
                        }
                    }
                    // Mission types 1 and 3 are met once actionTimer reaches the actor's
                    // targetCount, and type 2 once all three flags are set. Each then starts
                    // player action 73. A negative hintIndex ends the mission: type 4 still gets
                    // action 73, and any other type goes to screen 12.
                    if (currentActor != null) {
                        switch (currentActor.missionType) {
                            case 1:
                                if (actionTimer >= currentActor.targetCount) {
                                    player.setAction(73);
                                }
                                break;
                            case 2:
                                if (flagX && flagY && flagZ) {
                                    player.setAction(73);
                                }
                                break;
                            case 3:
                                if (actionTimer >= currentActor.targetCount) {
                                    player.setAction(73);
                                }
                                break;
                            default:
                                break;
                        }
                        if (hintIndex < 0) {
                            if (currentActor.missionType == 4) {
                                player.setAction(73);
                            } else {
                                changeState(12);
                            }
                        }
                    }
                    updateScreen();
                    // The menu and map keys are ignored while a script is running.
                    if (!isScriptRunning()) {
                        if (isButtonHeld(262144)) {
                            changeState(37);
                            Actor.clearAll();
                        } else if (isButtonHeld(131072)) {
                            changeState(35);
                            autoFocus = true;
                        }
                    }
                    setHudMode(enemyCount);
                }
                break;
            case 9:
                if (mode == 0) {
                    // The music is stopped before the level loads.
                    stopMusic();
                    stopMusic();
                    buttonLayer = null;
                    fadeTimer = 0;
                    fadeTarget = 0;
                    fadeStep2 = 1;
                    try {
                        // The banner is loaded lazily. A load failure is swallowed, so the loading
                        // screen still runs without it.
                        if (bannerSprite == null) {
                            loadResource("/1");
                            bannerSprite = loadSprite(7);
                            bannerSprite.setBounds(0, 0, -1, -1);
                            bannerSprite.load();
                            finishLoad();
                        }
                        break;
                    } catch (Exception e) {
                        break;
                    }
                }
                if (mode == 2) {
                    screenGraphics.setClip(0, 0, 320, 240);
                    drawBackground(false);
                    // For the first 96 ticks the loading bar is drawn. Ticks 97 to 105 slide
                    // listScroll by 25 each, for 225 in all, after which it stays put.
                    if (stateTicks <= 96) {
                        drawLoadingBar(stateTicks, 96);
                        listScroll = 0;
                    } else if (stateTicks <= 105) {
                        listScroll += 25;
                    }
                    // loadLevelStep is called every frame with the tick count. Everything below
                    // runs only on the frame it reports the level done, and ends by switching to
                    // gameplay (8).
                    if (loadLevelStep(stateTicks)) {
                        spriteDirty = true;
                        isBusy = false;
                        overlayShown = false;
                        fadeMode = 0;
                        fadeKind = 0;
                        textCount = 0;
                        // selectedSlot values -1 and -2 mean there is no entrance to arrive at, so
                        // the player keeps the position spawned by the level. Both slots are
                        // cleared to -1 afterwards, so the placement runs once per arrival.
                        if (selectedSlot != -1 && selectedSlot != -2) {
                            Actor entrance;
                            if ((entrance = findActorById(hoverSlot)) != null) {
                                // The player is centred on the entrance's bounds, then moved 32
                                // pixels off it on the side given by facing, and turned to match.
                                // For example, bounds 100..132 across and facing 2 give posX
                                // 116+32=148 with direction 2.
                                player.posX = (entrance.bounds[0] + entrance.bounds[2]) / 2;
                                player.posY = (entrance.bounds[1] + entrance.bounds[3]) / 2;
                                if (entrance.facing == 1) {
                                    player.posX -= 32;
                                    player.direction = 3;
                                } else if (entrance.facing == 2) {
                                    player.posX += 32;
                                    player.direction = 2;
                                } else if (entrance.facing == 3) {
                                    player.posY += 32;
                                    player.direction = 1;
                                } else if (entrance.facing == 4) {
                                    player.posY -= 32;
                                    player.direction = 0;
                                }
                            }
                            textCount = 4;
                            lastDir = player.direction;
                            int pick = randomInRange(0, Constants.entryAnimations.length);
                            menuRows = Constants.entryAnimations[pick];
                            menuPage = 0;
                            selectedSlot = -1;
                            hoverSlot = -1;
                        }
                        scoreCount = 0;
                        coinCount = 0;
                        missCount = 0;
                        hitCount = 0;
                        easeCounter = 0;
                        cursorX = 0;
                        dragging = false;
                        easeTarget = 0;
                        setHudMode(2);
                        enemyCount = 1;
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
                        Actor leftEdge = findEdgeMarker(true);
                        Actor rightEdge = findEdgeMarker(false);
                        if (leftEdge == null) {
                            leftBound = 0;
                        } else {
                            leftBound = leftEdge.posX - 16;
                        }
                        if (rightEdge == null) {
                            // Without a right edge marker, the bound is the full map width in
                            // pixels at 16 pixels per column; mapWidth 40 gives 640. Markers widen
                            // the bound by 16 pixels past their own position.
                            rightBound = mapWidth << 4;
                        } else {
                            rightBound = rightEdge.posX + 16;
                        }
                        initCamera();
                        menuTop = -1;
                        animIndex = 0;
                        dialogOpen = false;
                        Actor.killTotal = 0;
                        bossFlag = false;
                        health = 100;
                        maxHealth = 100;
                        Actor.shotsFired = 0;
                        Actor.shotsHit = 0;
                        Actor.itemsUsed = 0;
                        Actor.itemsFound = 0;
                        // Normal levels take three frame images from the player sprite. The
                        // initialScreen scene takes one from sprite 50, and other special levels
                        // keep the previous images.
                        if (!isSpecialLevel(activeMenuId)) {
                            playerImage = player.sprite.createFrameImage(271, 0, false);
                            image1 = player.sprite.createFrameImage(272, 0, false);
                            image2 = player.sprite.createFrameImage(273, 0, false);
                        } else if (activeMenuId == initialScreen) {
                            playerImage = sprites[50].createFrameImage(42, 0, false);
                        }
                        Actor.focusTarget = null;
                        Actor.attackTarget = null;
                        Actor.followTarget = null;
                        showBanner = false;
                        weatherType = Constants.levelEffects[activeMenuId];
                        // Levels 14 to 19 ignore their table entry and draw a random weather. Type
                        // 4 needs the frame count of sprite 17 before the particles start. Type 5
                        // sets imageLoaded before the flash begins.
                        if (activeMenuId >= 14 && activeMenuId <= 19) {
                            weatherType = randomInRange(1, 6);
                        }
                        if (weatherType == 4) {
                            bannerWidth = sprites[17].frameCount(0);
                            initFallingParticles();
                        } else if (weatherType == 5) {
                            imageLoaded = true;
                            initFlashEffect(0);
                        }
                        activeTrack = -1;
                        fontStyle = -1;
                        lineSpacing = -1;
                        lastTrack = -1;
                        currentPlayer = null;
                        // All shared Actor references are cleared before spawnActors, so no actor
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
                        spawnActors();
                        resetHud();
                        initLevelObjects();
                        autoFocus = false;
                        changeState(8);
                        bannerSprite = null;
                        clearInputState();
                        // Special levels open tutorial 0 right after gameplay is entered.
                        if (isSpecialLevel(activeMenuId)) {
                            showTutorial(0);
                        }
                    }
                }
                break;
            case 10:
                if (mode != 0 && mode == 2) {
                    updateScreen();
                    // This waits until textCount is back to 0 before the level switch starts.
                    if (textCount == 0) {
                        resetGameState();
                        // Slot 14 picks a level at random. Difficulty 0 draws from the range
                        // starting at 14, colCount 0 from the range starting at 17, and otherwise
                        // from the whole range, which spans both.
                        if (selectedSlot == 14) {
                            if (difficulty == 0) {
                                selectedSlot = randomInRange(14, 17);
                            } else if (colCount == 0) {
                                selectedSlot = randomInRange(17, 20);
                            } else {
                                selectedSlot = randomInRange(14, 20);
                            }
                            activeMenuId = selectedSlot;
                        } else {
                            activeMenuId = selectedSlot;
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
                    updateScreen();
                    drawOutlinedRect(screenGraphics, -1728053248, 0, 0, 320, 240);
                    bgSprite.draw(screenGraphics, 68, 0, 0, 0, 0, 0);
                    drawLayers(48, 50);
                    // Input is ignored for the first ten ticks, so a key already down when this
                    // screen opens does not pick retry or quit at once.
                    if (stateTicks > 10) {
                        if (isButtonHeld(327712)) {
                            // Retry resets the player and stats, restores the checkpoint, then
                            // reloads the same activeMenuId through screen 9.
                            resetGameState();
                            resetPlayer(false);
                            resetStats();
                            restoreCheckpoint();
                            changeState(9);
                            break;
                        }
                        if (isButtonHeld(131072)) {
                            resetGameState();
                            changeState(2);
                        }
                    }
                }
                break;
            case 13:
                if (mode == 0) {
                    // The fade fields are set here and player.spawnEffect is started before the
                    // first update runs.
                    colorAlpha = 70;
                    cycleCount = 0;
                    int red = 255;
                    int green = 0;
                    int blue = 51;
                    int kind = 2;
                    fadeMode = 2;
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
                    player.spawnEffect(3, 3, -1, player.posX, player.posY, 150, player.depth - 1);
                    break;
                }
                if (mode == 2) {
                    // cycleCount steps through three phases. In phase 0 it waits for the fade to
                    // finish, which is when fadeMode is back to 0. In phase 1 colorAlpha drops 5
                    // per tick from 70 to 50, which takes four ticks. In phase 2 it waits for
                    // fadeKind to clear and then returns to gameplay. menuTimer and isBusy are
                    // reasserted every tick while the phases run.
                    if (cycleCount == 0) {
                        if (fadeMode == 0) {
                            player.target = null;
                            cycleCount++;
                        }
                    } else if (cycleCount == 1) {
                        menuTimer = -60;
                        colorAlpha -= 5;
                        if (colorAlpha <= 50) {
                            colorAlpha = 50;
                            cycleCount++;
                            stateTicks = 0;
                            triggerEffect(3, 115, 3);
                        }
                        isBusy = true;
                    } else if (cycleCount == 2) {
                        menuTimer = -60;
                        isBusy = true;
                        if (fadeKind == 0) {
                            cycleCount++;
                            isBusy = false;
                            textCount = 0;
                            changeState(8);
                            break;
                        }
                    }
                    updateScreen();
                }
                break;
            case 14:
                if (mode == 0) {
                    // A running track numbered 1 to 4 is remembered, so screen 21 can replay it
                    // with playEffect if it was entered from this menu.
                    if (musicTimeMs > 0 && musicTimeMs <= 4) {
                        lastSavedLevel = musicTimeMs;
                    }
                    stopMusic();
                    stopMusic();
                    menuCursor2 = 0;
                    break;
                }
                if (mode == 2) {
                    fillRect(screenGraphics, 0, 0, 0, 320, 240);
                    bgSprite.draw(screenGraphics, 1, 60, 0, 0, 0, 0);
                    bgSprite.drawAnimated(screenGraphics, 3, 160, 80 + menuCursor2 * 42, 0, 0, 0, true);
                    bgSprite.drawAnimated(screenGraphics, 23, 160, 120, 0, 0, 0, true);
                    drawLayers(48, -1);
                    // menuCursor2 is the selected entry and dirtyCount the first of ten visible
                    // rows. Moving past either end wraps and re-anchors the window. With 12
                    // entries, wrapping up from 0 gives cursor 11 and first row 11-10+1=2.
                    if (isButtonHeld(16388)) {
                        if (--menuCursor2 < 0) {
                            dirtyCount = (menuCursor2 = exitItems.length - 1) - 10 + 1;
                            break;
                        }
                        if (menuCursor2 < dirtyCount) {
                            dirtyCount = menuCursor2;
                        }
                        break;
                    }
                    if (isButtonHeld(33024)) {
                        if (++menuCursor2 >= exitItems.length) {
                            menuCursor2 = 0;
                            dirtyCount = 0;
                            break;
                        }
                        if (menuCursor2 >= dirtyCount + 10) {
                            dirtyCount++;
                        }
                        break;
                    }
                    if (isButtonHeld(4112)) {
                        changeState(34);
                        break;
                    }
                    if (isButtonHeld(8256)) {
                        changeState(37);
                        break;
                    }
                    if (isButtonHeld(327712)) {
                        // Entries are chosen by their text id, not their position. 350 resumes,
                        // going back to 21 if that was pendingScreen and otherwise to gameplay.
                        // 307 and 314 open text screen 48 with texts 337 and 345. 341 opens the
                        // options, and 343 the help pages.
                        if (exitItems[menuCursor2] == 350) {
                            if (pendingScreen == 21) {
                                changeState(21);
                                break;
                            }
                            changeState(8);
                            break;
                        }
                        if (exitItems[menuCursor2] == 307) {
                            listSelected = 337;
                            changeState(48);
                            break;
                        }
                        if (exitItems[menuCursor2] == 341) {
                            changeState(3);
                            menuCursor2 = 0;
                            break;
                        }
                        if (exitItems[menuCursor2] == 343) {
                            changeState(5);
                            break;
                        }
                        if (exitItems[menuCursor2] == 314) {
                            listSelected = 345;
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
                    if (stateTicks < 10) {
                        drawOutlinedRect(screenGraphics, 805306368, 0, 0, 320, 240);
                    }
                    if (activeMenuId == -1) {
                        flagA = true;
                    }
                    if (activeMenuId == 0) {
                        flagB = true;
                    }
                    if (stateTicks > 10 && activeMenuId != -1) {
                        drawStoryText();
                    }
                    // activeMenuId -1 skips the story text and goes straight on. Otherwise the
                    // level's seen flag is set, and written once to saveData at offset 115 plus
                    // the level id, before moving to the next level.
                    if (stateTicks > 10 && isStoryFinished() || activeMenuId == -1) {
                        resetGameState();
                        if (!flagsA[activeMenuId]) {
                            flagsA[activeMenuId] = true;
                            saveBytes(saveData, 115 + activeMenuId, 1);
                        }
                        activeMenuId++;
                        changeState(9);
                    }
                }
                break;
            case 16:
                if (mode == 0) {
                    bgSprite.resetAnimation(0);
                    resultPhase = 0;
                    break;
                }
                if (mode == 2) {
                    updateScreen();
                    drawOutlinedRect(screenGraphics, -1442840576, 0, 0, 320, 240);
                    // Phase 0 plays the opening animation once, and phase 1 starts when it reports
                    // done.
                    if (resultPhase == 0) {
                        if (bgSprite.drawAnimated(screenGraphics, 0, 160, 120, 0, 0, 0, false)) {
                            resultPhase++;
                        }
                        break;
                    }
                    if (resultPhase == 1) {
                        bgSprite.drawAnimated(screenGraphics, 1, 160, 120, 0, 0, 0, true);
                        drawTime(playTicks / 15, 160, 58);
                        // Each bonus that applies takes the next 15-pixel row, starting at y 140.
                        // With A, C and G set, the rows fall at 140, 155 and 170 for a total of
                        // 12. The total is added to bonusPoints only when the result is confirmed.
                        int rowY = 140;
                        int bonusTotal = 0;
                        if (bonusFlagA) {
                            bgSprite.draw(screenGraphics, 25, 85, 140, 0, 0, 0);
                            drawText("+5", 200, 140, 0, 2, -1);
                            rowY += 15;
                            bonusTotal += 5;
                        }
                        if (bonusFlagB) {
                            bgSprite.draw(screenGraphics, 26, 85, rowY, 0, 0, 0);
                            drawText("+1", 200, rowY, 0, 2, -1);
                            rowY += 15;
                            bonusTotal++;
                        }
                        if (bonusFlagC) {
                            bgSprite.draw(screenGraphics, 27, 85, rowY, 0, 0, 0);
                            drawText("+4", 200, rowY, 0, 2, -1);
                            rowY += 15;
                            bonusTotal += 4;
                        }
                        if (bonusFlagD) {
                            bgSprite.draw(screenGraphics, 28, 85, rowY, 0, 0, 0);
                            drawText("+1", 200, rowY, 0, 2, -1);
                            rowY += 15;
                            bonusTotal++;
                        }
                        if (bonusFlagE) {
                            bgSprite.draw(screenGraphics, 29, 85, rowY, 0, 0, 0);
                            drawText("+3", 200, rowY, 0, 2, -1);
                            rowY += 15;
                            bonusTotal += 3;
                        }
                        if (bonusFlagF) {
                            bgSprite.draw(screenGraphics, 30, 85, rowY, 0, 0, 0);
                            drawText("+1", 200, rowY, 0, 2, -1);
                            rowY += 15;
                            bonusTotal++;
                        }
                        if (bonusCountA >= 5) {
                            bgSprite.draw(screenGraphics, 31, 85, rowY, 0, 0, 0);
                            drawText("+2", 200, rowY, 0, 2, -1);
                            rowY += 15;
                            bonusTotal += 2;
                        }
                        if (bonusFlagG) {
                            bgSprite.draw(screenGraphics, 32, 85, rowY, 0, 0, 0);
                            drawText("+3", 200, rowY, 0, 2, -1);
                            rowY += 15;
                            bonusTotal += 3;
                        }
                        if (bonusCountB >= 50) {
                            bgSprite.draw(screenGraphics, 33, 85, rowY, 0, 0, 0);
                            drawText("+5", 200, rowY, 0, 2, -1);
                            rowY += 15;
                            bonusTotal += 5;
                        }
                        if (bonusCountC >= 10) {
                            bgSprite.draw(screenGraphics, 34, 85, rowY, 0, 0, 0);
                            drawText("+1", 200, rowY, 0, 2, -1);
                            bonusTotal++;
                        }
                        drawText(new StringBuffer().append("+").append(bonusTotal).toString(), 160, 88, 0, 2, -1);
                        if (isButtonHeld(327712)) {
                            bonusPoints += bonusTotal;
                            autoFocus = false;
                            changeState(8);
                        }
                        break;
                    }
                    if (resultPhase >= 10) {
                        bgSprite.drawAnimated(screenGraphics, 2, 160, 120, 0, 0, 0, true);
                        resultPhase++;
                        drawInt(screenGraphics, energyValue, 160, 79, 0, 2, -1);
                        drawInt(screenGraphics, bonusA, 160, 93, 0, 2, -1);
                        drawInt(screenGraphics, bonusB, 160, 107, 0, 2, -1);
                        drawInt(screenGraphics, 0, 160, 121, 0, 2, -1);
                        if (resultPhase > 30 && isButtonHeld(327712)) {
                            autoFocus = false;
                            changeState(8);
                        }
                    }
                    break;
                }
                // Leaving the results screen clears all actors.
                if (mode == 3) {
                    Actor.clearAll();
                }
                break;
            case 17:
                if (mode != 0 && mode == 2) {
                    runShopScreen();
                }
                break;
            case 18:
                if (mode != 0 && mode == 2) {
                    screenGraphics.setClip(0, 0, 320, 240);
                    drawBackground(false);
                    if (buttonLayer == null) {
                        loadFirstSheet();
                    }
                    // ticksA gates the intro: the opening animation of buttonLayer plays once,
                    // then the loop frame is drawn under the story text until the story reports
                    // finished.
                    if (ticksA == 0) {
                        if (buttonLayer.drawAnimated(screenGraphics, 0, 0, 0, 0, 0, 0, false)) {
                            ticksA++;
                        }
                    } else {
                        if (buttonLayer == null) {
                            screenGraphics.setClip(0, 0, 320, 240);
                            screenGraphics.setColor(1);
                            screenGraphics.fillRect(0, 0, 320, 240);
                            screenGraphics.drawImage(null, 320 - ((Image) null).getWidth() >> 1, 60, 0);
                        } else {
                            buttonLayer.drawAnimated(screenGraphics, 0, 0, 0, 0, 0, 0, true);
                        }
                        drawStoryText();
                        if (isStoryFinished()) {
                            backBuffer = null;
                            changeState(2);
                        }
                    }
                    if (isStoryFinished()) {
                        changeState(2);
                    }
                }
                break;
            case 19:
                if (mode == 0) {
                    if (sprites[23] == null) {
                        try {
                            loadResource("/2");
                            sprites[23] = loadSprite(23);
                            sprites[23].setBounds(0, 0, -1, -1);
                            sprites[23].load();
                            sprites[38] = loadSprite(38);
                            sprites[38].setBounds(0, 0, -1, -1);
                            sprites[38].load();
                            finishLoad();
                        } catch (Exception e) {
                        }
                    }
                    prepareDialogScreen();
                    menuPage2 = 0;
                    // Only row 0 is checked. When it is enabled, player and stats are reset before
                    // the dialog opens in its true mode.
                    if (rowEnabled[menuPage2]) {
                        resetPlayer(false);
                        resetStats();
                        openDialog(cooldownLeft, true);
                        break;
                    }
                    openDialog(cooldownLeft, false);
                    break;
                }
                if (mode == 2) {
                    updateDialogScreen();
                }
                break;
            case 21:
                if (mode == 0) {
                    if (pendingScreen != 14) {
                        lastChoice = 0;
                        dialogChoice = 0;
                        overlayShown = false;
                    } else if (lastSavedLevel >= 0) {
                        playEffect(0, lastSavedLevel, -1);
                    }
                } else if (mode == 2) {
                    drawLevelSelect2();
                }
                break;
            case 23:
                if (mode != 0 && mode == 2) {
                    clearScreen();
                    bodyLayer.drawLayered(screenGraphics, 1, 0, 0, 0, 0, 0, 0);
                    // 131072 clears goBack, and 327712 sets it along with musicVolume 2 and starts
                    // effect 7. Both then go to screen 62.
                    if (isButtonHeld(131072)) {
                        goBack = false;
                        changeState(62);
                    } else if (isButtonHeld(327712)) {
                        goBack = true;
                        musicVolume = 2;
                        changeState(62);
                        playEffect(0, 7, 1);
                    }
                }
                break;
            case 31:
                if (mode != 0 && mode == 2) {
                    // Animation 2 loops six times, then animation 5 plays once, and the cycle
                    // restarts.
                    if (animFrame < 6) {
                        if (sprites[0].drawAnimated(screenGraphics, 2, 40, 126, 0, 0, 0, true)) {
                            animFrame++;
                        }
                    } else if (sprites[0].drawAnimated(screenGraphics, 5, 40, 126, 0, 0, 0, true)) {
                        animFrame = 0;
                    }
                    drawInt(screenGraphics, difficulty2 + 1, 188, 109, 17, 2, -1);
                    drawText(new StringBuffer().append(cameraY).append("/").append(energyValue).toString(), 188, 133, 17, 2, -1);
                    // bonusA is shown in hundreds against a fixed 100.
                    drawText(new StringBuffer().append(bonusA / 100).append("/").append(100).toString(), 188, 157, 17, 2, -1);
                    drawInt(screenGraphics, bonusB, 188, 181, 17, 2, -1);
                    drawInt(screenGraphics, 0, 188, 205, 17, 2, -1);
                    drawText(new StringBuffer().append(cameraX).append("/").append(0).toString(), 188, 229, 17, 2, -1);
                    drawInt(screenGraphics, score, 188, 253, 17, 2, -1);
                    drawLayers(-1, 50);
                    if (isButtonHeld(8256)) {
                        changeState(33);
                    } else if (isButtonHeld(4112)) {
                        changeState(34);
                    } else if (isButtonHeld(131072)) {
                        changeState(8);
                    }
                }
                break;
            case 34:
                if (mode == 0) {
                    loadSecondSheet();
                    bonusTimer = 0;
                    dirtyCount = 0;
                    menuCursor2 = 0;
                } else if (mode == 2) {
                    drawItemMenu();
                }
                break;
            case 35:
                if (mode != 0 && mode == 2) {
                    fillRect(screenGraphics, -1728053248, 0, 0, 320, 240);
                    drawMinimapFrame();
                    if (isButtonHeld(131072)) {
                        changeState(8);
                        autoFocus = false;
                    }
                }
                break;
            case 37:
                if (mode == 0) {
                    collectOwned();
                    if (musicTimeMs > 0 && musicTimeMs <= 4) {
                        lastSavedLevel = musicTimeMs;
                    }
                    stopMusic();
                    stopMusic();
                    bonusTimer = 0;
                    dirtyCount = 0;
                    menuCursor2 = 0;
                } else if (mode == 2) {
                    drawOwnedMenu();
                }
                break;
            case 39:
                if (mode == 0) {
                    loadSecondSheet();
                    bonusTimer = 0;
                    dirtyCount = 0;
                    menuCursor2 = 0;
                } else if (mode == 2) {
                    drawUpgradeMenu();
                    animateTextBox();
                }
                break;
            case 40:
                if (mode == 0) {
                    loadSecondSheet();
                    bonusTimer = 0;
                    dirtyCount = 0;
                    menuCursor2 = 0;
                } else if (mode == 2) {
                    drawCostMenu();
                } else if (mode == 3 && Actor.boss != null && !activeFlags[2] && setupDialog(11, 181, 182)) {
                    changeState(21);
                }
                break;
            case 48:
                if (mode != 0 && mode == 2) {
                    handleMenuInput(itemTableA, 2);
                    int txtIdx = listSelected;
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(0, 0, 320, 240);
                    drawBackground(true);
                    applyFont(screenGraphics, dialogFont, 16777215);
                    String textA = textTable[txtIdx];
                    drawTextBox(screenGraphics, textA, 160, 120, 3, 120, 100);
                    drawLayers(48, 52);
                }
                break;
            case 50:
                if (mode == 0) {
                    // The starting top row is capped at 10.
                    if (dirtyFlag2 > 10) {
                        dirtyCount = 10;
                    } else {
                        dirtyCount = dirtyFlag2;
                    }
                    if (sprites[23] == null) {
                        try {
                            loadResource("/2");
                            sprites[23] = loadSprite(23);
                            sprites[23].setBounds(0, 0, -1, -1);
                            sprites[23].load();
                            finishLoad();
                        } catch (Exception e2) {
                        }
                    }
                } else if (mode == 2) {
                    drawExitMenu();
                }
                break;
            case 53:
                // This counts on every call, whatever the mode, and after 80 calls returns to
                // gameplay.
                closeCounter++;
                if (closeCounter >= 80) {
                    changeState(8);
                    backBuffer = null;
                }
                break;
            case 62:
                if (mode != 0 && mode == 2) {
                    // Coming from 23 or 1, the transition animation plays once and then the splash
                    // screen (69) follows. bodyLayer is dropped so the other branch reloads it
                    // after a reset.
                    if (pendingScreen == 23 || pendingScreen == 1) {
                        clearScreen();
                        boolean over = bodyLayer.drawAnimated(screenGraphics, 2, 0, 0, 0, 0, 0, false);
                        if (over) {
                            bodyLayer = null;
                            changeState(69);
                        }
                    } else {
                        clearScreen();
                        if (bodyLayer == null) {
                            try {
                                resetGameState();
                                loadResource("/1");
                                bodyLayer = loadSprite(4);
                                bodyLayer.setBounds(0, 0, -1, -1);
                                bodyLayer.load();
                                finishLoad();
                            } catch (Exception e3) {
                            }
                        }
                        bodyLayer.drawLayered(screenGraphics, 3, 0, 0, 0, 0, 0, 0);
                        if (isButtonHeld(327712)) {
                            helpTitle = "http://portal.example/gamecms/go/jpgd";
                            // screenState is assigned directly here, not through changeState, so
                            // the enter and leave steps of handleScreen do not run for this move.
                            screenState = 11;
                        } else if (isButtonHeld(131072)) {
                            helpTitle = null;
                            screenState = 11;
                        }
                    }
                }
                break;
            case 63:
                if (mode != 0 && mode == 2) {
                    clearScreen();
                    drawLayers(48, 50);
                    if (isButtonHeld(327712)) {
                        screenState = 11;
                    } else if (isButtonHeld(131072)) {
                        helpTitle = null;
                        screenState = 11;
                    }
                }
                break;
            case 66:
                if (mode == 0) {
                    resetGameState();
                } else if (mode == 2) {
                    drawBackground(false);
                    applyFont(screenGraphics, dialogFont, 0);
                    drawWrappedText(screenGraphics, textTable[582], 3, 120, 314, 180, 3);
                    drawLayers(48, -1);
                    if (isButtonHeld(327712)) {
                        changeState(6);
                    }
                }
                break;
            case 68:
                if (mode == 0) {
                    if (pendingScreen == 8) {
                        resetGameState();
                    }
                    if (sprites[23] == null) {
                        try {
                            loadResource("/2");
                            sprites[23] = loadSprite(23);
                            sprites[23].setBounds(0, 0, -1, -1);
                            sprites[23].load();
                            finishLoad();
                        } catch (Exception e4) {
                        }
                    }
                } else if (mode != 2 && mode == 3) {
                    // Leaving this screen asks the VM to collect garbage.
                    System.gc();
                }
                break;
            case 69:
                if (mode == 0) {
                    loadResource("/1");
                    footerLayer = loadSprite(6);
                    footerLayer.setBounds(0, 0, -1, -1);
                    footerLayer.load();
                    finishLoad();
                    // stateTicks is zeroed on entry, so the splash shows for exactly 15 updates.
                    // After that, a set initialScreen starts that level, and otherwise the story
                    // intro (18) follows.
                    stateTicks = 0;
                } else if (mode == 2) {
                    fillRect(screenGraphics, 16777215, 0, 0, 320, 240);
                    footerLayer.drawAnimated(screenGraphics, 0, 160, 120, 0, 0, 0, true);
                    if (stateTicks >= 15) {
                        if (initialScreen != -1) {
                            activeMenuId = initialScreen;
                            changeState(9);
                        } else {
                            changeState(18);
                            playEffect(0, 0, -1);
                        }
                    }
                } else if (mode == 3) {
                    // The splash sprite is needed only on this screen and is released on leaving.
                    footerLayer = null;
                }
                break;
            case 72:
                if (mode != 0 && mode == 2) {
                    updateScreen();
                    drawOutlinedRect(screenGraphics, -1728053248, 0, 0, 320, 240);
                    drawOutlinedText(screenGraphics, "按确定键继续", 160, 120, 16777215, 0, 3);
                    drawLayers(48, -1);
                    if (isButtonHeld(327712)) {
                        changeState(8);
                        // The camera view is re-chosen after returning to gameplay.
                        chooseInitialView();
                    }
                }
                break;
            default:
                break;
        }
        // stateTicks advances only on update calls, never on enter or leave, so every "stateTicks
        // == n" test counts drawn frames since the screen began. playTicks grows only while the
        // gameplay screen (8) is updating; paused menus and overlays do not add to the time shown
        // on the results screen.
        if (mode == 2) {
            stateTicks++;
            if (screenState == 8) {
                playTicks++;
            }
        }
    }

}
