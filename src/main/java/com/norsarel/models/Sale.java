/*
 * Plain holder for one shop offer tile: a shop id and picture, the shop and town names, an offer
 * text and sort value, a coupon type, an offer image and link, and the picture size. fenshu and
 * isspec can be set but have no getter; every other field has both accessors.
 */
package com.norsarel.models;

/**
 * One shop offer tile (shop_yh.php).
 */
public class Sale {
	private int shopid;
	private String mainpic;
	private String shopname;
	private String townname;
	private String yhstr;
	private String fenshu;
	private String isspec;
	/**
	 * yhsort is stored as text as given, and nothing here parses it as a number.
	 */
	private String yhsort;
	/**
	 * Width and height are ints and stay 0 until set.
	 */
	private int pwidth;
	private int pheight;
	/**
	 * coupontype, yhimage and yhurl are stored as given; nothing here checks yhurl's form or
	 * coupontype's value.
	 */
	private String coupontype;
	private String yhimage;
	private String yhurl;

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

	public String getYhstr() {
		return yhstr;
	}

	public void setYhstr(String yhstr) {
		this.yhstr = yhstr;
	}

	public void setFenshu(String fenshu) {
		this.fenshu = fenshu;
	}

	public void setIsspec(String isspec) {
		this.isspec = isspec;
	}

	public String getYhsort() {
		return yhsort;
	}

	public void setYhsort(String yhsort) {
		this.yhsort = yhsort;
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

	public String getCoupontype() {
		return coupontype;
	}

	public void setCoupontype(String coupontype) {
		this.coupontype = coupontype;
	}

	public String getYhimage() {
		return yhimage;
	}

	public void setYhimage(String yhimage) {
		this.yhimage = yhimage;
	}

	public String getYhurl() {
		return yhurl;
	}

	public void setYhurl(String yhurl) {
		this.yhurl = yhurl;
	}
}
