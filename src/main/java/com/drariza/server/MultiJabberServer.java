/*
 * Routes print jobs to background queue threads, one per printer transport. On a main device
 * (GlobalVar._is_maindevice), the constructor starts a network queue, a Bluetooth queue and a
 * cloud queue. Otherwise it starts only a LocalPrintQunueBt, and the queue fields not built for
 * that role stay null. Bill methods pick a queue from the print type of GlobalVar.billhuacaiPItem:
 * 1 goes to the network queue, 2 to the Bluetooth queue and 4 to the cloud queue. Kitchen methods
 * decode the order XML, group its items by each food type's printer assignment, and queue one job
 * per printer and stage.
 */
package com.drariza.server;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import com.drariza.cnswy.GlobalVar;
import com.drariza.print.KitchenCloudSilenceXY;
import com.drariza.print.KitchenFunctionSilenceXY;
import com.drariza.print.PrintCloudSilence;
import com.drariza.print.PrintFunctionSilence;
import com.drariza.structs.BPrinterItem;
import com.drariza.structs.BillItem;
import com.drariza.structs.ChooseItem;
import com.drariza.structs.FtypeItem;
import com.drariza.structs.KPrinterItem;
import com.drariza.structs.SeatItem;
import com.drariza.structs.YPrinterItem;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

public class MultiJabberServer 
{
	/**
	 * Intent action strings. The try-connect action is the one LocalPrintQunueBt broadcasts when
	 * its Bluetooth link is down and jobs are waiting.
	 */
	public  static final String   MSG_BROADCAST_PRINTERSTATECHANGE = "com.drariza.broadcast.msg.printerstatechange";
	public  static final String   MSG_BROADCAST_TRYCONNECTPRINTER = "com.drariza.broadcast.msg.tryconnectprinter";
	
	private Context                applicationContext          = null;
	
	/**
	 * Exactly one of the two constructor branches runs, so either these three queues or
	 * localPrintQunueBt are non-null. The bill and kitchen methods below require the main-device
	 * role, and addKitchenPrintTask_ToBluetooth requires the other role.
	 */
	private PrintQunueBluetooth    printQunueBT                = null;
	private PrintQunueNetwork      printQunueNT                = null;
	private PrintQunueCloud        printQunueYT                = null;
	
	private LocalPrintQunueBt      localPrintQunueBt           = null;
	
	public MultiJabberServer(Context applicationContext) 
	{
		this.applicationContext = applicationContext;
		
		if(GlobalVar._is_maindevice) { //主机才有多线程打印	    
		    printQunueBT = new PrintQunueBluetooth(this.applicationContext); 
		    printQunueBT.start();
		    
		    printQunueNT = new PrintQunueNetwork(this.applicationContext);
		    printQunueNT.start();
		    
		    printQunueYT = new PrintQunueCloud(this.applicationContext);
		    printQunueYT.start();
		}
		else { //子机多蓝牙xyprint(NT模是父机的，BT模式统一放到LocalPrintQunueBt)
		    localPrintQunueBt = new LocalPrintQunueBt(this.applicationContext);
		    localPrintQunueBt.start();
		}
	}

	/**
	 * Returns null on a main device, because that role never creates the local queue.
	 */
	public LocalPrintQunueBt getLocalQunueBT()
	{
	    return this.localPrintQunueBt;
	}
	
	/**
	 * Nothing is queued when the bill printer id is -1 or its type is anything other than 1, 2 or
	 * 4. For example, with type 2, a PrintFunctionSilence built from the bill item goes to the
	 * Bluetooth queue.
	 */
	public void gotoBillPrintTask(Context context, BillItem billitem, int printpaextformat, boolean autoClockOut)
	{		
		if( -1 != GlobalVar.billhuacaiPItem.getPrinterid() ) {
    		//-----前厅打印机-----
    		if(1 == GlobalVar.billhuacaiPItem.getPrinttype()) {
    			PrintFunctionSilence functions = new PrintFunctionSilence(context, billitem, printpaextformat, autoClockOut);	
                printQunueNT.addToQunue(functions);	
    		}
    		else if(2 == GlobalVar.billhuacaiPItem.getPrinttype()) {
    			PrintFunctionSilence functions = new PrintFunctionSilence(context, billitem, printpaextformat, autoClockOut);	
                printQunueBT.addToQunue(functions);
    		}
    		//-------cloud打印机--------
    		else if(4 == GlobalVar.billhuacaiPItem.getPrinttype()) {
    			PrintCloudSilence functions = new PrintCloudSilence(context, billitem, printpaextformat, autoClockOut);	
                printQunueYT.addToQunue(functions);
    		}	 
    	}
	}
	
