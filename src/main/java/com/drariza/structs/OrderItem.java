/*
 * Public-field record of one order: customer name and phone, seat, times, state, people count and
 * ordered foods.
 */
package com.drariza.structs;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OrderItem implements Serializable {
	public int id = 0;
	public String name = "";
	public String tel = "";
	public int seatid = 0;
	public String orderdt = "";		/* 预订时间 */
	public String info = "";
	public String eatdt = "";		/* 吃饭时间 */
	public int state = 0;			/* 0 预订座位 1 预订座位取消 2 点餐 */
	public int peoples = 0;			/* 就餐人数 */
	/**
	 * Starts as an empty list, so it is never null unless reassigned.
	 */
	public List<FoodOrder> foodlist = new ArrayList<FoodOrder>();
}
