/*
 * Picks one dish. The left column lists the categories from GlobalVar.ftypeItems, and the right
 * column lists the dishes in GlobalVar.foodItems that belong to the selected category. Tapping a
 * category sets _ftypeid and rebuilds both columns. Tapping a dish returns it as the "fooditem"
 * extra with FanShuActivity.RESULTCODE_SELECT_FOODITEM and closes the screen. When the
 * "fortaochan" extra is true, the set-meal category is left out of the list.
 */
package com.drariza.manager;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.FanShuActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.structs.FoodItem;
import com.drariza.structs.FtypeItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择一个出品：左边分类，右边该分类的出品，点击出品即返回（结果 FanShuActivity.RESULTCODE_SELECT_FOODITEM，extra "fooditem"）
 * fortaochan 为 true 时（套餐内容、预订）不列出套餐分类(10000)
 */
public class SelectFoodLand extends SwyActivity {
	/**
	 * idlist and namelist are parallel: index i in each describes the same category, and that
	 * index is also the id of its row view.
	 */
	private List<Integer> idlist = new ArrayList<Integer>();
	private List<String> namelist = new ArrayList<String>();
	/**
	 * Rebuilt on every loadFoodsByFtype call; dish row ids are indexes into it, so the list and
	 * the rows must always be rebuilt together.
	 */
	private List<FoodItem> foodlist = new ArrayList<FoodItem>();

	/**
	 * Stays -1 when there are no categories, and then the right column shows only dishes whose
	 * category id is -1.
	 */
	private int _ftypeid = -1;
	private boolean _fortaochan = false;
	private LinearLayout ftypes_listLayout = null;
	private LinearLayout foods_listLayout = null;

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

		setContentView(R.layout.selectfoodland);
		setTitle("选择出品");

		android.app.ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		_fortaochan = getIntent().getBooleanExtra("fortaochan", false);

		ftypes_listLayout = (LinearLayout) findViewById(R.id.ftypes_list_layout);
		foods_listLayout = (LinearLayout) findViewById(R.id.foods_list_layout);

		// Categories keep their order from the global list, so the first one left after filtering
		// becomes the default selection.
		for(FtypeItem fti : GlobalVar.ftypeItems){
			if(_fortaochan && GlobalVar.TAOCHAN_FTYPE_ID == fti.getId()){
				continue;	//套餐里不能再选套餐
			}
			idlist.add(fti.getId()); namelist.add(fti.getName());
		}
		if(idlist.size() > 0){
			_ftypeid = idlist.get(0);
		}
		loadFtypes();
		loadFoodsByFtype();
	}

	//载入分类（当前分类高亮）
	private void loadFtypes(){
		ftypes_listLayout.removeAllViews();
		for(int i = 0; i < idlist.size(); i++){
			View convertview = getLayoutInflater().inflate(R.layout.columns_one, null);
			convertview.setClickable(true);
			// The row index is stored as the view id, so the click handler can find its category
			// in idlist.
			convertview.setId(i);
			convertview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Both columns are redrawn: the left one to move the highlight, the right one
					// to show the new category's dishes.
					_ftypeid = idlist.get(v.getId());
					loadFtypes();
					loadFoodsByFtype();
				}
			});
			TextView tv_data = (TextView)convertview.findViewById(R.id.tv_data1);
			tv_data.setText(namelist.get(i));
			// idlist holds Integer values and _ftypeid is an int, so the value is unboxed and
			// compared by number, not by reference.
			if(idlist.get(i) == _ftypeid){
				convertview.setBackgroundColor(getResources().getColor(R.color.steelblue));
				tv_data.setTextColor(Color.WHITE);
			}else{
				convertview.setBackground(getResources().getDrawable(R.drawable.tablerowselector));
				tv_data.setTextColor(Color.BLACK);
			}
			ftypes_listLayout.addView(convertview);
			addLine(ftypes_listLayout);
		}
	}

	//载入当前分类的出品
	private void loadFoodsByFtype(){
		// The views and foodlist are cleared together, so view id i always refers to
		// foodlist.get(i).
		foods_listLayout.removeAllViews();
		foodlist.clear();
		for(FoodItem fdi : GlobalVar.foodItems){
			if(_ftypeid == fdi.getFtypeid()){
				foodlist.add(fdi);
			}
		}
		for(int i = 0; i < foodlist.size(); i++){
			FoodItem fdi = foodlist.get(i);
			View convertview = getLayoutInflater().inflate(R.layout.columns_one, null);
			convertview.setClickable(true);
			convertview.setId(i);
			convertview.setBackground(getResources().getDrawable(R.drawable.tablerowselector));
			convertview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FoodItem fitem = foodlist.get(v.getId());
					Intent intent = new Intent();
					// The FoodItem travels inside the Intent, so its class must be Serializable or
					// Parcelable for this putExtra call.
					intent.putExtra("fooditem", fitem);
					setResult(FanShuActivity.RESULTCODE_SELECT_FOODITEM, intent);
					finish();
				}
			});
			TextView tv_data = (TextView)convertview.findViewById(R.id.tv_data1);
			// A dish priced 12 with unit 份 shows as its name, four spaces, then "12/份".
			tv_data.setText(fdi.getName() + "    " + fdi.getPrice() + "/" + fdi.getUnit());
			foods_listLayout.addView(convertview);
			addLine(foods_listLayout);
		}
		// The subtitle shows the count for the selected category only; it shows 0 when the
		// category has no dishes.
		getActionBar().setSubtitle("此分类共 " + foodlist.size() + " 份出品");
	}

	//增加一条分隔线view
	private void addLine(LinearLayout table){
		View viewline = new View(this); viewline.setBackgroundColor(Color.GRAY);
		// Adds a full-width divider one pixel high between rows.
		viewline.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
		table.addView(viewline);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(android.R.id.home == item.getItemId()){
			finish(); return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
