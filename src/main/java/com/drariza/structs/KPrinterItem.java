/*
 * Holds one network printer's id, name, IP, port, width and info, and probes it with a plain TCP
 * connect. checkPrinterState sets online from whether that connect succeeds, then broadcasts the
 * same printer-state action BPrinterItem uses.
 */
package com.drariza.structs;

import android.content.Intent;

import com.drariza.cnswy.GlobalVar;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;

public class KPrinterItem implements Serializable {

	private static final long serialVersionUID = -7872707931865325798L;
	
	private int id = -1;
	private String name = null;
	private String netip = null;
	private int netport = 0;
	
	private int online = 0;			/* 0 未连接 1 连接 */
	private int width = 58;			/* 本地参数 */
	private String info = null;		/* 附加信息 */
	
	/**
	 * Copies all seven fields, so the target also ends with the source's online state.
	 */
	public void cloneFrom(KPrinterItem sitem) {
		this.id = sitem.id;
		this.name = sitem.name;
		this.netip = sitem.netip;
		this.netport = sitem.netport;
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
	public String getNetip() {
		return netip;
	}
	public void setNetip(String netip) {
		this.netip = netip;
	}
	public int getNetport() {
		return netport;
	}
	public void setNetport(int netport) {
		this.netport = netport;
	}
	public String getInfo() {
		return info;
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
	
	// 检查网络打印机状态
	public void checkPrinterState() {
		String printerip = this.getNetip();
		int printerport = this.getNetport();
		boolean online = false;
		// Without an IP, or with a port of 0 or less, no connection is tried, so online ends 0 and
		// the broadcast still goes out.
		if (printerip != null && printerip.length() > 0 && printerport > 0) {
			Socket socket = null;
			try {
				socket = new Socket();
				// Blocks for up to 5000 ms, so this method should run off the UI thread; the
				// socket only tests reachability and is closed in finally either way.
				socket.connect(new InetSocketAddress(printerip, printerport), 5000);		/* 5秒超时 */
				// 如果这行代码返回没有异常，就认为该打印机在线
				online = true;
			} catch (IOException e) {
				if (socket != null) {
					try {
						socket.close();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			} finally {
				if (socket != null) {
					try {
						socket.close();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}
			}
		}
		
		this.setOnline(online?1:0);
		
		// 发出打印机状态改变信号
		emitStateChangeSigal();
	}
	
	// 发出打印机状态改变信号
	public void emitStateChangeSigal() {
		// Any receiver of this action hears both network and Bluetooth printer changes and must
		// re-read state itself, since the intent carries no extras.
		Intent intent=new Intent();
		intent.setAction("com.drariza.broadcast.msg.printerstatechange");
		GlobalVar.applicationContext.sendBroadcast(intent);
	}
}
