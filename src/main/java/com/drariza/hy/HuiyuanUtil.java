/*
 * Turns one JSON object string into a HuiyuanItem, and copies fields from one HuiyuanItem into
 * another. decodeOneHyJson reads ten keys with the org.json typed getters, while copyHuiyuanItem
 * copies nine fields and leaves the destination's id as it was.
 */
package com.drariza.hy;

import com.drariza.structs.HuiyuanItem;

import org.json.JSONObject;
import org.json.JSONTokener;

public class HuiyuanUtil {
	/**
	 * Every key must be present and convertible to its getter's type, and the top-level value must
	 * be an object, or the cast fails. Any such failure prints the stack trace and returns null,
	 * so callers must check for null rather than get a half-filled item.
	 */
	public static HuiyuanItem decodeOneHyJson(String strJson){
		HuiyuanItem hyItem = new HuiyuanItem();
		 try {
	    		JSONTokener jsonParser = new JSONTokener(strJson);
   				JSONObject  onepq = (JSONObject) jsonParser.nextValue();  
   				//以下为此会员的属性，注意有跟json中key对应的应该和定义的字面一致
   				int id = onepq.getInt("id");
   				String name = onepq.getString("name");
   				String cardnumber = onepq.getString("cardnumber");
   				String phone = onepq.getString("phone");
   				int sex = onepq.getInt("sex");
                String birthday = onepq.getString("birthday");
                int hytypeid = onepq.getInt("hytypeid");
                int scores = onepq.getInt("scores");
                // The value is read as a double and narrowed to float, so it can lose precision
                // beyond float range.
                float moneys = (float)onepq.getDouble("moneys");
                String registerdt = onepq.getString("registerdt");
               
                hyItem.setId(id);
                hyItem.setName(name);
                hyItem.setCardnumber(cardnumber);
                hyItem.setPhone(phone);
                hyItem.setSex(sex);
                hyItem.setBirthday(birthday);
                hyItem.setHytypeid(hytypeid);
                hyItem.setMoneys(moneys);
                hyItem.setScores(scores);
                hyItem.setRegisterdt(registerdt);
	    		
	       } catch (Exception e) {
	    	   e.printStackTrace();
	    	   return null;
	        }
		 
		 return hyItem;
	}
	
	/**
	 * Both arguments must be non-null; the id is skipped on purpose in the sense that des keeps
	 * its own id.
	 */
	public static void copyHuiyuanItem(HuiyuanItem org, HuiyuanItem des){
		des.setHytypeid(org.getHytypeid());
		des.setName(org.getName());
		des.setCardnumber(org.getCardnumber());
		des.setPhone(org.getPhone());
		des.setScores(org.getScores());
		des.setMoneys(org.getMoneys());
		des.setRegisterdt(org.getRegisterdt());
		des.setSex(org.getSex());
		des.setBirthday(org.getBirthday());
	}
}
