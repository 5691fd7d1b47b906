/*
 * Each test starts from a freshly booted MIDlet whose game thread the GameDriver rule keeps
 * parked, so the game moves only when the test presses a key or paints a frame. The driver's
 * helpers (toMainMenu, newGame, autoPlace, fire, missRound) carry a test from the logo to the
 * screen it checks. Checks read the canvas's and BattleCanvas's fields through the driver, pixels
 * of the last painted frame, and host-side effects such as platform requests and whether the
 * MIDlet is still current. fixRandom, called after the menu is reached and before newGame, makes
 * layouts and enemy shots repeat. shotsAt and assertValidLayout count and check the boards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Rule;
import org.junit.Test;

/** One test a job of ../shared/jobs.md, each played through the keys from the MIDlet's start. */
public class JobsTest {
	/**
	 * RulesTest compares against this too; each test that ends through the portal expects it as
	 * the one and only platform request.
	 */
	static final String PORTAL = "http://portal.example/spchannel.do?url=http://games.example/wap/s.do?j=3channel";

	/**
	 * JUnit builds a new test instance, and so a new driver, for each test, so each test boots its
	 * own emulator and starts from the logo.
	 */
	@Rule
	public GameDriver game = new GameDriver();

	@Test
	public void startShowsTheLogoThenTheSoundQuestion() {
		// The thread exists and is alive but stays blocked, because the rule holds the canvas's
		// monitor while the test body runs.
		assertTrue(((Thread) game.get("gameThread")).isAlive());
		assertEquals(13, game.state());
		game.frame();
		assertTrue(((Number) game.get("logoTicks")).intValue() <= 20);
		// pixel reads the image that the preceding frame call painted, so each colour check must
		// come after a frame.
		assertEquals(0xB42828, game.pixel(120, 160));
		while (((Number) game.get("logoTicks")).intValue() < 30) {
			game.frame();
		}
		assertEquals(0x3C3C8C, game.pixel(120, 300));
	}

	@Test
	public void soundQuestionThenLogoAnimationTitleAndMenu() {
		// Runs a fixed 30 frames here instead of polling logoTicks as toMainMenu does.
		game.frames(30);
		game.press(GameDriver.RIGHT_SOFT);
		// The right soft key answers no; soundOn is a static of GameUtil, read through the
		// MIDlet's class loader.
		assertFalse((Boolean) game.stat("GameUtil", "soundOn"));
		assertEquals(2, game.state());
		while (game.state() == 2) {
			game.frame();
		}
		assertEquals(12, game.state());
		// toMainMenu presses 5 at this point; 7 leads to the same state 3, which the menu's
		// screens return to in the later tests.
		game.press(GameDriver.NUM7);
		assertEquals(3, game.state());
	}

	@Test
	public void mainMenuMovesAndPicks() {
		game.toMainMenu(GameDriver.LEFT_SOFT);
		// The menu starts on index 0, so two downs reach 2 and one up comes back to 1; the left
		// soft key then picks that item like FIRE does in the sound setting test.
		game.action(Canvas.DOWN, 2);
		game.action(Canvas.UP, 1);
		assertEquals(1, ((Number) game.get("menuIndex")).intValue());
		game.press(GameDriver.LEFT_SOFT);
		assertEquals(7, game.state());
	}

	@Test
	public void newGameLoadsThenTellsStageOneUpToThePlacementChoice() {
		game.toMainMenu(GameDriver.LEFT_SOFT);
		game.action(Canvas.FIRE, 1);
		assertEquals(1, game.state());
		// Three frames into loading, one pixel of the loading screen is checked before loading is
		// waited out.
		game.frames(3);
		assertEquals(0xFFFFFF, game.pixel(61, 101));
		while (game.state() == 1) {
			game.frame();
		}
		assertEquals(4, game.state());
		assertEquals(0, game.phase());
		game.frame();
		assertEquals("我们的战争已经进入", ((String[]) game.get("storyLines"))[0]);
		// Three presses of 5 page through the story until the map is shown, and a fourth reaches
		// phase 4, where newGame also stops.
		game.press(GameDriver.NUM5, GameDriver.NUM5, GameDriver.NUM5);
		assertTrue((Boolean) game.get("showMap"));
		game.press(GameDriver.NUM5);
		assertEquals(4, game.phase());
	}

