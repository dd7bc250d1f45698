/*
 * Runs the player piece that moves sideways below the board, shoots a tongue up its column to
 * catch an entity, pulls it back down and can spit an entity up into a column. updatePosition is
 * the per-tick driver: it reads flag bits set by setFacing, startRetract, grabCritter, spitOut and
 * startDropping, advances or shortens tongueLength, and clears each bit when its timer reaches 0
 * or its target is reached. State is shared through LevelManager statics (board, extras, phase,
 * boardFlags) and GameCanvas slots. paint draws the tongue from tongueLength and the held entity.
 */
import javax.microedition.lcdui.Graphics;

public class BiggsTongue extends Piece {

	/**
	 * Tuning values shared by every instance; tongueStep is the per-tick change of tongueLength in
	 * both flick and drag, and tongueOffsetX/Y with tongueWidth place the tongue rectangle
	 * relative to posX/posY.
	 */
	public static byte baseSpeed;
	public static byte tongueMaxCount;
	public static byte dragSpeed;
	public static byte tongueStep;
	public static byte tongueOffsetX;
	public static byte tongueOffsetY;
	public static byte tongueWidth;
	public static short tongueLimit;
	/**
	 * Used as a Y limit: startRetract aims the tongue tip at it, and a column entity is only
	 * grabbed when its posY is greater.
	 */
	public static byte spitThreshold;
	public static short restY;
	public static byte mouthCapacity;
	/**
	 * Four values read by getBounds: x offset, y offset, width, height.
	 */
	public static byte hitboxOffsets[];
	
	public boolean facingRight;
	/**
	 * Entity held on the tongue; drag moves it down, paint draws it, spitOut releases it.
	 */
	public BoardEntity captured;
	public short tongueLength;
	/**
	 * Length at which the flick stops and becomes a drag.
	 */
	public short tongueTarget;
	public byte lastPowerUp;
	public byte powerUps;
	
	public static void yieldThread() {
		Thread.yield();
	}
	
	/**
	 * Places the piece in the middle column (board[0].length / 2, e.g. 3 for a 7-wide board) at
	 * restY, with posX from the same column-to-pixel formula spitOut uses.
	 */
	public BiggsTongue() {
		super.state = 0;
		flags = 0;
		facingRight = true;
		setState(0);
		boardX = (byte)(LevelManager.board[0].length / 2);
		boardY = Byte.MAX_VALUE;
		posX = (short) (LevelManager.boardOriginX + (boardX * LevelManager.cellStrideX) + LevelManager.cellOffsetX);
		nextX = destX = posX;
		nextY = destY = posY = restY;	
		timer = 0;
		tongueLength = 0;
		tongueTarget = 0;
		speed = 0;
		captured = null;
		powerUps = 0;
		lastPowerUp = 0;
	}
	
	/**
	 * Sets bit 2 and the given start y; updatePosition acts on bit 2 once posY reaches destY,
	 * which this() set to restY.
	 */
	public BiggsTongue(int y) {
		this();
		flags = 2L;
		setState(9);
		nextY = posY = (short)y;
		speed = baseSpeed;
	}
	
