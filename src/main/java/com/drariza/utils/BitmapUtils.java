package com.drariza.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtils {
	
	/* 压缩后长边不超过的像素 */
	private static final int MAX_SIDE = 1280;
	/* JPEG 压缩质量 */
	private static final int QUALITY = 60;
	
	/**
	 * Compresses the picture at srcPath into a new JPEG in the app's cache directory: scaled down
	 * by powers of two until the longer side is at most 1280 px, turned upright by its EXIF
	 * orientation, and saved at quality 60. The source file is left untouched. Returns the new
	 * file's path, or null when the picture cannot be read or written.
	 */
	public static String compressLuban(Context context, String srcPath) {
		if (srcPath == null || !new File(srcPath).exists()) {
			return null;
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		
		int longSide = Math.max(options.outWidth, options.outHeight);
		int sampleSize = 1;
		while (longSide / sampleSize > MAX_SIDE * 2) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
		if (bitmap == null) {
			return null;
		}
		
		// Scale the rest of the way and turn the picture upright in one step.
		Matrix matrix = new Matrix();
		boolean transform = false;
		int decodedLong = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (decodedLong > MAX_SIDE) {
			float scale = (float) MAX_SIDE / decodedLong;
			matrix.postScale(scale, scale);
			transform = true;
		}
		int degree = readPictureDegree(srcPath);
		if (degree != 0) {
			matrix.postRotate(degree);
			transform = true;
		}
		if (transform) {
			Bitmap transformed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
			if (transformed != bitmap) {
				bitmap.recycle();
				bitmap = transformed;
			}
		}
		
		File dir = new File(context.getCacheDir(), "luban");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File target = new File(dir, "img" + System.currentTimeMillis() + ".jpg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(target);
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)) {
				return null;
			}
			out.flush();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			bitmap.recycle();
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {}
			}
		}
		return target.getAbsolutePath();
	}
	
	// 读取图片的旋转角度
	private static int readPictureDegree(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (Exception e) {
			return 0;
		}
	}
}
