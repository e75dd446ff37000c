/*
 * Edits the list of cooking styles in GlobalVar.zuofaItems. Adding and deleting never change the
 * global list directly. Each builds a full name list from it, applies the change, and
 * PutZuofasToServerTask sends every name joined by "//". The server's JSON reply then replaces the
 * global list and loadZuofas redraws it. If the reply cannot be parsed, the global list stays as
 * it was and is drawn again unchanged.
 */
package com.drariza.manager;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.structs.ZuofaItem;
import com.drariza.utils.ProgressDialogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Title: ZuoFaTypeActivity<br>
 * Description: 做法口味：点菜时可选的做法（GlobalVar.zuofaItems），添加、删除；
 * 每次把整个做法列表 zuofas = name//name 提交（put-zuofas），服务器返回 {"zuofas":[{id,name,info}]}<br>
 */
public class ZuoFaTypeActivity extends SwyActivity
{
	private LinearLayout main_listLayout = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zuofatype_activity);
		setTitle("做法口味");

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		main_listLayout = (LinearLayout) findViewById(R.id.ll_zuofalist);
		loadZuofas();
	}

	private void loadZuofas()
	{
		getActionBar().setSubtitle("共 " + GlobalVar.zuofaItems.size() + " 种做法");
		main_listLayout.removeAllViews();
		for (int i = 0; i < GlobalVar.zuofaItems.size(); i++) {
			View view = getLayoutInflater().inflate(R.layout.columns_one, null);
			view.setClickable(true);
			// The row index is stored as the view id; it is the index of that style in
			// GlobalVar.zuofaItems.
			view.setId(i);
			view.setBackground(getResources().getDrawable(R.drawable.tablerowselector));
			view.setOnClickListener(new onZuofaItemClickListener());
			TextView tv_data1 = (TextView) view.findViewById(R.id.tv_data1);
			tv_data1.setText(GlobalVar.zuofaItems.get(i).getName());
			main_listLayout.addView(view);

			View lv = new View(this);
			lv.setBackgroundColor(Color.GRAY);//分割线颜色
			lv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
			main_listLayout.addView(lv);
		}
	}

	//点击做法：删除
	private class onZuofaItemClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// The position is captured when the row is tapped and used on confirmation against a
			// fresh copy of the names, which has the same order.
			final int position = v.getId();
			final String name = GlobalVar.zuofaItems.get(position).getName();
			new AlertDialog.Builder(ZuoFaTypeActivity.this)
			.setTitle("你是否确定删除 [" + name + "] 此做法?")
			.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					List<String> names = getZuofaNames();
					// position is an int, so remove(int) drops that index rather than searching
					// for a matching string.
					names.remove(position);
					new PutZuofasToServerTask().execute(names);
				}
			}).setNegativeButton(R.string.cancel, null).create().show();
		}
	}

	//添加做法
	private void addZuofa()
	{
		final EditText et_name = new EditText(this);
		et_name.setSingleLine(true);
		et_name.setHint("做法名称");
		new AlertDialog.Builder(this)
		.setTitle("添加做法")
		.setView(et_name)
		.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The name is checked after trimming and cleaning, so input made only of symbols
				// or spaces counts as empty.
				String name = GlobalVar.clearSpecialSymbols(et_name.getText().toString().trim());
				if (name.length() <= 0) {
					Toast.makeText(ZuoFaTypeActivity.this, "请输入做法名称", Toast.LENGTH_SHORT).show();
					return;
				}
				List<String> names = getZuofaNames();
				// The duplicate check compares exact strings against the current names after
				// cleaning.
				if (names.contains(name)) {
					Toast.makeText(ZuoFaTypeActivity.this, "此做法已经存在", Toast.LENGTH_SHORT).show();
					return;
				}
				names.add(name);
				new PutZuofasToServerTask().execute(names);
			}
		}).setNegativeButton(R.string.cancel, null).create().show();
	}

	/**
	 * Returns a fresh copy, so changes made to it do not reach the global list until the server
	 * confirms them.
	 */
	private List<String> getZuofaNames()
	{
		List<String> names = new ArrayList<String>();
		for (ZuofaItem item : GlobalVar.zuofaItems) {
			names.add(item.getName());
		}
		return names;
	}

	private class PutZuofasToServerTask extends AsyncTask<List<String>, Void, String>
	{
		@Override
		protected void onPreExecute()
		{
			ProgressDialogUtil.showProgressDialog(ZuoFaTypeActivity.this, "正在保存数据...");
		}

		@Override
		protected String doInBackground(List<String>... params)
		{
			// ["A","B","C"] becomes "A//B//C"; an empty list, after the last style is deleted,
			// sends an empty zuofas value.
			StringBuilder sb = new StringBuilder();
			for (String name : params[0]) {
				if (sb.length() > 0) {
					sb.append("//");
				}
				sb.append(name);
			}
			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_innpage,
					"code=put-zuofas&phone=" + GlobalVar.current_phone + "&zuofas=" + GlobalVar.encodeUtf8(sb.toString()));
		}

		@Override
		protected void onPostExecute(String result)
		{
			ProgressDialogUtil.dismiss();
			try {
				// A missing reply or one whose root is not a JSON object throws here and goes to
				// the catch.
				JSONObject json = (JSONObject) new JSONTokener(result).nextValue();
				JSONArray ja = json.getJSONArray("zuofas");
				// The items go into a temporary list first, so the global list is replaced only
				// when the whole reply has parsed.
				List<ZuofaItem> items = new ArrayList<ZuofaItem>();
				for (int i = 0; i < ja.length(); i++) {
					JSONObject jo = ja.getJSONObject(i);
					ZuofaItem item = new ZuofaItem();
					item.setId(jo.getInt("id"));
					item.setName(jo.getString("name"));
					// Every entry needs id, name and info; a missing key aborts the whole update.
					item.setInfo(jo.getString("info"));
					items.add(item);
				}
				GlobalVar.zuofaItems.clear();
				GlobalVar.zuofaItems.addAll(items);
			} catch (Exception e) {
				Toast.makeText(ZuoFaTypeActivity.this, "数据保存失败?", Toast.LENGTH_SHORT).show();
			}
			// Runs on success and failure alike, so the screen always shows the current global
			// list.
			loadZuofas();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.add_menu, menu);
		// Only the title of the first item in the shared add menu is changed on this screen.
		menu.getItem(0).setTitle("添加做法");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			case R.id.addtion_item:
				addZuofa();
				return true;
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
