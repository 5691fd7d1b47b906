/*
 * Each test drives the game through the same GameDriver keys and frames into one rule that the
 * tests of the jobs take for granted: menu wrapping, where placement and shots are refused, the
 * enemy's hunt, when air support comes, losing, the sound setting, how damage falls on troops and
 * the exit screen. Seeded runs make the enemy's behaviour and the layouts repeat, and the two
 * tests that loop until the enemy has acted carry a time limit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.Rule;
import org.junit.Test;

/** The rules that the jobs rest on, where a fault would hide. */
public class RulesTest {
	@Rule
	public GameDriver game = new GameDriver();

	/**
	 * The menu has six items, 0 to 5, and left and right move through it like up and down.
	 */
	@Test
	public void mainMenuWrapsBothWays() {
		game.toMainMenu(GameDriver.LEFT_SOFT);
		game.action(Canvas.UP, 1);
		assertEquals(5, menuIndex());
		game.action(Canvas.RIGHT, 1);
		assertEquals(0, menuIndex());
		game.action(Canvas.LEFT, 1);
		assertEquals(5, menuIndex());
		game.action(Canvas.DOWN, 1);
		assertEquals(0, menuIndex());
	}

	@Test
	public void manualPlacementRefusesTakenAndBorderingCellsKeepsTheCursorOnTheBoardAndRestarts() {
		game.toMainMenu(GameDriver.LEFT_SOFT);
		game.newGame();
		game.action(Canvas.DOWN, 1);
		game.press(GameDriver.NUM5);
		// The 2x2 at 4, 4 covers 4 to 5 on both axes; a piece at 4, 4 would overlap it and one at
		// 4, 6 would touch its bottom row, so both are refused and canPlace stays false.
		game.place(0, false, 4, 4);
		assertEquals(1, buildingCount());
		for (int y : new int[] {4, 6}) {
			game.place(1, false, 4, y);
			assertEquals(1, buildingCount());
			assertFalse((Boolean) game.get("canPlace"));
		}
		// Ten moves each way stop at the edge: x 7 keeps a three-long horizontal piece on cells 7
		// to 9, and after 7 turns it, y drops from 9 to 7 so it fits rows 7 to 9.
		game.action(Canvas.DOWN, 10);
		game.action(Canvas.RIGHT, 10);
		assertEquals(7, ((Number) game.get("cursorX")).intValue());
		assertEquals(9, ((Number) game.get("cursorY")).intValue());
		game.press(GameDriver.NUM7);
		assertEquals(7, ((Number) game.get("cursorY")).intValue());
		game.press(GameDriver.NUM5);
		// These frames let the placement finish before the count is read.
		game.frames(5);
		assertEquals(2, buildingCount());
		// Pressing 1 after 5 leads to phase 7, where 5 clears every building, goes back to phase 5
		// and resets kind 0 to one piece left.
		game.press(GameDriver.NUM5, GameDriver.NUM1);
		assertEquals(7, game.phase());
		game.press(GameDriver.NUM5);
		assertEquals(5, game.phase());
		assertEquals(0, buildingCount());
		assertEquals(1, ((byte[]) game.get("unitCounts"))[0]);
	}

	@Test
	public void aShotAtACellAlreadyHitIsRefused() {
		game.toMainMenu(GameDriver.LEFT_SOFT);
		game.newGame();
		game.autoPlace();
		int[] cell = game.cells(game.piece((Object[]) game.get("troops"), 4)).get(0);
		// The first shot hits the four-cell troop and keeps the turn; a second 5 on the same cell
		// starts no shot and leaves the combo at 1.
		game.fire(cell[0], cell[1]);
		game.press(GameDriver.NUM5);
		assertFalse((Boolean) game.get("playerFiring"));
		assertEquals(1, ((Number) game.get("comboCount")).intValue());
	}

	@Test(timeout = 60000)
	public void theEnemyHuntsAroundItsHitUntilThePieceFalls() {
		game.toMainMenu(GameDriver.LEFT_SOFT);
		game.fixRandom(2);
		game.newGame();
		game.autoPlace();
		int hunts = 0;
		// Only enemy shots fired while hunting count; each must lie within 3 cells of the hunt's
		// first hit on both axes, e.g. a first hit at 4, 4 allows 1 to 7.
		while (hunts < 12) {
			for (int[] shot : game.missRound()) {
				if (shot[2] == 1) {
					hunts++;
					assertTrue(Math.abs(shot[0] - shot[3]) <= 3 && Math.abs(shot[1] - shot[4]) <= 3);
				}
			}
		}
		int fallen = 0;
		for (Object building : (Object[]) game.get("buildings")) {
			// One-cell buildings are left out, since they need no hunt to fall.
			fallen += (Integer) game.get(building, "cellCount") == 0 && game.cells(building).size() > 1 ? 1 : 0;
		}
		assertTrue(fallen >= 2);
	}

	@Test
	public void airSupportComesOnceAStageAndOnlyInStagesOneToThree() {
		game.toMainMenu(GameDriver.LEFT_SOFT);
		game.fixRandom(4);
		game.newGame();
		for (int stage = 1; stage <= 4; stage++) {
			game.autoPlace();
			int came = 0;
			// Rounds that start in phase 15 count as air support; missRound then aims it at 0, 0.
			for (int round = 0; round < 8; round++) {
				came += game.phase() == 15 ? 1 : 0;
				game.missRound();
			}
			assertEquals("stage " + stage, stage < 4 ? 1 : 0, came);
			game.destroyAllTroops();
			while (game.phase() == 20) {
				game.frame();
			}
			while (game.phase() == 0) {
				game.press(GameDriver.NUM5);
			}
		}
	}

