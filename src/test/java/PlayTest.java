/*
 * Plays the game end to end through the Harness test driver. It boots the game once, then sets
 * LevelManager's static fields directly, starts levels, feeds keys or scripted moves, steps
 * frames, and asserts menu ids, level type and number, and scores. All game state is static and
 * shared between tests, so each test first returns to the title with gotoTitle (or
 * startAdventureAt). Each test then sets the fields it relies on, such as mainType, rather than
 * inheriting what the last test left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {
	@BeforeClass
	public static void boot() throws Exception {
		// Boots the game and answers the start question through toMainMenu(false) once for the
		// whole class, before any test runs.
		Harness.boot();
		Harness.toMainMenu(false);
	}

	/** Runs until the level's end opens the menus. */
	static void untilLevelEnd() {
		// The loop is capped at 1500 frames so that a level that never ends fails the later
		// assertions instead of hanging. It stops once screenState is 5, phase is at least 6 and
		// the menu shown is not 4. Prompts are closed on every frame so that a scripted prompt
		// cannot hold the level open.
		for (int i = 0; i < 1500 && !(Harness.canvas.screenState == 5 && LevelManager.phase >= 6 && MenuScreen.currentMenu != 4); i++) {
			Harness.frames(1);
			Harness.closePrompts();
		}
		// A few more frames let the end menu finish appearing before callers read it.
		Harness.frames(3);
	}

	/** Selects through the level's end until a message shows. */
	static void selectUntilMessage(int id) {
		// Tries at most 10 times, waiting 60 frames after each press. If the id is never reached
		// it returns quietly, so callers assert the id themselves.
		for (int i = 0; i < 10 && MenuScreen.currentItemId != id; i++) {
			Harness.press(Harness.SELECT);
			Harness.frames(60);
		}
	}

	/** The items of a menu, in order. */
	static String items(int menu) {
		String s = "";
		// A menu's items run from its menuFirstIndex entry up to the next menu's entry. For menu
		// 14 the end is fixed at 100 instead, and the loop also stops after 12 items. For example,
		// items(7) on a plain loss gives "30 22".
		int end = menu == 14 ? 100 : MenuScreen.menuFirstIndex[menu + 1];
		for (int i = MenuScreen.menuFirstIndex[menu]; i < end && i < MenuScreen.menuFirstIndex[menu] + 12; i++) {
			s += MenuScreen.menuItemOrder[i] + " ";
		}
		return s.trim();
	}

	/** Stomps until the stack reaches Biggs. */
	static void stompUntilLost() {
		// Each DOWN press is followed by 60 settled frames. It stops after 20 presses or as soon
		// as phase leaves 3.
		for (int i = 0; i < 20 && LevelManager.phase == 3; i++) {
			Harness.press(Harness.DOWN);
			Harness.settle(60);
		}
		untilLevelEnd();
	}

	/**
	 * The title is reached first and mainType is set after it, so the level starts with mainType
	 * 20 whatever an earlier test set (often 127).
	 */
	static void startAdventureAt(int type, int number) {
		GameCanvas.gotoTitle();
		LevelManager.mainType = 20;
		Harness.startLevel(type, number);
	}

	@Test
	public void newAdventurePlaysTutorialZeroThenTheNextLevel() {
		GameCanvas.gotoTitle();
		Harness.frames(2);
		// Item 7 and then item 27 lead to the first level, with screenState 4, type 15 and number
		// 0.
		Harness.choose(7);
		Harness.choose(27);
		Harness.press(Harness.SELECT);
		assertEquals(4, Harness.canvas.screenState);
		assertEquals(20, LevelManager.mainType);
		assertEquals(15, LevelManager.levelType);
		assertEquals(0, LevelManager.levelNumber);
		Harness.settle(300);
		// The three moves catch one gem (gemsCaught becomes 1) and end the level on menu 12.
		Harness.play("5>3,5>2,6>2");
		untilLevelEnd();
		assertEquals(12, MenuScreen.currentMenu);
		assertEquals(1, LevelManager.gemsCaught);
		// Selects through the end menus, at most 5 presses, until type 15 level 0 gives way to
		// level 1.
		for (int i = 0; i < 5 && LevelManager.levelType == 15 && LevelManager.levelNumber == 0; i++) {
			Harness.press(Harness.SELECT);
		}
		assertEquals(15, LevelManager.levelType);
		assertEquals(1, LevelManager.levelNumber);
		assertEquals(4, Harness.canvas.screenState);
		// Continue resumes the level being played
		GameCanvas.gotoTitle();
		Harness.frames(2);
		Harness.choose(7);
		// Choosing item 26 instead of 27 returns to the saved place, type 15 level 1, rather than
		// level 0.
		Harness.choose(26);
		assertEquals(15, LevelManager.levelType);
		assertEquals(1, LevelManager.levelNumber);
	}

	@Test
	public void anAdventureLevelWonShowsItsStatsThenTheUnlockAndTheNextLevel() {
		// puzzlesOpen is cleared so that the later assertion of 10 shows that winning this level
		// set it.
		LevelManager.puzzlesOpen = 0;
		startAdventureAt(20, 3);
		// Score and moves are fixed before the end so that the stats and the next level can be
		// checked against a known score of 1000.
		LevelManager.score = 1000;
		LevelManager.moves = 0;
		untilLevelEnd();
		assertEquals(12, MenuScreen.currentMenu);
		// Menu 12 here has eight items; the time trial's shows 54 where this one shows 51.
		assertEquals("49 50 51 81 56 57 77 80", items(12));
		assertEquals(10, LevelManager.puzzlesOpen);
		Harness.press(Harness.SELECT);
		// The first SELECT leads to item 103; further presses continue until play resumes at
		// screenState 4.
		assertEquals(103, MenuScreen.currentItemId);
		for (int i = 0; i < 10 && Harness.canvas.screenState != 4; i++) {
			Harness.press(Harness.SELECT);
		}
		// Waits up to 200 frames for level 3 to be replaced by level 4; the score carries over.
		for (int i = 0; i < 200 && LevelManager.levelNumber == 3; i++) {
			Harness.frames(1);
		}
		assertEquals(15, LevelManager.levelType);
		assertEquals(4, LevelManager.levelNumber);
		assertTrue(LevelManager.score >= 1000);
	}

	@Test
	public void theLastAdventureLevelShowsTheEndingThenTheTitle() {
		// Level 39 of type 20 is the one whose end shows message 116 and sets endingShown.
		startAdventureAt(20, 39);
		LevelManager.moves = 0;
		untilLevelEnd();
		selectUntilMessage(116);
		assertEquals(116, MenuScreen.currentItemId);
		assertTrue(LevelManager.endingShown);
		Harness.press(Harness.SELECT);
		assertEquals(14, LevelManager.levelType);
		assertEquals(2, MenuScreen.currentMenu);
		// the finished adventure's place is a new game's: Adventure begins it
		Harness.choose(7);
		assertEquals(4, Harness.canvas.screenState);
		assertEquals(15, LevelManager.levelType);
		assertEquals(0, LevelManager.levelNumber);
		assertEquals(0, LevelManager.score);
		// the time trial's ending leaves the adventure's place alone
		GameCanvas.gotoTitle();
		// With mainType 127 the time trial is played on its own, outside an adventure.
		LevelManager.mainType = 127;
		Harness.startLevel(17, 19);
		// Emptying every row of the board leaves nothing to clear, so the level ends at once.
		for (int y = 0; y < LevelManager.rows; y++) {
			java.util.Arrays.fill(LevelManager.board[y], null);
		}
		untilLevelEnd();
		selectUntilMessage(118);
		Harness.press(Harness.SELECT);
		assertEquals(2, MenuScreen.currentMenu);
		// savedType is still 15 from the adventure started above.
		assertEquals(15, LevelManager.savedType);
	}

	@Test
	public void aStackReachingBiggsLosesWithRestartSkipAndQuit() {
		startAdventureAt(20, 0);
		// In an adventure level, a loss offers only items 30 and 22.
		stompUntilLost();
		assertEquals(7, MenuScreen.currentMenu);
		assertEquals("30 22", items(7));
		startAdventureAt(17, 0);
		// In type 17 the player gives no input and waits up to 2000 frames for phase to leave 3;
		// that loss adds item 24.
		for (int i = 0; i < 2000 && LevelManager.phase == 3; i++) {
			Harness.frames(1);
		}
		untilLevelEnd();
		assertEquals("30 24 22", items(7));
		// mainType is still 20 from startAdventureAt, and item 24 jumps to type 20 level 10.
		Harness.choose(24);
		assertEquals(20, LevelManager.levelType);
		assertEquals(10, LevelManager.levelNumber);
	}

	@Test
	public void aPuzzleFromTheListIsSolvedMarkedAndTheNextStarts() {
		GameCanvas.gotoTitle();
		// With 16 puzzles open the list has pages starting at 0 and 8; puzzleNumber 9 chooses
		// which entry starts when picked.
		LevelManager.puzzlesOpen = 16;
		LevelManager.puzzleNumber = 9;
		Harness.frames(2);
		Harness.choose(8);
		assertEquals(10, MenuScreen.currentMenu);
		// RIGHT gives pageStart 0 and LEFT gives pageStart 8, so the keys move between the two
		// pages.
		Harness.press(Harness.RIGHT);
		assertEquals(0, MenuScreen.pageStart);
		Harness.press(Harness.LEFT);
		assertEquals(8, MenuScreen.pageStart);
		Harness.choose(67);
		assertEquals(16, LevelManager.levelType);
		assertEquals(9, LevelManager.levelNumber);
		Harness.settle(300);
		// Each line of levels.txt holds a puzzle's solution as its third space-separated field.
		Harness.play(GameCanvas.readLines("/levels.txt")[9].split(" ")[2]);
		untilLevelEnd();
		assertEquals(14, MenuScreen.currentMenu);
		assertEquals(109, MenuScreen.currentItemId);
		Harness.press(Harness.SELECT);
		// Only after the SELECT on item 109 is puzzle 9 marked in levelUnlocked.
		assertTrue(LevelManager.levelUnlocked[9]);
		for (int i = 0; i < 200 && LevelManager.levelNumber == 9; i++) {
			Harness.frames(1);
		}
		assertEquals(10, LevelManager.levelNumber);
		assertEquals(10, LevelManager.puzzleNumber);
	}

	@Test
	public void aPuzzleOutOfMovesOffersRestartAndTheLevelList() {
		GameCanvas.gotoTitle();
		LevelManager.mainType = 127;
		// Puzzle 4's allowance is used up by the four scripted moves, so the loss menu shows items
		// 30, 32 and 22.
		Harness.startLevel(16, 4);
		Harness.play("0>5,0>6,0>7,7>1");
		untilLevelEnd();
		assertEquals(7, MenuScreen.currentMenu);
		assertEquals("30 32 22", items(7));
		Harness.choose(30);
		assertEquals(4, Harness.canvas.screenState);
		// After a restart the counter reads 4 again, the same number of moves the script uses up.
		assertEquals(4, LevelManager.moves);
		Harness.settle(300);
		Harness.play("0>5,0>6,0>7,7>1");
		untilLevelEnd();
		// Item 32 opens menu 10, the puzzle list used in the test above.
		Harness.choose(32);
		assertEquals(10, MenuScreen.currentMenu);
	}

	/** The column whose only piece has this size class and consumed count, or -1. */
	static int alone(int sizeClass, int consumed) {
		// Scans left to right and returns the first column whose row 1 is empty and whose row 0
		// piece matches both values.
		for (int x = 0; x < LevelManager.columns; x++) {
			BoardEntity e = LevelManager.board[0][x];
			if (e != null && LevelManager.board[1][x] == null && e.sizeClass == sizeClass && e.consumed == consumed) {
				return x;
			}
		}
		return -1;
	}

	/** Clears a time trial: every piece alone in a column away from its colour, reds fed a green, blues fed a satiated red, reds filled. */
	static void solveTimeTrial() {
		// The first phase spreads the pieces out, with at most 40 moves. from is the last column
		// that either holds a second piece in row 1, or whose lone piece has a nonzero state
		// matching the piece to its right. The loop stops once no such column is left.
		for (int guard = 0; guard < 40; guard++) {
			int from = -1;
			for (int x = 0; x < LevelManager.columns; x++) {
				BoardEntity top = LevelManager.board[0][x];
				if (LevelManager.board[1][x] != null || top != null && top.state != 0 && same(x + 1, top.state)) {
					from = x;
				}
			}
			if (from < 0) {
				break;
			}
			int state = LevelManager.findTopInColumn(from).state;
			for (int to = 0; to < LevelManager.columns; to++) {
				// A target must be empty in row 0, and for a piece with a nonzero state neither
				// neighbour may share that state. The first such column is used.
				if (LevelManager.board[0][to] == null && (state == 0 || !(same(to - 1, state) || same(to + 1, state)))) {
					Harness.catchFrom(from);
					Harness.spitInto(to, Harness.SELECT);
					break;
				}
			}
		}
		// Each entry holds {caught sizeClass, caught consumed, target sizeClass, target consumed}.
		// The three entries follow the doc comment's order: reds into greens, satiated reds into
		// blues, then reds into satiated reds. Each feed repeats up to 8 times while both a lone
		// caught piece and a lone target exist.
		int[][] feeds = {{1, 0, 2, 0}, {2, 1, 8, 0}, {1, 0, 2, 1}};
		for (int[] feed : feeds) {
			for (int guard = 0; guard < 8 && alone(feed[0], feed[1]) >= 0 && alone(feed[2], feed[3]) >= 0; guard++) {
				// The target column is found before the catch, so the catch cannot change which
				// column receives the piece.
				int head = alone(feed[2], feed[3]);
				Harness.catchFrom(alone(feed[0], feed[1]));
				Harness.spitInto(head, Harness.SELECT);
			}
		}
	}

	static boolean same(int x, int state) {
		// Callers pass x - 1 and x + 1, which can lie just outside the board, and rely on
		// getBlockAt for those columns.
		BoardEntity e = LevelManager.getBlockAt(x, 0);
		return e != null && e.state == state;
	}

	@Test
	public void aTimeTrialClearedBeforeTheClockEndsScoresTheTimeAndGoesOn() {
		GameCanvas.gotoTitle();
		LevelManager.timeTrialsOpen = 20;
		// The fixed seed makes the trial's board the same on every run, so solveTimeTrial sees a
		// known layout.
		GameCanvas.random.setSeed(3);
		Harness.frames(2);
		Harness.choose(9);
		assertEquals(17, LevelManager.levelType);
		assertEquals(0, LevelManager.levelNumber);
		Harness.settle(300);
		solveTimeTrial();
		untilLevelEnd();
		assertEquals(12, MenuScreen.currentMenu);
		assertEquals("49 50 54 81 56 57 77 80", items(12));
		// In a time trial, moves holds the time left when the level ends.
		int timeLeft = LevelManager.moves;
		assertTrue(timeLeft > 0);
		assertEquals(6, LevelManager.creaturesCleared);
		Harness.frames(2);
		// The final score is at least 50 per unit of time left plus 5 per creature. For example,
		// 10 left and 6 cleared gives at least 530.
		assertTrue(LevelManager.score >= timeLeft * 50 + 6 * 5);
		Harness.press(Harness.SELECT);
		assertEquals(1, LevelManager.timeTrialNumber);
		for (int i = 0; i < 200 && LevelManager.levelNumber == 0; i++) {
			Harness.frames(1);
		}
		assertEquals(17, LevelManager.levelType);
		assertEquals(1, LevelManager.levelNumber);
		// Continue starts where the run stopped
		GameCanvas.gotoTitle();
		Harness.frames(2);
		Harness.choose(9);
		// Item 9 now opens menu 6 instead of starting a level, because a run is in progress; item
		// 28 resumes it at level 1.
		assertEquals(6, MenuScreen.currentMenu);
		Harness.choose(28);
		assertEquals(1, LevelManager.levelNumber);
	}

	@Test
	public void endlessSpeedsUpAndEndsWithStatsARecordAndTheLossMenu() {
		GameCanvas.gotoTitle();
		LevelManager.endlessOpen = 127;
		Harness.frames(2);
		Harness.choose(10);
		assertEquals(18, LevelManager.levelType);
		Harness.settle(300);
		int interval = LevelManager.rowInterval;
		stompUntilLost();
		assertTrue(LevelManager.dropCount >= 5);
		// The level number rises by one every 5 drops. For example, 12 drops gives level 2.
		assertEquals(1 + LevelManager.dropCount / 5 - 1, LevelManager.levelNumber);
		assertTrue(LevelManager.rowInterval < interval);
		assertEquals(12, MenuScreen.currentMenu);
		assertEquals("49 50 51 55 81 56 57 77 80", items(12));
		Harness.frames(2);
		// An endless score is recorded in slot 16, the first entry of the third page of eight.
		assertEquals(LevelManager.score, LevelManager.scoreValues[16]);
		assertTrue(MenuScreen.newRecord);
		Harness.press(Harness.SELECT);
		assertEquals(7, MenuScreen.currentMenu);
		assertEquals(6, LevelManager.phase);
		assertEquals(LevelManager.score, LevelManager.endlessScore);
		// a restart begins at the first level again
		Harness.choose(30);
		assertEquals(18, LevelManager.levelType);
		assertEquals(0, LevelManager.levelNumber);
	}

	@Test
	public void thePauseMenuResumesRestartsSkipsListsAndQuits() {
		GameCanvas.gotoTitle();
		LevelManager.mainType = 127;
		Harness.startLevel(16, 0);
		// SOFT_RIGHT opens pause menu 4, and so does SOFT_LEFT further down.
		Harness.press(Harness.SOFT_RIGHT);
		assertEquals(4, MenuScreen.currentMenu);
		assertEquals("21 16 18 23 32 22", items(4));
		Harness.choose(21);
		assertEquals(4, Harness.canvas.screenState);
		Harness.play("5>0");
		// The counter counts down: it reads 2 after one move, and 3 after the restart confirmed
		// through menu 13.
		assertEquals(2, LevelManager.moves);
		Harness.press(Harness.SOFT_LEFT);
		Harness.choose(23);
		assertEquals(13, MenuScreen.currentMenu);
		Harness.press(Harness.SELECT);
		assertEquals(4, Harness.canvas.screenState);
		assertEquals(3, LevelManager.moves);
		Harness.press(Harness.SOFT_RIGHT);
		Harness.choose(32);
		assertEquals(10, MenuScreen.currentMenu);
		Harness.choose(66);
		Harness.press(Harness.SOFT_RIGHT);
		Harness.choose(22);
		Harness.press(Harness.SELECT);
		assertEquals(2, MenuScreen.currentMenu);
		assertEquals(3, MenuScreen.savedScreenMode);
		// Quitting needs a confirming SELECT and lands on menu 2 at the title (type 14).
		assertEquals(14, LevelManager.levelType);
		// an adventure's puzzle can be skipped
		startAdventureAt(16, 0);
		Harness.press(Harness.SOFT_RIGHT);
		// In an adventure, pause item 25 takes the place of 32; confirming it moves on to type 20
		// level 6.
		assertEquals("21 16 18 23 25 22", items(4));
		Harness.choose(25);
		Harness.press(Harness.SELECT);
		assertEquals(20, LevelManager.levelType);
		assertEquals(6, LevelManager.levelNumber);
	}
}
