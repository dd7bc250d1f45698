/*
 * Runs the game's frame loop and the services the screens share. TOTFC calls updateFrame once per
 * frame, which does four things in order: it ticks the five shake slots, advances the current
 * screen (the title, a level through LevelManager, or the menus through MenuScreen), draws that
 * screen into the off-screen buffer and asks for a repaint. paint then copies the buffer, shifted
 * by shake slot 4. Key events are turned into menu codes in keyCode and heldKey, and the update
 * step consumes them. The constructor must run before anything else, because it sets the static
 * instance, the screen metrics, the text and sprite tables and the loaded save, and the other
 * classes read all of these.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The engine: screen states, keys, text, sprites, shake slots, music, the save and the tutorial
 * scripts. TOTFC calls updateFrame every frame; paint shows the off-screen image it drew.
 */
public class GameCanvas extends Canvas {

	/**
	 * Set by the constructor. gotoTitle and vibrate reach the canvas through it, so they only work
	 * after the canvas has been built.
	 */
	public static GameCanvas instance;
	public TOTFC midlet;
	/** 3 the title, 4 a level, 5 the menus. */
	public int screenState;
	/**
	 * Counts updateFrame calls. Its lowest bit flips the sign of every shake offset from one frame
	 * to the next.
	 */
	public int stateTimer;

	/**
	 * All of these are set once from the full-screen size. cellSize is one line height and
	 * spriteOffset is two. LevelManager.setupBoard later sets padding and topBarHeight to the
	 * board's left margin.
	 */
	public static short screenWidth, screenHeight, centerX, centerY, cellSize, spriteOffset, padding, topBarHeight;
	/** The waiting key in MenuScreen's codes (1 select, 2 up, 3 right, 4 down, 5 left, 13/14 soft keys). */
	public static int keyCode;
	/** The direction key held down, in the same codes, or 0. */
	public static int heldKey;

	/**
	 * Everything is drawn into this image. paint does nothing but copy it to the screen.
	 */
	public static Image buffer;
	public static Graphics bufferGraphics;
	public static final Random random = new Random();

	/* ===== text ===== */
	public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	public static String[] strings;
	/**
	 * Fixed capacity of 64 characters. appendString stops adding once the buffer is full, so
	 * longer text is cut off.
	 */
	public static char[] textChars = new char[64];
	public static int textLength;
	/** 0 plain, 1 centred, 2 outlined. */
	public static int textCentered;
	public static int mainColor, outlineColor;
	/**
	 * Shared output of wrapLines. Every wrapping call overwrites it, so a drawing helper wraps
	 * again right before it reads the lines. At most 64 lines are kept.
	 */
	public static final String[] lines = new String[64];

	/* ===== sprites ===== */
	public static short[][] spriteFrames;
	/**
	 * render reads the first entry of row 68 plus a power-up number as a frame index into
	 * spriteFrames.
	 */
	public static short[][] animTable;
	public static Image sheet;

	/* ===== shake slots 0..4: x amplitude, y amplitude, frames left, loop, current offsets ===== */
	public static final int[][] slots = new int[5][4];
	/**
	 * A looping slot keeps shaking after its frame count runs out, because updateFrame only stops
	 * a slot whose count is at or below zero and whose loop flag is off.
	 */
	public static final boolean[] slotLoop = new boolean[5];
	/**
	 * The current x and y offsets of each slot, plus or minus its amplitude. Slot 4 moves the
	 * whole picture in paint, and LevelManager.play sets slot 2 while a new row is due.
	 */
	public static final int[][] slotValues = new int[5][2];

	/* ===== sound ===== */
	public static Player player;
	/**
	 * -1 means no player is open. releasePlayer puts it back to -1.
	 */
	public static int currentTrack = -1;
	/**
	 * The last track asked for. It is recorded even when sound is off or unsupported.
	 */
	public static int pendingMusic;
	public static int resumeTrack;
	public static boolean soundEnabled;
	/** The Tutorial option: adventure tutorial levels show their prompts. */
	public static boolean tutorialOn = true;

	/* ===== tutorial scripts ===== */
	public static boolean scriptActive;
	/**
	 * Cleared when the script reaches its end marker or endScript runs. After that the script
	 * shows no more prompts until it is started again.
	 */
	public static boolean scriptRunnable;
	public static int scriptPos;
	public static short[] script;

	public static void yieldThread() {
		Thread.yield();
	}

