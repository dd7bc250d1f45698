/**
 * Models one piece on a falling-block board, either a creature (kind 0) or an item (kind 1), whose
 * behaviour is driven almost entirely by bits in the inherited flags field. updatePosition runs
 * the state machine: direction bits 1, 2, 4 and 8 step nextY and nextX by speed until posY or posX
 * passes destY or destX, and those arrivals trigger landing, eating, chewing, death and phase
 * changes in LevelManager. When a piece lands, moveTo and settle place it on the board, and
 * linkChain lets the creature underneath eat matching pieces stacked above it; the eater then
 * chews on a timer and the rest of the column shifts. popMatching removes connected pieces of one
 * state, and land applies score, move and power-up effects when a piece reaches the player. The
 * static fields are tuning values shared by every instance.
 */
public class BoardEntity extends Piece {

    /**
     * climbSpeed is used for non-basic creatures starting their final fall in phase 3, eatenSpeed
     * for pieces eaten or shifted by linkChain, and maxDropSpeed caps how fast a returning spawn
     * drop accelerates.
     */
    public static byte wanderSpeed, maxFrames, climbSpeed, eatenSpeed, fallSpeed, maxDropSpeed, stepSize, moveDelay;
    public static int counter;
    /**
     * Four values shared by all entities: the x and y offsets of the hit box from posX/posY, then
     * its width and height, as read by getBounds.
     */
    public static byte[] boundsOffsets;

    /**
     * 0 for a creature, 1 for an item; state picks the variant within the kind and is also added
     * to every sprite base index.
     */
    public byte kind;
    public byte sizeClass;
    /**
     * 0 hungry, 1 satiated, 2 or more full; linkChain adds the number of pieces eaten, so it can
     * go above 2, and land squares it for the score.
     */
    public byte consumed;
    /**
     * Countdown lowered by one per updatePosition while positive; it times the toxic phase, the
     * delay before a poisoned creature turns toxic, and the blocker puff.
     */
    public short specialTimer;

    public static void yieldThread() {
        Thread.yield();
    }

    /**
     * Creates a board entity.
     * @param type        0: creature, 1: item
     * @param state       creature or item kind
     * @param animType    base sprite index
     */
    public BoardEntity (int type,             int state,            int flags,            int animType,
                        int startX,           int startY,           int destX,          int destY,
                        int x,           int y,           int speed) {
        this.kind  = (byte) type;
        this.state = (byte) state;
        this.flags = flags;
        // state must already be set here, because the sprite index is the base plus state.
        setSpriteIndex(animType);
        // An empty animation row is only logged, leaving frame at 0 from setSpriteIndex; otherwise
        // the piece starts at a random frame of its row.
        if (GameCanvas.animTable[animation].length < 1) GameCanvas.logMessage("oh, oh: " + toString());
        else frame = (byte) GameCanvas.randomInt(GameCanvas.animTable[animation].length);
        

        this.speed = (byte) speed;
        posX = nextX = (short) startX;
        posY = nextY = (short) startY;
        // Any direction bit set in flags pre-advances the next position one step, e.g. bit 2 with
        // speed 3 and startY 100 gives nextY 103 while posY stays 100.
        if ((flags & 2L) != 0) nextY += this.speed;
        if ((flags & 1L) != 0) nextY -= this.speed;
        if ((flags & 4L) != 0) nextX -= this.speed;
        if ((flags & 8L) != 0) nextX += this.speed;

        this.destX = (short) destX;
        this.destY = (short) destY;
        this.boardX = (byte) x;
        this.boardY = (byte) y;

        consumed     = 0;
        specialTimer = 0;
        timer = 0;

        // Needs kind and state set first, since setSizeClass derives the edibility class from
        // them.
        setSizeClass();

        // initial=true gives a toxic creature the longer first countdown.
        initState(state, true);
    }

    /**
     * Only creatures are affected: state 3 gets bit 0x20, and a toxic creature (bit 0x1000000)
     * gets specialTimer between 320 and 370 at construction, or between 240 and 290 when poison
     * calls this later.
     */
    public void initState (int state, boolean initial) {
        if (kind == 0) {
            if (state == 3)
                flags |= 0x20L;

        	if ((flags & 0x1000000L) != 0) specialTimer = (short) (initial ? GameCanvas.randomRange(320, 370) : GameCanvas.randomRange(240, 290));
        }
    }
    
