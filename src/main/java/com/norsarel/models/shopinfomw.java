/*
 * Plain holder for one news item: an id, title, description, main picture, picture width and
 * height, and the linked shop's id and name, all kept as Strings.
 */
package com.norsarel.models;

/** 美闻条目 */
public class shopinfomw {

	private String id;
	private String title;
	private String descr;
	private String mainpic;
	/**
	 * Width and height are Strings here, unlike the int sizes in Recommend and Sale. They can be
	 * set but have no getter.
	 */
	private String pwidth;
	private String pheight;
	private String shopid;
	private String shopname;

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	public String getMainpic() {
		return mainpic;
	}

	public void setMainpic(String mainpic) {
		this.mainpic = mainpic;
	}

	public void setPwidth(String pwidth) {
		this.pwidth = pwidth;
	}

	public void setPheight(String pheight) {
		this.pheight = pheight;
	}

	public String getShopid() {
		return shopid;
	}

	public void setShopid(String shopid) {
		this.shopid = shopid;
	}

	public String getShopname() {
		return shopname;
	}

	public void setShopname(String shopname) {
		this.shopname = shopname;
	}
}
