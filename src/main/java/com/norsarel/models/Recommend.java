/*
 * Plain holder for one recommended shop tile: a numeric shop id, a main picture, the shop and town
 * names, a recommendation text, a score, a special flag, a good text and the picture's width and
 * height. Every field has a matching getter and setter.
 */
package com.norsarel.models;

/**
 * One recommended shop tile (shop_tuijian.php).
 */
public class Recommend {
	private int shopid;
	private String mainpic;
	private String shopname;
	private String townname;
	private String recommand;
	/**
	 * fenshu, isspec and good are kept as Strings exactly as given, so no numeric range or flag
	 * value is checked here.
	 */
	private String fenshu;
	private String isspec;
	private String good;
	/**
	 * Picture size is kept as ints, which stay 0 until set.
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

	public String getRecommand() {
		return recommand;
	}

	public void setRecommand(String recommand) {
		this.recommand = recommand;
	}

	public String getFenshu() {
		return fenshu;
	}

	public void setFenshu(String fenshu) {
		this.fenshu = fenshu;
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
