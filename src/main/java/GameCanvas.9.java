import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

// Script runner, save-record access, music playback, input checks, camera and particle setup,
// and the wave and gradient drawing helpers of the game canvas.
// Members used here but declared elsewhere in the class:
//   static void changeState(int state)
//   static void saveState()
//   static void storeSaveBuffer()
//   static void saveHeroPosition()
//   static boolean isNeutralType(int type)
//   static void removeEntity(Actor actor)
//   static Actor findEntityById(int id)
//   static boolean setupDialog(int a, int b, int c)
//   static void shake(int amount, boolean flag)
//   static void prepareStreams()
//   static int randomInRange(int min, int max)
//   static void setClipRect(int x, int y, int w, int h)
//   private static byte[] loadMidiBytes(int index)
//   private static void loadResource(String path)
//   private static int readSaveFlag(byte[] data, int index)
final class GameCanvas extends Canvas implements Constants, Callback, Runnable
{
    /**
     * Maps held button bits 2 through 512 to digits 1 through 9 and bit 1 to 0, with -1 for none.
     * When several buttons are held, the lowest digit wins.
     */
    private static int getPressedDigit()
    {
        if(isButtonHeld(2))
            return 1;
        if(isButtonHeld(4))
            return 2;
        if(isButtonHeld(8))
            return 3;
        if(isButtonHeld(16))
            return 4;
        if(isButtonHeld(32))
            return 5;
        if(isButtonHeld(64))
            return 6;
        if(isButtonHeld(128))
            return 7;
        if(isButtonHeld(256))
            return 8;
        if(isButtonHeld(512))
            return 9;
        return !isButtonHeld(1) ? -1 : 0;
    }

    public static boolean isButtonHeld(int btn)
    {
        if((buttonsHeld & btn) != 0)
            return true;
        return false;
    }

    public static boolean isSoftKeyHeld(int btn)
    {
        if((accumI & (65536 | 32)) != 0)
            return true;
        return false;
    }

    public static boolean isButtonJustPressed(int btn)
    {
        if((buttonsHeld & btn) != 0 && buttonsHeld == accumK && accumL < 5)
            return true;
        return false;
    }

    private static boolean anyButtonHeld()
    {
        if(buttonsHeld != 0)
            return true;
        return false;
    }

    public static void clearInputState()
    {
        keysHeld = 0;
        keysState = 0;
        buttonsHeld = 0;
        accumI = 0;
        buttonsPrevious = 0;
        accumJ = 0;
    }

    protected final void pointerPressed(int x, int y)
    {
    }

    protected final void pointerReleased(int x, int y)
    {
        // Releasing the pointer drops all held input state.
        clearInputState();
    }

    /**
     * The rect is {left, top, right, bottom}, with all edges inclusive.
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

    private static boolean hasSaveData(int slot)
    {
        try
        {
            // Opening with true creates the store if it is missing. An empty store means no save,
            // and any exception is reported as save data present.
            RecordStore rs = RecordStore.openRecordStore("/wlwz" + slot, true);
            if(rs.getNumRecords() <= 0)
            {
                rs.closeRecordStore();
                return false;
            }
            rs.getRecord(1, saveData, 0);
            if(readSaveFlag(saveData, 1) != 0)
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
        int slot = menuPage2;
        boolean storing = isStore;
        try
        {
            // The slot comes from menuPage2, and record 1 holds 8695 bytes of saveData. Loading
            // from an empty store leaves saveData unchanged, while storing to one adds the record.
            // Exceptions are ignored.
            RecordStore rs = RecordStore.openRecordStore("/wlwz" + slot, true);
            if(rs.getNumRecords() <= 0)
            {
                if(!storing)
                {
                    rs.closeRecordStore();
                    return;
                }
                rs.addRecord(saveData, 0, 8695);
            } else
            if(storing)
                rs.setRecord(1, saveData, 0, 8695);
            else
                rs.getRecord(1, saveData, 0);
            rs.closeRecordStore();
        }
        catch(Exception ex) { }
    }

    /**
     * Marks every script as not running (-1) and recomputes each line's start offset from its last
     * two bytes.
     */
    public static void resetScripts()
    {
        levelLoaded = false;
        for(int i = 0; i < levelTilesB.length; i++)
            levelTilesB[i] = -1;

        for(int s = 0; s < levelTilesA.length; s++)
        {
            byte scr[][] = scriptData[s];
            for(int l = 0; l < scr.length; l++)
            {
                byte line[] = scr[l];
                scriptOffsets[s][l] = (line[line.length - 2] & 0xff) + (line[line.length - 1] << 8 & 0xff);
            }

        }

    }

