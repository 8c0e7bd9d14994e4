package com.pelvenor.detection;

import android.util.Log;

public class RgbMotionDetection implements IMotionDetection {
	
    private static int[] mPrevious = null;    
    private static int mPreviousWidth = 0;
    private static int mPreviousHeight = 0;
    
	/**
	 * How many different pixels before motion is detected.
	 * 
	 */
    private static final int mThreshold = 10000; 
    
    private static final int mPixelThreshold = 50;
    
    
    /**
	 * Get previous checked picture
	 *  
	 */    
    @Override
	public int[] getPrevious()
	{
	   	 return mPrevious != null ? mPrevious.clone() : null;	 
	}
    
    protected static int isDifferent(int[] rgb, int w, int h) {
		if (rgb == null)
			throw new NullPointerException();
		
		int result = -1;
		if ((mPrevious != null) && (rgb.length == mPrevious.length) && (mPreviousWidth == w) && (mPreviousHeight == h)) {
			result = 0;
			int ij = 0;
			for (int i = 0; i < h; i++) {
				for (int j = 0; j < w; j++) {
					int pixel = rgb[ij] & 0xff;
					int oldPixel = mPrevious[ij] & 0xff;
					int diff = pixel < 0 ? 0 : pixel > 255 ? 255 : pixel;
					diff -= oldPixel < 0 ? 0 : oldPixel > 255 ? 255 : oldPixel;
					if (Math.abs(diff) >= mPixelThreshold){
						result++;
						// Mark with color
						rgb[ij] = 0xffff0000;//set pixel to red
					}

					ij++;
				}
			}
			
			if (result <= 0) {
				result = 1;
			}
			
			boolean success = (result > mThreshold);
			float percent = w * h / (float) result;
			percent = 100 / percent;
			
			String diffCount = "Number of different pixels: " + result+ "> "+ percent + "%";
            if (success){		
                Log.e("PelveNor", diffCount);
            }
            else{
            	Log.d("PelveNor", diffCount);
            }
		}

		return result;
	}
    
    /**
	 * Detect difference between last called
	 *  
	 */
    @Override
    public int detect(int[] rgb, int w, int h) {
		if (rgb == null)
			throw new NullPointerException();
		
		int[] originalRgb = rgb.clone();
		
		int result = -1; 
		if (mPrevious == null)
		{
			mPrevious = originalRgb;
			mPreviousWidth = w;
			mPreviousHeight = h;
		}
		else
		{
			result = isDifferent(rgb, w, h);
			
            mPrevious = originalRgb;
            mPreviousWidth = w;
            mPreviousHeight = h;
		}


		return result;
	}
}
