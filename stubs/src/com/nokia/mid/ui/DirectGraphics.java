/*
 * Stand-in for the Nokia UI API's com.nokia.mid.ui.DirectGraphics (an interface there, a class
 * here), with only what the game calls: ARGB colours, translucent polygons and flipped images,
 * drawn on the java.awt.Graphics2D behind the emulator's Graphics (see DirectUtils).
 */
package com.nokia.mid.ui;

import java.awt.Color;
import java.awt.Graphics2D;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
	public static final int FLIP_HORIZONTAL = 8192;
	public static final int FLIP_VERTICAL = 16384;
	public static final int ROTATE_180 = 180;

	private final Graphics2D g;

	DirectGraphics(Graphics g) {
		this.g = (Graphics2D) DirectUtils.call(g, "getGraphics");
	}

	/** The colour, alpha included, of the fills and lines that follow on the same Graphics. */
	public void setARGBColor(int argb) {
		this.g.setColor(new Color(argb, true));
	}

	public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb) {
		int[] px = new int[n];
		int[] py = new int[n];
		for (int i = 0; i < n; i++) {
			px[i] = xs[i] + xOffset;
			py[i] = ys[i] + yOffset;
		}
		Color old = this.g.getColor();
		this.g.setColor(new Color(argb, true));
		this.g.fillPolygon(px, py, n);
		this.g.setColor(old);
	}

	/** manipulation: 0, FLIP_HORIZONTAL, FLIP_VERTICAL, ROTATE_180 or a flip plus ROTATE_180. */
	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		int w = img.getWidth();
		int h = img.getHeight();
		if ((anchor & Graphics.RIGHT) != 0) {
			x -= w;
		} else if ((anchor & Graphics.HCENTER) != 0) {
			x -= w / 2;
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= h;
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= h / 2;
		}
		boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
		boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
		if ((manipulation & 0x1FFF) == ROTATE_180) {
			flipH = !flipH;
			flipV = !flipV;
		}
		java.awt.Image src = (java.awt.Image) DirectUtils.call(img, "getImage");
		this.g.drawImage(src, flipH ? x + w : x, flipV ? y + h : y, flipH ? x : x + w, flipV ? y : y + h,
				0, 0, w, h, null);
	}
}
