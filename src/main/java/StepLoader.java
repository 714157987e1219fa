/**
 * Loads stage sprites into GameCanvas.sprites one piece per runStep call, driven by a static step
 * counter. reset sets the counter to -1. The first call after that only moves it to 0, the next
 * nine walk stepTable, and the following seventeen run fixed steps, many of which only advance.
 * Once the counter reaches 26, no branch matches and calls change nothing until reset runs again.
 * A partner sprite loaded only to configure another is cleared from its slot right afterwards.
 */
public final class StepLoader implements Stepper
{
    /**
     * Its default of 0 means that without a prior reset, the first call loads stepTable row 0 at
     * once instead of spending a call at -1.
     */
    private static int step;

    // Each row is {spriteIndex, setupMode, xOffset, yOffset}; -1 skips that field.
    // setupMode 0 = set the sprite's action and prepare it right after loading.
    private static int[][] stepTable = {
        // Step 0: sprite 3 (paired with 4)
        {3, 0, -1, -1},
        // Step 1: sprite 11
        {11, 0, -1, -1},
        // Step 2: sprite 7
        {7, 0, -1, -1},
        // Step 3: sprite 14
        {14, 0, -1, -1},
        // Step 4: sprite 21
        {21, 0, -1, -1},
        // Step 5: sprite 38
        {38, 0, -1, -1},
        // Step 6: sprite 23
        {23, 0, -1, -1},
        // Step 7: sprite 39
        {39, 0, -1, -1},
        // Step 8: sprite 9 (paired with 10)
        {9, 0, -1, -1}
    };

    public static void reset()
    {
        step = -1;
    }

