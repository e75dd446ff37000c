/*
 * Connect-and-wait screen that tries to link the Bluetooth printer as soon as it opens. The
 * attempt runs checkOpenBluetoothDevice on a worker thread and posts the outcome to mHandler:
 * success shows a toast and finishes, while failure shows a prompt and reveals the refresh and
 * close buttons, where refresh starts another attempt. The screen stays on, ignores outside
 * touches and swallows back, home and settings keys, so it ends only through success or the close
 * button.
 */
package com.drariza.print;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;

public class LocalPrinterConnect extends SwyActivity {

	//蓝牙打印机连接结果的消息
	private final static int local_printer_connectbt_already = 10027;
	private final static int local_printer_cannotconnectbt = 10028;

	private Button bt_closeButton = null;
	private Button bt_refreshButton = null;
	
	private TextView tv_bluetoothView = null;

	/**
	 * Bound to the main looper, so the result from the worker thread is applied to the views on
	 * the UI thread.
	 */
	private Handler mHandler = new Handler(Looper.myLooper()){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case local_printer_connectbt_already:{
							Toast.makeText(LocalPrinterConnect.this, "蓝牙打印机连接成功", Toast.LENGTH_SHORT).show();
							finish();
				}
						break;
				case local_printer_cannotconnectbt: {
							tv_bluetoothView.setTextColor(Color.RED);
							tv_bluetoothView.setText("请打开蓝牙打印机?");
							// The buttons appear only after a failure; getBluetoothPrinterState
							// hides them while an attempt is running.
							bt_refreshButton.setVisibility(View.VISIBLE);
							bt_closeButton.setVisibility(View.VISIBLE);
				}
						break;
			}
		}

	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.localprinterconnect);
		// With outside touch disabled and the keys swallowed in onKeyDown, close and success are
		// the only exits.
		setFinishOnTouchOutside(false);
		setTitle("本地蓝牙打印机连接");
		
		tv_bluetoothView = (TextView)findViewById(R.id.tv_bluetoothprinterstate);
		
		bt_closeButton = (Button)findViewById(R.id.bt_kpstate_cancel);
		bt_closeButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		bt_refreshButton = (Button)findViewById(R.id.bt_kpstate_refresh);
		bt_refreshButton.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View view) {
				//打印机连接状态
				getBluetoothPrinterState();
			}
		});
		getBluetoothPrinterState();
	}
	
	private void getBluetoothPrinterState(){
		tv_bluetoothView.setTextColor(Color.BLUE);
		tv_bluetoothView.setText("正在连接蓝牙打印机...");
		// Hiding refresh stops a second connect thread from starting until this attempt reports
		// back.
		bt_refreshButton.setVisibility(View.GONE);
		bt_closeButton.setVisibility(View.GONE);
		//连接蓝牙打印机，并反馈状态
		Thread th = new Thread(new Runnable(){
			@Override
			public void run() {
				boolean retval = GlobalVar.jabberserver.getLocalQunueBT().checkOpenBluetoothDevice();
				// The boolean result chooses between the two message codes that handleMessage
				// tells apart.
				int what= retval? local_printer_connectbt_already : local_printer_cannotconnectbt;
				Message mess = new Message();
				mess.what = what;
				mHandler.sendMessage(mess);
			}});
		th.start();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean retval = false;
		retval |= (keyCode==KeyEvent.KEYCODE_HOME);
		retval |= (keyCode==KeyEvent.KEYCODE_BACK);
		retval |= (keyCode==KeyEvent.KEYCODE_SETTINGS);
		// Returning true consumes these keys, so the superclass never handles them.
		if( retval ){
			//屏蔽按键
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
}
