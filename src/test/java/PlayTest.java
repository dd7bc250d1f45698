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
		Harness.boot();
		Harness.toMainMenu(false);
	}

	/** Runs until the level's end opens the menus. */
	static void untilLevelEnd() {
		for (int i = 0; i < 1500 && !(Harness.canvas.screenState == 5 && LevelManager.phase >= 6 && MenuScreen.currentMenu != 4); i++) {
			Harness.frames(1);
			Harness.closePrompts();
		}
		Harness.frames(3);
	}

	/** The items of a menu, in order. */
	static String items(int menu) {
		String s = "";
		int end = menu == 14 ? 100 : MenuScreen.menuFirstIndex[menu + 1];
		for (int i = MenuScreen.menuFirstIndex[menu]; i < end && i < MenuScreen.menuFirstIndex[menu] + 12; i++) {
			s += MenuScreen.menuItemOrder[i] + " ";
		}
		return s.trim();
	}

	/** Stomps until the stack reaches Biggs. */
	static void stompUntilLost() {
		for (int i = 0; i < 20 && LevelManager.phase == 3; i++) {
			Harness.press(Harness.DOWN);
			Harness.settle(60);
		}
		untilLevelEnd();
	}

	static void startAdventureAt(int type, int number) {
		GameCanvas.gotoTitle();
		LevelManager.mainType = 20;
		Harness.startLevel(type, number);
	}

	@Test
	public void newAdventurePlaysTutorialZeroThenTheNextLevel() {
		GameCanvas.gotoTitle();
		Harness.frames(2);
		Harness.choose(7);
		Harness.choose(27);
		Harness.press(Harness.SELECT);
		assertEquals(4, Harness.canvas.screenState);
		assertEquals(20, LevelManager.mainType);
		assertEquals(15, LevelManager.levelType);
		assertEquals(0, LevelManager.levelNumber);
		Harness.settle(300);
		Harness.play("5>3,5>2,6>2");
		untilLevelEnd();
		assertEquals(12, MenuScreen.currentMenu);
		assertEquals(1, LevelManager.idleTicks);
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
		Harness.choose(26);
		assertEquals(15, LevelManager.levelType);
		assertEquals(1, LevelManager.levelNumber);
	}

	@Test
	public void anAdventureLevelWonShowsItsStatsThenTheUnlockAndTheNextLevel() {
		LevelManager.pendingCount = 0;
		startAdventureAt(20, 3);
		LevelManager.score = 1000;
		LevelManager.moves = 0;
		untilLevelEnd();
		assertEquals(12, MenuScreen.currentMenu);
		assertEquals("49 50 51 81 56 57 77 80", items(12));
		assertEquals(10, LevelManager.pendingCount);
		Harness.press(Harness.SELECT);
		assertEquals(103, MenuScreen.currentItemId);
		for (int i = 0; i < 10 && Harness.canvas.screenState != 4; i++) {
			Harness.press(Harness.SELECT);
		}
		for (int i = 0; i < 200 && LevelManager.levelNumber == 3; i++) {
			Harness.frames(1);
		}
		assertEquals(15, LevelManager.levelType);
		assertEquals(4, LevelManager.levelNumber);
		assertTrue(LevelManager.score >= 1000);
	}

	@Test
	public void aStackReachingBiggsLosesWithRestartSkipAndQuit() {
		startAdventureAt(20, 0);
		stompUntilLost();
		assertEquals(7, MenuScreen.currentMenu);
		assertEquals("30 22", items(7));
		startAdventureAt(17, 0);
		for (int i = 0; i < 2000 && LevelManager.phase == 3; i++) {
			Harness.frames(1);
		}
		untilLevelEnd();
		assertEquals("30 24 22", items(7));
		Harness.choose(24);
		assertEquals(20, LevelManager.levelType);
		assertEquals(10, LevelManager.levelNumber);
	}

	@Test
	public void aPuzzleFromTheListIsSolvedMarkedAndTheNextStarts() {
		GameCanvas.gotoTitle();
		LevelManager.pendingCount = 16;
		LevelManager.pendingNumber = 9;
		Harness.frames(2);
		Harness.choose(8);
		assertEquals(10, MenuScreen.currentMenu);
		Harness.press(Harness.RIGHT);
		assertEquals(0, MenuScreen.pageStart);
		Harness.press(Harness.LEFT);
		assertEquals(8, MenuScreen.pageStart);
		Harness.choose(67);
		assertEquals(16, LevelManager.levelType);
		assertEquals(9, LevelManager.levelNumber);
		Harness.settle(300);
		Harness.play(GameCanvas.readLines("/levels.txt")[9].split(" ")[2]);
		untilLevelEnd();
		assertEquals(14, MenuScreen.currentMenu);
		assertEquals(109, MenuScreen.currentItemId);
		Harness.press(Harness.SELECT);
		assertTrue(LevelManager.levelUnlocked[9]);
		for (int i = 0; i < 200 && LevelManager.levelNumber == 9; i++) {
			Harness.frames(1);
		}
		assertEquals(10, LevelManager.levelNumber);
		assertEquals(10, LevelManager.pendingNumber);
	}

	@Test
	public void aPuzzleOutOfMovesOffersRestartAndTheLevelList() {
		GameCanvas.gotoTitle();
		LevelManager.mainType = 127;
		Harness.startLevel(16, 4);
		Harness.play("0>5,0>6,0>7,7>1");
		untilLevelEnd();
		assertEquals(7, MenuScreen.currentMenu);
		assertEquals("30 32 22", items(7));
		Harness.choose(30);
		assertEquals(4, Harness.canvas.screenState);
		assertEquals(4, LevelManager.moves);
		Harness.settle(300);
		Harness.play("0>5,0>6,0>7,7>1");
		untilLevelEnd();
		Harness.choose(32);
		assertEquals(10, MenuScreen.currentMenu);
	}
}
