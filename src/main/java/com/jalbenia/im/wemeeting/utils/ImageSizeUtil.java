/*
 * Sizes an image for display from two bounds, 80 dp and 140 dp converted to pixels. When both
 * sides exceed the lower bound, the size is kept unless the longer side exceeds the upper bound;
 * that side is then set to the upper bound and the other scaled by the aspect ratio, but not below
 * the lower bound. Otherwise the shorter side is raised to the lower bound, the other side is
 * scaled, and each side is capped at the upper bound. The result is {width, height}.
 */
package com.jalbenia.im.wemeeting.utils;

import android.content.Context;
import android.util.Log;

import com.jalbenia.im.wemeeting.utils.qb.DensityUtils;

public class ImageSizeUtil {
	
	/**
	 * Both bounds are in dp and are converted to pixels on each call.
	 */
	private static int maxShortDimen = 140;
	private static int minShortDimen = 80;

	public static int[] getFinalWidthAndHeight(Context mContext, float imgWidth, float imgHeight) {
		int[] paramMaps=null;

		float minShortSideSize=  DensityUtils.dp2px(mContext,minShortDimen);
		float maxShortSideSize=  DensityUtils.dp2px(mContext,maxShortDimen);

		Log.w("------","minShortSideSize"+minShortSideSize+",maxShortSideSize"+maxShortSideSize);
		// A non-positive lower bound skips all scaling and returns a square of that bound.
		if (minShortSideSize > 0) {
		    if(imgWidth > minShortSideSize && imgHeight > minShortSideSize) {
				float paramsRatio = imgWidth / imgHeight;
				int width=(int)imgWidth, height=(int)imgHeight;

				Log.w("------", "params" + paramsRatio);

				if (paramsRatio > 1.0f) {
					Log.w("------", "=========1");
					if (imgWidth > maxShortSideSize && maxShortSideSize > 0) {
						Log.w("------", "=========2");
						width = (int)maxShortSideSize;

				        // At density 2 the bounds are 160 and 280 px, so 1000x500 gives width 280
				        // and height 140, which is then raised to 160.
				        height = (int)(width / paramsRatio);
						Log.w("------", "=========finalHeight"+height);
						if (height < minShortSideSize) {
							height = (int)minShortSideSize;
							Log.w("------", "=========3");
				        }
			        }
				} else {
					Log.w("------", "=========4");
					if (imgHeight > maxShortSideSize && maxShortSideSize > 0) {
						Log.w("------", "=========5");
						height = (int)maxShortSideSize;
						width = (int)(height * paramsRatio);
						Log.w("------", "=========finalWidth"+width);
						if (width < minShortSideSize) {
							Log.w("------", "=========6");
							width = (int)minShortSideSize;
							
						}
					}
				}

				paramMaps = new int[2];
				paramMaps[0] = width;
				paramMaps[1] = height;
			} else {

				// A zero height gives an infinite ratio, so width comes out at the upper bound. At
				// density 2, 100x50 becomes height 160 and width 320, which is capped to 280.
				float paramsRatio = imgWidth / imgHeight;
				int width, height;
				if(paramsRatio > 1.0f) {

					height = (int)minShortSideSize;
					width = (int)(minShortSideSize * paramsRatio);

				} else {

					height = (int)(minShortSideSize / paramsRatio);
					width = (int)minShortSideSize;

				}

				if(maxShortSideSize > 0 && height > maxShortSideSize) {
					height = (int)maxShortSideSize;
				}
				if(maxShortSideSize > 0 && width > maxShortSideSize) {
					width = (int)maxShortSideSize;
				}
				
				paramMaps = new int[2];
				paramMaps[0] = width;
				paramMaps[1] = height;
			}
		} else {
		    paramMaps = new int[2];
			paramMaps[0] = (int)minShortSideSize;
			paramMaps[1] = (int)minShortSideSize;
		}
		return paramMaps;
	}

}