	public void updatePosition() {
		super.updatePosition();
		BoardEntity removed = null;
		
		if ((flags & 2L) != 0 && posY >= destY) {
			// was holding down
			if ((flags & 0x1000000L) != 0) {
				// Holding-down bit 0x1000000 is swapped for the dropping-board bit 0x2000000 with
				// a 5-tick timer; the dropping branch below finishes it when timer is 0.
				GameCanvas.setSlot(2, 2, 3, 5, false);
				GameCanvas.setSlot(4, 2, 3, 5, false);
				GameCanvas.setSlot(1, 2, 3, 5, false);
				LevelManager.boardFlags |= 0x400;
				setState(12);
				flags &= ~0x1000002L;
				flags |= 0x2000000L;
				timer = 5;
				LevelManager.boardFlags |= 1;
				LevelManager.holdTicks = 0;
				LevelManager.timerDelay = 0;
				LevelManager.timerValue = 0;
			}
			// Arrival in phase 1 ends the entry move and advances to phase 2.
			if (LevelManager.phase == 1) {
				flags &= ~2L;
				setState(0);
				GameCanvas.setSlot(4, 2, 4, 7, false);
				LevelManager.phase = 2;
			} else if (LevelManager.phase == 8) {
				// Starts the next level while the next index stays below the count for the type:
				// 40 for type 20, puzzlesOpen for 16, 20 for 17. E.g. type 17 level 18 gives 19 <
				// 20 and starts level 19; level 19 gives 20 and falls to the ending check.
				if ((LevelManager.levelType == 20 && LevelManager.levelNumber + 1 < 40)
						|| (LevelManager.levelType == 16 && LevelManager.levelNumber + 1 < LevelManager.puzzlesOpen)
						|| (LevelManager.levelType == 17 && LevelManager.levelNumber + 1 < 20)) {
					if (LevelManager.mainType == 20) {
						LevelManager.startLevel(LevelManager.nextType, LevelManager.nextNumber, LevelManager.score);
					} else {
						LevelManager.startLevel(LevelManager.levelType, ++LevelManager.levelNumber, LevelManager.score);
					}
				} else {
					// Ends false at the first locked entry, so complete is true only when all 60
					// are unlocked.
					boolean complete = true;
					if (LevelManager.levelType == 16) {
						for (int i = 0; i < 60; i++) {
							complete = LevelManager.levelUnlocked[i];
							if (LevelManager.levelUnlocked[i] == false) {
								break;
							}
						}
					}
					if ((LevelManager.levelType == 20 && LevelManager.levelNumber + 1 == 40)
						|| (LevelManager.levelType == 16 && LevelManager.levelNumber + 1 == 60 && complete == true)
						|| (LevelManager.levelType == 17 && LevelManager.levelNumber + 1 == 20)) {
						// endingShown makes the message appear once; afterwards this branch does
						// nothing.
						if (LevelManager.endingShown == false) {
							if (LevelManager.levelType == 16 && LevelManager.mainType == 127) {
								MenuScreen.showMessage(117, 3);
							} else if (LevelManager.levelType == 17 && LevelManager.mainType == 127) {
								MenuScreen.showMessage(118, 3);
							} else {
								MenuScreen.showMessage(116, 3);
							}
							LevelManager.endingShown = true;	
						}
					} else {
						GameCanvas.gotoTitle();
					}
				}
			}
		}
		// Bit 1 marks an upward move; on arrival a held-down piece is sent back down to restY with
		// bit 2.
		if ((flags & 1L) != 0 && posY <= destY) {
			flags &= ~1L;
			if ((flags & 0x1000000L) != 0) {
				flags |= 2L;
				destY = restY;
				speed = baseSpeed;
				setState(9);
			}
			if (LevelManager.phase == 7) {
				LevelManager.phaseTicks = 44;
			} else if (LevelManager.phase == 8) {
				MenuScreen.openMenu(LevelManager.levelType);
			}
		}
		if ((flags & 4L) != 0) {
			// Bit 4, set by setFacing(true), decreases nextX; bit 8 increases it; arrive() runs
			// once past a board edge.
			nextX -= speed;
			if (nextX < (LevelManager.boardOriginX + LevelManager.cellOffsetX)) {
				arrive();
			}
		}
		if ((flags & 8L) != 0) {
			nextX += speed;
			if (nextX > (LevelManager.boardOriginX + (LevelManager.columns * LevelManager.cellStrideX) - LevelManager.cellOffsetX)) {
				arrive();
			}
		}
		if ((flags & 0x80L) != 0 && timer == 0) {
			flags &= ~0x80L;
			setState(0);
		}
		// chomping
		if ((flags & 0x200000L) != 0 && timer == 0) {
			flags &= ~0x200000L;
			setState(0);
		}
		// dropping board
		if ((flags & 0x2000000L) != 0 && timer == 0) {
			GameCanvas.clearSlots();
			// Clearing 0x2000020 also drops bit 0x20, which startRetract, startDropping and
			// setFacing set alongside their action bits.
			LevelManager.applyFlags(2048);
			flags &= ~0x2000020L;
			setState(0);
		}
		// spit
		if ((flags & 0x40000L) != 0 && timer == 0) {
			flags &= ~0x40020L;
			setState(0);
		}
		// tongue drag: pull the tongue (and whatever it holds) back in
		if ((flags & 0x20000L) != 0) {
			// The held entity moves down by the same step, so it stays at the tongue tip.
			tongueLength -= tongueStep;
			if (captured != null) {
				captured.posY += tongueStep;
			}
			if (tongueLength <= 0) {
				flags &= ~0x20020L;
				if (captured != null) {
					// The non-positive overshoot is passed on: length 3 with step 5 gives
					// land(-2).
					captured.land(tongueLength);
				} else {
					setState(0);
				}
				tongueLength = 0;
			}
		}
		// tongue flick: extend the tongue and look for something to catch
		if ((flags & 0x10000L) != 0) {
			tongueLength += tongueStep;
			// found becomes true for any kind-1 extra in this column even without overlap, which
			// skips the board column search below.
			boolean found = false;
			// Laid out as left, top, right, bottom, the same order getBounds returns.
			int tongueBounds[] = {(posX + tongueOffsetX), (posY + tongueOffsetY - tongueLength), 
								(posX + tongueOffsetX + tongueWidth), (posY + tongueOffsetY)};
			int bounds[];
			if (found == false) {
				for (int i = 0; i < 15; i++) {
					BoardEntity extra = LevelManager.extras[i];
					if (extra != null && extra.kind == 1 && (extra.boardX == boardX || extra.boardX == Integer.MAX_VALUE)) {
						found = true;
						bounds = extra.getBounds();
						if (GameCanvas.rectOverlap(bounds, tongueBounds) == true) {
							grabCritter(extra, bounds[3]);
							break;
						}
					}
				}	
			}
			if (found == false) {
				BoardEntity lowestEntity = LevelManager.findTopInColumn(boardX);
				// Only entities lower than spitThreshold can be caught.
				if (lowestEntity != null && lowestEntity.posY > spitThreshold) {
					bounds = lowestEntity.getBounds();
					if (GameCanvas.rectOverlap(bounds, tongueBounds) == true) {
						grabCritter(lowestEntity, bounds[3]);
					}
				}
			}
			// tongueTarget is the reach set by startRetract, or the shorter one set by grabCritter.
			// Reaching it turns the flick into a drag.
			if (tongueLength >= tongueTarget) {
				tongueLength = tongueTarget;
				flags &= ~0x10000L;
				flags |= 0x20000L;
			}
		}
		// A held kind-0 entity with bit 0x1000000 costs 250 points every fifth phase tick in phase
		// 3; in any other phase it is let go.
		if (captured != null && captured.kind == 0 && (captured.flags & 0x1000000L) != 0) {
			if (LevelManager.phase == 3) {
				if (LevelManager.phaseTicks % 5 == 0) {
					LevelManager.score -= 250;
					SpritePool.spawnPatternAt(47, 3, 
							(posX << 8), 
							((LevelManager.player.posY - LevelManager.tileHeight) << 8),
							-250);
				}
				SpritePool.spawnPatternAt(56, 0, 
						(posX << 8), 
						(posY << 8),
						GameCanvas.instance.stateTimer % 5);
			} else {
				captured = null;
			}
		}
		// Bit 0x100 spawns pattern 60 at the piece every tick while set.
		if ((flags & 0x100L) != 0) {
			SpritePool.spawnPatternAt(60, 0, 
					(posX << 8), 
					(posY << 8),
					2);
		}
	}
	/**
	 * Reads slot 1 of the canvas for the given type.
	 */
	public int getOffset(int type) {
		return GameCanvas.getSlotValue(1, type);
	}
	public void onDeath() {
		
	}
	public void onPopping() {

	}
	/**
	 * E.g. posX 40 with offsets {2, -10, 12, 10} gives {42, posY-10, 54, posY}.
	 */
	public int[] getBounds() {
		return new int[]{(posX + hitboxOffsets[0]), (posY + hitboxOffsets[1]), 
				(posX + hitboxOffsets[0]) + (hitboxOffsets[2]), (posY + hitboxOffsets[1]) + (hitboxOffsets[3])};
	}
	/**
	 * Other states add 1 when facing left, so state 2 gives animation 2 facing right and 3 facing
	 * left, the values setFacing tests.
	 */
	public void setState(int newState) {
		// these animations have no left/right variant
		if (newState == 6 || newState == 7 || 
				newState == 9 || newState == 8) {
			super.animation = (short)newState;
		} else {
			super.animation = (short)(newState + (facingRight ? 0 : 1));
		}
		super.frame = 0;
	}
	/**
	 * Only depth 0 draws anything.
	 */
	public void paint(Graphics g, int depth) {
		GameCanvas.resetClip(g);
		switch (depth) {
			case 0:
				g.setColor(0xEB5656);
				// Fill is one pixel inside each edge; the darker lines then frame the left and
				// right sides and cap the tip one pixel above it.
				g.fillRect((posX + tongueOffsetX) + 1, (posY + tongueOffsetY - tongueLength), (tongueWidth - 2), tongueLength);
				g.setColor(0x9B3D32);
				g.fillRect((posX + tongueOffsetX), (posY + tongueOffsetY - tongueLength), 1, tongueLength);
				g.fillRect((posX + tongueOffsetX) + (tongueWidth - 1), (posY + tongueOffsetY - tongueLength), 1, tongueLength);
				g.fillRect((posX + tongueOffsetX) + 1, (posY + tongueOffsetY - tongueLength - 1), (tongueWidth - 2), 1);
				if (captured != null) {
					captured.drawBoard(g);
					if (captured.kind == 1) {
						int tx = captured.posX;
						// Shifts the marker up by half the current sprite frame's height.
						int ty = captured.posY + 3 - (GameCanvas.spriteFrames[GameCanvas.animTable[captured.animation][captured.frame]][3] / 2);
						if (captured.state == 1
							 || captured.state == 0
							 || captured.state == 2) {
							tx += 3;
							ty += 6;
						}
						SpritePool.spawnSimple(34, 0, 0, tx << 8, ty << 8, 0, 0, 0, 0);
					}
				}
				break;
		}
	}
	/**
	 * Stops the tongue at the entity's bottom edge: posY 200, tongueOffsetY -8 and bottomY 120
	 * give tongueTarget 72. An entity with bit 0x20 puffs instead of being taken, but the tongue
	 * still stops there.
	 */
	public void grabCritter(BoardEntity critter, int bottomY) {
		tongueTarget = (short)(posY + tongueOffsetY - bottomY);
		if ((critter.flags & 0x20L) == 0) {
			if (critter.kind == 0) {
				critter.setSpriteIndex(32);
			} else if (critter.kind == 1) {
				critter.setSpriteIndex(83);
			}
			if (critter.boardY != Byte.MAX_VALUE) {
				LevelManager.columnState[1][critter.boardX] = 4;
			}
			// Bounds check, since extras may lie outside the grid.
			if (critter.boardX >= 0 && critter.boardX < LevelManager.board[0].length && critter.boardY >= 0 && critter.boardY < LevelManager.board.length) {
				LevelManager.board[critter.boardY][critter.boardX] = null;	
			}
			LevelManager.removeExtra(critter);
			// Clears bits 0x4f and freezes vertical motion so the entity only moves with the drag.
			critter.flags &= ~0x4fL;
			critter.flags |= 0x1020L;
			critter.destY = critter.posY;
			critter.nextY = critter.posY;
			critter.frame = 0;
			critter.speed = 0;
			critter.timer = 0;
			captured = critter;
		} else {
			critter.startPuff();
		}
	}
	/**
	 * Starts the flick with full reach up to spitThreshold, which grabCritter may shorten; ignored
	 * while a flick or spit is running.
	 */
	public void startRetract() {	
		if ((flags & 0x10000L) != 0 || (flags & 0x40000L) != 0) {
			return;
		}
		timer = 0;
		flags |= 0x10020L;
		setState(6);
		tongueTarget = (short)(posY + tongueOffsetY - spitThreshold);
	}
	/**
	 * Ignored for null or while a flick or spit is running.
	 */
	public void spitOut(BoardEntity toSpit) {
		if (toSpit == null || (flags & 0x10000L) != 0 || (flags & 0x40000L) != 0) {
			return;
		}
		BoardEntity topEntity = LevelManager.findTopInColumn(boardX);
		toSpit.boardX = boardX;
		toSpit.boardY = 0;
		toSpit.speed = tongueStep;
		toSpit.posX = (short) (LevelManager.boardOriginX + (boardX * LevelManager.cellStrideX) + LevelManager.cellOffsetX);
		toSpit.nextX = toSpit.posX;
		toSpit.destX = toSpit.posX;
		if (topEntity != null) {
			// Returns without spitting when a kind-0 entity meets a top entity at row board.length
			// - 3 (board.length - 2 for level types 18 and 20) that is not in state 4, and the
			// size classes clash; toSpit's column and position fields are already changed by then.
			if (toSpit.kind == 0
				 && topEntity.boardY == LevelManager.board.length - ((LevelManager.levelType != 20 && LevelManager.levelType != 18)
				 ? 3 : 2)
				 && topEntity.state != 4
				 && (toSpit.sizeClass == 0 || (toSpit.sizeClass & 8) == 8
				 || ((toSpit.sizeClass & 1) == 1 && (topEntity.sizeClass & 2) != 2)
				 || ((toSpit.sizeClass & 2) == 2 && (topEntity.sizeClass & 8) != 8))) {
				return;
			}
			toSpit.destY = topEntity.posY;
		} else if (LevelManager.boardOriginY < 0) {
			// Empty column with the board above the screen: a copy of the entity's kind and state
			// is put into the grid cell from computeCellIndex.
			BoardEntity spawnedTile = new BoardEntity(toSpit.kind, toSpit.state, 0, 59, toSpit.posX, LevelManager.boardOriginY + LevelManager.cellOffsetY + LevelManager.shakeOffset,
					toSpit.posX, LevelManager.boardOriginY + LevelManager.cellOffsetY + LevelManager.shakeOffset, 0, 0, 0);
			if (LevelManager.shakeOffset != 0) {
				spawnedTile.setSpriteIndex(23);
			}
			LevelManager.computeCellIndex(spawnedTile);
			LevelManager.board[spawnedTile.boardY][spawnedTile.boardX] = spawnedTile;
			toSpit.destY = LevelManager.cellOffsetY;
		} else {
			toSpit.destY = LevelManager.cellOffsetY;
		}
		// A held entity keeps its current posY; any other starts from this piece's posY.
		if (toSpit == captured) {
			toSpit.setSpriteIndex(98);
			captured = null;
		} else {
			toSpit.setSpriteIndex(68);
			toSpit.posY = posY;
		}
		toSpit.flags |= 0x2001L;
		toSpit.nextY = toSpit.posY;
		LevelManager.addExtra(toSpit);
		// Timer 2 with bit 0x40000 keeps the spit state until updatePosition clears it at timer 0.
		timer = 2;
		flags |= 0x40000L;
		setState(6);
	}
	public void startDropping() {
		// Bit 0x20 is set along with the dropping bit, as with the other actions.
		flags |= 0x100020L;
		setState(8);
		GameCanvas.setSlot(1, 0, 3, 0, true);
		GameCanvas.clearSlot(2);
		if ((LevelManager.boardFlags & 1) == 0) {
			LevelManager.boardFlags |= 0x600;
			LevelManager.timerDelay = 0;
		}
		SpritePool.spawnPattern(55, 0, (posX << 8),
 				(posY << 8));
	}
	/**
	 * When posX is already at or past destX, moves destX one cell stride and clamps it to the
	 * board edge: true lowers it, down to boardOriginX + cellOffsetX.
	 */
	public void setFacing(boolean facingRight) {
		this.facingRight = facingRight;
		timer = 0;
		if ((facingRight == true && animation != 2)
				|| (facingRight == false && animation != 3)) {
			setState(2);
		}
		speed = dragSpeed;
		flags |= (this.facingRight ? 4 : 8) | 0x20;
		if (facingRight && posX <= destX) {
			destX -= LevelManager.cellStrideX;
			if (destX < (LevelManager.boardOriginX + LevelManager.cellOffsetX)) {
				destX = (short) (LevelManager.boardOriginX + LevelManager.cellOffsetX);
			}
		} else if (facingRight == false && posX >= destX) {
			destX += LevelManager.cellStrideX;
			if (destX > (LevelManager.boardOriginX + (LevelManager.columns * LevelManager.cellStrideX) - LevelManager.cellOffsetX)) {
				destX = (short) (LevelManager.boardOriginX + (LevelManager.columns * LevelManager.cellStrideX) - LevelManager.cellOffsetX);
			}
		}
	}
	/**
	 * Counts cell boundaries at or left of posX: origin 10, stride 20 and posX 55 pass 30 and 50,
	 * giving column 2.
	 */
	public byte getColumn() {
		int boundary = LevelManager.boardOriginX + LevelManager.cellStrideX;
		int column = 0;
		while (boundary <= posX) {
			boundary += LevelManager.cellStrideX;
			column++;
		}
		return (byte) column;
	}
	public String getName() {
		return "BIGGS, ";
	}
	public String describeFlags() {
		String flagString = super.describeFlags();
		if ((flags & 0x10000L) != 0) {
			flagString += "TONGUE FLICK | ";
		}
		if ((flags & 0x20000L) != 0) {
			flagString += "TONGUE DRAG | ";
		}
		if ((flags & 0x40000L) != 0) {
			flagString += "SPIT | ";
		}
		if ((flags & 0x200000L) != 0) {
			flagString += "CHOMPING | ";
		}
		if ((flags & 0x800000L) != 0) {
			flagString += "SCARED | ";
		}
		if ((flags & 0x1000000L) != 0) {
			flagString += "HOLDING DOWN | ";	
		}
		if ((flags & 0x2000000L) != 0) {
			flagString += "DROPPING BOARD | ";
		}
		
		// Cuts the trailing " | " (3 characters) and adds ", ".
		return flagString.substring(0, flagString.length() - 3) + ", ";
	}
	public String getInfo() {
		return "" + animation;
	}
	public String toString() {
		String dump = super.toString() + ", tongue: " + tongueLength; 
		dump += ", dest-tongue: " + tongueTarget;
		if (captured != null) {
			dump += ", In-Mouth: " + captured.toString();
		}
		return dump;
	}
}
