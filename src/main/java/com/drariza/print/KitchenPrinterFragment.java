/*
 * Shows each kitchen network printer from the shared GlobalVar.kprinterItems list with its paper
 * width, address and online state, and rechecks those states on start and when refresh is tapped.
 * A check first marks every item as fetching and redraws. One background thread then calls
 * checkPrinterState on each printer and posts message 10017 after each one. The handler, bound to
 * the looper of the thread that built the fragment, redraws the list. The adapter reads the shared
 * list directly and keeps no copy of its own.
 */
package com.drariza.print;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.structs.KPrinterItem;

public class KitchenPrinterFragment extends Fragment {

	private ListView lv_printersListView = null;
	private Button bt_refreshButton = null;
	private KPAdapter mAdapter = null;
	// 刷新状态
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(Looper.myLooper()) {
		// Code 10017 is the only one acted on. It makes getView reread every item's online value,
		// and the worker thread sends it after each printer check.
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 10017 :
					mAdapter.notifyDataSetChanged();
					break;
				default :
					break;
			}
		}
	};

	public void onCreate (Bundle savedInstanceState) {
		super.onCreate (savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		/* 加载Fragment的布局 */
		View curview = inflater.inflate(R.layout.kprinterstate, container, false);
		TextView tvNotelw = (TextView) curview.findViewById(R.id.tv_bluetoothprinterstate);
		tvNotelw.setText("【脱机】表示网络打印机连接有问题，请检查网络");
		lv_printersListView = (ListView) curview.findViewById(R.id.lv_printers);
		// The adapter must exist before onActivityCreated runs, because getKitchenPrintersStates
		// calls notifyDataSetChanged on it.
		mAdapter = new KPAdapter(getActivity());
		lv_printersListView.setTextFilterEnabled (true);
		lv_printersListView.setAdapter(mAdapter);

		// 刷新
		bt_refreshButton = (Button) curview.findViewById(R.id.bt_kpstate_refresh);
		bt_refreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				getKitchenPrintersStates();
			}
		});
		return curview;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		/* 必须加载在Activity就进行创建（onCreate）后 */
		getKitchenPrintersStates();
	}

	private class KPAdapter extends BaseAdapter {

		private LayoutInflater factory = null;
		private final Context mContext;
		public KPAdapter(Context paramContext) {
			super();
			this.mContext = paramContext;
			this.factory = LayoutInflater.from(paramContext);
		}
		@Override
		public int getCount() {
			return GlobalVar.kprinterItems.size();
		}
		@Override
		public Object getItem (int paramInt) {
			return GlobalVar.kprinterItems.get (paramInt);
		}
		@Override
		public long getItemId (int paramInt) {
			// Returns the list position, not the printer id; getView puts the printer id on the
			// row view instead.
			return paramInt;
		}
		@Override
		public View getView (int paramInt, View paramView, ViewGroup paramViewGroup) {
			KPrinterItem kpitem = GlobalVar.kprinterItems.get (paramInt);
			if (paramView == null) {
				paramView = this.factory.inflate (R.layout.kprinter_item, null);
			}
			paramView.setId (kpitem.getId ());
			String sl = "58mm";
			if (80 == kpitem.getWidth()) {
				sl = "80mm";
			}
			((TextView) paramView.findViewById(R.id.tv_kpname)).setText (kpitem.getName () + " (" +
					sl + ")" + "\n" +
					kpitem.getNetip() + " (" +
					kpitem.getNetport() + ")");
			TextView tbPs = (TextView) paramView.findViewById (R.id.tv_kpstate);
			// -1 means a check is in progress (blue), 1 means online (green), and any other value
			// shows offline (red).
			if (-1 == kpitem.getOnline())
			{
				tbPs.setTextColor(Color.BLUE);
				tbPs.setText("获取中...");
			}
			else if (1 == kpitem.getOnline()) {
				tbPs.setTextColor(getResources().getColor(R.color.applegreen));
				tbPs.setText("在线");
			} else {
				tbPs.setTextColor(Color.RED);
				tbPs.setText("脱机");
			}

			return paramView;
		}
	}
	/**********
	 * 线程
	 * */
	private void getKitchenPrintersStates() {
		// Setting every item to -1 and redrawing shows "fetching" on all rows before the slow
		// checks begin.
		for (int i = 0; i < GlobalVar.kprinterItems.size(); i++) {
			GlobalVar.kprinterItems.get(i).setOnline(-1);
		}
		mAdapter.notifyDataSetChanged();

		Thread thread = new Thread (new Runnable() {
			@Override
			public void run () {
				// Printers are checked one after another on this single thread. The message after
				// each check lets that row show its result straight away, without waiting for the
				// whole loop.
				for (int i = 0; i < GlobalVar.kprinterItems.size(); i++) {
					GlobalVar.kprinterItems.get(i).checkPrinterState();
					Message msg = new Message();
					msg.what = 10017;
					mHandler.sendMessage(msg);
				}
			}
		});
		thread.start ();
	}
}