    // Loads one piece of the stage per call; each call advances the step counter.
    public static void runStep()
    {
        try
        {
            if(step == -1)
            {
                step++;
                return;
            }
            if(step >= 0 && step < stepTable.length)
            {
                int resourceId = stepTable[step][0];
                // A slot that is already filled is kept as it is, yet the counter still advances,
                // so that step costs one call.
                if(resourceId != -1 && GameCanvas.sprites[resourceId] == null)
                {
                    // Sprites 3, 7 and 9 take their own branches, which ignore the row's setupMode
                    // and offset columns.
                    if(resourceId == 3)
                    {
                        // Sprite 3 is set up with sprite 4 as its partner
                        GameCanvas.sprites[3] = GameCanvas.loadSprite(3);
                        GameCanvas.sprites[4] = GameCanvas.loadSprite(4);
                        GameCanvas.sprites[3].configure(0, 0, -1, GameCanvas.sprites[4]);
                        GameCanvas.sprites[3].release();
                        // Slot 4 is cleared once sprite 3 has been configured with it, so only
                        // slot 3 stays filled; every partner sprite below follows the same
                        // pattern.
                        GameCanvas.sprites[4] = null;
                    }
                    else if(resourceId == 7)
                    {
                        GameCanvas.sprites[7] = GameCanvas.loadSprite(7);
                        GameCanvas.sprites[7].configure(0, 0, -1, -1);
                        GameCanvas.sprites[7].release();
                    }
                    else if(resourceId == 9)
                    {
                        // Sprite 9 is set up with sprite 10 as its partner
                        GameCanvas.sprites[9] = GameCanvas.loadSprite(9);
                        GameCanvas.sprites[10] = GameCanvas.loadSprite(10);
                        GameCanvas.sprites[9].configure(0, 0, -1, GameCanvas.sprites[10]);
                        GameCanvas.sprites[9].release();
                        GameCanvas.sprites[10] = null;
                    }
                    else
                    {
                        // Any other sprite
                        GameCanvas.sprites[resourceId] = GameCanvas.loadSprite(resourceId);
                        // Offsets are set only when a column is not -1; every current row has -1
                        // in both columns, so neither call runs.
                        if(stepTable[step][2] != -1)
                        {
                            GameCanvas.sprites[resourceId].setOffsetX(0, stepTable[step][2]);
                        }
                        if(stepTable[step][3] != -1)
                        {
                            GameCanvas.sprites[resourceId].setOffsetY(0, stepTable[step][3]);
                        }
                        // Every current row has setupMode 0, so sprites 11, 14, 21, 38, 23 and 39
                        // are all configured and released here.
                        if(stepTable[step][1] == 0)
                        {
                            GameCanvas.sprites[resourceId].configure(0, 0, -1, -1);
                            GameCanvas.sprites[resourceId].release();
                        }
                    }
                }
                // If a load above throws, control jumps to the catch before this line, so the
                // counter stays put and the next call retries the same row.
                step++;
                return;
            }
            if(step == stepTable.length)
            {
                // Step 9 skips sprite 0 on levels that isIntroSceneLevel reports, but the counter
                // advances either way.
                if(!GameCanvas.isIntroSceneLevel(GameCanvas.currentLevel))
                {
                    GameCanvas.sprites[0] = GameCanvas.loadSprite(0);
                    GameCanvas.sprites[0].selectPalette(GameCanvas.selectedMode);
                    // selectedMode picks both the palette and the first configure argument; mode 3
                    // also loads sprite 1 as a partner, while other modes pass -1.
                    if(GameCanvas.selectedMode == 3)
                    {
                        GameCanvas.sprites[1] = GameCanvas.loadSprite(1);
                        GameCanvas.sprites[0].configure(GameCanvas.selectedMode, 0, -1, GameCanvas.sprites[1]);
                        GameCanvas.sprites[1] = null;
                    }
                    else
                    {
                        GameCanvas.sprites[0].configure(GameCanvas.selectedMode, 0, -1, -1);
                    }
                    GameCanvas.sprites[0].configure(0, 0, -1, 80);
                }
                step++;
                return;
            }
            // Steps 10, 11, 12, 14, 16, 17, 18, 20, 21, 22 and 24 only advance the counter, each
            // still costing one call.
            if(step == stepTable.length + 1)
            {
                step++;
                return;
            }
            if(step == stepTable.length + 2)
            {
                step++;
                return;
            }
            if(step == stepTable.length + 3)
            {
                step++;
                return;
            }
            if(step == stepTable.length + 4)
            {
                // Step 13 loads the pairs 17/18 and 19/20 only when the first slot of a pair is
                // empty, so each pair is skipped on its own.
                if(GameCanvas.sprites[17] == null)
                {
                    GameCanvas.sprites[17] = GameCanvas.loadSprite(17);
                    GameCanvas.sprites[18] = GameCanvas.loadSprite(18);
                    GameCanvas.sprites[17].configure(0, 0, -1, GameCanvas.sprites[18]);
                    GameCanvas.sprites[17].release();
                    GameCanvas.sprites[18] = null;
                }
                if(GameCanvas.sprites[19] == null)
                {
                    GameCanvas.sprites[19] = GameCanvas.loadSprite(19);
                    GameCanvas.sprites[20] = GameCanvas.loadSprite(20);
                    GameCanvas.sprites[19].configure(0, 0, -1, GameCanvas.sprites[20]);
                    GameCanvas.sprites[19].release();
                    GameCanvas.sprites[20] = null;
                }
                step++;
                return;
            }
            if(step == stepTable.length + 5)
            {
                step++;
                return;
            }
            if(step == stepTable.length + 6)
            {
                // Step 15 advances before loading, so a throw here causes no retry. There is also
                // no null check, so the sprite 11 loaded at table step 1 is replaced.
                step++;
                GameCanvas.sprites[11] = GameCanvas.loadSprite(11);
                GameCanvas.sprites[12] = GameCanvas.loadSprite(12);
                GameCanvas.sprites[11].configure(0, 0, -1, GameCanvas.sprites[12]);
                GameCanvas.sprites[11].release();
                GameCanvas.sprites[12] = null;
                return;
            }
            if(step == stepTable.length + 7)
            {
                step++;
                return;
            }
            if(step == stepTable.length + 8)
            {
                step++;
                return;
            }
            if(step == stepTable.length + 9)
            {
                step++;
                return;
            }
            if(step == stepTable.length + 10)
            {
                step++;
                // Step 19 also advances first. Only slot 24 is tested, so 25 and 27 load together
                // with it or not at all, and release is not called on 25.
                if(GameCanvas.sprites[24] == null)
                {
                    GameCanvas.sprites[24] = GameCanvas.loadSprite(24);
                    GameCanvas.sprites[24].configure(0, 0, -1, -1);
                    GameCanvas.sprites[24].release();
                    GameCanvas.sprites[25] = GameCanvas.loadSprite(25);
                    GameCanvas.sprites[26] = GameCanvas.loadSprite(26);
                    GameCanvas.sprites[25].configure(0, 0, -1, GameCanvas.sprites[26]);
                    GameCanvas.sprites[26] = null;
                    GameCanvas.sprites[27] = GameCanvas.loadSprite(27);
                    GameCanvas.sprites[27].configure(0, 0, -1, -1);
                    GameCanvas.sprites[27].release();
                }
                return;
            }
            if(step == stepTable.length + 11)
            {
                step++;
                return;
            }
            if(step == stepTable.length + 12)
            {
                step++;
                return;
            }
            if(step == stepTable.length + 13)
            {
                step++;
                return;
            }
            if(step == stepTable.length + 14)
            {
                // Step 23 loads the 53/54 pair only on level 12 and only while slot 53 is empty.
                if(GameCanvas.currentLevel == 12 && GameCanvas.sprites[53] == null)
                {
                    GameCanvas.sprites[53] = GameCanvas.loadSprite(53);
                    GameCanvas.sprites[54] = GameCanvas.loadSprite(54);
                    GameCanvas.sprites[53].configure(0, 0, -1, GameCanvas.sprites[54]);
                    GameCanvas.sprites[54] = null;
                }
                step++;
                return;
            }
            if(step == stepTable.length + 15)
            {
                step++;
                return;
            }
            if(step == stepTable.length + 16)
            {
                // Step 25 is the last one: closePack runs after every load in the sequence, and
                // the counter then reaches 26.
                GameCanvas.closePack();
                step++;
                return;
            }
        }
        catch(Exception e)
        {
            // Each Exception is printed and swallowed, so none reaches the caller. A retry happens
            // only when the failure came before step++.
            e.printStackTrace();
        }
    }
}