	/**
	 * Same routing as the bill-item overload, with the job built from an XML string.
	 */
	public void gotoBillPrintTask(Context context, String strxml)
	{
		if( -1 != GlobalVar.billhuacaiPItem.getPrinterid() ) {
			//---前厅打印机----
			if(1 == GlobalVar.billhuacaiPItem.getPrinttype()) {
				PrintFunctionSilence functions = new PrintFunctionSilence(context, strxml);
				printQunueNT.addToQunue(functions);
			}
			else if(2 == GlobalVar.billhuacaiPItem.getPrinttype()) {
				PrintFunctionSilence functions = new PrintFunctionSilence(context, strxml); 
				printQunueBT.addToQunue(functions);
			}
    		//-------cloud打印机--------
			else if(4 == GlobalVar.billhuacaiPItem.getPrinttype()) {
				PrintCloudSilence functions = new PrintCloudSilence(context, strxml);
				printQunueYT.addToQunue(functions);
			}	
			
		}
	}
	
	/**
	 * The target queue follows the runtime class of printeritem rather than the global bill
	 * printer. Any other object, including null, fails every instanceof test and queues nothing.
	 */
	public void gotoBillPrintTask(Context context, String strxml, Object printeritem)
	{
		if(printeritem instanceof BPrinterItem) {
			PrintFunctionSilence functions = new PrintFunctionSilence(context, strxml, (BPrinterItem)printeritem); 
		    printQunueBT.addToQunue(functions);
		}
		else if(printeritem instanceof YPrinterItem) {
			PrintCloudSilence  functions   = new PrintCloudSilence(context, strxml, (YPrinterItem)printeritem);
			printQunueYT.addToQunue(functions);
		}
		else if(printeritem instanceof KPrinterItem) {
			PrintFunctionSilence functions = new PrintFunctionSilence(context, strxml, (KPrinterItem)printeritem);
		    printQunueNT.addToQunue(functions);
		}
	}
	
	/**
	 * Same routing as the other bill overloads, with the job built from goodchoosetime.
	 */
	public void gotoBillPrintTask(Context context, int goodchoosetime)
	{
		if( -1 != GlobalVar.billhuacaiPItem.getPrinterid() ) {
			//---前厅打印机----
			if(1 == GlobalVar.billhuacaiPItem.getPrinttype()) {
				PrintFunctionSilence functions = new PrintFunctionSilence(context, goodchoosetime);
		        printQunueNT.addToQunue(functions);  
			}
			else if(2 == GlobalVar.billhuacaiPItem.getPrinttype()) {
				PrintFunctionSilence functions = new PrintFunctionSilence(context, goodchoosetime);
	   		    printQunueBT.addToQunue(functions);  
			}
			//-------cloud打印机--------
			else if(4 == GlobalVar.billhuacaiPItem.getPrinttype()) {
				PrintCloudSilence functions = new PrintCloudSilence(context, goodchoosetime);
				printQunueYT.addToQunue(functions); 
			}	
		}
	}
	
	/**
	 * Bitmap jobs can be queued only for network and Bluetooth printers. For cloud type 4, the
	 * user is shown a toast and nothing is queued.
	 */
	public void gotoBillPrintTask(Context context, Bitmap bitmap)
	{		
		if( -1 != GlobalVar.billhuacaiPItem.getPrinterid() ) {
    		//-----前厅打印机-----
    		if(1 == GlobalVar.billhuacaiPItem.getPrinttype()) {
    			PrintFunctionSilence functions = new PrintFunctionSilence(context, bitmap);	
                printQunueNT.addToQunue(functions);	
    		}
    		else if(2 == GlobalVar.billhuacaiPItem.getPrinttype()) {
    			PrintFunctionSilence functions = new PrintFunctionSilence(context, bitmap);	
                printQunueBT.addToQunue(functions);
    		}
    		//-------cloud打印机--------
    		else if(4 == GlobalVar.billhuacaiPItem.getPrinttype()) {
    			Toast.makeText(context, "云打印机暂不支持位图打印", Toast.LENGTH_LONG).show();  
    		}	 
    	}
	}
	
