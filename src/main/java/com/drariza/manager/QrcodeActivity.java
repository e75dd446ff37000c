/*
 * Two-pane picker for the seat whose QR code should be shown. The activity lists floors from
 * GlobalVar.floorItems, and the nested SeatFragment lists the seats of the chosen floor from
 * GlobalVar.seatItems. The fragment holds the chosen floor id: the activity reads it on load to
 * keep an earlier choice, and writes it back through loadSeatsByFloor when a floor row is tapped.
 * Floor rows use their list position as view id, while seat rows use the seat id, which a tap
 * forwards as "seatid" to PrintQrcodeActivity. The fragment must already exist when
 * loadSeatTypesDatas runs, since it is looked up by R.id.seatfragment.
 */
package com.drariza.manager;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.drariza.alipush.SwyFragmentActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.structs.FloorItem;
import com.drariza.structs.SeatItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 功能:台位二维码生成
 * 
 * 
 */
public class QrcodeActivity extends SwyFragmentActivity {
	/**
	 * idlist, namelist and showstringlist are parallel: index i in each describes the same floor,
	 * in GlobalVar.floorItems order.
	 */
	private List<Integer> idlist = new ArrayList<Integer>();
	private List<String> namelist = new ArrayList<String>();
	private List<String> showstringlist = new ArrayList<String>();
	private LinearLayout main_listLayout = null;
	/**
	 * Position of the highlighted floor row, or -1 when there are no floors.
	 */
	private int _currentitemindex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (GlobalVar.is_landscape) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {// ORIENTATION_PORTRAIT
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.qrcode);
		setTitle("台位二维码");
		ActionBar actionBar = getActionBar();
		// XOR flips the current DISPLAY_HOME_AS_UP bit and the mask limits the change to that
		// flag; the home button is then handled in onOptionsItemSelected.
		actionBar.setDisplayOptions(actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);