	@Test
	public void automaticPlacementLaysTenPiecesApartAndAgain() {
		game.toMainMenu(GameDriver.LEFT_SOFT);
		game.newGame();
		// Here 5 takes automatic placement (phase 6) and 7 lays the buildings again.
		game.press(GameDriver.NUM5);
		assertEquals(6, game.phase());
		// The array is cloned because the field is read again after 7, and the later check needs
		// the first layout's pieces as they were.
		Object[] first = ((Object[]) game.get("buildings")).clone();
		assertValidLayout(first);
		game.press(GameDriver.NUM7);
		Object[] again = (Object[]) game.get("buildings");
		assertValidLayout(again);
		assertFalse(Arrays.asList(first).contains(again[0]));
		// This 5 and the next are the same two presses that autoPlace makes: accept, then pass the
		// hint at phase 50.
		game.press(GameDriver.NUM5);
		assertEquals(50, game.phase());
		game.press(GameDriver.NUM5);
		assertEquals(10, game.phase());
	}

	@Test
	public void manualPlacementLaysEveryPieceWhereItIsPut() {
		game.toMainMenu(GameDriver.LEFT_SOFT);
		game.newGame();
		// Moving down selects manual placement, phase 5.
		game.action(Canvas.DOWN, 1);
		game.press(GameDriver.NUM5);
		assertEquals(5, game.phase());
		// Kinds 0 to 3 are placed 1, 2, 3 and 4 times, matching the 4, 3, 2 and 1 cell pieces of a
		// valid layout; every position keeps a free row or column to the next piece, e.g. the 2x2
		// at 0, 0 ends at 1, 1 and the next row used is 3.
		game.place(0, false, 0, 0);
		game.place(1, false, 4, 0);
		game.place(1, true, 9, 0);
		game.place(2, false, 0, 3);
		game.place(2, false, 3, 3);
		game.place(2, true, 6, 2);
		game.place(3, false, 0, 6);
		game.place(3, false, 2, 6);
		game.place(3, false, 4, 6);
		game.place(3, false, 6, 6);
		assertEquals(7, game.phase());
		assertValidLayout((Object[]) game.get("buildings"));
		// The third piece was placed turned at 9, 0, so it stands one column wide at x 9 and three
		// cells high.
		Object vertical = ((Object[]) game.get("buildings"))[2];
		assertEquals(9, game.get(vertical, "x"));
		assertEquals(3, game.get(vertical, "height"));
		game.press(GameDriver.NUM5);
		assertEquals(50, game.phase());
	}

	@Test
	public void battleHitsKeepTheTurnAndMissesPassItToTheEnemy() {
		game.toMainMenu(GameDriver.LEFT_SOFT);
		game.fixRandom(3);
		game.newGame();
		game.autoPlace();
		// Six steps right and six down leave the cursor on the corner cell 9, 9.
		game.action(Canvas.RIGHT, 6);
		game.action(Canvas.DOWN, 6);
		assertEquals(9, ((Number) game.get("cursorX")).intValue());
		assertEquals(9, ((Number) game.get("cursorY")).intValue());
		// A one-cell troop falls to a single shot: its cellCount drops to 0, troopCount to 9, and
		// the player keeps the turn with a combo of 1.
		Object troop = game.piece((Object[]) game.get("troops"), 1);
		int x = (Integer) game.get(troop, "x");
		int y = (Integer) game.get(troop, "y");
		game.fire(x, y);
		assertEquals(0, game.get(troop, "cellCount"));
		assertEquals(9, ((Number) game.stat("BattleCanvas", "troopCount")).intValue());
		assertTrue((Boolean) game.get("playerTurn"));
		assertEquals(1, ((Number) game.get("comboCount")).intValue());
		// The loops clamp to the board, so for a troop at 0, 5 they check x 0 to 1 and y 4 to 6,
		// all of which must be marked hit around the wreck.
		for (int i = Math.max(0, x - 1); i <= Math.min(9, x + 1); i++) {
			for (int j = Math.max(0, y - 1); j <= Math.min(9, y + 1); j++) {
				assertTrue(game.hit("leftGrid", i, j));
			}
		}
		// the wreck stands left of its blast
		assertEquals(0x3C3C3C, game.pixel((x << 4) + 8 - 3, (y << 4) + 48 + 30 + 14));

		// freeCell avoids hit and troop cells, so this shot misses and hands the turn over; the
		// player's board has no hit cell until the enemy's turn has run.
		int[] miss = game.freeCell();
		game.fire(miss[0], miss[1]);
		assertFalse((Boolean) game.get("playerTurn"));
		assertEquals(0, shotsAt("rightGrid"));
		game.awaitPlayerTurn();
		assertTrue(shotsAt("rightGrid") >= 1);

		// In battle, 7 toggles the static showGrid off and back on.
		game.press(GameDriver.NUM7);
		assertFalse((Boolean) game.stat("BattleCanvas", "showGrid"));
		game.press(GameDriver.NUM7);
		assertTrue((Boolean) game.stat("BattleCanvas", "showGrid"));
	}