	/**
	 * For every configured printer of each transport, two passes are made over the order. Items
	 * whose food type's printtype and printerid match go into one ticket with the caller's tip.
	 * Items whose food type's chuancai type and id match go into a second ticket with tip 4. For
	 * example, network printer 3 with two items of printtype 1 and printerid "3", plus one item of
	 * chuancaiptype 1 and chuancaipid "3", gets two jobs. The whole order then goes to the huacai
	 * printer with tip 5.
	 */
	public void addKitchenPrintTask(String chooseitemXml, String seatcode, int kitchenprint_tip, String generalnum, 
			                        String barfeerate, String servicefeerate, String callingNo, String callingTp, String dealwith, String menucode)
	{
		// An unknown seat code yields an empty seat name instead of stopping the print.
		SeatItem  seatitem = GlobalVar.getSeatItemByCodeId(seatcode);
		String         seatname = "";
		if(seatitem != null) {
			seatname = seatitem.getName();
		}
		
		// The timestamp is taken once, so every ticket of this order carries the same time.
		String time = this.getCurrentTime();
		
		List<ChooseItem > chooseItems = GlobalVar.DecodeBillFromXml(chooseitemXml);
		//--------1、打印前厅下厨-------
		for(int i =0; i < GlobalVar.kprinterItems.size(); i++) {
			KPrinterItem item = GlobalVar.kprinterItems.get(i);
			// Printer ids are matched as strings built with String.valueOf. A food type's printer
			// id must be exactly the decimal form, so "3" matches printer 3 but "03" does not.
			String tmpid = String.valueOf(item.getId());
			//###1.1先下厨
			List<ChooseItem > echillChooseItems = new ArrayList<ChooseItem >();
			for(int j=0; j < chooseItems.size(); j++) {
				FtypeItem  ftypeitem = GlobalVar.getFtypeItemByid(chooseItems.get(j).getFoodItem().getFtypeid());
				
				// Matching needs both the transport code and the id, because printers of different
				// transports can share an id.
				if(1 == ftypeitem.getPrinttype()) {
					if(ftypeitem.getPrinterid().compareTo(tmpid) == 0)
						echillChooseItems.add(chooseItems.get(j));
				}	
			}
			
			// A printer with no matching items gets no job.
			if(echillChooseItems.size() > 0) {
				KitchenFunctionSilenceXY functions = new KitchenFunctionSilenceXY(this.applicationContext, echillChooseItems, 
						item, seatname, kitchenprint_tip, generalnum, 
			            barfeerate, servicefeerate, callingNo, callingTp, dealwith, time, menucode);			
			    printQunueNT.addToQunue(functions);
			}
			
			//###1.2后出单
			List<ChooseItem > chuancaiChooseItems = new ArrayList<ChooseItem >();
			for(int j=0; j < chooseItems.size(); j++) {
				FtypeItem  ftypeitem = GlobalVar.getFtypeItemByid(chooseItems.get(j).getFoodItem().getFtypeid());
				
				if(1 == ftypeitem.getChuancaiptype()) {
					if(ftypeitem.getChuancaipid().compareTo(tmpid) == 0)
						chuancaiChooseItems.add(chooseItems.get(j));
				}	
			}		
			if(chuancaiChooseItems.size() > 0) {
		        KitchenFunctionSilenceXY functions = new KitchenFunctionSilenceXY(this.applicationContext, chuancaiChooseItems, 
					item, seatname, 4, generalnum, 
		            barfeerate, servicefeerate, callingNo, callingTp, dealwith, time, menucode);	
		        printQunueNT.addToQunue(functions);
			}
		}

		//--------2、打印cloud下厨--------
		for(int i =0; i < GlobalVar.yprinterItems.size(); i++) {
			YPrinterItem item = GlobalVar.yprinterItems.get(i);
			String tmpid = String.valueOf(item.getId());
			//###1.1先下厨
			List<ChooseItem > echillChooseItems = new ArrayList<ChooseItem >();
			for(int j=0; j < chooseItems.size(); j++) {
				FtypeItem  ftypeitem = GlobalVar.getFtypeItemByid(chooseItems.get(j).getFoodItem().getFtypeid());
				
				if(4 == ftypeitem.getPrinttype()) {
					if(ftypeitem.getPrinterid().compareTo(tmpid) == 0)
						echillChooseItems.add(chooseItems.get(j));
				}	
			}
			if(echillChooseItems.size() > 0) {
				KitchenCloudSilenceXY functions = new KitchenCloudSilenceXY(this.applicationContext, echillChooseItems, 
						item, seatname, kitchenprint_tip, generalnum, 
			            barfeerate, servicefeerate, callingNo, callingTp, dealwith, time, menucode);			
			    printQunueYT.addToQunue(functions);
			}
			
			//###1.2后出单
			List<ChooseItem > chuancaiChooseItems = new ArrayList<ChooseItem >();
			for(int j=0; j < chooseItems.size(); j++) {
				FtypeItem  ftypeitem = GlobalVar.getFtypeItemByid(chooseItems.get(j).getFoodItem().getFtypeid());
				
				if(4 == ftypeitem.getChuancaiptype()) {
					if(ftypeitem.getChuancaipid().compareTo(tmpid) == 0)
						chuancaiChooseItems.add(chooseItems.get(j));
				}	
			}		
			if(chuancaiChooseItems.size() > 0) {
		        KitchenCloudSilenceXY functions = new KitchenCloudSilenceXY(this.applicationContext, chuancaiChooseItems, 
					item, seatname, 4, generalnum, 
		            barfeerate, servicefeerate, callingNo, callingTp, dealwith, time, menucode);	
		        printQunueYT.addToQunue(functions);
			}
		}
		
		//---------3、蓝牙打印机----
		for(int i =0; i < GlobalVar.bprinterItems.size(); i++) {
			BPrinterItem item = GlobalVar.bprinterItems.get(i);
			String tmpid = String.valueOf(item.getId());
			//###1.1先下厨
			List<ChooseItem > echillChooseItems = new ArrayList<ChooseItem >();
			for(int j=0; j < chooseItems.size(); j++) {
				FtypeItem  ftypeitem = GlobalVar.getFtypeItemByid(chooseItems.get(j).getFoodItem().getFtypeid());
				
				if(2 == ftypeitem.getPrinttype()) {
					if(ftypeitem.getPrinterid().compareTo(tmpid) == 0)
						echillChooseItems.add(chooseItems.get(j));
				}	
			}
			if(echillChooseItems.size() > 0) {
				KitchenFunctionSilenceXY functions = new KitchenFunctionSilenceXY(this.applicationContext, echillChooseItems, 
						item, seatname, kitchenprint_tip, generalnum, 
			            barfeerate, servicefeerate, callingNo, callingTp, dealwith, time, menucode);			
			    printQunueBT.addToQunue(functions);
			}
			
			//###1.2后出单
			List<ChooseItem > chuancaiChooseItems = new ArrayList<ChooseItem >();
			for(int j=0; j < chooseItems.size(); j++) {
				FtypeItem  ftypeitem = GlobalVar.getFtypeItemByid(chooseItems.get(j).getFoodItem().getFtypeid());
				
				if(2 == ftypeitem.getChuancaiptype()) {
					if(ftypeitem.getChuancaipid().compareTo(tmpid) == 0)
						chuancaiChooseItems.add(chooseItems.get(j));
				}	
			}		
			if(chuancaiChooseItems.size() > 0) {
		        KitchenFunctionSilenceXY functions = new KitchenFunctionSilenceXY(this.applicationContext, chuancaiChooseItems, 
					item, seatname, 4, generalnum, 
		            barfeerate, servicefeerate, callingNo, callingTp, dealwith, time, menucode);	
		        printQunueBT.addToQunue(functions);
			}
		}

		//下花菜单
		int printerid = GlobalVar.billhuacaiPItem.getHuacaipid();
		// Sent only when a huacai printer is set, still exists and the order is non-empty. It
		// receives the full item list, unfiltered by ftype.
		if(-1 != printerid && chooseItems.size() > 0) {
			//---蓝牙---
			if(2 == GlobalVar.billhuacaiPItem.getHuacaiptype()) {
				BPrinterItem printeritem = GlobalVar.getBPrinterItemByPrinterId(printerid);
				if(printeritem != null) {
					KitchenFunctionSilenceXY functions = new KitchenFunctionSilenceXY(this.applicationContext, chooseItems, 
							printeritem, seatname, 5, generalnum, 
							barfeerate, servicefeerate, callingNo, callingTp, dealwith, time, menucode);
					printQunueBT.addToQunue(functions);
				}
			}
			//---前厅打印机----
			else if(1 == GlobalVar.billhuacaiPItem.getHuacaiptype()) {
				KPrinterItem printeritem = GlobalVar.getKPrinterItemByPrinterId(printerid);
				if(printeritem != null) {
					KitchenFunctionSilenceXY functions = new KitchenFunctionSilenceXY(this.applicationContext, chooseItems, 
							printeritem,  seatname, 5, generalnum, 
							barfeerate, servicefeerate, callingNo, callingTp, dealwith, time, menucode);
					printQunueNT.addToQunue(functions);
				}
			}
			//---cloud打印机---
			else if(4 == GlobalVar.billhuacaiPItem.getHuacaiptype()) {
				YPrinterItem printeritem = GlobalVar.getYPrinterItemByPrinterId(printerid);
				if(printeritem != null) {
					KitchenCloudSilenceXY functions = new KitchenCloudSilenceXY(this.applicationContext, chooseItems, 
							printeritem,  seatname, 5, generalnum, 
							barfeerate, servicefeerate, callingNo, callingTp, dealwith, time, menucode);
					printQunueYT.addToQunue(functions);
				}
			}
		}
	}
	
