/*
 * Shows a dialog-style screen for picking a business start and end time and saves both times to
 * the server. The two times start from the "begintime" and "endtime" extras of the launching
 * intent. Each time button opens a 24-hour TimePickerDialog that starts at the current "HH:mm"
 * value and writes the picked time back into the field and the button label. The okay button posts
 * both fields through PutOpendoorTimeToServerTask. Only a "success" reply hands them back to the
 * caller and closes the screen; any other reply shows a toast and leaves the screen open.
 */
package com.drariza.manager;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.FanShuActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.utils.ProgressDialogUtil;

public class OpendoorTimeForm extends SwyActivity {

    private Button bt_choosebegintime = null;
    private Button bt_chooseendtime = null;
    private Button okayButton = null;
    private Button cancelButton = null;

    /**
     * These defaults are replaced in onCreate by the intent extras, so they only hold until then.
     */
    private String _begintime = "00:00";
    private String _endtime = "23:59";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.opendoortime);

        //设置点击弹出框外部不关闭
        setFinishOnTouchOutside(false);

        //大屏幕POS版本中的对话框，大小宽度为平板屏幕的75%
        LinearLayout search_layout = (LinearLayout)findViewById(R.id.ll_mainwmfee);
        int dialog_width = (int)this.getResources().getDimension(R.dimen.popupdialog_width);
        // The layout is narrowed only when the dimension resource is wider than 75% of the screen.
        // For example, on a 1280-pixel screen the cap is 960, so a 1000-pixel dialog shrinks to
        // 960 and an 800-pixel one keeps its size.
        int screen_75width = Math.round(GlobalVar.screen_width*0.75f);
        if(dialog_width>screen_75width)
        {
            ViewGroup.LayoutParams linearLayoutParams = search_layout.getLayoutParams();
            linearLayoutParams.width = screen_75width;
            search_layout.setLayoutParams(linearLayoutParams);
        }

        Intent rIntent = getIntent();
        _begintime = rIntent.getStringExtra("begintime");
        _endtime = rIntent.getStringExtra("endtime");

        bt_choosebegintime = (Button)findViewById(R.id.bt_choosestarttime);
        bt_chooseendtime = (Button)findViewById(R.id.bt_choosestoptime);
        bt_choosebegintime.setText("营业开始时间："+_begintime);
        bt_chooseendtime.setText("营业结束时间："+_endtime);

        bt_choosebegintime.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                // The value must be "hours:minutes" with both parts numeric, or parseInt throws
                // NumberFormatException; the picker opens at this time.
                String[] begintime = _begintime.split(":");
                int hour = Integer.parseInt(begintime[0]);
                int minute = Integer.parseInt(begintime[1]);
                new TimePickerDialog(OpendoorTimeForm.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hb, int mb) {
                        // Padding keeps the label and the posted value in HH:mm form, so a picked
                        // 9:05 becomes "09:05" rather than "9:5".
                        _begintime = getNumberFormatZero(hb)+":"+getNumberFormatZero(mb);
                        bt_choosebegintime.setText("营业开始时间："+_begintime);
                    }
                }, hour, minute, true).show();

            }
        });

        bt_chooseendtime.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                // This needs the same "hours:minutes" form as the start time, and the picker opens
                // at the current end time.
                String[] endtime = _endtime.split(":");
                int hour = Integer.parseInt(endtime[0]);
                int minute = Integer.parseInt(endtime[1]);
                new TimePickerDialog(OpendoorTimeForm.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int he, int me) {
                        _endtime = getNumberFormatZero(he)+":"+getNumberFormatZero(me);
                        bt_chooseendtime.setText("营业结束时间："+_endtime);
                    }
                }, hour, minute, true).show();

            }
        });

        okayButton = (Button)findViewById(R.id.bt_wmfee_okay);
        okayButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The task reads _begintime and _endtime when it runs, so it posts whatever the
                // pickers last set.
                new PutOpendoorTimeToServerTask().execute();
            }
        });

        cancelButton = (Button)findViewById(R.id.bt_wmfee_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Cancel finishes without calling setResult, so the caller gets no times back from
                // this path.
                finish();
            }
        });


    }

    /**
     * Left-pads single digits to two characters, so 7 becomes "07" while 12 stays "12".
     */
    private String getNumberFormatZero(int ui){
        String us = String.valueOf(ui);
        if(ui<10)
            us = "0"+ui;
        return  us;
    }

    //屏蔽设置键、返回键和Home键
    @Override
    public boolean onKeyDown(int key_code, KeyEvent key_event){
        // Settings, Back and Home key events are consumed here by returning true, so the screen is
        // left through its own buttons; every other key goes to the superclass.
        boolean need_return_true = false;

        boolean settingskey = (key_code==KeyEvent.KEYCODE_SETTINGS);
        need_return_true |= settingskey;

        boolean backkey = (key_code==KeyEvent.KEYCODE_BACK);
        need_return_true |= backkey;

        boolean homekey = (key_code==KeyEvent.KEYCODE_HOME);
        need_return_true |= homekey;

        if(need_return_true)
            return true;
        else
            return super.onKeyDown(key_code, key_event);

    }

    private class PutOpendoorTimeToServerTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(OpendoorTimeForm.this, "正在保存数据...");
        }

        @Override
        protected void onPostExecute(String result) {
            ProgressDialogUtil.dismiss();
            // Only the exact reply "success" counts; null or any other text shows the failure
            // toast and keeps the dialog open so the user can retry.
            if (result != null && result.compareTo("success") == 0)
            {
                Intent mIntent = new Intent();
                mIntent.putExtra("begintime",_begintime);
                mIntent.putExtra("endtime",_endtime);
                // The caller receives the saved times as the "begintime" and "endtime" extras,
                // under FanShuActivity.RESULTCODE_OPENDOORTIME.
                OpendoorTimeForm.this.setResult(FanShuActivity.RESULTCODE_OPENDOORTIME,mIntent);
                OpendoorTimeForm.this.finish();
            }
            else
            {
                Toast.makeText(OpendoorTimeForm.this, "保存数据失败?", Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        protected String doInBackground(String... params) {
            String Url = WebPostAndroidWorker.weburl_dynamicpage;
            // The times go into the form body as plain HH:mm text, next to the phone number from
            // GlobalVar.
            String PostValue = "code=put-dinner-time&phone="+ GlobalVar.current_phone+"&begintime="+_begintime+"&endtime="+_endtime;

            return WebPostAndroidWorker.doInBackground(Url, PostValue);
        }
    }
}
