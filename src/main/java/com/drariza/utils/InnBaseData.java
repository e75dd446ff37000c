/*
 * Turns one JSON response of shop base data into the shared GlobalVar lists, the shop's name,
 * phone and address in preferences, and the set-meal and bill/huacai printer settings, and pushes
 * locally chosen bill and huacai printers back to the server. Decoding snapshots the eight item
 * lists first, rebuilds each list in turn, and on any exception puts the snapshots back. The push
 * method reads printer ids parked in preferences, where -1 means none pending, posts each
 * acceptable one to the server, mirrors a success into GlobalVar.billhuacaiPItem, and clears each
 * parked id once handled.
 */
package com.drariza.utils;

import android.content.Context;

import com.drariza.cnswy.GlobalVar;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.structs.BPrinterItem;
import com.drariza.structs.FloorItem;
import com.drariza.structs.FoodItem;
import com.drariza.structs.FtypeItem;
import com.drariza.structs.KPrinterItem;
import com.drariza.structs.SeatItem;
import com.drariza.structs.YPrinterItem;
import com.drariza.structs.ZuofaItem;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.Collection;

public class InnBaseData {

	public static void decodeInnBaseData(String _string,Context _context,boolean isNetworkWeak) {
		
		// The snapshot must be taken before any clear() below, because the catch block restores
		// from it.
		Runnable restoreBaseData = saveItems();
		try{
			JSONObject jsonObject = (JSONObject) new JSONTokener(_string).nextValue();
			
			// All top-level values are fetched before any list is cleared, so a missing top-level
			// key fails with the shared lists untouched; a bad field inside one item can still
			// fail after some lists are already rebuilt, which is the case the restore covers.
			JSONArray floorsar = jsonObject.getJSONArray("floors");
			JSONArray seatsar = jsonObject.getJSONArray("seats");
			JSONArray ftypesar = jsonObject.getJSONArray("ftypes");
			JSONArray foodsar = jsonObject.getJSONArray("foods");
			JSONArray zuofasar = jsonObject.getJSONArray("zuofas");
			JSONArray kprintersar = jsonObject.getJSONArray("kprinters");
			JSONArray bprintersar = jsonObject.getJSONArray("bprinters");
			JSONArray yprintersar = jsonObject.getJSONArray("yprinters");
			JSONObject innjsobj = jsonObject.getJSONObject("inns");
			JSONObject taochanobj = jsonObject.getJSONObject("taochans");
			JSONObject billhuacaiobj = jsonObject.getJSONObject("billhuas");
			String guqingstring = jsonObject.getString("guqing");
			String paytypestring = jsonObject.getString("paytype");
			
			GlobalVar.floorItems.clear();
			for(int i=0;i<floorsar.length();i++)
			{
				JSONObject floorobj = floorsar.getJSONObject(i);
				int id = floorobj.getInt("id");
				String name = floorobj.getString("name");
				String info = floorobj.getString("info");
				
				FloorItem fItem = new FloorItem();
				fItem.setId(id);
				fItem.setName(name);
				fItem.setInfo(info);
				
				GlobalVar.floorItems.add(fItem);
			}
			
			GlobalVar.seatItems.clear();

			// Two fixed seats with ids -1001 and -1002 come first, ahead of the server's seats;
			// with 10 seats in the array, seatItems ends with 12 entries, indexes 0 and 1 being
			// these two.
			SeatItem kuaicanSeatItem = new SeatItem();
			kuaicanSeatItem.setId(-1001);
			kuaicanSeatItem.setCodeid("-1001");
			kuaicanSeatItem.setName("快餐");
			kuaicanSeatItem.setState(0);
			GlobalVar.seatItems.add(kuaicanSeatItem);
			
			SeatItem waimaiSeatItem = new SeatItem();
			waimaiSeatItem.setId(-1002);
			waimaiSeatItem.setCodeid("-1002");
			waimaiSeatItem.setName("外卖");
			waimaiSeatItem.setState(0);
			GlobalVar.seatItems.add(waimaiSeatItem);			
			
			for(int i=0;i<seatsar.length();i++)
			{
				JSONObject seatobj = seatsar.getJSONObject(i);
				int id = seatobj.getInt("id");
				String codeid = seatobj.getString("code");
				String name = seatobj.getString("name");
				int floorid = seatobj.getInt("floorid");
				int sites = seatobj.getInt("sites");
				float servicemoney=(float)seatobj.getDouble("servicemoney");
				String info = seatobj.getString("info");
				
				SeatItem sItem = new SeatItem();
				sItem.setId(id);
				sItem.setCodeid(codeid);
				sItem.setName(name);
				sItem.setFloorid(floorid);
				sItem.setSites(sites);
				sItem.setServicemoney(servicemoney);
				sItem.setInfo(info);
				// Every seat, fixed or from the server, starts with state 0 after a decode.
				sItem.setState(0);
				
				GlobalVar.seatItems.add(sItem);
			}
			
			GlobalVar.ftypeItems.clear();
			for(int i=0;i<ftypesar.length();i++)
			{
				JSONObject ftobj = ftypesar.getJSONObject(i);
				int id = ftobj.getInt("id");
				String name = ftobj.getString("name");
				int type = ftobj.getInt("printertype");
				String pid = ftobj.getString("printerid");
				String info = ftobj.getString("info");
				int recommend=ftobj.getInt("recommend");
				int chuancaiptype=ftobj.getInt("chuancaiptype");
				String chuancaipid=ftobj.getString("chuancaipid");
				
				FtypeItem fItem = new FtypeItem();
				fItem.setId(id);
				fItem.setName(name);
				fItem.setPrinttype(type);
				fItem.setPrinterid(pid);
				fItem.setInfo(info);
				fItem.setRecommend(recommend);
				fItem.setChuancaipid(chuancaipid);
				fItem.setChuancaiptype(chuancaiptype);
				
				GlobalVar.ftypeItems.add(fItem);
			}
			
			GlobalVar.foodItems.clear();
			for(int i=0;i<foodsar.length();i++)
			{
				JSONObject foodobj = foodsar.getJSONObject(i);
				int id = foodobj.getInt("id");
				String codeid = foodobj.getString("code");
				String name = foodobj.getString("name");
				int ftypeid = foodobj.getInt("ftypeid");
				float price=(float)foodobj.getDouble("price");
				String unit = foodobj.getString("unit");
				int rebate=foodobj.getInt("rebate");
				String helpcode = foodobj.getString("helpcode");
				int recommend = foodobj.getInt("recommend");
				String buildtime = foodobj.getString("buildtime");
				String info = foodobj.getString("info");
				// isNull is true for an absent key as well as a JSON null, so missing sizemodels,
				// tastes or taochanlist become an empty string and missing saleinxcx or
				// paypacketfee become 1; every other food field is required and aborts the decode
				// if absent.
				String sizemodels = "";
				if(!foodobj.isNull("sizemodels"))
					sizemodels = foodobj.getString("sizemodels");
				String tastes = "";
				if(!foodobj.isNull("tastes"))
					tastes = foodobj.getString("tastes");
				String taochanlist = "";
				if(!foodobj.isNull("taochanlist")){
					taochanlist=foodobj.getString("taochanlist");
				}
				int saleinxcx = 1;
				if(!foodobj.isNull("saleinxcx")){
					saleinxcx=foodobj.getInt("saleinxcx");
				}
				int paypacketfee = 1;
				if(!foodobj.isNull("paypacketfee")){
					paypacketfee=foodobj.getInt("paypacketfee");
				}
				
				FoodItem fItem = new FoodItem();
				fItem.setId(id);
				fItem.setCodeid(codeid);
				fItem.setName(name);
				fItem.setFtypeid(ftypeid);
				fItem.setPrice(price);
				fItem.setUnit(unit);
				fItem.setRebate(rebate);
				fItem.setHelpcode(helpcode);
				fItem.setRecommend(recommend);
				fItem.setBuildtime(buildtime);
				fItem.setInfo(info);
				fItem.setSizemodels(sizemodels);
				fItem.setTastes(tastes);
				fItem.setTaochanlist(taochanlist);
				fItem.setSaleinxcx(saleinxcx);
				fItem.setPaypacketfee(paypacketfee);
				
				GlobalVar.foodItems.add(fItem);
			}
			
			GlobalVar.zuofaItems.clear();
			for(int i=0;i<zuofasar.length();i++)
			{
				JSONObject zuofaobj = zuofasar.getJSONObject(i);
				int id = zuofaobj.getInt("id");
				String name = zuofaobj.getString("name");
				String info = zuofaobj.getString("info");
				
				ZuofaItem zaItem = new ZuofaItem();
				zaItem.setId(id);
				zaItem.setName(name);
				zaItem.setInfo(info);
								
				GlobalVar.zuofaItems.add(zaItem);
			}
			
			GlobalVar.kprinterItems.clear();
			for(int i=0;i<kprintersar.length();i++)
			{
				JSONObject kprinterobj = kprintersar.getJSONObject(i);
				int id = kprinterobj.getInt("id");
				String name = kprinterobj.getString("name");
				String netip = kprinterobj.getString("netip");
				int netport = kprinterobj.getInt("netport");
				int online = kprinterobj.getInt("online");
				int land = kprinterobj.getInt("width");
				String info = kprinterobj.getString("info");
				
				KPrinterItem kItem = new KPrinterItem();
				kItem.setId(id);
				kItem.setName(name);
				kItem.setNetip(netip);
				kItem.setNetport(netport);
				kItem.setOnline(online);
				kItem.setWidth(land);
				kItem.setInfo(info);
				
				GlobalVar.kprinterItems.add(kItem);
		}
			
			GlobalVar.bprinterItems.clear();
			for(int i=0;i<bprintersar.length();i++)
			{
				JSONObject bprinterobj = bprintersar.getJSONObject(i);
				int id = bprinterobj.getInt("id");
				String name = bprinterobj.getString("name");
				String address = bprinterobj.getString("address");
				int ispair = bprinterobj.getInt("ispair");
				int type = bprinterobj.getInt("type");
				int online = bprinterobj.getInt("online");
				String info = bprinterobj.getString("info");
				
				BPrinterItem bItem = new BPrinterItem();
				bItem.setId(id);
				bItem.setName(name);
				bItem.setAddress(address);
				bItem.setIspair(ispair);
				bItem.setType(type);
				bItem.setOnline(online);
				bItem.setInfo(info);
				
				GlobalVar.bprinterItems.add(bItem);
			}
			
			GlobalVar.yprinterItems.clear();
			for(int i=0;i<yprintersar.length();i++)
			{
				JSONObject yprinterobj = yprintersar.getJSONObject(i);
				int id = yprinterobj.getInt("id");
				String name = yprinterobj.getString("name");
				String sn = yprinterobj.getString("sn");
				String pkey = yprinterobj.getString("key");
				int online = yprinterobj.getInt("online");
				int land = yprinterobj.getInt("width");
				String info = yprinterobj.getString("info");
				
				YPrinterItem yItem = new YPrinterItem();
				yItem.setId(id);
				yItem.setName(name);
				yItem.setSn(sn);
				yItem.setKey(pkey);
				yItem.setOnline(online);
				yItem.setWidth(land);
				yItem.setInfo(info);
				
				GlobalVar.yprinterItems.add(yItem);
		}
			
			// Shop contact details go to preferences, not GlobalVar, and are outside the snapshot,
			// so they stay written if a later step throws.
			String name = innjsobj.getString("name");
			String tel = innjsobj.getString("tel");
			String address = innjsobj.getString("address");
			
			PreferenceUtils preferenceUtils = new PreferenceUtils(_context);
			preferenceUtils.saveInnName(name);
			preferenceUtils.saveInnPhone(tel);
			preferenceUtils.saveInnAddress(address);
			
			// taochanPItem and billhuacaiPItem are updated in place and are also outside the
			// snapshot.
			GlobalVar.taochanPItem.setState(taochanobj.getInt("state"));
			GlobalVar.taochanPItem.setPrinttype(taochanobj.getInt("printertype"));
			GlobalVar.taochanPItem.setPrinterid(taochanobj.getString("printerid"));
			GlobalVar.taochanPItem.setChuancaiptype(taochanobj.getInt("chuancaiptype"));
			GlobalVar.taochanPItem.setChuancaipid(taochanobj.getString("chuancaipid"));
			
			GlobalVar.billhuacaiPItem.setPrinttype(billhuacaiobj.getInt("printertype"));
			// printerid and huacaipid may be absent or not integers; the inner catch keeps -1 for
			// them instead of aborting, so a missing printerid leaves billhuacaiPItem's printer id
			// at -1 while huacaiptype is still read.
			int billprinterid=-1;
			try{
				billprinterid=billhuacaiobj.getInt("printerid");
			}catch (Exception e) {
				e.printStackTrace();
			}
			GlobalVar.billhuacaiPItem.setPrinterid(billprinterid);
			GlobalVar.billhuacaiPItem.setHuacaiptype(billhuacaiobj.getInt("huacaiptype"));
			int billhuacaipid=-1;
			try{
				billhuacaipid=billhuacaiobj.getInt("huacaipid");
			}catch (Exception e) {
				e.printStackTrace();
			}
			GlobalVar.billhuacaiPItem.setHuacaipid(billhuacaipid);
			
			// When set meals are on (state 1), a synthetic food type with id TAOCHAN_FTYPE_ID and
			// recommend 10000 is appended after the server's types, taking its printer routing
			// from taochanPItem just set above, so it sits last in ftypeItems.
			if(1==GlobalVar.taochanPItem.getState()){
				FtypeItem fItem = new FtypeItem();
				fItem.setId(GlobalVar.TAOCHAN_FTYPE_ID);
				fItem.setName("套餐");
				fItem.setPrinttype(GlobalVar.taochanPItem.getPrinttype());
				fItem.setPrinterid(GlobalVar.taochanPItem.getPrinterid());
				fItem.setInfo("");
				fItem.setRecommend(10000);
				fItem.setChuancaipid(GlobalVar.taochanPItem.getChuancaipid());
				fItem.setChuancaiptype(GlobalVar.taochanPItem.getChuancaiptype());
				
				GlobalVar.ftypeItems.add(fItem);
			}
			
			// These run after every list is filled; an exception from either still reaches the
			// catch and triggers the restore.
			GlobalVar.updateAllFoodGuqingState(guqingstring);
			
			GlobalVar.decodePaytypeDatas(paytypestring);
			
		}catch (Exception e) {
			// malformed data leaves the previous base data in place
			e.printStackTrace();
			// Restores only the eight lists from saveItems; preferences and the two
			// printer-setting items keep whatever was written before the failure.
			restoreBaseData.run();
		}
	}	

