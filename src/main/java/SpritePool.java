/*
 * Runs a fixed pool of 32 effect sprites stored as parallel static arrays indexed by slot, where a
 * slot is free when its kind is -1. The spawn helpers claim slots through allocSlot and fill every
 * array: spawnWave makes one glyph per character of the GameCanvas text buffer, and spawnPatternAt
 * builds composite bursts. Each tick updateAll delays, expires, culls, integrates and floor-clamps
 * the sprites. renderLayer then draws those whose team equals the requested layer, and several
 * kinds also change their own velocity or payload while drawing, so drawing feeds the next update.
 * clearAll must run before the first spawn, because new arrays hold kind 0, which counts as a live
 * slot.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Fixed pool of 32 short-lived effect sprites (text glyphs, sparks, smoke, ...).
 * Positions, velocities and accelerations are 8.8 fixed point.
 */
public final class SpritePool {

	/**
	 * Kind selects both motion and drawing, and -1 marks a free slot; kinds 91 and 92 also get
	 * extra per-tick handling in updateAll.
	 */
	public static byte[] kinds = new byte[32];
	/**
	 * Team doubles as the render layer; team 3 is never recycled by allocSlot, never culled
	 * off-screen and skips the default floor clamp.
	 */
	public static byte[] teams = new byte[32];
	public static short[] lifeSpans = new short[32];
	/**
	 * Counted in ticks; a negative age is a start delay, during which the sprite is neither moved
	 * nor drawn.
	 */
	public static short[] ages = new short[32];
	/**
	 * Positions, velocities and accelerations are 8.8 fixed point, so 256 is one pixel and 3072 is
	 * 12 pixels.
	 */
	public static int[] posX = new int[32];
	public static int[] posY = new int[32];
	public static int[] velX = new int[32];
	public static int[] velY = new int[32];
	public static int[] accelX = new int[32];
	public static int[] accelY = new int[32];
	/**
	 * Per-kind payload, such as a character code, a colour, an owner slot index or a jitter
	 * offset.
	 */
	public static int[] frames = new int[32];
	/**
	 * Second per-kind payload, such as a stop coordinate, an edge colour, a swing radius or a
	 * shake offset.
	 */
	public static int[] targets = new int[32];
	/**
	 * Advanced once per updateAll and used for animation frames and spawn cadence.
	 */
	public static int frameCounter = 0;

	public static void init() {}

	/**
	 * Frees all 32 slots; this is the only way the zero-filled kind array gets marked free at
	 * start-up.
	 */
	public static final void clearAll() {
		for (int i = 0; i < 32; i++) {
			kill(i);
		}
	}

	public static final void kill(int slot) {
		kinds[slot] = -1;
	}

	/** Returns a free slot, or recycles the oldest sprite that is not on team 3. */
	public static final int allocSlot() {
		// First free slot wins at once; otherwise the largest age among non-team-3 sprites wins,
		// and the strict comparison keeps the lowest index on ties, e.g. ages 5, 9, 9 pick slot 1.
		// If all 32 are team 3, slot 31 is taken anyway. The chosen slot is killed, so the caller
		// must write a new kind.
		int oldest = -1;
		for (int i = 0; i < 32; i++) {
			if (kinds[i] < 0) {
				return i;
			}
			if (teams[i] == 3) {
				continue;
			}
			if (oldest == -1) {
				oldest = i;
				continue;
			}
			if (ages[i] > ages[oldest]) {
				oldest = i;
			}
		}
		if (oldest == -1) {
			oldest = 31;
		}
		kill(oldest);
		return oldest;
	}

	public static final int spawnSimple(int kind, int team, int lifeSpan, int x, int y, int vx, int vy, int ax, int ay) {
		return spawn(kind, team, lifeSpan, x, y, vx, vy, ax, ay, 0, 0);
	}

	/**
	 * Kind and team are cast to byte and lifeSpan to short, so larger values wrap. Age starts at
	 * 0, and the returned slot lets callers delay the sprite by lowering its age afterwards.
	 */
	public static final int spawn(int kind, int team, int lifeSpan, int x, int y, int vx, int vy, int ax, int ay,
			int frame, int target) {
		int slot = allocSlot();
		kinds[slot] = (byte) kind;
		teams[slot] = (byte) team;
		lifeSpans[slot] = (short) lifeSpan;
		ages[slot] = 0;
		posX[slot] = x;
		posY[slot] = y;
		velX[slot] = vx;
		velY[slot] = vy;
		accelX[slot] = ax;
		accelY[slot] = ay;
		frames[slot] = frame;
		targets[slot] = target;
		return slot;
	}

