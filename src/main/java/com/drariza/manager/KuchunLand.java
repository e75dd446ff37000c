/*
 * Shows stock levels for each food except set meals and lets the user collect incoming stock
 * before sending it to the server. onCreate fills foodlist, then either asks for the administrator
 * password or loads stock directly. GetStockTask and InStockTask both decode the server's JSON
 * into the shared GlobalVar.stockItems. Tapping a row records a quantity and purchase price in the
 * pending inStockItems list, and the save menu item sends all pending entries at once. refreshList
 * rebuilds the shown lines from foodlist, GlobalVar.stockItems and inStockItems, and it runs after
 * every change to any of them.
 */
package com.drariza.manager;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.structs.FoodItem;
import com.drariza.structs.InStockItem;
import com.drariza.structs.StockItem;
import com.drariza.utils.PreferenceUtils;
import com.drariza.utils.ProgressDialogUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.List;

/**
 * Title: KuchunLand<br>
 * Description: 库存管理：各出品的库存，登记入库<br>
 */
public class KuchunLand extends SwyActivity {
	/**
	 * Foods shown in the list; index i here is the same row as showlist index i, which is how a
	 * click position maps back to a food.
	 */
	private List<FoodItem> foodlist = new ArrayList<FoodItem>();
	/**
	 * Entries collected by tapping rows; there is at most one per food, because inStockOneItem
	 * adds to an existing entry instead of creating a second one.
	 */
	private List<InStockItem> inStockItems = new ArrayList<InStockItem>(); // 待提交的入库单
	/**
	 * Backing list of mAdapter; refreshList replaces its contents and notifies the adapter.
	 */
	private List<String> showlist = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (GlobalVar.is_landscape)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.kuchun_land);
		setTitle("库存管理");
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP,
				ActionBar.DISPLAY_HOME_AS_UP);

		// 套餐(分类10000)没有库存
		for (FoodItem food : GlobalVar.foodItems) {
			if (food.getFtypeid() != GlobalVar.TAOCHAN_FTYPE_ID)
				foodlist.add(food);
		}
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, showlist);
		ListView lv_kuchun = (ListView) findViewById(R.id.lv_kuchun);
		lv_kuchun.setAdapter(mAdapter);
		lv_kuchun.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				inStockOneItem(foodlist.get(position));
			}
		});
		refreshList();

		PreferenceUtils mp = new PreferenceUtils(this);
		// When the preference switch is on, loading waits for the password. Cancel leaves the
		// screen, and OK sends the password as an extra query parameter.
		if (mp.readStockManageUsedPassSwitchState()) {
			final View tableOneView = getLayoutInflater().inflate(R.layout.delpayments, null);
			((TextView) tableOneView.findViewById(R.id.tv_promit)).setText("库存管理需要验证管理员权限");
			AlertDialog ad = new AlertDialog.Builder(this)
					.setTitle("请输入管理员登录密码")
					.setView(tableOneView)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							EditText edt_password = (EditText) tableOneView.findViewById(R.id.et_loginpass);
							new GetStockTask().execute("&password=" + GlobalVar.encodeUtf8(edt_password.getText().toString()));
						}
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).create();
			ad.setCancelable(false);
			ad.setCanceledOnTouchOutside(false);
			ad.show();
		} else {
			// Without a password, the task gets an empty string, so the query ends after the phone
			// number.
			new GetStockTask().execute("");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.save_menu, menu);
		// Reuses the first item of save_menu as the stock-in action, which is handled through its
		// R.id.save_item id.
		menu.getItem(0).setTitle("入库");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
		} else if (id == R.id.save_item) {
			if (inStockItems.isEmpty()) {
				Toast.makeText(this, "请先点击出品登记入库数量", Toast.LENGTH_SHORT).show();
			} else {
				// Pending entries are serialized with InStockItem.toString and joined by "//", and
				// InStockTask then encodes the joined string once.
				StringBuilder instock = new StringBuilder();
				for (InStockItem isi : inStockItems) {
					if (instock.length() > 0)
						instock.append("//");
					instock.append(isi.toString());
				}
				new InStockTask().execute(instock.toString());
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Searches the shared global list one entry at a time and returns the first entry with a
	 * matching food id. It returns null when the server sent none for that food, which refreshList
	 * shows as 0.0.
	 */
	private static StockItem getStockItemByid(int foodid) {
		for (StockItem si : GlobalVar.stockItems) {
			if (si.foodid == foodid)
				return si;
		}
		return null;
	}

	private InStockItem getInStockItemByid(int foodid) {
		for (InStockItem isi : inStockItems) {
			if (isi.fooditem.getId() == foodid)
				return isi;
		}
		return null;
	}

	/**
	 * Rebuilds every line in foodlist order, for example "name    库存：3.0kg    进价：2.5    (入库
	 * +5.0)"; the pending part appears only when an entry exists for that food.
	 */
	private void refreshList() {
		showlist.clear();
		for (FoodItem food : foodlist) {
			StockItem si = getStockItemByid(food.getId());
			String line = food.getName() + "    库存：" + (si == null ? 0.0f : si.kuchun) + food.getUnit()
					+ "    进价：" + (si == null ? 0.0f : si.price);
			InStockItem isi = getInStockItemByid(food.getId());
			if (isi != null)
				line += "    (入库 +" + isi.count + ")";
			showlist.add(line);
		}
		mAdapter.notifyDataSetChanged();
	}

	// 登记一个出品的入库数量和进价
	private void inStockOneItem(final FoodItem food) {
		final View inView = getLayoutInflater().inflate(R.layout.add_instock, null);
		final EditText et_count = (EditText) inView.findViewById(R.id.et_instockcount);
		final EditText et_price = (EditText) inView.findViewById(R.id.et_instockprice);
		// The price field is pre-filled with the last known purchase price, while the count field
		// starts empty.
		StockItem si = getStockItemByid(food.getId());
		if (si != null)
			et_price.setText(String.valueOf(si.price));
		new AlertDialog.Builder(this)
				.setTitle("入库 [" + food.getName() + "]")
				.setView(inView)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Count defaults to 0 and price to -1, so any parse failure is caught by
						// the check below; an empty price field means 0, which is accepted.
						float count = 0, price = -1;
						try {
							count = Float.parseFloat(et_count.getText().toString());
							price = et_price.length() > 0 ? Float.parseFloat(et_price.getText().toString()) : 0;
						} catch (Exception e) {
						}
						// For example, count "5" with an empty price is accepted at price 0. Count
						// "abc" leaves count at 0 and is rejected, and so is a negative price.
						if (count <= 0 || price < 0) {
							Toast.makeText(KuchunLand.this, "数值无效?", Toast.LENGTH_SHORT).show();
							return;
						}
						InStockItem isi = getInStockItemByid(food.getId());
						if (isi == null) {
							isi = new InStockItem();
							isi.fooditem = food;
							inStockItems.add(isi);
						}
						// Repeated entries for one food add up (5 then 3 gives 8), while the price
						// is replaced by the latest one.
						isi.count += count;
						isi.lastprice = price;
						refreshList();
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}

	/**
	 * Expects an object with a "stocks" array of foodid, kuchun and price entries. If parsing
	 * fails before that array is found, the previous global list is kept; otherwise the list is
	 * cleared and refilled.
	 */
	private void decodeStocks(String result) throws Exception {
		JSONObject rootObj = (JSONObject) new JSONTokener(result).nextValue();
		JSONArray stocks = rootObj.getJSONArray("stocks");
		GlobalVar.stockItems.clear();
		for (int i = 0; i < stocks.length(); i++) {
			JSONObject obj = stocks.getJSONObject(i);
			StockItem si = new StockItem();
			si.foodid = obj.getInt("foodid");
			si.kuchun = (float) obj.getDouble("kuchun");
			si.price = (float) obj.getDouble("price");
			GlobalVar.stockItems.add(si);
		}
	}

	private class GetStockTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(KuchunLand.this, "正在获取数据...");
		}

		@Override
		protected void onPostExecute(String result) {
			ProgressDialogUtil.dismiss();
			// A rejected password closes the screen; any other reply is parsed as stock JSON.
			if (result.compareTo("errorpassword") == 0) {
				Toast.makeText(KuchunLand.this, "密码验证失败?", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			try {
				decodeStocks(result);
			} catch (Exception e) {
				Toast.makeText(KuchunLand.this, "获取数据失败?", Toast.LENGTH_SHORT).show();
			}
			// The list is refreshed even after a failed parse, so it shows whatever
			// GlobalVar.stockItems holds.
			refreshList();
		}

		@Override
		protected String doInBackground(String... params) {
			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_stockpage,
					"code=get-stock&phone=" + GlobalVar.current_phone + params[0]);
		}
	}

	private class InStockTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(KuchunLand.this, "正在保存数据...");
		}

		@Override
		protected void onPostExecute(String result) {
			ProgressDialogUtil.dismiss();
			try {
				decodeStocks(result);
				// Pending entries are dropped only after the reply parses as stock data; on
				// failure they stay, so saving again sends them again.
				inStockItems.clear();
				Toast.makeText(KuchunLand.this, "入库完成", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				Toast.makeText(KuchunLand.this, "保存数据失败?", Toast.LENGTH_SHORT).show();
			}
			refreshList();
		}

		@Override
		protected String doInBackground(String... params) {
			// The server replies with the updated stock list, which onPostExecute decodes the same
			// way as a fetch.
			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_stockpage,
					"code=put-instock&phone=" + GlobalVar.current_phone
							+ "&instock=" + GlobalVar.encodeUtf8(params[0]));
		}
	}
}
