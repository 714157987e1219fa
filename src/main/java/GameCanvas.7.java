import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen. drawScene renders one frame: the map into a back buffer, then actors, weather and
 * HUD on top. The shared state is all static, so only one instance is in use at a time.
 */
final class GameCanvas extends Canvas implements Constants, Callback, Runnable {

    public static Sprite[] sprites;
    private static Graphics screenGraphics;
    private static Graphics offGraphics;
    public static int screenState;
    public static int cameraY2;
    public static int cameraX2;
    public static int cameraY3;
    public static int lifeCount;
    public static int coinCount;
    public static int bestScore;
    public static int enemyCount;
    public static int bestRank;
    public static Actor focusSprite;
    public static int sceneType;

    private static Sprite bgSprite;
    private static Sprite effectLayer;

    public static int cameraX;
    public static int cameraY;
    public static int energyValue;
    public static int actionTimer;
    public static int bonusA;
    public static int colCount;
    public static boolean bonusFlagF;
    public static int bonusCountE;
    static int cursorIndex;
    static int healthRef;
    private static int checkpointIndex;   //红屏使用指针
    public static boolean active;
    public static int activeMenuId;
    private static int cooldown;
    public static boolean inputLocked;
    public static boolean soundOn;
    static int menuTop;
    private static int dialogX;
    private static int dialogY;
    static boolean keyMenuEnabled;
    public static int actionCount;
    public static boolean dialogFlag;
    public static Actor currentActor;
    public static int cooldownLeft;
    private static int backgroundIndex;
    public static int energyBlinkTimer;
    static Actor currentPlayer;

    private static int panelOffsetY; //面板偏移
    private static int panelOffsetX;
    private static int panelState; //指针值, 分别为0，1，－1

    public static int cameraLockX;
    public static boolean readyFlag;
    public static int flashTimer;

    //面板数据
    public static int[] animFrames;
    public static int animIndex;
    public static int[] animDelays;
    public static int[] animOffsets;
    private static int animTimer;

    public static int mapWidth;
    public static int mapHeight;
    private static int mapStride;
    private static int mapRows;
    private static int musicVolumeLevel;

    private static DirectGraphics directGraphics;

    public static Actor currentSprite;
    public static boolean npcSeen;
    public static boolean autoFocus;
    static boolean overlayExitFlag;
    private static Image backBuffer2;
    private static Graphics backGraphics;

    private static boolean dirtyRegion; //地图更新区域标记,true全部更新
    private static int dirtyLeft, dirtyTop, dirtyRight, dirtyBottom; //脏矩形标记

    private static int colorIndex;

    public static int leftBound;
    public static int rankIndex;

    public static Actor player;  //玩家主角

    static Image playerImage;
    private static Image image1, image2;

    public static Actor[] actorList;
    public static int actorCount;

    private static Actor[] effectList;
    private static int effectCount;

    private static Actor[] bulletSprites;
    private static int bulletIndex;

    static int dataIndex;

    private static short[][] frameTable;
    private static Image[] icons;

    private static int bannerX, bannerY, bannerSpeed, bannerWidth;
    private static int[] offsetsX, offsetsY;
    private static byte[] packedA, packedB;
    private static boolean packedReady;
    private static int packedCount;

    private static int[] snowX, snowY;
    private static int[] heightsA, heightsB;

    private static byte[] packedC;
    private static int packedLen, packedPos;
    private static boolean packedFlag;

    private static int fadeMode,  fadeAlpha;
    private static boolean fadeFlag;
    private static int fadeAmount,  fadeHold,  fadeKind;  //淡

    public static int textCount;
    static int menuRows;
    static int lastDir;
    static int menuPage;
    private static int cycleCount;
    private static Image menuImage;

    public static int colorAlpha;
    public static boolean isBusy;
    private static int shopCount,  shopIndex,  shopPrice,  shopTimer;

    private static String[] textTable;
    private static String creditsA;

    private static int overlayX;
    private static int endValue;
    private static int overlayZ;

