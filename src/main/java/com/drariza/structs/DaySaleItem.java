/*
 * Holds one day's settlement figures behind plain getters and setters: float money totals, food
 * and bill counts, tuidan count and money, and one sum per payment kind, with cash, huiyuanzf, wx
 * and zfb in their own fields and POS payments in a ten-slot array. The id starts at -1 and paydt
 * at null until set.
 */
package com.drariza.structs;

import java.io.Serializable;

public class DaySaleItem implements Serializable {

	/**
	 * Kept fixed so serialized copies stay readable; changing it rejects earlier ones.
	 */
	private static final long serialVersionUID = 2053071915098923532L;
	
	/* 每日结算 */
	
	private int id = -1;
	private float moneys = 0; 				/*  毛利 */
	private float foodcounts = 0;			/* 品数 */
	private int billcounts = 0;				/* 总账单数 */
	private int paytype = 0;				/* 付款 1 现金 2 支付宝 3 微信 4 会员支付 5~14 POS机支付 */
	private float youhuimoneys = 0;
	private float molingsmoneys = 0;
	private int tuidancounts = 0;
	private float tuidanmoneys = 0;
	private float cashmoneys = 0;
	private float huiyuanzfmoneys = 0;
	private float wx_paymoneys = 0;
	private float zfb_paymoneys = 0;
	/**
	 * As many slots as the ten codes 5 to 14 listed for paytype; indices 0 to 9 are valid and any
	 * other index throws ArrayIndexOutOfBoundsException.
	 */
	private float[] pospaymoneys = new float[10];
	
	private String paydt = null; 			/* 结算日期 */
	
	public int getPaytype() {
		return paytype;
	}
	public void setPaytype(int paytype) {
		this.paytype = paytype;
	}
	public float getCashmoneys() {
		return cashmoneys;
	}
	public void setCashmoneys(float cashmoneys) {
		this.cashmoneys = cashmoneys;
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public float getFoodcounts() {
		return foodcounts;
	}
	public void setFoodcounts(float foodcounts) {
		this.foodcounts = foodcounts;
	}
	public int getBillcounts() {
		return billcounts;
	}
	public void setBillcounts(int billcounts) {
		this.billcounts = billcounts;
	}
	public float getMoneys() {
		return moneys;
	}
	public void setMoneys(float moneys) {
		this.moneys = moneys;
	}
	public String getPaydt() {
		return paydt;
	}
	public void setPaydt(String paydt) {
		this.paydt = paydt;
	}
	public float getYouhuimoneys() {
		return youhuimoneys;
	}
	public void setYouhuimoneys(float youhuimoneys) {
		this.youhuimoneys = youhuimoneys;
	}
	public float getMolingsmoneys() {
		return molingsmoneys;
	}
	public void setMolingsmoneys(float molingsmoneys) {
		this.molingsmoneys = molingsmoneys;
	}
	public float getHuiyuanzfmoneys() {
		return huiyuanzfmoneys;
	}
	public void setHuiyuanzfmoneys(float huiyuanzfmoneys) {
		this.huiyuanzfmoneys = huiyuanzfmoneys;
	}
	public int getTuidancounts() {
		return tuidancounts;
	}
	public void setTuidancounts(int tuidancounts) {
		this.tuidancounts = tuidancounts;
	}
	public float getTuidanmoneys() {
		return tuidanmoneys;
	}
	public void setTuidanmoneys(float tuidanmoneys) {
		this.tuidanmoneys = tuidanmoneys;
	}
	public float getWx_paymoneys() {
		return wx_paymoneys;
	}
	public void setWx_paymoneys(float wx_paymoneys) {
		this.wx_paymoneys = wx_paymoneys;
	}
	public float getZfb_paymoneys() {
		return zfb_paymoneys;
	}
	public void setZfb_paymoneys(float zfb_paymoneys) {
		this.zfb_paymoneys = zfb_paymoneys;
	}
	/**
	 * Returns the internal array itself, so writing into it changes this object's totals.
	 */
	public float[] getPospaymoneys() {
		return pospaymoneys;
	}
	/**
	 * Stores the given array as is, without copying; a null or shorter array replaces the ten-slot
	 * default.
	 */
	public void setPospaymoneys(float[] pospaymoneys) {
		this.pospaymoneys = pospaymoneys;
	}
}
