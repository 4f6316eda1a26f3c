/*
 * Mutable bean for one private letter: sender and receiver ids, title, body text and time, plus an
 * attached shop with its name, address, coordinates and picture. Each setter stores the value as
 * given, and each getter returns it unchanged.
 */
package com.norsarel.models;

/** 站内私信（收件箱中的一封，或要发出的一封） */
public class Letter {

	private String letterId;
	private String title;
	private String descr;
	/**
	 * addtime is kept as the text it was given, not as a parsed time value.
	 */
	private String addtime;
	private String fromuid;
	private String touid;
	private String nick;
	private String fmobile;
	/**
	 * shopid is an int, so a letter with no shop set reads 0, while every other field reads null.
	 */
	private int shopid;
	private String shopname;
	private String address;
	/**
	 * lat and lng are strings and must be parsed before they can be used as map coordinates.
	 */
	private String lat;
	private String lng;
	private String mainpic;

	public String getLetterId() {
		return letterId;
	}

	public void setLetterId(String letterId) {
		this.letterId = letterId;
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

	public String getAddtime() {
		return addtime;
	}

	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}

	public String getFromuid() {
		return fromuid;
	}

	public void setFromuid(String fromuid) {
		this.fromuid = fromuid;
	}

	public String getTouid() {
		return touid;
	}

	public void setTouid(String touid) {
		this.touid = touid;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getFmobile() {
		return fmobile;
	}

	public void setFmobile(String fmobile) {
		this.fmobile = fmobile;
	}

	public int getShopid() {
		return shopid;
	}

	public void setShopid(int shopid) {
		this.shopid = shopid;
	}

	public String getShopname() {
		return shopname;
	}

	public void setShopname(String shopname) {
		this.shopname = shopname;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLng() {
		return lng;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}

	public String getMainpic() {
		return mainpic;
	}

	public void setMainpic(String mainpic) {
		this.mainpic = mainpic;
	}
}