	/**
	 * First collects each distinct pair of transport type and printer id used by any food type
	 * with printtype 1, 2 or 4, keeping their first-seen order in ftypeItems. Then it sends the
	 * whole XML once to each pair's printer. For example, food types (1,"3"), (1,"3") and (2,"3")
	 * give two jobs: network printer 3 and Bluetooth printer 3. Chuancai assignments are not
	 * considered.
	 */
	public void printExchangeBill(String chooseitemXml, String seatName, String remark)
	{
		// The current timestamp serves as the bill code shared by all tickets of this call.
		String billcode = this.getCurrentTime();
		//###1.将所有打印机以get的顺序读出取得printtype、pringerid的组合表
		List<usedkitchenprinter> kitchenprinterItems = new ArrayList<usedkitchenprinter>(); 
	    for(FtypeItem ftypeitem : GlobalVar.ftypeItems) {
	    	if( 1 == ftypeitem.getPrinttype() || 2 == ftypeitem.getPrinttype() || 4 == ftypeitem.getPrinttype() ) {
	    		// Set when the pair is already listed, so each printer receives the bill only
	    		// once.
	    		boolean hasZero = false; //有上表一样
	    		for(int j=0; j<kitchenprinterItems.size(); j++) {
	    			usedkitchenprinter printeritem = kitchenprinterItems.get(j);
	    			if((ftypeitem.getPrinttype() == printeritem.type) && 0 == ftypeitem.getPrinterid().compareTo(printeritem.printerid)) {
	    				hasZero = true;
	    				break;
	    			}
	    		}
	    		
	    		if(!hasZero) {
	    			usedkitchenprinter printeritem = new usedkitchenprinter();
	    			printeritem.type = ftypeitem.getPrinttype();
	    			printeritem.printerid = ftypeitem.getPrinterid();
	    			kitchenprinterItems.add(printeritem);
	    		}
	    	}
	    }
	    //###2.遍历表，取出打印机数据
	    for(usedkitchenprinter kitchenprinterItem : kitchenprinterItems) {
	    	//2.1.前厅打印机
	    	if(1 == kitchenprinterItem.type) {
	    		// The stored printer id must be a decimal integer string; otherwise parseInt
	    		// throws NumberFormatException and no further pairs are queued. A missing printer
	    		// is skipped.
	    		KPrinterItem kprinterItem = GlobalVar.getKPrinterItemByPrinterId(Integer.parseInt(kitchenprinterItem.printerid));
	    		if(kprinterItem != null) {
	    			KitchenFunctionSilenceXY functions = new KitchenFunctionSilenceXY(this.applicationContext,
	    					kprinterItem, chooseitemXml, seatName, remark, billcode);
	    			printQunueNT.addToQunue(functions);
	    		}
	    	}
	    	//2.2.蓝牙打印机
	    	if(2 == kitchenprinterItem.type) {
	    		BPrinterItem bprinterItem = GlobalVar.getBPrinterItemByPrinterId(Integer.parseInt(kitchenprinterItem.printerid));
	    		if(bprinterItem != null) {
	    			KitchenFunctionSilenceXY functions = new KitchenFunctionSilenceXY(this.applicationContext,
	    					bprinterItem, chooseitemXml, seatName, remark, billcode);
	    			printQunueBT.addToQunue(functions);
	    		}
	    	}
	    	//2.3.cloud打印机
	    	if(4 == kitchenprinterItem.type) {
	    		YPrinterItem yprinterItem = GlobalVar.getYPrinterItemByPrinterId(Integer.parseInt(kitchenprinterItem.printerid));
	    		if(yprinterItem != null) {
	    			KitchenCloudSilenceXY functions = new KitchenCloudSilenceXY(this.applicationContext,
							yprinterItem, chooseitemXml, seatName, remark, billcode);
					printQunueYT.addToQunue(functions);
				}
	    	}
	    }
	}