	@Test
	public void airSupportBombsACrossThatDamagesTheTroopsOnIt() {
		game.toMainMenu(GameDriver.LEFT_SOFT);
		game.fixRandom(3);
		game.newGame();
		game.autoPlace();
		// Missed rounds go on until the battle moves to phase 15 instead of back to phase 10.
		while (game.phase() == 10) {
			game.missRound();
		}
		assertEquals(15, game.phase());
		assertTrue(((Number) game.get("turnCount")).intValue() > 3);
		game.frame();
		assertTrue((Boolean) game.get("showTopTalk"));
		while (!Boolean.TRUE.equals(game.get("showBottomTalk"))) {
			game.frame();
		}
		while (!Boolean.TRUE.equals(game.get("choosingTarget"))) {
			game.frame();
		}
		Object[] troops = (Object[]) game.get("troops");
		// The target is the first cell of the four-cell troop; cells lists x outer and y inner, so
		// it is the troop's top-left cell.
		int[] target = game.cells(game.piece(troops, 4)).get(0);
		int[] damage = new int[troops.length];
		// Expected cellCount per troop: its cells on the target's row or column that are not yet
		// hit are subtracted, floored at 0; for the 2x2 itself, three of its four cells share the
		// target's row or column, so a cellCount of 4 with none hit would drop to 1.
		for (int t = 0; t < troops.length; t++) {
			for (int[] c : game.cells(troops[t])) {
				if ((c[0] == target[0] || c[1] == target[1]) && !game.hit("leftGrid", c[0], c[1])) {
					damage[t]++;
				}
			}
			damage[t] = Math.max(0, (Integer) game.get(troops[t], "cellCount") - damage[t]);
		}
		game.moveTo(target[0], target[1]);
		game.press(GameDriver.NUM5);
		while (!Boolean.TRUE.equals(game.get("planeFlying"))) {
			game.frame();
		}
		while (game.phase() == 15) {
			game.frame();
		}
		// Every cell up to four away along the row and column, within the board, must be hit; for
		// a target at 2, 5 that is x 0 to 6 on row 5 and y 1 to 9 on column 2.
		for (int d = -4; d <= 4; d++) {
			if (target[0] + d >= 0 && target[0] + d <= 9) {
				assertTrue(game.hit("leftGrid", target[0] + d, target[1]));
			}
			if (target[1] + d >= 0 && target[1] + d <= 9) {
				assertTrue(game.hit("leftGrid", target[0], target[1] + d));
			}
		}
		for (int t = 0; t < troops.length; t++) {
			assertEquals(damage[t], game.get(troops[t], "cellCount"));
		}
		assertEquals(0, ((Number) game.get("airSupportLeft")).intValue());
	}

	@Test
	public void victoriesLeadThroughEveryStageToTheEnding() {
		// Seed 5 fixes the layouts of all five stages, so the loop below does not depend on
		// chance.
		game.toMainMenu(GameDriver.LEFT_SOFT);
		game.fixRandom(5);
		game.newGame();
		for (int stage = 1; stage <= 5; stage++) {
			game.autoPlace();
			assertEquals(stage, ((Number) game.stat("BattleCanvas", "stage")).intValue());
			game.destroyAllTroops();
			assertEquals(20, game.phase());
			game.frame();
			assertEquals(0xC8AA28, game.pixel(120, 160));
			while (game.phase() == 20) {
				game.frame();
			}
			assertEquals(0, game.phase());
			game.frame();
			if (stage == 4) {
				assertEquals("报告长官", ((String[]) game.get("storyLines"))[0]);
			} else if (stage < 4) {
				assertTrue((Boolean) game.get("showMap"));
			}
			// After stage 5 the loop is skipped, so the ending's story stays on screen for the
			// check below.
			while (game.phase() == 0 && stage < 5) {
				game.press(GameDriver.NUM5);
			}
		}
		assertEquals("最终", ((String[]) game.get("storyLines"))[0]);
		// Two presses end the ending; state 2 follows and the static stage counter is back at 1.
		game.press(GameDriver.NUM5, GameDriver.NUM5);
		assertEquals(2, game.state());
		assertEquals(1, ((Number) game.stat("BattleCanvas", "stage")).intValue());
	}

