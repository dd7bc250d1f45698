/*
 * Checks music and vibration. The emulator's device is wrapped so that vibrate calls are counted.
 * Each test re-answers the sound question through menu 1 first, since the setting is shared static
 * state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class SoundTest {
	/**
	 * Counts vibrate calls made through the wrapped device; stompVibrations sets it to zero before
	 * each measurement.
	 */
	static int vibrations;

	@BeforeClass
	public static void boot() throws Exception {
		Harness.boot();
		countVibrations();
	}

	/** Wraps the emulator's device so that the display's vibrate calls are counted. */
	static void countVibrations() {
		final Device device = DeviceFactory.getDevice();
		// The proxy forwards every Device call to the original device unchanged, adding one to
		// vibrations when the method is named vibrate.
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class}, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				if (method.getName().equals("vibrate")) {
					vibrations++;
				}
				return method.invoke(device, args);
			}
		}));
	}

	/** Asks the start question (menu 1) again and answers it. */
	static void answerSound(boolean on) {
		MenuScreen.pushAndEnter(1);
		Harness.frames(2);
		Harness.toMainMenu(on);
	}

	static void startAdventureLevel() {
		LevelManager.mainType = 127;
		Harness.startLevel(20, 0);
	}

	/** Stomps and returns how many vibrate calls the row drop made. */
	static int stompVibrations() {
		startAdventureLevel();
		vibrations = 0;
		Harness.press(Harness.DOWN);
		// Waits up to 100 frames for the first drop, and asserts exactly one so that the count
		// covers a single drop.
		for (int i = 0; i < 100 && LevelManager.dropCount == 0; i++) {
			Harness.frames(1);
		}
		assertEquals(1, LevelManager.dropCount);
		return vibrations;
	}

	@Test
	public void soundOnPlaysTheTitleAndLevelTracksSoundOffNothing() {
		answerSound(true);
		assertEquals(14, LevelManager.levelType);
		// The title plays track 0 and an adventure level plays track 1; with sound off the track
		// is -1 and there is no player.
		assertEquals(0, GameCanvas.currentTrack);
		assertNotNull(GameCanvas.player);
		startAdventureLevel();
		assertEquals(1, GameCanvas.currentTrack);
		assertNotNull(GameCanvas.player);
		answerSound(false);
		assertEquals(-1, GameCanvas.currentTrack);
		assertNull(GameCanvas.player);
		startAdventureLevel();
		assertEquals(-1, GameCanvas.currentTrack);
		assertNull(GameCanvas.player);
	}

	@Test
	public void soundSwitchedOnInPausePlaysTheJingleAndResumeTheLevelTrack() {
		answerSound(false);
		startAdventureLevel();
		Harness.press(Harness.SOFT_RIGHT);
		assertEquals(4, MenuScreen.currentMenu);
		// Turning sound on from pause plays track 8 and stores track 1 in resumeTrack; resuming
		// (item 21) switches to it.
		Harness.choose(16);
		assertEquals(8, GameCanvas.currentTrack);
		assertEquals(1, GameCanvas.resumeTrack);
		assertNotNull(GameCanvas.player);
		Harness.choose(21);
		assertEquals(4, Harness.canvas.screenState);
		assertEquals(1, GameCanvas.currentTrack);
		assertNotNull(GameCanvas.player);
	}

	@Test
	public void aRowDropVibrates() {
		answerSound(false);
		// Even with sound answered off, a row drop still makes exactly one vibrate call.
		assertEquals(1, stompVibrations());
	}
}
