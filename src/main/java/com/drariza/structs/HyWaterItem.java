package com.drariza.structs;

// 会员流水
public class HyWaterItem {
	
	private int    id = -1;			//流水id
	private int    huiyuanid = -1;	//会员id
	private int    magic = 0;		//流水类型 (0 充值; 1 充积分; 2 减积分; 3 充积分(结账); 4 减金额(结账); 5 减积分(兑换); 6 见info; 7 减积分(退单); 8 加金额(退单))
	private float  data = 0.0f;		//金额或积分
	private String waterdt = "";	//流水时间 yyyy-MM-dd HH:mm:ss
	private String info = "";		//说明
	
	public void setId(int id) {
		this.id = id;
	}
	public void setHuiyuanid(int huiyuanid) {
		this.huiyuanid = huiyuanid;
	}
	public int getMagic() {
		return magic;
	}
	public void setMagic(int magic) {
		this.magic = magic;
	}
	public float getData() {
		return data;
	}
	public void setData(float data) {
		this.data = data;
	}
	public String getWaterdt() {
		return waterdt;
	}
	public void setWaterdt(String waterdt) {
		this.waterdt = waterdt;
	}
	public String getInfo() {
		return info;
	}
	public void setInfo(String info) {
		this.info = info;
	}
}
