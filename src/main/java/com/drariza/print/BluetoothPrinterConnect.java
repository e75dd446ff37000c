/*
 * Shows a connect screen for one Bluetooth printer, chosen by the "bprinterid" extra, and tries to
 * connect to it on a worker thread. getBluetoothPrinterState hides both buttons and starts the
 * thread. The thread reports to mHandler as message 10027 when connected or 10028 when it fails.
 * On success the screen closes with a toast. On failure it shows a red hint and brings back the
 * retry and close buttons, so only one attempt runs at a time.
 */
package com.drariza.print;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.structs.BPrinterItem;

public class BluetoothPrinterConnect extends SwyActivity {
	private Button bt_closeButton = null;
	private Button bt_refreshButton = null;
	private TextView tv_bluetoothView = null;
	
	private int _bprinterid = -1;
	private BPrinterItem bPrinterItem = null;
	/**
	 * Bound to the looper of the thread that builds the activity, so the worker thread's result is
	 * applied to the views on that thread.
	 */
	private Handler mHandler = new Handler(Looper.myLooper()) {
        public void handleMessage(Message msg) {
        	switch(msg.what)
        	{
        	case 10027:
        		Toast.makeText(BluetoothPrinterConnect.this, "蓝牙打印机连接成功",Toast.LENGTH_SHORT).show();
        		BluetoothPrinterConnect.this.finish();
        	break;
        	case 10028:
        		tv_bluetoothView.setTextColor(Color.RED);
    			tv_bluetoothView.setText("请打开蓝牙打印机？并且靠近打印机");
    			bt_refreshButton.setVisibility(View.VISIBLE);
    			bt_closeButton.setVisibility(View.VISIBLE);
        	break;
        	}
        }
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.bprinterconnect);
		// Works with onKeyDown so the user cannot leave while an attempt runs; the close button is
		// the way out, and it only appears after a failure.
		setFinishOnTouchOutside(false);
		setTitle("蓝牙打印机连接");
		
		Intent intent = getIntent();
		// Defaults to -1 when the extra is absent; an id with no matching printer leaves
		// bPrinterItem null, and the first state check then finishes the screen.
		_bprinterid = intent.getIntExtra("bprinterid", -1);
		this.bPrinterItem = GlobalVar.getBPrinterItemByPrinterId(_bprinterid);
		tv_bluetoothView = (TextView)findViewById(R.id.tv_bluetoothprinterstate);
		bt_closeButton = (Button)findViewById(R.id.bt_kpstate_cancel);
		bt_closeButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if (bPrinterItem != null)
				{
					bPrinterItem.closeEmit();
				}
				BluetoothPrinterConnect.this.finish();
			}
		});
		
		bt_refreshButton = (Button)findViewById(R.id.bt_kpstate_refresh);
		bt_refreshButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				getBluetoothPrinterState();
			}
		});
		getBluetoothPrinterState();
	}
	
	private void getBluetoothPrinterState()
	{
		// Only a printer whose online value is 0 is tried; a missing item, one already online (1)
		// or one still being checked (-1) just closes the screen.
		if ( (bPrinterItem == null) || (bPrinterItem.getOnline() != 0))
		{
			BluetoothPrinterConnect.this.finish();
			return;
		}
		tv_bluetoothView.setTextColor(Color.BLUE);
		tv_bluetoothView.setText("正在连接[" + this.bPrinterItem.getName() + "]蓝牙打印机...");
    	// Hidden so a second tap cannot start another connect thread while this one runs; the
    	// 10028 branch shows them again.
    	bt_refreshButton.setVisibility(View.GONE);
    	bt_closeButton.setVisibility(View.GONE);
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
            	int msgid = 0;
				// Runs off the main thread because connecting blocks; the boolean result picks
				// 10027 on success, otherwise 10028.
				if (bPrinterItem.connectToDevice_XY())
				{
					msgid = 10027;
				}
				else
				{
					msgid = 10028;
				}

            	Message msg = new Message();
            	msg.what = msgid;
				mHandler.sendMessage(msg);
			}
		}).start();
	}
	
	// Swallow home, settings and back keys while this dialog is shown
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if ( (keyCode == KeyEvent.KEYCODE_HOME)
				|| (keyCode == KeyEvent.KEYCODE_SETTINGS)
				|| (keyCode == KeyEvent.KEYCODE_BACK))
			return true;
		return super.onKeyDown(keyCode, event);
	}
}
