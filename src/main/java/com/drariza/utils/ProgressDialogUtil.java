package com.drariza.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

/**
 * 全局唯一的等待对话框；一次只显示一个，新的会替换旧的
 */
public class ProgressDialogUtil {
	
	private static AlertDialog mAlertDialog = null;
	
	public static void showProgressDialog(Context context, String message) {
		dismiss();
		if (context == null) {
			return;
		}
		// A dialog cannot be shown for an activity that is going away.
		if (context instanceof Activity && ((Activity) context).isFinishing()) {
			return;
		}
		try {
			mAlertDialog = WaitProgressDlg.Create_Indeterminate_HorizontalProgressBar_AlertDialog(context, null, message);
			mAlertDialog.setCanceledOnTouchOutside(false);
			mAlertDialog.show();
		} catch (Exception e) {
			// For example a non-activity context has no window token to show a dialog with.
			mAlertDialog = null;
		}
	}
	
	public static void dismiss() {
		if (mAlertDialog != null) {
			try {
				if (mAlertDialog.isShowing()) {
					mAlertDialog.dismiss();
				}
			} catch (Exception e) {
				// The window of its activity may already be gone.
			}
			mAlertDialog = null;
		}
	}
}