    /**
     * Runs the per-update state machine after the inherited movement step; the blocks below are
     * checked in order within one update, so a bit set early (for example bit 2 from the final
     * fall) is already seen by later blocks.
     */
    public void updatePosition() {
    	super.updatePosition();
    	
        // A piece marked for the final fall (0x200000) starts moving down toward
        // LevelManager.boardY0 once its timer has run out; the bit-2 test keeps this from
        // restarting every update. In phase 3, creatures other than states 0, 1, 2, 7 and 8 switch
        // to climbSpeed.
        if ((flags & 0x200000L) != 0 && timer <= 0 && (flags & 2L) == 0) {
            flags |= 2L;
            if (LevelManager.phase == 3 && !isBasicCreature()) speed = climbSpeed;
            destY = (short) LevelManager.boardY0;
        }

        // A piece being eaten (0x4000) is taken off the board and out of the extra list once it
        // reaches its destination.
        if ((flags & 0x4000L) != 0 && posY <= destY) onPopping();

        if ((flags & 1L) != 0) {
            if (posY <= destY) {
                flags &= ~1L;
                setIdleAnimation();
            }

            // spawn drops slow down and turn back once their speed runs out.
            if ((flags & 0x4000000L) != 0) {
            	// The arrival test runs first, so a drop that reaches destY stops even with speed
            	// left. Otherwise speed falls by one per update, e.g. 3, 2, 1, 0, and the update
            	// that sees 0 turns the drop round toward boardY0.
            	if (speed == 0) {
            		flags &= ~1L;
            		flags |= 2L;
            		destY = (short) LevelManager.boardY0;
            	} else {
            		speed -= 1;
            	}
            }
        }

        if ((flags & 2L) != 0) {
            // spawn drops speed up again on the way back.
            if ((flags & 0x4000000L) != 0 && LevelManager.phase == 3 && speed < maxDropSpeed) {
                speed += 1;
            }

            // Downward arrival. In phase 2 the first piece to arrive switches the level into phase
            // 3: slots are cleared, tiles counted, the phase tick count reset and level flag 2048
            // applied.
            if (posY >= destY) {
                flags &= ~2L;

                if (LevelManager.phase == 2) {
                    GameCanvas.clearSlots();
                    LevelManager.countTiles();
                    LevelManager.phaseTicks = 0;
                    LevelManager.phase = 3;
                    LevelManager.applyFlags(2048);
                }

                // A spawn drop landing in phase 3 gets bit 0x40 and setChewing with delay 10,
                // except state 12, which dies at once like any drop outside phase 3; a final-fall
                // piece that lands starts eating, which only takes effect if it is still free.
                if ((flags & 0x4000000L) != 0) {
                    if (LevelManager.phase == 3 && state != 12) {
                        flags |= 0x40L;
                        setChewing(10);
                    } else onDeath();
                } else if ((flags & 0x200000L) != 0) {
                    startEating();
                }
            }
        }

        if ((flags & 4L) != 0) {
            // move to the left until the destination is reached.
            if (posX <= destX) arrive();
            else nextX -= speed;
        }

        if ((flags & 8L) != 0) {
            // move to the right until the destination is reached.
            if (posX >= destX) arrive();
            else nextX += speed;
        }

        if ((flags & 0x2000L) != 0) {
            // For a spat piece (0x2000), the top piece of its column is the landing target.
            BoardEntity beAtBottom = LevelManager.findTopInColumn(boardX);

            if (kind == 1 &&
                    (state == 14 || state == 1)) // seeds and peppers sink past busy pieces
                while (beAtBottom != null && !beAtBottom.isFree() && (beAtBottom.flags & 0x80L) == 0 && beAtBottom.boardY != 0)
                    beAtBottom = LevelManager.getBlockAt(beAtBottom.boardX, beAtBottom.boardY - 1);

            // && binds tighter than ||, so the piece lands either on reaching destY or when its
            // bounds overlap the target's; with no target, moveTo puts it on the bottom row.
            if (posY == destY || beAtBottom != null && GameCanvas.rectOverlap(beAtBottom.getBounds(), getBounds())) {
                moveTo(beAtBottom);
            }
        }

        // Climbing ends at the destination: bit 0x40000 becomes 0x80000 and board flag 4 is
        // raised.
        if ((flags & 0x40000L) != 0 && posY <= destY) {
            flags &= ~0x40000L;
            flags |= 0x80000L;
            LevelManager.boardFlags |= 4;
        }

        // chewing ends when the timer runs out.
        if ((flags & 0x8000L) != 0 && timer == 0) {
        	flags &= ~0x8000L;
            
            // A head that ate a pepper (0x10000, set in linkChain) becomes full, raises board flag
            // 0x20 and spawns two effects.
            if ((flags & 0x10000L) != 0) {
                setFull();
                LevelManager.boardFlags |= 0x20;
                SpritePool.spawnPattern(53, 3, posX << 8, posY << 8);
                SpritePool.spawnPattern(54, 3, posX << 8, posY << 8);
            }
            else {
                // A full head either eats itself away when it is state 4 or raises board flag 8; a
                // hungry one goes idle, and if poisoned (0x2000000) setDelay restarts its
                // countdown at 52, after which the check further down turns it toxic unless it is
                // full by then.
                if (isFull()) {
                    if (state == 4)
                        startEating();
                    else
                        LevelManager.boardFlags |= 8;
                } else {
                    setIdleAnimation();
                    if ((flags & 0x2000000L) != 0) {
                        flags |= 0x40L;
                        setDelay(52);
                    }
                }
            }
        }

        if ((flags & 0x80L) != 0) {
            // the head of a chain acts once its timer has run out.
            if (timer == 0) {
                flags &= ~0x80L;

                // boardY - 1 is the cell of the piece this head landed on, since moveTo puts a
                // landing piece one row above its target.
                BoardEntity beBelow = LevelManager.getBlockAt(boardX, boardY - 1);

                // A medium head in a food chain hands the chain on: the free piece beneath gets
                // the food-chain bit (and the bonus bit if set) and becomes the head that eats
                // this piece and those above it. The recursive updatePosition then processes this
                // piece, now flagged as eaten, in the same update; bit 0x80 is already cleared, so
                // this branch is not re-entered.
                if ((flags & 0x100000L) != 0 &&
                        (sizeClass & 2) == 2
                        && beBelow != null && beBelow.isFree()
                        ) {
                    beBelow.flags |= 0x100000L;
                    if ((flags & 0x20000L) != 0) beBelow.flags |= 0x20000L;
                    SpritePool.spawnPattern(43,
                            3, beBelow.posX << 8, (beBelow.posY + LevelManager.cellStrideY) << 8);

                    linkChain(beBelow);
                    updatePosition();
                } else {
                	
                    // A food chain ending at a big or state-4 head makes it full and sets
                    // LevelManager.dropSize to 2.
                    if ((flags & 0x100000L) != 0 && ((sizeClass & 8) == 8 || state == 4)) {
                        setFull();
                        LevelManager.dropSize = 2;
                    }

                    // Bit 0x20 is kept only on heads that are full or ate a pepper.
                    if (!isFull() && (flags & 0x10000L) == 0) {
                        flags &= ~0x20L;
                    }

                    // Starts the chewing phase with timer 6; the chewing block above handles it
                    // once timer is back at 0.
                    flags |= 0x8000L;
                    setSpriteIndex(14);

                    timer = 6;
                }
            }
        }

        // spawn drops touching the player hit it.
        if ((flags & 0x4000000L) != 0)
            if (GameCanvas.rectOverlap(getBounds(), LevelManager.player.getBounds())) fall();

        // Bonus pieces emit particle pattern 57 on every update.
        if ((flags & 0x20000L) != 0)
            SpritePool.spawnPattern(57, 1, posX << 8, posY << 8);

        if (specialTimer > 0) specialTimer--;

        // The last argument of the particle call is ((boardX+1)*(boardY+1)+stateTimer) mod 5, e.g.
        // cell (1, 2) with stateTimer 10 gives 16 % 5 = 1, so pieces in different cells run out of
        // step.
        if ((flags & 0x1000000L) != 0) {
            // At 24 ticks left the 0x40 bit is set. At 0 the board is told through bit 0x40.
            // specialTimer stops at 0, so that test holds on every later tick.
            if (specialTimer == 5*5-1) flags |= 0x40L;
            else if (specialTimer == 0 && (flags & 0x1000000L) != 0)
                LevelManager.boardFlags |= 0x40;

            // spawn particle perpetually.
            SpritePool.spawnPatternAt(56, 0, posX << 8, posY << 8,
                    ((boardX + 1) * (boardY + 1) + GameCanvas.instance.stateTimer) % 5);
        }

        // A poisoned creature whose setDelay countdown has run out becomes toxic, unless it is
        // full by then.
        if ((flags & 0x2000000L) != 0 && specialTimer == 0 && !isFull())
        	poison();
        
        // Ends the blocker puff started by startPuff once its 4-update countdown has run out.
        if ((flags & 0x8000000L) != 0 && specialTimer == 0) {
        	flags &= ~0x8000000L;
        	setIdleAnimation();
        }
    }
    
