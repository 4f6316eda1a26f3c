/*
 * One message-center entry, holding fields for notices and fields for coupon records on the same
 * object. Every field is a String, including flags such as isRead, isdialog and isUsed, so checks
 * on them are string comparisons. Any field that was not set stays null. Setters store values
 * unchanged, and there is no validation.
 */
package com.norsarel.models;

/** 消息中心的一条通知（系统通知、好友请求）或一张优惠券记录 */
public class Notice {

	private String title;
	private String descr;
	private String fuid;
	private String eventtype;
	private String frimobile;
	/**
	 * isRead, isdialog and isUsed are strings rather than booleans, so a missing value reads as
	 * null instead of false.
	 */
	private String isRead;
	private String addtime;
	private String msgtype;
	private String tag;
	private String isdialog;
	/**
	 * dialogstr sits beside isdialog and holds the text that goes with that flag when it is set.
	 */
	private String dialogstr;
	/**
	 * The tag_ fields form a group beside tag: an id, a shop id, a title and a url, each kept as
	 * text.
	 */
	private String tag_id;
	private String tag_shopid;
	private String tag_title;
	private String tag_url;
	/**
	 * shopId is a String here, while some other models store the shop id as an int, so matching
	 * across them needs a conversion.
	 */
	private String shopId;
	private String cpid;
	private String ownerId;
	private String phone;
	/**
	 * useTime, addtime, bdate and edate are raw strings, so any date comparison means parsing them
	 * first.
	 */
	private String useTime;
	private String shopName;
	/**
	 * isUsed, cpid and ownerId describe the coupon-record side of the entry and stay null for
	 * entries that never set them.
	 */
	private String isUsed;
	private String noticeId;
	private String bdate;
	private String edate;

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

	public String getFuid() {
		return fuid;
	}

	public void setFuid(String fuid) {
		this.fuid = fuid;
	}

	public String getEventtype() {
		return eventtype;
	}

	public void setEventtype(String eventtype) {
		this.eventtype = eventtype;
	}

	public String getFrimobile() {
		return frimobile;
	}

	public void setFrimobile(String frimobile) {
		this.frimobile = frimobile;
	}

	public String getIsRead() {
		return isRead;
	}

	public void setIsRead(String isRead) {
		this.isRead = isRead;
	}

	public String getAddtime() {
		return addtime;
	}

	public void setAddtime(String addtime) {
		this.addtime = addtime;
	}

	public String getMsgtype() {
		return msgtype;
	}

	public void setMsgtype(String msgtype) {
		this.msgtype = msgtype;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getIsdialog() {
		return isdialog;
	}

	public void setIsdialog(String isdialog) {
		this.isdialog = isdialog;
	}

	public String getDialogstr() {
		return dialogstr;
	}

	public void setDialogstr(String dialogstr) {
		this.dialogstr = dialogstr;
	}

	public String getTag_id() {
		return tag_id;
	}

	public void setTag_id(String tag_id) {
		this.tag_id = tag_id;
	}

	public String getTag_shopid() {
		return tag_shopid;
	}

	public void setTag_shopid(String tag_shopid) {
		this.tag_shopid = tag_shopid;
	}

	public String getTag_title() {
		return tag_title;
	}

	public void setTag_title(String tag_title) {
		this.tag_title = tag_title;
	}

	public String getTag_url() {
		return tag_url;
	}

	public void setTag_url(String tag_url) {
		this.tag_url = tag_url;
	}

	public String getShopId() {
		return shopId;
	}

	public void setShopId(String shopId) {
		this.shopId = shopId;
	}

	public String getCpid() {
		return cpid;
	}

	public void setCpid(String cpid) {
		this.cpid = cpid;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getUseTime() {
		return useTime;
	}

	public void setUseTime(String useTime) {
		this.useTime = useTime;
	}

	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public String getIsUsed() {
		return isUsed;
	}

	public void setIsUsed(String isUsed) {
		this.isUsed = isUsed;
	}

	public void setNoticeId(String noticeId) {
		this.noticeId = noticeId;
	}

	public void setBdate(String bdate) {
		this.bdate = bdate;
	}

	public void setEdate(String edate) {
		this.edate = edate;
	}
}
