/*
 * Shows a form for adding a new ftype or editing an existing one, and saves it through the server.
 * The launching Intent sets the mode: onCreate reads addorupdate and, when editing, the ftypeid
 * whose cached FtypeItem fills in the name and both printer spinners. The okay button turns the
 * name and the two spinner choices into a form-encoded post body and hands it to
 * AUFTypeToServerTask. That task posts the body off the UI thread and, on a valid JSON reply,
 * updates or inserts the item in GlobalVar, then finishes with RESULT_NEWFTYPE_OKAY. Cancel and
 * back finish with RESULT_NEWFTYPE_CANCEL.
 */
package com.drariza.manager;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.structs.FtypeItem;
import com.drariza.utils.PrinterStruct;
import com.drariza.utils.ProgressDialogUtil;

import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

public class AUFTypeActivity extends SwyActivity {
    private EditText et_ftypename=null;
    private Spinner spinner=null;
    private Spinner sp_chuancaip=null;
    /**
     * True for add and false for edit; it is set once in onCreate from the Intent extra and
     * defaults to true.
     */
    private boolean addorupdate=true;
    /**
     * Id of the ftype being edited; it stays -1 in add mode and is sent as ftypeid on update.
     */
    private int _updateftypeid=-1;
    /**
     * Source of the printer list; both spinners and the okay handler index into its
     * getPrinterItems(), so spinner positions must match that list's order.
     */
    private PrinterStruct printerStruct=new PrinterStruct();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent _intent=getIntent();
        addorupdate=_intent.getBooleanExtra("addorupdate", true);
        if (! addorupdate) {
            _updateftypeid = _intent.getIntExtra("ftypeid", -1);
        }
        setContentView(R.layout.add_ftype);
        // A touch outside the window does not close it, so only the two buttons or back end the
        // activity, each with a result code.
        setFinishOnTouchOutside(false);

        LinearLayout ll = (LinearLayout) findViewById(R.id.ll_mainkftypedlg);
        int screenwidth=(int)getResources().getDimension(R.dimen.popupdialog_width);
        // Caps the layout at 75% of GlobalVar.screen_width: with screen_width 800, maxwidth is
        // 600, so a 720-pixel popupdialog_width is cut to 600, while a narrower dimension is left
        // as it is.
        int maxwidth=Math.round(GlobalVar.screen_width*0.75f);
        if (screenwidth>maxwidth) {
            ViewGroup.LayoutParams iparams = ll.getLayoutParams();
            iparams.width=maxwidth;
            ll.setLayoutParams(iparams);
        }

        TextView tw=(TextView)findViewById(R.id.tv_ftypetitle);
        if (addorupdate)
        {
            setTitle("添加出品分类");
            tw.setText("添加出品分类");
        }
        else
        {
            setTitle("修改出品分类");
            tw.setText("修改出品分类");
        }

        et_ftypename=(EditText)findViewById(R.id.et_ftypename);
        spinner=(Spinner)findViewById(R.id.sp_printers);
        sp_chuancaip=(Spinner)findViewById(R.id.sp_chuancaips);
        if (!GlobalVar.isShopmanager())
        {//不是商店管理员,不能修改分类名称
            // Only the name is locked; both printer spinners stay usable.
            et_ftypename.setEnabled(false);
        }

        // Labels are built in the same order as getPrinterItems(), so a selected position maps
        // straight back to a PrinterItem in the okay handler.
        String sparray[]=new String[printerStruct.getPrinterItems().size()];
        for (int wi=0;wi<printerStruct.getPrinterItems().size();wi++)
        {
            sparray[wi]=printerStruct.getPrinterItems().get(wi).name;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item, sparray);
        spinner.setAdapter(adapter);
        // Both spinners share one adapter and so offer the same choices.
        sp_chuancaip.setAdapter(adapter);
        if (!addorupdate)
        {
            FtypeItem item=GlobalVar.getFtypeItemByid(_updateftypeid);
            et_ftypename.setText(item.getName());
            int wid=0;
            // Only print types 1, 2 and 4 are looked up; any other type leaves the spinner at
            // position 0, which the okay handler reads as no printer.
            if (item.getPrinttype()==1||item.getPrinttype()==2||item.getPrinttype()==4)
                wid=printerStruct.getPrinterItemIdByPrinterId(item.getPrinttype(), item.getPrinterid());
            spinner.setSelection(wid);
            // Reset so that the second spinner does not inherit the first lookup's position.
            wid=0;
            if (item.getChuancaiptype()==1||item.getChuancaiptype()==2||item.getChuancaiptype()==4)
                wid=printerStruct.getPrinterItemIdByPrinterId(item.getChuancaiptype(), item.getChuancaipid());
            sp_chuancaip.setSelection(wid);
        }

