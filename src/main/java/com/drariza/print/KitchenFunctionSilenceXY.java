/*
 * Builds kitchen order tickets and seat-change slips as text mixed with printer control bytes, and
 * writes them to one shared output stream. That stream comes from a TCP socket to a network
 * printer (KPrinterItem), from a Bluetooth printer item (BPrinterItem), or from a caller. The
 * constructors only store the order data. A start method then fills mOutputStream_xy and sends the
 * ticket through one of four layouts, chosen by paper width (80 or not) and by whether each dish
 * gets its own ticket; type 6 goes to printExchangeSeat. Only the socket path opens and closes the
 * connection here; the Bluetooth and local paths write to a stream they do not own.
 */
package com.drariza.print;

import android.content.Context;
import android.content.Intent;

import com.drariza.alipush.ActivityCollector;
import com.drariza.cnswy.GlobalVar;
import com.drariza.structs.BPrinterItem;
import com.drariza.structs.ChooseItem;
import com.drariza.structs.FoodTaochan;
import com.drariza.structs.KPrinterItem;
import com.drariza.utils.PreferenceUtils;
import com.drariza.utils.SystemUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DecimalFormat;
import java.util.List;

public class KitchenFunctionSilenceXY {

	private Context	apllcationContext = null;
	/**
	 * Ticket kind; the code checks 3, 4 and 5 to pick the header command, copy count and item
	 * layout, and 6 to print a seat-change slip instead of dishes.
	 */
	private int _type = 0;
	
	/**
	 * Dishes to print; null for the two seat-change constructors, which is fine because those keep
	 * _kitchenprintbyone false and so never reach the dish layouts.
	 */
	private List<ChooseItem> wantprintList = null;

	private KPrinterItem kprinterItem = null;
	private BPrinterItem bprinterItem = null;
	private String seatnameString = null;
	private String wmusernameString = null;
	private String wmphoneString = null;
	private String wmaddressString = null;
	private String wmtimeString = null;
	
	private Socket mMyWifiSocket = null;
	/**
	 * Single target for every write in the send methods, setDoubleSize and SetHighler; one of the
	 * three start methods must assign it before any of them runs.
	 */
	private OutputStream mOutputStream_xy = null;
	private String _paihaoString = "";
	/**
	 * When true, each dish becomes its own ticket with full header and footer; read from
	 * preferences in initKitchenDatas only.
	 */
	private boolean _kitchenprintbyone = false;
	/**
	 * Number of copies printed; each copy repeats the whole ticket or, in one-by-one mode, the
	 * whole series of tickets.
	 */
	private int _printpapers = 1;
	/**
	 * Set only by setOutsideBillid and never cleared, so it holds for every later print from this
	 * instance.
	 */
	private boolean isoutsidebill = false;
	private String	outsidebillidString = "";
	private String 	_operatornameString = "";
	private String _kitchentime = "";
	private String	exchangeseatnameString = "";
	private String 	_remarksString = "";	//备注
	
	/**
	 * Seat-change constructor for a network printer: sets _type to 6 and skips initKitchenDatas,
	 * so the copy count stays 1, one-by-one mode stays off and the dish and delivery fields stay
	 * null.
	 */
	public KitchenFunctionSilenceXY(Context context, KPrinterItem kpitem,
			String seatname, String exchangeseatname, String operatorname, String kitchentime) {
		kprinterItem = kpitem;
		apllcationContext = context;
		_type = 6;
		seatnameString = seatname;
		exchangeseatnameString = exchangeseatname;
		_operatornameString = operatorname;
		_kitchentime = kitchentime;
	}

	/**
	 * Seat-change constructor for a Bluetooth printer, with the same defaults as the network one.
	 */
	public KitchenFunctionSilenceXY(Context context, BPrinterItem bpitem,
			String seatname, String exchangeseatname, String operatorname, String kitchentime) {
		bprinterItem = bpitem;
		apllcationContext = context;
		_type = 6;
		seatnameString = seatname;
		exchangeseatnameString = exchangeseatname;
		_operatornameString = operatorname;
		_kitchentime = kitchentime;
	}
	
	/**
	 * Dish-ticket constructor for a network printer. Every text argument must be non-null, because
	 * the send methods call length() on them.
	 */
	public KitchenFunctionSilenceXY(Context context, List<ChooseItem> wantlist,
			KPrinterItem kpitem, String seatname, int type,
			String wmusername, String wmphone, String wmaddress,String wmtime, String paihao, 
			String operatorname, String kitchentime, String remarks) {
		kprinterItem = kpitem;
		initKitchenDatas(context, wantlist, seatname, type, wmusername, wmphone, wmaddress,wmtime, paihao, 
				operatorname, kitchentime, remarks);
	}

	/**
	 * Dish-ticket constructor for a Bluetooth printer; the stream is taken later from bpitem in
	 * startKitchenPrinterWorksByBluetooth.
	 */
	public KitchenFunctionSilenceXY(Context context, List<ChooseItem> wantlist,
			BPrinterItem bpitem, String seatname, int type,
			String wmusername, String wmphone, String wmaddress,String wmtime, String paihao, 
			String operatorname, String kitchentime, String remarks) {
		bprinterItem = bpitem;
		initKitchenDatas(context, wantlist, seatname, type, wmusername, wmphone, wmaddress,wmtime, paihao, 
				operatorname, kitchentime, remarks);
	}

	/**
	 * Dish-ticket constructor with no printer item, used with localKitchenPrinterWorks;
	 * kprinterItem and bprinterItem stay null, so the other start methods cannot be used.
	 */
	public KitchenFunctionSilenceXY(Context context, List<ChooseItem> wantlist,
			String seatname, int type, String wmusername, String wmphone,
			String wmaddress, String wmtime, String paihao, 
			String operatorname, String kitchentime, String remarks) {
		initKitchenDatas(context, wantlist, seatname, type, wmusername, wmphone, wmaddress,wmtime, paihao,
				operatorname, kitchentime, remarks);
	}

