/*
 * Manages set meals, which are the entries of GlobalVar.foodItems whose category is
 * GlobalVar.TAOCHAN_FTYPE_ID. loadTaochans filters them into taochanlist and draws one row for
 * each. Tapping a row offers view, edit or delete. Adding and editing open AUTaochanActivity with
 * REQUESTCODE_NEWFOOD, and onActivityResult redraws the list when the result code reports success.
 * Deleting posts del-food; on success the meal is removed from the global list and the list is
 * redrawn. Row view ids are indexes into taochanlist, so the list and the rows are always rebuilt
 * together.
 */
package com.drariza.manager;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.structs.FoodItem;
import com.drariza.structs.FoodTaochan;
import com.drariza.utils.ProgressDialogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Title: TaochansActivity<br>
 * Description: 套餐管理：列出套餐（分类 10000 的出品），添加、修改（AUTaochanActivity）、删除（del-food）<br>
 */
public class TaochansActivity extends SwyActivity
{
	private LinearLayout main_listLayout = null;
	/**
	 * A filtered copy of the global dish list, rebuilt on every loadTaochans call.
	 */
	private List<FoodItem> taochanlist = new ArrayList<FoodItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.taochans_activity);
		setTitle("套餐管理");

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		main_listLayout = (LinearLayout) findViewById(R.id.ll_taochanlist);
		loadTaochans();
	}

	private void loadTaochans()
	{
		taochanlist.clear();
		for (FoodItem fi : GlobalVar.foodItems) {
			if (GlobalVar.TAOCHAN_FTYPE_ID == fi.getFtypeid()) {
				taochanlist.add(fi);
			}
		}
		getActionBar().setSubtitle("共 " + taochanlist.size() + " 个套餐");

		main_listLayout.removeAllViews();
		for (int i = 0; i < taochanlist.size(); i++) {
			FoodItem fi = taochanlist.get(i);
			View view = getLayoutInflater().inflate(R.layout.columns_one, null);
			view.setClickable(true);
			// The row index is stored as the view id so the shared click listener can look up its
			// meal in taochanlist.
			view.setId(i);
			view.setBackground(getResources().getDrawable(R.drawable.tablerowselector));
			view.setOnClickListener(new onTaochanItemClickListener());
			TextView tv_data1 = (TextView) view.findViewById(R.id.tv_data1);
			// The first line shows the name and the price per unit, for example "Set A (￥58/份)";
			// the second line shows the parts joined with a full-width comma.
			tv_data1.setText(fi.getName() + " (￥" + fi.getPrice() + "/" + fi.getUnit() + ")\n" + getPartsText(fi, "，"));
			main_listLayout.addView(view);

			View lv = new View(this);
			lv.setBackgroundColor(Color.GRAY);//分割线颜色
			lv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
			main_listLayout.addView(lv);
		}
	}

	//套餐内容：name×count unit
	private String getPartsText(FoodItem fi, String separator)
	{
		// The separator goes only between parts, so parts A and B give
		// "A×count+unit，B×count+unit", and a meal with no parts gives an empty string.
		StringBuilder sb = new StringBuilder();
		// The parts are decoded from the item's taochanlist string on every call, so this always
		// reflects the current FoodItem.
		for (FoodTaochan ftc : GlobalVar.DecodeTaochanList(fi.getTaochanlist())) {
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(ftc.getName() + "×" + GlobalVar.getSmartF(ftc.getCount()) + ftc.getUnit());
		}
		return sb.toString();
	}

	private class onTaochanItemClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// The view id is an index into taochanlist. It stays valid because the rows and the
			// list are rebuilt at the same time.
			final FoodItem fi = taochanlist.get(v.getId());
			new AlertDialog.Builder(TaochansActivity.this)
			.setItems(R.array.show_delete_update2, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (0 == which) { //查看
						new AlertDialog.Builder(TaochansActivity.this)
						.setTitle(fi.getName())
						.setMessage("单价：￥" + fi.getPrice() + "\n单位：" + fi.getUnit() + "\n\n[套餐内容]：\n" + getPartsText(fi, "\n"))
						.setPositiveButton(R.string.okay, null)
						.create().show();
					} else if (1 == which) { //修改
						Intent intent = new Intent(TaochansActivity.this, AUTaochanActivity.class);
						// false marks an edit, and foodid tells AUTaochanActivity which meal to
						// load.
						intent.putExtra("addorupdate", false);
						intent.putExtra("foodid", fi.getId());
						startActivityForResult(intent, FoodsClass.REQUESTCODE_NEWFOOD);
					} else if (2 == which) { //删除
						new AlertDialog.Builder(TaochansActivity.this)
						.setTitle("你是否确定删除 [" + fi.getName() + "] 此套餐?")
						.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The id goes both to the task and into the request, so
								// onPostExecute can find the meal after the reply arrives.
								new DelTaochanToServerTask(fi.getId()).execute("code=del-food&phone=" + GlobalVar.current_phone + "&foodid=" + fi.getId());
							}
						}).setNegativeButton(R.string.cancel, null).create().show();
					}
				}
			}).create().show();
		}
	}

	private class DelTaochanToServerTask extends AsyncTask<String, Void, String>
	{
		/**
		 * Kept so the deleted meal can be found in the global list once the server confirms.
		 */
		private int _foodid = -1;
		public DelTaochanToServerTask(int foodid)
		{
			_foodid = foodid;
		}

		@Override
		protected void onPreExecute()
		{
			ProgressDialogUtil.showProgressDialog(TaochansActivity.this, "正在删除数据...");
		}

		@Override
		protected String doInBackground(String... params)
		{
			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_innpage, params[0]);
		}

		@Override
		protected void onPostExecute(String result)
		{
			ProgressDialogUtil.dismiss();
			// Any reply that contains "success" counts as success, not only an exact match.
			if (null != result && result.contains("success")) {
				// The meal is looked up again by id, not by position, because the list may have
				// been rebuilt while the request was running.
				FoodItem fi = GlobalVar.getFoodItemByid(_foodid);
				if (null != fi)
					GlobalVar.foodItems.remove(fi);
				loadTaochans();
			} else if ("quote".equals(result)) {
				Toast.makeText(TaochansActivity.this, "此套餐有未结账的账单，无法删除！", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(TaochansActivity.this, "数据删除失败?", Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.add_menu, menu);
		// Only the title of the first item in the shared add menu is changed on this screen.
		menu.getItem(0).setTitle("添加套餐");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			case R.id.addtion_item: {
				Intent intent = new Intent(this, AUTaochanActivity.class);
				intent.putExtra("addorupdate", true);
				// New items are created directly in the set-meal category, so they appear in this
				// list after the reload.
				intent.putExtra("ftypeid", GlobalVar.TAOCHAN_FTYPE_ID);
				startActivityForResult(intent, FoodsClass.REQUESTCODE_NEWFOOD);
				return true;
			}
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Any other result, such as a cancelled edit, leaves the list as it is.
		if (FoodsClass.REQUESTCODE_NEWFOOD == requestCode && FoodsClass.RESULT_NEWFOOD_OKAY == resultCode) {
			Toast.makeText(this, "添加成功", Toast.LENGTH_SHORT).show();
			loadTaochans();
		} else if (FoodsClass.REQUESTCODE_NEWFOOD == requestCode && FoodsClass.RESULT_UPDATEFOOD_OKAY == resultCode) {
			Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();
			loadTaochans();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