	/**
	 * setFullScreenMode comes before getWidth and getHeight so that the metrics cover the whole
	 * screen rather than the normal canvas area.
	 */
	public GameCanvas(TOTFC midlet) {
		instance = this;
		this.midlet = midlet;
		setFullScreenMode(true);
		screenWidth = (short) getWidth();
		screenHeight = (short) getHeight();
		centerX = (short) (screenWidth / 2);
		centerY = (short) (screenHeight / 2);
		int lh = lineHeight();
		cellSize = (short) lh;
		spriteOffset = (short) (lh * 2);
		MenuScreen.SCREEN_CENTER_X = centerY;
		MenuScreen.SCREEN_CENTER_Y = centerY + lh;
		MenuScreen.MENU_BASE_WIDTH = screenWidth - 16;
		MenuScreen.ICON_WIDTH = screenWidth - 40;
		MenuScreen.ARROW_WIDTH = screenWidth - 36;
		MenuScreen.TITLE_WIDTH = screenWidth - 32;
		MenuScreen.PROMPT_HEIGHT = lh * 4;
		MenuScreen.BOX_STYLE_A = screenWidth - 20;
		// The height left after four lines, rounded down to whole lines. For example, a height of
		// 208 and a line height of 16 give (208 - 64) / 16 * 16 = 144.
		MenuScreen.BOX_STYLE_B = (screenHeight - lh * 4) / lh * lh;
		MenuScreen.BOX_STYLE_C = screenWidth - 32;
		MenuScreen.BOX_STYLE_D = lh * 5;
		buffer = Image.createImage(screenWidth, screenHeight);
		bufferGraphics = buffer.getGraphics();
		// The strings and tables are loaded before any text or sprite is drawn. If the sheet fails
		// to load it stays null, and drawSprite then draws nothing.
		strings = readLines("/strings.txt");
		spriteFrames = readTable("/frames.txt");
		animTable = readTable("/anims.txt");
		try {
			sheet = Image.createImage("/sheet.png");
		} catch (Exception e) {
			logMessage("no sprite sheet: " + e);
		}
		// A levelType of 14 means no level is loaded. The menu case of updateFrame then draws the
		// title behind the menus instead of a level.
		LevelManager.levelType = 14;
		loadGame();
		MenuScreen.initMenus();
		// The game starts in state 5, the menus.
		screenState = 5;
	}

	/* ===== frame loop ===== */

	public void updateFrame(long now) {
		// Each slot that still has frames left, or that loops, counts down one frame and takes the
		// value plus or minus its amplitude. With amplitude 2, even frames give +2 and odd frames
		// give -2. A slot that has run out is cleared, which zeroes its offsets. A duration of 2
		// therefore shakes for two frames and rests on the third.
		stateTimer++;
		for (int i = 0; i < 5; i++) {
			int[] s = slots[i];
			if (s[2] > 0 || slotLoop[i]) {
				s[2]--;
				int sign = (stateTimer & 1) == 0 ? 1 : -1;
				slotValues[i][0] = sign * s[0];
				slotValues[i][1] = sign * s[1];
			} else {
				clearSlot(i);
			}
		}
		// The update pass runs first and the drawing pass second, so each frame draws the state
		// that was just updated.
		switch (screenState) {
			case 3:
				if (keyCode != 0) {
					// The key is cleared before the title is left, so the menu it opens does not
					// handle the same press again.
					keyCode = 0;
					MenuScreen.pushAndEnter(2);
				}
				break;
			case 4:
				LevelManager.update();
				runScript();
				break;
			case 5:
				if (keyCode != 0) {
					MenuScreen.handleKey(false);
				}
				MenuScreen.updateState();
				break;
		}
		Graphics g = bufferGraphics;
		// Every frame starts with a full-screen clip, so a clip left by earlier drawing cannot
		// hide part of the frame.
		resetClip(g);
		switch (screenState) {
			case 3:
				drawTitle(g);
				break;
			case 4:
				LevelManager.render(g);
				break;
			case 5:
				// The background is only redrawn during the menu's first frames. After that the
				// menu paints over what the buffer already holds. A menu opened over a loaded
				// level shows that level behind it, and any other menu shows the title.
				if (MenuScreen.frameCounter <= 1) {
					if (MenuScreen.savedScreenMode == 4 && LevelManager.levelType != 14) {
						LevelManager.render(g);
					} else {
						drawTitle(g);
					}
				}
				MenuScreen.paint(g);
				break;
		}
		repaint();
	}

