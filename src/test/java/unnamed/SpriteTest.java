package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;

/** Job 4: sprites draw their frames through the command lists. */
public class SpriteTest {

	/**
	 * A root that spawns each child (ext 1, then a mark as a filler, or ext 6 with a layer), then
	 * yields each frame.
	 */
	static byte[] root(byte[][] children, int[] depths) {
		// Children start after the 4-byte camera op, 5 bytes per spawn and the 4-byte yield loop.
		// A single child starts at 13.
		int at = 4 + 5 * children.length + 4;
		byte[] code = bytes(31, 65, 0, 0);
		for (int i = 0; i < children.length; i++) {
			// Both spawn forms take 5 bytes, with the mark filling ext 1 out, so the addresses
			// above hold. Addresses go low byte first.
			code = concat(code, depths[i] < 0 ? bytes(31, 1, at, at >> 8, 13) : bytes(31, 6, depths[i], at, at >> 8));
			at += children[i].length;
		}
		int loop = code.length;
		code = concat(code, bytes(2, 10, loop, 0));
		for (byte[] child : children) {
			code = concat(code, child);
		}
		return code;
	}

	/** A child placed at cell (col, row), then drawing a frame each frame from its address. */
	static byte[] child(int col, int row, int frame, int address, byte[] then) {
		// The frame op follows the 5 placement bytes and then. The jump back goes to it.
		int loop = address + 5 + then.length;
		return concat(bytes(5, col, 0, row, 0), then, bytes(1, frame, 10, loop, loop >> 8));
	}

	@Test
	public void framesDrawFlippedFromSeveralImagesAndClipped() {
		loadLevel(1);
		byte[][] children = new byte[6][];
		int address = 4 + 5 * 6 + 4;
		int[][] places = {{1, 1, 0}, {3, 1, 1}, {5, 1, 2}, {1, 3, 3}, {3, 3, 4}};
		for (int i = 0; i < 5; i++) {
			children[i] = child(places[i][0], places[i][1], places[i][2], address, new byte[0]);
			address += children[i].length;
		}
		// screen space: drawn at (24, 8) over the top band
		children[5] = child(1, 0, 0, address, bytes(31, 19, 1));
		run(root(children, new int[] {-1, -1, -1, -1, -1, -1}));
		int[] screen = screen();
		// frame 0 centred on (24, 24), 16 below the band: red, green / blue, yellow
		assertEquals(RED, at(screen, 21, 16 + 21));
		assertEquals(GREEN, at(screen, 26, 16 + 21));
		assertEquals(BLUE, at(screen, 21, 16 + 26));
		// These are the top-left quadrants of columns 3 and 5 and of row 3: flipped across shows
		// green, flipped down blue, both yellow.
		assertEquals(GREEN, at(screen, 53, 16 + 21));
		assertEquals(BLUE, at(screen, 85, 16 + 21));
		assertEquals(YELLOW, at(screen, 21, 16 + 53));
		assertEquals(CYAN, at(screen, 53, 16 + 53));
		assertEquals(RED, at(screen, 21, 5));
	}

	@Test
	public void spritesAreClippedToThePlayArea() {
		loadLevel(1);
		// frame 0 moved up to (24, 0) reaches 4 pixels above the map
		byte[] child = child(1, 0, 0, 4 + 5 + 4, bytes(6, 0, -32));
		run(root(new byte[][] {child}, new int[] {-1}));
		int[] screen = screen();
		assertEquals(0x645000, at(screen, 21, 15));
		assertEquals(BLACK, at(screen, 21, 13));
		assertEquals(BLUE, at(screen, 21, 17));
	}

	@Test
	public void spritesOffScreenStopUnlessTheirAreaReachesTheView() {
		loadLevel(1);
		// at cell (14, 10), right of the view: each counts its updates in a global
		byte[][] children = new byte[4][];
		int address = 4 + 5 * 4 + 4;
		byte[][] firsts = {bytes(), bytes(31, 18, 7), bytes(31, 18, -1), bytes(31, 18, -2, 31, 80, 0, 8, 0, 6)};
		for (int i = 0; i < 4; i++) {
			// The loop starts after the 5 placement bytes and the 2 of op 3, at the counting op 4.
			int loop = address + firsts[i].length + 7;
			children[i] = concat(firsts[i], bytes(5, 14, 0, 10, 0, 3, 0, 4, i, 2, 10, loop, loop >> 8));
			address += children[i].length;
		}
		run(root(children, new int[] {-1, -1, -1, -1}));
		frame();
		frame();
		// plain: stopped after placing itself; 7 cells wider, always, or a region in view: ran on
		assertEquals(1, ScriptSprite.vars[0]);
		assertEquals(3, ScriptSprite.vars[1]);
		assertEquals(3, ScriptSprite.vars[2]);
		assertEquals(3, ScriptSprite.vars[3]);
	}

	@Test
	public void aDeeperLayerIsDrawnOnTopOnceSorted() {
		loadLevel(1);
		int address = 4 + 5 * 4 + 4;
		byte[][] children = new byte[4][];
		int[][] places = {{3, 3, 4}, {3, 3, 0}, {6, 3, 4}, {6, 3, 0}};
		for (int i = 0; i < 4; i++) {
			children[i] = child(places[i][0], places[i][1], places[i][2], address, new byte[0]);
			address += children[i].length;
		}
		// the first cyan sprite goes on layer 1 (ext 6); the second pair share layer 0
		run(root(children, new int[] {1, -1, -1, -1}));
		int[] screen = frame();
		assertEquals(CYAN, at(screen, 53, 16 + 53));
		// Sharing layer 0, the later child is drawn on top: red at 101, 3 left of column 6's
		// centre.
		assertEquals(RED, at(screen, 101, 16 + 53));
	}

	@Test
	public void instructionNineteenCyclesFrames() {
		loadLevel(1);
		// from frame 0, two frames one apart, each shown for two frames
		byte[] child = bytes(5, 3, 0, 3, 0, 19, 0, 2, 1, 2, 1, 10, 18, 0);
		run(root(new byte[][] {child}, new int[] {-1}));
		int[] seen = new int[5];
		seen[0] = at(screen(), 53, 16 + 53);
		for (int i = 1; i < 5; i++) {
			seen[i] = at(frame(), 53, 16 + 53);
		}
		assertArrayEquals(new int[] {RED, RED, GREEN, GREEN, RED}, seen);
	}
}
