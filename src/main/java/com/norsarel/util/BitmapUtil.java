/*
 * Bitmap helpers for photos: they read the EXIF rotation, rotate a bitmap, and decode a file
 * downsampled through ImageResizer, either fitted inside a box or sized to a reduced screen.
 */
package com.norsarel.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import com.norsarel.imghandle.ImageResizer;

public class BitmapUtil {

	// 照片EXIF里的旋转角度
	public static int readPictureDegree(String path) {
		// A failed EXIF read, or any orientation other than the three rotations, such as a flipped
		// value, yields 0.
		try {
			int orientation = new ExifInterface(path).getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			}
		} catch (Exception e) {
		}
		return 0;
	}

	public static Bitmap rotaingImageView(int degree, Bitmap bitmap) {
		// Returns the input itself for 0 degrees or null; otherwise it builds a new rotated bitmap
		// and leaves the input untouched.
		if (degree == 0 || bitmap == null) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	// 缩略图: 等比缩到 w×h 以内,图片无效时返回 null
	public static Bitmap scalePicture(String path, float w, float h) {
		Bitmap src = ImageResizer.decodeSampledBitmapFromFile(path, Math.round(w), Math.round(h));
		if (src == null) {
			return null;
		}
		// Takes the tighter of the two ratios, so a 1000x500 decode into a 200x200 box gives
		// min(0.2, 0.4)=0.2 and a 200x100 result. At a scale of 1 or more the bitmap is returned
		// as is and never enlarged.
		float scale = Math.min(w / src.getWidth(), h / src.getHeight());
		if (scale >= 1) {
			return src;
		}
		return Bitmap.createScaledBitmap(src, Math.max(1, Math.round(src.getWidth() * scale)),
				Math.max(1, Math.round(src.getHeight() * scale)), true);
	}

	// 按屏幕尺寸 w×h 采样读图,zoom 为再缩小的倍数; 图片无效时返回 null
	public static Bitmap getDrawable(String path, int zoom, int w, int h) {
		// A zoom below 1 is clamped to 1, which rules out division by zero; w=720, h=1280 and
		// zoom=2 request 360x640.
		zoom = Math.max(1, zoom);
		return ImageResizer.decodeSampledBitmapFromFile(path, w / zoom, h / zoom);
	}
}