    public int getOffset (int facing) {
    	return GameCanvas.getSlotValue(2, facing);
    }

    public void onPopping() {
        // board is indexed [boardY][boardX]; the range check lets pieces outside the grid leave
        // the extra list without touching the board.
        if (boardX >= 0 && boardX < LevelManager.board[0].length &&
                boardY >= 0 && boardY < LevelManager.board.length) LevelManager.board[boardY][boardX] = null;
        LevelManager.removeExtra(this);
    }

    /**
     * Builds a new {left, top, right, bottom} array on each call; e.g. posX 40, posY 60 and
     * offsets {-8, -8, 16, 16} give {32, 52, 48, 68}.
     */
    public int[] getBounds() {
        int left   = posX + boundsOffsets[0];
        int top    = posY + boundsOffsets[1];
        int right  = left + boundsOffsets[2];
        int bottom = top  + boundsOffsets[3];

        return new int[] { left, top, right, bottom };
    }

    public void setSpriteIndex(int animType) {
        // Each state has its own row after the base, e.g. base 59 with state 2 gives animation 61;
        // frame restarts at 0.
        animation = (short) (animType + state);
        frame = 0;
    }

    public boolean isBasicCreature() {
        // These are exactly the creature states that setSizeClass gives a nonzero size class.
        return kind == 0 && (state == 0 || state == 1 || state == 2 ||
                state == 7 || state == 8);
    }

