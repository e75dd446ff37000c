/*
 * Base activity that stays in ActivityCollector for its lifetime and offers a message dialog that
 * is guarded against a finishing activity.
 */
package com.drariza.alipush;

import android.app.Activity;
import android.os.Bundle;

import com.drariza.utils.ToastDialog;

/**
 * 所有界面的基类：在ActivityCollector中登记
 */
public class SwyActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityCollector.addActivity(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityCollector.removeActivity(this);
	}
	
	// 显示说明（如权限使用说明）
	public void showToastDialog(String message) {
		// Skips the dialog once the activity is finishing, so no window is opened for a screen
		// that is going away.
		if (!isFinishing()) {
			new ToastDialog(this, message).show();
		}
	}
}