	@Test
	public void aLostStageShowsTheFailureAndGoesBackToTheMainMenu() {
		game.toMainMenu(GameDriver.LEFT_SOFT);
		game.fixRandom(1);
		game.newGame();
		game.autoPlace();
		// The player only misses, so the enemy destroys every building and the stage ends lost.
		while (game.phase() != 20) {
			game.missRound();
		}
		assertEquals(0, buildingCount());
		game.frame();
		assertEquals(0x782828, game.pixel(120, 160));
		// The failure screen runs on its own until the main menu, state 3.
		while (game.state() == 4) {
			game.frame();
		}
		assertEquals(3, game.state());
	}

	@Test
	public void soundSettingIsRestoredOnRightSoft() {
		game.toMainMenu(GameDriver.LEFT_SOFT);
		game.action(Canvas.DOWN, 1);
		game.action(Canvas.FIRE, 1);
		// RIGHT turns sound off at once, but leaving with the right soft key puts back the value
		// it had before.
		game.action(Canvas.RIGHT, 1);
		assertFalse((Boolean) game.stat("GameUtil", "soundOn"));
		game.press(GameDriver.RIGHT_SOFT);
		assertEquals(3, game.state());
		assertTrue((Boolean) game.stat("GameUtil", "soundOn"));
	}

	@Test
	public void troopsAreHitOnTheCellsTheyStandOnByShotsAndByTheAirStrike() {
		game.toMainMenu(GameDriver.LEFT_SOFT);
		game.fixRandom(7);
		game.newGame();
		game.autoPlace();
		Object[] troops = (Object[]) game.get("troops");
		// Troops one cell thick and longer across or down; the first of each is destroyed shot by
		// shot.
		Object[] horizontal = lying(troops, "width");
		Object[] vertical = lying(troops, "height");
		for (Object troop : new Object[] {horizontal[0], vertical[0]}) {
			for (int[] c : game.cells(troop)) {
				game.fire(c[0], c[1]);
				assertTrue((Boolean) game.get("playerTurn"));
			}
			assertEquals(0, game.get(troop, "cellCount"));
		}
		List<int[]> end = game.cells(horizontal[1]);
		int[] beside = end.get(end.size() - 1);
		// The cell right of the second horizontal troop, or left of it when it ends at x 9; e.g. a
		// troop on 8 to 9 gives x 7.
		int x = beside[0] + 1 <= 9 ? beside[0] + 1 : game.cells(horizontal[1]).get(0)[0] - 1;
		game.fire(x, beside[1]);
		assertFalse((Boolean) game.get("playerTurn"));
		assertEquals(end.size(), game.get(horizontal[1], "cellCount"));

		game.awaitPlayerTurn();
		while (game.phase() == 10) {
			game.missRound();
		}
		// The cross is aimed at the second vertical troop's column and the row of the second
		// horizontal troop, which must destroy both.
		game.airStrike((Integer) game.get(vertical[1], "x"), beside[1]);
		assertEquals(0, game.get(horizontal[1], "cellCount"));
		assertEquals(0, game.get(vertical[1], "cellCount"));
	}

	@Test(timeout = 60000)
	public void aStageWonWhileTheEnemyHuntsStartsTheNextWithoutTheHunt() {
		game.toMainMenu(GameDriver.LEFT_SOFT);
		game.fixRandom(2);
		game.newGame();
		game.autoPlace();
		// Missed rounds continue until the enemy is hunting during the player's turn in battle.
		while (!(Boolean) game.stat("BattleCanvas", "hunting") || game.phase() != 10) {
			game.missRound();
		}
		game.destroyAllTroops();
		while (game.phase() == 20) {
			game.frame();
		}
		assertEquals(2, ((Number) game.stat("BattleCanvas", "stage")).intValue());
		assertFalse((Boolean) game.stat("BattleCanvas", "hunting"));
		while (game.phase() == 0) {
			game.press(GameDriver.NUM5);
		}
		game.autoPlace();
		// Without a leftover hunt, each of the three rounds still yields at least one enemy shot
		// and play stays in phase 10.
		for (int round = 0; round < 3; round++) {
			assertFalse(game.missRound().isEmpty());
		}
		assertEquals(10, game.phase());
	}

	@Test
	public void exitScreenLeftSoftOpensThePortalAndEnds() {
		game.toMainMenu(GameDriver.LEFT_SOFT);
		// From index 0, up wraps to the exit item.
		game.action(Canvas.UP, 1);
		game.action(Canvas.FIRE, 1);
		game.press(GameDriver.RIGHT_SOFT);
		game.frame();
		// On this screen the left soft key, unlike the right, opens the portal before the MIDlet
		// ends.
		game.press(GameDriver.LEFT_SOFT);
		assertEquals(Collections.singletonList(JobsTest.PORTAL), game.platformRequests);
		assertFalse(game.running());
	}

	/** Two troops longer along the given side. */
	private Object[] lying(Object[] troops, String side) {
		// Takes the first two troops more than one cell long on the given side and one cell on the
		// other, leaving out singles and the 2x2.
		Object[] found = new Object[2];
		int n = 0;
		for (Object troop : troops) {
			String other = side.equals("width") ? "height" : "width";
			if (n < 2 && (Integer) game.get(troop, side) > 1 && (Integer) game.get(troop, other) == 1) {
				found[n++] = troop;
			}
		}
		// n stops at 2, so this only proves that at least two such troops were found.
		assertEquals(2, n);
		return found;
	}

	private int menuIndex() {
		return ((Number) game.get("menuIndex")).intValue();
	}

	/**
	 * Number of the player's buildings still counted by BattleCanvas.
	 */
	private int buildingCount() {
		return ((Number) game.stat("BattleCanvas", "buildingCount")).intValue();
	}
}
