/*
 * Uploads one file, together with phone and sync-name text fields, as a multipart POST on a
 * background thread while a modal horizontal progress dialog is shown. onPreExecute builds the
 * dialog, doInBackground builds and sends the request, and the entity's progress listener feeds
 * percentages to onProgressUpdate. The totalSize field is shared between doInBackground and that
 * listener. Finishing and cancelling both send the handler a message with code 106 and a "content"
 * string.
 */
package com.drariza.updownload;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import com.drariza.server.WebPostAndroidWorker;

public class HttpMultipartPost extends AsyncTask<String, Integer, String> {
	private Context context;
	private String filePath;
	private ProgressDialog pd;
	/**
	 * Set from the entity's content length before the request runs; the progress listener divides
	 * by it.
	 */
	private long totalSize = 0;
	private Handler handler;

	public HttpMultipartPost(Context context, Handler handler, String filePath) {
		this.context = context;
		this.filePath = filePath;
		this.handler = handler;
	}

	@Override
	protected void onPreExecute() {
		pd = new ProgressDialog(context);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setMessage("正在备份数据，请稍候...");
		pd.setCancelable(false);
		pd.setCanceledOnTouchOutside(false);
		pd.show();
	}

	@Override
	protected String doInBackground(String... params) {
		// The caller must pass the phone at index 0 and the sync name at index 1; fewer arguments
		// throw ArrayIndexOutOfBoundsException.
		String phone = params[0];
		String syncname = params[1];
		// Stays empty when the request throws, so the handler then receives an empty string.
		String content = "";
		HttpClient httpClient = new DefaultHttpClient();
		HttpContext httpContext = new BasicHttpContext();
		HttpPost httpPost = new HttpPost(WebPostAndroidWorker.weburl_updownloadpage);
		try {
			CustomMultipartEntity multipartContent = new CustomMultipartEntity(
					HttpMultipartMode.BROWSER_COMPATIBLE, 
					new CustomMultipartEntity.ProgressListener() {
						@Override
						public void transferred(long num) {
							// Turns bytes written into a percentage, e.g. 2500 of 10000 bytes
							// gives 25.
							publishProgress((int) ((num / (float) totalSize) * 100));
						}
					});
			File file = new File(filePath);
			multipartContent.addPart("data", new FileBody(file));
			multipartContent.addPart("code", new StringBody("uploadfile"));
			multipartContent.addPart("phone", new StringBody(phone, Charset.forName("utf-8")));
			multipartContent.addPart("syncname", new StringBody(syncname, Charset.forName("utf-8")));

			// Read before execute because the listener already uses it while the body is being
			// written.
			totalSize = multipartContent.getContentLength();
			httpPost.setEntity(multipartContent);
			HttpResponse response = httpClient.execute(httpPost, httpContext);
			content = EntityUtils.toString(response.getEntity());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on success and on failure so the client's connections are released either way.
			httpClient.getConnectionManager().shutdown();
		}

		return content;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		pd.setProgress((int) (progress[0]));
	}

	@Override
	protected void onPostExecute(String result) {
		System.out.println("result: " + result);
		pd.dismiss();
		
		// Both completion paths use the same code 106, so the handler gets the same message code
		// from either and only the "content" text differs.
		Message message = handler.obtainMessage(106);
		Bundle data = new Bundle();
		data.putString("content", result);
		message.setData(data);
		handler.sendMessage(message);
	}

	@Override
	protected void onCancelled() {
		System.out.println("cancle");
		
		Message message = handler.obtainMessage(106);
		Bundle data = new Bundle();
		data.putString("content", "上传中断");
		message.setData(data);
		handler.sendMessage(message);
	}

}