    public boolean isFree() {
        // Free means not being eaten (0x4000) and with neither bit 0x100 (set by setChewing) nor
        // 0x200 (set by onDeath); setChewing, popMatching and linkChain all test it.
        return (flags & 0x4000L) == 0 && (flags & 0x100L) == 0 && (flags & 0x200L) == 0;
    }

    public boolean canStepTo(int dir) {
        // True only for a free basic creature at a valid board position that is neither toxic
        // (0x1000000) nor poisoned (0x2000000).
        return LevelManager.isValidPosition(boardX, boardY)
                && isFree() && isBasicCreature() && (flags & 0x1000000L) == 0
        && (flags & 0x2000000L) == 0;
    }

    public boolean isSatiated() {
        return consumed == 1;
    }

    public boolean isFull() {
        // linkChain can raise consumed past 2, which still counts as full.
        return consumed >= 2;
    }

    public void setFull() {
        consumed = 2;
    }

    /**
     * Marks a free, plain creature as bonus and adds the given flags.
     */
    public boolean markBonus(long f) {
    	// Returns false and changes nothing unless the creature passes the same tests as canStepTo
    	// apart from the position check.
    	if (isBasicCreature() && isFree() && (flags & 0x1000000L) == 0
                && (flags & 0x2000000L) == 0) {
        	flags |= 0x20000L | f;
        	return true;
        } else return false;    	
    }
    
    /**
     * Lets the head creature eat the pieces stacked upward from this one.
     *
     * @param head the creature doing the eating
     */
    public void linkChain(BoardEntity head) {
        // The eater must be a free creature at a valid position, otherwise nothing happens.
        // Walking up the column from this piece, each piece is eaten while the head has not
        // finished climbing and one rule holds: a medium head eats small pieces, a big head eats
        // medium ones, a state-4 head eats anything, and a size-16 piece is eaten by any head.
        if (head != null && head.kind == 0 && head.isFree() && LevelManager.isValidPosition(head.boardX, head.boardY)) {
            // d = number of pieces the head eats.
            int d = 0;
            // After the loop, next is the first piece left uneaten (or null), where the shifting
            // loop below starts.
            BoardEntity next = this;

            for (; next != null && (head.flags & 0x80000L) == 0
                    && ((head.sizeClass & 2) == 2 && (next.sizeClass & 1) == 1
                        || (head.sizeClass & 8) == 8 && (next.sizeClass & 2) == 2
                        || head.state == 4 || next.sizeClass == 16);
                    next = LevelManager.getBlockAt(next.boardX, next.boardY + 1)) {
                d++;
                // 0x4021 combines the being-eaten bit 0x4000, bit 0x20 and the upward move bit 1.
                next.flags |= 0x4021L;
                if (next.kind == 0) next.setSpriteIndex(98);
                // The head takes on effects from what it eats: a satiated piece fills it, a pepper
                // (item state 1) sets 0x10000, bonus and drop bits are copied, and a toxic piece
                // poisons it.
                if (next.isSatiated()) head.setFull();
                if (next.kind == 1 && next.state == 1) head.flags |= 0x10000L;
                if ((next.flags & 0x20000L) != 0) head.flags |= 0x20000L;
                if ((next.flags & 0x10000000L) != 0) head.flags |= 0x10000000L;
                if ((next.flags & 0x20000000L) != 0) head.flags |= 0x20000000L;
                if ((next.flags & 0x40000000L) != 0) head.flags |= 0x40000000L;
                if ((next.flags & 0x1000000L) != 0) head.poison();

                // The d-th eaten piece has its destination moved d cell strides, so pieces higher
                // up travel further; the third one moves 3 * cellStrideY.
                next.destY -= LevelManager.cellStrideY * d;

                next.speed = eatenSpeed;

                // When the eater is medium and a free big or state-4 piece lies below it, the
                // eater joins a food chain and eating stops after this piece; updatePosition later
                // hands the chain down.
                if ((next.flags & 0x80000L) == 0) {
                    BoardEntity beBelow = LevelManager.isValidPosition(head.boardX, head.boardY - 1) ? LevelManager.getBlockAt(head.boardX, head.boardY - 1) : null;
                    // a bigger free piece below the head continues the food chain.
                    if ((head.sizeClass & 2) == 2 && (head.flags & 0x10000L) == 0 && head.isFree() && beBelow != null
                            && ((beBelow.sizeClass & 8) == 8 || beBelow.state == 4) && beBelow.isFree()) {
                        head.flags |= 0x100000L;
                        break;
                    }
                }
            }
        
            if (d > 0) {
                // A head already acting (0x80) keeps its timer and count; otherwise it gets bits
                // 0x80 and 0x20 and a timer of 5*d - 2, e.g. 3 for one piece and 13 for three,
                // after which updatePosition ends or passes on the chain.
                if ((head.flags & 0x80L) == 0) {
                    head.flags |= 0xa0L;

                    // Poisons the head when this piece, the first one eaten, is toxic.
                    if ((flags & 0x1000000L) != 0) head.poison();

                    head.setSpriteIndex(41);
                    head.timer = (short) (5 * d - 2);
                    head.consumed += d;
                }

                // the pieces above the eaten ones move down d cells.
                while (next != null) {
                    // Pieces already climbing or being eaten are skipped but still used to step
                    // upward.
                    if ((next.flags & 0x40000L) == 0 && (next.flags & 0x4000L) == 0) {
                        next.arrive();
                        next.flags &= ~2L;
                        next.flags |= 0x40001L;
                        next.speed = eatenSpeed;
                        next.destY -= LevelManager.cellStrideY * d;
                    }

                    next = LevelManager.getBlockAt(next.boardX, next.boardY + 1);
                }
            }
        }
    }

