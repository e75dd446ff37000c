/*
 * Two-pane screen for marking foods as paused from sale (guqing) and as auto guqing. Food types
 * are listed in the activity's layout, and FoodFragment shows the foods of the chosen type.
 * onCreate copies each food's guqing flag into the static guqinglist, which both the activity and
 * the nested fragment read and write. It then fetches the auto flags from the server, and only
 * when that reply arrives does loadFoodTypesDatas build the type rows and ask the fragment to show
 * the chosen type. Checkbox edits change only guqinglist. The save menu item sends both flag sets
 * to the server, updates the local foods and closes on success.
 */
package com.drariza.manager;

import android.content.pm.ActivityInfo;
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.drariza.alipush.SwyFragmentActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.structs.FoodItem;
import com.drariza.structs.FtypeItem;
import com.drariza.utils.ProgressDialogUtil;

import java.util.ArrayList;
import java.util.List;

public class GuqingLand extends SwyFragmentActivity {
    /**
     * idlist, namelist and showstringlist are parallel: position i holds the id and name of the
     * i-th type in GlobalVar.ftypeItems.
     */
    private List<Integer> idlist = new ArrayList<Integer>();
    private List<String> namelist = new ArrayList<String>();
    private List<String> showstringlist = new ArrayList<String>();

