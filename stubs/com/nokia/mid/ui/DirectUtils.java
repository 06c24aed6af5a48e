/*
 * Stand-in for the Nokia UI API's DirectUtils, over MIDP 2.0 in MicroEmulator. Mutable images
 * are opaque there: transparent PNG pixels, and the argb of createImage, come out opaque.
 */
package com.nokia.mid.ui;

import java.awt.Color;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.device.DisplayGraphics;
import org.microemu.device.j2se.J2SEDisplayGraphics;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new Direct(g);
	}

	/**
	 * Decodes a PNG into a mutable image.
	 */
	public static Image createImage(byte[] data, int offset, int length) {
		Image png = Image.createImage(data, offset, length);
		Image image = Image.createImage(png.getWidth(), png.getHeight());
		image.getGraphics().drawImage(png, 0, 0, Graphics.TOP | Graphics.LEFT);
		return image;
	}

	/**
	 * A mutable image filled with the colour's RGB.
	 */
	public static Image createImage(int width, int height, int argb) {
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		g.setColor(argb);
		g.fillRect(0, 0, width, height);
		return image;
	}

	static class Direct implements DirectGraphics {
		Graphics graphics;

		Direct(Graphics graphics) {
			this.graphics = graphics;
		}

		public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
				int x, int y, int width, int height, int manipulation, int format) {
			int[] argb = new int[width * height];
			for (int row = 0; row < height; row++) {
				for (int col = 0; col < width; col++) {
					int p = pixels[offset + row * scanlength + col];
					// Each nibble is doubled to a byte: 0xF69E becomes 0xFF6699EE.
					int c = (p & 0xF000) << 16 | (p & 0xF00) << 12 | (p & 0xF0) << 8 | (p & 0xF) << 4;
					c |= c >>> 4;
					if (format == 444 || !transparency)
						c |= 0xFF000000;
					argb[row * width + col] = c;
				}
			}
			// An RGB image drawn with drawImage is clipped, translated and blended.
			graphics.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
		}

		public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width,
				int height, int format) {
			int[] argb = new int[width * height];
			((DisplayGraphics) graphics).getImage().getRGB(argb, 0, width, x, y, width, height);
			for (int row = 0; row < height; row++) {
				for (int col = 0; col < width; col++) {
					// The top nibble of each channel.
					int c = argb[row * width + col];
					// The format argument is not read: every value is packed as 4444 ARGB from the
					// top nibble of each channel, so 0xFF6699EE gives 0xF69E, whereas the Nokia
					// class returns the format asked for.
					pixels[offset + row * scanlength + col] = (short) (c >>> 16 & 0xF000 | c >>> 12 & 0xF00 | c >>> 8 & 0xF0 | c >>> 4 & 0xF);
				}
			}
		}

		public void setARGBColor(int argb) {
			if (graphics instanceof J2SEDisplayGraphics) {
				((J2SEDisplayGraphics) graphics).getGraphics().setColor(new Color(argb, true));
			} else {
				// Only the RGB is kept here, since MIDP setColor ignores the top byte, whereas the
				// Nokia class keeps the alpha for later drawing.
				graphics.setColor(argb);
			}
		}
	}
}
