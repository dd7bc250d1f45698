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
}
