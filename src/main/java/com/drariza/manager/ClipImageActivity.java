/*
 * Crops the centre of an image file to a width-to-height ratio of 1:0.7 and returns the result to
 * the caller. startActivity passes the source path in the "path" extra, and onCreate decodes and
 * previews it. OK writes the crop to a JPEG in the cache directory and returns its absolute path
 * as "crop_image" with RESULT_OK. A missing or unreadable file closes the screen at once with a
 * toast.
 */
package com.drariza.manager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.R;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Title: ClipImageActivity<br>
 * Description: 裁剪图片：取图片中间一块（宽:高 = 1:0.7，与出品图片的显示比例一致），保存后以 RESULT_OK 返回（extra "crop_image" 为裁剪后的文件）<br>
 */
public class ClipImageActivity extends SwyActivity
{
	/**
	 * Target height as a fraction of width; clipAndSave derives both sides of the crop from it.
	 */
	private static final float HEIGHT_IN_WIDTH = 0.7f;
	/**
	 * Decoded full-size source image, set once in onCreate and read by clipAndSave; the buttons
	 * are wired only after it has decoded as non-null.
	 */
	private Bitmap _bitmap = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clip_image_activity);
		setTitle("裁剪图片");

		String path = getIntent().getStringExtra("path");
		_bitmap = path != null ? BitmapFactory.decodeFile(path) : null;
		if (null == _bitmap) {
			Toast.makeText(this, "图片读取失败", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		ImageView iv = (ImageView) findViewById(R.id.iv_clipimage);
		iv.setImageBitmap(_bitmap);

		Button bt_okay = (Button) findViewById(R.id.bt_auftype_okay);
		bt_okay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String cropfile = clipAndSave();
				if (null == cropfile) {
					Toast.makeText(ClipImageActivity.this, "图片保存失败", Toast.LENGTH_LONG).show();
					return;
				}
				Intent intent = new Intent();
				intent.putExtra("crop_image", cropfile);
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		Button bt_cancel = (Button) findViewById(R.id.bt_auftype_cancel);
		bt_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	//裁出中间的一块，存为缓存目录里的 JPEG
	private String clipAndSave()
	{
		int w = _bitmap.getWidth();
		int h = _bitmap.getHeight();
		// Starts with the full width; if the matching height does not fit, the height is capped
		// and the width derived from it instead. For 1000x500: ch=700 > 500, so ch=500 and
		// cw=round(500/0.7)=714, giving offsets x=(1000-714)/2=143 and y=0. For 800x1000: cw=800
		// and ch=560, giving an offset y=220.
		int cw = w, ch = Math.round(w * HEIGHT_IN_WIDTH);
		if (ch > h) {
			ch = h;
			cw = Math.round(h / HEIGHT_IN_WIDTH);
		}
		Bitmap clip = Bitmap.createBitmap(_bitmap, (w - cw) / 2, (h - ch) / 2, cw, ch);
		// The timestamp in the name gives each crop its own file in the cache directory.
		File file = new File(getCacheDir(), "clip_" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			clip.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
		} catch (Exception e) {
			// Any write failure returns null, which the OK handler reports with a toast while
			// keeping the screen open.
			return null;
		}
		return file.getAbsolutePath();
	}

	/* 打开裁剪界面：path 为要裁剪的图片文件，结果以 requestCode 返回（extra "crop_image"） */
	public static void startActivity(Activity activity, String path, int requestCode)
	{
		Intent intent = new Intent(activity, ClipImageActivity.class);
		intent.putExtra("path", path);
		activity.startActivityForResult(intent, requestCode);
	}
}
