/*
 * Lists every Bluetooth printer in GlobalVar.bprinterItems as a row with its name, paper width,
 * address and online state, and lets the user connect printers that are offline.
 * loadAllBluetoothprinters throws away all rows and rebuilds them from the items' current online
 * values. It runs on open, on refresh, just before a connect and after one. Tapping a row's
 * connect button marks that printer as being checked (-1), redraws so the row shows a spinner, and
 * runs ConnectPrinterTask in the background; when the task ends the list is redrawn again.
 */
package com.drariza.print;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.structs.BPrinterItem;

public class BluetoothPrinterFragment extends Fragment {
	private LinearLayout main_listLayout = null;
	private Button bt_refreshButton = null;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.bprinterstate, container, false);
		TextView tv_bluetoothprinterView = (TextView)rootView.findViewById(R.id.tv_bluetoothprinterstate);
		tv_bluetoothprinterView.setText("【脱机】表示蓝牙打印机没有打开或者离得太远");
		
		main_listLayout = (LinearLayout)rootView.findViewById(R.id.bprinters_list_layout);
		bt_refreshButton = (Button)rootView.findViewById(R.id.bt_bpstate_refresh);
		bt_refreshButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				loadAllBluetoothprinters();
			}
		});
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		// Called here rather than in onCreateView because building rows needs getActivity() for
		// its inflater and as the context for the dividers.
		loadAllBluetoothprinters();
	}
	
	/**
	 * Finds the printer from the clicked view's id, which addItemToTablelayout set to the printer
	 * id.
	 */
	private class onBprinterItemClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			int id = v.getId();
			BPrinterItem pitem = GlobalVar.getBPrinterItemByPrinterId(id);
			if (pitem != null)
			{
				// Setting -1 before the redraw makes this row show the progress bar in place of
				// the connect button, so it cannot be tapped again until the task ends.
				pitem.setOnline(-1);
				loadAllBluetoothprinters();
				new ConnectPrinterTask(id).execute();
			}
		}
	}
	
	private class ConnectPrinterTask extends AsyncTask<String, Void, Boolean> 
	{
		private int _bprinterid = -1;
		public ConnectPrinterTask(int nid)
		{
			_bprinterid = nid;
		}
		@Override
		protected Boolean doInBackground(String... params) 
		{
			BPrinterItem pitem = GlobalVar.getBPrinterItemByPrinterId(_bprinterid);
			// The returned value is not read; onPostExecute just redraws from whatever online
			// values the items hold by then.
			return pitem.connectToDevice_XY();
		}

		protected void onPostExecute(Boolean result) 
		{
			// The fragment may have been detached while the connect ran; without this check the
			// redraw would call getLayoutInflater() on a null activity.
			if (getActivity() == null)
				return;
			loadAllBluetoothprinters();
		}
	}
	
	private void loadAllBluetoothprinters()
	{
		main_listLayout.removeAllViews();
		for(BPrinterItem bpritem : GlobalVar.bprinterItems)
		{
			addItemToTablelayout(main_listLayout,bpritem);
		}
	}
	
	private void addItemToTablelayout(LinearLayout container,BPrinterItem pitem)
	{
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View pitemview = inflater.inflate(R.layout.bprinter_state_item,null);
		TextView tv_bp = (TextView)pitemview.findViewById(R.id.tv_bpname);
		
		String typestr = "";
		// Any type other than 80 is shown as 58mm; a type of 76, for example, still reads "58mm".
		if (80 == pitem.getType())
			typestr = "80mm";
		else
			typestr = "58mm";

		String strbp = pitem.getName() + " (" + typestr + ")" + '\n' + pitem.getAddress();
		// Online values: 0 adds a red offline tag and shows the connect button, -1 adds a blue
		// checking tag and shows the spinner, 1 shows a green online label, and any other value
		// gets no tag and a connect button.
		if (pitem.getOnline() == 0)
		{
			strbp += " [脱机]";
			tv_bp.setTextColor(Color.RED);
		}
		else if (pitem.getOnline() == -1)
		{
			strbp += " [获取中]";
			tv_bp.setTextColor(Color.BLUE);
		}
		tv_bp.setText(strbp);
		
		TextView tv_bpview = (TextView)pitemview.findViewById(R.id.tv_bpstate);
		ProgressBar progressBar = (ProgressBar)pitemview.findViewById(R.id.progressBar1);
		Button bt_connectButton = (Button)pitemview.findViewById(R.id.bt_connect);
		
		// Lets the single shared click listener map the button back to its printer.
		bt_connectButton.setId(pitem.getId());
		bt_connectButton.setOnClickListener(new onBprinterItemClickListener());
		
		tv_bpview.setVisibility(View.GONE);
		progressBar.setVisibility(View.GONE);
		bt_connectButton.setVisibility(View.GONE);
		if (pitem.getOnline() == 1)
		{
			tv_bpview.setVisibility(View.VISIBLE);
			tv_bpview.setTextColor(getResources().getColor(R.color.applegreen));
			tv_bpview.setText("在线");
		}
		else if (pitem.getOnline() == -1)
		{
			progressBar.setVisibility(View.VISIBLE);
		}
		else
			bt_connectButton.setVisibility(View.VISIBLE);

		container.addView(pitemview);
		View divide = new View(getActivity());
		divide.setBackgroundColor(Color.LTGRAY);
		// Adds a full-width grey divider, 1 pixel tall, after each row.
		LayoutParams lparams = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
		divide.setLayoutParams(lparams);
		container.addView(divide);
	}
}
