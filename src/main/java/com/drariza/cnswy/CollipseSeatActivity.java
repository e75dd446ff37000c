/*
 * Lets the user pick a second occupied seat to merge the current one into, and hands that seat's
 * id back to the calling screen. The action bar's floor list comes from GlobalVar.floorItems.
 * Choosing a floor refills a local seatItems list from GlobalVar.seatItems, and the grid adapter
 * draws that list. A background task fetches seat states from the server, writes them into the
 * shared GlobalVar seat objects and re-filters the grid. Broadcasts received while the screen is
 * open either rerun that task or rebuild the lists, and tapping an eligible seat sets the result
 * and closes the screen.
 */
package com.drariza.cnswy;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.drariza.alipush.SwyActivity;
import com.drariza.function.FloorAdapter;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.structs.FloorItem;
import com.drariza.structs.SeatItem;
import com.drariza.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

public class CollipseSeatActivity extends SwyActivity {
	private GridView gridView = null;
	/**
	 * Floor whose seats are shown. It starts as the "floorid" extra and follows the action bar
	 * selection, so later refreshes reload the floor that is on screen.
	 */
	private int floorid = -1;
	/**
	 * Id of the seat being merged from, taken from the "fromid" extra. That seat is left out of
	 * the grid and refused on click, and the value is -1 when the extra is absent.
	 */
	private int _id = -1;
	/**
	 * Replaced by the stored preference in onCreate; getView also divides GlobalVar.screen_width
	 * by it to get each tile's height.
	 */
	private int gridNumColumns = 12;
	private SeatGridAdapter seatGridAdapter = null;
	/**
	 * Filtered view of GlobalVar.seatItems for the selected floor. The adapter and the click
	 * listener both index into it, so it is only cleared and refilled in LoadSeatsList, followed
	 * by notifyDataSetChanged.
	 */
	private List<SeatItem> seatItems = new ArrayList<SeatItem>();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		if (GlobalVar.is_landscape) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		setContentView(R.layout.seatsmain);
		setTitle("并台");

		Intent it = getIntent();
		floorid = it.getIntExtra("floorid", -1);
		_id = it.getIntExtra("fromid", -1);

		final ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		PreferenceUtils pref = new PreferenceUtils(this);
		gridNumColumns = pref.readSeatGridColumns();
		gridView = (GridView) findViewById(R.id.gv_seats);
		gridView.setNumColumns(gridNumColumns);
		seatGridAdapter = new SeatGridAdapter(this);
		gridView.setAdapter(seatGridAdapter);
		gridView.setOnItemClickListener(new onSeatItemClickListener());

		// Floors must be in the navigation list before an item in it can be selected.
		LoadFloorsList();
		// Index of the floor whose id matches floorid. It stays 0, the first floor, when no id
		// matches or the extra was missing; for example, floors with ids 3, 7 and 9 and floorid 7
		// give index 1.
		int selectedfloor = 0;
		for (int i = 0; i < GlobalVar.floorItems.size(); i++) {
			if (GlobalVar.floorItems.get(i).getId() == floorid) {
				selectedfloor = i;
				break;
			}
		}
		getActionBar().setSelectedNavigationItem(selectedfloor);

		// Registered here and released in onDestroy, which keeps the pair balanced over the
		// activity's life.
		registerBoradcastReceiver();
		// Initial state sync; the grid is re-filtered when it returns.
		SyncSeatStateTask sst = new SyncSeatStateTask();
		sst.execute(new String[0]);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in onCreate; unregistering a receiver that is not
		// registered throws IllegalArgumentException.
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

	/**
	 * Builds one label per floor in the same order as GlobalVar.floorItems, so a navigation
	 * position is also an index into that list.
	 */
	public void LoadFloorsList() {
		int count = GlobalVar.floorItems.size();
		String[] floorItems = new String[count];
		for (int i = 0; i < count; i++) {
			floorItems[i] = "厅楼：" + GlobalVar.floorItems.get(i).getName();
		}

		FloorAdapter floorAdapter = new FloorAdapter(getLayoutInflater(), floorItems);
		getActionBar().setListNavigationCallbacks(floorAdapter, new OnFloorNavigationListener());
	}