	/** Copies the shop's base data lists; running what it returns puts them back as they were. */
	static Runnable saveItems() {
		// The copies are shallow and hold the same item objects, which is enough because decoding
		// builds new items rather than editing old ones.
		final Runnable[] restores = { saved(GlobalVar.floorItems), saved(GlobalVar.seatItems), saved(GlobalVar.ftypeItems),
				saved(GlobalVar.foodItems), saved(GlobalVar.zuofaItems), saved(GlobalVar.kprinterItems),
				saved(GlobalVar.bprinterItems), saved(GlobalVar.yprinterItems) };
		return () -> { for (Runnable restore : restores) restore.run(); };
	}

	/**
	 * Restoring clears the live collection and refills it from the copy, so the collection object
	 * GlobalVar holds stays the same instance instead of being replaced.
	 */
	private static <T> Runnable saved(final Collection<T> target) {
		final ArrayList<T> copy = new ArrayList<T>(target);
		return () -> { target.clear(); target.addAll(copy); };
	}
	
	/**
	 * Handles two pending choices independently, bill printer then huacai printer; each is read
	 * from preferences, checked against the printer list, posted, and then reset to -1.
	 */
	public static void pushLastestVersionBillHuacaiPrinterToServer(Context _context)
	{

		PreferenceUtils preferenceUtils = new PreferenceUtils(_context);
		PrinterStruct printerStruct = new PrinterStruct();
		
		int billprinterid= preferenceUtils._readBillPrinterId();
		if(-1!=billprinterid){
			PrinterStruct.PrinterItem billPrinterItem=printerStruct.getPrinterItemByPrinterId(String.valueOf(billprinterid));
			int printertype=-1;
			// Bill printing accepts only printer types 2 and 4; an unknown id or any other type
			// leaves printertype at -1 and skips the post. Example: a pending id 7 of type 4 posts
			// code=put-bill-printer with printertype=4 and printerid=7.
			if(null != billPrinterItem && (2 == billPrinterItem.type || 4 == billPrinterItem.type)){
				printertype=billPrinterItem.type;
			}
			if(-1 != printertype){
				String resultString = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_innpage,"code=put-bill-printer&phone="+GlobalVar.current_phone+"&printertype="+printertype+"&printerid="+billprinterid);
				// only update local state when the server accepted the change
				if(resultString.compareTo("success")==0){
					// Local fields take the looked-up item's type and id, the same values that
					// were posted.
					GlobalVar.billhuacaiPItem.setPrinttype(billPrinterItem.type);
					GlobalVar.billhuacaiPItem.setPrinterid(billPrinterItem.id);
				}
			}
			// The pending id is cleared whether the post succeeded, was rejected or was skipped,
			// so a rejected choice is not retried on the next call.
			preferenceUtils._saveBillPrinterId(-1);
		}
		
