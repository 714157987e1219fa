/**
 * Loads resources one step per call so the work can be spread over many frames, with the static
 * step counter as its only state. A reset puts the counter at -1. The following calls load the
 * sprite named in each loadSteps row, then conditionally load sprite 0, count through idle steps,
 * and finally signal completion through Game.onLoadComplete.
 */
public final class StepRunner implements ResourceTable {
    /**
     * Starts at the default 0, so calling advance without a prior reset begins directly at the
     * first row.
     */
    private static int step;
    // Each row: sprite index to load (-1 for none), unused, optional action value, optional frame value
    private static int[][] loadSteps = {
        {3, 0, -1, -1},
        {-1, 0, -1, -1},
        {7, 0, -1, -1},
        {-1, 0, -1, -1},
        {21, 0, -1, -1},
        {38, 0, -1, -1},
        {-1, 0, -1, -1},
        {-1, 0, -1, -1},
        {-1, 0, -1, -1},
    };

    public static void reset() {
        step = -1;
    }

    public static void advance() {
        try {
            // The first call after a reset only moves the counter to 0 and loads nothing.
            if (step == -1) {
                step = 0;
            } else if (step >= 0 && step < loadSteps.length) {
                // Rows with -1 and sprites that are already loaded are skipped, but the step still
                // advances.
                if (loadSteps[step][0] != -1 && Game.sprites[loadSteps[step][0]] == null) {
                    // Sprites 3 and 7 are spawned at the origin and have their boxes cleared,
                    // rather than taking the row's action and frame values.
                    if (loadSteps[step][0] == 3) {
                        Game.sprites[3] = Game.loadSprite(3);
                        Game.sprites[3].spawnSprite(0, 0, -1, -1);
                        Game.sprites[3].clearBoxes();
                    } else if (loadSteps[step][0] == 7) {
                        Game.sprites[7] = Game.loadSprite(7);
                        Game.sprites[7].spawnSprite(0, 0, -1, -1);
                        Game.sprites[7].clearBoxes();
                    } else {
                        Game.sprites[loadSteps[step][0]] = Game.loadSprite(loadSteps[step][0]);
                        if (loadSteps[step][2] != -1) {
                            Game.sprites[loadSteps[step][0]].setActionAt(0, loadSteps[step][2]);
                        }
                        if (loadSteps[step][3] != -1) {
                            Game.sprites[loadSteps[step][0]].setFrameAt(0, loadSteps[step][3]);
                        }
                        Game.sprites[loadSteps[step][0]].applySpeed(0);
                    }
                }
                step++;
            } else if (step == loadSteps.length) {
                // With nine rows this runs at step 9, and it loads sprite 0 only when the flag
                // check on Game.state is false.
                if (!Game.checkFlag(Game.state)) {
                    Game.sprites[0] = Game.loadSprite(0);
                    Game.animFrame = 0;
                    Game.sprites[0].setAnimFrame(Game.animFrame);
                    Game.sprites[0].applySpeed(0);
                }
                step++;
            } else if (step == loadSteps.length + 1) {
                // Steps 10 through 24 only increment the counter.
                step++;
            } else if (step == loadSteps.length + 2) {
                step++;
            } else if (step == loadSteps.length + 3) {
                step++;
            } else if (step == loadSteps.length + 4) {
                step++;
            } else if (step == loadSteps.length + 5) {
                step++;
            } else if (step == loadSteps.length + 6) {
                step++;
            } else if (step == loadSteps.length + 7) {
                step++;
            } else if (step == loadSteps.length + 8) {
                step++;
            } else if (step == loadSteps.length + 9) {
                step++;
            } else if (step == loadSteps.length + 10) {
                step++;
            } else if (step == loadSteps.length + 11) {
                step++;
            } else if (step == loadSteps.length + 12) {
                step++;
            } else if (step == loadSteps.length + 13) {
                step++;
            } else if (step == loadSteps.length + 14) {
                step++;
            } else if (step == loadSteps.length + 15) {
                step++;
            } else if (step == loadSteps.length + 16) {
                // This runs at step 25 (9 + 16). The counter then becomes 26, which matches no
                // branch, so later calls do nothing until reset.
                Game.onLoadComplete();
                step++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
