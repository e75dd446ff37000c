/*
 * Public-field carrier for a payment's figures, named like PaymentItem's fields except
 * zhaolingmoney, foodcounts and seatopentime, which only it has; PaymentItem's id, billid,
 * foodlist, paydt and info are absent here.
 */
package com.drariza.structs;

import java.io.Serializable;

public class PayStructs implements Serializable {

	private static final long serialVersionUID = 4293879772483257798L;

	public float paymoney = 0;
	public float servicemoney = 0;
	public float clearmoney = 0;
	public float kouchumoney = 0;
	public float realpaymoney = 0;
	public float zhaolingmoney = 0;
	public int zhekoulv = 100;
	/**
	 * Starts at 0 here but at -1 in PaymentItem, so code copying between the two should not rely
	 * on matching defaults.
	 */
	public int paytype = 0;
	public float foodcounts = 0;
	public String wmusername = "";		/* 外卖用户信息 */
	public String wmphone = "";			/* 外卖用户信息 */
	public String wmaddress = "";		/* 外卖用户信息 */
	public String wmtime = "";			/* 外卖用户信息 */
	public String paihao = "";			/* 外卖用户信息 */
	public boolean usedhuiyuan = false;
	public String huiyuanname = "";		/* 会员名称 */
	public String huiyuannumber = "";	/* 会员号码 */
	public int huiyuanrebate = 100;		/* 会员折扣 */
	public int huiyuanjifen = 0;		/* 会员总积分 */
	public int huiyuanscores = 0;		/* 会员消费积分 */
	public float huiyuanmoneys = 0;		/* 会员消费金额 */
	
	public float wmpackagefee = 0;		// 餐盒费用
	public float wmbasefee = 0;			// 起步价
	public float wmpeisongfee = 0;		// 配送费用
	public String seatopentime = "";	// 开台时间
	public String paylist = "";			// 其它类型的支付金额
}
