/*
 * Keeps one file per key in a single directory, named by the prefix plus the md5 of the key. The
 * caller gets a file's path from createFilePath, marks a read file with touch, and calls
 * trimToSize after adding one. The last-modified time serves as the last-use time.
 */
package com.norsarel.imghandle;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import android.content.Context;
import android.os.Environment;

import com.norsarel.util.StringUtil;

/**
 * 磁盘图片缓存: 一个目录,每个URL一个文件,总大小超出上限时先删最久未用的文件。
 */
public class DiskLruCache {

	private static final String PREFIX = "cache_";

	private final File cacheDir;
	private final long maxSize;

	/**
	 * Created only through openCache, which checks the directory first.
	 */
	private DiskLruCache(File cacheDir, long maxSize) {
		this.cacheDir = cacheDir;
		this.maxSize = maxSize;
	}

	// 有SD卡时用外部缓存目录,否则用内部缓存目录
	public static File getDiskCacheDir(Context context, String uniqueName) {
		File base = null;
		// External cache storage is used only when mounted and available; otherwise the internal
		// cache directory is used.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			base = context.getExternalCacheDir();
		}
		if (base == null) {
			base = context.getCacheDir();
		}
		return new File(base, uniqueName);
	}

	// 目录不可用时返回 null
	public static DiskLruCache openCache(Context context, File cacheDir, long maxByteSize) {
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		// mkdirs may fail, so this check decides whether the cache can be used.
		if (cacheDir.isDirectory() && cacheDir.canWrite()) {
			return new DiskLruCache(cacheDir, maxByteSize);
		}
		return null;
	}

	// URL 对应的缓存文件路径(文件不一定存在)
	public String createFilePath(String key) {
		// The same key always gives the same file name, so the file's existence is the cache
		// lookup.
		return new File(cacheDir, PREFIX + StringUtil.tomd5(key)).getAbsolutePath();
	}

	// 读到缓存文件时更新其使用时间
	void touch(File file) {
		file.setLastModified(System.currentTimeMillis());
	}

	// 删最久未用的缓存文件直到总大小不超过上限
	void trimToSize() {
		File[] files = cacheDir.listFiles();
		if (files == null) {
			return;
		}
		long total = 0;
		for (File f : files) {
			total += f.length();
		}
		if (total <= maxSize) {
			return;
		}
		// Sorted oldest last use first, so deletion starts with the least recently used file.
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.valueOf(a.lastModified()).compareTo(b.lastModified());
			}
		});
		for (File f : files) {
			if (total <= maxSize) {
				break;
			}
			long len = f.length();
			// Only files with the prefix are deleted, and a failed delete leaves total unchanged,
			// so other files count toward the size but are never removed.
			if (f.getName().startsWith(PREFIX) && f.delete()) {
				total -= len;
			}
		}
	}
}