    public void resetState() {
        // Stops movement and clears bits 1, 2, 4, 8, 0x20 and 0x40 (0b1101111).
        arrive();
        flags &= ~(0b000000001101111);
        timer = 0;
    }

    public void startEating() {
        setChewing(0);
    }

    /**
     * Takes a free piece off the board after the given delay.
     */
    public void setChewing(int timer) {
        // Bit 0x100 set below makes the piece no longer free, so a second call or a repeat visit
        // from popMatching does nothing.
        if (!isFree()) return;
        // Clears the chewing and chain-head bits before marking the piece for removal with 0x100
        // and 0x20.
        flags &= ~0x8080L;
        flags |= 0x120L;
        this.timer = (short) timer;
        
        // In phase 3 a state-4 piece is made full and raises board flag 0x10, and every non-toxic
        // piece adds one to dropSize.
        if (LevelManager.phase == 3) {
            if (state == 4) {
                setFull();
                LevelManager.boardFlags |= 0x10;
            }
            if ((flags & 0x1000000L) == 0) LevelManager.dropSize++;
        }
    }

    public void onDeath() {
        // Swaps bit 0x100 for 0x200, so the piece stays not free while dying.
        flags &= ~0x100L;
        flags |= 0x200L;

        if (kind == 0) {
            // Non-toxic creatures other than states 4 and 6 spawn a pattern, or, when dying in the
            // final fall after their timer ran out (and not state 3 or 5), a sprite that flies to
            // the player.
            if ((flags & 0x1000000L) == 0 && (state == 0 || state == 7 || state == 1 || state == 3 || state == 5 || state == 2 || state == 8)) {
                if ((flags & 0x200000L) != 0 && timer <= 0 && state != 3 && state != 5) {
                    // fly toward the player.
                    int life = 8 + GameCanvas.randomInt(8);
                    SpritePool.spawn(31, 0, life, posX << 8, posY << 8, (LevelManager.player.posX - posX << 8) / life,
                            -life << 8, 0, life / 4 << 8, state, 0);
                } else {
                    SpritePool.spawnPatternAt(41, 0, posX << 8, posY << 8, state);
                }
            }
            if ((flags & 0x1000000L) != 0) {
                SpritePool.spawnPatternAt(40, 0, posX << 8, posY << 8, 6);
            }
            if (state == 4) {
                SpritePool.spawnPattern(52, 3, posX << 8, posY << 8);
            }
        } else if (kind == 1) {
            if (state == 12) {
                SpritePool.spawnPattern(49, 0, posX << 8, posY << 8);
            } else {
                SpritePool.spawnPatternAt(58, 0, posX << 8, posY << 8, state);
            }
        }

        timer = 2;

        // The death is registered with LevelManager only in phase 3 and only for creatures that
        // are satiated, toxic, or bonus but not full.
        if (LevelManager.phase == 3 && kind != 1
                && (isSatiated() || (flags & 0x1000000L) != 0 || (flags & 0x20000L) != 0 && !isFull())) {
            LevelManager.registerDeath(this);
        }
    }

