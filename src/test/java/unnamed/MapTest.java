package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 3: the map is drawn through the tile cache, scrolled and framed by the status bands. */
public class MapTest {

	@Test
	public void mapIsDrawnBetweenTheStatusBands() {
		loadLevel(1);
		// camera at the top left; yield each frame
		run(bytes(31, 65, 0, 0, 2, 10, 4, 0));
		int[] screen = frame();
		assertEquals(BLACK, at(screen, 64, 5));
		assertEquals(0x645000, at(screen, 64, 15));
		assertEquals(0x645000, at(screen, 64, 112));
		assertEquals(BLACK, at(screen, 64, 120));
		// row 0 of the map starts under the top band: tile 0, tile 1 plain, flipped across,
		// flipped down, both, then the level image's tile
		assertEquals(RED, at(screen, 4, 20));
		// Tile 1's top half is green on the left and blue on the right, so x 2 and 12 in a cell
		// show a flip across. y 18 is 2 pixels into row 0.
		assertEquals(GREEN, at(screen, 16 + 2, 18));
		assertEquals(BLUE, at(screen, 16 + 12, 18));
		assertEquals(BLUE, at(screen, 32 + 2, 18));
		assertEquals(YELLOW, at(screen, 48 + 2, 18));
		assertEquals(CYAN, at(screen, 64 + 2, 18));
		assertEquals(MAGENTA, at(screen, 80 + 2, 18));
	}

	@Test
	public void cameraEasesAnEighthOfTheGapAFrameWithinTheMap() {
		loadLevel(1);
		// camera asked past the bottom right; then it follows a sprite at cell (4, 5)
		run(bytes(31, 65, 20, 20, 2, 5, 4, 0, 5, 0, 31, 82, 2, 10, 10, 0));
		// Past the corner the camera stops at the map size less the view: 256 - 128 and 192 - 96.
		assertEquals(128, TileMap.scrollX);
		assertEquals(96, TileMap.scrollY);
		frame();
		frame();
		// aimed at (72, 88 - 40), centre (192, 144) moves 120 / 8 and 96 / 8 pixels
		assertEquals(128 - 15, TileMap.scrollX);
		assertEquals(96 - 12, TileMap.scrollY);
		for (int i = 0; i < 100; i++) {
			frame();
		}
		// x ends within a pixel of the aimed 72 less half the view. y ends at 48 - 48.
		assertEquals(72 - 64, TileMap.scrollX, 1);
		assertEquals(0, TileMap.scrollY);
	}

	@Test
	public void viewLargerThanTheMapShowsItFromItsFirstTile() throws Exception {
		hold();
		// the view 32 pixels wider and taller than the map, then the camera asked past its corner
		run(bytes(31, 30, 32, 1, 224, 0, 50, 0, 2));
		Field hashes = field(ScriptSprite.class, "cacheHashes");
		Arrays.fill((int[]) hashes.get(null), -1);
		loadLevel(1);
		run(bytes(31, 65, 20, 20, 2));
		// The view size is little-endian: 32, 1 is 288 and 224, 0 is 224, each 32 past the map, so
		// the map starts 32 in.
		assertEquals(-32, TileMap.scrollX);
		assertEquals(RED, at(screen(), 32 + 4, 16 + 32 + 4));
		// the shipped view again for the other tests
		run(bytes(31, 30, 128, 0, 96, 0, 50, 0, 2));
		Arrays.fill((int[]) hashes.get(null), -1);
	}

	@Test
	public void scrolledCacheShowsWhatAFullRedrawShows() {
		loadLevel(1);
		// mode 1: the view follows the root sprite, which steps 4 pixels right and down a frame
		// from (24, 0), so it reaches the last column as it crosses a row, then the corner
		run(bytes(31, 13, 1, 31, 65, 0, 0, 6, 96, 0, 6, 16, 16, 31, 82, 2, 10, 10, 0));
		for (int i = 0; i < 50; i++) {
			int[] scrolled = frame();
			// the game goes on with the scrolled cache
			Image cache = TileRenderer.cacheImage;
			short[] slots = TileMap.tiles;
			TileRenderer.createCache();
			TileRenderer.redrawDirty();
			assertArrayEquals("frame " + i + " at " + TileMap.scrollX + ", " + TileMap.scrollY, screen(), scrolled);
			// The Graphics must follow the image back, or drawing would go to the discarded cache.
			TileRenderer.cacheImage = cache;
			TileRenderer.cacheGraphics = cache.getGraphics();
			TileMap.tiles = slots;
		}
		// The root reaches the corner, so the view ends at its limits 256 - 128 and 192 - 96.
		assertEquals(128, TileMap.scrollX);
		assertEquals(96, TileMap.scrollY);
	}
}
