package com.drariza.print;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.structs.BPrinterItem;
import com.drariza.utils.PrinterStruct;
import com.drariza.utils.ProgressDialogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 主机的打印机管理：网络、云、蓝牙打印机，出品分类打印机，账单与划菜打印机，购买卷纸与打印机
 */
public class PrintersManage extends SwyActivity {
	private final static int ITEM_KITCHEN = 0;
	private final static int ITEM_CLOUD = 1;
	private final static int ITEM_BLUETOOTH = 2;
	private final static int ITEM_FTYPE = 3;
	private final static int ITEM_BILL = 4;
	private final static int ITEM_HUACAI = 5;
	private final static int ITEM_BUYPAPER = 6;
	private final static int ITEM_BUYPRINTER = 7;
	
	private ListView mlistView = null;
	private List<String> itemlist = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (GlobalVar.is_landscape) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.printersmanage);
		setTitle("打印机管理");
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(actionBar.getDisplayOptions() ^
				ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
		
		mlistView = (ListView) findViewById(R.id.lv_printersmanage);
		mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, itemlist);
		mlistView.setAdapter(mAdapter);
		mlistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				switch (position) {
					case ITEM_KITCHEN :
						startActivity(new Intent(PrintersManage.this, KitchenPrintersActivity.class));
						break;
					case ITEM_CLOUD :
						startActivity(new Intent(PrintersManage.this, CloudPrintersBefore.class));
						break;
					case ITEM_BLUETOOTH :
						chooseBluetoothPrinter();
						break;
					case ITEM_FTYPE :
						startActivity(new Intent(PrintersManage.this, FTypePrinterSetActivity.class));
						break;
					case ITEM_BILL :
						choosePrinter(true);
						break;
					case ITEM_HUACAI :
						choosePrinter(false);
						break;
					case ITEM_BUYPAPER :
						startActivity(new Intent(PrintersManage.this, BuyPaperActivity.class));
						break;
					case ITEM_BUYPRINTER :
						startActivity(new Intent(PrintersManage.this, BuyPrinterActivity.class));
						break;
				}
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		loadItems();
	}
	
	private void loadItems() {
		itemlist.clear();
		itemlist.add("网络打印机 (" + GlobalVar.kprinterItems.size() + ")");
		itemlist.add("云打印机 (" + GlobalVar.yprinterItems.size() + ")");
		itemlist.add("蓝牙打印机 (" + GlobalVar.bprinterItems.size() + ")");
		itemlist.add("出品分类打印机设置");
		itemlist.add("账单打印机：" + getPrinterName(GlobalVar.billhuacaiPItem.getPrinttype(), GlobalVar.billhuacaiPItem.getPrinterid()));
		itemlist.add("划菜打印机：" + getPrinterName(GlobalVar.billhuacaiPItem.getHuacaiptype(), GlobalVar.billhuacaiPItem.getHuacaipid()));
		itemlist.add("购买卷纸");
		itemlist.add("购买打印机");
		mAdapter.notifyDataSetChanged();
	}
	
	// 按种类与编号找打印机的名称
	private String getPrinterName(int type, int id) {
		List<PrinterStruct.PrinterItem> items = new PrinterStruct().getPrinterItems();
		for (PrinterStruct.PrinterItem item : items) {
			if (item.type == type && item.id == id) {
				return item.name;
			}
		}
		return items.get(0).name;
	}
	
	// 蓝牙打印机：没有时直接添加，有时选择修改或添加
	private void chooseBluetoothPrinter() {
		if (GlobalVar.bprinterItems.size() == 0) {
			Intent intent = new Intent(this, PrinterXyActivity.class);
			intent.putExtra("addorupdate", true);
			startActivity(intent);
			return;
		}
		final String[] names = new String[GlobalVar.bprinterItems.size() + 1];
		for (int i = 0; i < GlobalVar.bprinterItems.size(); i++) {
			BPrinterItem bpitem = GlobalVar.bprinterItems.get(i);
			names[i] = bpitem.getName() + " (" + bpitem.getAddress() + ")";
		}
		names[names.length - 1] = "添加蓝牙打印机";
		new AlertDialog.Builder(this)
				.setTitle("蓝牙打印机")
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(PrintersManage.this, PrinterXyActivity.class);
						if (which < GlobalVar.bprinterItems.size()) {
							intent.putExtra("addorupdate", false);
							intent.putExtra("bprinterid", GlobalVar.bprinterItems.get(which).getId());
						} else {
							intent.putExtra("addorupdate", true);
						}
						startActivity(intent);
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}
	
	// 选择账单打印机(isbill)或划菜打印机
	private void choosePrinter(final boolean isbill) {
		final List<PrinterStruct.PrinterItem> items = new PrinterStruct().getPrinterItems();
		String[] names = new String[items.size()];
		int checked = 0;
		int curtype = isbill ? GlobalVar.billhuacaiPItem.getPrinttype() : GlobalVar.billhuacaiPItem.getHuacaiptype();
		int curid = isbill ? GlobalVar.billhuacaiPItem.getPrinterid() : GlobalVar.billhuacaiPItem.getHuacaipid();
		for (int i = 0; i < items.size(); i++) {
			names[i] = items.get(i).name;
			if (items.get(i).type == curtype && items.get(i).id == curid) {
				checked = i;
			}
		}
		new AlertDialog.Builder(this)
				.setTitle(isbill ? "选择账单打印机" : "选择划菜打印机")
				.setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						PrinterStruct.PrinterItem item = items.get(which);
						String urlpath;
						if (isbill) {
							urlpath = "code=put-bill-printer&phone=" + GlobalVar.current_phone
									+ "&printertype=" + item.type + "&printerid=" + item.id;
						} else {
							urlpath = "code=put-huacai-printer&phone=" + GlobalVar.current_phone
									+ "&huacaiptype=" + item.type + "&huacaipid=" + item.id;
						}
						new PutPrinterToServerTask(isbill, item.type, item.id).execute(urlpath);
					}
				})
				.setNegativeButton("取消", null)
				.show();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	private class PutPrinterToServerTask extends AsyncTask<String, Void, String> {
		private boolean _isbill = true;
		private int _type = 0;
		private int _id = -1;
		public PutPrinterToServerTask(boolean isbill, int type, int id) {
			_isbill = isbill;
			_type = type;
			_id = id;
		}
		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(PrintersManage.this, "正在保存数据...");
		}
		@Override
		protected String doInBackground(String... args) {
			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_innpage, args[0]);
		}
		@Override
		protected void onPostExecute(String result) {
			ProgressDialogUtil.dismiss();
			// 服务器接受后才更新本地
			if (result.compareTo("success") == 0) {
				if (_isbill) {
					GlobalVar.billhuacaiPItem.setPrinttype(_type);
					GlobalVar.billhuacaiPItem.setPrinterid(_id);
				} else {
					GlobalVar.billhuacaiPItem.setHuacaiptype(_type);
					GlobalVar.billhuacaiPItem.setHuacaipid(_id);
				}
				loadItems();
			} else {
				Toast.makeText(PrintersManage.this, "数据保存失败?", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
