/*
 * Runs the sign-up screen: it makes a four-digit code, sends it with the phone number to an SMS
 * endpoint, and then registers the user on the server. The typed code is checked against the
 * generated one on the device before any register request goes out. After a successful send, a
 * Timer thread counts 60 seconds down through countminute and posts a tick to mHandler each
 * second. mHandler updates the send button on the main thread. Each network call runs in its own
 * AsyncTask, which shows a progress dialog until onPostExecute reports the outcome.
 */
package com.drariza.cnswy;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.utils.ProgressDialogUtil;

import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;

public class RegisterActivity extends SwyActivity {

	private EditText et_phoneEditText = null;
	private EditText et_yangzhengmaEditText = null;
	private EditText et_password1 = null;
	private EditText et_password2 = null;
	private Button bt_sendyangzhengmaButton = null;
	private Button bt_startregisterButton = null;
	/**
	 * Set once in onCreate and reused for every send while this activity lives. It is posted to
	 * the server with the phone number and compared with what the user types.
	 */
	private String hadsendyanzhengmaString = null;
	/**
	 * Phone number used by the last send request, and registration is refused unless the phone
	 * field still equals it. It starts empty, so before any send, any non-empty phone field fails
	 * that check.
	 */
	private String wantregisterphoneString = "";

	/**
	 * Seconds left before another code can be sent. The Timer thread decrements it and mHandler
	 * reads it on the main thread.
	 */
	private int countminute = 0;
	/**
	 * The activity is constructed on the main thread, so this handler runs there and may touch
	 * views. Message 10011 is one countdown tick.
	 */
	private Handler mHandler = new Handler(Looper.myLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 10011:
				bt_sendyangzhengmaButton.setText(" " + countminute + "秒 ");
				// While seconds remain, the button shows the count. At zero it gets its send label
				// back and accepts taps again.
				if (countminute <= 0) {
					bt_sendyangzhengmaButton.setEnabled(true);
					bt_sendyangzhengmaButton.setText("发送验证码");
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call has to stay ahead
		// of the layout choice.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (GlobalVar.is_landscape == true) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setContentView(R.layout.register_lan);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.register);
		}
		initSystemBar(this);

		// 1000 + nextInt(9000) gives 1000 to 9999, always four digits: a draw of 0 gives "1000"
		// and a draw of 8999 gives "9999".
		hadsendyanzhengmaString = String.valueOf(1000 + new SecureRandom().nextInt(9000));// 生成4位数字随机数字
		et_phoneEditText = (EditText) findViewById(R.id.edit_phone);
		et_yangzhengmaEditText = (EditText) findViewById(R.id.edit_yanzhengma);
		et_password1 = (EditText) findViewById(R.id.edit_password1);
		et_password2 = (EditText) findViewById(R.id.edit_password2);
		bt_sendyangzhengmaButton = (Button) findViewById(R.id.bt_sendyanzhengma);
		bt_sendyangzhengmaButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				wantregisterphoneString = et_phoneEditText.getText().toString();
				// Only the length is checked, so any 11-character entry is sent. Any other length
				// shows the invalid-number toast.
				if (11 == wantregisterphoneString.length()) {
					new SendDuanXinTask()
							.execute(wantregisterphoneString,
									hadsendyanzhengmaString);
				} else {
					Toast.makeText(RegisterActivity.this, "电话号码无效!",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		bt_startregisterButton = (Button) findViewById(R.id.bt_registernewuser);
		bt_startregisterButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String phoneString = et_phoneEditText.getText().toString();
				String yanzhengmaString = et_yangzhengmaEditText.getText()
						.toString();
				String pwd1String = et_password1.getText().toString();
				String pwd2String = et_password2.getText().toString();
				// Checks run in this order and stop at the first failure: code exists, phone
				// unchanged since sending, code matches, both passwords at least 6 characters,
				// passwords equal, agreement box ticked.
				if (null == hadsendyanzhengmaString) {
					Toast.makeText(RegisterActivity.this, "请发送验证码!",
							Toast.LENGTH_SHORT).show();
				} else if (wantregisterphoneString.compareTo(phoneString) != 0) {
					Toast.makeText(RegisterActivity.this, "电话号码与接收验证码的不一样!",
							Toast.LENGTH_SHORT).show();
				} else if (hadsendyanzhengmaString.compareTo(yanzhengmaString) != 0) {
					Toast.makeText(RegisterActivity.this, "验证码错误!",
							Toast.LENGTH_SHORT).show();
				} else if (pwd1String.length() < 6 || pwd2String.length() < 6) {
					Toast.makeText(RegisterActivity.this, "密码至少6位数!",
							Toast.LENGTH_SHORT).show();
				} else if (pwd1String.compareTo(pwd2String) != 0) {
					Toast.makeText(RegisterActivity.this, "两次输入的密码不一致!",
							Toast.LENGTH_SHORT).show();
				} else {
					CheckBox cb_agreeCheckBox = (CheckBox) findViewById(R.id.cb_agree);
					if (cb_agreeCheckBox.isChecked() == false) {
						Toast.makeText(RegisterActivity.this,
								"请先同意《隐私政策》和《用户协议》!",
								Toast.LENGTH_LONG).show();
					} else {
						// The password is URL-encoded for the form body, the phone goes in as
						// typed, and oem is fixed at 0.
						new RegisterUserTask()
								.execute("code=register-user&phone="
										+ phoneString + "&password="
										+ Uri.encode(pwd1String) + "&oem=" + "0");
					}
				}
			}
		});