	/**
	 * Returns null when the Bluetooth or local constructors were used.
	 */
	public KPrinterItem getKPrinterItem() {
		return kprinterItem;
	}
	
	private void initKitchenDatas(Context context, List<ChooseItem> wantlist,
			String seatname, int type, String wmusername, String wmphone,
			String wmaddress, String wmtime, String paihao, 
			String operatorname, String kitchentime, String remarks) {
		apllcationContext = context;
		wantprintList = wantlist;
		seatnameString = seatname;
		_type = type;
		wmusernameString = wmusername;
		wmphoneString = wmphone;
		wmaddressString = wmaddress;
		wmtimeString = wmtime;
		_paihaoString = paihao;
		_operatornameString = operatorname;
		_kitchentime = kitchentime;
		_remarksString = remarks;
		
		// Copy count and one-by-one mode come from stored preferences, then the type checks below
		// override them.
		PreferenceUtils pUtils = new PreferenceUtils(apllcationContext);
		_kitchenprintbyone = pUtils.readKitchenPrintByOneSwitchState();
		_printpapers = pUtils.readKitchenPrintPapers();
		
		// Type 3 keeps the one-by-one preference but prints one copy; types 4 and 5 also force a
		// single combined ticket.
		if(3 == _type) {
			_printpapers = 1; //只打印一次
		}
		if(4 == _type) {
			_printpapers = 1; //只打印一次，不逐个打印
			_kitchenprintbyone = false;
		}
		if(5 == _type) {
			_printpapers = 1; //只打印一次，不逐个打印
			_kitchenprintbyone = false;
		}
	}
	
	/**
	 * Must be called before a start method. It changes the queue-number line and adds a bill-id
	 * line when the id is non-empty.
	 */
	public void setOutsideBillid(String outsidebillid) {
		isoutsidebill = true;
		outsidebillidString = outsidebillid;
	}
	
	//连接厨房打印机
	public boolean connectToKitchenNetPrinter(KPrinterItem kp) {
		boolean scanwifiprinter = false;
		
		// kp, its ip and kp itself must be non-null; an empty ip or a port of 0 or less skips the
		// connect and returns false.
		String ip = kp.getNetip();
		int port = kp.getNetport();
		
		if(ip.length() > 0 && port > 0) {
			try {
				mMyWifiSocket = new Socket();
				// Waits at most 20000 ms for the TCP connect. Any IOException here or in
				// getOutputStream is swallowed, and the method returns false.
				mMyWifiSocket.connect(new InetSocketAddress(ip, port), 20000); //20秒超时
				mOutputStream_xy = mMyWifiSocket.getOutputStream();
				scanwifiprinter = true;
			} catch (IOException e) {
			}			
		}	
		return scanwifiprinter;
	}
	
