/*
 * Lets the user manage floors (halls) and the seats on each one, in a landscape screen with a
 * clickable floor column beside an embedded SeatFragment that lists the seats of the highlighted
 * floor. Both lists are built from the shared GlobalVar.floorItems and GlobalVar.seatItems. Adding
 * or editing opens AUFloorActivity or AUSeatActivity for a result and reloads when a success code
 * comes back. Deleting posts to the server in an AsyncTask, then removes the item from the shared
 * list and rebuilds the views. The activity and the fragment coordinate through _currentitemindex
 * and the fragment's chosen floor id, which loadFloorTypesDatas reads back.
 */
package com.drariza.manager;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.drariza.alipush.SwyFragmentActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.structs.FloorItem;
import com.drariza.structs.SeatItem;
import com.drariza.utils.ProgressDialogUtil;

import java.util.ArrayList;

public class SeatsManage extends SwyFragmentActivity {
	/**
	 * Parallel to namelist: the same index holds a floor's id and its name, refilled from
	 * GlobalVar.floorItems on every load.
	 */
	private ArrayList<Integer> idlist = new ArrayList<Integer>();
	private ArrayList<String> namelist = new ArrayList<String>();
	private LinearLayout main_listLayout = null;
	/**
	 * Index into idlist/namelist of the highlighted floor; -1 means none, and then update, delete
	 * and add-seat only show a toast.
	 */
	private int _currentitemindex = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView(R.layout.seatmanage);
		setTitle("台位管理");
		ActionBar actionBar = getActionBar();
		// XOR flips the home-as-up bit and the mask restricts the change to that bit, so an off
		// indicator is turned on; pressing it finishes the activity in onOptionsItemSelected.
		actionBar.setDisplayOptions(actionBar.getDisplayOptions()
				^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
		
		main_listLayout = (LinearLayout)findViewById(R.id.floors_list_layout);
		
		// Must run after main_listLayout is found, because it rebuilds the floor rows into that
		// layout and also asks the seat fragment which floor to show.
		loadFloorTypesDatas();
		
		Button b = (Button)findViewById(R.id.bt_addfloortype);
		b.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SeatsManage.this, AUFloorActivity.class);
				// true selects add mode; request code 0 is the one onActivityResult checks before
				// reloading.
				intent.putExtra("addorupdate", true);
				startActivityForResult(intent, 0);
			}
		});
		
		b = (Button)findViewById(R.id.bt_updatefloortype);
		b.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(-1 == _currentitemindex) {
					Toast.makeText(SeatsManage.this, "请选择一个厅楼", Toast.LENGTH_SHORT).show();
				} else {
					updateOneItem(_currentitemindex);
				}
			}
		});
		
		b = (Button)findViewById(R.id.bt_deletefloortype);
		b.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(-1 == _currentitemindex) {
					Toast.makeText(SeatsManage.this, "请选择一个厅楼", Toast.LENGTH_SHORT).show();
				} else {
					deleteOneItem(_currentitemindex);
				}
			}
		});
	}

	/**
	 * Edit mode passes the floor id; a result code of 1 for request 0 then triggers
	 * loadFloorTypesDatas.
	 */
	private void updateOneItem(int currentposition) {
		int floorid = idlist.get(currentposition).intValue();
		Intent intent = new Intent(this, AUFloorActivity.class);
		intent.putExtra("addorupdate", false);
		intent.putExtra("floorid", floorid);
		startActivityForResult(intent, 0);
	}

	/**
	 * Two checks guard the server call: a floor that still has seats is refused, and the last
	 * remaining floor cannot be deleted. Only when both pass is del-floor posted.
	 */
	private void deleteOneItem(int currentposition) {
		final int floorid = idlist.get(currentposition).intValue();
		new AlertDialog.Builder(this).setTitle("你是否确定删除 ["
				+ namelist.get(currentposition) + "] 此厅楼数据?")
				.setPositiveButton(R.string.delete,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Seats are counted in the local GlobalVar.seatItems, not on the
								// server.
								if(getCurrentTypeSeatCounts(floorid) > 0) {
									new AlertDialog.Builder(SeatsManage.this)
									.setTitle("此厅楼中还有台位，请先将厅楼中台位全部删除!")
									.setNegativeButton(R.string.cancel,
											null).create().show();
								} else {
									if(GlobalVar.floorItems.size() > 1) {
										String postparams = "code=del-floor&phone="
												+ GlobalVar.current_phone+ "&floorid="
												+ floorid;
										(new DelFloorToServerTask(floorid))
												.execute(postparams);
									} else {
										new AlertDialog.Builder(SeatsManage.this)
												.setTitle("厅楼不能全部删除，至少保留一个，可以修改厅楼!")
												.setNegativeButton(R.string.cancel,
														null).create().show();
									}
								}
							}
						}).setNegativeButton(R.string.cancel, null).create()
				.show();
	}

	/**
	 * Rebuilds the floor column and picks the floor to show. Example: ids [3,5,8] with the
	 * fragment on 5 highlights row 1 and sets _currentitemindex to 1. If the fragment was on 9,
	 * which is gone, it falls back to 3 and index 0. With no floors the id stays -1, and the
	 * fragment then matches no seat.
	 */
	private void loadFloorTypesDatas() {
		idlist.clear();
		namelist.clear();
		
		for(int i = 0; i < GlobalVar.floorItems.size(); i++) {
			int id = GlobalVar.floorItems.get(i).getId();
			String name = GlobalVar.floorItems.get(i).getName();
			
			idlist.add(Integer.valueOf(id));
			namelist.add(name);
		}
		
		// The fragment is looked up by its layout id, so the seatmanage layout must contain it.
		SeatFragment seatFragment = (SeatFragment)getSupportFragmentManager().findFragmentById(R.id.seatfragment);
		int chooseFloorid = seatFragment.getChooseFloorid();
		int defaultFloorId = -1;
		if(idlist.size() > 0) {
			// keep the floor chosen before if it still exists, otherwise fall back to the first one
			boolean isChoosedIn = false;
			for(int i = 0; i < idlist.size(); i++) {
				if(chooseFloorid == idlist.get(i).intValue()) {
					isChoosedIn = true;
					break;
				}
			}
			if(false == isChoosedIn) {
				defaultFloorId = idlist.get(0).intValue();
			} else {
				defaultFloorId = chooseFloorid;
			}
		} else {
			_currentitemindex = -1;
		}
		
		// All old rows and dividers are removed first; otherwise each reload would append a second
		// copy.
		main_listLayout.removeAllViews();
		int rowIndex = 0;
		for(int i = 0; i < idlist.size(); i++) {
			boolean selected = false;
			if(idlist.get(i).intValue() == defaultFloorId) {
				selected = true;
			}
			addItemToTablelayout(main_listLayout, rowIndex++, i, selected);
			if(selected == true) {
				_currentitemindex = i;
			}
		}
		
		seatFragment.loadSeatsByFloor(defaultFloorId);
	}
	
	/**
	 * The row's view id is set to its index into idlist/namelist, and onFloorItemClickListener
	 * reads that id back. A selected row gets a fixed steel-blue background, others the selector
	 * drawable, and each row is followed by a 1-pixel gray divider.
	 */
	private void addItemToTablelayout(LinearLayout  ll, int rowIndex, int clickedindex, boolean selected) {
		View rowlayout = getLayoutInflater().inflate(R.layout.floor_item, null);
		rowlayout.setClickable(true);
		rowlayout.setId(clickedindex);
		rowlayout.setOnClickListener(new onFloorItemClickListener());
		TextView t= (TextView)rowlayout.findViewById(R.id.tv_floorinfo);
		t.setText(namelist.get(clickedindex));
		if(selected) {
			rowlayout.setBackgroundColor(this.getResources().getColor(R.color.steelblue));
			t.setTextColor(Color.WHITE);
		} else {
			rowlayout.setBackground(this.getResources().getDrawable(R.drawable.tablerowselector));
			t.setTextColor(Color.BLACK);
		}
		ll.addView(rowlayout);
		
		final View line = new View(this);
		line.setBackgroundColor(Color.GRAY);
		line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
		ll.addView(line);
	}
	
    @Override 
    public boolean onCreateOptionsMenu(Menu menu) { 
    	getMenuInflater().inflate(R.menu.add_menu, menu);
    	// Retitles the first item of add_menu; its id addtion_item is handled in
    	// onOptionsItemSelected.
    	MenuItem menuitem1 = menu.getItem(0); 
    	menuitem1.setTitle("添加台位");
        return super.onCreateOptionsMenu(menu); 
    } 
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.addtion_item:
			if(-1 == _currentitemindex) {
				Toast.makeText(SeatsManage.this, "请选择一个厅楼", Toast.LENGTH_SHORT).show();
			} else {
				SeatFragment seatFragment = (SeatFragment)getSupportFragmentManager().findFragmentById(R.id.seatfragment);
				// The fragment adds the seat to its own chosen floor id, which loadFloorTypesDatas
				// and the row click keep equal to the highlighted floor.
				seatFragment.addNewSeat();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Linear scan of all shared seats; returns 0 for an unknown floor id.
	 */
	private int getCurrentTypeSeatCounts(int floorid) {
		int num = 0;
		for(SeatItem seatItem : GlobalVar.seatItems) {
			if(floorid == seatItem.getFloorid()) {
				num++;
			}
		}
		return num;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only result code 1 from AUFloorActivity reloads; cancelling or any other code leaves the
		// column as it is.
		if(requestCode == 0 && resultCode == 1) {
			loadFloorTypesDatas();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Lists the seats of one floor and handles showing, editing, adding and deleting them. The
	 * host activity supplies the floor through loadSeatsByFloor(int).
	 */
	static public class SeatFragment extends ListFragment {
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
			
			return super.onCreateView(inflater, container, savedInstanceState);
		}
		
		/**
		 * Created lazily on the first load. Because it is bound to namelist itself, refilling that
		 * list and calling notifyDataSetChanged refreshes the view.
		 */
		private ArrayAdapter<String> mAdapter = null;
		private ArrayList<Integer> idlist = new ArrayList<Integer>();
		private ArrayList<String> namelist = new ArrayList<String>();
		/**
		 * Floor whose seats are listed; -1 until the first load.
		 */
		private int _floorid = -1;
		
		/**
		 * Tapping a seat opens a choice list from show_delete_update4: index 0 shows details, 1
		 * edits and 2 deletes, and other indexes do nothing.
		 */
		private void initListUi() {
			mAdapter = new ArrayAdapter<String>(getActivity(),
					android.R.layout.simple_list_item_1, namelist);
			setListAdapter(mAdapter);

			getListView().setTextFilterEnabled(true);

			getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						final int currentposition, long id) {

					new AlertDialog.Builder(getActivity()).setItems(
							R.array.show_delete_update4,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (which == 0) {
										showOneItem(currentposition);
									} else if (1 == which) {
										updateOneItem(currentposition);
									} else if (2 == which) {
										deleteOneItem(currentposition);
									}
								}
							}).create().show();
				}
			});
		}
		
		/**
		 * Request code 10; AUSeatActivity is expected to answer 11 after an add or 12 after an
		 * edit.
		 */
		public void addNewSeat() {
			Intent intent = new Intent(getActivity(), AUSeatActivity.class);
			intent.putExtra("addorupdate", true);
			intent.putExtra("floorid", _floorid);
			startActivityForResult(intent, 10);
		}
		
		public int getChooseFloorid() {
			return _floorid;
		}
		
		public void loadSeatsByFloor() {
			loadSeatsByFloor(_floorid);
		}
		
		/**
		 * Skips seats whose floor id is below 1 or not the requested one, so loading -1 yields an
		 * empty list. Each entry reads as name plus seat count, e.g. "A1 (4)". The action bar
		 * subtitle shows the count of listed seats.
		 */
		public void loadSeatsByFloor(int floorid) {
			_floorid = floorid;
			idlist.clear();
			namelist.clear();

			for(SeatItem seatItem : GlobalVar.seatItems) {
				int belongFloorId = seatItem.getFloorid();
				if(belongFloorId < 1 || _floorid != belongFloorId) {
					continue;
				}
				int id = seatItem.getId();
				String name = seatItem.getName();
				int sites = seatItem.getSites();
				idlist.add(Integer.valueOf(id));
				namelist.add(name + " ("+String.valueOf(sites)+")");
			}
			// The adapter and listeners are set up only once, on the first load.
			if(null == mAdapter) {
				initListUi();
			}
			mAdapter.notifyDataSetChanged();
			getActivity().getActionBar().setSubtitle("此厅楼共 "+String.valueOf(idlist.size())
					+ " 个台位");
		}
		
		/**
		 * Looks the seat up again in the shared list by id, so nothing is shown if it is no longer
		 * there.
		 */
		private void showOneItem(int currentposition) {
			SeatItem seatItem = GlobalVar.getSeatItemByid(idlist.get(
					currentposition).intValue());
			if(seatItem != null) {
				String codeid = seatItem.getCodeid();
				String name = seatItem.getName();
				String message =
						"编码：" + codeid + "\n"
								+ "名称：" + name + "\n"
								+ "坐位数：" + seatItem.getSites() + "\n"
								+ "服务费：￥" + seatItem.getServicemoney() + "\n"
								+ "描述：" + seatItem.getInfo();
				new AlertDialog.Builder(getActivity()).setTitle(name)
						.setMessage(message)
						.setPositiveButton(R.string.okay, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								
							}}).create().show();
			}
		}
		
		/**
		 * Runs after a confirmation dialog; the task removes the seat locally only on a success
		 * reply.
		 */
		private void deleteOneItem(final int currentposition) {
			final int seatid = idlist.get(currentposition).intValue();
			new AlertDialog.Builder(getActivity()).setTitle("你是否确定删除 ["
					+ namelist.get(currentposition) + "] 此台位?")
					.setPositiveButton(R.string.delete,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									String postparams = "code=del-seat&phone="
											+ GlobalVar.current_phone + "&seatid="
											+ seatid;
									(new DelSeatToServerTask(seatid)).execute(postparams);
								}
							}).setNegativeButton(R.string.cancel, null).create()
					.show();
		}
		
		private void updateOneItem(int currentposition) {
			int seatid = idlist.get(currentposition).intValue();
			Intent intent = new Intent(getActivity(), AUSeatActivity.class);
			intent.putExtra("addorupdate", false);
			intent.putExtra("seatid", seatid);
			startActivityForResult(intent, 10);
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			// Both codes also require non-null data. They reload the current floor instead of
			// trusting what was passed back.
			if(requestCode == 10 && resultCode == 11 && data != null) {
				Toast.makeText(getActivity(), "添加成功", Toast.LENGTH_SHORT).show();
				loadSeatsByFloor();
			} else if(requestCode == 10 && resultCode == 12 && data != null) {
				Toast.makeText(getActivity(), "修改成功", Toast.LENGTH_SHORT).show();
				loadSeatsByFloor();
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
		
		private class DelSeatToServerTask extends AsyncTask<String, Void, String> {
			private int _seatid = -1;

			public DelSeatToServerTask(int seatid) {
				_seatid = seatid;
			}

			@Override
			protected void onPreExecute() {
				ProgressDialogUtil.showProgressDialog(getActivity(), "正在删除数据...");
			}

			@Override
			protected void onPostExecute(String result) {
				ProgressDialogUtil.dismiss();
				// Success is a substring match on "success", while the exact reply "quote" gets
				// its own message that the seat is in use.
				if (null != result && result.contains("success")) {
					SeatItem seatItem = GlobalVar.getSeatItemByid(_seatid);
					if(seatItem != null) {
						GlobalVar.seatItems.remove(seatItem);
					}
					loadSeatsByFloor();
				} else {
					String msg = "quote".equals(result) ? "此台位已开台，无法删除！"
							: "数据删除失败?";
					Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			protected String doInBackground(String... params) {
				String ret = WebPostAndroidWorker
						.doInBackground(WebPostAndroidWorker.weburl_innpage, params[0]);

				// after the seat is deleted, also close any bill still open on it
				if (null != ret && ret.contains("success")) {
					// This lookup runs before onPostExecute removes the seat from the shared list,
					// so the id and code id are still available for close-bill. Only the delete
					// reply is returned, and the close-bill reply is discarded.
					SeatItem seatItem = GlobalVar.getSeatItemByid(_seatid);
					if(seatItem != null) {
						String postparams = "code=close-bill&phone="
								+ GlobalVar.current_phone + "&seatid="
								+ seatItem.getId()+"&seatcodeid="+seatItem.getCodeid();
						WebPostAndroidWorker.doInBackground(
								WebPostAndroidWorker.weburl_dynamicpage, postparams);
					}
				}
				return ret;
			}
		}
	}
	
	/**
	 * Reads the row index stored as the view id, loads that floor's seats, then rebuilds every row
	 * so the highlight moves to the clicked floor.
	 */
	private class onFloorItemClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			_currentitemindex = v.getId();
			int floorid = idlist.get(_currentitemindex).intValue();
			
			SeatFragment seatFragment = (SeatFragment)getSupportFragmentManager().findFragmentById(R.id.seatfragment);
			seatFragment.loadSeatsByFloor(floorid);
			
			main_listLayout.removeAllViews();
			int rowIndex = 0;
			for(int i = 0; i < idlist.size(); i++) {
				boolean selected = false;
				if(idlist.get(i).intValue() == floorid) {
					selected = true;
				}
				addItemToTablelayout(main_listLayout, rowIndex++, i, selected);
			}
		}
	}
	
	/**
	 * Sends del-floor for one floor id. On success it drops the floor from GlobalVar.floorItems
	 * and rebuilds, so if the fragment was showing the deleted floor, the rebuild falls back to
	 * the first remaining one.
	 */
	private class DelFloorToServerTask extends AsyncTask<String, Void, String> {
		private int _floorid = -1;

		public DelFloorToServerTask(int floorid) {
			_floorid = floorid;
		}

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(SeatsManage.this, "正在删除数据...");
		}

		@Override
		protected void onPostExecute(String result) {
			ProgressDialogUtil.dismiss();
			if (null != result && result.contains("success")) {
				FloorItem fi = GlobalVar.getFloorItemByid(_floorid);
				if(fi != null) {
					GlobalVar.floorItems.remove(fi);
				}
				loadFloorTypesDatas();
			} else {
				Toast.makeText(SeatsManage.this, "数据删除失败?", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String ret = WebPostAndroidWorker
					.doInBackground(WebPostAndroidWorker.weburl_innpage, params[0]);
			return ret;
		}
	}
}
