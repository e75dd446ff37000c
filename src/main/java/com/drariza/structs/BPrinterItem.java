/*
 * Holds one Bluetooth printer's stored details plus a live RFCOMM socket and its output stream.
 * connectToDevice_XY opens the socket only while no stream is held, and
 * disconnectFromBluetoothPrinter closes and clears both, so a non-null stream is what marks the
 * printer as connected. Each of these two methods sets online from that and then broadcasts the
 * printer-state action that KPrinterItem also sends.
 */
package com.drariza.structs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.util.Log;

import com.drariza.cnswy.GlobalVar;
import com.drariza.utils.DevicePermissionUtil;

import java.io.OutputStream;
import java.io.Serializable;

// 蓝牙打印机
public class BPrinterItem implements Serializable {

	public static final String TAG = "BPrinterItem";
	private static final long serialVersionUID = 236818761488635798L;
	
	private int id = -1;
	private String name = null;
	private String address = null;
	/**
	 * Only the value 1 counts as paired in connectToDevice_XY; any other value skips the
	 * connection attempt.
	 */
	private int ispair = 0;
	private int type = 0;
	private int online = 0;		// 0 未连接 1 连接
	private String info = null;	// 附加信息
	
	private BluetoothSocket mBluetoothSocket_xy = null;	/* 蓝牙打印单据，基于蓝牙串口 */
	private OutputStream printOutputStream = null;
	
	public OutputStream getPrintOutputStream() {
		return printOutputStream;
	}
	
	// 连接芯烨蓝牙打印机
	public boolean connectToDevice_XY() {
		// An existing stream is reused without touching Bluetooth, so a repeat call on a connected
		// printer just reports online 1 again.
		if (printOutputStream == null) {
			boolean ispair = (1 == this.ispair) ? true : false;
			String macaddr = this.address;
			if (DevicePermissionUtil.checkHadBluetoothPermission(GlobalVar.applicationContext)) {
				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				if (mBluetoothAdapter.isEnabled()) {
					// 只使用配对好的蓝牙打印机
					if (macaddr != null && ispair) {
						try {
							BluetoothDevice mDevice = mBluetoothAdapter.getRemoteDevice(macaddr);
							// connect() blocks until the link is made or fails; on failure the
							// catch closes whatever was opened and leaves both fields null.
							mBluetoothSocket_xy = mDevice.createRfcommSocketToServiceRecord(GlobalVar.SPP_UUID_XY);
							// 需要一直开启
							mBluetoothSocket_xy.connect();
							printOutputStream = mBluetoothSocket_xy.getOutputStream();
							emit = true;
						} catch (Exception e) {
							try {
								if (printOutputStream != null) {
									printOutputStream.close();
									printOutputStream = null;
								}
								if (mBluetoothSocket_xy != null) {
									mBluetoothSocket_xy.close();
									mBluetoothSocket_xy = null;
								}
							} catch (Exception ee) {}
						}
					}
				}
				else {
					// With Bluetooth off this only asks to switch it on; nothing connects, so this
					// call returns false and a later call must retry.
					if (mBluetoothAdapter.enable()) {
						Log.v(TAG, "Enable BluetoothAdapter");
					}
				}
			}
		}
		
		// The result follows the stream alone: with ispair 0 or without Bluetooth permission
		// nothing is tried, the stream stays null, online becomes 0 and false is returned.
		boolean ret = false;
		if (printOutputStream != null) {
			online = 1;
			ret = true;
		}
		else {
			online = 0;
			ret = false;
		}
		emitStateChangeSigal();
		
		return ret;
	}
	
	// 断开与芯烨蓝牙打印机的连接
	public void disconnectFromBluetoothPrinter() {
		try {
			if (printOutputStream != null) {
				printOutputStream.close();
			}
		} catch (Exception e) {}
		// Clearing the stream lets the next connectToDevice_XY open a fresh socket.
		printOutputStream = null;
		try {
			if (mBluetoothSocket_xy != null) {
				mBluetoothSocket_xy.close();
			}
		} catch (Exception e) {}
		mBluetoothSocket_xy = null;
		online = 0;
		emitStateChangeSigal();
	}

	// 发出打印机状态改变信号
	public void emitStateChangeSigal() {
		Intent intent=new Intent();
		intent.setAction("com.drariza.broadcast.msg.printerstatechange");
		GlobalVar.applicationContext.sendBroadcast(intent);
	}
	
	/**
	 * Set true again by every successful connect; closeEmit is the only place that clears it.
	 */
	private boolean emit = true;
	public boolean getEmit() {
		return emit;
	}
	public void closeEmit() {
		emit = false;
	}
	
	/**
	 * Copies the seven descriptive fields; this object's socket, stream and emit flag stay as they
	 * were.
	 */
	public void cloneFrom(BPrinterItem sitem) {
		this.id = sitem.id;
		this.name = sitem.name;
		this.address = sitem.address;
		this.ispair = sitem.ispair;
		this.type = sitem.type;
		this.online = sitem.online;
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
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}
	public int getIspair() {
		return ispair;
	}
	public void setIspair(int ispair) {
		this.ispair = ispair;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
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
}
