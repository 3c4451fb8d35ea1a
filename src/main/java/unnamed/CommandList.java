package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Packed draw list of shorts replayed by render(). Sprite entries take 3 slots, primitive entries
 * 6 to 8; the buffer holds 300 slots and nothing checks the bound.
 */
public class CommandList {

	private short[] commands;
	public int size;

	public CommandList()
	{
		commands = new short[300];
		size = 0;
	}

	public void addSpriteRef( short frame, short x, short y )
	{
		commands[ size     ] = frame;
		commands[ size + 1 ] = x;
		commands[ size + 2 ] = y;
		size += 3;
	}

	public void addPrimitive( short x, short y, short width, short height, short type, short arg1, short arg2 )
	{
		// A negative arg is treated as absent, so the entry size follows how many args are
		// non-negative; the subtype word lets render() know how far to step.
		// Primitives are stored with a negated type so render() can tell them from sprite frames,
		// which must be zero or above. Type 0 cannot be negated into a negative marker, so it is
		// stored as -(1 << 14) and render() maps it back to 0.
		short marker = (short) (type == 0 ? -(1 << 14) : -type);
		if (arg1 < 0 && arg2 < 0)
		{
			commands[ size     ] = marker;
			commands[ size + 1 ] = 4;
			commands[ size + 2 ] = x;
			commands[ size + 3 ] = y;
			commands[ size + 4 ] = width;
			commands[ size + 5 ] = height;
			size += 6;
		}
		else if (arg2 < 0)
		{
			commands[ size     ] = marker;
			commands[ size + 1 ] = 5;
			commands[ size + 2 ] = x;
			commands[ size + 3 ] = y;
			commands[ size + 4 ] = width;
			commands[ size + 5 ] = height;
			commands[ size + 6 ] = arg1;
			size += 7;
		}
		else
		{
			commands[ size     ] = marker;
			commands[ size + 1 ] = 6;     // Subtype
			commands[ size + 2 ] = x;
			commands[ size + 3 ] = y;
			commands[ size + 4 ] = width;
			commands[ size + 5 ] = height;
			commands[ size + 6 ] = arg1;
			commands[ size + 7 ] = arg2;
			size += 8;
		}
	}

	public void render( Graphics g, SpriteSheet sheet )
	{
		short frame, subtype;
		int i=0;
		while (i < size)
		{
			frame = commands[i];
			SpriteSheet.fullScreen = false;
			// Bit 15 set with bit 14 clear marks a sprite frame to be drawn full screen; clearing
			// bit 15 leaves the plain frame number.
			if ((frame & (1 << 15 | 1 << 14)) == (1 << 15))
			{
				frame = (short) (frame & (~(1 << 15)));
				SpriteSheet.fullScreen = true;
			}
			if( frame > -1 )
			{
				sheet.drawFrame( g, frame, commands[i+1], commands[i+2] );
				i += 3;
			}
			else
			{
				subtype = commands[++i];
				// Undoes the type-0 marker written by addPrimitive.
				if (frame == -(1 << 14)) {
					frame = 0;
				}
				switch(subtype)
				{
					case 4:
						int flags = commands[i+4];
						// Bit 15 of the height word asks for full-screen drawing and is masked off
						// before the height is passed on.
						if ((flags & (1 << 15)) != 0) {
							SpriteSheet.fullScreen = true;
							flags = flags & 0x7FFF;
						}
						TextRenderer.drawText(g, commands[i+1], commands[i+2], commands[i+3], flags, frame);
						i+=5;
						break;
					case 5:
						flags = commands[i+4];
						if ((flags & (1 << 15)) != 0) {
							SpriteSheet.fullScreen = true;
							flags = flags & 0x7FFF;
						}
						TextRenderer.drawTextWithValue(g, commands[i+1], commands[i+2], commands[i+3], flags, frame, commands[i+5]);
						i+=6;
						break;
					case 6:
						flags = commands[i+4];
						if ((flags & (1 << 15)) != 0) {
							SpriteSheet.fullScreen = true;
							flags = flags & 0x7FFF;
						}
						TextRenderer.drawNumber(g, commands[i+1], commands[i+2], commands[i+3], flags, frame, commands[i+5],commands[i+6]);
						i+=7;
						break;
				}
			}
		}
	}

	/**
	 * Keeps the buffer; later adds overwrite the old entries.
	 */
	public void clear()
	{
		size = 0;
	}

}
