/*
 * Loads images from a data stream, reads their pixels as 4444 shorts, recolours four marker pixel
 * values into two palette variants, and reads a count-prefixed list of UTF strings. table must be
 * assigned before lookup or remapTiles runs. The loops in remapTiles and readStrings stop early
 * once MathUtil.halt is nonzero.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public class ImageTools {

	/**
	 * Marker pixels matched in remapTiles: TILE_A picks palette row 0, TILE_C row 1, TILE_B row 2
	 * and TILE_D row 3.
	 */
	static final int TILE_A = -2402;
	static final int TILE_B = -3220;
	static final int TILE_C = -1280;
	static final int TILE_D = -2048;
	/**
	 * Holds four entries per palette index and starts null.
	 */
	public static short[] table=null;

	/**
	 * Loads an image from the data stream.
	 * 
	 * @param data
	 *            the input stream
	 * @param useData
	 *            whether the image length is read from the stream
	 * @return the loaded image
	 */
	public static Image readImage(DataInputStream data, boolean useData)
			throws Exception {

		int imageLength;
		if (useData) {
			imageLength = data.readShort();
		} else {
			// Without a length prefix, a fixed 4096-byte block is read.
			imageLength = 4096;
		}
		byte[] imageBytes = new byte[imageLength];
		data.readFully(imageBytes);
		Image image = DirectUtils.createImage(imageBytes, 0, imageBytes.length);
		imageBytes = null;
		return image;
	}

	public static short[] readPixels(Image image) {
		DirectGraphics dg = DirectUtils.getDirectGraphics(image.getGraphics());
		short[] imagePixels = new short[image.getWidth() * image.getHeight()];

		// With format 4444 and scanline equal to the width, pixels land row-major, one short each.
		dg.getPixels(imagePixels, 0, image.getWidth(), 0, 0, image.getWidth(),
				image.getHeight(), 4444);

		dg = null;
		return imagePixels;
	}

	/**
	 * Utility method to access the colour table.
	 * 
	 * @param index
	 *            palette index
	 * @param row
	 *            row offset
	 * @return the color value
	 */
	public static short lookup(int index, int row) {
		// For example, index 2 and row 3 read table[11].
		return table[(index * 4) + row];
	}

	public static short[][] remapTiles(short pixels[], int paletteA, int paletteB) {
		// Slot 0 is recoloured with paletteA and slot 1 with paletteB; other pixels are copied
		// unchanged into both.
		short[][] tilePixels = new short[2][pixels.length];
		short rowA0 = lookup(paletteA,0);
		short rowB0 = lookup(paletteB,0);
		short rowA1 = lookup(paletteA, 1);
		short rowB1 = lookup(paletteB, 1);

		for (int i = 0; i < pixels.length; i++) {
			switch (pixels[i]) {
			case TILE_D:
				tilePixels[0][i] = lookup(paletteA,3);
				tilePixels[1][i] = lookup(paletteB,3);

				break;
			case TILE_C:
				tilePixels[0][i] = rowA1;
				tilePixels[1][i] = rowB1;
				break;
			case TILE_B:
				tilePixels[0][i] = lookup(paletteA,2);
				tilePixels[1][i] = lookup(paletteB,2);
				break;
			case TILE_A:
				tilePixels[0][i] = rowA0;
				tilePixels[1][i] = rowB0;
				break;
			default:
				tilePixels[0][i] = pixels[i];
				tilePixels[1][i] = pixels[i];
				break;
			}
			if( MathUtil.halt !=0){
				// Stopping here leaves later entries of both arrays zero.
				break;
			}
		}
return tilePixels;
	}

	public static String[] readStrings(DataInputStream is) throws Exception {
		String buf[] = null;

		int nStrings = is.readInt();
		buf = new String[nStrings];

		for (int i = 0; i < nStrings; ++i) {
			buf[i ] = is.readUTF();
			if (MathUtil.halt != 0) {
				break;
			}
		}

		// The caller's stream is closed, so nothing more can be read from it.
		is.close();
		is = null;
		System.gc();
return buf;
	}
}
