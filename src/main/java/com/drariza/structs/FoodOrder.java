/*
 * Public-field record of one ordered food, with a toString that builds a one-line summary.
 */
package com.drariza.structs;

import com.drariza.cnswy.GlobalVar;

import java.io.Serializable;

public class FoodOrder implements Serializable {
	public int foodid = -1;
	public double count = 0;
	public double price = 0;
	public String unit = "份";
	public String sizemodel = "";
	public String taste = "";
	public String foodname = "";	// 冗余字段
	
	public double getcount() {
		return count;
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(foodname);
		// count is a double, so 2 prints as 2.0: foodname Tea with unit 份 starts the summary as
		// "Tea,2.0份".
		sb.append("," + count + unit);
		sb.append(",单价:" + GlobalVar.getSmartF((float)price));
		// An empty size model or taste is left out; both must be non-null since length() is called
		// on them.
		if (sizemodel.length() > 0)
			sb.append(",规格:" + sizemodel);
		if (taste.length() > 0)
			sb.append(",口味:" + taste);
		return sb.toString();
	}
}
