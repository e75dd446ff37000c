/*
 * Lets the user change the count of an ordered dish, return or gift part of it, or change its unit
 * price, and reports the chosen action through a result code. onCreate reads the "choose" and
 * "itemid" extras, shows the current count and wires the buttons. Each action checks the count
 * text, then puts the ChooseItem, the itemid and isdown=true into a result Intent under its own
 * FanShuActivity result code and finishes. Return and gift accept only amounts above 0 and up to
 * the item's original count, and they overwrite the item's count with that amount. The price
 * button is limited to GlobalVar.isShopmanager() and takes the new price from an InputDataDialog
 * callback.
 */
package com.drariza.cnswy;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.structs.ChooseItem;
import com.drariza.utils.InputDataDialog;

import java.util.ArrayList;

public class PriceCountDialog extends SwyActivity {
    private EditText et_fengliang=null;
    private Button okayButton=null;
    private Button cancelButton=null;
    private Button deleteButton=null;
    private Button songButton=null;
    private ChooseItem chooseItem=null;
    /**
     * Starts at 1, then takes the item's count in onCreate and the validated entry when okay is
     * pressed.
     */
    private float newcounts=1;
    private ArrayList<String> namelist=new ArrayList<String>();
    /**
     * Stays -1 when the caller sent no "itemid" and is returned unchanged with every result.
     */
    private int _itemid=-1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.price_count_dialog);
        this.setFinishOnTouchOutside(true);

        LinearLayout ll_pratice=(LinearLayout)findViewById(R.id.ll_mainpractice);
        int view_width=(int) this.getResources().getDimension(R.dimen.popupdialog_width);
        // The dialog may use at most three quarters of the screen width, e.g. a 1080-pixel screen
        // gives a cap of 810.
        int max_width=Math.round(0.75f * (float)GlobalVar.screen_width);
        if(view_width>max_width) {
            ViewGroup.LayoutParams layoutParams = ll_pratice.getLayoutParams();
            layoutParams.width=max_width;
            ll_pratice.setLayoutParams(layoutParams);
        }

        final Intent intent=getIntent();
        // The "choose" extra must be present, since the next lines dereference chooseItem without
        // a check.
        chooseItem=(ChooseItem)intent.getSerializableExtra("choose");

        _itemid=intent.getIntExtra("itemid",-1);
        String foodname=chooseItem.getFoodItem().getName();

        newcounts=chooseItem.getCounts();

        setTitle(foodname);

        TextView tv=(TextView)findViewById(R.id.tv_practicetitle);
        tv.setText(foodname);

        loadZuoFaTypesDatas();

        et_fengliang=(EditText)findViewById(R.id.et_fengliang);
        et_fengliang.setText(GlobalVar.getSmartF(newcounts));
        et_fengliang.setSelectAllOnFocus(true);
        // Puts the cursor after the count; select-all-on-focus still selects the whole entry when
        // the box gains focus.
        et_fengliang.setSelection(et_fengliang.getText().length());

        ImageButton ib=(ImageButton)findViewById(R.id.bt_downfcount);
        ib.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View view) {
                upOrDownFoodCount(false);
            }
        });
        ib=(ImageButton)findViewById(R.id.bt_upfcount);
        ib.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View view) {
                upOrDownFoodCount(true);
            }
        });
        okayButton=(Button)findViewById(R.id.bt_countspractice_okay);
        okayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                String fcounts=et_fengliang.getText().toString().trim();
                // Text that does not parse falls back to 0, which then fails the range check
                // below.
                Float f=0.0f;
                try {
                    f=Float.parseFloat(fcounts);
                }
                catch(Exception e) {
                    f=0.0f;
                }
                // Accepts counts in (0, 100000]; anything else shows a toast and keeps the dialog
                // open.
                if(!(f>0&&f<=100000)) {
                    Toast.makeText(PriceCountDialog.this,"数量无效?",Toast.LENGTH_SHORT).show();
                    return;
                }
                newcounts=f;

                boolean isdown=false;
                // Sets a result only when the count actually changed; otherwise the caller gets
                // the default RESULT_CANCELED.
                if(chooseItem.getCounts()!=newcounts) {
                    isdown=true;
                    chooseItem.setCounts(newcounts);
                }
                if(isdown) {
                    Intent intent=new Intent();
                    intent.putExtra("choose",chooseItem);
                    intent.putExtra("isdown",true);
                    intent.putExtra("itemid", _itemid);
                    PriceCountDialog.this.setResult(FanShuActivity.RESULTCODE_COUNTSPRACTICE,intent);
                }
                PriceCountDialog.this.finish();
            }
        });
        cancelButton=(Button)findViewById(R.id.bt_countspractice_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                PriceCountDialog.this.finish();
            }
        });
        deleteButton=(Button)findViewById(R.id.bt_countspractice_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The count box is read as the amount to return, not as the quantity that remains.
                String fcounts=et_fengliang.getText().toString().trim();
                Float f=0.0f;
                try {
                    f=Float.parseFloat(fcounts);
                }
                catch(Exception e) {
                    f=0.0f;
                }
                // For example, with an original count of 3, entering 2 is accepted, while 4, 0 or
                // unparsable text shows the toast and nothing is returned.
                if(!(f>0&&f<=chooseItem.getCounts())) {
                    Toast.makeText(PriceCountDialog.this,"退品数量不得大于原数量?",Toast.LENGTH_SHORT).show();
                    return;
                }

                // From here on the item's count holds the amount being returned, and the caller
                // receives it that way.
                chooseItem.setCounts(f);

                Intent intent=new Intent();
                intent.putExtra("choose",chooseItem);
                intent.putExtra("isdown",true);
                intent.putExtra("itemid", _itemid);
                PriceCountDialog.this.setResult(FanShuActivity.RESULTCODE_COUNTSPRACTICE_TUI,intent);

                PriceCountDialog.this.finish();
            }
        });

        songButton=(Button)findViewById(R.id.bt_countspractice_zhengsong);
        songButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The count box is read as the amount to give free, using the same rule as the
                // return button.
                String fcounts=et_fengliang.getText().toString().trim();
                Float f=0.0f;
                try {
                    f=Float.parseFloat(fcounts);
                }
                catch(Exception e) {
                    f=0.0f;
                }
                // The amount must be above 0 and no more than the item's current count, e.g. 1 of
                // 2 is accepted and 3 of 2 is not.
                if(!(f>0&&f<=chooseItem.getCounts())) {
                    Toast.makeText(PriceCountDialog.this,"赠送数量不得大于原数量?",Toast.LENGTH_SHORT).show();
                    return;
                }

                chooseItem.setCounts(f);

                Intent intent=new Intent();
                intent.putExtra("choose",chooseItem);
                intent.putExtra("isdown",true);
                intent.putExtra("itemid", _itemid);
                PriceCountDialog.this.setResult(FanShuActivity.RESULTCODE_COUNTSPRACTICE_SONG,intent);

                PriceCountDialog.this.finish();
            }
        });

        Button changePriceButton=(Button) findViewById(R.id.bt_changeprice);
        // The button caption shows the current unit price so the user can see it before changing
        // it.
        changePriceButton.setText("修改单价："+GlobalVar.getSmartF(chooseItem.getPrice()));
        changePriceButton.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Users without shop-manager rights get a toast and no input dialog.
                if(!GlobalVar.isShopmanager()){
                    Toast.makeText(PriceCountDialog.this,"只能管理员和店长操作",Toast.LENGTH_LONG).show();
                    return;
                }
                InputDataDialog id = new InputDataDialog();
                id.setInputOkListener(new InputDataDialog.OnInputOkListener() {
                    @Override
                    public void onInputData(String val) {
                        // Empty input is ignored. Unparsable input becomes -1 and is dropped
                        // silently, while 0 is accepted as a valid price.
                        if(val.length()>0) {
                            float newprice;
                            try {
                                newprice=Float.parseFloat(val);
                            }
                            catch(Exception e) {
                                newprice=-1;
                            }
                            if(newprice>=0){
                                // Only the new price is set here; the count is left as received,
                                // whatever the count box shows.
                                chooseItem.setNewprice(newprice);
                                Intent intent=new Intent();
                                intent.putExtra("choose",chooseItem);
                                intent.putExtra("isdown",true);
                                intent.putExtra("itemid", _itemid);
                                PriceCountDialog.this.setResult(FanShuActivity.RESULTCODE_COUNTSPRACTICE_PRICE,intent);
                                PriceCountDialog.this.finish();
                            }
                        }
                    }
                });
                // Opens the input dialog with a prompt and the current price as text; the listener
                // set above handles the confirmed value.
                id.Begin(PriceCountDialog.this,"请输入新的单价",1,GlobalVar.getSmartF(chooseItem.getPrice()),"");
            }
        });
    }

    /**
     * Up adds 1; down subtracts 1 only when the value is above 1. For example "1" stays 1 and
     * "2.5" goes to 1.5, and unparsable text becomes 0, so up then shows 1.
     */
    private void upOrDownFoodCount(boolean up){
        String s=et_fengliang.getText().toString().trim();
        float f=0;
        try {
            f=Float.parseFloat(s);
        }
        catch(Exception e) {
            f=0;
        }
        if(up){
            f=f+1;
        }
        else{
            if(f>1)f=f-1;
        }
        et_fengliang.setText(GlobalVar.getSmartF(f));
    }

    /**
     * Rebuilds namelist from GlobalVar.zuofaItems; clearing first prevents duplicates if it is
     * called again.
     */
    private void loadZuoFaTypesDatas(){
        namelist.clear();
        for(int i=0;i<GlobalVar.zuofaItems.size();i++){
            namelist.add(GlobalVar.zuofaItems.get(i).getName());
        }
    }

    /**
     * 在返回或Home键时，不返回点菜主界面
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes these keys, so Back does not close the dialog; other keys get
        // the default handling.
        boolean b1=(keyCode == KeyEvent.KEYCODE_HOME);
        boolean b2=(keyCode == KeyEvent.KEYCODE_BACK);
        boolean b3=(keyCode==KeyEvent.KEYCODE_SETTINGS);
        if(b1|b2|b3){
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
