/*
 * A plain mutable bean for one bill line to be printed: name, quantity, unit price, size text,
 * food type and a state code. The defaults describe an unnamed, normal line of zero quantity at
 * zero price.
 */
package com.drariza.structs;

// 打印账单中的一项 (付款账单 name/counts/price/state/size/foodtype)
public class PrintItem {
	
	/**
	 * Stays -1 until setId gives the line its position in the bill.
	 */
	private int    id = -1;			//在账单中的序号
	private String name = "";		//出品名称
	private float  counts = 0.0f;	//数量
	private float  price = 0.0f;	//单价
	private int    state = 1;		//状态 (-1 退品; 1 正常; 2 赠送)
	private String sizemodels = "";	//规格
	private int    foodtype = 0;	//出品类型
	
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public float getCounts() {
		return counts;
	}
	public void setCounts(float counts) {
		this.counts = counts;
	}
	public float getPrice() {
		return price;
	}
	public void setPrice(float price) {
		this.price = price;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public String getSizemodels() {
		return sizemodels;
	}
	public void setSizemodels(String sizemodels) {
		this.sizemodels = sizemodels;
	}
	public int getFoodtype() {
		return foodtype;
	}
	public void setFoodtype(int foodtype) {
		this.foodtype = foodtype;
	}
}