    /**
     * Draws the map, fades, actors and weather into backGraphics, then switches back to the real
     * target to composite the menu and HUD. Actor.graphics is switched with screenGraphics, so
     * actor drawing follows the same target.
     */
    private static void drawScene() {
        //地图绘制部分
        offGraphics = screenGraphics;
        // The previous target is kept in offGraphics and restored at the compositing step.
        // Returning early between the two would leave every later draw on the back buffer.
        Actor.graphics = screenGraphics = backGraphics;
        directGraphics = DirectUtils.getDirectGraphics(screenGraphics);

        int mapOffsetX, mapOffsetY;
        // colorIndex cycles 0..4, advancing on every even value of cameraY2.
        if (cameraY2 % 2 == 0) colorIndex = (colorIndex + 1) % 5;
        // The background scrolls in proportion to the camera. The camera's distance from leftBound
        // is scaled by (mapStride - 21) extra columns over a 21-column screen. The divisors
        // ((rankIndex - leftBound) / 16 - 21) and (mapHeight - 16) must not be zero.
        int bgX = (cameraX2 - leftBound) * (mapStride - 21) / ((rankIndex - leftBound) / 16 - 21);
        int bgY = cameraY3 * (mapRows - 16) / (mapHeight - 16);

        // Java division truncates toward zero. Shifting a negative bgY down one tile makes the row
        // index round down, e.g. bgY = -5 gives screenTop -1 instead of 0. screenBottom is
        // computed from the same shifted value, and the shift is undone afterwards.
        if (bgY < 0) {
            bgY -= 16;
        }
        int screenLeft = bgX / 16;
        int minScreenLeft = screenLeft;
        int screenRight = (bgX + 320 - 1) / 16;
        int maxScreenRight = screenRight;
        int screenTop = bgY / 16;
        int screenBottom = (bgY + 240 - 1) / 16;
        if (bgY < 0) {
            bgY += 16;
        }
        // Only the left and top indices are clamped to the map. Right and bottom may run past the
        // edge.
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
        // Only the tile columns that newly scrolled in are rendered into the ring buffer. If the
        // old and new column ranges do not overlap at all, the whole view is redrawn instead.
        if (!dirtyRegion && (screenLeft != dirtyLeft || screenRight != dirtyRight)) {
            if (screenRight < dirtyLeft || screenLeft > dirtyRight) {
                dirtyRegion = true;
            } else if (screenLeft < dirtyLeft) {
                // The new columns are drawn at full height here. minScreenLeft and maxScreenRight
                // narrow the row pass below to the columns that were already present, so corner
                // tiles are not rendered twice.
                minScreenLeft = dirtyLeft;
                renderTileBlock(screenLeft, screenTop, dirtyLeft - 1, screenBottom);
            } else if (screenRight > dirtyRight) {
                maxScreenRight = dirtyRight;
                renderTileBlock(dirtyRight + 1, screenTop, screenRight, screenBottom);
            }
        }
        // Same incremental rule for rows, limited to the column span that was not just rendered.
        if (!dirtyRegion && (screenTop != dirtyTop || screenBottom != dirtyBottom)) {
            if (screenBottom < dirtyTop || screenTop > dirtyBottom) {
                dirtyRegion = true;
            } else if (screenTop < dirtyTop) {
                renderTileBlock(minScreenLeft, screenTop, maxScreenRight, dirtyTop - 1);
            } else if (screenBottom > dirtyBottom) {
                renderTileBlock(minScreenLeft, dirtyBottom + 1, maxScreenRight, screenBottom);
            }
        }
        if (dirtyRegion) {
            dirtyRegion = false;
            renderTileBlock(screenLeft, screenTop, screenRight, screenBottom);
        }
        // Remember what the ring buffer now holds, for the next frame's comparison.
        dirtyLeft = screenLeft;
        dirtyTop = screenTop;
        dirtyRight = screenRight;
        dirtyBottom = screenBottom;

        //背景缓存按环形方式拷贝到屏幕
        mapOffsetY = bgY;
        mapOffsetX = bgX;
        // Makes a negative offset positive before the modulo, e.g. -5 becomes 251.
        if (mapOffsetY < 0) {
            mapOffsetY = 256 + (mapOffsetY % 256);
        }
        // The back buffer wraps at 336 x 256 (21 x 16 tiles). The 320 x 240 view is larger than
        // neither, so end never equals start. If end is less than start, the view wraps on that
        // axis and is copied in two or four pieces. Example: srcX = 300 gives endX = 284. That
        // copies 36 pixels from x = 300, then 284 pixels from x = 0, placed at screen x = 36.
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
        int viewX = cameraX2, viewY = cameraY3;
        // The foreground tile pass never starts above row 0.
        if (viewY < 0) {
            viewY = 0;
        }
        int tileLeft = viewX / 16;
        int tileTop = viewY / 16;
        int tileRight = (viewX + 320 - 1) / 16;
        int tileBottom = (viewY + 240 - 1) / 16;
        clipRect(0, 0, 320, 240);
        int tileX = (tileLeft << 4) - viewX;
        clearScreen();
        for (int i = tileLeft; i <= tileRight; i++) {
            int tileY = (tileTop << 4) - viewY;
            for (int j = tileTop; j <= tileBottom; j++) {
                // Rows outside the map are skipped.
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
                    drawFade(shopCount, shopIndex, shopPrice, shopTimer, 0, fadeAmount);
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

        // Runs only while cycleCount is still 0. fadeMode is forced to 2, so this is a one-way
        // fade to black. Once alpha passes 255, cycleCount is bumped so it does not repeat, and
        // the player's partner is dropped.
        if (screenState == 13 && cycleCount == 0) {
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
                            cycleCount++;
                            player.partner = null;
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
            // Darkens the whole map with alpha 0xAA, then draws sprite 11 at the player on top of
            // the darkening.
            fillClippedRect(screenGraphics, 0xAA000000, 0, 0, 320, 240);
            sprites[11].drawAction(screenGraphics, 0, player.posX - cameraX2, player.posY - cameraY3, 0, 0, 0, true);
        }

        //主角绘制部分
        clipRect(0, 0, 320, 240);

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
            for (int i = 0; i < bulletIndex; i++) {
                Actor a;
                if (bulletSprites[i] == null) {
                    continue;
                }
                if ((a = bulletSprites[i]).isInView() && (a.flags & 0x80) == 0) {
                    insertSorted(a);
                }
            }
        }
        //绘制玩家主角
        if ((player.flags & 0x80) == 0 && !isBitSet(activeMenuId)) {
            insertSorted(player);
        }

        if (Actor.waveEnabled && Actor.waveArea != null) {
            int waveOffsetY = Actor.waveArea.bounds[1] - player.posY;
            int waveLeft = Actor.waveArea.bounds[0] - cameraX2;
            int waveWidth = Actor.waveArea.bounds[2] - cameraX2 - waveLeft;

            // The reflection uses image1 or image2 (image2 for buffType 2) in normal states, and
            // playerImage in states 9 and 10 or when hasState 0, 3 or 6 is set. It is clipped
            // horizontally to the wave area.
            if (player.state != 9 && player.state != 10 && !player.hasState(0) && !player.hasState(3) && !player.hasState(6)) {
                drawWaveImage(screenGraphics, player.buffType == 2 ? image2 : image1, true, 0.3, 0, -waveOffsetY, image2.getWidth(),
                        image2.getHeight(), waveLeft, waveWidth, player.posX - cameraX2, player.posY - cameraY3 + waveOffsetY, 17);
            } else {
                drawWaveImage(screenGraphics, playerImage, true, 0.3, 0, -waveOffsetY, playerImage.getWidth(),
                        playerImage.getHeight(), waveLeft, waveWidth, player.posX - cameraX2, player.posY - cameraY3 + waveOffsetY, 17);
            }
            // The clip is reset to the full screen before the depth-sorted pass.
            screenGraphics.setClip(0, 0, 320, 240);
        }
        //按深度先后绘制
        for (int i = 0; i < effectCount; i++) {
            Actor actor = effectList[i];
            if (actor.partner != null && actor.partner.isInView() && (actor.partner.flags & 0x80) == 0) {
                if (actor.partner.depth < actor.depth) {
                    actor.partner.draw();
                    actor.draw();
                } else {
                    actor.draw();
                    actor.partner.draw();
                }
            } else {
                actor.draw();
            }
        }
        //主角绘制部分结束
        //绘制角色信息开始
        if (player != null) {
            // Floating texts are staggered. Each entry advances 4 per frame, and the loop stops at
            // the first one still under 95. The next entry therefore starts about 24 frames after
            // the previous one.
            for (int i = 0; i < animIndex; i++) {
                if (animOffsets[i] == 0) {
                    creditsA = concatStrings(textTable[376], String.valueOf(animFrames[i]));
                } else if (animOffsets[i] == 1) {
                    creditsA = concatStrings(textTable[377], String.valueOf(animFrames[i]));
                } else if (animOffsets[i] == 2) {
                    creditsA = textTable[373];
                } else if (animOffsets[i] == 4) {
                    creditsA = textTable[374];
                }
                animDelays[i] += 4;
                if (animDelays[i] < 95) {
                    break;
                }
            }

            // The head entry expires at 120 (30 frames), and the queue shifts down by one.
            if (animDelays[0] >= 120) {
                animDelays[0] = 0;
                animFrames[0] = 0;
                for (int i = 0; i < animIndex - 1; i++) {
                    animFrames[i] = animFrames[i + 1];
                    animDelays[i] = animDelays[i + 1];
                }
                animIndex--;
            }

            // Charge bar for states 24..26, shown in three segments: chargeCounter 0..10, 10..25
            // and 25..40. Each segment's fill is clipped to 34 pixels across its own range, e.g.
            // chargeCounter 40 gives (40 - 25) * 34 / 15 - 1 = 33 pixels.
            boolean isActionState = (player.state >= 24 && player.state <= 26); //动作状态
            if (isActionState) {
                //分段进度条
                short[] playerCollisionBox = player.collisionBox;
                screenGraphics.setColor(0x00FFFFFF);
                int barX = playerCollisionBox[0] - cameraX2;
                int barY;
                // If the bar would sit above y = 50, it is placed 10 pixels below the collision
                // box instead.
                if ((barY = playerCollisionBox[1] - cameraY3 - 35) < 50) {
                    barY = playerCollisionBox[3] - cameraY3 + 10;
                }
                sprites[23].drawFrame(screenGraphics, 57, barX, barY, 0, 0, 0);
                if (Actor.chargeCounter > 25) {
                    clipRect(barX + 1, barY + 1, (Actor.chargeCounter - 25) * 34 / 15 - 1, 9);
                    sprites[23].drawFrame(screenGraphics, 60, barX, barY, 0, 0, 0);
                } else if (Actor.chargeCounter > 10) {
                    clipRect(barX + 1, barY + 1, (Actor.chargeCounter - 10) * 34 / 15 - 1, 9);
                    sprites[23].drawFrame(screenGraphics, 59, barX, barY, 0, 0, 0);
                } else {
                    int charge = Actor.chargeCounter;
                    if (Actor.chargeCounter > 0 && charge == 0) {
                        charge = 10;
                    }
                    clipRect(barX + 1, barY + 1, charge * 34 / 10 - 1, 9);
                    sprites[23].drawFrame(screenGraphics, 58, barX, barY, 0, 0, 0);
                }
                clipRect(0, 0, 320, 240);
                // When chargeCounter lands exactly on 10, 25 or 40, effect action 9, 10 or 11 is
                // started next to the bar. resetCounters runs when that action finishes.
                if (animTimer == 0) {
                    resetCounters();
                    if (Actor.chargeCounter == 10) {
                        animTimer = 1;
                    } else if (Actor.chargeCounter == 25) {
                        animTimer = 2;
                    } else if (Actor.chargeCounter == 40) {
                        animTimer = 3;
                    }
                }
                if (animTimer > 0) {
                    if (effectLayer.drawAction(screenGraphics, 8 + animTimer, barX + 26, barY + 2, 0, 0, 0, false)) {
                        resetCounters();
                    }
                }
            }
        }
        //绘制角色信息结束
        //NPC头顶标记部分开始
        if (currentSprite != null) {
            // Action 12 plays once when an NPC is first marked. After that, action 13 loops.
            if (!npcSeen) {
                if (sprites[3].drawAction(screenGraphics, 12, currentSprite.posX, currentSprite.posY - currentSprite.getHeight() / 2, 0, cameraX2, cameraY3, false)) {
                    sprites[3].resetAction(12);
                    npcSeen = true;
                }
            } else {
                sprites[3].drawAction(screenGraphics, 13, currentSprite.posX, currentSprite.posY - currentSprite.getHeight() / 2, 0, cameraX2, cameraY3, true);
            }
        }
        //NPC头顶标记部分结束

        if (dialogX > 0) {
            if (effectLayer.drawAction(screenGraphics, 2 + dialogY, player.posX, player.posY - 60, 0, cameraX2, cameraY3, true)) {
                dialogX = 0;
                if (sceneType == 4 && !hasRunningScript()) {
                    autoFocus = true;
                }
            }
            dialogX--;
        }

        // Decremented once per drawn frame, so it is tied to the frame rate.
        Actor.countdown--;
        if (Actor.statusOwner != null) {
            // A gauge is drawn only while its element 0 differs from element 2.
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

        switch (cooldown) {
        case 1:
            // Each icon row picks a frame by cameraY2. A negative offset hides the icon for that
            // frame.
            for (int i = 0; i < frameTable.length; i++) {
                int currAniFrame1 = cameraY2 % frameTable[i].length;
                int frameOffset;
                if ((frameOffset = frameTable[i][currAniFrame1]) >= 0) {
                    screenGraphics.drawImage(icons[i], 0, frameOffset, 0);
                }
            }
            // The first frame offset of row 3 climbs from -50 to 90 and then wraps, so that icon
            // is hidden for the negative part of the cycle.
            frameTable[3][0]++;
            if (frameTable[3][0] > 90) {
                frameTable[3][0] = -50;
            }
            break;

        case 2:
            // Rain: when the countdown runs out, a new spell length (200 plus setRange(0, 300))
            // and a new drop count are chosen.
            if (packedPos > 1) {
                packedPos--;
            } else {
                packedPos = 200 + setRange(0, 300);
                packedCount = setRange(5, 60);
            }
            if (!packedReady) {
                // These arrays are shared with the snow case and allocated only once, by whichever
                // case runs first.
                if (offsetsX == null) {
                    offsetsX = new int[60];
                    offsetsY = new int[60];
                    packedA = new byte[60];
                    packedB = new byte[60];

                    snowX = new int[120];
                    snowY = new int[120];
                    heightsA = new int[120];
                    heightsB = new int[120];
                    packedC = new byte[120];
                }
                for (int i = 0; i < 60; i++) {
                    offsetsX[i] = i << 3;
                    offsetsY[i] = setRange(0, 100) * 240 / 100;
                    packedA[i] = (byte) (10 + setRange(0, 8));
                    packedB[i] = (byte) (7 + setRange(0, 6));
                }
                packedReady = true;
            }
            screenGraphics.setColor(0xffdbdbdb);
            int phase = cameraY2 % 3;
            // Drops move down-left and wrap inside 320 x 240. The line is drawn along the same
            // slant.
            for (int i = 0; i < packedCount; i++) {
                offsetsY[i] += packedA[i];
                offsetsX[i] -= packedB[i];

                while (offsetsY[i] < 0) {
                    offsetsY[i] = offsetsY[i] + 240;
                }
                while (offsetsY[i] > 240) {
                    offsetsY[i] = offsetsY[i] - 240;
                }

                while (offsetsX[i] > 320) {
                    offsetsX[i] = offsetsX[i] - 320;
                }
                while (offsetsX[i] < 0) {
                    offsetsX[i] = offsetsX[i] + 320;
                }
                screenGraphics.drawLine(offsetsX[i], offsetsY[i], offsetsX[i] - 7, offsetsY[i] + 13);
                // Each frame a third of the splash positions are re-rolled, chosen by i % 3. Only
                // even-numbered drops draw a splash.
                if (phase == i % 3) {
                    heightsB[i] = (setRange(0, 100) * 320) / 100;
                    heightsA[i] = (setRange(0, 100) * 240) / 100;
                }
                if (i % 2 == 0) sprites[14].drawActionFrame(screenGraphics, 0, cameraY2 % 3, heightsB[i], heightsA[i], 0, 0, 0);
            }
            // With more than 30 drops, a short counter starts with a low chance each frame and
            // clears itself after a couple of frames.
            if (packedCount > 30) {
                if (musicVolumeLevel > 0) {
                    if (++musicVolumeLevel >= setRange(2, 3)) {
                        musicVolumeLevel = 0;
                    }
                } else {
                    if (setRange(0, 200) < 2) {
                        musicVolumeLevel = 1;
                    }
                }
            }
            break;

        case 3:
            Graphics graphics = screenGraphics;
            Random random = new Random();

            if (!packedFlag) {
                if (snowX == null) {
                    offsetsX = new int[60];
                    offsetsY = new int[60];
                    packedA = new byte[60];
                    packedB = new byte[60];

                    snowX = new int[120];
                    snowY = new int[120];
                    heightsA = new int[120];
                    heightsB = new int[120];
                    packedC = new byte[120];
                }

                for (int i = 0; i < 120; i++) {
                    // Random.nextInt() % 100 ranges from -99 to 99, so flakes start up to one
                    // screen either side of the camera. The wrap below pulls them back into view.
                    // heightsB and packedC come out as -1, 0 or 1.
                    snowX[i] = ((random.nextInt() % 100 * 320) / 100) + cameraX2;
                    snowY[i] = ((random.nextInt() % 100 * 240) / 100) + cameraY3;
                    heightsB[i] = random.nextInt() % 2;
                    packedC[i] = (byte) (random.nextInt() % 2);
                }
                packedFlag = true;
            }
            graphics.setColor(0x00FFFFFF);
            // Wind: a gust strength from -7 to 7 decays one step toward 0 every 3 frames. After it
            // reaches 0, there is a calm of 80 + (random.nextInt() % 30) frames, which is 51..109
            // frames.
            if (packedPos > 1) {
                packedPos--;
            } else if (packedLen != 0) {
                packedLen -= packedLen > 0 ? 1 : -1;
                packedPos = 3;
                if (packedLen == 0) {
                    packedPos = 80 + (random.nextInt() % 30);
                }
            } else {
                packedPos = 80 + (random.nextInt() % 30);
                packedLen = setRange(-7, 7);
            }
            for (int i = 0; i < 120; i++) {
                snowX[i] += heightsB[i] + packedLen;
                snowY[i] += 1;
                // Flakes with packedC 0 fall 2 pixels a frame and are drawn as a 2 x 2 box. Others
                // fall 1 pixel and are drawn as a dot.
                if (packedC[i] == 0) {
                    snowY[i] += 1;
                }
                // Flakes keep world coordinates but wrap within a screen-sized window that follows
                // the camera.
                snowX[i] = ((snowX[i] - cameraX2 + 320) % 320) + cameraX2;
                snowY[i] = ((snowY[i] - cameraY3 + 240) % 240) + cameraY3;

                if (packedC[i] != 0) {
                    graphics.drawLine(snowX[i] - cameraX2, snowY[i] - cameraY3, snowX[i] - cameraX2, snowY[i] - cameraY3);
                } else {
                    graphics.drawRect(snowX[i] - cameraX2, snowY[i] - cameraY3, 1, 1);
                }
            }
            break;

        case 4:
            sprites[17].drawAction(screenGraphics, 0, bannerX, bannerY, 0, cameraX2, cameraY3, true);
            // The banner moves only on frames where setRange(0, 3) yields 0 or less. Once it is
            // fully outside the view horizontally, updateCameraBounds is called.
            if (setRange(0, 3) <= 0) {
                bannerX += bannerSpeed;
                if (bannerX > cameraX2 + 320 || bannerX + bannerWidth < cameraX2) {
                    updateCameraBounds();
                }
            }
            break;

        case 5:
            drawLevelSelect(0);
            break;

        default:
            break;
        }

        //菜单绘制部分
        if (isBusy) {
            flushOffscreen();
            menuImage = Image.createImage(backBuffer2, shopCount, shopIndex, shopPrice, shopTimer, 0);
        }
        // From here on everything draws to the real target.
        Actor.graphics = screenGraphics = offGraphics;
        directGraphics = DirectUtils.getDirectGraphics(screenGraphics);

        if (isBusy) {
            screenGraphics.drawImage(fadeImage(menuImage, 25600 / colorAlpha, 255), 0, 0, 0);
        } else {
            screenGraphics.drawImage(backBuffer2, 0, 0, 0);
        }
        drawAnimatedDigits(overlayX, endValue, overlayZ);

        if (flashTimer > 0) {
            flashTimer--;
            sprites[9].drawActionFrame(screenGraphics, 0, 0, 160, 120, 0, 0, 0);
        }

        //滚动对话框部分
        animateTextBox();
        if (textCount != 0) {
            // Text slides in 3 pixels a frame and ends once menuPage passes 15.
            switch (textCount) {
            case 3:
                screenGraphics.setClip(0, 0, 320, 240);
                drawSlideText(menuPage += 3, menuRows, lastDir, false);
                if (menuPage > 15) {
                    textCount = 0;
                }
                break;
            case 4:
                screenGraphics.setClip(0, 0, 320, 240);
                drawSlideText(menuPage += 3, menuRows, lastDir, true);
                if (menuPage > 15) {
                    textCount = 0;
                }
                break;
            default:
                break;
            }
        }
        //绘制地图外其它绘图部分
        if (!hasRunningScript()) {
            // The HUD is hidden during scripts, in screen states 10, 16 and 21, when activeMenuId
            // is -1 or its bit is set, and during the overlay exit.
            if (screenState != 21 && activeMenuId != -1 && !isBitSet(activeMenuId) && !overlayExitFlag
                    && screenState != 10 && screenState != 16) {
                if (!autoFocus) {
                    screenGraphics.setClip(0, 0, 320, 240);
                    bgSprite.drawFrame(screenGraphics, 49, 0, 240, 0, 0, 0);
                    bgSprite.drawFrame(screenGraphics, 51, 0, 240, 0, 0, 0);
                    dataIndex++;
                    // Panel: state 0 waits 30 ticks of dataIndex before switching to 1. State 1
                    // slides the panels out, capped at 55 and 65. State -1 zeroes both offsets and
                    // returns to 0 in the same frame.
                    if (panelState == 0) {
                        if (dataIndex >= 30) {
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
                        if (dataIndex <= 1) {
                            panelState = -1;
                            dataIndex = 0;
                        }
                    } else if (panelState == -1) {
                        panelOffsetY -= dataIndex << 1;
                        panelOffsetX -= dataIndex << 1;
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
                    // The bar is 53 pixels wide, filled in proportion cameraX / cameraY, e.g. 50 /
                    // 100 gives 26 pixels. cameraY must not be zero.
                    screenGraphics.setClip(16, -panelOffsetY + 4, cameraX * 53 / cameraY, 5);
                    if (backgroundIndex == 0) {
                        sprites[23].drawFrame(screenGraphics, 6, 16, -panelOffsetY + 4, 0, 0, 0);
                    }
                    if (cursorIndex >= 0) {
                        // Preview segment drawn just after the current fill. Its width comes from
                        // field 1 of the 4-int ITEM_DATA record at cursorIndex, minus healthRef,
                        // on the same 53-pixel scale (values times 100).
                        int barStartX = 16 + cameraX * 53 / cameraY;
                        int barWidth = ((Constants.ITEM_DATA[(cursorIndex << 2) + 1] * 100) - healthRef) * 53 / (cameraY * 100);
                        screenGraphics.setClip(barStartX, -panelOffsetY + 4, barWidth, 5);
                        sprites[23].drawFrame(screenGraphics, 7, 16, -panelOffsetY + 4, 0, 0, 0);
                    }

                    // Energy uses a 0..10000 scale, e.g. 5000 gives 26 of 53 pixels.
                    screenGraphics.setClip(19, -panelOffsetY + 13, (energyValue * 53) / 10000, 7);
                    // While energyBlinkTimer runs, the energy bar is drawn only on even ticks, so
                    // it blinks.
                    if (energyBlinkTimer == 0 || (energyBlinkTimer > 0 && energyBlinkTimer % 2 == 0)) {
                        sprites[23].drawFrame(screenGraphics, 8, 19, -panelOffsetY + 13, 0, 0, 0);
                    }

                    screenGraphics.setClip(0, 0, 320, 240);

                    drawInt(screenGraphics, cameraLockX, 22, -panelOffsetY + 28, 0, 2, -1);

                    sprites[23].drawFrame(screenGraphics, 3, 28, panelOffsetX + 240, 0, 0, 0);
                    int ia1;
                    // A held button draws frame 10 instead of 11, and its icon shifts down 3
                    // pixels.
                    if (!isFlagHeld(2)) {
                        sprites[23].drawFrame(screenGraphics, 11, 43, panelOffsetX + 205, 0, 0, 0);
                        ia1 = 0;
                    } else {
                        ia1 = 3;
                        sprites[23].drawFrame(screenGraphics, 10, 43, panelOffsetX + 205, 0, 0, 0);
                    }
                    effectLayer.drawFrame(screenGraphics, 29, 43, panelOffsetX + 220 + ia1, 0, 0, 0);
                    if (bonusA > 0) {
                        sprites[38].drawFrame(screenGraphics, 34, 52, panelOffsetX + 210 + ia1, 0, 0, 0);
                    }

                    int ia2;
                    if (!isFlagHeld(8)) {
                        sprites[23].drawFrame(screenGraphics, 11, 93, panelOffsetX + 205, 0, 0, 0);
                        ia2 = 0;
                    } else {
                        ia2 = 3;
                        sprites[23].drawFrame(screenGraphics, 10, 93, panelOffsetX + 205, 0, 0, 0);
                    }
                    effectLayer.drawFrame(screenGraphics, 31, 93, panelOffsetX + 220 + ia2, 0, 0, 0);
                    if (colCount > 0) {
                        sprites[38].drawFrame(screenGraphics, 35, 102, panelOffsetX + 210 + ia2, 0, 0, 0);
                    }

                    int ia3;
                    if (!isFlagHeld(65568)) {
                        sprites[23].drawFrame(screenGraphics, 15, 204, panelOffsetX + 191, 0, 0, 0);
                        ia3 = 0;
                    } else {
                        sprites[23].drawFrame(screenGraphics, 14, 204, panelOffsetX + 191, 0, 0, 0);
                        ia3 = 3;
                    }
                    if (currentPlayer != null) {
                        if (currentPlayer.actorType == 12 || currentPlayer.actorType == 6) {
                            sprites[23].drawFrame(screenGraphics, 22, 227, panelOffsetX + 212 + ia3, 0, 0, 0);
                        } else if (currentPlayer.actorType == 4) {
                            sprites[23].drawFrame(screenGraphics, 22, 227, panelOffsetX + 212 + ia3, 0, 0, 0);
                        } else {
                            sprites[23].drawFrame(screenGraphics, 20, 227, panelOffsetX + 212 + ia3, 0, 0, 0);
                        }
                    } else {
                        sprites[23].drawFrame(screenGraphics, 21, 227, panelOffsetX + 212 + ia3, 0, 0, 0);
                    }

                    screenGraphics.setClip(0, 0, 320, 240);
                }
                //红色边框闪烁
                if (active) {
                    Graphics graphics2 = screenGraphics;
                    int colorValue = 0x00ff0000;
                    int heightValue = 240;
                    int widthValue = 320;
                    int spareA = 0;

                    int spareB = 0;
                    screenGraphics.setColor(colorValue);

                    if ((checkpointIndex += 13) > 200) {
                        checkpointIndex = 50;
                    }
                    if (checkpointIndex >= 125) {
                        fillClippedRect(graphics2, (200 - checkpointIndex) << 24 | colorValue, spareA, spareB, 330, 5);
                        fillClippedRect(graphics2, (200 - checkpointIndex) << 24 | colorValue, spareA, spareB, 5, heightValue);
                        fillClippedRect(graphics2, (200 - checkpointIndex) << 24 | colorValue, widthValue - 5, spareB, 5, heightValue);
                        fillClippedRect(graphics2, (200 - checkpointIndex) << 24 | colorValue, spareA, heightValue - 5, 330, 5);
                    } else {
                        fillClippedRect(graphics2, checkpointIndex << 24 | colorValue, spareA, spareB, 330, 5);
                        fillClippedRect(graphics2, checkpointIndex << 24 | colorValue, spareA, spareB, 5, heightValue);
                        fillClippedRect(graphics2, checkpointIndex << 24 | colorValue, widthValue - 5, spareB, 5, heightValue);
                        fillClippedRect(graphics2, checkpointIndex << 24 | colorValue, spareA, heightValue - 5, 330, 5);
                    }
                }
            }
        } else {
            // While a script runs, only the layer overlay is drawn, and only when activeMenuId's
            // bit is set and screen state is not 72.
            if (screenState != 72 && isBitSet(activeMenuId)) {
                drawLayers(-1, 50);
            }
        }
    }
}
