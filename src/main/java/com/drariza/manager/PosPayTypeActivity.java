/*
 * Builds the cashier payment-type settings screen as three swipeable tabs inside a
 * SlideTabFragment: cash alias slots, member payment, and an information page for scan-pay. The
 * cash tab fills ten alias/checkbox pairs from GlobalVar.pospayItems, checks them, and packs them
 * into one "alias/state//alias/state" string. It posts that string and, on success, passes the
 * same string to GlobalVar.decodePaytypeDatas. The member tab posts each checkbox change at once
 * and updates GlobalVar.huiyuan_pay_must only on success. On failure it puts the box back, using a
 * flag so that the reset does not post again.
 */
package com.drariza.manager;

import android.app.ActionBar;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.drariza.alipush.SwyFragmentActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.function.SlideTabFragment;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.utils.ProgressDialogUtil;

import java.util.ArrayList;
import java.util.List;

public class PosPayTypeActivity extends SwyFragmentActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //取得设备屏幕模式，切换到对应方向的Activity
        if (GlobalVar.is_landscape)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.payset);

        setTitle("收银支付方式设定");
        //设置返回按钮
        ActionBar actionBar = this.getActionBar();
        // The XOR flips the DISPLAY_HOME_AS_UP bit of the current options, and the mask limits the
        // change to that bit: the Up arrow turns on if it was off and off if it was on.
        actionBar.setDisplayOptions(actionBar.getDisplayOptions()^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
        //初始化各Fragment
        initFragments();

    }


    //初始化各Fragment
    private void initFragments(){
        // Tab names and fragments are paired by index, so both lists must keep the same order: 0
        // is cash, 1 is member payment, 2 is scan-pay.
        List<String> tab_names =new ArrayList<>();
        tab_names.add("现金支付分类");
        tab_names.add("会员支付");
        tab_names.add("扫码支付开通");

        List<Fragment> fragments = new ArrayList<>();
        fragments.add(new Fragment_Cash());
        fragments.add(new Fragment_Huiyuan());
        fragments.add(new Fragment_ScanIntro());

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The payset layout must contain a SlideTabFragment with the id fragslidertab, or this
        // cast or the build call fails.
        SlideTabFragment tabfragment = (SlideTabFragment)fragmentManager.findFragmentById(R.id.fragslidertab);
        tabfragment.build(fragments,tab_names);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both the Up arrow and the back menu item finish the activity; the event is still passed
        // on to the superclass.
        if(id==android.R.id.home || id==R.id.mback_item){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.back_menu,menu);
        return super.onCreateOptionsMenu(menu);
    }

    //用于滚动页的扫码支付开通简介

    public static class Fragment_ScanIntro extends Fragment{

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // This tab only shows the static scanintro layout and has no state or server calls.
            return inflater.inflate(R.layout.scanintro, container, false);
        }
    }
    //用于滚动页的会员支付设定
    public static class Fragment_Huiyuan extends Fragment{
        private CheckBox cb_payhuiyuanmust = null;
        /**
         * True only while onPostExecute puts the checkbox back after a failed save, so that
         * programmatic change does not start another task.
         */
        private boolean restoring = false;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.payhuiyuanman, container,false);
            cb_payhuiyuanmust = (CheckBox)view.findViewById(R.id.cb_payhuiyuanmust);
            // The box is set before the listener is attached, so showing the stored value does not
            // trigger a post.
            cb_payhuiyuanmust.setChecked(GlobalVar.huiyuan_pay_must);
            cb_payhuiyuanmust.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!restoring)
                        new SetPayHyTypeTask().execute(isChecked);
                }
            });

            return view;
        }

        private class SetPayHyTypeTask extends AsyncTask<Boolean, Void, String> {

            /**
             * Stores the requested value in doInBackground so that onPostExecute can commit
             * exactly that value to GlobalVar.
             */
            private boolean paymust = false;

            @Override
            protected void onPreExecute() {
                ProgressDialogUtil.showProgressDialog(Fragment_Huiyuan.this.getActivity(), "正在设置...");
            }

            @Override
            protected void onPostExecute(String result) {
                ProgressDialogUtil.dismiss();

                // Comparing from the literal side also handles a null reply, which falls into the
                // failure branch.
                if ("success".equals(result))
                {
                    GlobalVar.huiyuan_pay_must = paymust;
                }
                else
                {
                    restoring = true;
                    // Putting the box back to the stored global value keeps the UI matching the
                    // last value the server accepted.
                    cb_payhuiyuanmust.setChecked(GlobalVar.huiyuan_pay_must);
                    restoring = false;
                    Toast.makeText(Fragment_Huiyuan.this.getActivity(), "设置失败?", Toast.LENGTH_LONG).show();
                }

            }

            @Override
            protected String doInBackground(Boolean... params) {
                String Url = WebPostAndroidWorker.weburl_dynamicpage;

                paymust = params[0];
                // The boolean is appended as the text "true" or "false".
                String PostValue = "code=set-huiyuan-pay-must&phone=" + GlobalVar.current_phone +"&paymust=" + paymust;

                return WebPostAndroidWorker.doInBackground(Url, PostValue);
            }
        }
    }
    //用于滚动页的现金支付分类
    public static class Fragment_Cash extends Fragment{

        /**
         * There are ten fixed slots, but both loops run to GlobalVar.pospayItems.length, so that
         * array must not hold more than ten entries or indexing here throws
         * ArrayIndexOutOfBoundsException.
         */
        private EditText[] et_alasText = new EditText[10];
        private CheckBox[] cb_payopenBox = new CheckBox[10];

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.paytypeman, container, false);

            et_alasText[0] = (EditText)view.findViewById(R.id.edit_alasname1);
            et_alasText[1] = (EditText)view.findViewById(R.id.edit_alasname2);
            et_alasText[2] = (EditText)view.findViewById(R.id.edit_alasname3);
            et_alasText[3] = (EditText)view.findViewById(R.id.edit_alasname4);
            et_alasText[4] = (EditText)view.findViewById(R.id.edit_alasname5);
            et_alasText[5] = (EditText)view.findViewById(R.id.edit_alasname6);
            et_alasText[6] = (EditText)view.findViewById(R.id.edit_alasname7);
            et_alasText[7] = (EditText)view.findViewById(R.id.edit_alasname8);
            et_alasText[8] = (EditText)view.findViewById(R.id.edit_alasname9);
            et_alasText[9] = (EditText)view.findViewById(R.id.edit_alasname10);

            cb_payopenBox[0] = (CheckBox)view.findViewById(R.id.cb_payopen1);
            cb_payopenBox[1] = (CheckBox)view.findViewById(R.id.cb_payopen2);
            cb_payopenBox[2] = (CheckBox)view.findViewById(R.id.cb_payopen3);
            cb_payopenBox[3] = (CheckBox)view.findViewById(R.id.cb_payopen4);
            cb_payopenBox[4] = (CheckBox)view.findViewById(R.id.cb_payopen5);
            cb_payopenBox[5] = (CheckBox)view.findViewById(R.id.cb_payopen6);
            cb_payopenBox[6] = (CheckBox)view.findViewById(R.id.cb_payopen7);
            cb_payopenBox[7] = (CheckBox)view.findViewById(R.id.cb_payopen8);
            cb_payopenBox[8] = (CheckBox)view.findViewById(R.id.cb_payopen9);
            cb_payopenBox[9] = (CheckBox)view.findViewById(R.id.cb_payopen10);

            for(int i=0;i<GlobalVar.pospayItems.length;i++){
                // A null entry is skipped, so its slot keeps the layout's default text and
                // checkbox state.
                if (GlobalVar.pospayItems[i] == null) continue;
                et_alasText[i].setText(GlobalVar.pospayItems[i].getAlias());
                // A state of 1 means the payment type is enabled; any other value leaves the box
                // unchecked.
                cb_payopenBox[i].setChecked(GlobalVar.pospayItems[i].getState()==1);
            }

            //在保存button上设置事件
            View btsavebt = view.findViewById(R.id.bt_savecashpayset);
            btsavebt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    savePaytypesToServer();
                }
            });

            return view;
        }

        private void savePaytypesToServer(){

            // Each slot adds "alias/state", with "//" between slots. For example, if the cleaned
            // aliases are "Card" (checked) and empty (unchecked), the result is "Card/1// /0".
            String aliasstatestring="";
            for (int i = 0; i < GlobalVar.pospayItems.length; i++) {
                String mycash_alias = et_alasText[i].getText().toString().trim();
                mycash_alias = GlobalVar.clearSpecialSymbols(mycash_alias);
                int mycash_state = cb_payopenBox[i].isChecked()?1:0;
                //如果该项开通，则必须设置对应的支付分类别名
                if(mycash_state==1 && mycash_alias.length()==0){
                    Toast.makeText(getActivity(), "扩展付款方式" + (i + 1) + " 的别名不能为空！", Toast.LENGTH_SHORT).show();
                    return;
                }else
                {
                    // The separator goes before every entry except the first, so the string
                    // neither starts nor ends with "//".
                    if(aliasstatestring!="")
                        aliasstatestring +="//";   //各分类之间用//线隔开
                    // An empty alias becomes one space, so every slot still has a non-empty alias
                    // field between the separators.
                    if(mycash_alias.length()==0)    //空别名用空格占位
                        mycash_alias = " ";

                    aliasstatestring +=mycash_alias+"/"+mycash_state;
                }

            }

            // The packed string reaches the task as params[0].
            new SavePayTypeToServerTask().execute(aliasstatestring);
        }

        private class SavePayTypeToServerTask extends AsyncTask<String, Void, String> {

            /**
             * Carries the sent string from doInBackground to onPostExecute, so only data the
             * server accepted is decoded into GlobalVar.
             */
            private String aliasstatestring = "";
            @Override
            protected void onPreExecute() {
                ProgressDialogUtil.showProgressDialog(Fragment_Cash.this.getActivity(), "正在保存数据...");
            }

            @Override
            protected void onPostExecute(String result) {
                ProgressDialogUtil.dismiss();
                if (result != null && result.compareTo("success") == 0)
                {
                    Toast.makeText(getActivity(), "保存成功", Toast.LENGTH_SHORT).show();
                    // On success the global payment list is rebuilt from the same string that was
                    // posted, so the next view of this tab matches the server.
                    if(aliasstatestring!="")
                        GlobalVar.decodePaytypeDatas(aliasstatestring);
                }
                else
                {
                    Toast.makeText(getActivity(), "保存数据失败?", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected String doInBackground(String... params) {
                String Url = WebPostAndroidWorker.weburl_dynamicpage;
                aliasstatestring =params[0];
                // Only the paytype value goes through GlobalVar.encodeUtf8; the phone number is
                // appended as it is.
                String PostValue = "code=put-paytype&phone=" + GlobalVar.current_phone+"&paytype="+GlobalVar.encodeUtf8(aliasstatestring);

                return WebPostAndroidWorker.doInBackground(Url, PostValue);
            }
        }
    }
}
