/*
 * Serializable print settings for set meals, kept in private fields behind plain getters and
 * setters.
 */
package com.drariza.structs;

import java.io.Serializable;

/*
 * 套餐打印计划
 */
public class TaochanPItem implements Serializable
{	
	/**
	 * A fixed value so that serialized instances stay readable after compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = -7203051037252123276L;
	
	private int state     = 0; // 套餐打印计划 0 正点打印（上海）,5分钟打印,10分钟打印,15分钟打印
	private int printtype = 0; //（网络）打印机类型，标志ClsPrintItem.printtype 
	/**
	 * Printer ids are strings whose unset default is "-1" rather than a number, so a check for no
	 * printer has to compare strings.
	 */
	private String printerid  = "-1"; //打印机id
	private String chuancaipid = "-1"; //传菜平id
	private int chuancaiptype  = 0;  //传菜平类型（0本地；1网络）

	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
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
	public String getChuancaipid() {
		return chuancaipid;
	}
	public void setChuancaipid(String chuancaipid) {
		this.chuancaipid = chuancaipid;
	}
	public int getChuancaiptype() {
		return chuancaiptype;
	}
	public void setChuancaiptype(int chuancaiptype) {
		this.chuancaiptype = chuancaiptype;
	}
}
