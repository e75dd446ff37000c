/*
 * Serializable record of one flow entry, with public fields for its seat code, bill text, amount,
 * delivery details, time, staff, class and a printed flag.
 */
package com.drariza.structs;

import java.io.Serializable;

public class xxwateritem implements Serializable
{
	private static final long serialVersionUID = 3070709083354497031L;
	public int     id = -1;      //自身ID
	public String  seatcodeid= ""; //台位CODEID
    public String  billstring = ""; //账单字符串('"+billid+","+billtime+","+billuser+","+checkcode+","+modelies+","+discpercent+","+lingmoney+"')
    /**
     * Like id and money, this starts at -1, which is outside the listed types 1 to 3.
     */
    public int     type = -1;    //流水类型(1从收钱开始计算;2从开单时间开始计算;3从下单时间开始计算)
    public float   money = -1.0f; //流水金额
    /*
     * 信鸽
     */
    public String   wmusername = ""; //外卖订单用户名
    public String   wmphone   = "";  //外卖订单电话
    public String   wmaddress = "";  //外卖订单外地址
    public String   wmtime    = "";  //外卖订单送达时间
    public String   paihao    = "";  //外卖订单排号
    public String   waterdt = "";    //流水时间(19900101120101);(注:从yyyyMMddHHmmss截断MMddHHmmss存储)
    public String   staffname = "";  //服务员
    public int      classify = 0;     //0正常；1信鸽；2超时
    public String   remarks = "";    //备注

    public boolean  printed = false;  //已经打印标志

}
