import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Boots CovertMIDlet in MicroEmulator the way its Headless launcher does, then holds the game
 * thread and steps the canvas it shows one frame at a time, with keys sent as the device sends
 * them. The MIDlet's classes come from the emulator's class loader, so its fields are read by
 * reflection.
 */
public class GameDriver implements TestRule {
	/**
	 * Soft keys have no Canvas constant, so these raw codes go to keyPressed unchanged and must
	 * equal the codes the game checks for.
	 */
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static final int NUM1 = Canvas.KEY_NUM1;
	static final int NUM5 = Canvas.KEY_NUM5;
	static final int NUM7 = Canvas.KEY_NUM7;

	/** Every URL the MIDlet asked the host to open. */
	final List<String> platformRequests = new ArrayList<String>();
	/**
	 * Set by boot, so they are null until the rule has started and valid only inside a test.
	 */
	MIDlet midlet;
	Canvas canvas;
	private Image image;

	/**
	 * Host side of the emulator with no window, so tests run without a screen.
	 */
	private final EmulatorContext context = new EmulatorContext() {
		private final DisplayComponent displayComponent = new NoUiDisplayComponent();
		private final InputMethod inputMethod = new J2SEInputMethod();
		private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
		private final FontManager fontManager = new J2SEFontManager();

		public DisplayComponent getDisplayComponent() {
			return displayComponent;
		}

		public InputMethod getDeviceInputMethod() {
			return inputMethod;
		}

		public DeviceDisplay getDeviceDisplay() {
			return deviceDisplay;
		}

		public FontManager getDeviceFontManager() {
			return fontManager;
		}

		// Resources resolve through the current MIDlet's class, and so through the loader that
		// loaded it; this works only once a MIDlet is current.
		public InputStream getResourceAsStream(String name) {
			return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
		}

		// Under MIDP, false means the MIDlet need not exit for the request to be served, so a test
		// can check state afterwards.
		public boolean platformRequest(String url) {
			platformRequests.add(url);
			return false;
		}
	};

	/**
	 * Each test gets a fresh boot, because the rule instance is a field of the test class.
	 */
	public Statement apply(final Statement base, Description description) {
		return new Statement() {
			public void evaluate() throws Throwable {
				boot();
				// The game thread takes the canvas's monitor between frames; holding it keeps the
				// thread parked so that only the test paints.
				synchronized (canvas) {
					Thread gameThread = (Thread) get("gameThread");
					// BLOCKED means the thread waits for a monitor. The loop has no limit, so a
					// game thread that never comes back to the canvas lock stalls the test here.
					while (gameThread.getState() != Thread.State.BLOCKED) {
						Thread.sleep(5);
					}
					// The test body runs with the lock held, so the game thread stays parked until
					// the test returns.
					base.evaluate();
				}
			}
		};
	}

	private void boot() throws InterruptedException {
		Common emulator = new Common(context);
		// An in-memory record store keeps saved settings from passing between tests. The device is
		// 240 by 320, the same size as the frame image.
		List<String> params = new ArrayList<String>(Arrays.asList("--quiet", "--rms", "memory", "--resizableDevice", "240", "320", "CovertMIDlet"));
		emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		emulator.initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
		// The MIDlet sets its display on its own time, so this polls for it. A first screen that
		// is not a Canvas fails the cast.
		while (canvas == null) {
			Thread.sleep(5);
			canvas = (Canvas) Display.getDisplay(midlet).getCurrent();
		}
		// Same size as the device screen, so pixel coordinates in tests are screen coordinates.
		image = Image.createImage(240, 320);
	}

