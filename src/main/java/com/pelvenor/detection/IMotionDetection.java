package com.pelvenor.detection;

public interface IMotionDetection {

	/**
	 * Get previous checked picture
	 */
	public int[] getPrevious();

	/**
	 * Detect difference between last called
	 */
	public int detect(int[] rgb, int w, int h);
}
