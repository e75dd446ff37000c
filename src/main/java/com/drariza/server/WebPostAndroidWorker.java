/*
 * Sends form-encoded POST requests to a configured web server and passes the decoded replies back,
 * either to an Android Handler or straight to the caller. A WebPostAndroidWorker is built with a
 * Handler, a request type and a parameter string, and the type picks the page URL. run() executes
 * on the worker thread: it posts the string and URL-decodes the reply. For permission checks it
 * also copies login details into GlobalVar. It then reports the outcome as a Handler message whose
 * what field is one of the result codes. The static helpers do blocking work on the calling thread
 * and return strings. Every page URL is built from one server address read when the class is first
 * initialized.
 */
package com.drariza.server;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.drariza.cnswy.GlobalVar;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

import org.json.JSONObject;
import org.json.JSONTokener;

public class WebPostAndroidWorker extends Thread {
	private static String TAG = "WebPostAndroidWorker";
	/**
	 * Set only by the constructor; it stays null for a type that has no page mapping.
	 */
	private String weburlString = null;
	private String webparamstring = null;
	private Handler mHandler = null;
	/**
	 * One of the request type constants; run() uses it again to decide how to interpret the reply.
	 */
	private int work_type = -1;
	
	public static final int MESSAGE_SUCCESS = 0;
	public static final int MESSAGE_ERROR = -1;
	public static final int MESSAGE_SYNC_COMPLETE = 106;
	public static final int MESSAGE_DOWNLOAD_COMPLETE = 107;
	/**
	 * Request types 1 to 7 are passed to the constructor to choose the target page;
	 * CHANGE_PASSWORD and UPDATE_PASSWORD share one page, and so do CHECK_USER_PERMISSION and
	 * CHECK_MAIN_PASSWORD.
	 */
	public static final int CHECK_CONNECTION = 1;
	public static final int CHECK_USER_PERMISSION = 2;
	public static final int REGISTER_USER = 3;
	public static final int CHANGE_PASSWORD = 4;
	public static final int UPDATE_PASSWORD = 5;
	public static final int SUBMIT_PAYMNET = 6;
	public static final int CHECK_MAIN_PASSWORD = 7;
	
	/**
	 * Result codes that run() sends as Message.what once a reply with HTTP 200 has been
	 * interpreted; failures arrive as MESSAGE_ERROR instead.
	 */
	public static final int CHECK_CONNECTION_SUCCESS = 101;
	public static final int CHECK_USER_PERMISSION_SUCCESS = 102;
	public static final int CHECK_USER_PERMISSION_UNSUCCESS = 103;
	public static final int SUBMIT_PAYMENT_SUCCESS = 104;
	public static final int SUBMIT_PAYMENT_UNSUCCESS = 105;
	public static final int CHECK_USER_PERMISSION_SUCCESS_STAFF = 108;
	public static final int CHECK_MAIN_PASSWORD_SUCCESS = 109;
	public static final int CHECK_MAIN_PASSWORD_UNSUCCESS = 110;
	
