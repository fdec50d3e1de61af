/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils: a DirectGraphics for a
 * Graphics, and mutable images that start filled with an ARGB value (0 = fully transparent) and
 * keep their alpha when drawn.
 *
 * The emulator's MIDlet class loader loads these stand-ins with the game and gives them their own
 * copies of the emulator's classes, so they reach the emulator's Graphics and Image objects by
 * reflection only: J2SEDisplayGraphics.getGraphics() is the java.awt.Graphics2D behind a Graphics,
 * getImage() the java.awt.Image behind an Image.
 */
package com.nokia.mid.ui;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}

	/** The emulator's mutable image (J2SEMutableImage) with its opaque buffer swapped for ARGB. */
	public static Image createImage(int width, int height, int argb) {
		Image image = Image.createImage(1, 1);
		BufferedImage buffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				buffer.setRGB(x, y, argb);
			}
		}
		try {
			Field img = image.getClass().getDeclaredField("img");
			img.setAccessible(true);
			img.set(image, buffer);
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
		return image;
	}

	static Object call(Object target, String method) {
		try {
			return target.getClass().getMethod(method, new Class[0]).invoke(target, new Object[0]);
		} catch (Exception e) {
			throw new RuntimeException(e.toString());
		}
	}
}
