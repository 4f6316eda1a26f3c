/*
 * Mutable holder for one nearby-shop tile: id, picture and size, names, score text, distance and a
 * few flags. Values are stored as given.
 */
package com.norsarel.models;

/**
 * One nearby shop tile (shop_bynear.php); dis is in km.
 */
public class Near {
	private int shopid;
	private String mainpic;
	private String shopname;
	private String townname;
	private String foodname;
	/**
	 * fenshu is kept as text, so sorting or comparing by it needs parsing.
	 */
	private String fenshu;
	/**
	 * dis is a boxed Double and stays null until set. Assigning getDis() to a primitive double
	 * while it is null throws NullPointerException.
	 */
	private Double dis;
	/**
	 * isyh is an int flag, while isspec and good are strings.
	 */
	private int isyh;
	private String isspec;
	private String good;
	/**
	 * pwidth and pheight read 0 when unset, so any width-to-height scaling must guard against
	 * dividing by zero.
	 */
	private int pwidth;
	private int pheight;

	public int getShopid() {
		return shopid;
	}

	public void setShopid(int shopid) {
		this.shopid = shopid;
	}

	public String getMainpic() {
		return mainpic;
	}

	public void setMainpic(String mainpic) {
		this.mainpic = mainpic;
	}

	public String getShopname() {
		return shopname;
	}

	public void setShopname(String shopname) {
		this.shopname = shopname;
	}

	public String getTownname() {
		return townname;
	}

	public void setTownname(String townname) {
		this.townname = townname;
	}

	public String getFoodname() {
		return foodname;
	}

	public void setFoodname(String foodname) {
		this.foodname = foodname;
	}

	public String getFenshu() {
		return fenshu;
	}

	public void setFenshu(String fenshu) {
		this.fenshu = fenshu;
	}

	public Double getDis() {
		return dis;
	}

	public void setDis(Double dis) {
		this.dis = dis;
	}

	public void setIsyh(int isyh) {
		this.isyh = isyh;
	}

	public String getIsspec() {
		return isspec;
	}

	public void setIsspec(String isspec) {
		this.isspec = isspec;
	}

	public String getGood() {
		return good;
	}

	public void setGood(String good) {
		this.good = good;
	}

	public int getPwidth() {
		return pwidth;
	}

	public void setPwidth(int pwidth) {
		this.pwidth = pwidth;
	}

	public int getPheight() {
		return pheight;
	}

	public void setPheight(int pheight) {
		this.pheight = pheight;
	}
}
