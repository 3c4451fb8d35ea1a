package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import MyGame.CGame;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 9 and 10: tones queued by scripts play on the loop thread; vibration and the backlight.
 * The stand-ins for the tone player and vibra motor report on standard output.
 */
public class DeviceTest {

	/**
	 * The real standard output, put back after each test so the loop thread's later prints reach
	 * the console.
	 */
	private final PrintStream out = System.out;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@Before
	public void capture() {
		// Started before capturing, so anything the start prints stays out of the buffer.
		hold();
		// Autoflush, so each line the loop thread prints reaches the buffer at once.
		System.setOut(new PrintStream(printed, true));
	}

	@After
	public void release() {
		System.setOut(out);
	}

	/** What was printed once count lines have come, or after two seconds. */
	String printed(int count) throws InterruptedException {
		// Limit -1 keeps the empty piece after the last newline, so count whole lines split into
		// count + 1 pieces. 40 waits of 50 ms make the two seconds.
		for (int i = 0; i < 40 && printed.toString().split("\n", -1).length <= count; i++) {
			Thread.sleep(50);
		}
		return printed.toString();
	}

	@Test
	public void scriptsPlayTheGamesTones() throws Exception {
		CGame.soundPlayer = null;
		run(bytes(31, 0, 5, 2));
		assertEquals("sound: 4 bytes, gain 85\n", printed(1));
	}

	@Test
	public void tonesPlayOnceAFrameInOrderAndWaitWhileTheVolumeIsZero() throws Exception {
		CGame.soundPlayer = new SoundPlayer(new String[] {"/t0.nokia", "/t1.nokia", "/t2.nokia"});
		Field volume = field(SoundPlayer.class, "volume");
		volume.setInt(null, 0);
		run(bytes(31, 0, 2, 31, 0, 0, 31, 0, 2, 31, 0, 7, 2));
		// Nothing is printed while the volume is 0, so this waits the full two seconds.
		assertEquals("", printed(1));
		volume.setInt(null, 3);
		assertEquals("sound: 1 bytes, gain 85\nsound: 3 bytes, gain 85\n", printed(2));
		// with sound switched off, requests are dropped
		run(bytes(31, 45, 0, 31, 0, 1, 31, 45, 1, 2));
		// No line is awaited here, so a fixed wait gives the loop time to play anything still
		// queued.
		Thread.sleep(200);
		assertEquals("sound: 1 bytes, gain 85\nsound: 3 bytes, gain 85\n", printed.toString());
	}

	@Test
	public void scriptsVibrateWhileMusicIsOnAndTheLightFollowsKeys() throws Exception {
		// the start's probe found the vibra motor
		run(bytes(31, 48, 31, 17, 1, 31, 47, 2, 44, 1, 31, 46, 0, 31, 47, 3, 44, 1, 31, 46, 1, 2));
		assertEquals(1, ScriptSprite.vars[1]);
		assertEquals("vibra: frequency 2, 300 ms\n", printed(1));
		Field lightsOn = field(GameScreen.class, "lightsOn");
		GameScreen.lastKeyTime = System.currentTimeMillis() - 61000;
		Thread.sleep(200);
		assertFalse("off after a minute without keys", lightsOn.getBoolean(null));
		GameScreen.lastLightsTime = 0;
		game.gameScreen.keyPressed('0');
		Thread.sleep(200);
		assertTrue(lightsOn.getBoolean(null));
	}
}
