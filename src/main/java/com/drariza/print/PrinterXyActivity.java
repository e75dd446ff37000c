package com.drariza.print;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.structs.BPrinterItem;
import com.drariza.utils.DevicePermissionUtil;
import com.drariza.utils.ProgressDialogUtil;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 添加或修改主机的芯烨蓝牙打印机：名称、地址(从BluetoothDeviceList选择)、58/80mm。
 * 添加的是第一台打印机且还没有账单打印机时，它同时成为账单打印机。保存后返回821。
 */
public class PrinterXyActivity extends SwyActivity {
	public final static int RESULT_PRINTER_SAVED = 821;
	private final static int REQUEST_ENABLE_BT = 0;
	private final static int REQUEST_CONNECT_DEVICE = 2;
	private final static int request_askbluetoothpermission = 126;
	
	private boolean _isadd = true;
	private BPrinterItem bprinterItem = null;
	
	private EditText et_printername = null;
	private TextView tv_printeraddress = null;
	private Spinner sp_printerwidth = null;
	private String btaddress = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (GlobalVar.is_landscape) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.printerxy);
		
		Intent intent = getIntent();
		_isadd = intent.getBooleanExtra("addorupdate", true);
		if (!_isadd) {
			bprinterItem = GlobalVar.getBPrinterItemByPrinterId(intent.getIntExtra("bprinterid", -1));
			if (bprinterItem == null) {
				_isadd = true;
			}
		}
		setTitle(_isadd ? "添加蓝牙打印机" : "修改蓝牙打印机");
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(actionBar.getDisplayOptions() ^
				ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
		
		et_printername = (EditText) findViewById(R.id.et_printername);
		tv_printeraddress = (TextView) findViewById(R.id.tv_printeraddress);
		sp_printerwidth = (Spinner) findViewById(R.id.sp_printerwidth);
		if (bprinterItem != null) {
			et_printername.setText(bprinterItem.getName());
			btaddress = bprinterItem.getAddress();
			sp_printerwidth.setSelection(80 == bprinterItem.getType() ? 1 : 0);
		}
		showAddress();
		
		Button bt_choosedevice = (Button) findViewById(R.id.bt_choosedevice);
		bt_choosedevice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (DevicePermissionUtil.checkHadBluetoothPermission(PrinterXyActivity.this)) {
					getBluetoothDevice();
				} else {
					new AlertDialog.Builder(PrinterXyActivity.this)
							.setTitle("蓝牙使用授权")
							.setMessage(getResources().getString(R.string.askbluetoothpermission))
							.setCancelable(false)
							.setPositiveButton(R.string.grant, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ActivityCompat.requestPermissions(PrinterXyActivity.this,
											new String[]{Manifest.permission.BLUETOOTH_CONNECT,},
											request_askbluetoothpermission);
								}
							})
							.setNegativeButton(R.string.unagree, null)
							.show();
				}
			}
		});
		
		Button bt_saveprinter = (Button) findViewById(R.id.bt_saveprinter);
		bt_saveprinter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				savePrinter();
			}
		});
	}
	
	private void showAddress() {
		if (btaddress != null) {
			tv_printeraddress.setText("打印机地址：" + btaddress);
		} else {
			tv_printeraddress.setText("还没有选择蓝牙打印机");
		}
	}
	
	private void getBluetoothDevice() {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "Bluetooth is not supported by the device", Toast.LENGTH_SHORT).show();
		} else if (!mBluetoothAdapter.isEnabled()) {
			startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
		} else {
			startActivityForResult(new Intent(this, BluetoothDeviceList.class), REQUEST_CONNECT_DEVICE);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (REQUEST_ENABLE_BT == requestCode) {
			if (resultCode == Activity.RESULT_OK) {
				startActivityForResult(new Intent(this, BluetoothDeviceList.class), REQUEST_CONNECT_DEVICE);
			} else {
				Toast.makeText(this, R.string.bluetooth_is_not_enabled, Toast.LENGTH_SHORT).show();
			}
		} else if (REQUEST_CONNECT_DEVICE == requestCode && resultCode == Activity.RESULT_OK) {
			String btname = data.getExtras().getString("btname");
			btaddress = data.getExtras().getString("btaddress");
			if (et_printername.getText().toString().trim().isEmpty() && btname != null) {
				et_printername.setText(btname);
			}
			showAddress();
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (request_askbluetoothpermission == requestCode) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				getBluetoothDevice();
			} else {
				Toast.makeText(this, "未授权?", Toast.LENGTH_LONG).show();
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	// 保存到服务器
	private void savePrinter() {
		String name = GlobalVar.clearSpecialSymbols(et_printername.getText().toString().trim());
		if (name.isEmpty()) {
			Toast.makeText(this, "打印机名称不能为空?", Toast.LENGTH_SHORT).show();
			return;
		}
		if (btaddress == null) {
			Toast.makeText(this, "请先选择蓝牙打印机", Toast.LENGTH_SHORT).show();
			return;
		}
		int width = (1 == sp_printerwidth.getSelectedItemPosition()) ? 80 : 58;
		String urlpath = "code=au-bprinter&phone=" + GlobalVar.current_phone
				+ "&bprinterid=" + (_isadd ? -1 : bprinterItem.getId())
				+ "&name=" + GlobalVar.encodeUtf8(name)
				+ "&address=" + btaddress
				+ "&ispair=1"
				+ "&type=" + width
				+ "&online=0"
				+ "&info=";
		new AUBPrinterToServerTask().execute(urlpath);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	private class AUBPrinterToServerTask extends AsyncTask<String, Void, String> {
		private boolean _isbillprinter = false;
		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(PrinterXyActivity.this, "正在保存数据...");
		}
		@Override
		protected String doInBackground(String... args) {
			String result = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_innpage, args[0]);
			// 还没有账单打印机时，新添加的蓝牙打印机作为账单打印机
			if (_isadd && -1 == GlobalVar.billhuacaiPItem.getPrinterid()) {
				try {
					JSONObject json = (JSONObject) new JSONTokener(result).nextValue();
					String put = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_innpage,
							"code=put-bill-printer&phone=" + GlobalVar.current_phone + "&printertype=2&printerid=" + json.getInt("id"));
					_isbillprinter = (put.compareTo("success") == 0);
				} catch (Exception e) {
				}
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			ProgressDialogUtil.dismiss();
			try {
				JSONObject json = (JSONObject) new JSONTokener(result).nextValue();
				BPrinterItem newbpitem = new BPrinterItem();
				newbpitem.setId(json.getInt("id"));
				newbpitem.setName(json.getString("name"));
				newbpitem.setAddress(json.getString("address"));
				newbpitem.setIspair(json.getInt("ispair"));
				newbpitem.setType(json.getInt("type"));
				newbpitem.setOnline(json.getInt("online"));
				newbpitem.setInfo(json.getString("info"));
				if (_isadd) {
					GlobalVar.bprinterItems.add(newbpitem);
				} else {
					// 地址可能改变，先断开旧的连接
					bprinterItem.disconnectFromBluetoothPrinter();
					bprinterItem.cloneFrom(newbpitem);
				}
				if (_isbillprinter) {
					GlobalVar.billhuacaiPItem.setPrinttype(2);
					GlobalVar.billhuacaiPItem.setPrinterid(newbpitem.getId());
				}
			} catch (Exception e) {
				Toast.makeText(PrinterXyActivity.this, "数据保存失败?", Toast.LENGTH_SHORT).show();
				return;
			}
			Toast.makeText(PrinterXyActivity.this, "蓝牙打印机已保存", Toast.LENGTH_SHORT).show();
			setResult(RESULT_PRINTER_SAVED);
			finish();
		}
	}
}
