/*
 * Plain record of four ints, printtype with printerid and huacaiptype with huacaipid; both ids
 * start at -1 and both types at 0.
 */
package com.drariza.structs;

import java.io.Serializable;

public class BillHuacaiPItem implements Serializable {

	/**
	 * Changing this value makes earlier serialized copies unreadable.
	 */
	private static final long serialVersionUID = -6896057417453378144L;
	
	private int printtype = 0;
	private int printerid = -1;
	private int huacaiptype = 0;
	private int huacaipid = -1;
	
	public int getPrinttype() {
		return printtype;
	}
	public void setPrinttype(int printtype) {
		this.printtype = printtype;
	}
	public int getHuacaiptype() {
		return huacaiptype;
	}
	public void setHuacaiptype(int huacaiptype) {
		this.huacaiptype = huacaiptype;
	}
	public int getPrinterid() {
		return printerid;
	}
	public void setPrinterid(int printerid) {
		this.printerid = printerid;
	}
	public int getHuacaipid() {
		return huacaipid;
	}
	public void setHuacaipid(int huacaipid) {
		this.huacaipid = huacaipid;
	}
}
