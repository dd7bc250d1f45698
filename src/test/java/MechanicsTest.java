/*
 * Builds small hand-made boards from levels.txt codes, then plays moves through Harness to check
 * stomps and timed row drops, toxic and explosive pieces, the full-column spit rule and the goal
 * counters. board() clears the level's own pieces before filling from text, so only the listed
 * pieces take part. Each test reads LevelManager state after Harness.settle has run frames until
 * play is idle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MechanicsTest {
	@BeforeClass
	public static void boot() throws Exception {
		Harness.boot();
		Harness.toMainMenu(false);
	}

	/** Starts a level of a type and replaces its board with rows of levels.txt's codes. */
	static void board(int type, String rows) {
		// mainType is set to 127 before every start, as in LevelTest.
		LevelManager.mainType = 127;
		Harness.startLevel(type, 0);
		for (int y = 0; y < LevelManager.rows; y++) {
			for (int x = 0; x < LevelManager.columns; x++) {
				LevelManager.board[y][x] = null;
			}
		}
		LevelManager.fillFromText(rows);
		// Twenty frames let the new pieces reach their cells before the test reads them.
		Harness.frames(20);
	}

	static BoardEntity at(int x, int y) {
		return LevelManager.board[y][x];
	}

	@Test
	public void aStompDropsARowAndTheRowTimerDropsAnother() {
		// A stomp pushes the piece in row 1 down to row 2 and fills row 0 in every column; setting
		// the timer two short of rowInterval makes the timer drop a second row within 12 frames,
		// taking the same piece down to row 3.
		board(20, "rg/gr");
		BoardEntity piece = at(0, 1);
		Harness.press(Harness.DOWN);
		Harness.settle(100);
		assertSame(piece, at(0, 2));
		assertEquals(LevelManager.rowY(2), piece.posY);
		for (int x = 0; x < LevelManager.columns; x++) {
			assertNotNull(at(x, 0));
		}
		assertEquals(0, LevelManager.player.flags & 0x20L);
		LevelManager.timerValue = LevelManager.rowInterval - 2;
		Harness.frames(12);
		assertEquals(2, LevelManager.dropCount);
		assertSame(piece, at(0, 3));
		assertEquals(0, LevelManager.player.flags & 0x100020L);
		assertTrue(LevelManager.timerValue < 12);
	}

	@Test
	public void holdingAToxicCreatureCostsPoints() {
		board(20, "v");
		// After 20 frames of holding the caught piece (state 6), the score must have fallen from
		// 1000 by at least 3 * 250 = 750.
		LevelManager.score = 1000;
		Harness.catchFrom(0);
		assertEquals(6, LevelManager.player.captured.state);
		Harness.frames(20);
		assertTrue(LevelManager.score <= 1000 - 3 * 250);
	}

	@Test
	public void aPieceUnderAHoleClimbsAndIsEatenByThePieceAbove() {
		board(16, "r/x/g");
		// Chewing the middle piece opens a gap; the bottom piece climbs into it and is eaten, so
		// row 2 ends empty and the top piece's consumed count is 1.
		at(0, 1).setChewing(0);
		Harness.settle(100);
		assertNull(at(0, 2));
		assertEquals(1, at(0, 0).consumed);
	}

	@Test
	public void aFullCreaturePopsWithItsMatchingNeighboursOnly() {
		board(16, "rrbr/...g/...g");
		// Two greens from column 3 are spat into column 0; only the two reds next to it pop, while
		// the red in column 3 stays because the blue separates it.
		Harness.play("3>0,3>0");
		assertNull(at(0, 0));
		assertNull(at(1, 0));
		assertNotNull(at(2, 0));
		assertNotNull(at(3, 0));
	}

	@Test
	public void tntBlowsUpItsNeighboursAndAPepperBlastsItsRow() {
		board(16, "xxx..g/xtx..g/x.x");
		// Dropping two greens on the t in column 1 must clear the whole board.
		Harness.play("5>1,5>1");
		assertEquals(0, LevelManager.countTiles());
		board(16, "xrxx.g/x..P");
		// The pepper in column 3 is caught alone and then spat as a power-up into column 1,
		// leaving one tile at (0, 0) in state 3.
		Harness.play("3>-1,-2>1");
		assertEquals(1, LevelManager.countTiles());
		assertEquals(3, at(0, 0).state);
	}

	@Test
	public void aToxicCreaturePoisonsItsNeighboursAndThrowsAToxicGem() {
		board(20, "rvr/.g");
		// Setting specialTimer to 2 makes the toxic piece act within the next four frames.
		at(1, 0).specialTimer = 2;
		Harness.frames(4);
		assertTrue(at(1, 0) == null || !at(1, 0).isFree());
		assertTrue((at(0, 0).flags & 0x2000000L) != 0);
		assertTrue((at(2, 0).flags & 0x2000000L) != 0);
		boolean toxicGem = false;
		for (int i = 0; i < 15; i++) {
			toxicGem |= LevelManager.extras[i] != null && LevelManager.extras[i].state == 12;
		}
		assertTrue(toxicGem);
	}

	@Test
	public void aSpitIsRefusedUnderANearlyFullColumn() {
		// Column 0 is filled down to row 7, so a spit into it is refused: Biggs keeps the caught
		// piece and the column's top stays at row 7.
		board(16, "g/g/g/g/g/g/g/gg");
		Harness.catchFrom(1);
		Harness.spitInto(0, Harness.SELECT);
		assertNotNull(LevelManager.player.captured);
		assertEquals(7, LevelManager.findTopInColumn(0).boardY);
	}

	@Test
	public void goalCountersFollowMovesGemsAndTheClock() {
		board(16, "r/.g");
		int moves = LevelManager.moves;
		Harness.play("1>0");
		assertEquals(moves - 1, LevelManager.moves);
		LevelManager.mainType = 127;
		Harness.startLevel(17, 0);
		int seconds = LevelManager.moves;
		// In a time trial the counter counts seconds, and 33 frames take it down by 2.
		Harness.frames(33);
		assertEquals(seconds - 2, LevelManager.moves);
		board(20, "rrg/..g/..g");
		int gems = LevelManager.moves;
		// Catching the three greens of column 2 adds one caught gem and lowers the adventure
		// counter by one.
		Harness.play("2>1,2>0,2>0");
		assertEquals(gems - 1, LevelManager.moves);
		assertEquals(1, LevelManager.gemsCaught);
	}
}
