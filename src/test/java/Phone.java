import javax.microedition.lcdui.Canvas;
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

	/** Presses and releases a key, holding it over a few frames so the game sees it. */
	static void press(int key)
	{
		Canvas canvas = (Canvas) Display.getDisplay(GameDoMidlet.instance).getCurrent();
		((GameCanvas) canvas).keyPressed(key);
		sleep(150);
		((GameCanvas) canvas).keyReleased(key);
		sleep(150);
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