	/** Spawns one sprite per character of the engine's text buffer, animated according to kind. */
	public static final int spawnWave(int kind, int team, int x, int y) {
		int slot = 0;
		// Glyph kinds draw with textCentered set to 0, and the slide-in waves 73 and 74 use 2 for
		// their measured width.
		GameCanvas.textCentered = 0;
		int gap = 1;
		if (kind == 73 || kind == 74) {
			GameCanvas.textCentered = 2;
			gap = 1;
		}
		int width = GameCanvas.textBufferWidth() + gap;
		// Converts the 8.8 anchor to pixels and centres the string on it, e.g. x = 100 << 8 and
		// width 41 give cursor 80. The right-edge clamp runs last, so text wider than the screen
		// ends with a negative cursor.
		int cursor = (x >> 8) - (width >> 1);
		if (cursor < 0) {
			cursor = 0;
		}
		if (cursor > GameCanvas.screenWidth - width) {
			cursor = GameCanvas.screenWidth - width;
		}
		switch (kind) {
			case 70: {
				// Frees earlier kind-0 glyphs so a new bouncing number replaces the one on screen
				// instead of overlapping it.
				for (int i = 0; i < 32; i++) {
					if (kinds[i] == 0) {
						kinds[i] = -1;
					}
				}
				for (int j = 0; j < GameCanvas.textLength; j++) {
					// Each glyph is thrown up at 12 px/tick with 4 px/tick² gravity, and targets
					// keeps the spawn y as the floor for the bounce done in renderLayer.
					slot = spawn(0, team, 16, cursor << 8, y, 0, -3072, 0, 1024, GameCanvas.textChars[j], y);
					// Lowering both age and lifespan by j delays glyph j by j ticks yet ends every
					// glyph together, e.g. j = 3 waits 3 ticks and then shows for 13, 16 ticks in
					// all.
					ages[slot] = (short) (ages[slot] - j);
					lifeSpans[slot] = (short) (lifeSpans[slot] - j);
					cursor += GameCanvas.charWidth(GameCanvas.textChars[j]) + gap;
				}
				break;
			}
			case 71: {
				// Shift binds looser than +, so this is (cursor + width / 2) << 8, the string
				// centre in 8.8.
				int center = cursor + width / 2 << 8;
				for (int j = 0; j < GameCanvas.textLength; j++) {
					// All glyphs start at the centre with half their distance home as velocity,
					// and targets stores the home x in 8.8 for the steering in renderLayer.
					slot = spawn(1, team, 12, center, y, ((cursor << 8) - center) >> 1, 0, 0, 0, GameCanvas.textChars[j],
							cursor << 8);
					cursor += GameCanvas.charWidth(GameCanvas.textChars[j]) + gap;
				}
				break;
			}
			case 72:
			case 77: {
				for (int i = 0; i < GameCanvas.textLength; i++) {
					slot = spawn(2, team, 16, cursor << 8, y, 0, 0, 0, 0, GameCanvas.textChars[i], 0);
					cursor += GameCanvas.charWidth(GameCanvas.textChars[i]) + gap;
					if (kind == 77) {
						// Starting at half of its lifespan makes the render shake zero at once, so
						// kind 77 glyphs fall from their first drawn tick.
						ages[slot] = (short) (lifeSpans[slot] >> 1);
					}
				}
				break;
			}
			case 73:
			case 74: {
				for (int i = 0; i < GameCanvas.textLength; i++) {
					// Kind 73 starts one screen width plus i pixels to the right and moves left 32
					// px/tick, and kind 74 mirrors this. Targets is the resting x in 8.8.
					slot = spawn(kind == 73 ? 3 : 4, team, 32, ((kind == 73) ? (cursor + GameCanvas.screenWidth + i)
							: (cursor - GameCanvas.screenWidth - i)) << 8, y, (kind == 73 ? -32 : 32) << 8, 0, 0, 0,
							GameCanvas.textChars[i], cursor << 8);
					cursor += GameCanvas.charWidth(GameCanvas.textChars[i]) + gap;
				}
				break;
			}
			case 75: {
				int center = cursor + width / 2;
				for (int j = 0; j < GameCanvas.textLength; j++) {
					// Targets is the glyph's signed pixel offset from the string centre, which
					// renderLayer uses as the radius of its swing.
					slot = spawn(5, team, 16, cursor << 8, y, 0, 0, 0, 0, GameCanvas.textChars[j], cursor - center);
					cursor += GameCanvas.charWidth(GameCanvas.textChars[j]) + gap;
				}
				break;
			}
			case 76: {
				// Clears earlier kind-6 glyphs before new ones are spawned.
				for (int i = 0; i < 32; i++) {
					if (kinds[i] == 6) {
						kinds[i] = -1;
					}
				}
				for (int j = 0; j < GameCanvas.textLength; j++) {
					slot = spawn(6, team, 16, cursor << 8, y, 0, 0, 0, 0, GameCanvas.textChars[j], GameCanvas.randomInt(360));
					cursor += GameCanvas.charWidth(GameCanvas.textChars[j]) + gap;
				}
				break;
			}
		}
		// Returns the last glyph's slot, or 0 if the text is empty or the kind matches no case.
		return slot;
	}

	public static final int spawnPattern(int kind, int team, int x, int y) {
		return spawnPatternAt(kind, team, x, y, 0);
	}

