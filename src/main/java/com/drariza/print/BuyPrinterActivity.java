/*
 * Collects contact details and a quantity to order printers, and posts them as a URL-encoded form
 * with type=0 to the same purchase page the paper screen uses. The send menu item checks name,
 * phone and address in that order and stops at the first empty one with a toast. Otherwise it
 * hands the form to SendBuyTask. The task posts it in the background and closes the screen only
 * when the reply is exactly "success"; any other reply, or null, leaves the form up for a retry.
 */
package com.drariza.print;

import android.app.ActionBar;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.cnswy.R;
import com.drariza.server.WebPostAndroidWorker;

import java.net.URLEncoder;

public class BuyPrinterActivity extends SwyActivity {
	private Spinner spinner = null;
	private EditText et_nameText = null;
	private EditText et_telText = null;
	private EditText et_addressText = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buyprinter);
		setTitle("购买打印机");
		
        final ActionBar actionBar = getActionBar();
        int displayopts = actionBar.getDisplayOptions();
        // XOR toggles the up-button bit, so it ends in the opposite state from the one the action
        // bar started with; the mask leaves the other display options unchanged.
        displayopts = displayopts ^ ActionBar.DISPLAY_HOME_AS_UP;
        actionBar.setDisplayOptions(displayopts, ActionBar.DISPLAY_HOME_AS_UP);

        spinner = (Spinner)findViewById(R.id.sp_buycounts);
        et_nameText = (EditText)findViewById(R.id.et_buyname);
        et_telText = (EditText)findViewById(R.id.et_buytel);
        et_addressText = (EditText)findViewById(R.id.et_buyaddress);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.buy_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch (item.getItemId()) 
	    {
	        case android.R.id.home:
	        	finish();
	        break;
	        case R.id.sendbuy_item:
	        	// The quantity is the zero-based spinner position plus one, so the first entry
	        	// orders 1 printer and the third orders 3.
	        	int counts = spinner.getSelectedItemPosition()+1;
	        	String namestr = et_nameText.getText().toString().trim();
	        	if (namestr.length() <= 0)
	        	{
	        		Toast.makeText(BuyPrinterActivity.this, "姓名不能为空?",Toast.LENGTH_SHORT).show();;
	        		// Leaving the switch here skips the send, and the method still returns through
	        		// super.onOptionsItemSelected.
	        		break;
	        	}
	        	String telstr = et_telText.getText().toString().trim();
	        	if (telstr.length() <= 0)
	        	{
	        		Toast.makeText(BuyPrinterActivity.this, "电话不能为空?",Toast.LENGTH_SHORT).show();;
	        		break;
	        	}
	        	String addrstr = et_addressText.getText().toString().trim();
	        	if (addrstr.length() <= 0)
	        	{
	        		Toast.makeText(BuyPrinterActivity.this, "地址不能为空?",Toast.LENGTH_SHORT).show();;
	        		break;
	        	}
	        	
	        	try
	        	{
		        	// UTF-8 percent-encoding stops Chinese text, and any & or = in the inputs,
		        	// from splitting the form fields.
		        	namestr = URLEncoder.encode(namestr, "utf-8");
		        	telstr = URLEncoder.encode(telstr, "utf-8");
		        	addrstr = URLEncoder.encode(addrstr, "utf-8");
		        	String params = "code=buy&type=0&name=" + namestr
		        			+ "&tel=" + telstr
		        			+ "&address=" + addrstr
		        			+ "&counts=" + String.valueOf(counts);
		        	new SendBuyTask().execute(params);
	        	}
	        	catch(Exception ex)
	        	{
	        		// If encoding throws, nothing is sent and the user gets no message.
	        		ex.printStackTrace();
	        	}
	        break;
	    }
	    return super.onOptionsItemSelected(item);
	}

	private class SendBuyTask extends AsyncTask<String, Void, String>
	{
	    @Override
	    protected void onCancelled()
	    {
		    super.onCancelled();
	    }
	 
	    @Override
	    protected String doInBackground(String... params)
	    {
	        // Blocks on the network off the main thread; params[0] is the whole form string built
	        // in onOptionsItemSelected.
	        return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_buyprinterpage,params[0]);
	    }
	 
	    protected void onPostExecute(String result) 
	    {
	    	if (result != null && result.compareTo("success") == 0)
	    	{
        		Toast.makeText(BuyPrinterActivity.this, "购买发送成功!",Toast.LENGTH_LONG).show();;
	        	finish();
	        }
	    	else
	    	{
        		Toast.makeText(BuyPrinterActivity.this, "购买发送失败?",Toast.LENGTH_LONG).show();;
	    	}
	    }
	}
}
