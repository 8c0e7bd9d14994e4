package com.pelvenor.detection;

import android.graphics.Bitmap;

public class ImageProcessing {

	/**
	 * Decodes a camera preview frame in NV21 (YUV420SP) to ARGB pixels.
	 */
	public static int[] decodeYUV420SPtoRGB(byte[] yuv420sp, int width, int height) {
		if (yuv420sp == null)
			return null;
		final int frameSize = width * height;
		int[] rgb = new int[frameSize];
		for (int j = 0, yp = 0; j < height; j++) {
			int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
			for (int i = 0; i < width; i++, yp++) {
				int y = (0xff & yuv420sp[yp]) - 16;
				if (y < 0)
					y = 0;
				if ((i & 1) == 0) {
					v = (0xff & yuv420sp[uvp++]) - 128;
					u = (0xff & yuv420sp[uvp++]) - 128;
				}
				int y1192 = 1192 * y;
				int r = clamp(y1192 + 1634 * v);
				int g = clamp(y1192 - 833 * v - 400 * u);
				int b = clamp(y1192 + 2066 * u);
				rgb[yp] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
			}
		}
		return rgb;
	}

	private static int clamp(int value) {
		return value < 0 ? 0 : value > 262143 ? 262143 : value;
	}

	/**
	 * Returns a mutable bitmap of the given pixels, so that text can be drawn on it.
	 */
	public static Bitmap rgbToBitmap(int[] rgb, int width, int height) {
		if (rgb == null)
			return null;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(rgb, 0, width, 0, 0, width, height);
		return bitmap;
	}
}
