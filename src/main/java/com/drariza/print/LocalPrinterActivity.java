/*
 * Settings screen for a Bluetooth receipt printer: the user picks a device, its name and address
 * are saved in preferences, and the screen connects or disconnects it through the shared print
 * queue from GlobalVar.jabberserver, sends a test page, opens the cash drawer and stores a
 * bill-first switch. Picking a device runs from the add button through a permission check (with a
 * grant dialog) to getBluetoothDevice, an optional enable-Bluetooth request, the
 * BluetoothDeviceList screen, and finally onActivityResult, which saves the choice. Connecting
 * runs checkOpenBluetoothDevice on a worker thread and posts the outcome to mHandler, which
 * updates the status views on the UI thread.
 */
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
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.server.LocalPrintQunueBt;
import com.drariza.utils.DevicePermissionUtil;
import com.drariza.utils.PreferenceUtils;

public class LocalPrinterActivity extends SwyActivity {

	private TextView tv_printernameView = null;
	private TextView tv_printerlinkView = null;
	private Button bt_addprinter = null;
	private Button bt_connectprinter = null;
	private Button bt_delprinter = null;
	private Button bt_checkprint = null;
	
	/**
	 * Request code for the system enable-Bluetooth dialog; onActivityResult goes on to the device
	 * list when it returns RESULT_OK.
	 */
	public final static int REQUEST_ENABLE_BT_SCAN = 0;//扫描打开手机蓝牙
	public final static int REQUEST_ENABLE_BT_CONNECT = 0x1;//点餐打开手机蓝牙
	/**
	 * Request code for BluetoothDeviceList; its result carries the chosen device's "btname" and
	 * "btaddress" extras.
	 */
	public final static int REQUEST_CONNECT_DEVICE = 2;
	/**
	 * Matched in onRequestPermissionsResult to resume device selection after the grant dialog.
	 */
	private final static int request_askbluetoothpermission = 126;
	//连接打印机线程返回结果的消息
	private final static int return_to_localprinteractivity = 70012;