	@Test
	public void pauseMenuLeadsBackToBattleSettingsHelpOrTheMainMenu() {
		game.toMainMenu(GameDriver.LEFT_SOFT);
		game.newGame();
		// With sound answered yes, a game in progress has a music player; the pause state 11
		// releases it to null.
		assertNotNull(game.stat("MusicPlayer", "player"));
		game.press(GameDriver.RIGHT_SOFT);
		assertEquals(11, game.state());
		assertNull(game.stat("MusicPlayer", "player"));
		game.action(Canvas.FIRE, 1);
		assertEquals(4, game.state());
		// Item 1 opens the same screen as the main menu's item 1 (state 7), item 2 state 6; the
		// right soft key returns to the pause menu with the cursor still on that item, so the same
		// number of ups brings it back to 0 and FIRE resumes.
		for (int item = 1; item <= 2; item++) {
			game.press(GameDriver.RIGHT_SOFT);
			game.action(Canvas.DOWN, item);
			game.action(Canvas.FIRE, 1);
			assertEquals(item == 1 ? 7 : 6, game.state());
			game.press(GameDriver.RIGHT_SOFT);
			assertEquals(11, game.state());
			game.action(Canvas.UP, item);
			game.action(Canvas.FIRE, 1);
		}
		// Item 3 asks first: the right soft key answers back into the game, state 4, and the left
		// soft key leaves to the main menu, state 3.
		game.press(GameDriver.RIGHT_SOFT);
		game.action(Canvas.DOWN, 3);
		game.action(Canvas.FIRE, 1);
		game.press(GameDriver.RIGHT_SOFT);
		assertEquals(4, game.state());
		game.press(GameDriver.RIGHT_SOFT);
		game.action(Canvas.DOWN, 3);
		game.action(Canvas.FIRE, 1);
		game.press(GameDriver.LEFT_SOFT);
		assertEquals(3, game.state());
	}

	@Test
	public void soundSettingSwitchesAtOnceAndBattlePlaysTheMusic() {
		// Sound is answered no here, so the LEFT press in the settings is what turns it on, and
		// the left soft key keeps the change.
		game.toMainMenu(GameDriver.RIGHT_SOFT);
		game.action(Canvas.DOWN, 1);
		game.action(Canvas.FIRE, 1);
		assertEquals(7, game.state());
		game.action(Canvas.LEFT, 1);
		assertTrue((Boolean) game.stat("GameUtil", "soundOn"));
		game.press(GameDriver.LEFT_SOFT);
		assertEquals(3, game.state());
		assertTrue((Boolean) game.stat("GameUtil", "soundOn"));
		// The menu stays on index 1 after the settings, so one up returns to the first item that
		// newGame expects.
		game.action(Canvas.UP, 1);
		game.newGame();
		Player player = (Player) game.stat("MusicPlayer", "player");
		assertEquals(Player.STARTED, player.getState());
		assertEquals("audio/midi", player.getContentType());
		// iLoopCount is a field of the emulator's player; -1 means the music loops without end.
		assertEquals(-1, game.get(player, "iLoopCount"));
	}

	@Test
	public void helpAndAboutDrawTheirScreensAndRightSoftGoesBack() {
		game.toMainMenu(GameDriver.LEFT_SOFT);
		// The menu keeps its index after returning: two downs reach index 2, and later one more
		// down reaches index 3.
		game.action(Canvas.DOWN, 2);
		game.action(Canvas.FIRE, 1);
		assertEquals(6, game.state());
		assertEquals(0x46465A, game.pixel(20, 40));
		game.press(GameDriver.RIGHT_SOFT);
		assertEquals(3, game.state());
		game.action(Canvas.DOWN, 1);
		game.action(Canvas.FIRE, 1);
		assertEquals(8, game.state());
		assertEquals(0x323246, game.pixel(230, 200));
		assertEquals(0x785050, game.pixel(190, 300));
		game.press(GameDriver.RIGHT_SOFT);
		assertEquals(3, game.state());
	}

