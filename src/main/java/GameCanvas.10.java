import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields and helpers are static, so every instance shares one screen, one pack stream and one
 * text table.
 */
final class GameCanvas extends Canvas implements Constants, Callback, Runnable {
    private static Sprite backSheet;
    private static Random random;
    private static Graphics screenGraphics;

    public static int cameraX2;
    public static int cameraY3;
    public static int bestScore;
    public static int clampMinY;
    public static Actor selectedSprite;
    public static int coins;
    public static boolean inputLocked;
    public static int menuTop;
    static boolean[] activeFlags;
    static int cursorIndex;
    public static int bonusCountA;
    public static boolean bonusFlagG;
    public static int bossPhase;
    public static int bossHealth;
    static int cooldownLeft;

    private static Image backBuffer2;
    private static Graphics backGraphics;
    public static Actor player;
    private static boolean imageLoaded;
    private static Actor[] particles;
    private static int spriteW;
    private static int particleCount;
    private static int fadeAlpha;
    private static boolean fadeFlag;
    private static int fadeAmount;
    private static int fadeKind;
    public static int colorAlpha;
    private static int menuTimer;
    private static int shopCount;
    private static int shopIndex;
    private static int shopPrice;
    private static int shopTimer;

    private static int[] sineTable;

    private static String shopName;
    private static InputStream shopStream;
    private static int shopFlag;
    private static short shopCodeA;
    private static int[] shopCodes;
    private static short shopCodeB;
    private static short[] shopArray;
    private static int shopLast;
    private static byte[] shopData;
    private static String[] textTable;
    private static int charWidth;
    private static int lineHeight;
    private static int lastChoice;
    private static void updateParticles(int i) {
        if (!imageLoaded) {
            return;
        }

        // spriteW is the spawn countdown and drops once per call; the parameter i is only the loop
        // counter.
        for (spriteW--, i = 0; i < 20; i++) {
            if (particles[i] != null) {
                // Only particles inside the 320x240 view move and draw; the others wait to be
                // respawned.
                if (particles[i].posX - cameraX2 <= 320 && particles[i].posX - cameraX2 >= 0 && particles[i].
                        posY - cameraY3 <= 240 && particles[
                        i].posY - cameraY3 >= 0) {
                    particles[i].posX += particles[i].velX;
                    particles[i].posY += particles[i].velY;
                    particles[i].applyCamera(cameraX2, cameraY3);
                    particles[i].render();

                    if (particles[i].posX > 640 || particles[i].posX < 0 || particles[i].posY > 240 || particles[
                            i].posY < 0) {
                        particleCount--;
                    }
                } else if (spriteW < 0 && particleCount < 20) {
                    particles[i].velX = GameCanvas.randomRange(-3, 3);
                    particles[i].velY = GameCanvas.randomRange(-1, -3);
                    particles[i].setAnimation(0);
                    particleCount++;

                    spriteW = GameCanvas.randomRange(1, 10);
                    // Spawns range from 160 left of the camera to 160 past the right of the view,
                    // and from half a screen to one and a half screens below its top.
                    particles[i].posX = (cameraX2 + GameCanvas.randomRange(-160, 480));
                    particles[i].posY = (cameraY3 + GameCanvas.randomRange(
                            120, 360));
                }
            }
        }
    }