	/**
	 * Built on the looper of the thread that creates the activity, the main thread, so
	 * handleMessage may touch views even though the connect result comes from a worker thread.
	 */
	private Handler mHandler = new Handler(Looper.myLooper()){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case return_to_localprinteractivity: {
					// arg1 is 1 when checkOpenBluetoothDevice returned true and 0 otherwise.
					if(msg.arg1 == 1){
						tv_printerlinkView.setTextColor(getResources().getColor(R.color.applegreen));
						tv_printerlinkView.setText("打印机连接成功!");
						bt_connectprinter.setText("断开打印机");
					} else {
						tv_printerlinkView.setTextColor(Color.RED);
						tv_printerlinkView.setText("打印机连接失败?");
						bt_connectprinter.setText("连接打印机");
						
						messageBox("请打开蓝牙打印机?");
					}
					// Re-enables the button that connectOrDisconnectBtPrinter disabled while the
					// worker thread ran, for success and failure alike.
					bt_connectprinter.setEnabled(true);
				}
						break;
				default:
						break;
			}
		}
		
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(GlobalVar.is_landscape){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setContentView(R.layout.localprinter_lan);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.localprinter);
		}
		setTitle("本地蓝牙打印机xy");
		
		ActionBar ab = getActionBar();
		int op= ab.getDisplayOptions();
		// setDisplayOptions only changes bits in the mask, so XOR flips home-as-up from its
		// current state; when it starts off, the up arrow appears and onOptionsItemSelected
		// handles its android.R.id.home click.
		ab.setDisplayOptions(op^ActionBar.DISPLAY_HOME_AS_UP,ActionBar.DISPLAY_HOME_AS_UP);
		
		tv_printernameView = (TextView)findViewById(R.id.tv_printername);
		bt_addprinter = (Button)findViewById(R.id.bt_addprinter);
		bt_delprinter = (Button)findViewById(R.id.bt_clearprinter);
		bt_addprinter.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Without the permission, a dialog asks first; a grant resumes selection in
				// onRequestPermissionsResult.
				if(DevicePermissionUtil.checkHadBluetoothPermission(LocalPrinterActivity.this))
				{
					getBluetoothDevice();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(LocalPrinterActivity.this);
					AlertDialog bmdialog = builder.setTitle("蓝牙使用授权")
												  .setMessage(getResources().getString(R.string.askbluetoothpermission))
												  .setCancelable(false)
												  .setPositiveButton(R.string.grant, new DialogInterface.OnClickListener(){
													@Override 
													public void onClick(DialogInterface dialog, int which) {
														ActivityCompat.requestPermissions(LocalPrinterActivity.this, 
																new String[]{Manifest.permission.BLUETOOTH_CONNECT,},
																request_askbluetoothpermission);
													}
												  })
							  					  .setNegativeButton(R.string.unagree, null)
							  					  .create();
							// With cancel and outside touch both off, the dialog closes only
							// through grant or decline.
							bmdialog.setCanceledOnTouchOutside(false);
							bmdialog.show();
				}
			}});
		bt_delprinter.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				clearPrinter();
			}});
		final PreferenceUtils preferenceUtils = new PreferenceUtils(this);
		String bluname = preferenceUtils.readBlutToothName();
		String bluaddress = preferenceUtils.readBlutToothAddress();
		// A printer is shown only when both name and address are stored; clearPrinter writes null
		// to both.
		if(bluname != null && bluaddress != null){
			tv_printernameView.setTextColor(Color.BLUE);
			tv_printernameView.setText("打印机名称："+bluname+"\n"+ "打印机地址："+bluaddress);
		} else {
			tv_printernameView.setText("还没有添加蓝牙打印机");
		}
		tv_printerlinkView = (TextView)findViewById(R.id.tv_printerstatus);
		bt_connectprinter = (Button)findViewById(R.id.bt_connectprinter);
		bt_checkprint = (Button)findViewById(R.id.bt_printcheck);
		
		// Shows the shared queue's current link state when the screen opens, since a connection
		// can outlive this activity.
		if(GlobalVar.jabberserver.getLocalQunueBT().isLinkedPerinter()){
			tv_printerlinkView.setTextColor(getResources().getColor(R.color.applegreen));
			tv_printerlinkView.setText("打印机已经连接!");
			bt_connectprinter.setText("断开打印机");
		} else {
			tv_printerlinkView.setTextColor(Color.RED);
			tv_printerlinkView.setText("打印机未连接?");
			bt_connectprinter.setText("连接打印机");
		}
		bt_connectprinter.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				connectOrDisconnectBtPrinter();
			}});
		bt_checkprint.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				//生成打印内容
				StringBuffer printContent = new StringBuffer();
				printContent.append("测试打印页\n");
				printContent.append("如果你能看到这样的打印，表示蓝牙打印机工作正常\n");
				// The test page is queued on the shared print queue; if the queue is null, nothing
				// is submitted and no toast appears.
				PrintFunctionSilence printFun = new PrintFunctionSilence(LocalPrinterActivity.this,printContent.toString());
				//添加到打印队列
				LocalPrintQunueBt qunueBt = GlobalVar.jabberserver.getLocalQunueBT();
				if(qunueBt != null){
						qunueBt.addToQunue(printFun);
						
						Toast.makeText(LocalPrinterActivity.this, "测试打印已经提交", 
								Toast.LENGTH_SHORT).show();
				}
			}});
		final Button bt_open_cashbox = (Button)findViewById(R.id.bt_opencashbox);
		bt_open_cashbox.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Only the stored address decides whether a printer is paired; the name is not
				// checked.
				PreferenceUtils myPreferUtils = new PreferenceUtils(LocalPrinterActivity.this);
				//先检查蓝牙打印机是否已经配对
				if(myPreferUtils.readBlutToothAddress() != null){
					//蓝牙打印机已经配对，执行开钱箱
					PrintFunctionSilence printFun = new PrintFunctionSilence(LocalPrinterActivity.this,0);
					//添加到打印队列
					LocalPrintQunueBt qunueBt = GlobalVar.jabberserver.getLocalQunueBT();
					if(qunueBt != null){
							qunueBt.addToQunue(printFun);
							
							Toast.makeText(LocalPrinterActivity.this, "已打开钱箱", 
									Toast.LENGTH_SHORT).show();
					}
					
				} else {
					//蓝牙打印机还没有配对，提示配对
					LocalPrinterActivity.this.messageBox("请先配对蓝牙打印机");
				}
			}
		});
		//本地打印机先打印账单开关
		final boolean switchstate = preferenceUtils.readPrintBillFirstInLocalPSwitchState();
		Switch switch_print_bill_first_in_localprinter = (Switch) findViewById(R.id.switchprintbillfirstinlocalp);
		// The saved state is applied before the listener is attached, so restoring it does not
		// trigger a save.
		switch_print_bill_first_in_localprinter.setChecked(switchstate);
		switch_print_bill_first_in_localprinter.setOnCheckedChangeListener(new OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Each toggle is saved at once; there is no separate save step.
				preferenceUtils.savePrintBillFirstInLocalPSwitchState(isChecked);
			}});
	}
	
	/**
	 * Toggles the link: a linked printer is disconnected at once, otherwise a connect runs on a
	 * worker thread.
	 */
	private void connectOrDisconnectBtPrinter(){
		final LocalPrintQunueBt localPrintQunueBt = GlobalVar.jabberserver.getLocalQunueBT();
		// After disconnecting, the status views are reset here directly, without going through
		// mHandler.
		if(localPrintQunueBt.isLinkedPerinter()){//断开打印机
			localPrintQunueBt.destroyPrintFunction(false);
			tv_printerlinkView.setTextColor(Color.RED);
			tv_printerlinkView.setText("打印机未连接?");
			bt_connectprinter.setText("连接打印机");
		} else {//连接打印机
			PreferenceUtils preferenceUtils = new PreferenceUtils(this);
			String bluaddress = preferenceUtils.readBlutToothAddress();
			// With no stored address there is nothing to connect to, so the user is asked to pair
			// first.
			if(bluaddress != null){
				//启动线程连接蓝牙打印机
				bt_connectprinter.setEnabled(false);
				tv_printerlinkView.setText("正在连接打印机...");
				// The connect runs off the main thread, and its result reaches the views only as a
				// message to mHandler.
				Thread th = new Thread(new Runnable(){
					@Override
					public void run() {
						int retval = localPrintQunueBt.checkOpenBluetoothDevice()? 1 : 0;
						Message mess = new Message();
						mess.what = return_to_localprinteractivity;
						mess.arg1 = retval;
						mHandler.sendMessage(mess);
					}});
				th.start();
			} else { //先配置蓝牙打印机
				messageBox("请先配对蓝牙打印机");
			}
		}
	}
	
	/**
	 * Checks the permission again because onRequestPermissionsResult also calls this; without it,
	 * the method returns silently.
	 */
	public void getBluetoothDevice(){
		//先检查权限
		if(DevicePermissionUtil.checkHadBluetoothPermission(this))
		{
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter == null) {
			     //no bluetooth
				messageBox("Bluetooth is not supported by the device");
			} else {
				// A disabled adapter is first handed to the system enable dialog; onActivityResult
				// then opens the device list only on RESULT_OK.
				if (!mBluetoothAdapter.isEnabled()) {//If BT isn't enable
					Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT_SCAN);
				} else {//If BTs is enable
					Intent serverIntent = new Intent(this, BluetoothDeviceList.class);
					startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
				}
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) {
			case REQUEST_ENABLE_BT_SCAN:
				if (resultCode == Activity.RESULT_OK) {
				    // Open BluetoothDeviceList
				    Intent serverIntent = new Intent(this, BluetoothDeviceList.class);
				    startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
				} else {
					Toast.makeText(this, R.string.bluetooth_is_not_enabled, Toast.LENGTH_SHORT).show();
				}
					break;
			case REQUEST_CONNECT_DEVICE:
				// Only RESULT_OK saves a device; a cancelled selection leaves the stored printer
				// unchanged.
				if(resultCode == Activity.RESULT_OK){
					//从选择列表中获取蓝牙设备信息
					String blunam = data.getExtras().getString("btname");
					String bluaddr = data.getExtras().getString("btaddress");
					//保存蓝牙设备信息
					PreferenceUtils preferenceUtils = new PreferenceUtils(this);
					// Saved name and address are read back by onCreate, the cash-drawer check and
					// connectOrDisconnectBtPrinter.
					preferenceUtils.saveBlutToothName(blunam);
					preferenceUtils.saveBlutToothAddress(bluaddr);
					//显示蓝牙标签信息
					tv_printernameView.setTextColor(Color.BLUE);
					tv_printernameView.setText("打印机名称："+blunam+"\n"+ "打印机地址："+bluaddr);
				}
					break;
			default:
				break;			
		}
	}
	private void messageBox(String msg){
		// Uses the application context, so the toast does not hold a reference to this activity.
		Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
	}
	//清除打印机
	private void clearPrinter(){
		// Writing null for both values makes onCreate and the cash-drawer and connect checks treat
		// the printer as not added; the link is also torn down.
		PreferenceUtils preferenceUtils = new PreferenceUtils(this);
		preferenceUtils.saveBlutToothName(null);
		preferenceUtils.saveBlutToothAddress(null);
		tv_printernameView.setTextColor(Color.RED);
		tv_printernameView.setText("还没有添加蓝牙打印机");
		//断开打印机
		GlobalVar.jabberserver.getLocalQunueBT().destroyPrintFunction(false);
		tv_printerlinkView.setTextColor(Color.RED);
		tv_printerlinkView.setText("打印机未连接?");
		bt_connectprinter.setText("连接打印机");
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		int itemId = item.getItemId();
		// The up arrow enabled in onCreate closes the screen; other items fall through to the
		// superclass.
		if(itemId == android.R.id.home){
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if(request_askbluetoothpermission == requestCode)
		{
			// Only the first result is read because the request asks for a single permission; an
			// empty array, as when the request is interrupted, counts as denied.
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				//获得授权，可以搜索蓝牙设备
				getBluetoothDevice();
			} else {
				//对不起，你不允许使用蓝牙!
				Toast.makeText(LocalPrinterActivity.this, 
						"未授权?",Toast.LENGTH_LONG).show();
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
}
