/*
 * Wraps a non-cancelable AlertDialog holding an inflated layout with a progress bar and a tip
 * text. The constructor builds it, showProgress displays it, setProgress moves the bar, and
 * dismiss closes it.
 */
package com.drariza.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drariza.cnswy.R;

public class SpeedProgressDlg {

	private AlertDialog mAlertDialog;
	private ProgressBar progressBar;

	public SpeedProgressDlg(Context context, String hintString) {

		// A null or empty hint falls back to a default text.
		if (TextUtils.isEmpty(hintString)) {
			hintString = "wait...";
		}

		if (mAlertDialog == null) {
			mAlertDialog = new AlertDialog.Builder(context, R.style.CustomProgressDialog).create();
		}

		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.custom_speed_dialog_view, null);// 得到加载view
		// 设置布局
		mAlertDialog.setView(v, 0, 0, 0, 0);// 设置边距为0

		mAlertDialog.setCanceledOnTouchOutside(false);
		mAlertDialog.setCancelable(false);

		progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
		progressBar.setProgress(0);

		TextView tvTip = (TextView) v.findViewById(R.id.tvTip);
		tvTip.setText(hintString);

	}

	public void showProgress() {
		if (mAlertDialog != null && !mAlertDialog.isShowing()) {
			mAlertDialog.show();
		}
	}

	public void setProgress(int progress) {
		if (progressBar != null) {
			progressBar.setProgress(progress);
		}
	}

	public void dismiss() {
		if (mAlertDialog != null && mAlertDialog.isShowing()) {
			mAlertDialog.dismiss();
		}
		// Clearing the reference makes later showProgress calls do nothing, so showing again needs
		// a new instance.
		mAlertDialog = null;
	}
}