		main_listLayout = (LinearLayout) findViewById(R.id.stypes_list_layout);
		TextView tv_data1 = (TextView) findViewById(R.id.tv_data1);
		tv_data1.setTextColor(Color.BLUE);
		tv_data1.setText("台位名称");
		TextView tv_data2 = (TextView) findViewById(R.id.tv_data2);
		tv_data2.setTextColor(Color.BLUE);
		tv_data2.setText("坐位数");
		loadSeatTypesDatas();
	}

	/**
	 * 载入楼层项目列表
	 */
	private void loadSeatTypesDatas() {
		// Cleared first so a reload rebuilds the lists instead of appending duplicates.
		idlist.clear();
		namelist.clear();
		showstringlist.clear();
		for (FloorItem floorItem : GlobalVar.floorItems) {
			int id = floorItem.getId();
			String name = floorItem.getName();
			String showstring = name;
			showstringlist.add(showstring);
			idlist.add(id);
			namelist.add(name);
		}
		SeatFragment seatFragment = (SeatFragment) getSupportFragmentManager().findFragmentById(R.id.seatfragment);
		// This is -1 until the fragment has loaded a floor, so on first open the first floor is
		// chosen.
		int lastid = seatFragment.getChooseFloorid();

		int chooseid = -1;
		boolean hasvalue = false;
		// Example: with floor ids [3, 5], a remembered 5 stays selected, while a remembered 7 or
		// -1 falls back to 3.
		if (idlist.size() > 0) {
			for (int i = 0; i < idlist.size(); i++) {
				int tmpid = idlist.get(i);
				if (lastid == tmpid) {
					hasvalue = true;
					break;
				}
			}
			if (hasvalue) {
				chooseid = lastid;
			} else {
				chooseid = idlist.get(0);
			}
		} else {
			// With no floors, chooseid stays -1: no row is highlighted, and loadSeatsByFloor(-1)
			// lists only seats whose floor id is -1.
			_currentitemindex = -1;
		}

		// R.layout.columns_one
		main_listLayout.removeAllViews();
		int mindex = 0;
		for (int i = 0; i < idlist.size(); i++) {
			boolean isselect = false;
			int tmpid = idlist.get(i);
			if (tmpid == chooseid) {
				isselect = true;
			}
			addItemToTablelayout(main_listLayout, mindex++, i, isselect);
			if (isselect) {
				// Records the highlighted position; since matching is by id, duplicate floor ids
				// would leave the last match here.
				_currentitemindex = i;
			}
		}
		seatFragment.loadSeatsByFloor(chooseid);
	}

	/**
	 * 根据状态,创建不同选择模式的UI
	 * 
	 * @param layout
	 * @param value
	 * @param i
	 * @param selected
	 */
	private void addItemToTablelayout(LinearLayout layout, int value, int i, boolean selected) {
		// Adds one floor row showing showstringlist[i], followed by a 1 px gray divider. The
		// selected row gets a solid steel-blue background and white text; other rows use the
		// selector drawable and black text.
		View view_two = getLayoutInflater().inflate(R.layout.columns_one, null);
		view_two.setClickable(true);
		// The view id is the list index, not the floor id; onFloorItemClickListener maps it back
		// through idlist.
		view_two.setId(i);
		view_two.setOnClickListener(new onFloorItemClickListener());
		TextView tv_data1 = (TextView) view_two.findViewById(R.id.tv_data1);
		String txt = showstringlist.get(i);
		tv_data1.setText(txt);
		if (selected) {
			view_two.setBackgroundColor(getResources().getColor(R.color.steelblue));
			tv_data1.setTextColor(Color.WHITE);
		} else {
			view_two.setBackground(getResources().getDrawable(R.drawable.tablerowselector));
			tv_data1.setTextColor(Color.BLACK);
		}
		layout.addView(view_two);
		View splitview = new View(this);
		splitview.setBackgroundColor(Color.GRAY);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
		splitview.setLayoutParams(params);
		layout.addView(splitview);
	}

	private class onFloorItemClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Reads the tapped position from the view id, shows that floor's seats, then rebuilds
			// the whole floor list so the highlight moves to the tapped row.
			_currentitemindex = v.getId();
			int chooseid = idlist.get(_currentitemindex);
			SeatFragment seatFragment = (SeatFragment) getSupportFragmentManager().findFragmentById(R.id.seatfragment);
			seatFragment.loadSeatsByFloor(chooseid);
			main_listLayout.removeAllViews();
			int mindex = 0;
			for (int i = 0; i < idlist.size(); i++) {
				boolean isselect = false;
				int tmpid = idlist.get(i);
				if (tmpid == chooseid) {
					isselect = true;
				}
				addItemToTablelayout(main_listLayout, mindex++, i, isselect);
			}
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * home方法
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * ********************************************************************************************
	 * 
	 * ****************************************SeatFragment**********************************************
	 * 
	 * *******************************************************************************************
	 */
	public static class SeatFragment extends Fragment {
		private LayoutInflater layoutInflater;
		/**
		 * Floor whose seats are shown; -1 until the first load. It lives only in memory and is not
		 * put into the saved state.
		 */
		private int _floorid = -1;
		private LinearLayout main_listLayout = null;

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			layoutInflater = inflater;
			View view = inflater.inflate(R.layout.foods, container, false);
			main_listLayout = (LinearLayout) view.findViewById(R.id.foods_list_layout);
			return view;
		}

		public int getChooseFloorid() {
			return _floorid;
		}

		/**
		 * Reloads the seats of the floor already chosen.
		 */
		public void loadSeatsByFloor() {
			loadSeatsByFloor(_floorid);
		}

		/**
		 * 载入一个楼层的台位列表
		 */
		public void loadSeatsByFloor(int chooseid) {
			// Stored before filtering, so getChooseFloorid reports the choice even when no seat
			// matches. main_listLayout comes from onCreateView, which must have run first.
			_floorid = chooseid;
			main_listLayout.removeAllViews();
			for (SeatItem seatItem : GlobalVar.seatItems) {
				if (_floorid == seatItem.getFloorid()) {
					addItemToTablelayout(main_listLayout, seatItem);
				}
			}
		}

		/**
		 * 一行
		 * 
		 * @param layout
		 * @param seatItem
		 */
		private void addItemToTablelayout(LinearLayout layout, SeatItem seatItem) {
			View view_two = layoutInflater.inflate(R.layout.columns_two, null);
			// The seat id becomes the view id, which onSeatItemClickListener reads back.
			view_two.setId(seatItem.getId());
			view_two.setClickable(true);
			view_two.setOnClickListener(new onSeatItemClickListener());
			TextView tv_data1 = (TextView) view_two.findViewById(R.id.tv_data1);
			tv_data1.setText(seatItem.getName());
			TextView tv_data2 = (TextView) view_two.findViewById(R.id.tv_data2);
			tv_data2.setText(String.valueOf(seatItem.getSites()));

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			layout.addView(view_two, params);
			View splitview = new View(getActivity());
			splitview.setBackgroundColor(Color.GRAY);
			ViewGroup.LayoutParams params1 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
			splitview.setLayoutParams(params1);
			layout.addView(splitview);
		}

		/***************************************************
		 * SeatItem单击事件
		 **************************************************/
		private class onSeatItemClickListener implements View.OnClickListener {

			@Override
			public void onClick(View v) {
				int seatid = v.getId();
				Intent intent = new Intent(getActivity(), PrintQrcodeActivity.class);
				intent.putExtra("seatid", seatid);
				// A type of -1 ends up in the QR URL as "&type=-1".
				intent.putExtra("type", -1);
				// 跳转到新activity
				startActivity(intent);
			}
		}

	}

}