	public static final int spawnPatternAt(int kind, int team, int x, int y, int variant) {
		int spreadX = 0;
		int spreadY = 0;
		int slot = 0;
		// The variant picks a palette for the burst cases, while the text cases use it as the
		// number to print and case 51 as a jitter radius.
		int color0 = getPaletteColor(variant, 0);
		int color1 = getPaletteColor(variant, 1);
		int color2 = getPaletteColor(variant, 2);
		switch (kind) {
			case 40: {
				for (int i = 0; i < 3; i++) {
					int mainColor = (i % 2 == 0) ? color0 : color1;
					int edgeColor = (i % 2 == 0) ? color1 : color2;
					// A horizontal spread of up to 10 px; the vertical spread of up to 5 px is
					// biased one pixel upward.
					int dx = randomSigned(2560);
					int dy = randomSigned(1280) - 256;
					slot = spawn((i < 1) ? 15 : 16, team, GameCanvas.randomRange(6, 12), x + dx, y + dy, dx, dy,
							0, 128, mainColor, edgeColor);
					if (i < 3) {
						// Delays spark i by i ticks so the three sparks appear one after another.
						ages[slot] = (short) -i;
					}
					if (i == 1) {
						// A cross flash is added after the second spark and held back by one tick.
						slot = spawn(21, team, 4, x, y, 0, 0, 0, 0, mainColor, edgeColor);
						ages[slot] = -1;
					}
				}
				break;
			}
			case 41: {
				for (int i = 0; i < 1; i++) {
					int mainColor = (i % 2 == 0) ? color0 : color1;
					int edgeColor = (i % 2 == 0) ? color1 : color2;
					int dx = randomSigned(768);
					int dy = randomSigned(768);
					// The spark starts moving outward at twice its offset, with acceleration
					// against its horizontal motion and slightly upward.
					spawn(15, team, GameCanvas.randomRange(4, 10), x + dx, y + dy, 2 * dx, 2 * dy, -dx >> 2, -32,
							mainColor, edgeColor);
				}
				slot = spawn(21, team, 4, x, y, 0, 0, 0, 0, color1, color2);
				ages[slot] = -1;
				break;
			}
			case 42: {
				slot = spawn(21, team, 4, x, y, 0, 0, 0, 0, 16777011, 16777088);
				for (int i = 0; i < 4; i++) {
					int dx = randomSigned(768);
					int dy = randomSigned(768);
					slot = spawnSimple(17, team, 5, x + 2 * dx, y + 2 * dy, dx, dy, 0, 256);
					ages[slot] = (short) (ages[slot] - (i >> 2));
				}
				break;
			}
			case 43: {
				GameCanvas.resetTextBuffer();
				GameCanvas.appendText(13);
				slot = spawnWave(71, team, x, y);
				break;
			}
			case 44: {
				GameCanvas.resetTextBuffer();
				GameCanvas.appendText(11);
				slot = spawnWave(75, team, x, y);
				break;
			}
			case 45: {
				GameCanvas.resetTextBuffer();
				GameCanvas.appendInt(variant);
				slot = spawnWave(70, team, x, y);
				break;
			}
			case 46: {
				GameCanvas.resetTextBuffer();
				GameCanvas.appendInt(variant);
				slot = spawnWave(72, team, x, y);
				break;
			}
			case 47: {
				GameCanvas.resetTextBuffer();
				GameCanvas.appendInt(variant);
				slot = spawnWave(77, team, x, y);
				break;
			}
			case 48: {
				GameCanvas.resetTextBuffer();
				GameCanvas.appendText(14);
				slot = spawnWave(76, team, x, y);
				break;
			}
			case 49: {
				for (int i = 0; i < 3; i++) {
					int dx = randomSigned(1536);
					int dy = -GameCanvas.randomInt(2048);
					int mainColor = (i < 1) ? getPaletteColor(6, 0) : getPaletteColor(6, 1);
					int edgeColor = (i < 1) ? getPaletteColor(6, 1) : getPaletteColor(6, 2);
					slot = spawn((i < 1) ? 15 : 16, team, GameCanvas.randomRange(6, 12), x + dx, y + dy, dx, dy,
							0, 512, mainColor, edgeColor);
				}
				break;
			}
			case 50:
			case 61: {
				break;
			}
			case 51: {
				// Scatter radius is the variant in pixels, and the sprite is forced onto team 0.
				int dx = randomSigned(variant << 8);
				int dy = randomSigned(variant << 8);
				int color = getPaletteColor(6, 0);
				slot = spawn(19, 0, 4, x + dx, y + dy, 0, 0, 0, 0, getPaletteColor(6, 1), color);
				break;
			}
			case 52: {
				for (int i = 0; i < 4; i++) {
					int dx = randomSigned(2048);
					int dy = randomSigned(2048);
					slot = spawnSimple(24, team, 4, x + (dx >> 1), y + (dy >> 1), 0, 0, 0, 0);
					// Frames and targets keep the pixel offset, and renderLayer trails two more
					// discs along it and shrinks it each frame.
					frames[slot] = dx >> 8;
					targets[slot] = dy >> 8;
				}
				for (int i = 0; i < 4; i++) {
					int dx = randomSigned(2048);
					int dy = randomSigned(2048);
					slot = spawn(13, team, GameCanvas.randomRange(4, 8), x + dx, y + dy, dx, dy, 0, 0, 15574348,
							3355443);
				}
				break;
			}
			case 53: {
				// Lifespan is the number of whole frame widths between x and the left stop line
				// plus 5, e.g. x at 100 px, topBarHeight 20 and width 16 give 10 ticks. A zero
				// frame width would throw ArithmeticException.
				short frameWidth = GameCanvas.spriteFrames[407][2];
				slot = spawnSimple(91, team, 5 + ((x >> 8) - GameCanvas.topBarHeight) / frameWidth, x, y, -frameWidth << 8,
						0, 0, 0);
				break;
			}
			case 54: {
				short frameWidth = GameCanvas.spriteFrames[407][2];
				// Mirror of case 53: the distance runs to the right stop line, and the sprite
				// moves right one frame width per tick.
				slot = spawnSimple(92, team, 5 + (GameCanvas.screenWidth - GameCanvas.padding - (x >> 8)) / frameWidth, x, y,
						frameWidth << 8, 0, 0, 0);
				break;
			}
			case 55: {
				for (int i = 0; i < 8; i++) {
					int dx = randomSigned(768);
					int dy = -(GameCanvas.randomInt(768) + 768);
					spawn(25, team, GameCanvas.randomRange(4, 10), x + 2 * dx, y + 2 * dy, dx, dy, -dx >> 2, -32,
							16777096, 15658564);
					slot = spawn(15, team, GameCanvas.randomRange(4, 10), x + 1 * dx, y + 1 * dy, 2 * dx, 2 * dy,
							-dx >> 2, -32, 16777096, 15658564);
				}
				break;
			}
			case 56: {
				int jitter = 0;
				x += 256;
				y += 256;
				jitter = randomSigned(256);
				jitter = randomSigned(256);
				// Frames carries the variant as a sprite offset. With lifespan 0, the next
				// updateAll kills it at once, so it is drawn only by renders before that update.
				slot = spawn(26, 0, 0, x, y, 0, 0, 0, 0, variant, 0);
				break;
			}
			case 57: {
				// Meant to be called once per tick, since stateTimer drives the timing: a flash
				// every 10th tick and a sparkle every 2nd. No slot is assigned, so it returns 0.
				int timer = GameCanvas.instance.stateTimer;
				// Half the bounds width rounded up, e.g. 7 gives 4.
				int radius = BoardEntity.boundsOffsets[2] - (BoardEntity.boundsOffsets[2] >> 1);
				if (timer % 10 == 0) {
					spawn(21, 0, 4, x, y, 0, 0, 0, 0, 16777011, 16777088);
				}
				if (timer % 2 == 0) {
					// Radius in pixels times sinFixed or cosFixed gives the offset added to the
					// 8.8 position.
					spawnSimple(14, 0, 5, x + (radius * GameCanvas.sinFixed(timer << 5)),
							y + (radius * GameCanvas.cosFixed(timer << 5)), 0, 0, 0, 0);
				}
				break;
			}
			case 58: {
				slot = spawn(18, team, 7, x, y, 1024, 1024, 0, 0, 16777011, 16777088);
				for (int i = 0; i < 4; i++) {
					int dx = randomSigned(1280);
					int dy = -GameCanvas.randomInt(1280);
					slot = spawn(27, team, GameCanvas.randomRange(6, 12), x + dx, y + dy, dx, dy, 0, 128,
							getTintColor(variant), 0);
					ages[slot] = (short) (ages[slot] - (i >> 2));
				}
				for (int i = 0; i < 4; i++) {
					int dx = randomSigned(768);
					int dy = randomSigned(768);
					slot = spawnSimple(14, team, 5, x + 2 * dx, y + 2 * dy, dx, dy, 0, 256);
					ages[slot] = (short) (ages[slot] - (i >> 2));
				}
				break;
			}
			case 59: {
				for (int i = 0; i < 2; i++) {
					// Sparkles land anywhere within half the entity bounds around the point.
					slot = spawnSimple(14, team, 5,
							x + (randomSigned(BoardEntity.boundsOffsets[2] << 8) >> 1),
							y + (randomSigned(BoardEntity.boundsOffsets[3] << 8) >> 1), 0, 0, 0, 0);
				}
				break;
			}
			case 60: {
				int puffs = 1;
				for (int i = 0; i < puffs; i++) {
					// Frames holds a base radius and targets a swing amount, both read by the
					// smoke case of renderLayer.
					slot = spawn(28, 1, GameCanvas.randomRange(6, 12), x + randomSigned(4096),
							y + randomSigned(2560), 0, 0, 0, 0, GameCanvas.randomRange(8, 10), GameCanvas.randomRange(16, 20));
					// The three layers copy the kind 28 sprite's position, lifespan and payload
					// through its slot. Their teams 1, 0 and 3 make each layer draw in a different
					// renderLayer pass.
					spawn(29, 0, lifeSpans[slot], posX[slot], posY[slot], 0, 0, 0, 0, frames[slot], targets[slot]);
					spawn(30, 3, lifeSpans[slot], posX[slot], posY[slot], 0, 0, 0, 0, frames[slot], targets[slot]);
				}
				if (frameCounter % 10 == 0) {
					int dx = randomSigned(1024);
					int dy = randomSigned(1024);
					// Targets 1 keeps this drifting sprite alive when it touches the player and
					// stops its floor bounce in updateAll.
					slot = spawn(31, 0, 8, x + 2 * dx, y + 2 * dy, dx, dy, -dx >> 2, -dy >> 2,
							GameCanvas.randomRange(0, 2), 1);
				}
				if (GameCanvas.randomInt(2) == 0) {
					int dx = randomSigned(768);
					int dy = randomSigned(768);
					slot = spawn(15, 3, GameCanvas.randomRange(4, 10), x + 4 * dx, y + 2 * dy, 2 * dx, 2 * dy, -dx >> 2,
							-32,
							15262169, 15461355);
				}
				break;
			}
			default: {
				// Any other kind becomes a still sprite with a 10-tick life.
				slot = spawnSimple(kind, team, 10, x, y, 0, 0, 0, 0);
				break;
			}
		}
		return slot;
	}

