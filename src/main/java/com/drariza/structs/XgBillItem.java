/*
 * Serializable wrapper that attaches extra order details to a BillItem: an outside bill id, print
 * modes for the first slip and the second kitchen slip, delivery contact fields and a print flag.
 * Every string field starts empty and every int field starts at 0. The BillItem reference stays
 * null until it is set.
 */
package com.drariza.structs;

import java.io.Serializable;

public class XgBillItem implements Serializable {
    //外键
    private BillItem billItem;

    /*
     * 信鸽
     */
    private String outsidebillid = "";  //信鸽ID
    private int    billprinttype = 0;  //首张小票打印模式;0本地;1网络(COM打印机首张打印模式)
    /**
     * Held as a single string; the getter and setter pass it through unchanged.
     */
    private String kitchenlist = "";    //需要第二张传菜单打印的菜码数组
    private int    kitchenprinttype = 0; //第二张传菜单打印模式;(COM打印机第二张打印模式)

    //信鸽外卖
    private String wmphone = "";    //外卖订单电话
    private String wmusername = ""; //外卖订单用户名
    private String wmaddress = "";  //外卖订单外地址
    private String wmtime = "";     //外卖订单送达时间
    private String paihao = "";     //外卖订单排号

    private int    printchoose = 0; //是否需要打印（0打印；1不打印）

    /**
     * Returns null until setBillItem is called.
     */
    public BillItem getBillItem() {
        return billItem;
    }

    /**
     * Keeps the passed reference, not a copy, so later changes to that BillItem show through here.
     * Serializing this object also requires the referenced BillItem, when not null, to be
     * serializable.
     */
    public void setBillItem(BillItem billItem) {
        this.billItem = billItem;
    }

    public String getKitchenlist() {
        return kitchenlist;
    }

    public void setKitchenlist(String kitchenlist) {
        this.kitchenlist = kitchenlist;
    }

    public int getKitchenprinttype() {
        return kitchenprinttype;
    }

    public void setKitchenprinttype(int kitchenprinttype) {
        this.kitchenprinttype = kitchenprinttype;
    }

    public String getWmphone() {
        return wmphone;
    }

    public void setWmphone(String wmphone) {
        this.wmphone = wmphone;
    }

    public String getWmaddress() {
        return wmaddress;
    }

    public void setWmaddress(String wmaddress) {
        this.wmaddress = wmaddress;
    }

    public String getPaihao() {
        return paihao;
    }

    public void setPaihao(String paihao) {
        this.paihao = paihao;
    }

    public int getPrintchoose() {
        return printchoose;
    }

    public void setPrintchoose(int printchoose) {
        this.printchoose = printchoose;
    }

    public String getWmtime() {
        return wmtime;
    }

    public void setWmtime(String wmtime) {
        this.wmtime = wmtime;
    }

    public String getWmusername() {
        return wmusername;
    }

    public void setWmusername(String wmusername) {
        this.wmusername = wmusername;
    }

    /**
     * Fixed so that serialized copies stay compatible; its position among the methods has no
     * effect.
     */
    private static final long serialVersionUID = -5586761109679509611L;

    public String getOutsidebillid() {
        return outsidebillid;
    }

    public void setOutsidebillid(String outsidebillid) {
        this.outsidebillid = outsidebillid;
    }

    public int getBillprinttype() {
        return billprinttype;
    }

    public void setBillprinttype(int billprinttype) {
        this.billprinttype = billprinttype;
    }
}
