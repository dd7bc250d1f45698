/*
 * Drives the booted MIDlet through Harness key presses and frame steps to check menu navigation,
 * the key-to-menu-code mapping, the shake slots of GameCanvas, rectangle overlap and the exit
 * prompt. Tests share one MIDlet, so each one starts from the title screen. Menus are told apart
 * by the numbers in MenuScreen.currentMenu, and a press is always followed by two frames before
 * its result is read.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue "GameCanvas". The exit test ends the MIDlet: its name sorts last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EngineTest {
	@BeforeClass
	public static void boot() throws Exception {
		Harness.boot();
		Harness.toMainMenu(false);
	}

	@Before
	public void toMainMenu() {
		// Every test expects to begin on the main menu with the cursor on item 7, whatever screen
		// the previous test left open.
		GameCanvas.gotoTitle();
		Harness.frames(2);
	}

	/** The prompt's gradient, top to bottom. */
	static void assertFullScreenBackground() {
		assertEquals(1, MenuScreen.layoutMode);
		assertEquals(0xF4D38D, Harness.pixel(0, 0));
		// The gradient changes down the screen, so only the top pixel is matched exactly; for the
		// bottom row only the red byte, taken by shifting right 16 bits, is checked.
		assertTrue(Harness.pixel(0, GameCanvas.screenHeight - 1) >> 16 > 0xC0);
	}

	@Test
	public void mainMenuCursorMovesAndWraps() {
		// Without the cheat the row after 7 is 12, so UP from the first row wraps to the last row,
		// 15, and DOWN comes back round to 7.
		int[] keys = {Harness.UP, Harness.DOWN, Harness.DOWN, Harness.UP}, items = {15, 7, 12, 7};
		assertEquals(7, Harness.cursorItem());
		for (int i = 0; i < keys.length; i++) {
			Harness.press(keys[i]);
			assertEquals(items[i], Harness.cursorItem());
		}
	}

	@Test
	public void mainMenuRowsOpenTheirScreensAndBackReturns() {
		// Each pair is an item to choose and the menu it must open; SOFT_RIGHT must then return to
		// menu 2 every time.
		int[][] rows = {{7, 5}, {12, 3}, {76, 8}, {11, 11}, {13, 14}};
		for (int i = 0; i < rows.length; i++) {
			Harness.choose(rows[i][0]);
			assertEquals(rows[i][1], MenuScreen.currentMenu);
			if (rows[i][0] == 13) {
				assertEquals(174, MenuScreen.currentItemId);
				assertFullScreenBackground();
			}
			Harness.press(Harness.SOFT_RIGHT);
			assertEquals(2, MenuScreen.currentMenu);
		}
	}

	@Test
	public void howToPlayPagesWithUpAndDownAndBackReturnsToHelp() {
		Harness.choose(76);
		Harness.choose(14);
		assertEquals(14, MenuScreen.currentMenu);
		assertEquals(173, MenuScreen.currentItemId);
		assertFullScreenBackground();
		int pages = MenuScreen.itemCount;
		assertTrue(pages > 1);
		// The loop presses DOWN once more than there are steps, so its last press must keep
		// selectedIndex at pages - 1 and not wrap.
		for (int page = 1; page < pages + 1; page++) {
			Harness.press(Harness.DOWN);
			assertEquals(Math.min(page, pages - 1), MenuScreen.selectedIndex);
		}
		Harness.press(Harness.UP);
		assertEquals(pages - 2, MenuScreen.selectedIndex);
		Harness.press(Harness.SOFT_RIGHT);
		assertEquals(8, MenuScreen.currentMenu);
		assertEquals(14, Harness.cursorItem());
	}

	@Test
	public void keysMapToMenuCodes() {
		GameCanvas c = Harness.canvas;
		int[] keys = {Canvas.KEY_NUM2, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM8, -6, -7};
		int[] actions = {Canvas.UP, Canvas.LEFT, Canvas.FIRE, Canvas.RIGHT, Canvas.DOWN}, codes = {2, 5, 1, 3, 4, 13, 14};
		for (int i = 0; i < keys.length; i++) {
			assertEquals(codes[i], c.toMenuCode(keys[i]));
			// Only the five number keys have a game action, and the short-circuit on i > 4 keeps
			// the two soft keys from indexing past the end of actions.
			assertTrue(i > 4 || codes[i] == c.toMenuCode(c.getKeyCode(actions[i])));
		}
		c.keyPressed(c.getKeyCode(Canvas.LEFT));
		assertEquals(5, GameCanvas.heldKey);
		c.keyReleased(c.getKeyCode(Canvas.LEFT));
		assertEquals(0, GameCanvas.heldKey);
	}

	@Test
	public void shakeSlotAlternatesUntilItsDurationAndALoopUntilCleared() {
		// The slot value flips sign each frame: 3 and 2 times the sign for four frames, then 0.
		GameCanvas.setSlot(1, 3, 2, 4, false);
		Harness.frames(1);
		int sign = GameCanvas.getSlotValue(1, 0) / 3;
		assertEquals(1, sign * sign);
		for (int i = 0; i < 5; i++) {
			assertEquals(i < 4 ? 3 * sign : 0, GameCanvas.getSlotValue(1, 0));
			assertEquals(i < 4 ? 2 * sign : 0, GameCanvas.getSlotValue(1, 1));
			Harness.frames(1);
			sign = -sign;
		}
		// With the last argument true the slot keeps swinging by 2 after 30 frames and stops only
		// when cleared.
		GameCanvas.setSlot(4, 2, 0, 1, true);
		Harness.frames(30);
		assertEquals(2, Math.abs(GameCanvas.getSlotValue(4, 0)));
		GameCanvas.clearSlot(4);
		Harness.frames(1);
		assertEquals(0, GameCanvas.getSlotValue(4, 0));
	}

	@Test
	public void rectanglesOverlapOnlyWhenTheyShareAPixel() {
		int[] a = {10, 10, 20, 20};
		// Rectangles are {x0, y0, x1, y1} with the right and bottom edges outside: the first four
		// only touch a's edges, while the fifth shares pixel (19, 19) and the sixth shares (10,
		// 10).
		int[][] b = {{20, 10, 30, 20}, {0, 10, 10, 20}, {10, 20, 20, 30}, {10, 0, 20, 10}, {19, 19, 30, 30}, {0, 0, 11, 11}};
		for (int i = 0; i < b.length; i++) {
			assertEquals(i >= 4, GameCanvas.rectOverlap(a, b[i]));
			assertEquals(i >= 4, GameCanvas.rectOverlap(a, b[i][0], b[i][1], b[i][2], b[i][3]));
		}
	}

	@Test
	public void zBackOnTheMainMenuAsksToExitAndConfirmingExits() {
		Harness.press(Harness.SOFT_RIGHT);
		assertEquals(13, MenuScreen.currentMenu);
		// The first SOFT_RIGHT opens the prompt (menu 13), a second one cancels it, and a third
		// reopens it so that SELECT can confirm.
		assertEquals(15, MenuScreen.screenTarget);
		Harness.press(Harness.SOFT_RIGHT);
		assertEquals(2, MenuScreen.currentMenu);
		Harness.press(Harness.SOFT_RIGHT);
		assertNotNull(org.microemu.MIDletBridge.getMIDletContext(Harness.midlet));
		Harness.press(Harness.SELECT);
		assertNull(org.microemu.MIDletBridge.getMIDletContext(Harness.midlet));
	}
}