	public static final void updateAll() {
		for (int i = 0; i < 32; i++) {
			if (kinds[i] == -1) {
				continue;
			}
			// A delayed sprite only counts up toward zero and is skipped for the rest of the tick.
			if (ages[i] < 0) {
				ages[i]++;
				continue;
			}
			// Expiry is checked before movement, so a sprite with lifespan L is updated L times
			// after its delay.
			if (ages[i] >= lifeSpans[i]) {
				kill(i);
				continue;
			}
			// sprites leaving the visible area die, except those on team 3
			if ((posX[i] >> 8 < -GameCanvas.centerX
					|| posX[i] >> 8 > GameCanvas.screenWidth + GameCanvas.centerX
					|| posY[i] >> 8 < -GameCanvas.centerY
					|| posY[i] >> 8 > GameCanvas.screenHeight + GameCanvas.screenHeight)
					&& teams[i] != 3) {
				kill(i);
				continue;
			}
			// Explicit Euler order: acceleration feeds velocity, then velocity feeds position,
			// within the same tick.
			velX[i] += accelX[i];
			velY[i] += accelY[i];
			posX[i] += velX[i];
			posY[i] += velY[i];
			if (!(kinds[i] < 90)) {
				switch (kinds[i]) {
					case 91: {
						// Shift binds looser than -, so the stop line is (screenWidth - padding)
						// << 8. The same holds for kind 92.
						if (posX[i] <= GameCanvas.topBarHeight << 8) {
							velX[i] = 0;
							posX[i] = GameCanvas.topBarHeight << 8;
						} else {
							// While it moves, each tick leaves a kind 22 sprite whose frames hold
							// this owner slot. The new sprite may land in a later slot and be
							// updated in this same pass.
							spawn(22, 0, 5, posX[i], posY[i], 0, 0, 0, 0, i, 0);
						}
						break;
					}
					case 92: {
						if (posX[i] >= GameCanvas.screenWidth - GameCanvas.padding << 8) {
							velX[i] = 0;
							posX[i] = GameCanvas.screenWidth - GameCanvas.padding << 8;
						} else {
							spawn(23, 0, 5, posX[i], posY[i], 0, 0, 0, 0, i, 0);
						}
						break;
					}
				}
			}
			// kinds 31, 32 and 33 re-enter from the left once past the right edge
			boolean wrapAround = false;
			// The floor line is screenHeight - 10 - (i % 5) pixels, so slots differ by up to 4 px
			// and resting sprites don't line up.
			switch (kinds[i]) {
				default: {
					if (teams[i] != 3) {
						if (posY[i] >> 8 > GameCanvas.screenHeight - 10 - i % 5) {
							posY[i] = GameCanvas.screenHeight - 10 - i % 5 << 8;
							velY[i] = 0;
							// Landing stops vertical motion and halves horizontal speed every tick
							// spent on the floor.
							velX[i] = velX[i] >> 1;
						}
					}
					break;
				}
				case 14: {
					if (posY[i] >> 8 > GameCanvas.screenHeight - 10 - i % 5) {
						posY[i] = GameCanvas.screenHeight - 10 - i % 5 << 8;
						// Kind 14 bounces back at half its speed, whatever its team.
						velY[i] = -velY[i] >> 1;
					}
					break;
				}
				case 31: {
					// Only sprites with targets 0 bounce off the floor, and the bounce also resets
					// their age so they live on.
					if (targets[i] == 0 && posY[i] >> 8 > GameCanvas.screenHeight - 10 - i % 5) {
						ages[i] = 0;
						velY[i] *= -1;
					}
					// The hit test uses a 1x1 pixel box at the sprite's position against the
					// player's bounds.
					if (GameCanvas.rectOverlap(LevelManager.player.getBounds(),
							posX[i] >> 8, posY[i] >> 8, (posX[i] >> 8) + 1,
							(posY[i] >> 8) + 1)) {
						LevelManager.player.flags &= ~0x800000L;
						LevelManager.player.flags |= 0x100L;
						// A contact sprite is removed only when its targets is 0; ones spawned
						// with targets 1 stay.
						if (targets[i] == 0) {
							kill(i);
						}
					}
					wrapAround = true;
					break;
				}
				case 32:
				case 33: {
					wrapAround = true;
					break;
				}
			}
			if (wrapAround) {
				// Past 20 px beyond the right edge, the sprite re-enters 20 to 39 px left of the
				// screen at a random height below centerY. Its age resets, so wrapping sprites
				// never expire.
				if (posX[i] >> 8 > GameCanvas.screenWidth + 20) {
					posX[i] = -20 - GameCanvas.randomInt(20) << 8;
					posY[i] = GameCanvas.randomInt(GameCanvas.centerY) << 8;
					ages[i] = 0;
				}
			}
			ages[i]++;
		}
		frameCounter++;
	}

