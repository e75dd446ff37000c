package com.drariza.shop;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.structs.ShopItem;
import com.drariza.utils.ProgressDialogUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.List;

/**
 * Title: ShopsManage<br>
 * Description: 分店管理<br>
 */
public class ShopsManage extends SwyActivity
{
    private static final int BINDSHOP_REQUESTCODE = 1;
    private static final int SHOPCARD_REQUESTCODE = 2;

    private List<ShopItem> shopItems = new ArrayList<ShopItem>();
    private List<String> showlist = new ArrayList<String>();
    private ArrayAdapter<String> mAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (GlobalVar.is_landscape)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.shops_manage);
        setTitle("分店管理");
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP,
                ActionBar.DISPLAY_HOME_AS_UP);

        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, showlist);
        ListView lv_shops = (ListView) findViewById(R.id.lv_shops);
        lv_shops.setAdapter(mAdapter);
        lv_shops.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
            {
                Intent i = new Intent(ShopsManage.this, ShopCardActivity.class);
                i.putExtra("shopitem", shopItems.get(position));
                startActivityForResult(i, SHOPCARD_REQUESTCODE);
            }
        });

        new GetShopsTask().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.add_menu, menu);
        menu.getItem(0).setTitle("绑定分店");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            finish();
        } else if (id == R.id.addtion_item)
        {
            startActivityForResult(new Intent(this, BindShopActivity.class), BINDSHOP_REQUESTCODE);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if ((BINDSHOP_REQUESTCODE == requestCode || SHOPCARD_REQUESTCODE == requestCode) && 1 == resultCode)
        {
            new GetShopsTask().execute();
        }
    }

    private class GetShopsTask extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute()
        {
            ProgressDialogUtil.showProgressDialog(ShopsManage.this, "正在获取数据...");
        }

        @Override
        protected void onPostExecute(String result)
        {
            ProgressDialogUtil.dismiss();
            if (result.length() == 0)
            {
                Toast.makeText(ShopsManage.this, "获取数据失败?", Toast.LENGTH_SHORT).show();
                return;
            }
            shopItems.clear();
            showlist.clear();
            try
            {
                JSONObject rootObj = (JSONObject) new JSONTokener(result).nextValue();
                JSONArray shops = rootObj.getJSONArray("shops");
                for (int i = 0; i < shops.length(); i++)
                {
                    JSONObject obj = shops.getJSONObject(i);
                    ShopItem item = new ShopItem();
                    item.phone = obj.getString("phone");
                    item.usedtodt = obj.getString("usedtodt");
                    item.uploaddt = obj.getString("uploaddt");
                    item.lastlogindt = obj.getString("lastlogindt");
                    item.state = obj.getInt("state");
                    item.name = obj.getString("name");
                    item.tel = obj.getString("tel");
                    item.address = obj.getString("address");
                    item.photodirpath = obj.getString("photodirpath");
                    shopItems.add(item);
                    showlist.add(item.name + " (" + item.phone + ")    到期：" + item.usedtodt
                            + "    " + (0 == item.state ? "可用" : "已过期"));
                }
            } catch (Exception e)
            {
                shopItems.clear();
                showlist.clear();
                mAdapter.notifyDataSetChanged();
                getActionBar().setSubtitle(null);
                Toast.makeText(ShopsManage.this, "获取数据失败?", Toast.LENGTH_SHORT).show();
                return;
            }
            mAdapter.notifyDataSetChanged();
            getActionBar().setSubtitle("共 " + shopItems.size() + " 家分店");
        }

        @Override
        protected String doInBackground(String... params)
        {
            return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_shoppage,
                    "code=get-shops&phone=" + GlobalVar.current_phone);
        }
    }
}
