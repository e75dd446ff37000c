/*
 * Loads product pictures into ImageViews through three tiers: an in-memory LRU of decoded bitmaps,
 * files in the app cache directory, and HTTP downloads. loadImage answers from memory on the
 * caller's thread. Otherwise it clears the view and hands the work to a three-thread pool, which
 * finds or downloads the file, decodes it down-sampled, caches it and posts it back to the main
 * thread. URLs answered with 404 are not fetched again until clearGlideCache empties the memory
 * cache, that set and the cache files.
 */
package com.drariza.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 出品图片加载：内存缓存 + 缓存目录 "imagecache"，网络图片在后台线程下载
 */
public class GlideUtil {
	
	private static final String CACHE_DIR = "imagecache";
	/* 解码后长边不超过的像素 */
	private static final int MAX_SIDE = 512;
	
	/**
	 * The limit is 8 MiB of bitmap bytes because sizeOf counts each entry by getByteCount; the
	 * least recently used entries are evicted first.
	 */
	private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	/* 服务器上没有的图片，清除缓存前不再请求 */
	private static final Set<String> missingUrls = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * At most three loads run at once; further requests wait in the pool's queue.
	 */
	private static final ExecutorService executor = Executors.newFixedThreadPool(3);
	
	// 清除图片缓存（内存与缓存目录）
	public static void clearGlideCache(Context context) {
		memoryCache.evictAll();
		missingUrls.clear();
		// Deleted at once, so that a load started right after never finds an old picture.
		File dir = new File(context.getApplicationContext().getCacheDir(), CACHE_DIR);
		// listFiles returns null when the directory does not exist yet, for example before the
		// first download.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
	}
	
	/**
	 * Shows the picture at url in imageView. The view is tagged with the url, so a recycled view
	 * that has since been given another url does not get the old picture. A failed load leaves
	 * the view empty.
	 */
	public static void loadImage(Context context, final String url, final ImageView imageView) {
		if (imageView == null) {
			return;
		}
		// The tag is set before any early return, so a pending load for the view's previous url no
		// longer matches and is discarded.
		imageView.setTag(url);
		if (url == null || url.length() == 0) {
			imageView.setImageDrawable(null);
			return;
		}
		Bitmap cached = memoryCache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		// Cleared so that a reused view does not keep showing its previous picture while this one
		// loads.
		imageView.setImageDrawable(null);
		final File dir = new File(context.getApplicationContext().getCacheDir(), CACHE_DIR);
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = loadBitmap(dir, url);
				if (bitmap == null) {
					return;
				}
				// Cached even if the view has since moved to another url, so the next request for
				// this url is served from memory.
				memoryCache.put(url, bitmap);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// Runs on the main thread, where views may be touched; a tag that no
						// longer matches means the view was reused.
						if (url.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}
	
	private static Bitmap loadBitmap(File dir, String url) {
		File file;
		if (url.startsWith("http://") || url.startsWith("https://")) {
			// The cache file name comes from the url's hash code in hex plus its length; a
			// 40-character url with hash 0x1a2b gives img1a2b_40.
			file = new File(dir, "img" + Integer.toHexString(url.hashCode()) + "_" + url.length());
			// An existing file is used without any request. Otherwise, a url known to be missing
			// is not retried, and a failed download returns null.
			if (!file.exists() && (missingUrls.contains(url) || !download(url, dir, file))) {
				return null;
			}
		} else {
			file = new File(url.startsWith("file://") ? url.substring(7) : url);
			if (!file.exists()) {
				return null;
			}
		}
		return decodeFile(file.getAbsolutePath());
	}
	
	private static boolean download(String url, File dir, File file) {
		HttpURLConnection conn = null;
		File temp = null;
		try {
			if (!dir.exists()) {
				dir.mkdirs();
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				// Only 404 is remembered; other status codes and exceptions are tried again on the
				// next load.
				if (code == HttpURLConnection.HTTP_NOT_FOUND) {
					missingUrls.add(url);
				}
				return false;
			}
			// Written to a temporary file first, so a broken download never sits in the cache.
			temp = new File(dir, file.getName() + ".tmp" + Thread.currentThread().getId());
			InputStream in = conn.getInputStream();
			try {
				FileOutputStream out = new FileOutputStream(temp);
				try {
					byte[] buf = new byte[4096];
					int len;
					while ((len = in.read(buf)) != -1) {
						out.write(buf, 0, len);
					}
				} finally {
					out.close();
				}
			} finally {
				in.close();
			}
			// After a successful rename the temp file is gone, so the finally block deletes only
			// what a failed copy or rename left behind.
			return temp.renameTo(file);
		} catch (Exception e) {
			return false;
		} finally {
			if (temp != null && temp.exists()) {
				temp.delete();
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
	
	private static Bitmap decodeFile(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int longSide = Math.max(options.outWidth, options.outHeight);
		int sampleSize = 1;
		// Doubles the sample size while the result would still be at least 512 px. A 3000 px side
		// goes to 2, then 4 (750 px), and stops before 8 (375 px), so the decoded long side stays
		// at or above 512 unless the source is smaller.
		while (longSide / (sampleSize * 2) >= MAX_SIDE) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
}
