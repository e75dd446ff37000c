/*
 * A themed dialog that shows one message string in the toast layout and can be cancelled with the
 * back key.
 */
package com.drariza.utils;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.drariza.cnswy.R;

public class ToastDialog extends Dialog {
	public ToastDialog(Context context, String message) {
		super(context, R.style.toast_dialog);
		this.setContentView(R.layout.toast_layout);
		TextView tv = (TextView) this.findViewById(R.id.message);
		tv.setText(message);
		setCancelable(true);
	}

}
