package com.drariza.structs;

import java.io.Serializable;

// 会员
public class HuiyuanItem implements Serializable {

	private static final long serialVersionUID = -358320312979858234L;
	
	private int    id = -1;				//会员id
	private String name = "";			//姓名
	private String cardnumber = "";		//会员卡号
	private String phone = "";			//电话
	private int    sex = 2;				//性别 (0 男; 1 女; 2 保密)
	private String birthday = "";		//生日
	private int    hytypeid = -1;		//会员类型id
	private float  moneys = 0.0f;		//余额
	private int    scores = 0;			//积分
	private String registerdt = "";		//注册时间
	private String info = "";			//描述
	
	/**
	 * 会员号码：账单上记录的就是会员卡号
	 */
	public String getHyNumber() {
		return cardnumber;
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
	public String getCardnumber() {
		return cardnumber;
	}
	public void setCardnumber(String cardnumber) {
		this.cardnumber = cardnumber;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public int getSex() {
		return sex;
	}
	public void setSex(int sex) {
		this.sex = sex;
	}
	public String getBirthday() {
		return birthday;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	public int getHytypeid() {
		return hytypeid;
	}
	public void setHytypeid(int hytypeid) {
		this.hytypeid = hytypeid;
	}
	public float getMoneys() {
		return moneys;
	}
	public void setMoneys(float moneys) {
		this.moneys = moneys;
	}
	public int getScores() {
		return scores;
	}
	public void setScores(int scores) {
		this.scores = scores;
	}
	public String getRegisterdt() {
		return registerdt;
	}
	public void setRegisterdt(String registerdt) {
		this.registerdt = registerdt;
	}
	public String getInfo() {
		return info;
	}
	public void setInfo(String info) {
		this.info = info;
	}
}
