/*
 * Lets the user link another shop to the current account by entering that shop's phone and
 * password, which are posted off the UI thread to the shop page endpoint. The button listener
 * checks both fields, builds the request body from GlobalVar.current_phone plus the encoded
 * fields, and starts BindShopTask. The task shows a progress dialog, posts the body, then maps the
 * server's reply string to a toast. Only the "success" reply sets result code 1 and closes the
 * screen.
 */
package com.drariza.shop;

import android.app.ActionBar;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.utils.ProgressDialogUtil;

/**
 * Title: BindShopActivity<br>
 * Description: 绑定店铺<br>
 */
public class BindShopActivity extends SwyActivity
{
    private EditText et_shopphone = null, et_shoppassword = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Orientation is fixed from the global flag before the layout is inflated, so this single
        // layout serves both orientations.
        if (GlobalVar.is_landscape)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.bindshop);
        setTitle("绑定店铺");
        ActionBar actionBar = getActionBar();
        // XOR flips the up-button bit of the current options and the mask confines the change to
        // that bit, so the bit ends up inverted from whatever the theme had set.
        actionBar.setDisplayOptions(actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP,
                ActionBar.DISPLAY_HOME_AS_UP);

        et_shopphone = (EditText) findViewById(R.id.et_bindshopphone);
        et_shoppassword = (EditText) findViewById(R.id.et_bindshoppassword);
        findViewById(R.id.bt_bindshop).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The phone is trimmed but the password is not, so spaces around a password are
                // sent as typed.
                String shopphone = et_shopphone.getText().toString().trim();
                String password = et_shoppassword.getText().toString();
                if (shopphone.isEmpty() || password.isEmpty())
                {
                    Toast.makeText(BindShopActivity.this, "账号和密码不能为空!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only shopphone and password are passed through encodeUtf8; current_phone is
                // appended unchanged, giving a body such as
                // "code=bind-shop&phone=<current>&shopphone=<encoded>&password=<encoded>".
                new BindShopTask().execute("code=bind-shop&phone=" + GlobalVar.current_phone
                        + "&shopphone=" + GlobalVar.encodeUtf8(shopphone)
                        + "&password=" + GlobalVar.encodeUtf8(password));
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up button simply closes this screen rather than navigating to a parent.
        if (item.getItemId() == android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class BindShopTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute()
        {
            ProgressDialogUtil.showProgressDialog(BindShopActivity.this, "正在绑定店铺...");
        }

        @Override
        protected void onPostExecute(String result)
        {
            ProgressDialogUtil.dismiss();
            // Replies are matched exactly, so any reply other than the four known strings,
            // including an empty one, falls through to the generic server-failure toast.
            if (result.compareTo("success") == 0)
            {
                Toast.makeText(BindShopActivity.this, "绑定成功", Toast.LENGTH_SHORT).show();
                // Result code 1 tells the starting activity that the bind succeeded; the failure
                // branches set no result and keep the screen open for another try.
                setResult(1);
                finish();
            } else if (result.compareTo("error//shopphone") == 0)
            {
                Toast.makeText(BindShopActivity.this, "此店铺账号不存在?", Toast.LENGTH_SHORT).show();
            } else if (result.compareTo("error//password") == 0)
            {
                Toast.makeText(BindShopActivity.this, "店铺密码错误?", Toast.LENGTH_SHORT).show();
            } else if (result.compareTo("error//bind") == 0)
            {
                Toast.makeText(BindShopActivity.this, "此店铺不能绑定为分店?", Toast.LENGTH_SHORT).show();
            } else
            {
                Toast.makeText(BindShopActivity.this, "请求服务器失败?", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected String doInBackground(String... params)
        {
            // params[0] is the body built in the click listener; the returned string reaches
            // onPostExecute on the UI thread.
            return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_shoppage, params[0]);
        }
    }
}