    /**
     * Removes this piece if it matches, then spreads to its four neighbours with a longer delay.
     */
    public void popMatching(int matchState, int delay, boolean cascade) {
        // A wildcard (creature state 5) matches any state and passes each neighbour its own state,
        // so every free neighbour of a wildcard pops too.
        boolean wildcard = kind == 0 && state == 5;
        // setChewing makes the piece not free, so each piece pops once and the recursion ends;
        // each step outward adds 3, so a piece reached in two steps gets delay + 6.
        if (isFree() && (state == matchState || wildcard)) {
            setChewing(delay);

            BoardEntity left = LevelManager.getBlockAt(boardX - 1, boardY);
            if (left != null) left.popMatching(wildcard ? left.state : state, delay + 3, true);

            BoardEntity right = LevelManager.getBlockAt(boardX + 1, boardY);
            if (right != null) right.popMatching(wildcard ? right.state : state, delay + 3, true);

            BoardEntity below = LevelManager.getBlockAt(boardX, boardY - 1);
            // Only the downward neighbour is checked against isValidPosition.
            if (below != null && LevelManager.isValidPosition(below.boardX, below.boardY))
                below.popMatching(wildcard ? below.state : state, delay + 3, true);

            BoardEntity above = LevelManager.getBlockAt(boardX, boardY + 1);
            if (above != null) above.popMatching(wildcard ? above.state : state, delay + 3, true);
        }
    }

    public void setIdleAnimation() {
        // Creatures use base 50 when satiated and 59 otherwise, items base 68, each offset by
        // state through setSpriteIndex.
        if (kind == 0) {
            if (isSatiated()) setSpriteIndex(50);
            else setSpriteIndex(59);
        } else if (kind == 1) {
            setSpriteIndex(68);
        }
    }

    /**
     * Size classes: 1 small, 2 medium, 8 big, 16 eats all, 0 inedible.
     */
    public void setSizeClass() {
        // The values are bit flags tested with & in linkChain; poison calls this again, and with
        // state unchanged the class stays the same.
        if (kind == 0) {
            if (state == 0) sizeClass = 1;
            else if (state == 1) sizeClass = 2;
            else if (state == 7) sizeClass = 2;
            else if (state == 2) sizeClass = 8;
            else if (state == 8) sizeClass = 8;
            else sizeClass = 0;
        } else if (state == 1) sizeClass = 16;
        else sizeClass = 0;
    }
    
    public void fall() {
        // Same as landing with no vertical offset.
        land(0);
    }

