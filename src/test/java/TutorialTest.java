/*
 * Tests the tutorial levels by driving the game through Harness, which is booted once and sent to
 * the main menu before any test. Helpers poll shared static game state: prompt() detects an open
 * prompt, untilPrompt() waits for one, run() pages prompts while steering the player, and act()
 * walks and presses a key. The tests check that the help menu leads into the script, that skipping
 * or leaving the script behaves as asserted, that every tutorial can be won, and that each script
 * in levels.txt is well formed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class TutorialTest {
	@BeforeClass
	public static void boot() throws Exception {
		Harness.boot();
		Harness.toMainMenu(false);
	}

	/**
	 * An open prompt is screen state 5 showing menu 14.
	 */
	static boolean prompt() {
		return Harness.canvas.screenState == 5 && MenuScreen.currentMenu == 14;
	}

	/** Plays until the level is still, paging each prompt with select and walking under gems; returns the prompt ids shown. */
	static String run() {
		String ids = "";
		// Capped at 600 iterations, and the loop also ends once phase leaves 3. last holds the
		// prompt id already recorded, so a prompt that stays open across presses is listed once; a
		// script that pages 119 then 120 yields "119 120".
		for (int i = 0, last = -1; i < 600 && LevelManager.phase == 3; i++) {
			if (prompt()) {
				if (MenuScreen.currentItemId != last) {
					ids += " " + (last = MenuScreen.currentItemId);
				}
				Harness.press(Harness.SELECT);
				continue;
			}
			// Cleared when no prompt is open, so an id that comes back later is recorded again.
			last = -1;
			if (LevelManager.isIdle()) {
				break;
			}
			Harness.frames(1);
			for (int j = 0; j < 15; j++) {
				BoardEntity d = LevelManager.extras[j];
				// Only an extra with flag bit 0x4000000 in a different column from the player is
				// steered toward, and only while the player's 0x20 flag is clear; one press per
				// matching extra per frame.
				if (d != null && (d.flags & 0x4000000L) != 0 && d.boardX != LevelManager.player.boardX && (LevelManager.player.flags & 0x20L) == 0) {
					Harness.press(d.boardX < LevelManager.player.boardX ? Harness.LEFT : Harness.RIGHT);
				}
			}
		}
		return ids.trim();
	}

	/** Walks to a column and presses a key there (no prompt may be open). */
	static void act(int column, int key) {
		assertFalse(prompt());
		Harness.walkTo(column);
		Harness.press(key);
	}

	static void untilPrompt() {
		for (int i = 0; i < 300 && !prompt(); i++) {
			Harness.frames(1);
		}
		// Fails if 300 frames pass without a prompt, or if the level has left phase 3.
		assertEquals(3, LevelManager.phase);
		assertEquals(14, MenuScreen.currentMenu);
	}

	@Test
	public void helpTutorialListsItsLevelsAndPlaysTheScript() {
		GameCanvas.gotoTitle();
		Harness.frames(2);
		Harness.choose(76);
		assertEquals(8, MenuScreen.currentMenu);
		Harness.choose(34);
		assertEquals(9, MenuScreen.currentMenu);
		int[] items = {35, 36, 37, 38, 39, 40, 41, 42, 45};
		// The gap between the first indexes of menus 10 and 9 is the item count of menu 9, which
		// must be nine.
		assertEquals(items.length, MenuScreen.menuFirstIndex[10] - MenuScreen.menuFirstIndex[9]);
		for (int i = 0; i < items.length; i++) {
			int item = MenuScreen.menuItemOrder[MenuScreen.menuFirstIndex[9] + i];
			assertEquals(items[i], item);
			// The first eight items use consecutive strings from 79, so item 35 is 79 and item 42
			// is 86; item 45 uses 89.
			assertEquals(i < 8 ? 79 + i : 89, MenuScreen.itemStringIds[item]);
		}
		// Seeding the shared random makes the level and its prompt sequence repeatable.
		GameCanvas.random.setSeed(1);
		Harness.choose(35);
		untilPrompt();
		assertEquals(15, LevelManager.levelType);
		assertEquals(0, LevelManager.levelNumber);
		assertEquals(119, MenuScreen.currentItemId);
		assertEquals("119 120", run());
		act(5, Harness.SELECT); // catch a piece: condition 1
		assertEquals("121", run());
		act(3, Harness.SELECT); // a red one eats it: condition 2
		assertEquals("122 123", run());
		act(5, Harness.SELECT);
		assertEquals("", run());
		act(2, Harness.SELECT);
		assertEquals("", run());
		act(6, Harness.SELECT);
		assertEquals("", run());
		act(2, Harness.SELECT); // the reds pop and the gem is caught: condition 3
		assertEquals("124 125", run());
		assertEquals(1, LevelManager.gemsCaught);
		// Every menu-12 screen shown before levelType becomes 14 is paged with select, within 600
		// iterations.
		for (int i = 0; i < 600 && LevelManager.levelType != 14; i++) {
			if (Harness.canvas.screenState == 5) {
				assertEquals(12, MenuScreen.currentMenu);
				Harness.press(Harness.SELECT);
			} else {
				Harness.frames(1);
			}
		}
		Harness.frames(2);
		assertEquals(14, LevelManager.levelType);
		assertEquals(5, Harness.canvas.screenState);
		assertEquals(3, MenuScreen.savedScreenMode);
		assertEquals(2, MenuScreen.currentMenu);
	}

	@Test
	public void skipEndsTheScriptAndBackPauses() {
		LevelManager.mainType = 127;
		Harness.startLevel(15, 0);
		untilPrompt();
		// Once soft-left clears scriptRunnable, later actions show no prompts, so run() returns an
		// empty string.
		Harness.press(Harness.SOFT_LEFT);
		assertFalse(GameCanvas.scriptRunnable);
		assertEquals(4, Harness.canvas.screenState);
		act(5, Harness.SELECT);
		assertEquals("", run());
		assertTrue(LevelManager.player.captured != null);
		act(3, Harness.SELECT);
		assertEquals("", run());
		assertEquals(3, LevelManager.phase);
		assertEquals(4, Harness.canvas.screenState);
		Harness.startLevel(15, 1);
		untilPrompt();
		// Soft-right at a prompt opens menu 4 on screen state 5 instead of paging.
		Harness.press(Harness.SOFT_RIGHT);
		assertEquals(5, Harness.canvas.screenState);
		assertEquals(4, MenuScreen.currentMenu);
		GameCanvas.gotoTitle();
	}

	@Test
	public void tutorialOptionOffShowsNoPromptsInTheAdventure() {
		GameCanvas.gotoTitle();
		Harness.frames(2);
		Harness.choose(12);
		assertEquals(3, MenuScreen.currentMenu);
		Harness.choose(18);
		Harness.press(Harness.SOFT_RIGHT);
		assertEquals(2, MenuScreen.currentMenu);
		Harness.choose(7);
		Harness.choose(27);
		Harness.press(Harness.SELECT);
		assertEquals(20, LevelManager.mainType);
		assertEquals(15, LevelManager.levelType);
		assertEquals(0, LevelManager.levelNumber);
		for (int i = 0; i < 300 && LevelManager.phase != 3; i++) {
			Harness.frames(1);
			assertFalse(prompt());
		}
		assertEquals("", run());
		act(5, Harness.SELECT);
		assertEquals("", run());
		assertFalse(GameCanvas.scriptActive);
		// Turns the tutorial option back on, because later tests share this static state and
		// expect prompts.
		GameCanvas.tutorialOn = true;
		GameCanvas.gotoTitle();
	}

	/** A player's moves in each tutorial (Harness.play); tutorial 4's food chain leaves no gem, so a stomp brings a row. */
	static final String[] MOVES = {"5>3,5>2,6>2", "5>0,5>1,6>1", "6>5,3>6,1>7,3>7,2>7", "4>2,4>0,4>1,5>3,5>1", "5>2,8,2>0,4>1,5>1",
			"5>1,5>2,6>2", "4>2,4>1,5>1", "6>0,4>-1,-2>1", "1>7,2>1,4>0,4>1,5>1", "4>0,2>-1,-2>0", "6>1,0>-1,-2>4",
			"6>5,3>6,1>7,3>7,2>7", "8,6>2,3>0,3>1,4>2,4>2"};

	@Test
	public void everyTutorialIsWonWithItsPromptsFollowed() {
		for (int n = 0; n < 13; n++) {
			LevelManager.mainType = 127;
			GameCanvas.random.setSeed(1);
			Harness.startLevel(15, n);
			Harness.play(MOVES[n]);
			// Gives each level up to 400 frames after the moves to reach phase 8.
			for (int i = 0; i < 400 && LevelManager.phase != 8; i++) {
				Harness.frames(1);
			}
			assertEquals("tutorial " + n, 8, LevelManager.phase);
			assertFalse("tutorial " + n + " left prompts unshown", GameCanvas.scriptRunnable);
		}
		GameCanvas.gotoTitle();
	}

	/** Each script: runs of prompt ids (119-172, non-empty strings) ended by -1 and a condition 0-6, then -1. */
	@Test
	public void everyTutorialScriptIsWellFormedAndWalksInOrder() {
		String[] levels = GameCanvas.readLines("/levels.txt");
		for (int n = 0; n < 13; n++) {
			short[] s = GameCanvas.parseShorts(levels[60 + n].split(" ")[4].replace(',', ' '));
			String where = "tutorial " + n + ": " + levels[60 + n];
			assertTrue(where, s[0] != -1);
			int pos = 0;
			while (s[pos] != -1) {
				int start = pos;
				String run = "";
				for (; pos < s.length && s[pos] != -1; pos++) {
					assertTrue(where, s[pos] >= 119 && s[pos] <= 172 && GameCanvas.getString(s[pos]).trim().length() > 0);
					run += " " + s[pos];
				}
				// Past the run there must be the -1 at pos, a condition from 0 to 6, and at least
				// one more value.
				assertTrue(where, pos + 2 < s.length && s[pos + 1] >= 0 && s[pos + 1] <= 6);
				pos += 2;
				// runScript shows the first, then MenuScreen's own lines walk the rest
				GameCanvas.script = s;
				GameCanvas.scriptPos = start;
				String seen = " " + s[start];
				// Each value read that is not -1 is recorded and scriptPos is stepped back before
				// the next read; a -1 steps scriptPos forward once.
				MenuScreen.pendingItem = Harness.canvas.readParam();
				if (MenuScreen.pendingItem == -1) {
					GameCanvas.scriptPos++;
				}
				while (MenuScreen.pendingItem != -1) {
					seen += " " + MenuScreen.pendingItem;
					GameCanvas.scriptPos--;
					MenuScreen.pendingItem = Harness.canvas.readParam();
					if (MenuScreen.pendingItem == -1) {
						GameCanvas.scriptPos++;
					}
				}
				assertEquals(where, run, seen);
				// The walk must stop exactly after the condition, where the next run or the final
				// -1 begins.
				assertEquals(where, pos, GameCanvas.scriptPos);
			}
			// The script must end with the -1 that stops the outer loop.
			assertEquals(where, s.length - 1, pos);
		}
	}
}