	protected void paint(Graphics g) {
		// Shifting the copy by slot 4's offsets makes a shake set in that slot move the whole
		// screen.
		g.drawImage(buffer, slotValues[4][0], slotValues[4][1], Graphics.TOP | Graphics.LEFT);
	}

	public void drawTitle(Graphics g) {
		// The title fills the screen with a vertical gradient drawn in 4-pixel bands.
		fillGradientPacked(g, 0, 0, screenWidth, screenHeight, 0x3E7BC4, 0x9FD8F0, 4, true);
		setColors(0xFFF3C4, 0x5A3A1E);
		// The name is drawn one character at a time because only drawChar draws the outline of
		// style 2. The start x is centerX minus half the buffer width, which centres it.
		textCentered = 2;
		resetTextBuffer();
		appendString(TOTFC.appName);
		int x = centerX - textBufferWidth() / 2;
		for (int i = 0; i < textLength; i++) {
			drawChar(g, textChars[i], x, centerY / 3);
			x += charWidth(textChars[i]);
		}
		textCentered = 0;
		drawTextCentered(g, 18, centerX, centerY / 3 + lineHeight(), 17, false, 0x5A3A1E);
	}

	/* ===== keys ===== */

	protected void keyPressed(int key) {
		// Keys that have no menu code are ignored. A direction key (codes 2 to 5) is also
		// remembered as held until it is released.
		int code = toMenuCode(key);
		if (code != 0) {
			keyCode = code;
			if (code >= 2 && code <= 5) {
				heldKey = code;
			}
		}
	}

	protected void keyReleased(int key) {
		// The held key is only cleared when the released key maps to it. If left is pressed, then
		// right, and then left is released, right stays held.
		if (toMenuCode(key) == heldKey) {
			heldKey = 0;
		}
	}

	public int toMenuCode(int key) {
		// Number keys are checked before getGameAction, so 2, 4, 5, 6 and 8 always give the same
		// codes. Key codes -6 and -7 give the soft-key codes 13 and 14.
		switch (key) {
			case KEY_NUM2: return 2;
			case KEY_NUM4: return 5;
			case KEY_NUM5: return 1;
			case KEY_NUM6: return 3;
			case KEY_NUM8: return 4;
			case -6: return 13;
			case -7: return 14;
		}
		int action = 0;
		// In MIDP, getGameAction throws IllegalArgumentException for a key code that is not valid.
		// Such a key falls through and maps to 0.
		try {
			action = getGameAction(key);
		} catch (Exception e) {
		}
		switch (action) {
			case UP: return 2;
			case RIGHT: return 3;
			case DOWN: return 4;
			case LEFT: return 5;
			case FIRE: return 1;
		}
		return 0;
	}

	/* ===== screens ===== */

	public static void gotoTitle() {
		// Setting levelType back to 14 makes the menus draw the title behind them. It also turns
		// off any tutorial script and asks for track 0.
		LevelManager.levelType = 14;
		LevelManager.phase = 0;
		scriptActive = false;
		requestMusic(0);
		instance.screenState = 3;
		MenuScreen.pushAndEnter(2);
	}

	public void startNewGame() {
		LevelManager.endingShown = false;
		if (LevelManager.levelType == 20) {
			// the adventure is finished: Adventure begins a new one
			LevelManager.savedType = 20;
			LevelManager.savedNumber = 0;
			LevelManager.savedLastScore = 0;
			saveGame();
		}
		gotoTitle();
	}

	/* ===== utilities ===== */

	public static int randomInt(int n) {
		// nextInt can return a negative number. Shifting right by one without sign gives a value
		// from 0 to 2^31 - 1, and the remainder then lies between 0 and n - 1. A zero or negative
		// n gives 0.
		return n <= 0 ? 0 : (random.nextInt() >>> 1) % n;
	}

	public static int randomRange(int from, int to) {
		// Both ends are included. randomRange(2, 4) is 2 + randomInt(3), which is 2, 3 or 4.
		return from + randomInt(to - from + 1);
	}

	public static int sinFixed(int degrees) {
		// Fixed point where 256 stands for 1.0, and the cast cuts the fraction toward zero.
		// sinFixed(90) is 256 and cosFixed(90) is 0.
		return (int) (Math.sin(Math.toRadians(degrees)) * 256);
	}

	public static int cosFixed(int degrees) {
		return (int) (Math.cos(Math.toRadians(degrees)) * 256);
	}

