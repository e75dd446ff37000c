/*
 * Downloads an APK file over HTTP on a background thread while a progress dialog shows percent
 * done, then reports back through a Handler. onPreExecute opens the dialog, doInBackground streams
 * the response into filePath and returns a result string, and onProgressUpdate moves the dialog.
 * Then onPostExecute or onCancelled posts MESSAGE_DOWNLOAD_COMPLETE with content and apkpath
 * entries.
 */
package com.drariza.updownload;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.drariza.server.WebPostAndroidWorker;
import com.drariza.utils.SpeedProgressDlg;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**************
 * APK升级请求
 */
public class HttpApkUpgrade extends AsyncTask<String,Integer,String> {
    /**
     * In milliseconds, passed to setConnectTimeout: 30 * 1000 = 30000.
     */
    public static final int REQUEST_TIMEOUT = 30*1000;//设置请求超时30秒钟

    private Context context;
    private Handler handler;
    private SpeedProgressDlg pd;
    /**
     * Set from Content-Length, which is -1 when the server sends none.
     */
    private long     totalSize;
    private String   filePath;

    public HttpApkUpgrade(Context context,Handler handler,String filePath) {
        super();
        this.context  = context;
        this.filePath = filePath;
        this.handler  = handler;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pd=new SpeedProgressDlg(context, "正在下载安装包，请稍候...");
        pd.showProgress();
    }

    @Override protected String doInBackground(String... params) {
        String content       ="";
        String urlStr        = params[0];
        InputStream is       = null;
        FileOutputStream os  = null;
        HttpURLConnection conn = null;

        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(REQUEST_TIMEOUT);
            // Reading the response code sends the request; codes other than 200 write no file.
            int response_code=conn.getResponseCode();
            if(200==response_code){
                is = conn.getInputStream();
                totalSize = conn.getContentLength();

                // Creates or overwrites the file at filePath.
                os = new FileOutputStream(filePath);

                byte[] data = new byte[1024];
                int len  = 0;
                long total  = 0;

                while ((len = is.read(data)) != -1) {
                    os.write(data,0,len);
                    os.flush();
                    total += len;
                    // Skipped when the length is unknown, which also avoids dividing by zero.
                    // Example: 512000 of 1024000 bytes gives (int)(0.5 * 100) = 50.
                    if (totalSize > 0) {
                        publishProgress((int) ((total / (float) totalSize) * 100));
                    }
                }

                is.close();
                os.close();
                // Only a full read of the stream sets this; an exception leaves content as the
                // empty string.
                content="success";
            } else if(404==response_code){
                content="访问的资源不存在?";
            } else if(408==response_code){
                content="访问网络超时?";
            } else{
                content="访问服务器失败?";
            }
            conn.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing again after the normal close is harmless, and any error from closing is
            // dropped.
            try { if (is != null) is.close(); } catch (Exception e) { }
            try { if (os != null) os.close(); } catch (Exception e) { }
            if (conn != null) conn.disconnect();
        }

        return content;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        //**显示当前的下载进度
        pd.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        System.out.println("result: "+result);
        pd.dismiss();
        // The handler gets the result text and the target path whatever the outcome.
        Message message = handler.obtainMessage(WebPostAndroidWorker.MESSAGE_DOWNLOAD_COMPLETE);
        Bundle bundle   = new Bundle();
        bundle.putString("content",result);
        bundle.putString("apkpath",filePath);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    @Override
    protected void onCancelled() {
        System.out.println("cancle");
        // Sends the same message id as onPostExecute, so the receiver can tell a cancellation
        // apart only by the content text.
        Message message = handler.obtainMessage(WebPostAndroidWorker.MESSAGE_DOWNLOAD_COMPLETE);
        Bundle bundle   = new Bundle();
        bundle.putString("content","下载中断");
        bundle.putString("apkpath",filePath);
        message.setData(bundle);
        handler.sendMessage(message);
    }
}
