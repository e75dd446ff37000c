/*
 * Sends free-text feedback for the current phone number to the message page, using a background
 * task while a progress dialog is shown. An exact "success" reply closes the screen. Any other
 * reply is shown in a toast and the screen stays open, so the user can send again.
 */
package com.drariza.manager;

import android.app.ActionBar;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.utils.ProgressDialogUtil;

/**
 * Title: MessageActivity<br>
 * Description: 意见反馈<br>
 */
public class MessageActivity extends SwyActivity
{
	private EditText et_message = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (GlobalVar.is_landscape) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.message_activity);
		setTitle("意见反馈");
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);

		et_message = (EditText) findViewById(R.id.edit_message);
		Button bt_sendmessage = (Button) findViewById(R.id.bt_sendmessage);
		bt_sendmessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is trimmed, so input made only of spaces counts as empty and is
				// rejected before any request is made.
				String content = et_message.getText().toString().trim();
				if (content.length() == 0) {
					Toast.makeText(MessageActivity.this, "请输入反馈内容!", Toast.LENGTH_SHORT).show();
				} else {
					// Only the feedback text goes through GlobalVar.encodeUtf8 before it is placed
					// in the form-style body; the phone number is added as it is.
					new SendMessageTask().execute("code=sendmessage&phone=" + GlobalVar.current_phone
							+ "&content=" + GlobalVar.encodeUtf8(content));
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// After finish() this still falls through to the superclass handler instead of returning
		// true.
		if (item.getItemId() == android.R.id.home)
			finish();

		return super.onOptionsItemSelected(item);
	}

	private class SendMessageTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(MessageActivity.this, "正在发送...");
		}

		@Override
		protected String doInBackground(String... params) {
			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_messagepage, params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			ProgressDialogUtil.dismiss();
			// compareTo equal to 0 requires an exact match, so a reply such as "success " with a
			// trailing space counts as a failure.
			if (result.compareTo("success") == 0) {
				Toast.makeText(MessageActivity.this, "发送成功，谢谢你的反馈!", Toast.LENGTH_LONG).show();
				finish();
			} else {
				// The raw server reply is appended to the message, so the user sees the reason the
				// server gave.
				Toast.makeText(MessageActivity.this, "发送失败?" + result, Toast.LENGTH_LONG).show();
			}
		}
	}
}
