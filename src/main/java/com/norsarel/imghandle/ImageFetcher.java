/*
 * Loads network images into ImageViews off the main thread. load first checks a shared memory
 * cache keyed by URL and size. On a miss it shows the placeholder and queues fetch on a
 * three-thread pool. fetch takes the file from the disk cache, downloading it to a temporary file
 * and renaming it when missing, then decodes it either to imageSize or by a sample factor. The
 * bitmap is posted to the main thread and shown only if CURRENT still maps the view to the same
 * key. The pool, the memory cache and CURRENT are static, so all instances share them.
 */
package com.norsarel.imghandle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.norsarel.util.ServerAddress;

/**
 * 异步加载网络图片到 ImageView: 先查内存缓存,再查磁盘缓存("http" 目录,与列表适配器直接读的是同一个),
 * 都没有时下载到磁盘缓存后解码。加载期间显示 setLoadingImage 设的图。
 */
public class ImageFetcher {

	private static final String HTTP_CACHE_DIR = "http";
	private static final int HTTP_CACHE_SIZE = 10 * 1024 * 1024;
	private static final int TIMEOUT = 10 * 1000;

	/**
	 * At most three fetches run at once; the rest wait in the queue.
	 */
	private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	/**
	 * The limit is one eighth of the maximum heap, counted in bytes through sizeOf.
	 */
	private static final LruCache<String, Bitmap> MEMORY = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};
	// 每个 ImageView 最后一次要显示的图,旧的请求完成时不再覆盖它(只在主线程访问)
	private static final Map<ImageView, String> CURRENT = new WeakHashMap<ImageView, String>();

	private final Context context;
	private final int imageSize;
	private int loadingResId;
	/**
	 * Volatile because worker threads and the main thread both read it.
	 */
	private volatile boolean exitTasksEarly;

	// imageSize: 解码后图片的目标边长(px)
	public ImageFetcher(Context context, int imageSize) {
		// The application context keeps queued work from holding an activity.
		this.context = context.getApplicationContext();
		this.imageSize = imageSize;
	}

	public void setLoadingImage(int resId) {
		loadingResId = resId;
	}

	// 为 true 时尚未完成的请求不再下载和显示
	public void setExitTasksEarly(boolean exitTasksEarly) {
		this.exitTasksEarly = exitTasksEarly;
	}

	public void loadImage(Object data, ImageView imageView) {
		load(data, imageView, 0);
	}

	// inSampleSize: 按此倍数采样解码(1 为原图大小),代替按 imageSize 缩放
	public void loadImage(Object data, ImageView imageView, int inSampleSize) {
		load(data, imageView, inSampleSize);
	}

	private void load(Object data, final ImageView imageView, final int inSampleSize) {
		if (data == null) {
			// Clearing the entry makes any pending result for this view be ignored.
			CURRENT.remove(imageView);
			showLoading(imageView);
			return;
		}
		final String url = String.valueOf(data);
		// The size is part of the key, so one URL decoded two ways is cached twice, for example
		// "u#s2" and "u#480".
		final String key = url + "#" + (inSampleSize > 0 ? "s" + inSampleSize : String.valueOf(imageSize));
		// Recorded before the memory lookup, so even a cache hit makes an older pending request
		// for this view be dropped.
		CURRENT.put(imageView, key);
		Bitmap cached = MEMORY.get(key);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		showLoading(imageView);
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				// A failed or skipped fetch leaves the placeholder showing.
				final Bitmap bitmap = exitTasksEarly ? null : fetch(url, inSampleSize);
				if (bitmap == null) {
					return;
				}
				// Cached even if the view has moved on, so a later request for the same key hits
				// memory.
				MEMORY.put(key, bitmap);
				MAIN.post(new Runnable() {
					@Override
					public void run() {
						// Checked again on the main thread, because the view may have been given
						// another image while this one loaded.
						if (!exitTasksEarly && key.equals(CURRENT.get(imageView))) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private void showLoading(ImageView imageView) {
		if (loadingResId != 0) {
			imageView.setImageResource(loadingResId);
		} else {
			imageView.setImageDrawable(null);
		}
	}

	// 后台线程: 取磁盘缓存文件(没有则下载)并解码
	private Bitmap fetch(String url, int inSampleSize) {
		DiskLruCache cache = DiskLruCache.openCache(context,
				DiskLruCache.getDiskCacheDir(context, HTTP_CACHE_DIR), HTTP_CACHE_SIZE);
		if (cache == null) {
			return null;
		}
		File file = new File(cache.createFilePath(url));
		if (file.exists()) {
			cache.touch(file);
		} else if (download(url, file)) {
			cache.trimToSize();
		} else {
			return null;
		}
		Bitmap bitmap;
		if (inSampleSize > 0) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = inSampleSize;
			bitmap = ImageResizer.decode(file.getAbsolutePath(), options);
		} else {
			bitmap = ImageResizer.decodeSampledBitmapFromFile(file.getAbsolutePath(), imageSize, imageSize);
		}
		if (bitmap == null) {
			// Deleting an undecodable file makes the next request download it again.
			file.delete(); // 坏文件,下次重新下载
		}
		return bitmap;
	}

	// 先下载到临时文件,成功后改名,列表适配器不会读到半个文件
	private static boolean download(String url, File target) {
		HttpURLConnection conn = null;
		File tmp = null;
		try {
			// The URL passes through ServerAddress.route before the connection is opened.
			conn = (HttpURLConnection) new URL(ServerAddress.route(url)).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			// The temporary file sits in the cache directory itself, so the rename stays within
			// one directory.
			tmp = File.createTempFile("dl_", ".tmp", target.getParentFile());
			InputStream in = conn.getInputStream();
			try {
				OutputStream out = new FileOutputStream(tmp);
				try {
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) != -1) {
						out.write(buf, 0, n);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			// After a successful rename tmp no longer exists, so the finally block deletes only
			// leftovers.
			return tmp.renameTo(target);
		} catch (Exception e) {
			return false;
		} finally {
			if (tmp != null && tmp.exists()) {
				tmp.delete();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