		Button tv_privacyButton = (Button) findViewById(R.id.tv_privacy);
		tv_privacyButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openprivacy();
			}
		});

		Button tv_userprotocolButton = (Button) findViewById(R.id.tv_userprotocol);
		tv_userprotocolButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openuserprotocol();
			}
		});

	}

	/**
	 * Hands the page URL to whatever app handles ACTION_VIEW. startActivity throws
	 * ActivityNotFoundException if no app can take it.
	 */
	private void openprivacy() {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		Uri content_url = Uri.parse("http://www.shop.example/privacy.htm");
		intent.setData(content_url);
		startActivity(intent);
	}

	/**
	 * Same as openprivacy, but for the user agreement page.
	 */
	private void openuserprotocol() {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		Uri content_url = Uri.parse("http://www.shop.example/userprotocol.htm");
		intent.setData(content_url);
		startActivity(intent);
	}

	/**
	 * Public and static so other activities can ask for the same translucent status bar. Below
	 * KitKat it does nothing.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static void initSystemBar(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setTranslucentStatus(activity, true);
		}
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static void setTranslucentStatus(Activity activity, boolean on) {
		Window win = activity.getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		// Only this bit is set or cleared, and every other window flag stays as it was before the
		// attributes are reapplied.
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	/**
	 * Posts the phone (params[0]) and the generated code (params[1]) to the SMS endpoint and
	 * returns the raw server reply.
	 */
	private class SendDuanXinTask extends AsyncTask<String, Void, String> {
		// form-data: code=verifcode&phone=xxx&content=xxx

		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(RegisterActivity.this,
					"正在发送验证码...");
		}

		@Override
		protected void onPostExecute(String result) {
			ProgressDialogUtil.dismiss();
			// Calling equals on the literal also handles a null reply, which counts as a failure.
			if ("success".equals(result)) {
				bt_sendyangzhengmaButton.setEnabled(false);
				countminute = 60;
				// The timer is a daemon, so it does not keep the process alive. The first tick
				// comes after 1 s and then one every 1 s, so sixty ticks take countminute from 60
				// to 0. The task then cancels its own timer, and the last message re-enables the
				// button.
				final Timer timer = new Timer(true);
				timer.schedule(new TimerTask() {
					public void run() {
						countminute--;
						// TimerTask runs off the main thread, so each tick goes through mHandler
						// instead of changing the button here.
						Message message = new Message();
						message.what = 10011;
						mHandler.sendMessage(message);
						if (countminute <= 0) {
							timer.cancel();
						}
					}
				}, 1000, 1000);

				Toast.makeText(RegisterActivity.this, "发送成功!60秒后可重发!",
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(RegisterActivity.this, "发送失败?",
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected String doInBackground(String... params) {
			String url = WebPostAndroidWorker.weburl_senddxpage;
			String entity = "code=verifcode&phone=" + params[0]
					+ "&content=" + params[1];
			return WebPostAndroidWorker.doInBackground(url, entity);
		}
	}

	/**
	 * Sends the form body built by the register button to the registration endpoint and shows
	 * success or failure in a dialog.
	 */
	private class RegisterUserTask extends AsyncTask<String, Void, String> {
		// form-data: code=register-user&phone=xxx&password=xxx&oem=x
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(RegisterActivity.this,
					"正在注册，请稍候...");
		}

		@Override
		protected void onPostExecute(String result) {
			ProgressDialogUtil.dismiss();
			if (result.compareTo("success") == 0) {
				LayoutInflater inflater = LayoutInflater
						.from(RegisterActivity.this);
				View layout_okview = inflater.inflate(R.layout.okdlg, null);
				// Back and outside touches cannot dismiss this dialog. Only its OK button closes
				// it, and that also finishes the activity.
				final AlertDialog adDialog = new AlertDialog.Builder(
						RegisterActivity.this).setCancelable(false)
						.setView(layout_okview).create();
				adDialog.setCanceledOnTouchOutside(false);
				adDialog.show();
				// Width is fixed by okaydialog_width and height wraps the content.
				adDialog.getWindow().setLayout(
						getResources().getDimensionPixelSize(
								R.dimen.okaydialog_width),
						WindowManager.LayoutParams.WRAP_CONTENT);
				TextView tv_okaydlgtitleTextView = (TextView) layout_okview
						.findViewById(R.id.tv_okaydlgtitle);
				tv_okaydlgtitleTextView.setText("注册成功");

				Button bt_okaydlgbtButton = (Button) layout_okview
						.findViewById(R.id.bt_okaydlgok);
				bt_okaydlgbtButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						adDialog.cancel();
						RegisterActivity.this.finish();
					}
				});
			} else {
				// The two known server error codes are turned into readable text. Any other reply,
				// including the empty string from a null result, is shown as it came.
				String info = result;
				if (info.compareTo("error//phone") == 0) {
					info = "此用户已经存在";
				} else if (info.compareTo("error//register") == 0) {
					info = "数据库读写失败";
				}
				AlertDialog mAlertDialog = new AlertDialog.Builder(
						RegisterActivity.this).setMessage("注册失败? - " + info)
						.setPositiveButton(R.string.okay, null).create();
				mAlertDialog.setCanceledOnTouchOutside(true);
				mAlertDialog.show();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected String doInBackground(String... params) {
			String url = WebPostAndroidWorker.weburl_registeruser;
			String entity = params[0];
			String result = WebPostAndroidWorker.doInBackground(url, entity);
			// A null reply becomes empty so onPostExecute can call compareTo without a null check.
			if (null == result) {
				result = "";
			}
			return result;
		}
	}

}