	public static final void renderLayer(Graphics graphics, int layer) {
		GameCanvas.resetClip(graphics);
		int frame = -1;
		for (int i = 0; i < 32; i++) {
			// Only the matching team is drawn and delayed sprites are skipped. As each sprite
			// matches one layer, its draw-time state changes run once per pass over the layers.
			if (kinds[i] == -1 || teams[i] != layer || ages[i] < 0) {
				continue;
			}
			int x = posX[i] >> 8;
			int y = posY[i] >> 8;
			int vx = velX[i] >> 8;
			int vy = velY[i] >> 8;
			int ax = accelX[i] >> 8;
			int ay = accelY[i] >> 8;
			switch (kinds[i]) {
				case 0: {
					// Targets is the 8.8 floor; the glyph bounces back at three quarters of its
					// speed, e.g. 2048 becomes -1536.
					if (posY[i] > targets[i]) {
						posY[i] = targets[i];
						velY[i] = -(velY[i] * 3) >> 2;
					}
					int bounceY = posY[i] >> 8;
					GameCanvas.textCentered = 0;
					if (ages[i] < 4) {
						// The first 4 ticks blend between two colours, and age 10 flashes a third
						// one.
						GameCanvas.setMainColor(setBlendColor(graphics, 16737792, 16768256, ages[i], 4));
					} else if (ages[i] == 10) {
						GameCanvas.setMainColor(16777088);
					} else {
						GameCanvas.setMainColor(16768256);
					}
					GameCanvas.drawChar(graphics, (char) frames[i], x, bounceY);
					GameCanvas.resetClip(graphics);
					break;
				}
				case 1: {
					if (posX[i] > targets[i] || posX[i] < targets[i]) {
						// Velocity is set to 1.5 times the remaining distance, so each update
						// overshoots by half and flips side, e.g. 4096, -2048, 1024. It snaps once
						// the speed falls under 2 px/tick.
						velX[i] = (targets[i] - posX[i]) + ((targets[i] - posX[i]) >> 1);
					}
					if (velX[i] < 512 && velX[i] > -512) {
						velX[i] = 0;
						posX[i] = targets[i];
					}
					GameCanvas.textCentered = 0;
					GameCanvas.setMainColor(15531912);
					GameCanvas.drawChar(graphics, (char) frames[i], x, y);
					GameCanvas.resetClip(graphics);
					break;
				}
				case 2: {
					// Shake amplitude is half the lifespan minus the age, e.g. 16 and age 3 give 5
					// and a jitter of randomInt(5) - 2. At zero, gravity takes over.
					int shake = ((lifeSpans[i] >> 1) - ages[i]) > 0 ? ((lifeSpans[i] >> 1) - ages[i]) : 0;
					int jx = shake > 0 ? GameCanvas.randomInt(shake) - (shake >> 1) : 0;
					int jy = shake > 0 ? GameCanvas.randomInt(shake) - (shake >> 1) : 0;
					int drawX = x + jx;
					int drawY = y + jy;
					if (shake == 0) {
						accelY[i] = 512;
					}
					GameCanvas.textCentered = 0;
					GameCanvas.drawChar(graphics, (char) frames[i], drawX, drawY);
					GameCanvas.resetClip(graphics);
					break;
				}
				case 3:
				case 4: {
					if (kinds[i] == 3) {
						// In the first half of life the glyph eases in, taking half the remaining
						// distance once within 10 px of its target. In the second half it
						// accelerates away, left for kind 3 and right for kind 4.
						if (ages[i] > lifeSpans[i] >> 1) {
							accelX[i] = -2048;
						} else if (posX[i] < targets[i] + 2560) {
							velX[i] = targets[i] - posX[i] >> 1;
						}
					} else if (ages[i] > lifeSpans[i] >> 1) {
						accelX[i] = 2048;
					} else if (posX[i] > targets[i] - 2560) {
						velX[i] = targets[i] - posX[i] >> 1;
					}
					GameCanvas.textCentered = 0;
					GameCanvas.setMainColor(14022523);
					GameCanvas.textCentered = 2;
					GameCanvas.setColors(15728611, 14022523);
					GameCanvas.drawChar(graphics, (char) frames[i], x, y);
					GameCanvas.resetClip(graphics);
					break;
				}
				case 5: {
					int angle = 0;
					if (ages[i] <= 8) {
						// Angle sweeps from 360 to 0 over 8 ticks, and curve = angle² / 360 + 90,
						// e.g. age 0 gives 450, age 4 gives 180, and age 8 or more gives 90.
						angle = 360 - (360 * ages[i] / 8);
					} else {
						angle = 0;
					}
					int curve = (angle * angle) / 360;
					curve += 90;
					GameCanvas.textCentered = 0;
					GameCanvas.setMainColor(16748964);
					int drawX = x + (-targets[i] + ((targets[i] * GameCanvas.sinFixed(curve)) >> 8));
					int drawY = y + (targets[i] * GameCanvas.cosFixed(curve) >> 8);
					GameCanvas.drawChar(graphics, (char) frames[i], drawX, drawY);
					GameCanvas.resetClip(graphics);
					break;
				}
				case 6: {
					if (ages[i] < 0) {
						break;
					}
					int distX = (LevelManager.collectX << 8) - posX[i];
					int distY = (LevelManager.collectY << 8) - posY[i];
					// Dividing by age² + 1 draws the glyph at the collect point at age 0, then
					// ever nearer its own position, e.g. at age 3 it sits a tenth of the way from
					// it.
					int stepX = distX / ((ages[i] * ages[i]) + 1);
					int stepY = distY / ((ages[i] * ages[i]) + 1);
					int drawX = posX[i] + stepX >> 8;
					int drawY = posY[i] + stepY >> 8;
					GameCanvas.textCentered = 0;
					GameCanvas.setMainColor(16768256);
					GameCanvas.drawChar(graphics, (char) frames[i], drawX, drawY);
					GameCanvas.resetClip(graphics);
					break;
				}
				case 12: {
					setBlendColor(graphics, frames[i], targets[i], ages[i], lifeSpans[i]);
					// Colour blends from frames to targets over the lifespan, and the trail length
					// shrinks as 1 / (age + 1).
					graphics.drawLine(x, y, x - (vx / (ages[i] + 1)), y - (vy / (ages[i] + 1)));
					break;
				}
				case 13: {
					// (-vy, vx) is the velocity turned a quarter turn, so the line is drawn across
					// the direction of motion.
					int dx = -vy;
					int dy = vx;
					setBlendColor(graphics, frames[i], targets[i], ages[i], lifeSpans[i]);
					graphics.drawLine(x, y, x + dx, y + dy);
					// The four thickening copies are skipped on the final drawn tick, since
					// updateAll raises the age to the lifespan after its expiry check.
					if (ages[i] < lifeSpans[i]) {
						graphics.drawLine(x - 1, y, x - 1 + dx, y + dy);
						graphics.drawLine(x + 1, y, x + 1 + dx, y + dy);
						graphics.drawLine(x, y - 1, x + dx, y - 1 + dy);
						graphics.drawLine(x, y + 1, x + dx, y + 1 + dy);
					}
					// Speed and acceleration lose an eighth each frame here in rendering, not in
					// updateAll.
					velX[i] -= velX[i] >> 3;
					velY[i] -= velY[i] >> 3;
					accelX[i] -= accelX[i] >> 3;
					accelY[i] -= accelY[i] >> 3;
					break;
				}
				case 14: {
					// Size grows and then shrinks, e.g. lifespan 5 gives 0, 1, 2, 2, 1 for ages 0
					// to 4. Even slots draw a plus and odd slots a diagonal cross.
					int size = ages[i];
					if (ages[i] >= lifeSpans[i] >> 1) {
						size -= lifeSpans[i];
					}
					if (size < 0) {
						size *= -1;
					}
					graphics.setColor(16119184);
					if (i % 2 == 0) {
						graphics.drawLine(x, y - size, x, y + size);
						graphics.drawLine(x - size, y, x + size, y);
					} else {
						if (size == 1) {
							drawBar(graphics, x, y, 2);
							break;
						}
						if (size > 0) {
							size--;
						}
						graphics.drawLine(x - size, y - size, x + size, y + size);
						graphics.drawLine(x - size, y + size, x + size, y - size);
					}
					break;
				}
				case 16:
				case 15: {
					if (kinds[i] == 15) {
						// Kind 15 replaces its streak with a rotating vector whose length is the
						// remaining life capped at 8. It turns 30 units per tick in the sign of
						// its horizontal speed.
						int spin = (vx > 0) ? 30 : -30;
						int length = (lifeSpans[i] - ages[i]) > 8 ? 8 : (lifeSpans[i] - ages[i]);
						vx = length * GameCanvas.sinFixed((ages[i] + i) * spin) >> 8;
						vy = length * GameCanvas.cosFixed((ages[i] + i) * spin) >> 8;
						ax = length * GameCanvas.sinFixed((ages[i] + i + 1) * spin) >> 8;
						ay = length * GameCanvas.cosFixed((ages[i] + i + 1) * spin) >> 8;
					}
					graphics.setColor(frames[i]);
					graphics.drawLine(x, y, x - vx, y - vy);
					if (ages[i] < lifeSpans[i] - 1 || kinds[i] == 15) {
						// The edge colour in targets goes only on the upper line, and frames
						// colours the rest.
						graphics.setColor(targets[i]);
						graphics.drawLine(x, y - 1, x - vx, y - vy);
						graphics.setColor(frames[i]);
						graphics.drawLine(x + 1, y, x - vx, y - vy);
						graphics.drawLine(x - 1, y, x - vx, y - vy);
						graphics.drawLine(x, y + 1, x - vx, y - vy);
						int tipX = x - vx;
						int tipY = y - vy;
						graphics.drawLine(tipX, tipY, tipX - (vx - ax), tipY - (vy - ay));
					}
					velX[i] -= velX[i] >> 3;
					velY[i] -= velY[i] >> 3;
					accelX[i] -= accelX[i] >> 3;
					accelY[i] -= accelY[i] >> 3;
					break;
				}
				case 19: {
					// Radius is half the remaining life plus 2, capped at 4.
					int radius = ((lifeSpans[i] - ages[i]) >> 1) + 2;
					if (radius > 4) {
						radius = 4;
					}
					graphics.setColor(targets[i]);
					drawDisc(graphics, x, y, radius);
					--radius;
					x--;
					y--;
					x--;
					--y;
					graphics.setColor(16777215);
					graphics.drawLine(x, y, x, y);
					break;
				}
				case 21: {
					// The cross shrinks with remaining life, e.g. lifespan 4 at age 0 gives arms
					// of 12 by 6. The inner double lines are drawn only while the height exceeds
					// 3.
					int height = (lifeSpans[i] - ages[i]) * 3;
					int width = height >> 1;
					if (height > 3) {
						setBlendColor(graphics, frames[i], targets[i], 1, 3);
						graphics.drawLine(x - 1, y - (height >> 1), x - 1, y + (height >> 1));
						graphics.drawLine(x + 1, y - (height >> 1), x + 1, y + (height >> 1));
						graphics.drawLine(x - (width >> 1), y - 1, x + (width >> 1), y - 1);
						graphics.drawLine(x - (width >> 1), y + 1, x + (width >> 1), y + 1);
					}
					setBlendColor(graphics, frames[i], targets[i], 2, 3);
					graphics.drawLine(x, y - height, x, y + height);
					graphics.drawLine(x - width, y, x + width, y);
					break;
				}
				case 25: {
					int radius = ((lifeSpans[i] - ages[i]) >> 1) + 1;
					if (radius > 3) {
						radius = 3;
					}
					// a negative color means "pick a random palette color"
					int outerColor;
					// A negative stored colour asks for a random palette colour. The loop repeats
					// because palette 5 itself returns -1.
					for (outerColor = frames[i]; outerColor < 0; outerColor = getPaletteColor(GameCanvas.randomInt(9), 1)) {
					}
					graphics.setColor(outerColor);
					drawDisc(graphics, x, y, radius);
					--radius;
					x--;
					y--;
					int innerColor;
					for (innerColor = targets[i]; innerColor < 0; innerColor = getPaletteColor(GameCanvas.randomInt(9), 2)) {
					}
					graphics.setColor(innerColor);
					drawDisc(graphics, x, y, radius);
					break;
				}
				case 22:
				case 23: {
					if (ages[i] >= lifeSpans[i]) {
						// On the last drawn tick, when age has reached the lifespan, a closing
						// frame is used in place of the alternating pair.
						frame = (kinds[i] == 22) ? 399 : 401 + i % 2;
					} else {
						frame = 407 + ages[i] % 2;
					}
					// frames holds the slot of the owning sprite
					int anchorY = (posY[frames[i]] >> 8) + targets[frames[i]];
					GameCanvas.drawSprite(graphics, frame, x - (GameCanvas.spriteFrames[frame][2] >> 1),
							anchorY - (GameCanvas.spriteFrames[frame][3] >> 1));
					GameCanvas.resetClip(graphics);
					break;
				}
				case 26: {
					frame = 434 + frames[i];
					int drawX = x - (GameCanvas.spriteFrames[frame][2] >> 1);
					int drawY = y - (GameCanvas.spriteFrames[frame][3] >> 1);
					// Skipped while its top edge sits more than half a tile above the screen.
					if (drawY > -(LevelManager.tileHeight >> 1)) {
						GameCanvas.drawSprite(graphics, frame, drawX, drawY);
						GameCanvas.resetClip(graphics);
					}
					break;
				}
				case 27: {
					int radius = ((lifeSpans[i] - ages[i]) >> 1) + 3;
					graphics.setColor(frames[i]);
					// About one frame in three, the colour switches to a fixed one.
					if (GameCanvas.randomInt(3) == 0) {
						graphics.setColor(16777215);
					}
					drawSpark(graphics, x, y, radius);
					break;
				}
				case 24: {
					// Three discs of radius 2 * remaining + 3 trail back along the (frames,
					// targets) offset in thirds, and the offset shrinks by a quarter each frame.
					int radius = (2 * (lifeSpans[i] - ages[i])) + 3;
					graphics.setColor(14902322);
					drawDisc(graphics, x, y, radius);
					int midX = x - (frames[i] / 3);
					int midY = y - (targets[i] / 3);
					graphics.setColor(15574348);
					drawDisc(graphics, midX, midY, radius);
					int tailX = midX - (frames[i] / 3);
					int tailY = midY - (targets[i] / 3);
					graphics.setColor(16445379);
					drawDisc(graphics, tailX, tailY, radius);
					frames[i] -= frames[i] >> 2;
					targets[i] -= targets[i] >> 2;
					break;
				}
				case 28:
				case 29:
				case 30: {
					int radius;
					// The radius swells and falls as the sine argument runs from 0 to 180 over the
					// life. Each kind fills one of three stacked discs: 28 the base, 29 the middle
					// and 30 the top.
					radius = (frames[i] + targets[i] * GameCanvas.sinFixed(ages[i] * 180 / lifeSpans[i])) >> 8;
					graphics.setColor(13553358);
					if (kinds[i] == 28) {
						drawDisc(graphics, x, y, radius);
					}
					int midRadius = radius - (radius / 8);
					int midX = x + ((GameCanvas.randomInt(1 + (midRadius >> 3))) - (midRadius >> 4));
					int midY = y - (GameCanvas.randomInt(1 + (midRadius >> 3)));
					graphics.setColor(15262169);
					if (kinds[i] == 29) {
						drawDisc(graphics, midX, midY, midRadius);
					}
					int topRadius = midRadius - (midRadius >> 2);
					int topX = midX + ((GameCanvas.randomInt(1 + (topRadius >> 2))) - (topRadius >> 3));
					int topY = midY - (GameCanvas.randomInt(1 + (topRadius >> 1)));
					graphics.setColor(15461355);
					if (kinds[i] == 30) {
						drawDisc(graphics, topX, topY, topRadius);
					}
					break;
				}
				case 31: {
					if (frames[i] == 0) {
						// Frames picks an animation sequence, and frameCounter steps through it.
						frame = 256 + (frameCounter % 14);
					} else if (frames[i] == 1) {
						frame = 279 - (frameCounter % 3);
					} else if (frames[i] == 7) {
						frame = 358 - (frameCounter % 3);
					} else if (frames[i] == 2) {
						frame = 299 + (frameCounter % 3);
					} else if (frames[i] == 8) {
						frame = 378 + (frameCounter % 3);
					}
					GameCanvas.drawSprite(graphics, frame, x - (GameCanvas.spriteFrames[frame][2] >> 1),
							y - (GameCanvas.spriteFrames[frame][3] >> 1));
					GameCanvas.resetClip(graphics);
					break;
				}
				case 34: {
					int radius = 3;
					x = x - (radius >> 1);
					y = y - (radius >> 1);
					graphics.setColor(12470338);
					// A fixed two-tone ball with one highlight stroke, drawn with an arc one pixel
					// shorter than it is wide.
					graphics.fillArc(x - radius, y - radius, radius * 2, radius * 2 - 1, 0, 360);
					radius--;
					graphics.setColor(15423062);
					graphics.fillArc(x - radius, y - radius, radius * 2, radius * 2 - 1, 0, 360);
					graphics.setColor(16026250);
					graphics.drawLine(x - 1, y - radius + 1, x - 2, y - radius + 1 + 1);
					break;
				}
				case 91:
				case 92: {
					int baseX;
					if (kinds[i] == 91) {
						// Frames alternate every tick, and the base x is offset half a frame width
						// against the direction of travel.
						frame = 405 + ages[i] % 2;
						baseX = x - (GameCanvas.spriteFrames[405][2] >> 1);
					} else {
						frame = 403 + ages[i] % 2;
						baseX = x + (GameCanvas.spriteFrames[403][2] >> 1);
					}
					int drawX = baseX - (GameCanvas.spriteFrames[frame][2] >> 1);
					int drawY = y - (GameCanvas.spriteFrames[frame][3] >> 1);
					// After the first tick, targets follows the largest shakeOffset seen and never
					// falls back. The kind 22 and 23 trail sprites read the same value.
					if (ages[i] > 0 && targets[i] < LevelManager.shakeOffset) {
						targets[i] = LevelManager.shakeOffset;
					}
					GameCanvas.drawSprite(graphics, frame, drawX, drawY + targets[i]);
					GameCanvas.resetClip(graphics);
					break;
				}
			}
		}
	}

