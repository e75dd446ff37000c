/*
 * A plain bean for one cooking-method option with an id, a name and a remark; an unset item has id
 * -1 and empty texts.
 */
package com.drariza.structs;

// 做法
public class ZuofaItem {
	
	private int    id = -1;			//做法id
	private String name = "";		//做法名称
	private String info = "";		//备注
	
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
