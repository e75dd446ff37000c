/*
 * Shows one page of foods from GlobalVar.orderFoodItems, chosen by the page index passed to
 * newInstance, as rows with a running number, a recommendation mark, a selection mark, a name and
 * a price. A long press on a row toggles that food in the shared selection through the hosting
 * FanShuActivity and refreshes its subtitle. Each resume redraws the rows so the selection marks
 * follow changes made elsewhere.
 */
package com.drariza.cnswy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drariza.function.ExImageView;
import com.drariza.structs.FoodItem;

import java.text.DecimalFormat;

public class ImageListFragment extends Fragment { 
	
	/**
	 * Argument key carrying the page index from newInstance to onCreate.
	 */
	private static final String PAGER_INDEX_EXTRA = "pager_index_data"; 
	
	private ImageListAdapter mAdapter;
	/**
	 * Page index into GlobalVar.orderFoodItems; it is -1 until onCreate reads the argument, which
	 * defaults to 0 when absent.
	 */
	private int pagerid = -1;

	public class onListViewItemLongClickListener implements
			AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			View currView = view;
			// getView stores each food's id as its row view's id, so the long-pressed view's id is
			// the food to toggle.
			if (GlobalVar.isChoosed(currView.getId())) {
				((FanShuActivity) getActivity()).LoseFromChooseList(currView);
			} else {
				((FanShuActivity) getActivity()).ChooseCurrentFood(currView);
			}
			((FanShuActivity) getActivity()).updateSubTitle();
			// Returning false reports the long press as not consumed.
			return false;
		}

	}

	private class ImageListAdapter extends BaseAdapter {
		private LayoutInflater factory = null;
		private final Context mContext;

		public ImageListAdapter(Context context) {
			super();
			mContext = context;
			factory = LayoutInflater.from(mContext);
			// Cache the LayoutInflate to avoid asking for a new one each time.
		}

		/**
		 * The number of items is the number of foods on this page.
		 * 
		 * @see android.widget.ListAdapter#getCount()
		 */
		public int getCount() {
			// Every adapter method reads through pagerid, which onCreate sets before the list
			// first asks for rows.
			return GlobalVar.orderFoodItems.get(pagerid).size();
		}

		/**
		 * Returns the food item on this page at the given position.
		 * 
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		public Object getItem(int position) {
			return GlobalVar.orderFoodItems.get(pagerid).get(position);
		}

		/**
		 * Use the array index as a unique id.
		 * 
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Decodes the drawable again on each call; getView calls it twice per row.
		 */
		public Bitmap createBitamp(int id) {
			return BitmapFactory.decodeResource(getResources(), id);
		}

		/**
		 * Make a view to hold each row.
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			FoodItem foodItem = GlobalVar.orderFoodItems.get(pagerid).get(position);

			// A new row view is inflated every time; convertView is not reused.
			View tableOneView = factory.inflate(R.layout.listsheet_item, null);
			// 用view的id存储菜品id
			tableOneView.setId(foodItem.getId());

			ExImageView markImageView = (ExImageView) tableOneView
					.findViewById(R.id.iv_markpicture);
			// 序号写上去
			int xuhao = pagerid * GlobalVar.listview_pagecounts + position + 1;
			markImageView.setMarkBitmap(xuhao, createBitamp(R.drawable.a_navigation_accept));
			// 设置是否推荐图案，这里采用本地图案
			markImageView.setRecommand(createBitamp(R.drawable.jian48), foodItem.getRecommend());
			// 设置显示子份标记
			markImageView.setShowChild(GlobalVar.isChoosed(foodItem.getId()));
			// 设置是否满份显示
			markImageView.setShowFull(false);

			TextView textnameView = (TextView) tableOneView
					.findViewById(R.id.tv_foodname);
			textnameView.setText(foodItem.getName());
			TextView textpriceView = (TextView) tableOneView
					.findViewById(R.id.tv_foodprice);
			textpriceView.setText("￥"
					+ new DecimalFormat("0.0").format(foodItem.getPrice()) + "/"
					+ foodItem.getUnit());
			return tableOneView;
		}

	}

	public ImageListFragment() { 
    } 

    public static ImageListFragment newInstance(final int index) {
    	ImageListFragment f = new ImageListFragment();

        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt(PAGER_INDEX_EXTRA, index);
        f.setArguments(args);

        return f;
    }
	@Override 
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);
        
        // The adapter reads pagerid only when the list asks for rows, so it can be created before
        // pagerid is assigned.
        mAdapter = new ImageListAdapter(getActivity());
        pagerid = getArguments() != null ? getArguments().getInt(PAGER_INDEX_EXTRA) : 0;
    } 

    @Override 
    public void onActivityCreated(Bundle savedInstanceState) { 
        super.onActivityCreated(savedInstanceState);
        
    } 

    @Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
    	View v = inflater.inflate(R.layout.food_details_list, container, false); 
        
        ListView mListView = (ListView) v.findViewById(R.id.lv_listsheet);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemLongClickListener(
            new onListViewItemLongClickListener());
        // Padding comes from values already computed in GlobalVar, with the same left and right
        // values and the same top and bottom values.
        mListView.setPadding(GlobalVar.listview_realpaddingleftright,
                 GlobalVar.listview_realpaddingtopbottom,
                 GlobalVar.listview_realpaddingleftright,
                 GlobalVar.listview_realpaddingtopbottom);
        return v;
    } 

    @Override 
    public void onStart() {
        // The host must be FanShuActivity, or this cast throws.
        super.onStart();
    	((FanShuActivity) getActivity()).updateSubTitle();
    } 
	@Override 
    public void onResume() {
     	
        super.onResume();
        // Redraws all rows so the selection marks match the shared selection after returning.
        mAdapter.notifyDataSetChanged();

    } 
    @Override 
    public void onPause() { 
        super.onPause(); 
    } 
	@Override 
    public void onDestroy() { 
        super.onDestroy(); 
    } 

	
	
}