	public static final void drawBar(Graphics graphics, int x, int y, int size) {
		// Fills a size by size square centred on (x, y), e.g. size 2 at (10, 10) covers x and y
		// from 9 to 10.
		int left = x - (size >> 1);
		int top = y - (size >> 1);
		for (int row = 0; row < size; row++) {
			graphics.drawLine(left, top + row, (left + size) - 1, top + row);
		}
	}

	public static final void drawDisc(Graphics graphics, int x, int y, int radius) {
		graphics.fillArc(x - radius, y - radius, radius * 2, radius * 2, 0, 360);
	}

	public static final void drawSpark(Graphics graphics, int x, int y, int radius) {
		// The offset on each axis falls in [-radius, radius), and the stroke is centred on (x, y).
		int dx = GameCanvas.randomInt(radius * 2) - radius;
		int dy = GameCanvas.randomInt(radius * 2) - radius;
		int startX = x - (dx >> 1);
		int startY = y - (dy >> 1);
		int thickness = GameCanvas.randomInt(radius);
		// Parity picks how the band of thickness lines stacks: rows for even dx and columns for
		// odd dx.
		if (dx % 2 == 0) {
			for (int row = startY; row < startY + thickness; row++) {
				graphics.drawLine(startX, row, startX + dx, row + dy);
			}
		} else {
			for (int column = startX; column < startX + thickness; column++) {
				graphics.drawLine(column, startY, column + dx, startY + dy);
			}
		}
	}

