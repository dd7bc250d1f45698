import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayTest {
	@BeforeClass
	public static void boot() throws Exception {
		Harness.boot();
		Harness.toMainMenu(false);
	}

	/** Runs until the stats (menu 12) or a message opens at the level's end. */
	static void untilLevelEnd() {
		for (int i = 0; i < 600 && !(Harness.canvas.screenState == 5 && LevelManager.phase == 8); i++) {
			Harness.frames(1);
			Harness.closePrompts();
		}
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
	}
}
