package com.drariza.shop;

/**
 * Title: BindShopActivity<br>
 * Description: 绑定店铺<br>
 */
public class BindShopActivity
{
}
