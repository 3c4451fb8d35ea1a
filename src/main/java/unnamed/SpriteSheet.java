/*
 * Draws single frames cut from one or more PNG sheet images, using a table of fixed-size frame
 * records read from a .bin resource. The constructor calls load() first, because imageCount, read
 * from the file header, sizes the image array. Each record gives the frame's source position, its
 * size with flip bits, its draw offset, and the index of its image. drawFrame() decodes a record,
 * clips the frame into a screen band chosen by the shared fullScreen flag, and draws the whole
 * sheet image shifted so only that frame shows.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteSheet
{
	private byte[] data;
	private Image[] frames;
	private int entryCount;
	private byte imageCount;
        /**
         * Shared by all sheets; CommandList.render sets it before each draw. When it is false,
         * frames move down by TileMap.cellHeight and are clipped to the band below it.
         */
        public static boolean fullScreen;
        private int stride;

	private void load( String filename )
	{
		try
		{
			InputStream file;
			file = getClass().getResourceAsStream( "/" + filename + ".bin" );
			// The entry count is little-endian; for example, bytes 0x2C then 0x01 give 300.
			entryCount = file.read() & 0xff;
			entryCount |= file.read() << 8;
			imageCount = (byte)file.read();
                        // Bytes 4 and 5 carry only two image-index bits, so sheets with more
                        // images need a seventh byte per record.
                        if( imageCount <= 4)
                            stride = 6;
                        else
                            stride = 7;
			data = new byte[ entryCount * stride ];
			new DataInputStream( file ).readFully( data );
			file.close();
		}
		catch( Exception e )
		{
		}
	}

	public SpriteSheet( String filename )
	{
		load( filename );

		frames = new Image[ imageCount ];
		for( int i=0; i < imageCount; i++ )
		{
			String imageName = "/" + filename + Long.toString(i) + ".png";
			try
			{
				frames[i] = Image.createImage( imageName );
			}
			catch( Exception e )
			{
			}
		}
	}

        public int getOffsetX( int id )
	{
                // Shifting left then right sign-extends the low 7 bits and drops the image bit;
                // 0x7E becomes -2, so 2 is returned.
                return -((byte)(data[(id)*stride+4] << 1) >> 1);
	}

        public int getOffsetY( int id )
	{
                return -((byte)(data[(id)*stride+5] << 1) >> 1);
	}

        public int getWidth( int id )
	{
                return data[id*stride+2] & 0x7F;
	}

        public int getHeight( int id )
	{
                return data[id*stride+3] & 0x7F;
	}

        public void drawFrame( Graphics g, int id, int x, int y )
	{
		id = id * stride ;

                byte byte2 = data[id+2];
                byte byte3 = data[id+3];
		// Bit 0 is byte 2's top bit (horizontal flip) and bit 1 is byte 3's top bit (vertical
		// flip).
		int flip = ( (byte2 >>> 7) & 0x01 ) | ( ( byte3 >>> 6 ) & 0x02 );

		int width = byte2 & 0x7F, height = byte3 & 0x7F;

                if(width <=0)
                    return;

                // Flipped drawing needs the full frame size, before clipping, to find the mirrored
                // source position.
                int oldWidth = width, oldHeight=height;

		byte byte4 = data[id+4], byte5 = data[id+5];

		int image = ( (byte4 >>> 7) & 0x01 ) | ( ( byte5 >>> 6 ) & 0x02 );
		if(stride == 7) {
			image |= data[id+6] << 2;
		}

		x = x - (((byte)(byte4 << 1)) >> 1);
		y = y - (((byte)(byte5 << 1)) >> 1);
                if(!fullScreen)
                    y += TileMap.cellHeight;
		// The clip origin is kept apart from x and y, which stay the unclipped drawing position.
		int cX = x;
		int cY = y;
		if( x < 0 )
		{
			width += x; // x is negative, this should equal to subtraction
			cX = 0;
		}
		if( y < 0 )
		{
			height += y;
			cY = 0;
		}
                if(!fullScreen) {
                    if(cY < TileMap.cellHeight) {
                        height -= TileMap.cellHeight - cY;
                        cY = TileMap.cellHeight;
                    }
                    if(cY + height > 96+TileMap.cellHeight) {
                        height = 96+TileMap.cellHeight - cY;
                    }
                }
                else {
                    if(cY + height > 128) {
                        height = 128 - cY;
                    }
                }
                if(cX + width > TileMap.viewWidth) {
                    width = TileMap.viewWidth - cX;
                }

                g.setClip(cX,cY,width,height);

		if( flip == 0 ) {
                    // The clip set above leaves only this frame visible out of the whole sheet
                    // image.
                    g.drawImage(frames[image], x-(data[id]&0xff), y-(data[id+1]&0xff), 0 );
                    return;
                }

		DirectGraphics dg = DirectUtils.getDirectGraphics( g );
                int w = 0, h = 0;
		switch( flip ){
		case 1:
                    // Mirroring moves the frame's left edge in the image; with an image 64 wide,
                    // source x 10 and width 16, w is 38.
                    w = frames[image].getWidth() - (data[id]&0xff) - oldWidth;
                    dg.drawImage(frames[image], x-w, y-(data[id+1]&0xff), 0, DirectGraphics.FLIP_HORIZONTAL);
                    return;
                case 2:
                    h = frames[image].getHeight() - (data[id+1]&0xff) - oldHeight;
                    dg.drawImage(frames[image], x-(data[id]&0xff), y-h, 0, DirectGraphics.FLIP_VERTICAL);
                    return;
                case 3:
                    w = frames[image].getWidth() - (data[id]&0xff) - oldWidth;
                    h = frames[image].getHeight() - (data[id+1]&0xff) - oldHeight;
                    dg.drawImage(frames[image], x-w, y-h, 0, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL);
                    return;
		}
	}
}
