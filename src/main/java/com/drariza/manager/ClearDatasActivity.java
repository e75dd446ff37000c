/*
 * Clears this shop's business records on the server after the administrator re-enters the login
 * password. The button opens a password dialog, and a non-empty password starts ClearDatasTask.
 * The task posts a clear-datas request with the current phone and the encoded password to the
 * dynamic page and reports the reply as a toast. Only a "success" reply closes the screen.
 */
package com.drariza.manager;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.utils.ProgressDialogUtil;

/**
 * Title: ClearDatasActivity<br>
 * Description: 清除营业数据：验证管理员密码后清除服务器上本店的账单等营业记录<br>
 */
public class ClearDatasActivity extends SwyActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (GlobalVar.is_landscape)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.clear_datas_activity);
		setTitle("清除营业数据");
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP,
				ActionBar.DISPLAY_HOME_AS_UP);

		findViewById(R.id.bt_cleardatas).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The shared delpayments layout supplies both the warning text view and the
				// password field that the positive-button handler reads.
				final View tableOneView = getLayoutInflater().inflate(R.layout.delpayments, null);
				((TextView) tableOneView.findViewById(R.id.tv_promit)).setText("警告：清除营业数据需要管理员权限！");
				AlertDialog ad = new AlertDialog.Builder(ClearDatasActivity.this)
						.setTitle("请输入管理员登录密码")
						.setView(tableOneView)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dlg, int which) {
								EditText edt_password = (EditText) tableOneView.findViewById(R.id.et_loginpass);
								String loginpassword = edt_password.getText().toString();
								// An empty password starts no request; the dialog simply closes,
								// and the user can tap the button again.
								if (loginpassword.length() > 0) {
									new ClearDatasTask().execute(loginpassword);
								}
							}
						}).setNegativeButton("取消", null).create();
				// Neither back nor an outside touch closes the dialog, so the user must choose OK
				// or Cancel.
				ad.setCancelable(false);
				ad.setCanceledOnTouchOutside(false);
				ad.show();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			// Returning true marks the up action as handled here instead of passing it on to the
			// superclass.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private class ClearDatasTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(ClearDatasActivity.this, "正在清除数据，请稍候...");
		}

		@Override
		protected void onPostExecute(String result) {
			ProgressDialogUtil.dismiss();
			if (result.compareTo("success") == 0) {
				Toast.makeText(ClearDatasActivity.this, "营业数据已清除", Toast.LENGTH_SHORT).show();
				finish();
			} else if (result.compareTo("errorpassword") == 0) {
				Toast.makeText(ClearDatasActivity.this, "密码验证失败?", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(ClearDatasActivity.this, "请求服务器失败?", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// The raw password arrives as params[0] and is encoded only here, on the background
			// thread, when the query string is built.
			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage,
					"code=clear-datas&phone=" + GlobalVar.current_phone
							+ "&password=" + GlobalVar.encodeUtf8(params[0]));
		}
	}
}