	/**
	 * Milliseconds, because both setConnectTimeout and setReadTimeout take milliseconds; each
	 * limit applies separately, so one request can wait longer than this in total.
	 */
	public static final int REQUEST_TIMEOUT = 2*60*1000;//设置请求超时2分钟
	/**
	 * Computed once when the class is initialized, which reads GlobalVar.applicationContext at
	 * that moment; a server address saved later does not change this or any URL built from it.
	 */
	public final static String _webserver_address = "http://"+new com.drariza.utils.PreferenceUtils(GlobalVar.applicationContext).readServerIpaddress();
	public final static String weburl_welcomepage = _webserver_address+"/tablet-welcome-page.aspx";
	public final static String weburl_connectpermission = _webserver_address+"/tablet-server-page.aspx";
	public final static String weburl_updownloadpage = _webserver_address+"/tablet-updownload-page.aspx";
	public final static String weburl_dynamicpage = _webserver_address+"/tablet-dynamic-page.aspx";
	public final static String weburl_messagepage = _webserver_address+"/tablet-message-page.aspx";
	public final static String weburl_innpage = _webserver_address+"/tablet-inn-page.aspx";
	public final static String weburl_huiyuanpage = _webserver_address+"/tablet-huiyuan-page.aspx";
	public final static String weburl_orderpage = _webserver_address+"/tablet-order-page.aspx";
	public final static String weburl_buyprinterpage = _webserver_address+"/tablet-buyprinter-page.aspx";
	public final static String weburl_workerpage = _webserver_address+"/tablet-worker-page.aspx";
	public final static String weburl_registeruser = _webserver_address+"/tablet-register-user.aspx";
	public final static String weburl_passwordpage = _webserver_address+"/tablet-password-page.aspx";
	public final static String weburl_senddxpage = _webserver_address+"/tablet-senddx-page.aspx";
	public final static String weburl_stockpage = _webserver_address+"/tablet-stock-page.aspx";
	public final static String weburl_notepadpage = _webserver_address+"/tablet-notepad-page.aspx";
	public final static String weburl_kcwaimaipage = _webserver_address+"/tablet-kcwaimai-page.aspx";
	public final static String weburl_wxpaypage = _webserver_address+"/tablet-wxpay-page.aspx";
	public final static String weburl_syncpage = _webserver_address+"/tablet-sync-page.aspx";
	public final static String weburl_shoppage = _webserver_address+"/tablet-shop-page.aspx";
	public final static String weburl_paymentpage = _webserver_address+"/tablet-payment-page.aspx";
	public final static String weburl_thirdpayment_xinge = _webserver_address+"/xinge/third-payment-xinge.aspx";
	public final static String weburl_jialianpaypage = _webserver_address+"/tablet-jialianpay-page.aspx";
	public final static String weburl_querypage = _webserver_address+"/tablet-query-page.aspx";
	public final static String weburl_renewpage = _webserver_address+"/tablet-renew-page.aspx";
	public final static String weburl_xcxxiadanpage = _webserver_address+"/tablet-xcxxiadan-page.aspx";
	
	/**
	 * The handler receives the result message, type selects the URL, and param is the
	 * already-encoded form body, for example "a=1&b=2".
	 */
	public WebPostAndroidWorker(Handler handler, int type, String param){
		mHandler = handler;
		work_type = type;
		webparamstring = param;
		if(CHECK_CONNECTION == work_type){
			weburlString = weburl_welcomepage;
		}else if(CHECK_USER_PERMISSION == work_type){
			weburlString = weburl_connectpermission;
		}else if(REGISTER_USER == work_type){
			weburlString = weburl_registeruser;
		}else if(CHANGE_PASSWORD == work_type || UPDATE_PASSWORD == work_type){
			weburlString = weburl_passwordpage;
		}else if(SUBMIT_PAYMNET == work_type){
			weburlString = weburl_paymentpage;
		}else if(CHECK_MAIN_PASSWORD == work_type){
			weburlString = weburl_connectpermission;
		}
	}