    public static void startFade(int i, int j, int k) {
        // fadeKind is always 3 and switch(3) always takes case 3, so a call clears fadeFlag, sets
        // fadeAmount to 115 and starts fadeAlpha at k.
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

    private static void blendRect(int X, int Y, int W, int H, int Mode, int Alpha) {
        // The area is clipped to the 320x240 screen, and nothing is drawn if it ends up empty.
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
            // Alpha is kept in 0..127 so that the factor Alpha/128 stays below one.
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
                // A chunk never holds more rows than fit into Sprite.pixels at width W, so a tall
                // area is drawn in several chunks, top to bottom.
                int picHeight = H - offsetY;
                if (picHeight > linePixels) {
                    picHeight = linePixels - 1;
                } else {
                    lastChunk = true;
                }

                int bufSize = W * picHeight;
                backBuffer2.getRGB(rgb, 0, W, X, Y + offsetY, W, picHeight);

                // each pixel is mixed with the previously written one by Alpha/128
                for (int index = bufSize - 1; index >= 0; index--) {
                    int temp2 = rgb[index];
                    int temp = temp2 & 0x00FF00FF;  				// RB
                    int green = temp2 & 0x0000FF00;					// G

                    // Red and blue share one int under the 0x00FF00FF mask, so both are blended in
                    // one step. Alpha 64 with a previous red of 0x00 and a read red of 0x80 gives
                    // 0x80 - 0x40 = 0x40; Alpha 0 leaves the pixel as read.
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
     * i is the last band index and j the fill color. k picks where the bands lie: 1 top rows, 0
     * bottom rows, 2 left columns, 3 right columns. It is then reused as the loop counter. flag
     * picks bars with a widening centered gap instead of a widening centered bar.
     */
    private static void drawWipe(int i, int j, int k, boolean flag) {
        if (k == 1) {
            if (flag) {
                for (k = 0; k <= i; k++) {
                    // Shift binds looser than minus, so i - k << 4 is (i - k) * 16 and the bands
                    // are 16 pixels wide. Band i - k gets a centered gap of k * 32 + 16; for k = 2
                    // the bars at both sides are 160 - 40 = 120 wide.
                    fillRect(screenGraphics, j, 0, i - k << 4, 160 - (((k << 4) << 1) + 16) /
                            2, 16);
                    fillRect(screenGraphics, j, 160 + (((k << 4) << 1) + 16) / 2, i - k << 4, 160 -
                            (((k << 4) << 1) + 16) / 2, 16);
                }
                // With flag set, everything past the bands is filled solid.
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
        // The rectangle is colorAlpha percent of the screen (50 gives 160x120). It is centered on
        // the player horizontally and ends menuTimer pixels above the player's screen y, then is
        // stepped back inside 320x240.
        int j = 320 * colorAlpha / 100;
        int k = 240 * colorAlpha / 100;
        int l;
        for (l = player.posX - cameraX2 - j / 2; l < 0; l++) {
        }
        for (; l + j > 320; l--) {
        }

        int i1;
        for (i1 = player.posY - cameraY3 - k - menuTimer; i1 < 0; i1++) {
        }
        for (; i1 + k > 240; i1--) {
        }

        // The result is kept as x, y, width and height.
        shopCount = l;
        shopIndex = i1;
        shopPrice = j;
        shopTimer = k;
    }

    private static Image scaleImage(Image priImg, int i, int k) {
        int Ox = priImg.getWidth();
        int Oy = priImg.getHeight();
        Image bImg = Image.createImage(Ox, Oy);
        Graphics g = bImg.getGraphics();
        // The key color is read back through getDisplayColor, since a display with fewer colors
        // may store magenta as a nearby value.
        int keyColor = g.getDisplayColor(0xFF00FF) & 0x00FFFFFF;
        // 設定透明色
        g.setColor(0xFF00FF);
        g.fillRect(0, 0, Ox, Oy);
        g.drawImage(priImg, 0, 0, 0);
        // 存取像素

        int aPixels[] = Sprite.pixels;

        // Sprite.pixels must hold at least Ox * Oy ints.
        bImg.getRGB(aPixels, 0, Ox, 0, 0, Ox, Oy);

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

        // i is the scale in 1/256 steps: 256 keeps the size, 128 turns 100x60 into 50x30, and
        // neither side drops below 1.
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
    public static int sin(int i) {
        // Negative angles are raised by whole turns first, since % keeps the sign.
        for (; i < 0; i += 360) {
            ;
        }
        // The angle is scaled from 0..359 to 0..255: 90 degrees reads entry 64 and 359 reads entry
        // 255.
        return sineTable[(i % 360 << 8) / 360];
    }

    public static int cos(int i) {
        return sin(90 - i);
    }

    // value in [from, to) for from < to
    public static int randomRange(int from, int to) {
        if (to == from) {
            return to;
        }
        int num = random.nextInt();

        if (num < 0) {
            num = -num;
        }
        return from + (num % (to - from));
    }

    static int writeByte(byte abyte0[], int i, int j) {
        abyte0[i++] = (byte) j;
        return i;
    }

    /**
     * Values are written little-endian, low byte first; each writer returns the offset just past
     * what it wrote.
     */
    static int writeShort(byte abyte0[], int i, short word0) {
        abyte0[i++] = (byte) word0;
        abyte0[i++] = (byte) (word0 >>> 8);
        return i;
    }

    private static int writeInt(byte abyte0[], int i, int dword0) {
        abyte0[i++] = (byte) dword0;
        abyte0[i++] = (byte) (dword0 >>> 8);
        abyte0[i++] = (byte) (dword0 >>> 16);
        abyte0[i++] = (byte) (dword0 >>> 24);
        return i;
    }

    static byte readByte(byte abyte0[], int i) {
        return abyte0[i];
    }

    static short readShort(byte abyte0[], int i) {
        // Each byte is masked with 0xff so its sign does not spread: 0x34, 0x12 read as 0x1234,
        // and 0xFFFF comes back as -1.
        return (short) ((abyte0[i++] & 0xff) | (abyte0[i] & 0xff) << 8);
    }

    private static int readInt(byte abyte0[], int i) {
        return (abyte0[i++] & 0xff) | (abyte0[i++] & 0xff) << 8 | (abyte0[i++] & 0xff) << 16 | (abyte0[i] &
                0xff) << 24;
    }

    private static void openPack(String s) {
        // Opening the pack that is already open keeps the current stream and its position.
        if (shopName != null && s.compareTo(shopName) == 0) {
            return;
        }

        if (shopStream != null) {
            closePack();
        }
        shopName = s;

        shopStream = shopName.getClass().getResourceAsStream(shopName);

        // The pack header is little-endian: total entry count, file count, then the first entry
        // index of each file.
        shopCodeA = (short) readStreamShort();
        shopArray = new short[shopCodeB = (short) readStreamShort()];
        for (int j1 = 0; j1 < shopCodeB; j1++) {
            shopArray[j1] = (short) readStreamShort();
        }

        shopLast = 0;
        readChunkOffsets();
    }

    private static void readChunkOffsets() {
        int i;

        // An offset table has one more int than its file has entries, so the last entry's length
        // is a difference too; the last file's count comes from the total in shopCodeA.
        if (shopLast == shopCodeB - 1) {
            i = shopCodeA - shopArray[shopLast];
        } else {
            i = shopArray[shopLast + 1] - shopArray[shopLast];
        }
        shopCodes = new int[i + 1];
        for (int j = 0; j < i + 1; j++) {
            shopCodes[j] = readStreamInt();
        }
    }

    static void closePack() {
        try {
            if (shopStream != null) {
                shopStream.close();
                shopStream = null;
            }
            // shopFlag restarts at zero because the next stream is read from its start.
            shopFlag = 0;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static int seekEntry(int i) {
        int j;

        // shopArray holds the first entry index of each file; entry i lies in the last file whose
        // first index is not above i.
        for (j = shopCodeB - 1; j >= 0; j--) {
            if (shopArray[j] <= i) {
                break;
            }
        }

        if (shopLast != j) {
            shopLast = j;
            closePack();

            // Pack file 0 holds the header, which is read again so that shopFlag includes it and
            // matches the stored offsets; the other files are named with a "." and their index.
            if (shopLast == 0) {
                shopStream = shopName.getClass().getResourceAsStream(shopName);

                readStreamShort();
                readStreamShort();
                for (j = 0; j < shopCodeB; j++) {
                    readStreamShort();
                }
            } else {
                shopStream = shopName.getClass().getResourceAsStream(shopName + "." + shopLast);
            }
            readChunkOffsets();
        } else if (shopStream == null) {
            if (shopLast == 0) {
                shopStream = shopName.getClass().getResourceAsStream(shopName);
            } else {
                shopStream = shopName.getClass().getResourceAsStream(shopName + "." + shopLast);
            }
        }

        i -= shopArray[shopLast];
        j = shopCodes[i];
        int i1 = (shopCodes[i + 1] - shopCodes[i]) - 1;

        int offset = j;
        // shopFlag counts the bytes read since the stream was opened, and the offsets in shopCodes
        // count from the same start. A forward seek skips only the difference; a backward seek
        // must reopen, because the resource stream only reads forward.
        if (shopFlag != offset) {
            if (shopFlag > offset) {
                closePack();

                if (shopLast == 0) {
                    shopStream = shopName.getClass().getResourceAsStream(shopName);
                } else {
                    shopStream = shopName.getClass().getResourceAsStream(shopName + "." + shopLast);
                }

            } else {
                offset -= shopFlag;
            }
            skipBytes(offset);
        }

        // Each entry starts with one byte that is read and dropped, and the length returned leaves
        // it out, so offsets 10 and 25 give a 14-byte entry.
        readStreamByte();
        return i1;
    }

    private static byte[] loadEntry(int i) {
        i = seekEntry(i);
        // A negative length from seekEntry gives null instead of an array.
        if (i < 0) {
            return null;
        }
        byte abyte0[] = new byte[i];
        readFully(abyte0, 0, abyte0.length);
        return abyte0;
    }

    private static void skipBytes(int i) {
        if (i == 0) {
            return;
        }
        if (shopData == null) {
            shopData = new byte[256];
        }
        // Skipping reads through a shared 256-byte scratch buffer.
        for (; i > 256; i -= 256) {
            readFully(shopData, 0, 256);
        }
        if (i > 0) {
            readFully(shopData, 0, i);
        }
    }

    private static int readStreamByte() {
        try {
            int i = shopStream.read();
            // shopFlag counts only bytes actually read. At end of stream read gives -1, which
            // readStreamShort and readStreamInt turn into 0xFF for each missing byte.
            if (i >= 0) {
                shopFlag++;
            }
            return i;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static int readStreamShort() {
        return (readStreamByte() & 0xff) | ((readStreamByte() & 0xff) << 8);
    }

    private static int readStreamInt() {
        return (readStreamByte() & 0xff) | ((readStreamByte() & 0xff) << 8) | ((readStreamByte() & 0xff) << 16) | ((readStreamByte() & 0xff) << 24);
    }

    private static int readFully(byte abyte0[], int i, int j) {
        try {
            int k = 0;
            int l = j;
            // read may return fewer bytes than asked for, so it is repeated until j bytes are in.
            while (l > 0) {
                int read = shopStream.read(abyte0, k, l);
                l -= read;
                k += read;
            }
            shopFlag += j;
            return j;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static void loadTextTable() {
        try {
            openPack("/23");

            byte abyte0[] = loadEntry(0);
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            // Entry 0 is a text table: 6 bytes skipped, then a big-endian count and that many
            // readUTF strings, unlike the little-endian pack header.
            datainputstream.skip(6L);

            short word0;
            textTable = new String[word0 = datainputstream.readShort()];

            for (int i = 0; i < word0; i++) {
                textTable[i] = datainputstream.readUTF();
            }
            datainputstream.close();
            bytearrayinputstream.close();
        } catch (Exception exception) {
        }
        // If reading fails, the table stays as it was; the pack is closed either way.
        closePack();
    }

    private static void setFontAndColor(Graphics g, Font f, int c) {
        g.setFont(f);
        g.setColor(c);
    }

    private static boolean isAlphanumeric(char c) {
        if (c >= '0' && c <= '9' || c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z') {
            return true;
        }
        return false;
    }

    // replaces the single character at the first match of s1 with s2
    private static String replaceToken(String s, String s1, String s2) {
        int i;

        if ((i = s.indexOf(s1)) >= 0) {
            s = s.substring(0, i) + s2 + s.substring(i + 1);
        }
        return s;
    }

    private static void drawAnchoredString(Graphics g, String s, int i, int j, int k) {
        // MIDP text cannot be anchored with VCENTER (2), so it becomes TOP (16) and y moves up
        // half a line.
        if ((k & 2) != 0) {
            k = (k & -3) | 16;
            j -= lineHeight >> 1;
        }
        g.drawString(s, i, j, k);
    }

    private static void drawThreeLines(Graphics g, String s, int i, int j, int k, int l) {
        drawTextLines(g, s, i, j, k, l, 3);
    }

    private static int drawTextLines(Graphics g, String s, int i, int j, int k, int l, int i1) {
        int j1 = s.length();
        int i2 = 0;
        // characters per line
        int j2 = l / charWidth;
        int step = j2;
        // For VCENTER the lines to be used, at most i1, are counted first. At 20 characters per
        // line, 45 characters with i1 = 3 give 3 lines, and y moves up one and a half lines.
        if ((k & 2) != 0) {
            int k2 = 0;
            for (int l2 = 0; l2 < i1; l2++) {
                if (i2 >= j1) {
                    k2 = l2;
                    break;
                }
                if (i2 + j2 >= j1) {
                    step = j1 - i2;
                }
                i2 += step;
            }

            if (k2 == 0) {
                k2 = i1;
            }

            j -= lineHeight * k2 / 2;
            k = (k & -3) | 16;
        }

        int l1 = 0;
        int k1 = j2;
        for (int pos = 0; l1 < i1 && pos < j1; pos += k1, l1++) {
            if (pos + j2 >= j1) {
                k1 = j1 - pos;
            }

            drawOutlinedText(g, s.substring(pos, pos + k1), i, j + (l1 * lineHeight), 0xFFFFFF, 0x000000, k);
        }

        // Returns the number of lines drawn.
        return l1;
    }

    /**
     * Draws at most two lines from lastChoice, starting at x 60 and y 185, and wraps once a line
     * reaches 230 pixels. Returns -1 at the end of the text, otherwise the index where the next
     * page starts.
     */
    private static int drawDialogText(Graphics g, String s, int i, int j, int k, int l, int i1) {
        char head = '^';

        int j1 = 60;
        int textBegin = lastChoice, textPos = lastChoice;
        String subText = null;
        int textLen = s.length(), textWidth = 0;

        // 2 lines
        int k2 = 0;
        while (k2 < 2) {
            for (; textPos < textLen && s.charAt(textPos) != head && textWidth < 230; textPos++) {
                // Characters up to '~' count as half charWidth, all others as a full charWidth.
                textWidth += (s.charAt(textPos) >= '\0' && s.charAt(textPos) <= '~') ? (charWidth >> 1) : charWidth;
            }
            drawOutlinedText(g, s.substring(textBegin, textPos), j1, 185 + (k2 * lineHeight), g.getColor(), 0x000000, Graphics.TOP | Graphics.LEFT);

            String drawn = s.substring(textBegin, textPos);
            int drawnWidth = 0;
            for (int m = 0; m < drawn.length(); m++) {
                drawnWidth += (drawn.charAt(m) >= '\0' && drawn.charAt(m) <= '~') ? (charWidth >> 1) : charWidth;
            }
            j1 += drawnWidth;

            // end of txt
            if (textPos >= textLen) {
                return -1;
            }

            // ^^^^^^^^^^^^^ color code ^^^^^^^^^^^^^^^^^^^^
            if (s.charAt(textPos) == head) {
                int ce = s.indexOf(head, textPos + 1);

                if (ce == -1) {
                    // unknown
                    subText = "erro" + "rerro" + "r";
                } else {
                    subText = s.substring(textPos + 1, ce);
                }

                if (subText.length() == 1) {
                    // one-character code: next line
                    k2++;
                    j1 = 60;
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

            if (textWidth >= 230) {
                textWidth = 0;
                k2++;
                j1 = 60;
            }
            textBegin = textPos;
        }
        return textPos;
    }
}
