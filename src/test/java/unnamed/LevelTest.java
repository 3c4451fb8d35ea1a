package unnamed;

import static org.junit.Assert.*;
import static unnamed.Phone.*;

import org.junit.Test;

/** Job 2: ext op 2 loads a level. */
public class LevelTest {

	@Test
	public void extTwoLoadsSheetImagesMapCameraCacheAndFont() {
		loadLevel(1);
		assertEquals(16, TileMap.frameCols);
		assertEquals(12, TileMap.frameRows);
		assertEquals(64, TileMap.mask[0]);
		// camera bounds are half the 128 x 96 view in from the map's edges, 128 units a pixel
		assertEquals(64 << 7, TileMap.minCamX);
		assertEquals((256 - 64) << 7, TileMap.maxCamX);
		assertEquals(48 << 7, TileMap.minCamY);
		assertEquals((192 - 48) << 7, TileMap.maxCamY);
		// two tiles in the tileset, then the level image's tile
		assertEquals(2, TileMap.tileSpan);
		assertEquals(2, TileMap.tileStep);
		assertEquals(1, TileMap.spriteSpan);
		// the tile cache spans a cell more than the view each way
		assertEquals(9 * 7, TileMap.tiles.length);
		assertEquals(144, TileRenderer.cacheImage.getWidth());
		// the font starts at the frame ext 36 named; glyph '1' is 4 wide, so 3 apart
		assertEquals(8, TextRenderer.baseChar);
		assertEquals(10, TextRenderer.lineHeight);
		// Widths are indexed from character 32.
		assertEquals(3, TextRenderer.charWidths['1' - 32]);
	}

	@Test
	public void tilesetTakesTheLevelImagesPalette() {
		loadLevel(1);
		// the tileset's own palette is black; index 1 of the level's is red
		assertEquals(RED, pixel(TileMap.backImage, 0, 0));
		assertEquals(MAGENTA, pixel(TileMap.spriteImage, 0, 0));
	}

	@Test
	public void scriptsFiveAndUpComeFromTheSecondFile() {
		loadLevel(5);
		assertArrayEquals(bytes(2, 0), ScriptSprite.scriptData);
	}
}