	public static final int getPaletteColor(int palette, int index) {
		// Index 0 and 1 pick the first two colours, and any other index the third. Palette 5
		// returns -1 for every index, which the kind 25 render reads as a request for a random
		// colour. Palette 4 and unknown palettes return 0.
		switch (palette) {
			case 0: {
				return (index == 0) ? 3571395 : ((index == 1) ? 5551615 : 16777215);
			}
			case 1: {
				return (index == 0) ? 7253779 : ((index == 1) ? 11923976 : 16777215);
			}
			case 2: {
				return (index == 0) ? 14500971 : ((index == 1) ? 16741271 : 16777215);
			}
			case 3: {
				return (index == 0) ? 9993545 : ((index == 1) ? 14791793 : 16769960);
			}
			case 5: {
				return -1;
			}
			case 6: {
				return (index == 0) ? 1876770 : ((index == 1) ? 3129909 : 5239365);
			}
			case 7: {
				return (index == 0) ? 11820321 : ((index == 1) ? 15827520 : 16777215);
			}
			case 8: {
				return (index == 0) ? 8802735 : ((index == 1) ? 12811987 : 16777215);
			}
			default: {
				return 0;
			}
		}
	}

	public static final int getTintColor(int tint) {
		switch (tint) {
			case 3: {
				return 15893186;
			}
			case 4: {
				return 7985397;
			}
			case 5: {
				return 10250168;
			}
			case 6: {
				return 16777057;
			}
			case 7: {
				return 14935013;
			}
			case 8: {
				return 16769096;
			}
			case 9: {
				return 16732880;
			}
			case 10: {
				return 7202047;
			}
			case 11: {
				return 16382291;
			}
			default: {
				return 16776960;
			}
		}
	}

