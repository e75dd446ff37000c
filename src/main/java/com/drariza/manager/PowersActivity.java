/*
 * Shows and edits seven on/off permissions for ordering terminals: cash, member and QR code
 * payment, returning or reducing dishes, closing bills, changing seats, and collipseseat. On
 * create, GetPosPowerTask requests the current values and fills the checkboxes from the "powers"
 * object of the JSON reply. The screen closes if that reply is empty or cannot be read. The save
 * menu item builds a form body with each box as "1" or "0" and posts it through
 * SavePowerToServerTask. A "success" reply closes the screen; any other reply leaves it open with
 * a toast.
 */
package com.drariza.manager;

import android.app.ActionBar;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.utils.ProgressDialogUtil;

import org.json.JSONObject;
import org.json.JSONTokener;

public class PowersActivity extends SwyActivity {

    private CheckBox cbpowercashBox=null;
    private CheckBox cbpowerhuiyuanBox=null;
    private CheckBox cbpowerwxqrcodeBox=null;
    private CheckBox cbpowerquitfoodBox=null;
    private CheckBox cbpowerclosebillBox=null;
    private CheckBox cbpowerchangeseatBox=null;
    private CheckBox cbpowercollipseseatBox=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //取得设备屏幕模式，切换到对应方向的Activity
        if (GlobalVar.is_landscape)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.powermanage);

        setTitle("终端点菜宝权限");

        //设置返回按钮
        ActionBar actionBar = this.getActionBar();
        // The XOR flips the DISPLAY_HOME_AS_UP bit of the current options, and the mask keeps
        // every other display option as it was.
        actionBar.setDisplayOptions(actionBar.getDisplayOptions()^ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);

        cbpowercashBox     = (CheckBox)findViewById(R.id.cb_power_paycash);       //点菜宝是否有权限进行现金付款
        cbpowerhuiyuanBox  = (CheckBox)findViewById(R.id.cb_power_payhuiyuan);    //点菜宝是否有权限进行会员付款
        cbpowerwxqrcodeBox = (CheckBox)findViewById(R.id.cb_power_payweixin);     //点菜宝是否有权限使用二维码支付
        cbpowerclosebillBox= (CheckBox)findViewById(R.id.cb_power_closebill);     //终端点菜宝是否有权限关闭账单
        cbpowerquitfoodBox = (CheckBox)findViewById(R.id.cb_power_tuiorchangecount);//点菜宝是否有权限对已成功点菜的菜品进行退/减菜操作
        cbpowerchangeseatBox= (CheckBox)findViewById(R.id.cb_power_changeseat);   //是否有权限换座
        // This box sends and receives the cancollipseseat key.
        cbpowercollipseseatBox= (CheckBox)findViewById(R.id.cb_power_collipseseat);

        // All seven boxes must be bound before this runs, because the task's onPostExecute writes
        // to them.
        new GetPosPowerTask().execute();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id==android.R.id.home){
            finish();
        }else if(id==R.id.savepower_item){
            // All seven flags are sent on every save, not just the changed ones; for example, with
            // only the cash box ticked the body has canpaycash=1 and the other six set to 0.
            String PostValue = "code=put-pos-power&phone="+GlobalVar.current_phone+"&canpaycash="+(cbpowercashBox.isChecked()?"1":"0")
                    +"&canpayhuiyuan="+(cbpowerhuiyuanBox.isChecked()?"1":"0")+"&canpaywxqrcode="+(cbpowerwxqrcodeBox.isChecked()?"1":"0")
                    +"&canquitfood="+(cbpowerquitfoodBox.isChecked()?"1":"0")+"&canclosebill="+(cbpowerclosebillBox.isChecked()?"1":"0")
                    +"&canchangeseat="+(cbpowerchangeseatBox.isChecked()?"1":"0")+"&cancollipseseat="+(cbpowercollipseseatBox.isChecked()?"1":"0");
            // The finished body reaches the task as params[0] and is posted unchanged.
            new SavePowerToServerTask().execute(PostValue);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.power_menu,menu);
        return super.onCreateOptionsMenu(menu);
    }

    private class GetPosPowerTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(PowersActivity.this, "正在获取数据...");
        }

        @Override
        protected void onPostExecute(String result) {
            ProgressDialogUtil.dismiss();
            // A null or empty reply takes the else branch, which shows a toast and closes the
            // screen.
            if (result != null && result.length() > 0)
            {
                try{
                    JSONTokener jsonParser = new JSONTokener(result);
                    // If the reply is not a JSON object, this cast throws; the catch below handles
                    // it like any other parse error.
                    JSONObject rootObj = (JSONObject)jsonParser.nextValue();
                    //获取键值
                    JSONObject powerObj = rootObj.getJSONObject("powers");

                    //各权限属性
                    String canpaycash = powerObj.getString("canpaycash");
                    // Only canpayhuiyuan may be missing or null, and then it reads as "" and
                    // leaves the box unchecked; any other missing key throws JSONException into
                    // the catch.
                    String canpayhuiyuan = (powerObj.isNull("canpayhuiyuan")?"":powerObj.getString("canpayhuiyuan"));
                    String canpaywxqrcode = powerObj.getString("canpaywxqrcode");
                    String canquitfood = powerObj.getString("canquitfood");
                    String canclosebill = powerObj.getString("canclosebill");
                    String canchangeseat = powerObj.getString("canchangeseat");
                    String cancollipseseat = powerObj.getString("cancollipseseat");

                    //判定是否有权限，进而设定checkbox
                    cbpowercashBox.setChecked(canpaycash.compareTo("1")==0);
                    cbpowerhuiyuanBox.setChecked(canpayhuiyuan.compareTo("1")==0);
                    cbpowerwxqrcodeBox.setChecked(canpaywxqrcode.compareTo("1")==0);
                    cbpowerquitfoodBox.setChecked(canquitfood.compareTo("1")==0);
                    cbpowerclosebillBox.setChecked(canclosebill.compareTo("1")==0);
                    cbpowerchangeseatBox.setChecked(canchangeseat.compareTo("1")==0);
                    cbpowercollipseseatBox.setChecked(cancollipseseat.compareTo("1")==0);

                }catch (Exception e)
                {
                    Toast.makeText(PowersActivity.this, "获取数据失败?", Toast.LENGTH_SHORT).show();
                    // Any parse error closes the screen, so the user never edits boxes that were
                    // not filled from the server.
                    finish();
                }
            }
            else
            {
                Toast.makeText(PowersActivity.this, "获取数据失败?", Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String Url = WebPostAndroidWorker.weburl_dynamicpage;

            String PostValue = "code=get-pos-power&phone="+GlobalVar.current_phone;

            return WebPostAndroidWorker.doInBackground(Url, PostValue);
        }
    }

    private class SavePowerToServerTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(PowersActivity.this, "正在保存数据...");
        }

        @Override
        protected void onPostExecute(String result) {
            ProgressDialogUtil.dismiss();

            // The screen closes only on an exact "success" reply; null or anything else keeps the
            // edits on screen for another try.
            if (result != null && result.compareTo("success") == 0)
            {
                Toast.makeText(PowersActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                finish();
            }
            else
            {
                Toast.makeText(PowersActivity.this, "保存数据失败?", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String Url = WebPostAndroidWorker.weburl_dynamicpage;

            // The server reply string is handed to onPostExecute unchanged.
            return WebPostAndroidWorker.doInBackground(Url, params[0]);
        }
    }

}
