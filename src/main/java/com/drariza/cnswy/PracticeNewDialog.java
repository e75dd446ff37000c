/*
 * Edits the count and the preparation text of one ordered dish received as a serialized
 * ChooseItem, and reports changes back through the activity result. onCreate reads the "choose"
 * and "itemid" extras, fills the two edit boxes and wires the buttons. The plus and minus buttons
 * rewrite the count text, and the preparation pickers (a list dialog, plus a grid of buttons on
 * Android P and later) append names to the preparation text. Okay validates and returns
 * RESULTCODE_COUNTSPRACTICE only when something changed, while delete always returns
 * RESULTCODE_COUNTSPRACTICE_DELETE. Preparation names come from GlobalVar.zuofaItems, which is
 * copied into namelist for the dialog and read directly by the grid adapter.
 */
package com.drariza.cnswy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.TextViewCompat;

import com.drariza.alipush.SwyActivity;
import com.drariza.function.MaxHeightGridView;
import com.drariza.structs.ChooseItem;

import java.util.ArrayList;

public class PracticeNewDialog extends SwyActivity {
    private EditText et_practice=null;
    private EditText et_fengliang=null;
    private Button okayButton=null;
    private Button cancelButton=null;
    private Button deleteButton=null;
    private ChooseItem chooseItem=null;
    /**
     * Starts at 1, then takes the item's count in onCreate and the validated entry when okay is
     * pressed.
     */
    private float newcounts=1;
    private ArrayList<String> namelist=new ArrayList<String>();
    /**
     * Stays -1 when the caller sent no "itemid"; every result sends it back unchanged so the
     * caller can tell which row was edited.
     */
    private int _itemid=-1;