    /**
     * Index in idlist of the highlighted type, or -1 when there are no types.
     */
    private int _currentitemindex = -1;
    private LinearLayout main_listLayout = null;
    /**
     * Static so the static FoodFragment can reach it through getGuqingItemById; all instances
     * share it, and each onCreate clears and refills it.
     */
    private static List<guqingItem> guqinglist = new ArrayList<guqingItem>();
    private CheckBox cb_guqingall = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(GlobalVar.is_landscape)
        {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else
        {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.guqing_land);
        setTitle("沽清(即暂停菜品销售)");

        android.app.ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        TextView tv_colname1 = (TextView)findViewById(R.id.tv_data1);
        tv_colname1.setTextColor(Color.BLUE); tv_colname1.setText("沽清状态");

        TextView tv_colname2 = (TextView)findViewById(R.id.tv_data2);
        tv_colname2.setTextColor(Color.BLUE); tv_colname2.setText("自动沽清");

        //生成谷清数据集（因为需要支持页面中止而不需要保存直接回到上级页面）
        guqinglist.clear();
        // Starts true, so the all box ends checked only if every food is already marked; with no
        // foods it stays true. Example: flags true and false give false.
        boolean isall = true;
        for(FoodItem fdi : GlobalVar.foodItems)
        {
            guqingItem newitem = new guqingItem();
            newitem.foodid = fdi.getId();
            newitem.guqing = fdi.isGuqing();
            guqinglist.add(newitem);
            isall &= fdi.isGuqing();
        }

        main_listLayout = (LinearLayout) findViewById(R.id.ftypes_list_layout);
        cb_guqingall = (CheckBox)findViewById(R.id.cb_guqingall);
        // Set before the listener is attached, so this initial state does not overwrite the
        // per-food flags.
        cb_guqingall.setChecked(isall);
        cb_guqingall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Applies to every food of every type, not just the visible one; auto flags are
                // left unchanged.
                for(guqingItem tmpgi : guqinglist){
                    tmpgi.guqing = isChecked;
                }

                FragmentManager fm = getSupportFragmentManager();
                FoodFragment foodfrag = (FoodFragment) fm.findFragmentById(R.id.foodfragment);
                // Redraws the current type so its checkboxes show the new flags; the fragment must
                // be in the layout under R.id.foodfragment or foodfrag is null here.
                foodfrag.loadFoodsByFtype();
            }
        });

        //get auto guqing flag from server
        new GetAutoGuqingTask().execute();
    }

    private class GetAutoGuqingTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(GuqingLand.this,"正在获取数据...");
        }
        @Override
        protected String doInBackground(String... params)
        {
            String urlstr = WebPostAndroidWorker.weburl_dynamicpage;
            // Asks the server for the food ids flagged for auto guqing.
            String valuestr = "code=get-autogq&phone="+GlobalVar.current_phone;
            return WebPostAndroidWorker.doInBackground(urlstr, valuestr);
        }

        @Override
        protected void onPostExecute(String result)
        {
            ProgressDialogUtil.dismiss();

            //mark auto guqing items
            if(result != null && result.length() > 0) {
                // The reply is read as comma-separated food ids, so "12,15" marks foods 12 and 15
                // as auto. Ids with no entry are ignored, and a token that is not an integer makes
                // parseInt throw.
                String[] autogqlist = result.split(",");
                for (int i = 0; i < autogqlist.length; i++) {
                    guqingItem gq = getGuqingItemById(Integer.parseInt(autogqlist[i]));
                    if (gq != null) {
                        gq.autogq = true;
                    }
                }
            }

            //load datas to view
            loadFoodTypesDatas();
        }
    }

    @Override
    protected  void onDestroy(){
        super.onDestroy();
    }

    //载入食物分类（并将其子项，即食物列表载入）
    private void loadFoodTypesDatas(){
        // Rebuilt from GlobalVar.ftypeItems on each call so the lists match the current types.
        idlist.clear(); namelist.clear(); showstringlist.clear();
        for(FtypeItem fti : GlobalVar.ftypeItems){
            final int _ftypeid = fti.getId(); final String _name = fti.getName();
            showstringlist.add( _name ); idlist.add( _ftypeid ); namelist.add(_name);
        }
        FragmentManager fm = getSupportFragmentManager();
        FoodFragment foodfrag = (FoodFragment) fm.findFragmentById(R.id.foodfragment);
        // Keeps the fragment's previous type if it still exists, otherwise picks the first type.
        // Example: with types 3 and 7 and the fragment on 7, it keeps 7; on first load the
        // fragment holds -1, so type 3 is chosen.
        int chooseftypeid = foodfrag.getChooseFtypeid();
        if(idlist.size() > 0) {
            boolean find = false;
            for (int i = 0; i < idlist.size(); i++) {
                if (chooseftypeid == idlist.get(i)) {
                    find = true; break;
                }
            }
            chooseftypeid = find ? chooseftypeid : idlist.get(0);
        }else{
            // With no types the fragment is loaded with -1, which lists only foods whose type id
            // is -1.
            chooseftypeid = -1;
            _currentitemindex = -1;
        }

        //显示数据项（item）
        main_listLayout.removeAllViews(); int rowid = 0;
        for(int i = 0; i < idlist.size(); i++){
            boolean current_item = idlist.get(i) == chooseftypeid;
            // i serves both as the row's view id and as its index into showstringlist.
            addItemToTablelayout(main_listLayout, rowid++, i, current_item);

            if(current_item){
                _currentitemindex = i;
            }
        }

        foodfrag.loadFoodsByFtype(chooseftypeid);
    }

    //增加分类项目单元
    private void addItemToTablelayout(LinearLayout maintable, int current_row,int current_col,boolean currentitem){
        View convertview = getLayoutInflater().inflate(R.layout.columns_one, null);
        convertview.setClickable(true);
        // The position in idlist becomes the view id; the click listener reads it back to find the
        // type.
        convertview.setId(current_col);
        convertview.setOnClickListener(new onFtypeItemClickListener());
        TextView tv_data = (TextView)convertview.findViewById(R.id.tv_data1);

        tv_data.setText(showstringlist.get(current_col));

        // Only the chosen type gets the solid highlight; the others use the selector drawable.
        if(currentitem) {
            convertview.setBackgroundColor(getResources().getColor(R.color.steelblue));
            tv_data.setTextColor(Color.WHITE);
        }else{
            convertview.setBackground(getResources().getDrawable(R.drawable.tablerowselector));
            tv_data.setTextColor(Color.BLACK);
        }

        maintable.addView(convertview);

        //增加一条分隔线view
        View viewline = new View(this); viewline.setBackgroundColor(Color.GRAY);
        viewline.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        maintable.addView(viewline);
    }

    /**
     * On each click, loads the clicked type's foods into the fragment, then rebuilds every row to
     * move the highlight.
     */
    private class onFtypeItemClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            _currentitemindex = v.getId();
            int _ftypeid = idlist.get(_currentitemindex);

            FragmentManager fm = getSupportFragmentManager();
            FoodFragment foodfrag = (FoodFragment) fm.findFragmentById(R.id.foodfragment);
            foodfrag.loadFoodsByFtype(_ftypeid);

            main_listLayout.removeAllViews(); int rowid = 0;
            for(int i = 0; i < idlist.size(); i++){
                boolean current_item = idlist.get(i) == _ftypeid;
                addItemToTablelayout(main_listLayout, rowid++, i, current_item);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int item_id = item.getItemId();
        switch(item_id) {
            case R.id.save_item: {
                StringBuilder sb = new StringBuilder();
                for (guqingItem tmpgq : guqinglist) {
                    // Same id/flag format as the guqing screen, for example "3/1//5/0".
                    if (sb.length() > 0) {
                        sb.append("//");
                    }
                    sb.append(tmpgq.foodid + "/" + (tmpgq.guqing ? "1" : "0"));
                }

                //add auto guqing list as string, split by ,
                List<String> autogqlist = new ArrayList<String>();
                // Auto flags go in a separate comma list: foods 12 and 15 give "12,15", and none
                // gives an empty string.
                for(guqingItem gq: guqinglist){
                    if(gq.autogq){
                        autogqlist.add(String.valueOf(gq.foodid));
                    }
                }
                String autogqlist_string = String.join(",", autogqlist);

                SaveGuqingTask sgtask = new SaveGuqingTask();
                // Order matters: doInBackground reads the guqing string from params[0] and the
                // auto list from params[1].
                sgtask.execute(sb.toString(), autogqlist_string);
            }
            return true;
            case android.R.id.home:
                finish(); return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static so the nested fragment can call it; linear search returning the first match, or null.
     */
    private static guqingItem getGuqingItemById(int foodid){
        for(guqingItem tmpgq : guqinglist){
            if(foodid == tmpgq.foodid){
                return tmpgq;
            }
        }
        return null;
    }

    private class SaveGuqingTask extends AsyncTask<String, Void, String>
    {
        private String guqingvaluestring = "";
        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(GuqingLand.this,"正在保存数据...");
        }

        @Override
        protected void onPostExecute(String result)
        {
            ProgressDialogUtil.dismiss();
            // Only an exact "success" reply applies the guqing flags to GlobalVar and closes. Auto
            // flags live only in guqinglist and are fetched from the server again the next time
            // the screen opens.
            if(result != null && result.compareTo("success") == 0){
                //update local foodItems.isguqing state
                GlobalVar.updateAllFoodGuqingState(guqingvaluestring);
                //alert sucess message
                Toast.makeText(GuqingLand.this,"沽清完成",Toast.LENGTH_SHORT).show();
                //go back parent module
                finish();
            } else {
                Toast.makeText(GuqingLand.this,"保存失败?",Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected String doInBackground(String... params)
        {
            guqingvaluestring = params[0]; //sb.toString()
            String autogqstring = params[1];
            String urlstr = WebPostAndroidWorker.weburl_dynamicpage;
            // put-guqing-x sends the auto list as well as the guqing list.
            String valuestr = "code=put-guqing-x&phone="+GlobalVar.current_phone+"&guqing="+guqingvaluestring+"&autogq="+autogqstring;
            return WebPostAndroidWorker.doInBackground(urlstr, valuestr);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.save_menu, menu);
        return true;
    }

    /**
     * Public and static so the framework can create it from the layout; it reads and writes the
     * activity's static guqinglist.
     */
    public static class FoodFragment extends Fragment {
        /**
         * Type currently listed; -1 until the activity first loads a type.
         */
        private int _ftypeid = -1;
        private LinearLayout main_listLayout = null;
        private LayoutInflater layoutInflater;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Kept for addItemToTablelayout, so loadFoodsByFtype works only after onCreateView has
            // run.
            layoutInflater = inflater;
            View view = inflater.inflate(R.layout.foods, container, false);
            main_listLayout = (LinearLayout)view.findViewById(R.id.foods_list_layout);

            return view;
        }

        public int getChooseFtypeid(){
            return _ftypeid;
        }

        /**
         * Reloads the current type; used after the all box changes every flag.
         */
        public void loadFoodsByFtype(){
            loadFoodsByFtype(_ftypeid);
        }

        public void loadFoodsByFtype(int ftid){
            _ftypeid = ftid;
            main_listLayout.removeAllViews();

            int count = 0;
            for (FoodItem fdi : GlobalVar.foodItems) {
                if (_ftypeid == fdi.getFtypeid()) {
                    guqingItem gqitem = getGuqingItemById(fdi.getId());
                    // A food missing from guqinglist shows both boxes unchecked.
                    boolean isguqing = gqitem != null ? gqitem.guqing : false;
                    boolean isautogq = gqitem != null ? gqitem.autogq : false;
                    addItemToTablelayout(main_listLayout, fdi, isguqing, isautogq);
                    count++;
                }
            }
            // Needs the fragment attached to an activity with an action bar; shows the count of
            // foods listed, for example "此分类共 3 份出品".
            getActivity().getActionBar().setSubtitle("此分类共 " + count + " 份出品");
        }

        private void addItemToTablelayout(LinearLayout table, FoodItem fooditem, boolean guqing, boolean autogq){
            View i = layoutInflater.inflate(R.layout.guqing_item, null);
            CheckBox cb_data1 = (CheckBox) i.findViewById(R.id.cb_data1);
            cb_data1.setText(fooditem.getName());
            cb_data1.setTextColor(getResources().getColor(R.color.lightmoji));
            // Both checkboxes in a row take the food id as their view id, so their listeners look
            // up the same guqingItem.
            cb_data1.setId(fooditem.getId());
            // The checked state is set before the listener is attached, so rebuilding rows does
            // not write back into guqinglist.
            cb_data1.setChecked(guqing);
            cb_data1.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int tmpfdid = ((CheckBox)buttonView).getId();
                    guqingItem tmpgq = getGuqingItemById(tmpfdid);
                    if(tmpgq != null){
                        tmpgq.guqing = isChecked;
                    }
                }
            });
            CheckBox cb_data2 = (CheckBox)i.findViewById(R.id.cb_data2);
            cb_data2.setId(fooditem.getId());
            cb_data2.setChecked(autogq);
            cb_data2.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    int tmpfdid = ((CheckBox)buttonView).getId();
                    guqingItem tmpgq = getGuqingItemById(tmpfdid);
                    if(tmpgq != null){
                        tmpgq.autogq = isChecked;
                    }
                }
            });

            table.addView(i, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            //增加一条分隔线view
            View viewline = new View(getActivity()); viewline.setBackgroundColor(Color.GRAY);
            viewline.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            table.addView(viewline);
        }
    }

    /**
     * Edited flags for one food: guqing is sent as 1 or 0 in the guqing list, and autogq puts the
     * food id in the auto list.
     */
    private static class guqingItem{
        public int foodid;
        public boolean guqing;
        public boolean autogq;
    }
}
