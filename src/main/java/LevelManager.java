/*
 * Holds the level as static state: a board grid of BoardEntity pieces, up to 15 extras in flight,
 * Biggs (a BiggsTongue) and the level counters. startLevel sets up the geometry through
 * setupBoard, fills the board from levels.txt or at random, and starts phase 1. From then on
 * GameCanvas.updateFrame calls update every frame, which moves Biggs and every piece. In phases 3
 * and 5, update also runs react (acting on the boardFlags the pieces raised through applyFlags)
 * and slide (row drops), and in phase 3 it runs play (timers, bonuses and goals). endLevel,
 * setLevelComplete and recordScore turn the result into progress and scores saved through
 * GameCanvas, and render draws the whole scene with a status bar.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The level: its board of pieces, Biggs, the row timer, the board's reactions to the flags the
 * pieces raise, the goals and the progress between levels.
 */
public class LevelManager {

	/* ===== board and geometry ===== */
	public static BoardEntity[][] board;
	/**
	 * Fixed at 15 slots, where null marks a free slot. Pieces in these slots are updated and drawn
	 * but are not in any board cell.
	 */
	public static BoardEntity[] extras = new BoardEntity[15];
	public static BiggsTongue player;
	public static int columns = 8;
	public static int rows = 10;
	public static short boardOriginX, boardOriginY, cellOffsetX, cellOffsetY, cellStrideX, cellStrideY, tileHeight, boardY0;
	/**
	 * How far the current row slide has moved, from 0 up to one cell stride.
	 */
	public static int shakeOffset;
	public static int collectX, collectY;
	/** Row 1 holds a bounce given to each column, turned each frame into row 0 of columnHeights. */
	public static byte[][] columnState;
	public static byte[][] columnHeights;
	/**
	 * Bits raised by pieces through applyFlags. react clears bits 0x7c each frame after reading
	 * them. Other bits, such as 0x400 (start a row drop) and 0x800 (reset the row timer), stay set
	 * until slide or play clears them.
	 */
	public static int boardFlags;

	/* ===== the level ===== */
	public static byte levelType = 14, levelNumber, mainType = 127;
	/** The adventure's next level. */
	public static byte nextType, nextNumber;
	/**
	 * phase is 1 when a level starts, 3 while it is played, 5 while the leftover pieces are
	 * cleared, and 7 or 8 after endLevel. phaseTicks counts frames and is reset by startLevel and
	 * endLevel.
	 */
	public static int phase, phaseTicks;
	public static int score, lastScore;
	public static int moves;
	/**
	 * timerValue counts frames toward the next row. timerDelay is 0 when no slide is running;
	 * otherwise it counts the frames of the slide in progress.
	 */
	public static int timerValue, timerDelay, holdTicks;
	/**
	 * The number of frames between new rows. 0 means rows never rise, and it also turns off the
	 * down key.
	 */
	public static int rowInterval;
	public static int dropCount;
	public static byte[] palette;
	public static int creaturesCleared, dropSize, gemsCaught, scoreFade;
	/** The creatures the level started with and brought in since. */
	public static int tileCount;
	public static byte maxDropSize;

	/* ===== progress ===== */
	public static byte puzzlesOpen, timeTrialsOpen, puzzleNumber, endlessOpen, timeTrialNumber, savedNumber;
	/**
	 * One entry per puzzle, indexed by the puzzle's levelNumber.
	 */
	public static boolean[] levelUnlocked = new boolean[60];
	public static int lastScoreSaved, savedType = Integer.MAX_VALUE, savedLastScore, endlessScore;
	public static boolean endingShown;
	/**
	 * Three pages of 8 rows: the adventure in rows 0 to 7, the time trials in rows 8 to 15 and
	 * Endless in rows 16 to 23. A name of 8 marks an empty row, and recordScore writes 19 as the
	 * name of each new entry.
	 */
	public static short[] scoreNames = new short[24];
	public static int[] scoreValues = new int[24];
	/** The score-table row of the run being played, so that a run keeps one row. */
	public static int recordRow = -1;

	public static String[] levelData;
	/**
	 * A scratch list filled by update. The default 8 by 10 board plus 15 extras needs at most 95
	 * of its 128 places.
	 */
	public static final BoardEntity[] updateList = new BoardEntity[128];

	public static void yieldThread() {
		Thread.yield();
	}

	/* ===== board bookkeeping ===== */

	public static boolean isValidPosition(int x, int y) {
		return x >= 0 && x < columns && y >= 0 && y < rows;
	}

	public static BoardEntity getBlockAt(int x, int y) {
		// A position off the board gives null, so neighbour scans need no bounds checks of their
		// own.
		return isValidPosition(x, y) ? board[y][x] : null;
	}

	public static void placeOnBoard(BoardEntity e) {
		// A piece whose cell is off the board, such as a drop with row 127, is not stored.
		if (isValidPosition(e.boardX, e.boardY)) {
			board[e.boardY][e.boardX] = e;
		}
	}

