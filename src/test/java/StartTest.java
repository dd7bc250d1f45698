/*
 * Boots without answering the start question. It checks the JAD values, the screen size and the
 * first menu, then drives the MIDlet's pause, start and destroy calls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsOnTheSoundMenuWithTheJadProperties() throws Exception {
		Harness.boot();
		assertEquals("TOTFC", TOTFC.appName);
		assertEquals("1.0.0", TOTFC.appVersion);
		assertTrue(TOTFC.soundSupported);
		Harness.frames(3);
		assertEquals(5, Harness.canvas.screenState);
		assertEquals(1, MenuScreen.currentMenu);
		assertEquals(176, GameCanvas.screenWidth);
		assertEquals(220, GameCanvas.screenHeight);
		Harness.press(Harness.SELECT);
		assertEquals(2, MenuScreen.currentMenu);
		assertEquals(3, MenuScreen.savedScreenMode);
		assertEquals(14, LevelManager.levelType);
		// the host pauses and resumes the MIDlet while its loop runs
		Harness.midlet.gameThread = new Thread();
		Harness.midlet.pauseApp();
		Harness.midlet.startApp();
		assertFalse(Harness.midlet.paused);
		assertEquals(Harness.canvas, GameCanvas.instance);
		// destroying the MIDlet ends its loop
		Harness.midlet.destroyApp(true);
		assertNull(Harness.midlet.gameThread);
	}
}