		int huacaiprinterid= preferenceUtils._readHuaCaiPrinterId();
		if(-1!=huacaiprinterid){
			PrinterStruct.PrinterItem billPrinterItem=printerStruct.getPrinterItemByPrinterId(String.valueOf(huacaiprinterid));
			int printertype=-1;
			// Huacai also accepts type 1, so a type-1 printer that would be skipped as a bill
			// printer is posted here.
			if(null != billPrinterItem && (1 == billPrinterItem.type || 2 == billPrinterItem.type|| 4 == billPrinterItem.type)){
				printertype=billPrinterItem.type;
			}
			if(-1 != printertype){
				String resultString = WebPostAndroidWorker.doInBackground(WebPostAndroidWorker.weburl_innpage,"code=put-huacai-printer&phone="+GlobalVar.current_phone+"&huacaiptype="+printertype+"&huacaipid="+huacaiprinterid);
				// only update local state when the server accepted the change
				if(resultString.compareTo("success")==0){
					// Only the huacai fields change here; the bill printer fields set above are
					// left alone.
					GlobalVar.billhuacaiPItem.setHuacaiptype(billPrinterItem.type);
					GlobalVar.billhuacaiPItem.setHuacaipid(billPrinterItem.id);
				}
			}
			// Same reset rule as for the bill printer: cleared regardless of the server's answer.
			preferenceUtils._saveHuaCaiPrinterId(-1);
		}	
	}
}
