/*
 * Decodes image files into bitmaps, either with options the caller gives or with a power-of-two
 * sample chosen so both sides stay at least the requested size.
 */
package com.norsarel.imghandle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.InputStream;

public class ImageResizer {

	// 按不小于 reqWidth×reqHeight 的最大2的幂采样读图,读不出时返回 null
	public static Bitmap decodeSampledBitmapFromFile(String filename, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass reads only the width and height into options.
		options.inJustDecodeBounds = true;
		decode(filename, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		// For 2000 by 1500 and 480 by 480, sample 2 gives 1000 by 750, still large enough, but 4
		// would give 375 in height, so the loop stops at 2.
		while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return decode(filename, options);
	}

	// 从文件流解码,文件不存在或读不出时返回 null
	static Bitmap decode(String filename, BitmapFactory.Options options) {
		// try-with-resources closes the stream even when decoding fails.
		try (InputStream in = new FileInputStream(filename)) {
			return BitmapFactory.decodeStream(in, null, options);
		} catch (Exception e) {
			return null;
		}
	}
}
