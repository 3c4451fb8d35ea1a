package unnamed;

import MyGame.CGame;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: MicroEmulator's headless 128 x 128 device in this JVM (every test class runs in a
 * JVM of its own), and scripts run the way the game loop runs them.
 *
 * The test level in src/test/resources: sprite sheet tsprites (frame 0 an 8 x 8 block of red,
 * green / blue, yellow quadrants centred on its origin, frames 1-3 the same flipped, frame 4 a cyan
 * block from a second image, a white font from frame 8 with glyphs 6 wide, '1' 4 wide), level
 * image tlevel (one magenta tile), tileset ttiles (tile 0 red, tile 1 green, blue / yellow, cyan
 * quadrants, its palette black until the level's is copied in) and map tmap (16 x 12 cells of
 * 16 x 16; solid walls left and right, a solid floor in row 11, slopes 1-5 in row 10 at columns
 * 5-9).
 */
final class Phone {

	static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, YELLOW = 0xFFFF00,
			CYAN = 0x00FFFF, MAGENTA = 0xFF00FF, WHITE = 0xFFFFFF, BLACK = 0;

	static CGame game;

	/** The game as the host starts it: CGame constructed, then startApp. */
	static CGame startGame() {
		// The system class loader makes the MIDlet's classes the ones these tests read statically;
		// a loader of its own would give separate copies. The 128 x 128 device matches screen().
		Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "128", "128", "MyGame.CGame"});
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		return game = (CGame) midlet;
	}

	/**
	 * The started game with its loop held (no updates, and paint returns at once), so that the
	 * test runs the frames.
	 */
	static CGame hold() {
		// The game is started once per JVM, so the tests of a class share the game and all its
		// static state.
		if (game == null) {
			startGame();
			GameScreen.updating = false;
			GameScreen.painting = true;
			try {
				// Gives a frame the loop had under way time to end.
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
		}
		return game;
	}

	/** After the shipped start, a script loads the test level with script number n; vars cleared. */
	static void loadLevel(int n) {
		hold();
		// Cleared first, so values from an earlier test do not leak in.
		Arrays.fill(ScriptSprite.vars, 0);
		// String operands end with a NUL. The 8 after ext 36 is the font's first frame, checked in
		// LevelTest.
		run(concat(bytes(31, 36, 8, 0), ext(8, "tsprites"), ext(4, "tlevel"), ext(3, "ttiles"), ext(78, "tmap"),
				bytes(31, 2, n)));
	}

	/**
	 * Makes code the script data and runs one update with a new root sprite at its start, exempt
	 * from culling as ext op 2 makes it.
	 */
	static void run(byte[] code) {
		ScriptSprite.scriptData = code;
		ScriptSprite.initSpriteTable();
		try {
			// Set by reflection since the field is private. The checked exception becomes an
			// AssertionError so callers need not declare it.
			field(ScriptSprite.class, "activityMode").setInt(ScriptSprite.sprites[0], -1);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		ScriptSprite.updateSprites();
	}

	/** A private field of the game's, for state that no public member shows. */
	static Field field(Class<?> type, String name) throws ReflectiveOperationException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/** One frame as GameScreen runs it: update, then paint. Returns the screen's pixels. */
	static int[] frame() {
		TileMap.update();
		return screen();
	}

	static void waitFor(String what, Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 100 && !done.call(); i++) {
			Thread.sleep(50);
		}
		// Checked once more so a condition met during the last wait still passes. 100 waits of 50
		// ms make five seconds.
		if (!done.call()) {
			throw new AssertionError(what);
		}
	}

	static int[] screen() {
		Image image = Image.createImage(128, 128);
		TileMap.draw(image.getGraphics());
		int[] rgb = new int[128 * 128];
		image.getRGB(rgb, 0, 128, 0, 0, 128, 128);
		for (int i = 0; i < rgb.length; i++) {
			// Alpha is dropped, so pixels compare with the 0xRRGGBB constants.
			rgb[i] &= 0xFFFFFF;
		}
		return rgb;
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	static int at(int[] screen, int x, int y) {
		return screen[y * 128 + x];
	}

	static byte[] bytes(int... values) {
		byte[] out = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			// Values over 127 wrap: 128 | 10 becomes -118 and 0xFF becomes -1.
			out[i] = (byte) values[i];
		}
		return out;
	}

	/** An ext op with a string operand. */
	static byte[] ext(int op, String text) {
		return concat(bytes(31, op), (text + "\0").getBytes());
	}

	static byte[] concat(byte[]... parts) {
		int length = 0;
		for (byte[] part : parts) {
			length += part.length;
		}
		byte[] out = new byte[length];
		int at = 0;
		for (byte[] part : parts) {
			System.arraycopy(part, 0, out, at, part.length);
			at += part.length;
		}
		return out;
	}
}
