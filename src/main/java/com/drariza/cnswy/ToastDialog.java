/*
 * Shows the message passed in the "content" extra with a single OK button that finishes the
 * activity. The screen is kept on, and outside touches do not dismiss it. Whenever this activity
 * is destroyed, it calls brokenThisProgram on the application context.
 */
package com.drariza.cnswy;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.drariza.alipush.SwyActivity;

public class ToastDialog extends SwyActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen from turning off while the message is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.toastdlg);
		setFinishOnTouchOutside(false);
		Intent intent = getIntent();
		String content = intent.getStringExtra("content");
		
		TextView tv_content = (TextView) findViewById(R.id.tv_toastcontent);
		tv_content.setText(content);
		
		Button bt_okButton = (Button) findViewById(R.id.bt_toastdlg_okay);
		bt_okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Runs on every destroy, whether after OK or for any other reason, including a
		// configuration change.
		GlobalVar.applicationContext.brokenThisProgram();
	}

}
