package com.pelvenor.detection;

public class MotionDetection {

	/**
	 * Counts the pixels that differ from the previous picture; -1 when there is no previous
	 * picture of the same size to compare with.
	 */
	public static int detectReturnDifferentPixels(int[] img, int w, int h, int[] previous) {
		if (img == null)
			throw new NullPointerException();
		if (previous == null || previous.length != w * h || img.length != w * h)
			return -1;
		int different = 0;
		for (int i = 0; i < img.length; i++) {
			if (img[i] != previous[i])
				different++;
		}
		return different;
	}
}
