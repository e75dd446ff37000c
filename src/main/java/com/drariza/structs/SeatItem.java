/*
 * Serializable model of one seat: its pricing settings, seat counts, state and link to a parent
 * seat. Equality, hashing and ordering all depend only on id, so two instances with the same id
 * match in sets, maps and sorted collections whatever their other fields hold.
 */
package com.drariza.structs;

import java.io.Serializable;

public class SeatItem implements Comparable<SeatItem>,Serializable {
	private static final long serialVersionUID = -3680969928714121133L;
	
	/**
	 * Starts at -1 until assigned; equals, hashCode and compareTo read only this field.
	 */
	private int    id = -1; //桌位id
	private String codeid = null;
	private String name = null; //桌位号 
	private int    floorid = -1; //所属桌区id
	private int    sites = 0; //座位数
	private int    used  = 0; //已用座位数
	private float  basemoney = 0.0f; //基本价格(固定价格)
	private int    pricetype = 0;      //价格类型(0 按次 ;1 按时(每30分钟));2 按最低消费
	private float  priceonetime  = 0.0f; //单次价格(收费价格)
	private float  priceperhour  = 0.0f; //时收费价格(收费价格)
	private float  servicemoney  = 0.0f; //最低消费
	
	private String info = null; //备注
	private int    state = -1;  //桌位状态(-1未营业;0空闲;1 正在结算;2被预订;>3已经开单 ==订单id)
	private int    parentid = -1; //合并桌位的表名列，指向主桌位的id
	
	@Override
	public boolean equals(Object obj) {
		// Any SeatItem with the same id is equal; for null or an object of another type the
		// identity check below returns false.
		if(obj instanceof SeatItem){
			SeatItem item = (SeatItem)obj;
			return this.id == item.getId();
		}
		
		return super.equals(obj);
	}
	
    @Override
    public int hashCode() {
        // Returns the id itself, so equal ids give equal hashes, as equals requires.
        return this.id;
    }
    
	@Override
	public int compareTo(SeatItem another) {
		// When both ids are negative the order is reversed, so -1 sorts before -3; otherwise ids
		// sort ascending. Example: ids -3, -1, 2, 0 sort as -1, -3, 0, 2, because a negative id
		// still sorts before any non-negative one.
		if(id < 0 && another.getId() < 0) return Integer.valueOf(another.getId()).compareTo(Integer.valueOf(id));
		return Integer.valueOf(id).compareTo(Integer.valueOf(another.getId()));
	}
	
	public int    getId() { return id; }
	public void   setId(int id) { this.id = id; }
	public String getName() { return name; }
	public void   setName(String name) { this.name = name; }
	public int    getFloorid() { return floorid; }
	public void   setFloorid(int floorid) { this.floorid = floorid; }
	public int    getSites() { return sites; }
	public void   setSites(int sites) { this.sites = sites; }
	public int    getUsed() { return used; }
	public void   setUsed(int used) { this.used = used; }
	public float  getBasemoney() { return basemoney; }
	public void   setBasemoney(float basemoney) { this.basemoney = basemoney; }
	public int    getPricetype() { return pricetype; }
	public void   setPricetype(int pricetype) { this.pricetype = pricetype; }
	public float  getPriceonetime() { return priceonetime; }
	public void   setPriceonetime(float priceonetime) { this.priceonetime = priceonetime; }
	public float  getPriceperhour() { return priceperhour; }
	public void   setPriceperhour(float priceperhour) { this.priceperhour = priceperhour; }
	public float  getServicemoney() { return servicemoney; }
	public void   setServicemoney(float servicemoney) { this.servicemoney = servicemoney; }
	public String getInfo() { return info; }
	public void   setInfo(String info) { this.info = info; }
	public int    getState() { return state; }
	public void   setState(int state) { this.state = state; }
	public int    getParentid() { return parentid; }
	public void   setParentid(int parentid) { this.parentid = parentid; }
	public String getCodeid() {
		return codeid;
	}
	public void setCodeid(String codeid) {
		this.codeid = codeid;
	}	
}
