/*
 * Abstract base for a board sprite that steps toward a destination, counts down a timer and cycles
 * an animation. Behaviour is driven by bits in flags: bits 0 and 1 move it up or down, bit 6 makes
 * it blink, and bits 8 and 9 call subclass hooks when the timer runs out. Each tick,
 * updatePosition commits the pending position before draw or drawBoard renders the current frame.
 * Subclasses supply the drawing offsets, the hooks and the debug text.
 */
import javax.microedition.lcdui.Graphics;

abstract public class Piece {
	  public byte state;
	  public long flags;
	  public short animation;
	  public byte frame;
	  public short timer, posX, posY, nextX, nextY, destX, destY;
	  public byte boardX, boardY;
	  public byte speed;

	  public static void yieldThread() {
	    Thread.yield();
	  }

	  public Piece() {
	  }

	  /**
	   * The pending nextX/nextY is committed before any new step, so a step takes effect on the
	   * following call. For example, with posY 10, destY 4 and speed 3, calls give posY 10, then
	   * 7, then 4, and arrive runs. The hooks for bits 8 and 9 run on every call while that bit is
	   * set and timer is 0.
	   */
	  public void updatePosition() {
	    posX = nextX;
	    posY = nextY;

	    if (timer > 0) {
	      timer--;
	    }

	    if ( ((flags & ( ((long)1) << 8)) != 0) && ( timer == 0) ) {
	         onDeath();
	       }
	       if ( ( (flags & ( ((long)1) << 9)) != 0) && ( timer == 0) ) {
	         onPopping();
	       }

	    if ( ( (flags &  (((long)1) << 0)) != 0) ) {
	      if ( (posY <= destY)) {
	        arrive();
	      } else {
	        nextY -= speed;
	      }
	    }

	    if ( ( (flags & (((long)1) << 1)) != 0) ) {
	      if ( (posY >= destY)) {
	        arrive();
	      } else {
	        nextY += speed;
	      }
	    }

	  }

	  public void drawBoard(Graphics g) {
	    // && binds tighter than ||, so bit 9 hides the sprite on every tick, while bit 6 hides it
	    // only when phaseTicks is a multiple of 4.
	    if ( (flags & (((long)1) << 6)) != 0 && LevelManager.phaseTicks % 4 == 0 || (flags &
	         (((long)1) << 9)) != 0) {
	      return;
	    }
	    short s = GameCanvas.animTable[animation][frame];
	    int x = 0;
	    int y = 0;
	    x += getOffset(0);
	    y += getOffset(1);
	    if (boardY != 127) { //boardY 127 skips the column offset
	      y += LevelManager.columnHeights[0][boardX];
	    }
	    // Subtracting half the frame's width and height centres the sprite on the point, so a
	    // frame 16 wide shifts left by 8.
	    GameCanvas.drawSprite(g, s, (posX + x) - (GameCanvas.spriteFrames[s][2] >>
	                                                  1), (posY + y) - (GameCanvas.spriteFrames[s][3] >>
	                                                  1));
	    // The frame advances once per draw and wraps to 0 at the end of the animation.
	    frame++;
	    if (frame >= GameCanvas.animTable[animation].length) {
	      frame = 0;
	    }

	  }

	  public void draw(Graphics g) {
	    // Same as drawBoard, except that bit 9 does not hide the sprite here.
	    if ( (flags & (((long)1) << 6)) != 0 && LevelManager.phaseTicks % 4 == 0) {
	      return;
	    }

	    short s = GameCanvas.animTable[animation][frame];
	    int x = 0;
	    int y = 0;
	    x += getOffset(0);
	    y += getOffset(1);
	    if (boardY != 127) { //boardY 127 skips the column offset
	      y += LevelManager.columnHeights[0][boardX];
	    }
	    GameCanvas.drawSprite(g, s, (posX + x) - (GameCanvas.spriteFrames[s][2] >>
	                                                  1), (posY + y) - (GameCanvas.spriteFrames[s][3] >>
	                                                  1));
	    frame++;
	    if (frame >= GameCanvas.animTable[animation].length) {
	      frame = 0;
	    }
	  }

	  abstract public int getOffset(int i);

	  public void arrive() {
	    posX = nextX = destX;
	    posY = nextY = destY;
	    // With speed at 0, later steps leave nextY unchanged.
	    speed = 0;
	  }

	  abstract public void onDeath();

	  abstract public void onPopping();

	  abstract public String getName();

	  public String describeFlags() {
	    String test = "DEFAULT | ";
	    if ( ( (flags &  (((long)1) << 0)) != 0) ) {
	      test += "ASCENDING | ";
	    }
	    if ( ( (flags &  (((long)1) << 1)) != 0) ) {
	      test += "DESCENDING | ";
	    }
	    if ( (flags &  (((long)1) << 2)) != 0) {
	      test += "WESTWARD | ";
	    }
	    if ( (flags &  (((long)1) << 3)) != 0) {
	      test += "EASTWARD | ";
	    }
	    if ( (flags &  (((long)1) << 5)) != 0) {
	      test += "IMMOBILE | ";
	    }
	    if ( (flags &  (((long)1) << 6)) != 0) {
	      test += "FLASHING | ";
	    }
	    if ( (flags &  (((long)1) << 8)) != 0) {
	      test += "DYING | ";
	    }
	    if ( (flags &  (((long)1) << 9)) != 0) {
	      test += "POPPING | ";
	    }
	    return test;
	  }

	  abstract public String getInfo();

	  public String toString() {
	    String test = "";
	    test += ", X: " + posX;
	    test += ", Y: " + posY;
	    test += ", nextX: " + nextX;
	    test += ", nextY: " + nextY;
	    test += ", destX: " + destX;
	    test += ", destY: " + destY;
	    test += ", boardX: " + boardX;
	    test += ", boardY: " + boardY;
	    test += ", speed: " + speed;
	    test += ", timer: " + timer;
	    test += ", frame: " + frame;
	    // The field text starts with ", ", so it follows getInfo's output directly.
	    test = getName() + describeFlags() + getInfo() + test;
	    return test;
	  }

	  public void printState() {
	    System.out.println(toString());
	  }

	}
