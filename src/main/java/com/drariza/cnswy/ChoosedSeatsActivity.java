/*
 * Lets the user pick a table from a grid grouped by floor, coloured as free or in use, and returns
 * it to the caller. The floor list sits in the action bar; choosing a floor rebuilds seatItems
 * from the global seat list, and the adapter redraws from that list. A background sync pulls
 * current seat states on start. Tapping a normal seat asks the server for its state. A free seat
 * is opened, after an optional head count, and only a successful open, or an in-use seat when not
 * booking, ends through returnSeat.
 */
package com.drariza.cnswy;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.function.FloorAdapter;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.structs.FloorItem;
import com.drariza.structs.SeatItem;
import com.drariza.utils.PreferenceUtils;
import com.drariza.utils.ProgressDialogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择台位：点菜页面选择要点菜的台位（含快餐、外卖），预订页面为预订选择开台的台位（extra orderid）。
 * 空闲台位先开台（ask-openseat、open-seat，开台必点时先输入就餐人数），返回 RESULTCODE_CHOOSEDSEAT：selectid、peoples、orderid。
 */
public class ChoosedSeatsActivity extends SwyActivity
{
	private GridView gridView = null;
	private int floorid = -1;
	/**
	 * Stays 0 when picking a seat for ordering; a non-zero value means choosing for a booking,
	 * which hides the two special seats and refuses tables already in use.
	 */
	private int orderid = 0;

