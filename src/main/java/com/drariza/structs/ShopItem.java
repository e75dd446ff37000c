/*
 * Serializable record of shop account details held in public fields; strings start empty rather
 * than null, and state starts at 0.
 */
package com.drariza.structs;

import java.io.Serializable;

public class ShopItem implements Serializable
{
    //商家信息
    public String phone = ""; //商家手机号
    public String usedtodt = "";  //过期时间
    public String uploaddt = "";  //上次上传时间
    public String lastlogindt = ""; //上次登录时间
    public int    state = 0;       //当前状态(0可用；1过期)
    public String name = "";
    public String tel = "";
    public String address = "";

    public String photodirpath = "";

}