        Button bt=(Button)findViewById(R.id.bt_auftype_okay);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is cleaned before the emptiness check below, so input made only of
                // removed symbols counts as empty.
                String ftypename=GlobalVar.clearSpecialSymbols(et_ftypename.getText().toString());
                List<PrinterStruct.PrinterItem> pis=printerStruct.getPrinterItems();
                int printtype=0;
                String printerid="-1";
                // Position 0 is never sent as a printer. With no items, or position 0 selected,
                // printtype 0 and printerid "-1" are sent; with position 2 selected, that item's
                // type and id are sent.
                if (pis.size()>0) {
                    int spinnerid=spinner.getSelectedItemPosition();
                    if (spinnerid>0) {
                        PrinterStruct.PrinterItem item=pis.get(spinnerid);
                        printtype=item.type;
                        printerid=String.valueOf(item.id);
                    }
                }

                int chuancaiptype=0;
                String chuancaipid="-1";
                // The second spinner follows the same rule and is read independently of the first.
                if (pis.size()>0) {
                    int spinnerid2=sp_chuancaip.getSelectedItemPosition();
                    if (spinnerid2>0) {
                        PrinterStruct.PrinterItem item=pis.get(spinnerid2);
                        chuancaiptype=item.type;
                        chuancaipid=String.valueOf(item.id);
                    }
                }

