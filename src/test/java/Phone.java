import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Test helper: the phone. Starts GameDoMidlet once per test JVM in MicroEmulator, in-process and
 * headless, and drives it with key presses.
 */
final class Phone
{
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	static synchronized void start()
	{
		if (GameDoMidlet.instance == null)
		{
			System.setProperty("java.awt.headless", "true");
			watch();
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameDoMidlet", "--propertiesjad", "GameDoMidlet.jad"});
		}
	}

	/** Waits until the game shows the screen, or fails after the timeout. */
	static void waitFor(int screen, long timeoutMillis)
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		while (GameCanvas.screenState != screen)
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("screen " + screen + " not reached, still on " + GameCanvas.screenState);
			}
			sleep(10);
		}
	}

	/** Player x and script 0's tick, as last seen on screen 8, and the level they were seen on. */
	static volatile int lastPlayerX, lastScriptTick = -1, lastLevel = -1;

	/** Notes the player and script 0 while screen 8 runs, so a test can see them after the screen has gone. */
	private static void watch()
	{
		Thread watcher = new Thread()
		{
			public void run()
			{
				while (true)
				{
					try
					{
						short[] ticks = (short[]) field("scriptTicks");
						Actor player = GameCanvas.player;
						if (GameCanvas.screenState == 8 && player != null && ticks != null && ticks.length > 0)
						{
							lastPlayerX = player.posX;
							lastScriptTick = ticks[0];
							lastLevel = GameCanvas.currentLevel;
						}
					}
					catch (Exception e)
					{
						// a level being released; the next look sees the new one
					}
					Phone.sleep(1);
				}
			}
		};
		watcher.setDaemon(true);
		watcher.start();
	}

	/** Waits until the game shows the screen with the level loaded. */
	static void waitForLevel(int screen, int level, long timeoutMillis)
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		while (GameCanvas.screenState != screen || GameCanvas.currentLevel != level)
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("screen " + screen + " of level " + level + " not reached, on " + GameCanvas.screenState + " of " + GameCanvas.currentLevel);
			}
			sleep(2);
		}
	}

	/** Presses and releases a key, holding it over a few frames so the game sees it. */
	static void press(int key)
	{
		hold(key, 150);
	}

	/** Holds a key down for the given time, then releases it. */
	static void hold(int key, long millis)
	{
		down(key);
		sleep(millis);
		up(key);
	}

	static void down(int key)
	{
		((GameCanvas) Display.getDisplay(GameDoMidlet.instance).getCurrent()).keyPressed(key);
	}

	static void up(int key)
	{
		// A key that ended the game (screen 11) has no display left to be released on.
		if (GameCanvas.screenState != 11)
		{
			((GameCanvas) Display.getDisplay(GameDoMidlet.instance).getCurrent()).keyReleased(key);
		}
		sleep(150);
	}

	/** Starts the game, turns the sound off, skips both intro scenes with BACK and waits for the main menu. */
	static void toMainMenu()
	{
		start();
		waitFor(23, 20000);
		press(RIGHT_SOFT);
		waitForLevel(8, 11, 30000);
		press(RIGHT_SOFT);
		waitForLevel(8, 12, 30000);
		press(RIGHT_SOFT);
		waitFor(2, 5000);
	}

	/** On the main menu, turns the carousel to the item with this text id and chooses it. */
	static void choose(int item) throws Exception
	{
		int[] items = (int[]) field("mainMenuItems");
		while (items[((Integer) field("listCursor")).intValue()] != item)
		{
			press(RIGHT);
		}
		press(FIRE);
	}

	/** From the main menu, a new game in the empty slot 0, up to play on level 0. */
	static void newGame() throws Exception
	{
		choose(338);
		waitFor(19, 5000);
		press(FIRE);
		press(FIRE);
		waitForLevel(8, 0, 30000);
	}

	/** Holds a direction key until the condition holds. */
	static void walk(int key, String what, java.util.function.BooleanSupplier until)
	{
		down(key);
		waitUntil(what, until, 15000);
		up(key);
	}

	/** From play, quits to the title through the pause menu (307, then OK). */
	static void quitToTitle()
	{
		press(LEFT_SOFT);
		press(LEFT);
		press(DOWN);
		press(FIRE);
		waitFor(48, 2000);
		press(FIRE);
		waitFor(2, 5000);
	}

	/** On level 0, walks with the key to the person who ends the chapter, talks and ends it: the story page, then a key. */
	static void toChapterEnd(int key) throws Exception
	{
		walk(key, "the person who ends the chapter", () -> GameCanvas.talkPartner != null && GameCanvas.talkPartner.id == 11);
		press(FIRE);
		waitFor(21, 2000);
		nextLine();
		nextLine();
		waitFor(15, 2000);
		sleep(1000);
		press(FIRE);
	}

	/** In the rhythm game, presses each note's digit while the note is in the hit zone (or none), until the result shows. */
	static void playRhythm(boolean hit) throws Exception
	{
		waitFor(17, 5000);
		while (((Integer) field("rhythmPhase")).intValue() == 0 && GameCanvas.screenState == 17)
		{
			int[][] notes = (int[][]) field("notes");
			int[] note = notes[((Integer) field("noteIndex")).intValue()];
			if (hit && note[3] < 0 && note[1] > 86 && note[1] < 110)
			{
				press('0' + note[0]);
			}
			sleep(2);
		}
	}

	/** Waits until the dialog's line is shown in full, then presses OK. */
	static void nextLine() throws Exception
	{
		waitUntil("the line shown", () -> {
			try
			{
				return ((Integer) field("dialogAnimTimer")).intValue() >= 70;
			}
			catch (Exception e)
			{
				throw new RuntimeException(e.toString());
			}
		}, 3000);
		press(FIRE);
	}

	/** Waits until the game has ended: its loop left and the MIDlet destroyed. */
	static void waitForEnd(long timeoutMillis) throws Exception
	{
		java.lang.reflect.Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
		destroyed.setAccessible(true);
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!destroyed.getBoolean(GameDoMidlet.instance))
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError("the game did not end, on screen " + GameCanvas.screenState);
			}
			sleep(10);
		}
	}

	/** Waits until the condition holds, or fails after the timeout. */
	static void waitUntil(String what, java.util.function.BooleanSupplier condition, long timeoutMillis)
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
			{
				throw new AssertionError(what);
			}
			sleep(10);
		}
	}

	/** Reads a private static field of GameCanvas. */
	static Object field(String name) throws Exception
	{
		java.lang.reflect.Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e.toString());
		}
	}
}
