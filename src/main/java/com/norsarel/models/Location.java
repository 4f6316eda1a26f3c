/*
 * Holds one shop entry with its picture size, texts and town, filled field by field with no
 * checks.
 */
package com.norsarel.models;

/**
 * One shop in a ranking category (rank_shop.php).
 */
public class Location {
	private int tid;
	/**
	 * shopid is an int and reads 0 when unset.
	 */
	private int shopid;
	/**
	 * pheight and pwidth read 0 until set. Code that scales the picture by dividing by either
	 * value must handle that case; for example, width 400 and height 600 give a height-to-width
	 * ratio of 1.5.
	 */
	private int pheight;
	private int pwidth;
	private String keyword;
	private String mainpic;
	private String name;
	private String recommand;
	private String title;
	private String townname;
	private String ishimg;

	public void setTid(int tid) {
		this.tid = tid;
	}

	public int getShopid() {
		return shopid;
	}

	public void setShopid(int shopid) {
		this.shopid = shopid;
	}

	public int getPheight() {
		return pheight;
	}

	public void setPheight(int pheight) {
		this.pheight = pheight;
	}

	public int getPwidth() {
		return pwidth;
	}

	public void setPwidth(int pwidth) {
		this.pwidth = pwidth;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public String getMainpic() {
		return mainpic;
	}

	public void setMainpic(String mainpic) {
		this.mainpic = mainpic;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRecommand() {
		return recommand;
	}

	public void setRecommand(String recommand) {
		this.recommand = recommand;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTownname() {
		return townname;
	}

	public void setTownname(String townname) {
		this.townname = townname;
	}

	public void setIshimg(String ishimg) {
		this.ishimg = ishimg;
	}
}
