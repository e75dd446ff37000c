/*
 * Order form for printers. The quantity comes from the spinner position, and the buyer's name,
 * phone and address come from text fields. Each field is trimmed, checked for empty input and
 * URL-encoded, then posted by SendBuyTask as a type=0 order. The screen closes only when the
 * server replies with exactly "success"; otherwise a failure toast leaves the form as it is.
 */
package com.drariza.manager;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.drariza.cnswy.R;
import com.drariza.cnswy.WebPostAndroidWorker;

import java.net.URLEncoder;

public class BuyPrinterActivity extends Activity {
	private Spinner spinner = null;
	private EditText et_nameText = null;
	private EditText et_telText = null;
	private EditText et_addressText = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.buyprinter);
        setTitle("购买打印机");
        ActionBar ab = this.getActionBar();
        // Flips the home-as-up bit, and the mask keeps every other display option unchanged.
        ab.setDisplayOptions(ab.getDisplayOptions() ^ ActionBar.DISPLAY_HOME_AS_UP,
        		             ActionBar.DISPLAY_HOME_AS_UP);
        
        spinner = (Spinner) this.findViewById(R.id.sp_buycounts);
        et_nameText = (EditText)this.findViewById(R.id.et_buyname);
        et_telText = (EditText)this.findViewById(R.id.et_buytel);
        et_addressText = (EditText)this.findViewById(R.id.et_buyaddress);
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.buy_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int _itemId = item.getItemId();
        switch (_itemId) {
            case android.R.id.home: // app icon in action bar clicked
            	finish();
                break;
            case R.id.sendbuy_item:
            	{
            		// The quantity is the spinner position plus one, so the first entry orders 1
            		// printer and the fifth orders 5.
            		int counts = spinner.getSelectedItemPosition() + 1;
            		
		            String nameString = et_nameText.getText().toString().trim();
		            // Validation runs name, then phone, then address. An empty trimmed value shows
		            // a toast and breaks out of the switch before any request is made.
		            if(nameString.length() <= 0) {
		            	Toast.makeText(this, "姓名不能为空?", Toast.LENGTH_SHORT).show();
		            	break;
		            }
		            
		            String telString = et_telText.getText().toString().trim();
		            if(telString.length() <= 0) {
		            	Toast.makeText(this, "电话不能为空?", Toast.LENGTH_SHORT).show();
		            	break;
		            }

	                String addressString = et_addressText.getText().toString().trim();
		            if(addressString.length() <= 0) {
		            	Toast.makeText(this, "地址不能为空?", Toast.LENGTH_SHORT).show();
		            	break;
		            }
		            
                    try {
			            // URL-encoding in UTF-8 keeps characters like & and spaces, as well as
			            // Chinese text, from corrupting the form string.
			            nameString = URLEncoder.encode(nameString, "utf-8");
                    	telString = URLEncoder.encode(telString, "utf-8");
                    	addressString = URLEncoder.encode(addressString, "utf-8");

            		SendBuyTask sendMsgTask = new SendBuyTask();
            		// type=0 marks a printer order. For example, position 1 gives the parameter
            		// string ending &counts=2.
            		String paramString = "code=buy&type=0"; 
            		            paramString += "&name=" + nameString;
            		            paramString += "&tel=" + telString;
            		            paramString += "&address=" + addressString;
            		            paramString += "&counts=" + String.valueOf(counts);
            		String[] paramers = new String[1];
            		paramers[0] = paramString;
            		sendMsgTask.execute(paramers);
                    } catch(Exception e) {
                    	e.printStackTrace();
                    	break;
                    }
            	}
                break;                
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }
    
	private class SendBuyTask extends AsyncTask<String, Void, String> {
	    private ProgressDialog  dialog;
	    
	    @Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(BuyPrinterActivity.this, "", "正在发送数据，请稍候...");			
		}
	    
		@Override
		protected void onPostExecute(String result) {
			// The progress dialog is dismissed before the reply is checked, so it closes on both
			// success and failure.
			if(dialog!=null) dialog.dismiss();
			
			// An exact "success" reply closes the form after the toast. Any other text shows the
			// failure toast and keeps the entries.
			if(result.compareTo("success") == 0) {
			   Toast.makeText(BuyPrinterActivity.this, "购买发送成功!", Toast.LENGTH_LONG).show();
			   BuyPrinterActivity.this.finish();
			} else {
	    	   Toast.makeText(BuyPrinterActivity.this, "购买发送失败?", Toast.LENGTH_LONG).show();
			}
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected String doInBackground(String... params) {
			String webparamstring = params[0];
			// The post blocks the worker thread until the page text comes back, and that text
			// becomes the result.
			String webpagcontents = WebPostAndroidWorker.doInBackground("http://203.0.113.7/tablet-buyprinter-page.aspx", webparamstring);
			return(webpagcontents);
		}
	}
}
