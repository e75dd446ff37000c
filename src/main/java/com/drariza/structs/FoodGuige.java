package com.drariza.structs;

// 出品规格 (sizemodels中的一项 name/price)
public class FoodGuige {
	
	private int    id = -1;			//在规格串中的序号
	private String name = "";		//规格名称
	private float  price = 0.0f;	//规格价格
	
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public float getPrice() {
		return price;
	}
	public void setPrice(float price) {
		this.price = price;
	}
}
