// Not yet joined: placeholder until its issue writes it.
package com.drariza.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.R;

/**
 * Title: ClipImageActivity<br>
 * Description: 裁剪图片<br>
 */
public class ClipImageActivity extends SwyActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clip_image_activity);
		setTitle("裁剪图片");
	}

	/* 打开裁剪界面：path 为要裁剪的图片文件，结果以 requestCode 返回（extra "crop_image"） */
	public static void startActivity(Activity activity, String path, int requestCode)
	{
		Intent intent = new Intent(activity, ClipImageActivity.class);
		intent.putExtra("path", path);
		activity.startActivityForResult(intent, requestCode);
	}
}
