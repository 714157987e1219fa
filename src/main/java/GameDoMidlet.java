/*
 * Ties the MIDlet lifecycle to the game: startApp shows a GameCanvas and runs it on a new thread,
 * and pauseApp suspends it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameDoMidlet extends MIDlet {
	static GameDoMidlet instance;
	private static GameCanvas gameCanvas = null;
	private static Display display = null;
	private GameEngine	 engine;

	public GameDoMidlet() {
		instance = this;
		engine = new GameEngine();
	}

	public void startApp() {
		if (display == null) {
			display = Display.getDisplay(this);
		}
		// The canvas is static and created once, so a later startApp after a pause starts no
		// second thread.
		if (gameCanvas == null) {
			gameCanvas = new GameCanvas(instance);
			display.setCurrent(gameCanvas);
			new Thread(gameCanvas).start();
		}
	}

	public void pauseApp() {
		notifyPaused();
		GameCanvas.suspend();
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
