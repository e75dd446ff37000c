/*
 * Stores seat states and per-code bills as delimited strings in the "seat_states"
 * SharedPreferences file. The constructor fills the static context and preferences, so an instance
 * must be created before any instance method runs. Seat states go between GlobalVar.seatItems and
 * the "seatstate" key. Bills are kept under "bill" plus a code as id/count pairs joined by "//",
 * and saveBillOverlying merges GlobalVar.chooseItems into an existing bill string. Temporary bills
 * under "temp" plus a code add a third, practice field.
 */
package com.drariza.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.drariza.cnswy.GlobalVar;
import com.drariza.structs.ChooseItem;
import com.drariza.structs.FoodItem;
import com.drariza.structs.SeatItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StateBillUtils {
	/**
	 * Static, so each constructor call replaces the context and preferences seen by every
	 * instance.
	 */
	private static Context mContext = null;

	private static SharedPreferences preference = null;
	private static final String KEY_STATE = "seatstate";

	public StateBillUtils(Context context) {
		// The application context is kept rather than the caller's context.
		mContext = context.getApplicationContext();
		preference = mContext.getSharedPreferences("seat_states", 0);
	}

	/*** 将桌子状态保存到手机 ***/
	public void saveSeatState() {
		// Builds "id:state:id:state", e.g. seat 3 in state 1 and seat 5 in state 0 give "3:1:5:0".
		String stateString = null;
		for (Iterator<SeatItem> seat_iterator = GlobalVar.seatItems.iterator(); seat_iterator.hasNext();) {
			SeatItem sitem = seat_iterator.next();
			if (stateString == null) {
				stateString = sitem.getId() + ":" + sitem.getState();
			} else {
				stateString += ":" + sitem.getId() + ":" + sitem.getState();
			}
		}

		SharedPreferences.Editor editor = preference.edit();
		editor.putString(KEY_STATE, stateString);
		editor.commit();
	}

	/*** 将单个桌子id和状态对应 ***/
	private void matchStateToSeat(int id, int state) {
		for (Iterator<SeatItem> iterator = GlobalVar.seatItems.iterator(); iterator.hasNext();) {
			SeatItem fitem = iterator.next();
			// Only the first seat with this id is updated; an unknown id changes nothing.
			if (fitem.getId() == id) {
				fitem.setState(state);
				break;
			}
		}
	}

	/*** 从手机中读出保存桌子的状态 ***/
	public void readSeatState() {
		String stateString = preference.getString("seatstate", "");
		if (stateString.length() > 0) // 有内容
		{
			String[] spliteStrings = stateString.split(":");
			if (spliteStrings.length > 0) {
				// Reads tokens in pairs, so "3:1:5:0" sets seat 3 to 1 and seat 5 to 0; a
				// non-numeric token throws NumberFormatException.
				for (int i = 0; i < spliteStrings.length; i += 2) {
					int id = Integer.parseInt(spliteStrings[i]);
					int state = Integer.parseInt(spliteStrings[i + 1]);
					matchStateToSeat(id, state);
				}
			}
		}
	}
	
	/**
	 * Linear search returning the first item with the food id, or null when none matches.
	 */
	public static ChooseItem getHadItemByid(List<ChooseItem> hadItems, int foodid){
		ChooseItem cItem = null;
		for (Iterator<ChooseItem> iterator = hadItems.iterator(); iterator.hasNext();) {
			cItem = iterator.next();
			if (foodid == cItem.getFoodItem().getId()) {
				return cItem;
			}
		}
		
		return null;
	}

	/*** 将当前点菜叠加到已有账单后保存 ***/
	public void saveBillOverlying(String codeid, String hadString) {
		List<ChooseItem> haddownItems = new ArrayList<>();

		// Parses "id/count//id/count"; entries without exactly two fields, or whose food id
		// GlobalVar does not know, are dropped.
		if (hadString != null && hadString.length() > 0) {
			String[] hadspliteString = hadString.split("//");
			if (hadspliteString.length > 0) {
				for (int i = 0; i < hadspliteString.length; i++) {
					String[] haddetailsplitString = hadspliteString[i].split("/");
					if (haddetailsplitString.length == 2) {
						int id = Integer.parseInt(haddetailsplitString[0]);
						int counts = Integer.parseInt(haddetailsplitString[1]);
						FoodItem foodItem = GlobalVar.getFoodItemByid(id);
						if (foodItem != null) {
							ChooseItem chItem = new ChooseItem();
							chItem.setCounts(counts);
							chItem.setFoodItem(foodItem);
							haddownItems.add(chItem);
						}
					}
				}
			}
		}

		// Adds each chosen count onto the matching saved entry, e.g. saved "7/2" plus food 7
		// chosen three times gives "7/5"; unmatched foods are appended at the end.
		for (int i=0; i<GlobalVar.chooseItems.size(); i++) {
			ChooseItem cItem = GlobalVar.chooseItems.get(i);
			int foodid = cItem.getFoodItem().getId();
			int counts = (int) cItem.getCounts();

			ChooseItem hadItem = getHadItemByid(haddownItems, foodid); 
			if (hadItem != null) {
				hadItem.setCounts(hadItem.getCounts()+counts);
			} else {
				ChooseItem newItem = new ChooseItem();
				newItem.setCounts(counts);
				newItem.setFoodItem(cItem.getFoodItem());
				haddownItems.add(newItem);
			}
		}

		String billString = "";

		for (int i=0; i<haddownItems.size(); i++) {
			ChooseItem cItem = haddownItems.get(i);
			int id = cItem.getFoodItem().getId();
			int counts = (int) cItem.getCounts();
			// Rebuilds the string in list order, so saved entries come before newly added ones.
			if (i==0) {
				billString = id + "/" + counts;
			} else {
				billString += "//" + id + "/" + counts;
			}
		}

		this.saveBillDirect(codeid, billString);
	}

	/*** 直接保存账单 ***/
	public void saveBillDirect(String codeid, String billString) {
		SharedPreferences.Editor editor = preference.edit();
		// The "bill" prefix keeps bills apart from the "temp" keys and the "seatstate" key in the
		// same file.
		editor.putString("bill"+codeid, billString);
		editor.commit();
	}

	/*** 读取保存的账单 ***/
	public String readBill(String codeid) {
		// Returns an empty string when no bill is saved for this code.
		return preference.getString("bill"+codeid, "");
	}

	/*** 删除保存的账单 ***/
	public void removeBill(String codeid) {
		SharedPreferences.Editor editor = preference.edit();
		editor.remove("bill"+codeid);
		editor.commit();
	}


	/*** 保存临时账单 ***/
	public void saveTempBill(String codeid) {
		SharedPreferences.Editor editor = preference.edit();

		String billString = "";

		for (int i=0; i<GlobalVar.chooseItems.size(); i++) {
			ChooseItem cItem = GlobalVar.chooseItems.get(i);
			int id = cItem.getFoodItem().getId();
			int counts = (int) cItem.getCounts();
			String practiceString = cItem.getPratice();
			if (practiceString != null) {
				// Replaces tabs, carriage returns, newlines and slashes with ";" so practice text
				// cannot split an entry; "//" is tried before "/", so a double slash becomes one
				// ";".
				Pattern p = Pattern.compile("\t|\r|\n|//|/");
				Matcher m = p.matcher(practiceString);
				practiceString = m.replaceAll(";");
			}
			// An empty practice is stored as a space so every entry keeps three fields, e.g. "4/2/
			// ".
			if (practiceString == null || practiceString.length() <= 0) {
				practiceString = " ";
			}

			if (billString.length() <= 0) {
				billString = id + "/" + counts + "/" + practiceString;
			} else {
				billString += "//" + id + "/" + counts + "/" + practiceString;
			}
		}

		// The "temp" prefix separates this from the saved bill for the same code.
		editor.putString("temp"+codeid, billString);
		editor.commit();
	}

	/*** 返回保存的临时账单 ***/
	public String readTempBill(String codeid) {
		// Returns an empty string when no temporary bill exists for this code.
		return preference.getString("temp"+codeid, "");
	}

	/*** 清除临时账单 ***/
	public void removeTempBill(String codeid) {
		SharedPreferences.Editor editor = preference.edit();
		editor.remove("temp"+codeid);
		editor.commit();
	}
}
