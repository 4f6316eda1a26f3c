/*
 * Holder for one signature dish: a name, a description and a list of image strings.
 */
package com.norsarel.models;

import java.util.ArrayList;
/** 招牌菜 */
public class Specialty {

	private String dishName;
	private String dishDesc;
	/**
	 * The list is stored and returned as the same instance with no copy, and it stays null until
	 * setDishImgs is called.
	 */
	private ArrayList<String> dishImgs;

	public String getDishName() {
		return dishName;
	}

	public void setDishName(String dishName) {
		this.dishName = dishName;
	}

	public String getDishDesc() {
		return dishDesc;
	}

	public void setDishDesc(String dishDesc) {
		this.dishDesc = dishDesc;
	}

	public ArrayList<String> getDishImgs() {
		return dishImgs;
	}

	public void setDishImgs(ArrayList<String> dishImgs) {
		this.dishImgs = dishImgs;
	}
}
