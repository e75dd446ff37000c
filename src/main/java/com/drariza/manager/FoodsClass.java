/*
 * Holds the request and result codes that screens for adding food types and adding or updating
 * foods use to report back.
 */
package com.drariza.manager;

//
// 出品清单管理相关的一些常量值等
//
public class FoodsClass
{
    public static final int REQUESTCODE_NEWFTYPE = 0;
    public static final int RESULT_NEWFTYPE_OKAY = 1;
    public static final int RESULT_NEWFTYPE_CANCEL = 2;

    public static final int REQUESTCODE_NEWFOOD = 10;
    public static final int RESULT_NEWFOOD_OKAY = 11;
    public static final int RESULT_UPDATEFOOD_OKAY = 12;

}
