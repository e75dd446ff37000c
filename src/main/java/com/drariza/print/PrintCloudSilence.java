/*
 * Builds receipt text for a cloud printer for one of four jobs and sends it by the printer's SN.
 * Each constructor fixes printtype. The bill constructor leaves it at 0 and loads shop details,
 * copy count and the drawer switch from PreferenceUtils; the report constructors set 1, the drawer
 * one sets 2 and the bitmap one sets 3. startPrintContents_XY is the entry point: it picks the 32-
 * or 48-column bill layout by printer width, the report layout or the drawer tag, then hands the
 * text to FeiECloudPrinter. If no printer item is set, a call only resolves one from GlobalVar and
 * returns false, so the job prints on a later call.
 */
package com.drariza.print;

import android.content.Context;
import android.graphics.Bitmap;

import com.drariza.cnswy.GlobalVar;
import com.drariza.structs.BillItem;
import com.drariza.structs.PrintItem;
import com.drariza.structs.YPrinterItem;
import com.drariza.utils.PreferenceUtils;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class PrintCloudSilence {
	
	private Context mainContext = null;
	/**
	 * Types 0 and 1 print _printpapers copies and full member details. Type 1 adds packing and
	 * delivery fees. Type 2 prints the amount due instead of the amount paid and the change.
	 */
	private int _type = 0;  //账单类型，3-补打
	private BillItem billItem = null;
	private YPrinterItem yprinterItem = null;
	/**
	 * Delivery customer fields are copied from the payment item only by the bill constructor. The
	 * bill layouts call length() on them, so they stay null in the other modes, and those modes
	 * never reach a bill layout.
	 */
	private String wmusernameString = null;
	private String wmphoneString = null;
	private String wmaddressString = null;
	private String wmtimeString = null;
	
	/**
	 * True only when the caller asked for the drawer and the saved bill drawer switch is on.
	 */
	private boolean willopencashbox = false;
	/**
	 * Shop name, phone and address come from preferences. An empty name falls back to a fixed
	 * title, and an empty phone or address drops its line.
	 */
	private String innnameString = "";
	private String innphoneString = "";
	private String innaddressString = "";
	
	private int printtype = 0;  //0-打印出品账单;1-打印交接班单;2-召唤钱箱;3-打印二维码
	private String printreportString= "";  //交接班单打印的字符串
	private String _paihaoString = ""; //排号打印时需要排号
	private int _printpapers = 1;  //打印份数
	private boolean isoutsidebill = false;  //支持外卖点餐
	private String outsidebillidString = "";	//外部单号
	private String _operatornameString = "";  //当前操作员
	private Bitmap qrcodeBitmap = null;  //二维码bitmap
	
	private boolean _isprintopentime = false; //是否打印开台时间
	
	//构造函数
	public PrintCloudSilence(Context _context,int type){
		// The int argument is not stored; printtype 2 sends only the drawer tag. No printer item
		// is set here, so the first print call only resolves the bill printer.
		mainContext = _context;
		printtype = 2;
	}
	
	public PrintCloudSilence(Context _context,Bitmap _qrcodeBitmap){
		// Printtype 3 keeps the bitmap in qrcodeBitmap; no printer item is set here, so the first
		// print call only resolves the bill printer.
		mainContext = _context;
		printtype = 3;
		qrcodeBitmap = _qrcodeBitmap;
	}
	
	//构造函数，参数：上下文，账单引用对象，账单类型，是否打开钱箱
	public PrintCloudSilence(Context _context, BillItem _billitem,int _type,boolean _wopenBox )
	{
		// billItem must be non-null and carry a payment item, because both are dereferenced at
		// once. printtype stays at its default of 0, which selects the bill layouts.
		mainContext = _context;
		this._type = _type;
		billItem = _billitem;
		wmusernameString = billItem.getPaymentItem().getWmusername();
		wmphoneString = billItem.getPaymentItem().getWmphone();
		wmaddressString = billItem.getPaymentItem().getWmaddress();
		wmtimeString = billItem.getPaymentItem().getWmtime();	
		willopencashbox = _wopenBox;
		
		PreferenceUtils pUtils = new PreferenceUtils(mainContext);
		innaddressString = pUtils.readInnAddress();
		innnameString = pUtils.readInnName();
		innphoneString = pUtils.readInnPhone();
		_paihaoString = billItem.getPaymentItem().getPaihao();
		_operatornameString = billItem.getStaffname();
		_printpapers = pUtils.readPaybillPrintPapers();
		_isprintopentime = pUtils.readIsBillPrintOpentimes();
		
		// A request to open the drawer is kept only if the saved switch also allows it; a false
		// request is never turned on.
		if (willopencashbox) {
			willopencashbox = pUtils.readBillOpenCashBoxSwitchState();
		}
	}
	
	//打印交接班单
	public PrintCloudSilence(Context _context, String _reportString){
		// Report mode keeps the caller's text as it is and loads only the shop details that
		// printSimpleString_XY appends. The copy count and drawer keep their defaults.
		mainContext = _context;
		printtype = 1;
		printreportString = _reportString;
		
		PreferenceUtils pUtils = new PreferenceUtils(mainContext);
		innaddressString = pUtils.readInnAddress();
		innnameString = pUtils.readInnName();
		innphoneString = pUtils.readInnPhone();
	}
	
	// 上下文 - 字符串 - 打印机item
	public PrintCloudSilence(Context _context, String _reportString,YPrinterItem _yprinterItem){
		// Delegates to the report constructor first, so preferences are read before the target
		// printer is set. This report path can print on its first call.
		this(_context, _reportString);

		yprinterItem = _yprinterItem;
	}
	
	/**
	 * Resolves the printer configured for bills. A printer id of -1 in GlobalVar.billhuacaiPItem
	 * means none, which leaves yprinterItem null, so the next print call again only looks it up.
	 */
	private void getBillPrinterItem(){
		int _gprinterid = GlobalVar.billhuacaiPItem.getPrinterid();
		
		if (-1 != _gprinterid) {
			yprinterItem = GlobalVar.getYPrinterItemByPrinterId(_gprinterid);
		}else {
			yprinterItem = null;
		}
	}

	/* 支持外卖点餐 - 关联唯一id */
	public void setOutsideBillid(String _billid){
		// Marks the bill as an outside order: the queue number then prints with a leading # and
		// the outside id gets its own block.
		isoutsidebill = true;
		outsidebillidString = _billid;
	}
	
	//新的信呣仪打印函数
	public boolean startPrintContents_XY(){
		// Returns true only when a printer item exists, its state check passes and
		// FeiECloudPrinter reports success; every other path returns false.
		String xyContent = "";
		int isPrintSuction = 0; // 0 - 失败，1 - 成功
		
		if (null != yprinterItem) {
			if (yprinterItem.judmentPrinterState()) {
				int printwidth = yprinterItem.getWidth();
				if (0 == printtype) {
					// Types 0 and 1 put _printpapers copies in one payload. Copy index p makes
					// every copy after the first carry the (复件) marker, and only copy 0 carries
					// the drawer tag. With 2 copies, the body holds two full receipts.
					if (0 == _type || 1 == _type) {
						StringBuilder sBuilder = new StringBuilder();
						for (int p = 0; p < _printpapers; p++) {
							// A width of 80 selects the 48-column layout; any other width uses the
							// 32-column one.
							sBuilder.append(80 == printwidth ? sendBillToPrinter_XY_80(p): sendBillToPrinter_XY(p));
						}
						xyContent = sBuilder.toString();
					}else {
						// Other bill types, such as the reprint type 3, print one copy whatever
						// the saved count.
						xyContent = 80 == printwidth ? sendBillToPrinter_XY_80(0) : sendBillToPrinter_XY(0);
					}
				}else if (1 == printtype) {
					xyContent = printSimpleString_XY(printwidth);
				}else if (2 == printtype) {
					xyContent = juestOpenCashBox();
				}else if (3 == printtype) {
					xyContent = printQrcodeBitmap();
				}
				
				//按打印机的SN发送打印内容
				isPrintSuction = FeiECloudPrinter.gotoPrintContent(yprinterItem.getSn(),xyContent) ? 1 : 0;	
			}
		}else {
			// Only looks up the printer; nothing is sent on this call.
			getBillPrinterItem();
		}
		
		return isPrintSuction > 0;
	}
	
	//补上空格 width是总字数，一个中文算两个英文字符
	private String getEndSpaceString(String inputString,int width){
		
		// Pads a cell to width display columns by counting GBK bytes, so a Chinese character takes
		// two columns. Example: 出品名称 is 8 bytes, so width 12 adds 4 spaces.
		int stringLen = 0 ;
		try {
			stringLen = inputString.getBytes("GBK").length;
		} catch (UnsupportedEncodingException e) {
			// If GBK is unsupported, the length stays 0 and the cell gets width spaces.
			e.printStackTrace();
		}
		
		int spaceSize = width - stringLen;
		
		// Text wider than its cell runs onto the next 32-column line, and padding to 32 + width
		// puts the next cell back at its column. A 16-byte name in a 12-column cell gets 28 spaces
		// and ends at 44 = 32 + 12. Text longer than width + 32 gets no padding.
		if(stringLen > width){spaceSize = 32 + width - stringLen ;}
		
		StringBuffer sb = new StringBuffer();
		sb.append(inputString);
		for(int j = 0 ; j < spaceSize ; j++){
			sb.append(" ");
		}
		
		return sb.toString(); 
	}
	
	private String getEndSpaceString80(String inputString,int width){
		
		// Same padding as getEndSpaceString, but for 48-column paper: an overflowing cell pads to
		// 48 + width. A 26-byte name in a 22-column cell gets 44 spaces, ending at 70 = 48 + 22.
		int stringLen = 0 ;
		try {
			stringLen = inputString.getBytes("GBK").length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		int spaceSize = width - stringLen;
		
		if(stringLen > width){spaceSize = 48 + width - stringLen ;}
		
		StringBuffer buffer = new StringBuffer();
		buffer.append(inputString);
		for(int i = 0 ; i < spaceSize ; i++){
			buffer.append(" ");
		}
		
		return buffer.toString(); 
		
	}

	/* 信呣仪打印机小票	print*/
	private String sendBillToPrinter_XY(int id){
		// Builds one copy of the 32-column receipt; id is the copy index, with 0 for the original.
		// Sections run in this order: queue number, title, bill details, item table, charges,
		// payment, delivery info, outside id, footer and drawer tag.
		String toastString = "";
		
		StringBuffer stringBuffer = new StringBuffer();
		
		// A queue number replaces the seat line further down; when it is empty, the seat prints
		// instead.
		if (_paihaoString.length() > 0) {
			String paiHaoString = "<C><B>牌号:" + _paihaoString + "</B></C>" + "\n";
			if (isoutsidebill) {
				paiHaoString = "<C><B>牌号:#" + _paihaoString + "</B></C>" + "\n";
			}
			
			stringBuffer.append(paiHaoString);		
			stringBuffer.append("--------------------------------"+"\n");
		}
	
		String title = "云食点餐";
		if (innnameString.length() > 0) {
			title = innnameString;
		}
		stringBuffer.append("<C><L>"+title+"</L></C><BR>");
		
		if (null != billItem){
			
			StringBuffer content = new StringBuffer();
			
			// Reprints open the details with the bill's state name.
			if (3 == _type) {
				String bjdString = "[补打-" + GlobalVar.getBillState(billItem.getState()) + "]";
				content.append(bjdString + "\n");
			}
			
			if (id > 0) {
				String fjdString = "账单号：" + billItem.getPaymentItem().getBillid() + "(复件)";
				content.append(fjdString + "\n");
			}else{
				String zddh = "账单号：" + billItem.getPaymentItem().getBillid();
				content.append(zddh + "\n");
			}
			if (_paihaoString.equals("")) {
				String billstable = "台位：" + billItem.getSeatname();
				content.append(billstable + "\n");
			}
			if(_isprintopentime && !billItem.getSeatopentime().equals("")){
				String peopleString = getPeopleFromSeatOpenTime(billItem.getSeatopentime());
				if (!peopleString.isEmpty()) {
					String rs = "人数：" + peopleString;
					content.append(rs + "\n");
				}
			}
			
			String datetime = "日期：" + billItem.getPaymentItem().getPaydt();
			content.append(datetime + "\n");
			
			content.append("\n");
			
			String fititle = getEndSpaceString("出品名称", 12) + getEndSpaceString("单价", 6) + getEndSpaceString("数量", 6) + "小计" + "\n";
			content.append(fititle);
			content.append("--------------------------------"+"\n");
			
			float countFnum = 0.f,countFmoney = 0.f;
			// Items are decoded from the payment's food list. State -1 lines are skipped, state 2
			// lines print as gifts at price 0, and only state 1 lines add to the money total.
			// Every printed line adds to the item count.
			for (PrintItem pItem : GlobalVar.DecodeFoodListFromPaymentBill(billItem.getPaymentItem().getFoodlist())) {
				
				int printItemState = pItem.getState();
				
				if (-1 == printItemState) {
					continue;
				}
				
				String FVstring0 = "";
				FVstring0 = pItem.getName();	
				if (pItem.getSizemodels().length() > 0) {
					FVstring0 += "/" + pItem.getSizemodels();	
				}
				
				float FV1num = pItem.getCounts();
				float FV0num = pItem.getPrice();
		
				String FV1string = getSmartF2(FV1num);
				
				if (2 == printItemState) {
					FVstring0+="(赠)";
					FV0num = 0.f;
				}
				// Line subtotal is count times the shown price. For example, 2 at 12.5 gives 25,
				// and a gift gives 0.
				float countfnum = FV1num * FV0num ;
				String FV0String = getSmartF2(FV0num);
				
				String linestring = getEndSpaceString(FVstring0,12) +
									getEndSpaceString(FV0String, 6) +
									getEndSpaceString(FV1string,6) +
									getSmartF2(countfnum) + "\n";
				content.append(linestring);
	
				if (1 == printItemState) {
					countFmoney += countfnum;
				}
				
				if (-1 != printItemState) {
					countFnum += FV1num;
				}
			}
			content.append("--------------------------------"+"\n");
			// The 18-column label cell spans the name and price cells, so the count and money
			// totals line up under 数量 and 小计.
			content.append(getEndSpaceString("出品合计：", 18) + getEndSpaceString(getSmartF2(countFnum), 6)+ getSmartF2(countFmoney) + "\n");
	
			//打包费 配送费
			if (1 == _type) {
				// Packing and delivery fees print only for type 1, and each only when it is
				// positive.
				if (billItem.getPaymentItem().getWmpackagefee() > 0.f) {
					float pmFloat = billItem.getPaymentItem().getWmpackagefee();
					String pmString = "打包费：" + getSmartF2(pmFloat);
					
					content.append(pmString + "\n");
				}
				if (billItem.getPaymentItem().getWmpeisongfee() > 0.f) {
					float peisongFloat = billItem.getPaymentItem().getWmpeisongfee();
					String pesString = "配送费：" + getSmartF2(peisongFloat);
					
					content.append(pesString + "\n");
				}
			}

			if (billItem.getPaymentItem().getServicemoney() > 0.f) {
				float smoney = billItem.getPaymentItem().getServicemoney();
				String sstring = "服务费：" + getSmartF2(smoney);
				
				content.append(sstring + "\n");
			}
			
			// A rate below 100 prints as a percent; 100 means no discount and is left out.
			if (billItem.getPaymentItem().getZhekoulv() < 100) {
				int zhekoulv = billItem.getPaymentItem().getZhekoulv();
				String zhekoulvstring = "折扣率：" + zhekoulv + "%";
				
				content.append(zhekoulvstring + "\n");
			}
			
			if (billItem.getPaymentItem().getKouchumoney() > 0.f) {
				float kcmoney = billItem.getPaymentItem().getKouchumoney();
				String kmstring = "优惠金额：" + getSmartF2(kcmoney);
				
				content.append(kmstring + "\n");
			}
			
			if (billItem.getPaymentItem().getClearmoney() > 0.f) {
				float clearmoney = billItem.getPaymentItem().getClearmoney();
				String clearmoneystring = "抹零金额：" + getSmartF2(clearmoney);
				
				content.append(clearmoneystring + "\n");
			}	
			
			if (billItem.getState() >= 0) {
				
				// Payment method prints only for bills with state 0 or above. Type 100 appends the
				// list of split payments in brackets.
				int paytype = billItem.getPaymentItem().getPaytype();
				String payString = GlobalVar.getPayName(paytype);
				if (100 == paytype) {
					String listpayString = GlobalVar.getPayList(billItem.getPaymentItem().getPaylist());
					payString += "("+listpayString+")";
				}
				String paystring = "支付方式：" + payString;
				
				content.append(paystring + "\n");
			}
			
			if (billItem.getPaymentItem().isUsedhuiyuan()) {
				String huiyuanstring = "[会员：" + billItem.getPaymentItem().getHuiyuanname();
				huiyuanstring += ";本次积分：" + String.valueOf(billItem.getPaymentItem().getHuiyuanjifen());
				
				// Cumulative points and balance show only for types 0 and 1; other types show only
				// this bill's points.
				if (0 == _type || 1 == _type) {
					huiyuanstring += ";累计积分：" + String.valueOf(billItem.getPaymentItem().getHuiyuanscores());
					huiyuanstring += ";余额：" + String.valueOf(billItem.getPaymentItem().getHuiyuanmoneys());
				}
				
				huiyuanstring += "]";
				
				content.append(huiyuanstring + "\n");
			}
			
			stringBuffer.append(content.toString());	
			
			if (billItem.getState() >= 0 ) {
				StringBuffer strbuffer = new StringBuffer();
				if (2 == _type) {
					String cashString = "应付： " + getSmartF2(billItem.getPaymentItem().getPaymoney());
					strbuffer.append(cashString + "\n");

				}else {
					//实付和找零
					String cashString = "实付： " + getSmartF2(billItem.getPaymentItem().getRealpaymoney());
					strbuffer.append(cashString + "\n");

					// Change is the amount paid minus the amount due. Differences within ±0.009
					// are treated as float noise and count as zero. Example: paid 100 and due 87.5
					// gives 12.5.
					float rchange = billItem.getPaymentItem().getRealpaymoney() - 
									billItem.getPaymentItem().getPaymoney();
					
					if (rchange >= -0.0090001 && rchange <= 0.0090001) {
						rchange = 0.f;
					}
					
					// Only positive change prints; an underpayment shows no change line.
					if (rchange > 0.001) {
						String rchangestring = "找零： " + getSmartF2(rchange);
						strbuffer.append(rchangestring + "\n");

					}
				}
				stringBuffer.append(strbuffer.toString());
			}
		}
		
		stringBuffer.append("--------------------------------"+"\n");
		
		//如果有外卖信息也打印出来
		StringBuffer wmstringBuffer = new StringBuffer();
		
		// Each delivery field prints only when it is non-empty, and the separator follows only if
		// at least one did.
		if (wmusernameString.length() > 0) {
			wmstringBuffer.append("<L>顾客:" + wmusernameString+"</L>"+"\n");
		}
		if (wmphoneString.length() > 0) {
			wmstringBuffer.append("<L>电话:" + wmphoneString+"</L>"+"\n");
		}
		if (wmaddressString.length() > 0) {
			wmstringBuffer.append("<L>地址:" + wmaddressString+"</L>"+"\n");
		}
		if (wmtimeString.length() > 0) {
			wmstringBuffer.append("<L>时间:" + wmtimeString +"</L>"+"\n");
		}
		
		if (wmstringBuffer.length() > 0) {
			stringBuffer.append(wmstringBuffer.toString());
			stringBuffer.append("--------------------------------"+"\n");
		}
		
		if (isoutsidebill) {
			if (outsidebillidString.length() > 0) {
				String wmBilledString = "外部单号:" + outsidebillidString;

				stringBuffer.append(wmBilledString+"\n");
				stringBuffer.append("--------------------------------"+"\n");
			}
		}
		
		StringBuffer adversitingBuffer = new StringBuffer();
		
		// Footer: operator, shop phone and shop address when present, then a fixed thank-you line
		// on every copy.
		if (_operatornameString.length() > 0) {
			String dcyString = "操作员:" + _operatornameString;

			adversitingBuffer.append(dcyString+"\n");
		}

		if (innphoneString.length() > 0) {
			adversitingBuffer.append(innphoneString+"\n");
		}
		if (innaddressString.length() > 0) {
			adversitingBuffer.append(innaddressString+"\n");			
		}
		
		adversitingBuffer.append("谢谢惠顾!欢迎下次光临!"+"\n");
		
		stringBuffer.append(adversitingBuffer.toString());
		
		// On the first copy only, the drawer tag goes at the end, after the whole receipt text.
		if (willopencashbox && 0 == id) {
			stringBuffer.append("<PLUGIN>");
		}
		
		toastString = stringBuffer.toString();
		
		return toastString;
	}

	/* 信呣仪80mm纸宽打印机	print */
	private String sendBillToPrinter_XY_80(int id){
		// Same sections and rules as sendBillToPrinter_XY, but with 48-dash separators and 22/8/8
		// cells padded by getEndSpaceString80.
		String toastString = "";
		
		StringBuffer stringBuffer = new StringBuffer();
		
		if (_paihaoString.length() > 0) {
			String paiHaoString = "<C><B>牌号:" + _paihaoString + "</B></C>" + "\n";
			if (isoutsidebill) {
				paiHaoString = "<C><B>牌号:#" + _paihaoString + "</B></C>" + "\n";
			}
			
			stringBuffer.append(paiHaoString);		
			stringBuffer.append("------------------------------------------------"+"\n");
		}
	
		String title = "云食点餐";
		if (innnameString.length() > 0) {
			title = innnameString;
		}
		stringBuffer.append("<C><L>"+title+"</L></C><BR>");
		
		if (null != billItem){
			
			StringBuffer content = new StringBuffer();
			
			if (3 == _type) {
				String bjdString = "[补打-" + GlobalVar.getBillState(billItem.getState()) + "]";
				content.append(bjdString + "\n");
			}
			
			if (id > 0) {
				String fjdString = "账单号：" + billItem.getPaymentItem().getBillid() + "(复件)";
				content.append(fjdString + "\n");
			}else{
				String zddh = "账单号：" + billItem.getPaymentItem().getBillid();
				content.append(zddh + "\n");
			}
			if (_paihaoString.equals("")) {
				String billstable = "台位：" + billItem.getSeatname();
				content.append(billstable + "\n");
			}
			if(_isprintopentime && !billItem.getSeatopentime().equals("")){
				String peopleString = getPeopleFromSeatOpenTime(billItem.getSeatopentime());
				if (!peopleString.isEmpty()) {
					String rs = "人数：" + peopleString;
					content.append(rs + "\n");
				}
			}
			
			String datetime = "日期：" + billItem.getPaymentItem().getPaydt();
			content.append(datetime + "\n");
			
			content.append("\n");
			
			String fititle = getEndSpaceString80("出品名称", 22) + getEndSpaceString80("单价", 8) + getEndSpaceString80("数量", 8) + "小计" + "\n";
			content.append(fititle);
			content.append("------------------------------------------------"+"\n");
			
			float countFnum = 0.f,countFmoney = 0.f;
			for (PrintItem pItem : GlobalVar.DecodeFoodListFromPaymentBill(billItem.getPaymentItem().getFoodlist())) {
				
				int printItemState = pItem.getState();
				if (-1 == printItemState) {
					continue;
				}
				
				String FVstring0 = "";
				FVstring0 = pItem.getName();	
				if (pItem.getSizemodels().length() > 0) {
					FVstring0 += "/" + pItem.getSizemodels();	
				}
				
				float FV1num = pItem.getCounts();
				float FV0num = pItem.getPrice();
		
				String FV1string = getSmartF2(FV1num);
				
				if (2 == printItemState) {
					FVstring0+="(赠)";
					FV0num = 0.f;
				}
				float countfnum = FV1num * FV0num ;
				String FV0String = getSmartF2(FV0num);
				
				// The 22 + 8 + 8 columns start the subtotal at column 38 of 48.
				String linestring = getEndSpaceString80(FVstring0,22) + getEndSpaceString80(FV0String, 8) + getEndSpaceString80(FV1string, 8) + getSmartF2(countfnum) + "\n";
				content.append(linestring);
				
				if (1 == printItemState) {
					countFmoney += countfnum;
				}
				
				if (-1 != printItemState) {
					countFnum += FV1num;
				}
			}
			content.append("------------------------------------------------"+"\n");
			// 30 = 22 + 8 keeps the totals aligned with the count and subtotal columns.
			content.append(getEndSpaceString80("出品合计：", 30) + getEndSpaceString80(getSmartF2(countFnum), 8)+ getSmartF2(countFmoney) + "\n");
	
			//打包费 配送费
			if (1 == _type) {
				if (billItem.getPaymentItem().getWmpackagefee() > 0.f) {
					float pmFloat = billItem.getPaymentItem().getWmpackagefee();
					String pmString = "打包费：" + getSmartF2(pmFloat);
					
					content.append(pmString + "\n");
				}
				if (billItem.getPaymentItem().getWmpeisongfee() > 0.f) {
					float peisongFloat = billItem.getPaymentItem().getWmpeisongfee();
					String pesString = "配送费：" + getSmartF2(peisongFloat);
					
					content.append(pesString + "\n");
				}
			}

			if (billItem.getPaymentItem().getServicemoney() > 0.f) {
				float smoney = billItem.getPaymentItem().getServicemoney();
				String sstring = "服务费：" + getSmartF2(smoney);
				
				content.append(sstring + "\n");
			}
			
			if (billItem.getPaymentItem().getZhekoulv() < 100) {
				int zhekoulv = billItem.getPaymentItem().getZhekoulv();
				String zhekoulvstring = "折扣率：" + zhekoulv + "%";
				
				content.append(zhekoulvstring + "\n");
			}
			
			if (billItem.getPaymentItem().getKouchumoney() > 0.f) {
				float kcmoney = billItem.getPaymentItem().getKouchumoney();
				String kmstring = "优惠金额：" + getSmartF2(kcmoney);
				
				content.append(kmstring + "\n");
			}
			
			if (billItem.getPaymentItem().getClearmoney() > 0.f) {
				float clearmoney = billItem.getPaymentItem().getClearmoney();
				String clearmoneystring = "抹零金额：" + getSmartF2(clearmoney);
				
				content.append(clearmoneystring + "\n");
			}	
			
			if (billItem.getState() >= 0) {
				
				int paytype = billItem.getPaymentItem().getPaytype();
				String payString = GlobalVar.getPayName(paytype);
				if (100 == paytype) {
					String listpayString = GlobalVar.getPayList(billItem.getPaymentItem().getPaylist());
					payString += "("+listpayString+")";
				}
				String paystring = "支付方式：" + payString;
				
				content.append(paystring + "\n");
			}
			
			if (billItem.getPaymentItem().isUsedhuiyuan()) {
				String huiyuanstring = "[会员：" + billItem.getPaymentItem().getHuiyuanname();
				huiyuanstring += ";本次积分：" + String.valueOf(billItem.getPaymentItem().getHuiyuanjifen());
				
				if (0 == _type || 1 == _type) {
					huiyuanstring += ";累计积分：" + String.valueOf(billItem.getPaymentItem().getHuiyuanscores());
					huiyuanstring += ";余额：" + String.valueOf(billItem.getPaymentItem().getHuiyuanmoneys());
				}
				
				huiyuanstring += "]";
				
				content.append(huiyuanstring + "\n");
			}
			
			stringBuffer.append(content.toString());	
			
			if (billItem.getState() >= 0 ) {
				StringBuffer strbuffer = new StringBuffer();
				if (2 == _type) {
					String cashString = "应付： " + getSmartF2(billItem.getPaymentItem().getPaymoney());
					strbuffer.append(cashString + "\n");

				}else {
					//实付和找零
					String cashString = "实付： " + getSmartF2(billItem.getPaymentItem().getRealpaymoney());
					strbuffer.append(cashString + "\n");

					float rchange = billItem.getPaymentItem().getRealpaymoney() - 
									billItem.getPaymentItem().getPaymoney();
					
					if (rchange >= -0.0090001 && rchange <= 0.0090001) {
						rchange = 0.f;
					}
					
					if (rchange > 0.001) {
						String rchangestring = "找零： " + getSmartF2(rchange);
						strbuffer.append(rchangestring + "\n");

					}
				}
				stringBuffer.append(strbuffer.toString());
			}
		}
		
		stringBuffer.append("------------------------------------------------"+"\n");
		
		//如果有外卖信息也打印出来
		StringBuffer wmstringBuffer = new StringBuffer();
		
		if (wmusernameString.length() > 0) {
			wmstringBuffer.append("<L>顾客:" + wmusernameString+"</L>"+"\n");
		}
		if (wmphoneString.length() > 0) {
			wmstringBuffer.append("<L>电话:" + wmphoneString+"</L>"+"\n");
		}
		if (wmaddressString.length() > 0) {
			wmstringBuffer.append("<L>地址:" + wmaddressString+"</L>"+"\n");
		}
		if (wmtimeString.length() > 0) {
			wmstringBuffer.append("<L>时间:" + wmtimeString +"</L>"+"\n");
		}
		
		if (wmstringBuffer.length() > 0) {
			stringBuffer.append(wmstringBuffer.toString());
			stringBuffer.append("------------------------------------------------"+"\n");
		}
		
		if (isoutsidebill) {
			if (outsidebillidString.length() > 0) {
				String wmBilledString = "外部单号:" + outsidebillidString;

				stringBuffer.append(wmBilledString+"\n");
				stringBuffer.append("------------------------------------------------"+"\n");
			}
		}
		
		StringBuffer adversitingBuffer = new StringBuffer();
		
		if (_operatornameString.length() > 0) {
			String dcyString = "操作员:" + _operatornameString;

			adversitingBuffer.append(dcyString+"\n");
		}

		if (innphoneString.length() > 0) {
			adversitingBuffer.append(innphoneString+"\n");
		}
		if (innaddressString.length() > 0) {
			adversitingBuffer.append(innaddressString+"\n");			
		}
		
		adversitingBuffer.append("谢谢惠顾!欢迎下次光临!"+"\n");
		
		stringBuffer.append(adversitingBuffer.toString());
		
		// As in the 32-column layout, only copy 0 carries the drawer tag, so printing several
		// copies opens the drawer once.
		if (willopencashbox && 0 == id) {
			stringBuffer.append("<PLUGIN>");
		}
		
		toastString = stringBuffer.toString();
		
		return toastString;
	}
	
	String getCurrentTime(){
	
		// Current time of day as HH:mm:ss, for example 14:05:09.
		Calendar calendar = Calendar.getInstance(Locale.CHINA);
        Date date = calendar.getTime();
         
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss",Locale.CHINA);                                                                                       
        return formatter.format(date);
		
	}
	
	String getCurrentDtFull(){
		// Current date and time as yyyy-MM-dd HH:mm:ss; the report printout stamps this as its
		// print date.
		Calendar calendar = Calendar.getInstance(Locale.CHINA);
        Date date = calendar.getTime();
        
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.CHINA);                                                                                              
        return formatter.format(date);		
	}

	/* 打印简单字符串（交接班单） */
	private String printSimpleString_XY(int printwidth){
		// The report body is printed exactly as given. A separator sized to the paper follows (48
		// dashes at width 80, otherwise 32), then the shop title and the print time; no padding or
		// tags are added.
		String toastString = "";
		
		StringBuffer stringBuffer = new StringBuffer();
		
		stringBuffer.append(printreportString);

		if (80 == printwidth) {
			stringBuffer.append("------------------------------------------------"+"\n");
		}else {
			stringBuffer.append("--------------------------------"+"\n");
		}
		
		String title = "云食点餐";
		if (innnameString.length() > 0) {
			title = innnameString;
		}
		stringBuffer.append(title+"\n");
		
		String currentTime = "打印日期:" + getCurrentDtFull() + "\n";
		
		stringBuffer.append(currentTime);
	
		toastString = stringBuffer.toString();
		
		return toastString;
	}	
	
	//格式化浮点数
	private String getSmartF2(float num){
		// Rounds to two decimals with DecimalFormat, then strips trailing zeros and a bare point.
		// So 2.50 becomes 2.5, 3.00 becomes 3, and 0.125 becomes 0.12 under DecimalFormat's
		// default half-even rounding.
		String toastString = (new DecimalFormat("0.00")).format(num);
		if (toastString.indexOf(".") > 0) {
			toastString = toastString.replaceAll("0+?$", "");
			toastString = toastString.replaceAll("[.]$", "");
		}
		
		return toastString;
	}
		
	//开台信息以逗号分隔，取第二项作为人数
	private String getPeopleFromSeatOpenTime(String opentime){
		String peopleString = "";
		
		// Example: an open time of 18:30,4 yields 4. Text with no comma yields an empty string,
		// and the bill then skips the people line.
		String[] otStrings = opentime.split(",");
		if (otStrings.length > 1) {
			peopleString = otStrings[1];
		}
		
		return peopleString;
	}
	
	//召唤钱箱
	private String juestOpenCashBox(){
		// The drawer-only job's payload is just the drawer tag, with no receipt text around it.
		String toastString = "";
		
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("<PLUGIN>");
		
		toastString = stringBuffer.toString();
		
		return toastString;
	}
	
	//打印二维码 - qrcodeBitmap
	private String printQrcodeBitmap(){
		return "";
	}
}
