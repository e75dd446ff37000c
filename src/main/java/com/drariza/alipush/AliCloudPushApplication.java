package com.drariza.alipush;

import android.app.Application;

import com.drariza.cnswy.GlobalVar;
import com.drariza.im.BackFogetUtil;
import com.drariza.server.LocalPrintQunueBt;
import com.drariza.server.MultiJabberServer;
import com.drariza.structs.BPrinterItem;
import com.drariza.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;

public class AliCloudPushApplication extends Application {
	
	@Override
	public void onCreate() {
		super.onCreate();
		GlobalVar.applicationContext = this;
	}
	
	// 退出程序：关闭所有界面并结束进程
	public void brokenThisProgram() {
		ActivityCollector.finishAll();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	// 清除保存的登录账号和密码，下次启动不再自动登录
	public void clearLoginAccount() {
		PreferenceUtils datas = new PreferenceUtils(this);
		datas.saveLastLogoPhone("");
		datas.saveLastLogoPhonePassword("");
	}
	
	/**
	 * Stops the push channel and what this device started for printing: no new job reaches the print queues, and the
	 * Bluetooth printer links it holds are closed so that another device can take them. The queue
	 * threads themselves cannot be stopped (their loops never end) and keep what they hold.
	 */
	public void clearServices() {
		BackFogetUtil.stopJWebSocketService();
		MultiJabberServer server = GlobalVar.jabberserver;
		GlobalVar.jabberserver = null;
		
		if (server != null) {
			LocalPrintQunueBt localQunue = server.getLocalQunueBT();
			if (localQunue != null) {
				localQunue.destroyPrintFunction(false);
			}
		}
		
		List<BPrinterItem> bprinters = new ArrayList<BPrinterItem>(GlobalVar.bprinterItems);
		for (BPrinterItem bprinter : bprinters) {
			if (bprinter.getPrintOutputStream() != null) {
				bprinter.disconnectFromBluetoothPrinter();
			}
		}
	}
}
