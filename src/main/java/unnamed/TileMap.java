/*
 * Static state for a scrolling background and the camera over it. loadImage reads a PNG resource
 * into imageBytes; extractPalette and restorePalette copy the 772 bytes after its palette chunk
 * tag out and back; createImage turns the bytes into the background or sprite image and frees
 * them. loadData reads a grid of cells (byte or 16-bit little-endian entries, plus an optional
 * mask), and updateCamera derives the map size and camera limits from it and the view size. Each
 * frame, update eases the camera toward its target, passes the scroll offset to TileRenderer and
 * updates the sprites; draw paints the TileRenderer cache and then, when drawEnabled, the sprites.
 */
package unnamed;

import MyGame.CGame;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class TileMap {
	
	/**
	 * One byte per cell when byteFormat is true. Otherwise pixelShorts holds 16-bit cells, and
	 * whichever array is unused is null.
	 */
	public static byte[] pixelData;
	public static short[] pixelShorts;
	public static short[] tiles;
	public static boolean byteFormat;
	/**
	 * One byte per cell. It stays all zero when the file has no mask section.
	 */
	public static byte[] mask;
	public static int viewWidth;
	public static int viewHeight;
	/**
	 * Grid size in cells. cellWidth and cellHeight give the cell size in pixels.
	 */
	public static int frameCols;
	public static int frameRows;
	public static int frameCount;
	public static int mapPixelWidth;
	public static int mapPixelHeight;
	public static int cellWidth;
	public static int cellHeight;
	/**
	 * View size, plus one cell when the view is not a whole number of cells; for example, 130 with
	 * 16-pixel cells gives 146.
	 */
	public static int alignedX;
	public static int alignedY;
	/**
	 * Camera limits in 1/128 pixels, half a view inside each map edge.
	 */
	public static int minCamX;
	public static int maxCamX;
	public static int minCamY;
	public static int maxCamY;
	public static int tileCol;
	public static int tileRow;
	public static int colCount;
	public static int rowCount;
	public static int drawWidth;
	public static int drawHeight;
	public static int spriteSpan;
	public static int tileSpan;
	public static int tileStep;
	public static int scrollX;
	public static int scrollY;
	/**
	 * Camera position in 1/128 pixels, eased toward targetPosX and targetPosY by update.
	 */
	public static int posX;
	public static int posY;
	public static int targetPosX;
	public static int targetPosY;
	public static int deltaX;
	public static int deltaY;
	/**
	 * Each update closes 1/smoothing of the remaining gap, so with 8 a gap of 800 moves 100.
	 * Integer division means a gap smaller than smoothing does not move.
	 */
	public static int smoothing = 8;
	public static int offsetX;
	public static int offsetY;
	public static int originX;
	public static int originY;
	public static Image backImage;
	public static Image spriteImage;
	public static byte[] imageBytes;
	public static byte[] saveBuffer;
	private static int imageLength = 0;
	private static boolean initialized = false;
	public static boolean updateEnabled = false;
	public static boolean drawEnabled = false;
	public static boolean pauseFlag = false;
	 
	    public static void loadImage(String filename) {
	        // One read fills this fixed 9600-byte buffer, so imageLength is whatever that read
	        // returns, at most 9600.
	        TileMap.imageBytes = new byte[9600];
	        InputStream stream;
	        // The class of sprites[0] serves only to locate the resource.
	        Object sprite = ScriptSprite.sprites[0];
	        stream = sprite.getClass().getResourceAsStream("/" + filename + ".png");
	        if(stream == null) {
	            System.err.println("Failed reading InputStream: " + filename + ".png");
	            CGame.requestExit();
	        }

	        try {
	        	  TileMap.imageLength = stream.read(TileMap.imageBytes);
	        	  stream.close();
	        }
	        catch(Exception e) {
	        }
	    }
	    public static void extractPalette() {
	        TileMap.saveBuffer = new byte[772];
	        int target = 0;
	        // Requires loadImage to have run. The saved copy lets restorePalette write the same
	        // bytes back later.
	        int source = TileMap.findPaletteOffset();
	        int i;
	        for(i = 0; i < 772; ++i) {
	            TileMap.saveBuffer[target] = TileMap.imageBytes[source];
	            ++source;
	            ++target;
	        }

	    }
	    public static void restorePalette() {
	        int source = 0;
	        // Needs extractPalette first and imageBytes still present, so it must run before
	        // createImage frees them.
	        int target = TileMap.findPaletteOffset();
	        int i;
	        for(i = 0; i < 772; ++i) {
	            TileMap.imageBytes[target] = TileMap.saveBuffer[source];
	            ++target;
	            ++source;
	        }

	        TileMap.saveBuffer = null;
	        System.gc();
	        System.gc();
	    }

	    // returns the offset just past the "PLTE" chunk tag
	    private static int findPaletteOffset() {
	        int matched = 0;
	        int pos = 0;
	        byte[] chunkType = new byte[]{80, 76, 84, 69};
	        byte found = 0;
	        // The scan restarts the match on any mismatch and stops only on a full match, so
	        // imageBytes must contain the tag.
	        while(found == 0) {
	            if(chunkType[matched] == TileMap.imageBytes[pos]) {
	                ++matched;
	                if(matched == 4) {
	                    matched = 0;
	                    found = 1;
	                }
	            }
	            else {
	                matched = 0;
	            }

	            ++pos;
	        }

	        return pos;
	    }

	    public static void createImage(int target, int x, int y) {
	        switch(target) {
	            case 0: {
	                TileMap.backImage = Image.createImage(TileMap.imageBytes, 0, TileMap.imageLength);
	                break;
	            }
	            case 1: {
	                TileMap.spriteImage = Image.createImage(TileMap.imageBytes, 0, TileMap.imageLength);
	                break;
	            }
	        }

	        // Each createImage consumes the loaded bytes, so the next image needs a fresh
	        // loadImage.
	        TileMap.imageLength = 0;
	        TileMap.imageBytes = null;
	        System.gc();
	        System.gc();
	    }

	    /**
	     * Layout: column count, row count, cell width and cell height (one byte each); a format
	     * byte, where 1 means one byte per cell and anything else means two bytes with the low
	     * byte first; the cells in order; then a mask flag byte, where 1 means one mask byte per
	     * cell follows. Always returns true, because failures call CGame.requestExit instead.
	     */
	    public static boolean loadData(String filename, int index, int spriteIndex) {
	        int i;
	        InputStream stream;
	        Object sprite = ScriptSprite.sprites[spriteIndex];
	        stream = sprite.getClass().getResourceAsStream("/" + filename + ".bin");
	        if(stream == null) {
	            CGame.requestExit();
	        }

	        try {
	        	 TileMap.frameCols = stream.read();
		            TileMap.frameRows = stream.read();
		            TileMap.cellWidth = stream.read();
		            TileMap.cellHeight = stream.read();
		            // For example, 20 columns by 15 rows give 300 cells.
		            TileMap.frameCount = TileMap.frameCols * TileMap.frameRows;
		            if(((byte)stream.read())== 1) {
		                TileMap.pixelData = new byte[TileMap.frameCount];
		                TileMap.pixelShorts = null;
		                TileMap.byteFormat = true;
		                for(i = 0; i < TileMap.frameCount; ++i) {
		                    TileMap.pixelData[i] = ((byte)stream.read());
		                }
		            }
		            else {
		                TileMap.pixelShorts = new short[TileMap.frameCount];
		                TileMap.pixelData = null;
		                TileMap.byteFormat = false;
		                for(i = 0; i < TileMap.frameCount; ++i) {
		                    // The low byte is masked to 0 to 255 and the high byte shifted in, so
		                    // bytes 0x34 and 0x12 give 0x1234. A high byte of 0x80 or more gives a
		                    // negative short.
		                    TileMap.pixelShorts[i] = ((short)(((byte)stream.read()) & 255));
		                    TileMap.pixelShorts[i] |= ((short)(((byte)stream.read()) << 8));
		                }
		            }

		            TileMap.mask = new byte[TileMap.frameCount];
		            if(((byte)stream.read())== 1) {
		                for(i = 0; i < TileMap.frameCount; ++i) {
		                    TileMap.mask[i] = ((byte)stream.read());
		                }
		            }

		            stream.close();
		            stream = null;
	        }
	        catch(Exception e) {
	            CGame.requestExit();
	        }

	        return true;
	    }
	    
	    public static void updateCamera() {
	        // Needs loadData and viewWidth and viewHeight set first.
	        TileMap.mapPixelWidth = TileMap.frameCols * TileMap.cellWidth;
	        TileMap.mapPixelHeight = TileMap.frameRows * TileMap.cellHeight;
	        if(TileMap.viewWidth % TileMap.cellWidth == 0) {
	            TileMap.alignedX = TileMap.viewWidth;
	        }
	        else {
	            TileMap.alignedX = TileMap.viewWidth + TileMap.cellWidth;
	        }

	        if(TileMap.viewHeight % TileMap.cellHeight == 0) {
	            TileMap.alignedY = TileMap.viewHeight;
	        }
	        else {
	            TileMap.alignedY = TileMap.viewHeight + TileMap.cellHeight;
	        }

	        // For example, viewWidth 128 and a 320-pixel map give minCamX 8192 (64 px) and maxCamX
	        // 40960 - 8192 = 32768 (256 px).
	        TileMap.minCamX = TileMap.viewWidth << 6;
	        TileMap.maxCamX = (TileMap.mapPixelWidth << 7) - TileMap.minCamX;
	        TileMap.minCamY = TileMap.viewHeight << 6;
	        TileMap.maxCamY = (TileMap.mapPixelHeight << 7) - TileMap.minCamY;
	        TileMap.tileCol = TileMap.alignedX / TileMap.cellWidth;
	        TileMap.tileRow = TileMap.alignedY / TileMap.cellHeight;
	        // One extra column and row, so with 9 columns of 16 pixels drawWidth is 10 * 16 = 160.
	        TileMap.colCount = TileMap.tileCol + 1;
	        TileMap.rowCount = TileMap.tileRow + 1;
	        TileMap.drawWidth = TileMap.colCount * TileMap.cellWidth;
	        TileMap.drawHeight = TileMap.rowCount * TileMap.cellHeight;
	    }
	    
	    public static void clampCamera() {
	        // Clamps the target, not posX. Since easing never overshoots, posX stays inside the
	        // limits once it starts inside them.
	        if(TileMap.targetPosX < TileMap.minCamX) {
	            TileMap.targetPosX = TileMap.minCamX;
	        }
	        else if(TileMap.targetPosX > TileMap.maxCamX) {
	            TileMap.targetPosX = TileMap.maxCamX;
	        }

	        if(TileMap.targetPosY < TileMap.minCamY) {
	            TileMap.targetPosY = TileMap.minCamY;
	        }
	        else if(TileMap.targetPosY > TileMap.maxCamY) {
	            TileMap.targetPosY = TileMap.maxCamY;
	        }
	    }
	   
	    public static void update() {
	        if(TileMap.updateEnabled) {
	            // Only mode 0 eases the camera. Other modes use posX and posY as they are.
	            if(TileRenderer.mode == 0) {
	                TileMap.deltaX = TileMap.targetPosX - TileMap.posX;
	                TileMap.deltaY = TileMap.targetPosY - TileMap.posY;
	                TileMap.posX += TileMap.deltaX / TileMap.smoothing;
	                TileMap.posY += TileMap.deltaY / TileMap.smoothing;
	            }

	            // Precedence makes this (posX - originX) >> 7, in whole pixels; for example, 8320
	            // gives 65.
	            TileMap.scrollX = TileMap.posX - TileMap.originX >> 7;
	            TileMap.scrollY = TileMap.posY - TileMap.originY >> 7;
	            TileRenderer.scrollCache();
	        }

	        // Sprites update even when updateEnabled is false.
	        ScriptSprite.updateSprites();
	    }
	    public static void draw(Graphics g) {
	        TileRenderer.paintCache(g);
	        if(TileMap.drawEnabled) {
	            ScriptSprite.paint(g);
	        }

	    }

	    
	
}