	@Override
	public void run() {
		// content ends up holding either the decoded reply or a fixed error text, and success is
		// set only in the HTTP 200 branch.
		String content = null;
		boolean success = false;
		HttpURLConnection conn = null;
        try {
            URL url = new URL(weburlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(REQUEST_TIMEOUT);
            conn.setReadTimeout(REQUEST_TIMEOUT);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);//请求时不要使用缓存
            conn.setDefaultUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The length is taken from the parameter string, so the body is expected to be an
            // already URL-encoded ASCII form string.
            conn.setRequestProperty("Content-Length", String.valueOf(webparamstring.length()));
            // 获取输出流
            OutputStream os = conn.getOutputStream();
            os.write(webparamstring.getBytes());
            os.close();
            // 从服务器获得回应的内容
            int responseCode = conn.getResponseCode();
            if(HttpURLConnection.HTTP_OK == responseCode){
            	InputStream is = conn.getInputStream();
            	byte[] buf = new byte[1024];
            	StringBuffer sb = new StringBuffer();
            	int length = -1;
            	// Reads the body in chunks of up to 1024 bytes until read returns -1 at end of
            	// stream.
            	while((length = is.read(buf)) != -1){
            		sb.append(new String(buf, 0, length));
            	}
            	is.close();
            	content = sb.toString();
            	// The server reply is URL-encoded, so it is decoded as UTF-8; for example
            	// "a%20b+c" becomes "a b c".
            	content = URLDecoder.decode(content, "utf-8");
            	success = true;
            }else if(HttpURLConnection.HTTP_NOT_FOUND == responseCode){
            	success = false;
            	content = "访问的资源不存在?";
            }else if(HttpURLConnection.HTTP_CLIENT_TIMEOUT == responseCode){
            	success = false;
            	content = "访问网络超时?";
            }else{
            	success = false;
            	content = "访问服务器失败?";
            }
       } catch (IOException e) {
             // Clearing content makes the error path below fall back to its generic network
             // message.
             content=null;
             e.printStackTrace();
       } finally {
             if (conn != null) conn.disconnect();
       }
       
       // Only a 200 reply gets here; types with no branch below, such as REGISTER_USER and the
       // password types, have their reply logged and no message sent.
       if(success && content!=null){
    	   Log.d(TAG, content);
    	   if(CHECK_CONNECTION == work_type){
    		   // The raw decoded reply is handed over unparsed as the message object.
    		   mHandler.obtainMessage(CHECK_CONNECTION_SUCCESS,0,-1,content).sendToTarget();
    	   }else if(CHECK_USER_PERMISSION == work_type){
    		   try{
	    		   // The reply must be a JSON object with a "state" field; getString and getInt
	    		   // throw for a missing key, which ends this branch through the catch below
	    		   // without sending any message.
	    		   JSONObject json = (JSONObject) new JSONTokener(content).nextValue();
	    		   String result = json.getString("state");
	    		   // State "success" is the main-account login: shared settings go into GlobalVar
	    		   // before the message is sent, so the handler can read them as soon as it runs.
	    		   if(result.compareTo("success")==0){
	    			   int leftdays = json.getInt("leftdays");
	    			   int onemachine = json.getInt("isonemachine");
	    			   String statestring = json.getString("oneposstate");
	    			   GlobalVar.tel = json.getString("tel");
	    			   GlobalVar.mainpage_url = json.getString("mainpage");
	    			   GlobalVar.taobao_url = json.getString("taobaourl");
	    			   GlobalVar.one_machine_url = json.getString("oneposurl");
	    			   GlobalVar.bluetooth_print_url = json.getString("bluetoothprinturl");
	    			   GlobalVar.parper_print_url = json.getString("paperprinturl");
	    			   GlobalVar.kitchen_print_url = json.getString("kitchenprinturl");
	    			   GlobalVar.qqhao = json.getString("qqhao");
	    			   GlobalVar.weixinhao = json.getString("weixinhao");
	    			   GlobalVar.see_video_url = json.getString("seevideourl");
	    			   GlobalVar.oemhao = json.getString("oem");
	    			   // These two keys are optional, and when either is absent or JSON null the
	    			   // GlobalVar value from earlier is kept.
	    			   if(!json.isNull("shangmiurl")){
	    				   GlobalVar.shangmi_url = json.getString("shangmiurl");
	    			   }
	    			   if(!json.isNull("cloudprinturl")){
	    				   GlobalVar.cloud_print_url = json.getString("cloudprinturl");
	    			   }
	    			   GlobalVar.last_modifiedtime_innxml = json.getString("lastinntime");
		    		   GlobalVar.inn_xmlfile_url = json.getString("innxmlpath");
		    		   GlobalVar.huiyuan_xmlfile_url = json.getString("huiyuanxmlpath");
		    		   GlobalVar.photo_dir_url = json.getString("photodirpath");
	    			   GlobalVar.staff_name = "管理员";
	    			   // arg1 carries leftdays, arg2 carries isonemachine and obj carries the
	    			   // oneposstate string.
	    			   mHandler.obtainMessage(CHECK_USER_PERMISSION_SUCCESS,leftdays,onemachine,statestring).sendToTarget();
	    		   }else if(result.compareTo("staffsuccess")==0){
	    			   String phone = json.getString("parent");
	    			   String staffname = json.getString("staffname");
	    			   int type = json.getInt("opertype");
	    			   int onemachine = json.getInt("isonemachine");
	    			   String operstate = json.getString("oneposstate");
	    			   String oemhao = json.getString("oem");
	    			   String last_modifiedtime_innxml = json.getString("lastinntime");
	    			   GlobalVar.current_phone = phone;
	    			   GlobalVar.staff_name = staffname;
	    			   GlobalVar.staff_type = type;
	    			   GlobalVar.oemhao = oemhao;
	    			   GlobalVar.last_modifiedtime_innxml = last_modifiedtime_innxml;
		    		   GlobalVar.inn_xmlfile_url = json.getString("innxmlpath");
		    		   GlobalVar.huiyuan_xmlfile_url = json.getString("huiyuanxmlpath");
		    		   GlobalVar.photo_dir_url = json.getString("photodirpath");
	    			   // arg1 is always 0 here; arg2 and obj match the main-account case.
	    			   mHandler.obtainMessage(CHECK_USER_PERMISSION_SUCCESS_STAFF,0,onemachine,operstate).sendToTarget();
	    		   }else if(result.compareTo("error")==0){
	    			   String error = json.getString("errorstring");
	    			   if(error.compareTo("zhanghao")==0){
	    				   mHandler.obtainMessage(CHECK_USER_PERMISSION_UNSUCCESS,0,0,"此账号不存在?").sendToTarget();
	    			   }else if(error.compareTo("password")==0){
	    				   mHandler.obtainMessage(CHECK_USER_PERMISSION_UNSUCCESS,0,0,"登录密码不正确?").sendToTarget();
	    			   }else if(error.compareTo("userdisable")==0){
	    				   mHandler.obtainMessage(CHECK_USER_PERMISSION_UNSUCCESS,0,0,"此账号已禁用?").sendToTarget();
	    			   }else{
	    				   mHandler.obtainMessage(CHECK_USER_PERMISSION_UNSUCCESS,0,0,"未知错误?登录失败！").sendToTarget();
	    			   }
	    		   }else if(result.compareTo("stafferror")==0){
	    			   String error = json.getString("errorstring");
	    			   if(error.compareTo("password")==0){
	    				   mHandler.obtainMessage(CHECK_USER_PERMISSION_UNSUCCESS,0,0,"员工密码不正确?").sendToTarget();
	    			   }else if(error.compareTo("isoperator")==0){
	    				   mHandler.obtainMessage(CHECK_USER_PERMISSION_UNSUCCESS,0,0,"此员工不是操作员?").sendToTarget();
	    			   }else if(error.compareTo("oneposrenew")==0){
	    				   mHandler.obtainMessage(CHECK_USER_PERMISSION_UNSUCCESS,0,0,"主账号已到期，请续费?").sendToTarget();
	    			   }else if(error.compareTo("oneposoffline")==0){
	    				   mHandler.obtainMessage(CHECK_USER_PERMISSION_UNSUCCESS,0,0,"主机未登录?").sendToTarget();
	    			   }else if(error.compareTo("userdisable")==0){
	    				   mHandler.obtainMessage(CHECK_USER_PERMISSION_UNSUCCESS,0,0,"主账号已禁用?").sendToTarget();
	    			   }else{
	    				   mHandler.obtainMessage(CHECK_USER_PERMISSION_UNSUCCESS,0,0,"未知错误?登录失败！").sendToTarget();
	    			   }
	    		   }else{
		    		   mHandler.obtainMessage(CHECK_USER_PERMISSION_UNSUCCESS,0,0,"未知错误???").sendToTarget();
	    		   }
    		   }catch(Exception e){
    			   
    		   }
    	   }else if(SUBMIT_PAYMNET == work_type){
    		   // A successful payment reply looks like "success//<info>"; for example
    		   // "success//abc" splits into ["success", "abc"], and "abc" is sent as obj.
    		   if(content.startsWith("success")){
    			   String[] strs = content.split("//");
    			   String payinfo = strs[1];
    			   mHandler.obtainMessage(SUBMIT_PAYMENT_SUCCESS,-1,-1,payinfo).sendToTarget();
    		   }else{
    			   // arg1 is 1 here, and the whole reply goes along as obj so the handler can show
    			   // it.
    			   mHandler.obtainMessage(SUBMIT_PAYMENT_UNSUCCESS,1,-1,content).sendToTarget();
    		   }
    	   }else if(CHECK_MAIN_PASSWORD == work_type){
    		   // Unlike the payment check, this needs the whole reply to equal "success" exactly;
    		   // "success\n" counts as unsuccessful.
    		   if(content.compareTo("success")==0){
    			   mHandler.obtainMessage(CHECK_MAIN_PASSWORD_SUCCESS,0,0,null).sendToTarget();
    		   }else{
    			   mHandler.obtainMessage(CHECK_MAIN_PASSWORD_UNSUCCESS,0,0,null).sendToTarget();
    		   }
    	   }
       }else{
    	   // Content is null only after an IOException, because each non-200 branch sets its own
    	   // text.
    	   if(content==null){
    		   content = "网络异常，请检查网络连接！";
    	   }
            // 告知主线程失败信息
            if (mHandler != null) {
                // Failures put the text in the message's Bundle under "content" instead of in obj,
                // and the handler is checked for null only on this path.
                Message msg = mHandler.obtainMessage(MESSAGE_ERROR);
                Bundle data = new Bundle();
                data.putString("content", content);
                msg.setData(data);
                mHandler.sendMessage(msg);
            }
       }
	}
	
