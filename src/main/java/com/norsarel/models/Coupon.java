/*
 * Plain mutable holder for one coupon record, filled through its setters and read through its
 * getters, with no parsing or validation. Dates, prices and distance are kept as the text they
 * were given. Counts and the ishava and islike flags are ints that read 0 until set. Every String
 * field reads null until set.
 */
package com.norsarel.models;

/** 优惠券/电子券 */
public class Coupon {

	private String couponid;
	private String title;
	private String content;
	private String addtime;
	/**
	 * startdate and enddate are raw strings, so comparing them as dates or checking expiry means
	 * parsing them first.
	 */
	private String startdate;
	private String enddate;
	/**
	 * limitnum, stock, viewnum and shopqty are ints. A record where one was never set reads as 0,
	 * which callers can't tell apart from a real 0.
	 */
	private int limitnum;
	private int stock;
	private int viewnum;
	private int shopqty;
	/**
	 * shopid is a String here but an int in the letter and ranking-shop models, so matching across
	 * them needs a conversion.
	 */
	private String shopid;
	private String shopdata;
	private String yhimg;
	private String image;
	/**
	 * ishava and islike are int flags, while isbuy is a String, so each kind is checked
	 * differently.
	 */
	private int ishava;
	private int islike;
	private String ownerid;
	private String yzcode;
	private String coupontype;
	private String cptype;
	private String isbuy;
	/**
	 * buy_price, buy_sstui and buy_gqtui are strings. Any arithmetic or comparison on them needs
	 * parsing, which can fail on empty or non-numeric text.
	 */
	private String buy_price;
	private String buy_sstui;
	private String buy_gqtui;
	/**
	 * distance is text here, unlike the nullable Double used for distance in the nearby-shop
	 * model.
	 */
	private String distance;
	private String townName;
	private String shopName;

	public String getCouponid() {
		return couponid;
	}

	public void setCouponid(String couponid) {
		this.couponid = couponid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}

	public String getStartdate() {
		return startdate;
	}

	public void setStartdate(String startdate) {
		this.startdate = startdate;
	}

	public String getEnddate() {
		return enddate;
	}

	public void setEnddate(String enddate) {
		this.enddate = enddate;
	}

	public void setLimitnum(int limitnum) {
		this.limitnum = limitnum;
	}

	public int getStock() {
		return stock;
	}

	public void setStock(int stock) {
		this.stock = stock;
	}

	public int getViewnum() {
		return viewnum;
	}

	public void setViewnum(int viewnum) {
		this.viewnum = viewnum;
	}

	public int getShopqty() {
		return shopqty;
	}

	public void setShopqty(int shopqty) {
		this.shopqty = shopqty;
	}

	public String getShopid() {
		return shopid;
	}

	public void setShopid(String shopid) {
		this.shopid = shopid;
	}

	public String getShopdata() {
		return shopdata;
	}

	public void setShopdata(String shopdata) {
		this.shopdata = shopdata;
	}

	public String getYhimg() {
		return yhimg;
	}

	public void setYhimg(String yhimg) {
		this.yhimg = yhimg;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public int getIshava() {
		return ishava;
	}

	public void setIshava(int ishava) {
		this.ishava = ishava;
	}

	public int getIslike() {
		return islike;
	}

	public void setIslike(int islike) {
		this.islike = islike;
	}

	public String getOwnerid() {
		return ownerid;
	}

	public void setOwnerid(String ownerid) {
		this.ownerid = ownerid;
	}

	public String getYzcode() {
		return yzcode;
	}

	public void setYzcode(String yzcode) {
		this.yzcode = yzcode;
	}

	public String getCoupontype() {
		return coupontype;
	}

	public void setCoupontype(String coupontype) {
		this.coupontype = coupontype;
	}

	public String getCptype() {
		return cptype;
	}

	public void setCptype(String cptype) {
		this.cptype = cptype;
	}

	public String getIsbuy() {
		return isbuy;
	}

	public void setIsbuy(String isbuy) {
		this.isbuy = isbuy;
	}

	public String getBuy_price() {
		return buy_price;
	}

	public void setBuy_price(String buy_price) {
		this.buy_price = buy_price;
	}

	public String getBuy_sstui() {
		return buy_sstui;
	}

	public void setBuy_sstui(String buy_sstui) {
		this.buy_sstui = buy_sstui;
	}

	public String getBuy_gqtui() {
		return buy_gqtui;
	}

	public void setBuy_gqtui(String buy_gqtui) {
		this.buy_gqtui = buy_gqtui;
	}

	public String getDistance() {
		return distance;
	}

	public void setDistance(String distance) {
		this.distance = distance;
	}

	public String getTownName() {
		return townName;
	}

	public void setTownName(String townName) {
		this.townName = townName;
	}

	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}
}
