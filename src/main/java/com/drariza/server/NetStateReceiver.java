/*
 * Turns any broadcast it receives into one of two app-wide actions. It checks whether Wi-Fi or
 * mobile data is connected, sends MSG_BROADCAST_NET_OPENED or MSG_BROADCAST_NET_CLOSED through
 * GlobalVar.applicationContext, and shows a long toast. Code listening for those two actions
 * learns the outcome without querying ConnectivityManager itself.
 */
package com.drariza.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.widget.Toast;

import com.drariza.cnswy.GlobalVar;

public class NetStateReceiver extends BroadcastReceiver {

	/**
	 * Action sent when neither Wi-Fi nor mobile is in the CONNECTED state.
	 */
	public static final String MSG_BROADCAST_NET_CLOSED = "com.drariza.broadcast.network.closed";

	public static final String MSG_BROADCAST_NET_OPENED = "com.drariza.broadcast.network.opened";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The incoming intent's contents are never read, and the state is queried fresh each time,
		// so every trigger reports the current result.
		if (this.isWWWConnected(context)) {
			Intent netIntent = new Intent();
			netIntent.setAction(NetStateReceiver.MSG_BROADCAST_NET_OPENED);
			GlobalVar.applicationContext.sendBroadcast(netIntent);

			Toast.makeText(GlobalVar.applicationContext, "网络连接已正常!", Toast.LENGTH_LONG)
					.show();
		} else {
			Intent netIntent = new Intent();
			netIntent.setAction(NetStateReceiver.MSG_BROADCAST_NET_CLOSED);
			GlobalVar.applicationContext.sendBroadcast(netIntent);

			Toast.makeText(GlobalVar.applicationContext, "网络不通，请检测网络设置!",
					Toast.LENGTH_LONG).show();
		}
	}

	/** 网络是否连接或可用 */
	private boolean isWWWConnected(Context context) {
		// Wi-Fi is tried first and mobile only as a fallback. A null NetworkInfo for a type counts
		// as that type not connected.
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		@SuppressWarnings("deprecation")
		NetworkInfo wifiNetwork = manager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiNetwork == null) {
			@SuppressWarnings("deprecation")
			NetworkInfo mobileNetWork = manager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (mobileNetWork != null) {
				State mobileNetState = mobileNetWork.getState();
				if (State.CONNECTED == mobileNetState) {
					return true;
				}
			}
		} else {
			State wifiState = wifiNetwork.getState();
			if (State.CONNECTED == wifiState) {
				return true;
			} else {
				@SuppressWarnings("deprecation")
				NetworkInfo mobileNetWork = manager
						.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (mobileNetWork != null) {
					State mobileNetState = mobileNetWork.getState();
					if (State.CONNECTED == mobileNetState) {
						return true;
					}
				}
			}
		}
		// Reached when Wi-Fi and mobile are both missing or in a state other than CONNECTED, e.g.
		// CONNECTING.
		return false;
	}


}