	/**
	 * Equal colours are set directly; otherwise the packed RGB is split into channels for
	 * lerpColor. The blended packed colour is returned.
	 */
	public static final int setBlendColor(Graphics graphics, int from, int to, int step, int steps) {
		if (from == to) {
			graphics.setColor(from);
			return from;
		}
		return lerpColor(graphics, from >> 16 & 0xFF, from >> 8 & 0xFF, from >> 0 & 0xFF, to >> 16 & 0xFF,
				to >> 8 & 0xFF, to >> 0 & 0xFF, step, steps);
	}

	public static final int lerpColor(Graphics graphics, int r1, int g1, int b1, int r2, int g2, int b2, int step,
			int steps) {
		// Each channel step is truncated toward zero, so step == steps can fall short of the
		// target, e.g. 0 to 10 in 3 steps ends at 9. Steps must be non-zero.
		int stepR = (r2 - r1) / steps;
		int stepG = (g2 - g1) / steps;
		int stepB = (b2 - b1) / steps;
		graphics.setColor(r1 + (stepR * step), g1 + (stepG * step), b1 + (stepB * step));
		return ((r1 + (stepR * step)) << 16) + ((g1 + (stepG * step)) << 8) + ((b1 + (stepB * step)) << 0);
	}

	/** Random value in [-range, range). */
	public static final int randomSigned(int range) {
		// E.g. range 768 gives up to three pixels either way in 8.8.
		return GameCanvas.randomInt(range * 2) - range;
	}

}
