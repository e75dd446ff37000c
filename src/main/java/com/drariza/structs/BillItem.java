/*
 * Groups a bill's PaymentItem with its food count, seat name, settled state, staff name and seat
 * open time.
 */
package com.drariza.structs;

import java.io.Serializable;

public class BillItem implements Serializable {

	private static final long serialVersionUID = 3070705983354497031L;
	
	/**
	 * Not initialised, so it is null until setPaymentItem is called; readers must check before
	 * using it.
	 */
	private PaymentItem paymentItem;
	private float foodcounts = 0;
	/**
	 * These strings start empty rather than null, so string methods can be called on them without
	 * a check unless a caller sets null.
	 */
	private String seatname = "";
	private int state = 0;			/* 0 未结算 1 已结算 */
	private String staffname = "";	/* 工号+姓名 */
	private String seatopentime = "";	/* 开台时间 */
	
	public PaymentItem getPaymentItem() {
		return paymentItem;
	}
	public void setPaymentItem(PaymentItem paymentItem) {
		this.paymentItem = paymentItem;
	}
	public float getFoodcounts() {
		return foodcounts;
	}
	public void setFoodcounts(float foodcounts) {
		this.foodcounts = foodcounts;
	}
	public String getSeatname() {
		return seatname;
	}
	public void setSeatname(String seatname) {
		this.seatname = seatname;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public String getStaffname() {
		return staffname;
	}
	public void setStaffname(String staffname) {
		this.staffname = staffname;
	}
	public String getSeatopentime() {
		return seatopentime;
	}
	public void setSeatopentime(String seatopentime) {
		this.seatopentime = seatopentime;
	}
}
