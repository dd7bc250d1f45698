import java.io.File;
import java.io.FileWriter;

import javax.microedition.lcdui.Canvas;

/**
 * Boots the real MIDlet in MicroEmulator's headless host in this JVM, stops TOTFC's own thread and
 * lets a test press keys and step frames one by one.
 */
public class Harness {
	public static final int SELECT = Canvas.KEY_NUM5, UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8,
			LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public static GameCanvas canvas;
	public static TOTFC midlet;

	/** Starts the MIDlet with the project's JAD, its lines overridden by "Key: value" pairs. */
	public static void boot(String... overrides) throws Exception {
		StringBuilder jad = new StringBuilder();
		for (String line : java.nio.file.Files.readAllLines(new File("TOTFC.jad").toPath())) {
			String key = line.substring(0, line.indexOf(':'));
			for (String override : overrides) {
				if (override.startsWith(key + ":")) {
					line = override;
				}
			}
			jad.append(line).append('\n');
		}
		File file = File.createTempFile("totfc", ".jad");
		FileWriter out = new FileWriter(file);
		out.write(jad.toString());
		out.close();
		org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "TOTFC", "--propertiesjad", file.getPath()});
		for (int i = 0; i < 200 && (GameCanvas.instance == null || GameCanvas.instance.midlet.gameThread == null); i++) {
			Thread.sleep(50);
		}
		canvas = GameCanvas.instance;
		midlet = canvas.midlet;
		Thread loop = midlet.gameThread;
		midlet.gameThread = null;
		loop.join();
	}

	public static void frames(int n) {
		for (int i = 0; i < n; i++) {
			canvas.updateFrame(System.currentTimeMillis());
		}
	}

	/** Presses and releases a key, then runs two frames. */
	public static void press(int key) {
		canvas.keyPressed(key);
		canvas.keyReleased(key);
		frames(2);
	}

	/** Answers the sound question and waits on the main menu. */
	public static void toMainMenu(boolean sound) {
		if (!sound) {
			press(DOWN);
		}
		press(SELECT);
		frames(2);
	}

	/** Starts a level as the menus do, and runs it until play begins. */
	public static void startLevel(int type, int number) {
		LevelManager.startLevel(type, number, 0);
		canvas.screenState = 4;
		for (int i = 0; i < 300 && LevelManager.phase != 3; i++) {
			frames(1);
		}
	}

	/** Runs frames until the board and Biggs are still, at most max frames, paging through tutorial prompts and walking under spawn drops. */
	public static void settle(int max) {
		for (int i = 0; i < max && !(LevelManager.phase == 3 && LevelManager.isIdle() && canvas.screenState == 4); i++) {
			frames(1);
			closePrompts();
			for (int j = 0; j < 15; j++) {
				BoardEntity drop = LevelManager.extras[j];
				if (drop != null && (drop.flags & 0x4000000L) != 0 && drop.state != 12 && (LevelManager.player.flags & 0x20L) == 0
						&& drop.boardX != LevelManager.player.boardX && LevelManager.phase == 3) {
					press(drop.boardX < LevelManager.player.boardX ? LEFT : RIGHT);
				}
			}
		}
	}

	public static void closePrompts() {
		while (canvas.screenState == 5 && MenuScreen.currentMenu == 14 && LevelManager.phase == 3) {
			press(SELECT);
		}
	}

	/** The item under the menu cursor. */
	public static int cursorItem() {
		return MenuScreen.menuItemOrder[MenuScreen.menuFirstIndex[MenuScreen.currentMenu] + MenuScreen.savedCursor];
	}

	/** Moves the menu cursor down to an item and selects it. */
	public static void choose(int item) {
		for (int i = 0; i < 20 && cursorItem() != item; i++) {
			press(DOWN);
		}
		press(SELECT);
	}

	public static void walkTo(int column) {
		closePrompts();
		for (int i = 0; i < 20 && LevelManager.player.boardX != column; i++) {
			press(LevelManager.player.boardX > column ? LEFT : RIGHT);
			for (int j = 0; j < 20 && (LevelManager.player.flags & 0x20L) != 0; j++) {
				frames(1);
			}
		}
	}

	/** Catches the lowest piece of a column with the tongue. */
	public static void catchFrom(int column) {
		walkTo(column);
		press(SELECT);
		settle(200);
	}

	/** Spits what Biggs holds (select) or a power-up (up) into a column. */
	public static void spitInto(int column, int key) {
		walkTo(column);
		press(key);
		settle(400);
	}

	/** Plays a solution "a>b,..." of levels.txt: a>b catch from a and spit into b, a>-1 catch only, -2>b spit a power-up, 8 stomp. */
	public static void play(String solution) {
		for (String move : solution.split(",")) {
			if (move.equals("8")) {
				closePrompts();
				press(DOWN);
				settle(400);
				continue;
			}
			int from = Integer.parseInt(move.substring(0, move.indexOf('>')));
			int to = Integer.parseInt(move.substring(move.indexOf('>') + 1));
			if (from >= 0) {
				catchFrom(from);
			}
			if (to >= 0) {
				spitInto(to, from == -2 ? UP : SELECT);
			}
		}
	}

	/** A pixel of the off-screen image, 0xRRGGBB. */
	public static int pixel(int x, int y) {
		int[] rgb = new int[1];
		GameCanvas.buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** The first and last line of the off-screen image holding a colour, or null. */
	public static int[] linesWith(int color) {
		int w = GameCanvas.screenWidth;
		int[] rgb = new int[w * GameCanvas.screenHeight];
		GameCanvas.buffer.getRGB(rgb, 0, w, 0, 0, w, GameCanvas.screenHeight);
		int[] found = null;
		for (int y = 0; y < GameCanvas.screenHeight; y++) {
			for (int x = 0; x < w; x++) {
				if ((rgb[y * w + x] & 0xFFFFFF) == color) {
					found = found == null ? new int[] {y, y} : new int[] {found[0], y};
					break;
				}
			}
		}
		return found;
	}
}
