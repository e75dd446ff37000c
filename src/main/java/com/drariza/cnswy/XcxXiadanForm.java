/*
 * Shows the current phone's order records from the server in a list, split by a two-button segment
 * into classify 1 and classify 0. onCreate sets up the views, registers a receiver for the
 * "changebill" broadcast and starts the first query. Each query runs GetXcxXiadanData, which posts
 * to the server, refills xxwaterList from the JSON reply and calls showDataInPanel to rebuild the
 * rows. Each row view and its buttons carry their list index as their view id, and the click
 * listeners use that id to find the item. The delete and clear tasks change xxwaterList only after
 * the server answers "success", then redraw.
 */
package com.drariza.cnswy;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drariza.alipush.SwyActivity;
import com.drariza.function.SegmentControlView;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.structs.ChooseItem;
import com.drariza.structs.xxwateritem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class XcxXiadanForm extends SwyActivity {

	private LinearLayout main_listLayout = null;
	private Button bt_clearallButton = null;
	private Button bt_refreshButton = null;

	/**
	 * Holds every parsed record of both classify values, in server order; row ids are indexes into
	 * this list, so the rows must be rebuilt whenever it changes.
	 */
	private List<xxwateritem> xxwaterList = new ArrayList<xxwateritem>();

	/**
	 * Starts at 1 to match segment 0 being selected in onCreate; the segment listener maps index 0
	 * to 1 and index 1 to 0.
	 */
	private int m_classify = 1;

	// 广播接收器
	private RefrshStateBroadcastReceiver mBroadcastReceiver = new RefrshStateBroadcastReceiver();

	// 定义内部的广播接收器
	private class RefrshStateBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only this action is added to the filter in registerBoradcastReceiver, and it
			// triggers a full re-query from the server.
			if (action.compareTo("com.drariza.broadcast.msg.changebill") == 0) {
				XcxXiadanForm.this.queryXcxXdDatas();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (GlobalVar.is_landscape)
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.xcxxiadan);
		setTitle("下单数据");

		ActionBar actionBar = this.getActionBar();
		// The mask limits the change to the home-as-up bit, and XOR flips it: if the current
		// options lack the bit, it is turned on, and if they have it, it is turned off.
		actionBar.setDisplayOptions(
				actionBar.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP); // 切换返回图标的显示

		TextView tv_downbillstate = (TextView)findViewById(R.id.tv_downbillstate);
		tv_downbillstate.setText(GlobalVar._is_maindevice?"只显示24小时内数据，点击每一行可以查看详细":"只显示24小时内数据，可在主机上补打厨单");

		main_listLayout = (LinearLayout) findViewById(R.id.xcxxd_list_layout);

		SegmentControlView segmentControlView = (SegmentControlView) findViewById(R.id.segmentControlView);
		segmentControlView.setViewWidthPx(dp2px(80));
		segmentControlView.setViewHeightPx(dp2px(30));
		segmentControlView.initData(new String[] { "堂食", "小程序" });
		segmentControlView.btnClick(0);
		segmentControlView.setSegmentControlViewViewOnClickListener(new SegmentControlView.SegmentControlViewOnClickListener() {
			@Override
			public void onBtnClickReturn(int index) {
				// Switching segments only filters the records already loaded by classify; nothing
				// is fetched again.
				XcxXiadanForm.this.m_classify = (index==0?1:0);
				XcxXiadanForm.this.showDataInPanel();
			}
		});

		bt_clearallButton = (Button) findViewById(R.id.bt_xcxxd_clear);
		bt_clearallButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				// The dialog opens only if records of either classify are loaded, so it can open
				// even when the visible segment is empty.
				if (XcxXiadanForm.this.xxwaterList.size()>0) {
					AlertDialog.Builder dlg = new AlertDialog.Builder(XcxXiadanForm.this, R.style.customDialog);
					dlg.setTitle("全部忽略").setMessage("全部忽略后数据将无法恢复！\n\n是否忽略？")
							.setPositiveButton(R.string.btnstrok,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											XcxXiadanForm.this.clearAllXcxXdDatas();
										}
									})
							.setNegativeButton(R.string.cancel, null).create().show();
				}
			}
		});
		// Only the main device may clear everything; other devices hide the button.
		if(!GlobalVar._is_maindevice){
			bt_clearallButton.setVisibility(View.GONE);
		}

		bt_refreshButton = (Button) findViewById(R.id.bt_xcxxd_refresh);
		bt_refreshButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				XcxXiadanForm.this.queryXcxXdDatas();
			}
		});

		// The receiver is registered before the first query and is unregistered in onDestroy.
		registerBoradcastReceiver();
		this.queryXcxXdDatas();
	}

	private int dp2px(float dp) {
		// Adding 0.5 before the int cast rounds to the nearest pixel: 80 dp at density 2.0 gives
		// 160.5, which becomes 160; 30 dp at density 1.5 gives 45.5, which becomes 45.
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * 异步查询下单数据项
	 */
	private class GetXcxXiadanData extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... params) {
			String result = "";
			result = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_xcxxiadanpage,
					"code=get-xcxxiadan-waters&phone=" + GlobalVar.current_phone);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// The list is cleared first, so a null or empty reply leaves an empty panel. If a
			// parse error happens partway through, the records added so far stay in the list and
			// are still drawn after the alert.
			XcxXiadanForm.this.xxwaterList.clear();
			if (result != null && result.length() > 0) {
				try {
					JSONTokener jsonTokener = new JSONTokener(result);
					JSONObject jsonObject = (JSONObject) jsonTokener
							.nextValue();

					JSONArray waters = jsonObject.getJSONArray("xxwaters");
					for (int i = 0; i < waters.length(); i++) {
						JSONObject item = waters.getJSONObject(i);
						int idid = item.getInt("id");
						String seatCodeId = item.getString("seatcodeid");
						String billString = item.getString("billstring");
						int type = item.getInt("type");
						float money = (float) item.getDouble("money");
						// The customer name is never read from the reply and always stays empty,
						// including when it is passed to the reprint task.
						String wmUserName = "";
						String wmPhone = item.getString("wmphone");
						String wmAddress = item.getString("wmaddress");
						String paihao = item.getString("paihao");
						String wmTime = item.getString("wmtime");
						String waterDt = item.getString("waterdt");
						String staffName = item.getString("staffname");
						// A missing classify becomes 0, so such records appear under the second
						// segment. printed is true only when the field is present and equals 1.
						int classify = !item.isNull("classify")?item.getInt("classify"):0;
						String remarks = !item.isNull("remarks")?item.getString("remarks"):"";
						boolean printed = !item.isNull("printed") && item.getInt("printed")==1;

						// Records whose seat code has no local seat are dropped, because
						// addItemToTablelayout calls getName on that lookup without a null check.
						if(GlobalVar.getSeatItemByCodeId(seatCodeId) == null) continue;

						xxwateritem xitem = new xxwateritem();
						xitem.id = idid;
						xitem.seatcodeid = seatCodeId;
						xitem.billstring = billString;
						xitem.type = type;
						xitem.money = money;
						xitem.wmusername = wmUserName;
						xitem.wmphone = wmPhone;
						xitem.wmaddress = wmAddress;
						xitem.wmtime = wmTime;
						xitem.paihao = paihao;
						xitem.waterdt = waterDt;
						xitem.staffname = staffName;
						xitem.classify = classify;
						xitem.remarks = remarks;
						xitem.printed = printed;

						XcxXiadanForm.this.xxwaterList.add(xitem);
					}
				} catch (Exception ex) {
					Log.e("XcxXiadanForm", "下单数据解析失败", ex);
					AlertDialog alertDialog = new AlertDialog.Builder(XcxXiadanForm.this, R.style.customDialog)
							.setMessage("下单数据读取失败，显示的数据可能不完整!")
							.setPositiveButton(R.string.okay, null)
							.create();
					alertDialog.setCanceledOnTouchOutside(true);
					alertDialog.show();
				}
			}
			// Runs in every case, including after an empty reply or a parse failure, so the panel
			// always reflects the list.
			XcxXiadanForm.this.showDataInPanel();
		}
	}

	// 显示数据
	private void showDataInPanel() {
		this.main_listLayout.removeAllViews();
		// 显示下单数据
		for (int i = 0; i < this.xxwaterList.size(); ++i) {
			// Walks the list from the end so the last record is drawn first. With size 3, i = 0
			// picks xx = 2. The real index xx is passed on so that row ids still point at the
			// right list entries.
			int xx = this.xxwaterList.size() - 1 - i;
			xxwateritem item = this.xxwaterList.get(xx);
			if(item.classify == m_classify){
				addItemToTablelayout(this.main_listLayout, item, xx);
			}
		}
	}

	// 返回单据中的出品数量和
	float getFoodCount(String billString) {
		// Adds up the counts of every decoded bill line; a bill with no lines yields 0.
		List<ChooseItem> kc = GlobalVar.DecodeBillFromXml(billString);
		float jj = 0;
		for (ChooseItem ci : kc) {
			jj += ci.getCounts();
		}
		return jj;
	}

	// 返回单据中的出品名称详情
	String getFoodNames(String billString) {
		String names = "";
		List<ChooseItem> kc = GlobalVar.DecodeBillFromXml(billString);
		for (ChooseItem ci : kc) {
			// Puts a comma before each name except the first, so the result is a comma-separated
			// list of food names.
			if (names != "")
				names += ",";
			names += ci.getFoodItem().getName();
		}
		return names;
	}

	// 动态的，增加一条客厨数据
	private void addItemToTablelayout(LinearLayout tableLayout,
			xxwateritem item, int rowIdx) {
		LayoutInflater inflater = getLayoutInflater();
		View newItemView = (View) inflater.inflate(R.layout.xcxxd_data_item, null);

		Drawable selectordrawable = getResources().getDrawable(
				R.drawable.tablerowselector);
		newItemView.setBackground(selectordrawable);

		// 获得座位名称
		((TextView) newItemView.findViewById(R.id.tv_xcxxdname))
				.setText(GlobalVar.getSeatItemByCodeId(item.seatcodeid).getName());

		((TextView) newItemView.findViewById(R.id.tv_xcxxdtime)).setText(item.staffname+" "+item.waterdt.substring(5, 16));

		TextView tv_xcxxdmoney = (TextView)newItemView.findViewById(R.id.tv_xcxxdmoney);
		TextView tv_xcxxdkcwm = (TextView)newItemView.findViewById(R.id.tv_xcxxdkcwm);

		float jj = 0;
		// A positive amount is shown as money. Otherwise the row shows the summed item count of
		// the bill, formatted by getSmartF.
		if(item.money>0){
			tv_xcxxdmoney.setText("¥"+item.money);
		}else{
			jj = getFoodCount(item.billstring);
			tv_xcxxdmoney.setText("出品:" + GlobalVar.getSmartF(jj));
		}

		// The seat codes -1001 and -1002 are handled separately: the first shows the paihao and
		// the second shows the delivery phone and address. Any other seat lists the food names,
		// plus the remarks when they are not empty.
		if (item.seatcodeid.compareTo("-1001") == 0) {
			// 排号
			tv_xcxxdkcwm.setText("牌号:" + item.paihao);
		} else if (item.seatcodeid.compareTo("-1002") == 0) {
			// 外卖

			tv_xcxxdkcwm.setText("配送:" + item.wmphone + "," + item.wmaddress);
		}else{
			// 客厨
			String names = getFoodNames(item.billstring);
			if(!item.remarks.equals("")){
				names+="\n备注:"+item.remarks;
			}
			tv_xcxxdkcwm.setText(names);
		}

		// 补打
		Button bt_xcxxdprint = (Button) newItemView.findViewById(R.id.bt_xcxxdprint);
		// 忽略
		Button bt_xcxxdclear = (Button) newItemView.findViewById(R.id.bt_xcxxdclear);
		// 注册补打按钮事件
		bt_xcxxdprint.setId(rowIdx);
		bt_xcxxdprint.setOnClickListener(new onBprinterItemClickListener());

		bt_xcxxdclear.setId(rowIdx);
		bt_xcxxdclear.setOnClickListener(new onXDeleteItemClickListener());

		// On other devices the reprint and ignore buttons are hidden, which leaves only the row
		// click to open details.
		if(!GlobalVar._is_maindevice){
			bt_xcxxdprint.setVisibility(View.GONE);
			bt_xcxxdclear.setVisibility(View.GONE);
		}

		newItemView.setClickable(true);
		newItemView.setId(rowIdx);
		newItemView.setOnClickListener(new OnTableRowClickListener());
		tableLayout.addView(newItemView);

		// 中间的分割线
		View splitterView = new View(this);
		splitterView.setBackgroundColor(Color.GRAY);
		// Adds a gray divider one pixel high after every row.
		splitterView.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, 1));
		tableLayout.addView(splitterView);
	}

	// 桌位数据项点击事件
	public class OnTableRowClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int rowidx = v.getId();
			xxwateritem item = XcxXiadanForm.this.xxwaterList.get(rowidx);
			Intent intent = new Intent(XcxXiadanForm.this, ImXdDialog.class);
			// Passes the record itself as an extra, so xxwateritem must be Serializable or
			// Parcelable for this putExtra overload to compile.
			intent.putExtra("xxitem", item);
			XcxXiadanForm.this.startActivity(intent);
		}
	}

	// 补打点击事件
	private class onBprinterItemClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int rowid = v.getId();

			xxwateritem item = XcxXiadanForm.this.xxwaterList.get(rowid);

			// The reprint is queued only on the main device when jabberserver exists; otherwise
			// the click does nothing and shows nothing.
			if (GlobalVar._is_maindevice
					&& GlobalVar.jabberserver != null) {
				// 补打
				GlobalVar.jabberserver.addKitchenPrintTask(item.billstring,
						item.seatcodeid, item.type, item.wmusername, item.wmphone,
						item.wmaddress, item.wmtime, item.paihao, item.staffname, item.remarks);
				Log.d("ServeOneJabber", "一个厨房打印机任务投入到队列");

				// 提示打印任务已提交
				AlertDialog alertDialog = new AlertDialog.Builder(XcxXiadanForm.this, R.style.customDialog)
						.setMessage("厨单打印任务已提交!")
						.setPositiveButton(R.string.okay, null)
						.create();
				alertDialog.setCanceledOnTouchOutside(true);
				alertDialog.show();
			}
		}
	}

	/**
	 * 删除(忽略)下单数据任务类
	 *
	 */
	private class DelXcxXiadanData extends AsyncTask<Void, Void, String> {
		/**
		 * Keeps the record object rather than its index, so removal after the server replies still
		 * finds the right entry even if the list was redrawn in the meantime.
		 */
		private xxwateritem _xxwitem = null;

		public DelXcxXiadanData(xxwateritem item) {
			this._xxwitem = item;
		}

		protected String doInBackground(Void... params) {
			String result = "";
			int id = this._xxwitem.id;
			result = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_xcxxiadanpage,
					"code=remove-one-xcxxiadan-water&phone=" + GlobalVar.current_phone
					+ "&waterid=" + id);

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// A null reply, or any reply other than "success", leaves the list and the panel
			// unchanged.
			if (result == null)
				return;

			if (result.compareTo("success") == 0) {
				// Removes the record by object, then redraws so the remaining rows get fresh index
				// ids.
				XcxXiadanForm.this.xxwaterList.remove(this._xxwitem);
				XcxXiadanForm.this.showDataInPanel();
			}
		}
	}

	/**
	 * 清除所有(忽略所有)数据任务类
	 *
	 */
	private class ClearXcxXiadanData extends AsyncTask<Void, Void, String> {
		protected String doInBackground(Void... params) {
			String result = "";
			result = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_xcxxiadanpage,
					"code=remove-all-water&phone=" + GlobalVar.current_phone);

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			if (result == null)
				return;

			if (result.compareTo("success") == 0) {
				// Drops all records of both classify values, not only those in the visible
				// segment.
				XcxXiadanForm.this.xxwaterList.clear();
				XcxXiadanForm.this.showDataInPanel();
			}
		}
	}

	// 删除事件
	private class onXDeleteItemClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Unlike clear-all, a single ignore starts the server request at once, with no
			// confirmation dialog.
			xxwateritem item = XcxXiadanForm.this.xxwaterList.get(v.getId());
			(new DelXcxXiadanData(item)).execute();
		}
	}

	/**
	 * 查询小程序下单数据
	 */
	private void queryXcxXdDatas() {
		GetXcxXiadanData getXcxXiadanData = new GetXcxXiadanData();
		getXcxXiadanData.execute();
	}

	/**
	 * 清除全部小程序下单数据
	 */
	private void clearAllXcxXdDatas() {
		ClearXcxXiadanData clearXcxXiadanData = new ClearXcxXiadanData();
		clearXcxXiadanData.execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.back_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Falls through so that both the action-bar home icon and the menu back item close the
		// activity.
		case android.R.id.home:// 点击返回图标事件
		case R.id.mback_item:
			XcxXiadanForm.this.finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Matches the registration made in onCreate; the receiver must not stay registered after
		// the activity is destroyed.
		this.unregisterReceiver(this.mBroadcastReceiver);
		super.onDestroy();
	}

	/*
	 * 动态注册广播接收器
	 */
	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();
		myIntentFilter.addAction("com.drariza.broadcast.msg.changebill");
		registerReceiver(this.mBroadcastReceiver, myIntentFilter);
	}
}
