/*
 * Lists the kitchen network printers held in GlobalVar.kprinterItems, shows the device's WiFi
 * address, and lets the user add, edit, delete, test-print or recheck a printer. Adds and edits
 * build a query string that AUKPrinterToServerTask posts to the server; its JSON reply becomes a
 * KPrinterItem that is appended or copied over the item with the same id. Deletes go through
 * DelKPrinterToServerTask, which removes the item locally only after a reply containing "success".
 * After these the list is redrawn and each printer is rechecked on its own thread, which posts
 * 10017 back to mHandler.
 */
package com.drariza.print;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.structs.KPrinterItem;
import com.drariza.utils.ProgressDialogUtil;

import org.json.JSONObject;
import org.json.JSONTokener;

public class KitchenPrintersActivity extends SwyActivity {
	private KPAdapter mAdapter = null;
	private ListView mlistView = null;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(Looper.myLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 10017 :
					mAdapter.notifyDataSetChanged();
					break;
				default :
					break;
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Locks the screen orientation according to GlobalVar.is_landscape before the layout is
		// set.
		if (GlobalVar.is_landscape) {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		this.setContentView(R.layout.kitchenprinter);
		setTitle("网络打印机");
		ActionBar actionBar = getActionBar();
		// The mask limits the change to the home-as-up bit, and XOR flips it; starting from off,
		// this turns the up arrow on. Taps on it arrive in onOptionsItemSelected as
		// android.R.id.home.
		actionBar.setDisplayOptions(actionBar.getDisplayOptions() ^
				ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);

		TextView tvNotelw = (TextView) findViewById(R.id.tv_localprinterip);
		String lip = getCurrentIpAddress();
		tvNotelw.setText("本机IP：" + (lip.compareTo("0.0.0.0") == 0 ? "没有连接WiFi" : lip));
		mAdapter = new KPAdapter(this);
		mlistView = (ListView) findViewById(R.id.listview);
		mlistView.setTextFilterEnabled(true);
		mlistView.setAdapter(mAdapter);
		// Must come after setAdapter, because getKitchenPrinters calls notifyDataSetChanged on
		// mAdapter.
		getKitchenPrinters();
		//listview的 子项点击事件
		mlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, final int currentposition, long arg3) {
				AlertDialog dialog = new AlertDialog.Builder(KitchenPrintersActivity.this)
						.setItems(R.array.show_delete_update6, new DialogInterface.OnClickListener() { // 设置给列表项赋值


							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The branch index follows the entry order of
								// R.array.show_delete_update6: 0 recheck, 1 test print, 2 edit, 3
								// delete. Reordering that array changes which action runs.
								if (which == 0) {
									// 刷新状态
									KPrinterItem kpitem = GlobalVar.kprinterItems.get (currentposition);
									refreshPrinterState (kpitem);
								} else if (1 == which) {
									//测试打印
									checkPrintItem (currentposition);
								} else if (2 == which) {
									//更新
									updateOneItem (currentposition);
								} else if (3 == which) {
									//删除
									deleteOneItem (currentposition);
								}

							}
						})
						.create();
				dialog.show();
			}
		});
	}

	private void checkPrintItem(final int curpos) {
		KPrinterItem kpi = GlobalVar.kprinterItems.get (curpos);
		// A test page is sent only when the last check reported 1 (online); -1 and offline values
		// get the wait toast. If jabberserver is null, nothing is sent and no toast appears.
		if (kpi.getOnline() == 1) {
			//发送测试打印
			StringBuffer printBuf = new StringBuffer();
			printBuf.append("测试打印页\n").append("如果你能看到这样的打印，表示云打印机工作正常\n");
			if (GlobalVar.jabberserver != null)
			{
				GlobalVar.jabberserver.gotoBillPrintTask (this, printBuf.toString (), kpi);
				Toast.makeText(this, "测试打印已经提交", Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this, "等待打印机连接上!", Toast.LENGTH_SHORT).show();
		}
	}

	// 修改网络打印机
	private void updateOneItem(final int which) {
		final KPrinterItem kpItem = GlobalVar.kprinterItems.get (which);
		final View ftypeView = LayoutInflater.from(KitchenPrintersActivity.this)
				.inflate(R.layout.add_kitchenprinter, null);
		final EditText et = (EditText) ftypeView
				.findViewById(R.id.et_printername);
		et.setText (kpItem.getName ());
		final EditText ip = (EditText) ftypeView.findViewById (R.id.et_printerip);
		ip.setText (kpItem.getNetip ());
		final EditText port = (EditText) ftypeView.findViewById (R.id.et_printerport);
		port.setText (String.valueOf (kpItem.getNetport ()));
		final Spinner spinnerpwidth = (Spinner) ftypeView.findViewById (R.id.sp_printerwidth);
		// Spinner position 1 stands for 80 mm and 0 for 58 mm, the same mapping the confirm
		// handler reads back.
		if (kpItem.getWidth () == 80) {
			spinnerpwidth.setSelection (1);
		} else {
			spinnerpwidth.setSelection (0);
		}

		new AlertDialog.Builder(KitchenPrintersActivity.this)
				.setTitle("修改打印机").setView(ftypeView)
				.setIcon(R.drawable.android_pratice)
				.setPositiveButton(
						"确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								String kname = GlobalVar.clearSpecialSymbols (et.getText ().toString ());
								String kip = GlobalVar.clearSpecialSymbols (ip.getText ().toString ());
								// An unparsable port leaves 0, which the check below rejects. For
								// example, "abc" or empty text sends nothing, and the dialog just
								// closes.
								int kport = 0;
								try {
									kport = Integer.parseInt (port.getText ().toString ());
								} catch (Exception e) {
								}
								int kwidth = 58;
								if (1 == spinnerpwidth.getSelectedItemPosition ()) {
									kwidth = 80;
								}
								if (kname.isEmpty () || kip.isEmpty () || kport <= 0) {
									return;
								}
								// The printer id, not the list position, goes to the server; the
								// reply's id later picks which local item to overwrite.
								updateKitchenPrinterToDb (kpItem.getId (),
										kname,
										kip,
										kport,
										kwidth);
							}
						})
				.setNegativeButton("取消",null)
				.setCancelable(false)
				.show();
	}

	// 删除网络打印机
	private void deleteOneItem(final int which) {
		// The id and name are read when the dialog opens. That id is used both in the delete
		// request and later to remove the local item.
		final int kprinterid = GlobalVar.kprinterItems.get (which).getId();

		new AlertDialog.Builder (this)
				.setTitle ("你是否确定删除 [" + GlobalVar.kprinterItems.get (which).getName () + "] 此打印机?")
				.setPositiveButton(R.string.delete,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// 向服务器提交删除打印机
								String phone = GlobalVar.current_phone;
								String urlpath = "code=del-kprinter&phone=" + phone + "&" + "kprinterid=" + kprinterid;
								new DelKPrinterToServerTask (kprinterid).execute (urlpath);
							}
						}).setNegativeButton(R.string.cancel, null)
				.create().show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.kitchen_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// After finish() the break falls through to super.onOptionsItemSelected; only the add
			// item returns true directly.
			case android.R.id.home :
				finish();
				break;
			case R.id.addtion_item :
				addNewPrinter ();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/********
	 * 添加新的网络打印机
	 * */
	private void addNewPrinter() {
		final View ftypeView = LayoutInflater.from(KitchenPrintersActivity.this)
				.inflate(R.layout.add_kitchenprinter, null);
		new AlertDialog.Builder(KitchenPrintersActivity.this)
				.setTitle("添加打印机").setView(ftypeView)
				.setIcon(R.drawable.a_content_new)
				.setPositiveButton(
						"确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								// The fields are read from the inflated view at confirm time, so
								// they hold what the user typed. An empty name or ip, or a port
								// that is unparsable or not above 0, drops the input without a
								// message.
								final EditText etprintername = (EditText) ftypeView
										.findViewById(R.id.et_printername);
								final EditText etip = (EditText) ftypeView
										.findViewById (R.id.et_printerip);
								final EditText etport = (EditText) ftypeView
										.findViewById (R.id.et_printerport);
								final Spinner spinnerpwidth = (Spinner) ftypeView.findViewById (R.id.sp_printerwidth);
								int kwidth = 58;
								if (1 == spinnerpwidth.getSelectedItemPosition ()) {
									kwidth = 80;
								}
								String pname = GlobalVar.clearSpecialSymbols (etprintername.getText ().toString ());
								String ip = GlobalVar.clearSpecialSymbols (etip.getText ().toString ());
								int kport = 0;
								try {
									kport = Integer.parseInt (etport.getText ().toString ());
								} catch (Exception e) {
								}
								if (pname.isEmpty () || ip.isEmpty () || kport <= 0) {
									return;
								}
								writeNewKitchenPrinterToDb(
										pname,
										ip,
										kport,
										kwidth);
							}
						})
				.setNegativeButton("取消",null)
				.setCancelable(false)
				.show();
	}

	// 添加新的打印机到数据库
	protected boolean writeNewKitchenPrinterToDb(String ktypename, String ip, int port, int width) {
		/* 向服务器提交插入kitchen-printer */

		String urlpath = "code=insert-kprinter&phone=" + GlobalVar.current_phone
				+ "&"
				+ "name=" + GlobalVar.encodeUtf8(ktypename) + "&"
				+ "netip=" + ip + "&"
				+ "netport=" + port + "&"
				+ "width=" + width + "&"
				+ "online=0&"
				+ "info=";

		// The post runs asynchronously, so the false returned below does not reflect the outcome.
		// The reply reaches AUKPrinterToServerTask.onPostExecute with isAdd true, which appends
		// the new item. Only the name passes through encodeUtf8, and online is always sent as 0.
		new AUKPrinterToServerTask (true).execute (urlpath);

		return false;
	}

	// 更新打印机信息到数据库
	protected boolean updateKitchenPrinterToDb(int kprinterid, String ktypename, String ip, int port, int width) {

		/* 向服务器提交更新kitchen-printer */
		String urlpath = "code=update-kprinter&phone=" + GlobalVar.current_phone
				+ "&"
				+ "kprinterid=" + kprinterid + "&"
				+ "name=" + GlobalVar.encodeUtf8(ktypename) + "&"
				+ "netip=" + ip + "&"
				+ "netport=" + port + "&"
				+ "width=" + width + "&"
				+ "online=0&"
				+ "info=";

		// isAdd false makes onPostExecute overwrite the existing item with the reply's id instead
		// of appending a new one.
		new AUKPrinterToServerTask (false).execute (urlpath);

		return false;
	}

	// 获取网络打印机
	private void getKitchenPrinters() {
		// Redraws first so added or removed items appear at once, then starts a state check for
		// every printer.
		mAdapter.notifyDataSetChanged ();
		getKitchenPrintersStates();
	}

	// 线程刷新状态
	private void getKitchenPrintersStates() {
		for (int i = 0; i < GlobalVar.kprinterItems.size(); i++) {
			// Each printer gets its own thread through refreshPrinterState, so the checks run side
			// by side and may finish in any order.
			refreshPrinterState (GlobalVar.kprinterItems.get (i));
		}
	}

	private class KPAdapter extends BaseAdapter {

		private LayoutInflater factory = null;
		private final Context mContext;
		public KPAdapter(Context paramContext) {
			super();
			this.mContext = paramContext;
			this.factory = LayoutInflater.from(paramContext);
		}
		@Override
		public int getCount() {
			return GlobalVar.kprinterItems.size();
		}
		@Override
		public Object getItem (int paramInt) {
			return GlobalVar.kprinterItems.get (paramInt);
		}
		@Override
		public long getItemId (int paramInt) {
			// Returns the position as the id; the printer id is put on the row view in getView
			// instead.
			return paramInt;
		}
		@Override
		public View getView (int paramInt, View paramView, ViewGroup paramViewGroup) {
			KPrinterItem kpitem = GlobalVar.kprinterItems.get (paramInt);
			if (paramView == null) {
				paramView = this.factory.inflate (R.layout.kprinter_item, null);
			}
			paramView.setId (kpitem.getId ());
			String sl = "58mm";
			if (80 == kpitem.getWidth()) {
				sl = "80mm";
			}
			((TextView) paramView.findViewById(R.id.tv_kpname)).setText (kpitem.getName () + " (" +
					sl + ")" + "\n" +
					kpitem.getNetip() + " (" +
					kpitem.getNetport() + ")");
			TextView tbPs = (TextView) paramView.findViewById (R.id.tv_kpstate);
			// -1 shows in-progress in blue, 1 online in green, and any other value offline in red.
			if (-1 == kpitem.getOnline())
			{
				tbPs.setTextColor(Color.BLUE);
				tbPs.setText("获取中...");
			}
			else if (1 == kpitem.getOnline()) {
				tbPs.setTextColor(getResources().getColor(R.color.applegreen));
				tbPs.setText("在线");
			} else {
				tbPs.setTextColor(Color.RED);
				tbPs.setText("脱机");
			}

			return paramView;
		}
	}

	private class DelKPrinterToServerTask extends AsyncTask<String, Void, String> {
		private int _kprinterid = -1;
		public DelKPrinterToServerTask(int kprinterid) {
			_kprinterid = kprinterid;
		}
		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog (KitchenPrintersActivity.this, "正在删除数据...");
		}
		@Override
		protected void onPostExecute(String result) {
			ProgressDialogUtil.dismiss ();
			// A null reply, or any reply without "success", counts as failure and leaves the local
			// list and display unchanged.
			if ((result == null) || !result.contains ("success")) {
				Toast.makeText(KitchenPrintersActivity.this, "数据删除失败?", Toast.LENGTH_SHORT).show();
				return;
			}
			// The item is found by the id given at construction. If no item has that id, only the
			// redraw and recheck happen.
			KPrinterItem kpi = GlobalVar.getKPrinterItemByPrinterId (_kprinterid);
			if (kpi != null) {
				GlobalVar.kprinterItems.remove (kpi);
			}
			getKitchenPrinters();
		}
		@Override
		protected String doInBackground (String... args) {
			return WebPostAndroidWorker.doInBackground (WebPostAndroidWorker.weburl_innpage, args[0]);  /* submit url */
		}
	}

	private class AUKPrinterToServerTask extends AsyncTask<String, Void, String> {
		private boolean _isadd = true;
		public AUKPrinterToServerTask(boolean isAdd) {
			_isadd = isAdd;
		}
		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog (KitchenPrintersActivity.this, "正在保存数据...");
		}
		@Override
		protected void onPostExecute(String result) {
			ProgressDialogUtil.dismiss ();
			// The reply must be a JSON object with id, name, netip, netport, online, width and
			// info. A missing key or a non-object reply throws into the catch and shows the
			// save-failed toast.
			if (result.length () > 0) {
				try {
					JSONObject json = (JSONObject) new JSONTokener(result).nextValue();
					int id = json.getInt ("id");
					String name = json.getString ("name");
					String netip = json.getString ("netip");
					int netport = json.getInt ("netport");
					int online = json.getInt ("online");
					int width = json.getInt ("width");
					String info = json.getString ("info");
					KPrinterItem newkpitem = new KPrinterItem();
					newkpitem.setId (id);
					newkpitem.setName (name);
					newkpitem.setNetip (netip);
					newkpitem.setNetport (netport);
					newkpitem.setOnline (online);
					newkpitem.setWidth (width);
					newkpitem.setInfo (info);
					// For an edit, the reply's id selects the item that cloneFrom updates, and
					// nothing changes if no item has that id. For an add, the new item is appended
					// to the end.
					if (!_isadd)
					{
						KPrinterItem kpi = GlobalVar.getKPrinterItemByPrinterId (id);
						if (kpi != null) {
							kpi.cloneFrom (newkpitem);
						}
					} else {
						GlobalVar.kprinterItems.add (newkpitem);
					}
				} catch (Exception e) {
					Toast.makeText (KitchenPrintersActivity.this, "数据保存失败?", Toast.LENGTH_SHORT).show();
				}
				// Runs even after a parse failure, so the states are rechecked either way; an
				// empty reply skips it.
				getKitchenPrinters();
			} else {
				Toast.makeText (KitchenPrintersActivity.this, "数据保存失败?", Toast.LENGTH_SHORT).show();
			}
		}
		@Override
		protected String doInBackground (String... args) {
			return WebPostAndroidWorker.doInBackground (WebPostAndroidWorker.weburl_innpage, args[0]);  /* submit url */
		}
	}

	// 刷新状态
	private void refreshPrinterState(KPrinterItem kpItem) {
		// -1 shows "fetching" on the row at once. The thread below then runs the check and posts
		// 10017 so the handler redraws with the new value.
		kpItem.setOnline(-1);
		mAdapter.notifyDataSetChanged();

		Thread thread = new Thread (new Runnable() {
			@Override
			public void run () {
				kpItem.checkPrinterState();
				Message msg = new Message();
				msg.what = 10017;
				mHandler.sendMessage(msg);
			}
		});
		thread.start ();
	}

	// 获取当前ip
	private String getCurrentIpAddress() {
		String ip = null;
		WifiManager wifiManager = (WifiManager) getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();

		ip = intToIp(ipAddress);
		return ip;
	}

	private String intToIp(int ipAddress) {
		return (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "."
				+ ((ipAddress >> 16) & 0xFF) + "."
				+ (ipAddress >> 24 & 0xFF);
	}
}