	// Shows only the used seats of the floor, leaving out the seat being merged from
	public void LoadSeatsList(int floorid) {
		// A seat passes only when it is on this floor, has state 1 and is not _id. For example,
		// with _id 5 and seats 5 and 6 both used on the floor, only seat 6 is listed.
		seatItems.clear();
		for (SeatItem si : GlobalVar.seatItems) {
			if (floorid == si.getFloorid() && 1 == si.getState() && _id != si.getId()) {
				seatItems.add(si);
			}
		}

		// The list object is reused, so the grid has to be told to re-read it.
		seatGridAdapter.notifyDataSetChanged();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The Up arrow and the menu's back item both close the screen without setting a result.
		case android.R.id.home:
		case R.id.mback_item:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.back_menu, menu);
		return true;
	}

	public class OnFloorNavigationListener implements ActionBar.OnNavigationListener {
		public boolean onNavigationItemSelected(int pos, long id) {
			// pos indexes GlobalVar.floorItems because LoadFloorsList built the labels in that
			// order.
			FloorItem fi = GlobalVar.floorItems.get(pos);
			floorid = fi.getId();
			LoadSeatsList(fi.getId());
			return false;
		}
	}

	public class onSeatItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// getItemId returns the position, so id equals the position here; tapping the third
			// tile reads seatItems.get(2).
			SeatItem si = seatItems.get((int)id);
			int seatid = si.getId();
			// Ignores taps on seats whose state is not 1, on ids -1001 and -1002, and on the
			// source seat itself.
			if (1 != si.getState() || -1001 == seatid || -1002 == seatid || _id == seatid) {
				return;
			}

			Intent it = new Intent();
			// The chosen seat id goes back under "coid" with RESULTCODE_COLLIPSESEAT, for the
			// caller's onActivityResult.
			it.putExtra("coid", seatid);
			setResult(FanShuActivity.RESULTCODE_COLLIPSESEAT, it);
			finish();
		}
	}

	private class RefrshStateBroadcastReceiver extends BroadcastReceiver {
		public RefrshStateBroadcastReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// State changes and a reopened network both trigger a fresh server sync. A base data
			// change for seats or floors only rebuilds the lists from memory.
			if (intent.getAction().compareTo("com.drariza.broadcast.msg.statechange") == 0) {
				SyncSeatStateTask sst = new SyncSeatStateTask();
				sst.execute(new String[0]);
			} else if (intent.getAction().compareTo("com.drariza.broadcast.network.opened") == 0) {
				SyncSeatStateTask sst = new SyncSeatStateTask();
				sst.execute(new String[0]);
			} else if (intent.getAction().compareTo("com.drariza.broadcast.msg.innbase") == 0) {
				String inntype = intent.getStringExtra("inntype");
				if (inntype.equals("seat") || inntype.equals("floor")) {
					LoadFloorsList();
					LoadSeatsList(floorid);
				}
			}
		}
	}

	public void registerBoradcastReceiver() {
		IntentFilter mfilter = new IntentFilter();
		mfilter.addAction("com.drariza.broadcast.msg.statechange");
		mfilter.addAction("com.drariza.broadcast.network.opened");
		mfilter.addAction("com.drariza.broadcast.msg.innbase");
		registerReceiver(mBroadcastReceiver, mfilter);
	}

	/**
	 * Created with the instance, so the same object already exists when onCreate registers it and
	 * when onDestroy unregisters it.
	 */
	private RefrshStateBroadcastReceiver mBroadcastReceiver = new RefrshStateBroadcastReceiver();

	private class SyncSeatStateTask extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... params) {
			String posturl = WebPostAndroidWorker.weburl_dynamicpage;
			// Asks for the seat states tied to GlobalVar.current_phone.
			String postdata = "code=get-seatstate&phone=" + GlobalVar.current_phone;
			return WebPostAndroidWorker.doInBackground(posturl, postdata);
		}

		// The response is a colon separated list of seat id and state pairs
		protected void onPostExecute(String result) {
			// A null or empty response leaves the seat states and the grid untouched.
			if (result != null && result.length() > 0) {
				String[] rr = result.split(":");
				if (rr.length > 0) {
					int i;
					// Steps two tokens at a time. For example, "12:1:15:0" sets seat 12 to 1 and
					// seat 15 to 0; a trailing odd token is ignored, and a pair containing a
					// non-number is skipped.
					for (i = 0; i + 1 < rr.length; i += 2) {
						int id;
						int state;
						try {
							id = Integer.parseInt(rr[i]);
							state = Integer.parseInt(rr[i + 1]);
						} catch (NumberFormatException e) {
							continue;
						}
						matchStateToSeat(id, state);
					}
				}
				// Re-filters once all updates are applied, so seats that became used appear and
				// seats that became free drop out.
				LoadSeatsList(floorid);
			}
		}
	}

	/**
	 * Updates the first GlobalVar seat with that id, and ids that are not found are ignored. The
	 * local seatItems holds the same objects, so it sees the change as well.
	 */
	private void matchStateToSeat(int id, int state) {
		for (SeatItem si : GlobalVar.seatItems) {
			if (si.getId() == id) {
				si.setState(state);
				break;
			}
		}
	}

	/**
	 * Draws seatItems as tiles; both the item and the item id are just the position.
	 */
	private class SeatGridAdapter extends BaseAdapter {
		private LayoutInflater factory = null;
		private Context mContext;

		public SeatGridAdapter(Context context) {
			mContext = context;
			factory = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return seatItems.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View sitem = convertView;

			SeatItem si = seatItems.get(position);

			// Reuses the recycled tile when the grid supplies one, and inflates a new one
			// otherwise.
			if (sitem == null) {
				sitem = factory.inflate(R.layout.oneseat_layout, null);
			}

			TextView tv = (TextView) sitem.findViewById(R.id.tv_seatname);
			// A seat whose id is Integer.MAX_VALUE gets no name and the dyaddseat background.
			// Every other seat is styled by whether its state is 1.
			if (Integer.MAX_VALUE == si.getId()) {
				tv.setText("");
			} else {
				tv.setText(si.getName());
			}

			ViewGroup.LayoutParams lp = tv.getLayoutParams();
			// For example, a 1080 px screen width and 12 columns give a 90 px tile height.
			lp.height = GlobalVar.screen_width / gridNumColumns;
			tv.setLayoutParams(lp);

			if (Integer.MAX_VALUE == si.getId()) {
				sitem.setBackgroundResource(R.drawable.dyaddseat);
			} else if (1 == si.getState()) {
				tv.setTextColor(getResources().getColor(R.color.applewhite));
				sitem.setBackgroundResource(R.drawable.seatbutton_selector_used);
			} else {
				tv.setTextColor(getResources().getColor(R.color.lightmoji));
				sitem.setBackgroundResource(R.drawable.seatbutton_selector_free);
			}

			return sitem;
		}
	}
}
