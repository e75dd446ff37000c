package com.drariza.print;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

/**
 * ESC/POS 打印辅助：走纸与位图（光栅位图 GS v 0）
 */
public class PrintUtil {
	
	/* 58mm 打印机每行点数 */
	private static final int MAX_DOTS = 384;
	
	private OutputStream mOutputStream = null;
	
	/**
	 * The charset is the one text would be sent in. An unknown or empty name throws
	 * UnsupportedEncodingException before anything is written.
	 */
	public PrintUtil(OutputStream outputStream, String charset) throws IOException {
		try {
			Charset.forName(charset);
		} catch (IllegalArgumentException e) {
			throw new UnsupportedEncodingException(charset);
		}
		mOutputStream = outputStream;
	}
	
	// 走纸n行
	public void printLine(int lineNum) throws IOException {
		for (int i = 0; i < lineNum; i++) {
			mOutputStream.write(0x0A);
		}
		mOutputStream.flush();
	}
	
	// 居中打印位图，宽度超过纸宽时按比例缩小
	public void printBitmap(Bitmap bitmap) throws IOException {
		if (bitmap == null) {
			return;
		}
		Bitmap bmp = bitmap;
		if (bmp.getWidth() > MAX_DOTS) {
			int height = bmp.getHeight() * MAX_DOTS / bmp.getWidth();
			bmp = Bitmap.createScaledBitmap(bitmap, MAX_DOTS, Math.max(1, height), true);
		}
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		int bytesPerLine = (width + 7) / 8;
		
		byte[] data = new byte[8 + bytesPerLine * height];
		data[0] = 0x1D;			/* GS v 0 m xL xH yL yH */
		data[1] = 0x76;
		data[2] = 0x30;
		data[3] = 0x00;
		data[4] = (byte) (bytesPerLine & 0xFF);
		data[5] = (byte) ((bytesPerLine >> 8) & 0xFF);
		data[6] = (byte) (height & 0xFF);
		data[7] = (byte) ((height >> 8) & 0xFF);
		
		int[] pixels = new int[width];
		int index = 8;
		for (int y = 0; y < height; y++) {
			bmp.getPixels(pixels, 0, width, 0, y, width, 1);
			for (int x = 0; x < width; x++) {
				int pixel = pixels[x];
				// Transparent pixels count as white paper.
				if (Color.alpha(pixel) < 128) {
					continue;
				}
				int gray = (Color.red(pixel) * 30 + Color.green(pixel) * 59 + Color.blue(pixel) * 11) / 100;
				if (gray < 128) {
					data[index + x / 8] |= (byte) (0x80 >> (x % 8));
				}
			}
			index += bytesPerLine;
		}
		
		mOutputStream.write(new byte[] { 0x1B, 0x61, 0x01 });	/* ESC a 1 居中 */
		mOutputStream.write(data);
		mOutputStream.write(new byte[] { 0x1B, 0x61, 0x00 });	/* ESC a 0 左对齐 */
		mOutputStream.flush();
		
		if (bmp != bitmap) {
			bmp.recycle();
		}
	}
}