	/** Rectangles are {left, top, right, bottom}; touching edges do not overlap. */
	public static boolean rectOverlap(int[] a, int[] b) {
		return rectOverlap(a, b[0], b[1], b[2], b[3]);
	}

	public static boolean rectOverlap(int[] a, int left, int top, int right, int bottom) {
		// The comparisons are strict, so a rectangle whose right edge is 10 and another whose left
		// edge is 10 do not overlap.
		return a[0] < right && left < a[2] && a[1] < bottom && top < a[3];
	}

	public static void logMessage(String message) {
		System.out.println(message);
	}

	public static void collectGarbage() {
		System.gc();
	}

	/* ===== shake slots ===== */

	public static void setSlot(int slot, int amplitudeX, int amplitudeY, int duration, boolean loop) {
		// The duration is a number of frames, and updateFrame counts it down. With loop set, the
		// slot keeps shaking until clearSlot is called.
		slots[slot][0] = amplitudeX;
		slots[slot][1] = amplitudeY;
		slots[slot][2] = duration;
		slotLoop[slot] = loop;
	}

	public static int getSlotValue(int slot, int axis) {
		return slotValues[slot][axis];
	}

	public static void clearSlot(int slot) {
		slots[slot][2] = 0;
		slotLoop[slot] = false;
		slotValues[slot][0] = 0;
		slotValues[slot][1] = 0;
	}

	public static void clearSlots() {
		for (int i = 0; i < 5; i++) {
			clearSlot(i);
		}
	}

	/* ===== resources ===== */