	/**
	 * Blocking POST on the calling thread. Android rejects network calls on the main thread, so
	 * callers must run it elsewhere. It returns the URL-decoded body on HTTP 200 and "" for any
	 * other status or an IOException, never null.
	 */
	public static String doInBackground(String url, String pa) {
		HttpURLConnection conn = null;
		String content = "";
        try {
            URL mURL = new URL(url);
            conn = (HttpURLConnection) mURL.openConnection();
            conn.setConnectTimeout(REQUEST_TIMEOUT);
            conn.setReadTimeout(REQUEST_TIMEOUT);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);//请求时不要使用缓存
            conn.setDefaultUseCaches(false);
            conn.setRequestProperty("Charsert", "UTF-8");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("Content-Length", String.valueOf(pa.length()));
            // 获取输出流
            OutputStream os = conn.getOutputStream();
            os.write(pa.getBytes());
            os.close();
            // 从服务器获得回应的内容
            int responseCode = conn.getResponseCode();
            if(HttpURLConnection.HTTP_OK == responseCode){
            	InputStream is = conn.getInputStream();
            	byte[] buf = new byte[1024];
            	StringBuffer sb = new StringBuffer();
            	int length = -1;
            	while((length = is.read(buf)) != -1){
            		sb.append(new String(buf, 0, length));
            	}
            	is.close();
            	Log.d("http", sb.toString());
            	// The same URL decoding as in run(), so callers get plain text.
            	content = URLDecoder.decode(sb.toString(), "utf-8");
            }

       } catch (IOException e) {
             e.printStackTrace();
       } finally {
             if (conn != null) conn.disconnect();
       }
       
