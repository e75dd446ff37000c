/*
 * Queries the bill list for one account between two date-times, folds it into a range summary plus
 * per-day rows, shows them in a grid and a table, and builds a plain-text copy for printing.
 * newInstance packs the range, title, account and custom pay types into arguments that onCreate
 * unpacks; onViewCreated then starts QueryBillTask. Its background step parses the JSON reply into
 * BillItems and fills daySaleItems, whose first entry holds the totals and the rest one entry per
 * day. onPostExecute turns the totals into reportList, paired by index with TITLES for
 * ReportsGridAdapter, adds the day rows, and fills printwriteBuffer, which the print button reads.
 */
package com.drariza.report;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.drariza.cnswy.GlobalVar;
import com.drariza.cnswy.R;
import com.drariza.print.PrintFunctionSilence;
import com.drariza.server.LocalPrintQunueBt;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.structs.BillItem;
import com.drariza.structs.DaySaleItem;
import com.drariza.structs.PaymentItem;
import com.drariza.structs.PosPayItem;
import com.drariza.utils.PreferenceUtils;
import com.drariza.utils.ProgressDialogUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 查询并显示两个时间之间的收银汇总报表及按日明细
 *
 */
public class QueryBettwenTimesFragment extends Fragment {
	private GridView gridView;
	private TextView tv_todaysaleView = null;
	private TextView tv_printreports = null;
	/**
	 * 显示标题列表的 ArrayList
	 */
	private List<String> TITLES = new ArrayList<String>();

	/**
	 * Formatted values shown in the grid; entry i is the value for TITLES entry i, so both lists
	 * must have matching lengths before an adapter is set.
	 */
	private List<String> reportList = new ArrayList<String>();

	private TableLayout dayTableLayout = null;

	private String startdtString = null;
	private String stopdtString = null;
	private String titleString = null;
	private String mPhone="";

	/**
	 * Custom pay types; slot i matches entry i of DaySaleItem.getPospaymoneys() and pay type i+1.
	 * Replaced by the argument array in onCreate.
	 */
	private PosPayItem[] mPosPaytypes = new PosPayItem[10];

	/**
	 * Text for the print button; stays null until a query succeeds, so clicks before then do
	 * nothing.
	 */
	private StringBuffer printwriteBuffer = null;
	/**
	 * 实例化 QueryBettwenTimesFragment
	 * @param dateFrom 开始日期
	 * @param dateTo 结束日期
	 * @param title 顶部标题
	 * @param phone 查询的账号
	 * @param paytypes 自定义支付类型
	 * @return QueryBettwenTimesFragment 实例
	 */
	static QueryBettwenTimesFragment newInstance(String dateFrom, String dateTo, String title, String phone, PosPayItem[] paytypes) {
		QueryBettwenTimesFragment f = new QueryBettwenTimesFragment();

		Bundle args = new Bundle();
		// These keys must match the ones read back in onCreate.
		args.putString("startdt", dateFrom);
		args.putString("stopdt", dateTo);
		args.putString("title", title);
		args.putString("phone", phone);

		args.putSerializable("paytypes", paytypes);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			startdtString = args.getString("startdt");
			stopdtString = args.getString("stopdt");
			titleString = args.getString("title");
			mPhone = args.getString("phone");

			mPosPaytypes = (PosPayItem[])args.getSerializable("paytypes");
		}

		// The eleven fixed titles; their order must match the order values are added to reportList
		// in onPostExecute, which also trims TITLES back to these eleven before appending custom
		// pay type aliases.
		TITLES.add(new String("销售金额"));
		TITLES.add(new String("出品数量"));
		TITLES.add(new String("账单数量"));
		TITLES.add(new String("优惠金额"));
		TITLES.add(new String("抹零金额"));
		TITLES.add(new String("退单数量"));
		TITLES.add(new String("退单金额"));

