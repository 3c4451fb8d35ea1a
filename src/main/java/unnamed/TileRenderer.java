package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

///////////////////////////////////////////////////////////////////////////////
//////////////////////////////      TileRenderer      /////////////////////////
///////////////////////////////////////////////////////////////////////////////



/**
* Draws the tile map held by TileMap into a cache image that wraps around
* in both directions, and paints that cache onto the screen.
* 
* createCache() sets up the cache image, redrawDirty() fills it for the
* current scroll position, scrollCache() draws only the columns and rows
* that scrolling has brought into view, and paintCache() puts the result
* on the screen.
**/
public class TileRenderer extends TileMap {

// Variables for the tile cache.

private static int firstCol; // first column
private static int firstRow; // first row
private static int prevCol; // previous column
private static int prevRow; // previous row
public static Image cacheImage=null; // image used for tile cache (not to be confused with tileset)
public static Graphics cacheGraphics; // graphics object for cache image
public static boolean dirty;
/**
 * Chosen once per frame by paintCache() and redrawDirty() to decide how cache slots map to screen
 * positions.
 */
public static int mode = 0; // below 2 = view scrolls through the wrapping cache; 2 and above = view centred on the screen

/**
* Creates the cache image, one tile wider and taller than the view, and
* marks every slot of the tile cache as empty.
**/
public static void createCache(){
	int cols = colCount, rows = rowCount;
	tiles = null;
	dirty = true;
	try {
		// The extra tile in each direction lets partly visible tiles on both edges fit while
		// scrolling by fractions of a tile.
		cacheImage = Image.createImage( alignedX + cellWidth, alignedY + cellHeight );
	} catch (NullPointerException e){}
	cacheGraphics = cacheImage.getGraphics();
	// Set up what tiles are drawn in which places in the tile cache. 
	// Initially, no tiles are cached (i.e. no tiles are in the cache!).
	tiles = new short[ cols * rows ];
	for (int i = 0; i < cols * rows; i++) {
		tiles[i] = -1;
	}

}

/**
* Clears the dirty flag, then redraws the part of the map that fits
* into the cache at the current scroll position.
**/
public static void redrawDirty(){
	int cols = colCount, rows = rowCount;
	dirty = false;
	// The first visible map column and row come from the scroll position; with 16-pixel tiles and
	// scrollX 40, firstCol is 2.
	firstCol = scrollX / cellWidth;
	firstRow = scrollY / cellHeight;
	// A view past the map's left or top edge is drawn from its first column or row.
	if (firstCol < 0) firstCol = 0;
	if (firstRow < 0) firstRow = 0;
	int endCols = firstCol + cols, endRows = firstRow + rows;
	// Clamping keeps reads inside the map at the right and bottom edges; the remaining cache slots
	// keep what they held.
	if (endCols > frameCols)
		endCols = frameCols;
	if (endRows > frameRows)
		endRows = frameRows;
	int i, j, cacheCol = 0, cacheRow = 0;
	if (mode < 2) {
		// In wrapping mode map column c always lives in slot c % cols, so scrolling later only has
		// to redraw new columns. In centred mode drawing starts at slot 0.
		cacheCol = firstCol % cols;
		cacheRow = firstRow % rows;
	}
	for (i = firstCol; i < endCols; i++) {
		int rowSlot = cacheRow;
		for (j = firstRow; j < endRows; j++) {
			drawTile(i, j, cacheCol, rowSlot);
			rowSlot++;
			if (rowSlot == rows)
				rowSlot = 0;
		}
		cacheCol++;
		if (cacheCol == cols)
			cacheCol = 0;
	}
	// Store current cache status.
	prevCol = firstCol; prevRow = firstRow;
}

/**
* Update the cache by only drawing those areas neighbouring
* the previous viewing area. 
**/
public static void scrollCache(){
	int i, j, cacheCol = 0, cacheRow = 0, endCols = 0, endRows = 0, off = -1;
	byte movedUp = 0, movedDown = 0, movedRight = 0;

	firstCol = scrollX / cellWidth;
	firstRow = scrollY / cellHeight;
	// Nothing is updated while scrolled past the map's left or top edge.
	if (firstCol < 0 || firstRow < 0) return;
	// Same slot mapping as redrawDirty(); both must agree or tiles land in the wrong slot.
	cacheCol = firstCol % colCount; cacheRow = firstRow % rowCount;
	if (prevCol != firstCol) {
		int off2, movedLeft = 0;
		// Moving right, the columns from prevCol + colCount onward are new; moving left, only the
		// columns before prevCol are new.
		if (prevCol < firstCol) { off  = prevCol + colCount; off2 = firstCol - prevCol; movedRight = 1;
		}            else { off2 = prevCol - firstCol; off  = firstCol; movedLeft=1;
		}
		endCols = off + off2;
		endRows = firstRow + rowCount;
		if (endCols > frameCols)
			endCols = frameCols;
		if (endRows > frameRows)
			endRows = frameRows;
		for (i=firstCol; i < endCols; i++) {
			// Columns outside the new range are walked only to keep cacheCol in step with i.
			if (movedRight == 1 && i >= off || movedLeft == 1) {
				int rowSlot = cacheRow;
				for (j=firstRow; j < endRows;j++) {
					drawTile(i,j,cacheCol,rowSlot);
					rowSlot++;
					if (rowSlot==rowCount)
						rowSlot=0;
				}
			}
			cacheCol++;
			if (cacheCol == colCount) cacheCol = 0;
		}
	}
	if (prevRow != firstRow) {
		int rowEnd, rowOff, startCol;
		if ( prevRow < firstRow) {
			rowOff  = prevRow + rowCount; rowEnd = firstRow - prevRow; movedDown = 1;
		} else {
			rowEnd = prevRow - firstRow; rowOff = firstRow; movedUp = 1;
		}
		// The row pass skips columns already redrawn by the column pass so they are not drawn
		// twice.
		startCol = firstCol;         
		if (prevCol > firstCol)
			startCol = endCols;
		endCols = firstCol + colCount;
		if (prevCol < firstCol)
			endCols = off;

		// The column pass stops at the map's right edge, so the slot is taken from startCol.
		cacheCol = startCol % colCount;
		rowEnd += rowOff;
		if (endCols > frameCols) endCols = frameCols;
		if (rowEnd  > frameRows) rowEnd = frameRows;
		for (i = startCol; i < endCols; i++) {
			int rowSlot = cacheRow;
			for (j = firstRow; j < rowEnd; j++) {
				// Moving down, only rows at or past prevRow + rowCount are new; earlier rows are
				// walked only to advance rowSlot.
				if ( movedDown == 1 && j >= rowOff || movedUp == 1) {
					drawTile(i, j, cacheCol, rowSlot);
				}
				rowSlot++; if (rowSlot == rowCount) rowSlot = 0;
			}
			cacheCol++; if (cacheCol == colCount) cacheCol = 0;
		}
	}
	// The next scroll compares against these, so they are stored even when nothing moved.
	prevRow = firstRow;
	prevCol = firstCol;
}

/**
* Draw the map tile at (x, y) into the cache slot (cacheCol, cacheRow),
* unless that slot already holds the same map entry.
**/
private static void drawTile(int x, int y, int cacheCol, int cacheRow) {
	int pos = x + y * frameCols;
	int cacheI = cacheCol + cacheRow * colCount;
	int type, tm, tile;
	if (byteFormat) {
		// A compact entry keeps the flip type in the top 2 bits and the tile in the low 6; e.g.
		// 0x85 is type 2, tile 5. The 16-bit form splits 2 and 14 bits the same way.
		tm = pixelData[pos] & 0xff;
		type = tm >>> 6;
		tile = tm & 0x3f;
	} else {
		tm = pixelShorts[pos] & 0xffff;
		type = tm >>> 14;
		tile = tm & 0x3fff;
	}
	// The cache remembers the whole map entry, flip bits included.
	if (tiles[cacheI] == tm) return;
	tiles[cacheI] = (short) tm;
	drawSprite( cacheCol * cellWidth, cacheRow * cellHeight, tile, type, 0);
}

/**
* Draw a single tile into the cache image in the specified orientation,
* at the (x,y) position.
**/
public static void drawSprite(int x, int y, int tm, int type, int bitwise) {
	Image img = backImage;
	if (backImage == null) img = spriteImage;
	int xx = 0, yy = 0; 
	// Tile numbers from tileStep onward index the second sheet, counting from 0 there.
	if (tm >= tileStep) {
		tm -= tileStep;
		img = spriteImage;
		xx = (tm % spriteSpan) * cellWidth;
		yy = (tm / spriteSpan) * cellHeight;
	} else {
		xx = (tm % tileSpan) * cellWidth;
		yy = (tm / tileSpan) * cellHeight;
	}
	// The clip limits drawing of the whole sheet image to one tile-sized window, so only the
	// chosen tile appears.
	cacheGraphics.setClip(x,y,cellWidth,cellHeight);
	if ( type == 0 ) {
		cacheGraphics.drawImage(img, x - xx, y - yy, Graphics.TOP | Graphics.LEFT);
	}
	DirectGraphics dg = DirectUtils.getDirectGraphics( cacheGraphics );
	// After a flip the tile sits mirrored in the image, so its offset is measured from the
	// opposite edge.
	if (type == 1) dg.drawImage(img, x - (img.getWidth() - xx - cellWidth), y - yy, 0, DirectGraphics.FLIP_HORIZONTAL);
	if (type == 2) dg.drawImage(img, x - xx, y - (img.getHeight() - yy - cellHeight), 0, DirectGraphics.FLIP_VERTICAL);
	if (type == 3) dg.drawImage(img, x - (img.getWidth() - xx - cellWidth), y - (img.getHeight() - yy - cellHeight), 0, DirectGraphics.FLIP_HORIZONTAL + DirectGraphics.FLIP_VERTICAL);
}

/**
* Draw the cache image onto the given surface.
**/
public static void paintCache(Graphics g){
	int cacheX=0, cacheY=0;
	if (mode < 2) {
		// Java's % keeps the sign, so the offset lies between -drawWidth and 0, and the right and
		// bottom copies fill the rest of the view.
		cacheX = -scrollX % drawWidth;
		cacheY = -scrollY % drawHeight;
	} else {
		cacheX = (TileMap.viewWidth - alignedX) >> 1;
		cacheY = (TileMap.viewHeight - alignedY) >> 1;
	}
	
	// The first tile row on screen is a status band; map drawing starts below it.
	g.setClip( 0, cellHeight, viewWidth, viewHeight );
	
	// The cache wraps around, so four copies of it fill the view.
	g.drawImage(cacheImage, cacheX, cacheY + cellHeight, Graphics.LEFT | Graphics.TOP);
	g.drawImage(cacheImage, cacheX + drawWidth, cacheY + cellHeight, Graphics.LEFT | Graphics.TOP); // Right.
	g.drawImage(cacheImage, cacheX, cacheY + drawHeight + cellHeight, Graphics.LEFT | Graphics.TOP); // Bottom.
	g.drawImage(cacheImage, cacheX + drawWidth, cacheY + drawHeight + cellHeight, Graphics.LEFT | Graphics.TOP); // Bottom-Right.
	g.setClip(0,0,128,128);
	g.setColor(0,0,0);
	g.fillRect(0,0,viewWidth,cellHeight);
	g.fillRect(0,viewHeight+cellHeight,viewWidth,cellHeight);
	g.setColor(100,80,0);
	g.drawLine(0, cellHeight-1, 128,cellHeight-1);
	g.drawLine(0,viewHeight+cellHeight, 128,viewHeight+cellHeight);
}

}
