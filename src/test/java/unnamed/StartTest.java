package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import MyGame.CGame;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.impl.DeviceImpl;

/** Jobs 1 and 11: the shipped start runs in the host, and a soft key quits. */
public class StartTest {

	@Test
	public void startShowsTheLevelAndASoftKeyQuits() throws Exception {
		// Started directly, not held, so the host's own loop runs.
		final CGame game = Phone.startGame();
		// The start runs on the host's threads, so the test polls.
		waitFor("game screen shown", () -> CGame.display.getCurrent() == game.gameScreen);
		// script 0 set the view and frame delay, and loaded the level and script 1
		assertEquals(128, TileMap.viewWidth);
		assertEquals(96, TileMap.viewHeight);
		assertEquals(50, GameScreen.frameDelay);
		assertEquals(18, ScriptSprite.scriptData.length);
		// the loop runs script 1, which places the camera, and paints the frames
		final int tick = GameScreen.baseTick;
		waitFor("frames updated", () -> GameScreen.baseTick > tick + 3 && TileMap.updateEnabled);
		final Image shown = DeviceImpl.getEmulatorContext().getDisplayComponent().getDisplayImage();
		// The shown image updates asynchronously, so this polls until the frame lands.
		waitFor("frame painted", () -> pixel(shown, 64, 64) != 0);
		assertEquals(0x404040, pixel(shown, 64, 64));
		assertEquals(0, pixel(shown, 64, 4));
		assertEquals(0, pixel(shown, 64, 124));
		// one update every frameDelay ms
		int first = GameScreen.baseTick;
		Thread.sleep(1000);
		// 1000 / 50 = 20 updates, give or take 3 for timing.
		assertEquals(1000 / 50, GameScreen.baseTick - first, 3);
		// F1, the left soft key: script 1 quits with ext 5
		game.gameScreen.keyPressed(-6);
		waitFor("MIDlet destroyed", () -> MIDletBridge.getMIDletContext(game) == null);
	}
}
