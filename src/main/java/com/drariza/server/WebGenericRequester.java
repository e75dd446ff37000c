/*
 * Runs one request off the UI thread through WebPostAndroidWorker.printerdoInBackground. When a
 * context is supplied, it shows a progress dialog with the given prompt while the request runs. It
 * then hands the text result to the registered listener.
 */
package com.drariza.server;

import android.content.Context;
import android.os.AsyncTask;

import com.drariza.utils.ProgressDialogUtil;

public class WebGenericRequester extends AsyncTask<String, Void, String> {
	private WebGenericRequester.OnRequestOkListener requestOkListener = null;

	private Context _context = null;
	private String _promit = "";

	public WebGenericRequester(Context context, String promit) {
		_context = context;
		_promit = promit;
	}

	public void setRequestOkListener(WebGenericRequester.OnRequestOkListener listener) {
		requestOkListener = listener;
	}

	@Override
	protected void onPreExecute() {
		if (_context != null) {
			ProgressDialogUtil.showProgressDialog(_context, _promit);
		}
	}

	@Override
	protected void onPostExecute(String result) {
		if (_context != null) {
			ProgressDialogUtil.dismiss();
		}
		// Listeners never receive null, because a null result becomes an empty string.
		if (null == result) {
			result = "";
		}
		if (requestOkListener != null) {
			requestOkListener.onRequestData(result);
		}
	}

	@Override
	protected String doInBackground(String... params) {
		// execute() needs at least two strings; fewer throws ArrayIndexOutOfBoundsException here.
		return WebPostAndroidWorker.printerdoInBackground(params[0], params[1]);
	}

	public interface OnRequestOkListener {
		public void onRequestData(String result);
	}

}
