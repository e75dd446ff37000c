package com.drariza.structs;

import android.content.Intent;

import com.drariza.cnswy.GlobalVar;
import com.drariza.print.FeiECloudPrinter;
import com.drariza.server.MultiJabberServer;

import java.io.Serializable;

// 云打印机（飞鹅）
public class YPrinterItem implements Serializable {

	private static final long serialVersionUID = -3761624675319391787L;
	
	private int id = -1;
	private String name = null;
	private String sn = null;		/* 打印机编号 */
	private String key = null;		/* 打印机识别码 */
	
	private int online = 0;			/* -1 获取中 0 离线 1 在线 */
	/**
	 * 58 or 80; the width is taken from the 4th character of the SN when the printer is added.
	 */
	private int width = 58;
	private String info = null;		/* 附加信息 */
	
	/**
	 * Copies every field, width and online included.
	 */
	public void cloneFrom(YPrinterItem sitem) {
		this.id = sitem.id;
		this.name = sitem.name;
		this.sn = sitem.sn;
		this.key = sitem.key;
		this.online = sitem.online;
		this.width = sitem.width;
		this.info = sitem.info;
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getSn() {
		return sn;
	}
	public void setSn(String sn) {
		this.sn = sn;
	}
	public String getKey() {
		return key;
	}
	public void setKey(String key) {
		this.key = key;
	}
	public void setInfo(String info) {
		this.info = info;
	}
	public int getOnline() {
		return online;
	}
	public void setOnline(int online) {
		this.online = online;
	}
	public int getWidth() {
		return width;
	}
	public void setWidth(int width) {
		this.width = width;
	}
	
	// 检查云打印机状态
	/**
	 * Asks the cloud service for this printer's state, stores it in online (1/0) and broadcasts the
	 * change. Blocks on the network, so it runs on worker threads only.
	 */
	public boolean judmentPrinterState() {
		boolean online = false;
		// A printer without an SN cannot be asked for and is marked offline.
		if (sn != null && sn.length() > 0) {
			online = FeiECloudPrinter.queryPrinterState(sn);
		}
		
		// The state is written and broadcast on every check, even when it has not changed.
		this.setOnline(online?1:0);
		
		// 发出打印机状态改变信号
		emitStateChangeSigal();
		
		return online;
	}
	
	// 发出打印机状态改变信号
	private void emitStateChangeSigal() {
		if (GlobalVar.applicationContext != null) {
			Intent intent=new Intent();
			intent.setAction(MultiJabberServer.MSG_BROADCAST_PRINTERSTATECHANGE);
			GlobalVar.applicationContext.sendBroadcast(intent);
		}
	}
}
