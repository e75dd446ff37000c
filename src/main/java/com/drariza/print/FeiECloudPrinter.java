package com.drariza.print;

import android.preference.PreferenceManager;
import android.util.Log;

import com.drariza.cnswy.GlobalVar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 飞鹅云打印接口
 *
 * Every call is a form POST (UTF-8, application/x-www-form-urlencoded) to api_url with the common
 * fields user, stime (unix seconds), sig = sha1(user + ukey + stime) as lowercase hex, and apiname,
 * followed by the fields of that call. The reply is plain JSON {"msg":"ok","ret":0,"data":...};
 * ret 0 means the call was accepted. All calls block on the network, so they are made from worker
 * threads only, and every failure (network, HTTP status other than 200, bad JSON) returns false.
 */
public class FeiECloudPrinter {
	
	public static final String TAG = "FeiECloudPrinter";
	
	/**
	 * The service address, used while the setting below is unset.
	 */
	public static String api_url = "http://api.feieyun.cn/Api/Open/";
	/**
	 * The setting (default SharedPreferences, host or host:port) that points the service at another
	 * host; runs and tests point it at the local stand-in.
	 */
	public static final String KEY_CLOUDPRINT_IP = "cloudprint_ip";
	/**
	 * The account on the cloud service that all printers of this app are bound to.
	 */
	public static String user = "user@vendor.example";
	public static String ukey = "FEIE_UKEY";
	
	private static final int TIMEOUT = 20000;
	
	// 按打印机编号发送打印内容
	/**
	 * Open_printMsg: sn, content (the 飞鹅 markup text), times=1. True when ret is 0.
	 */
	public static boolean gotoPrintContent(String sn, String content) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("sn", sn);
		params.put("content", content);
		params.put("times", "1");
		JSONObject reply = postToCloud("Open_printMsg", params);
		return isOkay(reply);
	}
	
	// 添加打印机到云服务器
	/**
	 * Open_printerAddlist: printerContent = "sn#key#remark", the remark being the printer name
	 * followed by the shop account in brackets. True when ret is 0 and the printer is listed under
	 * data.ok, or is listed under data.no only because it was already added ("已被添加").
	 */
	public static boolean addPrinterToFeiECloudServer(String sn, String key, String name, String phone) {
		String remark = name + "(" + phone + ")";
		String printerContent = sn + "#" + key + "#" + remark.replace("#", " ");
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("printerContent", printerContent);
		JSONObject reply = postToCloud("Open_printerAddlist", params);
		if (!isOkay(reply)) {
			return false;
		}
		JSONObject data = reply.optJSONObject("data");
		if (data == null) {
			return true;
		}
		JSONArray ok = data.optJSONArray("ok");
		if (ok != null && ok.length() > 0) {
			return true;
		}
		return refusedOnlyFor(data, "已被添加");
	}
	
	// 从云服务器删除打印机
	/**
	 * Open_printerDelList: snlist = sn. True when ret is 0 and data.no is absent or empty, or names
	 * the printer only as not existing ("不存在"), so a printer gone from the cloud can still be
	 * removed here.
	 */
	public static boolean delPrinterFromFeiECloudServer(String sn) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("snlist", sn);
		JSONObject reply = postToCloud("Open_printerDelList", params);
		if (!isOkay(reply)) {
			return false;
		}
		JSONObject data = reply.optJSONObject("data");
		return data == null || refusedOnlyFor(data, "不存在");
	}
	
	// 查询打印机状态
	/**
	 * Open_queryPrinterStatus: sn. The data string reads like "离线。", "在线，工作状态正常。" or
	 * "在线，工作状态不正常。"; the printer counts as online when ret is 0 and data contains "在线".
	 */
	public static boolean queryPrinterState(String sn) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("sn", sn);
		JSONObject reply = postToCloud("Open_queryPrinterStatus", params);
		if (!isOkay(reply)) {
			return false;
		}
		String data = reply.optString("data", "");
		return data.contains("在线");
	}
	
	// True when every printer that the cloud refused (data.no) was refused only for the given reason.
	private static boolean refusedOnlyFor(JSONObject data, String reason) {
		JSONArray no = data.optJSONArray("no");
		for (int i = 0; no != null && i < no.length(); i++) {
			if (!no.optString(i).contains(reason)) {
				return false;
			}
		}
		return true;
	}
	
	private static boolean isOkay(JSONObject reply) {
		return reply != null && reply.optInt("ret", -1) == 0;
	}
	
	private static JSONObject postToCloud(String apiname, Map<String, String> params) {
		HttpURLConnection conn = null;
		try {
			String stime = String.valueOf(System.currentTimeMillis() / 1000);
			StringBuilder body = new StringBuilder();
			body.append("user=").append(URLEncoder.encode(user, "UTF-8"));
			body.append("&stime=").append(stime);
			body.append("&sig=").append(signature(user + ukey + stime));
			body.append("&apiname=").append(URLEncoder.encode(apiname, "UTF-8"));
			for (Map.Entry<String, String> entry : params.entrySet()) {
				String value = entry.getValue() == null ? "" : entry.getValue();
				body.append("&").append(entry.getKey()).append("=").append(URLEncoder.encode(value, "UTF-8"));
			}
			byte[] bodybytes = body.toString().getBytes("UTF-8");
			
			conn = (HttpURLConnection) new URL(apiUrl()).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			conn.setFixedLengthStreamingMode(bodybytes.length);
			OutputStream out = conn.getOutputStream();
			out.write(bodybytes);
			out.flush();
			out.close();
			
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.w(TAG, apiname + " http " + conn.getResponseCode());
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			int len;
			while ((len = in.read(b)) != -1) {
				buf.write(b, 0, len);
			}
			in.close();
			String reply = buf.toString("UTF-8").trim();
			Object value = new JSONTokener(reply).nextValue();
			if (value instanceof JSONObject) {
				return (JSONObject) value;
			}
			Log.w(TAG, apiname + " reply: " + reply);
		} catch (Exception e) {
			Log.w(TAG, apiname + " failed: " + e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return null;
	}
	
	private static String apiUrl() {
		if (GlobalVar.applicationContext != null) {
			String host = PreferenceManager.getDefaultSharedPreferences(GlobalVar.applicationContext)
					.getString(KEY_CLOUDPRINT_IP, "");
			if (host.length() > 0) {
				return "http://" + host + "/Api/Open/";
			}
		}
		return api_url;
	}
	
	private static String signature(String text) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-1");
		byte[] hash = digest.digest(text.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : hash) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
