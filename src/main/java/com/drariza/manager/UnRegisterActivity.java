/*
 * Lets the signed-in user close their account behind two checks: a four-digit code is made once in
 * onCreate, and SendDuanXinTask posts it to the SMS endpoint for GlobalVar.current_phone. Only
 * when the typed code matches does a dialog ask for the login password. On a "success" reply,
 * SendDuanXinTask starts a background Timer that lowers countminute once a second and posts
 * message 10011 to mHandler, which redraws the send button on the main thread. UnRegisterUserTask
 * posts the unregister request and, on "success", calls brokenThisProgram on the application
 * context.
 */
package com.drariza.manager;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.utils.ProgressDialogUtil;

import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;

public class UnRegisterActivity extends SwyActivity
{
    private EditText et_yangzhengmaEditText = null;
    private Button bt_sendyangzhengmaButton = null;
    /**
     * Set once per activity instance, so every resend during one visit carries the same code, and
     * the unregister click compares the typed text against it.
     */
    private String hadsendyanzhengmaString = null;
    /**
     * Seconds left before a resend is allowed; the Timer thread writes it and mHandler reads it on
     * the main thread.
     */
    private int countminute = 0;
    /**
     * Bound to the looper of the thread that builds the activity, so handleMessage runs there and
     * may touch the button even though the Timer thread sends the messages.
     */
    private Handler mHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 10011) {
                bt_sendyangzhengmaButton.setText(" " + countminute + "秒 ");
                // At zero the countdown label is replaced and the button is unlocked for another
                // send.
                if (countminute<=0) {
                    bt_sendyangzhengmaButton.setEnabled(true);
                    bt_sendyangzhengmaButton.setText("发送验证码");
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

if (GlobalVar.is_landscape) {
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    setContentView(R.layout.unregister_lan);
}else {
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    setContentView(R.layout.unregister);
}

        setTitle("注销账号");
        ActionBar actionBar = getActionBar();
        // XOR flips the home-as-up bit in the current options and the mask limits the change to
        // that bit; presses on the resulting arrow arrive as android.R.id.home in
        // onOptionsItemSelected.
        actionBar.setDisplayOptions(actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);

        // four-digit verification code, 1000..9999
        hadsendyanzhengmaString = String.valueOf(new SecureRandom().nextInt(9000) + 1000);

        et_yangzhengmaEditText = (EditText)findViewById(R.id.edit_yanzhengma);
        bt_sendyangzhengmaButton = (Button)findViewById(R.id.bt_sendyanzhengma);
        bt_sendyangzhengmaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phoneString = GlobalVar.current_phone;
                // Only an 11-character phone is sent; null or any other length just shows a toast
                // asking to log in again.
                if (phoneString!=null && 11==phoneString.length()) {
                    new SendDuanXinTask().execute(phoneString,hadsendyanzhengmaString);
                }else {
                    Toast.makeText(UnRegisterActivity.this,"账号无效,请重新登录!",Toast.LENGTH_SHORT).show();
                }
            }
        });
        Button okayButton = (Button)findViewById(R.id.bt_unregister);
        okayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String yanzhengma = et_yangzhengmaEditText.getText().toString();
                // compareTo returns 0 only on an exact match, so an empty field or a code with
                // extra spaces fails, and the password dialog opens only after this check.
                if (hadsendyanzhengmaString.compareTo(yanzhengma)==0) {
                    final View dialogView = getLayoutInflater().inflate(R.layout.delpayments,null);
                    TextView tv_promitTextView = (TextView)dialogView.findViewById(R.id.tv_promit);
                    tv_promitTextView.setText("警告：此功能必需管理员权限！");
                    AlertDialog.Builder builder = new AlertDialog.Builder(UnRegisterActivity.this);
                    builder.setTitle("请输入管理员登录密码").setView(dialogView)
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    EditText editText = (EditText)dialogView.findViewById(R.id.et_loginpass);
                                    String loginpass = editText.getText().toString();
                                    // An empty password closes the dialog without sending
                                    // anything.
                                    if (loginpass.length()>0) {
                                        // The password goes through GlobalVar.encodeUtf8 before
                                        // joining the form body, while the phone is inserted as it
                                        // is.
                                        new UnRegisterUserTask().execute("code=unregister-user&phone="+GlobalVar.current_phone+"&password="+GlobalVar.encodeUtf8(loginpass));
                                    }
                                }
                            }).setNegativeButton("取消", null)
                            .setCancelable(true).show();
                }else {
                    Toast.makeText(UnRegisterActivity.this,"验证码错误!",Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The target number is shown only when it has the 11 characters the send button also
        // requires.
        String phoneString = GlobalVar.current_phone;
        if (phoneString!=null && 11==phoneString.length()) {
            TextView tv_sendphone = (TextView) findViewById(R.id.tv_sendphone);
            tv_sendphone.setText("验证码将会发送到手机号："+phoneString);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate closes this screen.
        if(item.getItemId() == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }

    private class SendDuanXinTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(UnRegisterActivity.this, "正在发送验证码...");
        }

        @Override
        protected void onPostExecute(String result) {
            ProgressDialogUtil.dismiss();

            // The countdown starts only on an exact "success" reply; any other reply shows a
            // failure toast and leaves the button enabled for another try.
            if (result.compareTo("success")==0) {
                //开启验证码倒计时
                bt_sendyangzhengmaButton.setEnabled(false);
                // Example: countminute starts at 60, the first tick after 1000 ms makes it 59 and
                // the label shows 59 seconds; the sixtieth tick makes it 0, the Timer cancels
                // itself and mHandler restores the button.
                countminute = 60;
                // A daemon Timer, so its thread does not keep the process alive.
                final Timer timer = new Timer(true);
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        countminute--;
                        Message message =new Message();
                        message.what = 10011;
                        mHandler.sendMessage(message);
                        if (countminute<=0) {
                            timer.cancel();
                        }
                    }
                },1000,1000);
                Toast.makeText(UnRegisterActivity.this,"发送成功!60秒后可重发!",Toast.LENGTH_LONG).show();
            }else {
                Toast.makeText(UnRegisterActivity.this,"发送失败?",Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected String doInBackground(String... params) {
            String postUrl = WebPostAndroidWorker.weburl_senddxpage;
            // params[0] is the phone and params[1] the code, in the order the send button passes
            // them.
            String postParams = "code=verifcode&phone="+params[0]+"&content="+params[1];
            return WebPostAndroidWorker.doInBackground(postUrl, postParams);
        }
    }

    private class UnRegisterUserTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(UnRegisterActivity.this, "正在注销账户...");
        }

        @Override
        protected void onPostExecute(String result) {
            ProgressDialogUtil.dismiss();

            if (result!=null && result.compareTo("success")==0) {
                // A successful unregister hands control to the application object instead of
                // returning to any screen.
                GlobalVar.applicationContext.brokenThisProgram();
            }else {
                Toast.makeText(UnRegisterActivity.this,"注销失败?"+result,Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected String doInBackground(String... params) {
            String postUrl = WebPostAndroidWorker.weburl_registeruser;
            // The caller builds the whole form body, so this task only posts it.
            String postParams = params[0];
            return WebPostAndroidWorker.doInBackground(postUrl, postParams);
        }
    }
}
