/*
 * Applies one server-side change to the in-memory lists held in GlobalVar: floors, seats, food
 * types and foods. Each synchro method takes an action string and a record id. "delete" removes
 * the cached item. "insert" and "update" first fetch the record with the current phone number,
 * then either add a new item or overwrite the fields of the cached one. Any other action, a null
 * or empty response, or an id not found in the cache leaves the lists unchanged. Missing required
 * JSON keys reach the caller as JSONException.
 */
package com.drariza.utils;

import com.drariza.cnswy.GlobalVar;
import com.drariza.server.WebPostAndroidWorker;
import com.drariza.structs.FloorItem;
import com.drariza.structs.FoodItem;
import com.drariza.structs.FtypeItem;
import com.drariza.structs.SeatItem;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class InnBaseSynchro {
	/**
	 * Removes, adds or refreshes one FloorItem. Delete works from the cache alone with no request,
	 * and an unknown id is ignored.
	 */
	public static void synchroFloor(String action,int id) throws JSONException{
		// The action is compared with equals, so a null action throws NullPointerException.
		if(action.equals("delete")){
			FloorItem item = GlobalVar.getFloorItemByid(id);
			if(item!=null){
				GlobalVar.floorItems.remove(item);
				return;
			}
		}else if(action.equals("insert")||action.equals("update")){
			String url = WebPostAndroidWorker.weburl_innpage;
			// The body is key=value pairs joined by &; the code value selects the record kind and
			// floorid selects the row.
			String requestbody = "code=get-floor&phone="+GlobalVar.current_phone+"&floorid="+id;
			String res = WebPostAndroidWorker.doInBackground(url, requestbody);
			if(res!=null&&!res.equals("")){
				JSONTokener parser = new JSONTokener(res);
				// The cast requires the response to be a single JSON object; an array or bare
				// value raises ClassCastException, and malformed text raises JSONException.
				JSONObject jsonres = (JSONObject)parser.nextValue();
				int fid = jsonres.getInt("id");
				String fname = jsonres.getString("name");
				String finfo = jsonres.getString("info");
				// Insert builds the item from the id in the response, not the requested id, and
				// hands it to insertFloorLock.
				if(action.equals("insert")){
					FloorItem item = new FloorItem();
					item.setId(fid);item.setName(fname);item.setInfo(finfo);
					GlobalVar.insertFloorLock(item);
					return;
				}else{
					// Update looks the floor up by the requested id; if it is not cached, the
					// fetched data is dropped rather than inserted.
					FloorItem item = GlobalVar.getFloorItemByid(id);
					if(item!=null){
						item.setName(fname);item.setInfo(finfo);
						return;
					}
				}
			}
		}
	}
	/**
	 * Same flow as synchroFloor for SeatItem, using the get-seat request code.
	 */
	public static void synchroSeat(String action,int id) throws JSONException{
		if(action.equals("delete")){
			SeatItem item = GlobalVar.getSeatItemByid(id);
			if(item!=null){
				GlobalVar.seatItems.remove(item);
				return;
			}
		}else if(action.equals("insert")||action.equals("update")){
			String url = WebPostAndroidWorker.weburl_innpage;
			String requestbody = "code=get-seat&phone="+GlobalVar.current_phone+"&seatid="+id;
			String res = WebPostAndroidWorker.doInBackground(url, requestbody);
			if(res!=null&&!res.equals("")){
				JSONTokener parser = new JSONTokener(res);
				JSONObject jsonres = (JSONObject)parser.nextValue();

				int sid = jsonres.getInt("id");
				String scode = jsonres.getString("code");
				String sname = jsonres.getString("name");
				int sfloor = jsonres.getInt("floorid");
				int ssites = jsonres.getInt("sites");
				// servicemoney is read as a double and narrowed to float, so 12.5 stays 12.5 but
				// values needing more precision are rounded.
				float sservicef = (float)jsonres.getDouble("servicemoney");
				String sinfo = jsonres.getString("info");
				if(action.equals("insert")){
					SeatItem item = new SeatItem();
					item.setId(sid);item.setCodeid(scode);item.setName(sname);item.setFloorid(sfloor);
					// New seats start with state 0; every other field comes from the response.
					item.setSites(ssites); item.setServicemoney(sservicef);item.setInfo(sinfo); item.setState(0);
					GlobalVar.insertSeatLock(item);
					return;
				}else{
					SeatItem item = GlobalVar.getSeatItemByid(id);
					if(item!=null){
						// Update leaves codeid and state as they were, so an existing seat keeps
						// its current state through the sync.
						item.setName(sname);item.setFloorid(sfloor);item.setSites(ssites);
						item.setServicemoney(sservicef);item.setInfo(sinfo);
						return;
					}
				}
			}
		}
	}
	/**
	 * Same pattern for food types via get-ftype; the printer and chuancaip fields are stored as
	 * received.
	 */
	public static void synchroFtype(String action,int id) throws JSONException{
		if(action.equals("delete")){
			FtypeItem item = GlobalVar.getFtypeItemByid(id);
			if(item!=null){
				GlobalVar.ftypeItems.remove(item);
				return;
			}
		}else if(action.equals("insert")||action.equals("update")){
			String url = WebPostAndroidWorker.weburl_innpage;
			String requestbody = "code=get-ftype&phone="+GlobalVar.current_phone+"&ftypeid="+id;
			String res = WebPostAndroidWorker.doInBackground(url, requestbody);
			if(res!=null&&!res.equals("")){
				JSONTokener parser = new JSONTokener(res);
				JSONObject jsonres = (JSONObject)parser.nextValue();

				int fid = jsonres.getInt("id");
				String fname = jsonres.getString("name");
				int fprinttype = jsonres.getInt("printertype");
				String fprinterid = jsonres.getString("printerid");
				String finfo = jsonres.getString("info");
				int frecommend = jsonres.getInt("recommend");
				int fchuancaiptype = jsonres.getInt("chuancaiptype");
				String fchuancaipid = jsonres.getString("chuancaipid");
				if(action.equals("insert")){
					FtypeItem item = new FtypeItem();
					item.setId(fid);item.setName(fname);item.setPrinttype(fprinttype);
					item.setPrinterid(fprinterid); item.setInfo(finfo);
					item.setRecommend(frecommend);item.setChuancaipid(fchuancaipid); 
					item.setChuancaiptype(fchuancaiptype);
					GlobalVar.insertFtypeLock(item);
					return;
				}else{
					// Update writes every fetched field except the id.
					FtypeItem item = GlobalVar.getFtypeItemByid(id);
					if(item!=null){
						item.setName(fname);item.setPrinttype(fprinttype);
						item.setPrinterid(fprinterid); item.setInfo(finfo);
						item.setRecommend(frecommend);item.setChuancaipid(fchuancaipid); 
						item.setChuancaiptype(fchuancaiptype);
						return;
					}
				}
			}
		}
	}
	/**
	 * Same pattern for foods via get-food, with optional fields and a display height computed from
	 * the filled-in item.
	 */
	public static void synchroFood(String action,int id) throws JSONException{
		if(action.equals("delete")){
			FoodItem item = GlobalVar.getFoodItemByid(id);
			if(item!=null){
				GlobalVar.foodItems.remove(item);
				return;
			}
		}else if(action.equals("insert")||action.equals("update")){
			String url = WebPostAndroidWorker.weburl_innpage;
			String requestbody = "code=get-food&phone="+GlobalVar.current_phone+"&foodid="+id;
			String res = WebPostAndroidWorker.doInBackground(url, requestbody);
			if(res!=null&&!res.equals("")){
				JSONTokener parser = new JSONTokener(res);
				JSONObject jsonres = (JSONObject)parser.nextValue();
				int fid = jsonres.getInt("id");
				String fcode = jsonres.getString("code");
				String fname = jsonres.getString("name");
				int fti = jsonres.getInt("ftypeid");
				float fprice = (float)jsonres.getDouble("price");
				String funit = jsonres.getString("unit");
				int frebate = jsonres.getInt("rebate");
				String fhelpc = jsonres.getString("helpcode");
				int frecomm = jsonres.getInt("recommend");
				String fbuildtime = jsonres.getString("buildtime");
				String finfo = jsonres.getString("info");
				// Optional keys keep these defaults when absent or JSON null: empty strings for
				// the three lists, and 1 for saleinxcx and paypacketfee. For example, "tastes":
				// null yields an empty tastes string, while a missing required key above throws.
				String fsizemodels = "";
				String fmytastes = "";
				String ftaochanlist = "";
				
				int fsaleinxcx = 1;
				int fpaypacketfee = 1;
				if(!jsonres.isNull("sizemodels"))
					fsizemodels = jsonres.getString("sizemodels");
				if(!jsonres.isNull("tastes"))
				    fmytastes = jsonres.getString("tastes");
				if(!jsonres.isNull("taochanlist"))
					ftaochanlist = jsonres.getString("taochanlist");
				if(!jsonres.isNull("saleinxcx"))
					fsaleinxcx = jsonres.getInt("saleinxcx");
				if(!jsonres.isNull("paypacketfee"))
					fpaypacketfee = jsonres.getInt("paypacketfee");
				
				if(action.equals("insert")){
					FoodItem item = new FoodItem();
					item.setId(fid);item.setCodeid(fcode);item.setName(fname);item.setFtypeid(fti);
					item.setPrice(fprice); item.setUnit(funit);item.setRebate(frebate); 
					item.setHelpcode(fhelpc);item.setRecommend(frecomm);item.setBuildtime(fbuildtime); 
					item.setInfo(finfo);item.setSizemodels(fsizemodels);item.setTastes(fmytastes); 
					item.setTaochanlist(ftaochanlist);item.setSaleinxcx(fsaleinxcx); 
					item.setPaypacketfee(fpaypacketfee); 
					// The height is set last, so getFoodItemShowHeight receives the item with all
					// new values in place.
					item.setHeight(GlobalVar.getFoodItemShowHeight(GlobalVar.applicationContext,item));
					GlobalVar.insertFoodLock(item);
					return;
				}else{
					// Update leaves id and codeid untouched and recomputes the height from the
					// changed fields.
					FoodItem item = GlobalVar.getFoodItemByid(id);
					if(item!=null){
						item.setName(fname);item.setFtypeid(fti);
						item.setPrice(fprice); item.setUnit(funit);item.setRebate(frebate); 
						item.setHelpcode(fhelpc);item.setRecommend(frecomm);item.setBuildtime(fbuildtime); 
						item.setInfo(finfo);item.setSizemodels(fsizemodels);item.setTastes(fmytastes); 
						item.setTaochanlist(ftaochanlist);item.setSaleinxcx(fsaleinxcx); 
						item.setPaypacketfee(fpaypacketfee); 
						item.setHeight(GlobalVar.getFoodItemShowHeight(GlobalVar.applicationContext,item));
						return;
					}
				}
			}
		}
	}
}
