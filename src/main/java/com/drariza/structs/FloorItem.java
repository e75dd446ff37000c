package com.drariza.structs;

// 厅楼（桌区）
public class FloorItem {
	
	private int    id = -1;			//厅楼id
	private String name = "";		//厅楼名称
	private String info = "";		//备注
	
	/**
	 * Copies every field.
	 */
	public void cloneFrom(FloorItem sitem) {
		this.id = sitem.id;
		this.name = sitem.name;
		this.info = sitem.info;
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public void setInfo(String info) {
		this.info = info;
	}
}
