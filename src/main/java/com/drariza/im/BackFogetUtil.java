package com.drariza.im;

import java.net.URI;
import java.util.Iterator;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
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
import com.drariza.structs.BillItem;
import com.drariza.structs.PaymentItem;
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
			} else if (action.startsWith("print-") || action.equals("preprint-bill")) {
				// 其他设备提交的打印任务：由主机的打印机打印
				printJob(context, action, msg.getJSONObject("job"));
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

	/** 主机打印其他设备提交的厨单(先显示,按打印)、退品单、预打账单和收银单，与本机自己打印的一样 */
	static void printJob(Context context, String code, JSONObject job) throws JSONException {
		if (code.equals("print-kitchen")) {
			Intent intent = new Intent(context, ImXdDialog.class);
			intent.putExtra("xx", job.toString());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else if (code.equals("print-tui")) {
			GlobalVar.jabberserver.addKitchenPrintTask(job.getString("tuistring"), job.getString("seatcodeid"), 3,
					"", "", "", "", "", job.getString("staffname"), "");
		} else if (code.equals("preprint-bill")) {
			float servicemoney = (float) job.getDouble("servicemoney");
			BillItem billitem = new BillItem();
			PaymentItem payitem = new PaymentItem();
			payitem.setBillid("预打账单");
			payitem.setFoodlist(job.getString("billstring"));
			payitem.setPaymoney((float) job.getDouble("foodmoney") + servicemoney);
			payitem.setServicemoney(servicemoney);
			payitem.setPaydt(GlobalVar.getCurrentFullDateTime());
			payitem.setPaytype(-1);
			billitem.setPaymentItem(payitem);
			billitem.setFoodcounts((float) job.getDouble("foodcounts"));
			billitem.setSeatname(job.getString("seatname"));
			billitem.setStaffname(job.getString("staffname"));
			billitem.setSeatopentime(job.getString("seatopentime"));
			GlobalVar.jabberserver.gotoBillPrintTask(context, billitem, 2, false);
		} else if (code.equals("print-bill")) {
			// PaymentCompleteDlg.getPrinterJsonString 写的收银单
			JSONObject bill = new JSONObject(job.getString("printstring"));
			BillItem billItem = new BillItem();
			PaymentItem paymentItem = new PaymentItem();
			paymentItem.setBillid(bill.getString("billid"));
			paymentItem.setFoodlist(bill.getString("billstring"));
			paymentItem.setPaymoney((float) bill.optDouble("p0", 0));
			paymentItem.setServicemoney((float) bill.optDouble("p1", 0));
			paymentItem.setClearmoney((float) bill.optDouble("p2", 0));
			paymentItem.setKouchumoney((float) bill.optDouble("p3", 0));
			paymentItem.setRealpaymoney((float) bill.optDouble("p4", 0));
			paymentItem.setZhekoulv(bill.optInt("p5", 100));
			paymentItem.setPaydt(bill.optString("paydt"));
			paymentItem.setPaytype(bill.optInt("paytype"));
			paymentItem.setPaylist(bill.optString("paylist"));
			paymentItem.setUsedhuiyuan(bill.optBoolean("usedhuiyuan"));
			paymentItem.setHuiyuanname(bill.optString("huiyuanname"));
			paymentItem.setHuiyuanrebate(bill.optInt("huiyuanrebate", 100));
			paymentItem.setHuiyuanjifen(bill.optInt("huiyuanjifen"));
			paymentItem.setHuiyuanscores(bill.optInt("huiyuanscores"));
			paymentItem.setHuiyuanmoneys((float) bill.optDouble("huiyuanmoneys", 0));
			paymentItem.setWmphone(bill.optString("wmphone"));
			paymentItem.setWmaddress(bill.optString("wmaddress"));
			paymentItem.setWmtime(bill.optString("wmtime"));
			paymentItem.setPaihao(bill.optString("paihao"));
			paymentItem.setWmpackagefee((float) bill.optDouble("wmpackagefee", 0));
			paymentItem.setWmbasefee((float) bill.optDouble("wmbasefee", 0));
			paymentItem.setWmpeisongfee((float) bill.optDouble("wmpeisongfee", 0));
			billItem.setPaymentItem(paymentItem);
			billItem.setFoodcounts((float) bill.optDouble("foodcounts", 0));
			billItem.setSeatname(bill.optString("seatname"));
			billItem.setStaffname(bill.optString("staffname"));
			billItem.setSeatopentime(bill.optString("seatopentime"));
			GlobalVar.jabberserver.gotoBillPrintTask(context, billItem, bill.optInt("type"), true);
		}
	}
}
