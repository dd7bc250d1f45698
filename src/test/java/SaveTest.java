/*
 * Checks what survives a save and reload, the delete-progress flow, and the high-score table. The
 * table is 24 entries, shown in three pages of eight. restart() stands in for a fresh launch, so
 * values read after it must come from the save rather than from memory.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveTest {
	@BeforeClass
	public static void boot() throws Exception {
		Harness.boot();
		Harness.toMainMenu(false);
	}

	static void toMainMenu() {
		GameCanvas.gotoTitle();
		Harness.frames(2);
	}

	/** Loads the save as the GameCanvas constructor does after a restart. */
	static void restart() {
		// tutorialOn and the progress are reset before loading, so only a value read back from the
		// save can make the later assertions pass.
		GameCanvas.tutorialOn = true;
		GameCanvas.resetProgress();
		GameCanvas.loadGame();
	}

	@Test
	public void progressOptionsAndScoresSurviveARestart() {
		LevelManager.mainType = 127;
		Harness.startLevel(16, 0);
		Harness.play(GameCanvas.readLines("/levels.txt")[0].split(" ")[2]);
		// Waits up to 300 frames for the end screen with phase 8, then selects at most 5 times
		// until puzzle 0 is marked.
		for (int i = 0; i < 300 && !(Harness.canvas.screenState == 5 && LevelManager.phase == 8); i++) {
			Harness.frames(1);
		}
		for (int i = 0; i < 5 && !LevelManager.levelUnlocked[0]; i++) {
			Harness.press(Harness.SELECT);
		}
		restart();
		assertTrue(LevelManager.levelUnlocked[0]);
		assertFalse(LevelManager.levelUnlocked[1]);
		toMainMenu();
		Harness.choose(12);
		assertTrue(GameCanvas.tutorialOn);
		// Menu 12's item 18 turns the tutorial off; the setting is expected to survive the
		// restart.
		Harness.choose(18);
		assertFalse(GameCanvas.tutorialOn);
		restart();
		assertFalse(GameCanvas.tutorialOn);
		// recordRow -1 comes before recordScore. Category 20 writes slot 0, and 19 is stored as
		// the name.
		LevelManager.recordRow = -1;
		LevelManager.score = 1234;
		assertTrue(LevelManager.recordScore(20));
		restart();
		assertEquals(1234, LevelManager.scoreValues[0]);
		assertEquals(19, LevelManager.scoreNames[0]);
		assertTrue(LevelManager.levelUnlocked[0]);
	}

	@Test
	public void deleteProgressAsksThenLocksEverything() {
		LevelManager.puzzlesOpen = 10;
		LevelManager.timeTrialsOpen = 20;
		LevelManager.endlessOpen = 127;
		LevelManager.scoreNames[8] = 19;
		LevelManager.scoreValues[8] = 500;
		GameCanvas.saveGame();
		toMainMenu();
		Harness.choose(12);
		Harness.choose(19);
		assertEquals(13, MenuScreen.currentMenu);
		Harness.press(Harness.SELECT);
		// Runs the checks twice: first on the state in memory just after deleting, then after a
		// reload, to show the deletion was also written to the save. Every name reads 8 and every
		// unlock count 0.
		for (int reload = 0; reload < 2; reload++) {
			short[] empty = new short[24];
			java.util.Arrays.fill(empty, (short) 8);
			assertArrayEquals(empty, LevelManager.scoreNames);
			assertEquals(0, LevelManager.puzzlesOpen);
			assertEquals(0, LevelManager.timeTrialsOpen);
			assertEquals(0, LevelManager.endlessOpen);
			restart();
		}
	}

	@Test
	public void highScoresPageByModeAndKeepTheirOrder() {
		toMainMenu();
		Harness.choose(11);
		assertEquals(11, MenuScreen.currentMenu);
		// RIGHT walks the pages 0, 8 and 16 with titles 31, 33 and 34, then wraps back to 0; two
		// LEFT presses from 0 wrap to 16.
		int[] pages = {0, 8, 16, 0};
		int[] titles = {31, 33, 34, 31};
		for (int i = 0; i < 4; i++) {
			assertEquals(pages[i], MenuScreen.iconPage);
			assertEquals(titles[i], MenuScreen.menuTitleIds[11]);
			Harness.press(Harness.RIGHT);
		}
		Harness.press(Harness.LEFT);
		Harness.press(Harness.LEFT);
		assertEquals(16, MenuScreen.iconPage);
		for (int i = 0; i < 8; i++) {
			LevelManager.scoreNames[8 + i] = 19;
			LevelManager.scoreValues[8 + i] = 800 - 100 * i;
		}
		short[] names = LevelManager.scoreNames.clone();
		LevelManager.recordRow = -1;
		// Against page 8's 800 down to 100, a score of 450 goes in at position 4. It shifts 400,
		// 300 and 200 down and pushes 100 off the end; category 16 records nothing.
		LevelManager.score = 450;
		assertFalse(LevelManager.recordScore(16));
		assertTrue(LevelManager.recordScore(17));
		int[] expected = {800, 700, 600, 500, 450, 400, 300, 200};
		for (int i = 0; i < 8; i++) {
			assertEquals(expected[i], LevelManager.scoreValues[8 + i]);
		}
		// The names on pages 0 and 2 must not change when a score is entered on page 1.
		for (int i = 0; i < 24; i++) {
			if (i < 8 || i >= 16) {
				assertEquals(names[i], LevelManager.scoreNames[i]);
			}
		}
	}

	@Test
	public void statsAfterALevelBlinkNewRecord() {
		// Clearing progress leaves every score slot empty, so the endless run's score is certain
		// to be a new record.
		GameCanvas.resetProgress();
		LevelManager.mainType = 127;
		Harness.startLevel(18, 0);
		for (int i = 0; i < 40 && LevelManager.phase == 3; i++) {
			Harness.settle(100);
			Harness.press(Harness.DOWN);
		}
		for (int i = 0; i < 300 && (LevelManager.phase != 8 || MenuScreen.currentMenu != 12); i++) {
			Harness.frames(1);
		}
		assertEquals(12, MenuScreen.currentMenu);
		boolean shown = false, hidden = false;
		// Over 12 frames, item 77's string alternates between 63 and -1, so the record line blinks
		// while newRecord stays set.
		for (int i = 0; i < 12; i++) {
			Harness.frames(1);
			assertTrue(MenuScreen.newRecord);
			shown |= MenuScreen.itemStringIds[77] == 63;
			hidden |= MenuScreen.itemStringIds[77] == -1;
		}
		assertTrue(shown && hidden);
		assertEquals(LevelManager.score, LevelManager.scoreValues[16]);
	}
}