    /**
     * Applies the effect of this piece reaching the player.
     */
    public void land(int yOffset) {
        // Shifts posY before the effects and clears bit 0x1000; items then put the player in state
        // 4 with timer 9.
        posY += yOffset;
        flags &= ~0x1000L;

        if (kind == 1) {
            LevelManager.player.flags |= 0x80L;
            LevelManager.player.setState(4);
            LevelManager.player.timer = 9;

            int points = 0;

            // A toxic gem (state 12) costs 2000 points, shown as -2000 in the popup, and gives 4
            // extra moves in level types 20 and 15.
            if (state == 12) {
                if (LevelManager.levelType == 20 || LevelManager.levelType == 15)
                    LevelManager.moves += 4;

                points = 2000;
                LevelManager.score -= points;
                SpritePool.spawnPatternAt(46, 3,
                    posX << 8, (LevelManager.player.posY - LevelManager.tileHeight) << 8, -points);
            } else if ((state >= 3 && state <= 11) || state == 13) {
                if (consumed != 0) {
                    if (LevelManager.levelType == 20 || LevelManager.levelType == 15)
                        LevelManager.moves -= consumed;

                    // points = consumed^2 * (50 + levelNumber + 10), or + 15 for a coin or while
                    // scoreFade is positive; e.g. consumed 2 on level 5 without fade gives 4 * 65
                    // = 260. A coin then sets scoreFade to 100.
                    points = consumed * consumed * (50 + LevelManager.levelNumber + (LevelManager.scoreFade > 0 || state == 13 ? 15 : 10));

                    if (state == 13) {
                        LevelManager.scoreFade = 100;
                    }

                    LevelManager.score += points;
                    SpritePool.spawnPatternAt(45, 3,
                            posX << 8, (LevelManager.player.posY - 30 - consumed * 2) << 8, points);
                    
                    if (state == 13)
                        SpritePool.spawnPattern(48, 3, GameCanvas.centerX << 8, GameCanvas.centerY << 8);
                }

                // Counted for every gem or coin caught, even with consumed 0.
                LevelManager.gemsCaught++;

                SpritePool.spawnPattern(42, 0, posX << 8, posY << 8);
            } else {
                // Items in other states, seeds (14) included, land here; states 1 and 2 add one
                // power-up when they match the last one and otherwise restart the count at 1 of
                // that kind.
                if (state == 0) {
                    // A melon adds 3 seed power-ups (item state 14) if seeds are already held,
                    // otherwise it starts over at 3. Power-ups are capped at 9 below.
                    if (LevelManager.player.lastPowerUp == 14) LevelManager.player.powerUps += 3;
                    else {
                    	LevelManager.player.powerUps = 3;
                    	LevelManager.player.lastPowerUp = 14;
                    }
                } else if (state == 1)
                    if (LevelManager.player.lastPowerUp == state) LevelManager.player.powerUps++;
                    else {
                    	LevelManager.player.powerUps = 1;
                    	LevelManager.player.lastPowerUp = state;
                    }
                else if (state == 2)
                    if (LevelManager.player.lastPowerUp == state) LevelManager.player.powerUps++;
                    else {
                    	LevelManager.player.powerUps = 1;
                    	LevelManager.player.lastPowerUp = state;
                    }

                if (LevelManager.levelType == 20 || LevelManager.levelType == 15)
                    LevelManager.moves -= consumed;

                // Scores consumed^2 * (60 + levelNumber), e.g. consumed 3 on level 1 gives 9 * 61
                // = 549; with consumed 0 the score is 0.
                points = consumed * consumed * (50 + LevelManager.levelNumber + 10);
                LevelManager.score += points;
                SpritePool.spawnPatternAt(45, 3,
                        posX << 8, (LevelManager.player.posY - 30 - consumed * 2) << 8, points);

                if (LevelManager.player.powerUps > 9) LevelManager.player.powerUps = 9;
            }

            // Drops the player's captured reference before this piece leaves the extra list.
            if (this == LevelManager.player.captured) LevelManager.player.captured = null;

            LevelManager.removeExtra(this);
        } else {
        	// A creature reaching the player is not removed here; it sets the player's 0x200000
        	// bit and state 7 with timer 2.
        	LevelManager.player.flags |= 0x200000L;
            LevelManager.player.setState(7);
            LevelManager.player.timer = 2;
        }
    }

    /**
     * Lands this piece on top of another one, or on the bottom of the board.
     */
    public void moveTo(BoardEntity other) {
        if (other != null) {
            // Stacks this piece one cell stride from the piece it landed on, taking that piece's
            // current, next and target Y, and one board row higher.
            posY  = (short) (other.posY + LevelManager.cellStrideY);
            nextY = (short) (other.nextY + LevelManager.cellStrideY);
            destY = (short) (other.destY + LevelManager.cellStrideY);
            boardY = (byte) (other.boardY + 1);
        } else {
            // With no piece below, all three Y values go to the bottom row and boardY is left
            // unchanged.
            posY = nextY = destY = (short) (LevelManager.boardOriginY + LevelManager.cellOffsetY);
        }

        if (kind == 0) {
            settle(other);
        } else if (kind == 1) {
            // A seed never settles: it feeds the piece it lands on (a wildcard, state 5, is made
            // full and raises board flag 8; anything else starts eating) and is then only removed.
            if (state == 14) {
                if (other != null) {
                    if (other.state == 5) {
                        other.setFull();
                        LevelManager.boardFlags |= 8;
                    } else {
                        other.startEating();
                    }
                }
            }
            else settle(other);
        }

        // Runs after settle, so a settled piece is already placed on the board.
        LevelManager.removeExtra(this);
    }
    
    public void settle (BoardEntity other) {
        // In level type 16 each settled piece uses up one move, never going below 0.
        if (LevelManager.levelType == 16 && LevelManager.moves > 0) LevelManager.moves--;
    	
    	// clear the landing flags
        flags &= ~0x2021L;
        setIdleAnimation();
        speed = 0;

        // The piece must be on the board before linkChain, which looks up the pieces above it
        // through getBlockAt.
        LevelManager.placeOnBoard(this);
        linkChain(other);
        
        // If the piece below did not eat this one, the column is marked in columnState and the
        // piece below gets a puff, which only state-3 pieces show.
        if (other != null && (flags & 0x4000L) == 0) {
        	LevelManager.columnState[1][boardX] = 1;
        	other.startPuff();
        }
        
        // An item that was not eaten is taken off through setChewing(1).
        if (kind == 1 && (flags & 0x4000L) == 0) setChewing(1);
    }

    public void setDelay (int delay) {
    	// Marks the creature poisoned; the check near the end of updatePosition turns it toxic
    	// when this countdown reaches 0 and it is not full.
    	flags |= 0x2000000L;
        specialTimer = (short) delay;
    }
    
