/*
 * Shows the seat grid for one floor and is where seats get opened and ordering starts.
 * LoadFloorsList fills the action-bar drop-down from GlobalVar.floorItems, and picking a floor
 * runs LoadSeatsList. LoadSeatsList rebuilds the local seatItems list from GlobalVar.seatItems,
 * and SeatGridAdapter draws that list. Seat states come from the server through AsyncTasks, and
 * matchStateToSeat writes them into the shared GlobalVar seat objects, so a redraw picks them up.
 * Results from child screens in onActivityResult and app broadcasts in ServerBroadcastReceiver
 * trigger reloads, resyncs, printer connection and badge updates.
 */
package com.drariza.cnswy;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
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

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.drariza.alipush.ActivityCollector;
import com.drariza.alipush.SwyActivity;
import com.drariza.function.FloorAdapter;
import com.drariza.manager.AUFloorActivity;
import com.drariza.manager.AUSeatActivity;
import com.drariza.manager.MainManager;
import com.drariza.print.AllPrintersState;
import com.drariza.print.BluetoothPrinterConnect;
import com.drariza.print.LocalPrinterConnect;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.structs.FloorItem;
import com.drariza.structs.SeatItem;
import com.drariza.utils.DevicePermissionUtil;
import com.drariza.utils.PreferenceUtils;
import com.drariza.utils.ProgressDialogUtil;
import com.readystatesoftware.viewbadger.BadgeView;

import java.util.ArrayList;
import java.util.List;

public class SeatsMainActivity extends SwyActivity
{

	public static final String TAG = "SeatsMainActivity";

	private GridView gridView = null;
	/**
	 * -1 means no floor chosen yet; LoadSeatsList then shows only the special seats, and
	 * selectDropListItem falls back to the first entry.
	 */
	private int floorid = -1;

	/**
	 * Read from preferences; besides the column count, getView divides the screen width by it to
	 * size each cell's height.
	 */
	private int gridNumColumns = 4;// 每行显示的个数
	/**
	 * Together with hadwmswitch, decides whether the seats with ids -1001 and -1002 are put at the
	 * top of the grid; both are re-read from preferences on the manager result.
	 */
	private boolean hadkcswitch = true;
	private boolean hadwmswitch = true;

	/**
	 * Created with the activity, registered in onCreate and unregistered in onDestroy, so it only
	 * listens while this screen exists.
	 */
	private ServerBroadcastReceiver mBroadcastReceiver = new ServerBroadcastReceiver();
	private SeatGridAdapter seatGridAdapter = null;
	/**
	 * The adapter's backing list; it holds the same SeatItem objects as GlobalVar.seatItems, so a
	 * state set on a global item shows after notifyDataSetChanged.
	 */
	private List<SeatItem> seatItems = new ArrayList<SeatItem>();

	/**
	 * Both badges stay null until LoadBadeviews runs a second after onCreate; every method that
	 * touches them checks for null first.
	 */
	private BadgeView printerbadgemenu = null;
	private BadgeView xdcounterbadgemenu = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// 保持屏幕常亮
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		// The adapter and click listener are set before LoadDatasForUi, because LoadSeatsList
		// calls seatGridAdapter.notifyDataSetChanged and would fail on a null adapter.
		setContentView(R.layout.seatsmain);
		this.setTitle(R.string.welcome);

		final ActionBar actionBar = getActionBar();
		// List navigation turns the action bar into the floor drop-down that LoadFloorsList fills.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setDisplayShowTitleEnabled(false);
		if (GlobalVar._is_maindevice)
		{
			actionBar.setIcon(R.drawable.zhuji);
		} else
		{
			actionBar.setIcon(R.drawable.fenji);
		}

		PreferenceUtils prefUtils = new PreferenceUtils(this);
		gridNumColumns = prefUtils.readSeatGridColumns();
		gridView = (GridView) findViewById(R.id.gv_seats);
		gridView.setNumColumns(gridNumColumns);
		seatGridAdapter = new SeatGridAdapter(this);
		gridView.setAdapter(seatGridAdapter);
		gridView.setOnItemClickListener(new onSeatItemClickListener());

		// The switches must be read before LoadDatasForUi, since LoadSeatsList uses them to choose
		// the special seats.
		hadkcswitch = prefUtils.readKcSwitchState();
		hadwmswitch = prefUtils.readWmSwitchState();

		// The receiver is registered before the first load, so broadcasts sent during loading are
		// not lost.
		registerBoradcastReceiver();

