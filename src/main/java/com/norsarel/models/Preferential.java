/*
 * Plain holder for one of the user's coupons, keeping every field as a String exactly as given. It
 * holds the coupon, owner and shop ids, titles and a description, the shop's contact details,
 * usage times, begin and end dates, a usage string, a verification code, purchase and state flags,
 * and a price. Fields are filled one setter at a time. tel, address, useTime and useTime2 can be
 * set but have no getter, so only the other fields can be read back.
 */
package com.norsarel.models;

/** 我的优惠券中的一张 */
public class Preferential {

	private String cpId;
	private String ownerId;
	private String title;
	private String tit;
	private String descr;
	private String eventtype;
	private String shopId;
	private String shopName;
	private String tel;
	private String address;
	private String phone;
	private String useTime;
	private String useTime2;
	/**
	 * bdate and edate are unparsed strings, and nothing here checks them, so an end date before
	 * the begin date is stored as is.
	 */
	private String bdate;
	private String edate;
	private String usestr;
	private String yzcode;
	/**
	 * item_isbuy and item_state are stored exactly as given, with no check of their values.
	 */
	private String item_isbuy;
	/**
	 * price stays a String and is never parsed here; a caller that uses StringUtil.toInt on a
	 * decimal such as "12.5" gets 0.
	 */
	private String price;
	private String item_state;

	public String getCpId() {
		return cpId;
	}

	public void setCpId(String cpId) {
		this.cpId = cpId;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTit() {
		return tit;
	}

	public void setTit(String tit) {
		this.tit = tit;
	}

	public String getDescr() {
		return descr;
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	public String getEventtype() {
		return eventtype;
	}

	public void setEventtype(String eventtype) {
		this.eventtype = eventtype;
	}

	public String getShopId() {
		return shopId;
	}

	public void setShopId(String shopId) {
		this.shopId = shopId;
	}

	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setUseTime(String useTime) {
		this.useTime = useTime;
	}

	public void setUseTime2(String useTime2) {
		this.useTime2 = useTime2;
	}

	public String getBdate() {
		return bdate;
	}

	public void setBdate(String bdate) {
		this.bdate = bdate;
	}

	public String getEdate() {
		return edate;
	}

	public void setEdate(String edate) {
		this.edate = edate;
	}

	public String getUsestr() {
		return usestr;
	}

	public void setUsestr(String usestr) {
		this.usestr = usestr;
	}

	public String getYzcode() {
		return yzcode;
	}

	public void setYzcode(String yzcode) {
		this.yzcode = yzcode;
	}

	public String getItem_isbuy() {
		return item_isbuy;
	}

	public void setItem_isbuy(String item_isbuy) {
		this.item_isbuy = item_isbuy;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getItem_state() {
		return item_state;
	}

	public void setItem_state(String item_state) {
		this.item_state = item_state;
	}
}
