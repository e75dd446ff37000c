/*
 * Lists every cloud printer in GlobalVar.yprinterItems with its name, paper width, serial and key,
 * and refreshes their online states. getCloudPrintersStates marks all printers as being checked
 * (-1) and redraws. A worker thread then calls judmentPrinterState on each printer in list order
 * and posts message 10017 after each one. mHandler answers each message by telling YPAdapter to
 * redraw, so rows change from checking to online or offline one at a time. The adapter keeps no
 * copy of the list and reads the shared list on every call.
 */
package com.drariza.print;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.structs.YPrinterItem;

public class CloudPrinterFragment extends Fragment 
{
	private ListView lv_printersListView = null;
	private Button bt_refreshButton = null;
	private YPAdapter mAdapter = null;
    /**
     * Created on the looper of the thread that constructs the fragment, so redraws asked for by
     * the worker thread run there and not on the worker.
     */
    private Handler mHandler = new Handler(Looper.myLooper()) {        
        @Override
        public void handleMessage(Message msg) {
        	if (msg.what == 10017)
            {
            	mAdapter.notifyDataSetChanged();
            }
        }
    };
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.kprinterstate, container, false);
		TextView tv_cloudprinterView = (TextView)rootView.findViewById(R.id.tv_bluetoothprinterstate);
        tv_cloudprinterView.setText("【离线】表示云打印机连接有问题，请检查打印机是否开启和连网；或者过几分钟再试");
        lv_printersListView = (ListView)rootView.findViewById(R.id.lv_printers);
        mAdapter = new YPAdapter(getActivity());
        lv_printersListView.setTextFilterEnabled(true);
        lv_printersListView.setAdapter(mAdapter);
        bt_refreshButton = (Button)rootView.findViewById(R.id.bt_kpstate_refresh);
        bt_refreshButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				getCloudPrintersStates();
			}
        });
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// The first check starts once the activity exists; mAdapter was already set in
		// onCreateView, which runs earlier.
		getCloudPrintersStates();
	}
	
	private void getCloudPrintersStates()
	{
		for(int i = 0; i < GlobalVar.yprinterItems.size(); i++)
		{
			// Reset before the thread starts so every row reads "获取中..." until its own check
			// finishes.
			GlobalVar.yprinterItems.get(i).setOnline(-1);
		}
		mAdapter.notifyDataSetChanged();
		new Thread(new Runnable()
		{
			@Override
			public void run() {
				// The list size is read again on each pass of the loop, not fixed at the start.
				for(int i = 0; i < GlobalVar.yprinterItems.size(); i++)
				{
				  GlobalVar.yprinterItems.get(i).judmentPrinterState();
				  Message msg = new Message();
				  msg.what = 10017;
		          // One message per printer updates the rows as each check ends, not in one redraw
		          // at the end.
		          mHandler.sendMessage(msg);
				}
			}
		}).start();
	}
	
	private class YPAdapter extends BaseAdapter 
	{
		private LayoutInflater factory = null;
		private final Context mContext;
		
		public YPAdapter(Context context)
		{
			mContext = context;
			factory = LayoutInflater.from(mContext);
		}

		@Override
		public int getCount() {
			return GlobalVar.yprinterItems.size();
		}

		@Override
		public Object getItem(int position) {
			return GlobalVar.yprinterItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are list positions; the view's own id is set to the printer id in getView.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			YPrinterItem item = GlobalVar.yprinterItems.get(position);
            View view = convertView;
            // Reuses a recycled row when the list provides one and inflates a new row only when
            // none is given; the name text, state text and colour are set again below, so no old
            // values remain.
            if(view == null) {
                view = factory.inflate(R.layout.kprinter_item, null);
            }
            view.setId(item.getId());

            String typestr = "";
            // Any width other than 80 is labelled 58mm.
            if (80 == item.getWidth())
                typestr = "80mm";
            else
                typestr = "58mm";
            TextView tv_kpnameTextView = (TextView)view.findViewById(R.id.tv_kpname);
            String nameStr = item.getName() + " (" + typestr + ")"  + '\n' + item.getSn() + " (" + item.getKey() + ")";
            tv_kpnameTextView.setText(nameStr);
            TextView tv_kpstateTextView = (TextView)view.findViewById(R.id.tv_kpstate);
            // -1 shows blue checking text, 1 shows green online, and any other value, such as 0,
            // shows red offline.
            if (-1 == item.getOnline())
            {
            	tv_kpstateTextView.setTextColor(Color.BLUE);
            	tv_kpstateTextView.setText("获取中...");
            }            		
            else if (1 == item.getOnline())
            {
	            tv_kpstateTextView.setTextColor(getResources().getColor(R.color.applegreen));
            	tv_kpstateTextView.setText("在线");
            }
            else
            {
	            tv_kpstateTextView.setTextColor(Color.RED);
	            tv_kpstateTextView.setText("离线");
            }
            return view;
		}
		
	}    
}
