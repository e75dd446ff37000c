/*
 * Edits three fee values and an opening window with a begin and an end time, in a dialog-style
 * activity that returns its result to the screen that started it. onCreate fills the fields and
 * the two time buttons from intent extras. The time buttons open 24-hour pickers that rewrite
 * _wmbegintime and _wmendtime in HH:mm form, and the okay button parses the fees and hands them to
 * PutWaimaiFeeToServerTask. Only after the server answers "success" does the task return all five
 * values with FanShuActivity.RESULTCODE_WAIMAIFEE and close the form; cancel closes it with no
 * result set.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TimePicker;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.FanShuActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.utils.ProgressDialogUtil;

public class WaimaiFeeForm extends SwyActivity
{
    private EditText et_wmpackagefee = null;
    private EditText et_wmbasefee = null;
    private EditText et_wmpeisongfee = null;

    private Button bt_choosebegintime = null;
    private Button bt_chooseendtime = null;
    /**
     * Kept in HH:mm form, since both click handlers split on ':' and parse the two parts; onCreate
     * replaces these defaults with the intent extras.
     */
    private String _wmbegintime="00:00";
    private String _wmendtime="23:59";

    private Button okayButton = null;
    private Button cancelButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.waimaifee);
        // Touches outside the dialog do not close it; together with onKeyDown, the form is left
        // through cancel or a saved result.
        setFinishOnTouchOutside(false);

        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.ll_mainwmfee);
        int popupdialog_width = (int)getResources().getDimension(R.dimen.popupdialog_width);
        // Example: on a 1080-pixel-wide screen the limit is 810; the layout is narrowed to 810
        // only when the popupdialog_width dimension is wider, otherwise its own width stays.
        int window_width = Math.round(GlobalVar.screen_width*0.75F);
        if(popupdialog_width>window_width) {
            ViewGroup.LayoutParams layoutParams = linearLayout.getLayoutParams();
            layoutParams.width = window_width;
            linearLayout.setLayoutParams(layoutParams);
        }

        Intent intent = getIntent();
        // Missing fee extras default to 0.0, which String.valueOf shows as "0.0".
        float wmpackagefee = intent.getFloatExtra("wmpackagefee",0.0F);
        float wmbasefee = intent.getFloatExtra("wmbasefee",0.0F);
        float wmpeisongfee = intent.getFloatExtra("wmpeisongfee",0.0F);
        // These HH:mm strings label the time buttons and seed the pickers on each click.
        _wmbegintime = intent.getStringExtra("wmbegintime");
        _wmendtime = intent.getStringExtra("wmendtime");

        et_wmpackagefee = (EditText)findViewById(R.id.et_wmpackagefee);
        et_wmbasefee = (EditText)findViewById(R.id.et_wmbasefee);
        et_wmpeisongfee = (EditText)findViewById(R.id.et_wmpeisongfee);
        et_wmpackagefee.setText(String.valueOf(wmpackagefee));
        et_wmbasefee.setText(String.valueOf(wmbasefee));
        et_wmpeisongfee.setText(String.valueOf(wmpeisongfee));

        bt_choosebegintime = (Button)findViewById(R.id.bt_choosestarttime);
        bt_chooseendtime = (Button)findViewById(R.id.bt_choosestoptime);
        bt_choosebegintime.setText("营业开始时间："+_wmbegintime);
        bt_chooseendtime.setText("营业结束时间："+_wmendtime);
        bt_choosebegintime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tempbegintimeString = _wmbegintime;
                // Example: "08:30" splits into hour 8 and minute 30, which seed the picker; the
                // final true selects 24-hour mode.
                String[] timearr = tempbegintimeString.split(":");
                int hour = Integer.parseInt(timearr[0]);
                int mute = Integer.parseInt(timearr[1]);
                TimePickerDialog timePickerDialog = new TimePickerDialog(WaimaiFeeForm.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        // The picked values are zero-padded, so 9:05 becomes "09:05" and keeps the
                        // HH:mm form the next click parses.
                        _wmbegintime = getNumberFormatZero(hourOfDay)+":"+getNumberFormatZero(minute);
                        bt_choosebegintime.setText("营业开始时间："+_wmbegintime);
                    }
                }, hour, mute, true);
                timePickerDialog.show();
            }
        });
        bt_chooseendtime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same parsing as the begin button, applied to the end time.
                String tempbegintimeString = _wmendtime;
                String[] timearr = tempbegintimeString.split(":");
                int hour = Integer.parseInt(timearr[0]);
                int mute = Integer.parseInt(timearr[1]);
                TimePickerDialog timePickerDialog = new TimePickerDialog(WaimaiFeeForm.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        _wmendtime = getNumberFormatZero(hourOfDay)+":"+getNumberFormatZero(minute);
                        bt_chooseendtime.setText("营业结束时间："+_wmendtime);
                    }
                }, hour, mute, true);
                timePickerDialog.show();
            }
        });

        okayButton = (Button)findViewById(R.id.bt_wmfee_okay);
        okayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank field counts as 0.0; each trimmed non-blank field must parse as a float.
                String packagefeeString = et_wmpackagefee.getText().toString().trim();
                float new_packagefee = 0.0F;
                String basefeeString = et_wmbasefee.getText().toString().trim();
                float new_basefee = 0.0F;
                String peisongfeeString = et_wmpeisongfee.getText().toString().trim();
                float new_peisongfee=0.0F;
                try {
                    if (packagefeeString.length()>0) new_packagefee = Float.parseFloat(packagefeeString);
                    if (basefeeString.length()>0) new_basefee = Float.parseFloat(basefeeString);
                    if (peisongfeeString.length()>0) new_peisongfee = Float.parseFloat(peisongfeeString);
                }catch (Exception ee){ new_packagefee = -1.0F; }
                // Negative fees are rejected; zero is accepted.
                if (new_packagefee>=0 && new_basefee>=0 && new_peisongfee>=0) {
                    new PutWaimaiFeeToServerTask(new_packagefee, new_basefee, new_peisongfee).execute();
                }else {
                    Toast.makeText(WaimaiFeeForm.this,"数值无效?", Toast.LENGTH_SHORT).show();
                }
            }
        });
        cancelButton = (Button)findViewById(R.id.bt_wmfee_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Pads 0..9 with a leading zero, e.g. 7 gives "07"; 10 and above come back unchanged.
     */
    private String getNumberFormatZero(int num) {
        String resultString=String.valueOf(num);
        if (num<10) {
            resultString="0"+num;
        }
        return resultString;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isbackkey=false;
        // Home, back and settings key events are consumed by returning true, so the back key
        // cannot leave the form; other keys get the default handling.
        if (keyCode==KeyEvent.KEYCODE_HOME || keyCode==KeyEvent.KEYCODE_BACK || keyCode==KeyEvent.KEYCODE_SETTINGS) {
            isbackkey=true;
        }
        if (isbackkey) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Carries the parsed fees in fields set by the constructor rather than as execute parameters,
     * and reads the activity's time fields when it runs.
     */
    private class PutWaimaiFeeToServerTask extends AsyncTask<String, Void, String> {
        float newwmpackagefee=0.0F;
        float newwmbasefee=0.0F;
        float newwmpeisongfee=0.0F;

        public PutWaimaiFeeToServerTask(float wmpackagefee, float wmbasefee, float wmpeisongfee) {
            newwmpackagefee = wmpackagefee;
            newwmbasefee = wmbasefee;
            newwmpeisongfee = wmpeisongfee;
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(WaimaiFeeForm.this, "正在保存数据...");
        }

        @Override
        protected void onPostExecute(String result) {
            ProgressDialogUtil.dismiss();

            // On anything but an exact "success" the form stays open with a toast, so the user can
            // retry with the same entries.
            if (result != null && result.compareTo("success") == 0) {
                Intent i = new Intent();
                i.putExtra("wmpackagefee",newwmpackagefee);
                i.putExtra("wmbasefee",newwmbasefee);
                i.putExtra("wmpeisongfee",newwmpeisongfee);
                i.putExtra("wmbegintime",_wmbegintime);
                i.putExtra("wmendtime",_wmendtime);
                // The caller receives the fees as float extras and the times as HH:mm strings
                // under the same keys this form read them from.
                WaimaiFeeForm.this.setResult(FanShuActivity.RESULTCODE_WAIMAIFEE, i);
                finish();
            } else {
                Toast.makeText(WaimaiFeeForm.this,"保存数据失败?", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected String doInBackground(String... urls) {
            String posturlString = WebPostAndroidWorker.weburl_dynamicpage;
            // Floats join the string through Float.toString, e.g. 5.0F becomes "5.0"; the times
            // are sent as the current HH:mm strings.
            String postparamString = "code=put-waimai-fee&phone="+GlobalVar.current_phone+"&packagemoney="+newwmpackagefee+"&basefeemoney="+newwmbasefee+"&peisongmoney="+newwmpeisongfee+"&wmbegintime="+_wmbegintime+"&wmendtime="+_wmendtime;

            return WebPostAndroidWorker.doInBackground(posturlString, postparamString);
        }
    }
}