	//断开厨房打印机
	public void disconnectFromKitchenPrinter() {
		// Closes the socket first and then its stream; an exception at either step is only logged.
		try {
			if(mMyWifiSocket != null) {
				mMyWifiSocket.close();
				mMyWifiSocket = null;
			}
			if(mOutputStream_xy != null) {
				mOutputStream_xy.close();
				mOutputStream_xy = null;
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//连接厨房打印机并打印
	public boolean startKitchenPrinterWorks() {
		boolean connectSuc = false;
		
		// Returns false without printing when the connect fails. On success,
		// disconnectFromKitchenPrinter runs whether or not the print worked.
		if(connectToKitchenNetPrinter(kprinterItem)) {
			if(_kitchenprintbyone) {
				// Width 80 selects the 48-column layouts; any other width uses the 32-column ones.
				if(80 == kprinterItem.getWidth()) {
					connectSuc = sendFoodsForKitchen_XY_Byone80(wantprintList);
				}else {
					connectSuc = sendFoodsForKitchen_XY_Byone(wantprintList);
				}			
			}else {
				if(80 == kprinterItem.getWidth()) {
					// Type 6 only reaches printExchangeSeat outside one-by-one mode, which the
					// seat-change constructors guarantee.
					if(6 == _type) {
						connectSuc = printExchangeSeat(true);
					}else {
						connectSuc = sendFoodsForKitchen_XY80(wantprintList);
					}
				}else {
					if(6 == _type) {
						connectSuc = printExchangeSeat(false);
					}else {
						connectSuc = sendFoodsForKitchen_XY(wantprintList);
					}				
				}			
			}
			disconnectFromKitchenPrinter();
		}
		
		return connectSuc;
	}
	
	public boolean startKitchenPrinterWorksByBluetooth() {
		boolean connectSuc = false;
		// Reuses the Bluetooth item's open stream and does not close it here; the printer item
		// keeps ownership.
		OutputStream mOutputStream = bprinterItem.getPrintOutputStream();
		if(mOutputStream != null) {			
			mOutputStream_xy = mOutputStream;
			if(_kitchenprintbyone) {
				// For Bluetooth, the paper width is read from getType() rather than getWidth().
				if(80 == bprinterItem.getType()) {
					connectSuc = sendFoodsForKitchen_XY_Byone80(wantprintList);
				}else {
					connectSuc = sendFoodsForKitchen_XY_Byone(wantprintList);	
				}		
			}else {
				if(80 == bprinterItem.getType()) {
					if(6 == _type) {
						connectSuc = printExchangeSeat(true);
					}else {
						connectSuc = sendFoodsForKitchen_XY80(wantprintList);
					}
				}else {
					if(6 == _type) {
						connectSuc = printExchangeSeat(false);
					}else {
						connectSuc = sendFoodsForKitchen_XY(wantprintList);	
					}				
				}							
			}
			// A failed write drops the Bluetooth connection, so the next call sees a null stream
			// and goes through tryConnectPrinter.
			if(!connectSuc) {
				bprinterItem.disconnectFromBluetoothPrinter();				
			}
		}else {
			// With no stream, nothing is printed on this call and false is returned, while a
			// reconnect is started.
			tryConnectPrinter();
		}
		return connectSuc;
	}
	
	private void tryConnectPrinter() {
		// In the background the printer reconnects directly. In the foreground a broadcast is sent
		// only when no BluetoothPrinterConnect activity is open and the item's emit flag is set;
		// otherwise nothing happens.
		boolean isback = SystemUtils.isBackground(apllcationContext);
		if(isback) {
			bprinterItem.connectToDevice_XY();
		}else {
			if(!ActivityCollector.isActivityExist(BluetoothPrinterConnect.class)) {
				if(bprinterItem.getEmit()) {
					emitTryAginSigal(bprinterItem.getId());
				}
			}		
		}
	}
	
	public void emitTryAginSigal(int id) {
		// Sends the broadcast through GlobalVar.applicationContext, not the context passed to the
		// constructor, with the printer id as an int extra.
		Intent intent = new Intent();
		intent.putExtra("", id);
		intent.setAction("");
		GlobalVar.applicationContext.sendBroadcast(intent);
	}
	
	//本机厨房打印
	public boolean localKitchenPrinterWorks(OutputStream mos) {
		// Always uses the 32-column layouts, and ignores _type 6 and width; returns false for a
		// null stream.
		boolean connectSuc = false;
		if(mos != null) {
			mOutputStream_xy = mos;
			if(_kitchenprintbyone) {
				connectSuc = sendFoodsForKitchen_XY_Byone(wantprintList);
			}else {
				connectSuc = sendFoodsForKitchen_XY(wantprintList);
			}			
		}
		return connectSuc;
	}
	
    //去除小数的后面0
    private String subZeroAndDot(float fCnt) {
    	// Turns a dish or set-meal count into the text placed after the padded name, through a
    	// DecimalFormat and two conditional regex rewrites.
    	String s = new DecimalFormat("").format(fCnt);
    	if(s.indexOf("") > 0){  
        	s = s.replaceAll("", "");  
        	s = s.replaceAll("", "");  
        }  
    	return s;
    }
    
    //左对齐,获取小票尾部空格
    private String getEndSpaceString(String fpps, int maxlen, boolean doublesize) {
    	
    	// Left as 0 if the encoding is rejected, in which case the text is padded by the full
    	// maxlen.
    	int emptylen = 0;
    	int lenLimit = 32;
    	
    	if(doublesize) {
    		lenLimit = 16;
    	}
    	
		try {
			byte[] btsrc = fpps.getBytes("");
			emptylen = btsrc.length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// The name length is counted in encoded bytes, so each multi-byte character takes more
		// than one column.
		int lennum = maxlen - emptylen;
		// When the name runs past maxlen, padding continues to column maxlen on a later line.
		// Example: double size (16 per line), maxlen 13, a 20-byte name gives lennum -7, an
		// overflow of 7 rounded up to one line of 16, so 9 spaces; 20 + 9 = 29 = 13 + 16, and the
		// count starts at column 13 of the second line.
		if(emptylen > maxlen) {
			int sublen = emptylen - maxlen;
			int moduGBnum = sublen / lenLimit;
			int modulenum = sublen % lenLimit;
			if(modulenum > 0) {
				moduGBnum = moduGBnum + 1;
			}
			// A lennum of 0 or less adds no spaces, which only happens when the name exactly fills
			// a line boundary.
			lennum = lennum + moduGBnum * lenLimit;
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append(fpps);
		for(int i = 0; i < lennum; i++) {
			sb.append(" ");
		}
		return sb.toString();
	}
    
    //左对齐,获取小票尾部空格
    private String getEndSpaceString80(String fpps, int maxlen, boolean doublesize) {
    	
    	int emptylen = 0;
    	// Same as getEndSpaceString for 80 mm paper, with 48 columns per line, or 24 in double
    	// size.
    	int lenLimit = 48;
    	
    	if(doublesize) {
    		lenLimit = 24;
    	}
    	
		try {
			byte[] btsrc = fpps.getBytes("");
			emptylen = btsrc.length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		int lennum = maxlen - emptylen;
		// Example: normal size, maxlen 40, a 45-byte name gives lennum -5, an overflow of 5
		// rounded up to 48, so 43 spaces; 45 + 43 = 88 = 40 + 48.
		if(emptylen > maxlen) {
			int sublen = emptylen - maxlen;
			int moduGBnum = sublen / lenLimit;
			int modulenum = sublen % lenLimit;
			if(modulenum > 0) {
				moduGBnum = moduGBnum + 1;
			}
			lennum = lennum + moduGBnum * lenLimit;
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append(fpps);
		for(int i = 0; i < lennum; i++) {
			sb.append(" ");
		}
		return sb.toString();
	}
    
    /**
     * Builds one line per set-meal component: the padded component name, the component count, and
     * the ordered dish count. It is always padded at normal size, at column 26 or, on 80 mm paper,
     * column 40.
     */
    private String getTaochanPrintString(ChooseItem item, boolean is80) {
    	StringBuilder sbTaochan = new StringBuilder();
    	// Decodes the component list from the dish's stored set-meal field on every call.
    	List<FoodTaochan> taochanlist = GlobalVar.DecodeTaochanList(item.getFoodItem().getTaochanlist());
    	for(int i = 0; i < taochanlist.size(); i++) {
			FoodTaochan ftc = taochanlist.get(i);
			if(is80) {
				sbTaochan.append(getEndSpaceString80("" + ftc.getName(),40,false) + subZeroAndDot(ftc.getCount()) + "" + subZeroAndDot(item.getCounts())+ "\n");
			}else {
				sbTaochan.append(getEndSpaceString("" + ftc.getName(),26,false) + subZeroAndDot(ftc.getCount()) + "" + subZeroAndDot(item.getCounts())+ "\n");	
			}
		}
    	return sbTaochan.toString();
    }
    
    /**
     * Writes a fixed control sequence that switches text size on or off. An IOException is only
     * logged, so callers treat a failed switch as success and continue.
     */
    private void setDoubleSize(boolean issize) {
    	try {
			if(issize) {
				byte[] tem = new byte[]{};
				mOutputStream_xy.write(tem);
				mOutputStream_xy.flush();
			}else {
				byte[] tem_xy = new byte[]{};
				mOutputStream_xy.write(tem_xy);
				mOutputStream_xy.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Same as setDoubleSize but for the sequence used for tall text on set-meal lines, remarks and
     * type-5 dishes. Later setDoubleSize(false) calls are what end it.
     */
    private void SetHighler(boolean isheight) {
    	try {
			if(isheight) {
				byte[] tem = new byte[]{};
				mOutputStream_xy.write(tem);
				mOutputStream_xy.flush();
			}else {
				byte[] tem_xy = new byte[]{};
				mOutputStream_xy.write(tem_xy);
				mOutputStream_xy.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Prints the combined 32-column ticket: all dishes on one slip, repeated _printpapers times.
	 * It returns true only when every stream write and flush finishes without an IOException; the
	 * first failure stops the remaining copies.
	 */
	private boolean sendFoodsForKitchen_XY(List<ChooseItem> wlist) {
		boolean connectsuc = false;
		try {
			StringBuffer sb = null;
			String seatname  = "";
			String cmd = "";
			
			for(int k = 0; k < _printpapers; k++) {
				
				cmd = "";				
				
				// The header command depends on the ticket type; types other than 3, 4 and 5 keep
				// the default.
				if(3 == _type) {
					cmd = "";
				}else if(4 == _type) {
					cmd = "";					
				}else if(5 == _type) {
					cmd = "";					
				}
				
				// From the second copy on, this header replaces the type-specific one.
				if(k > 0) {
					cmd = "";
				}
				
				byte[] cmd_end = new byte[]{};
								
				mOutputStream_xy.write(cmd_end);
				mOutputStream_xy.write(cmd.getBytes(""));
				mOutputStream_xy.flush();
				// The seat name is printed in double size, then the size is reset before the
				// column header.
				setDoubleSize(true);		
				seatname = seatnameString+" \n";
				mOutputStream_xy.write(seatname.getBytes(""));
				mOutputStream_xy.flush();
				setDoubleSize(false);		
	
				sb = new StringBuffer();
				sb.append("\n");
				// The column header is padded to column 26, the same position as the dish counts
				// below.
				sb.append(getEndSpaceString("",26,false) + "");
				sb.append("");
				mOutputStream_xy.write(sb.toString().getBytes(""));
				mOutputStream_xy.flush();
		
				//菜品列表
				for(int i = 0; i < wlist.size(); i++) {
					// The dish text joins the name, size model, tastes and practice, each added
					// only when non-empty; those getters must not return null.
					ChooseItem item = wlist.get(i);
					String foodsname = item.getFoodItem().getName();
					if(item.getSizemodels().length() > 0) {
						foodsname = foodsname + "" + item.getSizemodels();
					}
					if(item.getTastes().length() > 0) {
						foodsname = foodsname + "" + item.getTastes();
					}
					if(item.getPratice().length() > 0) {
						foodsname = foodsname + "" + item.getPratice() + "";
					}
					// A dish with state -1 gets a prefix on its name.
					if(-1 == item.getState()) {
						foodsname = "" + foodsname;
					}
					String foodscount = subZeroAndDot(item.getCounts());
					StringBuffer sbfood = new StringBuffer();
					
					// Type 5 prints names at normal width padded to 26 and uses tall text. Other
					// types pad to 13 in double size, which spans the same 26 normal columns
					// because double size halves the line to 16.
					if(5 == _type) {
						sbfood.append(getEndSpaceString(foodsname,26,false) + foodscount + "\n");
					}else {
						sbfood.append(getEndSpaceString(foodsname,13,true) + foodscount + "\n");	
					}
					
					if(5 == _type) {
						SetHighler(true);
					}else {
						setDoubleSize(true);		
					}
					mOutputStream_xy.write(sbfood.toString().getBytes(""));
					mOutputStream_xy.flush();
					
					// Only dishes whose food type id equals GlobalVar.TAOCHAN_FTYPE_ID get
					// component lines; size is left tall for the next dish.
					if(GlobalVar.TAOCHAN_FTYPE_ID == item.getFoodItem().getFtypeid()) {
						String sbTaochan = getTaochanPrintString(item,false);
						SetHighler(true);
						mOutputStream_xy.write(sbTaochan.toString().getBytes(""));
						mOutputStream_xy.flush();
					}					
				}
				
				// Size is reset once after the whole list, so every dish line prints in the mode
				// set inside the loop.
				setDoubleSize(false);
				mOutputStream_xy.write("".getBytes(""));
				mOutputStream_xy.flush();
				
				if(_remarksString.length() > 0) {
					StringBuffer sbadmark = new StringBuffer();
					sbadmark.append("" + _remarksString + "\n");
					SetHighler(true);
					mOutputStream_xy.write(sbadmark.toString().getBytes(""));
					mOutputStream_xy.flush();
					setDoubleSize(false);
					mOutputStream_xy.write("".getBytes(""));
					mOutputStream_xy.flush();
				}
	
				StringBuffer sbwaimai = new StringBuffer();
				// The delivery block holds only the non-empty fields, and is skipped entirely when
				// all four are empty.
				if(wmusernameString.length() > 0) {
					sbwaimai.append("" +wmusernameString+"\n");
				}
				if(wmphoneString.length() > 0) {
					sbwaimai.append("" +wmphoneString+ "\n");
				}
				if(wmaddressString.length() > 0) {
					sbwaimai.append("" + wmaddressString+"\n");
				}
				if(wmtimeString.length() > 0) { 
					sbwaimai.append("" + wmtimeString + "\n");
				}
				if(sbwaimai.length() > 0) {
					setDoubleSize(true);		
					mOutputStream_xy.write(sbwaimai.toString().getBytes(""));
					mOutputStream_xy.flush();
					setDoubleSize(false);
					mOutputStream_xy.write("".getBytes(""));
					mOutputStream_xy.flush();
				}		
				
				// The queue number uses a different line for outside bills, chosen by
				// isoutsidebill.
				if(_paihaoString.length() > 0) {
					StringBuffer sbpaihaoINFO = new StringBuffer();
					if(isoutsidebill) { //外卖单
						sbpaihaoINFO.append("" + _paihaoString + "\n");
					}else {
						sbpaihaoINFO.append("" + _paihaoString + "\n");			
					}
					setDoubleSize(true);
					mOutputStream_xy.write(sbpaihaoINFO.toString().getBytes(""));
					mOutputStream_xy.flush();
					setDoubleSize(false);
					mOutputStream_xy.write("".getBytes(""));
					mOutputStream_xy.flush();
				}
				
				if(isoutsidebill) { //外卖单
					if(outsidebillidString.length() > 0) {
						StringBuffer sbOutsideBillInfo = new StringBuffer();
						sbOutsideBillInfo.append(""+ outsidebillidString + "\n");
						mOutputStream_xy.write(sbOutsideBillInfo.toString().getBytes(""));
						mOutputStream_xy.flush();
					}				
				}
				
				//操作员和时间
				StringBuffer sbBottom = new StringBuffer();
				// The operator line is skipped when empty; the time line is always printed, with
				// its label chosen by whether the type is 3.
				if(_operatornameString.length() > 0) {
					sbBottom.append("" + _operatornameString + "\n");
				}
				if(3 == _type) {
					sbBottom.append("" + _kitchentime + "\n");
				}else {
					sbBottom.append("" + _kitchentime + "\n");
				}
				sbBottom.append("\n\n");
				mOutputStream_xy.write(sbBottom.toString().getBytes(""));
				mOutputStream_xy.flush();
				
				// Two trailing commands end each copy.
				byte[] cmdbuf = new byte[]{};
				mOutputStream_xy.write(cmdbuf);
				mOutputStream_xy.flush();
				byte[] cmdbf32 = new byte[]{};
				mOutputStream_xy.write(cmdbf32);
				mOutputStream_xy.flush();		
			}
			connectsuc = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return connectsuc;
	}
	
	/**
	 * Prints one 32-column ticket per dish, repeating the header, remarks, delivery and footer
	 * blocks for each one. The series repeats _printpapers times, and the first IOException stops
	 * everything.
	 */
	private boolean sendFoodsForKitchen_XY_Byone(List<ChooseItem> wlist) {
		boolean connectsuc = false;
		try {
			StringBuffer sb = null;
			String seatname  = "";
			String cmd = "";
			
			for(int k = 0; k < _printpapers; k++) {
				for(int i = 0; i < wlist.size(); i++) {
					ChooseItem item = wlist.get(i);
					cmd = "";				
					
					if(3 == _type) {
						cmd = "";
					}else if(4 == _type) {
						cmd = "";
					}else if(5 == _type) {
						cmd = "";
					}					
						
					// As in the combined layout, copies after the first replace the type-specific
					// header.
					if(k > 0) {
						cmd = "";
					}
					
					byte[] cmd_end = new byte[]{};
									
					mOutputStream_xy.write(cmd_end);
					mOutputStream_xy.write(cmd.getBytes(""));
					mOutputStream_xy.flush();
					setDoubleSize(true);	
					seatname = seatnameString+" \n";
					mOutputStream_xy.write(seatname.getBytes(""));
					mOutputStream_xy.flush();
					setDoubleSize(false);	
			
					sb = new StringBuffer();
					sb.append("\n");
					sb.append(getEndSpaceString("",26,false) + "");
					sb.append("");
					mOutputStream_xy.write(sb.toString().getBytes(""));
					mOutputStream_xy.flush();
			
					//菜品
					String foodsname = item.getFoodItem().getName();
					if(item.getSizemodels().length() > 0) {
						foodsname = foodsname + "" + item.getSizemodels();
					}
					if(item.getTastes().length() > 0) {
						foodsname = foodsname + "" + item.getTastes();
					}
					if(item.getPratice().length() > 0) {
						foodsname = foodsname + "" + item.getPratice() + "";
					}
					if(-1 == item.getState()) {
						foodsname = "" + foodsname;
					}
					String foodscount = subZeroAndDot(item.getCounts());
					
					StringBuffer sbfood = new StringBuffer();
					if(5 == _type) {
						sbfood.append(getEndSpaceString(foodsname,26,false) + foodscount + "\n");
					}else {
						sbfood.append(getEndSpaceString(foodsname,13,true) + foodscount + "\n");	
					}			
					
					if(5 == _type) {
						SetHighler(true);
					}else {
						setDoubleSize(true);		
					}	
					mOutputStream_xy.write(sbfood.toString().getBytes(""));
					mOutputStream_xy.flush();
					
					if(GlobalVar.TAOCHAN_FTYPE_ID == item.getFoodItem().getFtypeid()) {
						String sbTaochan = getTaochanPrintString(item,false);
						SetHighler(true);
						mOutputStream_xy.write(sbTaochan.toString().getBytes(""));
						mOutputStream_xy.flush();
					}
					
					// Here size is reset after each dish, because every dish ends its own ticket.
					setDoubleSize(false);
					mOutputStream_xy.write("".getBytes(""));
					mOutputStream_xy.flush();
					
					if(_remarksString.length() > 0) {
						StringBuffer sbadmark = new StringBuffer();
						sbadmark.append("" + _remarksString + "\n");
						SetHighler(true);
						mOutputStream_xy.write(sbadmark.toString().getBytes(""));
						mOutputStream_xy.flush();
						setDoubleSize(false);
						mOutputStream_xy.write("".getBytes(""));
						mOutputStream_xy.flush();
					}
					
					StringBuffer sbwaimai = new StringBuffer();
					if(wmusernameString.length() > 0) {
						sbwaimai.append("" +wmusernameString+"\n");
					}
					if(wmphoneString.length() > 0) {
						sbwaimai.append("" +wmphoneString+ "\n");
					}
					if(wmaddressString.length() > 0) {
						sbwaimai.append("" + wmaddressString+"\n");
					}
					if(wmtimeString.length() > 0) { 
						sbwaimai.append("" + wmtimeString + "\n");
					}
					if(sbwaimai.length() > 0) {
						setDoubleSize(true);	
						mOutputStream_xy.write(sbwaimai.toString().getBytes(""));
						mOutputStream_xy.flush();
						setDoubleSize(false);
						mOutputStream_xy.write("".getBytes(""));
						mOutputStream_xy.flush();							
					}						
					
					if(_paihaoString.length() > 0) {
						StringBuffer sbpaihaoINFO = new StringBuffer();
						if(isoutsidebill) { //外卖单
							sbpaihaoINFO.append("" + _paihaoString + "\n");
						}else {
							sbpaihaoINFO.append("" + _paihaoString + "\n");			
						}
						setDoubleSize(true);
						mOutputStream_xy.write(sbpaihaoINFO.toString().getBytes(""));
						mOutputStream_xy.flush();
						setDoubleSize(false);
						mOutputStream_xy.write("".getBytes(""));
						mOutputStream_xy.flush();
					}
					
					if(isoutsidebill) { //外卖单
						if(outsidebillidString.length() > 0) {
							StringBuffer sbOutsideBillInfo = new StringBuffer();
							sbOutsideBillInfo.append(""+ outsidebillidString + "\n");
							mOutputStream_xy.write(sbOutsideBillInfo.toString().getBytes(""));
							mOutputStream_xy.flush();
						}				
					}
					
					//操作员和时间
					StringBuffer sbBottom = new StringBuffer();
					if(_operatornameString.length() > 0) {
						sbBottom.append("" + _operatornameString + "\n");
					}
					if(3 == _type) {
						sbBottom.append("" + _kitchentime + "\n");
					}else {
						sbBottom.append("" + _kitchentime + "\n");
					}
					
					sbBottom.append("\n\n");
					mOutputStream_xy.write(sbBottom.toString().getBytes(""));
					mOutputStream_xy.flush();
					
					// Sent after each dish ticket.
					byte[] cmdbuf = new byte[]{};
					mOutputStream_xy.write(cmdbuf);
					mOutputStream_xy.flush();
				}
				
				// Sent once per copy, after all of its dish tickets.
				byte[] cmdbf32 = new byte[]{};
				mOutputStream_xy.write(cmdbf32);
				mOutputStream_xy.flush();
			}	
			connectsuc = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return connectsuc;
	}
	
	/**
	 * The 80 mm version of sendFoodsForKitchen_XY. The header and type-5 names are padded to
	 * column 40, and double-size names to 20 (40 normal columns in a 24-wide double-size line).
	 */
	private boolean sendFoodsForKitchen_XY80(List<ChooseItem> wlist) {
		boolean connectsuc = false;
		try {
			
			StringBuffer sb = null;
			String seatname  = "";
			String cmd = "";
			
			for(int k = 0; k < _printpapers; k++) {
				cmd = "";				
				
				if(3 == _type) {
					cmd = "";
				}else if(4 == _type) {
					cmd = "";		
				}else if(5 == _type) {
					cmd = "";					
				}
				
				if(k > 0) {
					cmd = "";
				}
				
				byte[] cmd_end = new byte[]{};
								
				mOutputStream_xy.write(cmd_end);
				mOutputStream_xy.write(cmd.getBytes(""));
				mOutputStream_xy.flush();
				setDoubleSize(true);	
				seatname = seatnameString+" \n";
				mOutputStream_xy.write(seatname.getBytes(""));
				mOutputStream_xy.flush();
				setDoubleSize(false);	
	
				sb = new StringBuffer();
				sb.append("\n");
				sb.append(getEndSpaceString80("",40,false) + "");
				sb.append("");
				mOutputStream_xy.write(sb.toString().getBytes(""));
				mOutputStream_xy.flush();
		
				//菜品列表
				for(int i = 0; i < wlist.size(); i++) {
					ChooseItem item = wlist.get(i);
					String foodsname = item.getFoodItem().getName();
					if(item.getSizemodels().length() > 0) {
						foodsname = foodsname + "" + item.getSizemodels();
					}
					if(item.getTastes().length() > 0) {
						foodsname = foodsname + "" + item.getTastes();
					}
					if(item.getPratice().length() > 0) {
						foodsname = foodsname + "" + item.getPratice() + "";
					}
					if(-1 == item.getState()) {
						foodsname = "" + foodsname;
					}
					String foodscount = subZeroAndDot(item.getCounts());
					StringBuffer sbfood = new StringBuffer();
					
					if(5 == _type) {
						sbfood.append(getEndSpaceString80(foodsname,40,false) + foodscount + "\n");
					}else {
						sbfood.append(getEndSpaceString80(foodsname,20,true) + foodscount + "\n");	
					}
					
					if(5 == _type) {
						SetHighler(true);
					}else {
						setDoubleSize(true);		
					}	
					mOutputStream_xy.write(sbfood.toString().getBytes(""));
					mOutputStream_xy.flush();
					
					if(GlobalVar.TAOCHAN_FTYPE_ID == item.getFoodItem().getFtypeid()) {
						// Set-meal components use the 80 mm padding at column 40.
						String sbTaochan = getTaochanPrintString(item,true);

						SetHighler(true);
						mOutputStream_xy.write(sbTaochan.toString().getBytes(""));
						mOutputStream_xy.flush();
					}					
				}
				
				setDoubleSize(false);
				mOutputStream_xy.write("".getBytes(""));
				mOutputStream_xy.flush();
				
				if(_remarksString.length() > 0) {
					StringBuffer sbadmark = new StringBuffer();
					sbadmark.append("" + _remarksString + "\n");
					
					SetHighler(true);
					mOutputStream_xy.write(sbadmark.toString().getBytes(""));
					mOutputStream_xy.flush();
					setDoubleSize(false);
					mOutputStream_xy.write("".getBytes(""));
					mOutputStream_xy.flush();
				}
	
				StringBuffer sbwaimai = new StringBuffer();
				if(wmusernameString.length() > 0) {
					sbwaimai.append("" +wmusernameString+"\n");
				}
				if(wmphoneString.length() > 0) {
					sbwaimai.append("" +wmphoneString+ "\n");
				}
				if(wmaddressString.length() > 0) {
					sbwaimai.append("" + wmaddressString+"\n");
				}
				if(wmtimeString.length() > 0) { 
					sbwaimai.append("" + wmtimeString + "\n");
				}
				if(sbwaimai.length() > 0) {
					setDoubleSize(true);	
					mOutputStream_xy.write(sbwaimai.toString().getBytes(""));
					mOutputStream_xy.flush();
					setDoubleSize(false);
					mOutputStream_xy.write("".getBytes(""));
					mOutputStream_xy.flush();							
				}			
				
				if(_paihaoString.length() > 0) {
					StringBuffer sbpaihaoINFO = new StringBuffer();
					if(isoutsidebill) { //外卖单
						sbpaihaoINFO.append("" + _paihaoString + "\n");
					}else {
						sbpaihaoINFO.append("" + _paihaoString + "\n");			
					}
					setDoubleSize(true);
					mOutputStream_xy.write(sbpaihaoINFO.toString().getBytes(""));
					mOutputStream_xy.flush();
					setDoubleSize(false);
					mOutputStream_xy.write("".getBytes(""));
					mOutputStream_xy.flush();
				}		
				
				if(isoutsidebill) { //外卖单
					if(outsidebillidString.length() > 0) {
						StringBuffer sbOutsideBillInfo = new StringBuffer();
						sbOutsideBillInfo.append(""+ outsidebillidString + "\n");
						mOutputStream_xy.write(sbOutsideBillInfo.toString().getBytes(""));
						mOutputStream_xy.flush();
					}				
				}	
				
				//操作员和时间
				StringBuffer sbBottom = new StringBuffer();
				if(_operatornameString.length() > 0) {
					sbBottom.append("" + _operatornameString + "\n");
				}
				if(3 == _type) {
					sbBottom.append("" + _kitchentime + "\n");
				}else {
					sbBottom.append("" + _kitchentime + "\n");
				}
				
				sbBottom.append("\n\n");
				mOutputStream_xy.write(sbBottom.toString().getBytes(""));
				mOutputStream_xy.flush();			
				byte[] cmdbuf = new byte[]{};
				mOutputStream_xy.write(cmdbuf);
				mOutputStream_xy.flush();
				byte[] cmdbf32 = new byte[]{};
				mOutputStream_xy.write(cmdbf32);
				mOutputStream_xy.flush();
			}
			connectsuc = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return connectsuc;
	}
	
	/**
	 * The 80 mm version of sendFoodsForKitchen_XY_Byone, with the same padding as
	 * sendFoodsForKitchen_XY80 and one ticket per dish per copy.
	 */
	private boolean sendFoodsForKitchen_XY_Byone80(List<ChooseItem> wlist) {
		boolean connectsuc = false;
		try {
			StringBuffer sb = null;
			String seatname  = "";
			String cmd = "";
			
			for(int k = 0; k < _printpapers; k++) {
				for(int i = 0; i < wlist.size(); i++) {
					ChooseItem item = wlist.get(i);
					cmd = "";				
					
					if(3 == _type) {
						cmd = "";
					}else if(4 == _type) {
						cmd = "";					
					}else if(5 == _type) {
						cmd = "";					
					}
					
					if(k > 0) {
						cmd = "";
					}
					
					byte[] cmd_end = new byte[]{};
									
					mOutputStream_xy.write(cmd_end);
					mOutputStream_xy.write(cmd.getBytes(""));
					mOutputStream_xy.flush();
					setDoubleSize(true);	
					seatname = seatnameString+" \n";
					mOutputStream_xy.write(seatname.getBytes(""));
					mOutputStream_xy.flush();
					setDoubleSize(false);		
			
					sb = new StringBuffer();
					sb.append("\n");
					sb.append(getEndSpaceString80("",40,false) + "");
					sb.append("");
					mOutputStream_xy.write(sb.toString().getBytes(""));
					mOutputStream_xy.flush();

					String foodsname = item.getFoodItem().getName();
					if(item.getSizemodels().length() > 0) {
						foodsname = foodsname + "" + item.getSizemodels();
					}
					if(item.getTastes().length() > 0) {
						foodsname = foodsname + "" + item.getTastes();
					}
					if(item.getPratice().length() > 0) {
						foodsname = foodsname + "" + item.getPratice() + "";
					}
					if(-1 == item.getState()) {
						foodsname = "" + foodsname;
					}
					String foodscount = subZeroAndDot(item.getCounts());
					StringBuffer sbfood = new StringBuffer();
					if(5 == _type) {
						sbfood.append(getEndSpaceString80(foodsname,40,false) + foodscount + "\n");
					}else {
						sbfood.append(getEndSpaceString80(foodsname,20,true) + foodscount + "\n");	
					}
					
					if(5 == _type) {
						SetHighler(true);
					}else {
						setDoubleSize(true);		
					}	
					mOutputStream_xy.write(sbfood.toString().getBytes(""));
					mOutputStream_xy.flush();
					
					if(GlobalVar.TAOCHAN_FTYPE_ID == item.getFoodItem().getFtypeid()) {
						String sbTaochan = getTaochanPrintString(item,true);

						SetHighler(true);
						mOutputStream_xy.write(sbTaochan.toString().getBytes(""));
						mOutputStream_xy.flush();
					}	
					
					setDoubleSize(false);
					mOutputStream_xy.write("".getBytes(""));
					mOutputStream_xy.flush();
					
					if(_remarksString.length() > 0) {
						StringBuffer sbadmark = new StringBuffer();
						sbadmark.append("" + _remarksString + "\n");
						
						SetHighler(true);
						mOutputStream_xy.write(sbadmark.toString().getBytes(""));
						mOutputStream_xy.flush();
						setDoubleSize(false);
						mOutputStream_xy.write("".getBytes(""));
						mOutputStream_xy.flush();
					}
					
					StringBuffer sbwaimai = new StringBuffer();
					if(wmusernameString.length() > 0) {
						sbwaimai.append("" +wmusernameString+"\n");
					}
					if(wmphoneString.length() > 0) {
						sbwaimai.append("" +wmphoneString+ "\n");
					}
					if(wmaddressString.length() > 0) {
						sbwaimai.append("" + wmaddressString+"\n");
					}
					if(wmtimeString.length() > 0) { 
						sbwaimai.append("" + wmtimeString + "\n");
					}
					if(sbwaimai.length() > 0) {
						setDoubleSize(true);	
						mOutputStream_xy.write(sbwaimai.toString().getBytes(""));
						mOutputStream_xy.flush();
						setDoubleSize(false);
						mOutputStream_xy.write("".getBytes(""));
						mOutputStream_xy.flush();							
					}	
					
					if(_paihaoString.length() > 0) {
						StringBuffer sbpaihaoINFO = new StringBuffer();
						if(isoutsidebill) { //外卖单
							sbpaihaoINFO.append("" + _paihaoString + "\n");
						}else {
							sbpaihaoINFO.append("" + _paihaoString + "\n");			
						}
						setDoubleSize(true);
						mOutputStream_xy.write(sbpaihaoINFO.toString().getBytes(""));
						mOutputStream_xy.flush();
						setDoubleSize(false);
						mOutputStream_xy.write("".getBytes(""));
						mOutputStream_xy.flush();
					}
					
					if(isoutsidebill) { //外卖单
						if(outsidebillidString.length() > 0) {
							StringBuffer sbOutsideBillInfo = new StringBuffer();
							sbOutsideBillInfo.append(""+ outsidebillidString + "\n");
							mOutputStream_xy.write(sbOutsideBillInfo.toString().getBytes(""));
							mOutputStream_xy.flush();
						}				
					}	
					
					//操作员和时间
					StringBuffer sbBottom = new StringBuffer();
					if(_operatornameString.length() > 0) {
						sbBottom.append("" + _operatornameString + "\n");
					}
					if(3 == _type) {
						sbBottom.append("" + _kitchentime + "\n");
					}else {
						sbBottom.append("" + _kitchentime + "\n");
					}
					
					sbBottom.append("\n\n");
					mOutputStream_xy.write(sbBottom.toString().getBytes(""));
					mOutputStream_xy.flush();
					
					byte[] cmdbuf = new byte[]{};
					mOutputStream_xy.write(cmdbuf);
					mOutputStream_xy.flush();
				}
				
				byte[] cmdbf32 = new byte[]{};
				mOutputStream_xy.write(cmdbf32);
				mOutputStream_xy.flush();
			}			
			connectsuc = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return connectsuc;
	}
	
	/**
	 * Prints a seat-change slip: the old and new seat on one line, then the operator and time,
	 * then the closing commands. It catches any Exception, not just IOException, and returns false
	 * on any failure.
	 */
	private boolean printExchangeSeat(boolean is80) {
		boolean ret = false;
		try {
			byte[] cmd_end = new byte[]{};	
	
			byte[] cmdbf24 = "".getBytes("");
			mOutputStream_xy.write(cmdbf24);
			mOutputStream_xy.flush();
			
			StringBuilder sbSeat = new StringBuilder();
			// Relies on seatnameString and exchangeseatnameString from the seat-change
			// constructors; the dish constructors leave exchangeseatnameString empty.
			sbSeat.append(seatnameString + "" + exchangeseatnameString + "\n");
			
			// On 80 mm paper the seat line is enlarged with setDoubleSize; on narrow paper the
			// cmd_end bytes are written on each side of it.
			if(is80) {	
				setDoubleSize(true);	
				mOutputStream_xy.write(sbSeat.toString().getBytes(""));
				setDoubleSize(false);
			}else {		
				mOutputStream_xy.write(cmd_end);
				mOutputStream_xy.write(sbSeat.toString().getBytes(""));
				mOutputStream_xy.write(cmd_end);		
			}
			mOutputStream_xy.flush();
		
			// A different setup command follows the seat line for each paper width.
			if(is80) {	
				byte[] cmdbf_24 = "".getBytes("");
				mOutputStream_xy.write(cmdbf_24);
			}else {
				byte[] cmdbff24 = "".getBytes("");
				mOutputStream_xy.write(cmdbff24);
			}
			mOutputStream_xy.flush();
			
			StringBuilder sbInfo = new StringBuilder();
			if(_operatornameString.length() > 0) {
				sbInfo.append(""+_operatornameString+"\n");
			}
			// Unlike the dish tickets, the time line has one fixed label here.
			sbInfo.append(""+_kitchentime+"\n");		
			mOutputStream_xy.write(sbInfo.toString().getBytes(""));
			mOutputStream_xy.write("\n\n\n".getBytes(""));
			mOutputStream_xy.flush();

			byte[] cmdbuf = new byte[]{};
			mOutputStream_xy.write(cmdbuf);
			mOutputStream_xy.flush();
			
			byte[] cmdbf32 = new byte[]{};
			mOutputStream_xy.write(cmdbf32);
			mOutputStream_xy.flush();
			ret = true;
		} catch (Exception e) {
			e.printStackTrace();
		}	
		return ret;
	}
	
	/**
	 * Has nothing to release; the network socket is closed by disconnectFromKitchenPrinter, which
	 * startKitchenPrinterWorks calls itself.
	 */
	public void destoryObject() {
		
	}
}
