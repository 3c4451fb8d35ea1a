/*
 * Draws strings from a text resource using a bitmap font held in a SpriteSheet. init loads the
 * text, then derives a pixel advance for each glyph, a 256-entry table from character codes to
 * glyph frames, and the width and height of every text block; the static draw methods lay out
 * glyphs from these tables. Text blocks are addressed by negated id, '|' ends a line and '^' marks
 * where drawTextWithValue inserts a number. Each glyph is drawn as its frame plus, when that frame
 * has width, the frame frameOffset further on. All methods share the static index and charIndex
 * counters, so calls must not interleave across threads.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class TextRenderer {
	public static String[] lines;
	/**
	 * Per block, the pixel width of its widest line, less one.
	 */
	public static short[] blockWidths;
	/**
	 * Per block, lineHeight times the number of '|' line ends.
	 */
	public static short[] blockHeights;
	private static int textCount;
	/**
	 * Distance from a glyph frame to its second frame in the sheet, and also the length of
	 * charWidths.
	 */
	private static int frameOffset;
	/**
	 * Maps character codes 0 to 255 to absolute frame indexes in glyphs. Subtract baseChar to
	 * index charWidths.
	 */
	public static short[] charMap;
	public static byte[] charWidths;
	public static SpriteSheet glyphs;
	public static int baseChar;
	private static boolean ready;
	/**
	 * Loop counters shared by init, loadText and the draw methods.
	 */
	private static int index;
	private static int charIndex;
	public static int lineHeight;

	public TextRenderer() {
		ready = false;
	}

	public void init(int firstChar, SpriteSheet sheet) {
		int glyph = 0;
		baseChar = firstChar;
		glyphs = sheet;
		frameOffset = 192;
		// Must run before the arrays below, which are sized by the textCount it reads.
		loadText("text.txt");
		
		charWidths = new byte[frameOffset];
		charMap = new short[256];
		blockWidths = new short[textCount];
		blockHeights = new short[textCount];
		
		for(index = 1; index < frameOffset; index++) {
			glyph = index + baseChar;
			int offsetX = TextRenderer.glyphs.getOffsetX(glyph);
			int frameX = TextRenderer.glyphs.getOffsetX(glyph + frameOffset);
			int right = TextRenderer.glyphs.getOffsetX(glyph) + TextRenderer.glyphs.getWidth(glyph);
			int frameRight = TextRenderer.glyphs.getOffsetX(glyph + frameOffset) + TextRenderer.glyphs.getWidth(glyph + frameOffset);
			
			// a glyph with a second frame takes the width of both frames together
			if(frameX != frameRight) {
				// For example, a first frame at x 1 with width 6 (right edge 7) and a second at x
				// 0 with width 8 (right edge 8) give 8 - 0 - 1 = 7.
				charWidths[index] = (byte) (Math.max(right, frameRight) - Math.min(offsetX, frameX) - 1);
			} else {
				// For a single frame the advance is its width less one, so a width of 6 gives 5.
				charWidths[index] = (byte) (right - offsetX - 1);
			}
		}
		
		// Relative glyph 0 is code 32 (space) and 33 is code 65 ('A'). The space gets two thirds
		// of the advance of 'A' minus one; for example, 9 gives 18/3 - 1 = 5.
		charWidths[0] = (byte) (charWidths[33] * 2 / 3 - 1);
		// The line height is 1.25 times the height of 'A'; for example, 8 gives 80 >> 3 = 10.
		lineHeight = TextRenderer.glyphs.getHeight(baseChar + 33) * 10 >> 3;
		
		for(index = 0; index < 256; index++) {
			// Codes 32 to 126 map to relative frames 0 to 94, and 160 to 255 map to 96 to 191, so
			// every frame is below frameOffset. Codes 0 to 31 get the frame baseChar+191 left over
			// from the width loop, and codes 127 to 159 repeat the frame of code 126.
			if(index >= 32 && index <= 126) {
				glyph = baseChar - 32 + index;
			} else if(index >= 160 && index <= 255) {
				glyph = baseChar - 64 + index;
			}
			// codes outside both ranges keep the previous glyph
			charMap[index] = (short) glyph;
		}
		
		 for(index = 0; index < textCount; index++) {
	            int lineCount = 0;
	            int lineWidth = 0;
	            blockWidths[index] = 0;
	            charIndex = 0;

	            // Measures each line with the same advances the draw methods use. A '^' is
	            // reserved as three advances of '0' (relative glyph 16).
	            while(charIndex < TextRenderer.lines[index].length()) {
	                char ch = TextRenderer.lines[index].charAt(charIndex);
	                int code = TextRenderer.charMap[ch];
	                if(ch == '|') {
	                    ++lineCount;
	                    if(blockWidths[index] < lineWidth) {
	                        blockWidths[index] = (short) lineWidth;
	                    }

	                    lineWidth = 0;
	                } else if(ch != '^') {
	                    lineWidth += TextRenderer.charWidths[code - TextRenderer.baseChar];
	                } else {
	                    lineWidth += 3 * TextRenderer.charWidths[16];
	                }

	                ++charIndex;
	            }

	            if(blockWidths[index] < lineWidth) {
	                blockWidths[index] = (short) lineWidth;
	            }

	            // Minus one matches the --lineWidth in drawTextWithValue, and an empty block stays
	            // 0 instead of becoming -1.
	            if(blockWidths[index] > 0) {
	                --blockWidths[index];
	            }

	            // Because loadText ends every line with '|', lineCount is at least 1. A
	            // single-line block therefore has height lineHeight, which is the case
	            // drawTextWithValue draws directly.
	            blockHeights[index] = (short) (TextRenderer.lineHeight * lineCount);
	        }

	        ready = true;

	    }

	    /**
	     * The first line holds the block count as decimal text, and each following line is one
	     * block. If reading the header throws, the default "0" gives zero blocks.
	     */
	    private boolean loadText(String filename) {
	        String header = "0";
	        InputStream stream;
	        
	        stream = this.getClass().getResourceAsStream("/" + filename);
	        try {
	          header = this.readLine(stream);
	        } catch(Exception e) {
	        }

	        textCount = Integer.parseInt(header);
	        lines = new String[textCount];
	        header = null;
	        try {
	            index = 0;
	                while(index < textCount) {
	                lines[index] = this.readLine(stream);
	                // The appended '|' guarantees that every block ends a line, which the drawing
	                // loop needs in order to flush the final line.
	                if(!lines[index].endsWith("|")) {
	                    lines[index] += "|";
	                }

	                ++index;
	            }

	            stream.close();
	            stream = null;
	        } catch(Exception e) {
	            return false;
	        }

	        return true;
	    }

	    /**
	     * Reads bytes up to '\n' and drops 13 ('\r'). A byte of 0 or the end of the stream (-1)
	     * also ends the line, so reading past the end yields empty strings. Bytes become chars one
	     * to one, without charset decoding, and a null stream gives null.
	     */
	    private String readLine(InputStream inputStream) throws IOException {
	        String line;
	        StringBuffer buffer = new StringBuffer();
	        
	        if (inputStream != null)
	        {
	            while (true)
	            {
	                int character = inputStream.read();	               
	                if (character == 13)
	                {
	                    continue;
	                }          
	                else if(character == '\n' || character <= 0) {
	                	 line = buffer.toString();
	                     break;
	                	}
	                buffer.append(((char)character));
	            }
	        }
	        else
	        {
	            line = null;
	        }
	          return line;
	        }

	    public static void drawText(Graphics g, int x, int y, int align, int valign, int negatedId) {
	    	// -999999 is the sentinel for no value.
	    	TextRenderer.drawTextWithValue(g, x, y, align, valign, negatedId, -999999);
	    }

	    public static void drawTextWithValue(Graphics g, int x, int y, int align, int valign, int negatedId, int value) {
	        int first = 0;
	        int[] glyphBuffer = new int[64];
	        int glyphCount = 0;
	        int lineWidth = 0;
	        boolean lineEnd = false;
	        // Text ids arrive negated; for example, negatedId -3 draws block 3.
	        int textIndex = -negatedId;
	        // lineY starts half a line below y. valign 1 moves it up by half the block height and
	        // 2 by the whole height; for example, lineHeight 10 with a 30-pixel block and valign 1
	        // give y - 10.
	        int lineY = y + (TextRenderer.lineHeight >> 1);
	        switch(valign) {
	            case 1: {
	                lineY -= TextRenderer.blockHeights[textIndex] >> 1;
	                break;
	            }
	            case 2: {
	                lineY -= TextRenderer.blockHeights[textIndex];
	                break;
	            }
	        }

	        int length = TextRenderer.lines[textIndex].length();
	        // single-line text without a value is drawn straight from the string
	        if(TextRenderer.blockHeights[textIndex] == TextRenderer.lineHeight && value == -999999) {
	            // drawX is shifted back by the first glyph's frame offset, and align 1 or 2 then
	            // centres or right-aligns blockWidths on x.
	            int drawX = x - TextRenderer.glyphs.getOffsetX(TextRenderer.charMap[TextRenderer.lines[textIndex].charAt(0)]);
	            switch(align) {
	                case 1: {
	                    drawX -= TextRenderer.blockWidths[textIndex] >> 1;
	                    break;
	                }
	                case 2: {
	                    drawX -= TextRenderer.blockWidths[textIndex];
	                    break;
	                }
	            }

	            TextRenderer.charIndex = 0;
	            // Stops before the final character, the '|' that loadText guarantees.
	            while(TextRenderer.charIndex < length - 1) {
	                short glyph = TextRenderer.charMap[TextRenderer.lines[textIndex].charAt(TextRenderer.charIndex)];
	                TextRenderer.glyphs.drawFrame(g, glyph, drawX, lineY);
	                if(TextRenderer.glyphs.getWidth(glyph) != 0) {
	                    TextRenderer.glyphs.drawFrame(g, TextRenderer.frameOffset + glyph, drawX, lineY);
	                }

	                drawX += TextRenderer.charWidths[glyph - TextRenderer.baseChar];
	                ++TextRenderer.charIndex;
	            }

	            return;
	        }

	        String digits = "";
	        if(value != -999999) {
	            digits = Integer.toString(value);
	        }

	        TextRenderer.index = 0;
	        while(TextRenderer.index < length) {
	            char ch = TextRenderer.lines[textIndex].charAt(TextRenderer.index);
	            if(ch == '|') {
	                lineEnd = true;
	            } else if(ch == '^' && value != -999999) {
	                // first is always 0, so the whole number is inserted, including a '-' sign.
	                for(TextRenderer.charIndex = first; TextRenderer.charIndex < digits.length(); ++TextRenderer.charIndex) {
	                    short glyph = TextRenderer.charMap[digits.charAt(TextRenderer.charIndex)];
	                    glyphBuffer[glyphCount] = glyph;
	                    lineWidth += TextRenderer.charWidths[glyph - TextRenderer.baseChar];
	                    ++glyphCount;
	                }
	            } else {
	                short glyph = TextRenderer.charMap[ch];
	                glyphBuffer[glyphCount] = glyph;
	                lineWidth += TextRenderer.charWidths[glyph - TextRenderer.baseChar];
	                ++glyphCount;
	            }

	            // At each '|' the glyphs collected so far are drawn as one line and the buffer
	            // restarts. glyphBuffer holds at most 64 glyphs per line.
	            if(lineEnd) {
	                --lineWidth;
	                // The width after the decrement above matches blockWidths. Align 1 centres the
	                // line on x and 2 right-aligns it; for example, width 41 shifts the line left
	                // by 20 when centred.
	                int drawX = x - TextRenderer.glyphs.getOffsetX(glyphBuffer[first]);
	                switch(align) {
	                    case 1: {
	                        drawX -= lineWidth >> 1;
	                        break;
	                    }
	                    case 2: {
	                        drawX -= lineWidth;
	                        break;
	                    }
	                }

	                TextRenderer.charIndex = 0;
	                while(TextRenderer.charIndex < glyphCount) {
	                    int glyph = glyphBuffer[TextRenderer.charIndex];
	                    TextRenderer.glyphs.drawFrame(g, glyph, drawX, lineY);
	                    if(TextRenderer.glyphs.getWidth(glyph) != 0) {
	                        TextRenderer.glyphs.drawFrame(g, glyph + TextRenderer.frameOffset, drawX, lineY);
	                    }

	                    drawX += TextRenderer.charWidths[glyph - TextRenderer.baseChar];
	                    ++TextRenderer.charIndex;
	                }

	                lineY += TextRenderer.lineHeight;
	                lineWidth = 0;
	                glyphCount = 0;
	                lineEnd = false;
	            }

	            ++TextRenderer.index;
	        }

	    }

	    /**
	     * Draws -negatedValue in fixed cells as wide as the advance of '0', padded on the left to
	     * digits characters with '0' when padWithZero is 1 and with spaces otherwise. For example,
	     * -42 with 4 digits and zero padding draws "0042".
	     */
	    public static void drawNumber(Graphics g, int x, int y, int align, int valign, int negatedValue, int digits, int padWithZero) {
	        byte digitWidth = TextRenderer.charWidths[16];
	        String number = Integer.toString(-negatedValue);
	        StringBuffer buffer = new StringBuffer(number);
	        int padding = digits - buffer.length();
	        TextRenderer.index = 0;
	        while(TextRenderer.index < padding) {
	            if(padWithZero == 1) {
	                buffer.insert(0, "0");
	            } else {
	                buffer.insert(0, " ");
	            }

	            ++TextRenderer.index;
	        }

	        int length = buffer.length();
	        // The alignment width comes from the requested digit count, not the string length, so
	        // a longer number runs past the right side of the box. For example, a cell of 6 and 4
	        // digits give 23.
	        int totalWidth = digits * digitWidth - 1;
	        int drawX = x - TextRenderer.glyphs.getOffsetX(TextRenderer.baseChar + 16);
	        switch(align) {
	            case 1: {
	                drawX -= totalWidth >> 1;
	                break;
	            }
	            case 2: {
	                drawX -= totalWidth;
	                break;
	            }
	        }

	        int drawY = y;
	        // valign 0 draws at y plus half a line, 1 at y and 2 at y minus half a line, the same
	        // offsets drawTextWithValue gives a one-line block.
	        switch(valign) {
	            case 0: {
	                drawY += TextRenderer.lineHeight >> 1;
	                break;
	            }
	            case 2: {
	                drawY -= TextRenderer.lineHeight >> 1;
	                break;
	            }
	        }

	        TextRenderer.index = 0;
	        while(TextRenderer.index < length) {
	            short glyph = TextRenderer.charMap[buffer.charAt(TextRenderer.index)];
	            // narrow digits are centred in the fixed digit cell
	            int center;
	            if(TextRenderer.charWidths[glyph - TextRenderer.baseChar] < digitWidth) {
	                // For example, a cell of 6 and a glyph 4 wide give (6-4) >> 1 = 1.
	                center = digitWidth - TextRenderer.charWidths[glyph - TextRenderer.baseChar] >> 1;
	            } else {
	                center = 0;
	            }

	            TextRenderer.glyphs.drawFrame(g, glyph, drawX + center, drawY);
	            if(TextRenderer.glyphs.getWidth(glyph) != 0) {
	                TextRenderer.glyphs.drawFrame(g, glyph + TextRenderer.frameOffset, drawX + center, drawY);
	            }

	            drawX += digitWidth;
	            ++TextRenderer.index;
	        }
	    }
	}
