package com.drariza.structs;

// 套餐中的一项 (taochanlist中的 name/count/unit)
public class FoodTaochan {
	
	private int    id = -1;			//在套餐串中的序号
	private String name = "";		//出品名称
	private float  count = 0.0f;	//数量
	private String unit = "";		//单位
	
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public float getCount() {
		return count;
	}
	public void setCount(float count) {
		this.count = count;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	public String getUnit() {
		return unit;
	}
}