    private static boolean allFlagsSet()
    {
        for(int i = 0; i < 18; i++)
            if(!activeFlags[i])
                return false;

        return true;
    }

    /**
     * Returns false if this script's flag is already achieved. On menu 13, script 3 also needs all
     * 18 active flags set. Starting sets the tick to 0 and clears input so keys held beforehand do
     * not carry into the script.
     */
    public static boolean startScript(int idx)
    {
        if(achievedFlags[idx + activeMenuId * 3])
            return false;
        if(activeMenuId == 13 && idx == 3 && !allFlagsSet())
            return false;
        dragging = true;
        levelTilesB[idx] = 0;
        clearInputState();
        inputLocked = false;
        return true;
    }

    public static boolean hasRunningScript()
    {
        if(levelTilesB != null)
        {
            for(int i = 0; i < levelTilesB.length; i++)
                if(levelTilesB[i] >= 0)
                    return true;

        }
        return false;
    }

    /**
     * Advances every running script by one tick. Each script is a set of lines, and byte 0 of a
     * line picks its target: 1 moves the camera, 2 an existing actor found by id, and 3 an actor
     * the script spawns itself. A line is done once its read offset reaches its last two bytes,
     * and the script completes when all its lines are done.
     */
    private static void runScripts()
    {
        Actor refActor = null;
        for(int s = 0; s < levelTilesA.length; s++)
        {
            if(levelTilesB[s] < 0)
                continue;
            boolean completed = true;
            byte scr[][] = scriptData[s];
            // The post-increment makes elapsed the tick before this one. A script started by
            // startScript therefore sees elapsed 0 on its first run.
            int elapsed = levelTilesB[s]++;
            for(int l = 0; l < scr.length; l++)
            {
                Actor actor = null;
                byte line[] = scr[l];
                if(scriptOffsets[s][l] >= line.length - 2)
                    continue;
                switch(line[0])
                {
                case 2:
                    int actorId = (line[2] & 0xff) + ((line[3] & 0xff) << 8);
                    actor = findEntityById(actorId);
                    break;

                case 3:
                    short dropOffsetY = (short)((line[2] & 0xff) + ((line[3] & 0xff) << 8));
                    int compositeKey = ((int)dropOffsetY << 16) + (s << 8) + (int)l;
                    for(int idx = 0; idx < bulletIndex; idx++)
                    {
                        if(bulletSprites[idx] == null || bulletSprites[idx].key != compositeKey)
                            continue;
                        actor = bulletSprites[idx];
                        break;
                    }

                    // The spawn result is taken from Actor.pooledActor, which is then cleared.
                    // Only the first 10 spawned actors are kept for lookup, and the list is
                    // emptied when the script completes.
                    if(actor == null)
                    {
                        player.spawn(0, dropOffsetY, 0, 200);
                        actor = Actor.pooledActor;
                        Actor.pooledActor = null;
                        actor.key = compositeKey;
                        if(!isNeutralType(actor.type))
                            actor.state = 2;
                        if(bulletIndex < 10)
                            bulletSprites[bulletIndex++] = actor;
                    }
                    break;
                }
                int pos = scriptOffsets[s][l];
                int playDurMs = 0;
                int loops = 0;
                int endTime = -1;
                // A command block is a little-endian 2-byte start tick, a parameter count and then
                // the ops. Every multi-byte read here takes the low byte first.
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
                        // Extended commands act only on their exact start tick. Their argument
                        // bytes are always skipped, so pos stays aligned with the next op.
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
                        // For op 21, x from -100 to -96 sets the actor state to -1 through 3.
                        // Other negative x values are ignored.
                        if(op == 21 && x < 0)
                        {
                            if(x >= -100 && x <= -96)
                                actor.state = x + 99;
                            continue;
                        }
                        // Up to the start tick, x and y become the movement target. Op 12
                        // subtracts half of a 320x240 screen so the point ends up centred. Ops 11
                        // and 12 then clamp the target so the view stays inside the level; a level
                        // 1000 wide allows x up to 680.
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
                        // A spawned actor whose first block starts at tick 0 is placed on the
                        // point at once rather than sliding there.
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
                            int anim = line[pos];
                            if(anim < 0)
                                anim += 256;
                            actor.setAnim(anim);
                        }
                        pos++;
                        continue;

                    case 23:
                    case 43:
                        if(startTime <= elapsed)
                        {
                            // The shift applies to the sum of the first three bytes
                            int mask = ((line[pos] & 0xff) + ((line[pos + 1] & 0xff) << 8) + (line[pos + 2] & 0xff)) << (16 + ((line[pos + 3] & 0xff) << 24));
                            actor.flags |= mask >> 16;
                            if(!isNeutralType(actor.type))
                                actor.state = actor.flags & 0xf;
                        }
                        pos += 4;
                        continue;

                    case 24:
                    case 44:
                        if(startTime <= elapsed)
                        {
                            // The shift applies to the sum of the first three bytes
                            int mask = ((line[pos] & 0xff) + ((line[pos + 1] & 0xff) << 8) + (line[pos + 2] & 0xff)) << (16 + ((line[pos + 3] & 0xff) << 24));
                            actor.flags &= ~(mask >> 16);
                            if(!isNeutralType(actor.type))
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
                            // Ids from -120 to -1 queue script id+120 to start once this script
                            // completes. Any other id opens a dialog.
                            if(id >= -120 && id < 0)
                            {
                                focusIndex = id + 120;
                                continue;
                            }
                            if(setupDialog(2, id, idx))
                            {
                                changeState(21);
                                activeTrack = -1;
                            }
                        }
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
                    // The remainder gives 1, 2 or 3 for ops 34/37, 35/38 and 36/39. This is the
                    // number of 2-byte arguments that follow.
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
                    // The action fires only on the exact start tick. Two arguments with a first
                    // value of 3 switch to state 15.
                    if(startTime != elapsed)
                        continue;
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

                // The offset moves past this block only once its start tick has been reached.
                // Until then the same block is read again each tick.
                if(startTime == elapsed)
                    scriptOffsets[s][l] = pos;
                else
                if(startTime < elapsed)
                    scriptOffsets[s][l] = pos;
                if(scriptOffsets[s][l] >= line.length - 2)
                {
                    if(line[0] == 3)
                        removeEntity(actor);
                } else
                {
                    completed = false;
                }
                // Eases the camera or actor toward the target by 1/(ticks left + 1) of the
                // remaining distance, so it lands exactly on endTime. For example, position 0,
                // target 300, endTime 10 and elapsed 7 give a move of 300/4 = 75. On the end tick
                // the divisor is 1, so it snaps. The divisor is never zero because endTime is only
                // set while elapsed <= startTime.
                if(endTime >= 0)
                    if(line[0] == 1)
                    {
                        cameraX += (playDurMs - cameraX) / (endTime - elapsed + 1);
                        cameraY += (loops - cameraY) / (endTime - elapsed + 1);
                    } else
                    {
                        actor.posX += (playDurMs - actor.posX) / (endTime - elapsed + 1);
                        actor.posY += (loops - actor.posY) / (endTime - elapsed + 1);
                        actor.updateActor();
                    }
            }

            if(!completed)
                continue;
            // Marks the script finished (-2), which hasRunningScript counts as not running. Any
            // queued script is started only after this script's spawned actors are dropped.
            dragging = false;
            levelTilesB[s] = -2;
            for(int i = 0; i < bulletIndex; i++)
                bulletSprites[i] = null;

            bulletIndex = 0;
            if(focusIndex >= 0)
            {
                startScript(focusIndex);
                focusIndex = -1;
            }
            achievedFlags[s + activeMenuId * 3] = true;
            if(activeMenuId == 13)
            {
                if(s == 2)
                    gameMode = 1;
                else
                if(s == 3)
                {
                    // The save buffer, hero position and state are stored before the state changes
                    // to 66.
                    storeSaveBuffer();
                    saveHeroPosition();
                    saveState();
                    changeState(66);
                }
            } else
            if(activeMenuId == 0 && s == 0)
                gameMode = 1;
        }

    }

    private static int getScriptParam(int op)
    {
        return levelCounts[op - 100];
    }

    private static void loadMidiStreams()
    {
        try
        {
            loadResource("/26");
            for(int i = 0; i < 9; i++)
            {
                byte data[];
                // Tracks with no data leave their stream slot null.
                if((data = loadMidiBytes(i)) != null)
                    midiStreams[i] = new ByteArrayInputStream(data);
            }

            prepareStreams();
        }
        catch(Exception ex) { }
    }

    private static void playTrack(int index, int time, int count)
    {
        if(time == -1 || !goBack)
            return;
        // State 400 is Player.STARTED, so a track already playing is left alone.
        if(musicPlayer != null && musicPlayer.getState() == 400)
            return;
        if(musicPlayer != null)
        {
            stopMusic();
            musicPlayer.close();
            musicTimeMs = -1;
        }

        musicTimeMs = time;
        int idx = time;
        try
        {
            InputStream is;
            (is = midiStreams[idx]).reset();
            musicPlayer = Manager.createPlayer(is, "audio/midi");
            musicPlayer.realize();
            is.close();
        }
        catch(Exception ex) { }
        Player p = musicPlayer;
        try
        {
            // Volume 0 to 10 is scaled to 0 to 100, so 7 gives 70.
            int vol = 100 * musicVolume / 10;
            Controllable p1 = p;
            try
            {
                if(p1 != null)
                    ((VolumeControl)p1.getControl("VolumeControl")).setLevel(vol);
            }
            catch(Exception ex) { }
            // In MMAPI a loop count of -1 repeats indefinitely.
            p.setLoopCount(count);
            p.start();
            lastSavedLevel = -1;
        }
        catch(Exception ex) { }
    }

    private static void stopMusic()
    {
        try
        {
            if(musicPlayer == null)
                return;
            // stop moves a started player to PREFETCHED (300), so both checks run in turn and
            // release its resources.
            if(musicPlayer.getState() == 400)
                musicPlayer.stop();
            if(musicPlayer.getState() == 300)
                musicPlayer.deallocate();
            // musicTimeMs of -1 means nothing is playing.
            musicTimeMs = -1;
        }
        catch(Exception ex) { }
    }

    public static void drawWaveImage(Graphics g, Image img, boolean flip, double amp, int pitch, int srcY, int width, int height, int clipX, int clipW, int x, int y, int rowGap)
    {
        if(img == null)
            return;
        // amp must lie between 0 and 1 inclusive; otherwise an IllegalArgumentException is thrown.
        if(amp < 0.0D || amp > 1.0D)
            throw new IllegalArgumentException();
        if(srcY >= 0 && width >= 0 && height >= 0 && width <= img.getWidth())
            img.getHeight();
        int waveAmp = height >> 3;
        // Centres the image horizontally on x.
        int offX = -(width >> 1);
        streamStart++;
        int _x = clipX;
        int _width = clipW;
        if(x + offX > clipX)
            _x = x + offX;
        if(_x + width > clipX + clipW)
            _width = width - (_x + width - clipX - clipW);
        // Draw the image one row at a time, each row shifted by a sine offset
        for(int i = 0; i < height; i++)
        {
            // The sine phase includes streamStart, which grows by one per call, so the wave moves
            // between frames.
            int offset = (int)((double)(waveAmp * (i + 20)) * Math.sin(((double)waveAmp * (double)(height - i)) / (double)(i + 1) + (double)streamStart) / (double)height * amp);
            // Clamps the row offset so the sampled row stays within 0 to height-1.
            if(i + offset < 0)
                offset = -i;
            else
            if(i + offset >= height)
                offset = (height - i) - 1;
            // A one-pixel-high clip draws a single row of the image per pass.
            g.setClip(_x, y + i, _width, 1);
            // Anchor 20 is TOP|LEFT.
            g.drawImage(img, x + offX, y - srcY - height + 1 + (i << 1) + offset, 20);
        }

        // Restores the full 320x240 screen clip.
        setClipRect(0, 0, 320, 240);
    }

    private static void fillGradient(int left, int top, int dx, int dy, int startAlpha, int endAlpha, int width, int buf[], int bufW)
    {
        if(dx == 0)
        {
            // Horizontal bands with alpha fading in and out over four pixels at each edge
            int pos = bufW * 0;
            // Alpha is kept in 8.8 fixed point. Masking with 0xff00 and shifting left 16 moves the
            // whole part into the alpha byte.
            int cur = startAlpha << 8;
            int end = endAlpha << 8;
            int step = (end - cur) / dy;
            for(int i = 0; i < dy; i++)
            {
                int j = pos;
                int k;
                for(k = 0; k < 4; k++)
                {
                    // The edge pixels ramp alpha in fifths of the current value. With alpha 200,
                    // 51200/5 = 10240 = 0x2800 gives alpha 40 for the first pixel.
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
                int v = cur << 16 | 0xdbdab2;
                for(int k = 0; k < width; k++)
                {
                    buf[j] = v;
                    j += bufW;
                }

                cur += step;
                pos += dir;
                // Moves down one row whenever the accumulated error crosses zero, which keeps the
                // columns along the dx:dy slope.
                if((err += dy << 1) >= 0)
                {
                    pos += bufW;
                    err -= dx << 1;
                }
            }

        }
    }

    private static void updateCameraBounds()
    {
        if(player.velocityX >= 0)
        {
            // The banner starts just off screen on the side the player is heading toward and moves
            // back across the view. It is placed right of the 320-wide screen when moving right or
            // standing still, and left of it otherwise.
            bannerX = randomInRange(cameraX + 320, cameraX + 480);
            bannerSpeed = -1;
        } else
        {
            bannerX = randomInRange(cameraX - 320, cameraX - bannerWidth);
            bannerSpeed = 1;
        }
        bannerY = randomInRange(cameraY, cameraY + 171);
    }

    private static void spawnParticles(int max)
    {
        // Fills every empty slot of the 20. Particles start up to half a screen beyond either side
        // and below the view.
        for(int i = 0; i < 20; i++)
            if(particles[i] == null)
            {
                particles[i] = new Actor();
                particles[i].sprite = sprites[19];
                particles[i].velocityX = randomInRange(-3, 3);
                particles[i].velocityY = randomInRange(-1, -3);
                particles[i].setAnim(0);
                particles[i].posX = cameraX + randomInRange(-160, 480);
                particles[i].posY = cameraY + randomInRange(120, 360);
                particleCount++;
            }

    }

    private static Sprite backSheet;
    public static Sprite sprites[];
    public static int cameraX;
    public static int cameraY;
    public static int cameraX2;
    public static int cameraY2;
    public static int cameraX3;
    public static int cameraY3;
    public static int cameraX4;
    public static int cameraY4;
    private static boolean dragging;
    public static short keyCodes[];
    public static Actor focusSprite;
    public static int enemyCount;
    public static int damageLevel;
    public static boolean levelUnlocked[];
    public static int coinBank;
    public static boolean inputLocked;
    static boolean activeFlags[];
    public static int activeMenuId;
    public static int chapterStep;
    public static boolean bonusFlagA;
    public static boolean allCleared;
    public static boolean titleFlag;
    public static boolean soundOn;
    public static boolean bonusFlagD;
    public static boolean vibrateOn;
    private static int menuPage2;
    private static int levelWidth;
    private static int levelHeight;
    public static int activeTrack;
    private static int focusIndex;
    public static Actor player;
    /**
     * Up to 10 script-spawned actors, found again by key.
     */
    private static Actor bulletSprites[];
    private static int bulletIndex;
    private static int buttonsHeld;
    private static int buttonsPrevious;
    private static int keysHeld;
    private static int keysState;
    private static int accumI;
    private static int accumJ;
    private static int accumK;
    private static int accumL;
    private static byte saveData[];
    private static byte scriptData[][][];
    private static short levelTilesA[];
    /**
     * Per-script tick counter: -1 idle, -2 finished, 0 or above running.
     */
    private static short levelTilesB[];
    /**
     * Read offset of each script line, advanced block by block.
     */
    private static int scriptOffsets[][];
    private static boolean levelLoaded;
    private static boolean achievedFlags[];
    static int gameMode;
    private static int levelCounts[];
    private static Player musicPlayer;
    private static boolean goBack;
    private static int musicTimeMs;
    private static int lastSavedLevel;
    private static InputStream midiStreams[];
    private static int musicVolume;
    private static long streamStart;
    private static int bannerX;
    private static int bannerY;
    private static int bannerSpeed;
    private static int bannerWidth;
    private static Actor particles[];
    private static int particleCount;
}