	public static String[] readLines(String name) {
		// The resource is read a byte at a time and decoded as UTF-8. The last character is
		// dropped as the final line feed before the text is split. A missing resource (a null
		// stream) or an empty one throws inside the try block, so the method logs the error and
		// returns an empty array.
		try {
			InputStream in = GameCanvas.class.getResourceAsStream(name);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1) {
				bytes.write(b);
			}
			in.close();
			String text = new String(bytes.toByteArray(), "UTF-8");
			// every line, the last one too, ends with a line feed
			return split(text.substring(0, text.length() - 1), '\n');
		} catch (Exception e) {
			logMessage("cannot read " + name + ": " + e);
			return new String[0];
		}
	}

	/** A table of numbers, a row a line. */
	public static short[][] readTable(String name) {
		String[] lines = readLines(name);
		short[][] table = new short[lines.length][];
		for (int i = 0; i < lines.length; i++) {
			// A line that is not a list of numbers throws NumberFormatException from parseShorts.
			// readTable does not catch it, so it reaches the caller.
			table[i] = parseShorts(lines[i]);
		}
		return table;
	}

	/** Splits a line of numbers separated by single spaces. */
	public static short[] parseShorts(String line) {
		String[] parts = split(line, ' ');
		short[] values = new short[parts.length];
		for (int i = 0; i < parts.length; i++) {
			// The cast keeps the low 16 bits, so 40000 is stored as -25536.
			values[i] = (short) Integer.parseInt(parts[i]);
		}
		return values;
	}

	public static String[] split(String text, char separator) {
		// The number of parts is one more than the number of separators. Two separators in a row
		// give an empty part, and empty text gives a single empty string. Splitting "1 2" on a
		// space gives {"1", "2"}.
		int count = 1;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == separator) {
				count++;
			}
		}
		String[] parts = new String[count];
		int start = 0;
		for (int i = 0; i < count; i++) {
			int end = text.indexOf(separator, start);
			if (end < 0) {
				end = text.length();
			}
			parts[i] = text.substring(start, end);
			start = end + 1;
		}
		return parts;
	}

	/* ===== sprites ===== */

	public static void drawSprite(Graphics g, int frame, int x, int y) {
		short[] f = spriteFrames[frame];
		if (sheet != null) {
			g.drawRegion(sheet, f[0], f[1], f[2], f[3], 0, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/* ===== text ===== */

	public static String getString(int id) {
		// An id outside the table gives an empty string, so a bad id draws nothing.
		return id >= 0 && id < strings.length ? strings[id] : "";
	}

	public static int lineHeight() {
		// Every row of text is spaced by the font height plus one pixel.
		return font.getHeight() + 1;
	}

	public static int textWidth(int id) {
		return font.stringWidth(getString(id));
	}

	public static void resetTextBuffer() {
		textLength = 0;
	}

	public static void appendText(int id) {
		appendString(getString(id));
	}

	public static void appendInt(int n) {
		appendString(Integer.toString(n));
	}

	public static void appendString(String s) {
		for (int i = 0; i < s.length() && textLength < textChars.length; i++) {
			textChars[textLength++] = s.charAt(i);
		}
	}

	public static int textBufferWidth() {
		int width = 0;
		for (int i = 0; i < textLength; i++) {
			width += charWidth(textChars[i]);
		}
		return width;
	}

	public static int charWidth(int c) {
		return font.charWidth((char) c);
	}

	public static void setMainColor(int color) {
		mainColor = color;
	}

	public static void setColors(int main, int outline) {
		mainColor = main;
		outlineColor = outline;
	}

	public static void drawChar(Graphics g, char c, int x, int y) {
		g.setFont(font);
		// Style 2 draws the character four times in the outline colour, each copy shifted one
		// pixel left, right, up or down, and then draws it again in the main colour on top.
		if (textCentered == 2) {
			g.setColor(outlineColor);
			g.drawChar(c, x - 1, y, Graphics.TOP | Graphics.LEFT);
			g.drawChar(c, x + 1, y, Graphics.TOP | Graphics.LEFT);
			g.drawChar(c, x, y - 1, Graphics.TOP | Graphics.LEFT);
			g.drawChar(c, x, y + 1, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(mainColor);
		g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Draws a string; a selected one in white on a highlight bar. Anchors as MIDP (17, 20, 24). */
	public static void drawString(Graphics g, String s, int x, int y, int anchor, boolean selected, int color) {
		// The clip is reset so that a clip left by earlier drawing cannot cut the text.
		resetClip(g);
		g.setFont(font);
		if (selected) {
			// The highlight bar is the text width plus 6. Its left edge follows the anchor. With a
			// left anchor at x 10 and text 40 wide, the bar starts at 7 and is 46 wide.
			int w = font.stringWidth(s) + 6;
			int left = (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : (anchor & Graphics.RIGHT) != 0 ? x - w + 3 : x - 3;
			g.setColor(0xD9822B);
			g.fillRoundRect(left, y - 1, w, lineHeight() + 1, 6, 6);
			// Selected text is always drawn in white, whatever colour was passed in.
			color = 0xFFFFFF;
		} else if (color != 0xFFF3C4) {
			// a light edge keeps dark text readable over the level
			g.setColor(0xFFF3C4);
			g.drawString(s, x + 1, y + 1, anchor);
		}
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/** With textCentered 1 the text is centred on the screen, as menu rows are. */
	public static void drawTextCentered(Graphics g, int id, int x, int y, int anchor, boolean selected, int color) {
		if (textCentered == 1) {
			x = centerX;
			anchor = Graphics.TOP | Graphics.HCENTER;
		}
		drawString(g, getString(id), x, y, anchor, selected, color);
	}

	public static void drawNumberedCentered(Graphics g, int id, int n, int x, int y, int anchor, boolean selected, int color) {
		drawString(g, getString(id) + " " + n, x, y, anchor, selected, color);
	}

	public static void drawLabeledNumber(Graphics g, int n, int x, int y, int anchor, int color) {
		drawString(g, Integer.toString(n), x, y, anchor, false, color);
	}

	/** Wraps string id to width into lines[]; '|' breaks a line. Returns the line count. */
	public static int wrapLines(int id, int width) {
		String s = getString(id);
		int count = 0;
		int start = 0;
		// Greedy wrapping. The inner loop grows the line while the text from start to end still
		// fits, and remembers the last space it passed. If the loop stopped in the middle of a
		// word and a space was seen after start, the line ends at that space. With "ab cd" and
		// room for four characters, the result is "ab" and then "cd".
		while (start < s.length() && count < lines.length) {
			int end = start;
			int fit = -1;
			while (end < s.length() && s.charAt(end) != '|' && font.substringWidth(s, start, end - start + 1) <= width) {
				if (s.charAt(end) == ' ') {
					fit = end;
				}
				end++;
			}
			if (end < s.length() && s.charAt(end) != '|' && s.charAt(end) != ' ' && fit > start) {
				end = fit;
			}
			// When not even one character fits, that character is taken anyway so the loop always
			// moves forward. A '|' right at the start gives an empty line, so "a||b" gives "a",
			// "", "b".
			if (end == start && s.charAt(end) != '|') {
				end++;
			}
			lines[count++] = s.substring(start, end).trim();
			// A '|' or space that ended the line is skipped, so the next line does not start with
			// it.
			start = end < s.length() && (s.charAt(end) == '|' || s.charAt(end) == ' ') ? end + 1 : end;
		}
		return count;
	}

	public static int countWrappedLines(int id, int width) {
		// This calls wrapLines, so it overwrites the shared lines as well.
		return wrapLines(id, width);
	}

	public static void drawWrappedText(Graphics g, int id, int x, int y, int width, int maxLines, int anchor) {
		int count = wrapLines(id, width);
		for (int i = 0; i < count && i < maxLines; i++) {
			drawString(g, lines[i], x, y + i * lineHeight(), anchor, false, 0x896A4E);
		}
	}

	/** The number of pages the text fills when wrapped to width and cut into pages of height. */
	public static int countLinesAtHeight(int id, int width, int height) {
		// The result is the number of lines rounded up to whole pages, and empty text still counts
		// as one page. Seven lines at a height of 48 with a line height of 16 give 3 lines per
		// page and (7 + 2) / 3 = 3 pages.
		int perPage = height / lineHeight();
		if (perPage < 1) {
			perPage = 1;
		}
		int count = wrapLines(id, width);
		return count == 0 ? 1 : (count + perPage - 1) / perPage;
	}

	public static void drawWrappedPage(Graphics g, int id, int x, int y, int width, int height, int flags, int page) {
		int perPage = height / lineHeight();
		if (perPage < 1) {
			perPage = 1;
		}
		int count = wrapLines(id, width);
		// Flag 4 anchors the lines left, flag 8 anchors them right, and anything else centres
		// them.
		int anchor = Graphics.TOP | ((flags & 4) != 0 ? Graphics.LEFT : (flags & 8) != 0 ? Graphics.RIGHT : Graphics.HCENTER);
		for (int i = page * perPage; i < count && i < (page + 1) * perPage; i++) {
			drawString(g, lines[i], x, y + (i - page * perPage) * lineHeight(), anchor, false, 0x5A3A1E);
		}
	}

	/** Soft-key labels: 0 back, 1 OK, 2 skip, 3 menu, -1 none. */
	public static void setSoftKeyLeft(Graphics g, int code) {
		drawSoftKey(g, code, 2, Graphics.LEFT);
	}

	public static void setSoftKeyRight(Graphics g, int code) {
		drawSoftKey(g, code, screenWidth - 2, Graphics.RIGHT);
	}

	public static void drawSoftKey(Graphics g, int code, int x, int side) {
		if (code < 0 || code > 3) {
			return;
		}
		// Codes 0 to 3 choose the strings 44, 27, 0 and 1.
		int id = code == 0 ? 44 : code == 1 ? 27 : code == 2 ? 0 : 1;
		// textCentered is forced to 0 so that drawTextCentered keeps the given x. This also leaves
		// textCentered at 0 for later callers.
		textCentered = 0;
		int w = textWidth(id) + 4;
		int y = screenHeight - lineHeight();
		resetClip(g);
		g.setColor(0x5A3A1E);
		// A left label's bar starts 2 pixels left of x. A right label's bar ends 2 pixels right of
		// x, which is the screen edge.
		g.fillRect(side == Graphics.LEFT ? x - 2 : x - w + 2, y - 1, w, lineHeight() + 1);
		drawTextCentered(g, id, x, y, Graphics.TOP | side, false, 0xFFF3C4);
	}

	/* ===== panels ===== */

	public static void resetClip(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	public static void drawFramed(Graphics g, int x, int y, int w, int h) {
		resetClip(g);
		g.setColor(0x5A3A1E);
		g.fillRoundRect(x, y, w, h, 10, 10);
		g.setColor(0xFFF3C4);
		// The lighter fill is inset by 3 pixels, which leaves a dark border 3 pixels wide.
		g.fillRoundRect(x + 3, y + 3, w - 6, h - 6, 8, 8);
	}

	public static void drawBorderedBox(Graphics g, int x, int y, int w, int h) {
		resetClip(g);
		g.setColor(0xFFF3C4);
		g.fillRect(x, y, w, h);
		g.setColor(0x5A3A1E);
		// MIDP's drawRect covers width + 1 pixels, so passing w - 1 and h - 1 keeps the outline
		// inside the w by h box.
		g.drawRect(x, y, w - 1, h - 1);
	}

	/** The highlight behind a selected row (x, y, w, h) of the panel (px, py, pw, ph). */
	public static void drawPanel(Graphics g, int px, int py, int pw, int ph, int x, int y, int w, int h) {
		// The clip keeps a highlight that reaches past the panel from spilling outside it. The
		// clip is then reset.
		g.setClip(px, py, pw, ph);
		g.setColor(0xF5C46B);
		g.fillRect(x, y, w, h);
		resetClip(g);
	}

	/** Bands of step pixels blending from one packed colour to the other, top to bottom or left to right. */
	public static void fillGradientPacked(Graphics g, int x, int y, int w, int h, int from, int to, int step, boolean vertical) {
		int length = vertical ? h : w;
		// SpritePool.setBlendColor picks each band's colour from the band's offset i along length.
		// Every band is step pixels tall, so the last band can reach past the area. A height of 10
		// with a step of 4 fills 12 rows.
		for (int i = 0; i < length; i += step) {
			SpritePool.setBlendColor(g, from, to, i, length);
			if (vertical) {
				g.fillRect(x, y + i, w, step);
			} else {
				g.fillRect(x + i, y, step, h);
			}
		}
	}

	/* ===== sound ===== */

	public static void requestMusic(int track) {
		pendingMusic = track;
		if (!soundEnabled || !TOTFC.soundSupported) {
			return;
		}
		// Asking for the track that is already playing does nothing, so the music does not
		// restart.
		if (player != null && currentTrack == track && player.getState() == Player.STARTED) {
			return;
		}
		releasePlayer();
		try {
			currentTrack = track;
			// Tracks 0 and 8 have their own files, music0.mid and music8.mid. Every other track
			// plays music1.mid.
			player = Manager.createPlayer(GameCanvas.class.getResourceAsStream("/music" + (track == 0 || track == 8 ? track : 1) + ".mid"), "audio/midi");
			// Track 8 plays once and every other track loops without end.
			player.setLoopCount(track == 8 ? 1 : -1);
			player.start();
		} catch (Exception e) {
			logMessage("music " + track + ": " + e);
		}
	}

	public static void stopMusic() {
		try {
			if (player != null) {
				// Stopping keeps the player open. releasePlayer closes it and forgets it, so the
				// next request builds a new one.
				player.stop();
			}
		} catch (Exception e) {
		}
	}

	public static void releasePlayer() {
		if (player != null) {
			try {
				player.close();
			} catch (Exception e) {
			}
		}
		player = null;
		currentTrack = -1;
	}

	public static void releaseMusic() {
		releasePlayer();
	}

	public static void vibrate() {
		if (TOTFC.vibrateSupported) {
			Display.getDisplay(instance.midlet).vibrate(100);
		}
	}

	/* ===== save ===== */

	public static void resetProgress() {
		// These defaults match the fields' starting values in LevelManager. A score name of 8
		// marks an empty table row, which is how recordScore reads it.
		LevelManager.puzzlesOpen = 0;
		LevelManager.timeTrialsOpen = 0;
		LevelManager.endlessOpen = 0;
		LevelManager.levelUnlocked = new boolean[60];
		LevelManager.timeTrialNumber = 0;
		LevelManager.lastScoreSaved = 0;
		LevelManager.savedType = Integer.MAX_VALUE;
		LevelManager.savedNumber = 0;
		LevelManager.savedLastScore = 0;
		LevelManager.endlessScore = 0;
		for (int i = 0; i < 24; i++) {
			LevelManager.scoreNames[i] = 8;
			LevelManager.scoreValues[i] = 0;
		}
	}

	public static void applyCheat() {
		// This runs after loading and after deleting, so when TOTFC.cheatEnabled is set it
		// overrides whatever the save held.
		if (TOTFC.cheatEnabled) {
			LevelManager.puzzlesOpen = 60;
			LevelManager.timeTrialsOpen = 20;
			LevelManager.endlessOpen = 127;
		}
	}

	public static void loadGame() {
		// The defaults are set first. A missing store throws at openRecordStore(name, false) and
		// leaves them all in place. A record that ends early keeps the fields read so far and the
		// defaults for the rest.
		resetProgress();
		try {
			RecordStore store = RecordStore.openRecordStore("TOTFC", false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			// The store is closed straight away because the whole record is already in memory.
			store.closeRecordStore();
			// The read order must match saveGame field for field: 2 booleans, 3 bytes, 60
			// booleans, a byte, 2 ints, a byte, 2 ints, and then 24 pairs of a short and an int.
			// That makes 83 + 144 = 227 bytes.
			soundEnabled = in.readBoolean();
			tutorialOn = in.readBoolean();
			LevelManager.puzzlesOpen = in.readByte();
			LevelManager.timeTrialsOpen = in.readByte();
			LevelManager.endlessOpen = in.readByte();
			for (int i = 0; i < 60; i++) {
				LevelManager.levelUnlocked[i] = in.readBoolean();
			}
			LevelManager.timeTrialNumber = in.readByte();
			LevelManager.lastScoreSaved = in.readInt();
			LevelManager.savedType = in.readInt();
			LevelManager.savedNumber = in.readByte();
			LevelManager.savedLastScore = in.readInt();
			LevelManager.endlessScore = in.readInt();
			for (int i = 0; i < 24; i++) {
				LevelManager.scoreNames[i] = in.readShort();
				LevelManager.scoreValues[i] = in.readInt();
			}
		} catch (Exception e) {
			logMessage("no save: " + e);
		}
		applyCheat();
	}

	public static void saveGame() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeBoolean(soundEnabled);
			out.writeBoolean(tutorialOn);
			out.writeByte(LevelManager.puzzlesOpen);
			out.writeByte(LevelManager.timeTrialsOpen);
			out.writeByte(LevelManager.endlessOpen);
			for (int i = 0; i < 60; i++) {
				out.writeBoolean(LevelManager.levelUnlocked[i]);
			}
			out.writeByte(LevelManager.timeTrialNumber);
			out.writeInt(LevelManager.lastScoreSaved);
			out.writeInt(LevelManager.savedType);
			out.writeByte(LevelManager.savedNumber);
			out.writeInt(LevelManager.savedLastScore);
			out.writeInt(LevelManager.endlessScore);
			for (int i = 0; i < 24; i++) {
				out.writeShort(LevelManager.scoreNames[i]);
				out.writeInt(LevelManager.scoreValues[i]);
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("TOTFC", true);
			// The first save adds the record, which becomes record 1 in a new store. Later saves
			// overwrite record 1.
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			logMessage("cannot save: " + e);
		}
	}

	public static void deleteSave() {
		try {
			// The store is removed and the values in memory are reset. No record exists again
			// until saveGame runs.
			RecordStore.deleteRecordStore("TOTFC");
		} catch (Exception e) {
			logMessage("no save to delete: " + e);
		}
		resetProgress();
		applyCheat();
	}

	/* ===== tutorial scripts ===== */

	/**
	 * A script is runs of prompt ids, each ended by -1 and the condition the next run waits for;
	 * a -1 where a run would start ends the script. readParam moves two places and MenuScreen's
	 * step back makes that one, so its lines walk a run in order.
	 */
	public int readParam() {
		// Starting with scriptPos on a prompt id at p, this returns script[p + 1] and leaves
		// scriptPos at p + 2.
		scriptPos += 2;
		return script[scriptPos - 1];
	}

	public void endScript() {
		// This stops the script, drops any prompt the menus still hold, and goes back to the level
		// screen.
		scriptRunnable = false;
		MenuScreen.pendingItem = -1;
		MenuScreen.clearHistory();
		screenState = 4;
	}

	/** A script runs in this level and what its next prompts wait for is done. */
	public static boolean isScriptDue() {
		// At position 0 the first run waits for nothing. Later runs wait on the condition stored
		// just before scriptPos, checked by LevelManager.isConditionMet.
		return scriptActive && scriptRunnable && (scriptPos == 0 || LevelManager.isConditionMet(script[scriptPos - 1]));
	}

	public void runScript() {
		// Prompts only appear while a level is being played, that is in phase 3 on screen 4.
		if (!isScriptDue() || LevelManager.phase != 3 || screenState != 4) {
			return;
		}
		if (script[scriptPos] == -1) {
			scriptRunnable = false;
			return;
		}
		MenuScreen.showPromptMenu(script[scriptPos], 0, 20);
		MenuScreen.pendingItem = readParam();
		if (MenuScreen.pendingItem == -1) {
			// A -1 after the prompt ends the run, and this step moves past the condition as well.
			// For example, with {5, -1, 2, 7, -1, 3, -1}: prompt 5 is shown, scriptPos becomes 3
			// and waits on condition 2. Then prompt 7 is shown, scriptPos becomes 6 and waits on
			// condition 3. Finally the -1 at position 6 ends the script.
			scriptPos++;
		}
	}
}
