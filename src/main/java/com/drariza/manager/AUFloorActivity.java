/*
 * Shows a form for adding a floor or renaming an existing one, and saves it through the server.
 * onCreate reads addorupdate and, when editing, floorid from the Intent, then fills in the name
 * from the cached FloorItem. The okay button builds an insert-floor or update-floor post body and
 * runs AUFloorToServerTask. That task posts the body in the background and, on a valid JSON reply,
 * updates or inserts the item in GlobalVar and finishes with result 1. Cancel and back finish with
 * result 2.
 */
package com.drariza.manager;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.structs.FloorItem;
import com.drariza.utils.ProgressDialogUtil;

import org.json.JSONObject;
import org.json.JSONTokener;

public class AUFloorActivity extends SwyActivity {
    private EditText et_floorname=null;
    /**
     * True for add and false for edit, read once from the Intent with a default of true.
     */
    private boolean addorupdate=true;
    /**
     * Stays -1 in add mode; in edit mode it is sent as floorid.
     */
    private int _updatefloorid=-1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent _intent=getIntent();
        addorupdate=_intent.getBooleanExtra("addorupdate", true);
        if (! addorupdate) {
            _updatefloorid = _intent.getIntExtra("floorid", -1);
        }
        setContentView(R.layout.add_floor);
        // A touch outside the window does not close it, so only the buttons or back end the
        // activity.
        setFinishOnTouchOutside(false);

        LinearLayout ll = (LinearLayout) findViewById(R.id.ll_mainkfloordlg);
        int screenwidth=(int)getResources().getDimension(R.dimen.popupdialog_width);
        // Caps the layout at 75% of the screen width: with screen_width 1000, maxwidth is 750, and
        // any larger popupdialog_width is cut to 750.
        int maxwidth=Math.round(GlobalVar.screen_width*0.75f);
        if (screenwidth>maxwidth) {
            ViewGroup.LayoutParams iparams = ll.getLayoutParams();
            iparams.width=maxwidth;
            ll.setLayoutParams(iparams);
        }

        TextView tw=(TextView)findViewById(R.id.tv_floortitle);
        if (addorupdate)
        {
            setTitle("添加厅楼");
            tw.setText("添加厅楼");
        }
        else
        {
            setTitle("修改厅楼");
            tw.setText("修改厅楼");
        }

        et_floorname=(EditText)findViewById(R.id.edit_floorname);
        if (!addorupdate)
        {
            FloorItem item=GlobalVar.getFloorItemByid(_updatefloorid);
            et_floorname.setText(item.getName());
        }

        Button bt=(Button)findViewById(R.id.bt_aufloor_okay);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is cleaned first, so input made only of removed symbols counts as empty
                // and sends nothing.
                String floorname=GlobalVar.clearSpecialSymbols(et_floorname.getText().toString());

                if (!floorname.isEmpty()) {
                    if (addorupdate) {
                        // Only the name is encoded, and info is always sent empty.
                        String pd = "code=insert-floor&" + // 将要执行的操作代码
                                "phone=" + GlobalVar.current_phone + "&" + // 当前手机号
                                "name=" + GlobalVar.encodeUtf8(floorname) + "&" + // 厅楼名称
                                "info=";

                        AUFloorToServerTask pwt = new AUFloorToServerTask(true);
                        pwt.execute(pd);
                    }
                    else {
                        // Edit mode sends the id read from the Intent, together with the new name.
                        String pd = "code=update-floor&" + // 将要执行的操作代码
                                "phone=" + GlobalVar.current_phone + "&" + // 当前手机号
                                "floorid="+_updatefloorid+"&"+
                                "name=" + GlobalVar.encodeUtf8(floorname) + "&" + // 厅楼名称
                                "info=";

                        AUFloorToServerTask pwt = new AUFloorToServerTask(false);
                        pwt.execute(pd);
                    }
                }
            }
        });
        Button bt2=(Button)findViewById(R.id.bt_aufloor_cancel);
        bt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent _intent=new Intent();
                // Result 2 means cancelled; finishThisActivity uses 1 for a saved floor.
                setResult(2, _intent);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        Intent _intent=new Intent();
        setResult(2, _intent);
        finish();
    }

    private void finishThisActivity() {
        Intent _intent=new Intent();
        setResult(1,_intent);
        finish();
    }

    /**
     * Each instance runs one post; _isadd chooses between updating a cached floor and inserting a
     * new one.
     */
    private class AUFloorToServerTask extends AsyncTask<String,Void,String> {
        private boolean _isadd=true;

        public AUFloorToServerTask(boolean isadd) {
            _isadd =isadd;
        }

        @Override
        protected void onPreExecute() {
            // Shown on the UI thread before the post; onPostExecute dismisses it on every outcome.
            ProgressDialogUtil.showProgressDialog(AUFloorActivity.this,"正在保存数据...");
        }

        @Override
        protected void onPostExecute(String strReturn) {
            ProgressDialogUtil.dismiss();
            // A null or empty reply counts as failure, and the activity stays open.
            if (strReturn == null || strReturn.length() < 1) {
                Toast.makeText(AUFloorActivity.this, "数据保存失败?", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    JSONTokener jsonParser = new JSONTokener(strReturn);
                    // The reply must be a JSON object with id, name and info. Anything else throws
                    // into the catch, which shows the failure toast and leaves the activity open.
                    JSONObject person = (JSONObject) jsonParser.nextValue();

                    int retid = person.getInt("id");
                    String retfloorname=person.getString("name");
                    String retinfo=person.getString("info");

                    FloorItem retItem=new FloorItem();
                    retItem.setId(retid);
                    retItem.setName(retfloorname);
                    retItem.setInfo(retinfo);

                    if (!_isadd)
                    {
                        // The cached floor is found by the id in the reply and overwritten in
                        // place; if none is found, only the finish follows.
                        FloorItem _item=GlobalVar.getFloorItemByid(retid);
                        if (_item!=null)
                            _item.cloneFrom(retItem);
                    }
                    else {
                        GlobalVar.insertFloorLock(retItem);
                    }
                    // Finishing sits inside the try, so it happens only after the reply has been
                    // parsed and the cache updated.
                    finishThisActivity();
                } catch (Exception e) {
                    Toast.makeText(AUFloorActivity.this, "数据保存失败?", Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs off the UI thread: params[0] is the body built in the click handler, it is
            // posted to weburl_innpage, and the reply goes to onPostExecute.
            String strurl = WebPostAndroidWorker.weburl_innpage;
            return WebPostAndroidWorker.doInBackground(strurl, params[0]);
        }
    }
}