	@Test
	public void moreGamesOpensThePortalAndEnds() {
		game.toMainMenu(GameDriver.LEFT_SOFT);
		// Index 4 sends the portal request, which the driver records and answers false, and the
		// MIDlet ends.
		game.action(Canvas.DOWN, 4);
		game.action(Canvas.FIRE, 1);
		assertEquals(Collections.singletonList(PORTAL), game.platformRequests);
		assertFalse(game.running());
	}

	@Test
	public void exitAsksThenEndsOnRightSoft() {
		game.toMainMenu(GameDriver.LEFT_SOFT);
		// Index 5 asks first; the left soft key cancels and the index is kept, so FIRE asks again.
		game.action(Canvas.DOWN, 5);
		game.action(Canvas.FIRE, 1);
		assertEquals(15, game.state());
		game.press(GameDriver.LEFT_SOFT);
		assertEquals(3, game.state());
		game.action(Canvas.FIRE, 1);
		// The right soft key moves to state 14, where the MIDlet still runs until a second right
		// soft press ends it without any platform request.
		game.press(GameDriver.RIGHT_SOFT);
		assertEquals(14, game.state());
		game.frame();
		assertTrue(game.running());
		game.press(GameDriver.RIGHT_SOFT);
		assertFalse(game.running());
		assertTrue(game.platformRequests.isEmpty());
	}

	@Test
	public void hostPauseShowsReturnScreenAndLeftSoftResumesWithMusic() {
		game.toMainMenu(GameDriver.LEFT_SOFT);
		game.newGame();
		// The host pauses the MIDlet directly, as the emulator would; this gives state 16 and
		// releases the player.
		game.midletAccess().pauseApp();
		assertEquals(16, game.state());
		assertNull(game.stat("MusicPlayer", "player"));
		game.frame();
		// In state 16 the 5 key is ignored; the left soft key resumes at the same phase 4 and
		// starts the music again.
		game.press(GameDriver.NUM5);
		assertEquals(16, game.state());
		game.press(GameDriver.LEFT_SOFT);
		assertEquals(4, game.state());
		assertEquals(4, game.phase());
		assertEquals(Player.STARTED, ((Player) game.stat("MusicPlayer", "player")).getState());
	}

	/**
	 * Counts the hit cells of the whole 10 by 10 board.
	 */
	int shotsAt(String grid) {
		int shots = 0;
		for (int x = 0; x < 10; x++) {
			for (int y = 0; y < 10; y++) {
				shots += game.hit(grid, x, y) ? 1 : 0;
			}
		}
		return shots;
	}

	/** One 2x2, two 3-long, three 2-long and four single pieces, none touching another. */
	void assertValidLayout(Object[] pieces) {
		// A piece's own cells join all only after its loop, so each cell is checked against
		// earlier pieces only; differing by at most 1 in both x and y means touching, e.g. 2, 2
		// against 3, 3.
		List<Integer> sizes = new ArrayList<Integer>();
		List<int[]> all = new ArrayList<int[]>();
		for (Object p : pieces) {
			List<int[]> cells = game.cells(p);
			sizes.add(cells.size());
			for (int[] c : cells) {
				assertTrue(c[0] >= 0 && c[0] < 10 && c[1] >= 0 && c[1] < 10);
				for (int[] other : all) {
					assertTrue(Math.abs(c[0] - other[0]) > 1 || Math.abs(c[1] - other[1]) > 1);
				}
			}
			all.addAll(cells);
		}
		// Sorted sizes must be one 4, two 3, three 2 and four 1; the static buildingCount must
		// count all ten.
		Collections.sort(sizes);
		assertEquals(Arrays.asList(1, 1, 1, 1, 2, 2, 2, 3, 3, 4), sizes);
		assertEquals(10, ((Number) game.stat("BattleCanvas", "buildingCount")).intValue());
	}
}
