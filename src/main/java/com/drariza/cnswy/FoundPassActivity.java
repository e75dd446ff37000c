/*
 * Resets a user's password after the user proves control of a phone number with an SMS code. A
 * four digit code is made once when the screen opens, and the send button posts it with the phone
 * number to the SMS page. On success it starts a 60 second lockout whose ticks run on a timer
 * thread and reach the button through mHandler. The submit button checks the inputs against the
 * phone and code that were sent, then posts the new password to the password page and shows the
 * outcome in a dialog.
 */
package com.drariza.cnswy;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.utils.ProgressDialogUtil;

import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;

public class FoundPassActivity extends SwyActivity {
	private EditText et_phoneEditText = null;
	private EditText et_yangzhengmaEditText = null;
	private EditText et_password1 = null;
	private EditText et_password2 = null;
	private Button bt_sendyangzhengmaButton = null;
	private Button bt_startregisterButton = null;
	/**
	 * Generated once in onCreate, so pressing send again sends the same code.
	 */
	private String hadsendyanzhengmaString = null;
	/**
	 * Phone number captured whenever send is pressed, even when it fails the length check; submit
	 * requires the typed number to match it.
	 */
	private String wantregisterphoneString = "";
	/**
	 * Seconds left before send is enabled again; the timer thread writes it and mHandler reads it.
	 */
	private int countminute = 0;
	// Message 10011 refreshes the countdown shown on the send button
	private Handler mHandler = new Handler(Looper.myLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 10011) {
				bt_sendyangzhengmaButton.setText(" " + countminute + "秒 ");
				// At zero the countdown text is replaced and the button is enabled again.
				if (countminute <= 0) {
					bt_sendyangzhengmaButton.setEnabled(true);
					bt_sendyangzhengmaButton.setText("发送验证码");
				}
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (GlobalVar.is_landscape) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setContentView(R.layout.foundpass_lan);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.foundpass);
		}

		initSystemBar(this);

		// Four digit verification code in the range 1000..9999
		int ttt = 1000 + new SecureRandom().nextInt(9000);
		hadsendyanzhengmaString = String.valueOf(ttt);

		et_phoneEditText = (EditText) findViewById(R.id.edit_phone);
		et_yangzhengmaEditText = (EditText) findViewById(R.id.edit_yanzhengma);
		et_password1 = (EditText) findViewById(R.id.edit_password1);
		et_password2 = (EditText) findViewById(R.id.edit_password2);

		bt_sendyangzhengmaButton = (Button) findViewById(R.id.bt_sendyanzhengma);
		bt_sendyangzhengmaButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				wantregisterphoneString = et_phoneEditText.getText().toString();
				// The check counts characters only, so ten characters are rejected and any eleven
				// pass.
				if (11 == wantregisterphoneString.length()) {
					SendDuanXinTask sdt = new SendDuanXinTask();
					sdt.execute(wantregisterphoneString, hadsendyanzhengmaString);
				} else {
					Toast.makeText(FoundPassActivity.this, "电话号码无效!", Toast.LENGTH_SHORT).show();
				}
			}
		});

		bt_startregisterButton = (Button) findViewById(R.id.bt_registernewuser);
		bt_startregisterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String nowphone = et_phoneEditText.getText().toString();
				String nowyanzheng = et_yangzhengmaEditText.getText().toString();
				String nowpass1 = et_password1.getText().toString();
				String nowpass2 = et_password2.getText().toString();

				// The checks run in order and stop at the first failure with a toast: a code
				// exists, the phone is the one the code went to, the code matches, both passwords
				// have at least six characters, and the two passwords are equal.
				if (hadsendyanzhengmaString == null) {
					Toast.makeText(FoundPassActivity.this, "请发送验证码!", Toast.LENGTH_SHORT).show();
					return;
				}
				if (wantregisterphoneString.compareTo(nowphone) != 0) {
					Toast.makeText(FoundPassActivity.this, "电话号码与接收验证码的不一样!", Toast.LENGTH_SHORT).show();
					return;
				}
				if (hadsendyanzhengmaString.compareTo(nowyanzheng) != 0) {
					Toast.makeText(FoundPassActivity.this, "验证码错误!", Toast.LENGTH_SHORT).show();
					return;
				}
				if (nowpass1.length() < 6 || nowpass2.length() < 6) {
					Toast.makeText(FoundPassActivity.this, "密码至少6位数!", Toast.LENGTH_SHORT).show();
					return;
				}
				if (nowpass1.compareTo(nowpass2) != 0) {
					Toast.makeText(FoundPassActivity.this, "两次输入的密码不一致!", Toast.LENGTH_SHORT).show();
					return;
				}

				FoundPassTask rtProvider = new FoundPassTask();
				// Only the password goes through GlobalVar.encodeUtf8; the phone is appended as
				// typed.
				rtProvider.execute("code=updatepassword&phone=" + nowphone + "&newpassword=" + GlobalVar.encodeUtf8(nowpass1));
			}
		});
	}

	public static void initSystemBar(Activity activity) {
		// FLAG_TRANSLUCENT_STATUS exists from API 19 on, so older versions keep the default status
		// bar.
		if (Build.VERSION.SDK_INT >= 19) {
			setTranslucentStatus(activity, true);
		}
	}

	@TargetApi(19)
	private static void setTranslucentStatus(Activity activity, boolean on) {
		Window win = activity.getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			// Sets or clears just that bit and leaves the other window flags as they were.
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	private class SendDuanXinTask extends AsyncTask<String, Void, String> {
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(FoundPassActivity.this, "正在发送验证码...");
		}

		protected String doInBackground(String... params) {
			String posturl = WebPostAndroidWorker.weburl_senddxpage;
			// params are the phone number and then the code, as the send button passes them.
			String postdata = "code=verifcode&phone=" + params[0] + "&content=" + params[1];
			return WebPostAndroidWorker.doInBackground(posturl, postdata);
		}

		protected void onPostExecute(String result) {
			ProgressDialogUtil.dismiss();
			// Calling equals on the literal also handles a null response, which counts as a
			// failure.
			if ("success".equals(result)) {
				// The button stays disabled until mHandler sees countminute reach zero.
				bt_sendyangzhengmaButton.setEnabled(false);

				countminute = 60;

				// Daemon timer with its first tick after one second and one per second after that.
				// Starting from 60 it posts 59, 58 and so on down to 0, then cancels itself after
				// posting 0, for 60 ticks in all.
				final Timer timer = new Timer(true);
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						countminute--;
						Message msg = new Message();
						msg.what = 10011;
						mHandler.sendMessage(msg);
						if (countminute <= 0) {
							timer.cancel();
						}
					}
				}, 1000, 1000);

				Toast.makeText(FoundPassActivity.this, "发送成功!60秒后可重发!", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(FoundPassActivity.this, "发送失败?", Toast.LENGTH_LONG).show();
			}
		}

		protected void onCancelled() {
			super.onCancelled();
		}
	}

	private class FoundPassTask extends AsyncTask<String, Void, String> {
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(FoundPassActivity.this, "正在处理数据...");
		}

		protected String doInBackground(String... params) {
			String posturl = WebPostAndroidWorker.weburl_passwordpage;
			String postdata = params[0];
			String response = WebPostAndroidWorker.doInBackground(posturl, postdata);

			// A null response becomes an empty string so onPostExecute can call compareTo on it;
			// it then shows as a failure with empty detail.
			if (response == null) {
				response = "";
			}

			return response;
		}

		protected void onPostExecute(String result) {
			ProgressDialogUtil.dismiss();

			if (result.compareTo("success") == 0) {
				View dlgokayview = LayoutInflater.from(FoundPassActivity.this).inflate(R.layout.okdlg, null);
				// Neither back nor a touch outside cancels the dialog, so its OK button is the
				// only way on, and that button closes the screen.
				final AlertDialog adDialog = new AlertDialog.Builder(FoundPassActivity.this).setCancelable(false).setView(dlgokayview)
						.create();
				adDialog.setCanceledOnTouchOutside(false);
				adDialog.show();
				adDialog.getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.okaydialog_width),
						ViewGroup.LayoutParams.WRAP_CONTENT);

				TextView titleview = (TextView) dlgokayview.findViewById(R.id.tv_okaydlgtitle);
				titleview.setText("处理成功!\n请用新密码登录");

				Button okbutton = (Button) dlgokayview.findViewById(R.id.bt_okaydlgok);
				okbutton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						adDialog.cancel();

						finish();
					}
				});
			} else {
				String aresult = result;
				// Two known server error strings are mapped to readable messages; any other
				// response is shown as returned.
				if (result.compareTo("error//phone") == 0) {
					aresult = "此用户不存在";
				} else if (result.compareTo("error//updatepassword") == 0) {
					aresult = "数据库读写失败";
				}

				AlertDialog dialog = new AlertDialog.Builder(FoundPassActivity.this).setMessage("请求失败? - " + aresult)
						.setPositiveButton(R.string.okay, null).create();
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		}

		protected void onCancelled() {
			super.onCancelled();
		}
	}
}
