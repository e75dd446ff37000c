/*
 * Holds one chosen food line: the FoodItem, a float count, price and newprice, a state starting at
 * 1, and the pratice, sizemodels and tastes strings.
 */
package com.drariza.structs;

import java.io.Serializable;

// 本地单据
public class ChooseItem implements Serializable {

	private static final long serialVersionUID = -276855992453080514L;
	
	private FoodItem foodItem;
	private float counts = 0;
	private String pratice = "";
	private int state = 1;
	private float price = 0;
	private float newprice = 0;
	/**
	 * sizemodels and tastes start null while pratice starts empty, so only pratice is safe to call
	 * methods on without a check.
	 */
	private String sizemodels;
	private String tastes;
	
	/**
	 * Copies all eight fields; foodItem is copied as a reference, so both items then share one
	 * FoodItem object and a change to it shows in both.
	 */
	public void cloneFrom(ChooseItem citem) {
		foodItem = citem.foodItem;
		counts = citem.counts;
		pratice = citem.pratice;
		state = citem.state;
		price = citem.price;
		newprice = citem.newprice;		
		sizemodels = citem.sizemodels;
		tastes = citem.tastes;
	}
	public float getCounts() {
		return counts;
	}
	public void setCounts(float counts) {
		this.counts = counts;
	}
	public String getPratice() {
		return pratice;
	}
	public void setPratice(String pratice) {
		this.pratice = pratice;
	}
	public FoodItem getFoodItem() {
		return foodItem;
	}
	public void setFoodItem(FoodItem foodItem) {
		this.foodItem = foodItem;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public float getPrice() {
		return price;
	}
	public void setPrice(float price) {
		this.price = price;
	}
	public String getSizemodels() {
		return sizemodels;
	}
	public void setSizemodels(String sizemodels) {
		this.sizemodels = sizemodels;
	}
	public String getTastes() {
		return tastes;
	}
	public void setTastes(String tastes) {
		this.tastes = tastes;
	}
	public float getNewprice() {
		return newprice;
	}
	public void setNewprice(float newprice) {
		this.newprice = newprice;
	}
}