	/**
	 * Column count read from preferences; it also sets each cell's height to one column's share of
	 * the screen width.
	 */
	private int gridNumColumns = 4;
	private SeatGridAdapter seatGridAdapter = null;
	private List<SeatItem> seatItems = new ArrayList<SeatItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.choosedseats);
		setTitle("选择台位");

		Intent intent = getIntent();
		floorid = intent.getIntExtra("floorid", -1);
		orderid = intent.getIntExtra("orderid", 0);

		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		PreferenceUtils prefUtils = new PreferenceUtils(this);
		gridNumColumns = prefUtils.readSeatGridColumns();
		gridView = (GridView) findViewById(R.id.gv_seats);
		gridView.setNumColumns(gridNumColumns);
		seatGridAdapter = new SeatGridAdapter(this);
		gridView.setAdapter(seatGridAdapter);
		gridView.setOnItemClickListener(new onSeatItemClickListener());

		// Floors must load before seats, because LoadFloorsList may replace floorid with the first
		// floor's id when the passed id is not found.
		LoadFloorsList();
		LoadSeatsList(floorid);

		// The grid first shows the locally known states; the sync task repaints it once the server
		// answers.
		new SyncSeatStateTask().execute();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
			case R.id.mback_item:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.back_menu, menu);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the head-count result is handled here: openseatid and peoples are read back from
		// the result and the seat is opened with that count.
		if (FanShuActivity.REQUESTCODE_FANSHU == requestCode && FanShuActivity.RESULTCODE_INPUTPEOPLES == resultCode)
		{// 输入就餐人数后开台
			int openseatid = data.getIntExtra("openseatid", 0);
			int peoples = data.getIntExtra("peoples", 0);
			new OpenSeatTask(openseatid, peoples).execute();
		} else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Ends the picker with the seat, the head count and the orderid that was passed in, so the
	 * caller can tell ordering from booking.
	 */
	private void returnSeat(int seatid, int peoples)
	{
		Intent intent = new Intent();
		intent.putExtra("selectid", seatid);
		intent.putExtra("peoples", peoples);
		intent.putExtra("orderid", orderid);
		setResult(FanShuActivity.RESULTCODE_CHOOSEDSEAT, intent);
		finish();
	}

	public void LoadFloorsList()
	{
		// floorpos defaults to 0, so an unknown id or the default -1 falls back to the first
		// floor.
		int floorpos = 0;
		List<String> menu_list = new ArrayList<String>();
		for (int i = 0; i < GlobalVar.floorItems.size(); i++)
		{
			FloorItem floorItem = GlobalVar.floorItems.get(i);
			menu_list.add("厅楼：" + floorItem.getName());
			if (floorItem.getId() == floorid)
				floorpos = i;
		}
		FloorAdapter adapter = new FloorAdapter(getLayoutInflater(), menu_list.toArray(new String[menu_list.size()]));
		getActionBar().setListNavigationCallbacks(adapter, new OnFloorNavigationListener());
		if (menu_list.size() > 0)
		{// 找不到时选第一个楼层
			// Writes back the resolved id; for example, a floorid of 7 that is missing from
			// floorItems becomes the id at index 0.
			floorid = GlobalVar.floorItems.get(floorpos).getId();
			getActionBar().setSelectedNavigationItem(floorpos);
		}
	}

	// 快餐、外卖（预订除外）加上楼层的台位
	public void LoadSeatsList(int _floorid)
	{
		// Rebuilt in place, because the adapter reads this activity's seatItems list directly.
		seatItems.clear();
		if (orderid == 0)
		{
			PreferenceUtils prefUtils = new PreferenceUtils(this);
			SeatItem kuaichanseat = GlobalVar.getSeatItemByid(-1001);
			if (kuaichanseat != null && prefUtils.readKcSwitchState())
				seatItems.add(kuaichanseat);
			SeatItem waimaiseat = GlobalVar.getSeatItemByid(-1002);
			if (waimaiseat != null && prefUtils.readWmSwitchState())
				seatItems.add(waimaiseat);
		}
		for (SeatItem seatitem : GlobalVar.seatItems)
		{
			// Only positive ids of the chosen floor are taken, which keeps negative ids such as
			// the special seats out of the floor part.
			if (_floorid == seatitem.getFloorid() && seatitem.getId() > 0)
				seatItems.add(seatitem);
		}
		seatGridAdapter.notifyDataSetChanged();
	}

	public class OnFloorNavigationListener implements ActionBar.OnNavigationListener
	{
		@Override
		public boolean onNavigationItemSelected(int itemPosition, long itemId)
		{
			// A menu position maps one-to-one onto floorItems, because LoadFloorsList built the
			// menu in that same order.
			floorid = GlobalVar.floorItems.get(itemPosition).getId();
			LoadSeatsList(floorid);
			return false;
		}
	}

	public class onSeatItemClickListener implements AdapterView.OnItemClickListener
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// getItemId returns the position, so this indexes seatItems by the tapped cell.
			SeatItem seatitem = seatItems.get((int) id);
			int seatid = seatitem.getId();
			// The two special seats need no opening and are returned at once with zero people.
			if (-1001 == seatid || -1002 == seatid)
			{
				returnSeat(seatid, 0);
			} else
			{
				new AskOneSeatStateTask(seatid, seatitem.getName()).execute();
			}
		}
	}

	private class SeatGridAdapter extends BaseAdapter
	{
		private LayoutInflater factory = null;

		public SeatGridAdapter(Context context)
		{
			factory = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			return seatItems.size();
		}

		@Override
		public Object getItem(int position)
		{
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			SeatItem seatitem = seatItems.get(position);
			if (convertView == null)
				convertView = factory.inflate(R.layout.oneseat_layout, null);
			TextView nameview = (TextView) convertView.findViewById(R.id.tv_seatname);
			nameview.setText(seatitem.getName());

			ViewGroup.LayoutParams layoutParams = nameview.getLayoutParams();
			// Height is a column's share of the screen width, for example 1080 / 4 = 270 px, which
			// keeps the cells roughly square.
			layoutParams.height = GlobalVar.screen_width / gridNumColumns;
			nameview.setLayoutParams(layoutParams);

			// Any state other than 1 is drawn as free.
			if (1 == seatitem.getState())
			{// 1=已开餐
				nameview.setTextColor(getResources().getColor(R.color.applewhite));
				convertView.setBackgroundResource(R.drawable.seatbutton_selector_used);
			} else
			{// 0=没开餐
				nameview.setTextColor(getResources().getColor(R.color.lightmoji));
				convertView.setBackgroundResource(R.drawable.seatbutton_selector_free);
			}
			return convertView;
		}
	}

	// Tasks========================================================================
	private class SyncSeatStateTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(final String... args)
		{
			String params = "code=get-seatstate&phone=" + GlobalVar.current_phone;
			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage, params);
		}

		@Override
		protected void onPostExecute(String result)
		{
			if (result == null || result.length() <= 0)
				return;
			// The reply is read as colon-separated seatid:state pairs. For example, "12:1:13:0"
			// marks seat 12 in use and seat 13 free. A trailing unpaired item is ignored, and a
			// non-numeric pair is skipped.
			String[] responses = result.split(":");
			for (int i = 0; i + 1 < responses.length; i = i + 2)
			{
				try
				{
					GlobalVar.matchStateToSeat(Integer.parseInt(responses[i]), Integer.parseInt(responses[i + 1]));
				} catch (NumberFormatException e)
				{
					continue;
				}
			}
			seatGridAdapter.notifyDataSetChanged();
		}
	}

	private class AskOneSeatStateTask extends AsyncTask<String, Void, String>
	{
		private int wantopenseatid = -1;
		private String seatnameString = "";

		public AskOneSeatStateTask(int seatid, String seatname)
		{
			wantopenseatid = seatid;
			seatnameString = seatname;
		}

		@Override
		protected String doInBackground(final String... args)
		{
			String params = "code=ask-openseat&phone=" + GlobalVar.current_phone + "&seatid=" + String.valueOf(wantopenseatid);
			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage, params);
		}

		@Override
		protected void onPreExecute()
		{
			ProgressDialogUtil.showProgressDialog(ChoosedSeatsActivity.this, "");
		}

		@Override
		protected void onPostExecute(String result)
		{
			ProgressDialogUtil.dismiss();
			// The reply is compared as text: "free" leads to opening, "used" to reuse or refusal,
			// and anything else to a network error toast.
			if (result.compareTo("free") == 0)
			{
				// With pmust_enable a head count is required first, so the open happens later in
				// onActivityResult; otherwise a confirm dialog opens the seat with zero people.
				if (GlobalVar.pmust_enable)
				{
					Intent intent = new Intent(ChoosedSeatsActivity.this, PeoplesActivity.class);
					intent.putExtra("openseatid", wantopenseatid);
					startActivityForResult(intent, FanShuActivity.REQUESTCODE_FANSHU);
				} else
				{
					new AlertDialog.Builder(ChoosedSeatsActivity.this, R.style.customDialog).setTitle("台位 [" + seatnameString + "] 未开台，是否开台？").setPositiveButton(R.string.btnstrok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							new OpenSeatTask(wantopenseatid, 0).execute();
						}
					}).setNegativeButton(R.string.btnstrcancel, null).create().show();
				}
			} else if (result.compareTo("used") == 0)
			{
				// Records the seat as in use locally, matching what the server reported.
				GlobalVar.matchStateToSeat(wantopenseatid, 1);
				// A booking needs a free table, so only ordering goes on with a seat that is
				// already open.
				if (orderid != 0)
				{
					Toast.makeText(ChoosedSeatsActivity.this, "台位 [" + seatnameString + "] 已开台，请选择空闲台位!", Toast.LENGTH_SHORT).show();
					seatGridAdapter.notifyDataSetChanged();
				} else
				{
					returnSeat(wantopenseatid, 0);
				}
			} else
			{
				Toast.makeText(ChoosedSeatsActivity.this, "访问网络失败?", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private class OpenSeatTask extends AsyncTask<String, Void, String>
	{
		private int wantopenseatid = -1;
		private int wantpeoples = 0;

		public OpenSeatTask(int seatid, int peoples)
		{
			wantopenseatid = seatid;
			wantpeoples = peoples;
		}

		@Override
		protected String doInBackground(final String... args)
		{
			String params = "code=open-seat&phone=" + GlobalVar.current_phone + "&seatid=" + String.valueOf(wantopenseatid) + "&peoples=" + String.valueOf(wantpeoples);
			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_dynamicpage, params);
		}

		@Override
		protected void onPreExecute()
		{
			ProgressDialogUtil.showProgressDialog(ChoosedSeatsActivity.this, "正在开台...");
		}

		@Override
		protected void onPostExecute(String result)
		{
			ProgressDialogUtil.dismiss();
			// Only the exact text "okay" counts as opened; the seat is marked in use locally
			// before it is returned.
			if ("okay".equals(result))
			{
				GlobalVar.matchStateToSeat(wantopenseatid, 1);
				returnSeat(wantopenseatid, wantpeoples);
			} else
			{
				Toast.makeText(ChoosedSeatsActivity.this, "开台失败?", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
