import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameCanvas extends Canvas implements Constants, Callback, Runnable {
    private static Sprite mainMenu;
    private static Sprite backSheet;
    public static Sprite[] sprites;
    private static Image backBuffer;
    private static Graphics screenGraphics;
    public static int screenState;
    public static int cameraY2;
    public static int cameraX2;
    public static int cameraY3;
    public static int lifeCount;
    public static int coinCount;
    public static int clampMinX;
    public static int bestScore;
    public static int clampMinY;
    public static Actor focusSprite;
    public static int enemyCount;
    public static Actor selectedSprite;
    private static int activeSlot;
    private static Sprite bgSprite;
    public static int energyValue;
    static int frameCounter;
    public static int difficulty;
    public static int colCount;
    public static int lastLevel;
    public static boolean[] levelUnlocked;
    static boolean[] activeFlags;
    static int buttonFocus;
    public static int activeMenuId;
    public static int initialScreen;
    public static boolean active;
    public static boolean allCleared;
    private static Actor activeObject;
    public static Actor currentActor;
    public static int mapWidth;
    public static int mapHeight;
    private static int levelWidth;
    private static int levelHeight;
    private static byte[] musicDataA;
    private static byte[] musicDataB;
    private static byte[] musicDataC;
    private static int mapStride;
    private static int mapRows;
    public static Actor currentSprite;
    private static Image backBuffer2;
    private static Graphics backGraphics;
    private static Image iconImage;
    private static Graphics iconGraphics;
    private static boolean dirtyRegion;
    private static int colorIndex;
    public static Actor player;
    static Image playerImage;
    private static Image image1;
    private static Image image2;
    public static Actor[] actorList;
    public static int actorCount;
    private static Actor[] effectList;
    private static int[] enemyTimers;
    private static int enemyIndex;
    private static byte[] levelBytes;
    private static int[] soundTable;
    private static int[] soundVolumes;
    private static int[] soundPans;
    private static int buttonsPrevious;
    private static int keysHeld;
    private static int keysState;
    private static int accumJ;
    static int dataFlags;
    public static byte[] saveBuffer;
    private static byte[] saveData;
    private static byte[][][] scriptData;
    private static short[] levelTilesA;
    private static short[] levelTilesB;
    private static int[][] scriptOffsets;

    private static boolean isDarkTheme(int level) {
        return level >= 5 && level <= 10;
    }

    /**
     * Each map cell becomes a 2x2 pixel block. Codes -1, 5 and 6 share one colour on levels 5 to
     * 10. A code not listed keeps the colour set for the previous cell.
     */
    private static void buildMinimap() {
        int mapPixelW = GameCanvas.mapWidth << 1;
        int mapPixelH = GameCanvas.mapHeight << 1;
        GameCanvas.iconImage = Image.createImage(mapPixelW, mapPixelH);
        GameCanvas.iconGraphics = GameCanvas.iconImage.getGraphics();
        GameCanvas.iconGraphics.setClip(0, 0, mapPixelW, mapPixelH);
        for (int x = 0; x < GameCanvas.mapWidth; ++x) {
            for (int y = 0; y < GameCanvas.mapHeight; ++y) {
                switch (GameCanvas.musicDataC[x + y * GameCanvas.mapWidth]) {
                    case 3: {
                        GameCanvas.iconGraphics.setColor(4241632);
                        break;
                    }
                    case 7: {
                        GameCanvas.iconGraphics.setColor(4820735);
                        break;
                    }
                    case 0: {
                        GameCanvas.iconGraphics.setColor(2631744);
                        break;
                    }
                    case 4: {
                        GameCanvas.iconGraphics.setColor(4241632);
                        break;
                    }
                    case 8: {
                        GameCanvas.iconGraphics.setColor(2455293);
                        break;
                    }
                    case -1: {
                        if (isDarkTheme(GameCanvas.activeMenuId)) {
                            GameCanvas.iconGraphics.setColor(14211296);
                            break;
                        }
                        GameCanvas.iconGraphics.setColor(13148280);
                        break;
                    }
                    case 5: {
                        if (isDarkTheme(GameCanvas.activeMenuId)) {
                            GameCanvas.iconGraphics.setColor(14211296);
                            break;
                        }
                        GameCanvas.iconGraphics.setColor(13680768);
                        break;
                    }
                    case 6: {
                        if (isDarkTheme(GameCanvas.activeMenuId)) {
                            GameCanvas.iconGraphics.setColor(14211296);
                            break;
                        }
                        GameCanvas.iconGraphics.setColor(14735504);
                        break;
                    }
                    case 9: {
                        GameCanvas.iconGraphics.setColor(82863);
                        break;
                    }
                }
                GameCanvas.iconGraphics.fillRect(x << 1, y << 1, 2, 2);
            }
        }
    }

    /**
     * Centres the minimap on the 320x240 screen with a one-pixel border. World pixels map to
     * minimap pixels at one eighth, because a 16 px tile becomes 2 px. For example, x = 800 lands
     * 100 px from the map's left edge.
     */
    private static void drawMinimapFrame() {
        GameCanvas.bgSprite.draw(GameCanvas.screenGraphics, 7, 0, 0, 0, 0, 0);
        int mapPixelW = GameCanvas.mapWidth << 1;
        int mapPixelH = GameCanvas.mapHeight << 1;
        int originX = 160 - mapPixelW / 2;
        int originY = 120 - mapPixelH / 2;
        drawTile2(GameCanvas.screenGraphics, 16742957, originX - 1, originY - 1, mapPixelW + 2, mapPixelH + 2);
        GameCanvas.screenGraphics.setClip(originX, originY, mapPixelW, mapPixelH);
        if (GameCanvas.iconImage != null) {
            GameCanvas.screenGraphics.drawRegion(GameCanvas.iconImage, 0, 0, mapPixelW, mapPixelH, 0, originX, originY, 0);
            int markerColor = 0;
            for (int i = 0; i < GameCanvas.actorList.length; ++i) {
                Actor actor;
                if ((actor = GameCanvas.actorList[i]) != null) {
                    if ((actor.type == 4 && actor.subtype == 24) || actor.type == 12 || actor.type == 53 || actor.type == 33 || actor.type == 19) {
                        if (actor.type == 12) {
                            markerColor = 16711680;
                            int x = (actor.bounds[0] << 1) / 16 + originX;
                            int y = (actor.bounds[1] << 1) / 16 + originY;
                            // Type-12 actors are drawn as their bounds rectangle, at least 6x6 so
                            // small ones stay visible.
                            int w = (actor.bounds[2] - actor.bounds[0] << 1) / 16;
                            int h = (actor.bounds[3] - actor.bounds[1] << 1) / 16;
                            if (w < 6) {
                                w = 6;
                            }
                            if (h < 6) {
                                h = 6;
                            }
                            drawTile2(GameCanvas.screenGraphics, 16711680, x, y, w, h);
                            continue;
                        }
                        if (actor.type == 4 && actor.subtype == 24) {
                            markerColor = 16711680;
                        } else if (actor.type == 53) {
                            if (actor.variant == 1 || actor.variant == 2) {
                                markerColor = 16777215;
                            } else {
                                markerColor = 4260094;
                            }
                        } else if (actor.type == 33) {
                            markerColor = 65535;
                        } else if (actor.type == 12) {
                            markerColor = 16711680;
                        }
                        // marker centred on the actor's bounds
                        drawTile2(GameCanvas.screenGraphics, markerColor, (actor.bounds[2] + actor.bounds[0] << 1) / 32 + originX, (actor.bounds[3] + actor.bounds[1] << 1) / 32 + originY, 6, 6);
                    }
                }
            }
            GameCanvas.screenGraphics.setColor(16777215);
            // Each line is drawn only when elements 0 and 2 of its array differ.
            if (Actor.bonusFlagF != null) {
                if (Actor.cooldownLeft[0] != Actor.cooldownLeft[2]) {
                    drawBarLine(Actor.cooldownLeft, originX + 0, originY + 0);
                }
                if (Actor.dirtyFlag[0] != Actor.dirtyFlag[2]) {
                    drawBarLine(Actor.dirtyFlag, originX + 0, originY + 0);
                }
                if (Actor.killCount[0] != Actor.killCount[2]) {
                    drawBarLine(Actor.killCount, originX + 0, originY + 0);
                }
                if (Actor.bossFlag[0] != Actor.bossFlag[2]) {
                    drawBarLine(Actor.bossFlag, originX + 0, originY + 0);
                }
                if (Actor.currentActor[0] != Actor.currentActor[2]) {
                    drawBarLine(Actor.currentActor, originX + 0, originY + 0);
                }
            }
            GameCanvas.sprites[23].draw(GameCanvas.screenGraphics, 7, (GameCanvas.player.posX << 1) / 16 + originX, (GameCanvas.player.posY << 1) / 16 + originY, 0, 0, 0, true);
        }
        // The clip is reset to the full screen before the layers are drawn over the map.
        GameCanvas.screenGraphics.setClip(0, 0, 320, 240);
        drawLayers(-1, 50);
    }

    /**
     * The back buffer is 336x256, which is 21x16 tiles of 16 px. Map coordinates wrap modulo those
     * counts, so the buffer works as a ring. For example, map column 25 lands in buffer column 4.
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
     * Copies the region at (imgX, imgY) of the back buffer to screen position (x, y). The clip
     * limits the copy to w by h, and the image is shifted so that the source point lands on the
     * target.
     */
    private static void drawImageAt(int imgX, int imgY, int w, int h, int x, int y) {
        setClipRect(x, y, w, h);
        GameCanvas.screenGraphics.drawImage(GameCanvas.backBuffer2, x - imgX, y - imgY, 0);
    }

    /**
     * Draws one map cell from the 16x16 tile sheet. Indices outside the tile array and tile id
     * 0xFF (an empty cell) draw nothing.
     */
    private static void drawTile(Graphics graphics, int x, int y, int index) {
        if (index < 0 || index >= GameCanvas.musicDataA.length) {
            return;
        }
        if ((GameCanvas.musicDataA[index] & 0xFF) == 0xFF) {
            return;
        }
        int flip = 0;
        int tileId = GameCanvas.musicDataA[index] & 0xFF;
        // One attribute byte covers four consecutive cells, and the first cell of each group takes
        // the top two bits. For example, index 5 reads byte 1 and shifts right by 4, while index 4
        // shifts by 6.
        int attr = GameCanvas.musicDataB[index >> 2] & 0xFF;
        // two flip bits per tile, four tiles packed into each byte
        int rot = attr >> (3 - (index & 0x3) << 1) & 0x3;
        // When the level's sprite id is 0, tiles equal to colorTable[0] are swapped for
        // colorTable[colorIndex]. Changing colorIndex therefore recolours those tiles without
        // touching the map data.
        if (Constants.spriteIds[GameCanvas.activeMenuId << 1] == 0 && tileId == Callback.colorTable[0]) {
            tileId = Callback.colorTable[GameCanvas.colorIndex];
        }
        // The two paths map the flip bits in opposite orders. drawFrame gets bit 0 as 1 and bit 1
        // as 2, but drawRegion gets bit 0 as 2 (TRANS_MIRROR) and bit 1 as 1
        // (TRANS_MIRROR_ROT180). Keep them paired if either path changes.
        if (GameCanvas.mainMenu.images == null) {
            if (rot != 0) {
                if ((rot & 0x1) != 0x0) {
                    flip = 1;
                }
                if ((rot & 0x2) != 0x0) {
                    flip |= 2;
                }
            }
            GameCanvas.mainMenu.drawFrame(graphics, tileId, x, y, flip);
            return;
        }
        if (rot != 0) {
            if ((rot & 0x1) != 0x0) {
                flip = 2;
            }
            if ((rot & 0x2) != 0x0) {
                flip |= 1;
            }
        }
        // Anchor 20 is TOP|LEFT, so (x, y) is the tile's top-left corner.
        graphics.drawRegion(GameCanvas.mainMenu.images[GameCanvas.mainMenu.currentSet][tileId], 0, 0, 16, 16, flip, x, y, 20);
    }

    /**
     * Looks only at type-2 actors: those in mode 10 left of the player when left is true,
     * otherwise those in mode 11 to the right. The closest by x wins, and null means none
     * qualified.
     */
    public static Actor findNearestTarget(boolean left) {
        Actor found = null;
        int bestX = GameCanvas.mapWidth << 4;
        for (int i = 0; i < GameCanvas.actorCount; ++i) {
            if (GameCanvas.actorList[i] != null && GameCanvas.actorList[i].type == 2) {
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

    /**
     * A slot of -98 marks an actor created at run time, which removeEntity does not record in the
     * save. Freed indices are reused first, last freed first, and reuse does not raise actorCount.
     * When no index is free and 450 are in use, the actor is dropped.
     */
    public static void addEntity(Actor actor) {
        actor.slot = -98;
        if (GameCanvas.enemyIndex > 0) {
            GameCanvas.actorList[GameCanvas.enemyTimers[--GameCanvas.enemyIndex]] = actor;
            return;
        }
        if (GameCanvas.actorCount >= 450) {
            return;
        }
        GameCanvas.actorList[GameCanvas.actorCount++] = actor;
    }

    /**
     * Each story level owns a 700-byte block of saveBuffer. Level 13 uses the block at 7700, right
     * after levels 0 to 10, and together these make 8400 bytes. The first byte of each record sets
     * its length: 6 bytes for codes 13, 4, 10, 12 and 53, otherwise 1 byte. Slot 0 is the block
     * start.
     */
    static int tileIndexFor(int slot) {
        int index = 0;
        if (GameCanvas.activeMenuId < 11) {
            index = GameCanvas.activeMenuId * 700;
        } else if (GameCanvas.activeMenuId == 13) {
            index = 7700;
        }
        if (slot == 0) {
            return index;
        }
        for (int i = 0; i < GameCanvas.levelBytes.length; ++i) {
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
     * Only indices below actorCount are searched. A level-loaded actor gets -99 written to its
     * save record so a later restore skips it, and its index is pushed for reuse.
     */
    public static void removeEntity(Actor actor) {
        if (actor == null) {
            return;
        }
        if (GameCanvas.currentSprite == actor) {
            GameCanvas.currentSprite = null;
        }
        for (int i = 0; i < GameCanvas.actorCount; ++i) {
            if (GameCanvas.actorList[i] == actor) {
                if (actor.slot != -98) {
                    writeSaveValue(GameCanvas.saveBuffer, tileIndexFor(actor.slot), -99);
                }
                GameCanvas.actorList[i].release();
                GameCanvas.actorList[i] = null;
                GameCanvas.enemyTimers[GameCanvas.enemyIndex++] = i;
                break;
            }
        }
    }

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

    public static boolean isStoryLevel() {
        return GameCanvas.activeMenuId < 11 || GameCanvas.activeMenuId == 13;
    }

    /**
     * saveBuffer sits at offset 223 of saveData. The bytes below it hold the hero position (199
     * and 201) and the visited flags (203 + level, at most 216).
     */
    private static void loadSaveBuffer() {
        System.arraycopy(GameCanvas.saveData, 223, GameCanvas.saveBuffer, 0, 8400);
    }

    public static void storeSaveBuffer() {
        System.arraycopy(GameCanvas.saveBuffer, 0, GameCanvas.saveData, 223, 8400);
    }

    public static void saveHeroPosition() {
        writeSaveValue(GameCanvas.saveData, 199, (short) GameCanvas.player.posX);
        writeSaveValue(GameCanvas.saveData, 201, (short) GameCanvas.player.posY);
    }

    /**
     * Each record is a count byte followed by that many little-endian shorts. The high byte is
     * sign-extended, and a record of more than 24 fields overflows the buffer. The buffer is
     * reused, so a shorter record keeps the previous record's trailing fields.
     */
    private static void loadEntities(boolean saved) {
        short[] fields = new short[24];
        int pos = 0;
        Actor.resetCounters();
        int slot = 0;
        while (pos < GameCanvas.levelBytes.length) {
            byte count = GameCanvas.levelBytes[pos++];
            for (int j = 0; j < count; ++j) {
                fields[j] = (short)((GameCanvas.levelBytes[pos++] & 0xFF) + (GameCanvas.levelBytes[pos++] << 8));
            }
            Actor actor;
            if ((actor = new Actor(fields)).type != 0) {
                // Slot numbers count only non-player actors and are consumed even when a saved
                // removal skips the actor. This keeps later slots aligned with their save records.
                actor.slot = slot++;
                if (!saved) {
                    actor.reset();
                } else {
                    byte[] saveBuffer = GameCanvas.saveBuffer;
                    int index = tileIndexFor(actor.slot);
                    // -99 marks an entity already removed in the saved game
                    if (saveBuffer[index] == -99) {
                        continue;
                    }
                    actor.restore();
                }
            } else if (saved) {
                actor.posX = readSaveValue(GameCanvas.saveData, 199);
                actor.posY = readSaveValue(GameCanvas.saveData, 201);
            }
            if (GameCanvas.activeMenuId == 11) {
                if (actor.type == 47 && actor.subtype == 0 && GameCanvas.player == null) {
                    GameCanvas.player = actor;
                }
            } else if (GameCanvas.activeMenuId == 12 && actor.type == 50 && actor.subtype == 0 && GameCanvas.player == null) {
                GameCanvas.player = actor;
            }
            if (actor.type == 0) {
                if (GameCanvas.player == null) {
                    GameCanvas.player = actor;
                }
            } else {
                addEntity(actor);
                // addEntity has just set the slot to -98, so the level slot is put back. Without
                // it, removeEntity would not record the removal in the save.
                GameCanvas.actorList[GameCanvas.actorCount - 1].slot = slot - 1;
            }
        }
    }

    /**
     * Runs one loading step per call so loading can be spread over frames. It returns true only
     * once step passes 95. Any exception during a step is swallowed and reported as "not done", so
     * the caller keeps advancing.
     */
    private static boolean runLoadStep(int step) {
        try {
            if (step == 1) {
                return false;
            }
            if (step == 2) {
                if (GameCanvas.backBuffer2 == null) {
                    GameCanvas.backBuffer2 = Image.createImage(336, 256);
                }
                if (GameCanvas.backGraphics == null) {
                    GameCanvas.backGraphics = GameCanvas.backBuffer2.getGraphics();
                }
                GameCanvas.dirtyRegion = true;
                return false;
            }
            if (step == 3) {
                int level = GameCanvas.activeMenuId;
                loadAsset(Constants.levelFiles[level]);
                // Section 1 holds the minimap codes, section 3 the tile ids (one byte per cell)
                // and section 5 the flip bits (one byte per four cells). All three are indexed
                // with the map width as the row stride.
                GameCanvas.musicDataC = loadMapData(1);
                GameCanvas.musicDataA = loadMapData(3);
                byte[] array;
                GameCanvas.musicDataB = array = readSection(5);
                refreshLayout();
                GameCanvas.levelWidth = GameCanvas.mapWidth << 4;
                GameCanvas.levelHeight = GameCanvas.mapHeight << 4;
                GameCanvas.mapStride = GameCanvas.mapWidth;
                GameCanvas.mapRows = GameCanvas.mapHeight;
                GameCanvas.activeSlot = -1;
                return false;
            }
            if (step < 8) {
                int sub3 = step - 4;
                if (sub3 == 0) {
                    loadAsset("/24");
                    GameCanvas.mainMenu = loadSprite(Constants.spriteIds[GameCanvas.activeMenuId << 1]);
                    return false;
                }
                if (sub3 == 1) {
                    GameCanvas.dirtyRegion = true;
                    refreshLayout();
                    return false;
                }
                if (sub3 == 2 && GameCanvas.mainMenu != null) {
                    GameCanvas.mainMenu.setPalette(Constants.sheetIds[GameCanvas.activeMenuId]);
                    GameCanvas.mainMenu.configure(Constants.sheetIds[GameCanvas.activeMenuId], 0, -1, -1);
                    GameCanvas.mainMenu.release();
                }
                return false;
            }
            if (step == 8) {
                int level = GameCanvas.activeMenuId;
                loadAsset(Constants.levelFiles[level]);
                byte[] header = readSection(0);
                byte[] scriptBytes = readSection(6);
                refreshLayout();
                GameCanvas.levelBytes = header;
                short count = 0;
                int pos = 0;
                ++pos;
                // Script and entry counts are read as signed bytes. A count above 127 gives a
                // negative array size, which the catch below turns into a silent false.
                count = (short)scriptBytes[0];
                GameCanvas.scriptData = new byte[count][][];
                GameCanvas.levelTilesA = new short[count];
                GameCanvas.scriptOffsets = new int[count][];
                for (int s = 0; s < count; ++s) {
                    // Each script header has a little-endian 16-bit value, an entry count and then
                    // two skipped bytes. Each entry starts with a kind byte and one skipped byte,
                    // and kinds 2 and 3 carry two more bytes before the block count.
                    GameCanvas.levelTilesA[s] = (short)((scriptBytes[pos] & 0xFF) + ((scriptBytes[pos + 1] & 0xFF) << 8));
                    pos += 2;
                    byte n = scriptBytes[pos++];
                    pos += 2;
                    GameCanvas.scriptData[s] = new byte[n][];
                    GameCanvas.scriptOffsets[s] = new int[n];
                    for (int e = 0; e < n; ++e) {
                        int start = pos;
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
                                            // Ops 34 to 36 carry 1 to 3 shorts plus two more
                                            // bytes: 34 takes 4 bytes, 35 takes 6 and 36 takes 8.
                                            pos += ((op - 34) % 3 + 1 << 1) + 2;
                                            break;
                                        }
                                        case 37:
                                        case 38:
                                        case 39: {
                                            // Ops 37 to 39 carry 1 to 3 shorts and nothing else:
                                            // 37 takes 2 bytes, 38 takes 4 and 39 takes 6. Ops not
                                            // listed here have no operands. A wrong size here
                                            // misaligns every later entry.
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
                GameCanvas.levelTilesB = new short[count];
                resetScripts();
                return false;
            }
            if (step == 9) {
                loadAsset("/2");
                // Marks which of the 56 sprite sheets this level needs by mapping each entity's
                // first field through Actor.musicIds. Ids outside that table, or mapped to -1,
                // load nothing.
                for (int j = 0; j < 56; ++j) {
                    GameCanvas.soundTable[j] = 0;
                }
                for (int j = 0; j < GameCanvas.soundVolumes.length; ++j) {
                    GameCanvas.soundVolumes[j] = 0;
                }
                for (int j = 0; j < GameCanvas.soundPans.length; ++j) {
                    GameCanvas.soundPans[j] = 0;
                }
                short[] fields = new short[24];
                int pos = 0;
                while (pos < GameCanvas.levelBytes.length) {
                    byte count = GameCanvas.levelBytes[pos++];
                    for (int j = 0; j < count; ++j) {
                        fields[j] = (short)((GameCanvas.levelBytes[pos++] & 0xFF) + (GameCanvas.levelBytes[pos++] << 8));
                    }
                    if (fields[0] < Actor.musicIds.length && Actor.musicIds[fields[0]] != -1) {
                        GameCanvas.soundTable[Actor.musicIds[fields[0]]] = 1;
                    }
                }
                return false;
            }
            // Steps 10 to 65 each load one sprite, with step minus 10 giving index 0 to 55. Index
            // 0 is never loaded here.
            if (step < 66) {
                int idx = step - 10;
                if (GameCanvas.soundTable[idx] == 1 && idx != 0) {
                    GameCanvas.sprites[idx] = loadSprite(idx);
                    if (GameCanvas.sprites[idx] != null) {
                        // Sheet 32 is loaded only to be attached to sheet 31, and its own slot is
                        // then cleared.
                        if (idx == 31) {
                            GameCanvas.sprites[32] = loadSprite(32);
                            GameCanvas.sprites[31].attach(0, 0, -1, GameCanvas.sprites[32]);
                            GameCanvas.sprites[32] = null;
                            return false;
                        }
                        if (idx == 29) {
                            GameCanvas.sprites[29] = loadSprite(29);
                            GameCanvas.sprites[30] = loadSprite(29);
                            Sprite sprite = loadSprite(30);
                            GameCanvas.sprites[30].attach(0, 0, -1, sprite);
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
                ScreenFlow.begin();
                return false;
            }
            if (step < 94) {
                ScreenFlow.advance();
                return false;
            }
            if (step == 94) {
                refreshLayout();
                return false;
            }
            if (step == 95) {
                // A story level whose visited flag (save byte 203 + level) is set restores
                // entities from the save. Otherwise entities load fresh and the flag is set, so
                // the next load restores instead.
                if (isStoryLevel()) {
                    int level = GameCanvas.activeMenuId;
                    byte[] data = GameCanvas.saveData;
                    int index = level + 203;
                    if (data[index] > 0) {
                        loadEntities(true);
                        return false;
                    }
                }
                loadEntities(false);
                writeSaveValue(GameCanvas.saveData, 203 + GameCanvas.activeMenuId, 1);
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
     * enemyIndex is cleared together with the list because the stored free indices point into the
     * old list.
     */
    private static void resetGameState() {
        for (int i = 0; i < GameCanvas.actorCount; ++i) {
            if (GameCanvas.actorList[i] != null) {
                GameCanvas.actorList[i].release();
                GameCanvas.actorList[i] = null;
            }
        }
        GameCanvas.actorCount = 0;
        GameCanvas.enemyIndex = 0;
        GameCanvas.player = null;
        GameCanvas.selectedSprite = null;
        restoreTiles(-1);
        GameCanvas.levelBytes = null;
        GameCanvas.backBuffer = null;
        Actor.resetCounters();

        GameCanvas.scriptData = null;
        GameCanvas.levelTilesA = null;
        GameCanvas.levelTilesB = null;
        GameCanvas.scriptOffsets = null;
        GameCanvas.musicDataA = null;
        GameCanvas.musicDataB = null;
        GameCanvas.musicDataC = null;
        GameCanvas.mainMenu = null;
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
        GameCanvas.currentActor = null;

        GameCanvas.backBuffer2 = null;
        GameCanvas.backGraphics = null;
        GameCanvas.iconImage = null;
        GameCanvas.iconGraphics = null;

        GameCanvas.playerImage = null;
        GameCanvas.image1 = null;
        GameCanvas.image2 = null;
        Actor.templateA = null;
        Actor.bonusCountB = null;
        Actor.bonusCountE = null;
        Actor.templateP = null;
        Actor.templateQ = null;
        Actor.templateR = null;
        Actor.templateS = null;
        Actor.templateT = null;
        Actor.flagX = null;
        resetTemplates();
    }

    /**
     * Converts a key code into one input bit. Digits 0 to 9 give bits 0 to 9, '#' gives bit 10 and
     * '*' gives bit 11. The negative codes give bits 12 to 18. Each letter alias sets the same bit
     * as the digit or symbol it is paired with. Any other key gives 0.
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
            case 57:
            case 110: {
                return 512;
            }
            case 56:
            case 98: {
                return 256;
            }
            case 55:
            case 118: {
                return 128;
            }
            case 53:
            case 103: {
                return 32;
            }
            case 52:
            case 102: {
                return 16;
            }
            case 51:
            case 121: {
                return 8;
            }
            case 50:
            case 116: {
                return 4;
            }
            case 49:
            case 114: {
                return 2;
            }
            case 48:
            case 109: {
                return 1;
            }
            case 54:
            case 104: {
                return 64;
            }
            case 42:
            case 117: {
                return 2048;
            }
            case 35:
            case 106: {
                return 1024;
            }
            default: {
                break;
            }
        }
        return 0;
    }

    /**
     * Presses are ignored while keysState is non-zero. During screen state 8 with a script
     * running, anything other than exactly the -7 flag clears the input instead.
     */
    protected final void keyPressed(int key) {
        if (GameCanvas.keysState != 0) {
            return;
        }
        GameCanvas.buttonsPrevious |= keyToFlag(key);
        if (hasRunningScript() && GameCanvas.buttonsPrevious != 131072 && GameCanvas.screenState == 8) {
            clearInputState();
            return;
        }
        GameCanvas.keysState |= GameCanvas.buttonsPrevious;
        GameCanvas.keysHeld |= GameCanvas.buttonsPrevious;
    }

    protected final void keyReleased(int key) {
        GameCanvas.dataFlags = 0;
        // accumJ only gains bits here, and every bit in it is cleared from keysHeld.
        GameCanvas.accumJ |= keyToFlag(key);
        GameCanvas.keysHeld &= ~GameCanvas.accumJ;
    }

    /**
     * Each combo is a digit flag ORed with a direction flag, for example 4112 = 16 | 4096 for key
     * 4 or -3. keysState must equal one of the two exactly, so any extra held flag fails the
     * check.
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

}
