package com.drariza.structs;

// 出品分类
public class FtypeItem implements Comparable<FtypeItem> {
	
	private int    id = -1;				//分类id (10000 套餐)
	private String name = "";			//分类名称
	private int    printtype = 0;		//厨打打印机类型 (0 无; 1 网络; 2 蓝牙; 4 云)
	private String printerid = "-1";	//厨打打印机id
	private String info = "";			//备注
	private int    recommend = 0;		//排序号
	private int    chuancaiptype = 0;	//传菜打印机类型，同printtype
	private String chuancaipid = "-1";	//传菜打印机id
	
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof FtypeItem){
			FtypeItem item = (FtypeItem)obj;
			return this.id == item.getId();
		}
		
		return super.equals(obj);
	}
	
	@Override
	public int hashCode() {
		return this.id;
	}
	
	// 先按排序号，排序号相同再按id
	@Override
	public int compareTo(FtypeItem another) {
		if(recommend != another.getRecommend())
			return Integer.valueOf(recommend).compareTo(Integer.valueOf(another.getRecommend()));
		return Integer.valueOf(id).compareTo(Integer.valueOf(another.getId()));
	}
	
	/**
	 * Copies every field.
	 */
	public void cloneFrom(FtypeItem sitem) {
		this.id = sitem.id;
		this.name = sitem.name;
		this.printtype = sitem.printtype;
		this.printerid = sitem.printerid;
		this.info = sitem.info;
		this.recommend = sitem.recommend;
		this.chuancaiptype = sitem.chuancaiptype;
		this.chuancaipid = sitem.chuancaipid;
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
	public int getPrinttype() {
		return printtype;
	}
	public void setPrinttype(int printtype) {
		this.printtype = printtype;
	}
	public String getPrinterid() {
		return printerid;
	}
	public void setPrinterid(String printerid) {
		this.printerid = printerid;
	}
	public void setInfo(String info) {
		this.info = info;
	}
	public int getRecommend() {
		return recommend;
	}
	public void setRecommend(int recommend) {
		this.recommend = recommend;
	}
	public int getChuancaiptype() {
		return chuancaiptype;
	}
	public void setChuancaiptype(int chuancaiptype) {
		this.chuancaiptype = chuancaiptype;
	}
	public String getChuancaipid() {
		return chuancaipid;
	}
	public void setChuancaipid(String chuancaipid) {
		this.chuancaipid = chuancaipid;
	}
}
