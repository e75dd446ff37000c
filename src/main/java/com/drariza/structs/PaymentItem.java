/*
 * Holds one settled payment: bill id, food list as a single string, money amounts, zhekoulv,
 * payment type and paylist, settlement date and info, takeaway customer and fee fields, and
 * huiyuan details, all behind getters and setters. It carries the same named fields as PayStructs
 * apart from its own id, billid, foodlist, paydt and info, and BillItem wraps one of these.
 */
package com.drariza.structs;

import java.io.Serializable;

public class PaymentItem implements Serializable {

	private static final long serialVersionUID = -34624964852928458L;
	
	/**
	 * id starts at -1 and billid, foodlist, paydt and info start null, so a fresh object has no
	 * usable identity or date until they are set.
	 */
	private int id = -1;
	private String billid = null;
	private String foodlist = null;
	private float paymoney = 0;
	private float servicemoney = 0;
	private float clearmoney = 0;
	private float kouchumoney = 0;
	private float realpaymoney = 0;
	/**
	 * Both zhekoulv and huiyuanrebate default to 100, the same defaults PayStructs uses.
	 */
	private int zhekoulv = 100;
	/**
	 * Defaults to -1, unlike the 0 used by PayStructs and DaySaleItem, so an unset type stays
	 * distinct from type 0.
	 */
	private int paytype = -1;
	/**
	 * Starts as an empty string, unlike paydt and info below, so string methods can be called on
	 * it without a null check.
	 */
	private String paylist = "";		/* 支付列表 */
	private String paydt = null; 		/* 结算日期 */
	private String info = null; 
	
	/* 外卖用户信息 */
	private String wmusername = "";
	/**
	 * Like wmusername above, this and the next three strings start empty, so none is null unless a
	 * setter is given null.
	 */
	private String wmphone = "";
	private String wmaddress = "";
	private String wmtime = "";
	private String paihao = "";
	
	/**
	 * The three fee floats start at 0 and are stored as given; nothing here adds them into
	 * paymoney or realpaymoney.
	 */
	private float wmpackagefee = 0;		// 餐盒费用
	private float wmbasefee = 0;		// 起步价
	private float wmpeisongfee = 0;		// 配送费用
	
	/**
	 * usedhuiyuan starts false; the other huiyuan values are kept even when it is false, as
	 * nothing here ties them together.
	 */
	private boolean usedhuiyuan = false;
	private String huiyuanname = "";
	/**
	 * The only public field, so it can be changed directly as well as through setHuiyuannumber.
	 */
	public String huiyuannumber = "";	/* 会员号码 */
	private int huiyuanrebate = 100;	/* 会员折扣 */
	private int huiyuanjifen = 0;		/* 会员总积分 */
	private int huiyuanscores = 0;
	private float huiyuanmoneys = 0;
	
	public String getWmusername() {
		return wmusername;
	}
	public void setWmusername(String wmusername) {
		this.wmusername = wmusername;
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
	public String getWmtime() {
		return wmtime;
	}
	public void setWmtime(String wmtime) {
		this.wmtime = wmtime;
	}
	public String getPaihao() {
		return paihao;
	}
	public void setPaihao(String paihao) {
		this.paihao = paihao;
	}
	public boolean isUsedhuiyuan() {
		return usedhuiyuan;
	}
	public void setUsedhuiyuan(boolean usedhuiyuan) {
		this.usedhuiyuan = usedhuiyuan;
	}
	public String getHuiyuanname() {
		return huiyuanname;
	}
	public void setHuiyuanname(String huiyuanname) {
		this.huiyuanname = huiyuanname;
	}
	public int getHuiyuanscores() {
		return huiyuanscores;
	}
	public void setHuiyuanscores(int huiyuanscores) {
		this.huiyuanscores = huiyuanscores;
	}
	public float getHuiyuanmoneys() {
		return huiyuanmoneys;
	}
	public void setHuiyuanmoneys(float huiyuanmoneys) {
		this.huiyuanmoneys = huiyuanmoneys;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getBillid() {
		return billid;
	}
	public void setBillid(String billid) {
		this.billid = billid;
	}
	public String getFoodlist() {
		return foodlist;
	}
	public void setFoodlist(String foodlist) {
		this.foodlist = foodlist;
	}
	public float getPaymoney() {
		return paymoney;
	}
	public void setPaymoney(float paymoney) {
		this.paymoney = paymoney;
	}
	public float getServicemoney() {
		return servicemoney;
	}
	public void setServicemoney(float servicemoney) {
		this.servicemoney = servicemoney;
	}
	public float getClearmoney() {
		return clearmoney;
	}
	public void setClearmoney(float clearmoney) {
		this.clearmoney = clearmoney;
	}
	public float getKouchumoney() {
		return kouchumoney;
	}
	public void setKouchumoney(float kouchumoney) {
		this.kouchumoney = kouchumoney;
	}
	public float getRealpaymoney() {
		return realpaymoney;
	}
	public void setRealpaymoney(float realpaymoney) {
		this.realpaymoney = realpaymoney;
	}
	public String getPaydt() {
		return paydt;
	}
	public void setPaydt(String paydt) {
		this.paydt = paydt;
	}
	public String getInfo() {
		return info;
	}
	public void setInfo(String info) {
		this.info = info;
	}
	public int getZhekoulv() {
		return zhekoulv;
	}
	public void setZhekoulv(int zhekoulv) {
		this.zhekoulv = zhekoulv;
	}
	public int getPaytype() {
		return paytype;
	}
	public void setPaytype(int paytype) {
		this.paytype = paytype;
	}
	public float getWmpackagefee() {
		return wmpackagefee;
	}
	public void setWmpackagefee(float wmpackagefee) {
		this.wmpackagefee = wmpackagefee;
	}
	public float getWmbasefee() {
		return wmbasefee;
	}
	public void setWmbasefee(float wmbasefee) {
		this.wmbasefee = wmbasefee;
	}
	public int getHuiyuanrebate() {
		return huiyuanrebate;
	}
	public void setHuiyuanrebate(int huiyuanrebate) {
		this.huiyuanrebate = huiyuanrebate;
	}
	public float getWmpeisongfee() {
		return wmpeisongfee;
	}
	public void setWmpeisongfee(float wmpeisongfee) {
		this.wmpeisongfee = wmpeisongfee;
	}
	public int getHuiyuanjifen() {
		return huiyuanjifen;
	}
	public void setHuiyuanjifen(int huiyuanjifen) {
		this.huiyuanjifen = huiyuanjifen;
	}
	public String getHuiyuannumber() {
		return huiyuannumber;
	}
	public void setHuiyuannumber(String huiyuannumber) {
		this.huiyuannumber = huiyuannumber;
	}
	public String getPaylist() {
		return paylist;
	}
	public void setPaylist(String paylist) {
		this.paylist = paylist;
	}
}
