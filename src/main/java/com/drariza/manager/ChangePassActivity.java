/*
 * Lets the logged-in administrator change their password. The button handler checks the three
 * fields, stores the new password in newpasswordString and starts ChangePassTask with a
 * form-encoded request naming the account in GlobalVar.current_phone. The task posts the request
 * to the password page off the UI thread. onPostExecute then either updates the saved auto-login
 * password and shows a success dialog that closes the screen, or turns the server's error code
 * into a readable message. newpasswordString is the only state shared between the click handler
 * and the task.
 */
package com.drariza.manager;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.utils.PreferenceUtils;
import com.drariza.utils.ProgressDialogUtil;

/**
 * Title: ChangePassActivity<br>
 * Description: 修改管理员密码<br>
 */
public class ChangePassActivity extends SwyActivity
{
	private EditText et_oldpassword = null;
	private EditText et_newpassword1 = null;
	private EditText et_newpassword2 = null;
	/**
	 * Plain-text copy of the accepted new password, set just before the task starts, so
	 * onPostExecute can write it to preferences once the server confirms the change.
	 */
	private String newpasswordString = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (GlobalVar.is_landscape) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.change_pass_activity);
		setTitle("修改管理员密码");
		ActionBar actionBar = getActionBar();
		// XOR flips only the home-as-up bit of the current options, and the mask limits the change
		// to that bit, so the up arrow is turned on when it was off; the resulting
		// android.R.id.home press is handled in onOptionsItemSelected.
		actionBar.setDisplayOptions(actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);

		TextView tv_changephone = (TextView) findViewById(R.id.tv_changephone);
		tv_changephone.setText("管理员账号：" + GlobalVar.current_phone);
		et_oldpassword = (EditText) findViewById(R.id.edit_oldpassword);
		et_newpassword1 = (EditText) findViewById(R.id.edit_password1);
		et_newpassword2 = (EditText) findViewById(R.id.edit_password2);
		Button bt_changepass = (Button) findViewById(R.id.bt_changepass);
		bt_changepass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String oldpass = et_oldpassword.getText().toString();
				String pwd1String = et_newpassword1.getText().toString();
				String pwd2String = et_newpassword2.getText().toString();
				// Checks run in order and stop at the first failure: an empty old password, then
				// either new field shorter than 6 characters, then a mismatch. For example,
				// "abc123" and "abc124" pass the length check but fail the compare.
				if (oldpass.length() == 0) {
					Toast.makeText(ChangePassActivity.this, "请输入原密码!", Toast.LENGTH_SHORT).show();
				} else if (pwd1String.length() < 6 || pwd2String.length() < 6) {
					Toast.makeText(ChangePassActivity.this, "密码至少6位数!", Toast.LENGTH_SHORT).show();
				} else if (pwd1String.compareTo(pwd2String) != 0) {
					Toast.makeText(ChangePassActivity.this, "两次输入的密码不一致!", Toast.LENGTH_SHORT).show();
				} else {
					newpasswordString = pwd1String;
					// Both passwords go through GlobalVar.encodeUtf8 before they are placed in the
					// query string, while the phone number is appended as it is.
					new ChangePassTask().execute("code=changepassword&phone=" + GlobalVar.current_phone
							+ "&oldpassword=" + GlobalVar.encodeUtf8(oldpass)
							+ "&newpassword=" + GlobalVar.encodeUtf8(pwd1String));
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();

		return super.onOptionsItemSelected(item);
	}

	private class ChangePassTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(ChangePassActivity.this, "正在修改密码...");
		}

		@Override
		protected String doInBackground(String... params) {
			// 同 WebPostAndroidWorker.CHANGE_PASSWORD 的密码页面
			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_passwordpage, params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			ProgressDialogUtil.dismiss();
			// Only the exact string "success" counts as success; any other reply, including an
			// empty one, goes to the error branch.
			if (result.compareTo("success") == 0) {
				// 自动登录使用新密码
				PreferenceUtils datas = new PreferenceUtils(ChangePassActivity.this);
				// The stored auto-login password is replaced only when the last logged-in phone is
				// this account, so another account's saved password stays as it was.
				if (datas.readLastLogoPhone().equals(GlobalVar.current_phone)) {
					datas.saveLastLogoPhonePassword(newpasswordString);
				}

				View okview = LayoutInflater.from(ChangePassActivity.this).inflate(R.layout.okdlg, null);
				// The dialog cannot be cancelled and ignores outside touches, so the only way out
				// is the OK button, which both closes the dialog and finishes the activity.
				final AlertDialog adDialog = new AlertDialog.Builder(ChangePassActivity.this).setCancelable(false).setView(okview)
						.create();
				adDialog.setCanceledOnTouchOutside(false);
				adDialog.show();
				adDialog.getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.okaydialog_width),
						ViewGroup.LayoutParams.WRAP_CONTENT);
				TextView titleview = (TextView) okview.findViewById(R.id.tv_okaydlgtitle);
				titleview.setText("密码修改成功!\n下次请用新密码登录");
				Button okbutton = (Button) okview.findViewById(R.id.bt_okaydlgok);
				okbutton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						adDialog.cancel();
						finish();
					}
				});
			} else {
				String info = result;
				// Known error codes are translated; any other reply is shown word for word after
				// the prefix.
				if (result.compareTo("error//oldpassword") == 0) {
					info = "原密码不正确";
				} else if (result.compareTo("error//phone") == 0) {
					info = "此用户不存在";
				} else if (result.compareTo("error//changepassword") == 0) {
					info = "数据库读写失败";
				}
				AlertDialog dialog = new AlertDialog.Builder(ChangePassActivity.this).setMessage("修改失败? - " + info)
						.setPositiveButton(R.string.okay, null).create();
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		}
	}
}