    private ManagerGridAdapter mgAdapter=null;
    /**
     * Both sizes are defaults in pixels; onCreate recomputes them from the dialog width before the
     * grid adapter is created.
     */
    private int gridview_maxheight=200;
    private int gridview_item_height=50;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.practice_new_dialog);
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

        // Sizes come from the narrower of the two widths: with view_width 900 and max_width 810,
        // the grid's max height is round(810*0.7)=567 and the item height is
        // round((810/4)*0.6)=round(202*0.6)=121, because 810/4 is integer division.
        gridview_maxheight=Math.round((view_width>max_width?max_width:view_width)*0.7f);
        gridview_item_height=Math.round(((view_width>max_width?max_width:view_width)/4)*0.6f);

        final Intent intent=getIntent();
        // The "choose" extra must be present, since the next lines dereference chooseItem without
        // a check.
        chooseItem=(ChooseItem)intent.getSerializableExtra("choose");

        _itemid=intent.getIntExtra("itemid",-1);
        String foodname=chooseItem.getFoodItem().getName();

        String pname=chooseItem.getPratice();
        newcounts=chooseItem.getCounts();

        setTitle(foodname);

        TextView tv=(TextView)findViewById(R.id.tv_practicetitle);
        tv.setText(foodname);

        // Must run before the preparation button can be clicked, because that handler only reads
        // namelist.
        loadZuoFaTypesDatas();

        et_practice=(EditText)findViewById(R.id.et_pratice);
        et_practice.setText(pname);
        et_practice.setSelectAllOnFocus(true);
        et_fengliang=(EditText)findViewById(R.id.et_fengliang);
        et_fengliang.setText(GlobalVar.getSmartF(newcounts));
        et_fengliang.setSelectAllOnFocus(true);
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
                String practice=et_practice.getText().toString().trim();
                practice= GlobalVar.clearSpecialSymbols(practice);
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
                // Accepts counts in (0, 100000]; "0", "-2" or "abc" show a toast and keep the
                // dialog open, and NaN also fails because every comparison with it is false.
                if(!(f>0&&f<=100000)) {
                    Toast.makeText(PracticeNewDialog.this,"数量无效?",Toast.LENGTH_SHORT).show();
                    return;
                }
                newcounts=f;

                // Records whether the preparation text or the count differs from the item; the
                // "isdown" extra sent below is false either way.
                boolean isdown=false;
                if(!chooseItem.getPratice().equals(practice)) {
                    isdown=true;
                    chooseItem.setPratice(practice);
                }
                // Exact float comparison, so "2" and "2.0" parse to the same value and count as no
                // change.
                if(chooseItem.getCounts()!=newcounts) {
                    isdown=true;
                    chooseItem.setCounts(newcounts);
                }
                // When nothing changed, no result is set and the caller gets the activity's
                // default result code (RESULT_CANCELED).
                if(isdown) {
                    Intent intent=new Intent();
                    intent.putExtra("choose",chooseItem);
                    intent.putExtra("isdown",false);
                    intent.putExtra("itemid", _itemid);
                    PracticeNewDialog.this.setResult(FanShuActivity.RESULTCODE_COUNTSPRACTICE,intent);
                }
                PracticeNewDialog.this.finish();
            }
        });
        cancelButton=(Button)findViewById(R.id.bt_countspractice_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                PracticeNewDialog.this.finish();
            }
        });
        deleteButton=(Button)findViewById(R.id.bt_countspractice_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Delete returns the item exactly as it was received, ignoring anything typed into
                // the two boxes.
                Intent intent=new Intent();
                intent.putExtra("choose",chooseItem);
                intent.putExtra("isdown",false);
                intent.putExtra("itemid", _itemid);
                PracticeNewDialog.this.setResult(FanShuActivity.RESULTCODE_COUNTSPRACTICE_DELETE,intent);
                PracticeNewDialog.this.finish();
            }
        });

        Button b1=(Button) findViewById(R.id.bt_choosezuofa);
        b1.setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View view) {
                // With no preparation names loaded, the button does nothing.
                int nl=namelist.size();
                if(nl>0){
                    String[] nl2=new String[nl];
                    for(int i=0;i<nl;i++){
                        nl2[i]=namelist.get(i);
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(PracticeNewDialog.this);
                    builder.setTitle("做法");
                    builder.setItems(nl2, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // The list dialog was built from a copy of namelist in the same order,
                            // so which indexes namelist directly.
                            String s=namelist.get(which);
                            changePractice(s);
                        }
                    });
                    AlertDialog ad = builder.create();
                    ad.show();
                }
            }
        });

        MaxHeightGridView mg=findViewById(R.id.gv_zuofanames);
        // Below Android P the grid is hidden, and the list dialog is the only way to pick a
        // preparation.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.P) {
            mg.setVisibility(View.GONE);
        }
        else {
            mg.setMaxHeight(gridview_maxheight);
            mgAdapter = new ManagerGridAdapter(this);
            mg.setAdapter(mgAdapter);
        }
    }

    /**
     * Appends the chosen name to the current text with a ";" separator (e.g. "A" then "B" gives
     * "A;B"), uses it alone when the box is blank, and moves the cursor to the end.
     */
    private void changePractice(String s) {
        String oldval=et_practice.getText().toString().trim();
        if(oldval.length()>0){
            String newval=oldval+";"+s;
            et_practice.setText(newval);
        }
        else{
            et_practice.setText(s);
        }
        et_practice.setSelection(et_practice.getText().length());
    }

    /**
     * Up adds 1; down subtracts 1 only when the value is above 1. For example "3" goes to 2, "1"
     * stays 1, "1.5" goes to 0.5, and unparsable text becomes 0, so up then shows 1.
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

    /**
     * Supplies one button per preparation name for the grid, reading GlobalVar.zuofaItems on every
     * call.
     */
    private class ManagerGridAdapter extends BaseAdapter {
        private Context mContext;
        public ManagerGridAdapter(Context c){
            this.mContext=c;
        }

        @Override
        public int getCount() {
            return GlobalVar.zuofaItems.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position as the item; nothing reads the item objects.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Button btn;
            // A new button gets its style and click listener once; a recycled button keeps them,
            // and since the listener reads the button's current text, rebinding only has to change
            // that text.
            if(convertView==null){
                btn=new Button(mContext);
                btn.setPadding(10,10,10,10);
                final int MIN_TEXT_SIZE = 6;
                final int MAX_TEXT_SIZE = 16;
                final int GRANULARITY = 1;
                // Text shrinks from 16 sp down to 6 sp in 1 sp steps so that long names fit the
                // fixed button height.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                        btn,
                        MIN_TEXT_SIZE,
                        MAX_TEXT_SIZE,
                        GRANULARITY, TypedValue.COMPLEX_UNIT_SP);
                btn.setTextColor(Color.BLACK);
                // The height comes from gridview_item_height, which onCreate has already computed
                // by the time the adapter is created.
                btn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,gridview_item_height));
                btn.setBackground(PracticeNewDialog.this.getResources().getDrawable(R.drawable.fupractice_button_selector));
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Button b=(Button)v;
                        String s=b.getText().toString();
                        changePractice(s);
                    }
                });
            }
            else{
                btn=(Button)convertView;
            }

            // The text is set on every bind, so a recycled button shows the name for its new
            // position.
            String s = GlobalVar.zuofaItems.get(position).getName();
            btn.setText(s);

            return btn;
        }
    }
}
