package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.util.Arrays;

import org.junit.Test;

/** Job 7: sprites move in fine coordinates and collide with the map's mask and each other. */
public class MoveTest {

	@Test
	public void aSpriteWalksUntilTheWallStopsIt() {
		loadLevel(1);
		// from (40, 152) two pixels left a frame, probing ahead; acc and tileX into vars 1 and 2
		run(bytes(5, 2, 0, 9, 0, 12, 0, -8, 31, 17, 1, 31, 25, 2, 2, 10, 5, 0));
		for (int i = 0; i < 20; i++) {
			frame();
		}
		// the wall is column 0: the frame's left edge stops 4 pixels from it, 2 short of 16
		assertEquals(20, ScriptSprite.sprites[0].x);
		assertEquals(64, ScriptSprite.vars[1]);
		assertEquals(1, ScriptSprite.vars[2]);
	}

	@Test
	public void slopesSolidsAndSnapping() {
		loadLevel(1);
		// {col, row, pixels up, mode, blocked}: slope 1 and 4 six above their cells' centres,
		// slopes ignored, the floor, an empty cell, a test for code 1
		int[][] cases = {{5, 10, 6, 0, 0}, {8, 10, 6, 0, 1}, {8, 10, 6, -1, 0}, {3, 11, 0, 0, 1},
				{3, 5, 0, 0, 0}, {5, 10, 0, 1, 1}};
		for (int[] c : cases) {
			// Offsets are in quarter pixels, so -4 × 6 is six pixels up. A placed sprite sits at
			// its cell's centre, 16 × col + 8.
			run(bytes(5, c[0], 0, c[1], 0, 6, 0, -4 * c[2], 31, 9, c[3], 31, 17, 1, 0));
			assertEquals(c[0] + ", " + c[1] + " mode " + c[3], c[4], ScriptSprite.vars[1]);
		}
		// snapped to the bottom row of its cell, a sprite stands on the floor below
		run(bytes(5, 3, 0, 10, 0, 31, 7, 31, 9, 0, 31, 17, 1, 2));
		// This is row 10's bottom pixel row: 160 + 15.
		assertEquals(175, ScriptSprite.sprites[0].y);
		assertEquals(1, ScriptSprite.vars[1]);
		// on slope 2 it is lifted onto the surface: half its x offset in the cell
		run(bytes(5, 6, 0, 10, 0, 31, 7, 2));
		assertEquals(160 + 4, ScriptSprite.sprites[0].y);
	}

	@Test
	public void fineStepsRecentringAndProbes() {
		loadLevel(1);
		// at (56, 168): four quarter-pixel steps; then recentre, and probe 8 below the frame's foot
		run(bytes(5, 3, 0, 10, 0, 6, 1, 0, 6, 1, 0, 6, 1, 0, 6, 1, 0, 2,
				31, 58, 3, 0, 7, 0, 32, -1, 4, 31, 17, 1, 2, 10, 30, 0));
		// Four quarter-pixel steps from 56 make 57. Recentring takes it back to 56.
		assertEquals(57, ScriptSprite.sprites[0].x);
		frame();
		assertEquals(56, ScriptSprite.sprites[0].x);
		// This is the same 64 the wall probe gave, now read below the frame's foot.
		assertEquals(64, ScriptSprite.vars[1]);
	}

	@Test
	public void overlappingSpritesFindEachOther() {
		loadLevel(1);
		// root and child both frame 0 at (56, 88): the root finds the child and sets its local 0,
		// the child finds its parent and reads its local 0
		run(bytes(5, 3, 0, 5, 0, 31, 1, 24, 0, 3, 0, 2,
				8, -1, 31, 17, 1, 24, 128, 5, 2, 10, 20, 0,
				5, 3, 0, 5, 0, 3, 0, 2, 31, 68, -1, 31, 17, 2, 24 | 32, 3, 60, 10, 31, 0));
		frame();
		assertArrayEquals(new int[] {1, 1, 5}, Arrays.copyOfRange(ScriptSprite.vars, 1, 4));
	}
}
