/*
 * Boots the MIDlet with the JAD's Enable-Cheat line switched on and checks that the main menu
 * lists items 7 to 10 in a row, and that item 8 opens menu 10 with 60 entries shown eight per
 * page.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class CheatTest {
	@BeforeClass
	public static void boot() throws Exception {
		Harness.boot("Enable-Cheat: ON");
		Harness.toMainMenu(false);
	}

	@Test
	public void everyModeAndSixtyPuzzlesAreOpen() {
		int first = MenuScreen.menuFirstIndex[2];
		assertEquals(7, MenuScreen.menuItemOrder[first]);
		assertEquals(8, MenuScreen.menuItemOrder[first + 1]);
		assertEquals(9, MenuScreen.menuItemOrder[first + 2]);
		assertEquals(10, MenuScreen.menuItemOrder[first + 3]);
		Harness.choose(8);
		assertEquals(10, MenuScreen.currentMenu);
		assertEquals(60, MenuScreen.totalCount);
		// Pressing LEFT from page start 0 wraps to 56, which has only 60 - 56 = 4 rows (items 66
		// to 69), so the other four slots hold item 81; a second LEFT goes to 48.
		int[] starts = {0, 56};
		int[] rows = {8, 4};
		for (int i = 0; i < 2; i++) {
			assertEquals(starts[i], MenuScreen.pageStart);
			for (int j = 0; j < 8; j++) {
				assertEquals(j < rows[i] ? 66 + j : 81, MenuScreen.menuItemOrder[MenuScreen.menuFirstIndex[10] + j]);
			}
			Harness.press(Harness.LEFT);
		}
		assertEquals(48, MenuScreen.pageStart);
		Harness.press(Harness.RIGHT);
		Harness.press(Harness.RIGHT);
		assertEquals(0, MenuScreen.pageStart);
	}
}
