/*
 * Tells the user that the main device changed, naming the new one from the "maindevicename" extra.
 * If this device was the main one, it clears the global flag and services, closes itself after ten
 * seconds, and calls brokenThisProgram when destroyed. Otherwise it only shows the notice in
 * magenta. beforeismaidevice carries that decision from onCreate to onDestroy.
 */
package com.drariza.cnswy;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.drariza.alipush.SwyActivity;

public class MainDeviceToast extends SwyActivity {
	public final static int RESULTCODE_BROKEN_DIALOG_OKAY=R.layout.brokenwarning;
	
	private	boolean		beforeismaidevice=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.brokenwarning);
		setFinishOnTouchOutside(false);
		
		Intent	intent=getIntent();
		String	newmaindevicename=intent.getStringExtra("maindevicename");
		
		TextView tv_brokenwarning=(TextView) findViewById(R.id.tv_newmaindevicename);
		if( GlobalVar._is_maindevice == true ) {
			// Recorded here because the global flag is cleared on the next lines, and onDestroy
			// must still know this device was main.
			beforeismaidevice=true;
			
			GlobalVar._is_maindevice=false;
			GlobalVar.applicationContext.clearServices();
			
			tv_brokenwarning.setText("本机被迫退出主机；请重新登录！\n新主机设备："+newmaindevicename);
			final Handler closethis=new Handler();
			// 10000 ms is ten seconds. finish() then leads to onDestroy, which ends the program
			// because beforeismaidevice is set.
			closethis.postDelayed(new Runnable(){
				@Override
				public void run() {
					MainDeviceToast.this.finish();
				}
				
			}, 10000);
		}
		else {
			tv_brokenwarning.setTextColor(Color.MAGENTA);
			tv_brokenwarning.setText("主机已变更，新设备："+newmaindevicename);
		}
		
		View bt_okay=findViewById(R.id.bt_devicedlg_okay);
		bt_okay.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
			}
			
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Runs however the activity finishes, by the button or by the timer, but only on the
		// former main device.
		if( this.beforeismaidevice==true )
			GlobalVar.applicationContext.brokenThisProgram();
	}
}
