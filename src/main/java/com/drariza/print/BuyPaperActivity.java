/*
 * Collects a name, phone number, address and roll count to order printer paper, then posts them as
 * a URL-encoded form. The send menu item checks the three text fields in order and stops at the
 * first empty one with a toast. When all are filled it builds the form string and hands it to
 * SendBuyTask. The task posts the form in the background and closes the screen only when the
 * server answers exactly "success".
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

public class BuyPaperActivity extends SwyActivity {
	private Spinner spinner = null;
	private EditText et_nameText = null;
	private EditText et_telText = null;
	private EditText et_addressText = null;
	/**
	 * Indexed by spinner position, so the spinner's entries must line up with these nine values;
	 * position 0 sends 3 and position 8 sends 100.
	 */
	private int[] papercounts = {3,5,10,15,20,25,30,50,100};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buypaper);
		setTitle("购买卷纸");
		
        final ActionBar actionBar = getActionBar();
        int displayopts = actionBar.getDisplayOptions();
        // XOR flips the up-button bit, so it ends up on if the action bar had it off and off if it
        // had it on; the mask limits the update to that bit.
        displayopts = displayopts ^ ActionBar.DISPLAY_HOME_AS_UP;
        actionBar.setDisplayOptions(displayopts, ActionBar.DISPLAY_HOME_AS_UP);

        spinner = (Spinner)findViewById(R.id.sp_buycounts);
        et_nameText = (EditText)findViewById(R.id.et_buyname);
        et_telText = (EditText)findViewById(R.id.et_buytel);
        et_addressText = (EditText)findViewById(R.id.et_buyaddress);
        
        // Preselects position 2, which maps to papercounts[2], so a default order asks for 10
        // rolls.
        spinner.setSelection(2);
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
	        	int spselect = spinner.getSelectedItemPosition();
	        	int counts = papercounts[spselect];
	        	String namestr = et_nameText.getText().toString().trim();
	        	if (namestr.length() <= 0)
	        	{
	        		Toast.makeText(BuyPaperActivity.this, "姓名不能为空?",Toast.LENGTH_SHORT).show();;
	        		break;
	        	}
	        	String telstr = et_telText.getText().toString().trim();
	        	if (telstr.length() <= 0)
	        	{
	        		Toast.makeText(BuyPaperActivity.this, "电话不能为空?",Toast.LENGTH_SHORT).show();;
	        		break;
	        	}
	        	String addrstr = et_addressText.getText().toString().trim();
	        	if (addrstr.length() <= 0)
	        	{
	        		Toast.makeText(BuyPaperActivity.this, "地址不能为空?",Toast.LENGTH_SHORT).show();;
	        		break;
	        	}
	        	
	        	try
	        	{
		        	// Percent-encodes as UTF-8 so Chinese text or characters such as & and =
		        	// cannot split the form; "a&b" becomes "a%26b" and a space becomes "+".
		        	namestr = URLEncoder.encode(namestr, "utf-8");
		        	telstr = URLEncoder.encode(telstr, "utf-8");
		        	addrstr = URLEncoder.encode(addrstr, "utf-8");
		        	// type=1 marks a paper order; the printer order screen posts the same fields
		        	// to the same page with type=0.
		        	String params = "code=buy&type=1&name=" + namestr
		        			+ "&tel=" + telstr
		        			+ "&address=" + addrstr
		        			+ "&counts=" + String.valueOf(counts);
		        	new SendBuyTask().execute(params);
	        	}
	        	catch(Exception ex)
	        	{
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
	        return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_buyprinterpage,params[0]);
	    }
	 
	    protected void onPostExecute(String result) 
	    {
	    	// Any other reply, including null from a failed post, shows the failure toast and
	    	// keeps the form open for another try.
	    	if (result != null && result.compareTo("success") == 0)
	    	{
        		Toast.makeText(BuyPaperActivity.this, "购买发送成功!",Toast.LENGTH_LONG).show();;
	        	finish();
	        }
	    	else
	    	{
        		Toast.makeText(BuyPaperActivity.this, "购买发送失败?",Toast.LENGTH_LONG).show();;
	    	}
	    }
	}
}
