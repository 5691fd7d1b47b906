/*
 * Starts the game in the MIDlet constructor: it creates, starts and shows a BattleCanvas and keeps
 * a static instance. pauseApp pauses the canvas, and destroyApp only signals the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class CovertMIDlet extends MIDlet {
	static CovertMIDlet instance;

	private Display display = null;
	private BattleCanvas game = null;

	public CovertMIDlet() {
		super();
		instance = this;
		display = Display.getDisplay(this);
		try {
			if (game == null) {
				game = new BattleCanvas(this);
			}
			game.start();
			display.setCurrent(game);
		} catch (Exception e) {
			//  Error initializing app
		}
	}

	protected final void startApp() {
	}

	protected final void pauseApp() {
		game.pause();
	}

	protected final void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
}
