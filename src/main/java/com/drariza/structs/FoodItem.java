package com.drariza.structs;

import java.io.Serializable;

// 出品（菜品）
public class FoodItem implements Comparable<FoodItem>, Serializable {

	private static final long serialVersionUID = 5781413203455035855L;
	
	private int    id = -1;				//出品id
	private String codeid = "";			//编码
	private String name = "";			//名称
	private int    ftypeid = -1;		//所属分类id (10000 套餐)
	private float  price = 0.0f;		//单价
	private String unit = "";			//单位
	private int    rebate = 0;			//折扣 (100 可折扣; 0 不可折扣)
	private String helpcode = "";		//助记码(拼音首字母)
	private int    recommend = 0;		//排序号
	private String buildtime = "";		//创建时间
	private String info = "";			//备注
	private String sizemodels = "";		//规格 name/price//name/price
	private String tastes = "";			//口味 a/b/c
	private String taochanlist = "";	//套餐内容 name/count/unit//...
	private int    saleinxcx = 1;		//是否可扫码点餐 (1 可以)
	private int    paypacketfee = 1;	//是否收打包费 (1 收取)
	
	private int    height = 0;			//本地参数：显示高度
	private boolean guqing = false;		//本地参数：沽清状态
	
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof FoodItem){
			FoodItem item = (FoodItem)obj;
			return this.id == item.getId();
		}
		
		return super.equals(obj);
	}
	
	@Override
	public int hashCode() {
		return this.id;
	}
	
	// 先按排序号，排序号相同再按id，保证不同出品不会被TreeSet当成同一个
	@Override
	public int compareTo(FoodItem another) {
		if(recommend != another.getRecommend())
			return Integer.valueOf(recommend).compareTo(Integer.valueOf(another.getRecommend()));
		return Integer.valueOf(id).compareTo(Integer.valueOf(another.getId()));
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getCodeid() {
		return codeid;
	}
	public void setCodeid(String codeid) {
		this.codeid = codeid;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getFtypeid() {
		return ftypeid;
	}
	public void setFtypeid(int ftypeid) {
		this.ftypeid = ftypeid;
	}
	public float getPrice() {
		return price;
	}
	public void setPrice(float price) {
		this.price = price;
	}
	public String getUnit() {
		return unit;
	}
	public void setUnit(String unit) {
		this.unit = unit;
	}
	public int getRebate() {
		return rebate;
	}
	public void setRebate(int rebate) {
		this.rebate = rebate;
	}
	public String getHelpcode() {
		return helpcode;
	}
	public void setHelpcode(String helpcode) {
		this.helpcode = helpcode;
	}
	public int getRecommend() {
		return recommend;
	}
	public void setRecommend(int recommend) {
		this.recommend = recommend;
	}
	public void setBuildtime(String buildtime) {
		this.buildtime = buildtime;
	}
	public String getInfo() {
		return info;
	}
	public void setInfo(String info) {
		this.info = info;
	}
	public String getSizemodels() {
		return sizemodels;
	}
	public void setSizemodels(String sizemodels) {
		this.sizemodels = sizemodels;
	}
	public String getTastes() {
		return tastes;
	}
	public void setTastes(String tastes) {
		this.tastes = tastes;
	}
	public String getTaochanlist() {
		return taochanlist;
	}
	public void setTaochanlist(String taochanlist) {
		this.taochanlist = taochanlist;
	}
	public int getSaleinxcx() {
		return saleinxcx;
	}
	public void setSaleinxcx(int saleinxcx) {
		this.saleinxcx = saleinxcx;
	}
	public int getPaypacketfee() {
		return paypacketfee;
	}
	public void setPaypacketfee(int paypacketfee) {
		this.paypacketfee = paypacketfee;
	}
	public int getHeight() {
		return height;
	}
	public void setHeight(int height) {
		this.height = height;
	}
	public boolean isGuqing() {
		return guqing;
	}
	public void setGuqing(boolean guqing) {
		this.guqing = guqing;
	}
}
