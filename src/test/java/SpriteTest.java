/*
 * Checks the sprite tables against the sheet image, then renders every piece and Biggs state and
 * draws the menu arrows. Each spriteFrames entry is treated as {x, y, width, height} within the
 * sheet, and each animTable entry as a list of frame indices. The last test compares pixels to
 * show that a shake moves Biggs exactly like a position change.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Issue "Sprites". */
public class SpriteTest {
	@BeforeClass
	public static void boot() throws Exception {
		Harness.boot();
		Harness.toMainMenu(false);
	}

	@Test
	public void framesLieInTheSheetAndAnimationsNameFrames() {
		short[][] frames = GameCanvas.spriteFrames;
		assertEquals(443, frames.length);
		assertEquals(113, GameCanvas.animTable.length);
		for (int f = 0; f < frames.length; f++) {
			short[] r = frames[f];
			assertTrue("frame " + f, r[0] >= 0 && r[1] >= 0 && r[2] > 0 && r[3] > 0
					&& r[0] + r[2] <= GameCanvas.sheet.getWidth() && r[1] + r[3] <= GameCanvas.sheet.getHeight());
		}
		for (int a = 0; a < GameCanvas.animTable.length; a++) {
			short[] ids = GameCanvas.animTable[a];
			assertTrue("animation " + a, ids.length > 0);
			for (int i = 0; i < ids.length; i++) {
				assertTrue("animation " + a, ids[i] >= 0 && ids[i] < frames.length);
			}
		}
		int[][] named = {{219, 222}, {232, 232}, {256, 269}, {277, 279}, {299, 301}, {356, 358}, {376, 380}, {399, 408}, {434, 442}};
		for (int i = 0; i < named.length; i++) {
			for (int f = named[i][0]; f <= named[i][1]; f++) {
				// In each listed range, every frame must cover more than one pixel.
				assertTrue("frame " + f + " is blank", frames[f][2] * frames[f][3] > 1);
			}
		}
	}

	/** Renders the level once for each frame of an animation. */
	static void renderAll(int animation) {
		// Renders as many times as the animation has frames.
		for (int i = 0; i < GameCanvas.animTable[animation].length; i++) {
			LevelManager.render(GameCanvas.bufferGraphics);
		}
	}

	@Test
	public void aLevelDrawsEveryPieceStateBiggsStateAndTheMenuArrows() {
		Harness.startLevel(18, 0);
		BoardEntity piece = LevelManager.findTopInColumn(0);
		int[] bases = {14, 23, 32, 41, 50, 59, 68, 83, 98}; // creatures' (states 0-8), then items' (0-14)
		for (int b = 0; b < bases.length; b++) {
			// The first six bases use kind 0 with states 0 to 8; the rest use kind 1 with states 0
			// to 14.
			piece.kind = (byte) (b < 6 ? 0 : 1);
			for (int state = 0; state < (b < 6 ? 9 : 15); state++) {
				piece.state = (byte) state;
				piece.setSpriteIndex(bases[b]);
				renderAll(piece.animation);
			}
		}
		BiggsTongue biggs = LevelManager.player;
		for (int facing = 0; facing < 2; facing++) {
			biggs.facingRight = facing == 0;
			for (int state = 0; state < 14; state++) {
				biggs.setState(state);
				renderAll(biggs.animation);
			}
		}
		for (int f = 219; f <= 222; f++) {
			GameCanvas.drawSprite(GameCanvas.bufferGraphics, f, GameCanvas.centerX, GameCanvas.centerY);
		}
	}

	/** Draws Biggs on a blank image, shaken down by shake or moved down by moved pixels. */
	static int[] drawBiggs(int shake, int moved) {
		BiggsTongue biggs = LevelManager.player;
		javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		GameCanvas.slotValues[1][1] = shake;
		biggs.posY += moved;
		// Frame 0 is fixed and posY is restored after drawing, so both calls start from the same
		// Biggs.
		biggs.frame = 0;
		biggs.draw(image.getGraphics());
		biggs.posY -= moved;
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return rgb;
	}

	@Test
	public void aShakenBiggsIsDrawnOnceWhereTheShakeMovesHim() {
		Harness.startLevel(18, 0);
		// A shake of 6 must give the same pixels as moving 6 down, which shows Biggs is drawn
		// once, at the shaken place.
		assertArrayEquals(drawBiggs(0, 6), drawBiggs(6, 0));
	}
}
