/*
 * Replays each of the first 60 puzzles with the solution stored as the third field of its line in
 * levels.txt. Each one must reach phase 8 within 200 frames of its last move; a failure names the
 * puzzle and its line.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class PuzzleTest {
	@BeforeClass
	public static void boot() throws Exception {
		Harness.boot();
		Harness.toMainMenu(false);
	}

	@Test
	public void everyPuzzleIsSolvedByItsSolution() {
		String[] data = GameCanvas.readLines("/levels.txt");
		for (int n = 0; n < 60; n++) {
			LevelManager.mainType = 127;
			Harness.startLevel(16, n);
			Harness.play(data[n].split(" ")[2]);
			for (int i = 0; i < 200 && LevelManager.phase == 3; i++) {
				Harness.frames(1);
			}
			assertEquals("puzzle " + n + " " + data[n], 8, LevelManager.phase);
		}
	}
}
