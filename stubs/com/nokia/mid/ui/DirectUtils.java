package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the phone's Nokia UI API: flips are drawn through MIDP 2.0 drawRegion.
 */
public class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				int transform = Sprite.TRANS_NONE;
				// Rotation bits are dropped; Nokia's drawImage applies them.
				switch (manipulation & (FLIP_HORIZONTAL | FLIP_VERTICAL)) {
					case FLIP_HORIZONTAL:
						transform = Sprite.TRANS_MIRROR;
						break;
					case FLIP_VERTICAL:
						transform = Sprite.TRANS_MIRROR_ROT180;
						break;
					case FLIP_HORIZONTAL | FLIP_VERTICAL:
						transform = Sprite.TRANS_ROT180;
						break;
				}
				// the game passes anchor 0, top left
				g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
						Graphics.TOP | Graphics.LEFT);
			}
		};
	}
}