	/** The piece nearest Biggs in a column, or null. */
	public static BoardEntity findTopInColumn(int x) {
		// The search starts at the bottom row, so it finds the lowest piece in the column, which
		// is the one nearest Biggs.
		for (int y = rows - 1; y >= 0; y--) {
			if (board[y][x] != null) {
				return board[y][x];
			}
		}
		return null;
	}

	/** Sets the cell a piece stands in from its position; a position on a boundary belongs to the lower cell. */
	public static void computeCellIndex(BoardEntity e) {
		// Division truncates, and clamp keeps the result on the board. With origin 4 and stride
		// 20, a posX of 44 gives column 2 and 43 gives column 1. Anything left of the board gives
		// column 0.
		e.boardX = (byte) clamp((e.posX - boardOriginX) / cellStrideX, columns - 1);
		e.boardY = (byte) clamp((e.posY - boardOriginY) / cellStrideY, rows - 1);
	}

	public static int clamp(int value, int max) {
		return value < 0 ? 0 : value > max ? max : value;
	}

	public static int rowY(int row) {
		// The centre y of a row. With a cell of 17 and origin 0, row 2 is at 34 + 8 = 42.
		return boardOriginY + row * cellStrideY + cellOffsetY;
	}

	public static void addExtra(BoardEntity e) {
		int free = -1;
		for (int i = 0; i < 15; i++) {
			// Adding a piece that is already present does nothing. Otherwise it takes the first
			// free slot, and when all 15 slots are taken the piece is dropped without any sign.
			if (extras[i] == e) {
				return;
			}
			if (extras[i] == null && free < 0) {
				free = i;
			}
		}
		if (free >= 0) {
			extras[free] = e;
		}
	}

	public static void removeExtra(BoardEntity e) {
		for (int i = 0; i < 15; i++) {
			if (extras[i] == e) {
				extras[i] = null;
			}
		}
	}

