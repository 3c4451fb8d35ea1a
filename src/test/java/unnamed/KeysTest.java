package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 6 and 12: keys reach the scripts through their slots; pausing drops them. */
public class KeysTest {

	/** Each frame: fire pressed, fire released, up held count in vars 1-3; last key in var 5. */
	static final byte[] KEYS = bytes(16, 4, 19, 0, 17, 4, 22, 0, 15, 0, 25, 0, 31, 91, 5, 2, 10, 0, 0,
			4, 1, 21, 4, 2, 21, 4, 3, 21);

	@Test
	public void boundKeysArePressedHeldAndReleased() {
		GameScreen screen = hold().gameScreen;
		loadLevel(1);
		// bind as the start does, with '#' for up too
		byte[] keys = new byte[60];
		byte[] start = bytes(-1, 35, -2, '8', -3, '4', -4, '6', -5, '5', -6, 0, -7, 0);
		System.arraycopy(start, 0, keys, 0, start.length);
		run(concat(bytes(31, 31), keys, bytes(2)));
		run(KEYS);
		screen.keyPressed(-5);
		frame();
		frame();
		assertEquals("pressed once", 1, ScriptSprite.vars[1]);
		// Fire, key -5, is in the fifth pair bound, so it is slot 4. '#' shares the first pair's
		// slot 0, as the next checks show.
		assertEquals(4, ScriptSprite.vars[5]);
		screen.keyPressed(35);
		frame();
		frame();
		assertEquals("held", 2, ScriptSprite.vars[3]);
		assertEquals(0, ScriptSprite.vars[5]);
		screen.keyReleased(-5);
		frame();
		assertEquals("released", 1, ScriptSprite.vars[2]);
		// Up is still held, so its count goes on to 3. Once released, it stays there.
		assertEquals(3, ScriptSprite.vars[3]);
		screen.keyReleased(35);
		frame();
		assertEquals("no longer held", 3, ScriptSprite.vars[3]);
	}

	@Test
	public void keyEventsAreStampedPastTheTickTheyCameIn() {
		GameScreen screen = hold().gameScreen;
		loadLevel(1);
		run(bytes(31, 35, 2));
		run(KEYS);
		// three events before one frame: slot 30 keeps the first press; the second is seen two
		// frames after the first
		screen.keyPressed(-5);
		screen.keyReleased(-5);
		screen.keyPressed(-5);
		// The first press keeps its stamp of the next tick, baseTick + 1. The release and the
		// second press do not overwrite it.
		assertEquals(GameScreen.baseTick + 1, GameScreen.pressTicks[30]);
		frame();
		frame();
		assertEquals(0, ScriptSprite.vars[1]);
		frame();
		assertEquals(1, ScriptSprite.vars[1]);
		// cleared by ext 35, a press is not seen
		screen.keyPressed(-5);
		run(bytes(31, 35, 2));
		run(KEYS);
		frame();
		assertEquals(1, ScriptSprite.vars[1]);
	}

	@Test
	public void pauseAndResumeDropHeldKeys() throws Exception {
		GameScreen screen = hold().gameScreen;
		screen.keyPressed(-1);
		assertEquals(1, GameScreen.keyDown[0]);
		// Paused through the emulator's MIDlet access, as the host pauses it, so the game's own
		// pause handling runs.
		MIDletBridge.getMIDletAccess(game).pauseApp();
		assertEquals(0, GameScreen.keyDown[0]);
		assertEquals(0, GameScreen.pressTicks[0]);
		// resumed, the host shows the screen again and then hides the screen it had: the press
		// stamps restart there
		screen.keyPressed(-1);
		MIDletBridge.getMIDletAccess(game).startApp();
		// The screen changes come after startApp returns, so the test polls for them.
		waitFor("hidden", () -> GameScreen.pressTicks[31] == GameScreen.baseTick);
		assertEquals(0, GameScreen.keyDown[0]);
		assertEquals(GameScreen.baseTick, GameScreen.pressTicks[30]);
		// shown from another screen, the release stamps restart
		screen.showNotify();
		assertEquals(0, GameScreen.pressTicks[31]);
		assertEquals(GameScreen.baseTick, GameScreen.releaseTicks[30]);
		assertEquals(GameScreen.baseTick, GameScreen.releaseTicks[31]);
	}
}
