/*
 * Lets the user split one amount due across exactly two payment types and hands the split back to
 * the calling screen as a PayStructs result. onCreate builds the candidate types: id 0, then each
 * enabled POS type as index+1, then member balance as 20 when a member was passed, then scan pay
 * as 1112. It adds one clickable row per type, and row clicks fill in each type's payvalue.
 * Confirm requires exactly two chosen types whose formatted sum equals the amount due. Scan pay
 * first fetches merchant settings and runs ScanPayActivity, whose result swaps in the real type id
 * and resumes the flow. gotoCombPayment then either posts member balance and points through
 * PayHuiyuanTask or finishes directly, and gotoCompleteCombPay writes payment.paylist.
 */
package com.drariza.cnswy;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drariza.alipush.SwyActivity;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.structs.HuiyuanItem;
import com.drariza.structs.HytypeItem;
import com.drariza.structs.PayStructs;
import com.drariza.utils.InputDataDialog;
import com.drariza.utils.ProgressDialogUtil;
import com.drariza.wxpay.ScanPayActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;

public class PaymentComposite extends SwyActivity
{
	/**
	 * Holds the rows; each row's view id is its index in paytypeitems, which is how row clicks
	 * find their item.
	 */
	private LinearLayout layout_paylist=null;
	/**
	 * Candidate pay types in display order; an item counts as chosen only while its payvalue is
	 * greater than 0.
	 */
	private List<paytypeitem> paytypeitems=new ArrayList<paytypeitem>();
	private HuiyuanItem huiyuanItem=null;
	private HytypeItem  hytypeItem=null;
	/**
	 * Amount due, read from the "paymoney" extra, or 0 when absent.
	 */
	private float _paymoney=0f;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.paymultis);
		
		Intent intent=getIntent();
		_paymoney=intent.getFloatExtra("paymoney", 0f);
		huiyuanItem=(HuiyuanItem)intent.getSerializableExtra("huiyuan");
		hytypeItem=(HytypeItem)intent.getSerializableExtra("hytype");
		
		TextView tx=(TextView)findViewById(R.id.tv_willpaymoney);
		tx.setText(GlobalVar.getSmartF(_paymoney));
		// Type ids are fixed: 0 comes first, POS slot i becomes id i+1 (slot 0 gives id 1), member
		// balance is 20 and scan pay is 1112; later code tests 20 and 1112 by value.
		paytypeitems.add(new paytypeitem(0,"现金支付"));
		for(int i=0;i<GlobalVar.pospayItems.length;i++)
		{
			// Only non-null POS entries with state 1 are offered.
			if( GlobalVar.pospayItems[i]!=null && GlobalVar.pospayItems[i].getState()==1 )
			{
				paytypeitems.add(new paytypeitem(i+1,GlobalVar.pospayItems[i].getAlias()));
			}
		}
		// The member-balance option exists only with a member, so huiyuanItem is non-null whenever
		// the confirm check reads its balance.
		if( huiyuanItem!=null )
		{
			paytypeitems.add(new paytypeitem(20,"会员余额支付"));
		}

		paytypeitems.add(new paytypeitem(1112,"扫码支付"));
		
		layout_paylist=(LinearLayout)findViewById(R.id.layout_mutipaylist);
		for(int i=0;i<paytypeitems.size();i++)
		{
			addItemToTablelayout(i,paytypeitems.get(i));
		}
		
		Button bt_paymentokay=(Button)findViewById(R.id.bt_paymentokay);
		bt_paymentokay.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				List<paytypeitem> lists=getchoosepaylist();
				// Both sides go through GlobalVar.getSmartF, so the split is compared in that
				// formatted form rather than as raw floats.
				String sum=GlobalVar.getSmartF(getchoosesum());
				String should=GlobalVar.getSmartF(_paymoney);
				if( 2==lists.size() && sum.equals(should) )
				{
					paytypeitem item1=lists.get(0);
					paytypeitem item2=lists.get(1);
					// Rejects only when the balance minus the member share is below about -0.009;
					// e.g. balance 50 and share 50.005 give -0.005, which passes.
					if( (20==item1.payid || 20==item2.payid) && (huiyuanItem.getMoneys()-((20==item1.payid)?item1.payvalue : item2.payvalue)<-0.0090001) )
					{
						Toast.makeText(PaymentComposite.this,"会员金额不足!", Toast.LENGTH_LONG).show();
					}
					else if( 1112==item1.payid || 1112==item2.payid )
					{
						// Only the scan-pay share goes to the scanner; the other chosen item stays
						// in the list and is submitted after ScanPayActivity returns.
						float scanpaymoney=(1112==item1.payid)?item1.payvalue : item2.payvalue;
						GetWxpayFromServerTask wxpayFromServertask=new GetWxpayFromServerTask(scanpaymoney);
						wxpayFromServertask.execute();
					}
					else
					{
						gotoCombPayment();
					}
				}
				else
				{
					Toast.makeText(PaymentComposite.this,"请选择两种支付!", Toast.LENGTH_LONG).show();
				}
			}			
		});
	}
	
	/**
	 * Returns chosen items in display order; callers read indexes 0 and 1, relying on the confirm
	 * check that exactly two are chosen.
	 */
	private List<paytypeitem> getchoosepaylist()
	{
		List<paytypeitem> lists=new ArrayList<paytypeitem>();
		for(paytypeitem retitem:paytypeitems)
		{
			if( retitem.payvalue>0f )
			{
				lists.add(retitem);
			}
		}
		
		return lists;
	}
	
	/**
	 * Precondition: exactly two chosen items. paylist has the form "id:amount;id:amount", with
	 * each amount formatted by getSmartF.
	 */
	private void gotoCompleteCombPay(PayStructs payment)
	{
		List<paytypeitem> lists=getchoosepaylist();
		paytypeitem item1=lists.get(0);
		paytypeitem item2=lists.get(1);
		
		payment.paylist=""+item1.payid+":"+GlobalVar.getSmartF(item1.payvalue)+";"+item2.payid+":"+GlobalVar.getSmartF(item2.payvalue);
		Log.d("combination paylist: ", payment.paylist);
		Intent intent = new Intent();
		intent.putExtra("payment", payment);  
        setResult(FanShuActivity.RESULTCODE_COMBPAY_OKAY,intent);
        finish();
	}
	
	/**
	 * Each row is preceded by a 1-pixel gray divider; the row id is idx so OnTableRowClickListener
	 * can index paytypeitems with it.
	 */
	public void addItemToTablelayout(int idx,paytypeitem inItem)
	{
		View floatView=new View(this);
		floatView.setBackgroundColor(Color.GRAY);
		floatView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1));
		layout_paylist.addView(floatView);
		
		View mp=LayoutInflater.from(this).inflate(R.layout.twice_value_aligen, null);
		mp.setBackground(getResources().getDrawable(R.drawable.tablerowselector));
		TextView name=(TextView)mp.findViewById(R.id.tv_twicename);
		TextView uprice=(TextView)mp.findViewById(R.id.tv_twicevalue);
		mp.setClickable(true);
		mp.setId(idx);
		mp.setOnClickListener(new OnTableRowClickListener());
		
		name.setText(inItem.payname);
		if( inItem.payvalue>0f )
		{
			uprice.setText(GlobalVar.getSmartF(inItem.payvalue));
		}
		else
		{
			uprice.setText("");
		}
		
		layout_paylist.addView(mp);
	}
	
	public class OnTableRowClickListener implements View.OnClickListener
	{

		@Override
		public void onClick(final View v)
		{
			// With nothing chosen yet, a dialog asks for the first amount. After that, a click
			// clears a chosen row or fills an unchosen row with what is still due. If nothing
			// remains, the click does nothing.
			int id=v.getId();
			final paytypeitem payitem=paytypeitems.get(id);
			
			float choosesum=getchoosesum();
			if( choosesum>0f )
			{
				if( payitem.payvalue>0f )
				{
					payitem.payvalue=0f;
					refreshLinerView(v,0f);
				}
				else
				{
					// E.g. 100 due with 30 already entered: clicking another row sets it to 70.
					float realvalue=_paymoney-choosesum;
					if( realvalue>0f )
					{
						payitem.payvalue=realvalue;
						refreshLinerView(v,realvalue);
					}
				}
			}
			else
			{
				InputDataDialog dialog=new InputDataDialog();
				dialog.setInputOkListener(new InputDataDialog.OnInputOkListener() {
					
					@Override
					public void onInputData(String inputdata)
					{
						if( inputdata.length()>0 )
						{
							// -1 marks unparsable text so it is ignored; 0 is accepted but leaves
							// the row unchosen.
							float newfloat=-1f;
							try
							{
								newfloat=Float.parseFloat(inputdata);
							}
							catch(Exception e)
							{
							}
							if( newfloat>=0f )
							{
								payitem.payvalue=newfloat;
								refreshLinerView(v,newfloat);
							}
						}
					}
				});	
				
				dialog.Begin(PaymentComposite.this, "请输入金额",1,"","");
			}
		}
	}
	
	/**
	 * Sums every item; unchosen items hold 0 and add nothing.
	 */
	private float getchoosesum()
	{
		float sum=0f;
		for(int i=0;i<paytypeitems.size();i++)
		{
			paytypeitem retItem=paytypeitems.get(i);
			sum+=retItem.payvalue;
		}
		
		return sum;
	}
	
	/**
	 * v is the clicked row; 0 shows as blank, matching how unchosen rows are first drawn.
	 */
	private void refreshLinerView(View v,float newprice)
	{
		TextView price=(TextView)v.findViewById(R.id.tv_twicevalue);
		if( newprice>0f )
		{
			price.setText(GlobalVar.getSmartF(newprice));
		}
		else
		{
			price.setText("");
		}
	}
	
	/**
	 * A member share sends that share to the server. With no member share but both a member and a
	 * member type, it sends 0 money so points are still recorded. Otherwise it finishes directly.
	 */
	private void gotoCombPayment()
	{
		List<paytypeitem> lists=getchoosepaylist();
		paytypeitem item1=lists.get(0);
		paytypeitem item2=lists.get(1);
		PayStructs paystuctsObj=new PayStructs();
		if( 20==item1.payid || 20==item2.payid)
		{
			//相当于是用了会员
			float hyvalue=(20==item1.payid)?item1.payvalue : item2.payvalue;
			buildJiFenForHuiyuan(_paymoney, hyvalue, paystuctsObj);
		}
		else
		{
			if( huiyuanItem!=null && hytypeItem!=null )
			{
				//有挂临时会员卡并且挂了会员
				buildJiFenForHuiyuan(_paymoney, 0, paystuctsObj);
			}
			else
			{
				gotoCompleteCombPay(paystuctsObj);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// After a scan-pay success, the 1112 placeholder in the chosen pair is replaced by the
		// returned paytypeid (11 if absent), so paylist records that id. The normal flow then
		// continues.
		if( FanShuActivity.REQUESTCODE_PAYMENT==requestCode && ScanPayActivity.RESULTCODE_SCANPAY_OKAY==resultCode )
		{
			Toast.makeText(this,"支付成功!",Toast.LENGTH_LONG).show();
			int wxpayType=data.getIntExtra("paytypeid", 11);
			
			List<paytypeitem> lists=getchoosepaylist();
			paytypeitem item1=lists.get(0);
			paytypeitem item2=lists.get(1);
			
			if( 1112==item1.payid )
			{
				item1.payid=wxpayType;
			}
			else
			{
				item2.payid=wxpayType;
			}
			
			gotoCombPayment();
		}
		else if( FanShuActivity.REQUESTCODE_PAYMENT==requestCode && ScanPayActivity.RESULTCODE_SCANPAY_CANCEL==resultCode )
		{
			// On cancel the selections are left as they were, so confirm can be pressed again.
			Toast.makeText(this, "支付失败? "+data.getStringExtra("errorstring"),Toast.LENGTH_LONG).show();
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Points are the full amount due divided by the member type's score, truncated; e.g. 95 due
	 * and score 10 give 9. A missing type or a score of 0 gives 0 points. ispayhuiyuan is sent as
	 * true only when hymoney is above 0.
	 */
	private void buildJiFenForHuiyuan(float paymoney,float hymoney,PayStructs paystructObj)
	{
		int tmpjifen=0;
		int jifen=0;
		int score=(hytypeItem!=null)?hytypeItem.getScore():0;
		if( score>0 )
		{
			tmpjifen=(int)(paymoney/score);
			jifen=tmpjifen;
		}
		paystructObj.usedhuiyuan=true;
		paystructObj.huiyuanjifen=jifen;
		paystructObj.huiyuanname=huiyuanItem.getName();
		paystructObj.huiyuannumber=huiyuanItem.getHyNumber();
		
		PayHuiyuanTask payhuiyuantask=new PayHuiyuanTask(paystructObj);
		// Reads huiyuanItem; both callers reach this only when a member is attached.
		payhuiyuantask.execute("code=pay-huiyuan-balance&phone="+GlobalVar.current_phone+"&huiyuanid="+huiyuanItem.getId()+"&money="+hymoney+"&jifen="+jifen+"&ispayhuiyuan="+(hymoney>0f));
	}
	
	private class paytypeitem
	{
		public int payid=0;
		public String payname="";
		public float payvalue=0f;
		
		public paytypeitem(int inid,String inname)
		{
			payid=inid;
			payname=inname;
		}
	}
	
	/**
	 * On code "success" it copies the returned scores and moneys into payStructs and completes the
	 * payment. On "error" it shows the server's error-string; any other code or a parse failure
	 * shows the default message. The progress dialog spans the request.
	 */
	private class PayHuiyuanTask extends AsyncTask<String,Void,String> 
	{
		private PayStructs payStructs;
		private String errorString="连接网络失败?请取消会员再付款";
		public PayHuiyuanTask(PayStructs paystructs)
		{
			payStructs=paystructs;
		}
		
		@Override
		protected void onPreExecute()
		{
			ProgressDialogUtil.showProgressDialog(PaymentComposite.this, "正在准备支付...");
		}
		
		@Override
		protected String doInBackground(String... paraname) 
		{
			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_huiyuanpage,paraname[0]);
		}
		
		@Override
		protected void onCancelled()
		{
			super.onCancelled();
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			boolean isokay=false;
			try
			{
				JSONTokener jsonParser=new JSONTokener(result);
				JSONObject obj=(JSONObject)jsonParser.nextValue();
				String codeString=obj.getString("code");
				if( codeString.compareTo("success")==0 )
				{
					int scores=obj.getInt("scores");
					float moneys=(float)obj.getDouble("moneys");
					payStructs.huiyuanscores=scores;
					payStructs.huiyuanmoneys=moneys;
					
					isokay=true;
				}
				else
				{
					if( codeString.compareTo("error")==0 )
					{
						errorString=obj.getString("error-string");
					}
				}
			}
			catch(Exception e)
			{
				
			}
			
			if( isokay )
			{
				gotoCompleteCombPay(payStructs);
			}
			else
			{
				Toast.makeText(PaymentComposite.this, errorString, Toast.LENGTH_LONG).show();
			}
			
			ProgressDialogUtil.dismiss();
		}
	}
	
	/**
	 * A non-empty shanghuhao in the returned wxpays object means scan pay is configured, and
	 * ScanPayActivity is launched. Otherwise a prompt dialog is shown, and an empty result or a
	 * parse failure shows a toast.
	 */
	private class GetWxpayFromServerTask extends AsyncTask<String,Void,String> 
	{
		private float m_scanpaymoney=0f;
		public GetWxpayFromServerTask(float scanpaymoney)
		{
			m_scanpaymoney=scanpaymoney;
		}
		
		@Override
		protected void onPreExecute()
		{
			ProgressDialogUtil.showProgressDialog(PaymentComposite.this, "正在获取数据...");
		}
		
		@Override
		protected String doInBackground(String... paraname) 
		{
			return WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_innpage,"code=query-inn-by-name&phone="+GlobalVar.current_phone+"&name=wxpays");
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			// Dismissed first so every outcome below leaves no progress dialog open.
			ProgressDialogUtil.dismiss();
			if( result!=null && result.length()>0 )
			{
				try
				{
					JSONTokener jsonParser=new JSONTokener(result);
					JSONObject obj=(JSONObject)jsonParser.nextValue();
					JSONObject objInnpay=obj.getJSONObject("wxpays");
					if( objInnpay.getString("shanghuhao").length()>0 )
					{
						String paytype="wx";
						// paytype stays "wx" when the field is absent or JSON null.
						if( !objInnpay.isNull("paytype") )
						{
							paytype=objInnpay.getString("paytype");
						}
						
						//小数点后面的分乘100,然后去掉小数点后面的东西
						String spaymoney=String.valueOf((float)Math.round(m_scanpaymoney*100f));
						int idx=spaymoney.indexOf(".");
						String paystring=spaymoney.substring(0, idx);
						
						Intent intent = new Intent(PaymentComposite.this,ScanPayActivity.class);
						intent.putExtra("paytype", paytype);
						intent.putExtra("paymoney", paystring);
						startActivityForResult(intent,FanShuActivity.REQUESTCODE_PAYMENT);
					}
					else
					{
						AlertDialog alertdialog=new AlertDialog.Builder(PaymentComposite.this).setTitle("提示").setMessage(getResources().getString(R.string.wxpaypromit)).setNegativeButton(R.string.cancel,null).create();
						alertdialog.setCanceledOnTouchOutside(true);
						alertdialog.show();
					}
				}
				catch(Exception e)
				{
					Toast.makeText(PaymentComposite.this, "获取数据失败?", Toast.LENGTH_SHORT).show();
					
				}
			}
			else
			{
				Toast.makeText(PaymentComposite.this, "获取数据失败?", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
