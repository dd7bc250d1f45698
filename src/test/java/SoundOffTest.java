/*
 * With the JAD turning sound and vibration off, answering yes to sound must still create no player
 * and no track, and a row drop must not vibrate. The vibration counter is installed before the
 * menu is reached so that it also sees calls made at start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** The JAD switches sound and vibration off. */
public class SoundOffTest {
	@BeforeClass
	public static void boot() throws Exception {
		// The extra arguments are JAD properties passed to the boot.
		Harness.boot("Sound-Support: OFF", "Vibrate-Support: OFF");
		SoundTest.countVibrations();
		Harness.toMainMenu(true);
	}

	@Test
	public void noPlayerIsMadeAndALevelPlays() {
		assertNull(GameCanvas.player);
		Harness.choose(7);
		Harness.choose(27);
		Harness.press(Harness.SELECT);
		assertEquals(15, LevelManager.levelType);
		Harness.settle(300);
		Harness.play("5>3,5>2,6>2");
		for (int i = 0; i < 600 && LevelManager.phase != 8; i++) {
			Harness.frames(1);
			Harness.closePrompts();
		}
		assertEquals(8, LevelManager.phase);
		assertNull(GameCanvas.player);
		assertEquals(-1, GameCanvas.currentTrack);
	}

	@Test
	public void aRowDropDoesNotVibrate() {
		// Uses SoundTest's counter, which countVibrations hooked up in boot.
		assertEquals(0, SoundTest.stompVibrations());
	}
}