                // An empty cleaned name makes the click do nothing: no request and no message.
                if (!ftypename.isEmpty()) {
                    if (addorupdate) {
                        // A new item gets a recommend value one above the current maximum.
                        int recomm=getFtypeNextRecomment();
                        writeNewFtypeToDb(ftypename,printtype,printerid,chuancaiptype,chuancaipid,recomm);
                    }
                    else {
                        updateFtypeToDb(_updateftypeid,ftypename,printtype,printerid,chuancaiptype,chuancaipid);
                    }
                }
            }
        });
        Button bt2=(Button)findViewById(R.id.bt_auftype_cancel);
        bt2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent _intent=new Intent();
                setResult(FoodsClass.RESULT_NEWFTYPE_CANCEL, _intent);
                finish();
            }
        });
    }

    /**
     * Scans GlobalVar.ftypeItems, skipping ids of 10000 or more, for the largest recommend value
     * and returns it plus one, or 0 if no item qualifies. For example, ids 3 and 8 with recommend
     * values 4 and 9, plus id 10001 with 50, give 10.
     */
    private int getFtypeNextRecomment() {
        int ret=Integer.MIN_VALUE;
        for (FtypeItem item:GlobalVar.ftypeItems) {
            if (item.getId()<10000) {
                if (item.getRecommend()>ret) ret=item.getRecommend();
            }
        }
        // ret is still MIN_VALUE only when no item qualified.
        if (ret==Integer.MIN_VALUE) ret=0;
        else ret++;
        return ret;
    }

    @Override
    public void onBackPressed() {
        Intent _intent=new Intent();
        setResult(FoodsClass.RESULT_NEWFTYPE_CANCEL, _intent);
        finish();
    }

    /**
     * Called only after a reply has been parsed and the cache updated.
     */
    private void finishThisActivity() {
        Intent _intent=new Intent();
        setResult(FoodsClass.RESULT_NEWFTYPE_OKAY,_intent);
        finish();
    }

    /**
     * Builds the insert-ftype body; only the name goes through encodeUtf8, and the other values
     * are concatenated as they are. The request runs asynchronously, so the false return says
     * nothing about the outcome, which onPostExecute handles.
     */
    protected boolean writeNewFtypeToDb(String ftypename,int printtype, String printerid,int chuancaiptype, String chuancaipid, int recommend) {
        String pd = "code=insert-ftype&" + // 将要执行的操作代码
                "phone=" + GlobalVar.current_phone + "&" + // 当前手机号
                "name=" + GlobalVar.encodeUtf8(ftypename) + "&" + // 分类名称
                "printertype="+printtype+"&"+
                "printerid="+printerid+"&"+
                "chuancaiptype="+chuancaiptype+"&"+
                "chuancaipid="+chuancaipid+"&"+
                "info=&"+
                "recommend="+recommend;

        AUFTypeToServerTask pwt = new AUFTypeToServerTask(true);
        pwt.execute(pd);
        return false;
    }

    /**
     * Same as the insert body, but with code update-ftype and the ftypeid to change, and with no
     * recommend field.
     */
    protected boolean updateFtypeToDb(int id,String ftypename,int printtype, String printerid,int chuancaiptype, String chuancaipid) {
        String pd = "code=update-ftype&" + // 将要执行的操作代码
                "phone=" + GlobalVar.current_phone + "&" + // 当前手机号
                "ftypeid="+id+"&"+
                "name=" + GlobalVar.encodeUtf8(ftypename) + "&" + // 分类名称
                "printertype="+printtype+"&"+
                "printerid="+printerid+"&"+
                "chuancaiptype="+chuancaiptype+"&"+
                "chuancaipid="+chuancaipid+"&"+
                "info=";

        AUFTypeToServerTask pwt = new AUFTypeToServerTask(false);
        pwt.execute(pd);
        return false;
    }

    /**
     * Each instance runs one post; _isadd decides whether the reply updates a cached item or
     * inserts a new one.
     */
    private class AUFTypeToServerTask extends AsyncTask<String,Void,String> {
        private boolean _isadd=true;

        public AUFTypeToServerTask(boolean isadd) {
            _isadd =isadd;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground; onPostExecute dismisses the dialog on
            // every outcome.
            ProgressDialogUtil.showProgressDialog(AUFTypeActivity.this,"正在保存数据...");
        }

        @Override
        protected void onPostExecute(String strReturn) {
            ProgressDialogUtil.dismiss();
            // A null or empty reply counts as a failed save, and the activity stays open so the
            // user can try again.
            if (strReturn == null || strReturn.length() < 1) {
                Toast.makeText(AUFTypeActivity.this, "数据保存失败?", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    // The reply must be a JSON object with all eight keys read below. A missing
                    // key or a non-object reply throws and is caught as a failed save.
                    JSONTokener jsonParser = new JSONTokener(strReturn);
                    JSONObject person = (JSONObject) jsonParser.nextValue();

                    int retid = person.getInt("id");
                    String retftypename=person.getString("name");
                    int retprinttype=person.getInt("printertype");
                    String retprinterid=person.getString("printerid");
                    String retinfo=person.getString("info");
                    int retrecommend=person.getInt("recommend");
                    int retchuancaiptype=person.getInt("chuancaiptype");
                    String retchuanaiptid=person.getString("chuancaipid");

                    FtypeItem retItem=new FtypeItem();
                    retItem.setId(retid);
                    retItem.setName(retftypename);
                    retItem.setPrinttype(retprinttype);
                    retItem.setPrinterid(retprinterid);
                    retItem.setInfo(retinfo);
                    retItem.setRecommend(retrecommend);
                    retItem.setChuancaipid(retchuanaiptid);
                    retItem.setChuancaiptype(retchuancaiptype);

                    if (!_isadd)
                    {
                        // The cached item is found by the id in the reply, not by _updateftypeid,
                        // and overwritten in place. If none is cached, nothing changes, but the
                        // activity still finishes.
                        FtypeItem _item=GlobalVar.getFtypeItemByid(retid);
                        if (_item!=null)
                            _item.cloneFrom(retItem);
                    }
                    else {
                        // Add mode hands the new item to GlobalVar.insertFtypeLock.
                        GlobalVar.insertFtypeLock(retItem);
                    }
                } catch (Exception e) {
                    Toast.makeText(AUFTypeActivity.this, "数据保存失败?", Toast.LENGTH_SHORT).show();
                    // Returning here skips finishThisActivity, so the activity stays open after a
                    // bad reply.
                    return;
                }

                finishThisActivity();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs off the UI thread: params[0] is the body built by the caller, it is posted to
            // weburl_innpage, and the reply string goes to onPostExecute.
            String strurl = WebPostAndroidWorker.weburl_innpage;
            return WebPostAndroidWorker.doInBackground(strurl, params[0]);
        }
    }
}
