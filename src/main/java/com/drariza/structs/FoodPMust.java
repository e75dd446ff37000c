/*
 * Public-field record of a food id, name, unit and an int jjtype flag.
 */
package com.drariza.structs;

import java.io.Serializable;

/* 必点餐品 */
public class FoodPMust implements Serializable {
	public int foodid = 0;
	public String foodname = "";
	public String unit = "";
	public int jjtype = 0;		/* 0 我知道了，再看看 1 快捷加菜 */
}
