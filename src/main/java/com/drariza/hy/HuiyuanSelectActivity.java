/*
 * Lets the user pick one member from a list and hands the choice back to the calling screen.
 * onCreate clears the two static lists and starts SyncHuiyuanTask, which downloads an XML file and
 * decodes it into those lists; if that gives no file, loadHuiyuansDatas runs QueryHuiyuanTask,
 * which posts a query and parses the JSON reply into them instead. Both paths end in
 * loadGTypesDatas, which swaps in a new HuiyuanFragment built from the current search text, and
 * every change of that text rebuilds the fragment. The fragment filters hydatalist, shows rows in
 * pages, and on a row click calls completedSelect, which sets the result and finishes.
 */
package com.drariza.hy;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.ListFragment;

import com.drariza.alipush.SwyFragmentActivity;
import com.drariza.cnswy.FanShuActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.structs.HuiyuanItem;
import com.drariza.structs.HytypeItem;
import com.drariza.utils.ProgressDialogUtil;
import com.drariza.utils.ReadHuiyuanXMLFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HuiyuanSelectActivity extends SwyFragmentActivity
        implements SearchView.OnQueryTextListener {
    public static final String TAG = "HuiyuanSelectActivity";

    /**
     * Points at the newest fragment; each call to loadGTypesDatas replaces it.
     */
    private HuiyuanFragment gfragment=null; //会员浏览和查询

    /**
     * Static so HuiyuanFragment can read them directly; they outlive any one activity, which is
     * why onCreate and both tasks clear them before filling.
     */
    public static ArrayList<HytypeItem> hytypelist = new ArrayList<HytypeItem>(); //会员分类信息列表
    public static ArrayList<HuiyuanItem> hydatalist = new ArrayList<HuiyuanItem>(); //会员信息列表

    /**
     * Last search text handed to each new fragment; starting as empty makes contains("") match
     * every member, so the first list shows all of them.
     */
    private String searchTextString = "";
    private SearchView mSearchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (GlobalVar.is_landscape)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.huiyuanselect);
        this.setTitle("选择会员");

        ActionBar actionBar = getActionBar();

        int flags = ActionBar.DISPLAY_HOME_AS_UP;
        // XOR with the flag flips only the home-as-up bit of the current options, and passing
        // flags as the mask means setDisplayOptions changes just that bit; e.g. if the bit was
        // clear it ends up set.
        int mask  = actionBar.getDisplayOptions() ^ flags;
        actionBar.setDisplayOptions(mask, flags);

        //初始化搜索控件
        mSearchView = (SearchView) findViewById(R.id.search_view);
        // Keep the search field expanded
        mSearchView.setIconifiedByDefault(false);
        // Each keystroke reaches onQueryTextChange, which rebuilds the filtered list; there is no
        // submit step.
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setSubmitButtonEnabled(false);
        mSearchView.setQueryHint("输入会员卡号或手机号");

        // Header cells for the four columns that setHuiyuanViewData fills in each row, in the same
        // order.
        TextView tv_content1=(TextView)findViewById(R.id.tv_content1);
        tv_content1.setBackgroundColor(getResources().getColor(R.color.steelblue));
        tv_content1.setTextColor(Color.WHITE);
        tv_content1.setText("名称");

        TextView tv_content2=(TextView)findViewById(R.id.tv_content2);
        tv_content2.setBackgroundColor(getResources().getColor(R.color.steelblue));
        tv_content2.setTextColor(Color.WHITE);
        tv_content2.setText("分类");

        TextView tv_content3=(TextView)findViewById(R.id.tv_content3);
        tv_content3.setBackgroundColor(getResources().getColor(R.color.steelblue));
        tv_content3.setTextColor(Color.WHITE);
        tv_content3.setText("手机号/卡号");

        TextView tv_content4=(TextView)findViewById(R.id.tv_content4);
        tv_content4.setBackgroundColor(getResources().getColor(R.color.steelblue));
        tv_content4.setTextColor(Color.WHITE);
        tv_content4.setText("积分/余额");

        // Drops data left in the static lists by an earlier visit before the new load starts.
        hytypelist.clear();
        hydatalist.clear();

        new SyncHuiyuanTask().execute();
    }

    /**
     * Returns true only when a URL is configured and the target file exists after the download
     * attempt; an existing file is decoded whether or not this download replaced it.
     */
    private class SyncHuiyuanTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            boolean returnValue=false;

            String xmlurl=GlobalVar.huiyuan_xmlfile_url;
            // One file per phone number, e.g. phone 138 gives "huiyuan138.xml" in internal
            // storage.
            String outputFile = GlobalVar.getInsideStorageUri() + File.separator + "huiyuan" + GlobalVar.current_phone + ".xml";

            Log.d(TAG, "xml url: " + xmlurl);
            Log.d(TAG, "save path: " + outputFile);

            hytypelist.clear();
            hydatalist.clear();

            if (!xmlurl.equals("")) {
                WebPostAndroidWorker.downloadXMLFile(xmlurl, outputFile);
                File file = new File(outputFile);
                if (file.exists()) {
                    ReadHuiyuanXMLFile.decodeHuiyuanData(GlobalVar.applicationContext, outputFile, hytypelist, hydatalist);
                    returnValue=true;
                }
            }
            return returnValue;
        }

        @Override
        protected void onPreExecute() {
            ProgressDialogUtil.showProgressDialog(HuiyuanSelectActivity.this, "正在加载数据...");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            ProgressDialogUtil.dismiss();
            // A successful decode shows the list right away; otherwise the member data is fetched
            // from the server.
            if (result)
                loadGTypesDatas(); //载入会员资料数据
            else
                loadHuiyuansDatas();
        }
    }

    /**
     * Parses into its own lists on the worker thread and copies them into the shared static lists
     * only in onPostExecute, on the UI thread.
     */
    private class QueryHuiyuanTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Shown when the reply can't be parsed or carries no "error" code, e.g. a null response.
         */
        private String errorString = "network error?";
        private ArrayList<HytypeItem> typeitems = new ArrayList<HytypeItem>();
        private ArrayList<HuiyuanItem> dataitems = new ArrayList<HuiyuanItem>();

        @Override
        protected Boolean doInBackground(String... params) {
            boolean returnValue=false;
            String server_url=WebPostAndroidWorker.weburl_huiyuanpage;
            String posttext=params[0];

            String result = WebPostAndroidWorker.doInBackground(server_url, posttext);

            // An empty reply makes nextValue throw, which the catch below turns into a false
            // result.
            if (result == null) result = "";

            try {
                Object json = new JSONTokener(result).nextValue();
                // A reply that is valid JSON but not an object throws ClassCastException here,
                // also caught below.
                JSONObject jsonobject=(JSONObject)json;
                String code=jsonobject.getString("code");

                // Any missing or mistyped key inside either array throws out of the loops, so the
                // result is false, yet the items parsed before that point stay in typeitems and
                // dataitems and are still shown.
                if (code.compareTo("success")==0) {
                    JSONArray jsonarray=jsonobject.getJSONArray("hytypes");

                    for (int i=0; i<jsonarray.length(); i++) {
                        JSONObject account = jsonarray.getJSONObject(i);

                        int id=account.getInt("id");
                        String name=account.getString("name");
                        int rebate=account.getInt("rebate");
                        int score=account.getInt("score");

                        HytypeItem ti=new HytypeItem();
                        ti.setId(id);
                        ti.setName(name);
                        ti.setRebate(rebate);
                        ti.setScore(score);

                        typeitems.add(ti);
                    }

                    jsonarray=jsonobject.getJSONArray("huiyuans");
                    for (int i=0; i<jsonarray.length(); i++) {
                        JSONObject account = jsonarray.getJSONObject(i);
                        int id=account.getInt("id");
                        String name=account.getString("name");
                        String cardnumber=account.getString("cardnumber");
                        String phone=account.getString("phone");
                        int sex=account.getInt("sex");
                        String birthday=account.getString("birthday");
                        int hytypeid=account.getInt("hytypeid");
                        int scores=account.getInt("scores");
                        double moneys=account.getDouble("moneys");
                        String registerdt=account.getString("registerdt");

                        HuiyuanItem hi=new HuiyuanItem();
                        hi.setId(id);
                        hi.setName(name);
                        hi.setCardnumber(cardnumber);
                        hi.setPhone(phone);
                        hi.setSex(sex);
                        hi.setBirthday(birthday);
                        hi.setHytypeid(hytypeid);
                        // The amount is read as double and narrowed to float for HuiyuanItem.
                        hi.setMoneys((float)moneys);
                        hi.setScores(scores);
                        hi.setRegisterdt(registerdt);

                        dataitems.add(hi);
                    }
                    returnValue=true;
                }
                else if (code.compareTo("error")==0) {
                    // The server's own message replaces the default text in the toast.
                    errorString = jsonobject.getString("error-string");
                }
            }
            catch (Exception e) {
            }

            return returnValue;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs whether or not parsing succeeded, so a failed query still rebuilds the list
            // (possibly empty) before the toast appears.
            hytypelist.clear();
            hydatalist.clear();
            hytypelist.addAll(typeitems);
            hydatalist.addAll(dataitems);
            loadGTypesDatas();
            if (!result) {
                Toast.makeText(HuiyuanSelectActivity.this, errorString, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void loadHuiyuansDatas() {
        // Form-encoded body: the query code plus the current phone number.
        String postQueryHuiyuan = "code=query-huiyuan-alldata&phone=" + GlobalVar.current_phone;
        new QueryHuiyuanTask().execute(postQueryHuiyuan);
    }

    /**
     * The fragment filters once when its view is created, so a new query needs a new fragment.
     * commitAllowingStateLoss lets this run even after state is saved, e.g. when a task finishes
     * while the activity is in the background, at the cost of the transaction possibly being lost
     * on restore.
     */
    private void loadGTypesDatas() {
        gfragment = HuiyuanFragment.newInstance(searchTextString);

        FragmentManager fmanager = getSupportFragmentManager();
        FragmentTransaction ftransaction = fmanager.beginTransaction();

        ftransaction.replace(R.id.contentfragment, gfragment);

        ftransaction.commitAllowingStateLoss();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Skips rebuilding when the text is unchanged.
        if (!newText.equals(searchTextString)) {
            searchTextString = newText;
            loadGTypesDatas();
        }

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        mSearchView.clearFocus();
        // Filtering already happened on each change, so submit only drops focus from the field;
        // false leaves any default handling to SearchView.
        return false;
    }

    /**
     * Keeps its own filtered copy of members and a list of inflated row views; the adapter hands
     * those views back as they are instead of recycling them.
     */
    public static class HuiyuanFragment extends ListFragment {
        private LayoutInflater factory=null;
        private String querykey="";
        /**
         * Rows in display order; until every member is shown the last element is the load-more
         * row, and appendThisGItem inserts in front of it.
         */
        private List<View> m_jxcList=new ArrayList<View>();
        private JxcBaseAdapter adapter=null;

        /**
         * loadposition is the index of the next member to show, step the page size, loadcompleted
         * becomes true once all are shown and the load-more row is gone, and loadTimemillis is the
         * last time scrolling reached the bottom.
         */
        private int loadposition=0;
        private int step=100;
        private boolean loadcompleted=false;
        private long loadTimemillis=0;

        private List<HuiyuanItem> huiyuanlist=new ArrayList<HuiyuanItem>();

        static HuiyuanFragment newInstance(String stext) {
            HuiyuanFragment f = new HuiyuanFragment();

            // Supply the query key as an argument.
            Bundle args = new Bundle();
            args.putString("querykey", stext);
            f.setArguments(args);

            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            querykey = getArguments() != null ? getArguments().getString("querykey") : "";
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Order matters: filter first, then add the load-more row so appendThisGItem has a
            // last element to insert before (size()-1 on an empty list would throw), then load the
            // first page.
            factory=LayoutInflater.from(getActivity());
            loadShowingDatas();
            appendLoadmoreItem();
            new LoadGoodsTask().execute();
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            ListView listview = getListView();
            listview.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
                    // The bottom is reached when first plus visible covers all items. A page loads
                    // only if more than 1700 ms passed since the last bottom event, and the stamp
                    // is refreshed on every such event, so events at 0 ms and 1000 ms load only
                    // once.
                    if (totalItemCount>0 && (firstVisibleItem+visibleItemCount)>=totalItemCount) {
                        if (System.currentTimeMillis()-loadTimemillis>1700 && !loadcompleted) {
                            new LoadGoodsTask().execute();
                        }
                        loadTimemillis=System.currentTimeMillis();
                    }
                }
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }
            });
        }

        private void loadShowingDatas()
        {
            for (HuiyuanItem hi : HuiyuanSelectActivity.hydatalist) {
                // Case-sensitive substring match on card number, phone or name; an empty key keeps
                // every member.
                if (hi.getCardnumber().contains(querykey) || hi.getPhone().contains(querykey) || hi.getName().contains(querykey)) {
                    huiyuanlist.add(hi);
                }
            }
        }

        private void appendThisGItem(HuiyuanItem ogitem) {
            View itemView = factory.inflate(R.layout.hy_column_value_aligen, null);
            // The tag holds the member id, which onListItemClick compares as a string with each
            // id; the load-more row is tagged "loadmore" instead.
            itemView.setTag(ogitem.getId());
            setHuiyuanViewData(itemView, ogitem);
            m_jxcList.add(m_jxcList.size()-1,itemView);
        }

        private void setHuiyuanViewData(View view, HuiyuanItem huiyuanitem) {
            TextView tvname=(TextView)view.findViewById(R.id.tv_content1);
            tvname.setText(huiyuanitem.getName());

            TextView tvcodes=(TextView)view.findViewById(R.id.tv_content2);
            tvcodes.setText(getHuiyuanTypeNameFromId(huiyuanitem.getHytypeid()));

            TextView tvprices=(TextView)view.findViewById(R.id.tv_content3);
            String numbers=huiyuanitem.getPhone();
            // Joins phone and card number, e.g. "123" and "A9" give "123/A9" in landscape and
            // "123" over "A9" in portrait; if either is empty only the other is shown.
            if (huiyuanitem.getCardnumber().isEmpty()==false) {
                if (numbers.isEmpty())
                    numbers=huiyuanitem.getCardnumber();
                else {
                    if (GlobalVar.is_landscape)
                        numbers=numbers+"/"+huiyuanitem.getCardnumber();
                    else
                        numbers=numbers+"\n"+huiyuanitem.getCardnumber();
                }
            }
            tvprices.setText(numbers);

            TextView tvunits=(TextView)view.findViewById(R.id.tv_content4);
            // Points first, then the balance as formatted by getSmartF.
            numbers=huiyuanitem.getScores() + "/" + GlobalVar.getSmartF(huiyuanitem.getMoneys());
            tvunits.setText(numbers);
        }

        private void appendLoadmoreItem() {
            View itemView = factory.inflate(R.layout.loadmore, null );
            itemView.setTag("loadmore");
            m_jxcList.add(itemView);
        }

        private class JxcBaseAdapter extends BaseAdapter {
            /**
             * getView ignores convertView and returns the stored row, so row count equals
             * m_jxcList size including the load-more row.
             */
            public int getCount() { return m_jxcList.size(); }
            public View getItem(int position) { return m_jxcList.get(position); }
            public long getItemId(int position) { return position; }
            public View getView(int position, View convertView, ViewGroup parent) {
                return m_jxcList.get(position);
            }
        }

        public void onListItemClick(ListView l, View v, int position, long id) {
            // The load-more row starts another page unless all are loaded; a member row is found
            // by its id tag in this fragment's filtered list.
            if (v.getTag().toString().compareTo("loadmore")==0) {
                if (!loadcompleted) {
                    new LoadGoodsTask().execute();
                }
            }
            else {
                HuiyuanItem huiyuanitem=getHuiyuanItemById(v.getTag().toString());
                // Selection completes only when both the member and its type are found; otherwise
                // the click does nothing more.
                if (huiyuanitem != null) {
                    HytypeItem hytypeitem=getHuiyuanTypeItemFromId(huiyuanitem.getHytypeid());
                    if (hytypeitem != null)
                        ((HuiyuanSelectActivity)getActivity()).completedSelect(hytypeitem, huiyuanitem);
                }
            }
            super.onListItemClick(l, v, position, id);
        }

        /**
         * Linear search returning the first type with the given id, or null if none.
         */
        private HytypeItem getHuiyuanTypeItemFromId(int id) {
            for (int i=0; i<HuiyuanSelectActivity.hytypelist.size(); i++) {
                if (HuiyuanSelectActivity.hytypelist.get(i).getId()==id) {
                    return HuiyuanSelectActivity.hytypelist.get(i);
                }
            }

            return null;
        }

        private HuiyuanItem getHuiyuanItemById(String tagstr) {
            for (HuiyuanItem hi : huiyuanlist) {
                String idstr=String.valueOf(hi.getId());
                if (idstr.equals(tagstr))
                    return hi;
            }

            return null;
        }

        private String getHuiyuanTypeNameFromId(int id) {
            for (int i=0; i<HuiyuanSelectActivity.hytypelist.size(); i++) {
                if (HuiyuanSelectActivity.hytypelist.get(i).getId()==id) {
                    return HuiyuanSelectActivity.hytypelist.get(i).getName();
                }
            }

            // Unknown type ids show as an empty type column.
            return "";
        }

        /**
         * No background work: doInBackground just returns "okay", and onPostExecute appends the
         * next page on the UI thread after the current call has returned.
         */
        private class LoadGoodsTask extends AsyncTask<String, Void, String> {
            protected void onPreExecute() {
            }

            @Override
            protected String doInBackground(String... params) {
                return "okay";
            }

            @Override
            protected void onPostExecute(String result) {
                if (result.compareTo("okay")==0) {
                    int jj = 0;
                    // Appends at most step items per run; with 250 members, runs show items 0-99,
                    // 100-199, then 200-249.
                    while (loadposition < huiyuanlist.size()) {
                        HuiyuanItem ogitem = huiyuanlist.get(loadposition++);
                        appendThisGItem(ogitem);
                        if (++jj== step) break;
                    }

                    // The guard removes the load-more row only once; with no matching members the
                    // first run removes it and the list is left empty.
                    if (!loadcompleted && loadposition>=huiyuanlist.size()) {
                        loadcompleted=true;
                        m_jxcList.remove(m_jxcList.size()-1);
                    }

                    // The first run installs the adapter; later runs only tell the list that rows
                    // were added.
                    if (adapter==null) {
                        adapter = new JxcBaseAdapter();
                        setListAdapter(adapter);
                    }
                    else {
                        adapter.notifyDataSetChanged();
                    }
                }

                Log.d("LoadGoodsTask", "onPostExecute");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.back_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both the action-bar home button and the back menu item close the screen without setting
        // a result.
        switch(item.getItemId()) {
            case android.R.id.home:
            case R.id.mback_item:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns the chosen member and its type as extras under a fixed result code that the caller
     * checks, then closes the screen.
     */
    public void completedSelect(HytypeItem hytypeitem, HuiyuanItem huiyuanitem) {
        Intent _Intent = new Intent();
        _Intent.putExtra("huiyuan", huiyuanitem);
        _Intent.putExtra("hytype", hytypeitem);
        setResult(FanShuActivity.RESULTCODE_SELECTONE_HUIYUAN, _Intent);
        finish();
    }
}
