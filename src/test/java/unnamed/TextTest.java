package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;

/**
 * Job 5: texts of the shipped text.txt ("TEXT|", "VALUE ^|", "TWO|LINES|") and numbers, in the
 * test font: glyphs 6 wide and 5 apart (space 2, '1' 3), lines 10 apart.
 */
public class TextTest {

	/** First and last white pixel of a screen row. */
	static int[] span(int[] screen, int row) {
		int first = -1, last = -1;
		for (int x = 0; x < 128; x++) {
			if (at(screen, x, row) == WHITE) {
				last = x;
				if (first < 0) {
					first = x;
				}
			}
		}
		return new int[] {first, last};
	}

	@Test
	public void textsValuesAndNumbersAreDrawn() {
		loadLevel(1);
		run(bytes(31, 65, 0, 0,
				// at (24, 24): text 2 (id 4), left, top
				5, 1, 0, 1, 0, 31, 20, 4, 0, 0,
				// at (104, 72): text 1 (id 3) with 42 for '^', right aligned
				5, 6, 0, 4, 0, 31, 21, 3, 42, 2, 0,
				// at (24, 88): 10 in 4 digits padded with spaces, left, y the line's centre
				5, 1, 0, 5, 0, 31, 22, 10, 4, 0, 0, 1,
				2, 10, 37, 0));
		int[] screen = screen();
		// two lines, 16 below the band: "TWO" and "LINES"
		assertArrayEquals(new int[] {24, 39}, span(screen, 16 + 25));
		assertArrayEquals(new int[] {24, 39}, span(screen, 16 + 32));
		assertArrayEquals(new int[] {-1, -1}, span(screen, 16 + 34));
		// Five glyphs: 24 + 4 × 5 + 5 = 49. Lines are 10 apart, so row 34 between them is empty.
		assertArrayEquals(new int[] {24, 49}, span(screen, 16 + 35));
		// "VALUE 42" is 36 wide and ends at x
		assertArrayEquals(new int[] {104 - 36, 104 + 1}, span(screen, 16 + 73));
		// two blank cells of 5, then '1' centred in its cell and '0'
		assertArrayEquals(new int[] {24 + 11, 24 + 20}, span(screen, 16 + 84));
	}

	@Test
	public void zeroAndScreenSpacePrimitivesKeepTheirMeaning() {
		loadLevel(1);
		run(bytes(31, 65, 0, 0,
				// at (24, 88): text 0 (id 2), left, top
				5, 1, 0, 5, 0, 31, 20, 2, 0, 0,
				// at (72, 24): text 1 (id 3) without a value, centred on x across its block
				5, 4, 0, 1, 0, 31, 20, 3, 1, 0,
				// then in screen space: the number 0, one digit, zero padded
				31, 19, 1, 31, 22, 0, 1, 1, 0, 0,
				2, 10, 34, 0));
		int[] screen = screen();
		// "TEXT"
		assertArrayEquals(new int[] {24, 44}, span(screen, 16 + 89));
		// "VALUE ^" with '^' drawn: block 41 wide, so it starts 20 left of x
		assertArrayEquals(new int[] {72 - 20, 72 + 12}, span(screen, 16 + 25));
		// a single '0' at y 25, over the top band
		assertArrayEquals(new int[] {72, 77}, span(screen, 25));
	}
}