		TITLES.add(new String("现金支付"));
		TITLES.add(new String("会员付款"));
		TITLES.add(new String("微信支付"));
		TITLES.add(new String("支付宝支付"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.reports_times, null);

		tv_todaysaleView = (TextView) rootView.findViewById(R.id.tv_todaysale);
		gridView = (GridView) rootView.findViewById(R.id.gv_reportitems);

		// Landscape screens show six cells per row; otherwise the layout's own column count
		// applies.
		if (GlobalVar.is_landscape) {
			gridView.setNumColumns(6);
		}

		dayTableLayout = (TableLayout) rootView.findViewById(R.id.tb_daybilllisttable);
		tv_printreports = (TextView) rootView.findViewById(R.id.tv_printfoodreports);
		tv_printreports.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (QueryBettwenTimesFragment.this.printwriteBuffer != null) {

					// A main device hands the text to the jabber server's print task and confirms
					// with a dialog; other devices print only when the local-print-first
					// preference is on, by queueing a PrintFunctionSilence job on the local queue.
					if (GlobalVar._is_maindevice) {
						if (GlobalVar.jabberserver != null) {
							GlobalVar.jabberserver.gotoBillPrintTask(getActivity(), printwriteBuffer.toString());
							Log.d("ServeOneJabber", "一个查询出品报表打印机任务投入到队列");

							AlertDialog showDialog = new AlertDialog.Builder(getActivity()).setMessage("报表打印任务已提交!").setPositiveButton(R.string.okay, null).create();
							showDialog.setCanceledOnTouchOutside(true);
							showDialog.show();
						}
					} else {
						PreferenceUtils preferenceUtils = new PreferenceUtils(getActivity());
						boolean islocalP = preferenceUtils.readPrintBillFirstInLocalPSwitchState();
						if (islocalP) {
							PrintFunctionSilence localprint = new PrintFunctionSilence(getActivity(), QueryBettwenTimesFragment.this.printwriteBuffer.toString());
							LocalPrintQunueBt localQunueBT = GlobalVar.jabberserver.getLocalQunueBT();
							// If there is no local queue the job is dropped without any message.
							if (localQunueBT != null) {
								localQunueBT.addToQunue(localprint);
								Log.d("ServeOneJabber", "一个查询出品报表打印机任务投入到队列");
							}
						}
					}
				}
			}
		});

		// For the 昨日 and 今日 titles only the part of the start value before its first space is
		// shown; any other title shows the full start and stop values.
		if (titleString.equals("昨日") || titleString.equals("今日"))
			tv_todaysaleView.setText(titleString + "\n[" + startdtString.split(" ")[0] + "]");
		else
			tv_todaysaleView.setText(titleString + "\n[" + startdtString + " 至 " + stopdtString + "]");

		return rootView;

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Form-style parameters that doInBackground posts to the query page; the start and stop
		// strings are sent exactly as they were passed in.
		String action = "code=query-bills-by-dt2&phone=" + mPhone + "&startdt=" + startdtString + "&stopdt=" + stopdtString;

		// Each view creation starts a fresh task, so the grid and table are refilled from a new
		// query.
		QueryBillTask task = new QueryBillTask();
		task.execute(new String[] {
				action });
	}

	@Override
	public void onStart() {
		super.onStart();
	}


	private class QueryBillTask extends AsyncTask<String, Void, Integer> {
		/**
		 * Filled in the background; index 0 holds totals over the whole range, later entries one
		 * per run of same-day bills. Read in onPostExecute on the UI thread.
		 */
		List<DaySaleItem> daySaleItems = new ArrayList<DaySaleItem>();

		@Override
		protected void onPreExecute() {
			ProgressDialogUtil.showProgressDialog(getActivity(), "正在查询数据...");
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The fragment may have been detached while the query ran; then it returns before
			// touching any view or the progress dialog.
			if (getActivity() == null)
				return;

			int success = 0;
			int fail = 0;
			// Maps the task result: 1 means bills were parsed, 0 means the server answered with
			// code error, and -1 leads to the toast.
			if (1 == result) {
				success = 1;
			} else if (0 == result) {
				fail = 1;
			}

			if (1 == success) {
				reportList.clear();
				if (daySaleItems.size() <= 0) {
					for (int i = 0; i < TITLES.size(); i++) {
						reportList.add(String.valueOf(0));
					}
				} else {

					// Entry 0 is the range total; its values are added in TITLES order, money and
					// item counts with two decimals, counts as whole numbers.
					DaySaleItem dsi = daySaleItems.get(0);
					reportList.add(new DecimalFormat("0.00").format(dsi.getMoneys()));// 销售总额
					reportList.add(new DecimalFormat("0.00").format(dsi.getFoodcounts())); // 出品数量
					reportList.add(String.valueOf(dsi.getBillcounts())); // 账单数量
					reportList.add(new DecimalFormat("0.00").format(dsi.getYouhuimoneys())); // 优惠金额
					reportList.add(new DecimalFormat("0.00").format(dsi.getMolingsmoneys())); // 抹零金额
					reportList.add(String.valueOf(dsi.getTuidancounts())); // 退单数量
					reportList.add(new DecimalFormat("0.00").format(dsi.getTuidanmoneys())); // 退单金额

					reportList.add(new DecimalFormat("0.00").format(dsi.getCashmoneys())); // 现金收入
					reportList.add(new DecimalFormat("0.00").format(dsi.getHuiyuanzfmoneys())); // 会员付款

					reportList.add(new DecimalFormat("0.00").format(dsi.getWx_paymoneys()));// 微信支付
					reportList.add(new DecimalFormat("0.00").format(dsi.getZfb_paymoneys()));// 支付宝支付

					// 启用的自定义支付类型追加到标题和数据中
					TITLES.subList(11, TITLES.size()).clear();
					// After TITLES is cut back to the eleven fixed titles, so a repeated query
					// does not stack aliases, each pay type with state 1 adds its alias and its
					// sum; e.g. only slot 2 enabled adds one title paired with
					// getPospaymoneys()[2], the total for pay type 3.
					for(int i = 0; i < mPosPaytypes.length; i++){
						if(mPosPaytypes[i].getState() == 1){
							TITLES.add(mPosPaytypes[i].getAlias());
							reportList.add(new DecimalFormat("0.00").format(dsi.getPospaymoneys()[i]));
						}
					}

					// Day rows start at index 1; each becomes one table row.
					for (int i = 1; i < daySaleItems.size(); i += 1) {
						addItemToTablelayout(daySaleItems.get(i));
					}

					printwriteBuffer = new StringBuffer();
					// The print text: a header with the account and the on-screen title, one line
					// per grid title and value, then a day table whose columns use widths 10, 8
					// and 8 before the bill count.
					printwriteBuffer.append("收银汇总报表("+mPhone+")\n");
					printwriteBuffer.append(tv_todaysaleView.getText().toString()+"\n\n");
					for (int i = 0; i < TITLES.size(); i++) {
						printwriteBuffer.append(GlobalVar.getEndSpaceString(TITLES.get(i), 16) + reportList.get(i) + "\n");
					}

					printwriteBuffer.append("\n");
					printwriteBuffer.append(GlobalVar.getEndSpaceString("日期", 10));
					printwriteBuffer.append(GlobalVar.getEndSpaceString("销售金额", 8));
					printwriteBuffer.append(GlobalVar.getEndSpaceString("出品数量", 8));

					printwriteBuffer.append("账单数量\n");
					printwriteBuffer.append("--------------------------------\n");

					for (int i = 1; i < daySaleItems.size(); i += 1) {
						DaySaleItem silim = daySaleItems.get(i);
						// Same date slice as the table rows: characters 2 to 10 of the stored day
						// key.
						String datestr = silim.getPaydt().substring(2, 11);
						String mon = new DecimalFormat("0.00").format(silim.getMoneys());
						String foodcounts = new DecimalFormat("0.00").format(silim.getFoodcounts());
						String billcounts = String.valueOf(silim.getBillcounts());

						printwriteBuffer.append(GlobalVar.getEndSpaceString(datestr, 10));
						printwriteBuffer.append(GlobalVar.getEndSpaceString(mon, 8));
						printwriteBuffer.append(GlobalVar.getEndSpaceString(foodcounts, 8));
						printwriteBuffer.append(billcounts + "\n");
					}

				}

				// A new adapter is set each time so the grid reads the refreshed TITLES and
				// reportList.
				gridView.setAdapter(new ReportsGridAdapter(getActivity()));
			} else if (1 == fail) {
				// Server reported error: every title shows 0, while the day table and print text
				// are left as they were.
				reportList.clear();
				for (int i = 0; i < TITLES.size(); i++) {
					reportList.add(String.valueOf(0));
				}
				gridView.setAdapter(new ReportsGridAdapter(getActivity()));
			} else {
				Toast.makeText(getActivity(), "网络访问失败?", Toast.LENGTH_SHORT).show();
			}

			ProgressDialogUtil.dismiss();

		}

		@Override
		protected void onCancelled() {
			super.onCancelled();

		}

		/**
		 * Routes one payment amount to a total by pay type: 0 to cash, 20 to huiyuanzf, 11 to wx,
		 * 12 to zfb, and 1 to 10 into getPospaymoneys() at type-1. Any other type adds to none of
		 * these, though the caller has already counted it in the overall money.
		 */
		private void addPaymoneyForType(int type, float paymoney, DaySaleItem dayItem){
			if (0 == type) {
				dayItem.setCashmoneys(dayItem//
						.getCashmoneys() + paymoney);
			} else if (20 == type) {
				dayItem.setHuiyuanzfmoneys(dayItem//
						.getHuiyuanzfmoneys() + paymoney);
			} else if (11 == type) {
				dayItem.setWx_paymoneys(dayItem.getWx_paymoneys() + paymoney);
			} else if (12 == type) {
				dayItem.setZfb_paymoneys(dayItem.getZfb_paymoneys() + paymoney);
			} else if(type>=1 && type <=10){
				dayItem.getPospaymoneys()[type-1]+=paymoney;
			}
		}

		/**
		 * Splits a combined payment such as 0:12.5;11:7.5 into two type:amount pairs and routes
		 * each through addPaymoneyForType, so 12.5 goes to cash and 7.5 to wx. Input with other
		 * than two pairs, or a pair without exactly one colon, adds nothing; a non-numeric part
		 * throws out to the catch in doInBackground.
		 */
		private void addCombPaymoney(String paylist, DaySaleItem dayItem){
			int type1;int type2;float money1;float money2;
			String[] paylist2 = paylist.split(";");
			if(2==paylist2.length){

				// 解析两个支付数据
				String[] typemoney1=paylist2[0].split(":");
				String[] typemoney2=paylist2[1].split(":");
				if(2==typemoney1.length&&
						2==typemoney2.length){

					type1 = Integer.parseInt(typemoney1[0]);//第一个
					money1 = Float.parseFloat(typemoney1[1]);
					type2 = Integer.parseInt(typemoney2[0]);//第二个

					money2 = Float.parseFloat(typemoney2[1]);

					addPaymoneyForType(type1, money1,dayItem);
					addPaymoneyForType(type2, money2,dayItem);
				}
			}
		}
		@Override
		protected Integer doInBackground(String... params) {
			// Starts at -1, so any reply code other than success or error, as well as a thrown
			// exception, yields -1.
			int success = -1;

			String URLADDRESS=WebPostAndroidWorker.weburl_querypage;
			// 向账期服务器发送查询账单请求，返回的是一个JSON串
			String jsonString = WebPostAndroidWorker.doInBackground(URLADDRESS, params[0]);
			// An absent reply becomes an empty string, which makes the tokenizer throw, landing in
			// the catch with -1.
			if (jsonString == null)
				jsonString = "";
			try {
				Object json = new JSONTokener(jsonString).nextValue();
				// A reply that is valid JSON but not an object fails this cast and also ends with
				// -1.
				JSONObject jsonObject = (JSONObject) json;

				if (jsonObject.getString("code").compareTo("success") == 0) {// 如果本次查询成功

					JSONArray contentsArray = jsonObject.getJSONArray("contents");
					List<BillItem> allBillItemlList = new ArrayList<BillItem>();

					for (int i = 0; i < contentsArray.length(); i++) {
						jsonObject = contentsArray.getJSONObject(i);
						int state = 0;

						// A missing state counts as 0.
						if (!jsonObject.isNull("state")) {
							state = jsonObject.getInt("state");
						}

						// Rows with state -2 are dropped entirely; every other row is kept with
						// its state for the two passes below.
						if (-2 != state) {
							PaymentItem paymentItem = new PaymentItem();
							// billid, paymoney, paydt, paylist and foodcounts are required: a
							// missing one throws and the whole query returns -1. paytype,
							// kouchumoney and clearmoney are optional and keep the PaymentItem
							// defaults.
							paymentItem.setBillid(jsonObject.getString("billid"));
							paymentItem.setPaymoney((float) jsonObject.getDouble("paymoney"));
							paymentItem.setPaydt(jsonObject.getString("paydt"));
							if (!jsonObject.isNull("paytype"))
								paymentItem.setPaytype(jsonObject.getInt("paytype"));
							if (!jsonObject.isNull("kouchumoney"))

								paymentItem.setKouchumoney((float) jsonObject.getDouble("kouchumoney"));
							if (!jsonObject.isNull("clearmoney"))

								paymentItem.setClearmoney((float) jsonObject.getDouble("clearmoney"));
							paymentItem.setPaylist(jsonObject.getString("paylist"));

							BillItem billItem = new BillItem();

							billItem.setFoodcounts((float) jsonObject.getDouble("foodcounts"));

							billItem.setPaymentItem(paymentItem);
							billItem.setState(state);// 事务状态

							allBillItemlList.add(billItem);
						}
					}


					// /////////// 设置表头数据 ///////////////////
					DaySaleItem caculatedByDaySaleItem = new DaySaleItem();
					// First pass: state 0 or above adds money, pay type split, kouchu and clear
					// amounts, food count and one bill to the totals; state -1 adds to the tuidan
					// count and money instead. E.g. states 0, 0, -1 paying 10, 20, 5 give moneys
					// 30, billcounts 2, tuidancounts 1, tuidanmoneys 5.
					for (int k = 0; k < allBillItemlList.size(); k++) {
						float foodcounts;
						PaymentItem paymenItem = allBillItemlList.get(k).getPaymentItem();
						if (allBillItemlList.get(k).getState() >= 0) {
							caculatedByDaySaleItem.setMoneys(caculatedByDaySaleItem.getMoneys() + paymenItem.getPaymoney());

							// Pay type 100 is split by its paylist into two typed amounts instead
							// of being counted under one type.
							if(100==paymenItem.getPaytype()){
								addCombPaymoney(paymenItem.getPaylist(),caculatedByDaySaleItem);
							} else {
								addPaymoneyForType(paymenItem.getPaytype(), paymenItem.getPaymoney(), caculatedByDaySaleItem);
							}

							caculatedByDaySaleItem.setYouhuimoneys(caculatedByDaySaleItem.getYouhuimoneys() + paymenItem.getKouchumoney());
							caculatedByDaySaleItem.setMolingsmoneys(caculatedByDaySaleItem.getMolingsmoneys() + paymenItem.getClearmoney());

							foodcounts = allBillItemlList.get(k).getFoodcounts();
							caculatedByDaySaleItem.setFoodcounts(caculatedByDaySaleItem.getFoodcounts() + foodcounts);

							caculatedByDaySaleItem.setBillcounts(caculatedByDaySaleItem.getBillcounts() + 1);

						}
						if (-1 == allBillItemlList.get(k).getState()) {
							caculatedByDaySaleItem.setTuidancounts(caculatedByDaySaleItem.getTuidancounts() + 1);

							caculatedByDaySaleItem.setTuidanmoneys(caculatedByDaySaleItem.getTuidanmoneys() + paymenItem.getPaymoney());
						}
					}
					// Added first, so the totals always sit at index 0.
					daySaleItems.add(caculatedByDaySaleItem);
					// /////////// 设置表头数据 ///////////////////

					// /////////// 设置表头以下的数据 ///////////////////
					String datestr = "";
					DaySaleItem dayItem = null;
					// Second pass builds day rows keyed by the first 11 characters of paydt; a new
					// row starts whenever the key differs from the previous counted bill, so
					// same-day bills merge only when adjacent in the reply. Day rows get no pay
					// type split or tuidan figures.
					for (int j = 0; j < allBillItemlList.size(); j++) {
						BillItem billItem = allBillItemlList.get(j);
						if (billItem.getState() >= 0) {
							// paydt needs at least 11 characters or substring throws and the query
							// returns -1.
							String daystr = billItem.getPaymentItem().getPaydt().substring(0, 11);
							// datestr starts empty, so the first counted bill always opens a row
							// and dayItem is set before use.
							if (daystr.compareTo(datestr) != 0) {
								dayItem = new DaySaleItem();
								dayItem.setPaydt(daystr);
								daySaleItems.add(dayItem);
								datestr = daystr;
							}

							dayItem.setMoneys(dayItem.getMoneys() + billItem.getPaymentItem().getPaymoney());
							float f = billItem.getFoodcounts();
							dayItem.setFoodcounts(dayItem.getFoodcounts() + f);
							dayItem.setBillcounts(dayItem.getBillcounts() + 1);

							float money = billItem.getPaymentItem().getKouchumoney();
							dayItem.setYouhuimoneys(dayItem.getYouhuimoneys() + money);

							money = billItem.getPaymentItem().getClearmoney();
							dayItem.setMolingsmoneys(dayItem.getMolingsmoneys() + money);
						}
					}

					Log.d("daylistcounts", "day counts: " + daySaleItems.size());
					// /////////// 设置表头以下的数据 ///////////////////
					success = 1;

				} else if (jsonObject.getString("code").compareTo("error") == 0) {
					success = 0;
				}

			} catch (Exception e) {
				success = -1;
			}

			return success;
		}

	}

	/**
	 * 功能：添加一天日结的返回数据
	 *
	 * @param dayItem
	 */
	public void addItemToTablelayout(DaySaleItem dayItem) {
		// Inflates one row per call and appends it, so rows from repeated calls accumulate in the
		// table.
		View dayListItemView = LayoutInflater.from(getActivity()).inflate(R.layout.reports_day_item, null);

		TextView tv_daydate = (TextView) dayListItemView.findViewById(R.id.tv_querydaybill_day);
		TextView tv_daymoney = (TextView) dayListItemView.findViewById(R.id.tv_querydaybill_money);
		TextView tv_dayfoods = (TextView) dayListItemView.findViewById(R.id.tv_querydaybill_foodcounts);
		TextView tv_daybills = (TextView) dayListItemView.findViewById(R.id.tv_querydaybill_billcounts);

		// Shows characters 2 to 10 of the stored day key, which must be at least 11 long.
		tv_daydate.setText(dayItem.getPaydt().substring(2, 11));
		String mon = new DecimalFormat("0.00").format(dayItem.getMoneys());
		tv_daymoney.setText(mon);
		String foodcounts = new DecimalFormat("0.00").format(dayItem.getFoodcounts());
		tv_dayfoods.setText(foodcounts);
		String billcounts = String.valueOf(dayItem.getBillcounts());
		tv_daybills.setText(billcounts);

		dayTableLayout.addView(dayListItemView);
	}

	private class ReportsGridAdapter extends BaseAdapter {
		private Context mContext;

		public ReportsGridAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			// The cell count follows TITLES; reportList must hold at least as many values or
			// getView throws.
			return TITLES.size();
		}

		@Override
		public Object getItem(int index) {
			// The position itself serves as both item and id.
			return index;
		}

		@Override
		public long getItemId(int index) {
			return index;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MangerView classify;
			// A new cell is given its title and data in the constructor. A recycled cell is
			// updated in place and restored to the plain style. The green highlight is applied
			// at position 0 on both paths.
			if (convertView == null) {
				classify = new MangerView(mContext, TITLES.get(position), reportList.get(position));
			} else {
				classify = (MangerView) convertView;

				classify.setTitle(TITLES.get(position));
				classify.setData(reportList.get(position));
				classify.mDataView.setTextColor(Color.WHITE);
				classify.mDataView.setTextSize(TypedValue.COMPLEX_UNIT_PX, classify.mTitle.getTextSize());
			}
			// Only the first cell, the sales total, is highlighted.
			if (position == 0) {
				classify.BigRed();
			}
			return classify;
		}
	}

	/**
	 * A grid cell that stacks a white value above a cyan title; the adapter reads its two text
	 * views to restyle recycled cells.
	 */
	private class MangerView extends LinearLayout {

		private TextView mTitle;
		private TextView mDataView;

		public MangerView(Context context, String title, String data) {
			super(context);
			this.setOrientation(LinearLayout.VERTICAL);
			this.setPadding(5, 5, 5, 5);

			mDataView = new TextView(context);
			mDataView.setText(data);
			mDataView.setGravity(Gravity.CENTER);
			mDataView.setTextColor(Color.WHITE);
			// Both views span the cell width and take only the height their text needs.
			LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			addView(mDataView, params);

			mTitle = new TextView(context);
			mTitle.setText(title);
			mTitle.setGravity(Gravity.CENTER);
			mTitle.setTextColor(Color.CYAN);
			params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			addView(mTitle, params);
		}

		/**
		 * Switches the value to green at size 18 in scaled pixels, the unit of the one-argument
		 * setTextSize; getView undoes both when the cell is reused.
		 */
		public void BigRed() {
			mDataView.setTextColor(Color.GREEN);
			mDataView.setTextSize(18.0f);
		}

		public void setTitle(String title) {
			mTitle.setText(title);
		}

		public void setData(String data) {
			mDataView.setText(data);
		}
	}

}
