/*
 * Stores and reads bitmaps as files under norsarel/imgcache on external storage, each named by the
 * md5 of its URL. Both calls do nothing when the URL is null or no external storage is mounted.
 */
package com.norsarel.imghelp;

import java.io.File;
import java.io.FileOutputStream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.norsarel.util.StringUtil;

/**
 * SD卡上的图片文件缓存,每个URL一个文件; 没有SD卡时不读不写。
 */
public class ImageFileCache {

	private static final String CACHE_DIR = "norsarel/imgcache";

	public Bitmap getImage(String url) {
		File file = fileFor(url);
		if (file == null || !file.exists()) {
			return null;
		}
		Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (bmp == null) {
			// A file that cannot be decoded is deleted, so a later save can replace it.
			file.delete();
		}
		return bmp;
	}

	public void saveBitmap(Bitmap bm, String url) {
		File file = fileFor(url);
		if (bm == null || file == null) {
			return;
		}
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			// Always written as JPEG at quality 100, so transparency is lost.
			bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		} catch (Exception e) {
			// A partly written file is removed so getImage never decodes it.
			file.delete();
		}
	}

	private File fileFor(String url) {
		if (url == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		return new File(Environment.getExternalStorageDirectory(), CACHE_DIR + "/" + StringUtil.tomd5(url));
	}
}
