package com.drariza.im;

import java.net.URI;
import java.util.Iterator;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.json.JSONTokener;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.drariza.alipush.AliLMQTNotification;
import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.ImXdDialog;
import com.drariza.cnswy.MainDeviceToast;
import com.drariza.utils.InnBaseSynchro;
import com.drariza.utils.InstallationUtils;
import com.drariza.utils.PreferenceUtils;
import com.drariza.utils.SystemUtils;

/**
 * 推送通道：登录以后连接服务器的WebSocket推送地址（服务器地址的下一个端口），把每条消息转成各界面等待的广播
 * com.drariza.broadcast.msg.*，或打开主机变更、小程序订单的界面。
 */
public class BackFogetUtil {
	private static final String TAG = "BackFogetUtil";

	private static WebSocketClient client;

	public static synchronized void startJWebSocketService(Context context) {
		stopJWebSocketService();
		final Context appContext = context.getApplicationContext();
		String address = new PreferenceUtils(appContext).readServerIpaddress();
		int colon = address.lastIndexOf(':');
		String host = colon < 0 ? address : address.substring(0, colon);
		int port = colon < 0 ? 80 : Integer.parseInt(address.substring(colon + 1));
		String deviceid = "android-" + InstallationUtils.Id(appContext);
		URI uri = URI.create("ws://" + host + ":" + (port + 1) + "/?phone=" + GlobalVar.current_phone
				+ "&device=" + deviceid + "&staff=" + GlobalVar.staff_phone);
		client = new WebSocketClient(uri) {
			@Override
			public void onOpen(ServerHandshake handshake) {
			}

			@Override
			public void onMessage(final String message) {
				synchroInnBase(message);
				final WebSocketClient self = this;
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// 推送通道已关闭(退出登录、不再是主机)后不再处理
						if (self == client)
							dispatch(appContext, message);
					}
				});
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
			}

			@Override
			public void onError(Exception ex) {
				Log.d(TAG, "push: " + ex);
			}
		};
		client.connect();
	}

	public static synchronized void stopJWebSocketService() {
		if (client != null) {
			client.close();
			client = null;
		}
	}

	/** 店铺资料变化(innbase)：先从服务器取回变化的厅楼、台位、分类或出品，再广播 */
	static void synchroInnBase(String message) {
		try {
			JSONObject msg = (JSONObject) new JSONTokener(message).nextValue();
			if (!msg.getString("action").equals("innbase"))
				return;
			String inntype = msg.getString("inntype");
			String magic = msg.getString("magic");
			int objectid = msg.getInt("objectid");
			if (inntype.equals("floor"))
				InnBaseSynchro.synchroFloor(magic, objectid);
			else if (inntype.equals("seat"))
				InnBaseSynchro.synchroSeat(magic, objectid);
			else if (inntype.equals("ftype"))
				InnBaseSynchro.synchroFtype(magic, objectid);
			else if (inntype.equals("food"))
				InnBaseSynchro.synchroFood(magic, objectid);
		} catch (Exception e) {
			Log.d(TAG, "push innbase: " + message, e);
		}
	}

	/** 一条推送消息：{"action":..., 其余为广播的参数}；数字参数按int传。 */
	static void dispatch(Context context, String message) {
		try {
			JSONObject msg = (JSONObject) new JSONTokener(message).nextValue();
			String action = msg.getString("action");
			if (action.equals("maindevice")) {
				// 其他设备成为主机
				Intent intent = new Intent(context, MainDeviceToast.class);
				intent.putExtra("maindevicename", msg.getString("maindevicename"));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} else if (action.equals("xcxorder")) {
				// 小程序新订单
				String xx = msg.getJSONObject("xx").toString();
				AliLMQTNotification.ShowNotification(context, msg.getString("title"), msg.getString("text"), xx);
				if (!SystemUtils.isBackground(context)) {
					Intent intent = new Intent(context, ImXdDialog.class);
					intent.putExtra("xx", xx);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
			} else {
				Intent intent = new Intent("com.drariza.broadcast.msg." + action);
				intent.setPackage(context.getPackageName());
				Iterator<String> keys = msg.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					Object value = msg.get(key);
					if (value instanceof Integer)
						intent.putExtra(key, (Integer) value);
					else if (!key.equals("action"))
						intent.putExtra(key, String.valueOf(value));
				}
				context.sendBroadcast(intent);
			}
		} catch (Exception e) {
			Log.d(TAG, "push message: " + message, e);
		}
	}
}
