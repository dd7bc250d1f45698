/*
 * Starts levels of each type through Harness and checks the boards they build against levels.txt
 * and the size rules of the generated modes. It also checks the LevelManager helpers that find a
 * column's top piece, reject cells off the board and map a screen position to its cell. checkBoard
 * returns the piece count so each mode can compare it with its expected value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class LevelTest {
	@BeforeClass
	public static void boot() throws Exception {
		Harness.boot();
		Harness.toMainMenu(false);
	}

	/** Checks that a started level's pieces sit in their cells on the screen, with Biggs in the middle column. */
	static int checkBoard(String level) {
		int pieces = 0;
		for (int y = 0; y < LevelManager.rows; y++) {
			for (int x = 0; x < LevelManager.columns; x++) {
				BoardEntity e = LevelManager.board[y][x];
				if (e != null) {
					pieces++;
					assertEquals(level, LevelManager.rowY(y), e.posY);
					// Each piece must lie wholly inside the screen width and its lower edge must
					// not pass boardY0.
					assertTrue(level, e.posX - LevelManager.tileHeight / 2 >= 0 && e.posX + LevelManager.tileHeight / 2 <= GameCanvas.screenWidth);
					assertTrue(level, e.posY + LevelManager.tileHeight / 2 <= LevelManager.boardY0);
				}
			}
		}
		assertEquals(level, LevelManager.columns / 2, LevelManager.player.boardX);
		assertEquals(level, BiggsTongue.restY, LevelManager.player.posY);
		assertTrue(level, pieces > 0);
		return pieces;
	}

	@Test
	public void everyLevelOfEveryTypeStartsWithItsBoard() {
		String[] data = GameCanvas.readLines("/levels.txt");
		LevelManager.mainType = 127;
		for (int n = 0; n < 60; n++) {
			Harness.startLevel(16, n);
			// The second field of a puzzle line holds rows split by "/" with "." for empty cells;
			// removing both leaves one character per piece.
			String rows = data[n].split(" ")[1].replace("/", "").replace(".", "");
			assertEquals("puzzle " + n, rows.length(), checkBoard("puzzle " + n));
		}
		for (int n = 0; n < 13; n++) {
			Harness.startLevel(15, n);
			// Tutorial lines follow the 60 puzzle lines; their fourth field holds the board and
			// their first field the starting move count.
			String rows = data[60 + n].split(" ")[3].replace("/", "").replace(".", "");
			assertEquals("tutorial " + n, rows.length(), checkBoard("tutorial " + n));
			assertEquals(Integer.parseInt(data[60 + n].split(" ")[0]), LevelManager.moves);
		}
		for (int n = 0; n < 20; n++) {
			Harness.startLevel(17, n);
			// Time trials start with 3 * (2 + n / 3) pieces, so 6 for n = 0 and 24 for n = 19.
			assertEquals("time trial " + n, 3 * (2 + n / 3), checkBoard("time trial " + n));
		}
		for (int n = 0; n < 40; n++) {
			Harness.startLevel(20, n);
			// Adventure boards grow by 8 pieces every ten levels (24 at n = 0, 48 at n = 39), and
			// the move count grows by one every five levels (10 at n = 39).
			assertEquals("adventure " + n, 8 * (3 + n / 10), checkBoard("adventure " + n));
			assertEquals(3 + n / 5, LevelManager.moves);
		}
		Harness.startLevel(18, 0);
		checkBoard("endless");
	}

	@Test
	public void boardBookkeeping() {
		Harness.startLevel(20, 0);
		// an empty column, a full one, and cells off the board
		for (int y = 0; y < LevelManager.rows; y++) {
			LevelManager.board[y][5] = null;
		}
		assertNull(LevelManager.findTopInColumn(5));
		// In adventure level 0, column 0's top piece is board[2][0].
		assertSame(LevelManager.board[2][0], LevelManager.findTopInColumn(0));
		BoardEntity piece = LevelManager.board[0][1];
		for (int y = 0; y < LevelManager.rows; y++) {
			LevelManager.board[y][1] = piece;
		}
		assertSame(piece, LevelManager.findTopInColumn(1));
		assertNull(LevelManager.getBlockAt(-1, 0));
		assertNull(LevelManager.getBlockAt(LevelManager.columns, 0));
		assertNull(LevelManager.getBlockAt(0, LevelManager.rows));
		assertFalse(LevelManager.isValidPosition(0, -1));
		// a position on a cell boundary belongs to the cell below and to the right of it
		piece.posX = (short) (LevelManager.boardOriginX + 2 * LevelManager.cellStrideX);
		piece.posY = (short) (LevelManager.boardOriginY + 3 * LevelManager.cellStrideY);
		LevelManager.computeCellIndex(piece);
		assertEquals(2, piece.boardX);
		assertEquals(3, piece.boardY);
		// One unit above the boundary of row 3 the piece maps to row 2.
		piece.posY--;
		LevelManager.computeCellIndex(piece);
		assertEquals(2, piece.boardY);
	}
}