	/** The creatures on the board, in flight and in Biggs's mouth; as the pieces land in phase 2, the level's starting count. */
	public static int countTiles() {
		int count = 0;
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < columns; x++) {
				// Pieces of kind 0 are the creatures. Items have kind 1.
				if (board[y][x] != null && board[y][x].kind == 0) {
					count++;
				}
			}
		}
		for (int i = 0; i < 15; i++) {
			if (extras[i] != null && extras[i].kind == 0) {
				count++;
			}
		}
		if (player != null && player.captured != null && player.captured.kind == 0) {
			count++;
		}
		// In phase 2 the count is also stored as tileCount, which react later compares with to
		// count the creatures cleared.
		if (phase == 2) {
			tileCount = count;
		}
		return count;
	}

	public static void applyFlags(int flags) {
		boardFlags |= flags;
	}

	/* ===== starting a level ===== */

	public static void setupBoard() {
		// The cell is the smaller of two fits: the width less 8 pixels across the columns, and the
		// height less two text lines and 4 pixels across the rows. At 176 by 208 with a line
		// height of 14, the fits are 168 / 8 = 21 and 176 / 10 = 17, so the cell is 17. The
		// board's left edge is then (176 - 136) / 2 = 20.
		int cell = (GameCanvas.screenWidth - 8) / columns;
		int byHeight = (GameCanvas.screenHeight - 2 * GameCanvas.lineHeight() - 4) / rows;
		if (byHeight < cell) {
			cell = byHeight;
		}
		cellStrideX = cellStrideY = tileHeight = (short) cell;
		cellOffsetX = cellOffsetY = (short) (cell / 2);
		boardOriginX = (short) ((GameCanvas.screenWidth - columns * cell) / 2);
		boardOriginY = 0;
		boardY0 = (short) rowY(rows - 1);
		// the chilli flames stop at the board's edges
		GameCanvas.topBarHeight = GameCanvas.padding = boardOriginX;
		collectX = 10;
		collectY = GameCanvas.screenHeight - GameCanvas.lineHeight();
		// Biggs's speeds and sizes scale with the cell. With a cell of 17, tongueStep is 17 + 4 =
		// 21 and dragSpeed is 5.
		BiggsTongue.restY = boardY0;
		BiggsTongue.baseSpeed = 8;
		BiggsTongue.dragSpeed = (byte) (cell / 3);
		BiggsTongue.tongueStep = (byte) (cell + cell / 4);
		BiggsTongue.tongueOffsetX = -3;
		BiggsTongue.tongueOffsetY = (byte) (-cell / 2);
		BiggsTongue.tongueWidth = 6;
		BiggsTongue.spitThreshold = 0;
		BiggsTongue.hitboxOffsets = new byte[] {(byte) (-cell / 2), (byte) (-cell / 2), (byte) cell, (byte) cell};
		BoardEntity.boundsOffsets = new byte[] {(byte) (-cell / 2 + 1), (byte) (-cell / 2 + 1), (byte) (cell - 2), (byte) (cell - 2)};
		BoardEntity.climbSpeed = 6;
		BoardEntity.eatenSpeed = 6;
		BoardEntity.maxDropSpeed = 8;
		BoardEntity.fallSpeed = 10;
		// New arrays and cleared extras mean that no piece from the previous level is left.
		board = new BoardEntity[rows][columns];
		columnState = new byte[2][columns];
		columnHeights = new byte[1][columns];
		for (int i = 0; i < 15; i++) {
			extras[i] = null;
		}
		boardFlags = 0;
		shakeOffset = 0;
	}

	public static void startLevel(int type, int number, int startScore) {
		// levels.txt is read once, the first time a level starts, and kept afterwards.
		if (levelData == null) {
			levelData = GameCanvas.readLines("/levels.txt");
		}
		SpritePool.clearAll();
		GameCanvas.clearSlots();
		setupBoard();
		levelType = (byte) type;
		// every Endless run begins at its first level
		levelNumber = (byte) (type == 18 ? 0 : number);
		// A start score of 0 means a new run. recordRow is then forgotten, so the run's first
		// score is inserted into the table instead of replacing a row.
		score = lastScore = startScore;
		if (startScore == 0) {
			recordRow = -1;
		}
		phase = 1;
		phaseTicks = timerValue = timerDelay = dropCount = 0;
		creaturesCleared = dropSize = gemsCaught = scoreFade = 0;
		maxDropSize = 0;
		// Keys are cleared so that a press made before the level starts has no effect in it.
		GameCanvas.keyCode = GameCanvas.heldKey = 0;
		GameCanvas.scriptActive = false;
		nextType = (byte) type;
		nextNumber = (byte) (number + 1);
		// The sequence holds entries of the form "type:number" separated by spaces. The entry
		// after the current level gives the next level, with the type read from its first two
		// characters. For example, "15:3 16:12" sends 15:3 on to type 16, number 12. A level with
		// no match, or the last entry, goes on to number + 1 of the same type.
		String[] sequence = GameCanvas.split(levelData[73], ' ');
		for (int i = 0; i + 1 < sequence.length; i++) {
			if (sequence[i].equals(type + ":" + number)) {
				nextType = (byte) Integer.parseInt(sequence[i + 1].substring(0, 2));
				nextNumber = (byte) Integer.parseInt(sequence[i + 1].substring(3));
			}
		}
		// In an adventure, the level about to be played is saved as the place to resume, together
		// with the score it started with.
		if (mainType == 20) {
			savedType = type;
			savedNumber = (byte) number;
			savedLastScore = startScore;
			GameCanvas.saveGame();
		}
		switch (type) {
			case 16: {
				// moves, the board's rows and a solution
				String[] fields = GameCanvas.split(levelData[number], ' ');
				moves = Integer.parseInt(fields[0]);
				fillFromText(fields[1]);
				rowInterval = 0;
				// The puzzle number is only remembered as progress when mainType is 127.
				if (mainType == 127) {
					puzzleNumber = (byte) number;
				}
				break;
			}
			case 15: {
				// gems, row interval, the palette of new rows, the board's rows and the script
				String[] fields = GameCanvas.split(levelData[60 + number], ' ');
				moves = Integer.parseInt(fields[0]);
				rowInterval = Integer.parseInt(fields[1]);
				palette = toStates(fields[2]);
				fillFromText(fields[3]);
				// The script field uses commas, and they are turned into spaces so that
				// parseShorts can read it.
				GameCanvas.script = GameCanvas.parseShorts(fields[4].replace(',', ' '));
				GameCanvas.scriptActive = mainType == 127 || GameCanvas.tutorialOn;
				GameCanvas.scriptRunnable = true;
				GameCanvas.scriptPos = 0;
				break;
			}
			case 17: {
				// creature groups that can all be cleared: a red fed two greens, a blue fed a satiated red
				int groups = 2 + number / 3;
				for (int i = 0; i < groups; i++) {
					boolean big = GameCanvas.randomInt(3) < 1 + number / 8;
					boolean second = number >= 10 && GameCanvas.randomInt(2) == 0;
					addAtRandom(second ? 7 : 1);
					addAtRandom(0);
					addAtRandom(big ? (second ? 8 : 2) : 0);
				}
				moves = 30 + groups * 10;
				rowInterval = 0;
				break;
			}
			case 18:
			case 20: {
				int n = levelNumber;
				palette = paletteFor(n);
				// The board starts with 3 + n / 10 full rows. The adventure allows 3 + n / 5
				// moves, and its rows rise every 420 - 6n frames, which is 360 at level 10.
				// Endless starts at 300 frames.
				for (int y = 0; y < 3 + n / 10; y++) {
					for (int x = 0; x < columns; x++) {
						addPiece(randomState(), x, y);
					}
				}
				moves = type == 18 ? 0 : 3 + n / 5;
				rowInterval = type == 18 ? 300 : 420 - n * 6;
				break;
			}
		}
		player = new BiggsTongue(-tileHeight);
		GameCanvas.requestMusic(1);
	}

	public static byte[] paletteFor(int n) {
		// The mix of creature states grows with the level: two codes below level 5, rising to nine
		// from level 24.
		return toStates(n < 5 ? "gr" : n < 8 ? "grb" : n < 12 ? "grbx" : n < 18 ? "grbxot" : n < 24 ? "grbxotpw" : "grbxotpwv");
	}

	public static byte randomState() {
		return palette[GameCanvas.randomInt(palette.length)];
	}

	public static byte[] toStates(String codes) {
		byte[] states = new byte[codes.length()];
		for (int i = 0; i < codes.length(); i++) {
			// A character not found in the code string gives state -1.
			states[i] = (byte) "grbxtwvop".indexOf(codes.charAt(i));
		}
		return states;
	}

	/** Rows top-down separated by '/': creatures "grbxtwvop", items "MPN" (0-2), "3456789AB" gems, Z toxic gem, C coin, S seed. */
	public static void fillFromText(String text) {
		String[] lines = GameCanvas.split(text, '/');
		for (int y = 0; y < lines.length; y++) {
			// Characters past the number of columns are ignored, and an unknown character leaves
			// its cell empty. The text must not have more rows than the board, since each row is
			// stored in the board.
			for (int x = 0; x < lines[y].length() && x < columns; x++) {
				char c = lines[y].charAt(x);
				int creature = "grbxtwvop".indexOf(c);
				int item = "MPN3456789ABZCS".indexOf(c);
				if (creature >= 0) {
					addPiece(creature, x, y);
				} else if (item >= 0) {
					placeFalling(new BoardEntity(1, item, 2, 68, 0, 0, 0, 0, x, y, 0));
				}
			}
		}
	}

	public static void addPiece(int state, int x, int y) {
		// State 6 also carries 0x1000000, which react and registerDeath treat as the toxic bit.
		placeFalling(new BoardEntity(0, state, state == 6 ? 0x1000002 : 2, 59, 0, 0, 0, 0, x, y, 0));
	}

	/** Stacks a creature under the lowest piece of a random column that has room. */
	public static void addAtRandom(int state) {
		int x = GameCanvas.randomInt(columns);
		// Starting from a random column, the search moves right (wrapping around) past every
		// column whose lowest piece is already at row 4 or below. A column whose lowest piece is
		// at row 2 gets the new piece at row 3, and an empty column gets it at row 0.
		while (findTopInColumn(x) != null && findTopInColumn(x).boardY >= 4) {
			x = (x + 1) % columns;
		}
		BoardEntity top = findTopInColumn(x);
		addPiece(state, x, top == null ? 0 : top.boardY + 1);
	}

	/** Puts a piece in its cell, waiting above the screen to fall into its row in phase 2. */
	public static void placeFalling(BoardEntity e) {
		e.posX = e.nextX = e.destX = (short) (boardOriginX + e.boardX * cellStrideX + cellOffsetX);
		e.destY = (short) rowY(e.boardY);
		// Every piece starts exactly rows cell strides above its target. With a stride of 17 and
		// 10 rows, a piece aimed at y 8 starts at -162, so all pieces fall the same distance.
		e.posY = e.nextY = (short) (e.destY - rows * cellStrideY);
		e.speed = BoardEntity.fallSpeed;
		board[e.boardY][e.boardX] = e;
	}

	/* ===== playing ===== */

	public static void update() {
		phaseTicks++;
		if (phase <= 3) {
			// Input is read in phases 1 to 3, so the soft keys can open the pause menu before play
			// begins.
			handleInput();
		}
		player.updatePosition();
		if (player.captured != null) {
			// the piece in Biggs's mouth goes where he goes
			player.captured.posX = player.posX;
		}
		// Flag 4 arrives when Biggs reaches his target from the right, and flag 8 when he reaches
		// it from the left. Bits 4, 8 and 0x20 are then cleared.
		if ((player.flags & 4L) != 0 && player.posX <= player.destX || (player.flags & 8L) != 0 && player.posX >= player.destX) {
			// a move ends one cell on, or goes on while the key is held
			player.arrive();
			player.flags &= ~0x2cL;
			player.boardX = player.getColumn();
			player.setState(0);
			if (phase == 3 && (GameCanvas.heldKey == 5 || GameCanvas.heldKey == 3)) {
				player.setFacing(GameCanvas.heldKey == 5);
			}
		}
		if (phase != 1) {
			// The list is filled before any piece moves. Each piece present at the start of the
			// frame is updated once, even if the board or the extras change during the pass. The
			// entries are cleared afterwards.
			int count = 0;
			for (int y = 0; y < rows; y++) {
				for (int x = 0; x < columns; x++) {
					if (board[y][x] != null) {
						updateList[count++] = board[y][x];
					}
				}
			}
			for (int i = 0; i < 15; i++) {
				if (extras[i] != null) {
					updateList[count++] = extras[i];
				}
			}
			for (int i = 0; i < count; i++) {
				updateList[i].updatePosition();
				updateList[i] = null;
			}
		}
		SpritePool.updateAll();
		for (int x = 0; x < columns; x++) {
			// Row 0 of columnHeights shows the bounce while the bounce counts down one per frame,
			// so a bounce of 3 shows as 3, 2, 1 and then 0.
			columnHeights[0][x] = columnState[1][x];
			if (columnState[1][x] > 0) {
				columnState[1][x]--;
			}
		}
		if (phase == 3 || phase == 5) {
			react();
			slide();
		}
		if (phase == 3) {
			play();
		} else if (phase == 5 && isEmpty()) {
			endLevel(8);
		} else if (phase == 7 && phaseTicks > 60) {
			phase = 6;
			MenuScreen.pushAndEnter(7);
		}
	}

	public static void handleInput() {
		int key = GameCanvas.keyCode;
		// The key is used up every frame, even when the checks below ignore it.
		GameCanvas.keyCode = 0;
		if (key == 13 || key == 14) {
			MenuScreen.pushAndEnter(4);
			return;
		}
		// Moves are blocked while Biggs's flags have 0x40020 set or the board has 0x601 set.
		if (phase != 3 || (player.flags & 0x40020L) != 0 || (boardFlags & 0x601) != 0) {
			return;
		}
		// A held left or right key repeats the move once the previous step has arrived.
		if (key == 0 && (GameCanvas.heldKey == 5 || GameCanvas.heldKey == 3)) {
			key = GameCanvas.heldKey;
		}
		switch (key) {
			case 5:
			case 3:
				player.setFacing(key == 5);
				break;
			case 1:
				if (player.captured == null) {
					player.startRetract();
				} else {
					player.spitOut(player.captured);
				}
				break;
			case 2:
				if (player.powerUps > 0) {
					// The power-up is spat out as a new item of the last power-up's kind. The
					// count only goes down when Biggs's flags show 0x40000 after spitOut.
					player.spitOut(new BoardEntity(1, player.lastPowerUp, 0, 68, player.posX, player.posY, player.posX, player.posY, player.boardX, 0, 0));
					if ((player.flags & 0x40000L) != 0) {
						player.powerUps--;
					}
				}
				break;
			case 4:
				if (rowInterval == 0) {
					break;
				}
				moveBiggs(player.flags | 0x1000021L, BiggsTongue.restY - 2 * cellStrideY);
				break;
		}
	}

	/** The board's reactions to the flags its pieces raised this frame. */
	public static void react() {
		// Bits 0x7c are read from a copy and cleared, so each reaction runs once for the flags
		// raised during the frame.
		int flags = boardFlags;
		boardFlags &= ~0x7c;
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < columns; x++) {
				BoardEntity e = board[y][x];
				if (e == null) {
					continue;
				}
				if ((flags & 4) != 0 && (e.flags & 0x80000L) != 0) {
					// a climber arrived: re-seat it in the cell it reached
					board[y][x] = null;
					computeCellIndex(e);
					board[e.boardY][e.boardX] = e;
				}
				if ((flags & 8) != 0 && e.isFull() && e.isFree()) {
					e.popMatching(e.state, 0, true);
				}
				if ((flags & 0x10) != 0 && e.state == 4 && e.kind == 0 && !e.isFree() && e.isFull()) {
					// A full state-4 creature that is not free makes the whole 3 by 3 block around
					// it chew, itself included, each with a value of 3.
					for (int i = 0; i < 9; i++) {
						BoardEntity n = getBlockAt(x + i % 3 - 1, y + i / 3 - 1);
						if (n != null) {
							n.setChewing(3);
						}
					}
				}
				if ((flags & 0x20) != 0 && (e.flags & 0x10000L) != 0 && e.isFull()) {
					e.flags &= ~0x10000L;
					// The bonus piece's row chews outward, with each piece's value being its
					// distance from the piece. With the piece at column 2, column 0 gets 2 and
					// column 5 gets 3.
					for (int i = 0; i < columns; i++) {
						BoardEntity n = board[y][i];
						if (n != null) {
							n.setChewing(i < x ? x - i : i - x);
						}
					}
				}
				if ((flags & 0x40) != 0 && (e.flags & 0x1000000L) != 0 && e.specialTimer == 0 && e.isFree()) {
					// a toxic piece ran out: it poisons its neighbours and bursts
					for (int i = 1; i < 9; i += 2) {
						BoardEntity n = getBlockAt(x + i % 3 - 1, y + i / 3 - 1);
						if (n != null && n.kind == 0 && n.isFree() && (n.flags & 0x3000000L) == 0) {
							n.setDelay(52);
						}
					}
					e.setChewing(0);
				}
			}
		}
		if ((flags & 4) != 0) {
			// a climber that reached a piece above may be eaten by it
			for (int y = 0; y < rows; y++) {
				for (int x = 0; x < columns; x++) {
					BoardEntity e = board[y][x];
					if (e != null && (e.flags & 0x80000L) != 0) {
						e.linkChain(getBlockAt(x, y - 1));
					}
				}
			}
			for (int y = 0; y < rows; y++) {
				for (int x = 0; x < columns; x++) {
					if (board[y][x] != null) {
						board[y][x].flags &= ~0x80000L;
					}
				}
			}
		}
		// pieces under a hole climb up to close it
		for (int x = 0; x < columns; x++) {
			int expected = 0;
			for (int y = 0; y < rows; y++) {
				BoardEntity e = board[y][x];
				if (e == null) {
					continue;
				}
				if ((e.flags & 0x40000L) != 0) {
					expected = (e.destY - boardOriginY) / cellStrideY + 1;
				} else if (y > expected && e.isFree() && (e.flags & 0x2003L) == 0 && phase == 3) {
					e.flags |= 0x40001L;
					e.destY = (short) rowY(expected);
					e.speed = BoardEntity.eatenSpeed;
					expected++;
				} else {
					expected = y + 1;
				}
			}
		}
		if (dropSize > 0 && isIdle()) {
			// the chain is over
			creaturesCleared = tileCount - countTiles();
			if (dropSize > maxDropSize) {
				maxDropSize = (byte) dropSize;
			}
			dropSize = 0;
		}
	}

	/** Row drops: 0x400 starts one, the board slides a row down over four frames. */
	public static void slide() {
		if ((boardFlags & 0x400) != 0) {
			boardFlags &= ~0x400;
			// Every piece moves down one row, and a new row 0 of random palette states is added.
			// boardOriginY is set to minus one stride, so the whole board is drawn one cell higher
			// and then slides back down.
			for (int y = 0; y < rows; y++) {
				for (int x = 0; x < columns; x++) {
					if (board[y][x] != null) {
						board[y][x].boardY++;
					}
				}
			}
			for (int y = rows - 1; y > 0; y--) {
				board[y] = board[y - 1];
			}
			board[0] = new BoardEntity[columns];
			boardOriginY = (short) -cellStrideY;
			for (int x = 0; x < columns; x++) {
				int state = randomState();
				BoardEntity e = new BoardEntity(0, state, state == 6 ? 0x1000000 : 0, 23, boardOriginX + x * cellStrideX + cellOffsetX, rowY(0), 0, rowY(0), x, 0, 0);
				e.destX = e.posX;
				board[0][x] = e;
			}
			timerDelay = 1;
			dropCount++;
			tileCount += columns;
			// In Endless, every fifth row raises the level number and cuts the interval by a
			// tenth: 300, then 270, then 243.
			if (levelType == 18 && dropCount % 5 == 0) {
				levelNumber++;
				rowInterval = rowInterval * 9 / 10;
			}
			GameCanvas.vibrate();
		}
		if (timerDelay == 0) {
			return;
		}
		// The step is the stride divided by 4, rounded up, and it is cut short so the total
		// reaches exactly one stride. A stride of 17 moves 5, 5, 5 and then 2.
		int step = (cellStrideY + 3) / 4;
		if (shakeOffset + step > cellStrideY) {
			step = cellStrideY - shakeOffset;
		}
		shakeOffset += step;
		boardOriginY += step;
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < columns; x++) {
				BoardEntity e = board[y][x];
				if (e != null) {
					e.posY += step;
					e.nextY += step;
					e.destY += step;
				}
			}
		}
		timerDelay++;
		// When the slide ends, settled pieces are snapped to their row centres. If flag 0x200 is
		// set, Biggs is freed and 2048 is raised, which makes play reset the row timer.
		if (boardOriginY >= 0) {
			boardOriginY = 0;
			shakeOffset = 0;
			timerDelay = 0;
			for (int y = 0; y < rows; y++) {
				for (int x = 0; x < columns; x++) {
					BoardEntity e = board[y][x];
					if (e != null && (e.flags & 0x40003L) == 0) {
						e.posY = e.nextY = e.destY = (short) rowY(y);
						e.setIdleAnimation();
					}
				}
			}
			if ((boardFlags & 0x200) != 0) {
				player.flags &= ~0x100020L;
				player.setState(0);
				GameCanvas.clearSlots();
				applyFlags(2048);
			}
		}
	}

	/** Phase 3: the row timer, bonus carriers, the clock and the goals. */
	public static void play() {
		if ((boardFlags & 0x800) != 0) {
			// Flag 0x800 clears itself together with 0x200 and 0x1 and restarts the row timer.
			boardFlags &= ~0xa01;
			timerValue = 0;
		}
		if (rowInterval > 0 && (boardFlags & 0x601) == 0) {
			timerValue++;
			// During the last 30 frames before a new row, slot 2 is set again every frame with a
			// horizontal amplitude of 1, so it shakes without stopping.
			if (timerValue >= rowInterval - 30) {
				GameCanvas.setSlot(2, 1, 0, 2, false);
			}
			if (timerValue >= rowInterval && (player.flags & 0x40020L) == 0) {
				player.startDropping();
			}
		}
		if (scoreFade > 0) {
			scoreFade--;
		}
		// Every 300 frames, at ticks 299, 599 and so on, a random piece in the top three rows is
		// marked as a bonus. The values 0 to 2 carry 0x10000000 shifted left by that value, and 3
		// carries no bit, which registerDeath turns into drop state 13.
		if ((levelType == 20 || levelType == 18 || levelType == 15) && phaseTicks % 300 == 299) {
			BoardEntity e = getBlockAt(GameCanvas.randomInt(columns), GameCanvas.randomInt(3));
			if (e != null) {
				int carried = GameCanvas.randomInt(4);
				e.markBonus(carried == 3 ? 0 : 0x10000000L << carried);
			}
		}
		// In the time trial, moves works as a clock: one move is lost every 16 frames, so 70 moves
		// last 1120 frames.
		if (levelType == 17 && phaseTicks % 16 == 0 && moves > 0) {
			moves--;
		}
		for (int x = 0; x < columns; x++) {
			BoardEntity e = board[rows - 1][x];
			// A settled free piece in the last row, with no slide running, ends the level. Endless
			// ends with 8 and every other type with 7.
			if (e != null && e.isFree() && (e.flags & 0x40003L) == 0 && timerDelay == 0) {
				// the stack reached Biggs
				endLevel(levelType == 18 ? 8 : 7);
				return;
			}
		}
		if (levelType == 16 || levelType == 17) {
			if (countTiles() == 0) {
				endLevel(8);
			} else if (moves == 0 && (levelType == 17 || isIdle())) {
				endLevel(7);
			}
		} else if ((levelType == 20 || levelType == 15) && moves <= 0 && isIdle() && !GameCanvas.isScriptDue()) {
			// a tutorial's due prompts are shown before the level ends
			if (isEmpty()) {
				endLevel(8);
			} else {
				// the pieces left fall and fly into Biggs
				phase = 5;
				int delay = 0;
				// The pieces start from the bottom row, each with a timer 2 larger than the one
				// before (2, 4, 6 and so on), so they leave one after another.
				for (int y = rows - 1; y >= 0; y--) {
					for (int x = 0; x < columns; x++) {
						BoardEntity e = board[y][x];
						if (e != null) {
							e.flags |= 0x200000L;
							e.timer = (short) (delay += 2);
							e.speed = 8;
						}
					}
				}
			}
		}
	}

	public static boolean isEmpty() {
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < columns; x++) {
				if (board[y][x] != null) {
					return false;
				}
			}
		}
		return true;
	}

	/** No piece in flight, moving, eating or dying, and Biggs not busy. */
	public static boolean isIdle() {
		for (int i = 0; i < 15; i++) {
			if (extras[i] != null) {
				return false;
			}
		}
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < columns; x++) {
				BoardEntity e = board[y][x];
				// A piece that is not free, or that has any bit of 0xc8083 set, counts as busy.
				// Biggs is busy while he has any bit of 0x70020 set.
				if (e != null && (!e.isFree() || (e.flags & 0xc8083L) != 0)) {
					return false;
				}
			}
		}
		return (player.flags & 0x70020L) == 0;
	}

	/** 7 lost, 8 ended: Biggs jumps, and his arrival goes on. */
	public static void endLevel(int newPhase) {
		phase = newPhase;
		phaseTicks = 0;
		// Biggs stops his current move and pulls his tongue in, then jumps three cells above his
		// resting height.
		player.arrive();
		player.tongueLength = 0;
		moveBiggs(1L, BiggsTongue.restY - 3 * cellStrideY);
		GameCanvas.clearSlots();
	}

	/** Biggs jumps or falls (flags 1 up, 2 down) to a height. */
	public static void moveBiggs(long flags, int y) {
		// This replaces all of Biggs's flags rather than adding to them.
		player.flags = flags;
		player.destY = (short) y;
		player.speed = BiggsTongue.baseSpeed;
		player.setState(9);
	}

	/** A satiated, toxic or bonus creature died: count it and throw out a spawn drop. */
	public static void registerDeath(BoardEntity e) {
		// A plain death gives drop state 3 + state % 9, so state 4 gives 7. The toxic bit gives
		// 12. A bonus gives state 0, 1 or 2 from its carried bit, or 13 when no bit is carried.
		int state = 3 + e.state % 9;
		if ((e.flags & 0x1000000L) != 0) {
			state = 12;
		} else if ((e.flags & 0x20000L) != 0) {
			state = (e.flags & 0x10000000L) != 0 ? 0 : (e.flags & 0x20000000L) != 0 ? 1 : (e.flags & 0x40000000L) != 0 ? 2 : 13;
		}
		// The drop starts at the creature's position and heads for one stride above the board. Its
		// row of 127 keeps it out of the board grid. If all 15 extras are taken, addExtra drops
		// it.
		BoardEntity drop = new BoardEntity(1, state, 0x4000001, 68, e.posX, e.posY, e.posX, -cellStrideY, e.boardX, 127, 6);
		drop.consumed = (byte) (state == 13 ? 1 : state <= 2 ? 0 : e.consumed);
		addExtra(drop);
	}

	/** Checks what a tutorial script waits for before its next prompts. */
	public static boolean isConditionMet(int condition) {
		switch (condition) {
			case 1: return player.captured != null;
			case 2:
				for (int y = 0; y < rows; y++) {
					for (int x = 0; x < columns; x++) {
						if (board[y][x] != null && board[y][x].consumed > 0) {
							return true;
						}
					}
				}
				return false;
			case 3: return gemsCaught > 0;
			case 4: return creaturesCleared > 0;
			case 5: return player.powerUps > 0;
			case 6: return dropCount > 0;
		}
		// Condition 0 and any unknown condition count as met, so they never hold a script back.
		return true;
	}

	/* ===== between levels ===== */

	/** After the stats: keeps the result, saves, and goes on to the next level. */
	public static void setLevelComplete() {
		if (levelType == 16) {
			levelUnlocked[levelNumber] = true;
		}
		if (levelType == 17 && mainType == 127) {
			// The next time trial is capped at 19. Finishing level 19 leaves the number at 19.
			timeTrialNumber = (byte) (levelNumber + 1 < 20 ? levelNumber + 1 : levelNumber);
			lastScoreSaved = score;
		}
		if (mainType == 20) {
			savedType = nextType;
			savedNumber = nextNumber;
			savedLastScore = score;
		}
		GameCanvas.saveGame();
		// When an adventure reaches a level of another type, it starts the next level at once and
		// carries the score over. Otherwise Biggs drops back to his resting height.
		if (mainType == 20 && levelType != 20) {
			startLevel(nextType, nextNumber, score);
		} else {
			moveBiggs(player.flags | 2L, BiggsTongue.restY);
		}
	}

	/** Puts the score in the 8-row page of the mode's table; true when it made the table. */
	public static boolean recordScore(int type) {
		int page = type == 20 ? 0 : type == 17 ? 8 : type == 18 ? 16 : -1;
		if (page < 0) {
			return false;
		}
		// If this run already has a row on the page, that row is removed first. The rows below it
		// move up and the last row becomes empty, so the new score always finds a place.
		if (recordRow >= page && recordRow < page + 8) {
			for (int i = recordRow; i < page + 7; i++) {
				scoreNames[i] = scoreNames[i + 1];
				scoreValues[i] = scoreValues[i + 1];
			}
			scoreNames[page + 7] = 8;
			scoreValues[page + 7] = 0;
		}
		recordRow = -1;
		for (int i = page; i < page + 8; i++) {
			// The score goes into the first row that is empty or holds a lower score, so a tie
			// goes below the existing entry. With 500 and 300 on the page, 400 goes into the
			// second row and 300 moves down one.
			if (scoreNames[i] == 8 || score > scoreValues[i]) {
				for (int j = page + 7; j > i; j--) {
					scoreNames[j] = scoreNames[j - 1];
					scoreValues[j] = scoreValues[j - 1];
				}
				scoreNames[i] = 19;
				scoreValues[i] = score;
				recordRow = i;
				GameCanvas.saveGame();
				return true;
			}
		}
		return false;
	}

	/* ===== drawing ===== */

	public static void render(Graphics g) {
		GameCanvas.resetClip(g);
		g.setColor(0x1B2A49);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		g.setColor(0x22345A);
		for (int x = 0; x < columns; x += 2) {
			// Every second column gets a lighter stripe down to the bottom row.
			g.fillRect(boardOriginX + x * cellStrideX, 0, cellStrideX, boardY0);
		}
		if (board == null) {
			return;
		}
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < columns; x++) {
				if (board[y][x] != null) {
					board[y][x].drawBoard(g);
				}
			}
		}
		for (int i = 0; i < 15; i++) {
			if (extras[i] != null) {
				extras[i].drawBoard(g);
			}
		}
		// Drawing order: the pieces, the extras, sprite layer 0, Biggs, sprite layer 1, the status
		// bar, and sprite layer 3 on top of everything.
		SpritePool.renderLayer(g, 0);
		player.paint(g, 0);
		player.draw(g);
		SpritePool.renderLayer(g, 1);
		int lh = GameCanvas.lineHeight();
		int y = GameCanvas.screenHeight - lh;
		g.setColor(0x5A3A1E);
		g.fillRect(0, y - lh - 2, GameCanvas.screenWidth, 2 * lh + 2);
		GameCanvas.drawLabeledNumber(g, score, 2, y, 20, 0xFFF3C4);
		GameCanvas.drawNumberedCentered(g, 9, levelNumber + 1, 2, y - lh, 20, false, 0xFFF3C4);
		if (levelType != 18) {
			// Endless has no move counter. Any other level shows its moves at the right, with a
			// negative value shown as 0.
			GameCanvas.drawNumberedCentered(g, levelType == 16 ? 10 : levelType == 17 ? 12 : 15, moves < 0 ? 0 : moves, GameCanvas.screenWidth - 2, y - lh, 24, false, 0xFFF3C4);
		}
		if (player.powerUps > 0) {
			int frame = GameCanvas.animTable[68 + player.lastPowerUp][0];
			GameCanvas.drawSprite(g, frame, GameCanvas.centerX - 12, y + 1);
			GameCanvas.drawLabeledNumber(g, player.powerUps, GameCanvas.centerX + 4, y, 20, 0xFFF3C4);
		}
		GameCanvas.setSoftKeyRight(g, 3);
		SpritePool.renderLayer(g, 3);
	}
}