	/**
	 * Holds one transport type and printer id pair; the -1 default is always overwritten before
	 * the pair is listed.
	 */
	private class usedkitchenprinter {
		public int     type = -1;
		public String  printerid;
	}
	
  //以蓝牙模式单独打印
  public void addKitchenPrintTask_ToBluetooth(String chooseitemXml, String seatcode, int kitchenprint_tip, String generalnum, 
                               String barfeerate, String servicefeerate, String callingNo, String callingTp, String dealwith, String menucode)
  {
	   // Used on a non-main device. It sends the whole printable part of the order as one ticket
	   // to the local Bluetooth queue, without any printer item and ignoring per-printer
	   // assignments.
	   SeatItem  seatitem = GlobalVar.getSeatItemByCodeId(seatcode);
	   String         seatname =  "";
	   if(seatitem != null) {
		   seatname = seatitem.getName();
	   }
	   
	   String time = this.getCurrentTime();
	   
	   List<ChooseItem > chooseItems = GlobalVar.DecodeBillFromXml(chooseitemXml);
	   //去除不印菜的内容
	   List<ChooseItem > tokeepChooseItems = new ArrayList<ChooseItem >();
	   
	   for(int j=0; j < chooseItems.size(); j++) {
		  FtypeItem  ftypeItem = GlobalVar.getFtypeItemByid(chooseItems.get(j).getFoodItem().getFtypeid());
		  
		  // Only items whose food type has print type 0 are dropped. Every nonzero type is kept,
		  // whatever its printer id.
		  if(ftypeItem.getPrinttype() != 0) {
			  tokeepChooseItems.add(chooseItems.get(j));
		  }
	   }

	   if(tokeepChooseItems.size() > 0) {
		   KitchenFunctionSilenceXY functions = new KitchenFunctionSilenceXY(this.applicationContext, tokeepChooseItems, 
					seatname, kitchenprint_tip, generalnum, 
		            barfeerate, servicefeerate, callingNo, callingTp, dealwith, time, menucode);			
			// Adding the job sets the queue's emit flag, so a disconnected queue will broadcast
			// one reconnect request.
			localPrintQunueBt.addToQunue(functions);
	   }
  }
	
