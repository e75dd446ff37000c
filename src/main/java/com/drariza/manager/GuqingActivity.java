/*
 * Lets the user tick which foods are sold out (guqing), grouped under their food types, and sends
 * the choices to the server. onCreate copies each food's id and current flag from
 * GlobalVar.foodItems into guqinglist, so ticking boxes changes only that copy. Leaving through
 * the home button drops the copy. loadAllFoodsDatas builds one group per food type with a checkbox
 * per food, and each checkbox writes back to guqinglist through its food id. The save menu item
 * encodes guqinglist, and SaveGuqingTask posts it. Only when the server replies success does it
 * apply the list to the global foods and close the screen.
 */
package com.drariza.manager;

import android.app.ActionBar;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.structs.FoodItem;
import com.drariza.structs.FtypeItem;
import com.drariza.utils.ProgressDialogUtil;

import java.util.ArrayList;
import java.util.List;

public class GuqingActivity extends SwyActivity {

    private LinearLayout main_listLayout = null;
    private LayoutInflater factory = null;
    /**
     * One entry per food, in GlobalVar.foodItems order; holds the edited flags until they are
     * saved.
     */
    private List<guqingItem> guqinglist = new ArrayList<guqingItem>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guqing_activity);
        setTitle("沽清");

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        factory = LayoutInflater.from(this);

        if( main_listLayout == null ) {
            main_listLayout = (LinearLayout) findViewById(R.id.choose_list_layout);
        }

        //生成谷清数据集（因为需要支持页面中止而不需要保存直接回到上级页面）
        for(FoodItem fdi : GlobalVar.foodItems)
        {
            guqingItem newitem = new guqingItem();
            newitem.foodid = fdi.getId();
            newitem.guqing = fdi.isGuqing();
            guqinglist.add(newitem);
        }

        loadAllFoodsDatas();
    }

    /**
     * Scans every food once for every type, so cost grows with types times foods; a food whose
     * type id matches no type gets no checkbox.
     */
    public void loadAllFoodsDatas(){
        main_listLayout.removeAllViews();
        View item = null; int rowcount = 0;
        LinearLayout _layout = null;
        for(FtypeItem fti : GlobalVar.ftypeItems){
            //--------从foodItems(链表)中筛选出属于此分类的foodItem对象
            int ftypeid = fti.getId();
            int subcount = 0, idx = 0;
            for(FoodItem fdi : GlobalVar.foodItems){
                if(ftypeid == fdi.getFtypeid()){
                    // The group view is inflated only for the first matching food, and later foods
                    // of the same type reuse its table. Example: type A with foods 1 and 4 gives
                    // one group holding two checkboxes.
                    if(subcount == 0) {
                        item = factory.inflate(R.layout.choosed_list_item, null);
                        TextView groupname = (TextView) item.findViewById(R.id.tv_choosename);
                        groupname.setText(fti.getName());
                        _layout = (LinearLayout) item.findViewById(R.id.tb_choosetable);
                    }
                    //增加到tableview
                    addItemToTablelayout(_layout, rowcount, idx, fdi, true);
                    rowcount++;
                    subcount++;
                }
                // idx counts every food scanned, not only matches, so it is the food's position in
                // GlobalVar.foodItems.
                idx++;
            }

            // Types with no matching foods add no group.
            if(subcount > 0){
                main_listLayout.addView(item);
            }
        }
    }

    public void addItemToTablelayout(LinearLayout table,int current_row,int current_col,FoodItem fooditem,boolean catercount){
        CheckBox cb = new CheckBox(this);
        cb.setText(fooditem.getName());//设置名称
        cb.setPadding(0,15,0,15);//间隔
        cb.setTextColor(Color.WHITE);//color
        // The food id doubles as the view id so the listener can find the matching guqingItem.
        cb.setId(fooditem.getId());
        // Starts from the global flag, which equals the guqinglist copy because onCreate builds
        // the list from the same foods just before.
        cb.setChecked(fooditem.isGuqing());
        cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int tmpfdid = ((CheckBox)buttonView).getId();
                guqingItem tmpgq = getGuqingItemById(tmpfdid);
                if(tmpgq != null){
                    tmpgq.guqing = isChecked;
                }
            }
        });

        table.addView(cb, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        //增加一条分隔线view
        View viewline = new View(this); viewline.setBackgroundColor(Color.GRAY);
        viewline.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        table.addView(viewline);
    }

    /**
     * Linear search; returns the first entry with this food id, or null if there is none.
     */
    private guqingItem getGuqingItemById(int foodid){
        for(guqingItem tmpgq : guqinglist){
            if(foodid == tmpgq.foodid){
                return tmpgq;
            }
        }
        return null;
    }

    private class guqingItem{
        public int foodid;
        public boolean guqing;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int item_id = item.getItemId();
        switch(item_id) {
            case R.id.save_item: {
                StringBuilder sb = new StringBuilder();
                for (guqingItem tmpgq : guqinglist) {
                    // Entries are id/flag pairs joined by a double slash: food 3 marked and food 5
                    // not give "3/1//5/0", and no foods give an empty string.
                    if (sb.length() > 0) {
                        sb.append("//");
                    }
                    sb.append(tmpgq.foodid + "/" + (tmpgq.guqing ? "1" : "0"));
                }
                SaveGuqingTask sgtask = new SaveGuqingTask();
                sgtask.execute(sb.toString());
            }
            return true;
            case android.R.id.home:
                // Leaves without saving, dropping any ticks held only in guqinglist.
                finish(); return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.save_menu, menu);
        return true;
    }

    private class SaveGuqingTask extends AsyncTask<String, Void, String>
    {
        private String guqingvaluestring = "";
        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(GuqingActivity.this,"正在保存数据...");
        }

        @Override
        protected void onPostExecute(String result)
        {
            ProgressDialogUtil.dismiss();
            // Only an exact "success" reply counts. A null or any other reply keeps the screen and
            // its edits open, so the user can try saving again.
            if(result != null && result.compareTo("success") == 0){
                //update local foodItems.isguqing state
                GlobalVar.updateAllFoodGuqingState(guqingvaluestring);
                //alert sucess message
                Toast.makeText(GuqingActivity.this,"沽清完成",Toast.LENGTH_SHORT).show();
                //go back parent module
                finish();
            } else {
                Toast.makeText(GuqingActivity.this,"保存失败?",Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String doInBackground(String... params)
        {
            // Kept in a field so onPostExecute can apply the same string to the local foods.
            guqingvaluestring = params[0]; //sb.toString()
            String urlstr = WebPostAndroidWorker.weburl_dynamicpage;
            // Posts the put-guqing code, the current phone and the encoded list to the dynamic
            // page; the reply string decides success.
            String valuestr = "code=put-guqing&phone="+GlobalVar.current_phone+"&guqing="+guqingvaluestring;
            return WebPostAndroidWorker.doInBackground(urlstr, valuestr);
        }
    }
}