       return content;
	}
	
	/**
	 * First asks the dynamic page for the state of the current phone's main machine. Only when the
	 * reply is exactly "on" does it post pa to url and return that result. Otherwise, including
	 * the "" returned on a failed check, it broadcasts a state message with a "content" extra and
	 * returns null.
	 */
	public static String printerdoInBackground(String url, String pa) {
		String onePosState = doInBackground(weburl_dynamicpage,"code=check-onepos-state&phone="+GlobalVar.current_phone);
		// doInBackground never returns null, so this check always passes and the "on" comparison
		// decides.
		if(onePosState!=null){			
			if(onePosState.compareTo("on")==0){
				return doInBackground(url,pa);
			}else{
				Intent intent = new Intent();
				intent.setAction("com.drariza.broadcast.msg.mainposstate");
				intent.putExtra("content", "主机不在线!");
				GlobalVar.applicationContext.sendBroadcast(intent);
			}
		}
		return null;
	}
	
	/**
	 * Downloads url with a GET and writes it to the path in savefile. It returns "success" after a
	 * 200, a fixed text for other statuses, or "" if an exception is thrown.
	 */
	public static String downloadXMLFile(String url, String savefile){
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;
		String content = "";
		try{
			URL mURL = new URL(url);
			conn = (HttpURLConnection) mURL.openConnection();
			conn.setConnectTimeout(REQUEST_TIMEOUT);
			int responseCode = conn.getResponseCode();
			if(HttpURLConnection.HTTP_OK == responseCode){
				is = conn.getInputStream();
				// getContentLength gives -1 when the server sends no length, and the logged rate
				// then has no meaning.
				int fileSize = conn.getContentLength();
				fos = new FileOutputStream(savefile);

				byte[] buf = new byte[1024];
				int totalRead = 0;
				int length = -1;
				while((length = is.read(buf))!=-1){
					fos.write(buf, 0, length);
					// Flushing after each chunk means the bytes received so far are already on
					// disk if a later read fails.
					fos.flush();
					totalRead += length;
					// The rate is the percentage received so far; 512 of 2048 bytes logs 25.
					Log.d(TAG, totalRead+"/"+fileSize+" - rate: "+(int)((float)totalRead/fileSize*100.0f));
				}
				is.close();
				fos.close();
				
				content = "success";
			}else if(HttpURLConnection.HTTP_NOT_FOUND == responseCode){
            	content = "访问的资源不存在?";
            }else if(HttpURLConnection.HTTP_CLIENT_TIMEOUT == responseCode){
            	content = "访问网络超时?";
            }else{
            	content = "访问服务器失败?";
            }
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// These closes repeat the ones above so the streams are also released when an
			// exception is thrown mid-copy; closing an already closed stream again does nothing
			// harmful.
			try { if (is != null) is.close(); } catch (Exception e) { }
			try { if (fos != null) fos.close(); } catch (Exception e) { }
			if (conn != null) conn.disconnect();
		}
		return content;
	}
}
