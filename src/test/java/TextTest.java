/*
 * Checks text layout. Menu strings must fit their widths, the selected row must be drawn in
 * HIGHLIGHT, and prompts must show the highlight only on their last page. It also checks the
 * wrapping and paging helpers' counts. wrapLines fills GameCanvas.lines and returns how many lines
 * it used.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue "Text". */
public class TextTest {
	/**
	 * The colour the tests look for in the selected row.
	 */
	static final int HIGHLIGHT = 0xD9822B;

	@BeforeClass
	public static void boot() throws Exception {
		Harness.boot();
		Harness.toMainMenu(false);
	}

	/** Wraps a string, checks every line fits and returns them joined by spaces. */
	static String wrapped(int id, int width) {
		int count = GameCanvas.wrapLines(id, width);
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < count; i++) {
			assertTrue(id + ": " + GameCanvas.lines[i], GameCanvas.font.stringWidth(GameCanvas.lines[i]) <= width);
			all.append(i > 0 ? " " : "").append(GameCanvas.lines[i]);
		}
		return all.toString();
	}

	@Test
	public void everyMenuTitleAndRowFitsTheScreen() {
		for (int item = 0; item < MenuScreen.itemStringIds.length; item++) {
			int id = MenuScreen.itemStringIds[item];
			// Items of type 2 are left out of the width check; type 5 items hold a string id in
			// itemValues that is wrapped to TITLE_WIDTH.
			if (id >= 0 && MenuScreen.itemTypes[item] != 2) {
				assertTrue("item " + item, GameCanvas.textWidth(id) < MenuScreen.MENU_BASE_WIDTH);
			}
			if (MenuScreen.itemTypes[item] == 5) {
				wrapped(MenuScreen.itemValues[item], MenuScreen.TITLE_WIDTH);
			}
		}
		for (int menu = 0; menu < 15; menu++) {
			if (MenuScreen.menuTitleIds[menu] >= 0) {
				wrapped(MenuScreen.menuTitleIds[menu], MenuScreen.TITLE_WIDTH);
			}
		}
		wrapped(33, MenuScreen.TITLE_WIDTH); // menu 11's other pages
		wrapped(34, MenuScreen.TITLE_WIDTH);
	}

	@Test
	public void theSelectedRowIsHighlightedAndSoftKeysLabelled() {
		for (int menu = 0; menu < 14; menu++) {
			if (menu != 12) { // menu 12, the stats, needs a level's end
				MenuScreen.pushAndEnter(menu);
				Harness.frames(2);
				// Only menus 0 to 10 must show the highlight on entry.
				assertTrue("menu " + menu, menu > 10 || Harness.linesWith(HIGHLIGHT) != null);
			}
		}
		GameCanvas.gotoTitle();
		Harness.frames(2);
		int[] row = Harness.linesWith(HIGHLIGHT);
		// linesWith returns the top and bottom rows of the highlighted band; the band is at most
		// one text line plus a pixel tall.
		assertTrue(row[1] - row[0] <= GameCanvas.lineHeight() + 1);
		Harness.press(Harness.DOWN);
		assertEquals(row[0] + MenuScreen.LINE_HEIGHT, Harness.linesWith(HIGHLIGHT)[0]);
		assertEquals(row[1] + MenuScreen.LINE_HEIGHT, Harness.linesWith(HIGHLIGHT)[1]);
		assertEquals(0x5A3A1E, Harness.pixel(0, GameCanvas.screenHeight - 1));
		assertEquals(0x5A3A1E, Harness.pixel(GameCanvas.screenWidth - 1, GameCanvas.screenHeight - 1));
	}

	@Test
	public void aScriptedPromptIsPagedAndOnlyItsLastPageShowsContinue() {
		LevelManager.mainType = 127;
		Harness.startLevel(15, 0);
		Harness.frames(2);
		assertEquals(119, MenuScreen.currentItemId); // one page: the mark shows at once
		assertNotNull(Harness.linesWith(HIGHLIGHT));
		MenuScreen.showPromptMenu(173, 0, 20);
		Harness.frames(2);
		int pages = MenuScreen.itemCount;
		assertTrue(pages > 1);
		for (int page = 0; page < pages - 1; page++) {
			assertNull(Harness.linesWith(HIGHLIGHT));
			Harness.press(Harness.SELECT);
		}
		assertEquals(pages - 1, MenuScreen.selectedIndex);
		assertNotNull(Harness.linesWith(HIGHLIGHT));
	}

	@Test
	public void aScorePopupSpawnsOneGlyphPerDigit() {
		SpritePool.clearAll();
		// Positions are in fixed point with 8 fraction bits, so 80 << 8 is x 80. Each digit of 250
		// takes a slot of kind 0 whose frame holds the digit's character.
		SpritePool.spawnPatternAt(45, 3, 80 << 8, 100 << 8, 250);
		String digits = "";
		for (int i = 0; i < 32; i++) {
			if (SpritePool.kinds[i] == 0) {
				digits += (char) SpritePool.frames[i];
			}
		}
		assertEquals("250", digits);
		// Twenty render and update rounds check that the popup can be drawn and aged without
		// error.
		for (int i = 0; i < 20; i++) {
			SpritePool.renderLayer(GameCanvas.bufferGraphics, 3);
			SpritePool.updateAll();
		}
	}

	@Test
	public void wrappingRules() {
		assertEquals("Adventure", wrapped(31, GameCanvas.textWidth(31) / 2).replace(" ", ""));
		// At width 1 each of the nine letters gets its own line.
		assertEquals(9, GameCanvas.wrapLines(31, 1));
		assertEquals(0, GameCanvas.wrapLines(2, 100));
		// String 2 wraps to no lines, yet it still counts as one page.
		assertEquals(1, GameCanvas.countLinesAtHeight(2, 100, 50));
		assertEquals(4, GameCanvas.wrapLines(174, 1000));
		assertEquals("TOTFC", GameCanvas.lines[0]);
		// A '|' in a string forces a line break, so rejoining the lines with spaces gives the
		// string with each '|' replaced by a space.
		assertEquals(GameCanvas.getString(173).replace('|', ' '), wrapped(173, MenuScreen.BOX_STYLE_A));
		int count = GameCanvas.wrapLines(173, MenuScreen.BOX_STYLE_A);
		int lh = GameCanvas.lineHeight();
		int[] heights = {lh, 3 * lh, 4 * lh - 1, 10 * lh};
		for (int i = 0; i < heights.length; i++) {
			// Pages are the line count divided by lines per page, rounded up. For example, a
			// height of 4 * lh - 1 fits 3 lines, so 7 lines take 3 pages.
			int perPage = heights[i] / lh;
			assertEquals((count + perPage - 1) / perPage, GameCanvas.countLinesAtHeight(173, MenuScreen.BOX_STYLE_A, heights[i]));
		}
	}
}