		if (!GlobalVar._is_maindevice)
		{
			// On a secondary device, any login state other than exactly "on" brings up a
			// dismissable notice; the screen still loads.
			if (GlobalVar.mainpos_login_state.compareTo("on") != 0)
			{
				AlertDialog alertDialog = new AlertDialog.Builder(SeatsMainActivity.this).setTitle("提示").setMessage(getResources().getString(R.string.mainposloginoffpromit))
						.setCancelable(true).setPositiveButton(R.string.okay, null).create();
				alertDialog.setCanceledOnTouchOutside(true);
				alertDialog.show();
			}
		}

		LoadDatasForUi();

		// The badges are built after a 1000 ms delay; LoadBadeviews leaves a badge null if its
		// menu view is not found.
		Handler mhandler = new Handler();
		mhandler.postDelayed(new Runnable()
		{
			public void run()
			{
				LoadBadeviews();
			}
		}, 1000);
	}

	/**
	 * Marks the seat free in the shared global list and redraws; an unknown id does nothing and
	 * shows no toast.
	 */
	void closeSeat(int seatid, String seatname)
	{
		SeatItem seat = GlobalVar.getSeatItemByid(seatid);
		if (seat != null)
		{
			seat.setState(0);
			if (seatGridAdapter != null)
				seatGridAdapter.notifyDataSetChanged();
			Toast.makeText(this, "台位[" + seatname + "]关闭!", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Dispatches on the request and result code pair; several branches read extras from data, so
	 * those result codes must come back with an Intent.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (FanShuActivity.REQUESTCODE_FANSHU == requestCode && FanShuActivity.RESULTCODE_CLOSEBILL == resultCode)
		{
			int seatid = data.getIntExtra("id", -1);
			String seatname = data.getStringExtra("name");
			closeSeat(seatid, seatname);
		} else if (FanShuActivity.REQUESTCODE_FANSHU == requestCode && FanShuActivity.RESULTCODE_MANAGER == resultCode)
		{
			// A quit flag from the manager screen clears the login and ends the program; otherwise
			// the grid column count and both switches are re-read, and floors and seats are
			// rebuilt so the new settings take effect.
			boolean extra = data.getBooleanExtra("quit", false);
			if (extra)
			{
				GlobalVar.applicationContext.clearLoginAccount();
				GlobalVar.applicationContext.brokenThisProgram();
				return;
			}
			PreferenceUtils prefUtils = new PreferenceUtils(this);
			gridNumColumns = prefUtils.readSeatGridColumns();
			gridView.setNumColumns(gridNumColumns);
			hadkcswitch = prefUtils.readKcSwitchState();
			hadwmswitch = prefUtils.readWmSwitchState();
			LoadFloorsList();
			LoadSeatsList(floorid);
		} else if (FanShuActivity.REQUESTCODE_FANSHU == requestCode && FanShuActivity.RESULTCODE_MANAGER_DEVICE == resultCode)
		{
			GlobalVar.applicationContext.brokenThisProgram();
		} else if (FanShuActivity.REQUESTCODE_FANSHU == requestCode && AskingDialog.RESULTCODE_ASKING_DIALOG_EXITPROGRAM == resultCode)
		{
			GlobalVar.applicationContext.brokenThisProgram();
		} else if (FanShuActivity.REQUESTCODE_FANSHU == requestCode && AskingDialog.RESULTCODE_ASKING_DIALOG_TOBACKGROUND == resultCode)
		{// 退到后台
			this.moveTaskToBack(true);

		} else if (requestCode == FanShuActivity.REQUESTCODE_DYNAMIC_NEWSEAT && resultCode == 11)
		{// addorupdateseat
			LoadSeatsList(floorid);
		} else if (requestCode == FanShuActivity.REQUESTCODE_DYNAMIC_NEWFLOOR && resultCode == 1)
		{
			LoadFloorsList();
		} else if (requestCode == FanShuActivity.REQUESTCODE_DYNAMIC_NEWFLOOR && resultCode == 2)
		{
			selectDropListItem();
		} else if (FanShuActivity.REQUESTCODE_FANSHU == requestCode && FanShuActivity.RESULTCODE_INPUTPEOPLES == resultCode)
		{// 在台位主页面时打开台位，打开后，进行菜品选择
			// Both extras default to 0, so a missing people count opens the seat with 0 people.
			int openseatid = data.getIntExtra("openseatid", 0);
			int peoples = data.getIntExtra("peoples", 0);
			new OpenSeatTask(openseatid, peoples).execute();
		} else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// =========================================================================
	public class onSeatItemClickListener implements AdapterView.OnItemClickListener
	{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// getItemId returns the position, so id is a valid index into seatItems.
			SeatItem seatitem = seatItems.get((int) id);
			int seatid = seatitem.getId();
			// The item whose id is Integer.MAX_VALUE is the add-seat cell (getView draws it with
			// no name), so a tap on it opens the seat editor in add mode for the current floor.
			if (Integer.MAX_VALUE == seatid)
			{// 新增
				Intent intent = new Intent(SeatsMainActivity.this, AUSeatActivity.class);
				intent.putExtra("addorupdate", true);
				intent.putExtra("floorid", floorid);
				SeatsMainActivity.this.startActivityForResult(intent, FanShuActivity.REQUESTCODE_DYNAMIC_NEWSEAT);
			} else if (-1001 == seatid || -1002 == seatid)
			{
				beginKuaichanWaimai(seatitem);
			} else
			{
				// Any other seat is checked with the server first; AskOneSeatStateTask picks the
				// next screen from the reply.
				AskOneSeatStateTask asktask = new AskOneSeatStateTask(seatid, seatitem.getName());
				asktask.execute();
			}
		}
	}// =======================================================================

	// =========================================================================
	private class ServerBroadcastReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Actions are matched exactly, since compareTo returns 0 only for equal strings; an
			// action not listed below is ignored.
			String actions = intent.getAction();
			if (actions.compareTo("com.drariza.broadcast.msg.statechange") == 0)
			{
				// 当接收到broadcast信号时，更新台位状态(同步台位状态)
				SyncSeatStateTask task = new SyncSeatStateTask();
				task.execute();
			} else if (actions.compareTo("com.drariza.broadcast.network.opened") == 0)
			{// 网络恢复
				// 更新台位状态(同步台位状态)
				SyncSeatStateTask task = new SyncSeatStateTask();
				task.execute();
			} else if (actions.compareTo("com.drariza.broadcast.msg.tryconnectprinter") == 0)
			{
				// The main device connects the printer id named in the broadcast (default -1); a
				// secondary device uses the Bluetooth address saved in its own preferences.
				if (GlobalVar._is_maindevice)
				{// 主机
					int bprinterid = intent.getIntExtra("bprinterid", -1);
					checkLinkBluetoothPrinter(bprinterid);
				} else
				{// 分机
					checkLinkBluetoothPrinter_Local();
				}
			} else if (actions.compareTo("com.drariza.broadcast.msg.printerstatechange") == 0)
			{
				judementPrinterStateChange();
			} else if (actions.compareTo("com.drariza.broadcast.msg.mainposstate") == 0)
			{
				String content = intent.getStringExtra("content");
				Toast.makeText(getApplicationContext(), content, Toast.LENGTH_LONG).show();
			} else if (actions.compareTo("com.drariza.broadcast.msg.guqingchange") == 0)
			{// 当接收到broadcast信号时，沽清发生了改变
				String guqing = intent.getStringExtra("guqing");
				GlobalVar.updateAllFoodGuqingState(guqing);
			} else if (actions.compareTo("com.drariza.broadcast.msg.staffpermission") == 0)
			{
				// 小二权限发生变化
				String staffcontent = intent.getStringExtra("staffcontent");
				Intent toastIntent = new Intent(SeatsMainActivity.this, ToastDialog.class);
				toastIntent.putExtra("content", staffcontent);
				startActivity(toastIntent);
			} else if (actions.compareTo("com.drariza.broadcast.msg.changebill") == 0)
			{// 小程序点菜
				refreshXiadanBills();
			} else if (actions.compareTo("com.drariza.broadcast.msg.innbase") == 0)
			{
				String Inntype = intent.getStringExtra("inntype");
				// Only seat or floor changes rebuild the drop-down and the current floor's grid;
				// other inntype values are ignored.
				if (Inntype.equals("seat") || Inntype.equals("floor"))
				{
					LoadFloorsList();
					LoadSeatsList(floorid);
				}
			} else if (actions.compareTo("com.drariza.broadcast.msg.forcequit") == 0)
			{
				// 服务器强制退出
				GlobalVar.applicationContext.brokenThisProgram();
			}
		}
	}// =======================================================================

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Coming back to this screen from another resyncs seat states and the order-count badge.
		SyncSeatStateTask task = new SyncSeatStateTask();
		task.execute();// 更新台位状态(同步台位状态)
		refreshXiadanBills();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			// The manager screen is started under REQUESTCODE_FANSHU, so its result codes are
			// handled in onActivityResult; this case returns true, while the other two fall
			// through to the superclass result.
			case R.id.quitdiancai_item:
				Intent intent = new Intent(SeatsMainActivity.this, MainManager.class);
				startActivityForResult(intent, FanShuActivity.REQUESTCODE_FANSHU);
				return true;
			case R.id.printstate_item:
				intent = new Intent(SeatsMainActivity.this, AllPrintersState.class);
				startActivity(intent);
				break;
			case R.id.xcxxiadan_item:
				intent = new Intent(SeatsMainActivity.this, XcxXiadanForm.class);
				startActivity(intent);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.seat_menu, menu);
		// On a secondary device, the second entry of seat_menu is hidden by position, so the entry
		// order in that menu file matters.
		if (!GlobalVar._is_maindevice)
		{
			menu.getItem(1).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back never closes the screen directly; AskingDialog asks whether to exit or go to the
		// background, and onActivityResult acts on its result code. Returning true stops the
		// default finish.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{// 点击了返回键，
			Intent intent = new Intent(this, AskingDialog.class);
			intent.putExtra("onlyshow", false);
			intent.putExtra("content", "关闭程序或退到后台？");
			startActivityForResult(intent, FanShuActivity.REQUESTCODE_FANSHU);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	// adapter==================================================================================
	private class SeatGridAdapter extends BaseAdapter
	{
		/**
		 * Renders the activity's seatItems; getItem and getItemId both return the position, not
		 * the seat.
		 */
		private LayoutInflater factory = null;
		private Context mContext = null;

		public SeatGridAdapter(Context context)
		{
			mContext = context;
			factory = LayoutInflater.from(mContext);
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
			View contentView = convertView;
			SeatItem seatitem = seatItems.get(position);

			if (contentView == null)
			{
				// A recycled convertView is reused; only a missing one is inflated.
				contentView = factory.inflate(R.layout.oneseat_layout, null);
			}
			TextView nameview = (TextView) contentView.findViewById(R.id.tv_seatname);
			if (Integer.MAX_VALUE == seatitem.getId())
				nameview.setText("");
			else
				nameview.setText(seatitem.getName());

			ViewGroup.LayoutParams layoutParams = nameview.getLayoutParams();
			// The cell height is the screen width divided by the column count, so cells come out
			// about square; for example a width of 1080 with 4 columns gives 270.
			layoutParams.height = GlobalVar.screen_width / gridNumColumns;
			nameview.setLayoutParams(layoutParams);

			// The add cell gets its own background; state 1 draws as in use, and every other state
			// value draws as free.
			if (Integer.MAX_VALUE == seatitem.getId())
			{
				contentView.setBackgroundResource(R.drawable.dyaddseat);
			} else if (1 == seatitem.getState())
			{ // 1=已开餐
				nameview.setTextColor(getResources().getColor(R.color.applewhite));
				contentView.setBackgroundResource(R.drawable.seatbutton_selector_used);
			} else
			{// 0=没开餐
				nameview.setTextColor(getResources().getColor(R.color.lightmoji));
				contentView.setBackgroundResource(R.drawable.seatbutton_selector_free);
			}
			return contentView;
		}
	}

	// =====================================================================================================================

	public void beginKuaichanWaimai(SeatItem seatitem)
	{
		// The chosen seat is passed on through GlobalVar.select_seatitem, set before the ordering
		// screen starts.
		GlobalVar.select_seatitem = seatitem;
		Intent intent = new Intent(SeatsMainActivity.this, FragmentGridDianCaiActivity.class);
		startActivityForResult(intent, FanShuActivity.REQUESTCODE_FANSHU);
	}

	public void beginChooseFoods(int seatid, int peoples)
	{
		// Looks up the seat in the global list; if the id is not found, nothing starts.
		boolean forcego = false;
		SeatItem linkid_seat = null;
		for (SeatItem item : GlobalVar.seatItems)
		{
			if (item.getId() == seatid)
			{
				forcego = true;
				linkid_seat = item;
				break;
			}
		}

		if (forcego)
		{// 自动弹出账单，然后立刻选菜
			GlobalVar.select_seatitem = linkid_seat;
			Intent intent = new Intent(SeatsMainActivity.this, FragmentGridDianCaiActivity.class);
			// gotochoose true, together with the people count, is the path taken right after a
			// seat is opened.
			intent.putExtra("gotochoose", true);
			intent.putExtra("peoples", peoples);
			startActivityForResult(intent, FanShuActivity.REQUESTCODE_FANSHU);
		}
	}

	// 注册广播接收器
	public void registerBoradcastReceiver()
	{
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.drariza.broadcast.msg.statechange");
		intentFilter.addAction("com.drariza.broadcast.msg.changebill");
		intentFilter.addAction("com.drariza.broadcast.network.opened");
		intentFilter.addAction("com.drariza.broadcast.msg.tryconnectprinter");
		intentFilter.addAction("com.drariza.broadcast.msg.printerstatechange");
		intentFilter.addAction("com.drariza.broadcast.msg.mainposstate");
		intentFilter.addAction("com.drariza.broadcast.msg.guqingchange");
		intentFilter.addAction("com.drariza.broadcast.msg.staffpermission");
		intentFilter.addAction("com.drariza.broadcast.msg.innbase");// store本体进出数据
		intentFilter.addAction("com.drariza.broadcast.msg.forcequit");// 服务器强制退出
		// RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver.
		ContextCompat.registerReceiver(this, mBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
	}

	@Override
	protected void onDestroy()
	{
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

	// 链接蓝牙打印机===============================================================================================
	private void checkLinkBluetoothPrinter(int _bprinterid)
	{
		// Starts the connect screen only if ActivityCollector reports no live instance, so
		// repeated try-connect broadcasts do not stack several connect screens.
		boolean isactivity = ActivityCollector.isActivityExist(BluetoothPrinterConnect.class);
		if (!isactivity)
		{
			Intent intent = new Intent();
			intent.setClass(SeatsMainActivity.this, BluetoothPrinterConnect.class);
			// 创建绑定打印机
			intent.putExtra("bprinterid", _bprinterid);
			startActivity(intent);
		}
	}

	// 统计离线打印机数量并更新角标
	private void judementPrinterStateChange()
	{
		boolean isoffLine = false;
		int offlinecounts = 0;

		// Only the main device tracks printer badges, and the count waits until LoadBadeviews has
		// built the badge.
		if (!GlobalVar._is_maindevice || printerbadgemenu == null)
			return;

		// Counts offline printers over the three printer lists; any online value other than 1
		// counts. For example, one offline in bprinterItems and one in kprinterItems gives 2, and
		// the badge shows "2".
		for (int idx = 0; idx < GlobalVar.bprinterItems.size(); idx++)
		{
			if (GlobalVar.bprinterItems.get(idx).getOnline() != 1)
			{
				isoffLine = true;
				offlinecounts++;
			}
		}
		for (int idx = 0; idx < GlobalVar.yprinterItems.size(); idx++)
		{
			if (GlobalVar.yprinterItems.get(idx).getOnline() != 1)
			{
				isoffLine = true;
				offlinecounts++;
			}
		}
		for (int idx = 0; idx < GlobalVar.kprinterItems.size(); idx++)
		{
			if (GlobalVar.kprinterItems.get(idx).getOnline() != 1)
			{
				isoffLine = true;
				offlinecounts++;
			}
		}

		if (isoffLine)
		{
			printerbadgemenu.show();
		} else
		{
			printerbadgemenu.hide();
		}
		// The text is set even when the badge is hidden, so the count is kept current.
		printerbadgemenu.setText(String.valueOf(offlinecounts));
	}

	// 链接蓝牙打印机===============================================================================================
	private void checkLinkBluetoothPrinter_Local()
	{
		PreferenceUtils prefUtils = new PreferenceUtils(this);

		String bt_address = prefUtils.readBlutToothAddress();
		// With no saved printer address there is nothing to connect to, so the method returns at
		// once.
		if (bt_address == null)
			return;

		if (DevicePermissionUtil.checkHadBluetoothPermission(this))
		{// 检测蓝牙权限有否开启

			BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
			// 如果设备的蓝牙打开
			if (mAdapter.isEnabled())
			{
				// With Bluetooth on, the connect screen opens only if the local print queue
				// reports no linked printer.
				if (!GlobalVar.jabberserver.getLocalQunueBT().isLinkedPerinter())
				{
					startActivity(new Intent(SeatsMainActivity.this, LocalPrinterConnect.class));
				}
			} else
			{
				// With Bluetooth off, the call only asks the adapter to turn on and logs when that
				// request is accepted; this call does not go on to connect.
				if (mAdapter.enable())
				{// 强制打开蓝牙
					Log.e(TAG, "Enable BluetoothAdapter");
				}
			}
		}
	}

	/**
	 * Writes a state into the first global seat with the id; unknown ids are ignored, and the
	 * caller must redraw the grid.
	 */
	private void matchStateToSeat(int seatid, int seatstate)
	{
		for (SeatItem item : GlobalVar.seatItems)
		{
			if (item.getId() == seatid)
			{
				item.setState(seatstate);
				break;
			}
		}
	}

	public class OnFloorNavigationListener implements ActionBar.OnNavigationListener
	{// ==========================================================

		@Override
		public boolean onNavigationItemSelected(int itemPosition, long itemId)
		{
			// The position just past the last floor is the "add floor" entry, which LoadFloorsList
			// appends only for administrators.
			if (itemPosition == GlobalVar.floorItems.size())
			{
				addDynamicNewFloorTypeItem();
			} else
			{
				FloorItem floorItem = GlobalVar.floorItems.get(itemPosition);
				floorid = floorItem.getId();
				LoadSeatsList(floorid);
			}
			return false;
		}
	}// ============================================================

	private void FriendlyPromit()
	{
		final PreferenceUtils prefUtils = new PreferenceUtils(this);
		boolean showmeagin = prefUtils.readShowMeAgin();
		// The tip shows while the preference is true; the neutral button clears it for good, and
		// the close button only dismisses.
		if (showmeagin)
		{
			AlertDialog alertDialog = new AlertDialog.Builder(SeatsMainActivity.this).setTitle("友情提示").setMessage(getResources().getString(R.string.firendlypromitcontents)).setCancelable(true)
					.setNegativeButton(R.string.close, null).setNeutralButton(R.string.notshowmeagin, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							prefUtils.saveShowMeAgin(false);
						}
					}).create();
			alertDialog.setCanceledOnTouchOutside(true);
			alertDialog.show();
		}
	}

	// =============================================================================================================

	private void LoadDatasForUi()
	{
		// Floors are loaded first, because the drop-down setup and floorid feed the seat list; the
		// server state sync then runs in the background.
		LoadFloorsList();
		LoadSeatsList(floorid);

		SyncSeatStateTask stask = new SyncSeatStateTask();
		stask.execute();

		// 检查权限
		boolean has_access_bluetooth_permission = false;

		if (GlobalVar._is_maindevice)
		{
			// 检测蓝牙权限有否开启
			if (GlobalVar.bprinterItems.size() > 0)
			{
				if (!DevicePermissionUtil.checkHadBluetoothPermission(this))
				{// 检测蓝牙权限有否开启
					// 没有蓝牙权限，去申请蓝牙权限，系统会弹出权限许可对话框
					AlertDialog alertDialog = new AlertDialog.Builder(SeatsMainActivity.this).setTitle("蓝牙使用授权").setMessage(getResources().getString(R.string.unbluetoothpermission)).setCancelable(false)
							.setPositiveButton(R.string.grant, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which)
								{
									ActivityCompat.requestPermissions(SeatsMainActivity.this, new String[] { "android.permission.BLUETOOTH_CONNECT" }, 0);
								}
							}).setNegativeButton(R.string.unagree, null).create();
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.show();

					// Despite its name, this flag is set when the permission dialog was shown; in
					// that case the expiry notice and the tip are skipped for this launch.
					has_access_bluetooth_permission = true;
				}
			}
		}

		if (!has_access_bluetooth_permission)
		{
			if (GlobalVar._is_administrator)
			{
				// The notice appears at 7 or fewer days left, including 0 and negative counts; for
				// example 3 shows it and 8 does not.
				if (GlobalVar.left_used_days <= 7)
				{
					Intent intent = new Intent(this, AskingDialog.class);
					intent.putExtra("onlyshow", true);
					intent.putExtra("content", "你的账号还有" + String.valueOf(GlobalVar.left_used_days) + "天到期。" + "\n请尽快续费！");
					startActivity(intent);
				}

				FriendlyPromit();
			}
		}
	}

	private void addDynamicNewFloorTypeItem()
	{
		Intent intent = new Intent(SeatsMainActivity.this, AUFloorActivity.class);
		intent.putExtra("addorupdate", true);
		startActivityForResult(intent, FanShuActivity.REQUESTCODE_DYNAMIC_NEWFLOOR);
	}

	/**
	 * Finds the drop-down position of the floor whose id equals floorid; if there is no match,
	 * including floorid -1, it selects position 0.
	 */
	private void selectDropListItem()
	{
		int index = 0;
		for (int i = 0; i < GlobalVar.floorItems.size(); i++)
		{
			FloorItem floorItem = GlobalVar.floorItems.get(i);
			if (floorItem.getId() == floorid)
			{
				index = i;
				break;
			}
		}
		final ActionBar actionBar = getActionBar();
		actionBar.setSelectedNavigationItem(index);
	}

	/**
	 * Labels follow the order of GlobalVar.floorItems, so a label's position is also the floor's
	 * index in that list, which the navigation listener relies on.
	 */
	public void LoadFloorsList()
	{
		int index = 0;
		index = GlobalVar.floorItems.size();
		List<String> menu_list = new ArrayList<String>();
		for (int i = 0; i < index; i++)
		{
			menu_list.add("厅楼：" + GlobalVar.floorItems.get(i).getName());
		}

		if (GlobalVar._is_administrator)
			menu_list.add("＋添加厅楼");

		FloorAdapter adapter = new FloorAdapter(this.getLayoutInflater(), menu_list.toArray(new String[menu_list.size()]));
		final ActionBar actionBar = getActionBar();
		// Each call installs a new adapter and listener, then restores the selection so a rebuild
		// keeps the current floor.
		actionBar.setListNavigationCallbacks(adapter, new OnFloorNavigationListener());
		selectDropListItem();
	}

	public void LoadSeatsList(int _floorid)
	{
		// Rebuilds in a fixed order: special seats, then the floor's seats, then the add cell. For
		// example, floor 3 with seats A and B and both switches on gives -1001, -1002, A, B, add
		// cell.
		seatItems.clear();

		SeatItem kuaichanseat = GlobalVar.getSeatItemByid(-1001);
		if (kuaichanseat != null && hadkcswitch)
			seatItems.add(kuaichanseat);
		SeatItem waimaiseat = GlobalVar.getSeatItemByid(-1002);
		if (waimaiseat != null && hadwmswitch)
			seatItems.add(waimaiseat);

		// Floor seats and the add cell are only added when floors exist and a floor is chosen;
		// otherwise the grid holds just the special seats.
		if (GlobalVar.floorItems.size() > 0 && -1 != _floorid)
		{
			for (SeatItem seatitem : GlobalVar.seatItems)
			{
				if (_floorid == seatitem.getFloorid())
					seatItems.add(seatitem);
			}
			if (GlobalVar.addnewSeatItem != null)
			{
				seatItems.add(GlobalVar.addnewSeatItem);
			}
		}
		seatGridAdapter.notifyDataSetChanged();
	}

	// Tasks========================================================================
	private class SyncSeatStateTask extends AsyncTask<String, Void, String>
	{

		@Override
		protected String doInBackground(final String... args)
		{
			String url = WebPostAndroidWorker.weburl_dynamicpage;
			String params = "code=get-seatstate&phone=" + GlobalVar.current_phone;
			return WebPostAndroidWorker.doInBackground(url, params);
		}

		@Override
		protected void onPostExecute(String result)
		{
			// An empty or failed reply leaves every state unchanged and skips the redraw.
			if (result == null || result.length() <= 0)
				return;

			// The reply is read as id:state pairs; for example "12:1:15:0" marks seat 12 in use
			// and seat 15 free. The i + 1 bound drops a trailing unpaired token.
			String[] responses = result.split(":");
			if (responses.length > 0)
			{
				for (int i = 0; i + 1 < responses.length; i = i + 2)
				{
					try
					{
						int seatid = Integer.parseInt(responses[i]);
						int seatstate = Integer.parseInt(responses[i + 1]);
						matchStateToSeat(seatid, seatstate);
					} catch (NumberFormatException e)
					{
						continue;
					}
				}
			}
			if (seatGridAdapter != null)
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
			String url = WebPostAndroidWorker.weburl_dynamicpage;
			String params = "code=ask-openseat&phone=" + GlobalVar.current_phone + "&seatid=" + String.valueOf(wantopenseatid);
			return WebPostAndroidWorker.doInBackground(url, params);
		}

		@Override
		protected void onPreExecute()
		{
			// The progress dialog stays up from before the request until onPostExecute dismisses
			// it, whatever the reply.
			ProgressDialogUtil.showProgressDialog(SeatsMainActivity.this, "");
		}

		@Override
		protected void onPostExecute(String result)
		{
			ProgressDialogUtil.dismiss();
			if (result == null || result.length() <= 0)
			{
				Toast.makeText(SeatsMainActivity.this, "访问网络失败?", Toast.LENGTH_SHORT).show();
			} else if (result.compareTo("free") == 0)
			{
				// When a people count is required, PeoplesActivity gets the seat id under
				// openseatid, the same extra the RESULTCODE_INPUTPEOPLES branch of
				// onActivityResult reads. Otherwise a confirm dialog opens the seat with 0 people.
				if (GlobalVar.pmust_enable)
				{
					Intent intent = new Intent(SeatsMainActivity.this, PeoplesActivity.class);
					intent.putExtra("openseatid", wantopenseatid);
					// 自动弹出就餐人数输入页面
					startActivityForResult(intent, FanShuActivity.REQUESTCODE_FANSHU);
				} else
				{
					new AlertDialog.Builder(SeatsMainActivity.this, R.style.customDialog).setTitle("台位 [" + seatnameString + "] 未开台，是否开台？").setPositiveButton(R.string.btnstrok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							new OpenSeatTask(wantopenseatid, 0).execute();
						}
					}).setNegativeButton(R.string.btnstrcancel, null).create().show();
				}
			} else if (result.compareTo("used") == 0)
			{
				SeatItem linkid_seat = GlobalVar.getSeatItemByid(wantopenseatid);
				if (linkid_seat != null)
				{
					Intent intent = new Intent(SeatsMainActivity.this, FragmentGridDianCaiActivity.class);
					intent.putExtra("gotochoose", false);
					GlobalVar.select_seatitem = linkid_seat;
					startActivityForResult(intent, FanShuActivity.REQUESTCODE_FANSHU);
				}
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
			String url = WebPostAndroidWorker.weburl_dynamicpage;
			String params = "code=open-seat&phone=" + GlobalVar.current_phone + "&seatid=" + String.valueOf(wantopenseatid) + "&peoples=" + String.valueOf(wantpeoples);
			return WebPostAndroidWorker.doInBackground(url, params);
		}

		@Override
		protected void onPreExecute()
		{
			ProgressDialogUtil.showProgressDialog(SeatsMainActivity.this, "正在开台...");
		}

		@Override
		protected void onPostExecute(String result)
		{
			ProgressDialogUtil.dismiss();
			// Only the exact reply "okay" counts as opened; the seat is then marked in use locally
			// without waiting for a sync, and ordering starts with the people count entered.
			if (result != null && result.compareTo("okay") == 0)
			{
				matchStateToSeat(wantopenseatid, 1);
				if (seatGridAdapter != null)
					seatGridAdapter.notifyDataSetChanged();

				beginChooseFoods(wantopenseatid, wantpeoples);
			}
		}
	}

	// Tasks==================================================================================
	private class RefreshXiadanTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			String url = WebPostAndroidWorker.weburl_xcxxiadanpage;
			String param = "code=get-xcxxiadan-counts&phone=" + GlobalVar.current_phone;

			// 发送网络请求
			return WebPostAndroidWorker.doInBackground(url, param);
		}

		@Override
		protected void onPostExecute(String response)
		{
			// A missing, empty or non-numeric reply counts as 0, which hides the badge; a positive
			// count shows it with that number.
			int allxiadanc = 0;
			if (response != null && response.length() > 0)
			{
				try
				{
					allxiadanc = Integer.parseInt(response);
				} catch (Exception e)
				{
					allxiadanc = 0;
				}
			}

			if (xdcounterbadgemenu != null)
			{
				if (allxiadanc > 0)
				{
					xdcounterbadgemenu.show();
				} else
				{
					xdcounterbadgemenu.hide();
				}
				xdcounterbadgemenu.setText(String.valueOf(allxiadanc));
			}
		}
	}

	private void refreshXiadanBills()
	{
		RefreshXiadanTask qtask = new RefreshXiadanTask();
		qtask.execute();
	}

	// 装载BadgeView控件
	private void LoadBadeviews()
	{
		View targetview = null;
		// Refresh Xiadan BadgeView
		targetview = findViewById(R.id.xcxxiadan_item);
		if (targetview != null)
		{
			xdcounterbadgemenu = new BadgeView(this, targetview);
			xdcounterbadgemenu.setBadgePosition(4);
		}
		refreshXiadanBills();

		// The printer badge is built only on the main device, matching the early return in
		// judementPrinterStateChange.
		if (GlobalVar._is_maindevice)
		{
			// 打印机在线状态 BadgeView
			targetview = findViewById(R.id.printstate_item);
			if (targetview != null)
			{
				printerbadgemenu = new BadgeView(this, targetview);
				printerbadgemenu.setBadgePosition(4);
			}
			judementPrinterStateChange();
		}
	}

}