	/** Fixes the layouts and shots that the game draws at random. */
	void fixRandom(long seed) {
		try {
			// GameUtil must come from the MIDlet's loader; the test's own loader would give a
			// different class with its own field. Only draws after this call are fixed.
			Field f = canvas.getClass().getClassLoader().loadClass("GameUtil").getDeclaredField("random");
			f.setAccessible(true);
			f.set(null, new Random(seed));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Answers the sound question with the given soft key and skips the logo and title. */
	void toMainMenu(int softKey) {
		// The start test checks the screen once logoTicks reaches 30, so the soft key is sent from
		// that point.
		while (((Number) get("logoTicks")).intValue() < 30) {
			frame();
		}
		press(softKey);
		// Frames alone carry state 2 through; the 5 afterwards passes the screen that follows it.
		while (state() == 2) {
			frame();
		}
		press(NUM5);
	}

	/** From the main menu's first item: loading, then stage 1's story pages up to the placement choice. */
	void newGame() {
		action(Canvas.FIRE, 1);
		while (state() == 1) {
			frame();
		}
		// Each press paints a frame, so the story moves on. A page that never leaves phase 0 keeps
		// this loop going.
		while (phase() == 0) {
			press(NUM5);
		}
	}

	/** From the placement choice: automatic placement accepted, and the hint passed. */
	void autoPlace() {
		// The first 5 takes the first choice, automatic placement, and the second accepts the
		// layout. The third is sent only while phase 50 shows, so no key leaks into battle when it
		// does not.
		press(NUM5, NUM5);
		if (phase() == 50) {
			press(NUM5);
		}
	}

	/**
	 * Manual placement: picks the kind at unitIndex with left and right, takes it, turns it with
	 * 7 when asked, moves it to x, y and presses 5, then runs the frames of the placement.
	 */
	void place(int unitIndex, boolean turn, int x, int y) {
		// The index is read back after every step. A kind the selector cannot reach keeps this
		// loop going.
		while (((Number) get("unitIndex")).intValue() != unitIndex) {
			action(((Number) get("unitIndex")).intValue() < unitIndex ? Canvas.RIGHT : Canvas.LEFT, 1);
		}
		press(NUM5);
		// Turning comes before the move, because turning can shift the cursor to keep the piece on
		// the board.
		if (turn) {
			press(NUM7);
		}
		moveTo(x, y);
		press(NUM5);
		// After the last piece the phase leaves 5, which ends the loop even though confirmingPlace
		// is still set.
		while (phase() == 5 && Boolean.TRUE.equals(get("confirmingPlace"))) {
			frame();
		}
	}

	/** Moves the battle, placement or strike cursor to x, y with the arrow keys. */
	void moveTo(int x, int y) {
		// x is set before y. Each step re-reads the cursor, so a target the cursor cannot reach,
		// such as one past a clamped edge, never ends the loop.
		while (((Number) get("cursorX")).intValue() != x) {
			action(((Number) get("cursorX")).intValue() < x ? Canvas.RIGHT : Canvas.LEFT, 1);
		}
		while (((Number) get("cursorY")).intValue() != y) {
			action(((Number) get("cursorY")).intValue() < y ? Canvas.DOWN : Canvas.UP, 1);
		}
	}

	/** Fires at x, y and runs the frames until the shot and its turn change are over. */
	void fire(int x, int y) {
		moveTo(x, y);
		press(NUM5);
		while (Boolean.TRUE.equals(get("playerFiring"))) {
			frame();
		}
	}

	/**
	 * Runs frames until it is the player's turn in battle again, or the battle is over, and one
	 * more, in which the battle may call the air support. Returns the enemy's shots as x, y, then
	 * 1 when the enemy was hunting before the shot, and the first hit of that hunt.
	 */
	List<int[]> awaitPlayerTurn() {
		List<int[]> shots = new ArrayList<int[]>();
		while (phase() == 10 && !Boolean.TRUE.equals(get("playerTurn"))) {
			// Hunting and the first hit are read before the frame, because the enemy's shot in
			// that frame can change them.
			int hunting = Boolean.TRUE.equals(stat("BattleCanvas", "hunting")) ? 1 : 0;
			int[] first = {((Number) get("firstHitX")).intValue(), ((Number) get("firstHitY")).intValue()};
			frame();
			// A shot is recorded on the frame in which the counter reads 14. Each entry is x, y,
			// hunting, first hit x, first hit y.
			if (((Number) get("frame")).intValue() == 14) {
				shots.add(new int[] {((Number) get("shotX")).intValue(), ((Number) get("shotY")).intValue(), hunting, first[0], first[1]});
			}
		}
		frame();
		return shots;
	}

	/** A round of battle in which the player misses, or the air support aimed at 0, 0. */
	List<int[]> missRound() {
		if (phase() == 15) {
			airStrike(0, 0);
			return awaitPlayerTurn();
		}
		// A cell that is neither hit nor active cannot hit a troop, so the turn passes to the
		// enemy.
		int[] miss = freeCell();
		fire(miss[0], miss[1]);
		return awaitPlayerTurn();
	}

	/** Runs the air support, choosing x, y as its target when asked. */
	void airStrike(int x, int y) {
		while (!Boolean.TRUE.equals(get("choosingTarget"))) {
			frame();
		}
		moveTo(x, y);
		press(NUM5);
		while (phase() == 15) {
			frame();
		}
	}

	/** The cells of one of the board's pieces (a Troop or Building), as x, y pairs. */
	List<int[]> cells(Object piece) {
		List<int[]> cells = new ArrayList<int[]>();
		int left = (Integer) get(piece, "x");
		int top = (Integer) get(piece, "y");
		// The piece is a rectangle. For x 2, y 5, width 1 and height 3, the cells are 2,5, then
		// 2,6, then 2,7.
		for (int x = left; x < left + (Integer) get(piece, "width"); x++) {
			for (int y = top; y < top + (Integer) get(piece, "height"); y++) {
				cells.add(new int[] {x, y});
			}
		}
		return cells;
	}

	/** The first piece with this many cells. */
	Object piece(Object[] pieces, int cells) {
		// Only the cell count is compared, so a 2x2 piece and a 4-long piece would match alike.
		for (Object piece : pieces) {
			if (cells(piece).size() == cells) {
				return piece;
			}
		}
		throw new AssertionError("no piece of " + cells);
	}

	/** Fires at every cell of every troop, which keeps the turn, until the stage is won. */
	void destroyAllTroops() {
		for (Object troop : (Object[]) get("troops")) {
			for (int[] c : cells(troop)) {
				// Cells can already be hit by an earlier blast, and a shot at a hit cell is
				// refused, so those are skipped.
				if (!hit("leftGrid", c[0], c[1])) {
					fire(c[0], c[1]);
				}
			}
		}
	}

	/** Cell x, y of leftGrid (the enemy's board) or rightGrid (the player's). */
	Object cell(String grid, int x, int y) {
		// Grids are indexed [x][y].
		return ((Object[][]) stat("BattleCanvas", grid))[x][y];
	}

	boolean hit(String grid, int x, int y) {
		return (Boolean) get(cell(grid, x, y), "hit");
	}

	/** The first cell of the enemy's board that is neither hit nor part of a troop. */
	int[] freeCell() {
		// The scan runs column by column, so x changes last.
		for (int x = 0; x < 10; x++) {
			for (int y = 0; y < 10; y++) {
				if (!hit("leftGrid", x, y) && !(Boolean) get(cell("leftGrid", x, y), "active")) {
					return new int[] {x, y};
				}
			}
		}
		throw new AssertionError("no free cell left");
	}

	/** Screen pixel of the last frame, as 0xRRGGBB. */
	int pixel(int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// getRGB gives ARGB, and the mask drops alpha so values compare as 0xRRGGBB.
		return rgb[0] & 0xFFFFFF;
	}

	/** The host's handle on the MIDlet, through which it pauses it. */
	MIDletAccess midletAccess() {
		return MIDletBridge.getMIDletAccess(midlet);
	}

	/** Host side: true while CovertMIDlet is still the running MIDlet. */
	boolean running() {
		return MIDletBridge.getCurrentMIDlet() == midlet;
	}

	/**
	 * keyPressed and keyReleased go straight to the canvas, and one frame follows each key, so
	 * each key's effect is painted before the next key.
	 */
	void press(int... keyCodes) {
		for (int keyCode : keyCodes) {
			call("keyPressed", int.class, keyCode);
			call("keyReleased", int.class, keyCode);
			frame();
		}
	}

	/** Sends a game action (Canvas.UP, FIRE, ...) with the key code the device gives it. */
	void action(int gameAction, int times) {
		for (int i = 0; i < times; i++) {
			// getKeyCode gives the device's key for the action, so the game sees the code a real
			// press would give.
			press(canvas.getKeyCode(gameAction));
		}
	}

	/** Paints one frame, with a new Graphics as the host gives each paint. */
	void frame() {
		// A new Graphics each frame keeps clip, translation and color from carrying over between
		// paints.
		call("paint", Graphics.class, image.getGraphics());
	}

	void frames(int count) {
		for (int i = 0; i < count; i++) {
			frame();
		}
	}

	int state() {
		return ((Number) get("state")).intValue();
	}

	int phase() {
		return ((Number) get("phase")).intValue();
	}

	/**
	 * getDeclaredField finds only fields declared in the canvas's own class, not inherited ones.
	 * set and call have the same limit.
	 */
	Object get(String field) {
		return read(canvas, canvas.getClass(), field);
	}

	Object get(Object target, String field) {
		return read(target, target.getClass(), field);
	}

	/**
	 * The class is loaded through the MIDlet's loader, so its static fields are the ones the game
	 * uses.
	 */
	Object stat(String className, String field) {
		try {
			return read(null, canvas.getClass().getClassLoader().loadClass(className), field);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	void set(String field, Object value) {
		try {
			Field f = canvas.getClass().getDeclaredField(field);
			f.setAccessible(true);
			f.set(canvas, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Object read(Object target, Class<?> type, String field) {
		try {
			Field f = type.getDeclaredField(field);
			f.setAccessible(true);
			return f.get(target);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private void call(String method, Class<?> parameter, Object argument) {
		try {
			Method m = canvas.getClass().getDeclaredMethod(method, parameter);
			m.setAccessible(true);
			m.invoke(canvas, argument);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
