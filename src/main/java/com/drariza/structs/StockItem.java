/*
 * Serializable holder of a food id with float kuchun and price fields.
 */
package com.drariza.structs;

import java.io.Serializable;

public class StockItem implements Serializable {
	public int     foodid;
	public float   kuchun;
	public float   price;
}