	/**
	 * The pattern gives year-month-day and a 24-hour time with seconds in the device's default
	 * time zone. The locale affects only formatting symbols.
	 */
	private String getCurrentTime()
	{
		 Calendar c = Calendar.getInstance(Locale.CHINA);  
	     Date date = c.getTime();  
	     return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(date);
	}
	
	/**
	 * Returns the last non-loopback IPv4 address found across all interfaces, because each match
	 * overwrites the earlier one. With several interfaces, enumeration order decides the result.
	 * It returns null when none is found or on SocketException.
	 */
	public String getlocalIp(){        
	        String ipaddress = null;       
	        try {
	            Enumeration<NetworkInterface> en = NetworkInterface
	                    .getNetworkInterfaces();
	            //遍历所用的网络接口 
	            while (en.hasMoreElements()) {
	                NetworkInterface nif = en.nextElement();
	                List< InterfaceAddress> list = nif.getInterfaceAddresses() ;
	                //遍历全部网络地址
	                for(InterfaceAddress address : list){
	                	InetAddress inetAddress = address.getAddress();
	                	if (inetAddress != null && inetAddress instanceof Inet4Address && !inetAddress.isLoopbackAddress()) {
	                			ipaddress = inetAddress.getHostAddress();
	                     }
	                }
	            }           
	        } catch (SocketException ex) {
	            Log.d("Constans", "获取本机Ip失败:异常信息:"+ex.getMessage());
	        }       
	        return ipaddress;
	    }
}
