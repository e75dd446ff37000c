package com.drariza.structs;

import java.io.Serializable;

// 会员类型
public class HytypeItem implements Serializable {

	private static final long serialVersionUID = -6742505884693544500L;
	
	private int    id = -1;			//会员类型id
	private String name = "";		//类型名称
	private int    rebate = 100;	//折扣率 (100 不打折)
	private int    score = 0;		//每多少元积1分 (0 不积分)
	private String info = "";		//备注
	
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
	public int getRebate() {
		return rebate;
	}
	public void setRebate(int rebate) {
		this.rebate = rebate;
	}
	public int getScore() {
		return score;
	}
	public void setScore(int score) {
		this.score = score;
	}
	public String getInfo() {
		return info;
	}
	public void setInfo(String info) {
		this.info = info;
	}
}
