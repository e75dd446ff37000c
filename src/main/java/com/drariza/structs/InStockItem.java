/*
 * Pairs a FoodItem with count and lastprice; toString needs fooditem set and gives
 * id/count/lastprice.
 */
package com.drariza.structs;

import java.io.Serializable;

public class InStockItem implements Serializable {
	
	public FoodItem fooditem;
	public float count = 0;
	public float lastprice = 0;
	
	@Override
	public String toString() {
		return fooditem.getId() + "/" + count + "/" + lastprice;
	}
}