    public void poison() {
    	// Clears the poisoned bit and 0x40 and sets toxic; initState(false) then starts the 240 to
    	// 290 countdown, whose end raises board flag 0x40.
    	flags &= ~0x2000040L;
        flags |= 0x1000000L;
        setSizeClass();

        setIdleAnimation();
        initState(state, false);
        
        SpritePool.spawnPatternAt(41, 0, posX << 8, posY << 8, 6);
    }
    
    public void startPuff() {
    	// Only state-3 pieces puff: sprite row 98 + 3 for 4 updates, after which updatePosition
    	// restores the idle sprite.
    	if (state == 3) {
    		flags |= 0x8000000L;
            specialTimer = 4;
            setSpriteIndex(98);
    	}
    }
    
    public String getName() {
        if (kind == 0) {
            if (state == 0) return "GREEN GUY, ";
            else if (state == 1) return "RED GUY, ";
            else if (state == 2) return "BLUE GUY, ";
            else if (state == 3) return "BLOCKER, ";
            else if (state == 6) return "TOXIC, ";
            else if (state == 4) return "TNT, ";
            else if (state == 5) return "WILDCARD, ";
            else if (state == 7) return "ORANGE GUY, ";
            else if (state == 8) return "PURPLE GUY, ";
            else return "UNKNOWN CREATURE, ";
        }
        else if (kind == 1) {
            if (state == 3) return "GEM 1, ";
            else if (state == 4) return "GEM 2, ";
            else if (state == 5) return "GEM 3, ";
            else if (state == 13) return "COIN, ";
            else if (state == 6) return "GEM 4, ";
            else if (state == 7) return "GEM 5, ";
            else if (state == 8) return "GEM 6, ";
            else if (state == 9) return "GEM 7, ";
            else if (state == 10) return "GEM 8, ";
            else if (state == 11) return "GEM 9, ";
            else if (state == 12) return "TOXIC GEM, ";
            else if (state == 0) return "WATERMELON, ";
            else if (state == 1) return "PEPPER, ";
            else if (state == 2) return "ONION, ";
            else if (state == 14) return "SEED, ";
            else return "UNKNOWN ITEM, ";
        }
        else return "UNKNOWN UNKNOWN, ";
    }
    
    public String describeFlags() {
        // Appends one " | "-terminated label per set bit, then drops the last three characters and
        // ends with ", ".
        String s = super.describeFlags();

        if ((flags & 0x1000L)      != 0) s += "TONGUED | ";
        if ((flags & 0x2000L)      != 0) s += "SPAT | ";
        if ((flags & 0x4000L)      != 0) s += "BEING_EATEN | ";
        if ((flags & 0x8000L)      != 0) s += "CHEWING | ";
        if ((flags & 0x10000L)     != 0) s += "CHILI_BLAST | ";
        if ((flags & 0x20000L)     != 0) s += "BONUS | ";
        if ((flags & 0x40000L)     != 0) s += "CLIMBING | ";
        if ((flags & 0x80000L)     != 0) s += "FINISHED_CLIMBING | ";
        if ((flags & 0x100000L)    != 0) s += "FOOD_CHAIN | ";
        if ((flags & 0x200000L)    != 0) s += "FINAL_FALL | ";
        if ((flags & 0x400000L)    != 0) s += "ATTACKING | ";
        if ((flags & 0x1000000L)   != 0) s += "TOXIC | ";
        if ((flags & 0x2000000L)   != 0) s += "POISONED | ";

        if ((flags & 0x4000000L)   != 0) s += "SPAWN_DROP | ";
        if ((flags & 0x8000000L)   != 0) s += "BLOCKER_PUFF | ";

        if ((flags & 0x10000000L)  != 0) s += "MELON_DROP | ";
        if ((flags & 0x20000000L)  != 0) s += "PEPPER_DROP | ";
        if ((flags & 0x40000000L)  != 0) s += "ONION_DROP | ";
        
        return s.substring(0, s.length() - 3) + ", ";
    }
    public String getInfo() {
        return "" + animation;
    }

    public String toString() {
        // Adds kind, size class, consumed count and specialTimer to the inherited description, as
        // used by the constructor's animation warning.
        String s = super.toString();

        if (kind == 0) s += ", type: Creature";
        else if (kind == 1) s += ", type: Item";

        if (sizeClass == 1) s += ", size: small";
        else if (sizeClass == 2) s += ", size: medium";
        else if (sizeClass == 8) s += ", size: big";
        else if (sizeClass == 16) s += ", size: all";
        else if (sizeClass == 0) s += ", size: inedible";
        
        s += ", consumed: " + consumed;
        s += ", special timer: " + specialTimer;

        return s;
    }
}
